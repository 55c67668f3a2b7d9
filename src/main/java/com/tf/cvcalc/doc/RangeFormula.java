/*
 * Pairs a cell range with formula bytes. Cloning copies the byte array and clones the range, so
 * changing one copy's bytes leaves the other intact; getFormulaBytes returns the stored array
 * itself. Equality compares range and byte contents, and describe parses the bytes.
 */
package com.tf.cvcalc.doc;

import java.util.Arrays;

public class RangeFormula implements Cloneable {
   protected CellRange range;
   protected byte[] formulaBytes;

   public RangeFormula(CellRange range, byte[] bytesFormula) {
      this.range = range;
      this.formulaBytes = bytesFormula;
   }

   public final CellRange getRange() {
      return this.range;
   }

   public final void setRange(CellRange range) {
      this.range = range;
   }

   public final byte[] getFormulaBytes() {
      return this.formulaBytes;
   }

   public final void setFormulaBytes(byte[] content) {
      this.formulaBytes = content;
   }

   @Override
   public Object clone() {
      // A null byte array stays null in the copy; the range must be non-null or clone throws
      // NullPointerException.
      byte[] contentClone = null;
      if(this.formulaBytes != null) {
         contentClone = new byte[this.formulaBytes.length];
         System.arraycopy(this.formulaBytes, 0, contentClone, 0, this.formulaBytes.length);
      }

      return new RangeFormula((CellRange)this.range.clone(), contentClone);
   }

   @Override
   public boolean equals(Object o) {
      if(o instanceof RangeFormula) {
         RangeFormula another = (RangeFormula)o;
         // Arrays.equals treats two null arrays as equal, so the ranges alone decide then.
         if(another.getRange().equals(this.range) && Arrays.equals(another.getFormulaBytes(), this.formulaBytes)) {
            return true;
         }
      }

      return false;
   }

   public String describe(Workbook book) {
      // Parsing takes the workbook's active sheet index as the current tab.
      int currentTabIndex = book.getActiveSheetIndex();
      String parsed = book.getFormulaEngine().getParser().parseFormulaAt(this.formulaBytes, currentTabIndex);
      return "Range=" + this.range.toString() + ", formula=" + parsed;
   }
}
