/*
 * Abstract style record base that reports itself as numeric with short value 1; getChars and clone
 * return null unless overridden.
 */
package com.tf.cvcalc.doc;

public abstract class ConstantValue extends StyleRecord {
   public ConstantValue(Workbook book, short rs) {
      super(book, rs);
   }

   public ConstantValue(StyleRecord src) {
      super(src);
   }

   @Override
   public short getShortValue() {
      return 1;
   }

   public char[] getChars(Workbook book) {
      return null;
   }

   @Override
   public boolean isNumeric() {
      return true;
   }

   @Override
   public Object clone() {
      return null;
   }
}
