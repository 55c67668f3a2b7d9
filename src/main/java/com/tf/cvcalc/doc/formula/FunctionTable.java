/*
 * Builds twelve function evaluator instances for one Workbook and exposes each through a getter.
 * They come in six pairs: one member is built with flags false, true, false, and its array twin
 * with true, false, false, each also getting two int codes. Every array twin receives the same
 * first code, 572670498. Some CODE constants equal the literal values passed in the constructor,
 * but the constructor writes the literals directly.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BooleanArgEvaluator;
import com.tf.cvcalc.doc.func.ErrorCodeFunction;
import com.tf.cvcalc.doc.func.ErrorTextFunction;
import com.tf.cvcalc.doc.func.LogicalFunction;
import com.tf.cvcalc.doc.func.RangeFunction;
import com.tf.cvcalc.doc.func.ReferenceFunction;
import com.tf.cvcalc.doc.func.StringArrayFunction;
import com.tf.cvcalc.doc.func.TextFunction;
import com.tf.cvcalc.doc.func.ValueFlags;

/**
 * This is a container class for function instances
 */
public class FunctionTable implements ValueFlags {

	/**
	 * Several constants repeat earlier values: CODE_5, CODE_7, CODE_13 and CODE_17 are all
	 * 572670498, and CODE_3 and CODE_9 are both 1109541922.
	 */
	public static final int CODE_1 = 555893796;

	public static final int CODE_2 = 286344226;
		
	public static final int CODE_3 = 1109541922;

	public static final int CODE_4 = 303121442;

	public static final int CODE_5 = 572670498;

	public static final int CODE_6 = 286343457;
		
	public static final int CODE_7 = 572670498;

	public static final int CODE_8 = 303120673;

	public static final int CODE_9 = 1109541922;

	public static final int CODE_10 = 303121442;

	public static final int CODE_11 = 287458338;

	public static final int CODE_12 = 286344226;

	public static final int CODE_13 = 572670498;

	public static final int CODE_14 = 303120930;

	public static final int CODE_15 = 287457826;

	public static final int CODE_16 = 286343714;

	public static final int CODE_17 = 572670498;

	public static final int CODE_18 = 303120930;

	public static final int CODE_19 = 555893282;

	public static final int CODE_20 = 286343714;

	public static final int CODE_21 = 1109541410;

	public static final int CODE_22 = 303120930;

	public static final int CODE_23 = 555893282;

	public static final int CODE_24 = 286343714;

	private RangeFunction valueArrayFunc;

	private RangeFunction valueFunc;

	/**
	 * Holds an ErrorCodeFunction, so that type must be a ReferenceFunction subtype.
	 */
	private ReferenceFunction refFunc;

	private ReferenceFunction refArrayFunc;
		
	private StringArrayFunction arrayFunc;

	private StringArrayFunction refArgFunc;

	/**
	 * Holds an ErrorTextFunction, which must therefore be a TextFunction subtype.
	 */
	private TextFunction refOtherFunc;

	private TextFunction arrayOtherFunc;

	private BooleanArgEvaluator groupFunc;

	private BooleanArgEvaluator groupRefFunc;

	private LogicalFunction tableFunc;

	private LogicalFunction tableArrayFunc;
		
	/**
	 * Constructor
	 */
	public FunctionTable(Workbook workbook) {
		// Both codes equal CODE_1 and CODE_2; the next line builds the array twin of this pair.
		this.valueFunc = new RangeFunction(workbook, 555893796, 286344226, false, true, false);
		this.valueArrayFunc = new RangeFunction(workbook, 572670498, 286343457, true, false, false);
		this.refFunc = new ErrorCodeFunction(workbook, 1109541922, 303121442, false, true, false);
		this.refArrayFunc = new ReferenceFunction(workbook, 572670498, 303120673, true, false, false);
		// Built with the same arguments as refFunc and refOtherFunc (1109541922, 303121442, false,
		// true, false), and paired with arrayFunc on the next line.
		this.refArgFunc = new StringArrayFunction(workbook, 1109541922, 303121442, false, true, false);
		this.arrayFunc = new StringArrayFunction(workbook, 572670498, 303120930, true, false, false);
		this.refOtherFunc = new ErrorTextFunction(workbook, 1109541922, 303121442, false, true, false);
		this.arrayOtherFunc = new TextFunction(workbook, 572670498, 303120930, true, false, false);
		// groupRefFunc and tableFunc receive identical arguments, as do groupFunc and
		// tableArrayFunc; only the class differs.
		this.groupRefFunc = new BooleanArgEvaluator(workbook, 1109541410, 303120930, false, true, false);
		this.groupFunc = new BooleanArgEvaluator(workbook, 572670498, 303120930, true, false, false);
		this.tableFunc = new LogicalFunction(workbook, 1109541410, 303120930, false, true, false);
		this.tableArrayFunc = new LogicalFunction(workbook, 572670498, 303120930, true, false, false);
	}


	/**
	 * Only the constructor assigns these private fields, so each getter returns the instance built
	 * there.
	 */
	public RangeFunction getValueArrayFunc() {
		return valueArrayFunc;
	}

	public RangeFunction getValueFunc() {
		return valueFunc;
	}

	public ReferenceFunction getRefFunc() {
		return refFunc;
	}

	public ReferenceFunction getRefArrayFunc() {
		return refArrayFunc;
	}

	public StringArrayFunction getArrayFunc() {
		return arrayFunc;
	}

	public StringArrayFunction getRefArgFunc() {
		return refArgFunc;
	}

	public TextFunction getRefOtherFunc() {
		return refOtherFunc;
	}

	public TextFunction getArrayOtherFunc() {
		return arrayOtherFunc;
	}

	public BooleanArgEvaluator getGroupFunc() {
		return groupFunc;
	}

	public BooleanArgEvaluator getGroupRefFunc() {
		return groupRefFunc;
	}

	public LogicalFunction getTableFunc() {
		return tableFunc;
	}

	public LogicalFunction getTableArrayFunc() {
		return tableArrayFunc;
	}
}
