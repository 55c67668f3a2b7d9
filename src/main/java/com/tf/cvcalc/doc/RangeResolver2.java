/*
 * Finds the block of occupied cells around a cell or inside a selection of the sheet given to
 * setSheet. Public entry points either grow a one-cell range outward through neighbouring
 * non-empty cells (expandToBorders), trim blank edge strips from the grown range (expandRange), or
 * take the tight bounds of non-empty cells inside a selection (findUsedBounds). For an empty start
 * cell, buildNeighborRange and findCornerRange first seed a range from occupied neighbours, and
 * the directional find*Range searches scan further away. Every range passes through resolveMerged
 * so that a merged region it touches is never cut.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Cell;

/**
 * Resolves the range of cells in use around a cell or a selection of a sheet.
 */
public class RangeResolver2 implements SheetLimits {

    /**
     * Per-pass state of the directional searches: NONE before any hit, FOUND just before returning
     * a range, SKIP when the first cell of a pass was open but its neighbour carried nothing,
     * which is the only state that lets the search move on.
     */
    private static final int STATE_NONE  = 0;
    private static final int STATE_FOUND = 1;
    private static final int STATE_SKIP  = 2;

    /**
     * Must be set through setSheet before use; the public methods return null while it is null,
     * and the private ones assume it is set.
     */
    private CVSheet sheet;
    /**
     * Format at index 0 of the sheet, fetched lazily on the first call to hasDifferentFormat and
     * then reused.
     */
    private Cell defaultFormat;

