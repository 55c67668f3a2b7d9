package com.tf.cvcalc.doc;

import java.util.Arrays;

import com.tf.cvcalc.base.util.CloneableObject;

public class NamedBlob extends CloneableObject
{
    
    /**
     * Each value is a single bit, so several can be combined with OR in one short.
     */
    public static final short FLAG_1 = 1;
    
    public static final short FLAG_2 = 2;
    
    public static final short FLAG_4 = 4;
    
    public static final short FLAG_8 = 8;
    
    public static final short FLAG_16 = 16;
    
    private short type;
    
    private String name;
    
    private byte[] data;
    
    /**
     * Stays -1 until setMark is called.
     */
    private int mark = -1;
    
    private short flags;
    
    private int offset;
    
    private String label;
    
    private Object tag;
    
    /**
     * Stays -1 until setOrder is called.
     */
    private short order = -1;

    /**
     * Creates new instance
     *
     * @param name
     * @param data
     * @param flags
     */
    public NamedBlob(String name, byte[] data, short flags) {
        this.name = name;
        // Keeps the caller's array itself, so later changes to its contents show through getData.
        this.data = data;
        this.flags = flags;
    }

    /**
     * Method getType.
     * @return Returns the type.
     */
    public final short getType() {
        return type;
    }

    /**
     * Method setType.
     * @param type The type to set.
     */
    public final void setType(short type) {
        this.type = type;
    }

    /**
     * Method getData.
     * @return Returns the data.
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Method getMark.
     * @return Returns the mark.
     */
    public final int getMark() {
        return mark;
    }

    /**
     * Method setMark.
     * @param mark The mark to set.
     */
    public final void setMark(int mark) {
        this.mark = mark;
    }

    /**
     * Method getName.
     * @return Returns the name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Method setName.
     * @param name The name to set.
     */
    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Method getOffset.
     * @return Returns the offset.
     */
    public final int getOffset() {
        return offset;
    }

    /**
     * Method setOffset.
     * @param offset The offset to set.
     */
    public final void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Method getLabel.
     * @return Returns the label.
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Method setLabel.
     * @param label The label to set.
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Method hasFlag1.
     * @return Returns boolean if has flag 1 or not.
     */
    public final boolean hasFlag1() {
        return (this.flags & FLAG_1) == FLAG_1;
    }
    
    /**
     * Method setFlags.
     * @param flags
     */
    public final void setFlags(short flags){
        // ORs into the current flags, so bits already set stay set: flags 1 then setFlags(4) gives
        // 5. addFlags, includeFlags and mergeFlags do the same.
        this.flags |= flags;
    }

    /**
     * Method hasFlag2.
     * @return Returns boolean if has flag 2 or not.
     */
    public final boolean hasFlag2() {
        return (this.flags & FLAG_2) == FLAG_2;
    }
    
    /**
     * Method addFlags.
     * @param flags
     */
    public final void addFlags(short flags){
        this.flags |= flags;
    }

    /**
     * Method hasFlag4.
     * @return Returns boolean if has flag 4 or not.
     */
    public final boolean hasFlag4() {
        return (this.flags & FLAG_4) == FLAG_4;
    }
    
    /**
     * Method includeFlags.
     * @param flags
     */
    public final void includeFlags(short flags){
        this.flags |= flags;
    }

    /**
     * Method hasFlag8Or16.
     * @return Returns boolean if has flag 8 or 16 or not.
     */
    public final boolean hasFlag8Or16() {
        // True if either bit is set: flags 8, 16 or 24 give true, flags 4 gives false.
        return (this.flags & FLAG_8) == FLAG_8 || (this.flags & FLAG_16) == FLAG_16;
    }
    
    /**
     * Method mergeFlags.
     * @param flags
     */
    public final void mergeFlags(short flags){
        this.flags |= flags;
    }

    /**
     * Method getFlags.
     * @return Returns the flags.
     */
    public final short getFlags() {
        return flags;
    }
    
    
    
    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public final Object clone(){
        // The copy shares the same data array; label, tag and order are not copied and keep null,
        // null and -1.
        NamedBlob clo = new NamedBlob(this.name, this.data, this.flags);
        clo.setType(this.type);
        clo.setOffset(this.offset);
        clo.setMark(this.mark);
        return clo;
    }
    
    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        NamedBlob blob = (NamedBlob) obj;
        // Only name, data contents and flags count; type, offset, mark, label, tag and order are
        // ignored.
        if(blob.getName().equals(this.getName()) && Arrays.equals(blob.getData(), this.getData()) && blob.getFlags() == this.getFlags() ) return true;
        return false;
    }

    public void setOrder(int order) {
        // Narrowed to short, so values outside -32768..32767 wrap: 40000 is stored and returned as
        // -25536.
        this.order = (short) order;
    }
    
    public int getOrder(){
        return this.order;
    }

    /**
     * Returns tag
     *
     * @return
     */
    public Object getTag() {
        return tag;
    }

    /**
     * Sets tag
     *
     * @param tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }
    
    
}
