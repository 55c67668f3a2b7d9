/*
 * Supplies the two-row table that maps ISEVEN and ISODD to their extended.info keys, building it
 * fresh on each call.
 */
package com.tf.cvcalc.doc.func;

public class InfoFunctionNames extends FunctionBase {
	public InfoFunctionNames() {
	}

	public static final Object[][] getInfoFunctionTable() {
		Object[][] FUNCTION_TABLE = new Object[][]{{"ISEVEN", "extended.info.ISEVEN"}, {"ISODD", "extended.info.ISODD"}};
		return FUNCTION_TABLE;
	}
}
