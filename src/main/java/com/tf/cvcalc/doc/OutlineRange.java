package com.tf.cvcalc.doc;

/**
 * Defines outline range that is used for calculating outline
 */
public class OutlineRange extends SpanBase implements Range, Comparable {
    private final static short GROUPED_FLAG = (short) 0x0400;
    private final static short SUMMARY_FLAG = (short) 0x0800;
    private transient boolean dirty = true;
    protected short outlineStart;
    protected short outlineEnd;

    /*
     * Create a new instance
     */
    public OutlineRange(int outlineStart, int outlineEnd, short attrA, short attrC) {
        super(attrA, attrC);

        this.outlineStart = (short) outlineStart;
        this.outlineEnd = (short) outlineEnd;
    }

    public OutlineRange(int outlineStart, int outlineEnd, short attrA, short attrB, short attrC) {
        this(outlineStart, outlineEnd, attrA, attrC);
        setAttrB(attrB);
    }

    public OutlineRange(OutlineRange rhs) {
        super(rhs);

        setOutlineStart(rhs.getStart());
        setOutlineEnd(rhs.getEnd());
        dirty = rhs.dirty;
    }

    public com.tf.cvcalc.base.util.Span adjustForUpdate(short managedFlag, com.tf.cvcalc.base.util.ChangeInfo ui) {
        if (ui.covers(outlineStart, outlineEnd)) {
            return super.getAttrH(managedFlag);
        }

        if (ui.contains(outlineStart, outlineEnd)) {
            // the change lies inside this range: keep only one side of it
            if (getStart() < ui.getStart()) //adjust end for previous part
            {
                setOutlineEnd(ui.getStart() - 1);
            } else //adjust start for later part
            {
                setOutlineStart(ui.getEnd() + 1);
            }
        }
        return this;
    }

    /**
     * Overrides clone
     * @return new instance of this copied from original.
     */
    public Object clone() {
        return new OutlineRange(this);
    }

    /**
     * Decides outline range have following attributes or not
     *
     * @param combineIndex attribute index that must match
     * @param cellLevel the level of outline
     * @return true for success, otherwise false
     */
    public boolean matchesLevel(short combineIndex, short cellLevel) {
        return (this.getAttrA() == cellLevel) && super.hasAttr(combineIndex);
    }


    public String toString() {
        return "[outline : " + getAttrF() + "]" + getStart() + ":" + getEnd();
    }

    public boolean isGrouped() {
        return (flags & GROUPED_FLAG) == GROUPED_FLAG;
    }

    public boolean isSummary() {
        return (flags & SUMMARY_FLAG) == SUMMARY_FLAG;
    }

    public final void setGrouped(boolean b, boolean extern) {
        if (b)
        {
            flags |= GROUPED_FLAG;
        } else {
            flags &= ~GROUPED_FLAG;
        }

		if (b && !extern) {
            dirty = extern;
        }
    }

    public final void setSummary(boolean s) {
        if (s) {
            flags |= SUMMARY_FLAG;
        } else {
            flags &= ~SUMMARY_FLAG;
        }
    }

    /**
     * Returns the dirty state
     *
     * @return true if dirty, otherwise false
     */
    public boolean isDirty() {
        return dirty;
    }


    /**
     * Modifies the dirty state.
     *
     * @param v new dirty state
     */
    public void setDirty(boolean v) {
        dirty = v;
    }


    /*
     * @return int start
     */
    public int getStart() {
        return outlineStart;
    }

    /*
     * @return int end
     */
    public int getEnd() {
        return outlineEnd;
    }

    public void setOutlineStart(int start) {
        outlineStart = (short) start;
    }

    public void setOutlineEnd(int end) {
        outlineEnd = (short) end;
    }

    /*
     * @return int size
     */
    public int getSize() {
        return outlineEnd - outlineStart + 1;
    }

    /*
     * Shifts whole size of extent
     * @param offset amount that will be shifted
     */
    public void shift(int offset) {
        outlineStart += offset;
        outlineEnd += offset;
    }

    /*
     * Check state if supplied range overlaps with this instance.
     */
    public boolean overlaps(Range ext) {
        return outlineStart <= ext.getEnd() && outlineEnd >= ext.getStart();
    }

    /*
     * Check state if supplied start and end overlap with this instance.
     */
    public boolean covers(int start, int end) {
        return outlineStart <= end && outlineEnd >= start;
    }


    /*
     * Check state if supplied range is contained by the range of this instance.
     */
    public boolean covers(Range ext) {
        return outlineStart <= ext.getStart() && outlineEnd >= ext.getEnd();
    }


    /*
     * Comparison operation used by sort or search algorithms.
     */
    public int compareTo(Object rhs) {
        if (rhs instanceof OutlineRange) {
            OutlineRange ext = (OutlineRange) rhs;
            if (ext.getStart() > getStart())
                return 1;
            else if (ext.getStart() < getStart())
                return -1;
            return 0;
        } else
            return -1;
    }

    /*
     * Equal when start and end match.
     */
    public boolean equals(Object rhs) {
        if (rhs instanceof OutlineRange) {
            OutlineRange that = (OutlineRange) rhs;
            if (that.getStart() == getStart() && that.getEnd() == getEnd())
                return true;
        }
        return false;
    }

    public final void setHalfLevel(short v, boolean value) {
        if (value)
            v /= 2;
        super.setAttrA(v);
    }
}