    public void setSheet(CVSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Searches downward, one pass per row, across a three-wide band from column - 1 to column + 1,
     * starting two rows below the cell. For column 5, row 3: if (4,5) is blocked and (5,5) is not,
     * the result is the range (4,3,5,5), widened by any merged region it touches.
     */
    private CellRange findBottomRange(int column, int row) {
        int leftColumn   = column - 1;
        int rightColumn  = column + 1;
        int bottomRow    = row    + 1;
        int currentState = STATE_NONE;

        // If the diagonal cell (leftColumn, row + 1) is blocked, no search runs and null is
        // returned.
        boolean bottomLeftBlocked = currentState == STATE_NONE && isBlocked(leftColumn, bottomRow);

        if(!bottomLeftBlocked) {
            // The loop has no end test; it stops because cells beyond the sheet count as blocked,
            // so a pass with nothing open leaves the state at NONE and returns null.
            for(int t = bottomRow + 1; ; t++) {
                for(int x  = leftColumn; x <= rightColumn; x++) {
                    if (isBlocked(x, t)) {
                        continue;
                    } else if (x != leftColumn) {
                        currentState = STATE_FOUND;
                        return resolveMerged(new CellRange(leftColumn, row, x, t));
                    } else {
                        // An open cell at the band's first column is only a hit if the next cell
                        // holds a value or a format other than the default.
                        if (hasDifferentFormat(x + 1, t)) {
                            currentState = STATE_FOUND;
                            return resolveMerged(new CellRange(leftColumn, row, x + 1, t));
                        } else {
                            // The extra increment plus the loop's own skips the neighbour just
                            // tested, so with a three-wide band the pass goes on with rightColumn.
                            currentState = STATE_SKIP;
                            x++;
                        }
                    }
                }
                // only a skipped cell lets the search go on with the next row
                if(currentState != STATE_SKIP) {
                    return null;
                }
                // Reset so that the next row must earn its own SKIP to continue.
                currentState = STATE_NONE;
            }
        }
        return null;
    }

    /**
     * Mirrors findBottomRange upward; since bottomRow is row + 1, the first pass is the cell's own
     * row, and the range runs from the hit row down to row.
     */
    private CellRange findTopRange(int column, int row) {
        int leftColumn   = column - 1;
        int rightColumn  = column + 1;
        int bottomRow    = row    + 1;
        int currentState = STATE_NONE;
        // The gate checks (leftColumn, row), the cell directly left of the start.
        boolean bottomLeftBlocked = currentState == STATE_NONE && isBlocked(leftColumn, row);
        if(!bottomLeftBlocked) {
            for(int t = bottomRow - 1; ; t--) {
                for(int x = leftColumn; x <= rightColumn; x++) {
                    if(isBlocked(x, t)) {
                        continue;
                    } else if(x != leftColumn) {
                        currentState = STATE_FOUND;
                        return resolveMerged(new CellRange(leftColumn, t, x, row));
                    } else {
                        if(hasDifferentFormat(x + 1, t))  {
                            currentState = STATE_FOUND;
                            return resolveMerged(new CellRange(leftColumn, t, x + 1, row));
                        } else {
                            currentState = STATE_SKIP;
                            x++;
                        }
                    }
                }
                // only a skipped cell lets the search go on with the next row
                if(currentState != STATE_SKIP) {
                    return null;
                }
                currentState = STATE_NONE;
            }
        }
        return null;
    }

    /**
     * Mirrors the row search, scanning column by column to the right over a three-tall band from
     * row - 1 to row + 1, starting two columns away; the result spans from column to the hit.
     */
    private CellRange findRightRange(int column, int row) {
        int rightColumn  = column + 1;
        int topRow       = row    - 1;
        int bottomRow    = row    + 1;
        int currentState = STATE_NONE;

        // The gate checks the cell at (rightColumn, topRow); if blocked, null is returned.
        boolean bottomLeftBlocked = currentState == STATE_NONE && isBlocked(rightColumn, topRow);
        if(!bottomLeftBlocked) {
            for(int x = rightColumn + 1; ; x++) {
                for(int y = topRow; y <= bottomRow; y++) {
                    if(isBlocked(x, y)) {
                        continue;
                    } else if(y != topRow) {
                        currentState = STATE_FOUND;
                        return resolveMerged(new CellRange(column, topRow, x, y));
                    } else {
                        if(hasDifferentFormat(x, y + 1)) {
                            currentState = STATE_FOUND;
                            return resolveMerged(new CellRange(column, topRow, x, y + 1));
                        } else {
                            currentState = STATE_SKIP;
                            y++;
                        }
                    }
                }
                // only a skipped cell lets the search go on with the next column
                if(currentState != STATE_SKIP) {
                    return null;
                }
                currentState = STATE_NONE;
            }
        }
        return null;
    }

    /**
     * Scans leftward column by column from column - 1, over the same three-tall band; the result
     * runs from the hit column back to column.
     */
    private CellRange findLeftRange(int column, int row) {
        int leftColumn   = column - 1;
        int topRow       = row    - 1;
        int bottomRow    = row    + 1;
        int currentState = STATE_NONE;
        // The gate checks the cell directly above the start, (column, topRow).
        boolean bottomLeftBlocked = currentState == STATE_NONE && isBlocked(column, topRow);
        if(!bottomLeftBlocked) {
            for(int x = leftColumn; ; x--) {
                for(int y = topRow; y <= bottomRow; y++) {
                    if(isBlocked(x, y)) {
                        continue;
                    } else if(y != topRow) {
                        currentState = STATE_FOUND;
                        return resolveMerged(new CellRange(x, topRow, column, y));
                    } else {
                        if(hasDifferentFormat(x, y + 1)) {
                            currentState = STATE_FOUND;
                            return resolveMerged(new CellRange(x, topRow, column, y + 1));
                        } else {
                            currentState = STATE_SKIP;
                            y++;
                        }
                    }
                }
                // only a skipped cell lets the search go on with the next column
                if(currentState != STATE_SKIP) {
                    return null;
                }
                currentState = STATE_NONE;
            }
        }
        return null;
    }

    /**
     * A cell counts as blocked when it lies outside the sheet or holds nothing; for a merged cell
     * the decision rests on the region's top-left cell, so every cell of a merged region with
     * content is open.
     */
    private boolean isBlocked(int column, int row) {
        // The first coordinate is bounded by sheet.getMaxRow() and the second by
        // sheet.getMaxCol(), matching the order every caller passes them in.
        if(column > sheet.getMaxRow() || column < 0 ||
           row > sheet.getMaxCol() ||    row < 0)
        {
            return true;
        }
        MergedCells mrs = sheet.getMergedCells();
        int mri = mrs.indexAt(column, row);
        if(mri > -1) {
            CellRange mr = mrs.getRange(mri);
            if(sheet.isEmptyCell(mr.getFirstRow(), mr.getFirstColumn())) {
                return true;
            }
        } else if(sheet.isEmptyCell(column, row)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the range itself when no merged region intersects it, otherwise the range enlarged
     * to cover the merged regions it meets.
     */
    private CellRange resolveMerged(CellRange range) {
        MergedCells mrs = sheet.getMergedCells();
        if(mrs.findFirstIntersecting(range) != null) {
            return mrs.expandToCover(range);
        }
        return range;
    }

    /**
     * Seeds a range for an empty cell from its three neighbours on the +1 side. When the cell is
     * at the far sheet corner, or at a far edge with its inward neighbour blocked, or when all
     * three neighbours are blocked, it falls back to the directional searches.
     */
    private CellRange findCornerRange(int column, int row) {
        boolean bottomLeftBlocked  = isBlocked(column, row + 1);
        boolean topRightBlocked    = isBlocked(column + 1, row);
        boolean bottomRightBlocked = isBlocked(column + 1, row + 1);

        if((column == sheet.getMaxRow() && row == sheet.getMaxCol()) ||
           (column == sheet.getMaxRow() && bottomLeftBlocked) ||
           (row == sheet.getMaxCol() && topRightBlocked) ||
           (bottomLeftBlocked && topRightBlocked && bottomRightBlocked))
        {
            // Searches are tried in the order bottom, right, top, left; the first non-null result
            // wins, and null comes back only if all four fail.
            CellRange r = findBottomRange(column, row);
            if(r != null) {
                return r;
            }
            r = findRightRange(column, row);
            if(r != null) {
                return r;
            }
            r = findTopRange(column, row);
            if(r != null) {
                return r;
            }
            r = findLeftRange(column, row);
            return r;
        } else {
            // With the diagonal blocked and exactly one side neighbour blocked, the range is a
            // two-cell strip toward the open neighbour; both side neighbours blocked was handled
            // above.
            if(bottomRightBlocked && (bottomLeftBlocked || topRightBlocked)) {
                if(!bottomLeftBlocked) {
                    return resolveMerged(new CellRange(column, row, column, row + 1));
                } else {
                    return resolveMerged(new CellRange(column, row, column + 1, row));
                }
            } else {
                // Reached when the diagonal is open or both side neighbours are open: the 2x2
                // block starting at the cell.
                return resolveMerged(new CellRange(column, row, column + 1, row + 1));
            }
        }
    }

    /**
     * True when the cell holds a value, or when its format differs from the index-0 format in
     * font, border, fill, alignment, number format or protection.
     */
    private boolean hasDifferentFormat(int column, int row) {
        if(!sheet.isEmptyCell(column, row)) {
            return true;
        } else {
            Cell c = sheet.getFormatAt(column, row);
            if(defaultFormat == null) {
                defaultFormat = sheet.getFormatByIndex(0);
            }
            if(c.getFontIndex() != defaultFormat.getFontIndex()) {
                return true;
            }
            if(c.getBorderIndex()  != defaultFormat.getBorderIndex()  ||
               c.getFillIndex()    != defaultFormat.getFillIndex()    ||
               c.getAlignment()    != defaultFormat.getAlignment()    ||
               c.getNumberFormat() != defaultFormat.getNumberFormat() ||
               c.getProtect()   != defaultFormat.getProtect())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the smallest range holding every non-empty cell of the selection, widened to the far
     * corners of merged regions those cells start, or null if every cell is empty.
     */
    private final CellRange findUsedBounds(CellRange selrg) {
        // Sentinels: minimums start one past the sheet limit and maximums at -1, so the first
        // non-empty cell replaces all four.
        int leftColumn    = sheet.getMaxRow() + 1;
        int rightColumn   = -1;
        int bottomRow     = sheet.getMaxCol() + 1;
        int topRow        = -1;

        for(int x = selrg.getFirstRow(); x <= selrg.getLastRow(); x++) {
            CellRow erow = sheet.getRow(x);

            if(erow != null) {
                for(int y = selrg.getFirstColumn(); y <= selrg.getLastColumn(); y++) {
                    if(!sheet.isEmptyCell(x, y))
                    {
                        // Cells of a row that is absent from the sheet are skipped outright, so
                        // only rows returned by getRow are inspected.
                        CellRange erg = sheet.getMergedCells().findAt(x, y);

                        if(leftColumn > x) {
                            leftColumn = x;
                        }
                        // A merged cell pushes the far bound of the first coordinate to the
                        // region's last row instead of the cell itself.
                        int lastX = x;
                        if(erg != null) {
                            lastX = erg.getLastRow();
                        }
                        if(rightColumn < lastX) {
                            rightColumn = lastX;
                        }
                        if(bottomRow > y) {
                            bottomRow = y;
                        }
                        // Jumping the inner index to the region's last column both records its far
                        // edge below and skips the rest of the region on this row.
                        if(erg != null) {
                            y = erg.getLastColumn();
                        }
                        if(topRow < y) {
                            topRow = y;
                        }
                    }
                }
            }
        }
        // Both maximum tests pass together once any cell was found, so checking the two sentinels
        // decides between a range and null.
        if((bottomRow != sheet.getMaxCol() + 1) && (topRow != -1)) {
            return new CellRange(leftColumn, bottomRow, rightColumn, topRow);
        }
        return null;
    }

    /**
     * Returns the range of cells in use for the first range of the selection
     */
    public CellRange resolveRange(ParsedFormula selection) {
        // Only the first range of the selection is used.
        if(sheet == null) {
            return null;
        }

        CellRange range;

        CellRange srange = selection.getRange(0);
        // A single cell or a range that exactly matches a merged region is grown outward; any
        // wider selection is shrunk to its used cells.
        if(srange.isSingleCell() || sheet.getMergedCells().indexOf(srange) > -1) {
            range = expandRange(srange);
        } else {
            range = findUsedBounds(srange);
        }
        return range;
    }

    /**
     * Grows the range to the surrounding block of used cells and then trims blank strips off each
     * edge in turn: last column, last row, first column, first row.
     */
    private CellRange expandRange(CellRange srange) {
        CellRange range = srange;
        // An empty start cell has nothing to grow from, so a range is first seeded from its
        // occupied neighbours; with none, the result is null.
        if(sheet.isEmptyCell(range.getFirstRow(), range.getFirstColumn())) {
            range = buildNeighborRange(range.getFirstRow(), range.getFirstColumn());
            if(range == null) {
                return null;
            }
        }
        // expandToBorders writes its result into the range object it receives, so here the
        // selection's own range object may be changed.
        range = expandToBorders(range);
        if(range == null) {
            return null;
        }
        // Work strip reused by the four trimming loops below.
        CellRange nr = new CellRange();
        int y, x, u = 0;
        // u counts how far the edge has moved inward; a strip meeting a merged region is widened
        // to cover it, so the edge stops there. For columns 2..6 with only column 6 blank, the
        // first strip adds 1 to u and the second stops with the last column at 5.
        for(y = range.getLastColumn(); y >= range.getFirstColumn(); y--) {
            nr.setBounds(range.getFirstRow(), range.getLastColumn() - u,
                         range.getLastRow(), range.getLastColumn() - u);
            MergedCells mcs = sheet.getMergedCells();
            boolean merged = mcs.findFirstIntersecting(nr) != null;
            if(merged) {
                nr = mcs.expandToCover(nr);
            }
            // If every strip is blank the loop ends without a break and this edge is left where it
            // was.
            if(merged || !sheet.isBlankRange(nr)) {
                range.setLastColumn(range.getLastColumn() - u);
                break;
            } else {
                u += nr.getColumnSpan();
            }
        }
        u = 0;
        // Same trim for the last row, moving up by each blank strip's row span.
        for(x = range.getLastRow(); x >= range.getFirstRow(); x--) {
            nr.setBounds(range.getLastRow() - u, range.getFirstColumn(),
                         range.getLastRow() - u, range.getLastColumn());

            MergedCells mcs = sheet.getMergedCells();
            boolean merged = mcs.findFirstIntersecting(nr) != null;
            if(merged) {
                nr = mcs.expandToCover(nr);
            }
            if(merged || !sheet.isBlankRange(nr)) {
                range.setLastRow(range.getLastRow() - u);
                break;
            } else {
                u += nr.getRowSpan();
            }
        }
        u = 0;
        // Same trim for the first column, moving toward higher columns.
        for(y = range.getFirstColumn(); y <= range.getLastColumn(); y++) {
            nr.setBounds(range.getFirstRow(), range.getFirstColumn() + u,
                         range.getLastRow(), range.getFirstColumn() + u);
            MergedCells mcs = sheet.getMergedCells();
            boolean merged = mcs.findFirstIntersecting(nr) != null;
            if(merged) {
                nr = mcs.expandToCover(nr);
            }
            if(merged || !sheet.isBlankRange(nr)) {
                range.setFirstColumn(range.getFirstColumn() + u);
                break;
            } else {
                u += nr.getColumnSpan();
            }
        }
        u = 0;
        for(x = range.getFirstRow(); x <= range.getLastRow(); x++) {
            nr.setBounds(range.getFirstRow() + u, range.getFirstColumn(),
                         range.getFirstRow() + u, range.getLastColumn());
            MergedCells mcs = sheet.getMergedCells();
            boolean merged = mcs.findFirstIntersecting(nr) != null;
            if(merged) {
                nr = mcs.expandToCover(nr);
            }
            if(merged || !sheet.isBlankRange(nr)) {
                range.setFirstRow(range.getFirstRow() + u);
                break;
            } else {
                u += nr.getRowSpan();
            }
        }
        return range;
    }

    /**
     * Widens a one-cell range by one step toward each of the eight neighbours that is open; a
     * diagonal neighbour moves two edges at once.
     */
    private CellRange buildNeighborRange(int column, int row) {
        CellRange r =  new CellRange(column, row, column, row);
        boolean topBlocked         = isBlocked(column, row - 1);
        boolean topLeftBlocked     = isBlocked(column - 1, row - 1);
        boolean leftBlocked        = isBlocked(column - 1, row);
        boolean bottomLeftBlocked  = isBlocked(column - 1, row + 1);
        boolean bottomBlocked      = isBlocked(column, row + 1);
        boolean bottomRightBlocked = isBlocked(column + 1, row + 1);
        boolean rightBlocked       = isBlocked(column + 1, row);
        boolean topRightBlocked    = isBlocked(column + 1, row - 1);

        // Each open neighbour only sets an edge to cell ± 1, so order does not matter and the
        // result is at most 3x3.
        if(!topBlocked)          r.setFirstColumn(row - 1);
        if(!topLeftBlocked)    { r.setFirstRow(column - 1); r.setFirstColumn(row - 1); }
        if(!leftBlocked)         r.setFirstRow(column - 1);
        if(!bottomLeftBlocked) { r.setFirstRow(column - 1); r.setLastColumn(row + 1); }
        if(!bottomBlocked)       r.setLastColumn(row + 1);
        if(!bottomRightBlocked){ r.setLastRow(column + 1); r.setLastColumn(row + 1); }
        if(!rightBlocked)        r.setLastRow(column + 1);
        if(!topRightBlocked)   { r.setLastRow(column + 1); r.setFirstColumn(row - 1); }
        // No open neighbour leaves the single cell, which returns null.
        if(r.isSingleCell()) {
            return null;
        }
        return resolveMerged(r);
    }

    /**
     * Returns the block around a cell, falling back to the whole sheet when nothing around the
     * cell is in use.
     */
    public CellRange getAutoRangeAt(int column, int row) {
        if(sheet == null) {
            return null;
        }

        CellRange range = new CellRange(column, row, column, row);
        // The range built above is always a single cell, so this branch runs whenever the cell is
        // empty and seeds a range through findCornerRange.
        if(range.isSingleCell() && sheet.isEmptyCell(range.getFirstRow(), range.getFirstColumn())) {
            range = findCornerRange(range.getFirstRow(), range.getFirstColumn());
        }
        // When no corner range was found, it grows the cell itself; if that also yields nothing,
        // the range from 0,0 to the sheet's maximums is returned without further growth.
        if(range == null && (range = getRangeAt(column, row)) == null) {
            return new CellRange(0, 0, sheet.getMaxRow(), sheet.getMaxCol());
        }
        return expandToBorders(range);
    }

    /**
     * Returns null when no neighbour of the cell is in use, since a one-cell result is turned into
     * null.
     */
    public CellRange getRangeAt(int column, int row) {
        if(sheet == null) {
            return null;
        }
        return expandToBorders(new CellRange(column, row, column, row));
    }

    /**
     * Grows the range by the neighbouring cells in use until it no longer changes;
     * returns null when the result is a single cell.
     */
    private CellRange expandToBorders(CellRange range0) {
        // work holds the candidate for this round; range0 is updated in place at the end of each
        // round and is what gets returned.
        CellRange work = new CellRange(range0.getFirstRow(), range0.getFirstColumn(),
                                        range0.getLastRow(), range0.getLastColumn());
        CellRange range = null;
        // Flags of the edges that moved in the last round: g1 last row, g2 last column, g3 first
        // row, g4 first column; all start true so the first round scans every side.
        boolean g1 = true, g2 = true, g4 = true, g3 = true;

        do {
            // l, r, t and b are the lines just outside each edge; the scans test cells one beyond
            // the corners too.
            int l = range0.getFirstRow() - 1, r = range0.getLastRow() + 1,
                t = range0.getFirstColumn() - 1,    b = range0.getLastColumn() + 1;
            if(l >= 0) {
                CellRow row = sheet.getRow(l);
                if(row != null && row.overlapsRange(t, b)) {
                    if(g3) {
                        for(int i = t; i <= b; i++) {
                            if(!isBlocked(l, i)) {
                                work.setFirstRow(l);
                                break;
                            }
                        }
                    } else {
                        if(g4 && !isBlocked(l, t)) {
                            work.setFirstRow(l);
                        }
                        if(g2 && !isBlocked(l, b)) {
                            work.setFirstRow(l);
                        }
                    }
                }
            }
            // Rows outside the sheet or without a row object, or whose row object does not overlap
            // t..b, are never scanned.
            if(r <= sheet.getMaxRow()) {
                CellRow row = sheet.getRow(r);
                if(row != null && row.overlapsRange(t, b)) {
                    if(g1) {
                        for(int i = t; i <= b; i++) {
                            if(!isBlocked(r, i)) {
                                work.setLastRow(r);
                                break;
                            }
                        }
                    } else {
                        if(g4 && !isBlocked(r, t)) {
                            work.setLastRow(r);
                        }
                        if(g2 && !isBlocked(r, b)) {
                            work.setLastRow(r);
                        }
                    }
                }
            }
            if(t >= 0) {
                if(g4) {
                    for(int i = l; i <= r; i++) {
                        if(!isBlocked(i, t)) {
                            work.setFirstColumn(t);
                            break;
                        }
                    }
                } else {
                    if(g3 && !isBlocked(l, t)) {
                        work.setFirstColumn(t);
                    }
                    if(g1 && !isBlocked(r, t)) {
                        work.setFirstColumn(t);
                    }
                }
            }
            if(b <= sheet.getMaxCol()) {
                if(g2) {
                    for(int i = l; i <= r; i++) {
                        if(!isBlocked(i, b)) {
                            work.setLastColumn(b);
                            break;
                        }
                    }
                } else {
                    if(g3 && !isBlocked(l, b)) {
                        work.setLastColumn(b);
                    }
                    if(g1 && !isBlocked(r, b)) {
                        work.setLastColumn(b);
                    }
                }
            }
            // Merged regions can push the candidate beyond one step, which then marks those edges
            // as moved too.
            work = resolveMerged(work);
            // A round that changes nothing ends the growth; since edges only move outward and stop
            // at the sheet limits, each round either grows the range or returns.
            if(range0.equals(work)) {
                range = range0;
                if(range.isSingleCell()) {
                    range = null;
                }
                return range;
            }
            // Only the edges that changed in this round get a full scan next round.
            g1 = g2 = g3 = g4 = false;
            if(range0.getFirstRow() != work.getFirstRow()) {
                g3 = true;
            }
            if(range0.getLastRow() != work.getLastRow()) {
                g1 = true;
            }
            if(range0.getFirstColumn() != work.getFirstColumn()) {
                g4 = true;
            }
            if(range0.getLastColumn() != work.getLastColumn()) {
                g2 = true;
            }
            // Copying into range0 makes the next round measure its outer lines from the grown
            // bounds.
            range0.setBounds(work.getFirstRow(), work.getFirstColumn(),
                             work.getLastRow(), work.getLastColumn());
        } while(true);
    }
}
