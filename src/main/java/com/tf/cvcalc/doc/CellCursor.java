/*
 * Walks the allocated cells of a BlockedCellTable between two linear cell indexes, one row block
 * at a time. setBounds turns the two indexes into a row and column window and clamps it to the
 * table's allocated blocks. moveToNext then steps through that window, skipping null blocks and
 * absent cells, and, when a flag range is given, cells with no values in it. getCell and getIndex
 * read the current position and hold only after moveToNext has returned true.
 */
package com.tf.cvcalc.doc;

/**
 * The cell cursor iterates over a range of BlockedCellTable,
 * skipping over unallocated cells. getCell() returns
 * a valid CellRow after each invocation of moveToNext() that returns true.
 * 
 * setBounds() resets the range covered by the cursor.
 */
public class CellCursor {
    final BlockedCellTable sheet;
    /**
     * startRow is the row being visited and moves forward as rows are used up; endRow is the last
     * row; startRow set to -1 marks an empty window.
     */
    private short startRow, endRow;
    /**
     * col is the column last returned in startRow, or one before the first column to visit, so
     * that moveToNext can increment before reading; -1 means start at the row's getKind();
     * colLimit is the last column allowed in endRow.
     */
    private short col, colLimit;
    private short minFlag, maxFlag;
    
    protected CellCursor(BlockedCellTable table, int start, int end) {
        sheet = table;
        startRow = col = -1;
        // A maxFlag of -1 turns off the value filter in moveToNext.
        setBounds(start, (short)0, end, (short)-1);
    }
    
    protected CellCursor(BlockedCellTable table, int start, short minFlag,
            int end, short maxFlag) {
        sheet = table;
        startRow = col = -1;
        setBounds(start, minFlag, end, maxFlag);
    }
    
    protected void setBounds(int START,short MIN,int END,short MAX) {
        col = colLimit = -1;
        minFlag = MIN; maxFlag = MAX;
        short maxRow = sheet.getShortCount();
        if (maxRow == -1) {
            startRow = -1;
            return;
        } else startRow = sheet.getShortAt(START);
        endRow = sheet.getShortAt(END);
        if (sheet.blocks == null || endRow < sheet.firstBlock || startRow > maxRow) {
            startRow = -1;
            return;
        }
        // Column offsets are the linear index minus the row's base index: with getIntAt(row) = 256
        // and END = 260, maxCol is 4.
        int maxCol = END - sheet.getIntAt(endRow);
        // When the window ends in the first block and that block begins past maxCol, nothing lies
        // in range.
        if (endRow == sheet.firstBlock && sheet.getBlock(sheet.firstBlock).getKind() > maxCol) {
            startRow = -1;
            return;    // skip
        }
        int startCol = START - sheet.getIntAt(startRow);
        if (startRow == maxRow && sheet.getBlock(maxRow).getFlags() < startCol) {
            startRow = -1;
            return;    // skip
        }
        // A start before the first allocated block is clamped to that block's first column.
        if (startRow < sheet.firstBlock) {
            startRow = sheet.firstBlock;
            col = (short)(sheet.blocks[0].getKind() - 1);
            startCol = 0;
        }
        // An end past the last block is clamped to that block's getFlags() column.
        if (endRow > maxRow) {
            endRow = maxRow;
            colLimit = (short)sheet.blocks[maxRow - sheet.firstBlock].getFlags();
        }
        // Finds the first non-null block; a later row starts at its getKind(), while the start row
        // itself needs getFlags() >= startCol. For getKind() 2 and startCol 4, col becomes 3, so
        // the first moveToNext reads column 4.
        if (col == -1) {
            short r;
            for (r = startRow; r <= endRow; r++) {
                if (sheet.blocks[r - sheet.firstBlock] != null) {
                    if (r != startRow) {
                        /* no initial column */
                        startRow = r;
                        col = (short)(sheet.blocks[r - sheet.firstBlock].getKind() - 1);
                        break;
                    } else if (sheet.blocks[r - sheet.firstBlock].getFlags() >= startCol) {
                        startRow = r;
                        col = (short)(Math.max(sheet.blocks[r - sheet.firstBlock].getKind(), startCol) - 1);
                        break;
                    }
                }
            }
            if (r > endRow) {
                startRow = -1;
                return;
            }
        }
        // Mirrors the search above from the end: a row before endRow ends at its getFlags(), and
        // endRow itself is capped at maxCol.
        if (colLimit == -1) {
            short r;
            for (r = endRow; r >= startRow; r--) {
                if (sheet.blocks[r - sheet.firstBlock] != null) {
                    if (r != endRow) {
                        /* no initial column */
                        endRow = r;
                        colLimit = (short)sheet.blocks[r - sheet.firstBlock].getFlags();
                        break;
                    } else if (sheet.blocks[r - sheet.firstBlock].getKind() <= maxCol) {
                        colLimit = (short)Math.min(sheet.blocks[r - sheet.firstBlock].getFlags(), maxCol);
                        break;
                    }
                }
            }
            if (r < startRow) startRow = -1;
        }
    }
    
    /**
     * Finds the next non-null block from r up to endRow and resets col, so the next step starts at
     * that row's getKind().
     */
    private boolean seekRowForward(short r) {
        if (r <= sheet.getShortCount()) {
            for (short s = r; s <= endRow; s++) {
                if (sheet.blocks[s - sheet.firstBlock] != null) {
                    startRow = s;
                    col = -1; return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Positions the cursor at the next cell that matches the current bounds.
     * 
     * @return true, if getCell() will return a valid CellRow; else, false, if we've
     * just exhausted the bounds.
     */
    public boolean moveToNext() {
        if (startRow >= sheet.firstBlock) {
            for (;;) {
                SparseCellArray arr = sheet.blocks[startRow - sheet.firstBlock];
                if (arr == null) {
                    if (seekRowForward((short)(startRow + 1))) continue;
                    return false;
                }
                // Only the last row stops at colLimit; every other row runs to its own getFlags().
                short colMax = startRow == endRow ? colLimit : (short)arr.getFlags();
                if (col == colMax) {
                    if (seekRowForward((short)(startRow + 1))) continue;
                    return false;
                } else if (col == -1) col = (short)arr.getKind();
                else col++;
                CellRow cell = arr.getCell(col);
                // Cells with no values between minFlag and maxFlag are skipped unless maxFlag is
                // -1.
                if (cell != null && (maxFlag == -1 || !cell.hasNoValuesIn(minFlag, maxFlag))) {
                        /* found valid cell */
                    return true;
                }
            }
        }
        return false;
    }
    
    public CellRow getCell() {
        return sheet.blocks[startRow - sheet.firstBlock].getCell(col);
    }
    
    public int getIndex() {
        // This is the inverse of the offset taken in setBounds: the row base plus the column.
        return sheet.getIntAt(startRow) + col;
    }
}
