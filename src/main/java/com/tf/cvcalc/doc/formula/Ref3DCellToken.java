/*
 * Cell reference token that also carries a name index. ReferenceCheckVisitor uses that index to
 * reach a sheet-list entry, and write emits it before the cell index.
 */
package com.tf.cvcalc.doc.formula;

public class Ref3DCellToken extends CellRefToken {
    private int nameIndex;

    public Ref3DCellToken(int nameIndex, String ref) {
        super((byte) 57, ref);
        this.nameIndex = nameIndex;
    }

    public Ref3DCellToken(int nameIndex, int index, String ref) {
        this((byte) 57, nameIndex, index, ref);
    }

    public Ref3DCellToken(byte type, int nameIndex, int index, String ref) {
        super(type, index, ref);
        this.nameIndex = nameIndex;
    }

    public void setNameIndex(int nameIndex) {
        this.nameIndex = nameIndex;
    }

    public int getNameIndex() {
        return this.nameIndex;
    }

    @Override
    protected String getTypeName() {
        return "NameX";
    }

    @Override
    public void accept(FormulaVisitor v) {
        v.visit(this);
    }

    @Override
    public void write(FormulaWriter writer) {
        // Does not call super.write. It emits the type byte and two shorts, five bytes in all.
        // Each cast keeps only the low 16 bits of its index.
        writer.writeByte(this.tokenType);

        writer.writeShort((short) this.nameIndex);
        writer.writeShort((short) this.cellIndex);
    }

    @Override
    public short getSize() {
        // Two bytes more than the parent size, for the name index short.
        return (short) (super.getSize() + 2);
    }
}
