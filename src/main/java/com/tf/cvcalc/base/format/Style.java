package com.tf.cvcalc.base.format;

import java.awt.Font;

/**
 * A font record of the workbook's font pool ({@link FormatPool}): name, size in
 * points, colour, family and the bold/italic/underline/strike-out attributes.
 * Cell formats and rich text runs refer to fonts by their index in the pool.
 */
public class Style implements Cloneable {
	/** Style flag bits, as {@link #getStyleFlags()} returns them. */
	public static final int BOLD = 0x01;
	public static final int ITALIC = 0x02;
	public static final int STRIKE = 0x08;
	public static final int OUTLINE = 0x10;
	public static final int SHADOW = 0x20;
	public static final int STRIKE_FLAG = 0x40;

	private String name;
	private float size;
	private byte color;
	private byte family;
	private byte underline;
	private int flags;

	/**
	 * Creates a font.
	 * @param name the font name
	 * @param size the size in points
	 * @param color the colour index
	 * @param bold bold
	 * @param italic italic
	 * @param underline the underline kind (0 none, 1 single, 2 double)
	 * @param strike strike-out
	 * @param family the font family
	 */
	public Style(String name, int size, byte color, boolean bold, boolean italic, byte underline, boolean strike,
			byte family) {
		this.name = name;
		this.size = size;
		this.color = color;
		this.underline = underline;
		this.family = family;
		setBold(bold);
		setItalic(italic);
		setStrike(strike);
	}

	/** Converts a font size in points to the point size shown at the given zoom factor. */
	public static float toPointSize(float size, float zoom) {
		return size * zoom;
	}

	/** Returns an AWT font for measuring and drawing text in this font. */
	public final Font getFont() {
		int style = (isBold() ? Font.BOLD : 0) | (isItalic() ? Font.ITALIC : 0);
		return new Font(name, style, Math.round(size));
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/** Returns the size in points. */
	public final float getSize() {
		return size;
	}

	public final void setSize(float size) {
		this.size = size;
	}

	/** Returns the colour index. */
	public final byte getColor() {
		return color;
	}

	public final void setColor(byte color) {
		this.color = color;
	}

	public final byte getFamily() {
		return family;
	}

	public final void setFamily(byte family) {
		this.family = family;
	}

	/** Returns the style flag bits ({@link #BOLD}, {@link #ITALIC}, ...). */
	public final int getStyleFlags() {
		return flags;
	}

	public final boolean isBold() {
		return (flags & BOLD) != 0;
	}

	public final void setBold(boolean bold) {
		setFlag(BOLD, bold);
	}

	public final boolean isItalic() {
		return (flags & ITALIC) != 0;
	}

	public final void setItalic(boolean italic) {
		setFlag(ITALIC, italic);
	}

	public final boolean isStrike() {
		return (flags & STRIKE) != 0;
	}

	public final void setStrike(boolean strike) {
		setFlag(STRIKE, strike);
	}

	/** Returns the second strike-out flag (double strike-out). */
	public final boolean isStrikeFlag() {
		return (flags & STRIKE_FLAG) != 0;
	}

	public final void setStrikeFlag(boolean strikeFlag) {
		setFlag(STRIKE_FLAG, strikeFlag);
	}

	public final boolean isOutline() {
		return (flags & OUTLINE) != 0;
	}

	public final boolean isShadow() {
		return (flags & SHADOW) != 0;
	}

	/** Returns the underline kind (0 none, 1 single, 2 double, ...). */
	public final byte getUnderline() {
		return underline;
	}

	public final boolean isUnderline() {
		return underline != 0;
	}

	/** Sets a single underline, or none. */
	public final void setUnderline(boolean underline) {
		this.underline = (byte) (underline ? 1 : 0);
	}

	private void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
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
		if (!(obj instanceof Style))
			return false;
		Style other = (Style) obj;
		return (name == null ? other.name == null : name.equals(other.name)) && size == other.size
				&& color == other.color && family == other.family && underline == other.underline
				&& flags == other.flags;
	}

	@Override
	public int hashCode() {
		return ((((name == null ? 0 : name.hashCode()) * 31 + Float.floatToIntBits(size)) * 31 + color) * 31
				+ underline) * 31 + flags;
	}
}
