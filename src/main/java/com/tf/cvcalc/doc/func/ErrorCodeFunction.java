package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.doc.Workbook;

/**
 * A {@link ReferenceFunction} that uses error code 6 (#N/A) for a missing argument.
 */
public class ErrorCodeFunction extends ReferenceFunction {

	/**
	 * Constructs the converter; see {@link ArgumentSpec}.
	 */
	public ErrorCodeFunction(Workbook workbook, int effectiveFlags, int argumentFlags, boolean singleCellOnly,
			boolean externalRefAllowed, boolean rangeAllowed) {
		super(workbook, effectiveFlags, argumentFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
	}

	@Override
	protected void resolveDefaults() {
		super.resolveDefaults();

		// The missing argument error code.
		this.errorValue = 6;
	}
}
