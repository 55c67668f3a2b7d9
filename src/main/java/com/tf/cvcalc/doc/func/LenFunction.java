package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Workbook;

/**
 * The worksheet function LEN (BIFF id 32): the number of characters of the text of its argument.
 */
public class LenFunction extends BaseFunction {

	public LenFunction() {
		setReturnKind((byte) 0);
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
		TextFunction text = getFormatF(workbook);
		try {
			text.setRangeWithOffsets(0, 0, 0, callerR, callerR);
			return new Double(text.toText(args[0]).length());
		} catch (FunctionException e) {
			return new ErrorFactory(e.getCode());
		}
	}
}
