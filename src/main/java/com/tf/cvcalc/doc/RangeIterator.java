/*
 * Walks the existing cells of a sheet that lie inside a list of ranges, one cell per successful
 * advance(), with getRange() returning that cell. Each range is clipped to the sheet's used rows
 * and columns, and within a row to that row's first and last cell index; rows the sheet returns as
 * null are skipped. A cell also inside an earlier range is skipped, so overlapping ranges yield it
 * once. Call advance() before getRange(); it returns false when no cell remains.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.CellData;

public class RangeIterator {

	private CVSheet sheet;
	private CellRange[] ranges;
	private int rangeIndex;
	private int row = -1;
	private int col = -1;
	private int minRow;
	private int maxRow;
	private int minCol;
	private int maxCol;
	private int rowLo;
	private int rowHi;
	private int colLo;
	private int colHi;

	public RangeIterator(CVSheet sheet, CellRange[] ranges) {
		this.sheet = sheet;
		this.ranges = ranges;

		minRow = sheet.getFirstRow();
		maxRow = sheet.getMaxRow();
		minCol = sheet.getMinColumn();
		maxCol = sheet.getMaxColumn();

		// Stays -1 when no range overlaps the sheet, so advance() returns false at once.
		rangeIndex = -1;

		if (ranges != null) {
			for (int idx = 0; idx < ranges.length; idx++) {
				if (ranges[idx].overlapsBox(minRow, minCol, maxRow, maxCol)) {
					rangeIndex = idx;
					break;
				}
			}
		}
	}

	public boolean advance() {
		if (rangeIndex == -1) {
			return false;
		}

		if (row > rowHi) {
			if (rangeIndex >= ranges.length - 1) {
				return false;
			}

			rangeIndex++;
			row = -1;
		}

		if (row == -1) {
			startRowSpan(rangeIndex);
		}

		while (row <= rowHi) {
			CellRow rowCell = sheet.getRow(row);

			if (rowCell == null) {
				row++;

				if (row > rowHi) {
					rangeIndex++;

					if (rangeIndex > ranges.length - 1) {
						return false;
					}

					startRowSpan(rangeIndex);
				}
			} else {
				// col -1 marks a fresh row; otherwise col++ moves past the cell returned by the
				// previous call.
				if (col == -1) {
					if (ranges[rangeIndex].touchesCell(rowCell
							.getFirstIndex(),	rowCell.getLastIndex())) {
						startColSpan(rangeIndex, rowCell);
					} else {
						row++;

						if (row > rowHi) {
							rangeIndex++;

							if (rangeIndex > ranges.length - 1) {
								return false;
							}

							startRowSpan(rangeIndex);
						}

						continue;
					}
				} else {
					col++;
				}

				if (col > colHi) {
					col = -1;
					row++;

					if (row > rowHi) {
						rangeIndex++;

						if (rangeIndex > ranges.length - 1) {
							return false;
						}

						startRowSpan(rangeIndex);
					}

					continue;
				}

				// E.g. with ranges A1:B2 then B2:C3, B2 is returned in the first and skipped here
				// in the second.
				while (matchesBefore(rangeIndex, row, col)) {
					col++;

					if (col > colHi) {
						col = -1;
						row++;

						if (row > rowHi) {
							rangeIndex++;

							if (rangeIndex > ranges.length - 1) {
								return false;
							}

							startRowSpan(rangeIndex);
						}

						break;
					}
				}

				if (col != -1) {
					break;
				}
			}
		}

		if (col == -1) {
			return false;
		}

		return true;
	}

	private boolean matchesBefore(int idx, int row, int col) {
		for (int idx2 = idx - 1; idx2 >= 0; idx2--) {
			if (ranges[idx2].coversCell(row, col)) {
				return true;
			}
		}

		return false;
	}

	private void startRowSpan(int idx) {
		// Skips ranges whose clipped row span is empty, but stops at the last range even if empty,
		// leaving row above rowHi.
		while (idx < ranges.length - 1
				&& Math.max(ranges[idx].getFirstRow(), minRow) > Math.min(ranges[idx].getLastRow(), maxRow)) {
			idx++;
		}
		rangeIndex = idx;
		rowLo = Math.max(ranges[idx].getFirstRow(), minRow);
		rowHi = Math.min(ranges[idx].getLastRow(), maxRow);
		row = rowLo;
	}

	private void startColSpan(int idx, CellRow rowCell) {
		colLo = Math.max(ranges[idx].getFirstColumn(), rowCell.getFirstIndex());
		colHi = Math.min(ranges[idx].getLastColumn(), rowCell.getLastIndex());
		col = colLo;
	}

	public CellData getRange() {
		return sheet.getCell(row, col);
	}
}
