package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.FormatChecks;
import com.tf.cvcalc.base.format.FormatUtils;
import com.tf.cvcalc.base.format.CellFormat;

/**
 * A subclass for numeric values with a 32 bit integer value attached.
 */
public class NumericValue extends ConstantValue {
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
    public final String toDisplayString(Workbook book) {
        short format = getCellFormatIndex(book);
        int ft = book.getFormatSet().getFormatTypeOf(((CellFormat)book.getFormatRegistry().getFormat(format)).getFormatId());
        String result;
            if(FormatUtils.isNumberFormat(ft)) { 
                if(!FormatChecks.matches(book.getIdGenerator().getLocale(), value)) {
                    result = CellFormat.formatNumber(value, false);
                }
                else {
                    result = formatByType(book, ft);
                }
            }
            else if(FormatUtils.isDateFormat(ft) && FormatUtils.isTimeFormat(ft)) {
                result = CellFormat.formatNumber(value, true);
            }
            else {
                result = CellFormat.formatNumber(value, false);
            }            
        return result;
    }
    
    @Override
    public final void setDouble(Workbook book, double val, short style) {
        super.setShort( book, style );
        this.value = (int)val;
    }
    
    @Override
    public final char[] getChars(Workbook book) {
        CellFormat wrapper = (CellFormat)book.getFormatRegistry().getFormat(getCellFormatIndex(book));
        return book.getFormatSet().formatChars(wrapper.getFormatId(), value, book.getIdGenerator().getLocale());
    }
    
    private String formatByType(Workbook book, int ft) {
        ft = adjustFormatType(ft);
        if(FormatUtils.isGeneralFormat(ft)) {
            return book.getFormatSet().formatGeneral(value, book.getIdGenerator().getLocale());
        }
        else if(FormatUtils.isDecimalFormat(ft)) { 
            return book.getFormatSet().formatDecimal(value, book.getIdGenerator().getLocale());
        }
        else if(FormatUtils.isFractionFormat(ft)) {
            return book.getFormatSet().formatFraction(value, book.getIdGenerator().getLocale());
        }
        return null;
    }
    
    private int adjustFormatType(int ft) {
        if(value == 0) {
            return ft;
        } else if(value < 1 && value > -1) {
            if(FormatUtils.isDecimalFormat(ft)) {
                return ft;
            }
            return 4;
        } else if((long)value == value) {
            if(FormatUtils.isGeneralFormat(ft)) {
                return ft;
            }
            return 4;
        } else {  // has decimal
            return 4;
        }
    }    
}
