/*
 * Holds one cell-format record: the kind, length, flags and two byte arrays given to the
 * constructor, plus font, alignment, border, fill, number-format, indent, rotation and color
 * values. setFormat, setAlignmentAndBorder and setDiagonalAndExtra fill those values in bulk. Most
 * accessors beyond plain getters and setters read or write one bit or one packed bit field inside
 * an int, leaving that int's other bits untouched. The bulk setters overwrite whole fields, so
 * calling one after the single-bit setters discards those changes. No method checks ranges or ties
 * one field to another.
 */
package com.tf.cvcalc.doc;

public class CellFormat implements FormatConstants {
    private int kind;
    private int length;
    /**
     * The constructor always overwrites this initial value.
     */
    private int flags = 3720191;
    /**
     * Both arrays are stored as passed and returned by their getters without copying, so a caller
     * that changes an array changes this format's data.
     */
    private byte[] primaryData;
    private byte[] secondaryData;
    /**
     * fontId and numberFormat start at -1 and indent at 24; these hold until setFormat or their
     * own setters run.
     */
    private int fontId = -1;
    private int alignmentFlags;
    private int fontWeight;
    private int borderStyle;
    private int fillPattern;
    private int numberFormat = -1;
    /**
     * Besides its value, indent carries the flag bits read by isNotLocked (bit 1, value 2) and
     * isNotHiddenFormula (bit 7, value 128); setIndent and setFormat replace them with the rest.
     */
    private int indent = 24;
    private int rotation;
    private int fontColor;
    /**
     * Packed as four 4-bit fields: bits 0-3 horizontal, 4-7 vertical, 8-11 reading order, 12-15
     * pattern type.
     */
    private int alignmentBits;
    /**
     * Four 7-bit fields: left in bits 0-6, right in 7-13, top in 16-22, bottom in 23-29; no
     * accessor here reads bits 14-15 or 30-31.
     */
    private int borderFlags;
    /**
     * Only bits 10-15 (mask 0xFC00) are read, through getDiagonalBorder.
     */
    private int diagonalFlags;
    /**
     * Two 7-bit fields in bits 0-6 and 7-13, the same masks as the left and right borders.
     */
    private int extraFlags;

    public CellFormat(int kind, int length, int flags, byte[] primaryData, byte[] secondaryData) {
        // Sets only the raw record fields; the decoded attributes keep their defaults until the
        // bulk setters or single setters run.
        this.kind = kind;
        this.length = length;
        this.flags = flags;
        this.primaryData = primaryData;
        this.secondaryData = secondaryData;
    }

    public void setFormat(int fontId, int alignmentFlags, int fontWeight, int borderStyle, int fillPattern, int numberFormat, int indent, int rotation, int fontColor) {
        // Overwrites nine fields at once, including indent, so the locked and hidden-formula bits
        // in indent come from the passed value.
        this.fontId = fontId;
        this.alignmentFlags = alignmentFlags;
        this.fontWeight = fontWeight;
        this.borderStyle = borderStyle;
        this.fillPattern = fillPattern;
        this.numberFormat = numberFormat;
        this.indent = indent;
        this.rotation = rotation;
        this.fontColor = fontColor;
    }

    public void setAlignmentAndBorder(int alignmentBits, int borderFlags) {
        this.alignmentBits = alignmentBits;
        this.borderFlags = borderFlags;
    }

    public void setDiagonalAndExtra(int diagonalFlags, int extraFlags) {
        this.diagonalFlags = diagonalFlags;
        this.extraFlags = extraFlags;
    }

    public int getKind() {
        return this.kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public byte[] getPrimaryData() {
        return this.primaryData;
    }

    public void setPrimaryData(byte[] primaryData) {
        this.primaryData = primaryData;
    }

    public byte[] getSecondaryData() {
        return this.secondaryData;
    }

    public void setSecondaryData(byte[] secondaryData) {
        this.secondaryData = secondaryData;
    }

    public boolean isUnderlined() {
        // Each flag getter and setter from here through setNotRotated tests or changes one bit of
        // flags through a FormatConstants mask; the isNot*, isUnlocked and isVisible getters
        // report true when their bit is clear.
        return (this.flags & BIT_26) >> 26 == 1;
    }

    public void setUnderlined(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_26;
        } else {
            this.flags &= ~BIT_26;
        }

    }

    public boolean isStrikethrough() {
        return (this.flags & BIT_28) >> 28 == 1;
    }

