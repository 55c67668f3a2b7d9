package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.doc.Workbook;

/**
 * The base of the argument converters: holds the masks that decide, for each kind of value,
 * whether a function argument is skipped, converted, rejected with an error or replaced by a preset.
 * <p>
 * A mask holds one nibble per kind of value, from the lowest: text, number, boolean, error,
 * reference, array, empty and missing argument. In a nibble 1 skips the value, 2 converts it,
 * 4 rejects it with an error and 8 replaces it with the preset.
 */
public abstract class ArgumentSpec {

	/** the document the arguments come from */
	protected Workbook document;

	/** the mask for the arguments themselves */
	protected int effectiveFlags;

	/** the mask for the values that references and arrays hold */
	protected int argFlags;

	/** the sheet index passed with the flags */
	protected int sheetIndex;

	/** the index passed after the sheet index with the flags; the converters read the current sheet from it */
	protected int rowIndex;

	/** if true, a reference argument must be a single cell */
	protected boolean singleCellOnly;

	/** if true, references into other workbooks are read through the external book */
	protected boolean externalRefAllowed;

	/** if true, a list of references is accepted */
	protected boolean rangeAllowed;

	/** set when a boolean setting of a subclass has been changed from its default */
	protected boolean booleanDirty = true;

	/** the error index for a reference or list that is not allowed */
	protected byte errorNotAllowed;

	/** the error index for a rejected array */
	protected byte errorArray;

	/** the error index for a rejected boolean */
	protected byte errorBoolean;

	/** the error index for a rejected or unconvertible text */
	protected byte errorText;

	/** the error index for a rejected number */
	protected byte errorNumber;

	/** the error index for a rejected missing argument */
	protected byte errorValue;

	/** the error index for a rejected empty value */
	protected byte errorEmpty;

	// the mask given at construction; flags passed to setFlags override it nibble by nibble
	private final int initialFlags;

	/**
	 * Constructs the converter.
	 * 
	 * @param document the document
	 * @param effectiveFlags the default mask for the arguments
	 * @param argFlags the mask for the values that references and arrays hold
	 * @param singleCellOnly if true, a reference argument must be a single cell
	 * @param rangeAllowed if true, a list of references is accepted
	 * @param externalRefAllowed if true, references into other workbooks are read through the external book
	 */
	public ArgumentSpec(Workbook document, int effectiveFlags, int argFlags, boolean singleCellOnly,
			boolean rangeAllowed, boolean externalRefAllowed) {
		this.document = document;
		this.initialFlags = effectiveFlags;
		this.effectiveFlags = effectiveFlags;
		this.argFlags = argFlags;
		this.singleCellOnly = singleCellOnly;
		this.externalRefAllowed = externalRefAllowed;
		this.rangeAllowed = rangeAllowed;
	}

	/**
	 * Sets the mask for the next arguments and resets all settings to their defaults.
	 * 
	 * @param flags the mask; each nibble that is 0 keeps the nibble of the default mask
	 * @param sheetIndex the sheet index
	 * @param rowIndex the index of the current sheet
	 */
	public void setFlags(int flags, int sheetIndex, int rowIndex) {
		int merged = 0;
		for (int shift = 0; shift < 32; shift += 4) {
			int nibble = (flags >>> shift) & 0xF;
			if (nibble == 0) {
				nibble = (this.initialFlags >>> shift) & 0xF;
			}
			merged |= nibble << shift;
		}
		this.effectiveFlags = merged;
		this.sheetIndex = sheetIndex;
		this.rowIndex = rowIndex;
		resolveDefaults();
	}

	/**
	 * Resets the error indexes to #VALUE!; subclasses reset their own settings.
	 */
	protected void resolveDefaults() {
		this.errorNotAllowed = 2;
		this.errorArray = 2;
		this.errorBoolean = 2;
		this.errorText = 2;
		this.errorNumber = 2;
		this.errorValue = 2;
		this.errorEmpty = 2;
	}
}
