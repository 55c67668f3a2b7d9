/*
 * Stores a cell range together with optional texts and an int of bit flags that records which
 * texts are set. Each text setter also sets its flag, which keeps the flags and the fields in
 * step. setFormulaText, setTypedValue and setExpression switch sheetFlag between a formula-text
 * form and a typed-value form, and setNote marks FLAG_256. clone copies only the parts whose flags
 * are set, using the same branches, and gives the copy a clone of the range. Equality looks at the
 * range alone.
 */
package com.tf.cvcalc.doc;

public class PageSetup {
    public static int FLAG_1 = 0x01;

    public static int FLAG_2 = 0x02;

    /**
     * MASK_20 spans two bits, 0x10 and 0x04; setMask20 sets or clears both, and isMask20 is true
     * only when both are set.
     */
    public static int MASK_20 = 0x14;

    public static int FLAG_8 = 0x08;

    public static int FLAG_128 = 0x80;

    public static int FLAG_256 = 0x100;

    public static byte[] KEY_BYTES_A = { (byte) 0xD0, (byte) 0xC9, (byte) 0xEA, (byte) 0x79, (byte) 0xF9,
            (byte) 0xBA, (byte) 0xCE, 0x11, (byte) 0x8C, (byte) 0x82, 0x00, (byte) 0xAA, 0x00, 0x4B, (byte) 0xA9, 0x0B, };

    public static byte[] KEY_BYTES_B = { (byte) 0xE0, (byte) 0xC9, (byte) 0xEA, (byte) 0x79, (byte) 0xF9,
            (byte) 0xBA, (byte) 0xCE, 0x11, (byte) 0x8C, (byte) 0x82, 0x00, (byte) 0xAA, 0x00, 0x4B, (byte) 0xA9, 0x0B, };

    public static byte[] HEADER_BYTES = { 3, 3, 0, 0, 0, 0, 0, 0, (byte) 0xC0, 0, 0, 0, 0, 0, 0, 0x46, };

    public static int FORMAT_VERSION = 2;

    public static byte[] DEFAULT_BLOCK = { (byte) 0xFF, (byte) 0xFF, (byte) 0xAD, (byte) 0xDE, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };

    private CellRange record;

    private int flags;

    private String leftText;

    private String rightText;

    /**
     * True when the FLAG_1 content is formulaText, false when it is number, label and expression.
     */
    private boolean sheetFlag;

    private String formulaText;

    private int number;

    private String label;

    private String expression;

    private String note;

    private String comment;

    private String sheetName;

    public PageSetup(CellRange cell, int flag) {
        record = cell;
        flags = flag;
    }

    public PageSetup(CellRange cell) {
        record = cell;
        flags = 0;
    }

    public void setRecord(CellRange cell) {
        record = cell;
    }

    @Override
    public Object clone() {
        // The copy starts with the same flags, and each guarded setter then copies one text;
        // because the setters only set flags that are already present, the flags stay unchanged.
        PageSetup that = new PageSetup((CellRange) record.clone(), flags);
        if (isMask20()) {
            that.setLeftText(leftText);
        }
        if (isFlag128()) {
            that.setRightText(rightText);
        }
        if (isFlag8()) {
            that.setComment(comment);
        }
        // Under FLAG_1 only one form is copied: the note when FLAG_256 is set, otherwise
        // formulaText or the typed trio, depending on sheetFlag. Fields of the other forms are not
        // carried over.
        if (isFlag1()) {
            if (isFlag256()) {
                that.setNote(note);
            } else {
                if (isSheetFlag()) {
                    that.setFormulaText(formulaText);
                } else {
                    // Both calls clear sheetFlag, so the copy keeps the typed form.
                    that.setTypedValue(number, label);
                    that.setExpression(expression);
                }
            }
        }
        return that;
    }

    /**
     * sheetName is not copied by clone.
     */
    public void setSheetName(String name) {
        sheetName = name;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setLeftText(String text) {
        setMask20(true);
        leftText = text;
    }

    public void setRightText(String text) {
        setFlag128(true);
        rightText = text;
    }

    public void setSheetFlag(boolean state) {
        sheetFlag = state;
    }

    public boolean isSheetFlag() {
        return sheetFlag;
    }

    /**
     * formulaText and the typed fields share FLAG_1, and sheetFlag picks which one clone treats as
     * current; earlier typed values stay stored but are not copied.
     */
    public void setFormulaText(String value) {
        setFlag1(true);
        setSheetFlag(true);
        formulaText = value;
    }

    /**
     * type is stored in number and data in label; clearing sheetFlag makes a later clone copy
     * these and expression instead of formulaText.
     */
    public void setTypedValue(int type, String data) {
        setFlag1(true);
        setSheetFlag(false);
        number = type;
        label = data;
    }

    public void setExpression(String text) {
        setFlag1(true);
        setSheetFlag(false);
        expression = text;
    }

    /**
     * Sets FLAG_256 as well as FLAG_1; in clone, FLAG_256 takes precedence over sheetFlag.
     */
    public void setNote(String text) {
        setFlag1(true);
        setFlag256(true);
        note = text;
    }

    /**
     * Each flag setter ORs its bit in or masks it out with the complement, leaving the other bits
     * alone: flags 0x81 with setFlag128(false) become 0x01.
     */
    public void setFlag2(boolean state) {
        if (state) flags |= FLAG_2;
        else flags &= ~FLAG_2;
    }

    public void setMask20(boolean state) {
        if (state) flags |= MASK_20;
        else flags &= ~MASK_20;
    }

    public void setFlag8(boolean state) {
        if (state) flags |= FLAG_8;
        else flags &= ~FLAG_8;
    }

    public void setFlag1(boolean state) {
        if (state) flags |= FLAG_1;
        else flags &= ~FLAG_1;
    }

    public void setFlag128(boolean state) {
        if (state) flags |= FLAG_128;
        else flags &= ~FLAG_128;
    }

    public void setFlag256(boolean state) {
        if (state) flags |= FLAG_256;
        else flags &= ~FLAG_256;
    }

    public void setComment(String text) {
        setFlag8(true);
        comment = text;
    }

    public CellRange getRecord() {
        return record;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isFlag1() {
        return (flags & FLAG_1) == FLAG_1;
    }

    public boolean isFlag2() {
        return (flags & FLAG_2) == FLAG_2;
    }

    public boolean isMask20() {
        return (flags & MASK_20) == MASK_20;
    }

    public boolean isFlag8() {
        return (flags & FLAG_8) == FLAG_8;
    }

    public boolean isFlag128() {
        return (flags & FLAG_128) == FLAG_128;
    }

    public boolean isFlag256() {
        return (flags & FLAG_256) == FLAG_256;
    }

    /**
     * True when a comment is flagged and neither formulaText nor expression has been set; label,
     * note and number are not checked.
     */
    public boolean isPlainValue() {
        return (isFlag8() && formulaText == null && expression == null);
    }

    public String getLeftText() {
        return leftText;
    }

    public String getExpression() {
        return expression;
    }

    public String getLabel() {
        return label;
    }

    public String getRightText() {
        return rightText;
    }

    public String getComment() {
        return comment;
    }

    public String getNote() {
        return note;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object object) {
        // Two setups are equal when their records are equal; flags and texts are ignored.
        PageSetup that = (PageSetup) object;
        if (!this.record.equals(that.getRecord())) return false;
        return true;
    }
}
