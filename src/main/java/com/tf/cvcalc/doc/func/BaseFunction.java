/*
 * Common base for spreadsheet functions. It answers parameter and result type queries from the
 * subclass's type table. It reads the argument count limits and argument kinds from the inherited
 * SIGNATURE_TABLE, using the row chosen by returnKind, and reads argument type codes from
 * ArgTypeCodes, using the row chosen by category. Subclasses select these rows through the
 * protected setters, and both default to row 0. evaluate only forwards to evaluateInternal. The
 * static helpers turn numbers into integers while tolerating small floating-point error.
 */
package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.func.FunctionEvaluator;
import com.tf.cvcalc.base.func.FunctionSpec;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ArrayEvaluator;

public abstract class BaseFunction implements FunctionSpec, FunctionEvaluator, ValueFlags {
	protected byte paramRequirement = 2;

	protected Object functionValue = MISSING_ARG;
	private byte returnKind = 0;
	private byte category = 0;

	public abstract int[] getTypeTable();

	@Override
	public int[] getTypeList() {
		return getTypeTable();
	}

	@Override
	public int getParamType(int index) {
		// getTypeList returns getTypeTable, so parameter and result types give the same answer
		// unless a subclass overrides getTypeList.
		return this.resolveType(this.getTypeList(), index);
	}

	@Override
	public int getResultType(int index) {
		return this.resolveType(this.getTypeTable(), index);
	}

	/**
	 * An index past the end reuses the last entry, so the final entry covers any number of
	 * trailing arguments. Codes 4, 5 and 6 fold to 1, 2 and 3, and other codes pass through
	 * unchanged. Example: with the table {1, 4}, index 3 reads 4 and returns 1. An empty table
	 * throws.
	 */
	private int resolveType(int[] types, int index) {
		int typeCode;
		if (index >= types.length) {
			typeCode = types[types.length - 1];
		} else {
			typeCode = types[index];
		}

		if (typeCode == 4) {
			return 1;
		} else if (typeCode == 5) {
			return 2;
		} else {
			return typeCode == 6 ? 3 : typeCode;
		}
	}

	public abstract int getArgumentCount();

	public boolean isArrayFormula() {
		return false;
	}

	public boolean isArrayCapable() {
		return true;
	}

	public boolean isReferenceAllowed() {
		return true;
	}

	@Override
	public boolean isMacro() {
		return false;
	}

	/**
	 * A function that is not array-capable gets a 1x1 array whose only cell is null.
	 */
	public Object[][] evaluateArray(Object[] args) {
		if (this.isArrayCapable()) {
			return ArrayEvaluator.createResultArray(this, args);
		} else {
			Object[][] result = new Object[1][1];
			return result;
		}
	}

	public Object evaluate(Workbook workbook, Object[] args, int callerR, int callerC, final int currentR, final int currentC, final int packedRef, final byte referenceMode, final boolean flag) {
		return evaluateInternal(workbook, args, callerR, callerC, currentR, currentC, packedRef, referenceMode, flag);
	}

	protected abstract Object evaluateInternal(Workbook workbook, Object[] args, int callerR, int callerC, final int currentR, final int currentC, final int packedRef, final byte referenceMode, final boolean flag);

	protected final void setReturnKind(byte kind) {
		this.returnKind = kind;
	}

	public byte getReturnKind() {
		return this.returnKind;
	}

	protected final void setCategory(byte value) {
		this.category = value;
	}

	public byte getCategory() {
		return this.category;
	}

	/**
	 * Uses the same rule as resolveType: a position past the end of the row reuses its last entry.
	 */
	public final byte getCategoryValue(int position) {
		byte[] argTable = this.getCategoryTable();
		return position >= argTable.length ? argTable[argTable.length - 1] : argTable[position];
	}

	public final byte[] getCategoryTable() {
		return ArgTypeCodes.argTypeTable[(this.category)];
	}

	public boolean isOptional() {
		return false;
	}

