package com.tf.cvcalc.doc;

import java.util.Vector;

/**
 * Maintains the list of merged cell ranges of a sheet.
 */
public class MergedCells implements Cloneable {
	/**
	 * The internal list of merged cell ranges.
	 */
	private CellRange[] ranges;

	/**
	 * The number of ranges held in the container.
	 */
	private int count;

	/**
	 * The number of slots the internal array grows by when it is full.
	 */
	private static final int DEFAULT_CAPACITY = 8;

	/**
	 * Scratch range used by expandToCover() to detect when the expanded range
	 * stops growing.
	 */
	private CellRange accumulator = new CellRange();

	/**
	 * Creates a new MergedCells object.
	 */
	public MergedCells() {
		this(0);
	}

	/**
	 * Takes the array as is, with capacity equal to count. The searches dereference every slot
	 * below count, so the array must not hold nulls.
	 */
	private MergedCells(CellRange[] ranges) {
		count = ranges.length;
		this.ranges = ranges;
	}

	/**
	 * Creates a new MergedCells object and set the initial capacity to the
	 * supplied size.
	 * 
	 * @param size
	 *            The initial capacity of the internal range array.
	 */
	private MergedCells(int size) {
		count = 0;
		ranges = new CellRange[size];
	}

	/**
	 * Returns the number of ranges in the container.
	 * 
	 * @return The number of ranges.
	 */
	public final int size() {
		return count;
	}

	/**
	 * Return the number of elements the container can hold before it begins to
	 * grow.
	 * 
	 * @return The container capacity.
	 */
	public final int capacity() {
		return ranges.length;
	}

	/**
	 * Expand the current container by the number of elements specified in theN.
	 * 
	 * @param theN
	 *            The number of elements to increase the size of the container
	 *            by.
	 */
	public final void growBy(int theN) {
		// The container size grows along with the array, so the new slots below count are null
		// until setRange fills them.
		int currentSize = count + theN;

		CellRange[] temp = new CellRange[currentSize];
		System.arraycopy(ranges, 0, temp, 0, count);
		ranges = temp;

		count = currentSize;
	}

	/**
	 * Add anItem to the tail of the MergedCells container. Any pre-existing
	 * items that are covered by the specified range are removed from the list
	 * first.
	 * 
	 * @param anItem
	 *            The item to be added to the container.
	 */
	public final void addMerged(CellRange anItem) {
		// Ignore null items.
		if (anItem == null) {
			return;
		}

		// Remove every range that the new item covers.
		int i = 0;
		while (i < count) {
			if (anItem.coversBox(ranges[i])) {
				removeAt(i);
			} else {
				i++;
			}
		}

		// Append the item unconditionally.
		append(anItem);
	}

	/**
	 * Appends the item to the end of the container.
	 * 
	 * @param anItem
	 *            The item to be added to the container.
	 */
	public final void append(CellRange anItem) {
		// Ignore null/missing items or single cell references.
		if (anItem == null || anItem.isSingleCell()) {
			return;
		}

		// Make room if required.
		if (count == ranges.length) {
			CellRange[] temp = new CellRange[count + DEFAULT_CAPACITY];
			System.arraycopy(ranges, 0, temp, 0, count);
			ranges = temp;
		}

		// Add the new item to the container.
		ranges[count] = anItem;

		// Update the counter.
		count++;
	}

	/**
	 * Store anItem in the MergedCells container at the given position.
	 * 
	 * @param index
	 *            The position to be used for this new item.
	 * @param anItem
	 *            The item to be stored.
	 */
	public final void setRange(int index, CellRange anItem) {
		ranges[index] = anItem;
	}

	/**
	 * Return the item stored at the specified position in the container.
	 * 
	 * @param index
	 *            The position whose item we are interested in.
	 * @return The item stored at the specified position in the container.
	 */
	public final CellRange getRange(int index) {
		return ranges[index];
	}

