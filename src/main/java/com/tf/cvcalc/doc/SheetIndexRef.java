/*
 * Single-cell range tagged with a short index, exposed as getColumn, which an IndexMapper turns
 * into a min and max bound. Intersection and equality require the other region to be a ColumnSpan
 * with the same index before deferring to the single-cell checks.
 */
package com.tf.cvcalc.doc;

public class SheetIndexRef extends SingleCellRange implements ColumnSpan {
   private short sheetIndex;

   SheetIndexRef(int ext, int r, int c) {
      super(r, c);
      this.sheetIndex = (short)ext;
   }

   public short getColumn() {
      return this.sheetIndex;
   }

   public int getStartBound(IndexMapper map) {
      return map.getMinIndex(this.getColumn());
   }

   public int getEndBound(IndexMapper map) {
      return map.getMaxIndex(this.getColumn());
   }

   /**
    * Inclusive at both ends: with bounds 2 and 5, positions 2 through 5 match.
    */
   public boolean contains(int pos, IndexMapper map) {
      return this.getStartBound(map) <= pos && pos <= this.getEndBound(map);
   }

   public boolean isEmpty() {
      return false;
   }

   @Override
   public boolean intersects(CellRegion other) {
      return other instanceof ColumnSpan && ((ColumnSpan)other).getColumn() == this.getColumn()?super.intersects(other):false;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ColumnSpan && ((ColumnSpan)o).getColumn() == this.getColumn()?super.equals((ColumnSpan)o):false;
   }
}
