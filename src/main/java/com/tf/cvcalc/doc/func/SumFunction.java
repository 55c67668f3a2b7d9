package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;

import java.util.Vector;

/**
 * The worksheet function SUM (BIFF id 4): the sum of the numbers of its arguments.
 * Numbers, texts that are numbers and booleans given directly count; in references
 * and arrays only numbers count.
 */
public class SumFunction extends BaseFunction {

	// converts texts, numbers and booleans given directly; the other kinds keep the converter's mask
	private static final int FLAGS = 0x00000222;

	public SumFunction() {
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
		RangeFunction numbers = getFormatB(workbook);
		try {
			// that converter takes no list of references: each reference of a list is summed as an argument
			Vector list = new Vector();
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Region) {
					for (int k = 0; k < ((Region) args[i]).getSize(); k++) {
						list.addElement(((Region) args[i]).getRange(k));
					}
				} else {
					list.addElement(args[i]);
				}
			}
			numbers.setArgsWithRef(FLAGS, list.toArray(), callerR, callerR);
			numbers.setErrorOnText(true);
			double[] values = numbers.collectAllNumbers();
			double sum = 0.0;
			for (int i = 0; i < values.length; i++) {
				sum += values[i];
			}
			return new Double(sum);
		} catch (FunctionException e) {
			return new ErrorFactory(e.getCode());
		}
	}
}
