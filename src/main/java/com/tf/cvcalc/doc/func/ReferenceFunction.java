package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ArrayEvaluator;
import com.tf.cvcalc.doc.formula.FormulaValues;

/**
 * Converts one formula argument to a number, according to the masks of {@link ArgumentSpec}.
 * A reference or an array gives the value of its first cell, converted with the mask for held values.
 */
public class ReferenceFunction extends ScalarFunction {

	/**
	 * Constructs the converter; see {@link ArgumentSpec}.
	 */
	public ReferenceFunction(Workbook workbook, int effectiveFlags, int argumentFlags, boolean singleCellOnly,
			boolean externalRefAllowed, boolean rangeAllowed) {
		super(workbook, effectiveFlags, argumentFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
	}

	/**
	 * Converts the passed argument to a number.
	 * 
	 * @param value a Boolean, String, Number, ErrorValue, MissingArgument, Object[][], Region, CellRange or null
	 * @return the number
	 * @throws FunctionException if the mask rejects the value or a text is no number
	 */
	public double evaluateValue(Object value) throws FunctionException {
		if (value instanceof Object[][]) {
			if ((effectiveFlags & 0x200000) != 0) {
				return evaluateResolved(ArrayEvaluator.getCellValue(document, rowIndex, value, 0, 0));
			} else if ((effectiveFlags & 0x400000) != 0) {
				throw new FunctionException(this.errorArray);
			} else if ((effectiveFlags & 0x800000) != 0) {
				return numericSlot6;
			}
			throw new IllegalArgumentException();
		} else if (value instanceof Region) {
			if (!rangeAllowed) {
				throw new FunctionException(this.errorNotAllowed);
			}
			return evaluateReference(((Region) value).getRange(0));
		} else if (value instanceof CellRange && !(value instanceof ErrorValue)) {
			return evaluateReference((CellRange) value);
		}
		return convert(effectiveFlags, value);
	}

	private double evaluateReference(CellRange reference) throws FunctionException {
		if ((effectiveFlags & 0x20000) != 0) {
			if (singleCellOnly && !reference.isSingleCell()) {
				throw new FunctionException(this.errorNotAllowed);
			}
			return evaluateResolved(ArrayEvaluator.getCellValue(document, rowIndex, reference, 0, 0));
		} else if ((effectiveFlags & 0x40000) != 0) {
			throw new FunctionException(this.errorNotAllowed);
		} else if ((effectiveFlags & 0x80000) != 0) {
			return numericSlot5;
		}
		throw new IllegalArgumentException();
	}

	private double evaluateResolved(Object value) throws FunctionException {
		return convert(this.argFlags, value);
	}

	/**
	 * Converts a single value with the given mask.
	 */
	private double convert(int flags, Object value) throws FunctionException {
		int shift;
		double preset;
		byte error;
		double converted = 0.0;
		if (value instanceof String) {
			shift = 0;
			preset = numericSlot1;
			error = this.errorText;
			if ((flags & 2) != 0) {
				try {
					converted = FormulaValues.stringToDouble(document, false, (String) value);
				} catch (FunctionException e) {
					if (errorOnText) {
						throw new FunctionException(this.errorText);
					}
					converted = textAsTrue ? 1.0 : 0.0;
				}
			}
		} else if (value instanceof Number) {
			shift = 4;
			preset = numericSlot2;
			error = this.errorNumber;
			converted = ((Number) value).doubleValue();
		} else if (value instanceof Boolean) {
			shift = 8;
			preset = numericSlot3;
			error = this.errorBoolean;
			converted = ((Boolean) value).booleanValue() ? 1.0 : 0.0;
		} else if (value instanceof ErrorValue) {
			shift = 12;
			preset = numericSlot4;
			error = ((ErrorValue) value).getCode();
			converted = cellTrue ? 1.0 : 0.0;
		} else if (value instanceof MissingArgument) {
			shift = 28;
			preset = numericSlot8;
			error = this.errorValue;
			converted = altTrue ? 1.0 : 0.0;
		} else if (value == null) {
			shift = 24;
			preset = numericSlot7;
			error = this.errorEmpty;
			converted = refTrue ? 1.0 : 0.0;
		} else {
			throw new FunctionException(this.errorNotAllowed);
		}

		int nibble = (flags >>> shift) & 0xF;
		if ((nibble & 2) != 0) {
			return converted;
		} else if ((nibble & 4) != 0) {
			throw new FunctionException(error);
		} else if ((nibble & 8) != 0) {
			return preset;
		}
		throw new IllegalArgumentException();
	}
}
