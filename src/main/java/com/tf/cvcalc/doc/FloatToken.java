package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.CellFormat;
import com.tf.cvcalc.base.format.DateChecker;
import com.tf.cvcalc.base.format.FormatSet;
import com.tf.cvcalc.base.format.FormatTypes;
import java.math.BigDecimal;

public class FloatToken extends ConstantValue {
   private float value;

   public FloatToken(Workbook book, float fval, short rs) {
      super(book, rs);
      this.value = fval;
   }

   protected FloatToken(FloatToken other) {
      super(other);
      this.value = other.value;
   }

   /**
    * Fixed type code for this token, distinct from the 33 that DoubleToken returns.
    */
   @Override
   public short getShortValue() {
      return (short)25;
   }

   @Override
   public Object clone() {
      return new FloatToken(this);
   }

   @Override
   public final Object getValue(Workbook book) {
      // The boxed value is the widened one, so 0.1f is returned as 0.1.
      return new Double(this.getDoubleValue());
   }

   @Override
   public final double getDoubleValue() {
      return toDouble(this.value);
   }

   @Override
   public final String getString(Workbook book) {
      short xf = this.getCellFormatIndex(book);
      CellFormat csf = book.getFormatRegistry().getFormat(xf);
      int formatIdx = book.getFormatSet().getFormatType(csf.getPattern());
      String op = null;
      // Widened once, so the date check and all formatting branches use the same value.
      double doubleValue = this.getDoubleValue();
      if(FormatTypes.isDateCategory(formatIdx)) {
         if(DateChecker.isValidDate(book.getIdGenerator().getDateMode(), doubleValue)) {
            op = this.formatWithStyle(book, formatIdx);
            return op;
         }

         op = CellFormat.formatNumber(doubleValue, false);
      } else if(FormatTypes.isNumberType(formatIdx) && FormatTypes.isGroupedType(formatIdx)) {
         // Only number types that are also grouped pass true to formatNumber.
         op = CellFormat.formatNumber(doubleValue, true);
      } else {
         op = CellFormat.formatNumber(doubleValue, false);
      }

      return op;
   }

   @Override
   public final void setDouble(Workbook book, double dval, short xval) {
      super.setShort(book, xval);
      this.value = (float)dval;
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
    * If the narrowed type passes none of the three checks, the result stays null.
    */
   private String formatWithStyle(Workbook book, int orgType) {
      String formatWithStyle = null;
      int formatIndex = this.resolveFormatType(orgType);
      double value = this.getDoubleValue();
      if(FormatTypes.isDateOnly(formatIndex)) {
         formatWithStyle = book.getFormatSet().formatDate(value, book.getIdGenerator().getDateMode());
      } else if(FormatTypes.isTimeOnly(formatIndex)) {
         formatWithStyle = book.getFormatSet().formatTime(value, book.getIdGenerator().getDateMode());
      } else if(FormatTypes.isDateAndTime(formatIndex)) {
         formatWithStyle = book.getFormatSet().formatDateTime(value, book.getIdGenerator().getDateMode());
      }

      return formatWithStyle;
   }

   /**
    * Applies the same rules as DoubleToken.resolveFormatType, but tests the raw float field rather
    * than the widened value. For example, 0.25f under a time-only type keeps that type, while 3.5f
    * under any type becomes 4.
    */
   private int resolveFormatType(int orgType) {
      int formatType = -1;
      if(this.value == 0.0F) {
         formatType = orgType;
      } else if(this.value < 1.0F && this.value > -1.0F) {
         if(FormatTypes.isTimeOnly(orgType)) {
            formatType = orgType;
         } else {
            formatType = 4;
         }
      } else if(this.value == (float)((long)this.value)) {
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

   /**
    * Float.toString gives the shortest decimal that identifies the float, so 0.1f becomes 0.1,
    * whereas a plain widening cast would give 0.10000000149011612.
    */
   public static double toDouble(float value) {
      BigDecimal bd = new BigDecimal(Float.toString(value));
      return bd.doubleValue();
   }

   /**
    * Returns false for NaN and infinities. Otherwise it measures the BigDecimal text of
    * Double.toString(value).
    */
   public static boolean isShortDecimal(double value) {
      if(!Double.isNaN(value) && !Double.isInfinite(value)) {
         BigDecimal bd = new BigDecimal(Double.toString(value));
         String str = bd.toString();
         int dotIndex = str.indexOf(46);
         int length = str.length();
         int zeros = 0;
         if(dotIndex > -1) {
            // Counts the trailing zero characters, stopping at the decimal point.
            for(int i = str.length() - 1; i > dotIndex && str.charAt(i) == 48; --i) {
               ++zeros;
            }
         }

         // digits counts every character except the point and trailing zeros, so a minus sign is
         // included. decimalDigits counts from the point to the end minus trailing zeros, so it
         // includes the point itself.
         int digits = dotIndex > -1?length - 1 - zeros:length - zeros;
         int decimalDigits = length - dotIndex - zeros;
         // For example, 1.25 gives digits 3 and decimalDigits 3, so it is true; 1.125 gives
         // decimalDigits 4, so it is false; 5.0 gives digits 1 and decimalDigits 1, so it is true.
         return digits <= 7 && dotIndex > -1 && decimalDigits <= 3;
      } else {
         return false;
      }
   }
}
