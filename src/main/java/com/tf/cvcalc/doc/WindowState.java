/*
 * Declares the operations on a sheet view's state: first and last visible row and column,
 * visibility of headers, grid and outline, and grouped boolean-and-position settings, plus queries
 * for frozen or split panes and shown headers. It extends CellRegion and has no code, so ranges
 * and defaults come from the implementations.
 */
package com.tf.cvcalc.doc;

/**
 * State of a spreadsheet view: visible range, headers, grid, split and
 * frozen panes, scroll position and zoom.
 */
public interface WindowState extends CellRegion {
	public void setFirstRow(int firstRow);

	public void setFirstColumn(int firstColumn);

	public void setLastRow(int lastRow);

	public void setLastColumn(int lastColumn);

	public void setRowHeaderVisible(boolean rowHeaderVisible);

	public void setColumnHeaderVisible(boolean colHeaderVisible);

	public void setGridVisible(boolean gridVisible);

	public void setOutlineVisible(boolean outline);

	/**
	 * Overloaded; the four-argument form pairs each boolean with a position, and the two-argument
	 * form takes a row and a column.
	 */
	public void setSingleCell(boolean splitColumn, int splitXPos, boolean splitRow, int splitYPos);

	public void setSingleCell(int row, int col);

	public void setFlagsAndBounds(boolean autofilterOn, int flag, boolean row, int cell1, boolean col, int cell2,
			boolean shiftCell, int shiftSize);

	/**
	 * Accepts another WindowState of any implementation.
	 */
	public void copyFrom(WindowState state);

	public boolean isFrozenPanes();

	public boolean isSplitPanes();

	public boolean isRowHeaderShown();

	public boolean isColumnHeaderShown();

	public void setRowRange(int left, int top);

	public void setRowRangeFlags(boolean outline, int cellFlag, boolean horizontal, int x);

	public void setSingleRow(int zoom);

	public void setColumnRange(int cursor, int yCol);

	public void setColumnRangeFlags(boolean splitState, int splitXPos, boolean splitState2, int splitYPos);

}
