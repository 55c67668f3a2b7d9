package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ArrayEvaluator;

/**
 * Converts formula argument values to text, according to a result type bitmask
 * that decides for each kind of value whether it is converted, rejected with an
 * error or replaced by a preset result.
 */
public class TextFunction extends StringResultFunction {

	// the row and column offsets
	private int rowOffset;

	private int colOffset;

	/**
	 * Constructs the function.
	 * 
	 * @param document The parsed document.
	 * @param flags The result type bitmask.
	 * @param unsupportedError The error code that is thrown for an unsupported argument.
	 * @param singleCellOnly If true, a cell range argument must be a single cell.
	 * @param rangeAllowed If true, a region argument is accepted.
	 * @param booleanAllowed Passed on to the superclass.
	 */
	public TextFunction(Workbook document, int flags, int unsupportedError,
			boolean singleCellOnly, boolean rangeAllowed, boolean booleanAllowed) {
		super(document, flags, unsupportedError, singleCellOnly, rangeAllowed, booleanAllowed);
	}

	/**
	 * Constructs the function for single cells only.
	 * 
	 * @param document The parsed document.
	 * @param flags The result type bitmask.
	 * @param unsupportedError The error code that is thrown for an unsupported argument.
	 */
	public TextFunction(Workbook document, int flags, int unsupportedError) {
		// Shorthand constructor: single cells only, Region arguments rejected, and false passed on
		// as booleanAllowed.
		this(document, flags, unsupportedError, true, false, false);
	}

	/**
	 * Sets a bitmask with all of the available result type flags that will be used to produce the result.
	 * 
	 * @param flags The bitmask which combines the flags for all field types.
	 * @param rowOffset The row offset.
	 * @param colOffset The column offset.
	 * @param rowNumber The row index of the current cell.
	 * @param colNumber The column index of the current cell.
	 */
	public void setRangeWithOffsets(int flags, int rowOffset, int colOffset, int rowNumber, int colNumber) {
		// Calls the superclass directly, because the override below would reset the current cell
		// to 0, 0.
		super.setFlags(flags, rowNumber, colNumber);
		this.rowOffset = rowOffset;
		this.colOffset = colOffset;
	}
	
	/**
	 * Sets a bitmask with all of the available result type flags that will be used to produce the result.
	 * The current cell is set to 0, 0 and the passed indices are kept as offsets.
	 * 
	 * @param flags The bitmask which combines the flags for all field types. 
	 */
	@Override
	public void setFlags(int flags, int rowNumber, int colNumber) {
		// The current cell is fixed at 0, 0, so the given row and column only act as offsets into
		// a referenced range.
		super.setFlags(flags, 0, 0);
		this.rowOffset = rowNumber;
		this.colOffset = colNumber;
	}