	public boolean isVariadic() {
		return false;
	}

	public boolean isLazy() {
		return false;
	}

	/**
	 * Any value that is not a Number, null included, counts as 0.0.
	 */
	protected final double toDouble(Object value) {
		return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
	}

	public final boolean isSpecialToken() {
		return SIGNATURE_TABLE[returnKind][0] == 33;
	}

	public final int getMinArgs() {
		return SIGNATURE_TABLE[this.returnKind][1];
	}

	public final int getMaxArgs() {
		return SIGNATURE_TABLE[this.returnKind][2];
	}

	/**
	 * Argument kinds start at column 3 of the row, after the marker, minimum and maximum columns.
	 * There is no clamping, so an index beyond the row throws.
	 */
	public final byte getArgKind(int index) {
		return SIGNATURE_TABLE[this.returnKind][3 + index];
	}

	/**
	 * Every index gets the same default type and default value, taken from the two protected
	 * fields.
	 */
	public byte getDefaultType(int index) {
		return this.paramRequirement;
	}

	public Object getDefaultValue(int index) {
		return this.functionValue;
	}

	// Values lying just short of the next integer away from zero are rounded up to it
	public static int toInt(Number value) {
		// An Integer is already exact, so it skips the rounding step.
		if (value instanceof Integer) {
			return value.intValue();
		} else {
			int i = value.intValue();
			double d = value.doubleValue();
			// intValue saturates at these bounds, so they are returned unchanged; stepping past
			// them would overflow. Example: 2.9999999 truncates to 2, the difference 0.9999999
			// exceeds 0.99999976, and the result is 3.
			if (i != Integer.MAX_VALUE && i != Integer.MIN_VALUE) {
				double diff = d - (double) i;
				// Zero takes the negative branch here, so 0.9999999 stays 0 while -0.9999999
				// becomes -1.
				if (i > 0) {
					if (diff > 0.99999976) {
						++i;
					}
				} else if (diff <= -0.99999976) {
					--i;
				}

				return i;
			} else {
				return i;
			}
		}
	}

	// Values lying just short of the next integer away from zero are rounded up to it
	public static long toLong(Number value) {
		// A Long or an Integer is already exact and is returned directly.
		if (!(value instanceof Long) && !(value instanceof Integer)) {
			long i = value.longValue();
			double d = value.doubleValue();
			if (i != Long.MAX_VALUE && i != Long.MIN_VALUE) {
				double diff = d - (double) i;
				// Zero takes the positive branch here, so 0.9999999 becomes 1 while -0.9999999
				// stays 0.
				if (i >= 0L) {
					if (diff > 0.99999976) {
						++i;
					}
				} else if (diff <= -0.99999976) {
					--i;
				}

				return i;
			} else {
				return i;
			}
		} else {
			return value.longValue();
		}
	}

	/**
	 * Each getFormat accessor looks up its function object in the workbook's function table on
	 * every call, and nothing is cached here.
	 */
	protected ReferenceFunction getFormatA(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getRefFunc();
	}

	protected RangeFunction getFormatB(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getValueArrayFunc();
	}

	protected RangeFunction getFormatC(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getValueFunc();
	}

	protected ReferenceFunction getFormatD(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getRefArrayFunc();
	}

	protected StringArrayFunction getFormatE(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getArrayFunc();
	}

	protected TextFunction getFormatF(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getArrayOtherFunc();
	}

	protected StringArrayFunction getFormatG(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getRefArgFunc();
	}

	protected TextFunction getFormatH(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getRefOtherFunc();
	}

	protected BooleanArgEvaluator getFormatI(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getGroupFunc();
	}

	protected LogicalFunction getFormatJ(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getTableArrayFunc();
	}

	protected BooleanArgEvaluator getFormatK(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getGroupRefFunc();
	}

	protected LogicalFunction getFormatL(Workbook workbook) {
		return workbook.getFormulaEngine().getFunctionTable().getTableFunc();
	}
}
