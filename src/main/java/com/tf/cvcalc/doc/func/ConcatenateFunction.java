package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Workbook;

/**
 * The worksheet function CONCATENATE (BIFF id 336): the texts of its arguments joined.
 */
public class ConcatenateFunction extends BaseFunction {

	public ConcatenateFunction() {
		setReturnKind((byte) 4);
		setCategory((byte) 0);
	}

	@Override
	public int[] getTypeTable() {
		return new int[] { 1 };
	}

	@Override
	public int getArgumentCount() {
		return 1;
	}

	@Override
	protected Object evaluateInternal(Workbook workbook, Object[] args, int callerR, int callerC, final int currentR, final int currentC, final int packedRef, final byte referenceMode, final boolean flag) {
		// callerR is the index of the sheet the formula is on
		StringArrayFunction texts = getFormatE(workbook);
		try {
			texts.setArgs(0, args, callerR, callerR);
			String[] values = texts.collectAllStrings();
			StringBuffer result = new StringBuffer();
			for (int i = 0; i < values.length; i++) {
				result.append(values[i]);
			}
			return result.toString();
		} catch (FunctionException e) {
			return new ErrorFactory(e.getCode());
		}
	}
}