	/**
	 * Scans the whole array rather than the first count slots, keeping non-null entries in order.
	 * Returns null rather than an empty array when there are none.
	 */
	public final CellRange[] nonNullRanges() {
		// Find out number of non-null ranges
		int length = 0;
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i] != null) {
				length++;
			}
		}
		// create new array with exact size.
		CellRange[] ret = new CellRange[length];
		// put just non-null cell reference in it.
		int index = 0;
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i] != null) {
				ret[index++] = ranges[i];
			}
		}
		if (ret.length == 0) {
			return null;
		} else {
			return ret;
		}
	}

	public final CellRange[] nonNullRangesCopy() {
		CellRange[] tmp = nonNullRanges();
		return com.tf.cvcalc.doc.util.RangeUtils.cloneAll(tmp);
	}

	/**
	 * Return the first range that covers the given cell. This call is
	 * equivalent to performing the indexAt() call and then the getRange() call
	 * providing the index returned is not -1.
	 * 
	 * @param row
	 *            The row of the cell we are interested in.
	 * @param column
	 *            The column of the cell we are interested in.
	 * @return The CellRange found or null if none can be found.
	 * 
	 * @see #indexAt(int, int)
	 * @see #getRange(int)
	 */
	public final CellRange findAt(int row, int column) {
		// Get the index or bail.
		int index = indexAt(row, column);
		if (index == -1) {
			return null;
		}

		return ranges[index];
	}

	/**
	 * Returns the index of the first range in the container that covers the
	 * given cell. Searching is done from the beginning of the container.
	 * 
	 * @param row
	 *            The row index of the cell.
	 * @param column
	 *            The column index of the cell.
	 * @return The index of the CellRange object containing the indicated cell
	 *         reference or -1 if not found.
	 */
	public final int indexAt(int row, int column) {
		// Iterate over the internal list of merged ranges.
		for (int i = 0; i < count; i++) {
			if (ranges[i].coversCell(row, column)) {
				// Have match, return it.
				return i;
			}
		}

		// Have no match, return not found.
		return -1;
	}

	/**
	 * Returns the index of the last range in the container that covers the
	 * given cell. This call searches the container from the end to the
	 * beginning.
	 * 
	 * @param row
	 *            The row index of the cell.
	 * @param column
	 *            The column index of the cell.
	 * @return The index of the CellRange object containing the indicated cell
	 *         reference or -1 if not found
	 */
	public final int lastIndexAt(int row, int column) {
		// Iterate over the internal list of merged ranges.
		for (int i = count - 1; i >= 0; i--) {
			if (ranges[i].coversCell(row, column)) {
				// Have match, return it.
				return i;
			}
		}

		// Have no match, return failure.
		return -1;
	}

	/**
	 * Unlike the find methods, this returns an empty array, never null, when nothing matches.
	 */
	public final CellRange[] selectByCondition(Sheet theSheet) {
		Vector result = new Vector();
		for (int i = 0; i < count; i++) {
			if (ranges[i].isAtLeftEdge(theSheet)) {
				result.addElement(ranges[i]);
			}
		}
		CellRange[] ret = new CellRange[result.size()];
		for (int i = 0; i < result.size(); i++) {
			ret[i] = (CellRange) result.elementAt(i);
		}
		return ret;
	}

	/**
	 * Returns an empty array, never null, when nothing matches.
	 */
	public final CellRange[] selectByAltCondition(Sheet theSheet) {
		Vector result = new Vector();
		for (int i = 0; i < count; i++) {
			if (ranges[i].isAtTopEdge(theSheet)) {
				result.addElement(ranges[i]);
			}
		}
		CellRange[] ret = new CellRange[result.size()];
		for (int i = 0; i < result.size(); i++) {
			ret[i] = (CellRange) result.elementAt(i);
		}
		return ret;
	}

	/**
	 * Returns all ranges in the container that intersect the given range.
	 * 
	 * @param theRange
	 *            The range to test against.
	 * @return The intersecting ranges, or null if there are none or theRange
	 *         is null.
	 */
	public final CellRange[] findIntersecting(CellRange theRange) {
		Vector result = new Vector();

		// If no range supplied, return nothing.
		if (theRange == null) {
			return null;
		}

		// Iterate over the internals of the container.
		for (int i = 0; i < count; i++) {
			// If the internal range intersects the passed in
			// range, return it.
			if (ranges[i].intersects(theRange)) {
				result.addElement(ranges[i]);
			}
		}
		CellRange[] ret = new CellRange[result.size()];
		for (int i = 0; i < result.size(); i++) {
			ret[i] = (CellRange) result.elementAt(i);
		}
		return (ret.length == 0) ? null : ret;
	}

	/**
	 * A stored range that intersects several formula ranges appears once per such range, so the
	 * result can hold duplicates. Returns null when the result is empty.
	 */
	public final CellRange[] findIntersectingAll(ParsedFormula parsedFormula) {
		Vector result = new Vector();
		int total = 0;

		for (int i = 0; i < parsedFormula.getSize(); i++) {
			CellRange[] tmp = findIntersecting(parsedFormula.getRange(i));
			if (tmp != null) {
				result.addElement(tmp);
			}
		}

		for (int i = 0; i < result.size(); i++) {
			total += ((CellRange[]) result.elementAt(i)).length;
		}
		CellRange[] ret = new CellRange[total];

		int index = 0;
		for (int i = 0; i < result.size(); i++) {
			CellRange[] range = (CellRange[]) result.elementAt(i);
			for (int j = 0; j < range.length; j++) {
				ret[index++] = range[j];
			}
		}
		return (ret.length == 0) ? null : ret;
	}

	/**
	 * The returned array is modified in place. Duplicates from findIntersectingAll become separate
	 * copies.
	 */
	public final CellRange[] cloneIntersectingAll(ParsedFormula parsedFormula) {
		CellRange[] tmp = findIntersectingAll(parsedFormula);
		if (tmp == null) {
			return null;
		}

		for (int i = 0; i < tmp.length; i++) {
			tmp[i] = (CellRange) tmp[i].clone();
		}
		return tmp;
	}

	public final CellRange[] findInRect(int top, int left, int bottom, int right) {
		CellRange boundary = new CellRange(true, 
				top, true, 
				left, true, 
				bottom, true,
				right);
		
		return findCovering(boundary);
	}

	/**
	 * Collects ranges for which isSmallerThan(theRange) holds, or ranges that cover theRange
	 * without being equal to it. An exact match passes only through isSmallerThan.
	 */
	public final CellRange[] findCovering(CellRange theRange) {
		Vector result = new Vector();

		// If nothing is supplied, then return nothing.
		if (theRange == null) {
			return null;
		}

		// Test to see if we have a range that is covered by
		// the range supplied.
		for (int i = 0; i < count; i++) {
			// If the internal range is completely covered
			// by the passed in range, return it.
			if (ranges[i].isSmallerThan(theRange)
					|| (!ranges[i].equals(theRange) && ranges[i]
							.coversBox(theRange))) {
				result.addElement(ranges[i]);
			}
		}
		CellRange[] ret = new CellRange[result.size()];
		for (int i = 0; i < result.size(); i++) {
			ret[i] = (CellRange) result.elementAt(i);
		}
		return (ret.length == 0) ? null : ret;
	}

	/**
	 * Like findIntersectingAll, this can return the same range several times, and returns null
	 * when nothing is found.
	 */
	public final CellRange[] findCoveringAll(ParsedFormula parsedFormula) {
		Vector result = new Vector();
		int total = 0;

		for (int i = 0; i < parsedFormula.getSize(); i++) {
			CellRange[] tmp = findCovering(parsedFormula.getRange(i));
			if (tmp != null) {
				result.addElement(tmp);
			}
		}

		for (int i = 0; i < result.size(); i++) {
			total += ((CellRange[]) result.elementAt(i)).length;
		}
		CellRange[] ret = new CellRange[total];

		int index = 0;
		for (int i = 0; i < result.size(); i++) {
			CellRange[] range = (CellRange[]) result.elementAt(i);
			for (int j = 0; j < range.length; j++) {
				ret[index++] = range[j];
			}
		}
		return (ret.length == 0) ? null : ret;
	}

	/**
	 * Returns copies of all ranges that intersect the given range.
	 * 
	 * @param theRange
	 *            The range to test against.
	 * @return The cloned intersecting ranges, or null if there are none.
	 */
	public final CellRange[] cloneCovering(CellRange theRange) {
		// This matches by intersection, not by covering, and returns clones so the caller can
		// change them without affecting this container.
		if (theRange == null) {
			return null;
		}

		CellRange[] tmp = findIntersecting(theRange);
		if (tmp == null) {
			return null;
		} else {
			for (int i = 0; i < tmp.length; i++) {
				tmp[i] = (CellRange) tmp[i].clone();
			}
			return tmp;
		}
	}

	/**
	 * This call examines all the elements in the container and returns the
	 * first element that intersects the supplied range.
	 * 
	 * @param theRange
	 *            The range to test against.
	 * @return The first intersecting range, or null if none is found.
	 */
	public final CellRange findFirstIntersecting(CellRange theRange) {
		CellRange result = null;
		if (theRange == null) {
			return null;
		}

		for (int i = 0; i < count; i++) {
			if (ranges[i].intersects(theRange)) {
				result = ranges[i];
				break;
			}
		}

		return result;
	}

	/**
	 * This call examines all the elements in the container and returns the
	 * first element that matches the supplied range bounds.
	 * 
	 * @param firstRow
	 *            The requested start row index.
	 * @param firstColumn
	 *            The requested start column index.
	 * @param lastRow
	 *            The requested end row index.
	 * @param lastColumn
	 *            The requested end column index.
	 * @return The matching range, or null if none is found.
	 */
	public final CellRange findExact(int firstRow, int firstColumn, int lastRow,
			int lastColumn) {
		for (int i = 0; i < count; i++) {
			if (ranges[i].coversBounds(firstRow, firstColumn, lastRow,
					lastColumn)) {
				return ranges[i];
			}
		}
		return null;
	}

	/**
	 * Follows a chain of intersecting ranges, starting from the given span and
	 * moving the search span to the first column of each range found.
	 * 
	 * @param rowNo
	 *            The row of the starting span.
	 * @param firstColumn
	 *            The first column of the starting span.
	 * @param lastColumn
	 *            The last column of the starting span.
	 * @return The last intersecting range found, or null if none.
	 */
	public final CellRange extractRowRun(int rowNo, int firstColumn,
			int lastColumn) {
		// Setup the initial row selector.
		CellRange run = new CellRange(rowNo, firstColumn, rowNo, lastColumn);

		// Lets use a vector to remove our elements from.
		CellRange range = null;
		boolean gotMatch = true;
		// Matches are removed from a working copy, so each pass either drops one range or ends the
		// loop. That gives at most count + 1 passes and stops a range from matching twice.
		Vector tmp = new Vector(count);
		tmp.setSize(count);
		for(int i = 0; i < count; i++){
			tmp.setElementAt(ranges[i], i);
		}
		while (gotMatch) {
			gotMatch = false;
			int nSize = tmp.size();
			for (int i = 0; i < nSize; i++) {
				CellRange current = (CellRange) tmp.elementAt(i);
				if (current.intersects(run)) {
					// Move the run to the first column of the matching range.
					run.setColumnRange(current.getFirstColumn(), current
							.getFirstColumn());

					// Cache the intersecting cell
					range = current;
					gotMatch = true;
					tmp.removeElementAt(i);
					break;
				}
			}
		}

		// Return last intersecting cell range.
		return range;
	}

	/**
	 * Follows a chain of intersecting ranges, starting from the given span and
	 * moving the search span to the last column of each range found.
	 * 
	 * @param column
	 *            The first and third coordinate of the starting span.
	 * @param firstRow
	 *            The second coordinate of the starting span.
	 * @param lastRow
	 *            The fourth coordinate of the starting span.
	 * @return The last intersecting range found, or null if none.
	 */
	public final CellRange extractColumnRun(int column, int firstRow,
			int lastRow) {
		// Setup the initial row selector.
		CellRange run = new CellRange(column, firstRow, column, lastRow);

		// Lets use a vector to remove our elements from.
		CellRange range = null;
		boolean gotMatch = true;

		// Working copy; removing each match guarantees the loop ends.
		Vector tmp = new Vector(count);
		tmp.setSize(count);
		for(int i = 0; i < count; i++){
			tmp.setElementAt(ranges[i], i);
		}
		
		while (gotMatch) {
			gotMatch = false;
			int nSize = tmp.size();
			for (int i = 0; i < nSize; i++) {
				CellRange current = (CellRange) tmp.elementAt(i);
				if (current.intersects(run)) {
					// Move the run to the last column of the matching range.
					run.setColumnRange(current.getLastColumn(), current
							.getLastColumn());

					// Cache the intersecting cell
					range = current;
					gotMatch = true;
					tmp.removeElementAt(i);
					break;
				}
			}
		}

		// Return last intersecting cell range.
		return range;
	}

	/**
	 * Follows a chain of intersecting ranges, starting from the given span and
	 * moving the search span to the first row of each range found.
	 * 
	 * @param column
	 *            The second and fourth coordinate of the starting span.
	 * @param firstRow
	 *            The first coordinate of the starting span.
	 * @param lastRow
	 *            The third coordinate of the starting span.
	 * @return The last intersecting range found, or null if none.
	 */
	public final CellRange extractRowRunBackward(int column, int firstRow,
			int lastRow) {
		// Setup the initial row selector.
		CellRange run = new CellRange(firstRow, column, lastRow, column);

		// Lets use a vector to remove our elements from.
		CellRange range = null;
		boolean gotMatch = true;
		Vector tmp = new Vector(count);
		tmp.setSize(count);
		for(int i = 0; i < count; i++){
			tmp.setElementAt(ranges[i], i);
		}
		
		while (gotMatch) {
			gotMatch = false;
			int nSize = tmp.size();
			for (int i = 0; i < nSize; i++) {
				CellRange current = (CellRange) tmp.elementAt(i);
				if (current.intersects(run)) {
					// Move the run to the first row of the matching range.
					run.setSingleColumn(current.getFirstColumn());

					// Cache the intersecting cell
					range = current;
					gotMatch = true;
					tmp.removeElementAt(i);
					break;
				}
			}
		}

		// Return last intersecting cell range.
		return range;
	}

	/**
	 * Follows a chain of intersecting ranges, starting from the given span and
	 * moving the search span to the last row of each range found.
	 * 
	 * @param rowa
	 *            The second and fourth coordinate of the starting span.
	 * @param firstColumn
	 *            The first coordinate of the starting span.
	 * @param lastColumn
	 *            The third coordinate of the starting span.
	 * @return The last intersecting range found, or null if none.
	 */
	public final CellRange extractColumnRunBackward(int rowa, int firstColumn,
			int lastColumn) {
		// Setup the initial row selector.
		CellRange run = new CellRange(firstColumn, rowa, lastColumn, rowa);

		// Lets use a vector to remove our elements from.
		CellRange range = null;
		boolean gotMatch = true;
		Vector tmp = new Vector(count);
		tmp.setSize(count);
		for(int i = 0; i < count; i++){
			tmp.setElementAt(ranges[i], i);
		}
		
		while (gotMatch) {
			gotMatch = false;
			int nSize = tmp.size();
			for (int i = 0; i < nSize; i++) {
				CellRange current = (CellRange) tmp.elementAt(i);
				if (current.intersects(run)) {
					// Move the run to the last row of the matching range.
					run.setSingleColumn(current.getLastColumn());

					// Cache the intersecting cell
					range = current;
					gotMatch = true;
					tmp.removeElementAt(i);
					break;
				}
			}
		}

		// Return last intersecting cell range.
		return range;
	}

	/**
	 * Grows theRange in place until it includes every merged range it
	 * intersects.
	 * 
	 * @param theRange
	 *            The range to expand.
	 * @return The expanded range (the same object that was passed in).
	 */
	public final CellRange expandToCover(CellRange theRange) {
		if (count == 0) {
			return theRange;
		}
		// Repeat until a full pass no longer changes the range.
		do {
			accumulator.copyFrom(theRange);
			for (int i = 0; i < count; i++) {
				if (ranges[i].intersects(theRange)) {
					theRange.expandToInclude(ranges[i]);
				}
			}
		} while (!theRange.equals(accumulator));
		return theRange;
	}

	/**
	 * Returns the index of the first range equal to theRange.
	 * 
	 * @param theRange
	 *            The range to look for.
	 * @return The index, or -1 if not found.
	 */
	public int indexOf(CellRange theRange) {
		for (int i = 0; i < count; i++) {
			if (ranges[i].equals(theRange)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the range at the given position. An index of -1 is ignored.
	 * 
	 * @param index
	 *            The position of the range to remove.
	 */
	public final void removeAt(int index) {
		// -1 is the not-found result of indexOf, so remove() of an absent range is a no-op. A
		// fresh array of the same length is allocated, leaving the slots past count null.
		if (index != -1) {
			CellRange[] temp = new CellRange[ranges.length];
			System.arraycopy(ranges, 0, temp, 0, index);
			System.arraycopy(ranges, index + 1, temp, index, count - index - 1);
			ranges = temp;
			count--;
		}
	}

	/**
	 * Removes only the first range that is equal to theRange, found through equals(), which is not
	 * necessarily the same object.
	 */
	public final void remove(CellRange theRange) {
		removeAt(indexOf(theRange));
	}

	/**
	 * Removes all ranges from the container.
	 */
	public final void clear() {
		// The capacity returns to DEFAULT_CAPACITY, not to 0 as with the default constructor.
		count = 0;
		ranges = new CellRange[DEFAULT_CAPACITY];
	}

	/**
	 * Returns all ranges in the container that are covered by theRange.
	 * 
	 * @param theRange
	 *            The covering range.
	 * @return The covered ranges, or null if there are none or theRange is
	 *         null.
	 */
	public final CellRange[] findCovered(CellRange theRange) {
		Vector result = new Vector();
		if (theRange == null) {
			return null;
		}
		for (int i = 0; i < count; i++) {
			if (theRange.coversBox(ranges[i])) {
				result.addElement(ranges[i]);
			}
		}
		CellRange[] ret = new CellRange[result.size()];
		for (int i = 0; i < result.size(); i++) {
			ret[i] = (CellRange) result.elementAt(i);
		}
		return (ret.length == 0) ? null : ret;
	}

	/**
	 * nonNullRanges returns null for an empty container, which removeAll ignores.
	 */
	public final void removeAll(MergedCells other) {
		removeAll(other.nonNullRanges());
	}

	public final void removeCovered(CellRange theRange) {
		if (theRange == null) {
			return;
		}
		// findCovered returns a separate array, so removing from the container during the loop
		// does not disturb it.
		removeAll(findCovered(theRange));
	}

	public final void removeIntersecting(CellRange theRange) {
		if (theRange == null) {
			return;
		}
		removeAll(findIntersecting(theRange));
	}

	/**
	 * Duplicates in the found array are harmless: the second remove of the same range finds
	 * nothing and is ignored.
	 */
	public final void removeIntersectingAll(ParsedFormula parsedFormula) {
		removeAll(findIntersectingAll(parsedFormula));
	}

	/**
	 * Removes each of the given ranges from the container. A null array is
	 * ignored.
	 * 
	 * @param aRanges
	 *            The ranges to remove.
	 */
	public final void removeAll(CellRange[] aRanges) {
		if (aRanges == null) {
			return;
		}
		for (int i = 0; i < aRanges.length; i++) {
			remove(aRanges[i]);
		}
	}

	public final void mergeAll(MergedCells other) {
		mergeAll(other.nonNullRanges());
	}

	/**
	 * Shift all ranges at or after column atColumn by theN columns. Ranges
	 * that start before atColumn but end at or after it are extended.
	 * 
	 * @param atColumn
	 *            The column at which to start moving cells right.
	 * @param theN
	 *            The number of columns to shift right.
	 */
	public final void shiftColumns(int atColumn, int theN) {
		// Iterate over the internal range list.
		for (int i = 0; i < count; i++) {
			// If the range starts at a column gt or
			// equal to the target column, shift it,
			// else extend it if it ends there or later.
			if (ranges[i].getFirstColumn() >=  atColumn) {
				ranges[i].setColumnRange(ranges[i].getFirstColumn() + theN, ranges[i]
						.getLastColumn()
						+ theN);
			} else if (ranges[i].getLastColumn() >= atColumn) {
				ranges[i].setLastColumn(ranges[i].getLastColumn() + theN);
			}
		}
	}

	/**
	 * Shift all ranges at or after row theRow by shiftCt rows. Ranges that
	 * start before theRow but end at or after it are extended.
	 * 
	 * @param theRow
	 *            The row at which to start moving cells down.
	 * @param shiftCt
	 *            The number of rows to shift down.
	 */
	public final void shiftRows(int theRow, int shiftCt) {
		// Iterate over the internal range list.
		for (int i = 0; i < count; i++) {
			// If the range starts at a row gt= row,
			// shift it, else extend it if it ends there or later.
			if (ranges[i].getFirstRow() >=  theRow) {
				ranges[i].setRowRange(ranges[i].getFirstRow() + shiftCt, ranges[i].getLastRow()
						+ shiftCt);
			} else if (ranges[i].getLastRow() >= theRow) {
				ranges[i].setLastRow(ranges[i].getLastRow() + shiftCt);
			}
		}
	}

	/**
	 * Adjusts the ranges for the deletion of shiftCt columns starting at
	 * theColumn.
	 * <p>
	 * Ranges entirely after the deleted columns are shifted left, ranges
	 * overlapping them are shrunk, and ranges whose whole column span is
	 * deleted are removed.
	 * 
	 * @param theColumn
	 *            The column index at which to start the range deletion.
	 * @param shiftCt
	 *            The number of columns to delete.
	 */
	public final void deleteColumns(int theColumn, int shiftCt) {
		int delCt = shiftCt;

		// Iterate over the internal range list.
		for (int i = 0; i < count; i++) {
			// If the internal range starts to the right of the
			// area to be deleted, then simply shift it left.
			shiftCt = delCt;
			if (ranges[i].getFirstColumn() > theColumn
					&& ranges[i].getFirstColumn() > theColumn + shiftCt - 1) {
				ranges[i].setColumnRange(ranges[i].getFirstColumn() - shiftCt, ranges[i]
						.getLastColumn()
						- shiftCt);
			} else if (ranges[i].getLastColumn() >= theColumn) {
				// The internal range overlaps the deleted columns: it either
				// shrinks or, if its whole span is deleted, is removed.

				// If the range starts inside the deleted area, move its
				// start to theColumn and reduce the count accordingly.
				if (ranges[i].getFirstColumn() > theColumn) {
					shiftCt -= ranges[i].getFirstColumn() - theColumn;
					// The span is read while the first column is still unchanged, so setting the
					// last column before the first keeps the width. Swapping these two lines would
					// shrink the range twice.
					ranges[i].setLastColumn(theColumn + ranges[i].getColumnSpan() - 1);
					ranges[i].setFirstColumn(theColumn);
				}

				// Bind delete range if the last column of the internal
				// range is completely contained in it.
				if (ranges[i].getLastColumn() < theColumn + shiftCt - 1) {
					// Limits the deletion to the columns that this range actually reaches, so a
					// range ending inside the deleted area is compared against its own overlap.
					shiftCt = ranges[i].getLastColumn() - theColumn + 1;
				}
				if (ranges[i].getColumnSpan() == shiftCt) {
					removeAt(i);
					// removeAt shifts the following ranges down one slot, so the same index must
					// be visited again.
					i--;
				} else {
					// Just shrink it.
					ranges[i].setLastColumn(ranges[i].getLastColumn() - shiftCt);
				}
			}
		}
	}

	/**
	 * Adjusts the ranges for the deletion of shiftCt rows starting at theRow.
	 * <p>
	 * Ranges entirely below the deleted rows are shifted up, ranges
	 * overlapping them are shrunk, and ranges whose whole row span is deleted
	 * are removed.
	 * 
	 * @param theRow
	 *            The upper row index at which to start the range deletion.
	 * @param shiftCt
	 *            The number of rows to delete.
	 */
	public final void deleteRows(int theRow, int shiftCt) {
		int delCt = shiftCt;

		// Iterate over the internal range list.
		for (int i = 0; i < count; i++) {
			// If the internal range starts below the
			// area to be deleted, then simply shift it up.
			shiftCt = delCt;
			if (ranges[i].getFirstRow() > theRow
					&& ranges[i].getFirstRow() > theRow + shiftCt - 1) {
				ranges[i].setRowRange(ranges[i].getFirstRow() - shiftCt, ranges[i]
						.getLastRow()
						- shiftCt);
			} else if (ranges[i].getLastRow() >= theRow) {
				// The internal range overlaps the deleted rows: it either
				// shrinks or, if its whole span is deleted, is removed.

				// If the range starts inside the deleted area, move its
				// start to theRow and reduce the count accordingly.
				if (ranges[i].getFirstRow() > theRow) {
					shiftCt -= ranges[i].getFirstRow() - theRow;
					// The row span is read before setFirstRow changes the first row, so this order
					// keeps the height.
					ranges[i].setLastRow(theRow + ranges[i].getRowSpan() - 1);
					ranges[i].setFirstRow(theRow);
				}

				// Bind delete range if the last row of the internal
				// range is completely contained in it.
				if (ranges[i].getLastRow() < theRow + shiftCt - 1) {
					shiftCt = ranges[i].getLastRow() - theRow + 1;
				}
				if (ranges[i].getRowSpan() == shiftCt) {
					removeAt(i);
					// Revisit this index, because removeAt moved the next range into it.
					i--;
				} else {
					// Just shrink it.
					ranges[i].setLastRow(ranges[i].getLastRow() - shiftCt);
				}
			}
		}
	}

	/**
	 * Overrides Object.clone.
	 * 
	 * @return The duplicate MergedCells object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		CellRange[] tmp = new CellRange[count];
		for (int i = 0; i < count; i++) {
			tmp[i] =  (CellRange) ranges[i].clone();
		}
		// Each range is cloned, so the copy shares no CellRange with this container. It also gets
		// its own accumulator.
		return new MergedCells(tmp);

	}

	/**
	 * Return a new MergedCells containing only the ranges that match the
	 * bounds given by the 4 parameters.
	 * 
	 * @param columna
	 *            The first bound.
	 * @param rowa
	 *            The second bound.
	 * @param columnb
	 *            The third bound.
	 * @param rowb
	 *            The fourth bound.
	 * @return A MergedCells with the matching ranges, possibly empty.
	 */
	public final MergedCells subset(int columna, int rowa, int columnb,
			int rowb) {
		// Stored ranges are added by reference, not copied. addMerged drops an earlier match that
		// a later match covers.
		int xComponentCount = count;

		MergedCells result = new MergedCells();

		// Iterate over the internal list of merged cell references.
		for (int i = 0; i < xComponentCount; i++) {
			// Get the current internal range.
			CellRange tmpRange = ranges[i];

			// Now test the to see if we fit into the specified target area.
			if (tmpRange.coversBounds(columna, rowa, columnb, rowb)) {
				result.addMerged(tmpRange);
			}
		}

		// Return the subset created as part of the result set.
		return result;
	}

	/**
	 * Return a new MergedCells containing only the ranges that match the
	 * bounds of refRange.
	 * 
	 * @param refRange
	 *            The CellRange object that gives the bounds.
	 * @return A MergedCells with the matching ranges, possibly empty.
	 */
	public final MergedCells subsetWithin(CellRange refRange) {
		int xComponentCount = count;

		MergedCells result = new MergedCells();

		// Iterate over the internal list of merged cell references.
		for (int i = 0; i < xComponentCount; i++) {
			// Get the current internal range.
			CellRange tmpRange = ranges[i];

			// Now test the to see if we fit into the specified target area.
			if (tmpRange.coversBounds(refRange.getFirstRow(), refRange.getFirstColumn(), refRange
					.getLastRow(), refRange.getLastColumn())) {
				result.addMerged(tmpRange);
			}

		}

		// Return the subset created as part of the result set.
		return result;
	}

	/**
	 * Same as subset() with the bounds of refRange.
	 * 
	 * @param refRange
	 *            The CellRange object that gives the bounds.
	 * @return A MergedCells with the matching ranges, possibly empty.
	 */
	public final MergedCells subsetBounds(CellRange refRange) {
		// coversBounds takes the first row first, as in findExact, so the bounds are passed in
		// that order.
		return subset(refRange.getFirstRow(), refRange.getFirstColumn(), refRange.getLastRow(),
				refRange.getLastColumn());
	}

	/***
	 * Create a MergedCells object that is populated with all ranges covered by
	 * refRange.
	 * 
	 * @param refRange
	 *            The referenced area.
	 * @return The populated MergedCells.
	 */
	public final MergedCells subsetOverlapping(CellRange refRange) {
		return subtract(refRange, null);
	}

	/**
	 * Create a MergedCells object with all ranges covered by include but not
	 * covered by exclude.
	 * 
	 * @param include
	 *            The area whose covered ranges are collected.
	 * @param exclude
	 *            The area whose covered ranges are left out, or null.
	 * @return The populated MergedCells.
	 */
	public final MergedCells subtract(CellRange include, CellRange exclude) {
		MergedCells result = new MergedCells();
		int xComponentCount = count;
		for (int i = 0; i < xComponentCount; i++) {
			CellRange tmpRange = ranges[i];
			// append keeps every matching range, and the objects are shared with this container.
			// include must not be null; exclude may be.
			if (include.coversBox(tmpRange)
					&& (exclude == null || !exclude.coversBox(tmpRange))) {
				result.append(tmpRange);
			}
		}
		return result;
	}

	/**
	 * Collects the ranges covered by any of the ranges of the formula.
	 * 
	 * @param parsedFormula
	 *            The formula whose ranges are used.
	 * @return The collected ranges, or null if none.
	 */
	public final CellRange[] collectOverlapping(ParsedFormula parsedFormula) {
		MergedCells ret = new MergedCells();
		for (int i = 0; i < parsedFormula.getSize(); i++) {
			// addMerged drops ranges that a later range covers, so overlapping formula ranges do
			// not repeat them. The result is null when nothing is collected.
			ret.mergeAll(subsetOverlapping(parsedFormula.getRange(i)).nonNullRanges());
		}
		return ret.nonNullRanges();
	}

	public final CellRange[] collectOverlappingArray(CellRange[] rangeArray) {
		MergedCells ret = new MergedCells();
		// rangeArray must not be null. The result is null when nothing is collected.
		for (int i = 0; i < rangeArray.length; i++) {
			ret.mergeAll(subsetOverlapping(rangeArray[i]).nonNullRanges());
		}
		return ret.nonNullRanges();
	}

	public final CellRange[] resolveMerged(CellRange[] theRanges) {
		CellRange[] ret = new CellRange[theRanges.length];
		for (int i = 0, length = ret.length; i < length; i++) {
			// expandToCover grows the caller's own range objects, so the elements of theRanges are
			// changed as well as returned.
			CellRange tmp = expandToCover(theRanges[i]);
			ret[i] = tmp;
		}
		return mergeOverlapping(ret);
	}

	/**
	 * Joins intersecting ranges of the array until no two remaining ranges
	 * intersect.
	 */
	private CellRange[] mergeOverlapping(CellRange[] orgRanges) {
		Vector sourceVector = toVector(orgRanges);
		for (int i = 0; i < sourceVector.size(); i++) {
			CellRange tmp = (CellRange) sourceVector.elementAt(i);
			int lastVectorSize;
			// Growing tmp can make it reach ranges that were already passed over, so the scan
			// repeats until a full pass removes nothing.
			do {
				lastVectorSize = sourceVector.size();
				// Walks backwards so removing element j does not skip the element that follows it.
				for (int j = sourceVector.size() - 1; j >= 0; j--) {
					if (j == i) {
						continue;
					}
					CellRange tmp1 = (CellRange) sourceVector.elementAt(j);
					if (tmp.intersects(tmp1)) {
						// tmp is the caller's object and is enlarged in place; the absorbed range
						// is dropped from the result.
						tmp.expandToInclude(tmp1);
						sourceVector.removeElementAt(j);
						// Keeps i pointing at tmp after an element in front of it is removed.
						if (j < i) {
							i--;
						}
					}
				}
			} while (sourceVector.size() != lastVectorSize);

		}
		return toArray(sourceVector);
	}

	private Vector toVector(CellRange[] orgRanges) {
		Vector ret = new Vector(orgRanges.length);
		for (int i = 0; i < orgRanges.length; i++) {
			ret.addElement(orgRanges[i]);
		}
		return ret;
	}

	private CellRange[] toArray(Vector sourceVector) {
		int size = sourceVector.size();
		CellRange[] ret = new CellRange[size];
		for (int i = 0; i < size; i++) {
			ret[i] = (CellRange) sourceVector.elementAt(i);
		}
		return ret;
	}

	/**
	 * Adds all supplied ranges to the container via addMerged(). A null array
	 * is ignored.
	 * 
	 * @param aRanges
	 *            The ranges to add.
	 */
	public final void mergeAll(CellRange[] aRanges) {
		if (aRanges == null) {
			return;
		}
		for (int i = 0; i < aRanges.length; i++) {
			addMerged(aRanges[i]);
		}
	}

	/**
	 * Returns true if any range satisfies isAtLeftEdge() for the sheet.
	 * 
	 * @param theSheet
	 *            The sheet to work with.
	 * @return true if one or more of the ranges match, else false.
	 */
	public final boolean containsMatch(Sheet theSheet) {
		for (int i = 0; i < count; i++) {
			if (ranges[i].isAtLeftEdge(theSheet)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if any range satisfies isAtTopEdge() for the sheet.
	 * 
	 * @param theSheet
	 *            The sheet to work with.
	 * @return true if one or more of the ranges match, else false.
	 */
	public final boolean containsAltMatch(Sheet theSheet) {
		for (int i = 0; i < count; i++) {
			if (ranges[i].isAtTopEdge(theSheet)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns a debug string describing the object.
	 * 
	 * @return The debug string describing this object.
	 */
	@Override
	public String toString() {
		String separator = System.getProperty("line.separator");

		// Only the header ends with a line separator; the entries are written back to back.
		StringBuffer buffer = new StringBuffer("[CVMergedCells] Count : ");
		buffer.append(count);
		buffer.append(separator);

		for (int i = 0; i < count; i++) {
			buffer.append('[');
			buffer.append(i);
			buffer.append("] ");
			buffer.append(ranges[i]);
		}

		return buffer.toString();
	}

	/**
	 * Moves every range covered by theRange so that theRange's top-left
	 * corner lands at (column, row), keeping each range's offset.
	 * 
	 * @param theRange
	 *            The range to move
	 * @param column
	 *            The new top-left column of the range.
	 * @param row
	 *            The new top-left row of the range.
	 */
	public void moveRange(CellRange theRange, int column, int row) {
		for (int i = 0; i < count; i++) {
			if (theRange.coversBox(ranges[i])) {
				// The offsets are taken from theRange's top-left corner. For example, with
				// theRange at column 2 row 10 and a range at column 3 row 12, moving to column 5
				// row 0 puts the range at column 6 row 2.
				int deltaC = ranges[i].getFirstColumn() - theRange.getFirstColumn();
				int deltaR = ranges[i].getFirstRow() - theRange.getFirstRow();
				// moveTo takes the row before the column.
				ranges[i].moveTo(row + deltaR, column + deltaC);
			}
		}
	}

	/**
	 * Returns true if any range in the container intersects any item of the
	 * token.
	 * 
	 * @param token
	 *            The token whose items are tested.
	 * @return true if an intersection is found, else false.
	 */
	public boolean containsAny(Region token) {
		for (int i = 0; i < token.getSize(); i++) {
			// Items of the token that are null count as no intersection, because intersects()
			// returns false for null.
			if (intersects(token.getRange(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if any range in the container intersects theRange.
	 * 
	 * @param theRange
	 *            The range to test.
	 * @return false if theRange is null or nothing intersects it.
	 */
	public boolean intersects(CellRange theRange) {
		if (theRange == null) {
			return false;
		}

		for (int i = 0; i < count; i++) {
			if (ranges[i].intersects(theRange)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * This method will return true if an exact match to the specified range was
	 * found.
	 * 
	 * @param firstRow
	 *            The requested start row index.
	 * @param firstColumn
	 *            The requested start column index.
	 * @param lastRow
	 *            The requested end row index.
	 * @param lastColumn
	 *            The requested end column index.
	 * @return true if the specified range matches an existing range, else false.
	 */
	public boolean containsRangeAt(int firstRow, int firstColumn, int lastRow, int lastColumn) {
		// Iterate over the internal container.
		for (int i = 0; i < count; i++) {
			// Same test as findExact; only the first match matters.
			if (ranges[i].coversBounds(firstRow, firstColumn, lastRow, lastColumn)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if containsAnyOverlap() holds for any item of the token.
	 * 
	 * @param token
	 *            The token whose items are tested.
	 * @return true if a match is found, else false.
	 */
	public boolean containsAnyOfList(Region token) {
		for (int i = 0; i < token.getSize(); i++) {
			if (containsAnyOverlap(token.getRange(i))) {
				return true;
			}
		}
		return false;
	}

	/***
	 * Returns true if any range in the container covers the supplied range.
	 * 
	 * @param range
	 *            The range to apply.
	 * @return false if range is null or no range covers it.
	 */
	public boolean containsAnyOverlap(CellRange range) {
		if (range == null) {
			return false;
		}

		for (int i = 0; i < count; i++) {
			if (ranges[i].coversBox(range)) {
				return true;
			}
		}

		return false;
	}

	public final boolean hasMergeConflict(CellRange newRange) {
		if (newRange == null) {
			return false;
		}

		// A partial overlap, or a range inside an existing merge, conflicts.
		for (int i = 0; i < count; i++) {
			// A conflict is a range for which isAdjacentTo holds, or one that covers newRange
			// without being equal to it. Under the second test, an exact duplicate alone is not a
			// conflict.
			if (ranges[i].isAdjacentTo(newRange)
					|| (!ranges[i].equals(newRange) && ranges[i]
							.coversBox(newRange))) {
				return true;
			}
		}

		return false;
	}
}
