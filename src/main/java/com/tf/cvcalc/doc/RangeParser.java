/*
 * Parses cell references written as text into a CellRange, in A1 style such as "B12", "$B$12", "C"
 * or "12", or in R1C1 style such as "R[-2]C3", and optionally as a pair split by ':'. The public
 * entry points copy the text into a char array and call parseReference once per end.
 * parseReference hands the digits at the end to parseRowIndex and the letters before them to
 * parseColumnIndex, or sends R1C1 text to parseR1C1. Each end is parsed straight into the shared
 * range. The left end must be parsed before the right, because the right end only overwrites the
 * last row and column. Any malformed or out-of-range input throws NumberFormatException.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.CharUtil;

public class RangeParser implements SheetLimits {

    /**
     * The ROW_* values are returned by parseReference to tell which kind of reference was found:
     * ROW_NONE for column only, ROW_SINGLE for row only, ROW_RANGE for a full cell. As the
     * rowState argument they say whether a lone row or column is allowed (ROW_NONE rejects it;
     * ROW_SINGLE widens it to the whole sheet).
     */
    public static final int ROW_NONE = 0;

    public static final int ROW_SINGLE = 1;

    public static final int ROW_RANGE = 2;

    /**
     * The SIDE_* values tell a parse which end it is writing: a lone reference sets both ends,
     * SIDE_FIRST sets the first end and stretches the last end to the sheet maximum, SIDE_LAST
     * sets only the last end.
     */
    private static final int SIDE_NONE = 0;

    private static final int SIDE_FIRST = 1;

    private static final int SIDE_LAST = 2;

    /**
     * The boolean is passed on as the r1c1 switch of parseReference. The whole text is read as one
     * reference, so a row-only or column-only text throws.
     */
    public static final void parseText(final Sheet sheet, final CellRange range,
        final int row, final int col, final String text, boolean lastRow) {

        parseTextSpan(sheet, range, row, col, text, 0, text.length(), lastRow);
    }

    public static final void parseTextPair(final Sheet sheet, final CellRange range, final int row,
        final int col, final String text, final String rightText, boolean lastRow) {

        parseTextSpanPair(sheet, range, row, col, text, 0, text.length(), rightText, 0, rightText
            .length(), lastRow);
    }

    public static final void parseTextSpan(final Sheet sheet, final CellRange range,
        final int row, final int col, final String text, final int start, final int length,
        boolean lastRow) {

        // The copy lets parsing index from zero no matter where the span starts in the text.
        final char[] chars = new char[length];
        text.getChars(start, start + length, chars, 0);
        // The copied characters begin at index 0
        parseReference(sheet, range, row, col, chars, 0, length, ROW_NONE, lastRow, SIDE_NONE);
    }

    public static final void parseTextSpanPair(final Sheet sheet, final CellRange range,
        final int row, final int col, final String leftText, final int leftStart,
        final int leftLength, final String rightText, final int rightStart, final int rightLength,
        boolean lastRow) {

        char[] chars;
        int leftMode;
        int rightMode;
        boolean ok;

        // Parse left expression
        chars = new char[leftLength];
        leftText.getChars(leftStart, leftStart + leftLength, chars, 0);
        // The left text is parsed first as SIDE_FIRST, so the range's last ends sit at the sheet
        // maximum until the right text overwrites them.
        leftMode = parseReference(sheet, range, row, col, chars, 0, leftLength, ROW_SINGLE,
            lastRow, SIDE_FIRST);

        // Parse right expression
        chars = new char[rightLength];
        rightText.getChars(rightStart, rightStart + rightLength, chars, 0);
        rightMode = parseReference(sheet, range, row, col, chars, 0, rightLength,
            ROW_SINGLE, lastRow, SIDE_LAST);

        // Check
        ok = (leftMode == ROW_NONE && rightMode == ROW_NONE)
            || (leftMode == ROW_SINGLE && rightMode == ROW_SINGLE)
            || (leftMode == ROW_RANGE && rightMode == ROW_RANGE);
        if (!ok) {
            throw new NumberFormatException();
        }
        int leftCol = range.getFirstColumn();
        int topRow = range.getFirstRow();
        int rightCol = range.getLastColumn();
        int bottomRow = range.getLastRow();
        // The bounds just read back are stored again with each of the four flags inverted.
        range.setFlagsAndBounds(range.isFrozenPanes() ? false : true, topRow, range.isSplitPanes() ? false
                                                                                           : true,
            leftCol, range.isRowHeaderShown() ? false : true, bottomRow,
            range.isColumnHeaderShown() ? false : true, rightCol);
    }

    public static final void selectAll(Sheet sheet, CellRange range, int row, int col) {
        // The arguments are 1-based; row 1, column 1 becomes cell 0,0 before the bounds check.
        row--;
        col--;
        if (row < 0 || row > sheet.getMaxRow() || col < 0 || col > sheet.getMaxCol()) {
            throw new NumberFormatException();
        }
        range.setFirstColumn(0);
        range.setGridVisible(true);
        range.setLastColumn(sheet.getMaxCol());
        range.setGridVisible(true);

        range.setSingleCell(row, col);
    }

    private static final int parseRowIndex(Sheet sheet, CellRange range, final char[] chars,
        final int first, final int last, final int side) {

        int index;
        int row;
        boolean isFixed;

        // Check bounds
        if (chars.length < last) { throw new NumberFormatException(); }

        // Search starting character position
        index = CharUtil.findLastNonDigit(chars, last);

        // Calculate row index
        row = CharUtil.parseInt(chars, index + 1, last - index) - 1;
        if (row < 0 || row > sheet.getMaxRow()) { throw new NumberFormatException(); }

        // Check for row dollar sign
        isFixed = false;
        // A '$' just before the digits marks the row as fixed. For "$B$12" the index moves back
        // past it to 1, so the caller sees only "$B" as the column part.
        if (index > -1) {
            if (CharUtil.matches(chars[index], '$')) {
                isFixed = true;
                --index;
            }
        }

        if (side == SIDE_NONE) {
            range.setRowRangeFlags(isFixed, row, isFixed, row);
        }
        else if (side == SIDE_FIRST) {
            range.setRowRangeFlags(isFixed, row, isFixed, sheet.getMaxRow());
        }
        else {
            // The last end keeps the row's fixed flag through setColumnHeaderVisible, which
            // parseSpanChars later reads back through isColumnHeaderShown.
            range.setLastRow(row);
            range.setColumnHeaderVisible(isFixed);
        }
        // The returned index is the last character before the row part. It is below first when the
        // text held only digits, which parseRowSpan treats as a whole-row reference.
        return index;
    }

    private static final void parseColumnIndex(Sheet sheet, CellRange range, final char[] chars,
        int first, int length, final int side) {

        char ch;
        int col;
        boolean isFixed;
        int mult;

        // Check bounds
        if (chars.length < first + length) { throw new NumberFormatException(); }

        // Check for fixed column
        isFixed = false;
        if (CharUtil.matches(chars[first], '$')) {
            ++first;
            --length;
            isFixed = true;
        }

        // Calculate column index
        col = 0;
        mult = 1;
        int nndx = first + length;
        int beginndx = first;
        // Letters are read from right to left as a base-26 number with digits 1 to 26. For "AB", B
        // adds 2 and A adds 1*26, giving 28, which is stored as column 27.
        loop: while (--nndx >= beginndx) {
            ch = Character.toUpperCase(CharUtil.normalize(chars[nndx]));
            if ((ch >= 'A') && (ch <= 'Z')) {
                col += ((ch - 'A') + 1) * mult;
                mult *= 26;
            }
            else {
                switch (ch) {
                    // A ':' ends the scan, so any characters to its left are ignored. Any other
                    // non-letter throws.
                    case ':':
                        break loop;

                    default:
                        throw new NumberFormatException();
                }
            }
        }

        col--;
        if (col < 0 || col > sheet.getMaxCol()) { throw new NumberFormatException(); }

        if (side == SIDE_NONE) {
            range.setColumnRangeFlags(isFixed, col, isFixed, col);
        }
        else if (side == SIDE_FIRST) {
            range.setColumnRangeFlags(isFixed, col, isFixed, sheet.getMaxCol());
        }
        else {
            range.setLastColumn(col);
            range.setOutlineVisible(isFixed);
        }
    }

    public static final int parseReference(Sheet sheet, CellRange range, final int row,
        final int col, final char[] chars, final int first, final int length,
        final int rowState, final boolean r1c1, final int side) {

        int last;

        // Check bounds
        if (chars.length < first + length) { throw new NumberFormatException(); }

        // R1C1 text goes through parseR1C1 whatever the side. This path always reports ROW_RANGE,
        // so two R1C1 ends always pass the pair check.
        if (r1c1) {
            // As parseRowIndex/parseColumnIndex do, a first part reaches to the sheet's last
            // row and column, and a last part sets only the last ends
            CellRange part = side == SIDE_LAST ? new CellRange() : range;
            parseR1C1(sheet, part, row, col, chars, first, length, rowState);
            if (side == SIDE_FIRST) {
                range.setLastRow(sheet.getMaxRow());
                range.setLastColumn(sheet.getMaxCol());
            }
            else if (side == SIDE_LAST) {
                range.setLastRow(part.getLastRow());
                range.setColumnHeaderVisible(!part.isRowHeaderShown());
                range.setLastColumn(part.getLastColumn());
                range.setOutlineVisible(!part.isColumnHeaderShown());
            }
            return ROW_RANGE;
        }

        last = first + length - 1;

        // Determine expression type and invoke row/column parsing
        if (CharUtil.isDigit(chars[last])) {
            return parseRowSpan(sheet, range, chars, first, last, length, rowState, side);
        }
        if (CharUtil.isLetter(chars[last])) {
            return parseColumnSpan(sheet, range, chars, first, length, rowState, side);
        }
        throw new NumberFormatException();
    }

    private static final void parseR1C1(Sheet sheet, CellRange range, final int sheetRow,
        final int sheetCol, final char[] chars, final int first, final int length,
        final int rowState) {

        boolean isRow, isCol;
        int row, col, index;

        // Parse row reference
        int j = first;
        isRow = false;
        // The first branch handles a lone "R", meaning the base row. The next handles "R[n]" as an
        // offset from the base row. The third handles "RC", where the row is also the base row and
        // j already points at the 'C'. The last handles "Rn" as an absolute 1-based fixed row.
        if (CharUtil.matchesIgnoreCase(chars[j], 'R')) {
            // Parse current row
            if (j == first + length - 1) {
                row = sheetRow;
                range.setRowRangeFlags(false, row, false, row);
                ++j;
            }
            // Parse relative row
            else if (CharUtil.matches(chars[++j], '[')) {
                boolean isNegative = false;
                // A minus sign inside the brackets flips the offset. With base row 10, "R[-2]"
                // gives row 8 and "R[3]" gives row 13. The offset is not shifted by one, so the
                // base row is used as a 0-based index.
                if (chars[j + 1] == '-') {
                    isNegative = true;
                    ++j;
                }
                ++j;
                index = CharUtil.findDigitsEnd(chars, j);
                if (isNegative) {
                    row = -CharUtil.parseInt(chars, j, index - j) + sheetRow;
                }
                else {
                    row = +CharUtil.parseInt(chars, j, index - j) + sheetRow;
                }

                if (chars[index] != ']') { throw new NumberFormatException(); }
                if (row < 0 || row > sheet.getMaxRow()) { throw new NumberFormatException(); }
                range.setRowRangeFlags(false, row, false, row);

                j = index + 1;
            }

            // Parse absolute row index
            else if (CharUtil.matchesIgnoreCase(chars[j], 'C')) {
                row = sheetRow;
                range.setRowRangeFlags(false, row, false, row);
            }
            else {
                index = CharUtil.findDigitsEnd(chars, j);
                row = CharUtil.parseInt(chars, j, index - j) - 1;
                if (row < 0 || row > sheet.getMaxRow()) { throw new NumberFormatException(); }
                range.setRowRangeFlags(true, row, true, row);
                j = index;
            }
            isRow = true;
        }

        // Parse column reference
        isCol = false;
        // The column part follows the same forms as the row. "C[n]" is relative to the base
        // column, and "Cn" is absolute, 1-based and fixed. A lone "C" at the end means the base
        // column, and any other character here throws.
        if (j < first + length) {
            if (CharUtil.matchesIgnoreCase(chars[j], 'C')) {

                // Parse column
                if (j == first + length - 1) {
                    col = sheetCol;
                    range.setColumnRangeFlags(false, col, false, col);
                }
                else {
                    // Parse relative column
                    if (CharUtil.matches(chars[++j], '[')) {
                        boolean isNegative = false;
                        if (chars[j + 1] == '-') {
                            isNegative = true;
                            ++j;
                        }
                        ++j;
                        index = CharUtil.findDigitsEnd(chars, j);
                        if (isNegative) {
                            col = -CharUtil.parseInt(chars, j, index - j) + sheetCol;
                        }
                        else {
                            col = +CharUtil.parseInt(chars, j, index - j) + sheetCol;
                        }

                        if (chars[index] != ']') { throw new NumberFormatException(); }
                        if (col < 0 || col > sheet.getMaxCol()) { throw new NumberFormatException(); }
                        range.setColumnRangeFlags(false, col, false, col);
                    }

                    // Parse absolute column index
                    else {
                        index = CharUtil.findDigitsEnd(chars, j);
                        col = CharUtil.parseInt(chars, j, index - j) - 1;
                        if (col < 0 || col > sheet.getMaxCol()) { throw new NumberFormatException(); }
                        range.setColumnRangeFlags(true, col, true, col);
                    }
                }
                isCol = true;
            }
            else {
                throw new NumberFormatException();
            }
        }

        // Parse to end of row/column, if necessary
        if (isRow) {
            // A row with no column, such as "R3", is rejected when rowState is 0. When rowState is
            // 1, it is widened to every column.
            if (!isCol) {
                if (rowState == SIDE_NONE) { throw new NumberFormatException(); }

                if (rowState == SIDE_FIRST) {
                    range.setColumnRangeFlags(true, 0, true, sheet.getMaxCol());
                }
            }
        }
        else {
            // A reference must have at least a row or a column. A column alone follows the same
            // rule as a row alone and is widened to every row.
            if (!isCol) { throw new NumberFormatException(); }

            if (rowState == SIDE_NONE) { throw new NumberFormatException(); }
            if (rowState == SIDE_FIRST) {
                range.setRowRangeFlags(true, 0, true, sheet.getMaxRow());
            }
        }
    }

    private static final int parseRowSpan(Sheet sheet, CellRange range, final char[] chars,
        final int first, final int last, final int length, final int rowState, final int side) {

        // Parse rows
        int index = parseRowIndex(sheet, range, chars, first, last, side);
        // An index below first means no column letters came before the digits, so "12" is a
        // whole-row reference. It is allowed only as part of a pair.
        if (index < first) {
            if (rowState == ROW_NONE) { throw new NumberFormatException(); }
            if (rowState == ROW_SINGLE) {
                range.setColumnRangeFlags(true, 0, true, sheet.getMaxCol());
            }
            return ROW_SINGLE;
        }

        // Parse columns
        parseColumnIndex(sheet, range, chars, first, index - first + 1, side);

        // Return type
        return ROW_RANGE;
    }

    private static final int parseColumnSpan(Sheet sheet, CellRange range, final char[] chars,
        final int first, final int length, final int rowState, final int side) {

        // A column-only reference is rejected unless it is one end of a pair.
        if (rowState == ROW_NONE) { throw new NumberFormatException(); }

        parseColumnIndex(sheet, range, chars, first, length, side);

        if (rowState == ROW_SINGLE) {
            range.setRowRangeFlags(true, 0, true, sheet.getMaxRow());
        }

        return ROW_NONE;
    }

    // Sheet-level stuff

    public static void parseChars(final Sheet sheet, final CellRange range, final char[] chars,
        final int start, final int length) {

        // This reads A1 text only, with base cell 0,0, so it can't resolve R1C1 relative offsets.
        parseSpanChars(sheet, range, 0, 0, chars, start, length, false);
    }

    public static void parseSpanText(Sheet sheet, CellRange range, int baseRow, int baseCol,
        final String str, boolean lastRow) {

        char[] chars = str.toCharArray();
        // The boolean is passed on as the r1c1 switch of parseSpanChars.
        parseSpanChars(sheet, range, baseRow, baseCol, chars, 0, chars.length, lastRow);
    }

    public static void parseSpanChars(final Sheet sheet, final CellRange range, final int row,
        final int col, final char[] chars, final int start, final int length, boolean r1c1) {

        int leftMode, rightMode;
        boolean ok;

        // Check bounds
        if (chars.length < start + length) { throw new NumberFormatException(); }

        // Check for colon as separator
        int sepndx = CharUtil.indexOf(chars, start, ':');
        // A colon found beyond the span is ignored, so only a separator inside the span splits the
        // text.
        if (sepndx >= start + length) {
            sepndx = -1;
        }

        // Parse single item
        if (sepndx == -1) {
            // A single reference uses ROW_NONE, so text such as "B" or "12" without a pair throws.
            parseReference(sheet, range, row, col, chars, start, length, ROW_NONE, r1c1, SIDE_NONE);
        }
        // Parse ranges
        else {
            int leftLength = sepndx - start;
            // The colon itself is excluded. For "A1:B3" at start 0, sepndx is 2, the left length
            // is 2 and the right length is 5-2-1 = 2.
            int rightLength = length - leftLength - 1;

            // Parse left expression
            leftMode = parseReference(sheet, range, row, col, chars, start, leftLength, ROW_SINGLE,
                r1c1, SIDE_FIRST);

            // The single-cell state is captured between the two ends so the check below can see
            // whether the right end changed it.
            boolean oldIsSingleCell = range.isSingleCell();
            // Parse right expression
            rightMode = parseReference(sheet, range, row, col, chars, sepndx + 1, rightLength,
                ROW_SINGLE, r1c1, SIDE_LAST);

            // Check
            ok = (leftMode == ROW_NONE && rightMode == ROW_NONE)
                || (leftMode == ROW_SINGLE && rightMode == ROW_SINGLE)
                || (leftMode == ROW_RANGE && rightMode == ROW_RANGE);
            if (!ok) {
                throw new NumberFormatException();
            }
            int leftCol = range.getFirstColumn();
            int topRow = range.getFirstRow();
            int rightCol = range.getLastColumn();
            int bottomRow = range.getLastRow();
            boolean newIsSingleCell = range.isSingleCell();
            boolean frozen = range.isFrozenPanes();
            boolean splitted = range.isSplitPanes();
            // The pair is rejected when the right end changed the single-cell state while the
            // frozen, split, row-header and column-header flags are all set.
            if (oldIsSingleCell != newIsSingleCell && frozen && range.isRowHeaderShown() && splitted
                && range.isColumnHeaderShown()) {
                throw new NumberFormatException();
            }
            // As in parseTextSpanPair, the final bounds are stored again with all four flags
            // inverted.
            range
                .setFlagsAndBounds(frozen ? false : true, topRow, splitted ? false : true, leftCol,
                    range.isRowHeaderShown() ? false : true, bottomRow,
                    range.isColumnHeaderShown() ? false : true, rightCol);
        }
    }

    public static void parseSheetText(final Workbook wbk, AreaReference aref, final int row,
        final int col, String text, boolean lastRow) {

        char[] chars;
        int delimitndx;

        // Null text leaves aref unchanged.
        if (text != null) {
            // Look for delimiter
            delimitndx = text.indexOf('!');
            // Text before '!' is looked up as a sheet name. For "Sheet2!A1:B3", "Sheet2" is looked
            // up and "A1:B3" is parsed. If the name is not found, aref keeps its earlier start and
            // end, but these are still registered with the sheet list below.
            if (delimitndx > -1) {
                // Parse sheet names
                int sheet = wbk.getSheetIndex(text.substring(0, delimitndx));
                if (sheet > -1) {
                    aref.setStartAndEnd(sheet);
                }
                text = text.substring(delimitndx + 1);
                aref.setTypeCode(wbk.getSheetList().addRange(aref.getStart(), aref.getEnd()));
            }

            // Parse span
            chars = text.toCharArray();
            // The workbook and area reference are passed where a Sheet and a CellRange are
            // expected, and the boolean is passed on as the r1c1 switch.
            parseSpanChars(wbk, aref, row, col, chars, 0, chars.length, lastRow);
        }
    }

}
