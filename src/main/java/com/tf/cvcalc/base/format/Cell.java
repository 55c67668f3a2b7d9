package com.tf.cvcalc.base.format;

/**
 * A cell format record (XF) of the workbook's format table: the font and number
 * format indexes, alignment, borders, fill and protection of a cell. Cells and
 * rows refer to these records by their index in {@link NumberFormats}.
 */
public class Cell implements Cloneable {
	/** Background value returned by {@link #getBackground()} for a cell without a fill. */
	public static final int NO_FILL = 0x10000000;

	private short fontIndex;
	private short formatIndex;

	// protection
	private boolean locked = true;
	private boolean hidden;
	private boolean quotePrefix;
	private boolean readOnly;

	// alignment
	private int horizontalAlignment;
	private int verticalAlignment = 2;
	private boolean wrapText;
	private boolean justifyLast;
	private boolean shrinkToFit;
	private boolean merged;
	private int indentLevel;
	private int orientation;
	private short rotation;
	private int readingOrder;

	// borders
	private byte leftBorderStyle;
	private byte leftBorderColor;
	private byte rightBorderStyle;
	private byte rightBorderColor;
	private byte topBorderStyle;
	private byte topBorderColor;
	private byte bottomBorderStyle;
	private byte bottomBorderColor;
	private byte diagonalBorderStyle;
	private byte diagonalBorderColor;
	private byte diagonalType;

	// fill
	private byte fillType;
	private byte foreColor = 64;
	private byte backColor = 65;

	public Cell() {
	}

	// ---- font and number format ----

	/** Returns the index of the cell's font in the font pool. */
	public final short getFontIndex() {
		return fontIndex;
	}

	public final void setFontIndex(short fontIndex) {
		this.fontIndex = fontIndex;
	}

	/** Returns the index of the cell's number format in the format registry. */
	public final short getFormatIndex() {
		return formatIndex;
	}

	public final void setFormatIndex(short formatIndex) {
		this.formatIndex = formatIndex;
	}

	/** Returns the number format index as the one byte the Format Cells dialog keeps. */
	public final byte getNumberFormat() {
		return (byte) formatIndex;
	}

	/** Returns 1 when typed text keeps a leading apostrophe (quote prefix), else 0. */
	public final byte getNumberFlag() {
		return (byte) (quotePrefix ? 1 : 0);
	}

	// ---- protection ----

