/*
 * Chooses the cell a cursor moves to on a sheet. It passes over cells whose format reports
 * isLocked(), columns flagged by isRowOutlineHidden and rows flagged by isCellAttrEAt, and lands
 * on the top-left cell of a merged range. Most public calls first run refreshBounds, which builds
 * a bounding block from each row's cell extent and the non-default column styles. A scan then
 * moves the shared curRow/curCol cursor until it finds a cell or meets the stopRow/stopCol
 * stopper, and the advance* helpers move cursor and stopper when the position falls outside the
 * block. inMerge and mergeRange outlive a call, so the scan after one that stopped on a merge
 * passes over cells covered by that merge. Other methods classify cells into eight kinds to find
 * where a run ends along one row or column, and report whether locked cells lie in a region,
 * selection, column or row.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.util.ChangeInfo;

/**
 * A class responsible for the navigation of cell in the sheet considering merge cell.
 */
public class SheetNavigator implements SheetLimits {
    /**
     * Codes returned by classifyCell, one for each combination of its three boolean tests;
     * isLeadingKind, isTrailingKind, isInnerKind and isOuterKind group them for the boundary
     * walks.
     */
    private static final int KIND_ONE = 1, KIND_TWO = 2, KIND_THREE = 3;
    private static final int KIND_FOUR = 4, KIND_FIVE = 5, KIND_SIX = 6;
    private static final int KIND_SEVEN = 7, KIND_EIGHT = 8;

    /**
     * Every format, row and merge lookup goes through this sheet, and results are built with its
     * workbook's createPoint.
     */
    private CVSheet sheet;
    /**
     * Created on the first getMergeAt call and reused by later calls.
     */
    private RangeResolver2 rangeHelper;

    /**
     * Set by refreshBounds when the used rows reach the sheet's last row, so no spare row exists
     * below them; getNextCellInDirection then takes the getNextCellAtEdge path instead of a scan.
     */
    protected boolean wrapped = false;  

    /**
     * min/max hold the inclusive block from the latest refreshBounds, cur is the scan position,
     * and stop is the cell after which a full lap has been made; the scans and boundary walks
     * overwrite all of cur and stop on each call.
     */
    private int minRow, maxRow, minCol, maxCol, curRow, curCol, stopRow, stopCol;
    /**
     * Remembers the merge the last scan stopped on, so a following scan that steps into another
     * cell of the same range moves past it instead of returning that range again.
     */
    private boolean inMerge = false;
    private CellRange mergeRange = null;

