package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.base.format.FormatParseResult;
import com.tf.cvcalc.base.util.NumberParser;
import com.tf.cvcalc.doc.CellRow;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.IndexedRect;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.ConstantValue;
import com.tf.cvcalc.doc.IntValue;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.base.func.FunctionErrors;
import com.tf.cvcalc.base.util.StringUtil;

import java.util.Locale;

/**
 * Helpers for converting formula arguments (cell references, areas, matrices
 * and literal values) into numbers, strings, booleans and arrays used during
 * function evaluation.
 */
public class ArgumentConverter {
    /**
     * A single parser instance serves every call to parseNumber. parseNumber relies on getDouble
     * returning the result of the parse call made just before it on this same instance.
     */
    private static NumberParser numberParser = new NumberParser();

    /**
     * Converts a value to a number, wrapping it as a Double.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values return the error fallback
     * @param errorFallback fallback value when errors are skipped
     * @param refContext the reference context cell range for coordinate resolution
     * @return the converted number as a Double, or the error fallback
     * @throws FunctionException if conversion fails
     */
    public static final Object wrapAsNumber(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, Object errorFallback, CellRange refContext) throws FunctionException {
        try {
            if ((value instanceof MissingArgument) && skipErrors) {
                if (errorFallback == FunctionErrors.VALUE_ERROR)
                    throw FunctionErrors.VALUE_ERROR;
                return errorFallback;
            }

            return new Double(toDouble(wb, si, callerRow, callerCol, value, skipErrors, refContext));
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a number, wrapping it as a Double; references are resolved with
     * {@link #toDoubleChecked}.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values return the error fallback
     * @param errorFallback fallback value when errors are skipped
     * @param refContext the reference context cell range for coordinate resolution
     * @return the converted number as a Double, or the error fallback
     * @throws FunctionException if conversion fails
     */
    public static final Object wrapAsNumberLenient(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, Object errorFallback, CellRange refContext) throws FunctionException {
        try {
            if ((value instanceof MissingArgument) && skipErrors) {
                if (errorFallback == FunctionErrors.VALUE_ERROR)
                    throw FunctionErrors.VALUE_ERROR;
                return errorFallback;
            }

            return new Double(toDoubleChecked(wb, si, callerRow, callerCol, value, skipErrors, refContext));
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a number, wrapping it as a Double; booleans are rejected.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values return the error fallback
     * @param errorFallback fallback value when errors are skipped
     * @param refContext the reference context cell range for coordinate resolution
     * @return the converted number as a Double, or the error fallback
     * @throws FunctionException if conversion fails
     */
    public static final Object wrapAsNumberStrict(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, Object errorFallback, CellRange refContext) throws FunctionException {
        try {
            if ((value instanceof MissingArgument) && skipErrors) {
                if (errorFallback == FunctionErrors.VALUE_ERROR)
                    throw FunctionErrors.VALUE_ERROR;
                return errorFallback;
            }

            return new Double(toDoubleStrict(wb, si, callerRow, callerCol, value, skipErrors, refContext));
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Evaluates an operand as a number.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param operand the operand value to evaluate
     * @param errorFallback fallback value when errors are skipped
     * @param refContext the reference context cell range for coordinate resolution
     * @return the operand as a Double, or the operand itself if it is a missing argument
     * @throws FunctionException if conversion fails
     */
    public static final Object evaluateOperand(Workbook wb, int si, int callerRow, int callerCol, Object operand, Object errorFallback, CellRange refContext) throws FunctionException {
        try {
            // Returning the missing operand itself leaves the decision to the caller. wrapAsNumber
            // therefore never sees a MissingArgument from here, and skipErrors true only affects
            // how references are read.
            if (operand instanceof MissingArgument)
                return operand;

            return wrapAsNumber(wb, si, callerRow, callerCol, operand, true, errorFallback, refContext);
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts an object to a double value.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values return 0 instead of throwing
     * @param refContext the reference context cell range for coordinate resolution
     * @return the value as a double
     * @throws FunctionException if the value cannot be converted to a number
     */
    public static final double toDouble(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, CellRange refContext) throws FunctionException {
        try {
            // Arrays contribute only their top-left element, so there must be at least one row and
            // one column. Strings and booleans there are refused, because toNumber runs with
            // skipErrors true.
            if (value instanceof Object[][])
                return toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), true, ((Object[][]) value)[0][0]);
            if (value instanceof double[][])
                return ((double[][]) value)[0][0];

            double d;
            if (value instanceof CellRange)
                d = resolveDoubleRange(wb, si, callerRow, callerCol, (CellRange) value, skipErrors, refContext, false, true);
            else {
                // Outside references, skipErrors only governs missing arguments: they read as 0
                // with it and give NA_ERROR without it.
                if (value instanceof MissingArgument) {
                    if (skipErrors)
                        return 0.0D;

                    throw FunctionErrors.NA_ERROR;
                }
                // Scalar strings are parsed and booleans become 1 or 0, because toNumber runs with
                // skipErrors false here.
                d = toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), false, value);
            }
            return d;
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a raw value to a double.
     * <ul>
     *   <li>Object[][] values return the converted top-left element</li>
     *   <li>double[][] values return the top-left element</li>
     *   <li>CellRange references resolve to a single cell, using refContext for the offset when given</li>
     *   <li>missing arguments return zero when skipErrors is true, otherwise throw</li>
     * </ul>
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values return 0 instead of throwing
     * @param refContext the reference context cell range for coordinate resolution
     * @return the value as a double
     * @throws FunctionException if the value cannot be converted to a number
     */
    public static final double toDoubleChecked(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, CellRange refContext) throws FunctionException {
        try {
            if (value instanceof Object[][])
                return toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), true, ((Object[][]) value)[0][0]);
            if (value instanceof double[][])
                return ((double[][]) value)[0][0];

            double d;
            if (value instanceof CellRange)
                d = resolveDoubleCell(wb, si, callerRow, callerCol, (CellRange) value, skipErrors, refContext);
            else {
                if (value instanceof MissingArgument) {
                    if (skipErrors)
                        return 0.0D;

                    throw FunctionErrors.NA_ERROR;
                }
                d = toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), false, value);
            }
            return d;
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a raw cell/array value to a double; boolean values are rejected.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values return 0 instead of throwing
     * @param refContext the reference context cell range
     * @return the converted double value
     * @throws FunctionException if conversion fails
     */
    public static final double toDoubleStrict(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, CellRange refContext) throws FunctionException {
        try {
            if (value instanceof Object[][])
                return toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), true, ((Object[][]) value)[0][0]);
            if (value instanceof double[][])
                return ((double[][]) value)[0][0];

            double d;
            if (value instanceof CellRange)
                d = resolveDoubleRange(wb, si, callerRow, callerCol, (CellRange) value, skipErrors, refContext, false, true);
            else {
                if (value instanceof MissingArgument) {
                    if (skipErrors)
                        return 0.0D;

                    throw FunctionErrors.NA_ERROR;
                }

                // Only literal Boolean arguments are refused. A boolean cell reached through a
                // reference still reads as 1 or 0 through resolveDoubleRange.
                if (value instanceof Boolean)
                    throw FunctionErrors.VALUE_ERROR;

                d = toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), false, value);
            }
            return d;
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Resolves a reference to a single cell (by intersection with the caller or by offset
     * from refContext) and reads it with {@link #getCellNumberFull}.
     */
    private static double resolveDoubleRange(Workbook wb, int si, int callerRow, int callerCol, CellRange ref, boolean skipErrors, CellRange refContext, boolean allowColRow, boolean checkBoolMisc) throws FunctionException {
        CellRange cr = ref;
        int refSheetIdx = si;
        CVSheet externalSheet = null;

        // A getColumn value other than -1 selects an ExternBookRef in the sheet list. The cell is
        // then read from the sheet that the ExportRange at the entry's book index returns for its
        // first tab. This path does not compare getStart with getEnd.
        if (ref instanceof AreaReference) {
            AreaReference ar = (AreaReference) ref;
            short nameIdx = ar.getColumn();
            if (nameIdx != -1) {
                ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(nameIdx);
                externalSheet = ((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb);
            } else {
                // A local area must name exactly one sheet. An area spanning several sheets is
                // refused here, not read from its first sheet.
                if (ar.getStart() != ar.getEnd())
                    throw FunctionErrors.MULTI_SHEET_ERROR;

                refSheetIdx = ar.getStart();
            }
        }

        int resRow, resCol;

        // Without a reference context the range is collapsed to one cell by implicit intersection
        // with the calling cell. The single-cell test comes first, so a 1x1 range is read whatever
        // the caller's position. Example: for a range on row 0 spanning columns 1 to 4 and a
        // caller in column 3, cell (0, 3) is read. A caller in column 6 gets VALUE_ERROR, as does
        // any range that is neither one row nor one column.
        if (refContext == null) {
            if (cr.isSingleCell()) {
                resRow = cr.getFirstRow();
                resCol = cr.getFirstColumn();
            } else if (cr.containsColumn(callerCol) && cr.isSingleRow()) {
                resRow = cr.getFirstRow();
                resCol = callerCol;
            } else if (cr.containsRow(callerRow) && cr.isSingleColumn()) {
                resRow = callerRow;
                resCol = cr.getFirstColumn();
            } else
                throw FunctionErrors.VALUE_ERROR;
        } else {
            // With a reference context, the caller's offset from the context's top-left is applied
            // to the reference's top-left. Example: context first row 0, caller row 4 and
            // reference first row 10 give row 14. If row 14 lies outside the reference, NA_ERROR
            // is thrown instead of VALUE_ERROR.
            int dr = callerRow - refContext.getFirstRow();
            int dc = callerCol - refContext.getFirstColumn();
            resRow = ref.getFirstRow() + dr;
            resCol = ref.getFirstColumn() + dc;

            if (!ref.coversCell(resRow, resCol))
                throw FunctionErrors.NA_ERROR;
        }

        if (externalSheet == null)
            return getCellNumberFull(wb.getSheet(refSheetIdx), resRow, resCol, true, false, allowColRow, checkBoolMisc);
        return getCellNumberFull(externalSheet, resRow, resCol, true, false, allowColRow, checkBoolMisc);
    }

    /**
     * Resolves a reference to a single cell and reads it with {@link #getCellNumberChecked}.
     */
    private static double resolveDoubleCell(Workbook wb, int si, int callerRow, int callerCol, CellRange ref, boolean skipErrors, CellRange refContext) throws FunctionException {
        CellRange cr = ref;
        int refSheetIdx = si;
        CVSheet externalSheet = null;

        if (ref instanceof AreaReference) {
            AreaReference ar = (AreaReference) ref;
            short nameIdx = ar.getColumn();
            if (nameIdx != -1) {
                ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(nameIdx);
                externalSheet = ((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb);
            } else {
                if (ar.getStart() != ar.getEnd())
                    throw FunctionErrors.MULTI_SHEET_ERROR;

                refSheetIdx = ar.getStart();
            }
        }

        int resRow, resCol;

        // The same implicit intersection as resolveDoubleRange: a 1x1 range first, then a single
        // row containing the caller's column, then a single column containing the caller's row.
        if (refContext == null) {
            if (cr.isSingleCell()) {
                resRow = cr.getFirstRow();
                resCol = cr.getFirstColumn();
            } else if (cr.containsColumn(callerCol) && cr.isSingleRow()) {
                resRow = cr.getFirstRow();
                resCol = callerCol;
            } else if (cr.containsRow(callerRow) && cr.isSingleColumn()) {
                resRow = callerRow;
                resCol = cr.getFirstColumn();
            } else {
                throw FunctionErrors.VALUE_ERROR;
            }
        } else {
            // The offset arithmetic matches resolveDoubleRange. Only the final cell read differs.
            int scanSheet = callerRow - refContext.getFirstRow();
            int srcCol = callerCol - refContext.getFirstColumn();
            resRow = ref.getFirstRow() + scanSheet;
            resCol = ref.getFirstColumn() + srcCol;
            if (!ref.coversCell(resRow, resCol)) {
                throw FunctionErrors.NA_ERROR;
            }
        }

        // Local cells go through getCellNumberAtSimple and external ones through
        // getCellNumberChecked, and both end in the same strict read. Empty and boolean cells give
        // NA_ERROR, and text gives VALUE_ERROR.
        if (externalSheet == null)
            return getCellNumberAtSimple(wb, refSheetIdx, resRow, resCol);
        return getCellNumberChecked(externalSheet, resRow, resCol);
    }

    /**
     * Converts an object to a CellRange reference; area references must lie on a single sheet.
     *
     * @param value the raw value to convert
     * @param skipErrors if true, array values return the error fallback
     * @param errorFallback fallback value when errors are skipped
     * @return the CellRange reference
     * @throws FunctionException if the conversion fails
     */
    public static final CellRange asReference(Object value, boolean skipErrors, Object errorFallback) throws FunctionException {
        // AreaReference is tested before CellRange. An area spanning several sheets is not
        // returned and falls through to VALUE_ERROR, not MULTI_SHEET_ERROR.
        if (value instanceof AreaReference) {
            AreaReference ar = (AreaReference) value;
            if (ar.getStart() == ar.getEnd())
                return (CellRange) value;
        } else if (value instanceof CellRange)
            return (CellRange) value;
        else if (value instanceof ErrorValue)
            throw new FunctionException(((ErrorValue) value).getCode());
        else if ((value instanceof MissingArgument) && skipErrors) {
            // With skipErrors, the fallback is returned cast to CellRange, so it must be a
            // CellRange, null or the VALUE_ERROR instance. Without skipErrors, a missing argument
            // gives VALUE_ERROR.
            if (errorFallback == FunctionErrors.VALUE_ERROR)
                throw FunctionErrors.VALUE_ERROR;
            return (CellRange) errorFallback;
        }

        throw FunctionErrors.VALUE_ERROR;
    }

    /**
     * Collects numbers from a matrix of raw values; strings that fail to parse count as 0.
     *
     * @param wb the Workbook context
     * @param results the DoubleList to populate
     * @param matrix the source matrix
     * @param si flag passed to the number parser
     * @param allowColRow if true, strings are not parsed
     * @param booleanMode if true together with allowColRow, strings count as 0
     * @throws FunctionException if an error value is encountered
     */
    public static final void collectNumbers(Workbook wb, DoubleList results, Object[][] matrix, boolean si, boolean allowColRow, boolean booleanMode) throws FunctionException {
        // Assumes a rectangular, non-empty matrix. Every row is read to the width of row 0.
        int colCount = matrix[0].length;
        int rowCount = matrix.length;

        for (int rr = 0; rr < rowCount; ++rr) {
            for (int cc = 0; cc < colCount; ++cc) {
                // Booleans, null and other types add nothing. Only numbers and strings can
                // contribute.
                if (matrix[rr][cc] instanceof Number)
                    results.add(((Number) matrix[rr][cc]).doubleValue());
                else if (matrix[rr][cc] instanceof ErrorValue) {
                    throw new FunctionException(((ErrorValue) matrix[rr][cc]).getCode());
                } else if (matrix[rr][cc] instanceof String) {
                    // With allowColRow, a string adds 0 when booleanMode is set and nothing
                    // otherwise. Without it, the string is parsed and a failed parse adds 0.
                    // Example: {"abc", "2", 5} with allowColRow false adds 0, 2 and 5.
                    if (allowColRow) {
                        if (booleanMode)
                            results.add(0.0D);
                    } else {
                        try {
                            results.add(parseNumber(wb, si, (String) matrix[rr][cc]));
                        } catch (Exception e) {
                            results.add(0.0D);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects numbers from a matrix of raw values; strings that fail to parse throw.
     *
     * @param wb the Workbook context
     * @param results the DoubleList to populate
     * @param matrix the source matrix
     * @param si flag passed to the number parser
     * @param allowColRow if true, strings are not parsed
     * @param booleanMode if true together with allowColRow, strings count as 0
     * @throws FunctionException if an error value or an unparsable string is encountered
     */
    public static final void collectNumbersSkipErrors(Workbook wb, DoubleList results, Object[][] matrix, boolean si, boolean allowColRow, boolean booleanMode) throws FunctionException {
        int colCount = matrix[0].length;
        int rowCount = matrix.length;

        for (int rr = 0; rr < rowCount; ++rr) {
            for (int cc = 0; cc < colCount; ++cc) {
                if (matrix[rr][cc] instanceof Number)
                    results.add(((Number) matrix[rr][cc]).doubleValue());
                else if (matrix[rr][cc] instanceof ErrorValue)
                    throw new FunctionException(((ErrorValue) matrix[rr][cc]).getCode());
                else if (matrix[rr][cc] instanceof String) {
                    // As in collectNumbers, except that a string that fails to parse throws
                    // VALUE_ERROR instead of adding 0.
                    if (allowColRow) {
                        if (booleanMode)
                            results.add(0.0D);
                    } else
                        results.add(parseNumber(wb, si, (String) matrix[rr][cc]));
                }
            }
        }
    }

    /**
     * Appends all values of a double matrix to the list.
     *
     * @param results the DoubleList to populate
     * @param matrix the source matrix
     * @throws FunctionException declared for callers
     */
    public static final void appendMatrix(DoubleList results, double[][] matrix) throws FunctionException {
        // Assumes a rectangular, non-empty matrix. The width comes from row 0.
        int colCount = matrix[0].length;
        int rowCount = matrix.length;

        for (int rr = 0; rr < rowCount; ++rr)
            for (int cc = 0; cc < colCount; ++cc) {
                results.add(matrix[rr][cc]);
            }
    }

    /**
     * Appends an object matrix to the DoubleList; non-numeric values become NaN.
     *
     * @param results the DoubleList to populate
     * @param matrix the source object matrix
     * @throws FunctionException if an error value is encountered
     */
    public static final void appendObjectMatrix(DoubleList results, Object[][] matrix) throws FunctionException {
        int colCount = matrix[0].length;
        int rowCount = matrix.length;

        for (int rr = 0; rr < rowCount; ++rr) {
            for (int cc = 0; cc < colCount; ++cc) {
                // Every cell yields exactly one entry, NaN for strings, booleans and null, so the
                // list keeps the matrix's cell count and order.
                if (matrix[rr][cc] instanceof Number)
                    results.add(((Number) matrix[rr][cc]).doubleValue());
                else if (matrix[rr][cc] instanceof ErrorValue)
                    throw new FunctionException(((ErrorValue) matrix[rr][cc]).getCode());
                else
                    results.add(Double.NaN);
            }
        }
    }

    /**
     * Converts an Object[][] matrix to a double[][] matrix.
     *
     * @param wb the Workbook context
     * @param objects the source object matrix
     * @param si flag passed to the number parser
     * @return the converted 2D double array
     * @throws FunctionException if a non-convertible value is encountered
     */
    public static double[][] toDoubleMatrix(Workbook wb, Object[][] objects, boolean si) throws FunctionException {
        int rows = objects.length;
        int cols = objects[0].length;
        double[][] result = new double[rows][cols];

        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                try {
                    // toNumber runs with skipErrors true, so any string or boolean in the array
                    // fails the whole conversion with VALUE_ERROR.
                    result[r][c] = toNumber(wb, si, true, objects[r][c]);
                } catch (FunctionException e) {
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * Converts every element of a matrix with {@link #toValueOrError}.
     *
     * @param objects the source matrix
     * @return a new Object[][] matrix with the converted values
     */
    public static Object[][] toPlainValues(Object[][] objects) {
        int rows = objects.length;
        int cols = objects[0].length;
        Object[][] result = new Object[rows][cols];

        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                // toValueOrError never throws, so text and booleans become error values in place
                // instead of failing the call.
                result[r][c] = toValueOrError(objects[r][c]);
            }
        }

        return result;
    }

    /**
     * Converts an Object[][] matrix to a double[][] matrix using toNumberStrict.
     *
     * @param objects the source object matrix
     * @param si unused flag
     * @return the converted 2D double array
     * @throws FunctionException if a non-convertible value is encountered
     */
    public static double[][] toDoubleMatrixStrict(Object[][] objects, boolean si) throws FunctionException {
        int rows = objects.length;
        int cols = objects[0].length;
        double[][] result = new double[rows][cols];

        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                try {
                    result[r][c] = toNumberStrict(objects[r][c]);
                } catch (FunctionException e) {
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * Appends string values from an Object[][] matrix to a StringList.
     *
     * @param results the StringList to populate
     * @param matrix the source object matrix
     */
    public static final void appendStrings(StringList results, Object[][] matrix) {
        int colCount = matrix[0].length;
        int rowCount = matrix.length;

        for (int rr = 0; rr < rowCount; ++rr)
            for (int cc = 0; cc < colCount; ++cc) {
                // Only String elements are copied. Error values are skipped here rather than
                // thrown, unlike in collectNumbers.
                if (matrix[rr][cc] instanceof String)
                    results.add((String) matrix[rr][cc]);
            }
    }

    /**
     * Appends boolean values from an Object[][] matrix to a BitBuffer.
     *
     * @param results the BitBuffer to populate
     * @param matrix the source object matrix
     */
    public static final void appendBooleans(BitBuffer results, Object[][] matrix) {
        int colCount = matrix[0].length;
        int rowCount = matrix.length;

        for (int rr = 0; rr < rowCount; ++rr)
            for (int cc = 0; cc < colCount; ++cc) {
                // Only Boolean elements are appended. Numbers are not converted, and error values
                // are skipped.
                if (matrix[rr][cc] instanceof Boolean)
                    results.appendBit(((Boolean) matrix[rr][cc]).booleanValue());
            }
    }

    /**
     * Converts a value to a double array; unconvertible values become NaN.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback Double sentinel when errors are skipped
     * @return the converted double array
     * @throws FunctionException if the value cannot be converted
     */
    public static final double[] toDoubleArray(Workbook wb, int si, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            DoubleList result = new DoubleList();

            // AreaReference is tested before CellRange, because an area would also take the
            // CellRange branch and be read from sheet si alone.
            if (value instanceof AreaReference) {
                appendAreaCellsWithErrors(result, wb, (AreaReference) value, true, false);
            } else if (value instanceof CellRange) {
                appendSheetCellsWithErrors(result, wb, si, (CellRange) value, true, false);
            } else if (value instanceof Object[][]) {
                appendObjectMatrix(result, (Object[][]) value);
            } else if (value instanceof ErrorValue) {
                // A scalar error value gives VALUE_ERROR here, not its own code as in toNumber.
                throw FunctionErrors.VALUE_ERROR;
            } else {
                if (value instanceof MissingArgument) {
                    if (!skipErrors)
                        throw FunctionErrors.VALUE_ERROR;

                    if (sentinel == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;

                    result.add(((Double) sentinel).doubleValue());
                } else {
                    try {
                        // toNumber with skipErrors true refuses strings and booleans, which then
                        // become a single NaN entry instead of failing.
                        result.add(toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), true, value));
                    } catch (FunctionException fe) {
                        result.add(Double.NaN);
                    }
                }
            }

            return result.toArray();
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a double array; cells that cannot be converted are skipped.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback Double sentinel when errors are skipped
     * @return the converted double array
     * @throws FunctionException if the value cannot be converted
     */
    public static final double[] toDoubleArrayLenient(Workbook wb, int si, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            DoubleList result = new DoubleList();

            // Range reads skip unconvertible cells, so the result may be shorter than the range.
            if (value instanceof AreaReference) {
                appendAreaCells(result, wb, (AreaReference) value, true);
            } else if (value instanceof CellRange) {
                appendSheetCells(result, wb, si, (CellRange) value, true);
            } else if (value instanceof Object[][]) {
                // Array strings are parsed, and a failed parse counts as 0; booleans add nothing.
                // Example: {"abc", 2} gives [0, 2].
                collectNumbers(wb, result, (Object[][]) value, wb.getIdGenerator().isJavaLocaleOnly(), false, true);
            } else if (value instanceof ErrorValue) {
                throw FunctionErrors.VALUE_ERROR;
            } else {
                if (value instanceof MissingArgument) {
                    if (!skipErrors)
                        throw FunctionErrors.NA_ERROR;

                    if (sentinel == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;

                    result.add(((Double) sentinel).doubleValue());
                } else {
                    try {
                        // Scalar strings and booleans are converted, because skipErrors is false.
                        // A string that fails to parse gives VALUE_ERROR.
                        result.add(toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), false, value));
                    } catch (FunctionException fe) {
                        throw FunctionErrors.VALUE_ERROR;
                    }
                }
            }

            return result.toArray();
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a double array; any cell that cannot be converted throws.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback Double sentinel when errors are skipped
     * @return the converted double array
     * @throws FunctionException if the value cannot be converted
     */
    public static final double[] toDoubleArrayStrict(Workbook wb, int si, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            DoubleList result = new DoubleList();

            if (value instanceof AreaReference) {
                // Range reads throw on the first unconvertible cell rather than skipping it.
                appendAreaCellsStrict(result, wb, (AreaReference) value, true);
            } else if (value instanceof CellRange) {
                appendSheetCellsStrict(result, wb, si, (CellRange) value, true);
            } else if (value instanceof Object[][]) {
                // Array strings that fail to parse throw instead of counting as 0; booleans still
                // add nothing.
                collectNumbersSkipErrors(wb, result, (Object[][]) value, wb.getIdGenerator().isJavaLocaleOnly(), false, true);
            } else if (value instanceof ErrorValue) {
                throw FunctionErrors.VALUE_ERROR;
            } else {
                if (value instanceof MissingArgument) {
                    if (!skipErrors)
                        throw FunctionErrors.NA_ERROR;

                    if (sentinel == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;

                    result.add(((Double) sentinel).doubleValue());
                } else {
                    try {
                        result.add(toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), false, value));
                    } catch (FunctionException fe) {
                        throw FunctionErrors.VALUE_ERROR;
                    }
                }
            }

            return result.toArray();
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Pairs two values into a double[2][n] array, dropping positions where either side is NaN.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param a the first value
     * @param b the second value
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback Double sentinel when errors are skipped
     * @return the paired 2D double array [2][n]
     * @throws FunctionException if the values cannot be converted or differ in length
     */
    public static final double[][] pairDoubleArrays(Workbook wb, int si, Object a, Object b, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            double[] lhs = toDoubleArray(wb, si, a, skipErrors, sentinel);
            double[] rhs = toDoubleArray(wb, si, b, skipErrors, sentinel);

            if (lhs.length != rhs.length)
                throw FunctionErrors.NA_ERROR;

            double[][] pairs = new double[2][lhs.length];
            int count = 0;

            for (int i = 0; i < lhs.length; ++i) {
                // A pair is kept only when both sides are numbers. Example: [1, NaN, 3] and [4, 5,
                // NaN] give [[1], [4]]. If no pair survives, the result is double[2][0].
                if (!Double.isNaN(lhs[i]) && !Double.isNaN(rhs[i])) {
                    pairs[0][count] = lhs[i];
                    pairs[1][count] = rhs[i];
                    ++count;
                }
            }

            double[][] trimmed = new double[2][count];
            System.arraycopy(pairs[0], 0, trimmed[0], 0, count);
            System.arraycopy(pairs[1], 0, trimmed[1], 0, count);
            return trimmed;
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a double matrix.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback Double sentinel when errors are skipped
     * @return the converted double matrix
     * @throws FunctionException if the value cannot be converted
     */
    public static final double[][] toDoubleMatrixRef(Workbook wb, int si, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            if (value instanceof Object[][]) {
                return toDoubleMatrix(wb, (Object[][]) value, wb.getIdGenerator().isJavaLocaleOnly());
            } else if (value instanceof AreaReference) {
                AreaReference ar = (AreaReference) value;
                short nameIdx = ar.getColumn();
                // For a local area only the sheet at getStart is read; getEnd is not consulted.
                if (nameIdx == -1)
                    return toDoubleBlock(wb.getSheet(ar.getStart()), ar);

                ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(nameIdx);
                return toDoubleBlock(((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb), ar);
            } else if (value instanceof CellRange) {
                // A plain CellRange is read from the caller's sheet si.
                return toDoubleBlock(wb.getSheet(si), (CellRange) value);
            } else if (value instanceof MissingArgument) {
                if (skipErrors) {
                    if (sentinel == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;
                    // The sentinel must be a Double or the VALUE_ERROR instance.
                    return new double[][] { { ((Double) sentinel).doubleValue() } };
                }
                throw new FunctionException((byte) 6);
            } else {
                // Scalars go through toNumber with skipErrors true, so a string or boolean gives
                // VALUE_ERROR. Any other scalar yields a 1x1 matrix.
                return new double[][] { { toNumber(wb, wb.getIdGenerator().isJavaLocaleOnly(), true, value) } };
            }
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to an object matrix.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback value when errors are skipped
     * @return the object matrix
     * @throws FunctionException if the value cannot be converted
     */
    public static final Object[][] toObjectMatrix(Workbook wb, int si, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            if (value instanceof Object[][]) {
                // Array elements are normalised by toValueOrError, so text and booleans become
                // error values rather than failing.
                return toPlainValues((Object[][]) value);
            } else if (value instanceof AreaReference) {
                AreaReference ar = (AreaReference) value;
                short nameIdx = ar.getColumn();
                if (nameIdx == -1)
                    return toValueBlock(wb.getSheet(ar.getStart()), ar);

                ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(nameIdx);
                return toValueBlock(((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb), ar);
            } else if (value instanceof CellRange) {
                return toValueBlock(wb.getSheet(si), (CellRange) value);
            } else if (value instanceof MissingArgument) {
                if (skipErrors) {
                    if (sentinel == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;
                    // The sentinel is wrapped as is, so the 1x1 matrix may hold any object.
                    return new Object[][] { { sentinel } };
                }
                throw new FunctionException((byte) 6);
            } else {
                // A scalar becomes a 1x1 matrix, and text or a boolean turns into an error value.
                return new Object[][] { { toValueOrError(value) } };
            }
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts an array or reference value to a value matrix; other values are rejected.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param value the raw value to convert
     * @return the value matrix
     * @throws FunctionException if the value cannot be converted
     */
    public static final Object[][] toValueMatrix(Workbook wb, int si, Object value) throws FunctionException {
        try {
            if (value instanceof Object[][]) {
                Object[][] m = (Object[][]) value;
                // A matrix with one row and no columns is treated as no data and gives NA_ERROR
                // before any conversion.
                if (m.length == 1 && m[0].length == 0)
                    throw FunctionErrors.NA_ERROR;
                return toPlainValues(m);
            } else if (value instanceof AreaReference) {
                AreaReference ar = (AreaReference) value;
                short colIdx = ar.getColumn();
                if (colIdx == -1)
                    return toValueBlock(wb.getSheet(ar.getStart()), ar);

                ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(colIdx);
                return toValueBlock(((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb), ar);
            } else if (value instanceof CellRange) {
                return toValueBlock(wb.getSheet(si), (CellRange) value);
            } else if (value instanceof ErrorValue) {
                throw new FunctionException(((ErrorValue) value).getCode());
            } else if (value instanceof Double) {
                throw FunctionErrors.NA_ERROR;
            } else {
                throw FunctionErrors.VALUE_ERROR;
            }
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a double matrix, reading referenced cells with {@link #getCellNumberOrZero}.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback Double sentinel when errors are skipped
     * @return the converted double matrix
     * @throws FunctionException if the value cannot be converted
     */
    public static final double[][] toDoubleMatrixFlat(Workbook wb, int si, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            if (value instanceof Object[][]) {
                // Array elements must be numbers, ConstantValue or errors. Text and booleans give
                // VALUE_ERROR.
                return toDoubleMatrixStrict((Object[][]) value, wb.getIdGenerator().isJavaLocaleOnly());
            } else if (value instanceof AreaReference) {
                AreaReference ar = (AreaReference) value;
                short nameIdx = ar.getColumn();
                if (nameIdx == -1)
                    return toDoubleBlockOfSheet(wb, ar.getStart(), ar);

                ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(nameIdx);
                return toDoubleBlockOfExternal(((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb), ar);
            } else if (value instanceof CellRange) {
                return toDoubleBlockOfSheet(wb, si, (CellRange) value);
            } else if (value instanceof MissingArgument) {
                if (skipErrors) {
                    if (sentinel == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;
                    return new double[][] { { ((Double) sentinel).doubleValue() } };
                }
                throw new FunctionException((byte) 6);
            } else {
                // toNumberStrict refuses scalar strings and booleans, unlike the cell reads above,
                // which turn them into 0.
                return new double[][] { { toNumberStrict(value) } };
            }
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a boolean.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param allowColRow if true, array values use the fallback value
     * @param refContext fallback Boolean when array values are allowed
     * @return the value as a boolean
     * @throws FunctionException if the value cannot be converted to a boolean
     */
    public static final boolean toBoolean(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean allowColRow, Object refContext) throws FunctionException {
        try {
            if (value instanceof Object[][])
                return toBool(true, ((Object[][]) value)[0][0]);

            if (value instanceof CellRange) {
                CellRange ar = (CellRange) value;
                int refSheetIdx = si;
                CVSheet externalSheet = null;

                if (value instanceof AreaReference) {
                    AreaReference refCell = (AreaReference) value;
                    short nameIdx = refCell.getColumn();
                    if (nameIdx != -1) {
                        ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(nameIdx);
                        externalSheet = ((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb);
                    } else {
                        if (refCell.getStart() != refCell.getEnd())
                            throw FunctionErrors.MULTI_SHEET_ERROR;

                        refSheetIdx = refCell.getStart();
                    }
                }

                int resRow, resCol;

                // Implicit intersection with the caller as in resolveDoubleRange. There is no
                // reference-context offset for booleans.
                if (ar.isSingleCell()) {
                    resRow = ar.getFirstRow();
                    resCol = ar.getFirstColumn();
                } else if (ar.containsColumn(callerCol) && ar.isSingleRow()) {
                    resRow = ar.getFirstRow();
                    resCol = callerCol;
                } else if (ar.containsRow(callerRow) && ar.isSingleColumn()) {
                    resRow = callerRow;
                    resCol = ar.getFirstColumn();
                } else
                    throw FunctionErrors.VALUE_ERROR;

                // intersection true makes an empty cell read as false, and allowRangeToArea true
                // refuses text cells.
                if (externalSheet == null)
                    return getCellBooleanAt(wb, refSheetIdx, resRow, resCol, true, true);

                return getCellBoolean(externalSheet, resRow, resCol, true, true);
            } else if (value instanceof MissingArgument) {
                // Here allowColRow enables the fallback and refContext holds it, so refContext
                // must be a Boolean or the VALUE_ERROR instance. Without allowColRow, a missing
                // argument gives NA_ERROR.
                if (allowColRow) {
                    if (refContext == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;
                    return ((Boolean) refContext).booleanValue();
                }
                throw FunctionErrors.NA_ERROR;
            } else {
                // Scalar strings are accepted when they read "TRUE" or "FALSE" in any letter case.
                // Numbers map non-zero to true.
                return toBool(false, value);
            }
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a Boolean object.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback sentinel when errors are skipped
     * @return the converted Boolean object
     * @throws FunctionException if the value cannot be converted to a boolean
     */
    public static final Boolean toBooleanObject(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            // A missing argument returns the sentinel before toBoolean sees it. With skipErrors,
            // the sentinel must therefore be a Boolean or the VALUE_ERROR instance.
            if ((value instanceof MissingArgument) && skipErrors) {
                if (sentinel == FunctionErrors.VALUE_ERROR)
                    throw FunctionErrors.VALUE_ERROR;
                return (Boolean) sentinel;
            }

            // skipErrors and sentinel fill toBoolean's allowColRow and refContext slots.
            return new Boolean(toBoolean(wb, si, callerRow, callerCol, value, skipErrors, sentinel));
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a Boolean or sentinel fallback.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback sentinel when errors are skipped
     * @return the converted Boolean or sentinel
     * @throws FunctionException if the value cannot be converted to a boolean
     */
    public static final Object toBooleanOrValue(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            // The sentinel comes back unchanged, so a non-Boolean sentinel is returned as is
            // rather than failing a cast.
            if ((value instanceof MissingArgument) && skipErrors) {
                if (sentinel == FunctionErrors.VALUE_ERROR)
                    throw FunctionErrors.VALUE_ERROR;
                return sentinel;
            }

            return toBooleanObject(wb, si, callerRow, callerCol, value, skipErrors, sentinel);
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Converts a value to a String.
     *
     * @param wb the Workbook context
     * @param si the sheet index of the current evaluation context
     * @param callerRow the row of the cell being evaluated
     * @param callerCol the column of the cell being evaluated
     * @param value the raw value to convert
     * @param skipErrors if true, array values use the sentinel fallback
     * @param sentinel fallback sentinel when errors are skipped
     * @return the converted String
     * @throws FunctionException if the value cannot be converted to a string
     */
    public static final String toStringValue(Workbook wb, int si, int callerRow, int callerCol, Object value, boolean skipErrors, Object sentinel) throws FunctionException {
        try {
            // Uses only the top-left element, and numbers and booleans there are converted to
            // text.
            if (value instanceof Object[][])
                return toText(wb, false, ((Object[][]) value)[0][0]);

            if (value instanceof CellRange) {
                CellRange ar = (CellRange) value;
                int refSheetIdx = si;
                CVSheet externalSheet = null;

                if (value instanceof AreaReference) {
                    AreaReference refCell = (AreaReference) value;
                    short nameIdx = refCell.getColumn();
                    if (nameIdx != -1) {
                        ExternBookRef ebr = (ExternBookRef) wb.getSheetList().get(nameIdx);
                        externalSheet = ((ExportRange) wb.getNameTable().get(ebr.getBookIndex())).getSheet(ebr.getFirstTab(), wb);
                    } else {
                        if (refCell.getStart() != refCell.getEnd())
                            throw FunctionErrors.MULTI_SHEET_ERROR;

                        refSheetIdx = refCell.getStart();
                    }
                }

                int resRow, resCol;

                if (ar.isSingleCell()) {
                    resRow = ar.getFirstRow();
                    resCol = ar.getFirstColumn();
                } else if (ar.containsColumn(callerCol) && ar.isSingleRow()) {
                    resRow = ar.getFirstRow();
                    resCol = callerCol;
                } else if (ar.containsRow(callerRow) && ar.isSingleColumn()) {
                    resRow = callerRow;
                    resCol = ar.getFirstColumn();
                } else
                    throw FunctionErrors.VALUE_ERROR;

                // intersection true makes an empty cell read as "". allowRangeToArea false lets
                // number and boolean cells convert to text.
                if (externalSheet == null)
                    return getCellTextAt(wb, refSheetIdx, resRow, resCol, true, false);

                return getCellText(externalSheet, resRow, resCol, true, false);
            } else if (value instanceof MissingArgument) {
                if (skipErrors) {
                    // The sentinel must be a String, null or the VALUE_ERROR instance.
                    if (sentinel == FunctionErrors.VALUE_ERROR)
                        throw FunctionErrors.VALUE_ERROR;

                    return (String) sentinel;
                }
                throw new FunctionException((byte) 6);
            } else {
                return toText(wb, false, value);
            }
        } catch (FunctionException e) {
            throw e;
        }
    }

    /**
     * Counts the number of cells in a value.
     *
     * @param value the value to count
     * @return the number of cells
     */
    public static final int countCells(Object value) {
        // Assumes at least one row. The width is taken from the first row only.
        if (value instanceof Object[][])
            return ((Object[][]) value).length * ((Object[][]) value)[0].length;
        // Example: an area of 2 rows by 3 columns with getLength 4 counts 24 cells.
        if (value instanceof AreaReference)
            return ((AreaReference) value).getRowSpan() * ((AreaReference) value).getColumnSpan() * ((AreaReference) value).getLength();
        if (value instanceof CellRange)
            return ((CellRange) value).getRowSpan() * ((CellRange) value).getColumnSpan();
        // Anything else counts as one cell, including null and MissingArgument.
        return 1;
    }

    /**
     * Counts the cells in a range of argument indices.
     *
     * @param values the array of values
     * @param start the start index
     * @param end the end index (inclusive)
     * @return the total cell count across the range
     */
    public static final int countCellsRange(Object[] values, int start, int end) {
        int count = 0;
        // end is inclusive, and start > end sums nothing and returns 0.
        for (int i = start; i <= end; ++i)
            count += countCells(values[i]);
        return count;
    }

    /**
     * Appends the numeric cells of every range held by the token into a DoubleList.
     *
     * @param results the DoubleList to populate
     * @param wb the Workbook context
     * @param si the sheet index
     * @param compareOp the token containing the cell ranges
     * @param skipErrors passed on to {@link #getCellNumber}
     * @throws FunctionException if an error cell is encountered
     */
    public static final void appendRangeCells(DoubleList results, Workbook wb, int si, Region compareOp, boolean skipErrors) throws FunctionException {
        // Only the first getSize entries of toArray are read, and all of them are read from sheet
        // si.
        int count = compareOp.getSize();
        CellRange[] areas = compareOp.toArray();

        for (int i = 0; i < count; ++i)
            appendSheetCells(results, wb, si, areas[i], skipErrors);
    }

    /**
     * Appends the numeric cells of a range into a DoubleList; unconvertible cells are skipped.
     *
     * @param results the DoubleList to populate
     * @param wb the Workbook context
     * @param si the sheet index
     * @param ref the cell reference
     * @param skipErrors passed on to {@link #getCellNumber}
     * @throws FunctionException if an error cell is encountered
     */
    public static final void appendSheetCells(DoubleList results, Workbook wb, int si, CellRange ref, boolean skipErrors) throws FunctionException {
        CVSheet sh = wb.getSheet(si);
        // Rows are clipped to the sheet's used rows, and columns to each row's own span, so cells
        // outside them add nothing. Rows for which getRow returns null are skipped entirely.
        int rsr = Math.max(sh.getFirstRow(), ref.getFirstRow());
        int rer = Math.min(sh.getMaxRow(), ref.getLastRow());
        int cc1 = ref.getFirstColumn();
        int cc2 = ref.getLastColumn();

        for (int rr = rsr; rr <= rer; ++rr) {
            CellRow row = sh.getRow(rr);

            if (row != null) {
                int csc = Math.max(cc1, row.getFirstIndex());
                int cec = Math.min(cc2, row.getLastIndex());

                for (int cc = csc; cc <= cec; ++cc) {
                    // Tested before the try block, so an error cell ends the whole call instead of
                    // being swallowed as non-numeric.
                    if (sh.isErrorAt(rr, cc))
                        throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));

                    try {
                        // With intersection true, a blank cell inside the row's used span adds 0
                        // rather than being skipped. Only reads that throw, such as unparsable
                        // text or refused booleans, leave the list unchanged.
                        results.add(getCellNumber(sh, rr, cc, true, skipErrors));
                    } catch (FunctionException ex) {
                        // skip non-numeric
                    }
                }
            }
        }
    }

    /**
     * Appends the numeric cells of a range into a DoubleList; unconvertible cells throw.
     *
     * @param values the DoubleList to populate
     * @param wb the Workbook context
     * @param si the sheet index
     * @param ref the cell reference
     * @param skipErrors passed on to {@link #getCellNumber}
     * @throws FunctionException if a cell cannot be converted
     */
    private static final void appendSheetCellsStrict(DoubleList values, Workbook wb, int si, CellRange ref, boolean skipErrors) throws FunctionException {
        CVSheet sh = wb.getSheet(si);
        int rsr = Math.max(sh.getFirstRow(), ref.getFirstRow());
        int rer = Math.min(sh.getMaxRow(), ref.getLastRow());
        int c1 = ref.getFirstColumn();
        int c2 = ref.getLastColumn();

        for (int rr = rsr; rr <= rer; ++rr) {
            CellRow row = sh.getRow(rr);

            if (row != null) {
                int csc = Math.max(c1, row.getFirstIndex());
                int cec = Math.min(c2, row.getLastIndex());

                for (int cc = csc; cc <= cec; ++cc) {
                    if (sh.isErrorAt(rr, cc))
                        throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));

                    values.add(getCellNumber(sh, rr, cc, true, skipErrors));
                }
            }
        }
    }

    /**
     * Appends the cells of a range into a DoubleList; unconvertible cells become NaN.
     * A single-cell reference to a text or boolean cell throws.
     *
     * @param values the DoubleList to populate
     * @param wb the Workbook context
     * @param si the sheet index
     * @param ref the cell reference
     * @param skipErrors passed on to {@link #getCellNumberOpt}
     * @param checkBool passed on to {@link #getCellNumberOpt}
     * @throws FunctionException if an error cell is encountered
     */
    private static final void appendSheetCellsWithErrors(DoubleList values, Workbook wb, int si, CellRange ref, boolean skipErrors, boolean checkBool) throws FunctionException {
        int r1 = ref.getFirstRow();
        int c1 = ref.getFirstColumn();
        int r2 = ref.getLastRow();
        int c2 = ref.getLastColumn();

        CVSheet sh = wb.getSheet(si);
        int rsr = Math.max(sh.getFirstRow(), r1);
        int rer = Math.min(sh.getMaxRow(), r2);

        for (int rr = rsr; rr <= rer; ++rr) {
            CellRow row = sh.getRow(rr);

            if (row != null) {
                int cc = c1;

                while (cc <= c2) {
                    if (sh.isErrorAt(rr, cc)) {
                        throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));
                    }

                    if (ref.isSingleCell() && sh.isStringAt(rr, cc)) {
                        throw new FunctionException((byte) 2);
                    }

                    if (ref.isSingleCell() && sh.isBooleanAt(rr, cc)) {
                        throw new FunctionException((byte) 2);
                    }

                    try {
                        values.add(getCellNumberOpt(sh, rr, cc, false, skipErrors, checkBool));
                    } catch (FunctionException ex) {
                        values.add(Double.NaN);
                    }

                    ++cc;
                }
            }
        }
    }

    /**
     * Reads a range of a sheet into a double matrix.
     *
     * @param sh the sheet to read from
     * @param ref the cell range
     * @return the converted double matrix
     * @throws FunctionException if a cell cannot be converted
     */
    private static final double[][] toDoubleBlock(CVSheet sh, CellRange ref) throws FunctionException {
        int r1 = ref.getFirstRow();
        int c1 = ref.getFirstColumn();
        int r2 = ref.getLastRow();
        // Example: rows 2 to 4 and columns 1 to 3 give a 3x3 matrix, with cell (r1 + rr, c1 + cc)
        // stored at [rr][cc].
        int numCols = ref.getLastColumn() - c1 + 1;
        int numRows = r2 - r1 + 1;
        double[][] result = new double[numRows][numCols];

        for (int rr = 0; rr < numRows; ++rr) {
            for (int cc = 0; cc < numCols; ++cc) {
                if (sh.isErrorAt(r1 + rr, c1 + cc)) {
                    throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(r1 + rr, c1 + cc)));
                }
                // With intersection true and allowRangeToArea true, empty cells become 0 while
                // text and boolean cells throw VALUE_ERROR, so a single such cell fails the whole
                // matrix.
                result[rr][cc] = getCellNumberOpt(sh, r1 + rr, c1 + cc, true, true, false);
            }
        }

        return result;
    }

    /**
     * Reads a range of a sheet into an object matrix of numbers and error values.
     *
     * @param sh the sheet to read from
     * @param ref the cell range
     * @return the converted Object matrix
     * @throws FunctionException declared for callers
     */
    private static final Object[][] toValueBlock(CVSheet sh, CellRange ref) throws FunctionException {
        int r1 = ref.getFirstRow();
        int c1 = ref.getFirstColumn();
        int r2 = ref.getLastRow();
        int numCols = ref.getLastColumn() - c1 + 1;
        int numRows = r2 - r1 + 1;
        Object[][] result = new Object[numRows][numCols];

        for (int rr = 0; rr < numRows; ++rr) {
            for (int cc = 0; cc < numCols; ++cc) {
                if (sh.isErrorAt(r1 + rr, c1 + cc)) {
                    byte errCode = ErrorFactory.toErrorCode(sh.getCellType(r1 + rr, c1 + cc));
                    result[rr][cc] = new ErrorFactory(errCode);
                }
                // getCellValue turns every non-numeric cell into an error value, so the matrix
                // holds only Doubles and error values.
                result[rr][cc] = getCellValue(sh, r1 + rr, c1 + cc);
            }
        }

        return result;
    }

    /**
     * Reads a range of the given sheet into a double matrix; non-numeric cells become 0.
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param ref the cell range
     * @return the converted double matrix
     * @throws FunctionException if an error cell is encountered
     */
    private static final double[][] toDoubleBlockOfSheet(Workbook wb, int si, CellRange ref) throws FunctionException {
        int r1 = ref.getFirstRow();
        int c1 = ref.getFirstColumn();
        int r2 = ref.getLastRow();
        int numCols = ref.getLastColumn() - c1 + 1;
        int numRows = r2 - r1 + 1;
        double[][] result = new double[numRows][numCols];

        for (int rr = 0; rr < numRows; ++rr) {
            for (int cc = 0; cc < numCols; ++cc) {
                if (wb.getSheet(si).isErrorAt(r1 + rr, c1 + cc)) {
                    throw new FunctionException(ErrorFactory.toErrorCode(wb.getSheet(si).getCellType(r1 + rr, c1 + cc)));
                }
                try {
                    // getCellNumberOrZero gives 0 for blank, text and boolean cells, so only error
                    // cells can fail here.
                    result[rr][cc] = getCellNumberOrZero(wb.getSheet(si), r1 + rr, c1 + cc);
                } catch (FunctionException e) {
                    throw e;
                }
            }
        }

        return result;
    }

    /**
     * Reads a range of the given sheet object into a double matrix; non-numeric cells become 0.
     */
    private static double[][] toDoubleBlockOfExternal(CVSheet sh, CellRange ref) throws FunctionException {
        // No separate error test is made, because getCellNumberOrZero throws for error cells
        // itself.
        int r1 = ref.getFirstRow();
        int c1 = ref.getFirstColumn();
        int numCols = ref.getLastColumn() - c1 + 1;
        int numRows = ref.getLastRow() - r1 + 1;
        double[][] result = new double[numRows][numCols];

        for (int rr = 0; rr < numRows; ++rr)
            for (int cc = 0; cc < numCols; ++cc)
                result[rr][cc] = getCellNumberOrZero(sh, r1 + rr, c1 + cc);

        return result;
    }

    /**
     * Appends the numeric cells of a multi-sheet area into a DoubleList; unconvertible cells are skipped.
     *
     * @param values the DoubleList to populate
     * @param wb the Workbook context
     * @param area the area reference
     * @param skipErrors passed on to {@link #getCellNumber}
     * @throws FunctionException if an error cell is encountered
     */
    public static final void appendAreaCells(DoubleList values, Workbook wb, AreaReference area, boolean skipErrors) throws FunctionException {
        int firstSheet = area.getStart();
        int lastSheet = area.getEnd();
        int r1 = area.getFirstRow();
        int c1 = area.getFirstColumn();
        int r2 = area.getLastRow();
        int c2 = area.getLastColumn();

        // Sheets from getStart to getEnd are read in order. Each is clipped to its own used rows,
        // and each row to its own used columns.
        for (int si = firstSheet; si <= lastSheet; ++si) {
            CVSheet sh = wb.getSheet(si);
            int rsr = Math.max(sh.getFirstRow(), r1);
            int rer = Math.min(sh.getMaxRow(), r2);

            for (int rr = rsr; rr <= rer; ++rr) {
                CellRow row = sh.getRow(rr);

                if (row != null) {
                    int csc = Math.max(c1, row.getFirstIndex());
                    int cec = Math.min(c2, row.getLastIndex());

                    for (int cc = csc; cc <= cec; ++cc) {
                        if (sh.isErrorAt(rr, cc))
                            throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));

                        try {
                            values.add(getCellNumber(sh, rr, cc, true, skipErrors));
                        } catch (FunctionException ex) {
                            // skip non-numeric
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the numeric cells of a multi-sheet area into a DoubleList; unconvertible cells throw.
     *
     * @param values the DoubleList to populate
     * @param wb the Workbook context
     * @param area the area reference
     * @param skipErrors passed on to {@link #getCellNumber}
     * @throws FunctionException if a cell cannot be converted
     */
    private static final void appendAreaCellsStrict(DoubleList values, Workbook wb, AreaReference area, boolean skipErrors) throws FunctionException {
        int firstSheet = area.getStart();
        int lastSheet = area.getEnd();
        int r1 = area.getFirstRow();
        int c1 = area.getFirstColumn();
        int r2 = area.getLastRow();
        int c2 = area.getLastColumn();

        for (int si = firstSheet; si <= lastSheet; ++si) {
            CVSheet sh = wb.getSheet(si);
            int rsr = Math.max(sh.getFirstRow(), r1);
            int rer = Math.min(sh.getMaxRow(), r2);

            for (int rr = rsr; rr <= rer; ++rr) {
                CellRow row = sh.getRow(rr);

                if (row != null) {
                    int csc = Math.max(c1, row.getFirstIndex());
                    int cec = Math.min(c2, row.getLastIndex());

                    for (int cc = csc; cc <= cec; ++cc) {
                        if (sh.isErrorAt(rr, cc))
                            throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));

                        // The first cell that cannot be converted ends the call with its error.
                        // Nothing is skipped.
                        values.add(getCellNumber(sh, rr, cc, true, skipErrors));
                    }
                }
            }
        }
    }

    /**
     * Appends the cells of a multi-sheet area into a DoubleList; unconvertible cells become NaN.
     * A single-cell reference to a text or boolean cell throws.
     *
     * @param values the DoubleList to populate
     * @param wb the Workbook context
     * @param area the area reference
     * @param skipErrors passed on to {@link #getCellNumberOpt}
     * @param checkBool unused
     * @throws FunctionException if an error cell is encountered
     */
    private static final void appendAreaCellsWithErrors(DoubleList values, Workbook wb, AreaReference area, boolean skipErrors, boolean checkBool) throws FunctionException {
        int firstSheet = area.getStart();
        int lastSheet = area.getEnd();
        int r1 = area.getFirstRow();
        int c1 = area.getFirstColumn();
        int r2 = area.getLastRow();
        int c2 = area.getLastColumn();

        for (int si = firstSheet; si <= lastSheet; ++si) {
            CVSheet sh = wb.getSheet(si);
            int rsr = Math.max(sh.getFirstRow(), r1);
            int rer = Math.min(sh.getMaxRow(), r2);

            for (int rr = rsr; rr <= rer; ++rr) {
                CellRow row = sh.getRow(rr);

                if (row != null) {
                    int cc = c1;

                    while (cc <= c2) {
                        if (sh.isErrorAt(rr, cc)) {
                            throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));
                        }

                        if (area.isSingleCell() && sh.isStringAt(rr, cc)) {
                            throw new FunctionException((byte) 2);
                        }

                        if (area.isSingleCell() && sh.isBooleanAt(rr, cc)) {
                            throw new FunctionException((byte) 2);
                        }

                        try {
                            // The text flag is always false here. With skipErrors false, text
                            // reads as 0 and booleans as 1 or 0. With skipErrors true, both become
                            // NaN, as do empty cells.
                            values.add(getCellNumberOpt(sh, rr, cc, false, skipErrors, false));
                        } catch (FunctionException ex) {
                            values.add(Double.NaN);
                        }

                        ++cc;
                    }
                }
            }
        }
    }

    /**
     * Appends text values from a range into a StringList; unconvertible cells add an empty string.
     *
     * @param strings the StringList to populate
     * @param wb the Workbook context
     * @param si the sheet index
     * @param ref the cell reference
     * @param skipErrors passed on to {@link #getCellText}
     * @throws FunctionException if an error cell is encountered
     */
    public static final void appendStringSheet(StringList strings, Workbook wb, int si, CellRange ref, boolean skipErrors) throws FunctionException {
        int r1 = ref.getFirstRow();
        int c1 = ref.getFirstColumn();
        int r2 = ref.getLastRow();
        int c2 = ref.getLastColumn();
        CVSheet md = wb.getSheet(si);
        int top = Math.max(md.getFirstRow(), r1);
        int bottom = Math.min(md.getMaxRow(), r2);

        for (int row = top; row <= bottom; ++row) {
            CellRow rowDef = md.getRow(row);
            if (rowDef != null) {
                int startCol = Math.max(rowDef.getFirstIndex(), c1);
                int endCol = Math.min(rowDef.getLastIndex(), c2);

                for (int col = startCol; col <= endCol; ++col) {
                    if (md.isErrorAt(row, col)) {
                        throw new FunctionException(ErrorFactory.toErrorCode(md.getCellType(row, col)));
                    }

                    try {
                        // intersection false makes empty cells fail, so they add "" like any other
                        // refused cell. Each cell in the row's used span adds exactly one string.
                        strings.add(getCellText(md, row, col, false, skipErrors));
                    } catch (FunctionException e) {
                        strings.add("");
                    }
                }
            }
        }
    }

    /**
     * Appends text values from a multi-sheet area into a StringList; unconvertible cells add an empty string.
     *
     * @param strings the StringList to populate
     * @param wb the Workbook context
     * @param area the area reference
     * @param skipErrors passed on to {@link #getCellText}
     * @throws FunctionException if an error cell is encountered
     */
    public static final void appendStringArea(StringList strings, Workbook wb, AreaReference area, boolean skipErrors) throws FunctionException {
        int firstSheet = area.getStart();
        int lastSheet = area.getEnd();
        int r1 = area.getFirstRow();
        int c1 = area.getFirstColumn();
        int r2 = area.getLastRow();
        int c2 = area.getLastColumn();

        for (int si = firstSheet; si <= lastSheet; ++si) {
            CVSheet sh = wb.getSheet(si);
            int rsr = Math.max(sh.getFirstRow(), r1);
            int rer = Math.min(sh.getMaxRow(), r2);

            for (int rr = rsr; rr <= rer; ++rr) {
                CellRow row = sh.getRow(rr);

                if (row != null) {
                    int csc = Math.max(row.getFirstIndex(), c1);
                    int cec = Math.min(row.getLastIndex(), c2);

                    for (int cc = csc; cc <= cec; ++cc) {
                        if (sh.isErrorAt(rr, cc))
                            throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));

                        try {
                            strings.add(getCellText(sh, rr, cc, false, skipErrors));
                        } catch (FunctionException ex) {
                            strings.add("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends boolean values from a range into a BitBuffer; unconvertible cells are skipped.
     *
     * @param bits the BitBuffer to populate
     * @param wb the Workbook context
     * @param si the sheet index
     * @param ref the cell reference
     * @param skipErrors passed on to {@link #getCellBoolean}
     * @throws FunctionException if an error cell is encountered
     */
    public static final void appendBoolSheet(BitBuffer bits, Workbook wb, int si, CellRange ref, boolean skipErrors) throws FunctionException {
        int r1 = ref.getFirstRow();
        int c1 = ref.getFirstColumn();
        int r2 = ref.getLastRow();
        int c2 = ref.getLastColumn();
        CVSheet md = wb.getSheet(si);
        int top = Math.max(md.getFirstRow(), r1);
        int bottom = Math.min(md.getMaxRow(), r2);

        for (int row = top; row <= bottom; ++row) {
            CellRow rowDef = md.getRow(row);
            if (rowDef != null) {
                int startCol = Math.max(rowDef.getFirstIndex(), c1);
                int endCol = Math.min(rowDef.getLastIndex(), c2);

                for (int col = startCol; col <= endCol; ++col) {
                    if (md.isErrorAt(row, col)) {
                        throw new FunctionException(ErrorFactory.toErrorCode(md.getCellType(row, col)));
                    }

                    try {
                        // intersection false makes empty cells fail and be skipped, so the buffer
                        // may hold fewer bits than there are cells. Numbers map non-zero to true,
                        // and text is parsed only when skipErrors is false.
                        bits.appendBit(getCellBoolean(md, row, col, false, skipErrors));
                    } catch (FunctionException e) {
                        // skip
                    }
                }
            }
        }
    }

    /**
     * Appends boolean values from a multi-sheet area into a BitBuffer; unconvertible cells are skipped.
     *
     * @param bits the BitBuffer to populate
     * @param wb the Workbook context
     * @param area the area reference
     * @param skipErrors passed on to {@link #getCellBoolean}
     * @throws FunctionException if an error cell is encountered
     */
    public static final void appendBoolArea(BitBuffer bits, Workbook wb, AreaReference area, boolean skipErrors) throws FunctionException {
        int firstSheet = area.getStart();
        int lastSheet = area.getEnd();
        int r1 = area.getFirstRow();
        int c1 = area.getFirstColumn();
        int r2 = area.getLastRow();
        int c2 = area.getLastColumn();

        for (int si = firstSheet; si <= lastSheet; ++si) {
            CVSheet sh = wb.getSheet(si);
            int rsr = Math.max(sh.getFirstRow(), r1);
            int rer = Math.min(sh.getMaxRow(), r2);

            for (int rr = rsr; rr <= rer; ++rr) {
                CellRow row = sh.getRow(rr);

                if (row != null) {
                    int csc = Math.max(row.getFirstIndex(), c1);
                    int cec = Math.min(row.getLastIndex(), c2);

                    if (row != null) {
                        for (int cc = csc; cc <= cec; ++cc) {
                            if (sh.isErrorAt(rr, cc))
                                throw new FunctionException(ErrorFactory.toErrorCode(sh.getCellType(rr, cc)));

                            try {
                                bits.appendBit(getCellBoolean(sh, rr, cc, false, skipErrors));
                            } catch (FunctionException ex) {
                                // skip
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets the number value from a cell, with boolean cells converted and text cells not parsed.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return 0
     * @param allowRangeToArea if true, boolean and text cells are rejected
     * @return the cell number value
     * @throws FunctionException if the cell cannot be converted
     */
    public static final double getCellNumber(CVSheet sheetData, int row, int column, boolean intersection, boolean allowRangeToArea) throws FunctionException {
        // getCellNumber fixes getCellNumberFull's allowColRow to true, so text cells are always
        // parsed whatever allowRangeToArea says. Boolean cells convert to 1 or 0 when
        // allowRangeToArea is false and give VALUE_ERROR when it is true.
        return getCellNumberFull(sheetData, row, column, intersection, allowRangeToArea, false, true);
    }

    /**
     * Gets the number value from a cell, with boolean cells converted.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return 0
     * @param allowRangeToArea if true, boolean and text cells are rejected
     * @param checkBoolMisc if true, text cells are parsed as numbers
     * @return the cell number value
     * @throws FunctionException if the cell cannot be converted
     */
    public static final double getCellNumberOpt(CVSheet sheetData, int row, int column, boolean intersection, boolean allowRangeToArea, boolean checkBoolMisc) throws FunctionException {
        // checkBoolMisc is handed to getCellNumberFull's allowColRow slot, so here it decides
        // whether text cells are parsed. Its checkBoolMisc slot is fixed to false, so booleans are
        // never refused just for being boolean.
        return getCellNumberFull(sheetData, row, column, intersection, allowRangeToArea, false, checkBoolMisc);
    }

    /**
     * Converts the content of a cell to a number.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return 0
     * @param allowRangeToArea if true, boolean and (unparsed) text cells are rejected
     * @param checkBoolMisc if true, boolean cells are rejected
     * @param allowColRow if true, text cells are parsed as numbers
     * @return the cell number value
     * @throws FunctionException if the cell cannot be converted
     */
    public static final double getCellNumberFull(CVSheet sheetData, int row, int column, boolean intersection, boolean allowRangeToArea, boolean checkBoolMisc, boolean allowColRow) throws FunctionException {
        try {
            // Empty cells are tested first, so a blank cell never reaches the type checks. It
            // reads as 0 only when intersection is true and gives VALUE_ERROR otherwise.
            if (!sheetData.isBlankAt(row, column) && !sheetData.isEmptyCell(row, column)) {
                if (sheetData.isNumericAt(row, column)) {
                    double num = sheetData.getNumberAt(row, column);
                    return num;
                }

                if (sheetData.isErrorAt(row, column)) {
                    throw new FunctionException(ErrorFactory.toErrorCode(sheetData.getCellType(row, column)));
                }

                // Text is parsed only when allowColRow is true. Otherwise, with allowRangeToArea
                // false, booleans become 1 or 0 (or VALUE_ERROR when checkBoolMisc is set) and
                // text becomes 0. With allowRangeToArea true, every non-numeric type ends in
                // VALUE_ERROR.
                if (!allowColRow || !sheetData.isStringAt(row, column)) {
                    if (!allowRangeToArea) {
                        if (sheetData.isBooleanAt(row, column)) {
                            if (checkBoolMisc)
                                throw FunctionErrors.VALUE_ERROR;

                            double d = boolToDouble(sheetData.isTrueAt(row, column));
                            return d;
                        }

                        // Reached only when allowColRow is false, since with it true a text cell
                        // takes the parse path below.
                        if (sheetData.isStringAt(row, column)) {
                            return 0;
                        }
                    }

                    throw FunctionErrors.VALUE_ERROR;
                }

                // text cell: parse it, falling back to the workbook's formatter
                try {
                    return parseNumber(sheetData.getWorkbook(), sheetData.getWorkbook().getIdGenerator().isJavaLocaleOnly(), sheetData.getTextAt(row, column, true));
                } catch (NumberFormatException nfe) {
                    FormatParseResult parsed = new FormatParseResult();
                    sheetData.getWorkbook().getFormatSet().parseFormatted(sheetData.getWorkbook().getIdGenerator().getLocale(), parsed, sheetData.getTextAt(row, column, true), sheetData.getWorkbook().getIdGenerator().isJavaLocaleOnly());
                    return parsed.value;
                }
            }
            if (intersection)
                return 0;
            else
                throw FunctionErrors.VALUE_ERROR;
        } catch (Exception ex) {
            // Anything thrown that is not a FunctionException, whether from the sheet or from the
            // formatter, becomes VALUE_ERROR. Callers therefore only ever see FunctionException.
            if (ex instanceof FunctionException) {
                throw (FunctionException) ex;
            }

            throw FunctionErrors.VALUE_ERROR;
        }
    }

    /**
     * Returns the value of the cell as an Object: a Double for numbers, an error value otherwise.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @return the cell value as an Object
     */
    public static final Object getCellValue(CVSheet sheetData, int row, int column) {
        if (sheetData.isNumericAt(row, column)) {
            return new Double(sheetData.getNumberAt(row, column));
        }

        if (sheetData.isErrorAt(row, column)) {
            byte errorType = ErrorFactory.toErrorCode(sheetData.getCellType(row, column));
            return new ErrorFactory(errorType);
        }

        // Text, boolean and empty cells all map to the same error value, built from code 2.
        return new ErrorFactory((byte) 2);
    }

    /**
     * Returns the number of the given cell, or 0 if the cell holds no number.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @return the numeric value of the cell
     * @throws FunctionException if the cell has an error
     */
    public static final double getCellNumberOrZero(CVSheet sheetData, int row, int column) throws FunctionException {
        // Blank, text and boolean cells all read as 0. Only error cells throw.
        if (sheetData.isNumericAt(row, column))
            return sheetData.getNumberAt(row, column);
        if (sheetData.isErrorAt(row, column))
            throw new FunctionException(ErrorFactory.toErrorCode(sheetData.getCellType(row, column)));
        return 0;
    }

    /**
     * Gets the number value from a cell; any non-numeric cell throws.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @return the numeric value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final double getCellNumberChecked(CVSheet sheetData, int row, int column) throws FunctionException {
        // Emptiness is tested before type, so an empty cell gives NA_ERROR. Booleans also give
        // NA_ERROR, while text and any other type give VALUE_ERROR.
        if (sheetData.isBlankAt(row, column) || sheetData.isEmptyCell(row, column)) {
            throw FunctionErrors.NA_ERROR;
        }
        if (sheetData.isNumericAt(row, column)) {
            return sheetData.getNumberAt(row, column);
        }
        if (sheetData.isErrorAt(row, column)) {
            throw new FunctionException(ErrorFactory.toErrorCode(sheetData.getCellType(row, column)));
        }
        if (sheetData.isBooleanAt(row, column)) {
            throw FunctionErrors.NA_ERROR;
        }
        if (sheetData.isStringAt(row, column)) {
            throw FunctionErrors.VALUE_ERROR;
        }
        throw FunctionErrors.VALUE_ERROR;
    }

    /**
     * Gets the number value from a cell given by sheet index; see {@link #getCellNumberOpt}.
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return 0
     * @param allowRangeToArea if true, boolean and text cells are rejected
     * @return the numeric value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final double getCellNumberAt(Workbook wb, int si, int row, int column, boolean intersection, boolean allowRangeToArea) throws FunctionException {
        // Passes false into getCellNumberOpt's last slot, which is the text-parsing flag. Text
        // cells therefore read as 0 or fail, as in getCellNumberAtOpt.
        return getCellNumberOpt(wb.getSheet(si), row, column, intersection, allowRangeToArea, false);
    }

    /**
     * Gets the number value from a cell given by sheet index; text cells are not parsed.
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return 0
     * @param allowRangeToArea if true, boolean and text cells are rejected
     * @param checkBoolMisc if true, boolean cells are rejected
     * @return the numeric value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final double getCellNumberAtOpt(Workbook wb, int si, int row, int column, boolean intersection, boolean allowRangeToArea, boolean checkBoolMisc) throws FunctionException {
        // allowColRow is fixed to false, so text cells are never parsed. They read as 0 when
        // allowRangeToArea is false and give VALUE_ERROR when it is true.
        return getCellNumberFull(wb.getSheet(si), row, column, intersection, allowRangeToArea, checkBoolMisc, false);
    }

    /**
     * Gets the number value from a cell given by sheet index; see {@link #getCellNumberChecked}.
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param row the row index
     * @param column the column index
     * @return the numeric value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final double getCellNumberAtSimple(Workbook wb, int si, int row, int column) throws FunctionException {
        return getCellNumberChecked(wb.getSheet(si), row, column);
    }

    /**
     * Gets the String value from a cell.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return an empty string
     * @param allowRangeToArea if true, number and boolean cells are rejected
     * @return the text value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final String getCellText(CVSheet sheetData, int row, int column, boolean intersection, boolean allowRangeToArea) throws FunctionException {
        try {
            if (!sheetData.isBlankAt(row, column) && !sheetData.isEmptyCell(row, column)) {
                if (sheetData.isStringAt(row, column)) {
                    String s = sheetData.getTextAt(row, column, true);
                    return s;
                }

                if (sheetData.isErrorAt(row, column)) {
                    throw new FunctionException(ErrorFactory.toErrorCode(sheetData.getCellType(row, column)));
                }

                if (!allowRangeToArea) {
                    if (sheetData.isNumericAt(row, column)) {
                        String s;

                        // Whole numbers lose their fraction: 3.0 becomes "3" while 2.5 stays "2.5"
                        // (see doubleToText).
                        s = doubleToText(sheetData.getNumberAt(row, column));

                        return s;
                    }

                    if (sheetData.isBooleanAt(row, column)) {
                        String s;

                        // Cell booleans become upper-case "TRUE" or "FALSE", whereas toText turns
                        // a Boolean value into lower-case "true" or "false".
                        s = boolToText(sheetData.isTrueAt(row, column));

                        return s;
                    }
                }

                throw FunctionErrors.VALUE_ERROR;
            }
            // intersection only affects empty cells. A non-empty cell of a refused type always
            // fails.
            if (intersection)
                return "";
            else
                throw FunctionErrors.VALUE_ERROR;
        } catch (FunctionException ex) {
            throw ex;
        }
    }

    /**
     * Gets the String value from a cell given by sheet index.
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return an empty string
     * @param allowRangeToArea if true, number and boolean cells are rejected
     * @return the text value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final String getCellTextAt(Workbook wb, int si, int row, int column, boolean intersection, boolean allowRangeToArea) throws FunctionException {
        return getCellText(wb.getSheet(si), row, column, intersection, allowRangeToArea);
    }

    /**
     * Gets the boolean value from a cell.
     *
     * @param sheetData the CVSheet to read from
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return false
     * @param allowRangeToArea if true, text cells are rejected
     * @return the boolean value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final boolean getCellBoolean(CVSheet sheetData, int row, int column, boolean intersection, boolean allowRangeToArea) throws FunctionException {
        try {
            if (!sheetData.isBlankAt(row, column) && !sheetData.isEmptyCell(row, column)) {
                // Any non-zero number reads as true, and NaN does too, since NaN != 0.0 holds.
                if (sheetData.isNumericAt(row, column)) {
                    double num = sheetData.getNumberAt(row, column);

                    return doubleToBool(num);
                }

                if (sheetData.isBooleanAt(row, column)) {
                    boolean b;

                    b = sheetData.isTrueAt(row, column);

                    return b;
                }

                if (sheetData.isErrorAt(row, column)) {
                    throw new FunctionException(ErrorFactory.toErrorCode(sheetData.getCellType(row, column)));
                }

                // Text is parsed only when allowRangeToArea is false, and only "TRUE" or "FALSE"
                // in any letter case is accepted.
                if (allowRangeToArea || !sheetData.isStringAt(row, column)) {
                    throw FunctionErrors.VALUE_ERROR;
                }

                String s = sheetData.getTextAt(row, column, true);

                return parseBoolString(s);
            }
            if (intersection)
                return false;
            else
                throw FunctionErrors.VALUE_ERROR;
        } catch (FunctionException ex) {
            throw ex;
        }
    }

    /**
     * Gets the boolean value from a cell given by sheet index.
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param row the row index
     * @param column the column index
     * @param intersection if true, empty cells return false
     * @param allowRangeToArea if true, text cells are rejected
     * @return the boolean value of the cell
     * @throws FunctionException if the cell cannot be converted
     */
    public static final boolean getCellBooleanAt(Workbook wb, int si, int row, int column, boolean intersection, boolean allowRangeToArea) throws FunctionException {
        return getCellBoolean(wb.getSheet(si), row, column, intersection, allowRangeToArea);
    }

    /**
     * Returns the raw value object of the given cell.
     *
     * <ul>
     *   <li>A missing value returns Double(0.0)</li>
     *   <li>A string accepted by {@link StringUtil#isEmpty} returns null</li>
     *   <li>Any other value is returned as is</li>
     * </ul>
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param row the row index
     * @param column the column index
     * @return the raw value object
     */
    public static final Object getCellRaw(Workbook wb, int si, int row, int column) {
        Object value = wb.getSheet(si).getValue(row, column);
        // A cell with no value reads as Double 0, while one holding an empty string reads as null,
        // so callers must handle a null result.
        if (value == null) {
            return new Double(0);
        } else if (value instanceof String && StringUtil.isEmpty((String) value)) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Resolves a cell reference to the raw value of a single cell.
     *
     * <p>Single-row and single-column ranges are intersected with the given column or row.
     * Non-reference values are passed through unchanged.</p>
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param row the row index
     * @param column the column index
     * @param value the value to dereference (may be a CellRange)
     * @return the resolved value
     * @throws FunctionException if the reference spans several sheets or cannot be intersected
     */
    public static final Object resolveCellRef(Workbook wb, int si, int row, int column, Object value) throws FunctionException {
        if (value instanceof CellRange) {
            CellRange ar = (CellRange) value;
            int refSheetIdx = si;

            // Only getStart and getEnd are consulted. Unlike resolveDoubleRange, this method never
            // switches to an external sheet.
            if (value instanceof AreaReference) {
                AreaReference refCell = (AreaReference) value;
                if (refCell.getStart() != refCell.getEnd()) {
                    throw FunctionErrors.MULTI_SHEET_ERROR;
                } else {
                    refSheetIdx = refCell.getStart();
                }
            }

            int resRow, resCol;

            // The same implicit intersection as resolveDoubleRange, checked in the same order.
            if (ar.isSingleCell()) {
                resRow = ar.getFirstRow();
                resCol = ar.getFirstColumn();
            } else if (ar.containsColumn(column) && ar.isSingleRow()) {
                resRow = ar.getFirstRow();
                resCol = column;
            } else if (ar.containsRow(row) && ar.isSingleColumn()) {
                resRow = row;
                resCol = ar.getFirstColumn();
            } else
                throw FunctionErrors.VALUE_ERROR;

            return getCellRaw(wb, refSheetIdx, resRow, resCol);
        } else {
            return value;
        }
    }

    /**
     * Dereferences an IndexedRect to the raw value of its cell.
     *
     * <p>Other values are passed through unchanged.</p>
     *
     * @param wb the Workbook context
     * @param value the value to dereference (may be an IndexedRect)
     * @return the dereferenced value, or the original if not an IndexedRect
     */
    public static Object dereference(Workbook wb, Object value) {
        Object deref = value;

        if (value instanceof IndexedRect) {
            IndexedRect ir = (IndexedRect) value;
            // Only the top-left cell of the IndexedRect is read, on the sheet given by its own
            // sheet index.
            deref = getCellRaw(wb, ir.getSheetIndex(), ir.getFirstRow(), ir.getFirstColumn());
        }

        return deref;
    }

    /**
     * Converts a 2-D double matrix to an object matrix.
     *
     * @param matrix the source double matrix
     * @return the converted object matrix
     */
    public static Object[][] toObjectMatrixFromDoubles(double[][] matrix) {
        int rows = matrix.length;
        int cols = matrix[0].length;
        Object[][] result = new Object[rows][cols];

        for (int r = 0; r < rows; ++r)
            for (int c = 0; c < cols; ++c)
                result[r][c] = new Double(matrix[r][c]);

        return result;
    }

    /**
     * Converts a single value to a number.
     *
     * @param wb the Workbook context
     * @param si flag passed to the number parser
     * @param skipErrors if true, strings and booleans are rejected
     * @param value the raw value to convert
     * @return the converted number
     * @throws FunctionException if the value cannot be converted
     */
    public static final double toNumber(Workbook wb, boolean si, boolean skipErrors, Object value) throws FunctionException {
        try {
            // Order matters: numbers and ConstantValue are accepted before the error test, and
            // strings and booleans only when skipErrors is false. Example: "12" gives 12.0 and
            // true gives 1.0 with skipErrors false, while both give VALUE_ERROR with it true. null
            // matches no type and also gives VALUE_ERROR.
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }

            if (value instanceof ConstantValue) {
                return ((ConstantValue) value).getDoubleValue();
            }

            if (value instanceof ErrorValue) {
                throw new FunctionException(((ErrorValue) value).getCode());
            }

            if (!skipErrors && (value instanceof String)) {
                return parseNumber(wb, si, (String) value);
            } else if (!skipErrors && (value instanceof Boolean)) {
                return boolToDouble(((Boolean) value).booleanValue());
            } else {
                throw FunctionErrors.VALUE_ERROR;
            }
        } catch (FunctionException ex) {
            throw ex;
        }
    }

    /**
     * Returns numbers and error values as is, converts a ConstantValue to a Double,
     * and replaces anything else with an error value. Never throws.
     *
     * @param value the value to convert
     * @return the value as-is, as a Double, or as an error value
     */
    public static final Object toValueOrError(Object value) {
        // null and every other non-numeric, non-error value, strings and booleans included, become
        // an error value built from code 2. A ConstantValue is unwrapped to a new Double.
        if (value instanceof Number)
            return value;
        else if (value instanceof ConstantValue)
            return new Double(((ConstantValue) value).getDoubleValue());
        else if (value instanceof ErrorValue)
            return value;
        else
            return new ErrorFactory((byte) 2);
    }

    /**
     * Converts a single value to a number; strings and booleans are rejected.
     *
     * @param value the raw value to convert
     * @return the converted number
     * @throws FunctionException if the value cannot be converted
     */
    public static final double toNumberStrict(Object value) throws FunctionException {
        // Behaves like toNumber with skipErrors true, without needing a workbook. null gives
        // VALUE_ERROR.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }

        if (value instanceof ConstantValue) {
            return ((ConstantValue) value).getDoubleValue();
        }

        if (value instanceof ErrorValue) {
            throw new FunctionException(((ErrorValue) value).getCode());
        }

        throw FunctionErrors.VALUE_ERROR;
    }

    /**
     * Converts a value to a string.
     *
     * @param wb the Workbook context
     * @param disallowSilentTypeCoercion if true, numbers and booleans are rejected
     * @param value the raw value to convert
     * @return the converted string
     * @throws FunctionException if the value cannot be converted to a string
     */
    public static final String toText(Workbook wb, boolean disallowSilentTypeCoercion, Object value) throws FunctionException {
        try {
            // IntValue is formatted through the workbook before disallowSilentTypeCoercion is
            // consulted, so it is accepted either way.
            if (value instanceof String) {
                return (String) value;
            }

            if (value instanceof IntValue) {
                return ((IntValue) value).toStringWith(wb, true);
            }

            if (value instanceof ErrorValue) {
                throw new FunctionException(((ErrorValue) value).getCode());
            }

            if (disallowSilentTypeCoercion) {
                throw FunctionErrors.VALUE_ERROR;
            }

            if (value instanceof Number) {
                Number num = (Number) value;

                // longValue saturates for very large doubles, so 1e20 fails the equality and
                // prints as "1.0E20". 3.0 prints as "3", and NaN prints as "NaN".
                if (num.doubleValue() == num.longValue())
                    return Long.toString(num.longValue());
                else
                    return Double.toString(num.doubleValue());
            }

            if (value instanceof Boolean) {
                // Boolean.toString gives lower-case "true" or "false".
                return value.toString();
            }

            throw FunctionErrors.VALUE_ERROR;
        } catch (FunctionException ex) {
            throw ex;
        }
    }

    /**
     * Converts a value to a boolean.
     *
     * @param disallowSilentTypeCoercion if true, disallow String-to-boolean conversion
     * @param value the raw value to convert
     * @return the converted boolean
     * @throws FunctionException if the value cannot be converted to a boolean
     */
    public static final boolean toBool(boolean disallowSilentTypeCoercion, Object value) throws FunctionException {
        try {
            // NaN counts as true, because NaN != 0.0 holds. Strings are parsed only when
            // disallowSilentTypeCoercion is false.
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            } else if (value instanceof Number) {
                return doubleToBool(((Number) value).doubleValue());
            } else if (value instanceof ErrorValue) {
                throw new FunctionException(((ErrorValue) value).getCode());
            } else if (!disallowSilentTypeCoercion && (value instanceof String)) {
                return parseBoolString((String) value);
            } else {
                throw FunctionErrors.VALUE_ERROR;
            }
        } catch (FunctionException ex) {
            throw ex;
        }
    }

    /**
     * Parses a string to a number, falling back to the workbook's formatter.
     *
     * @param wb the Workbook context
     * @param javaLocaleOnly flag passed to the workbook's formatter
     * @param str the string to parse
     * @return the parsed number
     * @throws FunctionException if the string cannot be parsed as a number
     */
    public static final double parseNumber(Workbook wb, boolean javaLocaleOnly, String str) throws FunctionException {
        try {
            double result;
            try {
                // toCharArray on a null string throws, and the outer catch turns that into
                // VALUE_ERROR like any other parse failure.
                numberParser.parse(str.toCharArray());
                result = numberParser.getDouble();
            } catch (NumberFormatException nfe) {
                // Text the plain parser refuses gets a second try through the workbook's format
                // set, with the javaLocaleOnly flag passed through unchanged.
                result = wb.getFormatSet().parseNumber(str, javaLocaleOnly);
            }
            return result;
        } catch (Exception ex) {
            throw FunctionErrors.VALUE_ERROR;
        }
    }

    /**
     * Converts a boolean to a double.
     *
     * @param bool the boolean to convert
     * @return 1.0 if true, 0.0 if false
     */
    public static final double boolToDouble(boolean bool) {
        return bool ? 1 : 0;
    }

    /**
     * Converts a double to a boolean.
     *
     * @param num the double to convert
     * @return true if num != 0.0, false otherwise
     */
    public static final boolean doubleToBool(double num) {
        // NaN is not equal to 0.0, so it converts to true.
        return num != 0.0;
    }

    /**
     * Parses a boolean from a string.
     *
     * @param str the string to parse (case-insensitive "true" or "false")
     * @return the parsed boolean
     * @throws FunctionException if the string is not "TRUE" or "FALSE"
     */
    public static final boolean parseBoolString(String str) throws FunctionException {
        try {
            // Upper-casing with Locale.US keeps the comparison independent of the default locale.
            // A null string fails inside the try and also ends as VALUE_ERROR.
            String upperCase = str.toUpperCase(Locale.US);
            if (upperCase.equals("TRUE")) {
                return true;
            } else if (upperCase.equals("FALSE")) {
                return false;
            }
            throw FunctionErrors.VALUE_ERROR;
        } catch (Exception ex) {
            throw FunctionErrors.VALUE_ERROR;
        }
    }

    /**
     * Converts a double to a string, trimming ".0" for whole numbers.
     *
     * @param num the double to convert
     * @return the string representation
     */
    public static final String doubleToText(double num) {
        // The cast truncates toward zero and saturates at the long range. So 7.25 compares unequal
        // to 7 and prints "7.25", and -0.0 compares equal to 0 and prints "0".
        long lng = (long) num;
        if (num == lng) {
            return Long.toString(lng);
        } else {
            return Double.toString(num);
        }
    }

    /**
     * Converts a boolean to text.
     *
     * @param bool the boolean to convert
     * @return "TRUE" or "FALSE"
     */
    public static final String boolToText(boolean bool) {
        return bool ? "TRUE" : "FALSE";
    }

    /**
     * Resolves an AreaReference that lies on a single sheet to its values.
     *
     * @param wb the Workbook context
     * @param area the AreaReference to resolve
     * @return the resolved value
     * @throws FunctionException if the sheet is invalid or the area spans several sheets
     */
    public static final Object resolveAreaSingle(Workbook wb, AreaReference area) throws FunctionException {
        // A start of 65535 is refused before any sheet lookup, with its own error code rather than
        // VALUE_ERROR.
        if (area.getStart() == 65535) {
            throw new FunctionException((byte) 3);
        }

        // Unlike resolveDoubleRange, a multi-sheet area ends in VALUE_ERROR here, not
        // MULTI_SHEET_ERROR.
        if (area.getStart() == area.getEnd()) {
            return getAreaValues(wb, area.getStart(), area);
        }

        throw FunctionErrors.VALUE_ERROR;
    }

    /**
     * Gets the raw values of a range: a single value for a single cell, otherwise an Object[][] matrix.
     *
     * @param wb the Workbook context
     * @param si the sheet index
     * @param ref the cell range
     * @return the raw cell value or the Object[][] matrix of raw values
     */
    public static final Object getAreaValues(Workbook wb, int si, CellRange ref) {
        int v1 = ref.getFirstRow();
        int h1 = ref.getFirstColumn();
        int v2 = ref.getLastRow();
        int h2 = ref.getLastColumn();

        // A single cell returns the raw value itself, possibly null or Double 0, not a 1x1 matrix.
        // Callers must test for Object[][].
        if (ref.isSingleCell()) {
            return getCellRaw(wb, si, v1, h1);
        } else {
            // hrange counts rows and vrange counts columns. Example: rows 1 to 2 and columns 1 to
            // 3 give a 2x3 matrix.
            int hrange = v2 - v1 + 1;
            int vrange = h2 - h1 + 1;
            Object[][] result = new Object[hrange][vrange];

            for (int i = 0; i < hrange; ++i) {
                for (int j = 0; j < vrange; ++j) {
                    result[i][j] = getCellRaw(wb, si, v1 + i, h1 + j);
                }
            }

            return result;
        }
    }

}