	/**
	 * Converts the passed value to a display string.
	 * 
	 * @param value A Boolean, String, Number, ErrorValue, ArrayValue, Object[][], Region,
	 * CellRange or null object.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	public String toText(Object value) throws FunctionException {

		String result = null;

		// Each value kind owns three adjacent bits, tested in this order: convert, reject, preset
		// result. The lowest set bit wins, so 0x2 | 0x4 still returns the string. If none of the
		// three is set, an IllegalArgumentException is thrown. Types not listed here yield null.
		if (value instanceof Boolean) {
			result = formatBoolean(effectiveFlags, (Boolean) value);
		} else if (value instanceof String) {
			result = formatString(effectiveFlags, (String) value);
		} else if (value instanceof Number) {
			result = formatNumber(effectiveFlags, (Number) value);
		} else if (value instanceof ErrorValue) {
			result = formatFormula(effectiveFlags, (ErrorValue) value);
		} else if (value instanceof MissingArgument) {
			// MissingArgument is checked before null and has its own flag group, separate from the
			// one for an empty cell.
			result = formatFormulaNull(effectiveFlags);
		} else if (value == null) {
			result = formatNull(effectiveFlags);
		} else if (value instanceof Object[][]) {
			result = formatArray((Object[][]) value);
		} else if (value instanceof Region) {
			// Only the first range of a region is converted.
			if (!this.rangeAllowed) {
				throw new FunctionException(this.errorNotAllowed);
			}
			result = formatRange(((Region) value).getRange(0));
		} else if (value instanceof CellRange) {
			// A bare CellRange is not checked against rangeAllowed; only the range flag group
			// decides.
			result = formatRange((CellRange) value);
		}

		return result;
	}

	/**
	 * Converts the passed value to a display string.
	 * 
	 * @param range A CellRange object.
	 * 
	 * @return The result string.
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatRange(CellRange range) throws FunctionException {
		String result = null;
		
		if ((effectiveFlags & 0x20000) != 0) {
			// The single-cell rule applies only when the referenced value is converted, not in the
			// reject or preset branches.
			if (this.singleCellOnly && !range.isSingleCell()) {
				throw new FunctionException(this.errorNotAllowed);
			}
			// The cell read inside the range is shifted by rowOffset and colOffset.
			Object value = ArrayEvaluator.getCellValue(document, sheetIndex, range, rowOffset, colOffset);
			result = formatReference(value);
		} else if ((effectiveFlags & 0x40000) != 0) {
			throw new FunctionException(this.errorNotAllowed);
		} else if ((effectiveFlags & 0x80000) != 0) {
			result = refResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Converts the passed value to a display string.
	 * 
	 * @param array A two-dimensional array of objects.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatArray(Object[][] array) throws FunctionException {
		String result = null;

		if ((effectiveFlags & 0x200000) != 0) {
			// Arrays always yield their element at 0, 0; the offsets do not apply here.
			Object value = ArrayEvaluator.getCellValue(document, sheetIndex, array, 0, 0);
			result = formatReference(value);
		} else if ((effectiveFlags & 0x400000) != 0) {
			throw new FunctionException(this.errorNotAllowed);
		} else if ((effectiveFlags & 0x800000) != 0) {
			result = arrayResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Converts the passed referenced value to a display string, using the default flags.
	 * 
	 * @param value An {@link ErrorValue}, {@link Boolean}, {@link String},
	 * {@link Number} or null object.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatReference(Object value) throws FunctionException {
		String result = null;

		// A value read from a range or array is checked against argFlags, not effectiveFlags. A
		// MissingArgument or any unlisted type gives null here.
		if (value instanceof Boolean) {
			result = formatBoolean(this.argFlags, (Boolean) value);
		} else if (value instanceof String) {
			result = formatString(this.argFlags, (String) value);
		} else if (value instanceof Number) {
			result = formatNumber(this.argFlags, (Number) value);
		} else if (value instanceof ErrorValue) {
			result = formatFormula(this.argFlags, (ErrorValue) value);
		} else if (value == null) {
			result = formatNull(this.argFlags);
		}

		return result;
	}

	/**
	 * Converts a null value to a display string.
	 * 
	 * @param nullFlags The flags to check the returned value for.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatNull(int nullFlags) throws FunctionException {
		String result = null;

		if ((nullFlags & 0x2000000) != 0) {
			result = ""; //$NON-NLS-1$
		} else if ((nullFlags & 0x4000000) != 0) {
			throw new FunctionException(this.errorEmpty);
		} else if ((nullFlags & 0x8000000) != 0) {
			result = this.blankResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Converts a formula null value to a display string.
	 * 
	 * @param fnErrFlags The flags to check the returned value for.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatFormulaNull(int fnErrFlags) throws FunctionException {
		String result = null;

		if ((fnErrFlags & 0x20000000) != 0) {
			result = ""; //$NON-NLS-1$
		} else if ((fnErrFlags & 0x40000000) != 0) {
			throw new FunctionException(this.errorValue);
		} else if ((fnErrFlags & 0x80000000) != 0) {
			// Reached when the sign bit 0x80000000 is set. The literal is a negative int, but the
			// AND test handles it like any other bit.
			result = this.formulaResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Converts the passed value to a display string.
	 * 
	 * @param formErrFlags The flags to check the returned value for.
	 * @param error The formula error value.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatFormula(int formErrFlags, ErrorValue error) throws FunctionException {
		String result = null;

		if ((formErrFlags & 0x2000) != 0) {
			result = error.getText();
		} else if ((formErrFlags & 0x4000) != 0) {
			// Unlike the other reject branches, this throws the error's own code rather than a
			// fixed one.
			throw new FunctionException(error.getCode());
		} else if ((formErrFlags & 0x8000) != 0) {
			result = this.errorResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Converts the passed value to a display string.
	 * 
	 * @param numFlags The flags to check the returned value for.
	 * @param number A numeric value.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatNumber(int numFlags, Number number) throws FunctionException {
		String result = null;

		if ((numFlags & 0x20) != 0) {
			// Whole values print without a fraction: 3.0 gives "3", 2.5 gives "2.5" and -0.0 gives
			// "0". NaN and the infinities fail this test and print as "NaN", "Infinity" or
			// "-Infinity".
			if (number.doubleValue() == number.longValue()) {
				result = Long.toString(number.longValue());
			} else {
				result = Double.toString(number.doubleValue());
			}
		} else if ((numFlags & 0x40) != 0) {
			throw new FunctionException(this.errorNumber);
		} else if ((numFlags & 0x80) != 0) {
			result = this.numberResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Converts the passed value to a display string.
	 * 
	 * @param strFlags The flags to check the returned value for.
	 * @param string A string.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatString(int strFlags, String string) throws FunctionException {
		String result = null;
		if ((strFlags & 2) != 0) {
			result = string;
		} else if ((strFlags & 4) != 0) {
			throw new FunctionException(this.errorText);
		} else if ((strFlags & 8) != 0) {
			result = this.textResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Converts the passed value to a display string.
	 * 
	 * @param boolFlags The flags to check the returned value for.
	 * @param bool A Boolean value.
	 * @return The result string.
	 * 
	 * @throws FunctionException if the result is not allowed by the instance's flags.
	 */
	private String formatBoolean(int boolFlags, Boolean bool) throws FunctionException {
		String result = null;

		if ((boolFlags & 0x200) != 0) {
			// Gives "TRUE" or "FALSE".
			result = bool.toString().toUpperCase();
		} else if ((boolFlags & 0x400) != 0) {
			throw new FunctionException(this.errorBoolean);
		} else if ((boolFlags & 0x800) != 0) {
			result = this.booleanResult;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}
}
