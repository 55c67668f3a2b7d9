package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Workbook;

/**
 * The worksheet function IF (BIFF id 1): its second argument if the condition is true, else its third,
 * or FALSE if there is none. An omitted result argument gives 0.
 * Formulas with IF jump attributes are short-circuited by the evaluator instead.
 */
public class IfFunction extends BaseFunction {

	public IfFunction() {
		setReturnKind((byte) 2);
		setCategory((byte) 2);
	}

	@Override
	public int[] getTypeTable() {
		return new int[] { 1, 3, 3 };
	}

	@Override
	public int getArgumentCount() {
		return 3;
	}

	@Override
	protected Object evaluateInternal(Workbook workbook, Object[] args, int callerR, int callerC, final int currentR, final int currentC, final int packedRef, final byte referenceMode, final boolean flag) {
		// callerR is the index of the sheet the formula is on
		LogicalFunction condition = getFormatL(workbook);
		try {
			condition.setReference(0, 0, 0, callerR, callerR);
			int chosen = condition.evaluateValue(args[0]) ? 1 : 2;
			if (chosen >= args.length) {
				return Boolean.FALSE;
			}
			Object result = args[chosen];
			return result instanceof MissingArgument ? new Double(0.0) : result;
		} catch (FunctionException e) {
			return new ErrorFactory(e.getCode());
		}
	}
}
