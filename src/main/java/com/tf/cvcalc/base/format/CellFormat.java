package com.tf.cvcalc.base.format;

/**
 * A number format of the workbook's {@link FormatRegistry}: its id, which cell
 * formats refer to, and its Excel format code.
 */
public class CellFormat {
	private final int formatId;
	private final String pattern;

	public CellFormat(int formatId, String pattern) {
		this.formatId = formatId;
		this.pattern = pattern;
	}

	/** Returns the format code, for example "#,##0.00". */
	public final String getPattern() {
		return pattern;
	}

	/** Returns the id of the format. */
	public final int getFormatId() {
		return formatId;
	}

	/**
	 * Writes a number as plain text, up to 15 significant digits, with thousands
	 * separators when <code>grouped</code>.
	 */
	public static String formatNumber(double value, boolean grouped) {
		return new NumberText(value, grouped).getText();
	}

	@Override
	public String toString() {
		return pattern;
	}
}
