/*
 * Stores one spreadsheet row: row-level settings (level, style index and a short of flag bits) and
 * the row's cells in a sparse window, an array whose slot 0 is column firstIndex and whose last
 * slot is column lastIndex. getValue maps a column into that window and returns the shared
 * EMPTY_VALUE for columns outside it or for null slots, so readers never get null. setValue grows
 * the window through shiftValues, and trimEmptyEdges shrinks it. The typed setters reuse the
 * existing cell object when its kind matches and otherwise install a new one through setValue.
 * clone relies on copyTo to copy each cell.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.NumberFormats;
import com.tf.cvcalc.base.util.ChangeInfo;
import com.tf.cvcalc.base.util.Span;
import com.tf.cvcalc.base.util.StringUtil;
import com.tf.cvcalc.doc.util.CellData;

public class CellRow implements CellAttributes {
    /**
     * Bit values of flags; the accessors below use the same numbers as literals: bits 0-3 outline
     * level, 16 collapsed, 32 suppressed, 64 dirty, 128 has style index, 256 locked, 512 hidden.
     */
    private static final short FLAG_BIT_64 = 64;
    private static final short FLAG_BIT_128 = 128;
    private static final short FLAG_BIT_256 = 256;
    private static final short FLAG_BIT_512 = 512;
    /**
     * Shared placeholder returned for every absent cell; setValue turns it into null, so it is
     * never stored in values.
     */
    protected static final CellRefToken EMPTY_VALUE = new CellRefToken((short)0);
    /**
     * An empty row has firstIndex 0, lastIndex -1 and a zero-length values; otherwise
     * values.length equals lastIndex - firstIndex + 1. Column indexes are kept as short, so they
     * must fit in a short.
     */
    protected short firstIndex;
    protected short lastIndex;
    protected CellData[] values;
    protected short level;
    protected short styleIndex;
    protected short flags;

    public CellRow(short level, short styleIndex, boolean dirty) {
        // reset runs first, so the window is empty and setDirty starts from flags 0; styleIndex is
        // assigned directly, so the has-style bit 128 stays clear until setStyleIndex or
        // setHasStyleIndex runs.
        this.reset();
        this.level = level;
        this.styleIndex = styleIndex;
        this.setDirty(dirty);
    }

    protected void reset() {
        this.firstIndex = 0;
        this.lastIndex = -1;
        this.values = new CellData[0];
    }

    protected CellRow(CellRow source) {
        // Ignores source and only resets; clone fills the copy afterwards through copyTo.
        this.reset();
    }

    public final CellData getValue(int index) {
        // The slot is index - firstIndex: with firstIndex 5, column 7 reads values[2], while
        // column 4 or a null slot yields EMPTY_VALUE.
        return this.values != null && this.containsRange(index, index) && this.values[index - this.firstIndex] != null ? this.values[index - this.firstIndex] : EMPTY_VALUE;
    }

    public boolean containsRange(int start, int end) {
        // An empty row (lastIndex -1) contains no range whose end is 0 or more.
        return this.firstIndex <= start && this.lastIndex >= end;
    }

    public boolean overlapsRange(int start, int end) {
        return this.firstIndex <= end && this.lastIndex >= start;
    }

    public final void setValue(int index, CellData value) {
        // When the row has a style index, a blank cell whose XF index equals the row's style is
        // dropped; null and EMPTY_VALUE also become null.
        if (value != null && value != EMPTY_VALUE) {
            if (value.isBlank() && this.hasStyleIndex() && value.getXfIndex() == this.getStyleIndex()) {
                value = null;
            }
        } else {
            value = null;
        }

        // Clearing only nulls the slot, and columns outside the window are ignored; the window
        // keeps its size until trimEmptyEdges runs.
        if (value == null) {
            if (index >= this.firstIndex && index <= this.lastIndex) {
                this.values[index - this.firstIndex] = value;
            }
        } else {
            if (this.values != null && this.values.length != 0) {
                if (index < this.firstIndex) {
                    // Growing left: with window 5..7 and index 2, the new array has 7 - 2 + 1 = 6
                    // slots, the old three land at offset 3, and firstIndex becomes 2.
                    this.shiftValues(0, this.firstIndex - index, this.values.length, this.values.length, this.lastIndex - index + 1);
                    this.firstIndex = (short)index;
                } else if (index > this.lastIndex) {
                    // Growing right: with window 5..7 and index 10, the array grows to 10 - 5 + 1
                    // = 6 slots with the old cells kept in slots 0..2.
                    this.shiftValues(0, 0, this.values.length, this.values.length, index - this.firstIndex + 1);
                    this.lastIndex = (short)index;
                }
            } else {
                this.firstIndex = this.lastIndex = (short)index;
                this.values = new CellData[1];
            }

            this.values[index - this.firstIndex] = value;
        }

    }

    // Copies the values into a new array of newLength, moving the tail from tailPos to the end when a gap remains.
    protected void shiftValues(int srcPos, int destPos, int length, int tailPos, int newLength) {
        CellData[] shifted = new CellData[newLength];
        System.arraycopy(this.values, srcPos, shifted, destPos, length);
        // The tail copy runs only when the main copy neither fills the new array nor reaches the
        // old array's end; the calls from setValue and trimEmptyEdges all skip it.
        if (destPos + length != shifted.length && srcPos + length != this.values.length) {
            System.arraycopy(this.values, tailPos, shifted, newLength - (this.values.length - tailPos), this.values.length - tailPos);
        }

        this.values = shifted;
    }

    public final int lastNonBlankIndex() {
        // Scans down from lastIndex and stops above column 0, so 0 is returned both when no cell
        // has a nonzero type code and when only column 0 has one; the firstIndex check ends the
        // scan at the window's left edge.
        for(int index = this.lastIndex; index > 0; --index) {
            if (index < this.firstIndex) {
                return 0;
            }

            if (this.getValue(index).getShortValue() != 0) {
                return index;
            }
        }

        return 0;
    }

    public boolean isEmptyOrBlank() {
        return this.lastIndex == -1 ? true : this.isEmptyOrBlankIn(this.getFirstIndex(), this.getLastIndex());
    }

    public final boolean isEmptyOrBlankIn(int start, int end) {
        // Only the part of [start, end] inside the window is scanned; a range that misses the
        // window returns true, as does an empty row.
        if (this.overlapsRange(start, end)) {
            int from = Math.max(this.firstIndex, start);
            int to = Math.min(this.lastIndex, end);

            for(int index = from; index <= to; ++index) {
                if (!this.getValue(index).isBlank()) {
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean hasNoValues() {
        return this.lastIndex == -1 ? true : this.hasNoValuesIn(this.getFirstIndex(), this.getLastIndex());
    }

    public short getFirstIndex() {
        return this.firstIndex;
    }

    public short getLastIndex() {
        return this.lastIndex;
    }

    public int getCount() {
        // Gives 0 for an empty row: -1 - 0 + 1.
        return this.lastIndex - this.firstIndex + 1;
    }

    public int findFirstMatching(NumberFormats formats) {
        for(int index = this.firstIndex; index <= this.lastIndex; ++index) {
            // A cell matches when its type code is nonzero or the format at its XF index has a
            // visible format; slots are read directly, so null slots are skipped rather than
            // mapped to EMPTY_VALUE.
            if (this.values[index - this.firstIndex] != null && (this.values[index - this.firstIndex].getShortValue() != 0 || (formats.get(this.values[index - this.firstIndex].getXfIndex())).hasVisibleFormat())) {
                return index;
            }
        }

        return -1;
    }

    public final boolean hasNoValuesIn(int start, int end) {
        if (this.overlapsRange(start, end)) {
            int from = Math.max(this.firstIndex, start);
            int to = Math.min(this.lastIndex, end);

            for(int index = from; index <= to; ++index) {
                // True only when every cell in the clamped range has type code -1, the code
                // setCellValue treats as empty.
                if (this.getValue(index).getShortValue() != -1) {
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean hasDifferentStyles(CVSheet sheet) {
        // On an empty row overlapsRange(0, -1) is false, so the answer is false.
        return this.hasDifferentStylesIn(sheet, this.getFirstIndex(), this.getLastIndex());
    }

    private boolean hasDifferentStylesIn(CVSheet sheet, int start, int end) {
        if (this.overlapsRange(start, end)) {
            int from = Math.max(this.firstIndex, start);
            int to = Math.min(this.lastIndex, end);

            for(int index = from; index <= to; ++index) {
                // Cells with type code -1 are skipped; any other non-blank cell counts as
                // different at once, while a blank cell counts only when its format differs from
                // format 0 in fill, a border type or color, fore or back color or diagonal type,
                // or is customized.
                if (this.getValue(index).getShortValue() != -1) {
                    if (!this.getValue(index).isBlank()) {
                        return true;
                    }

                    NumberFormats formats = sheet.getWorkbook().getNumberFormats();
                    Cell defaultFormat = formats.get(0);
                    Cell format = formats.get(this.getValue(index).getXfIndex());
                    if (format.getFillType() != defaultFormat.getFillType()) {
                        return true;
                    }

                    if (format.getLeftBorderType() != defaultFormat.getLeftBorderType() || format.getLeftBorderColor() != defaultFormat.getLeftBorderColor()) {
                        return true;
                    }

                    if (format.getRightBorderType() != defaultFormat.getRightBorderType() || format.getRightBorderColor() != defaultFormat.getRightBorderColor()) {
                        return true;
                    }

                    if (format.getTopBorderType() != defaultFormat.getTopBorderType() || format.getTopBorderColor() != defaultFormat.getTopBorderColor()) {
                        return true;
                    }

                    if (format.getBottomBorderType() != defaultFormat.getBottomBorderType() || format.getBottomBorderColor() != defaultFormat.getBottomBorderColor()) {
                        return true;
                    }

                    if (format.getDiagonalBorderType() != defaultFormat.getDiagonalBorderType() || format.getDiagonalBorderColor() != defaultFormat.getDiagonalBorderColor()) {
                        return true;
                    }

                    if (format.getForeColor() != defaultFormat.getForeColor() || format.getBackColor() != defaultFormat.getBackColor() || format.getDiagonalType() != defaultFormat.getDiagonalType()) {
                        return true;
                    }

                    if (format.isCustomized()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public Object clone() {
        // new CellRow(this) leaves the copy empty; copyTo then copies level, style and flags and,
        // when this row has cells, a clone of each non-null cell.
        CellRow copy = new CellRow(this);
        this.copyTo(copy);
        return copy;
    }

    protected final void copyTo(CellRow target) {
        try {
            target.level = this.level;
            target.styleIndex = this.styleIndex;
            target.flags = this.flags;
            // For an empty source the target keeps its own window and values, which in clone are
            // the reset ones.
            if (this.lastIndex > -1) {
                target.values = new CellData[this.values.length];

                for(int index = this.values.length - 1; index > -1; --index) {
                    if (this.values[index] != null) {
                        target.values[index] = (CellData)this.values[index].clone();
                    }
                }

                target.firstIndex = this.firstIndex;
                target.lastIndex = this.lastIndex;
            }

        } catch (Throwable thrown) {
            // Throwables from the cell clones, checked ones included, pass through unchanged
            // without being wrapped.
            throw rethrow(thrown);
        }
    }

    protected StyleRecord copyAsSharedString(Workbook book, CellData value) {
        // The cast requires a FormulaValue; any other cell type throws ClassCastException.
        FormulaValue formula = (FormulaValue)value;
        return new FormulaValue(book, formula.getBytes(), formula.getBits(), formula.getXfIndex());
    }

    protected CellData createDefaultValue(Workbook book) {
        return new BlankReference(book, (short)0);
    }

    final Object getValueObject(CVSheet sheet, int index) {
        return this.getValue(index).getValue(sheet.getWorkbook());
    }

    final String getStringValue(CVSheet sheet, int index) {
        return this.getValue(index).getString(sheet.getWorkbook());
    }

    public int getIntValue(int index) {
        return this.getValue(index).getIntValue();
    }

    public String getText(Workbook book, int index) {
        return this.getValue(index).getString(book);
    }

    public byte getByteValue(int index) {
        return this.getValue(index).getByteValue();
    }

    public boolean getBooleanValue(int index) {
        return this.getValue(index).isTrue();
    }

    public byte[] getBytes(int index) {
        return this.getValue(index).getBytes();
    }

    public final char[] getChars(Workbook book, int index) {
        return this.getValue(index).getChars(book);
    }

    public void applySheetChange(CVSheet source, CVSheet target) {
        // Nothing happens when target is null.
        if (target != null) {
            this.updateSheetReferences(source, target);
        }

        CVSheet previous = target;
    }

    protected void updateSheetReferences(CVSheet source, CVSheet target) {
        // Only a move between workbooks remaps anything: the row style first, then each stored
        // cell through updateBook. Every stored cell must be a StyleRecord for the cast to
        // succeed.
        if (source.getWorkbook() != target.getWorkbook()) {
            this.applyXf(source.getWorkbook(), target.getWorkbook());

            for(int index = this.firstIndex; index <= this.lastIndex; ++index) {
                StyleRecord record = (StyleRecord)this.values[index - this.firstIndex];
                if (record != null) {
                    record.updateBook(source.getWorkbook(), target.getWorkbook());
                }
            }
        }

    }

    /**
     * Hook called by updateRange; does nothing here.
     */
    protected void onCellChanged(CellRange range) {
    }

    /**
     * Hook called by moveRange after the cells are placed; does nothing here.
     */
    protected void onCellsChanged(CellRange range, CellRange otherRange) {
    }

    protected void setBlankWithStyle(Workbook book, int index, short style) {
        CellData value = this.getValue(index);
        // A blank cell is replaced with a new BlankReference; any other cell is cleared in place
        // through setEmpty, keeping its object.
        if (value.isBlank()) {
            this.setValue(index, new BlankReference(book, style));
        } else {
            value.setEmpty(book, style);
        }

    }

    protected final void setNumber(Workbook book, int index, double number, short style) {
        // Rounding to the displayed precision applies only when the workbook's setting asks for
        // it.
        this.setNumberValue(book, index, number, style, book.getIdGenerator().isPrecisionAsDisplayed());
    }

    protected final void setNumberValue(Workbook book, int index, double number, short style, boolean roundByStyle) {
        CellData value = this.getValue(index);
        short type = value.getShortValue();
        if (roundByStyle) {
            // Rounding happens before the type choice, so a number that rounds to a whole value is
            // stored as an integer.
            number = DocUtils.roundByStyle(book, number, style);
        }

        // An existing non-formula numeric cell is updated in place only when its type code is the
        // one the chosen branch checks (17, 25 or 33); otherwise a new cell replaces it.
        if (!value.isFormula() && value.isNumeric() && StringUtil.isNumericType(type)) {
            // The int cast round-trips only for whole numbers in int range: 3.0 gives 3 and takes
            // this branch, 2.5 gives 2 and falls through, NaN casts to 0 and -3e9 to
            // Integer.MIN_VALUE, neither equal, so both fall through.
            if ((double)((int)number) == number && number <= 2.147483647E9D) {
                if (type == 17) {
                    value.setDouble(book, number, style);
                } else {
                    this.setValue(index, new NumericValue(book, (int)number, style));
                }
            } else if (FloatToken.isShortDecimal(number)) {
                if (type == 25) {
                    value.setDouble(book, number, style);
                } else {
                    this.setValue(index, new FloatToken(book, (float)number, style));
                }
            } else if (type == 33) {
                value.setDouble(book, number, style);
            } else {
                this.setValue(index, new DoubleToken(book, number, style));
            }
        } else if ((double)((int)number) == number && number <= 2.147483647E9D) {
            this.setValue(index, new NumericValue(book, (int)number, style));
        } else if (FloatToken.isShortDecimal(number)) {
            this.setValue(index, new FloatToken(book, (float)number, style));
        } else {
            this.setValue(index, new DoubleToken(book, number, style));
        }

    }

    protected final void setIntValue(Workbook book, int index, int number, short style) {
        CellData value = this.getValue(index);
        // A non-formula string cell takes the number through setIndexed in place; any other cell,
        // formulas included, is replaced by a new IntValue.
        if (!value.isFormula() && value.isString()) {
            value.setIndexed(book, number, style);
        } else {
            this.setValue(index, new IntValue(book, number, style));
        }

    }

    protected final void setBooleanValue(Workbook book, int index, boolean flag, short style) {
        CellData value = this.getValue(index);
        // Only a non-formula boolean cell is updated in place; others are replaced.
        if (!value.isFormula() && value.isBoolean()) {
            value.setBoolean(book, flag, style);
        } else {
            this.setValue(index, new BooleanCellValue(book, flag, style));
        }

    }

    protected final void setByteValue(Workbook book, int index, byte code, short style) {
        CellData value = this.getValue(index);
        // Only a non-formula error cell is updated in place; isByteAt uses the same isError test.
        if (!value.isFormula() && value.isError()) {
            value.setByte(book, code, style);
        } else {
            this.setValue(index, new NameToken(book, code, style));
        }

    }

    protected void setBinaryValue(Workbook book, int sheetIndex, int rowIndex, int columnIndex, byte[] formula, long result, byte options, short style) {
        CellData value = this.getValue(columnIndex);
        // A formula cell is updated in place with its sheet, row and column; any other cell is
        // replaced by a new FormulaValue built from the formula bytes and result alone.
        if (value.isFormula()) {
            value.setFormulaWithLong(book, book.getSheet(sheetIndex), rowIndex, columnIndex, formula, result, options, style);
        } else {
            this.setValue(columnIndex, new FormulaValue(book, formula, result, style));
        }

    }

    protected void setStringValue(Workbook book, int sheetIndex, int rowIndex, int columnIndex, byte[] formula, String result, byte options, short style) {
        CellData value = this.getValue(columnIndex);
        // Same choice as setBinaryValue, with a String result.
        if (value.isFormula()) {
            value.setFormulaWithString(book, book.getSheet(sheetIndex), rowIndex, columnIndex, formula, result, options, style);
        } else {
            this.setValue(columnIndex, new FormulaValue(book, formula, result, style));
        }

    }

    public final void setCellValue(int index, CellData value) {
        // Null or a value with type code -1 clears the cell, since setValue turns EMPTY_VALUE into
        // null.
        if (value != null && value.getShortValue() != -1) {
            this.setValue(index, value);
        } else {
            this.setValue(index, EMPTY_VALUE);
        }

    }

    public final short getCellType(int index) {
        // Blank cells report 0 whatever their own type code.
        return this.getValue(index).isBlank() ? 0 : this.getValue(index).getShortValue();
    }

    public final boolean isBlankAt(int index) {
        return this.getValue(index).isBlank();
    }

    public final boolean isFormulaAt(int index) {
        return this.getValue(index).isFormula();
    }

    public final boolean isErrorAt(int index) {
        return this.getValue(index).isError();
    }

    public final boolean isBooleanAt(int index) {
        return this.getValue(index).isBoolean();
    }

    public final boolean isByteAt(int index) {
        // Same isError test as isErrorAt, so both give the same answer.
        return this.getValue(index).isError();
    }

    public final boolean isStringAt(int index) {
        return this.getValue(index).isString();
    }

    public final short getVisibleLevel() {
        // While the suppressed bit 32 is set the visible level is 0, whatever level holds.
        return (this.flags & 32) == 32 ? 0 : this.getLevel();
    }

    public final short getLevel() {
        return this.level;
    }

    public final void setLevel(short level) {
        this.level = level;
    }

    public final short getStyleIndex() {
        return this.styleIndex;
    }

    public final void setStyleIndex(short styleIndex) {
        this.styleIndex = styleIndex;
        // Keeps the has-style bit 128 in step: style 0 clears it, any other style sets it.
        if (styleIndex == 0) {
            this.flags = (short)(this.flags & -129);
        } else {
            this.flags = (short)(this.flags | 128);
        }

    }

    public final short getFlags() {
        return this.flags;
    }

    public final void setFlags(short flags) {
        this.flags = flags;
    }

    public final boolean isSuppressed() {
        // A level of 0 also counts as suppressed, though only setSuppressed touches bit 32.
        return (this.flags & 32) == 32 || this.level == 0;
    }

    public final void setSuppressed(boolean suppressed) {
        if (suppressed) {
            this.flags = (short)(this.flags | 32);
        } else {
            this.flags = (short)(this.flags & -33);
        }

    }

    public final byte getOutlineLevel() {
        return (byte)(this.flags & 15);
    }

    public final void setOutlineLevel(byte outlineLevel) {
        // outlineLevel is not masked: it must be 0-15, since a negative byte sign-extends and sets
        // all the high bits of flags.
        this.flags = (short)(this.flags & -16 | outlineLevel);
    }

    public final boolean isCollapsed() {
        return (this.flags & 16) == 16;
    }

    public final void setCollapsed(boolean collapsed) {
        if (collapsed) {
            this.flags = (short)(this.flags | 16);
        } else {
            this.flags = (short)(this.flags & -17);
        }

    }

    public boolean isDefault(short style) {
        // True only for a row with no cells, exactly the given style and no flag bits at all, so
        // even the dirty bit makes a row non-default.
        return this.lastIndex == -1 && this.getStyleIndex() == style && this.flags == 0;
    }

    public final void applyXf(Workbook source, Workbook target) {
        // Only the row style is remapped; bit 128 is left as it is.
        this.styleIndex = StyleRecord.mapXfIndex(source, target, this.styleIndex);
    }

    public Span resetStyle(short style) {
        // resetStyle(0) on an empty row with no other flags leaves styleIndex 0 and flags 0, so it
        // returns null; resetStyle(5) leaves styleIndex 0 with bit 128 set, which is not default
        // for 5, so it returns the row.
        this.setStyleIndex((short)0);
        if (style != 0) {
            this.setHasStyleIndex(true);
        }

        return this.isDefault(style) ? null : this;
    }

    public final boolean isLocked() {
        return (this.flags & 256) == 256;
    }

    public final void setLocked(boolean locked) {
        this.flags = locked ? (short)(this.flags | 256) : (short)(this.flags & -257);
    }

    public final boolean isHidden() {
        return (this.flags & 512) == 512;
    }

    public final void setHidden(boolean hidden) {
        this.flags = hidden ? (short)(this.flags | 512) : (short)(this.flags & -513);
    }

    public final boolean isDirty() {
        return (this.flags & 64) == 64;
    }

    public final void setDirty(boolean dirty) {
        if (dirty) {
            this.flags = (short)(this.flags | 64);
        } else {
            this.flags = (short)(this.flags & -65);
        }

    }

    public final boolean hasStyleIndex() {
        return (this.flags & 128) == 128;
    }

    public final void setHasStyleIndex(boolean hasStyle) {
        if (hasStyle) {
            this.flags = (short)(this.flags | 128);
        } else {
            this.flags = (short)(this.flags & -129);
        }

    }

    public ChangeInfo getRange() {
        // An empty row yields the pair (0, -1).
        return new ChangeInfo(this.getFirstIndex(), this.getLastIndex());
    }

    // Drops leading and trailing empty slots, resetting the row when nothing is left.
    public final void trimEmptyEdges() {
        // first equals values.length when every slot is null, including for a zero-length array.
        int first = this.findFirstValueIndex();
        if (first == this.values.length) {
            this.reset();
        } else {
            int last = this.findLastValueIndex();
            if (first > 0 || last < this.values.length - 1) {
                // lastIndex is set before firstIndex changes because both offsets are relative to
                // the old firstIndex: firstIndex 4 with slots [null, A, null, B, null] gives first
                // 1, last 3, window 5..7 and slots [A, null, B].
                this.lastIndex = (short)(this.firstIndex + last);
                this.firstIndex = (short)(this.firstIndex + first);
                this.shiftValues(first, 0, last - first + 1, last, last - first + 1);
            }

        }
    }

    private int findFirstValueIndex() {
        int index;
        for(index = 0; index < this.values.length && this.values[index] == null; ++index) {
        }

        return index;
    }

    private int findLastValueIndex() {
        int index;
        for(index = this.values.length - 1; index > -1 && this.values[index] == null; --index) {
        }

        return index;
    }

    /**
     * Tells whether this row holds anything beyond the given default style: cells, another style or flags.
     */
    public final boolean hasData(short style) {
        return !this.isDefault(style);
    }

    /**
     * Returns the XF index of the cell at the given column, 0 for an empty cell.
     */
    public final short getCellStyleIndex(int index) {
        return this.getValue(index).getXfIndex();
    }

    /**
     * Clears the cells of this row that lie in the columns of the given range.
     */
    public void updateRange(CellRange range) {
        // The loop does not run when the range misses the window; the window is not shrunk, and
        // onCellChanged is called either way.
        int from = Math.max(this.firstIndex, range.getFirstColumn());
        int to = Math.min(this.lastIndex, range.getLastColumn());
        for(int index = from; index <= to; ++index) {
            this.values[index - this.firstIndex] = null;
        }

        this.onCellChanged(range);
    }

    /**
     * Moves the cells of this row in the columns of the source range to the same places in the columns of the target range.
     */
    public void moveRange(CellRange source, CellRange target) {
        int from = Math.max(this.firstIndex, source.getFirstColumn());
        int to = Math.min(this.lastIndex, source.getLastColumn());
        if (from > to) {
            return;
        }

        // Every source cell is taken out before any is written back, so overlapping ranges work:
        // when moving columns 1..3 one to the right, writing column 1 into column 2 first would
        // lose column 2.
        CellData[] moved = new CellData[to - from + 1];
        for(int index = from; index <= to; ++index) {
            moved[index - from] = this.values[index - this.firstIndex];
            this.values[index - this.firstIndex] = null;
        }

        // Only the first columns of the two ranges set the offset, which may be negative; setValue
        // grows the window as needed and may drop blank cells that match the row style.
        int offset = target.getFirstColumn() - source.getFirstColumn();
        for(int index = from; index <= to; ++index) {
            if (moved[index - from] != null) {
                this.setValue(index + offset, moved[index - from]);
            }
        }

        this.onCellsChanged(source, target);
    }

    public final short getAttrA() {
        // Returns the visible level, while setAttrA writes the raw level.
        return this.getVisibleLevel();
    }

    public final short getAttrB() {
        // Returns the level, whereas setAttrB writes the whole flags short.
        return this.getLevel();
    }

    public final void setAttrA(short value) {
        this.setLevel(value);
    }

    public final short getAttrC() {
        return this.getStyleIndex();
    }

    public final void setAttrC(short value) {
        this.setStyleIndex(value);
    }

    public final short getAttrD() {
        return this.getFlags();
    }

    public final void setAttrB(short value) {
        this.setFlags(value);
    }

    public final boolean isAttrE() {
        return this.isSuppressed();
    }

    public final void setAttrE(boolean value) {
        this.setSuppressed(value);
    }

    public final byte getAttrF() {
        return this.getOutlineLevel();
    }

    public final void setAttrF(byte value) {
        this.setOutlineLevel(value);
    }

    public final boolean isAttrG() {
        return this.isCollapsed();
    }

    public final void setAttrG(boolean value) {
        this.setCollapsed(value);
    }

    public Span getAttrH(short value) {
        return this.resetStyle(value);
    }

    // A row, like the other attribute runs (SpanBase), always takes part.
    public boolean isAttrH() {
        return true;
    }

    public boolean hasAttr(short value) {
        // True when the row holds nothing beyond the given default, the opposite of hasData.
        return this.isDefault(value);
    }

    public final void copyAttributes(Workbook source, Workbook target) {
        // Only the row style is remapped, not the cells.
        this.applyXf(source, target);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts rethrowing a
        // checked throwable; the return type only lets callers write throw rethrow(...), and the
        // method never returns.
        throw (T) thrown;
    }
}
