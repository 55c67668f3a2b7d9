/*
 * Single-cell reference packed into a short row and a byte column, so its first and last
 * coordinates are the same cell.
 */
package com.tf.cvcalc.doc;

public class CellAddress extends CellAccessor {
   private short rowIndex;
   private byte colIndex;

   CellAddress(int ridx, int cidx) {
      this.rowIndex = (short)ridx;
      this.colIndex = (byte)cidx;
   }

   public int getFirstRow() {
      // The mask undoes sign extension: row 40000 is stored as -25536 and reads back as 40000.
      return this.rowIndex & '\uffff';
   }

   public int getFirstColumn() {
      return this.colIndex & 255;
   }

   public int getLastRow() {
      return this.rowIndex & '\uffff';
   }

   public int getLastColumn() {
      return this.colIndex & 255;
   }
}
