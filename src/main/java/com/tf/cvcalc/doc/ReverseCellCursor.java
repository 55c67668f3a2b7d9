/*
 * Walks backwards through a BlockedCellTable's blocks, from the block holding the end index down
 * to the one holding the start index, skipping null blocks and cells that have no values in the
 * flag range. setBounds maps both indexes to a block number and a column offset, clips them to
 * existing blocks and to each edge block's column span, and sets row to -1 when nothing lies in
 * range. moveToPrevious then steps col downward within each block and drops to the next lower
 * non-null block. getCell and getIndex read the position it leaves, so they are valid only after
 * it returns true.
 */
package com.tf.cvcalc.doc;

/**
 * The cell cursor iterates backwards over a range of BlockedCellTable,
 * skipping over unallocated cells. getCell() returns
 * a valid CellRow after each invocation of moveToPrevious() that returns true.
 * 
 * setBounds() resets the range covered by the cursor.
 */
public class ReverseCellCursor {
    final BlockedCellTable sheet;
    /**
     * row is the current block number, and -1 means the cursor is exhausted; endRow is the lowest
     * block the walk may enter.
     */
    private short row, endRow;
    /**
     * col is the column last visited; -1 means start at the block's highest column. colLimit is
     * the lowest column allowed in block endRow.
     */
    private short col, colLimit;
    /**
     * Passed to hasNoValuesIn for each candidate cell.
     */
    private short minFlag, maxFlag;
    
    protected ReverseCellCursor(BlockedCellTable table, int start, short minFlag,
                       int end, short maxFlag) {
        sheet = table;
        // Marks the cursor empty until setBounds positions it.
        row = col = -1;
        setBounds(start, minFlag, end, maxFlag);
    }
    
    protected void setBounds(int START,short MIN,int END,short MAX) {
        col = colLimit = -1;
        minFlag = MIN; maxFlag = MAX;
        short maxRow = sheet.getShortCount();
        // A count of -1 leaves the cursor empty.
        if (maxRow == -1) {
            row = -1;
            return;
        }
        // row comes from END and endRow from START, so the walk runs from the higher index down to
        // the lower.
        row = sheet.getShortAt(END);
        endRow = sheet.getShortAt(START);
        if (sheet.blocks == null || endRow > maxRow || row < sheet.firstBlock) {
            row = -1;
            return;
        }
        // Offset of START inside its block; if that block begins at 256 and START is 300, startCol
        // is 44.
        int startCol = START - sheet.getIntAt(endRow);
        if (endRow == maxRow && sheet.getBlock(maxRow).getFlags() < startCol) {
            row = -1;
            return;    // skip
        }
        int maxCol = END - sheet.getIntAt(row);
        if (row == sheet.firstBlock && sheet.getBlock(sheet.firstBlock).getKind() > maxCol) {
            row = -1;
            return;    // skip
        }
        // END lies past the last block, so the walk starts there one above its highest column; the
        // first decrement then visits that column.
        if (row > maxRow) {
            row = maxRow;
            col = (short)(sheet.blocks[maxRow - sheet.firstBlock].getFlags() + 1);
        }
        // START lies before the first block, so the lower edge becomes that block's lowest column.
        if (endRow < sheet.firstBlock) {
            endRow = sheet.firstBlock;
            colLimit = (short)sheet.blocks[0].getKind();
        }
        if (col == -1) {
            short r;
            // Scans down for a non-null block; a lower block is entered from its top, while END's
            // own block is used only if its lowest column is at most maxCol.
            for (r = row; r >= endRow; r--) {
                if (sheet.blocks[r - sheet.firstBlock] != null) {
                    if (r != row) {
                        /* no initial column */
                        row = r; col = (short)(sheet.blocks[r - sheet.firstBlock].
                        getFlags() + 1);
                        break;
                    } else if (sheet.blocks[r - sheet.firstBlock].getKind() <= maxCol) {
                        row = r; col = (short)(Math.min(sheet.blocks[r - sheet.firstBlock].
                        getFlags(), maxCol) + 1);
                        break;
                    }
                }
            }
            // No block between START and END qualified.
            if (r < endRow) {
                row = -1;
                return;
            }
        }
        if (colLimit == -1) {
            short r;
            // Scans up from START's block for the lowest usable block and its lowest allowed
            // column, which is never below startCol in START's own block.
            for (r = endRow; r <= row; r++) {
                if (sheet.blocks[r - sheet.firstBlock] != null) {
                    if (r != endRow) {
                        /* no initial column */
                        endRow = r;
                        colLimit = (short)sheet.blocks[r - sheet.firstBlock].getKind();
                        break;
                    } else if (sheet.blocks[r - sheet.firstBlock].getFlags() >= startCol) {
                        colLimit = (short)Math.max(sheet.blocks[r - sheet.firstBlock].getKind(), startCol);
                        break;
                    }
                }
            }
            if (r > row) row = -1;
        }
    }
    
    /**
     * Finds the next non-null block at or below r but not below endRow; col -1 makes
     * moveToPrevious start at that block's highest column.
     */
    private boolean seekRowBackward(short r) {
        if (r >= sheet.firstBlock) {
            for (short s = r; s >= endRow; s--) {
                if (sheet.blocks[s - sheet.firstBlock] != null) {
                    row = s;
                    col = -1; return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Positions the cursor at the previous cell that matches the current bounds.
     * 
     * @return true, if getCell() will return a valid CellRow; else, false, if
     * we've just exhausted the bounds.
     */
    public boolean moveToPrevious() {
        if (row >= sheet.firstBlock) {
            for (;;) {
                SparseCellArray arr = sheet.blocks[row - sheet.firstBlock];
                if (arr == null) {
                    if (seekRowBackward((short)(row - 1))) continue;
                    return false;
                }
                // Lowest column to visit: colLimit in the last block, the block's own lowest
                // column elsewhere.
                short colMax = row == endRow ? colLimit : (short)arr.getKind();
                // The column at the limit was the last one visited, so the walk moves to the next
                // lower block.
                if (col == colMax) {
                    if (seekRowBackward((short)(row - 1))) continue;
                    return false;
                } else if (col == -1) col = (short)arr.getFlags();
                else col--;
                CellRow cell = arr.getCell(col);
                // Absent cells and cells with no values between minFlag and maxFlag are skipped
                // and the loop continues.
                if (cell != null && !cell.hasNoValuesIn(minFlag, maxFlag)) {
                    /* found valid cell */
                    return true;
                }
                /* must go again */
            }
        }
        return false;
    }
    
    public CellRow getCell() {
        // row is -1 once exhausted, which would give a negative block index.
        return sheet.blocks[row - sheet.firstBlock].getCell(col);
    }
    
    public int getIndex() {
        // Absolute index: the block's first index plus the column offset.
        return sheet.getIntAt(row) + col;
    }
}
