package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.RangeUtils;

public abstract class CellRange2 implements CellRegion {
	public boolean intersects(CellRegion region) {
		if (touchesCell(region.getFirstRow(), region.getLastRow())
				&& containsCell(region.getFirstColumn(), region.getLastColumn())) {
			return true;
		}
		return false;
	}

	public boolean containsCell(int firstColumn, int lastColumn) {
		int firstColumnSpan = Math.abs(firstColumn - getLastColumn());
		int lastColumnSpan = Math.abs(lastColumn - getFirstColumn());
		int newLastColumn = Math.max(firstColumnSpan, lastColumnSpan);
		int columnSpan = lastColumn - firstColumn + 1;
		int rangeSpan = getLastColumn() - getFirstColumn() + 1;
		int sumColumnSpan = columnSpan + rangeSpan;
		if (newLastColumn + 1 < sumColumnSpan) return true;
		return false;
	}

	public boolean touchesCell(int firstRow, int lastRow) {
		int firstRowSpan = Math.abs(firstRow - getLastRow());
		int lastRowSpan = Math.abs(lastRow - getFirstRow());
		int newLastRow = Math.max(firstRowSpan, lastRowSpan);
		int rowSpan = lastRow - firstRow + 1;
		int rangeSpan = getLastRow() - getFirstRow() + 1;
		int sumRowSpan = rowSpan + rangeSpan;
		if (newLastRow + 1 < sumRowSpan) return true;
		return false;
	}

	/**
	 * Comparison method.
	 * 
	 * @param o
	 *            java.lang.Object with which this <code>CellRange2</code> is
	 *            being compared.
	 * @return true if <code>o</code> represents the same range of cells as
	 *         this <code>CellRange2</code>, otherwise false.
	 * @see java.lang.Object#equals
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CellRange2) {
			CellRange2 range = (CellRange2) o;
			if ((range.getFirstRow() == this.getFirstRow()) && (range.getFirstColumn() == this.getFirstColumn())
					&& (range.getLastRow() == this.getLastRow()) && (range.getLastColumn() == this.getLastColumn())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the bounds of the range as text.
	 */
	@Override
	public String toString() {
		return "FirstRow = " + this.getFirstRow() + ", FirstCol = " + this.getFirstColumn() + ", LastRow = "
				+ this.getLastRow() + ", LastCol = " + this.getLastColumn();
	}

	/**
	 * Returns true if the range lies outside the given sheet or its last
	 * bounds precede its first bounds.
	 */
	public boolean intersectsSpan(Sheet sheet) {
		if (RangeUtils.isOutOfBounds(this, sheet)) {
			return true;
		}

		if ((this.getLastColumn() < this.getFirstColumn()) || this.getLastRow() < this.getFirstRow()) {
			return true;
		} else {
			return false;
		}
	}

	public int getColumnSpan() {
		return getLastColumn() - getFirstColumn() + 1;
	}

	public int getRowSpan() {
		return getLastRow() - getFirstRow() + 1;
	}
}
