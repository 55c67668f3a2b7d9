package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.doc.Workbook;

/**
 * The base of the converters to boolean values: adds the presets for
 * error values, missing arguments and empty values.
 */
public abstract class BoolArgumentSpec extends ArgumentSpec {

	/** the result for an error value */
	protected boolean flagKb;

	/** the result for a missing argument */
	protected boolean flagLb;

	/** the result for an empty value */
	protected boolean flagMb;

	/**
	 * Constructs the converter; see {@link ArgumentSpec}.
	 */
	public BoolArgumentSpec(Workbook document, int effectiveFlags, int argFlags, boolean singleCellOnly,
			boolean externalRefAllowed, boolean rangeAllowed) {
		super(document, effectiveFlags, argFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
	}

	@Override
	protected void resolveDefaults() {
		super.resolveDefaults();
		if (this.booleanDirty) {
			this.booleanDirty = false;
			this.flagKb = false;
			this.flagLb = false;
			this.flagMb = false;
		}
	}
}
