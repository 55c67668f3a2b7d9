package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.base.util.ChangeInfo;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The class to determine the column widths of a sheet.
 */
public class ColumnSizeModel implements Cloneable, SheetLimits {
	/** The special entry that fakes as if being an overlapping entry. */
	public static final OutlineRange OVERLAP_ENTRY = new OutlineRange(-1, -1, (short) 0, (short) -1);

	public static final short LIMIT = 256;

	private static final String DIGIT_SAMPLE =
		"00000000000000000000000000000000000000000000000000000000000000000000000000000000";

	/** The default size of column. */
	public static final short DEFAULT_SIZE = 8;

	////////////////////////////////////////////////////////////////////////////
	protected Workbook sheet;
	protected short scale;
	private short charWidth;
	private short totalSize;
	protected List entries;

	protected CVSheet options;

	////////////////////////////////////////////////////////////////////////////
	//********************** Construction, Initialization ********************//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Constructs a new column size model with corresponding font.
	 *
	 * @param boss         workbook that manages this model
	 * @param options      options that are related to the sizes
	 * @param style        the style of the boss
	 */
	public ColumnSizeModel(Workbook boss, CVSheet options, Style style) {
		this.sheet = boss;

		// options must be assigned before initFont runs, because updateSize reads isShowFormulas
		// through getDefaultSize.
		this.options = options;
		entries = new ArrayList();

		initFont(style);
	}

	/**
	 * Initializes the font.
	 *
	 * @param style           the style of the boss
	 */
	public final void initFont(Style style) {
		// The scale is reset to 8 every time, so any earlier setScale is lost.
		scale = 8;

		Font font = style.getFont().deriveFont(Style.toPointSize(style.getSize(), 1.0f));
		AffineTransform af = new AffineTransform();
		// This uses an identity transform, no antialiasing, and fractional metrics, so the
		// measurement does not depend on any screen or device.
		FontRenderContext frc = new FontRenderContext(af, false, true);

		GlyphVector v =
			font.createGlyphVector(frc,
				DIGIT_SAMPLE);
		// Averaging a long run of '0' glyphs over 80 keeps the rounding of one glyph out of the
		// result. Adding 0.5 before the cast rounds to the nearest pixel, so 7.4 gives 7 and 7.6
		// gives 8.
		charWidth = (short) (v.getVisualBounds().getWidth() / 80 + 0.5);

		updateSize();
	}

