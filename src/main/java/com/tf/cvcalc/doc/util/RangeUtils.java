package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.CellRegion;
import com.tf.cvcalc.doc.ColumnSpan;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.RangeList2;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Sheet;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ByteRangeException;

public class RangeUtils {

	/****************************************************************
	 *
	 *	Range Utility Methods
	 *
	 ***************************************************************/


	/**
	 * Returns a Range containing the intersection of two ranges.
	 */
	public static CellRange intersect(CellRange a, CellRange b) {
		int firstCol = (a.getFirstColumn() > b.getFirstColumn()) ? a.getFirstColumn() : b.getFirstColumn();
		int lastCol  = (a.getLastColumn() < b.getLastColumn()) ? a.getLastColumn() : b.getLastColumn();
		int firstRow = (a.getFirstRow() > b.getFirstRow()) ? a.getFirstRow() : b.getFirstRow();
		int lastRow  = (a.getLastRow() < b.getLastRow()) ? a.getLastRow() : b.getLastRow();

		if (firstCol > lastCol || firstRow > lastRow) {
			return null;		// no intersection
		} else {
			return new CellRange(firstRow, firstCol, lastRow, lastCol);
		}
	}

	/**
	 * Returns a Range containing the union of two ranges.
	 */
	public static CellRange union(CellRange a, CellRange b) {
		int firstCol = Math.min(a.getFirstColumn(), b.getFirstColumn());
		int firstRow = Math.min(a.getFirstRow(), b.getFirstRow());
		int lastCol  = Math.max(a.getLastColumn(), b.getLastColumn());
		int lastRow  = Math.max(a.getLastRow(), b.getLastRow());

		return new CellRange(firstRow, firstCol, lastRow, lastCol);
	}

	/**
	 * Returns a Range consisting of the area of a minus the parts of
	 * b that intersect a.  If the ranges intersect in such a way as to
	 * result in more than one rectangular range, only one range will be
	 * returned.
	 */
	public static CellRange subtract(CellRange a, CellRange b) {
		boolean colsCovered = b.containsColumns(a);
		boolean rowsCovered = b.containsRange(a);
		if(colsCovered && rowsCovered) {
			return null;
		}

		int firstCol = a.getFirstColumn();
		int lastCol  = a.getLastColumn();
		int firstRow = a.getFirstRow();
		int lastRow  = a.getLastRow();

		if(rowsCovered) {
			int aFirstCol = a.getFirstColumn();
			if( b.getFirstColumn() <= aFirstCol && aFirstCol <= b.getLastColumn() ) {
				firstCol = b.getLastColumn() + 1;
			}
			int aLastCol = a.getLastColumn();
			if( b.getFirstColumn() <= aLastCol && aLastCol <= b.getLastColumn() ) {
				lastCol  = b.getFirstColumn() - 1;
			}
		}
		if(colsCovered) {
			int aFirstRow = a.getFirstRow();
			if( b.getFirstRow() <= aFirstRow && aFirstRow <= b.getLastRow() ) {
				firstRow = b.getLastRow() + 1;
			}
			int aLastRow = a.getLastRow();
			if( b.getFirstRow() <= aLastRow && aLastRow <= b.getLastRow() ) {
				lastRow  = b.getFirstRow() - 1;
			}
		}
		return new CellRange(firstRow, firstCol, lastRow, lastCol);
	}

	/**
	 * Parses the string representation of a formula (e.g. "A1:B2") and returns a Region object,
	 * or null if the formula does not evaluate to a Region.
	 */
	public static Region parseFormula(Workbook wk, String formulaStr, int sheetIndex) throws ByteRangeException {
		byte[] compiledFormula = wk.getFormulaEngine().getCompiler().compile("=" + formulaStr, sheetIndex, true);
		Object range = wk.getFormulaEngine().getEvaluator().evaluate(compiledFormula, sheetIndex);
		if(range instanceof Region) {
			return (Region) range;
		}
		return null;
	}

	/**
	 * Returns true if the specified range does not fall completely within the
	 * ranges defined by the specified Sheet.
	 *
	 * @param info	the range we are checking
	 * @param bounds	sheetBounds object from which the spreadsheet boundaries are drawn
	 */
	public static final boolean isOutOfBounds(CellRegion info, Sheet bounds) {
		return !(info.getFirstColumn() >= 0
			&&	bounds.getMaxCol() >= info.getFirstColumn()
			&&	info.getLastColumn() >= 0
			&&	bounds.getMaxCol() >= info.getLastColumn()
			&&	info.getFirstRow() >= 0
			&&	bounds.getMaxRow() >= info.getFirstRow()
			&&	info.getLastRow() >= 0
			&&	bounds.getMaxRow() >= info.getLastRow()
			);
	}

	public static final CellRange[] cloneAll(CellRange[] ranges) {
		if (ranges == null) {
			return null;
		}
		CellRange[] newRanges = new CellRange[ranges.length];
		for (int i = 0; i < ranges.length; i++) {
			newRanges[i] = ranges[i] == null ? null : (CellRange) ranges[i].clone();
		}
		return newRanges;
	}

	/**
	 * Returns a range describing the smallest rectangular area that
	 * encloses all of the Ranges in ranges.
	 *
	 * @param ranges the array of Ranges that will be used to calculate the union
	 *
	 * @return a range describing the smallest rectangular areas that contains all of the ranges
	 */
	public static final CellRange unionAll(CellRange[] ranges) {
		if (ranges.length == 0) {
			return null;
		}
		CellRange ret = (CellRange)ranges[0].clone();
		for (int i = 1; i < ranges.length; i++) {
			ret.expandToInclude(ranges[i]);
		}
		return ret;
	}

	/**
	 * Merges an array of CellRegions into a single rectangular range.
	 */
	public static final CellRange mergeRanges(CellRegion[] ranges) {

		if (ranges == null) {
			return null;
		}

		// start with the first range
		CellRange result = new CellRange(
			ranges[0].getFirstRow(),
			ranges[0].getFirstColumn(),
			ranges[0].getLastRow(),
			ranges[0].getLastColumn()
		);

		// quick return for special case size 1 array
		if (ranges.length == 1) {
			return result;
		}

		// union all the rest
		CellRange tmpRange = new CellRange();
		for (int r = 1; r < ranges.length; r++) {
			if (ranges[r] instanceof CellRange) {
				result.expandToInclude((CellRange) ranges[r]);
			} else {
				tmpRange.setBounds(
					ranges[r].getFirstRow(),
					ranges[r].getFirstColumn(),
					ranges[r].getLastRow(),
					ranges[r].getLastColumn()
				);
				result.expandToInclude(tmpRange);
			}
		}

		return result;
	}

	/**
	 * This function checks to see if the specified range is a ColumnSpan that
	 * points to an external workbook.  If it does, it will return the index
	 * of the returned sheet, or if not, it will return the default sheet
	 * index passed to it.
	 *
	 * @param refs list of external references
	 * @param ranges the ranges which should be searched for
	 * @param defaultIndex the default sheet index
	 * @return the index of the returned sheet
	 */
	public static int resolveSheetIndex(RangeList2 refs, CellRegion[] ranges,
			int defaultIndex) {

		int sheetIndex = defaultIndex;
		if (ranges[0] instanceof ColumnSpan) { // check for external reference
			int extRefIdx = ((ColumnSpan)ranges[0]).getColumn();
			ExternBookRef info = (ExternBookRef) refs.getItem(extRefIdx);
			if (info != null) {
				sheetIndex = info.getFirstTab();
			}
		}
		return sheetIndex;
	}
}
