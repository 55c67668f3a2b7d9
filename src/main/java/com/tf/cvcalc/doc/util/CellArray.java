package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.base.util.Calculable;
import com.tf.cvcalc.base.util.ChangeInfo;
import com.tf.cvcalc.doc.Workbook;
import lombok.SneakyThrows;

/**
 * Slot i holds the cell at index bounds.getStart() + i, so cells.length must equal the bounds
 * length; every method below changes both together.
 */
public abstract class CellArray  implements Calculable {

    protected CellData[] cells;
    
    protected ChangeInfo bounds;

    /**
     * Makes an empty CellArray with the range {0,-1}
     */
    public CellArray() {
        bounds = new ChangeInfo(0, -1); // 0 based and an empty array
        reset();
    }

    /**
     * Makes a CellArray covering the given range.
     * @param range
     */
    public CellArray(ChangeInfo range) {
        bounds = new ChangeInfo(range);
        cells = new CellData[range.getLength()];
    }

    /**
     * Return the bounds of this cell cache
     * 
     */
    public final ChangeInfo getBounds() {
        // Returns the live bounds object; changing it without resizing cells breaks the
        // slot-to-index mapping.
        return bounds;
    }

    /**
     * Return the CellData at index.
     * 
     * @param index
     * @return the CellData object if it exists
     * @return null otherwise
     */
    public CellData getCell(int index) {
        // An empty array answers null before bounds is consulted.
        if (cells.length > 0 && bounds.covers(index, index)) {
            return cells[index - bounds.getStart()];
        } else {
            return null;
        }
    }

    /**
     * Store the CellData at the position specified by index, growing the array if needed.
     * @param index
     * @param cell
     */
    public void setCell(int index, CellData cell) {
        // The first cell replaces the {0,-1} placeholder with bounds of exactly that index.
        if (cells.length == 0) {
            bounds.setStart(index);
            bounds.setEnd(index);
            cells = new CellData[1];
        } else {
            if (index < bounds.getStart()) { // need to expand the row
                // E.g. bounds 5..7, index 2: the 3 cells move to slots 3..5 of a 6-slot array.
                shiftArray(0, bounds.getStart() - index, cells.length, cells.length, bounds.getEnd() - index + 1);
                bounds.setStart(index);
            } else if (index > bounds.getEnd()) { // need to expand the row (on the right)
                // E.g. bounds 5..7, index 9: the array grows to 5 slots and the existing cells
                // stay in place.
                shiftArray(0, 0, cells.length, cells.length, index - bounds.getStart() + 1);
                bounds.setEnd(index);
            }
        }
        cells[index - bounds.getStart()] = cell;
    }

    public CellArray applyToRange(Workbook s, int do_what, short xfid,
            ChangeInfo ci) {
        return applyRange(s, do_what, xfid, ci.getStart(), ci.getEnd());
    }
    
    /**
     * Deletes the indexes in r: cells inside r are dropped and the cells after r move down by r's
     * length.
     */
    public final void shrinkTo(ChangeInfo r) {
        if (r.covers(bounds)) {
            this.reset();
        } else {
        	if (r.getStart() <= bounds.getStart()) {
            	if (r.getEnd() >= bounds.getStart()) {
            	    int lengthToCopy = bounds.getEnd() - r.getEnd();
                    // E.g. bounds 5..10, r 3..7: the cells for 8..10 are kept and the bounds
                    // become 3..5.
                    shiftArray(r.getEnd() - bounds.getStart() + 1, 0, lengthToCopy, lengthToCopy, lengthToCopy);
            	    bounds.setStart(r.getStart());
            	} else {
            	    // removed range lies entirely before this array
            		bounds.setStart(bounds.getStart() - r.getLength());
            	}
        		bounds.setEnd(bounds.getEnd() - r.getLength());
            } else if (r.getStart() <= bounds.getEnd()) {
                int lengthToCopy = Math.min(bounds.getEnd(), r.getEnd()) - r.getStart() + 1;
                int start = r.getStart() - bounds.getStart();
                if (r.getEnd() < bounds.getEnd()) {
                	int lengthAfter = bounds.getEnd() - r.getEnd();
                	// E.g. bounds 5..10, r 7..8: slots 0..1 are kept, old slots 4..5 move to 2..3,
                	// and the bounds become 5..8.
                	shiftArray(0, 0, start, r.getEnd() - bounds.getStart() + 1, start + lengthAfter);
                } else {
                	shiftArray(0, 0, start, start, start);
                }
                bounds.setEnd(bounds.getEnd() - lengthToCopy);
            }
        }
    }

