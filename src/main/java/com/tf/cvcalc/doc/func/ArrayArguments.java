/*
 * Turns function arguments into flat arrays of cell values and pairs two arguments into matching
 * numeric arrays. A cell range is first evaluated, then read row by row, and a scalar becomes a
 * one-element array. collectNumericPairs flattens each argument this way before it converts the
 * values. unwrapSingleCells stands apart: it replaces each 1x1 nested array in a value array with
 * its single value.
 */
package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ArrayValue;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ArrayEvaluator;
import com.tf.cvcalc.doc.formula.FormulaValues;

import java.util.ArrayList;
import java.util.List;

public class ArrayArguments {
	/**
	 * Both arguments must flatten to the same length, or the method throws code 6. An error value
	 * on either side throws that error's code. If converting either side of a pair throws, the
	 * whole pair is dropped, so the two result arrays stay aligned. Example: A = {1, "x", 3} and B
	 * = {4, 5, 6}; if converting "x" throws, the result is {{1, 3}, {4, 6}}.
	 */
	public static double[][] collectNumericPairs(Workbook workbook, int callerR, Object argA, Object argB, boolean checkType)
			throws FunctionException {
		Object[] inputA = flattenArgument(workbook, callerR, argA, checkType);
		Object[] inputB = flattenArgument(workbook, callerR, argB, checkType);

		if (inputA.length != inputB.length) {
			throw new FunctionException((byte) 6);
		} else {
			boolean shouldReport = workbook.getIdGenerator().isJavaLocaleOnly();
			List<Double> vA = new ArrayList<>();
			List<Double> vB = new ArrayList<>();

			for (int i = 0; i < inputA.length; ++i) {
				Object pairA = inputA[i];
				Object pairB = inputB[i];
				if (pairA instanceof ErrorValue) {
					throw new FunctionException(((ErrorValue) pairA).getCode());
				} else if (pairB instanceof ErrorValue) {
					throw new FunctionException(((ErrorValue) pairB).getCode());
				} else {
					// pairs that cannot be converted to numbers are skipped
					try {
						// Both values are converted before either is added, so a failure on the B
						// side leaves no unmatched entry in vA.
						double valA = FormulaValues.toDoubleWithDefault(workbook, shouldReport, checkType, false, pairA);
						double valB = FormulaValues.toDoubleWithDefault(workbook, shouldReport, checkType, false, pairB);
						vA.add(valA);
						vB.add(valB);
					} catch (Exception ignored) {
						;
					}
				}
			}

			double[] finalA = new double[vA.size()];
			double[] finalB = new double[vB.size()];

			for (int j = 0; j < vA.size(); ++j) {
				finalA[j] = (vA.get(j)).doubleValue();
				finalB[j] = (vB.get(j)).doubleValue();
			}

			double[][] result = new double[][]{finalA, finalB};
			return result;
		}
	}

	/**
	 * A range is evaluated against callerR before it is flattened. A bare ArrayValue is rejected
	 * with code 2. When checkType is set, a scalar that is not a Number is rejected: an error
	 * value throws its own code and any other value throws code 2.
	 */
	public static Object[] flattenArgument(Workbook workbook, int callerR, Object arg, boolean checkType)
			throws FunctionException {
		Object[] result;
		if (arg instanceof CellRange) {
			Object[][] rangeValues = ArrayEvaluator.evaluateArrayArg(workbook, callerR, (CellRange) arg);
			result = flattenCells(rangeValues);
		} else if (arg instanceof Object[][]) {
			result = flattenCells((Object[][]) arg);
		} else {
			if (arg instanceof ArrayValue) {
				throw new FunctionException((byte) 2);
			}

			if (checkType && !(arg instanceof Number)) {
				if (arg instanceof ErrorValue) {
					throw new FunctionException(((ErrorValue) arg).getCode());
				}

				throw new FunctionException((byte) 2);
			}

			result = new Object[]{arg};
		}

		return result;
	}

	public static Object[] flattenCells(Object[][] cells) {
		// Expects a non-empty, rectangular array, because the output size is taken from the length
		// of the first row.
		Object[] flat = new Object[cells.length * cells[0].length];
		int idx = 0;

		for (int r = 0; r < cells.length; ++r) {
			for (int c = 0; c < cells[r].length; ++c) {
				flat[idx++] = cells[r][c];
			}
		}

		return flat;
	}

	/**
	 * Works in place on the caller's array, and a null or empty array does nothing. Only nested
	 * arrays of exactly one row and one column are replaced; larger ones are left as they are.
	 */
	public static void unwrapSingleCells(Object[] values) {
		if (values != null && values.length > 0) {
			for (int i = 0; i < values.length; ++i) {
				if (values[i] instanceof Object[][]) {
					Object[][] nested = (Object[][]) values[i];
					if (nested.length == 1 && nested[0].length == 1) {
						values[i] = nested[0][0];
					}
				}
			}

		}
	}
}