	public final boolean isLocked() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		this.locked = locked;
	}

	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/** Returns the protection bits: 1 locked, 2 formula hidden. */
	public final byte getProtect() {
		return (byte) ((locked ? 1 : 0) | (hidden ? 2 : 0));
	}

	public final boolean isQuotePrefix() {
		return quotePrefix;
	}

	public final void setQuotePrefix(boolean quotePrefix) {
		this.quotePrefix = quotePrefix;
	}

	/** Returns true for a record that describes a cell style and must not be changed by formatting. */
	public final boolean isReadOnly() {
		return readOnly;
	}

	// ---- alignment ----

	public final void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	/** Returns the horizontal alignment (0 general, 1 left, 2 center, 3 right, ...). */
	public final int getRowSpan() {
		return horizontalAlignment;
	}

	public final void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	/** Returns the vertical alignment (0 top, 1 center, 2 bottom, ...). */
	public final int getIndent() {
		return verticalAlignment;
	}

	public final int getIndentLevel() {
		return indentLevel;
	}

	public final void setIndentLevel(int indentLevel) {
		this.indentLevel = indentLevel;
	}

	/** Returns the indent level as a byte. */
	public final byte getAlign() {
		return (byte) indentLevel;
	}

	public final void setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
	}

	/** Returns true when the text wraps. */
	public final boolean isLeft() {
		return wrapText;
	}

	public final void setShrinkToFit(boolean shrinkToFit) {
		this.shrinkToFit = shrinkToFit;
	}

	/** Returns true when the text shrinks to fit. */
	public final boolean isTop() {
		return shrinkToFit;
	}

	public final void setJustifyLast(boolean justifyLast) {
		this.justifyLast = justifyLast;
	}

	/** Returns true when the last line of justified text is justified too. */
	public final boolean isHAlign() {
		return justifyLast;
	}

	public final void setMerged(boolean merged) {
		this.merged = merged;
	}

	/** Returns true when the cell is part of a merged range. */
	public final boolean isMerged() {
		return merged;
	}

	/** Same as {@link #isMerged()}, as the Format Cells dialog reads it. */
	public final boolean isRight() {
		return merged;
	}

	public final void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/** Returns the text orientation (0 none, 1 stacked, 2 upward, 3 downward). */
	public final int getWidth() {
		return orientation;
	}

	public final void setRotation(short rotation) {
		this.rotation = rotation;
	}

	/** Returns the text rotation in degrees (0-180, 255 vertical). */
	public final short getCellWidth() {
		return rotation;
	}

	/** Returns true when the text runs vertically (stacked or rotation 255). */
	public final boolean isVAlign() {
		return orientation == 1 || rotation == 255;
	}

	/** Returns the reading order (0 context, 1 left-to-right, 2 right-to-left). */
	public final int getHeight() {
		return readingOrder;
	}

	/** Returns the alignment attributes packed in one value, for comparisons. */
	public final int getAlignment() {
		return (horizontalAlignment & 0x7) | (wrapText ? 0x8 : 0) | ((verticalAlignment & 0x7) << 4)
				| (justifyLast ? 0x80 : 0) | ((rotation & 0xFF) << 8) | ((indentLevel & 0xF) << 16)
				| (shrinkToFit ? 0x100000 : 0) | (merged ? 0x200000 : 0) | ((readingOrder & 0x3) << 22)
				| ((orientation & 0x3) << 24);
	}

	// ---- borders ----

	public final byte getLeftBorderType() {
		return leftBorderStyle;
	}

	public final void setLeftBorderStyle(byte style) {
		this.leftBorderStyle = style;
	}

	public final byte getLeftBorderColor() {
		return leftBorderColor;
	}

	public final void setLeftBorderColor(byte color) {
		this.leftBorderColor = color;
	}

	public final byte getRightBorderType() {
		return rightBorderStyle;
	}

	public final void setRightBorderStyle(byte style) {
		this.rightBorderStyle = style;
	}

	public final byte getRightBorderColor() {
		return rightBorderColor;
	}

	public final void setRightBorderColor(byte color) {
		this.rightBorderColor = color;
	}

	public final byte getTopBorderType() {
		return topBorderStyle;
	}

	public final void setTopBorderStyle(byte style) {
		this.topBorderStyle = style;
	}

	public final byte getTopBorderColor() {
		return topBorderColor;
	}

	public final void setTopBorderColor(byte color) {
		this.topBorderColor = color;
	}

	public final byte getBottomBorderType() {
		return bottomBorderStyle;
	}

	public final void setBottomBorderStyle(byte style) {
		this.bottomBorderStyle = style;
	}

	public final byte getBottomBorderColor() {
		return bottomBorderColor;
	}

	public final void setBottomBorderColor(byte color) {
		this.bottomBorderColor = color;
	}

	public final byte getDiagonalBorderType() {
		return diagonalBorderStyle;
	}

	public final void setDiagonalBorderStyle(byte style) {
		this.diagonalBorderStyle = style;
	}

	public final byte getDiagonalBorderColor() {
		return diagonalBorderColor;
	}

	public final void setDiagonalBorderColor(byte color) {
		this.diagonalBorderColor = color;
	}

	/** Returns which diagonals are drawn (1 down, 2 up, 3 both). */
	public final byte getDiagonalType() {
		return diagonalType;
	}

	public final void setDiagonalType(byte diagonalType) {
		this.diagonalType = diagonalType;
	}

	/** Returns the border attributes packed in one value, for comparisons. */
	public final long getBorderIndex() {
		long lines = (leftBorderStyle & 0xF) | ((rightBorderStyle & 0xF) << 4) | ((topBorderStyle & 0xF) << 8)
				| ((bottomBorderStyle & 0xF) << 12) | ((diagonalBorderStyle & 0xF) << 16) | ((diagonalType & 0x3) << 20);
		long colors = (leftBorderColor & 0x7FL) | ((rightBorderColor & 0x7FL) << 7) | ((topBorderColor & 0x7FL) << 14)
				| ((bottomBorderColor & 0x7FL) << 21) | ((diagonalBorderColor & 0x7FL) << 28);
		return lines | (colors << 22);
	}

	// ---- fill ----

	/** Returns the fill pattern (0 none, 1 solid, 2.. patterns). */
	public final byte getFillType() {
		return fillType;
	}

	public final void setFillType(byte fillType) {
		this.fillType = fillType;
	}

	/** Returns the pattern (foreground) colour index. */
	public final byte getForeColor() {
		return foreColor;
	}

	public final void setForeColor(byte color) {
		this.foreColor = color;
	}

	/** Returns the background colour index of the pattern. */
	public final byte getBackColor() {
		return backColor;
	}

	public final void setBackColor(byte color) {
		this.backColor = color;
	}

	/** Returns the colour index that fills the cell, or {@link #NO_FILL} when it has no fill. */
	public final int getBackground() {
		if (fillType == 0)
			return NO_FILL;
		return fillType == 1 ? foreColor & 0x7F : backColor & 0x7F;
	}

	/** Returns the fill attributes packed in one value, for comparisons. */
	public final int getFillIndex() {
		return (fillType & 0x3F) | ((foreColor & 0x7F) << 6) | ((backColor & 0x7F) << 13);
	}

	// ---- comparisons ----

	/** Returns true when the format shows something on an empty cell: a fill or a border. */
	public final boolean hasVisibleFormat() {
		return fillType != 0 || leftBorderStyle != 0 || rightBorderStyle != 0 || topBorderStyle != 0
				|| bottomBorderStyle != 0 || (diagonalType != 0 && diagonalBorderStyle != 0);
	}

	/** Returns true when the alignment or protection differs from a new format's. */
	public final boolean isCustomized() {
		Cell plain = new Cell();
		return getAlignment() != plain.getAlignment() || getProtect() != plain.getProtect()
				|| quotePrefix != plain.quotePrefix;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Cell))
			return false;
		Cell other = (Cell) obj;
		return fontIndex == other.fontIndex && formatIndex == other.formatIndex && getProtect() == other.getProtect()
				&& quotePrefix == other.quotePrefix && readOnly == other.readOnly && getAlignment() == other.getAlignment()
				&& getBorderIndex() == other.getBorderIndex() && getFillIndex() == other.getFillIndex();
	}

	@Override
	public int hashCode() {
		long borders = getBorderIndex();
		return ((((fontIndex * 31 + formatIndex) * 31 + getAlignment()) * 31 + (int) (borders ^ (borders >>> 32))) * 31
				+ getFillIndex()) * 31 + getProtect() + (quotePrefix ? 7 : 0);
	}
}