    /**
     * Expands this array to include the specified ChangeInfo.
     * @param r the ChangeInfo to expand to
     */
    public final void expandTo(ChangeInfo r) {
        
        if (r.getStart() <= bounds.getStart()) {
            // Inserting at or before the start only moves the bounds; no cell changes slot.
            bounds.shift(r.getLength());
        } else if (r.getStart() <= bounds.getEnd()) {
            // E.g. bounds 5..10, r 7..8: old slots 2..5 move to 4..7, slots 2..3 become null, and
            // the bounds become 5..12.
            shiftArray(0, 0, r.getStart() - bounds.getStart(), r.getStart() - bounds.getStart(), bounds.getLength() + r.getLength());
            bounds.setEnd(bounds.getEnd() + r.getLength());
        }
    }

    /**
     * Applies the given operation to the entire array.
     * Returns a CellArray or null if the entire array becomes blank .
     */
    public CellArray applyAll(Workbook s, int do_what, short xfid) {
        return applyRange(s, do_what, xfid, bounds.getStart(), bounds.getEnd());
    }

    @Override
    public abstract Object clone();
    
    public boolean isEmptyFor(short xfid) {
        return cells.length == 0;
    }

    protected abstract CellData createCell(Workbook s);
    
    /**
     * Utility method to assist in implementing clone.
     * @param copy
     */
    @SneakyThrows
    protected final void copyTo(CellArray copy) {
        // Cells are cloned one by one so the copy shares no cell objects; null slots stay null.
        copy.cells = new CellData[cells.length];
        for ( int i = cells.length-1; i > -1; i-- ) {
            if (cells[ i ] != null ) {
                copy.cells[i] = (CellData)cells[i].clone();
            }
        }
        
        copy.bounds = new ChangeInfo(bounds);
    }

    /**
     * Copies len1 cells from start1 to start2 in a new array of arrLength, then aligns the old
     * tail from start3 with the end of the new array.
     */
    protected void shiftArray(int start1, int start2, int len1, int start3,
            int arrLength) {
        CellData[] arr = new CellData[arrLength];
        System.arraycopy(this.cells, start1, arr, start2, len1);

        // The tail copy is skipped when the first copy fills the new array or uses up the old one.
        if (start2 + len1 != arr.length && start1 + len1 != this.cells.length) {
            System.arraycopy(this.cells, start3, arr, arrLength
                    - (this.cells.length - start3), this.cells.length - start3);
        }
        this.cells = arr;
    }

    /**
     * Applies the given operation to the specified range.
     * Returns a CellArray or null if the entire array becomes blank 
     */
    protected CellArray applyRange(Workbook s, int do_what, short xfid,
            int start, int end) {
        // Indexes outside the bounds read as null, so a created cell can grow the array.
        for (int i = start; i <= end; i++) {
            CellData cell = this.getCell(i);

            // A short value of -1 counts as blank.
            if (cell != null && cell.getShortValue() != -1) {
                cell = cell.derive(s, do_what, xfid, false);
                this.setCell(i, cell);
            } else {
                // operation flag 2 on a blank cell with an xfid: create a new CellData
                if ((do_what & 2) == 2 && xfid != 0) {
                    cell = this.createCell(s);
                    this.setCell(i, cell);
                }
            }
        }

        // compact in prep for return
        this.compact();

        // null if no cell area
        if (this.isEmptyFor(xfid)) {
            return null;
        } else {
            // returning this
            return this;
        }
    }

    private void reset() {
        cells = new CellData[0];
        bounds.setStart(0);
        bounds.setEnd(-1);
    }

    private void setBounds(ChangeInfo r) {
        bounds.set(r);
        cells = new CellData[bounds.getLength()];
    }

    private int size() {
        return cells.length;
    }

    /**
     * Trims leading and trailing empty slots and adjusts the bounds.
     */
    protected final void compact() {

        // All slots are null, including the empty-array case.
        int begindex = countLeadingNulls();

        if (begindex == cells.length) {
            reset();
        } else {

            int endindex = findLastNonNull();

            // We have some empty space
            if (begindex > 0 || endindex < cells.length - 1) {
                // The end is set first because both new values come from the old start.
                bounds.setEnd(bounds.getStart() + endindex);
                bounds.setStart(bounds.getStart() + begindex);
                // start3 goes unused here, because the first copy fills the new array exactly.
                shiftArray(begindex, 0, endindex - begindex + 1, endindex, endindex - begindex + 1);
            }
        }
    }

    private int countLeadingNulls() {
        int count = 0;
        int size = cells.length;
        while (count < size && cells[count] == null) {
            count++;
        }
        return count;
    }

    private int findLastNonNull() {
        int i = cells.length - 1;
        while (i > -1 && cells[i] == null) {
            --i;
        }
        return i;
    }
}
