package com.tf.cvcalc.doc;

public class CellAddress extends CellAccessor {
   private short rowIndex;
   private byte colIndex;

   CellAddress(int ridx, int cidx) {
      this.rowIndex = (short)ridx;
      this.colIndex = (byte)cidx;
   }

   public int getFirstColumn() {
      return this.rowIndex & '\uffff';
   }

   public int getFirstRow() {
      return this.colIndex & 255;
   }

   public int getLastColumn() {
      return this.rowIndex & '\uffff';
   }

   public int getLastRow() {
      return this.colIndex & 255;
   }
}
