package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.CellData;

/**
 * An iterator for browsing attribute set in specified range
 *
 */
public class CellIterator2 {
    private byte kind;

    private short first;

    private short last;

    private short cursor;

    private CellIterator current;

    private short startOffset;

    private short endOffset;

    private short limit;

    private boolean skipEmpty;

    final BlockedCellTable owner;

    /**
     * Create a new iterator
     * @param start index of starting item
     * @param startOffset
     * @param end index of ending item
     * @param endOffset
     */
    protected CellIterator2(BlockedCellTable list, byte kind, int start, short startOffset, int end,
                            short endOffset) {
        this.owner = list;
        this.first = -1;
        this.cursor = -1;
        this.current = null;

        reset(kind, start, startOffset, end, endOffset);
    }

    /**
     * reset this iterator to specified range
     * @param start index of starting item
     * @param startOffset
     * @param end index of ending item
     * @param endOffset
     */
    protected void reset(byte kind, int start, short startOffset, int end, short endOffset) {
        this.cursor = -1;
        this.limit = -1;
        this.kind = kind;
        this.startOffset = startOffset;
        this.endOffset = endOffset;

        // load value
        short count = owner.getShortCount();
        if (count == -1) {
            first = -1;
            return;
        }

        this.first = owner.getShortAt(start);
        this.last = owner.getShortAt(end);

        // see illegal cases
        if (owner.blocks == null || last < owner.firstBlock || first > count) {
            first = -1;
            return;
        }

        int extraForEnd = end - owner.getIntAt(last);
        if (last == owner.firstBlock && owner.getBlock(owner.firstBlock).getKind() > extraForEnd) { //end exceeds available size
            first = -1;
            return;
        }

        int extraForStart = start - owner.getIntAt(first);
        if (first == count && owner.getBlock(count).getFlags() < extraForStart) { //start exceeds available size
            first = -1;
            return;
        }

        // adjust left boundary if necessary
        if (first < owner.firstBlock) {
            first = owner.firstBlock;
            cursor = (short) (owner.blocks[0].getKind() - 1);
            extraForStart = 0;
        }

        // adjust right boundary
        if (last > count) {
            last = count;
            limit = (short) owner.blocks[last - owner.firstBlock].getFlags();
        }

        // left boundary check
        if (cursor == -1) {
            short i;
            for (i = first; i <= last; ++i) {
                if (owner.blocks[i - owner.firstBlock] == null) {
                    continue;
                }

                if (i != first) {
                    first = i;
                    cursor = (short) (owner.blocks[i - owner.firstBlock].getKind() - 1);
                    break;
                } else //special adjustment is needed for first
                {
                    if (owner.blocks[i - owner.firstBlock].getFlags() >= extraForStart) {
                        first = i;
                        cursor = (short) (Math.max(owner.blocks[i - owner.firstBlock].getKind(),
                                                   extraForStart) - 1);
                        break;
                    }
                }
            }
            if (i > last) {
                first = -1;
                return;
            }
        }

        // right boundary check
        if (limit == -1) {
            short i;
            for (i = last; i >= first; --i) {
                if (owner.blocks[i - owner.firstBlock] == null) {
                    continue;
                }

                if (i != last) {
                    last = i;
                    limit = (short) owner.blocks[i - owner.firstBlock].getFlags();
                    break;
                } else {
                    if (owner.blocks[i - owner.firstBlock].getKind() <= extraForEnd) {
                        limit = (short) Math.min(owner.blocks[i - owner.firstBlock].getFlags(),
                                                 extraForEnd);
                        break;
                    }
                }
            }
            if (i < first) {
                first = -1;
            }
        }
    }

    // move current position to the first non-empty block at or after index
    private boolean seekFrom(short index) {
        if (index <= owner.getShortCount()) {
            for (short i = index; i <= last; ++i) {
                if (owner.blocks[i - owner.firstBlock] != null) {
                    first = i;
                    cursor = -1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves to next cell.
     *
     * @precondition modification of original range affects to this iterator.
     * @return true if a next cell was found. otherwise, false.
     */
    public boolean advance() {
        if (current != null && current.hasNext())
            return true;

        if (first >= owner.firstBlock) {
            while (true) {
                SparseCellArray block = owner.blocks[first - owner.firstBlock];

                if (block == null) {
                    if (seekFrom((short) (first + 1)))
                        continue;
                    else
                        return false;
                }

                short bound;
                if (first == last) //for last limit
                    bound = limit;
                else {
                    bound = (short) block.getFlags();
                }
                if (cursor == bound) {
                    if (seekFrom((short) (first + 1)))
                        continue;
                    else
                        return false;
                }

                if (cursor == -1)
                    cursor = (short) block.getKind();
                else
                    ++cursor;

                CellRow attrSet = block.getCell(cursor);
                if (attrSet != null && (!skipEmpty || !attrSet.isAttrE())) {
                    // at this time, current attr_set is found
                    if (current != null) {
                        current.reset(attrSet, kind, startOffset, endOffset);
                    } else {
                        current = new CellIterator(attrSet, kind, startOffset, endOffset);
                    }

                    // check this node has more elements
                    if (current.hasNext()) {
                        // at this time, current attr_set has more element
                        break;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns the range of current node.
     *
     * @return CellData
     */
    public CellData getCurrentRange() {
        return current.currentCell();
    }

    /*
     * Returns index of current block.
     */
    public int getIndex()
    {
    	return owner.getIntAt(first) + cursor;
    }
    
    /**
     * Returns the offset index of current node.
     *
     * @return short
     */
    public short getCurrentSlot() {
        return current.currentIndex();
    }

    /**
     * Gets skip empty flag
     */
    public boolean isSkipEmpty() {
        return skipEmpty;
    }

    /**
     * Sets skip empty flag
     */
    public void setSkipEmpty(boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }
}