	////////////////////////////////////////////////////////////////////////////
	protected ColumnSizeModel(ColumnSizeModel source) {
		sheet = source.sheet;
		options = source.options;
		scale = source.scale;
		charWidth = source.charWidth;
		totalSize = source.totalSize;

		// Entries are cloned one by one, so splitting or resizing them in the copy leaves the
		// source unchanged. The workbook and options are shared.
		entries = new ArrayList(source.entries.size());
		Iterator iter = source.entries.iterator();

		while (iter.hasNext()) {
			OutlineRange element = (OutlineRange) iter.next();
			entries.add(element.clone());
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//*************************** Options and Scaling ************************//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Updates the size of a column.
	 */
	private void updateSize() {
		// Example: with charWidth 7 the default units are 5, and 5 / 8 is 0, so totalSize is (7 +
		// 1 + 0) * 8 = 64. With formulas shown the units double to 10, which adds 1, so totalSize
		// is 9 * 8 = 72.
		totalSize = (short) ((charWidth + 1 + getDefaultSize() / 8) * scale);
	}

	/**
	 * Returns the default units of a column, using the current options.
	 */
	public final short getDefaultSize() {
		return getUnitsFor(options.isShowFormulas());
	}

	/**
	 * Returns the default units of a column but it uses the specified options.
	 */
	public final short getUnitsFor(boolean flag) {
		// Example: a charWidth of 7 gives ((6 / 4) + 1) * 2 + 1 = 5 units, and a charWidth of 9
		// gives 7. The result is always odd before any doubling.
		int width = ((charWidth - 1) / 4 + 1) * 2 + 1;
		if (flag) {
			width *= 2;
		}
		return (short) width;
	}

	/**
	 * Returns this column model's default value by points.
	 */
	public final double getDefaultPoints() {
		return toPoints(getDefaultSize());
	}

	/**
	 * Takes units, converts them into points.
	 *
	 * @param desistance           units
	 *
	 * @return the converted distance in points.
	 */
	public final double toPoints(short desistance) {
		return toPointsWith(desistance, options.isShowFormulas());
	}

	/**
	 * Takes units and converts them into points.
	 *
	 * @param desistance           units
	 * @param flag                 <code>true</code> to halve the units first (two-value mode).
	 *
	 * @return the converted distance in points.
	 */
	private final double toPointsWith(short desistance, boolean flag) {
		if (flag) {
			// Halving uses short integer division, so 65 units becomes 32. The following division
			// by the double char width does not truncate: 64 units with a char width of 8 gives
			// 8.0.
			desistance /= 2;
		}

		// The interval between cells is ignored.
		return desistance / getCharWidth();
	}

	/**
	 * This returns the average width of character. The measuring character is '0'.
	 *
	 * @return the width of the character '0'.
	 */
	public final double getCharWidth() {
		return charWidth;
	}

	/**
	 * This takes points and converts it to units size.
	 *
	 * @param size             the size of the points
	 * @param flag             <code>true</code> to use the two-value mode.
	 *
	 * @return the converted size in units
	 */
	public final short toUnits(float size, boolean flag) {
		// The 0.5 is added before the doubling. Example: a totalSize of 64 at 1.5 points gives 96
		// normally but 193 in two-value mode, not 192.
		double desistance = totalSize * size + 0.5;

		if (flag) {
			desistance *= 2;
		}

		return (short) desistance;
	}

	/**
	 * This takes points and converts it to units size.
	 *
	 * @param size             the size of the points
	 *
	 * @return the converted size in units
	 */
	public final short toUnitsDefault(float size) {
		return toUnits(size, options.isShowFormulas());
	}

	////////////////////////////////////////////////////////////////////////////

	/**
	 * This sets the size of the column model.
	 *
	 * @param size              the size
	 */
	public final void setSize(short size) {
		short previous = totalSize;
		totalSize = size;

		Iterator iter = entries.iterator();
		OutlineRange entry;

		// reset the outline entries.
		while (iter.hasNext()) {
			entry = (OutlineRange) iter.next();

			// Only entries whose attrB equals the old default follow the new default. previous
			// must be captured before totalSize is overwritten.
			if (entry.getAttrB() == previous) {
				entry.setAttrA(size);
			}
		}
	}

	/**
	 * This sets the size of the column model. This takes points and converts it into units size.
	 *
	 * @param distance              the size
	 */
	public final void setSizePoints(double distance) {
		setSize(pointsToUnits(distance));
	}

	/**
	 * This takes points and converts it to units size.
	 *
	 * @param size             the size of the points
	 *
	 * @return the converted size in units
	 */
	protected final short pointsToUnits(double size) {
		return (short) (size * getCharWidth() + 0.5);
	}

	////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the units of the given column's size.
	 */
	public final short getSize(int column) {
		return sizeOf(getEntryAt(column));
	}

	/**
	 * Returns the units of the given entry's size.
	 */
	private short sizeOf(OutlineRange o) {
		short width;

		if (o == null) {
			width = getTotalSize();
		} else {
			width = o.getAttrA();
		}
		if (options.isShowFormulas()) {
			// The compound assignment narrows back to short, so a width above 16383 wraps when
			// doubled.
			width *= 2;
		}

		return width;
	}

	/**
	 * This returns the base size of the column.
	 *
	 * @param column             the index of the column.
	 *
	 * @return the base size of the column
	 */
	public final short getBaseSize(int column) {
		return baseSizeOf(getEntryAt(column));
	}

	/**
	 * This returns the base size of the outline entry.
	 */
	private short baseSizeOf(OutlineRange o) {
		short width;

		if (o == null) {
			width = getTotalSize();
		} else {
			width = o.getAttrB();
		}
		if (options.isShowFormulas()) {
			width *= 2;
		}

		return width;
	}

	/**
	 * Returns the summary of the base sizes of the given range.
	 *
	 * @param start      the staring index.
	 * @param end        the ending index.
	 */
	public final int sumBaseSize(int start, int end) {
		int result = 0;

		// Both ends are inclusive. If start > end the sum is 0, and columns without an entry count
		// at the default width.
		for (int i = start; i <= end; i++) {
			result += getBaseSize(i);
		}
		return result;
	}

	/**
	 * Returns the summary of the sizes of the given range.
	 *
	 * @param start      the staring index.
	 * @param end        the ending index.
	 */
	public final int sumSize(int start, int end) {
		int result = 0;

		for (int i = start; i <= end; i++) {
			result += getSize(i);
		}
		return result;
	}

	/**
	 * This returns the size of the specified column model entry, and takes a value and converts it
	 * into units size.
	 *
	 * @param column             the index of the column.
	 * @param units              the size of the points
	 *
	 * @return the converted size in units
	 */
	public final short toUnitsAt(int column, float units) {
		return toUnitsOf(getEntryAt(column), units, options.isShowFormulas());
	}

	/**
	 * This returns the size of the specified column model entry, and takes a value and converts it
	 * into units size.
	 *
	 * @param column             the index of the column.
	 * @param units              the size of the points
	 *
	 * @return the converted size in units
	 */
	private final short toUnitsAtWith(int column, float units, boolean flag) {
		return toUnitsOf(getEntryAt(column), units, flag);
	}

	/**
	 * Takes a value, works with the values of the entry and returns the converted value.
	 */
	private short toUnitsOf(OutlineRange o, float desistance, boolean flag) {
		double result;

		if (o == null) {
			result = toUnits(desistance, flag);
		} else {
			// zero-width column.
			if (o.isAttrE()) {
				return 0;
			}

			result = o.getAttrA() * desistance + 0.5;

			if (flag) {
				result *= 2;
			}
		}

		return (short) result;
	}

	/**
	 * This returns the size of the given column.
	 *
	 * @param column             the index of the column.
	 *
	 * @return the size of the column
	 */
	public final double getPoints(int column) {
		// In two-value mode toUnitsAtWith doubles and toPoints halves again, so the result is the
		// single-mode point value.
		return toPoints(toUnitsAtWith(column, 1.0f, options.isShowFormulas()));
	}

	/**
	 * Returns the style of the column at the specified index.
	 */
	public final short getStyle(int column){
		OutlineRange entry = findEntry(column, column);

		if (entry == null) {
			return 0;
		}

		return entry.getAttrC();
	}

	/**
	 * Returns the default width of the column.
	 *
	 * @return the default width in this column model
	 */
	public final short getTotalSize() {
		return totalSize;
	}

	/**
	 * Returns the default width of the column in points.
	 *
	 * @return the default width by points in this column model
	 */
	public final double getTotalPoints() {
		return toPointsWith(totalSize, false);
	}

	////////////////////////////////////////////////////////////////////////////
	//***************************  Outline Management  **********************//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns, for internal use, a single row/column only entry at the given index.
	 */
	public final OutlineRange getEntryAt(int index) {
		return findEntry(index, index);
	}

	/**
	 * Finds the entry covering the indices.
	 */
	private OutlineRange findEntry(int start, int end) {
		OutlineRange result = null;
		int len = entries.size();

		// Entries are kept in ascending start order, so the scan goes forward or backward
		// depending on which end the index is probably nearer to. This guess assumes about one
		// entry per index from the first index on.
		if (start < entries.size() / 2 + getFirstIndex()) {
			for (int i = 0; i < len; i++) {
				OutlineRange e = (OutlineRange) entries.get(i);

				// When a second entry also covers the range, the shared OVERLAP_ENTRY is returned
				// instead of either entry. The early break depends on the ascending order.
				if (e.covers(start, end)) {
					if (result != null) {
						return OVERLAP_ENTRY;
					}
					result = e;

				} else if (e.getStart() > end) {
					break;
				}
			}

		} else {
			for (int i = len - 1; i >= 0; i--) {
				OutlineRange e = (OutlineRange) entries.get(i);

				if (e.covers(start, end)) {
					if (result != null) {
						return OVERLAP_ENTRY;
					}
					result = e;

				} else if (e.getEnd() < start) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the entry at the given position of the internal storage.
	 *
	 * @param index the index of the returning <code>OutlineRange</code>.
	 */
	public final OutlineRange getEntry(int index) {
		// Verifies the index.
		if (index < entries.size()) {
			// Any index past the end of the storage returns null.
			return (OutlineRange) entries.get(index);
		}

		return null;
	}

	/**
	 * Finds an outline entry of range for internal use.
	 */
	public final OutlineRange findEntryIn(ChangeInfo ri) {
		return findEntry(ri.getStart(), ri.getEnd());
	}

	/**
	 * Checks the whole sheet, determines if the style of given range is uniform.
	 *
	 * @param range  the range to be checked.
	 */
	public final boolean isUniform(ChangeInfo range, short style) {
		boolean result = true;
		Iterator iter = entries.iterator();

		while (iter.hasNext()) {
			OutlineRange o = (OutlineRange) iter.next();

			// Every entry covering the range is checked, and the scan stops at the first entry
			// that starts after the range.
			if (o.covers(range.getStart(), range.getEnd())) {
				if (o.getAttrC() != style) {
					result = false;
				}
			} else if (o.getStart() > range.getEnd()) {
				break;
			}
		}

		return result;
	}

	/**
	 * Checks if the specified units is used. This searches the column model entries for the matching
	 * row/column widths.
	 *
	 * @param size			the units to be searched.
	 *
	 * @return the result of the checking.
	 */
	public final boolean isSizeUnused(short size) {
		if (entries.size() == 0) {
			return true;

			// Checks the columns' sizes.
		} else {
			for (int i = 0; i < entries.size(); i++) {
				OutlineRange e = (OutlineRange) entries.get(i);

				// Only attrB is compared. A match in attrA alone does not count as a use.
				if (e.getAttrB() == size) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Applies the default format, not imposed format for a user.
	 */
	private void applyFormat(OutlineRange nr, boolean flag1, boolean summary) {
		nr.setDirty(flag1);
		nr.setGrouped(true, summary);
		nr.setSummary(false);
	}

	/**
	 * Creates a new entry or retrieves an existing one, splitting it according to the index as if the
	 * entries are arranged as "leaves."
	 */
	public final OutlineRange getOrCreateEntry(int index) {
		OutlineRange entry = getEntryAt(index);

		if (entry == null) {
			// A new single-index entry gets the current default width and a zero second attribute.
			entry = new OutlineRange(index, index, getTotalSize(), (short) 0);
			putEntry(index, entry);
		} else {
			// split if necessary
			if (entry.getSize() > 1) {
				if (entry.getStart() < index) {
					splitAt(index);
					entry = getEntryAt(index);
				}
				if (entry.getEnd() > index) {
					splitAt(index + 1);
				}
			}

		}
		return entry;
	}

	/**
	 * This assigns/adds an OutlineRange to the internal storage. Currently this just calls
	 * insertEntry() with the given Outline entry.
	 *
	 * @param index the index at which the entry will be put.
	 */
	public final void putEntry(int index, OutlineRange entry) {
		if (entry != null) {
			insertEntry(entry);
		}
	}

	/**
	 * Inserts the OutlineRange, with updating the internal OutlineRange information.
	 *
	 * @param newRange range to be added
	 */
	public final void insertEntry(OutlineRange newRange) {
		if (entries.size() > 0) {
			OutlineRange o;

			for (int index = 0; index < entries.size(); index++) {
				o = (OutlineRange) entries.get(index);

				// Every branch leaves the list sorted and without overlaps. Old entries are
				// trimmed, replaced, removed or split around the new range.
				if (newRange.getStart() < o.getStart()) {
					// 1. e> n ?
					if (newRange.getEnd() < o.getStart()) {
						entries.add(index, newRange);
						return;

						// 2. e< n ?
					} else if (newRange.getEnd() < o.getEnd()) {
						entries.add(index, newRange);
						o.setOutlineStart(newRange.getEnd() + 1);
						return;

						// 4. e == n ?
					} else if (newRange.getEnd() == o.getEnd()) {
						entries.set(index, newRange);
						return;

						// 5. e > n ?
					} else if (newRange.getEnd() > o.getEnd()) {
						// The index is stepped back so that the next pass re-reads the slot the
						// removed entry had left. If the removed entry was the last one, the new
						// range is appended.
						entries.remove(index--);
						if (index == entries.size() - 1) {
							entries.add(newRange);
							return;
						}
					}
				} else if (newRange.getStart() == o.getStart()) {
					// 4. e == n ?
					if (newRange.getEnd() == o.getEnd()) {
						entries.set(index, newRange);
						return;
						// 2. e< n ?
					} else if (newRange.getEnd() < o.getEnd()) {
						o.setOutlineStart(newRange.getEnd() + 1);
						entries.add(index, newRange);
						return;
						// 3. e >n?
					} else {
						entries.remove(index--);
						if (index == entries.size() - 1) {
							entries.add(newRange);
							return;
						}
					}
				} else if (newRange.getStart() > o.getStart()) {

					if (newRange.getStart() > o.getEnd()) {
						if (index == entries.size() - 1) {
							entries.add(newRange);
							return;
						}
					}

					else {
						// 4. e == n ?
						if (newRange.getEnd() == o.getEnd()) {
							o.setOutlineEnd(newRange.getStart() - 1);
							entries.add(index + 1, newRange);
							return;
							// 2. e< n ?
						} else if (newRange.getEnd() < o.getEnd()) {
							// The new range falls strictly inside o, so o keeps the left part, the
							// new range goes next, and a clone of o takes the right part.
							OutlineRange clone = (OutlineRange) o.clone();
							o.setOutlineEnd(newRange.getStart() - 1);

							entries.add(index + 1, newRange);
							clone.setOutlineStart(newRange.getEnd() + 1);

							entries.add(index + 2, clone);

							return;
							// 3. e >n?
						} else {
							o.setOutlineEnd(newRange.getStart() - 1);
							if (index == entries.size() - 1) {
								entries.add(newRange);
								return;
							}
						}
					}
				}
			}
		} else {
			entries.add(newRange);
		}
	}

	/**
	 * This provides the first column that this column model has, or 0 in default.
	 *
	 * @return the field of first column.
	 */
	public final int getFirstIndex() {
		// An empty model reports 0 as the first index, while getLastIndex reports -1.
		if (entries.size() == 0) {
			return 0;
		}

		return ((OutlineRange) entries.get(0)).getStart();
	}

	/**
	 * This provides the last column that this column model has.
	 *
	 * @return the end index of the last entry, or -1 if empty.
	 */
	public final int getLastIndex() {
		if (entries.size() == 0) {
			return -1;
		}

		// get the right entry
		return ((OutlineRange) entries.get(entries.size() - 1)).getEnd();
	}

	/**
	 * This provides the end of the last entry that has a style, or -1 if there is none.
	 *
	 * @return the end index of the last styled entry, or -1 if none.
	 */
	public final int getLastVisibleIndex() {
		if (entries.size() == 0) {
			return -1;
		}

		for (int i = entries.size() - 1; i >= 0; i--) {
			OutlineRange o = (OutlineRange) entries.get(i);

			if (o.getAttrC() != 0) {
				return o.getEnd();
			}
		}

		return -1;
	}

	/**
	 * This provides the start of the last entry that has a style, or -1 if there is none.
	 *
	 * @return the start index of the last styled entry, or -1 if none.
	 */
	public final int getFirstVisibleIndex() {
		if (entries.size() == 0) {
			return -1;
		}

		// This scans from the end, so it returns the start of the last styled entry, not the first
		// one.
		for (int i = entries.size() - 1; i >= 0; i--) {
			OutlineRange o = (OutlineRange) entries.get(i);

			if (o.getAttrC() != 0) {
				return o.getStart();
			}
		}

		return -1;
	}

	/**
	 * This provides the OutlineRange count.
	 *
	 * @return OutlineRange count stored.
	 */
	public final int getEntryCount() {
		return entries.size();
	}

	/**
	 * This makes a copy of this column model.
	 *
	 * @return the copy column model
	 */
	@Override
	public Object clone() {
		return new ColumnSizeModel(this);
	}

	/**
	 * This clones this column model and assigns the given options to the copy.
	 *
	 * @param view              the options of the copy
	 *
	 * @return the copy column model
	 */
	public ColumnSizeModel withView(CVSheet view) {
		ColumnSizeModel cloned = (ColumnSizeModel) clone();
		// Only the copy receives the new options, and the source keeps its own.
		cloned.options = view;

		return cloned;
	}

	////////////////////////////////////////////////////////////////////////////
	//******************************** Size Changes *********************//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Sets the units to the specified Outline entry. If the units don't match the entry, the entry
	 * gets the default width and a cleared state.
	 *
	 * @param or the entry that has to be processed.
	 * @param size the units that will be set to.
	 */
	private void setEntrySize(OutlineRange or, short size) {
		or.setAttrA(size);

		// If matchesLevel rejects the size, the entry goes back to the default width and attrB is
		// cleared to 0.
		if (!or.matchesLevel(size, totalSize)) {
			// height of non-default and non-hidden state
			or.setAttrA(totalSize);
			or.setAttrB((short) 0); // state info
		}
	}

	/**
	 * Sets units for the given range. It sets the heights of columns or rows. At first, it splits
	 * internal entries to meet the range's alignment, then sets the units.
	 *
	 * @param units			the new units for that range
	 * @param range			the range that has to be changed.
	 */
	public final void setRangeSize(short units, ChangeInfo range) {
		OutlineRange o;

		if (entries.size() > 0) {
			for (int i = 0; i < entries.size(); i++) {
				o = (OutlineRange) entries.get(i);

				// a< n ?
				if (range.getStart() < o.getStart()) {
					if (range.getEnd() < o.getStart()) {
						if (i == entries.size() - 1) {
							// A range that lies before an entry, or in a gap between entries,
							// creates no new entry, so those indices keep the default width.
							break;
						}
					} else {
						// b< n ?
						if (range.getEnd() < o.getEnd()) {
							OutlineRange clone = (OutlineRange) o.clone();
							clone.setOutlineEnd(range.getEnd());

							setEntrySize(clone, units);

							entries.add(i, clone);
							o.setOutlineStart(range.getEnd() + 1);

							break;
							// b == n ?
						} else if (range.getEnd() == o.getEnd()) {
							setEntrySize(o, units);
							return;
							//b > n ?
						} else {
							setEntrySize(o, units);
						}
					}
					// a == n?
				} else if (range.getStart() == o.getStart()) {
					// b< n ?
					if (range.getEnd() < o.getEnd()) {
						OutlineRange clone = (OutlineRange) o.clone();
						clone.setOutlineEnd(range.getEnd());

						setEntrySize(clone, units);

						entries.add(i, clone);
						o.setOutlineStart(range.getEnd() + 1);
						break;
						// b == n ?
					} else if (range.getEnd() == o.getEnd()) {
						setEntrySize(o, units);
						return;
						//b > n ?
					} else {
						setEntrySize(o, units);
					}
					// a >n ?
				} else if (range.getStart() > o.getEnd()) {
					if (i == entries.size() - 1) {
						break;
					}
				} else {
					// a > n?
					// b< n ?
					if (range.getEnd() < o.getEnd()) {
						// The range lies strictly inside o, which gives three pieces. The left
						// clone goes at i and pushes o to i + 1, so the right clone belongs at i +
						// 2. Only o is narrowed to the range and resized.
						OutlineRange clone = (OutlineRange) o.clone();
						clone.setOutlineEnd(range.getStart() - 1);

						entries.add(i, clone);
						clone = (OutlineRange) o.clone();

						clone.setOutlineStart(range.getEnd() + 1);

						entries.add(i + 2, clone);

						o.setOutlineStart(range.getStart());
						o.setOutlineEnd(range.getEnd());
						setEntrySize(o, units);

						break;
						// b >= n ?
					} else if (range.getEnd() >= o.getEnd()) {
						OutlineRange clone = (OutlineRange) o.clone();
						clone.setOutlineEnd(range.getStart() - 1);

						entries.add(i, clone);
						o.setOutlineStart(range.getStart());
						setEntrySize(o, units);

						// b == n ?
						if (range.getEnd() == o.getEnd()) {
							break;
						}
						// o moved to i + 1 when the left clone was inserted. This step together
						// with the loop's own increment moves past o to the next entry.
						i++;
					}
				}
			}
		}
	}

	/**
	 * Removes the given range from the internal arrays, like a deleting contents.
	 * This method calculates the space that has been deleted and shifts leaves behind it.
	 *
	 * @param range	the range to be removed
	 */
	public final void removeRange(ChangeInfo range) {
		OutlineRange o;

		if (entries.size() > 0) {
			int i = 0;

			for (; i < entries.size(); i++) {
				o = (OutlineRange) entries.get(i);

				// a< n ?
				if (range.getStart() < o.getStart()) {
					if (range.getEnd() < o.getStart()) {
						break;
					} else {
						// b< n ?
						if (range.getEnd() < o.getEnd()) {
							o.setOutlineStart(range.getEnd() + 1);

							break;
							// b == n ?
						} else if (range.getEnd() == o.getEnd()) {
							entries.remove(i);
							break;
						} else {
							entries.remove(i--);
						}
					}
					// a == n?
				} else if (range.getStart() == o.getStart()) {
					// b< n ?
					if (range.getEnd() < o.getEnd()) {
						o.setOutlineStart(range.getEnd() + 1);
						break;
						// b == n ?
					} else if (range.getEnd() == o.getEnd()) {
						entries.remove(i);
						break;
					} else {
						entries.remove(i--);
					}
					// a >n ?
				} else if (range.getStart() > o.getEnd()) {
					if (i == entries.size() - 1) {
						// Every entry ends before the range, so i is moved past the end and
						// nothing is shifted.
						i++;
						break;
					}
				} else {
					// a > n?
					// b< n ?
					if (range.getEnd() < o.getEnd()) {
						OutlineRange clone = (OutlineRange) o.clone();
						o.setOutlineEnd(range.getStart() - 1);
						clone.setOutlineStart(range.getEnd() + 1);
						entries.add(i + 1, clone);
						// i moves to the right-hand clone so that the clone becomes the first
						// entry shifted left.
						i++;
						break;
						// b > n ?
					} else if (range.getEnd() >= o.getEnd()) {
						o.setOutlineEnd(range.getStart() - 1);
						if (range.getEnd() == o.getEnd()) {
							// o now ends before the range, so it is skipped and only the entries
							// after it are shifted.
							i++;
							break;
						}
					}
				}
			}

			// shifts the entries behind the range.
			int deleted = -range.getLength();

			for (; i < entries.size(); i++) {
				o = (OutlineRange) entries.get(i);
				o.shift(deleted);
			}
			return;
		}
	}

	/**
	 * Inserts the given range into the model, like inserting contents. This method splits the
	 * entry containing the start of the range and shifts the entries behind it.
	 *
	 * @param range the range to be inserted
	 */
	public final void insertRange(ChangeInfo range) {
		OutlineRange o;
		OutlineRange clone;

		if (entries.size() > 0) {
			int i = 0;

			for (; i < entries.size(); i++) {
				o = (OutlineRange) entries.get(i);
				// Entries that start at or after the insertion point are shifted as a whole,
				// without splitting.
				if (range.getStart() <= o.getStart()) {
					break;
				} else {
					// a in (o)?
					if (range.getStart() <= o.getEnd()) {
						// An entry that straddles the insertion point is cut at range start. On
						// the next pass the loop meets the clone, whose start equals range start,
						// and stops there, so the clone is the first entry shifted.
						clone = (OutlineRange) o.clone();
						o.setOutlineEnd(range.getStart() - 1);
						clone.setOutlineStart(range.getStart());
						entries.add(i + 1, clone);
						if (range.getEnd() <= o.getEnd()) {
							break;
						}
					}
				}
			}

			// moves contents behind the range.
			int inserted = range.getLength();

			for (; i < entries.size(); i++) {
				o = (OutlineRange) entries.get(i);
				o.shift(inserted);
			}

			return;
		}
	}

	/**
	 * This puts a new entry with the given style for the given range.
	 * This is intended to use only when creating.
	 *
	 * @param range the range that has to be changed.
	 * @param size  the value that is to be set.
	 */
	public void putRange(ChangeInfo range, short size) {
		insertEntry(new OutlineRange(range.getStart(), range.getEnd(), getTotalSize(), size));
	}

	/**
	 * Passes the current and the given workbook to every entry.
	 */
	public void setSheet(Workbook boss) {
		Iterator iter = entries.iterator();

		while (iter.hasNext()) {
			((OutlineRange) iter.next()).copyAttributes(sheet, boss);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//******************************** CVSheet related Functions *********************//
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Applies the default format to the column range.
	 *
	 * @param _start     the starting index.
	 * @param _end       the ending index.
	 * @param extended   the new model manages the new outline information.
	 * @param summary    the summary flag passed to the entries.
	 */
	public final void applyRange(int _start, int _end, boolean extended, boolean summary) {
		if (_start > _end) {
			return;
		}

		// go through Outline storage, and add styles to the proper range
		OutlineRange o;
		OutlineRange no = null;

		int index = 0;
		int start = _start;

		for (; index < entries.size(); index++) {
			o = (OutlineRange) entries.get(index);

			// s == n ?
			if (o.getStart() == start) {
				// split not needed
				if (o.getEnd() == _end) {
					applyFormat(o, extended, summary);
					break;

					// e > n ?
				} else if (o.getEnd() > _end) {
					// o keeps the part up to _end and gets the format. The remainder from _end + 1
					// is a clone that keeps the old state.
					splitEntry(index, _end + 1);
					applyFormat(o, extended, summary);
					break;

					// e< n ?
				} else {
					applyFormat(o, extended, summary);
					start = o.getEnd() + 1;
				}
				// s > n ?
			} else if (o.getStart() > start) {
				// s == e ?
				if (o.getStart() == _end) {
					// The gap before o is filled with a new default-width entry so the format
					// covers it. Processing then continues from o's start.
					no = new OutlineRange(start, o.getStart() - 1, getTotalSize(), (short) 0);

					start = o.getStart();
					applyFormat(no, extended, summary);
					insertEntry(no);

					// e > s ?
				} else if (o.getStart() <= _end) {
					no = new OutlineRange(start, o.getStart() - 1, getTotalSize(), (short) 0);

					start = o.getStart();
					applyFormat(no, extended, summary);
					insertEntry(no);

					// otherwise, the range is before this entry. Insert it later.
				} else {
					break;
				}
			} else {
				// s == e
				if (o.getEnd() == start) {
					// An entry that begins before start is split at start, so the next pass meets
					// a piece that begins exactly at start.
					splitEntry(index, start);

					// e > s
				} else if (o.getEnd() > start) {
					splitEntry(index, start);
				}
			}
		}

		// Indices past the last matching entry get a new entry only in extended mode. Otherwise
		// that trailing part stays without an entry.
		if (extended && (index >= entries.size() || ((OutlineRange)entries.get(index)).getStart() > _end)) {
			no = new OutlineRange(start, _end, getTotalSize(), (short) 0);
			applyFormat(no, extended, summary);
			insertEntry(no);
		}
	}

	/**
	 * Applies the default format to the columns.
	 *
	 * @param box               the selection to be processed.
	 * @param extStyled         use the extended row/column model flags.
	 */
	public final void applyRanges(ParsedFormula box, boolean extStyled) {
		for (int i = 0; i < box.getSize(); i++) {
			applyRange(box.getRange(i).getFirstColumn(), box.getRange(i).getLastColumn(), extStyled, extStyled);
		}
	}

	/**
	 * It fires a row/column sized event to the sheet.
	 */
	protected void fireSizeChanged() {
		sheet.fireSheetPropertyChange(sheet.getActiveSheet(), "sizeChanged", null, null);
	}

	/**
	 * Clears the imposed flag after updating the sizes.
	 *
	 * @param cr                           the cell range of the fonts that have been updated.
	 * @param horz                         true to check only the neighbor of the range.
	 */
	public void clearFlagsFor(CellRange cr, boolean horz) {
		boolean column = sheet.getActiveSheet().isRowFlagE();
		KeyedArray ke =
			sheet.getActiveSheet().getRangeResolver().getSeriesRange(cr, false);

		int index = -1;

		if (!horz) {
			for (int i = 0; i < ke.getCount(); i++) {
				Span ks = ke.get(i);

				if (column) {
					index = ks.getEnd();
				} else {
					// In row mode the index used is two less than the span start, and in column
					// mode it is the span end.
					index = ks.getStart() - 2;
				}

				if (getEntryAt(index) != null &&
					getEntryAt(index).isAttrG()) {
					getEntryAt(index).setAttrG(false);
				}
			}
		} else {
			if (column) {
				index = cr.getLastColumn() + 1;
			} else {
				// The neighbor is taken on the left side, clamped to index 0.
				index = cr.getFirstColumn() - 1;

				if (index < 0) {
					index = 0;
				}
			}

			if (getEntryAt(index) != null &&
				getEntryAt(index).isAttrG()) {
				getEntryAt(index).setAttrG(false);
			}
		}
	}

	/**
	 * Set the row/column's size as imposed height of the neighbor state.
	 *
	 * @param column        the column index changed.
	 * @param flag          true to impose the column.
	 */
	public void updateNeighbor(int column, boolean flag) {
		boolean col = sheet.getActiveSheet().isRowFlagE();

		int index = -1;
		OutlineRange entry;

		if (col) {
			// In column mode the neighbor is the next index, so nothing is done at or beyond
			// getMaxCol. In row mode the neighbor is the previous index, so nothing is done at 0.
			if (column >= sheet.getMaxCol()) {
				return;
			}
			index = column + 1;
			column = index - 1;
		} else {
			if (column <= 0) {
				return;
			}
			index = column - 1;
		}

		entry = getEntryAt(column);

		OutlineRange neighbor = getEntryAt(index);

		// The neighbor entry is created or split down to this single index before its attrG is
		// changed, so the flag affects only this one index.
		if (neighbor == null) {
			neighbor = new OutlineRange(index, index, getTotalSize(), (short) 0);
			insertEntry(neighbor);
		} else {
			if (neighbor.getSize() > 1) {
				// getOrCreateEntry splits the entry, so the neighbor is fetched again to get the
				// single-index piece.
				getOrCreateEntry(index);
				neighbor = getEntryAt(index);
			}
		}

		if (entry == null) {
			return;
		}

		byte l1 = 10;
		byte l2 = 10;

		if (entry != null) {
			l1 = entry.getAttrF();
		}

		if (neighbor != null) {
			l2 = neighbor.getAttrF();
		}

		// attrG is set only when the changed entry's attrF is greater than the neighbor's attrF.
		if (l1 > l2) {
			neighbor.setAttrG(flag);
		}

		return;
	}

	/**
	 * Splits an entry for a single-index range.
	 */
	public void splitAt(int index) {
		int pos = findIndex(index);
		if (pos > -1) {
			splitEntry(pos, index);
		}
	}

	/**
	 * Finds the entry position of the index.
	 */
	private int findIndex(int index) {
		// Returns -1 when the model is empty or no entry covers the index. splitAt then does
		// nothing.
		if (getLastIndex() == -1) {
			return -1;
		}

		int first = getFirstIndex();

		if (index < entries.size() / 2 + first) {
			for (int i = 0; i < entries.size(); i++) {
				OutlineRange o = (OutlineRange) entries.get(i);
				if (o.covers(index, index)) {
					return i;
				}
			}
		} else {
			for (int i = entries.size() - 1; i >= 0; i--) {
				OutlineRange o = (OutlineRange) entries.get(i);
				if (o.covers(index, index)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Splits the OutlineRange internal storage. This is a convenience method for clone() and
	 * setting Start/End indices. If the position is out of the storage, this method does nothing.
	 * The new entry has the same value as the target entry.
	 *
	 * @param pos		the position that will be split.
	 * @param index		the index of the split.
	 */
	protected void splitEntry(int pos, int index) {
		// A position past the end is ignored. The clone keeps every attribute of the original
		// entry, and only the bounds differ.
		if (pos >= entries.size()) {
			return;
		}

		OutlineRange o = (OutlineRange) entries.get(pos);
		OutlineRange no = (OutlineRange) o.clone();

		// the copy starts at the split index
		no.setOutlineStart(index);

		// the original ends before it
		o.setOutlineEnd(index - 1);
		entries.add(pos + 1, no);
	}

	/**
	 * This returns the actually multiplying rate of the size by units.
	 *
	 * @return the rate
	 */
	public short getScale() {
		return scale;
	}

	/**
	 * This sets the multiplying rate of the size.
	 *
	 * @param rate              the new rate.
	 */
	public void setScale(short rate) {
		// Only totalSize is recomputed here. Entries keep the widths they already store.
		scale = rate;

		updateSize();
	}
}
