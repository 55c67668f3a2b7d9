package com.tf.cvcalc.doc;

/**
 * A boolean cell entry; the format index it is created with is kept by StyleRecord, and this class
 * adds only the flag.
 */
public class BooleanCellValue extends StyleRecord {

    private boolean value;

    public BooleanCellValue(Workbook wk, boolean value, short fi) {
        super(wk, fi);
        this.value = value;
    }

    /**
     * Copy constructor used by clone(); it copies the flag and whatever StyleRecord copies.
     */
    protected BooleanCellValue(BooleanCellValue bcv) {
        super(bcv);
        this.value = bcv.value;
    }

    /**
     * Sets a boolean value into the cell
     */
    public final void setValue(boolean newValue) {
        value = newValue;
    }

    @Override
    public short getShortValue() {
        // The same constant for every instance, whatever the stored flag is.
        return 3;
    }

    @Override
    public final boolean isBoolean() {
        return true;
    }

    @Override
    public Object clone() {
        return new BooleanCellValue(this);
    }

    /**
     * Returns the value
     * @param wk a Workbook object.
     */
    @Override
    public final Object getValue(Workbook wk) {
        return new Boolean(value);
    }

    /**
     * Returns the boolean value
     */
    @Override
    public final boolean isTrue() {
        return value;
    }

    /**
     * Returns the string value
     * @param wk a Workbook object.
     */
    @Override
    public final String getString(Workbook wk) {
        // This text never goes through the cell's format pattern; getChars does.
        return value? "TRUE": "FALSE";
    }

    /**
     * Returns string value
     * @param wk a Workbook object.
     */
    public final char[] getChars(Workbook wk) {
        // Renders the flag with the pattern of this cell's own format index, so the result depends
        // on the given workbook's format registry.
        return wk.getFormatSet().format(wk.getFormatRegistry().getFormat(getCellFormatIndex(wk)).
        		getPattern(), value);
    }

    /**
     * Sets the value and the format index of this entry
     */
    @Override
    public final void setBoolean(Workbook wk, boolean value, short formatIndex) {
        // The format index goes through StyleRecord before the flag is stored, as in the
        // constructor.
        super.setShort(wk, formatIndex);
        this.value = value;
    }
}
