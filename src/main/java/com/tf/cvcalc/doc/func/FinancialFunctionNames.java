/*
 * Supplies a two-column table that maps each financial function name, from ACCRINT through
 * YIELDMAT, to a key formed as extended.financial followed by that same name.
 */
package com.tf.cvcalc.doc.func;

public class FinancialFunctionNames extends FunctionBase {
	public FinancialFunctionNames() {
	}

	/**
	 * A new array is built on every call, so a caller can edit the rows it gets back without
	 * changing what later callers see. Rows are in alphabetical order of the names, and each key
	 * in column 1 repeats its column 0 name after the prefix. Nothing is inherited from
	 * FunctionBase beyond its empty constructor.
	 */
	public static final Object[][] getFinancialFunctionTable() {
		Object[][] FUNCTION_TABLE = new Object[][]{
				{"ACCRINT", "extended.financial.ACCRINT"}, 
				{"ACCRINTM", "extended.financial.ACCRINTM"},
				{"AMORDEGRC", "extended.financial.AMORDEGRC"},
				{"AMORLINC", "extended.financial.AMORLINC"},
				{"COUPDAYBS", "extended.financial.COUPDAYBS"},
				{"COUPDAYS", "extended.financial.COUPDAYS"},
				{"COUPDAYSNC", "extended.financial.COUPDAYSNC"},
				{"COUPNCD", "extended.financial.COUPNCD"},
				{"COUPNUM", "extended.financial.COUPNUM"},
				{"COUPPCD", "extended.financial.COUPPCD"},
				{"CUMIPMT", "extended.financial.CUMIPMT"},
				{"CUMPRINC", "extended.financial.CUMPRINC"},
				{"DISC", "extended.financial.DISC"},
				{"DOLLARDE", "extended.financial.DOLLARDE"},
				{"DOLLARFR", "extended.financial.DOLLARFR"},
				{"DURATION", "extended.financial.DURATION"},
				{"EFFECT", "extended.financial.EFFECT"},
				{"FVSCHEDULE", "extended.financial.FVSCHEDULE"},
				{"INTRATE", "extended.financial.INTRATE"},
				{"MDURATION", "extended.financial.MDURATION"},
				{"NOMINAL", "extended.financial.NOMINAL"},
				{"ODDFPRICE", "extended.financial.ODDFPRICE"},
				{"PRICE", "extended.financial.PRICE"},
				{"PRICEDISC", "extended.financial.PRICEDISC"},
				{"PRICEMAT", "extended.financial.PRICEMAT"},
				{"RECEIVED", "extended.financial.RECEIVED"},
				{"TBILLEQ", "extended.financial.TBILLEQ"},
				{"TBILLPRICE", "extended.financial.TBILLPRICE"},
				{"TBILLYIELD", "extended.financial.TBILLYIELD"},
				{"XIRR", "extended.financial.XIRR"},
				{"XNPV", "extended.financial.XNPV"},
				{"YIELD", "extended.financial.YIELD"},
				{"YIELDDISC", "extended.financial.YIELDDISC"},
				{"YIELDMAT", "extended.financial.YIELDMAT"}};
		return FUNCTION_TABLE;
	}
}
