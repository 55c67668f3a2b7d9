/*
 * Supplies a two-column table that maps each date function name to its key under extended.date,
 * building a new array on each call.
 */
package com.tf.cvcalc.doc.func;

public class DateFunctionNames {
	public DateFunctionNames() {
	}

	public static final Object[][] getDateFunctionTable() {
		Object[][] FUNCTION_TABLE = new Object[][]{{"EDATE", "extended.date.EDATE"}, {"EOMONTH", "extended.date.EOMONTH"}, {"NETWORKDAYS", "extended.date.NETWORKDAYS"}, {"WEEKNUM", "extended.date.WEEKNUM"}, {"WORKDAY", "extended.date.WORKDAY"}, {"YEARFRAC", "extended.date.YEARFRAC"}};
		return FUNCTION_TABLE;
	}
}
