/*
 * Holds a double constant together with the cell format index kept by ConstantValue, and turns it
 * into text in two ways. getString looks up the type of the cell's format pattern. For
 * date-category types whose value is a valid date in the workbook's date mode, it goes through
 * resolveFormatType and formatWithStyle to one of the FormatSet's fixed date, time or date-time
 * styles. Every other case falls back to CellFormat.formatNumber. getChars instead hands the
 * cell's full pattern and the date mode to FormatSet.format.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.CellFormat;
import com.tf.cvcalc.base.format.DateChecker;
import com.tf.cvcalc.base.format.FormatSet;
import com.tf.cvcalc.base.format.FormatTypes;

public class DoubleToken extends ConstantValue {
   private double value;

   public DoubleToken(Workbook book, double dval, short xval) {
      super(book, xval);
      this.value = dval;
   }

   protected DoubleToken(DoubleToken other) {
      super(other);
      this.value = other.value;
   }

   /**
    * Fixed type code for this token, distinct from the 25 that FloatToken returns.
    */
   @Override
   public short getShortValue() {
      return (short)33;
   }

   @Override
   public Object clone() {
      return new DoubleToken(this);
   }

   @Override
   public final Object getValue(Workbook book) {
      return new Double(this.getDoubleValue());
   }

   @Override
   public final double getDoubleValue() {
      return this.value;
   }

   @Override
   public final String getString(Workbook book) {
      // The format index comes from ConstantValue; it is resolved to a CellFormat through the
      // workbook's registry, and its pattern is classified by the FormatSet.
      short xf = this.getCellFormatIndex(book);
      CellFormat csf = book.getFormatRegistry().getFormat(xf);
      int formatIdx = book.getFormatSet().getFormatType(csf.getPattern());
      String op;
      if(FormatTypes.isDateCategory(formatIdx)) {
         if(DateChecker.isValidDate(book.getIdGenerator().getDateMode(), this.getDoubleValue())) {
            op = this.formatWithStyle(book, formatIdx);
            return op;
         }

         // A date-category format whose value fails the date check is printed as a plain number,
         // not a date.
         op = CellFormat.formatNumber(this.getDoubleValue(), false);
      } else if(FormatTypes.isNumberType(formatIdx) && FormatTypes.isGroupedType(formatIdx)) {
         op = CellFormat.formatNumber(this.getDoubleValue(), true);
      } else {
         op = CellFormat.formatNumber(this.getDoubleValue(), false);
      }

      return op;
   }

   @Override
   public final void setDouble(Workbook book, double dval, short xval) {
      // The format index is updated through the superclass before the value is replaced.
      super.setShort(book, xval);
      this.value = dval;
   }

   @Override
   public final char[] getChars(Workbook book) {
      char[] chars = null;
      short xf = this.getCellFormatIndex(book);
      CellFormat csf = book.getFormatRegistry().getFormat(xf);
      FormatSet formatSet = book.getFormatSet();
      String fstr = csf.getPattern();
      double value = this.getDoubleValue();
      DocumentOptions idGen = book.getIdGenerator();
      chars = formatSet.format(fstr, value, idGen.getDateMode());
      return chars;
   }

   /**
    * Dispatches on the narrowed type to one of three FormatSet calls; if the type passes none of
    * the date-only, time-only or date-and-time checks, the result stays null.
    */
   private String formatWithStyle(Workbook book, int orgType) {
      String formatWithStyle = null;
      int formatType = this.resolveFormatType(orgType);
      if(FormatTypes.isDateOnly(formatType)) {
         formatWithStyle = book.getFormatSet().formatDate(this.getDoubleValue(), book.getIdGenerator().getDateMode());
      } else if(FormatTypes.isTimeOnly(formatType)) {
         formatWithStyle = book.getFormatSet().formatTime(this.getDoubleValue(), book.getIdGenerator().getDateMode());
      } else if(FormatTypes.isDateAndTime(formatType)) {
         formatWithStyle = book.getFormatSet().formatDateTime(this.getDoubleValue(), book.getIdGenerator().getDateMode());
      }

      return formatWithStyle;
   }

   /**
    * Narrows the pattern's type by the shape of the value. Zero keeps it; a fraction strictly
    * between -1 and 1 keeps it only for time-only types; a whole number keeps it only for
    * date-only types; anything else, or a mismatch, becomes type 4. For example, 0.5 under a
    * date-only type yields 4, while 45000.0 keeps the date-only type.
    */
   private int resolveFormatType(int orgType) {
      int formatType = -1;
      if(this.value == 0.0D) {
         formatType = orgType;
      } else if(this.value < 1.0D && this.value > -1.0D) {
         if(FormatTypes.isTimeOnly(orgType)) {
            formatType = orgType;
         } else {
            formatType = 4;
         }
      } else if(this.value == (double)((long)this.value)) {
         if(FormatTypes.isDateOnly(orgType)) {
            formatType = orgType;
         } else {
            formatType = 4;
         }
      } else {
         formatType = 4;
      }

      return formatType;
   }
}
