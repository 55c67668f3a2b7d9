/*
 * Turns formula arguments into one flat array of texts. Call setArgs first to store the flags,
 * sheet, row and arguments; collectAllStrings then sends arrays to collectArray, references and
 * each range of a region to collectReference, and any other value to convert with effectiveFlags.
 * Array elements and cells of references are converted with argFlags instead. A TokenException
 * drops the current element or argument, while a FunctionException ends the whole collection.
 */
package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ArrayEvaluator;
import com.tf.cvcalc.doc.formula.FormulaValues;

import java.util.Vector;

/**
 * Collects the texts of formula arguments, according to the masks of {@link ArgumentSpec}:
 * the arguments themselves with the argument mask, the cells of references and the elements
 * of arrays with the mask for held values.
 */
public class StringArrayFunction extends StringResultFunction {

	/**
	 * Assigned only by setArgs, so collectAllStrings needs setArgs to run first.
	 */
	private Object[] args;

	/**
	 * Constructs the converter; see {@link ArgumentSpec}.
	 */
	public StringArrayFunction(Workbook workbook, int effectiveFlags, int argumentFlags, boolean singleCellOnly,
			boolean externalRefAllowed, boolean rangeAllowed) {
		super(workbook, effectiveFlags, argumentFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
	}

	/**
	 * Sets the flags and the arguments; see {@link ArgumentSpec#setFlags(int, int, int)}.
	 */
	public void setArgs(int flags, Object[] args, int sheetIndex, int rowIndex) {
		setFlags(flags, sheetIndex, rowIndex);
		this.args = args;
	}

	/**
	 * Returns the texts of all arguments, in order, leaving out the skipped ones.
	 * 
	 * @throws FunctionException if the masks reject a value
	 */
	public String[] collectAllStrings() throws FunctionException {
		Vector values = new Vector();
		for (int i = 0; i < this.args.length; i++) {
			Object arg = this.args[i];
			try {
				if (arg instanceof Object[][]) {
					// Bits 0x100000 to 0x800000 are tested from the lowest up: skip the array,
					// take each element, fail with errorArray, or add arrayResult once for the
					// whole array. With none of them set, the call is an error.
					if ((effectiveFlags & 0x100000) != 0) {
						throw new TokenException(this);
					} else if ((effectiveFlags & 0x200000) != 0) {
						collectArray((Object[][]) arg, values);
					} else if ((effectiveFlags & 0x400000) != 0) {
						throw new FunctionException(this.errorArray);
					} else if ((effectiveFlags & 0x800000) != 0) {
						values.addElement(this.arrayResult);
					} else {
						throw new IllegalArgumentException();
					}
				} else if (arg instanceof Region) {
					if (!rangeAllowed) {
						throw new FunctionException(this.errorNotAllowed);
					}
					// The ranges of a region are collected in order, each as if it were a separate
					// reference.
					Region region = (Region) arg;
					for (int k = 0; k < region.getSize(); k++) {
						collectReference(region.getRange(k), values);
					}
				} else if (arg instanceof CellRange && !(arg instanceof ErrorValue)) {
					collectReference((CellRange) arg, values);
				} else {
					values.addElement(convert(effectiveFlags, arg));
				}
			} catch (TokenException e) {
				// A skip drops only this argument, and the loop goes on with the next one.
				continue;
			}
		}

		String[] result = new String[values.size()];
		values.copyInto(result);
		return result;
	}

	private void collectReference(CellRange reference, Vector values) throws TokenException, FunctionException {
		// Uses the same scheme as arrays, with bits 0x10000 to 0x80000. The single-cell check
		// applies only when the cells are read.
		if ((effectiveFlags & 0x10000) != 0) {
			throw new TokenException(this);
		} else if ((effectiveFlags & 0x20000) != 0) {
			if (singleCellOnly && !reference.isSingleCell()) {
				throw new FunctionException(this.errorNotAllowed);
			}
			collectArray(ArrayEvaluator.evaluateArrayArg(document, rowIndex, reference), values);
		} else if ((effectiveFlags & 0x40000) != 0) {
			throw new FunctionException(this.errorNotAllowed);
		} else if ((effectiveFlags & 0x80000) != 0) {
			values.addElement(this.refResult);
		} else {
			throw new IllegalArgumentException();
		}
	}

	private void collectArray(Object[][] array, Vector values) throws FunctionException {
		for (int r = 0; r < array.length; r++) {
			for (int c = 0; c < array[r].length; c++) {
				try {
					values.addElement(convert(this.argFlags, array[r][c]));
				} catch (TokenException e) {
					continue;
				}
			}
		}
	}

	/**
	 * Converts a single value with the given mask.
	 */
	private String convert(int flags, Object value) throws TokenException, FunctionException {
		int shift;
		String preset;
		byte error;
		String converted;
		if (value instanceof String) {
			shift = 0;
			preset = this.textResult;
			error = this.errorText;
			converted = (String) value;
		} else if (value instanceof Number) {
			shift = 4;
			preset = this.numberResult;
			error = this.errorNumber;
			converted = FormulaValues.toStringValue(document, value);
		} else if (value instanceof Boolean) {
			shift = 8;
			preset = this.booleanResult;
			error = this.errorBoolean;
			converted = FormulaValues.toStringValue(document, value);
		} else if (value instanceof ErrorValue) {
			shift = 12;
			preset = this.errorResult;
			error = ((ErrorValue) value).getCode();
			converted = ((ErrorValue) value).getText();
		} else if (value instanceof MissingArgument) {
			shift = 28;
			preset = this.formulaResult;
			error = this.errorValue;
			converted = "";
		} else if (value == null) {
			shift = 24;
			preset = this.blankResult;
			error = this.errorEmpty;
			converted = "";
		} else {
			throw new FunctionException(this.errorNotAllowed);
		}

		// Each kind of value owns a four-bit field at its shift, tested from the low bit up: 1
		// skips, 2 returns the converted text, 4 throws the kind's error code, and 8 returns the
		// preset. For example, a number with flags 0x00000240 gets nibble 4 and throws
		// errorNumber, while with 0x00000020 it gets nibble 2 and returns its toStringValue text.
		int nibble = (flags >>> shift) & 0xF;
		if ((nibble & 1) != 0) {
			throw new TokenException(this);
		} else if ((nibble & 2) != 0) {
			return converted;
		} else if ((nibble & 4) != 0) {
			throw new FunctionException(error);
		} else if ((nibble & 8) != 0) {
			return preset;
		}
		throw new IllegalArgumentException();
	}
}
