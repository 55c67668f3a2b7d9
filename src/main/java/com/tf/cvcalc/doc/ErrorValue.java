package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * Error Value
 *
 */
public class ErrorValue extends AreaReference implements com.tf.cvcalc.base.formula.ErrorValue {

    /**
     * Constructor
     */
    public ErrorValue() {
    }

    /**
     * Constructor
     */
    public ErrorValue(int refs1, boolean relative1, int refs2, boolean relative2, int refs3,
            int refs4, boolean relative3, int refs5, boolean relative4, int refs6) {
        super(refs1, relative1, refs2, relative2, refs3, refs4, relative3, refs5, relative4, refs6);
    }
    
    /**
     * Returns the kind code of this value.
     * 
     * @return kind code 3
     */
    public byte getKindCode() {
        return 3;
    }

    /**
     * Returns the Error code.
     * 
     * @return error code value
     */
    public byte getCode() {
        return ERROR_CODES[KIND_INDEX[3]];
    }
    
    /**
     * Returns the Error code for the given kind.
     * 
     * @param typeCode kind code
     * @return error code value
     */
    public static byte codeOf(int typeCode) {
        return ERROR_CODES[KIND_INDEX[typeCode]];
    }

    /**
     * Returns the current error string for display.
     * 
     * @return the error string for display
     */
    public char[] getChars() {
        byte index = KIND_INDEX[3];
        return ERROR_NAMES[index];
    }
    
    /**
     * Returns the current error string for display.
     * 
     * @return the error string for display
     */
    public String getText() {
        return new String(getChars());
    }

    /**
     * Returns whether or not the other value has the same kind.
     * 
     * @param other The other value to be compared.
     * @return <code>true</code> if the other value has kind code 3.
     */
    public boolean isSameType(com.tf.cvcalc.base.formula.ErrorValue other) {
        if (other.getKindCode() == 3)
            return true;
        else
            return false;
    }

    /**
     * Compares the kind of this value with another.
     * 
     * @param other The other value to be compared.
     * @return always <code>0</code>
     */
    public int compareValue(com.tf.cvcalc.base.formula.ErrorValue other) {
        return 0;
    }

    /**
     * Returns a clone values of this object
     * 
     * @return Cloned object.
     */
    @Override
    public Object clone() {
        AreaReference ref2d = new ErrorValue(firstRow, !isFirstRowAbsolute(), getFirstRow(), !isFirstColumnAbsolute(), 
                getFirstSheet(), lastRow, !isLastRowAbsolute(), getLastRow(), !isLastColumnAbsolute(), getLastSheet());
        ref2d.setTypeCode(typeCode);
        return ref2d;
    }

    /**
     * Keeps an accepted token class, otherwise uses 60 for a single cell and 61 otherwise.
     */
    @Override
    protected void setDefaultTokenClass(byte bType) {
        if (PtgTypes.isAreaErrorType(bType) || PtgTypes.isRefErrorType(bType)) {
            tokenClass = bType;
        } else if (isSingleCell()) {
            tokenClass = 60;
        } else {
            tokenClass = 61;
        }
    }
    
    public int compareTo(Object o) {
        return this.compareValue((com.tf.cvcalc.base.formula.ErrorValue) o);
    }
}
