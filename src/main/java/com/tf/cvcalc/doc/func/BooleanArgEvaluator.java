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
 * Collects the boolean values of formula arguments, according to the masks of {@link ArgumentSpec}:
 * the arguments themselves with the argument mask, the cells of references and the elements
 * of arrays with the mask for held values.
 */
public class BooleanArgEvaluator extends BoolArgumentSpec {

	private Object[] args;

	/**
	 * Constructs the converter; see {@link ArgumentSpec}.
	 */
	public BooleanArgEvaluator(Workbook workbook, int effectiveFlags, int argumentFlags, boolean singleCellOnly,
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
	 * Returns the boolean values of all arguments, in order, leaving out the skipped ones.
	 * 
	 * @throws FunctionException if the masks reject a value
	 */
	public boolean[] collectAllBooleans() throws FunctionException {
		Vector values = new Vector();
		for (int i = 0; i < this.args.length; i++) {
			Object arg = this.args[i];
			try {
				if (arg instanceof Object[][]) {
					if ((effectiveFlags & 0x100000) != 0) {
						throw new TokenException(this);
					} else if ((effectiveFlags & 0x200000) != 0) {
						collectArray((Object[][]) arg, values);
					} else if ((effectiveFlags & 0x400000) != 0) {
						throw new FunctionException(this.errorArray);
					} else {
						throw new IllegalArgumentException();
					}
				} else if (arg instanceof Region) {
					if (!rangeAllowed) {
						throw new FunctionException(this.errorNotAllowed);
					}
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
				continue;
			}
		}

		boolean[] result = new boolean[values.size()];
		for (int k = 0; k < result.length; k++) {
			result[k] = ((Boolean) values.elementAt(k)).booleanValue();
		}
		return result;
	}

	private void collectReference(CellRange reference, Vector values) throws TokenException, FunctionException {
		if ((effectiveFlags & 0x10000) != 0) {
			throw new TokenException(this);
		} else if ((effectiveFlags & 0x20000) != 0) {
			if (singleCellOnly && !reference.isSingleCell()) {
				throw new FunctionException(this.errorNotAllowed);
			}
			collectArray(ArrayEvaluator.evaluateArrayArg(document, rowIndex, reference), values);
		} else if ((effectiveFlags & 0x40000) != 0) {
			throw new FunctionException(this.errorNotAllowed);
		} else {
			throw new IllegalArgumentException();
		}
	}

	private void collectArray(Object[][] array, Vector values) throws FunctionException {
		for (int r = 0; r < array.length; r++) {
			for (int c = 0; c < array[r].length; c++) {
				// text and empty values that references and arrays hold are skipped
				if (array[r][c] instanceof String || array[r][c] == null) {
					continue;
				}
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
	private Boolean convert(int flags, Object value) throws TokenException, FunctionException {
		int shift;
		byte error;
		boolean converted;
		if (value instanceof String) {
			shift = 0;
			error = this.errorText;
			converted = (flags & 2) != 0 && FormulaValues.stringToBoolean((String) value);
		} else if (value instanceof Number) {
			shift = 4;
			error = this.errorNumber;
			converted = ((Number) value).doubleValue() != 0.0;
		} else if (value instanceof Boolean) {
			shift = 8;
			error = this.errorBoolean;
			converted = ((Boolean) value).booleanValue();
		} else if (value instanceof ErrorValue) {
			shift = 12;
			error = ((ErrorValue) value).getCode();
			converted = this.flagKb;
		} else if (value instanceof MissingArgument) {
			shift = 28;
			error = this.errorValue;
			converted = this.flagLb;
		} else if (value == null) {
			shift = 24;
			error = this.errorEmpty;
			converted = this.flagMb;
		} else {
			throw new FunctionException(this.errorNotAllowed);
		}

		int nibble = (flags >>> shift) & 0xF;
		if ((nibble & 1) != 0) {
			throw new TokenException(this);
		} else if ((nibble & 2) != 0) {
			return Boolean.valueOf(converted);
		} else if ((nibble & 4) != 0) {
			throw new FunctionException(error);
		}
		throw new IllegalArgumentException();
	}
}
