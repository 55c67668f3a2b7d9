package com.tf.cvcalc.doc.formula;

import java.util.Locale;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FuncUtil;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.base.util.NumberParser;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Workbook;

/**
 * A utility class for converting formula values.
 */
public class FormulaValues {

    /**
     *  Formula toDouble with Array value
     */
    public static final double toDouble(Workbook workbook, boolean nTextToZero, boolean nBoolToZero, Object obj) throws FunctionException {
        // Passes nullAsZero as true, so an empty cell arriving as null yields 0 instead of an
        // error.
        return toDoubleWithDefault(workbook, nTextToZero, nBoolToZero, true, obj);
    }

    /**
     * accept a value and return a double
     */
    public static final double toDoubleWithDefault(Workbook workbook, boolean nTextToZero, boolean nBoolToZero
                                                , boolean nullAsZero, Object obj)
                                 throws FunctionException {
        // a 1x1 array is treated as its single value
        if (obj instanceof Object[][]) {
            // Only a one-by-one array collapses to its element: {{7}} becomes 7. A two-by-one
            // array throws code 2 before any type check runs.
            Object[][] o = (Object[][]) obj;
            if (o.length == 1 && o[0].length == 1) {
                obj = o[0][0];
            } else {
                throw new FunctionException((byte) 2);
            }
        }

        // Any Number is accepted as is, so an Integer 3 returns 3.0 without consulting the flags.
        if(obj instanceof Number)
            return ((Number)obj).doubleValue();
        if(obj == null)
            if(nullAsZero)
                return 0D;
            else
                throw new FunctionException((byte) 2);
        if(obj instanceof ErrorValue)
            throw new FunctionException(((ErrorValue)obj).getCode());
        // nBoolToZero gates both Strings and Booleans. When it is true, either type falls through
        // to the code 2 exception. When it is false, "12" is parsed and TRUE gives 1.0.
        // nTextToZero is only forwarded as stringToDouble's nBoolWithDate argument.
        if(nBoolToZero == false && obj instanceof String)
            return stringToDouble(workbook, nTextToZero, (String)obj);
        if(nBoolToZero == false && obj instanceof Boolean)
            return booleanToDouble(((Boolean)obj).booleanValue());
        else
            throw new FunctionException((byte) 2);
    }

    public static final double[][] rangeToDoubleArray(Workbook workbook, int nSheetNum, CellRange range
                                                , boolean nTextToZero, boolean nBoolToZero) throws FunctionException {
        double[][] values = new double[range.getRowSpan()][range.getColumnSpan()];
        for(int x = 0; x < values.length; x++)
        {
            for(int y = 0; y < values[x].length; y++)
            {
                Object obj = ArrayEvaluator.getCellValue(workbook, nSheetNum, range, x, y);
                values[x][y] = FormulaValues.toDouble(workbook, nTextToZero, nBoolToZero, obj);
            }
        }
        return values;
    }

    /**
     *  Formula toDouble with Array value
     */
    public static final Object[][] rangeToObjectArray (Workbook workbook, int nSheetNum, CellRange range
                                             , boolean nTextToZero, boolean nBoolToZero) throws FunctionException {
        // Converting to primitives first means every cell is validated before any boxing happens.
        double[][] values = rangeToDoubleArray(workbook, nSheetNum, range, nTextToZero, nBoolToZero);
        return toDoubleObjectMatrix(values);
    }

    /**
     *  Formula toDouble with Array value
     */
    public static final Object[][] toObjectArray(Workbook workbook, int nSheetNum, Object[][] inputArray
                                     , boolean nTextToZero, boolean nBoolToZero) throws FunctionException {
        double[][] values = toDoubleMatrix(workbook, nSheetNum, inputArray, nTextToZero, nBoolToZero);
        return toDoubleObjectMatrix(values);
    }

    public static final double[][] toDoubleMatrix(Workbook workbook, int nSheetNum, Object[][] inputArray
                                    , boolean nTextToZero, boolean nBoolToZero) throws FunctionException {
        // The column count is taken from the first row, so inputArray must have at least one row.
        double[][] values = new double[inputArray.length][inputArray[0].length];
        for (int x = 0; x < values.length; x++) {
            for (int y = 0; y < values[x].length; y++) {
                values[x][y] = FormulaValues.toDouble(workbook, nTextToZero, nBoolToZero, inputArray[x][y]);
            }
        }
        return values;
    }

    /**
     * Converts a string to a double, throws FuncUtil.RETURN_ERROR_VALUE if it can't.
     */
    public static final double stringToDouble(Workbook workbook, boolean nBoolWithDate, String value) throws FunctionException {
        try {
            double v;

            try {
                // The workbook's settings object is the parser itself. parse stores the value and
                // format type in it, which are read back immediately afterwards, so nothing else
                // may parse in between.
                NumberParser np = workbook.getSettings();
                np.parse(value.toCharArray());
                v = np.getValue();

                // percent data types (9, 10) are scaled by 0.01
                short dataType = np.getFormatType();
                // For example, a parsed value of 50 with format type 9 leaves v as 0.5.
                int percentMode = (dataType == 9 || dataType == 10)?
                        1: 0;
                if( percentMode != 0 ) {
                    v *= 0.01;
                }
            } catch(NumberFormatException e) {
                // Only a NumberFormatException from the parser reaches the style manager fallback.
                // Any other exception, including one thrown by the fallback, becomes
                // FuncUtil.RETURN_ERROR_VALUE in the outer catch.
                v = workbook.getStyleManager().parseValue(value, nBoolWithDate);
            }
            return v;
        } catch (Exception e) {
            throw FuncUtil.RETURN_ERROR_VALUE;
        }
    }

