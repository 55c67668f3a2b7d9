package com.tf.cvcalc.doc.formula;

/**
 * 'name' token (tName): a reference to a defined name by its text and its
 * index in the workbook's name table; a sheet-local name keeps its sheet.
 */
public class CellRefToken extends BaseToken {

    /** the index of the defined name (1-based, as written) */
    protected int cellIndex;

    private String name;

    /** the sheet of a sheet-local name, -1 for a book-level name */
    private int sheetIndex = -1;

    public CellRefToken(String name) {
        this((byte) 35, name);
    }

    public CellRefToken(byte type, String name) {
        super(type);
        this.name = name;
    }

    public CellRefToken(byte type, int index, String name) {
        super(type);
        this.cellIndex = index;
        this.name = name;
    }

    /**
     * Returns the text of the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the index of the defined name (1-based, as written).
     */
    public void setCellIndex(int index) {
        this.cellIndex = index;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    @Override
    protected String getTypeName() {
        return "Name";
    }

    @Override
    public void accept(FormulaVisitor v) {
        v.visit(this);
    }

    @Override
    public void write(FormulaWriter writer) {
        super.write(writer);
        writer.writeShort((short) cellIndex);
    }

    @Override
    public short getSize() {
        return (short) (super.getSize() + 2);
    }
}