    /**
     * Bounds start at zero and stay so until a method that calls refreshBounds runs.
     */
    public SheetNavigator(CVSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Returns the first and last column whose style differs from the default style.
     */
    public ChangeInfo getUsedColumnRange() {
        // Each column's style index is compared with this default to decide whether the column
        // counts as used.
        short defaultStyle = sheet.getDefaultStyle();

        // With no column size entries the styles are not examined; the (0, -1) pair is the form
        // refreshBounds tests for through getEnd() == -1.
        if (sheet.getColumnSizes().getEntryCount() == 0) { return new ChangeInfo(0, -1); }

        int firstColumn = -1, lastColumn = -1;
        int lastIndex = sheet.getMaxCol();

        // Finds the lowest column whose style index differs from the default, scanning from 0 up
        // to the sheet's last column.
        for (int i = 0; i <= lastIndex; i++) {
            if (sheet.getColumnStyleIndex(i) != defaultStyle) {
                firstColumn = i;
                break;
            }
        }

        // No styled column was found, so the same (0, -1) pair is returned.
        if (firstColumn == -1) { return new ChangeInfo(0, -1); }

        lastColumn = firstColumn;

        // Each styled column found overwrites lastColumn, so the highest one seen remains; for
        // styled columns 2 and 5 the result is (2, 5).
        for (int i = firstColumn + 1; i < lastIndex; i++) {
            if (sheet.getColumnStyleIndex(i) != defaultStyle) {
                lastColumn = i;
            }
        }

        return new ChangeInfo(firstColumn, lastColumn);
    }

	/**
	 * Refresh the range of the sheet before the navigation begins
	 */
    private void refreshBounds() {
        // A sheet with no rows reports first row 0 and last row -1, which the next test relies on.
        int firstRow = sheet.getFirstRow(), lastRow = sheet.getLastRowIndex();

        ChangeInfo usedColumnRange = getUsedColumnRange();

        // No rows and no styled columns collapse the block to the single cell (0, 0), so scans
        // still have one position to test.
        if (firstRow == 0 && lastRow == -1 && (usedColumnRange.getEnd() == -1 || usedColumnRange.getLength() == 0)) {
            minRow = 0;
            maxRow = 0;
            minCol = 0;
            maxCol = 0;
            return;
        }

        // These defaults stay in place when every row in the range is null.
        int firstColumn = 0, lastColumn = -1;

        // Builds the column span of all rows as the union of each row's first and last cell index;
        // null rows contribute nothing.
        for (int i = firstRow; i <= lastRow; i++) {
            CellRow current = sheet.getRow(i);
            if (current == null) { continue; }

            if (i == firstRow) {
                firstColumn = current.getFirstIndex();
                lastColumn = firstColumn;
            } else {
                firstColumn = Math.min(firstColumn, current.getFirstIndex());
            }

            if (current.getLastIndex() > lastColumn) { lastColumn = current.getLastIndex(); }
        }

        // Styled columns widen the span. maxCol is one past the last used column so the cursor can
        // step into the first empty column, except when that column is the sheet's last and the
        // default format is locked. With used columns 2..5, minCol is 2 and maxCol is 6.
        if (usedColumnRange.getLength() > 0) {
            minCol = Math.min(firstColumn, usedColumnRange.getStart());
            lastColumn = Math.max(lastColumn, usedColumnRange.getEnd());
            if (lastColumn == sheet.getMaxCol()
                    && sheet.getFormatByIndex(sheet.getDefaultStyle()).isLocked()) {
                maxCol = sheet.getMaxCol();
            } else {
                maxCol = lastColumn + 1;
            }
        } else {
            minCol = firstColumn;
            if (lastColumn == sheet.getMaxCol()
                    && sheet.getFormatByIndex(sheet.getDefaultStyle()).isLocked()) {
                maxCol = sheet.getMaxCol();
            } else {
                maxCol = lastColumn + 1;
            }
        }

        // Rows follow the same rule: with rows 0..9 maxRow becomes 10, leaving one spare row, but
        // when the last row is the sheet's last row no spare exists and wrapped is set.
        minRow = firstRow;

        if (lastRow == sheet.getMaxRow()) {
            maxRow = lastRow;
            wrapped = true;
        } else {
            maxRow = lastRow + 1;
            wrapped = false;
        }
    }

    /**
     * Inclusive test on both axes against the block from the latest refreshBounds.
     */
    private boolean isWithinBounds(int row, int col) {
        if (row < minRow || row > maxRow || col < minCol
                || col > maxCol) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the requested cell itself when its format is unlocked and its column is not flagged;
     * otherwise a row-wise scan looks for the next usable cell.
     */
    public CellAccessor getNextCell(int rowIndex, int colIndex) {
        refreshBounds();

        Cell endCell = sheet.getFormatAt(rowIndex, colIndex);

        if (endCell.isLocked()
                || sheet.isRowOutlineHidden(colIndex)) {
            return scanForwardRows(rowIndex, colIndex);
        } else {
            return sheet.getWorkbook().createPoint(rowIndex, colIndex);
        }
    }

    /**
     * row-wise scan from start cell.
     */
    private CellAccessor scanForwardRows(int rowIndex, int colIndex) {
        // Positions past the sheet's last column are returned as soon as the scan reaches them.
        int lastColIndex = sheet.getMaxCol();

        CellRange mergeCell = null;

        // A start outside the block begins at its top-left cell and stops at its bottom-right, so
        // every cell in the block is tried once.
        if (!isWithinBounds(rowIndex, colIndex)) {
            curRow = minRow;
            curCol = minCol;

            // define the stoppers
            stopRow = maxRow;
            stopCol = maxCol;
        } else {
            // Scanning starts one cell to the right, and the stopper is the cell just before the
            // start in row order, so a full lap ends there. A start of (3, 4) stops at (3, 3), a
            // start in the left column (3, minCol) stops at (2, maxCol), and the top-left start
            // stops at (maxRow, maxCol).
            curRow = rowIndex;
            curCol = colIndex + 1;

            if (rowIndex == minRow && colIndex == minCol) {
                stopRow = maxRow;
                stopCol = maxCol;
            } else if (colIndex == minCol) {
                stopRow = rowIndex - 1;
                stopCol = maxCol;
            } else {
                stopRow = rowIndex;
                stopCol = colIndex - 1;
            }
        }

        for (;;) {
            // Each pass re-checks the cursor; when it has left the block, advanceToBlock moves it
            // and rewrites the stopper.
            advanceToBlock(curRow, curCol);

            // Rows flagged by isCellAttrEAt are passed over whole: the cursor moves to minCol of
            // the next row, wrapping from maxRow back to minRow.
            if (sheet.isCellAttrEAt(curRow)) {
                if (curRow == maxRow) {
                    curRow = minRow;
                } else {
                    curRow += 1;
                }

                curCol = minCol;
                continue;
            }

            if (curCol > lastColIndex) {
                return sheet.getWorkbook().createPoint(curRow, curCol);
            }

            Cell currentCell = sheet.getFormatAt(curRow, curCol);

            // A locked cell or flagged column is passed over; reaching the stopper ends the loop,
            // and the method then returns null.
            if (currentCell.isLocked()
                    || sheet.isRowOutlineHidden(curCol)) {
                // current cell is skipped

                if (curRow == stopRow && curCol == stopCol) {
                    // hit the stopper - end
                    break;
                }

                // hit last column - jump to first column next row
                if (curCol++ > maxCol) {
                    // The comparison above has already advanced curCol by one; only when the
                    // column was already past maxCol does the cursor move to the next row,
                    // wrapping from maxRow to minRow.
                    if (curRow == maxRow) {
                        curRow = minRow;
                    } else {
                        curRow += 1;
                    }

                    curCol = minCol;
                }

                continue;
            }

            // A merged cell covered by the remembered range is stepped over. Any other merged cell
            // becomes the remembered range, and the scan returns its first row and first column,
            // so landing in the middle of a merge still returns its top-left cell.
            if (currentCell.isMerged()) {
                // merged cell
                if (inMerge && mergeRange.coversCell(curRow, curCol)) {
                    // hit a cell of the select merged range yet not the
                    // first one - continue
                    curCol += 1;
                    continue;
                } else {
                    // first cell of a merge range - stop the scan
                    inMerge = true;
                    mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    return sheet.getWorkbook().createPoint(mergeRange.getFirstRow(), mergeRange.getFirstColumn());
                }
            } else {
                // not a merged cell - stop the scan
                inMerge = false;
                // Landing on a plain cell clears the merge memory, so the next merged cell reached
                // counts as a new range.
                mergeRange = null;

                return sheet.getWorkbook().createPoint(curRow, curCol);
            }
        } // end for

        // Reached only through the break at the stopper, when no cell in the lap qualified.
        return null;
    }

    /**
     * Checks six zones outside the block: four corners first, then the left and right bands. The
     * low side counts a row or column as outside only below min - 1, while the high side starts at
     * maxRow and past maxCol. With minRow 2, row 0 is above the block but row 1 is not. A match
     * sets the cursor and stopper and returns true.
     */
    private boolean advanceToBlock (int rowIndex, int colIndex) {
        boolean advanceSelection = false;
        // Top-left corner: the scan restarts at the bottom-right cell.
        if (rowIndex < minRow - 1 && colIndex < minCol - 1) { // top left
            curRow = maxRow;
            curCol = maxCol;
            stopRow = maxRow;
            stopCol = maxCol - 1;

            advanceSelection = true;
        } else if (rowIndex < minRow - 1 && colIndex > maxCol) {// top
            // right
            curRow = maxRow;
            curCol = minCol;
            stopRow = maxRow - 1;
            stopCol = maxCol;

            advanceSelection = true;
        } else if (rowIndex >= maxRow && colIndex < minCol - 1) {// bottom
            // left
            curRow = minRow;
            curCol = maxCol;
            stopRow = minRow;
            stopCol = maxCol - 1;

            advanceSelection = true;
        } else if (rowIndex >= maxRow && colIndex > maxCol) {// bottom
            // right
            curRow = minRow;
            curCol = minCol;
            stopRow = maxRow;
            stopCol = maxCol;

            advanceSelection = true;
        } else if (rowIndex >= minRow - 1 && rowIndex < maxRow
                && colIndex < minCol - 1) {// left
            curRow = rowIndex + 1;
            curCol = maxCol;
            stopRow = rowIndex + 1;
            stopCol = maxCol - 1;

            advanceSelection = true;
        } else if (rowIndex >= minRow - 1 && rowIndex < maxRow
                && colIndex > maxCol) {// right
            // Right band: with rows 0..10 and columns 0..6, position (4, 7) moves the cursor to
            // (5, 0) and the stopper to (4, 6), the start of the next row.
            curRow = rowIndex + 1;
            curCol = minCol;
            stopRow = rowIndex;
            stopCol = maxCol;

            advanceSelection = true;
        }

        // False means the position was not outside the block and the cursor and stopper were left
        // as they were.
        return advanceSelection;
    }

    /**
     * row-wise scan from start cell, in a selection of cells.
     */
    private CellAccessor scanNextCellRow (int rowIndex, int colIndex) {
        // Unlike scanForwardRows, positions past the sheet's last column are not returned directly
        // here; they go through the skip test below.
        int lastColIndex = sheet.getMaxCol();

        CellRange mergeCell = null;

        // A start outside the block is placed by advanceToBlock. Otherwise the scan begins one
        // cell right of the start, with the stopper at the cell just before it in row order.
        if (!advanceToBlock(rowIndex, colIndex)) {
            curRow = rowIndex;
            curCol = colIndex + 1;

            if (rowIndex == minRow && colIndex == minCol) {
                // active cell at upper-left corner - stop at (maxRow,maxCol)
                stopRow = maxRow;
                stopCol = maxCol;
            } else if (colIndex == minCol) {
                // active cell at left column - stop at the right of cell
                // on
                // the row above
                stopRow = rowIndex - 1;
                stopCol = maxCol;
            } else {
                stopRow = rowIndex;
                stopCol = colIndex - 1;
            }
        }

        for (;;) {
            // When a step has carried curCol past maxCol on a row above maxRow, this call moves
            // the cursor to minCol of the next row and sets the stopper to the end of the row just
            // left.
            advanceToBlock(curRow, curCol);

            // Flagged rows are passed over as in scanForwardRows: next row, wrapping maxRow to
            // minRow, starting at minCol.
            if (sheet.isCellAttrEAt(curRow)) {
                if (curRow == maxRow) {
                    curRow = minRow;
                } else {
                    curRow += 1;
                }

                curCol = minCol;
                continue;
            }

            Cell currentCell = sheet.getFormatAt(curRow, curCol);

            // A locked cell or flagged column is skipped only within the sheet's columns, or
            // beyond them when the default format is locked. Reaching the stopper returns the
            // start cell unchanged, since no other cell qualified.
            if ((currentCell.isLocked() || sheet.isRowOutlineHidden(curCol))
                    && (curCol <= lastColIndex || sheet.getFormatByIndex(sheet.getDefaultStyle()).isLocked())) {
                // current cell is skipped

                if (curRow == stopRow && curCol == stopCol) {
                    // hit the stopper - end
                    return sheet.getWorkbook().createPoint(rowIndex, colIndex);
                } else if (curCol > maxCol) {
                    // Already past maxCol: move to the first column of the next row, wrapping
                    // maxRow back to minRow.
                    if (curRow == maxRow) {
                        curRow = minRow;
                    } else {
                        curRow += 1;
                    }
                    curCol = minCol;
                    continue;
                } else {
                    // Otherwise step one column right and test again.
                    curCol += 1;
                    continue;
                }
            }

            // Merge handling matches scanForwardRows: a cell covered by the remembered range is
            // stepped over, and any other merge is remembered and its top-left cell returned.
            if (currentCell.isMerged()) {
                // merged cell
                if (inMerge && mergeRange.coversCell(curRow, curCol)) {
                    // hit a cell of the select merged range yet not the
                    // first
                    // one - continue
                    curCol += 1;
                    continue;
                } else {
                    // first cell of a merge range - stop the scan
                    inMerge = true;
                    mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    return sheet.getWorkbook().createPoint(mergeRange.getFirstRow(), mergeRange.getFirstColumn());
                }
            } else {
                // not a merged cell - stop the scan
                inMerge = false;
                mergeRange = null;
                return sheet.getWorkbook().createPoint(curRow, curCol);
            }
        } // end for
    } // end scanNextCellRow

    /**
     * Zone test for leftward scans, using different thresholds: a row counts as above at or below
     * minRow and as below only past maxRow + 1; a column counts as left below minCol and as right
     * only past maxCol + 1. Corners are tested before the left and right bands, and true is
     * returned when the cursor and stopper were moved.
     */
    private boolean advanceBackward (int rowIndex, int colIndex) {
        boolean advanceSelection = false;
        // Top-left corner: restart from the bottom-right cell and stop at the top-left.
        if (rowIndex <= minRow && colIndex < minCol) { // top left
            curRow = maxRow;
            curCol = maxCol;
            stopRow = minRow;
            stopCol = minCol;

            advanceSelection = true;
        } else if (rowIndex <= minRow && colIndex > maxCol + 1) {// top
            // right
            curRow = maxRow;
            curCol = minCol;
            stopRow = maxRow;
            stopCol = minCol - 1;

            advanceSelection = true;
        } else if (rowIndex > maxRow + 1 && colIndex < minCol) {// bottom
            // left
            curRow = minRow;
            curCol = maxCol;
            stopRow = minRow + 1;
            stopCol = minCol;

            advanceSelection = true;
        } else if (rowIndex > maxRow + 1 && colIndex > maxCol + 1) {// bottom
            // right
            curRow = minRow;
            curCol = minCol;
            stopRow = maxRow;
            stopCol = maxCol;

            advanceSelection = true;
        } else if (rowIndex > minRow && rowIndex <= maxRow + 1
                && colIndex < minCol) {// left
            // Left band: continue from maxCol of the row above, stopping at minCol of the current
            // row.
            curRow = rowIndex - 1;
            curCol = maxCol;
            stopRow = rowIndex;
            stopCol = minCol;

            advanceSelection = true;
        } else if (rowIndex > minRow && rowIndex <= maxRow + 1
                && colIndex > maxCol + 1) {// right
            curRow = rowIndex - 1;
            curCol = minCol;
            stopRow = rowIndex - 1;
            stopCol = minCol - 1;

            advanceSelection = true;
        }

        return advanceSelection;
    }

    /**
     * row-wise backward scan from start cell, in a selection of cells.
     */
    private CellAccessor scanBackward (int rowIndex, int colIndex) {
        // Row-wise scan moving left and up, mirroring scanNextCellRow.
        CellRange mergeCell = null;

        // Scanning starts one cell to the left, and the stopper is the cell just after the start
        // in row order. A start of (3, 4) stops at (3, 5); a start in the right column stops at
        // minCol of the row below.
        if (!advanceBackward(rowIndex, colIndex)) {
            curRow = rowIndex;
            curCol = colIndex - 1;

            if (rowIndex == maxRow && colIndex == maxCol) {
                // active cell at bottom-right corner - stop at (minRow,
                // minCol)
                stopRow = minRow;
                stopCol = minCol;
            } else if (colIndex == maxCol) {
                // active cell at right column - stop at the left of cell
                // on
                // the row below
                stopRow = rowIndex + 1;
                stopCol = minCol;
            } else {
                stopRow = rowIndex;
                stopCol = colIndex + 1;
            }
        }

        for (;;) {
            advanceBackward(curRow, curCol);

            // Flagged rows are passed over upward, wrapping from minRow to maxRow, and the cursor
            // restarts at maxCol.
            if (sheet.isCellAttrEAt(curRow)) {
                if (curRow == minRow) {
                    curRow = maxRow;
                } else {
                    curRow -= 1;
                }

                curCol = maxCol;

                continue;
            }

            Cell currentCell = sheet.getFormatAt(curRow, curCol);

            // A skipped cell at the stopper returns the start cell. At minCol the cursor moves to
            // maxCol of the row above, wrapping to maxRow; otherwise it steps one column left.
            if (currentCell.isLocked()
                    || sheet.isRowOutlineHidden(curCol)) {
                if (curRow == stopRow && curCol == stopCol) {
                    // hit the stopper - end
                    return sheet.getWorkbook().createPoint(rowIndex, colIndex);
                } else if (curCol == minCol) {
                    // hit first column - jump to last column of the previous row
                    if (curRow == minRow) {
                        curRow = maxRow;
                    } else {
                        curRow -= 1;
                    }

                    curCol = maxCol;
                    continue;
                } else {
                    curCol -= 1;
                    continue;
                }
            }

            // Moving left into a merge from its right side still returns the merge's top-left
            // cell; later cells covered by the remembered range are stepped over leftward.
            if (currentCell.isMerged()) {
                // merged cell
                if (inMerge && mergeRange.coversCell(curRow, curCol)) {
                    // hit a cell of the select merged range yet not the
                    // first
                    // one - continue
                    curCol -= 1;
                    continue;
                } else {
                    // first cell of a merge range - stop the scan
                    inMerge = true;
                    mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    return sheet.getWorkbook().createPoint(mergeRange.getFirstRow(), mergeRange.getFirstColumn());
                }
            } else {
                // not a merged cell - stop the scan
                inMerge = false;
                mergeRange = null;
                return sheet.getWorkbook().createPoint(curRow, curCol);
            }
        } // end for
    } // end scanBackward

    /**
     * Zone test for upward column scans. Corners come first, then the bands above and below the
     * block that apply when the column lies in (minCol, maxCol + 1]. Above the block the scan
     * resumes at maxRow of the column to the left; below, at minRow of the column to the left.
     */
    private boolean advanceUpward (int rowIndex, int colIndex) {
        boolean advanceSelection = false;
        if (rowIndex < minRow && colIndex <= minCol) { // top left
            curRow = maxRow;
            curCol = maxCol;
            stopRow = minRow;
            stopCol = minCol;

            advanceSelection = true;
        } else if (rowIndex <= minRow && colIndex > maxCol + 1) {// top
            // right
            curRow = maxRow;
            curCol = minCol;
            stopRow = minRow;
            stopCol = minCol + 1;

            advanceSelection = true;
        } else if (rowIndex > maxRow + 1 && colIndex <= minCol) {// bottom
            // left
            curRow = minRow;
            curCol = maxCol;
            stopRow = minRow + 1;
            stopCol = maxCol;

            advanceSelection = true;
        } else if (rowIndex > maxRow + 1 && colIndex > maxCol + 1) {// bottom
            // right
            curRow = minRow;
            curCol = minCol;
            stopRow = minRow + 1;
            stopCol = minCol;

            advanceSelection = true;
        } else if (rowIndex < minRow && colIndex > minCol && colIndex <= maxCol + 1) {// top
            // Above the block: move to the bottom of the previous column, stopping at minRow of
            // the starting column.
            curRow = maxRow;
            curCol = colIndex - 1;
            stopRow = minRow;
            stopCol = colIndex;

            advanceSelection = true;
        } else if (rowIndex > maxRow + 1 && colIndex > minCol && colIndex <= maxCol + 1) {// bottom
            curRow = minRow;
            curCol = colIndex - 1;
            stopRow = minRow - 1;
            stopCol = colIndex - 1;

            advanceSelection = true;
        }

        return advanceSelection;
    }

    /**
     * column-wise upward scan from start cell, in a selection of cells.
     */
    private CellAccessor scanUpward(int rowIndex, int colIndex) {
        // Column-wise scan moving up and then to earlier columns.
        Cell currentCell;
        CellRange mergeCell = null;

        // Scanning starts one row up. The stopper is the cell after the start in column-major
        // order: (row + 1, col) in general, and (minRow, col + 1) when the start is on the bottom
        // row.
        if (!advanceUpward(rowIndex, colIndex)) {
            curRow = rowIndex - 1;
            curCol = colIndex;

            if (rowIndex == maxRow && colIndex == maxCol) {
                // active cell at bottom-right corner - stop at (minRow,
                // minCol)
                stopRow = minRow;
                stopCol = minCol;
            } else if (rowIndex == maxRow) {
                // active cell at bottom row - stop at the top of cell
                // on
                // the next column
                stopRow = minRow;
                stopCol = colIndex + 1;
            } else {
                stopRow = rowIndex + 1;
                stopCol = colIndex;
            }
        }

        for (;;) {
            advanceUpward(curRow, curCol);

            // A flagged row is stepped over upward; at minRow the cursor moves to the bottom of
            // the previous column, wrapping from minCol to maxCol.
            if (sheet.isCellAttrEAt(curRow)) {
                if (curRow > minRow) {
                    curRow -= 1;
                    continue;
                }
                if (curCol == minCol) {
                    curCol = maxCol;
                } else {
                    curCol -= 1;
                }

                curRow = maxRow;

                continue;
            }

            currentCell = sheet.getFormatAt(curRow, curCol);

            // A skipped cell at the stopper returns the start cell. At minRow the cursor moves to
            // maxRow of the previous column, wrapping minCol to maxCol; otherwise it moves up one
            // row.
            if (currentCell.isLocked()
                    || sheet.isRowOutlineHidden(curCol)) {
                if (curRow == stopRow && curCol == stopCol) {
                    // hit the stopper - end
                    return sheet.getWorkbook().createPoint(rowIndex, colIndex);
                } else if (curRow == minRow) {// previous column, from the bottom
                    if (curCol == minCol) {
                        curCol = maxCol;
                    } else {
                        curCol -= 1;
                    }

                    curRow = maxRow;

                    continue;
                } else {
                    curRow -= 1;
                    continue;
                }
            }

            // Merge memory works as in the row scans, but covered cells are stepped over upward,
            // one row at a time.
            if (currentCell.isMerged()) {
                // merged cell
                if (inMerge && mergeRange.coversCell(curRow, curCol)) {
                    // hit a cell of the select merged range yet not the
                    // first
                    // one - continue
                    curRow -= 1;
                    continue;
                } else {
                    // first cell of a merge range - stop the scan
                    inMerge = true;
                    mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    return sheet.getWorkbook().createPoint(mergeRange.getFirstRow(), mergeRange.getFirstColumn());
                }
            } else {
                // not a merged cell - stop the scan
                inMerge = false;
                mergeRange = null;
                return sheet.getWorkbook().createPoint(curRow, curCol);
            }
        } // end for
    } // end scanUpward

    /**
     * Zone test for downward column scans. Corners come first, then bands above or below the block
     * for columns from minCol - 1 up to but not including maxCol, which restart in column colIndex
     * + 1.
     */
    private boolean advanceDownward (int rowIndex, int colIndex) {
        boolean advanceSelection = false;
        if (rowIndex < minRow - 1 && colIndex < minCol - 1) {
            // top left
            curRow = maxRow;
            curCol = maxCol;
            stopRow = maxRow - 1;
            stopCol = maxCol;

            advanceSelection = true;
        } else if (rowIndex < minRow - 1 && colIndex >= maxCol) {
            // top right
            curRow = maxRow;
            curCol = minCol;
            stopRow = minRow + 1;
            stopCol = minCol;

            advanceSelection = true;
        } else if (rowIndex > maxRow && colIndex < minCol - 1) {
            // bottom left
            curRow = minRow;
            curCol = maxCol;
            stopRow = minRow + 1;
            stopCol = maxCol;

            advanceSelection = true;
        } else if (rowIndex > maxRow && colIndex > maxCol - 1) {
            // bottom right
            curRow = minRow;
            curCol = minCol;
            stopRow = maxRow;
            stopCol = maxCol;

            advanceSelection = true;
        } else if (rowIndex < minRow - 1 && colIndex >= minCol - 1 && colIndex < maxCol) {
            // top
            curRow = maxRow;
            curCol = colIndex + 1;
            stopRow = maxRow - 1;
            stopCol = colIndex + 1;

            advanceSelection = true;
        } else if (rowIndex > maxRow && colIndex >= minCol - 1 && colIndex < maxCol) {
            // bottom
            curRow = minRow;
            curCol = colIndex + 1;
            stopRow = maxRow;
            stopCol = colIndex;

            advanceSelection = true;
        }

        return advanceSelection;
    }

    /**
     * Column-wise scan moving down and then to later columns.
     */
    private CellAccessor scanDownward(int rowIndex, int colIndex) {
        CellRange mergeCell = null;

        // Scanning starts one row down. The stopper is (row - 1, col) in general, and (minRow, col
        // - 1) when the start is on the top row; the top-left start stops at the bottom-right.
        if (!advanceDownward(rowIndex, colIndex)) {
            curRow = rowIndex + 1;
            curCol = colIndex;

            if (rowIndex == minRow && colIndex == minCol) {
                // active cell at upper-left corner - stop at (maxRow,maxCol)
                stopRow = maxRow;
                stopCol = maxCol;
            } else if (rowIndex == minRow) {
                // active cell at top row - stop at the bottom of cell
                // on
                // the previous column
                stopRow = minRow;
                stopCol = colIndex - 1;
            } else {
                stopRow = rowIndex - 1;
                stopCol = colIndex;
            }
        }

        for (;;) {
            advanceDownward(curRow, curCol);

            // A flagged row is stepped over downward; at maxRow the cursor moves to minRow of the
            // next column, wrapping maxCol to minCol.
            if (sheet.isCellAttrEAt(curRow)) {
                if (curRow < maxRow) {
                    curRow += 1;
                    continue;
                }
                if (curCol == maxCol) {
                    curCol = minCol;
                } else {
                    curCol += 1;
                }

                curRow = minRow;

                continue;
            }
            
            Cell currentCell = sheet.getFormatAt(curRow, curCol);

            // A skipped cell at the stopper returns the start cell. At maxRow the cursor moves to
            // the top of the next column; otherwise it moves down one row.
            if (currentCell.isLocked()
                    || sheet.isRowOutlineHidden(curCol)) {
                if (curRow == stopRow && curCol == stopCol) {
                    // hit the stopper - end
                    return sheet.getWorkbook().createPoint(rowIndex, colIndex);
                } else if (curRow == maxRow) {// next column, from the top
                    if (curCol == maxCol) {
                        curCol = minCol;
                    } else {
                        curCol += 1;
                    }

                    curRow = minRow;

                    continue;
                } else {
                    curRow += 1;
                    continue;
                }
            }

            // Covered cells of the remembered merge are stepped over downward, and a new merge
            // returns its top-left cell.
            if (currentCell.isMerged()) {
                // merged cell
                if (inMerge && mergeRange.coversCell(curRow, curCol)) {
                    // hit a cell of the select merged range yet not the
                    // first
                    // one - continue
                    curRow += 1;
                    continue;
                } else {
                    // first cell of a merge range - stop the scan
                    inMerge = true;
                    mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    return sheet.getWorkbook().createPoint(mergeRange.getFirstRow(), mergeRange.getFirstColumn());
                }
            } else {
                // not a merged cell - stop the scan
                inMerge = false;
                mergeRange = null;
                return sheet.getWorkbook().createPoint(curRow, curCol);
            }
        } // end for
    }

    /**
     * The flags select the scan: (true, true) row-wise forward, (true, false) row-wise backward,
     * (false, true) column-wise downward, (false, false) column-wise upward. When the used rows
     * reach the sheet's last row, getNextCellAtEdge handles every direction.
     */
    public CellAccessor getNextCellInDirection(boolean rightOrLeft, boolean downOrUp, int rowIndex, int colIndex) {
        refreshBounds();

        if (wrapped) {
            return getNextCellAtEdge(rightOrLeft, downOrUp, rowIndex, colIndex);

        } else if (rightOrLeft && downOrUp) {
            return scanNextCellRow(rowIndex, colIndex);

        } else if (rightOrLeft && !downOrUp) {
            CellAccessor na = scanBackward(rowIndex, colIndex);
            return na;

        } else if (!rightOrLeft && downOrUp) {
            return scanDownward(rowIndex, colIndex);
        } 
        return scanUpward(rowIndex, colIndex);

    }

    /**
     * Picks a column with findSpanEnd instead of scanning rows. Row-wise moves stay on rowIndex,
     * or restart on minRow when the start is at the row's end; column-wise moves always use
     * minRow. Rightward and downward moves search forward from the next column, leftward and
     * upward moves search backward from the previous one, and at the block edge the search wraps
     * to the opposite column.
     */
    private CellAccessor getNextCellAtEdge (boolean rightOrLeft, boolean downOrUp, int rowIndex, int colIndex) {
        if (rightOrLeft && downOrUp) {
            if (colIndex == maxCol) {
                return sheet.getWorkbook().createPoint(minRow, findSpanEnd(true,
                        minRow, minCol));
            } else
            {
                return sheet.getWorkbook().createPoint(rowIndex, findSpanEnd(true,
                        rowIndex, colIndex + 1));
            }
        } else if (rightOrLeft && !downOrUp) {
            if (colIndex == minCol) {
                return sheet.getWorkbook().createPoint(minRow, findSpanEnd(false,
                        minRow, maxCol));
            }
            return sheet.getWorkbook().createPoint(rowIndex, findSpanEnd(false,
                    rowIndex, colIndex - 1));
        } else if (!rightOrLeft && downOrUp) {
            if (colIndex == maxCol) {
                return sheet.getWorkbook().createPoint(minRow, findSpanEnd(true,
                        minRow, minCol));
            }
            return sheet.getWorkbook().createPoint(minRow, findSpanEnd(true,
                    minRow, colIndex + 1));
        }

        // ~down and ~right
        if (colIndex == minCol) {
            return sheet.getWorkbook().createPoint(minRow, findSpanEnd(false, minRow,
                    maxCol));
        }

        return sheet.getWorkbook().createPoint(minRow, findSpanEnd(false, minRow,
                colIndex - 1));
    }

    /**
     * Searches one row for the first column that is unlocked, or beyond the sheet's last column
     * while the default format is unlocked, wrapping around the block. The loop ends one step
     * before the start: with colIndex 3 and columns 0..6 it visits 3, 4, 5, 6, wraps to 0 and 1,
     * then stops at 2. It returns 2 when nothing qualifies, since i is left at endIndex.
     */
    private int findSpanEnd(boolean tofromdown, int rowIndex, int colIndex) {
        if (tofromdown) {
            int startIndex = colIndex;
            int endIndex = (colIndex == minCol) ? maxCol
                    : colIndex - 1;
            int lastColIndex = sheet.getMaxCol();

            int i;
            for (i = startIndex; i != endIndex; i++) {
                if (i > maxCol) {
                    i = minCol;
                }
                Cell currentCell = sheet.getFormatAt(rowIndex, i);

                if (!currentCell.isLocked() || (i > lastColIndex && !sheet.getFormatByIndex(sheet.getDefaultStyle()).isLocked())) {
                    // resolve merged cell first

                    if (currentCell.isMerged()) {
                        // A column covered by the remembered merge is passed over; a new merge is
                        // remembered and its first column returned.
                        if (inMerge && mergeRange.coversCell(rowIndex, i)) {
                            // hit a cell of the select merged range yet not the
                            // first
                            // one - continue
                            continue;
                        } else {
                            // first cell of a merge range - stop the scan
                            inMerge = true;
                            mergeRange = sheet.getCellRangeAt(rowIndex, i);
                            return mergeRange.getFirstColumn();
                        }
                    } else {
                        inMerge = false;
                        mergeRange = null;
                        return i;
                    }
                }
            }
            return i;
        }
        // Backward search: moves left from colIndex, wrapping below minCol to maxCol, and ends one
        // column after the start, or at minCol when the start is maxCol.
        int startIndex = colIndex;
        int endIndex = (colIndex == maxCol) ? minCol : colIndex + 1;

        int i;
        for (i = startIndex; i != endIndex; i--) {
            if (i < minCol) {
                i = maxCol;
            }
            Cell currentCell = sheet.getFormatAt(rowIndex, i);

            if (!currentCell.isLocked() || (i > sheet.getMaxCol()
                    && !sheet.getFormatByIndex(sheet.getDefaultStyle()).isLocked())) {
                // resolve merged cell first

                if (currentCell.isMerged()) {
                    if (inMerge && mergeRange.coversCell(rowIndex, i)) {
                        // hit a cell of the select merged range yet not the
                        // first
                        // one - continue
                        continue;
                    } else {
                        // first cell of a merge range - stop the scan
                        inMerge = true;
                        mergeRange = sheet.getCellRangeAt(rowIndex, i);
                        return mergeRange.getFirstColumn();
                    }
                } else {
                    inMerge = false;
                    mergeRange = null;
                    return i;
                }
            }
        }
        return i;
    }

    /**
     * Row-major search of the block for the first unlocked cell, returning the top-left cell of a
     * merge; the merge memory is not changed. When every cell is locked, (0, 0) is returned.
     */
    public CellAccessor getFirstCell() {
        refreshBounds();

        Cell currentCell;

        for (int rowIndex = minRow; rowIndex <= maxRow; rowIndex += 1) {
            for (int colIndex = minCol; colIndex <= maxCol; colIndex += 1) {
                currentCell = sheet.getFormatAt(rowIndex, colIndex);

                if (!currentCell.isLocked()) {
                    // resolve the merged cell
                    if (currentCell.isMerged()) {
                        CellRange mergeInfo = sheet.getCellRangeAt(rowIndex, colIndex);
                        return sheet.getWorkbook().createPoint(mergeInfo.getFirstRow(), mergeInfo.getFirstColumn());
                    } else {
                        return sheet.getWorkbook().createPoint(rowIndex, colIndex);
                    }
                }
            }
        }

        return sheet.getWorkbook().createPoint(0, 0);
    }

    /**
     * Reverse row-major search from the bottom-right of the block; when every cell is locked it
     * returns the sheet's last row and column.
     */
    public CellAccessor getLastCell() {
        refreshBounds();

        Cell currentCell;

        for (int rowIndex = maxRow; rowIndex >= minRow; rowIndex -= 1) {
            for (int colIndex = maxCol; colIndex >= minCol; colIndex -= 1) {
                currentCell = sheet.getFormatAt(rowIndex, colIndex);

                if (!currentCell.isLocked()) {
                    // resolve the merged cell
                    if (currentCell.isMerged()) {
                        CellRange mergeInfo = sheet.getCellRangeAt(rowIndex, colIndex);
                        return sheet.getWorkbook().createPoint(mergeInfo.getFirstRow(), mergeInfo.getFirstColumn());
                    } else {
                        return sheet.getWorkbook().createPoint(rowIndex, colIndex);
                    }
                }
            }
        }

        return sheet.getWorkbook().createPoint(sheet.getMaxRow(), sheet.getMaxCol());
    }

    /**
     * The first two flag pairs walk a column and return a row index; the other two walk a row and
     * return a column index.
     */
    public int findEdgeIndex(boolean rightOrLeft, boolean downOrUp, int rowIndex,
            int colIndex) {
        if (rightOrLeft && downOrUp) {// down
            return findBottomBoundary(rowIndex, colIndex);
        } else if (rightOrLeft && !downOrUp) {// up
            return findTopBoundary(rowIndex, colIndex);
        } else if (!rightOrLeft && downOrUp) {// right
            return findRightBoundary(rowIndex, colIndex);
        }

        // left
        return findLeftBoundary(rowIndex, colIndex);
    }

    /**
     * Uses the same flag mapping as findEdgeIndex but also checks the cells across the merge's
     * width or height; for the column walks the arguments are passed column first, matching the
     * parameter order of findSpanDown and findSpanUp.
     */
    public int findMergeEdge(boolean rightOrLeft, boolean downOrUp, int rowIndex,
            int colIndex, CellRange mergeRange) {
        if (rightOrLeft && downOrUp) {// down
            return findSpanRight(rowIndex, colIndex, mergeRange.getFirstColumn(), mergeRange.getLastColumn());
        } else if (rightOrLeft && !downOrUp) {// up
            return findSpanLeft(rowIndex, colIndex, mergeRange.getFirstColumn(), mergeRange.getLastColumn());
        } else if (!rightOrLeft && downOrUp) {// right
            return findSpanDown(colIndex, rowIndex, mergeRange.getFirstRow(), mergeRange.getLastRow());
        }

        // left
        return findSpanUp(colIndex, rowIndex, mergeRange.getFirstRow(), mergeRange.getLastRow());
    }

    /**
     * isEmpty holds isLocked() and hasCustomStyle holds sheet.isEmptyCell(...), and the kind is
     * keyed on these two results plus merged. By locked, isEmptyCell, merged: TTT=1, TFT=2, FTT=3,
     * FFT=4, FFF=5, TFF=6, TTF=7, FTF=8.
     */
    private int classifyCell(int rowIndex, int colIndex) {
        Cell cell = sheet.getFormatAt(rowIndex, colIndex);
        boolean isEmpty = cell.isLocked();
        boolean hasCustomStyle = sheet.isEmptyCell(rowIndex, colIndex);
        boolean isMerged = cell.isMerged();

        if (isEmpty && hasCustomStyle && isMerged) {
            return KIND_ONE;
        } else if (!isEmpty && hasCustomStyle && isMerged) {
            return KIND_THREE;
        } else if (!isEmpty && !hasCustomStyle && isMerged) {
            return KIND_FOUR;
        } else if (isEmpty && !hasCustomStyle && isMerged) {
            return KIND_TWO;
        } else if (isEmpty && !hasCustomStyle && !isMerged) {
            return KIND_SIX;
        } else if (isEmpty && hasCustomStyle && !isMerged) {
            return KIND_SEVEN;
        } else if (!isEmpty && hasCustomStyle && !isMerged) {
            return KIND_EIGHT;
        }

        return KIND_FIVE;
    }

    /**
     * Leading kinds are exactly those where sheet.isEmptyCell is true.
     */
    private boolean isLeadingKind(int kind) {
        if (kind == KIND_ONE || kind == KIND_THREE || kind == KIND_SEVEN
                || kind == KIND_EIGHT) {
            return true;
        }

        return false;
    }

    /**
     * Trailing kinds are locked cells for which sheet.isEmptyCell is false. Every kind is exactly
     * one of leading, trailing or inner, so the boundary walks cover every pair.
     */
    private boolean isTrailingKind(int kind) {
        if (kind == KIND_TWO || kind == KIND_SIX) {
            return true;
        }

        return false;
    }

    /**
     * Inner kinds are unlocked cells for which sheet.isEmptyCell is false.
     */
    private boolean isInnerKind(int kind) {
        if (kind == KIND_FOUR || kind == KIND_FIVE) {
            return true;
        }

        return false;
    }

    /**
     * Outer kinds are exactly the locked cells; the boundary walks use this only when they run off
     * the sheet's edge.
     */
    private boolean isOuterKind(int kind) {
        if (kind == KIND_ONE || kind == KIND_TWO || kind == KIND_SEVEN
                || kind == KIND_SIX) {
            return true;
        }

        return false;
    }

    /**
     * Takes topRow and bottomRow as the first and last column of the merge and reads them as
     * column indexes. A locked cell anywhere across that width, on any row from just above
     * rowIndex up to the boundary, keeps the start row.
     */
    private int findSpanLeft(int rowIndex, int colIndex, int topRow, int bottomRow) {
        int topBoundaryIndex = findTopBoundary(rowIndex, colIndex);

        // if any cell on the rows between the start row and the boundary
        // is locked, the start row is kept
        for (int i = rowIndex - 1; i >= topBoundaryIndex; i -= 1) {
            for (int k = topRow; k <= bottomRow; k++) {
                if (sheet.getFormatAt(i, k).isLocked()) {
                    return rowIndex;
                }

            }
        }

        return topBoundaryIndex;
    }

    /**
     * Walks up the column from rowIndex, comparing each cell with the one below it. Trailing kinds
     * end the walk at rowIndex, and a leading run continues. Inner followed by leading stops at
     * the last inner row. For example, with rows 9 and 8 of kind 5 and row 7 of kind 8, starting
     * at 10, the result is 8.
     */
    private int findTopBoundary(int rowIndex, int colIndex) {
        refreshBounds();

        int lastExamined = classifyCell(rowIndex - 1, colIndex);
        int lastIndex = rowIndex;

        curRow = rowIndex - 2;
        curCol = colIndex;

        for (;;) {
            // Ran above row 0 or above the block: if row 0 of this column is locked the start row
            // is returned, otherwise row 0.
            if (curRow < 0 || curRow < minRow - 1) {
                lastExamined = classifyCell(0x0, colIndex);

                if (isOuterKind(lastExamined)) {
                    return rowIndex;
                } else {
                    return 0;
                }
            }

            int currentExamined = classifyCell(curRow, curCol);

            if (isTrailingKind(lastExamined)) {
                return rowIndex;
            } else if (isTrailingKind(currentExamined)) {
                return rowIndex;
            } else if (isLeadingKind(lastExamined)
                    && isLeadingKind(currentExamined)) {
                lastExamined = currentExamined;
                curRow -= 1;

                continue;
            } else if (isInnerKind(lastExamined)
                    && isLeadingKind(currentExamined)) {
                return curRow + 1;
            } else if (isInnerKind(lastExamined)
                    && isInnerKind(currentExamined)) {
                // Inside an inner run, a kind 8 cell two rows below the current one ends the walk
                // just below the current row.
                if (classifyCell(curRow + 2, colIndex) == KIND_EIGHT) {
                    return curRow + 1;
                }

                if (currentExamined == KIND_FOUR)
                {
                    // For a kind 4 merge whose first column is not this column, the walk jumps to
                    // the merge's first row and re-examines from there; otherwise the merge's
                    // first row is the result.
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstColumn() != curCol) // not start of
                    // merge
                    {// go to top of merge cell, and this will be number
                        // latched for next time
                        curRow = mergeRange.getFirstRow();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getFirstRow();
                    }
                }

                lastExamined = currentExamined;
                curRow -= 1;
                continue;
            } else if (isLeadingKind(lastExamined)
                    && isInnerKind(currentExamined)) {
                if (currentExamined == KIND_FOUR)
                {
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstColumn() != curCol) // not start of
                    // merge
                    {// go to top of merge cell, and this will be number
                        // latched for next time
                        curRow = mergeRange.getFirstRow();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getFirstRow();
                    }
                }
                // A leading cell followed by an inner one stops on the inner row.
                return curRow;
            }
        } // end for curRow
    }

