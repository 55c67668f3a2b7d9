package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.base.util.Calculable;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellIterator2;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Workbook;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ArrayFormulaEvaluator implements Calculable {
    /** boolean for evaluating spans along/against rows **/
    private static final boolean ALONG_ROWS = true;

    private static final boolean ALONG_COLUMNS = false;

    private static final boolean TEXT = false;

    private static final boolean NUMERIC = true;

    private static final boolean UNCHECKED = false;

    private static final boolean CHECKED = true;

    private Workbook context;

    public ArrayFormulaEvaluator(Workbook context) {
        this.context = context;
    }

    /**
     * Evaluate given formula definition
     * @param def formula definition byte array
     * @return java.lang.Double[]
     */
    public Double[] evaluateDoubles(byte[] def) {
        return evaluateDoubles(def, false);
    }

    /**
     * Elements can be null where a cell holds an error.
     */
    public Double[] evaluateDoubles(byte[] tokens, boolean flag) {
        Object[] values = evaluateValues(tokens, ALONG_COLUMNS, flag, NUMERIC);

        if (values == null)
            return null;

        Double[] numbers = new Double[values.length];
        for (int i = 0; i < values.length; i++) {
            numbers[i] = (Double) values[i];
        }

        return numbers;
    }

    /**
     * Evaluate formula definition as strings
     * @param def
     * @param alongRows
     * @return
     */
    public String[] evaluateStrings(byte[] def, boolean alongRows) {
        Object[] values = evaluateValues(def, alongRows, UNCHECKED, TEXT);

        if (values == null)
            return null;

        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = (String) values[i];
        }

        return strings;
    }

    /**
     * Turns a formula token array into a flat array of cell values. Null comes back when the
     * context or tokens are null, when the result is not a non-empty Region, or when a checked
     * region is blocked. Ranges that are not AreaReference are skipped.
     */
    private final Object[] evaluateValues(final byte[] data, final boolean alongRows, final boolean blocked,
            final boolean flag) {
        if (isInvalidInput(data)) {
            return null;
        }

        Object result = context.getFormulaEngine().getEvaluator().evaluate(data);

        if (result == null) {
            return null;
        }

        if (result instanceof Region && ((Region) result).getSize() > 0) {
            List areas = new LinkedList();
            Region reference = (Region) result;

            if (checkRegion(reference, blocked)) {
                return null;
            }

            for (int i = 0; i < reference.getSize(); i++) {
                CellRange ref = reference.getRange(i);
                if (ref instanceof AreaReference) {
                    AreaReference area = (AreaReference) ref;

                    if (ref.isSingleCell()) {
                        // An ErrorValue reference yields a placeholder ("#REF!" or 1.0) instead of
                        // reading the sheet.
                        if (ref instanceof ErrorValue)
                            areas.add(errorOrOneResult(flag));
                        else
                            areas.add(evaluateRange(area, flag));
                    } else if (ref instanceof ErrorValue)
                        areas.add(evaluateNarrowRange((AreaReference) ref, flag));
                    else {
                        // Numeric evaluation always reads along columns, whatever alongRows says.
                        // Only text evaluation honours the caller's direction.
                        if (flag) {
                            areas.add(evaluateArea(ALONG_COLUMNS, area, flag));
                        } else {
                            areas.add(evaluateArea(alongRows, area, flag));
                        }
                    }
                }
            }

            return collectResults(areas);
        }

        return null;
    }

    /**
     * A single sub-result is returned as is, even if it is null. With several, any null sub-result
     * makes the whole result null. Otherwise they are joined in region order, so sub-results of
     * lengths 3 and 2 give one array of 5.
     */
    private Object[] collectResults(final List areaList) {
        int size = areaList.size();

        if (size == 0)
            return null;
        else if (size == 1) {
            return (Object[]) areaList.get(0);
        } else {
            int length = 0;
            for (int i = 0; i < size; i++) {
                Object[] subResult = (Object[]) areaList.get(i);
                if (subResult == null)
                    return null;
                length += subResult.length;
            }

            Object[] objects = new Object[length];
            int n = 0;
            for (int i = 0; i < size; i++) {
                Object[] subResult = (Object[]) areaList.get(i);
                System.arraycopy(subResult, 0, objects, n, subResult.length);

                n += subResult.length;
            }

            return objects;
        }
    }

    /**
     * Retrieve Cell value at a offset from referenced value.
     * @param data formula definition
     * @param offset cell offset from formula definition ref
     * @return short
     */
    public short cellShortAt(final byte[] data, final int offset) {
        // Zero is returned for null tokens, a non-Region result or a sheet that cannot be found.
        if (data == null) {
            return 0;
        }

        final Object result = context.getFormulaEngine().getEvaluator().evaluate(data);
        if (!(result instanceof Region)) {
            return 0;
        }

        final Region reference = (Region) result;
        final CVSheet sheet = context.getSheet(reference.findIndexIn(context));
        final CellRange ref = reference.getRange(0);

        if (sheet == null) {
            return 0;
        }

        // Determine whether area is in row or column direction
        if (ref.getRowSpan() == 1) {
            return sheet.getCellData(ref.getFirstRow(), ref.getFirstColumn() + offset).getShortValue();
        } else {
            return sheet.getCellData(ref.getFirstRow() + offset, ref.getFirstColumn()).getShortValue();
        }
    }

    /**
     * Evaluate Range to a value(s).
     * @param area
     * @param flag
     * @return
     */
    private Object[] evaluateRange(AreaReference area, final boolean flag) {
        if (spansMultiple(area)) {
            return null;
        }

        if (isBounded(area)) {
            CVSheet sheet;
            try {
                sheet = ArrayEvaluator.resolveSheet(context, area.getColumn(), area);

                if (sheet == null)
                    return null;
            } catch (FunctionException ex) {
                return null;
            }

            return cellResult(sheet, firstBound(area), thirdBound(area), flag);
        }
        return refErrorResult(flag);
    }

    private Object[] cellResult(CVSheet sheet, int r, int c, boolean flag) {
        if (!flag) {
            String[] strings = new String[1];
            if (sheet == null) {
                strings[0] = "";
            } else {
                strings[0] = sheet.getCellText(r, c);
            }

            return strings;
        } else {
            Double[] doubles = new Double[1];
            doubles[0] = cellDouble(sheet, r, c);

            return doubles;
        }
    }

    private Object[] refErrorResult(boolean flag) {
        if (!flag) {
            String[] strings = new String[1];
            strings[0] = "#REF!";

            return strings;
        } else {
            Double[] doubles = new Double[1];
            doubles[0] = new Double(1);

            return doubles;
        }
    }

    /**
     * Evaluate Area to values(s)
     * @param alongRows
     * @param area
     * @param flag
     * @return java.lang.Object[]
     */
    private Object[] evaluateArea(final boolean alongRows, final AreaReference area, final boolean flag) {
        if (spansMultiple(area)) {
            return null;
        }

        if (isBounded(area)) {
            CVSheet sheet;
            try {
                sheet = ArrayEvaluator.resolveSheet(context, area.getColumn(), area);

                if (sheet == null)
                    return null;
            } catch (FunctionException ex) {
                return null;
            }

            int minRow, maxRow, minCol, maxCol;
            minCol = firstBound(area);
            maxCol = secondBound(area);
            minRow = thirdBound(area);
            maxRow = fourthBound(area);

            // Determine whether area is in row or column direction
            if (minRow == maxRow) {
                return evaluateSpanValues(minCol, maxCol, minRow, area, sheet, ALONG_COLUMNS, NUMERIC, flag);
            } else if (!flag) {
                if (minCol == maxCol) {
                    return evaluateSpanValues(minRow, maxRow, minCol, area, sheet, ALONG_ROWS, NUMERIC, flag);
                }

                return evaluateSpan(area, minCol, maxCol, minRow, maxRow, alongRows);
            } else {
                return evaluateSpanValues(minRow, maxRow, minCol, area, sheet, ALONG_ROWS, NUMERIC, flag);
            }
        }

        // out of bounds area
        return refErrorResult(flag);
    }

    /**
     * Picks one index with findRowMismatch or findEmptyRow and reads a single line of text through
     * it. An unbounded area gets the "1", " ", ... placeholder.
     */
    private String[] evaluateSpan(final AreaReference area, final int minCol, final int maxCol, final int minRow,
            final int maxRow, final boolean alongRows) {
        if (alongRows) {
            if (isBounded(area)) {
                CVSheet sheet = context.getSheet(area.getStart());
                int row = findRowMismatch(minCol, maxCol, minRow, maxRow, sheet);
                return stringsInRange(minRow, maxRow, row, sheet, alongRows);
            }
            return filledStrings(minRow, maxRow, ALONG_ROWS);
        } else {
            if (isBounded(area)) {
                CVSheet sheet = context.getSheet(area.getStart());
                int row = findEmptyRow(minCol, maxCol, minRow, maxRow, sheet);
                return stringsInRange(minCol, maxCol, row, sheet, alongRows);
            }
            return filledStrings(minCol, maxCol, ALONG_ROWS);
        }
    }

    /**
     * Evaluate a range of cells where either starting and ending rows or columns are
     * equal.
     * @param area The AreaReference to evaluate.
     * @param flag
     * @return Object[] containing the evaluation result.
     */
    private Object[] evaluateNarrowRange(AreaReference area, boolean flag) {
        if (spansMultiple(area)) {
            return null;
        }

        int minCol, maxCol, minRow, maxRow;
        minCol = firstBound(area);
        maxCol = secondBound(area);
        minRow = thirdBound(area);
        maxRow = fourthBound(area);

        // Determine whether area is in row or column direction
        if (minRow == maxRow) {
            if (!flag) {
                return filledStrings(minCol, maxCol, ALONG_ROWS);
            }

            return filledDoubles(minCol, maxCol);
        }

        if (minCol == maxCol) {
            if (!flag) {
                return filledStrings(minRow, maxRow, ALONG_ROWS);
            }

            return filledDoubles(minRow, maxRow);
        }

        return oneResult(flag);
    }

    private Object[] errorOrOneResult(boolean flag) {
        if (!flag) {
            String[] ones = new String[1];
            ones[0] = "#REF!";

            return ones;
        }

        Double[] one = new Double[1];
        one[0] = new Double(1);

        return one;
    }

    /**
     * Unlike errorOrOneResult, the text form here is "1" rather than "#REF!".
     */
    private Object[] oneResult(boolean flag) {
        if (!flag) {
            String[] ones = new String[1];
            ones[0] = "1";

            return ones;
        }

        Double[] one = new Double[1];
        one[0] = new Double(1);

        return one;
    }

    /**
     * Retrieve String representation of values down a column in a range of rows.
     * @param minRow
     * @param maxRow
     * @param col
     * @param sheet
     * @param alongRows
     * @return
     */
    private String[] stringsInRange(final int minRow, final int maxRow, final int col, final CVSheet sheet,
            final boolean alongRows) {
        // With ALONG_ROWS, rows hidden by outline are skipped. Otherwise, indexes where
        // isCellAttrEAt holds are skipped. So the result can be shorter than the range, and a null
        // sheet gives an empty array.
        List values = new ArrayList(maxRow - minRow + 1);

        if (sheet != null) {
            for (int i = minRow; i <= maxRow; i++) {
                if (alongRows) {
                    if (!sheet.isRowOutlineHidden(i)) {
                        values.add(sheet.getCellText(col, i));
                    }
                } else if (!alongRows) {
                    if (!sheet.isCellAttrEAt(i)) {
                        values.add(sheet.getCellText(i, col));
                    }
                }
            }
        }

        String[] strings = new String[values.size()];
        values.toArray(strings);

        return strings;
    }

    /**
     * Retrieve double representation of values down a column in a range of rows.
     * @param minRow
     * @param maxRow
     * @param col
     * @param sheet
     * @param alongRows
     * @return java.lang.Double[]
     */
    private Double[] doublesInRange(int minRow, int maxRow, int col, CVSheet sheet, boolean alongRows) {
        // The sheet must be non-null. evaluateArea only gets here after resolving a non-null
        // sheet.
        List values = new ArrayList(maxRow - minRow + 1);

        for (int i = minRow; i <= maxRow; i++) {
            if (alongRows) {
                if (!sheet.isRowOutlineHidden(i)) {
                    values.add(cellDouble(sheet, col, i));
                }
            } else if (!alongRows) {
                if (!sheet.isCellAttrEAt(i)) {
                    values.add(cellDouble(sheet, i, col));
                }
            }
        }
        Double[] doubles = new Double[values.size()];
        values.toArray(doubles);

        return doubles;
    }

    /**
     * Builds a placeholder array of |maxRow - minRow| + 1 entries whose first entry is "1" (or
     * "1.0") and the rest " " (or "0.0"). For example, 2..4 with one set gives ["1", " ", " "]. If
     * minRow > maxRow the loop does not run, so entries after the first stay null.
     */
    private String[] filledStrings(int minRow, int maxRow, boolean one) {
        String[] strings = new String[Math.abs(maxRow - minRow) + 1];
        int k = 0;
        for (int i = minRow; i <= maxRow; i++) {
            if (one)
                strings[k] = " ";
            else if (!one)
                strings[k] = String.valueOf(0.0);

            k++;
        }

        if (one)
            strings[0] = "1";
        else if (!one) {
            strings[0] = String.valueOf(1.0);
        }
        return strings;
    }

    /**
     * Gives 1.0 followed by zeros, e.g. 2..4 gives [1.0, 0.0, 0.0].
     */
    private Double[] filledDoubles(int minRow, int maxRow) {
        Double[] doubles = new Double[Math.abs(maxRow - minRow) + 1];
        int k = 0;
        for (int i = minRow; i <= maxRow; i++) {
            doubles[k++] = new Double(0.0);
        }
        doubles[0] = new Double(1);

        return doubles;
    }

    /**
     * Evaluate 'range' either as string or double.
     * @param startIndex
     * @param endIndex
     * @param offset
     * @param area
     * @param sheet
     * @param alongRows
     * @param one
     * @param flag
     * @return java.lang.Object[]
     */
    private Object[] evaluateSpanValues(int startIndex, int endIndex, int offset, AreaReference area, CVSheet sheet,
            boolean alongRows, boolean one, boolean flag) {
        if (isBounded(area)) {
            if (!flag) {
                return stringsInRange(startIndex, endIndex, offset, sheet, alongRows);
            }

            return doublesInRange(startIndex, endIndex, offset, sheet, alongRows);
        }

        if (!flag) {
            return filledStrings(startIndex, endIndex, one);
        }

        return filledDoubles(startIndex, endIndex);
    }

    /**
     * An error cell gives null, which then appears as a null element in the returned Double[]. A
     * number gives its value, a boolean gives 1.0 or 0.0, and anything else, including text and
     * empty cells, gives 0.0.
     */
    private Double cellDouble(CVSheet sheet, int r, int c) {
        if (sheet.isErrorAt(r, c)) {
            return null;
        } else if (sheet.isNumericAt(r, c)) {
            return new Double(sheet.getNumberAt(r, c));
        } else if (sheet.isBooleanAt(r, c)) {
            return new Double((sheet.isTrueAt(r, c) ? 1.0 : 0.0));
        }

        return new Double(0.0);
    }

    /**
     * Returns the first row in which some cell is neither empty nor blank. It falls back to minRow
     * when none is found or the sheet is null.
     */
    private int findEmptyRow(int minCol, int maxCol, int minRow, int maxRow, CVSheet sheet) {
        for (int row = minRow; sheet != null && row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (!sheet.isEmptyCell(col, row) && !sheet.isBlankAt(col, row)) {
                    return row;
                }
            }
        }

        return minRow;
    }

    /**
     * Scans minCol..maxCol and returns the first index with any non-empty cell across
     * minRow..maxRow, falling back to minCol.
     */
    private int findRowMismatch(int minCol, int maxCol, int minRow, int maxRow, CVSheet sheet) {
        for (int row = minCol; sheet != null && row <= maxCol; row++) {
            for (int r = minRow; r <= maxRow; r++) {
                if (!sheet.isEmptyCell(row, r)) {
                    return row;
                }
            }
        }

        return minCol;
    }

    /**
     * Masks off only the sign bit, so -1 becomes Integer.MAX_VALUE, while 5 stays 5.
     */
    private static final int clearSignBit(final int i) {
        return (Integer.MAX_VALUE & i);
    }

    /**
     * Keeps the low seven bits, e.g. (byte) 0x85 becomes 0x05.
     */
    protected static final byte clearHighBit(final byte b) {
        return (byte) (0x7f & b);
    }

    /**
     * Keeps the low 15 bits, e.g. 0x18001 becomes 0x0001.
     */
    protected static final int lowBits15(final int i) {
        return (0x7fff & i);
    }

    /**
     * Follows the workbook id generator's Java-locale-only setting.
     */
    protected boolean isEnabled() {
        return context.getIdGenerator().isJavaLocaleOnly();
    }

    private static final int firstBound(final AreaReference reference) {
        return clearSignBit(reference.getFirstRow());
    }

    private static final int secondBound(final AreaReference reference) {
        return clearSignBit(reference.getLastRow());
    }

    private static final int thirdBound(final AreaReference reference) {
        return clearSignBit(reference.getFirstColumn());
    }

    private static final int fourthBound(final AreaReference reference) {
        return clearSignBit(reference.getLastColumn());
    }

    /**
     * A start or end of -1 marks an unresolved sheet. Callers then return placeholder values
     * instead of reading cells.
     */
    private boolean isBounded(AreaReference area) {
        return area.getStart() != -1 && area.getEnd() != -1;
    }

    /**
     * A reference whose start and end differ covers more than one sheet, and every evaluator
     * returns null for it.
     */
    private boolean spansMultiple(AreaReference area) {
        return (area.getStart() != area.getEnd());
    }

    private boolean isInvalidInput(final byte[] tokens) {
        return this.context == null || tokens == null;
    }

    /**
     * Returns true as soon as any range's iterator yields a cell. A single iterator is created
     * once and re-initialised for each later range. The sheet must be non-null.
     */
    private boolean isRegionBlocked(final Region region, final CVSheet sheet) {
        CellIterator2 iterator = null;
        int len = region.getSize();
        for (int i = 0; i < len; i++) {
            CellRange range = region.getRange(i);
            byte type = 8;

            if (iterator == null) {
                iterator = sheet
                        .newRange(type, range.getFirstRow(), range.getFirstColumn(), range.getLastRow(),
                                range.getLastColumn());
            } else {
                sheet.initRange(iterator, type, range.getFirstRow(), range.getFirstColumn(),
                                range.getLastRow(), range.getLastColumn());
            }

            if (iterator.advance()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Blocking is tested only for CHECKED calls. evaluateStrings and the one-argument
     * evaluateDoubles never block.
     */
    private boolean checkRegion(final Region region, final boolean block) {
        if (block) {
            if (region == null) {
                return true;
            }

            final CVSheet sheet = context.getSheet(region.findIndexIn(context));
            return this.isRegionBlocked(region, sheet);
        } else {
            return false;
        }
    }
}
