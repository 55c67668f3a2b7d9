package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.doc.Workbook;

/**
 * The base of the converters to text: adds the preset result for each kind of value.
 */
public abstract class StringResultFunction extends ArgumentSpec {

	/** the result for a reference */
	protected String refResult;

	/** the result for an array */
	protected String arrayResult;

	/** the result for an empty value */
	protected String blankResult;

	/** the result for a missing argument */
	protected String formulaResult;

	/** the result for an error value */
	protected String errorResult;

	/** the result for a number */
	protected String numberResult;

	/** the result for a text */
	protected String textResult;

	/** the result for a boolean */
	protected String booleanResult;

	/**
	 * Constructs the converter; see {@link ArgumentSpec}.
	 */
	public StringResultFunction(Workbook document, int effectiveFlags, int argFlags, boolean singleCellOnly,
			boolean externalRefAllowed, boolean rangeAllowed) {
		super(document, effectiveFlags, argFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
	}

	@Override
	protected void resolveDefaults() {
		super.resolveDefaults();
		this.refResult = "";
		this.arrayResult = "";
		this.blankResult = "";
		this.formulaResult = "";
		this.errorResult = "";
		this.numberResult = "";
		this.textResult = "";
		this.booleanResult = "";
	}
}
