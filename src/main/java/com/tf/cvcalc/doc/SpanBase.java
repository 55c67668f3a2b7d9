package com.tf.cvcalc.doc;

/**
 * Base class holding two attribute values and a set of bit flags.
 */
public class SpanBase implements CellAttributes {

    protected short end;
    protected short start;
    protected short flags;

    /*
     * Create a new instance
     */
    public SpanBase(short attrB, short attrC) {
        this.end = attrB;
        this.start = attrC;
        this.flags = 0;
    }

    public SpanBase(SpanBase rhs) {
        this.end = rhs.end;
        this.start = rhs.start;
        this.flags = rhs.flags;
    }

    /*
     * Accessor to attribute value of type short, 0 while bit 0x20 is set
     * @return Value of type short
     */
    public final short getAttrA() {
        if ((flags & 0x20) == 32) {
            return 0;
        }
        return getAttrB();
    }

    /*
     * Accessor to attribute value of type short
     * @return Value of type short
     */
    public final short getAttrB() {
        return end;
    }

    /*
     * Mutator to attribute value of type short
     * @param v new value to be replaced
     */
    public final void setAttrA(short v) {
        this.end = v;
    }

    /*
     * Accessor to attribute value of type short
     * @return Value of type short
     */
    public final short getAttrC() {
        return start;
    }
    
    public void setAttrC(short attrC) {
    	this.start = attrC;
    }

    /*
     * Accessor to the flags
     * @return Value of type short
     */
    public final short getAttrD() {
        return flags;
    }

    /*
     * Mutator to the flags
     * @param v new value to be replaced
     */
    public final void setAttrB(short v) {
        this.flags = v;
    }

    /*
     * Quick access for bit field
     * @return bit field value.
     */
    public final boolean isAttrE() {
        return ((flags & 0x20) == 32) || (end == 0);
    }

    /*
     * Quick access for bit field
     * @param v value
     */
    public final void setAttrE(boolean v) {
        if (v)
            flags |= 0x20;
        else
            flags &= ~0x20;
    }

    /* Accessor to bitfield */
    public final byte getAttrF() {
        return (byte) (flags & 0x0F);
    }

    /*
     * Quick access for bit field
     * @param v value
     */
    public final void setAttrF(byte v) {
        flags = (short) ((flags & ~0x0F) | v);
    }

    /*
     * @return state of bit 0x10
     */
    public final boolean isAttrG() {
        return (flags & 0x10) == 0x10;
    }

    /*
     * Mutator to bit field
     * @param v value
     */
    public final void setAttrG(boolean v) {
        if (v)
            flags |= 0x10;
        else
            flags &= ~0x10;
    }

    public com.tf.cvcalc.base.util.Span getAttrH(short index) {
        setAttrC((short)0);
        return (hasAttr(index)) ? null : this;
    }

    /**
     * Clones this objects
     *
     * @return new clone of the object
     */
    public Object clone() {
        return new SpanBase(this);
    }

    /**
     * Checks whether this object only carries the given attribute index:<br>
     * the attribute value equals the index and no flag is set.
     *
     * @param index attribute index value
     * @return true, if this is described by the attribute index only. Otherwise, false
     */
    public boolean hasAttr(short index) {
        short attr = getAttrC();

        return (attr == index && (int) flags == 0);
    }

    public final void copyAttributes(Workbook srcWb, Workbook destWb) {
        start = StyleRecord.mapXfIndex(srcWb, destWb, start);
    }

    public boolean isAttrH() {
        return true;
    }
}
