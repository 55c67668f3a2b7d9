package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.doc.Workbook;

/**
 * A {@link TextFunction} that uses error code 6 for a formula null value.
 */
public class ErrorTextFunction extends TextFunction {

	/**
	 * Constructs the function.
	 * 
	 * @param document The parsed document.
	 * @param flags The result type bitmask.
	 * @param unsupportedError The error code that is thrown for an unsupported argument.
	 * @param singleCellOnly If true, a cell range argument must be a single cell.
	 * @param rangeAllowed If true, a region argument is accepted.
	 * @param booleanAllowed Passed on to the superclass.
	 */
	public ErrorTextFunction(Workbook document, int flags, int unsupportedError,
			boolean singleCellOnly, boolean rangeAllowed, boolean booleanAllowed) {
		super(document, flags, unsupportedError, singleCellOnly, rangeAllowed, booleanAllowed);
	}
	
	/**
	 * Constructs the function for single cells only.
	 * 
	 * @param document The parsed document.
	 * @param flags The result type bitmask.
	 * @param unsupportedError The error code that is thrown for an unsupported argument.
	 */
	public ErrorTextFunction(Workbook document, int flags, int unsupportedError) {
		this(document, flags, unsupportedError, true, false, false);
	}

	@Override
	protected void resolveDefaults() {
		super.resolveDefaults();
		
		// The formula null error code.
		this.errorValue = 6;
	}
	
}
