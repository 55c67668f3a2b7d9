package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Workbook;

/**
 * The worksheet function CHOOSE (BIFF id 100): the argument after the first that the first selects,
 * counting from 1; #VALUE! if there is none. An omitted argument gives 0.
 * Formulas with CHOOSE jump attributes are short-circuited by the evaluator instead.
 */
public class ChooseFunction extends BaseFunction {

	public ChooseFunction() {
		setReturnKind((byte) 3);
		setCategory((byte) 2);
	}

	@Override
	public int[] getTypeTable() {
		return new int[] { 1, 3 };
	}

	@Override
	public int getArgumentCount() {
		return 3;
	}

	@Override
	protected Object evaluateInternal(Workbook workbook, Object[] args, int callerR, int callerC, final int currentR, final int currentC, final int packedRef, final byte referenceMode, final boolean flag) {
		// callerR is the index of the sheet the formula is on
		ReferenceFunction index = getFormatA(workbook);
		try {
			index.setFlags(0, callerR, callerR);
			int chosen = toInt(new Double(index.evaluateValue(args[0])));
			if (chosen < 1 || chosen >= args.length) {
				return new ErrorFactory((byte) 2);
			}
			Object result = args[chosen];
			return result instanceof MissingArgument ? new Double(0.0) : result;
		} catch (FunctionException e) {
			return new ErrorFactory(e.getCode());
		}
	}
}