    public void setStrikethrough(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_28;
        } else {
            this.flags &= ~BIT_28;
        }

    }

    public boolean isOutlined() {
        return (this.flags & BIT_29) >> 29 == 1;
    }

    public void setOutlined(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_29;
        } else {
            this.flags &= ~BIT_29;
        }

    }

    public boolean isUnlocked() {
        return (this.flags & BIT_10) >> 10 == 0;
    }

    public void setUnlocked(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_10;
        } else {
            this.flags &= ~BIT_10;
        }

    }

    public boolean isVisible() {
        return (this.flags & BIT_11) >> 11 == 0;
    }

    public void setVisible(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_11;
        } else {
            this.flags &= ~BIT_11;
        }

    }

    public boolean isNotItalic() {
        return (this.flags & BIT_12) >> 12 == 0;
    }

    public void setNotItalic(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_12;
        } else {
            this.flags &= ~BIT_12;
        }

    }

    public boolean isNotSuperscript() {
        return (this.flags & BIT_13) >> 13 == 0;
    }

    public void setNotSuperscript(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_13;
        } else {
            this.flags &= ~BIT_13;
        }

    }

    public boolean isNotSubscript() {
        return (this.flags & BIT_16) >> 16 == 0;
    }

    public void setNotSubscript(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_16;
        } else {
            this.flags &= ~BIT_16;
        }

    }

    public boolean isNotMerged() {
        return (this.flags & BIT_17) >> 17 == 0;
    }

    public void setNotMerged(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_17;
        } else {
            this.flags &= ~BIT_17;
        }

    }

    public boolean isNotRotated() {
        return (this.flags & BIT_18) >> 18 == 0;
    }

    public void setNotRotated(boolean enabled) {
        if (enabled) {
            this.flags |= BIT_18;
        } else {
            this.flags &= ~BIT_18;
        }

    }

    public int getFontId() {
        return this.fontId;
    }

    public void setFontId(int fontId) {
        this.fontId = fontId;
    }

    public int getAlignmentFlags() {
        return this.alignmentFlags;
    }

    public void setAlignmentFlags(int alignmentFlags) {
        this.alignmentFlags = alignmentFlags;
    }

    public void setWrapText(boolean enabled) {
        if (enabled) {
            // Wrap text is bit 1 of alignmentFlags; -3 is ~2, so clearing it keeps every other
            // bit.
            this.alignmentFlags |= 2;
        } else {
            this.alignmentFlags &= -3;
        }

    }

    public boolean isWrapText() {
        return (this.alignmentFlags & 2) >> 1 == 1;
    }

    public void setShrinkToFit(boolean enabled) {
        if (enabled) {
            // Shrink-to-fit is bit 7; -129 is ~128.
            this.alignmentFlags |= 128;
        } else {
            this.alignmentFlags &= -129;
        }

    }

    public boolean isShrinkToFit() {
        return (this.alignmentFlags & 128) >> 7 == 1;
    }

    public int getFontWeight() {
        return this.fontWeight;
    }

    public void setFontWeight(int fontWeight) {
        this.fontWeight = fontWeight;
    }

    public boolean isBold() {
        // Bold only when the weight equals VALUE_700 exactly; any other weight, including one set
        // through setFontWeight, reads as not bold.
        return this.fontWeight == VALUE_700;
    }

    public void setBold(boolean enabled) {
        if (enabled) {
            this.fontWeight = VALUE_700;
        } else {
            // Turning bold off writes VALUE_400 rather than restoring the earlier weight.
            this.fontWeight = VALUE_400;
        }

    }

    public int getBorderStyle() {
        return this.borderStyle;
    }

    public void setBorderStyle(int borderStyle) {
        this.borderStyle = borderStyle;
    }

    public int getFillPattern() {
        return this.fillPattern;
    }

    public void setFillPattern(int fillPattern) {
        this.fillPattern = fillPattern;
    }

    public int getNumberFormat() {
        return this.numberFormat;
    }

    public void setNumberFormat(int numberFormat) {
        this.numberFormat = numberFormat;
    }

    public int getIndent() {
        return this.indent;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public boolean isNotLocked() {
        return (this.indent & 2) >> 1 == 0;
    }

    public void setNotLocked(boolean enabled) {
        // The bit is set when the argument is false: setNotLocked(false) puts 2 into indent, and
        // isNotLocked then returns false.
        if (!enabled) {
            this.indent |= 2;
        } else {
            this.indent &= -3;
        }

    }

    public boolean isNotHiddenFormula() {
        return (this.indent & 128) >> 7 == 0;
    }

    public void setNotHiddenFormula(boolean enabled) {
        // As in setNotLocked, false sets the bit, here 128 in indent.
        if (!enabled) {
            this.indent |= 128;
        } else {
            this.indent &= -129;
        }

    }

    public int getRotation() {
        return this.rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isRotationZero() {
        return this.rotation == 0;
    }

    public void setRotationZero(boolean enabled) {
        if (enabled) {
            this.rotation = 0;
        } else {
            // Any earlier angle is discarded; false always stores 1.
            this.rotation = 1;
        }

    }

    public int getFontColor() {
        return this.fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public boolean isColorAuto() {
        return this.fontColor == 0;
    }

    public void setColorAuto(boolean enabled) {
        if (enabled) {
            this.fontColor = 0;
        } else {
            // Any earlier color is discarded; false always stores 1.
            this.fontColor = 1;
        }

    }

    public int getAlignmentBits() {
        return this.alignmentBits;
    }

    public void setAlignmentBits(int alignmentBits) {
        this.alignmentBits = alignmentBits;
    }

    public int getHorizontalAlign() {
        return this.alignmentBits & 15;
    }

    public void setHorizontalAlign(int value) {
        // The value is ORed in without masking, so it must lie in 0-15; 16, for example, would
        // also set bit 4, the low bit of the vertical field.
        this.alignmentBits = this.alignmentBits & -16 | value;
    }

    public int getVerticalAlign() {
        // Mask 240 is bits 4-7; shifting by 4 gives 0-15.
        return (this.alignmentBits & 240) >> 4;
    }

    public void setVerticalAlign(int value) {
        // -241 is ~240; the value is shifted into bits 4-7 but not masked, so values above 15
        // spill into the reading-order field.
        this.alignmentBits = this.alignmentBits & -241 | value << 4;
    }

    public int getReadingOrder() {
        // 3840 (0xF00) selects bits 8-11.
        return (this.alignmentBits & 3840) >> 8;
    }

    public void setReadingOrder(int value) {
        this.alignmentBits = this.alignmentBits & -3841 | value << 8;
    }

    public int getPatternType() {
        // The char constant 0xF000 is promoted to int and selects bits 12-15, so the result is
        // 0-15.
        return (this.alignmentBits & '\uf000') >> 12;
    }

    public void setPatternType(int value) {
        // -61441 is ~0xF000; a value above 15 sets bits beyond the field.
        this.alignmentBits = this.alignmentBits & -61441 | value << 12;
    }

    public int getBorderFlags() {
        return this.borderFlags;
    }

    public void setBorderFlags(int borderFlags) {
        this.borderFlags = borderFlags;
    }

    public int getLeftBorder() {
        // Low 7 bits; borderFlags 0x3F85, for example, gives left 5 and right 127.
        return this.borderFlags & 127;
    }

    public void setLeftBorder(int value) {
        this.borderFlags = this.borderFlags & -128 | value;
    }

    public int getRightBorder() {
        // 16256 is 127 << 7, bits 7-13.
        return (this.borderFlags & 16256) >> 7;
    }

    public void setRightBorder(int value) {
        this.borderFlags = this.borderFlags & -16257 | value << 7;
    }

    public int getTopBorder() {
        // 8323072 is 127 << 16, bits 16-22.
        return (this.borderFlags & 8323072) >> 16;
    }

    public void setTopBorder(int value) {
        this.borderFlags = this.borderFlags & -8323073 | value << 16;
    }

    public int getBottomBorder() {
        // 1065353216 is 127 << 23, bits 23-29, so the shifted result is never negative.
        return (this.borderFlags & 1065353216) >> 23;
    }

    public void setBottomBorder(int value) {
        // -1065353217 is ~(127 << 23); the value is not masked, so it must fit in 7 bits.
        this.borderFlags = this.borderFlags & -1065353217 | value << 23;
    }

    public int getDiagonalFlags() {
        return this.diagonalFlags;
    }

    public void setDiagonalFlags(int diagonalFlags) {
        this.diagonalFlags = diagonalFlags;
    }

    public int getDiagonalBorder() {
        // The char constant 0xFC00 selects the six bits 10-15, giving 0-63.
        return (this.diagonalFlags & '\ufc00') >> 10;
    }

    public void setDiagonalBorder(int value) {
        // -64513 is ~0xFC00.
        this.diagonalFlags = this.diagonalFlags & -64513 | value << 10;
    }

    public int getExtraFlags() {
        return this.extraFlags;
    }

    public void setExtraFlags(int extraFlags) {
        this.extraFlags = extraFlags;
    }

    public int getExtraLow() {
        return this.extraFlags & 127;
    }

    public void setExtraLow(int value) {
        this.extraFlags = this.extraFlags & -128 | value;
    }

    public int getExtraHigh() {
        // 16256 is 127 << 7, the same field as the right border uses.
        return (this.extraFlags & 16256) >> 7;
    }

    public void setExtraHigh(int value) {
        this.extraFlags = this.extraFlags & -16257 | value << 7;
    }
}
