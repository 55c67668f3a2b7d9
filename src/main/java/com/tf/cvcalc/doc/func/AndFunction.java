package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Workbook;

/**
 * The worksheet function AND (BIFF id 36): TRUE if all the boolean values of its arguments are true;
 * #VALUE! if they hold no boolean value.
 */
public class AndFunction extends BaseFunction {

	public AndFunction() {
		setReturnKind((byte) 1);
		setCategory((byte) 1);
	}

	@Override
	public int[] getTypeTable() {
		return new int[] { 6 };
	}

	@Override
	public int getArgumentCount() {
		return 1;
	}

	@Override
	protected Object evaluateInternal(Workbook workbook, Object[] args, int callerR, int callerC, final int currentR, final int currentC, final int packedRef, final byte referenceMode, final boolean flag) {
		// callerR is the index of the sheet the formula is on
		BooleanArgEvaluator booleans = getFormatK(workbook);
		try {
			booleans.setArgs(0, args, callerR, callerR);
			boolean[] values = booleans.collectAllBooleans();
			if (values.length == 0) {
				return new ErrorFactory((byte) 2);
			}
			for (int i = 0; i < values.length; i++) {
				if (!values[i]) {
					return Boolean.FALSE;
				}
			}
			return Boolean.TRUE;
		} catch (FunctionException e) {
			return new ErrorFactory(e.getCode());
		}
	}
}