    /**
     * Converts a boolean value to a double where true = 1.0D and anything else = 0.0D
     */
    public static final double booleanToDouble(boolean value) {
        return value ? 1.0D : 0.0D;
    }

    public static final String toStringValue(Workbook workbook, Object value) throws FunctionException {
        if(value instanceof String)
            return (String)value;
        if(value instanceof ErrorValue)
            throw new FunctionException(((ErrorValue)value).getCode());
        if(value instanceof Number) {
            Number n = (Number)value;
            // Whole values print without a fraction: 3.0 gives "3" and 2.5 gives "2.5". Values
            // beyond long range saturate in longValue, so they compare unequal and use
            // Double.toString; 1e20 gives "1.0E20".
            if(n.doubleValue() == (double)n.longValue())
                return Long.toString(n.longValue());
            else
                return Double.toString(n.doubleValue());
        }
        // Booleans become "TRUE" or "FALSE". null and any unlisted type yield an empty string
        // rather than an error.
        if(value instanceof Boolean)
            return value.toString().toUpperCase();
        else
            return "";
    }

    public static final boolean toBoolean(boolean nTextError, Object value) throws FunctionException {
        try {
            if(value instanceof Boolean)
                return ((Boolean)value).booleanValue();
            if(value instanceof Number)
                return doubleToBoolean(((Number)value).doubleValue());
            if(value instanceof ErrorValue)
                throw new FunctionException(((ErrorValue)value).getCode());
            // With nTextError false, text is parsed and null means false. With it true, both text
            // and null throw RETURN_ERROR_VALUE, as does any other unlisted type.
            if(nTextError == false && value instanceof String)
                return stringToBoolean((String)value);
            if(nTextError == false && value == null)
                return false;
            else
                throw FuncUtil.RETURN_ERROR_VALUE;
        } catch(FunctionException e) {
            throw e;
        }
    }

    public static final boolean[][] toBooleanMatrix (boolean nTextError, Object[][] value) throws FunctionException {
        boolean[][] booleanArgs = new boolean[value.length][value[0].length];
        for(int x = 0; x < value.length; x++)
            for(int y = 0; y < value[x].length; y++)
                booleanArgs[x][y] = toBoolean(nTextError, value[x][y]);
        return booleanArgs;
    }


    /**
     * Converts a double value to a boolean where any non-zero value is true
     */
    public static final boolean doubleToBoolean(double value) {
        return value != 0D;
    }

    public static final boolean stringToBoolean(String value) throws FunctionException {
        try {
            // Locale.US keeps the upper-casing independent of the default locale, so "true" and
            // "True" both match. Other text, or a null value whose NullPointerException is caught
            // below, ends as RETURN_ERROR_VALUE.
            value = value.toUpperCase(Locale.US);
            if( value.equals("TRUE")){
                return true;
            }else if( value.equals("FALSE")){
                return false;
            } else {
                throw FuncUtil.RETURN_ERROR_VALUE;
            }
        } catch (Exception e) {
            throw FuncUtil.RETURN_ERROR_VALUE;
        }
    }

    /**
     * current Sheet에서 range에 해당하는 값들을 boolean타입의 matrix로 바꿔서 반환한다.
     * @param workbook - Workbook
     * @param range - CellRange
     * @return boolean matrix ( boolean[][] )
     */
    public static final boolean[][] rangeToBooleanMatrix(boolean nTextError, Workbook workbook, int nSheetNum
                                                    , CellRange range) throws FunctionException {
        // Nulls are treated by range shape: a single-cell range whose value is null throws code 2,
        // while a null inside a larger range counts as false.
        Object[][] value = ArrayEvaluator.evaluateArrayArg(workbook, nSheetNum, range);
        boolean[][] booleanArgs = new boolean[value.length][value[0].length];
        for(int x = 0; x < value.length; x++)
            for(int y = 0; y < value[x].length; y++)
                if(value[x][y] == null) {
                    // Range Reference자리에 null이 와서 Exception처리 해야 하는 경우
                    if(range.isSingleCell())
                        throw new FunctionException((byte)2);
                    else
                        booleanArgs[x][y] = false;
                }
                else {
                    // Range Reference value를 변환할 수 없는 경우 처리
                    try {
                        booleanArgs[x][y] = toBoolean(nTextError, value[x][y]);
                    } catch(FunctionException fe) {
                        // For example, "abc" inside A1:B2 leaves false in that slot, but "abc" in
                        // a single-cell range rethrows the conversion error.
                        if(range.isSingleCell())
                            throw fe;
                        else
                            booleanArgs[x][y] = false;
                    }
                }

        return booleanArgs;
    }

    public static Double[][] toDoubleObjectMatrix(double[][] values){
        // Although named width, the first dimension is the row count. values must have at least
        // one row, and the result has the same shape with each entry boxed.
        int width = values.length;
        int height = values[0].length;
        Double[][] result = new Double[width][height];
        for(int x = 0; x < width; x++){
            for(int y = 0; y < height; y++){
                result[x][y] = new Double(values[x][y]);
            }
        }
        return result;
    }
}
