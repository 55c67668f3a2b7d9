/*
 * Holds a cell constant as a 32-bit int plus a style, exposes it as a double and renders it as
 * text by the cell's number format. getString chooses the path from the format type. Date formats
 * go through formatByType and adjustFormatType when the value is a valid date for the book's date
 * mode, grouped number formats get grouped digits, and everything else gets plain number text.
 * getChars instead formats directly with the pattern.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.DateChecker;
import com.tf.cvcalc.base.format.FormatTypes;
import com.tf.cvcalc.base.format.CellFormat;

/**
 * A subclass for numeric values with a 32 bit integer value attached.
 */
public class NumericValue extends ConstantValue {
	/**
	 * Whole-number value; every numeric read widens it to double.
	 */
	private int value;
	
	public NumericValue(Workbook book, int val, short style) {
		super( book, style );
		this.value = val;
	}
	
	protected NumericValue(NumericValue other) {
		super( other );
		this.value = other.value;
	}

	@Override
	public short getShortValue() {
		return 17;
	}

	@Override
	public Object clone() {
		return new NumericValue( this );
	}
	
    @Override
    public final Object getValue(Workbook book) {
        return new Double(value);
    }
    
    @Override
    public final double getDoubleValue() {
        return value;
    }
    
    @Override
    public final String getString(Workbook book) {
        short format = getCellFormatIndex(book);
        int ft = book.getFormatSet().getFormatType(book.getFormatRegistry().getFormat(format).getPattern());
        String result;
            if(FormatTypes.isDateCategory(ft)) { 
                // A value outside the valid dates of the book's date mode is shown as a plain
                // number rather than a date.
                if(!DateChecker.isValidDate(book.getIdGenerator().getDateMode(), value)) {
                    result = CellFormat.formatNumber(value, false);
                }
                else {
                    result = formatByType(book, ft);
                }
            }
            else if(FormatTypes.isNumberType(ft) && FormatTypes.isGroupedType(ft)) {
                result = CellFormat.formatNumber(value, true);
            }
            else {
                result = CellFormat.formatNumber(value, false);
            }            
        return result;
    }
    
    /**
     * The int cast drops any fraction toward zero, so 2.9 stores 2 and -2.9 stores -2.
     */
    @Override
    public final void setDouble(Workbook book, double val, short style) {
        super.setShort( book, style );
        this.value = (int)val;
    }
    
    @Override
    public final char[] getChars(Workbook book) {
        CellFormat wrapper = book.getFormatRegistry().getFormat(getCellFormatIndex(book));
        return book.getFormatSet().format(wrapper.getPattern(), value, book.getIdGenerator().getDateMode());
    }
    
    /**
     * Returns null when the adjusted type is none of date-only, time-only or date-and-time.
     */
    private String formatByType(Workbook book, int ft) {
        ft = adjustFormatType(ft);
        if(FormatTypes.isDateOnly(ft)) {
            return book.getFormatSet().formatDate(value, book.getIdGenerator().getDateMode());
        }
        else if(FormatTypes.isTimeOnly(ft)) { 
            return book.getFormatSet().formatTime(value, book.getIdGenerator().getDateMode());
        }
        else if(FormatTypes.isDateAndTime(ft)) {
            return book.getFormatSet().formatDateTime(value, book.getIdGenerator().getDateMode());
        }
        return null;
    }
    
    /**
     * Zero keeps its type; any other int keeps a date-only type and otherwise yields type 4, which
     * formatByType then tests.
     */
    private int adjustFormatType(int ft) {
        if(value == 0) {
            return ft;
        } else if(value < 1 && value > -1) {
            if(FormatTypes.isTimeOnly(ft)) {
                return ft;
            }
            return 4;
        } else if((long)value == value) {
            if(FormatTypes.isDateOnly(ft)) {
                return ft;
            }
            return 4;
        } else {  // has decimal
            return 4;
        }
    }    
}
