/*
 * Supplies a two-column table that maps each engineering function name, from BESSELI through
 * OCT2HEX, to a key formed as extended.eng followed by that same name.
 */
package com.tf.cvcalc.doc.func;

public class EngineeringFunctionNames extends FunctionBase {
	public EngineeringFunctionNames() {
	}

	/**
	 * A new array is built on every call, so a caller can change the rows it gets back without
	 * affecting later calls. Rows are in alphabetical order of the names, and column 1 always
	 * repeats the column 0 name after the prefix. The FunctionBase parent contributes no members,
	 * so this class offers only this static table.
	 */
	public static final Object[][] getEngineeringFunctionTable() {
		Object[][] FUNCTION_TABLE = new Object[][]

				{{"BESSELI", "extended.eng.BESSELI"}, {"BESSELJ", "extended.eng.BESSELJ"},
						{"BESSELK", "extended.eng.BESSELK"}, {"BESSELY", "extended.eng.BESSELY"},
						{"BIN2DEC", "extended.eng.BIN2DEC"}, {"BIN2HEX", "extended.eng.BIN2HEX"},
						{"BIN2OCT", "extended.eng.BIN2OCT"}, {"COMPLEX", "extended.eng.COMPLEX"},
						{"CONVERT", "extended.eng.CONVERT"}, {"DEC2BIN", "extended.eng.DEC2BIN"},
						{"DEC2HEX", "extended.eng.DEC2HEX"}, {"DEC2OCT", "extended.eng.DEC2OCT"},
						{"DELTA", "extended.eng.DELTA"}, {"ERF", "extended.eng.ERF"}, {"ERFC", "extended.eng.ERFC"},
						{"FACTDOUBLE", "extended.eng.FACTDOUBLE"}, {"GESTEP", "extended.eng.GESTEP"},
						{"HEX2BIN", "extended.eng.HEX2BIN"}, {"HEX2DEC", "extended.eng.HEX2DEC"},
						{"HEX2OCT", "extended.eng.HEX2OCT"}, {"IMABS", "extended.eng.IMABS"},
						{"IMAGINARY", "extended.eng.IMAGINARY"}, {"IMARGUMENT", "extended.eng.IMARGUMENT"},
						{"IMCONJUGATE", "extended.eng.IMCONJUGATE"}, {"IMCOS", "extended.eng.IMCOS"},
						{"IMDIV", "extended.eng.IMDIV"}, {"IMEXP", "extended.eng.IMEXP"},
						{"IMLN", "extended.eng.IMLN"}, {"IMLOG10", "extended.eng.IMLOG10"},
						{"IMLOG2", "extended.eng.IMLOG2"}, {"IMPOWER", "extended.eng.IMPOWER"},
						{"IMPRODUCT", "extended.eng.IMPRODUCT"}, {"IMREAL", "extended.eng.IMREAL"},
						{"IMSIN", "extended.eng.IMSIN"}, {"IMSQRT", "extended.eng.IMSQRT"},
						{"IMSUB", "extended.eng.IMSUB"}, {"IMSUM", "extended.eng.IMSUM"},
						{"OCT2BIN", "extended.eng.OCT2BIN"}, {"OCT2DEC", "extended.eng.OCT2DEC"},
						{"OCT2HEX", "extended.eng.OCT2HEX"}};
		return FUNCTION_TABLE;
	}
}
