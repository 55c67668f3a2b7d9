/*
 * Formula token holding a Region of cell ranges and serialising it lazily. getBytes writes a short
 * count of ranges, then for each range its first row, last row, first column and last column, each
 * paired with a flag read from that range, and caches the byte array.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;

public class MemAreaNode extends FormulaSizedToken
    implements FormulaRangeRef
{

    public MemAreaNode(int offset)
    {
        super((byte)46, offset);
    }

    /**
     * The region's items flag is set before it is kept, in this constructor and the four-argument
     * one.
     */
    public MemAreaNode(Region area)
    {
        super((byte)46);
        area.setItemsFlag(true);
        this.area = area;
    }

    public MemAreaNode(int offset, Region area)
    {
        this((byte)46, offset, area);
    }

    public MemAreaNode(byte type, int offset, Region area)
    {
        super(type);
        this.offset = offset;
        area.setItemsFlag(true);
        this.area = area;
    }

    public Region getArea()
    {
        return area;
    }

    @Override
    protected String getTypeName()
    {
        return "MemAreaN";
    }

    /**
     * Once built, the cached array is returned as is, so later changes to the area are not
     * written; a null or empty area returns the current cache, which is null if nothing was built
     * yet.
     */
    public byte[] getBytes()
    {
        if(cachedBytes != null || area == null || area.getSize() <= 0)
            return cachedBytes;
        FormulaWriter writer = new FormulaWriter(null);
        writer.writeShort((short)area.getSize());
        for(int ordinal = 0; ordinal < area.getSize(); ordinal++)
        {
            CellRange range = area.getRange(ordinal);
            writer.writeFlagged(range.getFirstRow(), range.isFrozenPanes());
            writer.writeFlagged(range.getLastRow(), range.isRowHeaderShown());
            writer.writeFlagged(range.getFirstColumn(), range.isSplitPanes());
            writer.writeFlagged(range.getLastColumn(), range.isColumnHeaderShown());
        }

        cachedBytes = FormulaUtils.toByteArray(writer);
        return cachedBytes;
    }

    private Region area;
    private byte cachedBytes[];
}
