/*
 * Presents a cell range as an error value of kind 3, taking its code and text from the shared
 * error tables through KIND_INDEX entry 3. Comparisons treat any two such values as equal. It also
 * picks the token class a range uses when the given class is neither a reference nor an area
 * class.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.formula.PtgTypes;

public class FormulaOperand extends CellRange implements ErrorValue {

    public FormulaOperand() {
    }

    public byte getKindCode() {
        return 3;
    }

    public byte getCode() {
        return ERROR_CODES[KIND_INDEX[3]];
    }

    /**
     * Same two-step lookup as getCode, but for any kind; typeCode must be a valid index into
     * KIND_INDEX, or an ArrayIndexOutOfBoundsException follows.
     */
    public static byte lookupByte(int typeCode) {
        return ERROR_CODES[KIND_INDEX[typeCode]];
    }

    public char[] getChars() {
        return ERROR_NAMES[KIND_INDEX[3]];
    }

    public String getText() {
        return new String(getChars());
    }

    public boolean isSameType(ErrorValue toCompare) {
        // The instanceof test fails only for null, so this is true for any non-null value that
        // reports kind 3.
        return (toCompare instanceof ErrorValue)
            && (toCompare.getKindCode() == 3);
    }

    public int compareValue(ErrorValue toCompare) {
        return 0;
    }

    @Override
    protected void setDefaultTokenClass(byte ptgClass) {
        // A reference or area class is kept as given; otherwise the class falls back to 42 for a
        // single cell and 43 for a larger range.
        if (PtgTypes.isRefToken(ptgClass) || PtgTypes.isAreaToken(ptgClass)) {
            tokenClass = ptgClass;
        }
        else {
        if(isSingleCell())
            tokenClass = 42;        
        else
            tokenClass = 43;
        }
    }

    /**
     * Casts obj to ErrorValue, so any other type throws ClassCastException; since compareValue
     * returns 0, every such pair compares equal.
     */
    public int compareTo(Object obj) {
        return compareValue((ErrorValue) obj);
    }
}