    /**
     * Mirror of findSpanLeft downward: a locked cell across the merge's columns between the start
     * and the bottom boundary keeps rowIndex.
     */
    private int findSpanRight(int rowIndex, int colIndex, int topRow, int bottomRow) {
        int bottomBoundaryIndex = findBottomBoundary(rowIndex, colIndex);

        // if any cell on the rows between the start row and the boundary
        // is locked, the start row is kept
        for (int i = rowIndex + 1; i <= bottomBoundaryIndex; i += 1) {
            for (int k = topRow; k <= bottomRow; k++) {
                if (sheet.getFormatAt(i, k).isLocked()) {
                    return rowIndex;
                }

            }
        }

        return bottomBoundaryIndex;
    }

    /**
     * Mirror of findTopBoundary moving down; the local maxRow is the sheet's last row, while
     * this.maxRow is the block's.
     */
    private int findBottomBoundary(int rowIndex, int colIndex) {
        refreshBounds();

        int lastExamined = classifyCell(rowIndex + 1, colIndex);
        int maxRow = sheet.getMaxRow();

        int lastIndex = rowIndex;

        curRow = rowIndex + 2;
        curCol = colIndex;

        for (;;) {
            // Ran past the sheet's last row or past the block: the sheet's last row decides,
            // returning rowIndex if it is locked and that row otherwise.
            if (curRow > maxRow || curRow > this.maxRow) {
                lastExamined = classifyCell(maxRow, colIndex);

                if (isOuterKind(lastExamined)) {
                    return rowIndex;
                } else {
                    return maxRow;
                }
            }

            int currentExamined = classifyCell(curRow, curCol);

            if (isTrailingKind(lastExamined)) {
                return rowIndex;
            } else if (isTrailingKind(currentExamined)) {
                return rowIndex;
            } else if (isLeadingKind(lastExamined)
                    && isLeadingKind(currentExamined)) {
                lastExamined = currentExamined;
                curRow += 1;

                continue;
            } else if (isInnerKind(lastExamined) && isLeadingKind(currentExamined)) {
                return curRow - 1;
            } else if (isInnerKind(lastExamined) && isInnerKind(currentExamined)) {
                // Mirrors the kind 8 test of findTopBoundary, looking two rows above the current
                // one.
                if (classifyCell(curRow - 2, colIndex) == KIND_EIGHT) {
                    return curRow - 1;
                }

                if (currentExamined == KIND_FOUR)
                {
                    // Kind 4 merges jump to or return the merge's last row instead of its first.
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstColumn() != curCol) // not start of
                    // merge
                    {// go to bottom of merge cell, and this will be number
                        // latched for next time
                        curRow = mergeRange.getLastRow();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getLastRow();
                    }
                }

                lastExamined = currentExamined;
                curRow += 1;
                continue;
            } else if (isLeadingKind(lastExamined)
                    && isInnerKind(currentExamined)) {
                if (currentExamined == KIND_FOUR)
                {
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstColumn() != curCol) // not start of
                    // merge
                    {// go to bottom of merge cell, and this will be number
                        // latched for next time
                        curRow = mergeRange.getLastRow();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getLastRow();
                    }
                }

                return curRow;
            }
        } // end for curRow
    }

    /**
     * Leftward counterpart of findSpanDown: topRow and bottomRow are the merge's rows, and a
     * locked cell in them on any column from colIndex - 1 down to the left boundary keeps
     * colIndex.
     */
    private int findSpanUp(int colIndex, int rowIndex, int topRow, int bottomRow) {
        int leftBoundaryIndex = findLeftBoundary(rowIndex, colIndex);

        // if any cell on the columns between the start column and the
        // boundary is locked, the start column is kept
        for (int i = colIndex - 1; i >= leftBoundaryIndex; i -= 1) {
            for (int k = topRow; k <= bottomRow; k++) {
                if (sheet.getFormatAt(k, i).isLocked()) {
                    return colIndex;
                }

            }
        }

        return leftBoundaryIndex;
    }

    /**
     * Row-wise mirror of findTopBoundary, walking left; the merge test compares the merge's first
     * row with this row and jumps to or returns its first column.
     */
    private int findLeftBoundary(int rowIndex, int colIndex) {
        refreshBounds();

        int lastExamined = classifyCell(rowIndex, colIndex - 1);
        int lastIndex = rowIndex;
        curRow = rowIndex;
        curCol = colIndex - 2;

        for (;;) {
            // Ran left of column 0 or of the block: column 0 of this row decides, returning
            // colIndex if it is locked and 0 otherwise.
            if (curCol < 0 || curCol < minCol - 1) {
                lastExamined = classifyCell(rowIndex, 0x0);

                if (isOuterKind(lastExamined)) {
                    return colIndex;
                } else {
                    return 0;
                }
            }

            int currentExamined = classifyCell(curRow, curCol);

            if (isTrailingKind(lastExamined)) {
                return colIndex;
            } else if (isTrailingKind(currentExamined)) {
                return colIndex;
            } else if (isLeadingKind(lastExamined)
                    && isLeadingKind(currentExamined)) {
                lastExamined = currentExamined;
                curCol -= 1;

                continue;
            } else if (isInnerKind(lastExamined)
                    && isLeadingKind(currentExamined)) {
                return curCol + 1;
            } else if (isInnerKind(lastExamined)
                    && isInnerKind(currentExamined)) {
                if (classifyCell(curRow, curCol + 2) == KIND_EIGHT) {
                    return curCol + 1;
                }

                if (currentExamined == KIND_FOUR)
                {
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstRow() != curRow) // not start of
                    // merge
                    {// go to left of merge cell, and this will be number
                        // latched for next time
                        curCol = mergeRange.getFirstColumn();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getFirstColumn();
                    }
                }

                lastExamined = currentExamined;
                curCol -= 1;
                continue;
            } else if (isLeadingKind(lastExamined)
                    && isInnerKind(currentExamined)) {
                if (currentExamined == KIND_FOUR)
                {
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstRow() != curRow) // not start of
                    // merge
                    {// go to left of merge cell, and this will be number
                        // latched for next time
                        curCol = mergeRange.getFirstColumn();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getFirstColumn();
                    }
                }

                return curCol;
            }
        } // end for curCol
    }

    /**
     * Rightward mirror of findSpanUp using findRightBoundary.
     */
    private int findSpanDown(int colIndex, int rowIndex, int topRow, int bottomRow) {
        int rightBoundaryIndex = findRightBoundary(rowIndex, colIndex);

        // if any cell on the columns between the start column and the
        // boundary is locked, the start column is kept
        for (int i = colIndex + 1; i <= rightBoundaryIndex; i += 1) {
            for (int k = topRow; k <= bottomRow; k++) {
                if (sheet.getFormatAt(k, i).isLocked()) {
                    return colIndex;
                }

            }
        }

        return rightBoundaryIndex;
    }

    /**
     * Row-wise walk to the right, mirroring findBottomBoundary; the walk ends past the sheet's
     * last column or past maxCol.
     */
    private int findRightBoundary(int rowIndex, int colIndex) {
        refreshBounds();

        int lastExamined = classifyCell(rowIndex, colIndex + 1);
        int lastIndex = rowIndex;

        curRow = rowIndex;
        curCol = colIndex + 2;

        for (;;) {
            int lastCol = sheet.getMaxCol();

            // At the right edge the sheet's last column decides: colIndex if it is locked,
            // otherwise that column.
            if (curCol > lastCol || curCol > maxCol) {
                lastExamined = classifyCell(rowIndex, lastCol);

                if (isOuterKind(lastExamined)) {
                    return colIndex;
                } else {
                    return lastCol;
                }
            }

            int currentExamined = classifyCell(curRow, curCol);

            if (isTrailingKind(lastExamined)) {
                return colIndex;
            } else if (isTrailingKind(currentExamined)) {
                return colIndex;
            } else if (isLeadingKind(lastExamined)
                    && isLeadingKind(currentExamined)) {
                lastExamined = currentExamined;
                curCol += 1;

                continue;
            } else if (isInnerKind(lastExamined) && isLeadingKind(currentExamined)) {
                return curCol - 1;
            } else if (isInnerKind(lastExamined) && isInnerKind(currentExamined)) {
                if (classifyCell(curRow, curCol - 2) == KIND_EIGHT) {
                    return curCol - 1;
                }

                if (currentExamined == KIND_FOUR)
                {
                    // Kind 4 merges whose first row is not this row jump to the merge's last
                    // column; otherwise the last column is returned.
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstRow() != curRow) // not start of
                    // merge
                    {// go to right of merge cell, and this will be number
                        // latched for next time
                        curCol = mergeRange.getLastColumn();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getLastColumn();
                    }
                }

                lastExamined = currentExamined;
                curCol += 1;
                continue;
            } else if (isLeadingKind(lastExamined)
                    && isInnerKind(currentExamined)) {
                if (currentExamined == KIND_FOUR)
                {
                    CellRange mergeRange = sheet.getCellRangeAt(curRow, curCol);
                    if (mergeRange.getFirstRow() != curRow) // not start of
                    // merge
                    {// go to right of merge cell, and this will be number
                        // latched for next time
                        curCol = mergeRange.getLastColumn();
                        lastExamined = currentExamined;
                        continue;
                    } else {
                        return mergeRange.getLastColumn();
                    }
                }

                return curCol;
            }
        } // end for curCol
    }

    /**
     * Checks rows from rowIndex - 1 down to 0, skipping rows flagged by isCellAttrEAt, for a
     * locked cell between leftCol and rightCol. Once a row falls below minRow, i is set to 0, so
     * row 0 is the last row checked. With minRow 5 and rowIndex 8, rows 7, 6, 5 and 0 are checked.
     */
    public boolean isRangeEmptyAbove(int rowIndex, int leftCol, int rightCol) {
        refreshBounds();
        for (int i = rowIndex; --i >= 0;)
        {
            if (sheet.isCellAttrEAt(i)) {
                continue;
            } else if (i < minRow) {
                // early for breakout
                i = 0;
            }

            for (int j = leftCol; j <= rightCol; j++) {
                if (sheet.getFormatAt(i, j).isLocked()) {
                    // found a locked cell in the range
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same row shortcut as isRangeEmptyAbove. On each row, columns run from rangeLeftColumn - 1
     * downward, and a column below minCol is replaced by column 0, which ends that row's scan.
     */
    public boolean isRangeEmptyLeft(int rangeTopRow, int rangeLeftColumn) {
        refreshBounds();
        for (int i = rangeTopRow; --i >= 0;) {
            if (sheet.isCellAttrEAt(i)) {
                continue;
            } else if (i < minRow) {
                i = 0;// early for breakout
            }

            for (int j = rangeLeftColumn; --j >= 0;) {
                if (j < minCol) {
                    j = 0; //early for breakout
                }

                if (sheet.getFormatAt(i, j).isLocked()) {
                    // found a locked cell in the range
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isRangeEmptyRight (int rangeTopRow, int rangeRightColumn) {
        refreshBounds();

        // The test increments i after comparing, so the body sees rows rangeTopRow + 1 through
        // maxRow; with rangeTopRow 3 and maxRow 6, rows 4, 5 and 6 are checked. Columns follow the
        // same pattern, from rangeRightColumn + 1 through maxCol.
        for (int i = rangeTopRow; i++ <= maxRow - 1;) {
            if (sheet.isCellAttrEAt(i)) {
                continue;
            }

            for (int j = rangeRightColumn;  j++ <= maxCol - 1;) {
                if (sheet.getFormatAt(i, j).isLocked()) {
                    // found a locked cell in the range
                    return false;
                }
            }
        }

        return true;
    }

    public CellRange getMergeAt(int rowIndex, int colIndex) {
        // The helper is bound to this sheet once and reused by later calls.
        if (rangeHelper == null) {
            rangeHelper = new RangeResolver2();
            rangeHelper.setSheet(sheet);

        }

        return rangeHelper.getAutoRangeAt(rowIndex, colIndex);
    }

    /**
     * Checks whether the given selection contains a locked cell. For a whole
     * sheet selection the default, column and row styles are examined.
     */
    public boolean intersectsSelection(CellRange selection) {
        refreshBounds();
        if (selection == null) {
            return false;
        }
        // For a whole-sheet selection, a locked default format counts when the block does not span
        // the whole sheet. Column formats within the block, and rows whose format is locked, are
        // checked after that.
        if (selection.isWholeSheet(sheet)) {
            if (sheet.getFormatByIndex(sheet.getDefaultStyle()).isLocked()
                    && (minRow != 0 || maxRow != sheet.getMaxRow()
                        || minCol != 0 || maxCol != sheet.getMaxCol())) {
                return true;
            }

            // look at column styles.
            for (int c = minCol; c <= maxCol; c++) {
                if (sheet.getColumnFormat(c).isLocked()) {
                    return true;
                }
            }

            // look at row styles.
            for (int r = minRow; r <= maxRow; r++) 
            {
                // A row with a locked format counts only if one of its stored cells, from its
                // first to its last index, is locked.
                if (sheet.getCellFormat(r).isLocked()) {
                    CellRow row = sheet.getRow(r);
                    if (row != null && row.getCount() > 0) {
                        for (int l = row.getFirstIndex(); l <= row.getLastIndex(); l++) {
                            if (sheet.getFormatAt(r, l).isLocked()) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            // Other selections test every cell; the outer variable walks rows and the inner one
            // columns.
            for (int c = selection.getFirstRow(); c <= selection.getLastRow(); c++) {
                for (int r = selection.getFirstColumn(); r <= selection.getLastColumn(); r++) {
                    if (sheet.getFormatAt(c, r).isLocked()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isColumnInSelection(int col) {
        refreshBounds();

        boolean result = false;
        Cell cell;

        // With an unlocked column format, only rows in the block that have a cell in this column
        // are checked.
        if (!sheet.getColumnFormat(col).isLocked()) {

            for (int r = minRow; r <= maxRow; r++) {
                CellRow row = sheet.getRow(r);
                if (row == null || !row.overlapsRange(col, col)) {
                    continue;
                }
                cell = sheet.getFormatAt(r, col);
                if (cell.isLocked()) {
                    return true;
                }
            }

        } else {
            // check whole sheet, or a whole column
            int maxRow = sheet.getMaxRow();
            // With a locked column format, a block that does not span every row counts as a hit;
            // otherwise every row of the sheet is checked in this column.
            if (minRow != 0 || this.maxRow != maxRow) {
                return true;
            }
            for (int r = 0; r <= maxRow; r++) {
                if (sheet.getFormatAt(r, col).isLocked()) {
                    return true;
                }
            }
        }
        return result;
    }

    public boolean isRowInSelection(int row) {
        refreshBounds();

        CellRow colrow = sheet.getRow(row);

        // With an unlocked row format, only the row's stored cells are checked, and a missing row
        // has none.
        if (!sheet.getCellFormat(row).isLocked()) {

            if (colrow == null) {
                return false;
            }
            for (int c = colrow.getFirstIndex(); c <= colrow.getLastIndex(); c++) {

                if (sheet.getFormatAt(row, c).isLocked()) {
                    return true;
                }
            }

        } else {
            // With a locked row format, every column of the sheet is checked.
            int maxCol = sheet.getMaxCol();
            for (int c = 0; c <= maxCol; c++) {
                if (sheet.getFormatAt(row, c).isLocked()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the navigation state of another navigator; the merge range is
     * cloned so that the two navigators do not share it.
     */
    void copyStateFrom (SheetNavigator dupNavigator) {
        if (dupNavigator.mergeRange != null) {
            mergeRange = (CellRange) dupNavigator.mergeRange.clone();
        }
        // Only the bounds, cursor, stopper, merge and wrapped state are copied; the sheet and
        // range helper stay this navigator's own.
        curCol = dupNavigator.curCol;

        stopCol = dupNavigator.stopCol;
        stopRow = dupNavigator.stopRow;

        minCol = dupNavigator.minCol;
        minRow = dupNavigator.minRow;

        inMerge = dupNavigator.inMerge;

        wrapped = dupNavigator.wrapped;

        maxCol = dupNavigator.maxCol;
        maxRow = dupNavigator.maxRow;

        curRow = dupNavigator.curRow;
    }
}
