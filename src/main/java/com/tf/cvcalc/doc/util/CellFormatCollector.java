package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.base.format.ArrayFunctionToken;
import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.FormatListener;
import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.CellRow;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.BlankReference;
import com.tf.cvcalc.doc.ParsedFormula;
import com.tf.cvcalc.doc.SheetLimits;
import com.tf.cvcalc.doc.Workbook;
import com.tf.xcom.pattern.PatternListener;

/**
 * This class collects format values of cells
 * with some merge rule.<br>
 * ex) Merge border.<br>
 * <br>
 * <b>Note</b>
 * <ul>
 * <li>A property that is not the same for all collected cells is marked:
 * -1, 2, 56, "" or {@link #MARK_DIRTY} depending on the kind of the property.</li>
 * </ul>
 */
public class CellFormatCollector implements PatternListener,
										FormatListener,
										ArrayFunctionToken,
										SheetLimits {

	/** Workbook have sheets */
	private Workbook book = null;

	// the cell format
	private int commonRowSpan = 0;
	/**
	 * Fields in this block are set to their mark when two collected cells differ: -1 for the
	 * number fields, 2 for commonLeft, commonTop and commonRight, which hold 0/1 flags.
	 */
	private byte commonAlign = 0;
	private int commonIndent = 0;
	private int commonWidth = 0;
	private int commonLeft = 0;
	private int commonRight = 0;
	private int commonTop = 0;
	private int commonHeight = 0;
	private byte commonFillFore = 0;
	private byte commonFillBack = 0;
	private byte commonFillType = 0;

	// cell's alignment value
	private int commonHAlign = 0;
	private int commonVAlign = 0;

	// border style and flag
	private byte borderTopStyle = 0;
	/**
	 * Each border pair goes to 56 and MARK_DIRTY together, and only the second field of the pair
	 * is tested for the mark. The borderTop pair holds the left edge of the area, borderLeft the
	 * top edge, borderBottom the right edge and borderRight the bottom edge.
	 */
	private byte borderTopColor = 0;
	private byte borderLeftStyle = 0;
	private byte borderLeftColor = 0;
	private byte borderBottomStyle = 0;
	private byte borderBottomColor = 0;
	private byte borderRightStyle = 0;
	private byte borderRightColor = 0;
	/**
	 * borderTopWidth/Thickness hold the inner vertical border (left or right sides off the edge).
	 * borderLeftWidth/Thickness hold the inner horizontal border.
	 */
	private byte borderTopWidth = 0;
	private byte borderTopThickness = 0;
	private byte borderLeftWidth = 0;
	private byte borderLeftThickness = 0;

	// the number format
	private byte commonNumberFormat = 0;

	// other states
	private byte commonNumberFlag = 0;
	private byte commonProtect = 0;

	// 0: no change, 1, 2 or 3 depending on the column and row spans of the ranges
	private int resultState = 0;

	// column width
	private short commonWidthValue = 0;

	// font
	private short fontId = 0;
	private byte fontStyle = 0;
	private String fontName = null;
	private float fontSize = 0.0f;
	private byte fontUnderline = 0;
	private int fontBold = 0;
	private int fontItalic = 0;
	private int fontStrike = 0;
	private int fontShadow = 0;
	private int fontOutline = 0;

	// common data
	private byte neighborValue = 0;
	/**
	 * Results of the read*Neighbor methods. Each call overwrites both, so callers copy them before
	 * the next call.
	 */
	private byte neighborFlag = 0;

	/** Marks a border, number format or protect value that differs between cells. */
	public static final byte MARK_DIRTY = (byte) 0x53;

	/**
	 * constructor
	 * @param workbook - the workbook
	 */
	public CellFormatCollector(Workbook workbook){
		book = workbook;
	}

	/**
	 * call this method to read the cell selected.
	 */
	public final void applySelection() {
		// Every lookup in this class goes to the active sheet, so the active sheet must stay the
		// same while collecting.
		ParsedFormula select = book.getSheet(
				book.getActiveSheetIndex()).getCellSelection();
		applyRanges(select);
	}

	/**
	 * The first cell of range 0 seeds the collected values, and later cells can only move them to
	 * their mark. The selection must therefore hold at least one range.
	 */
	public final void applyRanges(ParsedFormula select) {
		CVSheet sheet = book.getSheet(book.getActiveSheetIndex());
		int len = select.getSize();
		CellRange range	= select.getRange(0);
		// Seeding must come before any merge, because the check methods compare against these
		// values.
		collectRange(range);
		CellRange[] mergeD = sheet.getMergedCells().findIntersectingAll(select);

		// More than one merged region under the selection marks commonRight as 2.
		// checkCommonFormat never clears a 2, so the mark survives the loop below.
		if (mergeD != null && mergeD.length > 1) {
			commonRight = 2;
		}
		boolean colChange = true;
		boolean rowChange = true;

		for (int i = 0; i < len; i++) {
			range = select.getRange(i);
			// The top-edge test comes first, so a range touching both the top and the left edge is
			// read as whole columns.
			if (range.isAtTopEdge(book)) {
				// whole columns
				collectRows(range);
			} else if (range.isAtLeftEdge(book)) {
				// whole rows
				collectColumns(range);
			} else if (range.touchesSheetEdge(book)) {
				// block
				collectBlock(range);
			} else {
				// cell
				collectCells(range);
			}
			// A range equal to the area found at its first cell counts as one unit. Otherwise a
			// span over several columns clears colChange and a span over several rows clears
			// rowChange.
			if (!sheet.getCellRangeAt(range.getFirstRow(), range.getFirstColumn()).
					equals(range)) {
				if (!range.isSingleColumn())
					colChange = false;
				if (!range.isSingleRow())
					rowChange = false;
			}
		}
		// resultState is 0 when neither flag is cleared, 1 when only colChange is, 2 when only
		// rowChange is, and 3 when both are. Example: A1:C1 unequal to the area at A1 clears only
		// colChange, giving 1.
		if (!colChange) {
			resultState = rowChange ? 1 : 3;
		} else {
			resultState = rowChange ? 0 : 2;
		}
	}

	/**
	 * Collects the format of the given range.
	 * @param range -
	 */
	public final void applyRange(CellRange range) {
		// Single-range form of applyRanges. The merged-region count is not checked here, so
		// commonRight comes only from the cells.
		collectRange(range);

		boolean colChange = true;
		boolean rowChange = true;
		if (range.isAtTopEdge(book)) {
			// whole columns
			collectRows(range);
		} else if (range.isAtLeftEdge(book)) {
			// whole rows
			collectColumns(range);
		} else if (range.touchesSheetEdge(book)) {
			// block
			collectBlock(range);
		} else {
			// cell
			collectCells(range);
		}

		CVSheet sheet = book.getSheet(book.getActiveSheetIndex());
		if (!sheet.getCellRangeAt(range.getFirstRow(), range.getFirstColumn()).
				equals(range)) {
			if (!range.isSingleColumn())
				colChange = false;
			if (!range.isSingleRow())
				rowChange = false;
		}
		if (!colChange) {
			resultState = rowChange ? 1 : 3;
		} else {
			resultState = rowChange ? 0 : 2;
		}
	}

	/**
	 * This method gets cell format and read it.
	 * @param range -
	 */
	private void collectRows(CellRange range) {
		// Whole columns: every row from the sheet's first to last row is visited, not the range
		// rows, and missing rows are skipped. Rows with a style index are checked at
		// BlankReference cells over the row's own extent, then by the row default. Other rows are
		// checked only at cells in the column span that hold a value.
		CVSheet sheet = book.getSheet(book.getActiveSheetIndex());

		int startRow = sheet.getFirstRow();
		int endRow = sheet.getLastRow();
		int startCol = range.getFirstColumn();
		int endCol = range.getLastColumn();

		Cell cell = null;
		CellRow row = null;
		for (int i = startRow; i <= endRow; i++) {
			row = sheet.getRow(i);
			if (row != null) {
				if (row.hasStyleIndex()) {
					for (int j = row.getFirstIndex(); j <= row.getLastIndex(); j++) {
						if (row.getValue(j) instanceof BlankReference) {
							cell = sheet.getFormatAt(i, j);
							mergeCell(cell); // merge values
							// update border status
							updateNeighbors(cell, i, j, (j == 0),
								(i == 0), (j == book.getMaxCol()),
								(i == book.getMaxRow()));
						}
					}
					// row default
					cell = sheet.getStyleOf(row);
					mergeCell(cell);
					// The row default is treated as spanning the whole row: it has no left or
					// right edge, and top and bottom edges only at the first and last row.
					updateNeighbors(cell, i, 0, false, i == startRow,
						false, i == endRow);
				} else {
					for (int j = startCol; j <= endCol; j++) {
						if (row.getValue(j) != null) {
							cell = sheet.getFormatAt(i, j);
							mergeCell(cell); // merge values
							// update border status
							updateNeighbors(cell, i, j, (j == 0),
								(i == 0), (j == book.getMaxCol()),
								(i == book.getMaxRow()));
						}
					}
				}
			}
		}

		// column default
		for (int i = startCol; i <= endCol; i++) {
			// Column defaults join the common values but take no part in the border checks.
			cell = sheet.getColumnFormat(i);
			mergeCell(cell);
		}
	}

	/**
	 * This method gets cell format and read it.
	 * @param range -
	 */
	private void collectColumns(CellRange range) {
		// Whole rows: only the range rows are visited, and missing rows are skipped. Unstyled rows
		// are read at every column index below the getMaxCol value, whether or not a value is
		// stored.
		CVSheet sheet = book.getSheet(book.getActiveSheetIndex());

		Cell cell = null;
		CellRow row = null;

		int startRow = range.getFirstRow();
		int endRow = range.getLastRow();
		for (int i = startRow; i <= endRow; i++) {
			row = sheet.getRow(i);
			if (row != null) {
				short maxRow = book.getMaxCol();
				if (row.hasStyleIndex()) {
					for (int j = row.getFirstIndex(); j <= row.getLastIndex(); j++) {
						if (row.getValue(j) instanceof BlankReference) {
							cell = sheet.getFormatAt(i, j);
							mergeCell(cell); // merge values
							// update border status
							updateNeighbors(cell, i, j, (j == 0), (i == 0),
                                    (j == maxRow), (i == book.getMaxRow()));
						}
					}
					 // row default
					cell = sheet.getStyleOf(row);
					mergeCell(cell);
					updateNeighbors(cell, i, 0, false, i == startRow, false,
                            i == endRow);
				} else {
					for (int j = 0; j < maxRow; j++) {
						cell = sheet.getFormatAt(i, j);
						mergeCell(cell); // merge values
						// update border status
						updateNeighbors(cell, i, j, (j == 0), (i == startRow),
								(j == maxRow), (i == endRow));
					}
				}
			}
		}
	}

	/**
	 * This method gets cell format and read it.
	 * @param range -
	 */
	private void collectBlock(CellRange range) {
		// Rows are walked as in collectRows, but the row default is not merged. Edge flags for
		// unstyled rows use the range columns and the sheet's first and last row.
		CVSheet sheet = book.getSheet(book.getActiveSheetIndex());
		int startRow = sheet.getFirstRow();
		int endRow = sheet.getLastRow();
		int startCol = range.getFirstColumn();
		int endCol = range.getLastColumn();

		Cell cell = null;
		CellRow row = null;

		for (int i = startRow; i <= endRow; i++) {
			row = sheet.getRow(i);
			if (row != null) {
				if (row.hasStyleIndex()) {
					for (int j = row.getFirstIndex(); j <= row.getLastIndex(); j++) {
						if (row.getValue(j) instanceof BlankReference) {
							cell = sheet.getFormatAt(i, j);
							mergeCell(cell); // merge values
							// update border status
							updateNeighbors(cell, i, j, (j == 0),
								(i == 0), (j == book.getMaxCol()),
								(i == book.getMaxRow()));
						}
					}
				} else {
					for (int j = startCol; j <= endCol; j++) {
						if (row.getValue(j) != null) {
							cell = sheet.getFormatAt(i, j);
							mergeCell(cell); // merge values
							// update border status
							updateNeighbors(cell, i, j, (j == startCol),
								(i == startRow),
								(j == endCol), (i == endRow));
						}
					}
				}
			}
		}

		// column default
		for (int i = startCol; i <= endCol; i++) {
			cell = sheet.getColumnFormat(i);
			mergeCell(cell);
			// Each column default is checked at row 0, as a cell lying on both the top and the
			// bottom edge.
			updateNeighbors(cell, 0, i, (i == startCol), true, (i == endCol), true);
		}
	}

	/**
	 * This method gets cell format and read it.
	 * @param range -
	 */
	private void collectCells(CellRange range) {
		// Every cell of the rectangle is visited, stored or not, so the cost is rows times
		// columns. Only sides on the outer edge are read with neighbor precedence.
		CVSheet sheet = book.getSheet(book.getActiveSheetIndex());
		int startRow = range.getFirstRow();
		int startCol = range.getFirstColumn();
		int endRow = range.getLastRow();
		int endCol = range.getLastColumn();

		Cell cell = null;
		for (int i = startRow; i <= endRow; i++) {
			for (int j = startCol; j <= endCol; j++) {
				cell = sheet.getFormatAt(i, j);
				mergeCell(cell); // merge values
				// update border status
				updateNeighbors(cell, i, j, (j == startCol),
					(i == startRow),
					(j == endCol), (i == endRow));
			}
		}
	}

	/**
	 * Reads the initial values from the first cell of the first range.
	 * @param range -
	 */
	private void collectFirstRange(ParsedFormula range) {
		CellRange temp = range.getRange(0);
		Cell cell = book.getSheet(
				book.getActiveSheetIndex()).getFormatAt(temp.getFirstRow(), temp.getFirstColumn());

		// Read common values from cell.
		readCellState(cell);
		readBorders(cell);
		readMargins(cell);
		readCellWidth(cell);
		readFont(cell);

		// Read borders and margins of the selected cells.
		readSelectionState(cell, range);
	}

	private void collectRange(CellRange temp) {
		// Seeds every collected value from the first cell of the range. This must run before any
		// mergeCell or updateNeighbors call.
		Cell cell = book.getSheet(
				book.getActiveSheetIndex()).getFormatAt(temp.getFirstRow(), temp.getFirstColumn());

		// Read common values from cell.
		readCellState(cell);
		readBorders(cell);
		readMargins(cell);
		readCellWidth(cell);
		readFont(cell);
		// Read borders and margins of the selected cells.
		readRangeState(cell, temp);
	}

	private void readCellState(Cell cell) {
		commonRowSpan = cell.getRowSpan();
		commonAlign = cell.getAlign();
		commonIndent = cell.getIndent();
		commonRight = toInt(cell.isRight());
		commonLeft = toInt(cell.isLeft());
		commonTop = toInt(cell.isTop());
		commonWidth = cell.getWidth();
		commonHeight = cell.getHeight();
	}

	private void readBorders(Cell cell) {
		// For fill type 1 the colors are stored as they are; for any other type fore and back are
		// swapped. checkBorderFormat uses the same swap, so the two methods must change together.
		commonFillType = cell.getFillType();
		if (cell.getFillType() == 1) {
			commonFillFore = cell.getForeColor();
			commonFillBack = cell.getBackColor();
		} else {
			commonFillFore = cell.getBackColor();
			commonFillBack = cell.getForeColor();
		}
	}

	private void readMargins(Cell cell) {
		commonHAlign	= toInt(cell.isHAlign());
		commonVAlign	= toInt(cell.isVAlign());
	}

	private void readSelectionState(Cell cell, ParsedFormula range) {
		readRangeBorders(cell, range.getRange(0));
		readSelectionMargins(range);
		readSelectionWidth(range);
	}

	private void readRangeState(Cell cell, CellRange range) {
		readRangeBorders(cell, range);
		readRangeMargins(range);
		readRangeWidth(range);
	}

	/**
	 * Reads the outer borders of the range and the number format
	 * and protection of the given cell.
	 */
	private void readRangeBorders(Cell cell, CellRange range) {
		CVSheet sheet = book.getSheet(
				book.getActiveSheetIndex());
		int startRow = range.getFirstRow();
		int startCol = range.getFirstColumn();
		int endRow = range.getLastRow();
		int endCol = range.getLastColumn();

		// update left neighbor border style and show/hide flag
		readLeftNeighbor(cell, startRow, startCol);
		// The left edge is stored in the borderTop pair; updateNeighbors checks left edges against
		// the same pair.
		borderTopStyle		= neighborValue;
		borderTopColor		= neighborFlag;

		// update top neighbor border style and show/hide flag
		readTopNeighbor(cell, startRow, startCol);
		// The top edge is stored in the borderLeft pair.
		borderLeftStyle		= neighborValue;
		borderLeftColor		= neighborFlag;

		Cell endCell = sheet.getFormatAt(endRow, endCol);
		// update right neighbor border style and show/hide flag
		readRightNeighbor(endCell, endRow, endCol);
		// The right edge is stored in borderBottom and the bottom edge in borderRight, both read
		// at the last cell of the range.
		borderBottomStyle	= neighborValue;
		borderBottomColor	= neighborFlag;

		// update bottom neighbor border style and show/hide flag
		readBottomNeighbor(endCell, endRow, endCol);
		borderRightStyle	= neighborValue;
		borderRightColor	= neighborFlag;

		// the common number format and flag
		commonNumberFormat = cell.getNumberFormat();
		commonNumberFlag = cell.getNumberFlag();
		commonProtect = cell.getProtect();
	}

	/**
	 * Reads the right border of the first range that spans more than one column.
	 * @param range -
	 */
	private void readSelectionMargins(ParsedFormula range) {
		final CVSheet sheet = book.getSheet(
				book.getActiveSheetIndex());

		int startRow		= 0;
		int startCol		= 0;
		borderLeftWidth = 0x00;
		borderLeftThickness = 0x00;
		int len = range.getSize();
		CellRange temp = null;
		// Only the first range wider than one column sets the inner vertical pair, from the right
		// border of that range's first cell.
		for (int i = 0; i < len; i++) {
			temp = range.getRange(i);
			startRow	= temp.getFirstRow();
			startCol	= temp.getFirstColumn();
			if (temp.getLastColumn() - startCol> 0) {
				Cell cell = sheet.getFormatAt(startRow, startCol);
				borderTopWidth = cell.getRightBorderColor();
				borderTopThickness = cell.getRightBorderType();
				return;
			}
		}
	}

	/**
	 * Reads the right border of the range if it spans more than one column.
	 * @param temp -
	 */
	private void readRangeMargins(CellRange temp) {
		final CVSheet sheet = book.getSheet(
				book.getActiveSheetIndex());

		int startRow		= 0;
		int startCol		= 0;
		borderLeftWidth = 0x00;
		borderLeftThickness = 0x00;

		startRow	= temp.getFirstRow();
		startCol	= temp.getFirstColumn();
		// Set only when the range spans more than one column, from the right border of its first
		// cell.
		if (temp.getLastColumn() - startCol> 0) {
			Cell cell = sheet.getFormatAt(startRow, startCol);
			borderTopWidth = cell.getRightBorderColor();
			borderTopThickness = cell.getRightBorderType();
			return;
		}
	}

	/**
	 * Reads the bottom border of the first range that spans more than one row.
	 * @param range -
	 */
	private void readSelectionWidth(ParsedFormula range) {
		final CVSheet sheet = book.getSheet(
				book.getActiveSheetIndex());

		int startRow		= 0;
		int startCol		= 0;
		int endRow			= 0;
		borderLeftWidth = 0x00;
		borderLeftThickness = 0x00;
		int len = range.getSize();
		CellRange temp = null;
		for (int i = 0; i < len; i++) {
			temp = range.getRange(i);
			startRow	= temp.getFirstRow();
			endRow	= temp.getLastRow();
			startCol	= temp.getFirstColumn();
			// Only the first range taller than one row sets the inner horizontal pair. If there is
			// none, the pair stays 0 from the reset above.
			if (endRow - startRow > 0) {
				Cell cell = sheet.getFormatAt(startRow, startCol);
				borderLeftWidth = cell.getBottomBorderColor();
				borderLeftThickness = cell.getBottomBorderType();
				return;
			}
		}
	}

	/**
	 * Reads the bottom border of the range if it spans more than one row.
	 * @param temp -
	 */
	private void readRangeWidth(CellRange temp) {
		final CVSheet sheet = book.getSheet(
				book.getActiveSheetIndex());

		int startRow		= 0;
		int startCol		= 0;
		int endRow			= 0;
		borderLeftWidth = 0x00;
		borderLeftThickness = 0x00;
		startRow	= temp.getFirstRow();
		endRow	= temp.getLastRow();
		startCol	= temp.getFirstColumn();
		// For a single-row range the inner horizontal pair stays 0 from the reset above.
		if (endRow - startRow > 0) {
			Cell cell = sheet.getFormatAt(startRow, startCol);
			borderLeftWidth = cell.getBottomBorderColor();
			borderLeftThickness = cell.getBottomBorderType();
			return;
		}
	}

	private void readCellWidth(Cell cell) {
		commonWidthValue = cell.getCellWidth();
	}

	/**
	 * Reads the font values of the cell's style.
	 * @param cell -
	 */
	private void readFont(Cell cell) {
		// The style is looked up in the format pool by font index, the same way mergeCell looks it
		// up.
		Style style = book.getFormatPool().get(cell.getFontIndex());
		fontId = cell.getFontIndex();
		fontStyle		= style.getColor();
		fontName		= style.getName();
		fontSize		= style.getSize();
		fontUnderline	= style.getUnderline();
		fontBold		= toInt(style.isBold());
		fontItalic		= toInt(style.isItalic());
		fontStrike		= toInt(style.isStrike());
		fontOutline		= toInt(style.isOutline());
		fontShadow		= toInt(style.isShadow());
	}

	/**
	 * This method gets cell format and read it.
	 * @param cell -
	 */
	private void mergeCell(Cell cell) {
		// Each check leaves an already marked value marked, so a difference found once is kept for
		// the rest of the collection.
		checkCommonFormat(cell);
		checkBorderFormat(cell);
		checkMarginFormat(cell);
		checkCellWidth(cell);
		checkFont(book.getFormatPool().get(cell.getFontIndex()));
	}

	/**
	 * Marks the border and number format values as dirty
	 * when the cell differs from the collected ones.
	 */
	private void updateNeighbors(
			Cell cell, int row, int column,
			boolean checkLeft, boolean checkTop,
			boolean checkRight, boolean checkBottom) {

		// Horizontal sides: a left edge goes to the borderTop pair and a right edge to the
		// borderBottom pair, both after neighbor precedence. A side off the edge is compared with
		// the inner vertical pair.
		if(checkLeft) {
			// update left neighbor border flag
			readLeftNeighbor(cell, row, column);
			// Compared only while not yet marked, so a marked pair never flips back.
			if ((borderTopColor != MARK_DIRTY) && (borderTopStyle != neighborValue
					|| borderTopColor != neighborFlag)) {
				borderTopStyle = 56;
				borderTopColor = MARK_DIRTY;
			}

			if (checkRight) {
				// update right neighbor border flag
				readRightNeighbor(cell, row, column);
				if ((borderBottomColor != MARK_DIRTY)
						&& (borderBottomStyle != neighborValue
						|| borderBottomColor != neighborFlag)) {
					borderBottomStyle = 56;
					borderBottomColor = MARK_DIRTY;
				}
			} else if ((borderTopThickness != MARK_DIRTY)
					&& (borderTopWidth != cell.getRightBorderColor()
					|| borderTopThickness != cell.getRightBorderType())) {
				// update horizontal border
				borderTopWidth = 56;
				borderTopThickness = MARK_DIRTY;
			}
		} else if (checkRight) {
			// update horizontal border
			if ((borderTopThickness != MARK_DIRTY)
					&& (borderTopWidth != cell.getLeftBorderColor()
					|| borderTopThickness != cell.getLeftBorderType())) {
				borderTopWidth = 56;
				borderTopThickness = MARK_DIRTY;
			}

			// update right neighbor border flag
			readRightNeighbor(cell, row, column);
			if ((borderBottomColor != MARK_DIRTY)
					&& (borderBottomStyle != neighborValue
					|| borderBottomColor != neighborFlag)) {
				borderBottomStyle = 56;
				borderBottomColor = MARK_DIRTY;
			}
		} else {
			// update horizontal border
			if ((borderTopThickness != MARK_DIRTY)
                            && (borderTopWidth != cell.getLeftBorderColor()
                            || borderTopThickness != cell.getLeftBorderType())) {
				borderTopWidth = 56;
				borderTopThickness = MARK_DIRTY;
			}

			// update horizontal border
			if ((borderTopThickness != MARK_DIRTY)
					&& (borderTopWidth != cell.getRightBorderColor()
					|| borderTopThickness != cell.getRightBorderType())) {
				borderTopWidth = 56;
				borderTopThickness = MARK_DIRTY;
			}
		}

		// Vertical sides follow the same scheme: a top edge goes to the borderLeft pair, a bottom
		// edge to the borderRight pair, and other sides to the inner horizontal pair.
		if (checkTop) {
			// update top neighbor border flag
			readTopNeighbor(cell, row, column);
			if ((borderLeftColor != MARK_DIRTY)
					&& (borderLeftStyle != neighborValue
					|| borderLeftColor != neighborFlag)) {
				borderLeftStyle = 56;
				borderLeftColor = MARK_DIRTY;
			}

			if (checkBottom) {
				// update bottom neighbor border flag
				readBottomNeighbor(cell, row, column);
				if (borderRightStyle != neighborValue
						|| borderRightColor != neighborFlag) {
					borderRightStyle = 56;
					borderRightColor = MARK_DIRTY;
				}
			} else if ((borderLeftThickness != MARK_DIRTY)
					&& (borderLeftWidth != cell.getBottomBorderColor()
					|| borderLeftThickness != cell.getBottomBorderType())) {
				// update vertical border
				borderLeftWidth = 56;
				borderLeftThickness = MARK_DIRTY;
			}
		} else if (checkBottom) {
			// update vertical border
			if ((borderLeftThickness != MARK_DIRTY)
					&& (borderLeftWidth != cell.getTopBorderColor()
					|| borderLeftThickness != cell.getTopBorderType())) {
				borderLeftWidth = 56;
				borderLeftThickness = MARK_DIRTY;
			}

			// update bottom neighbor border flag
			readBottomNeighbor(cell, row, column);
			if (borderRightStyle != neighborValue
					|| borderRightColor != neighborFlag) {
				borderRightStyle = 56;
				borderRightColor = MARK_DIRTY;
			}
		} else {
			// update vertical border
			if ((borderLeftThickness != MARK_DIRTY)
					&& (borderLeftWidth != cell.getTopBorderColor()
					|| borderLeftThickness != cell.getTopBorderType())) {
				borderLeftWidth = 56;
				borderLeftThickness = MARK_DIRTY;
			}

			// update vertical border
			if ((borderLeftThickness != MARK_DIRTY)
					&& (borderLeftWidth != cell.getBottomBorderColor()
					|| borderLeftThickness != cell.getBottomBorderType())) {
				borderLeftWidth = 56;
				borderLeftThickness = MARK_DIRTY;
			}
		}

		//
		// the common format
		//

		if (commonNumberFlag != MARK_DIRTY &&
				(commonNumberFormat != cell.getNumberFormat() ||
				commonNumberFlag != cell.getNumberFlag())) {
			commonNumberFormat = 56;
			commonNumberFlag = MARK_DIRTY;
		}
		if (commonProtect != MARK_DIRTY && commonProtect != cell.getProtect())
			commonProtect = MARK_DIRTY;
	}

	private void updateFlagsA(Cell cell, int thickness,
			boolean style, boolean dirty) {
	}

	private void updateFlagsB(Cell cell, int thickness,
			boolean style, boolean dirty) {
	}

	/**
	 * Read the left border show/hide flag and style.
	 */
	private void readLeftNeighbor(Cell cell, int row, int column) {
		neighborValue = cell.getLeftBorderColor();
		neighborFlag = cell.getLeftBorderType();

		int nColumn = column - 1;
		// the neighbor cell must exist
		if (nColumn < 0) return;

		Cell nCell = book.getSheet(
				book.getActiveSheetIndex()).getFormatAt(row, nColumn);
		// A neighbor border of type 0 never replaces the cell's own border. In column 0 there is
		// no neighbor, so the cell's own border stands.
		if (nCell.getRightBorderType() == 0) return;

		// get the neighbor border property
		if (DocUtils.isBreakPrecedence(nCell.getRightBorderType(), neighborFlag)) {
			neighborValue = nCell.getRightBorderColor();
			neighborFlag = nCell.getRightBorderType();
		}
	}

	/**
	 * Read the top border show/hide flag and style.
	 */
	private void readTopNeighbor(Cell cell, int row, int column) {
		neighborValue = cell.getTopBorderColor();
		neighborFlag = cell.getTopBorderType();

		int nRow = row - 1;
		// the neighbor cell must exist
		if (nRow < 0) return;

		Cell nCell = book.getSheet(
				book.getActiveSheetIndex()).getFormatAt(nRow, column);
		if (nCell.getBottomBorderType() == 0) return;

		// get the neighbor border property
		if (DocUtils.isBreakPrecedence(nCell.getBottomBorderType(), neighborFlag)) {
			neighborValue = nCell.getBottomBorderColor();
			neighborFlag = nCell.getBottomBorderType();
		}
	}

	/**
	 * Read the right border show/hide flag and style.
	 */
	private void readRightNeighbor(Cell cell, int row, int column) {
		neighborValue = cell.getRightBorderColor();
		neighborFlag = cell.getRightBorderType();
		int nColumn = column + 1;
		// the neighbor cell must exist
		if (nColumn > book.getMaxCol()) return;
		// Reached only when column + 1 is at most getMaxCol, so the last column has no right
		// neighbor.
		Cell nCell = book.getSheet(
				book.getActiveSheetIndex()).getFormatAt(row, nColumn);
		if (nCell.getLeftBorderType() == 0) return;

		// get the neighbor border property
		if (DocUtils.isBreakPrecedence(nCell.getLeftBorderType(), neighborFlag)) {
			neighborValue = nCell.getLeftBorderColor();
			neighborFlag = nCell.getLeftBorderType();
		}
	}

	/**
	 * Read the bottom border show/hide flag
	 * and style.
	 */
	private void readBottomNeighbor(Cell cell, int row, int column) {
		neighborValue = cell.getBottomBorderColor();
		neighborFlag = cell.getBottomBorderType();
		int nRow = row + 1;
		// the neighbor cell must exist
		if (nRow > book.getMaxRow()) return;
		// Reached only when row + 1 is at most getMaxRow, so the last row has no bottom neighbor.
		Cell nCell = book.getSheet(
				book.getActiveSheetIndex()).getFormatAt(nRow, column);
		if (nCell.getTopBorderType() == 0) return;

		// get the neighbor border property
		if (DocUtils.isBreakPrecedence(nCell.getTopBorderType(), neighborFlag)) {
			neighborValue = nCell.getTopBorderColor();
			neighborFlag = nCell.getTopBorderType();
		}
	}

	private final void checkCommonFormat(Cell cell) {
		// A marked value is never compared again, so once a difference is found it stays.
		if (commonRowSpan != -1 &&
				cell.getRowSpan() != commonRowSpan) {
			commonRowSpan = -1;
		}
		if (commonAlign != -1 &&
				cell.getAlign() != commonAlign) {
			commonAlign = -1;
		}
		if (commonIndent != -1 &&
				cell.getIndent() != commonIndent) {
			commonIndent = -1;
		}

		if (commonLeft != 2
				&& toInt(cell.isLeft()) != commonLeft) {
			commonLeft = 2;
		}

		if (commonTop != 2
				&& toInt(cell.isTop()) != commonTop) {
			commonTop = 2;
		}

		if (commonRight != 2
				&& toInt(cell.isRight()) != commonRight) {
			commonRight = 2;
		}
		if (commonWidth != -1 &&
				cell.getWidth() != commonWidth) {
			commonWidth = -1;
		}
		if (commonHeight != -1 &&
				cell.getHeight() != commonHeight) {
			commonHeight = -1;
		}
	}

	private void checkBorderFormat(Cell cell) {
		if (commonFillType != -1 &&
				commonFillType != cell.getFillType()) {
			commonFillType = -1;
		}

		// Fill colors are compared with the same swap readBorders uses.
		if (cell.getFillType() == 1) {
			if (commonFillFore != -1 &&
					commonFillFore != cell.getForeColor()) {
				commonFillFore = -1;
			}
			if (commonFillBack != -1 &&
					commonFillBack != cell.getBackColor()) {
				commonFillBack = -1;
			}
		} else {
			if (commonFillFore != -1 &&
					commonFillFore != cell.getBackColor()) {
				commonFillFore = -1;
			}
			if (commonFillBack != -1 &&
					commonFillBack != cell.getForeColor()) {
				commonFillBack = -1;
			}
		}
	}

	private void checkMarginFormat(Cell cell) {
		if (commonHAlign != 2 &&
				commonHAlign != toInt(cell.isHAlign())) {
			commonHAlign = 2;
		}
		if (commonVAlign != 2 &&
				commonVAlign != toInt(cell.isVAlign())) {
			commonVAlign = 2;
		}
	}

	private void checkCellWidth(Cell cell) {
		if (commonWidthValue != -1 &&
				commonWidthValue != cell.getCellWidth()) {
			commonWidthValue = -1;
		}
	}

	private void checkFont(Style style) {
		// font style
		if (fontStyle != 56 &&
				fontStyle != style.getColor()) {
			fontStyle = 56;
		}
		// font name
		if (fontName != "" &&
				!fontName.equals(style.getName())) {
			fontName = "";
		}
		// font size
		if (fontSize != -1.0f &&
				fontSize != style.getSize()) {
			fontSize = -1.0f;
		}
		// underline
		if (fontUnderline != -1 &&
				fontUnderline != style.getUnderline()) {
			fontUnderline = -1;
		}
		// bold
		if (fontBold != 2 &&
				fontBold != toInt(style.isBold())) {
			fontBold = 2;
		}
		// italic
		if (fontItalic != 2 &&
				fontItalic != toInt(style.isItalic())) {
			fontItalic = 2;
		}
		// strike-through
		if (fontStrike != 2 &&
				fontStrike != toInt(style.isStrike())) {
			fontStrike = 2;
		}
		// outline
		if (fontOutline != 2 &&
				fontOutline != toInt(style.isOutline())) {
			fontOutline = 2;
		}
		// shadow
		if (fontShadow != 2 &&
				fontShadow != toInt(style.isShadow())) {
			fontShadow = 2;
		}
	}

	/**
	 * @param flag - boolean value
	 * @return 1 if the flag is set, otherwise 0
	 */
	private int toInt(boolean flag) {
		return flag ? 1 : 0;
	}

	public final int getCommonRowSpan() {
		return commonRowSpan;
	}

	public final byte getCommonAlign() {
		return commonAlign;
	}


	public final int getCommonIndent() {
		return commonIndent;
	}


	public final int getCommonLeft() {
		return commonLeft;
	}


	public final int getCommonRight() {
		return commonRight;
	}


	public final int getCommonTop() {
		return commonTop;
	}


	public final int getCommonWidth() {
		return commonWidth;
	}


	public final int getCommonHeight() {
		return commonHeight;
	}


	public final byte getCommonFillFore() {
		return commonFillFore;
	}


	public final byte getCommonFillBack() {
		return commonFillBack;
	}


	public final byte getCommonFillType() {
		return commonFillType;
	}


	public final int getCommonHAlign() {
		return commonHAlign;
	}


	public final int getCommonVAlign() {
		return commonVAlign;
	}


	public final byte getBorderTopStyle() {
		return borderTopStyle;
	}


	public final byte getBorderTopColor() {
		return borderTopColor;
	}


	public final byte getBorderLeftStyle() {
		return borderLeftStyle;
	}


	public final byte getBorderLeftColor() {
		return borderLeftColor;
	}


	public final byte getBorderBottomStyle() {
		return borderBottomStyle;
	}


	public final byte getBorderBottomColor() {
		return borderBottomColor;
	}


	public final byte getBorderRightStyle() {
		return borderRightStyle;
	}


	public final byte getBorderRightColor() {
		return borderRightColor;
	}


	public final byte getBorderTopWidth() {
		return borderTopWidth;
	}

	public final byte getBorderTopThickness() {
		return borderTopThickness;
	}


	public final byte getBorderLeftWidth() {
		return borderLeftWidth;
	}

	public final byte getBorderLeftThickness() {
		return borderLeftThickness;
	}


	public final byte getCommonNumberFormat() {
		return commonNumberFormat;
	}


	public final byte getCommonNumberFlag() {
		return commonNumberFlag;
	}


	public final byte getCommonProtect() {
		return commonProtect;
	}


	public final int getResultState() {
		return resultState;
	}


	public final short getCommonWidthValue() {
		return commonWidthValue;
	}


	public final byte getFontStyle() {
		return fontStyle;
	}


	public final String getFontName() {
		return fontName;
	}


	public final float getFontSize() {
		return fontSize;
	}


	public final byte getFontUnderline() {
		return fontUnderline;
	}


	public final int getFontBold() {
		return fontBold;
	}


	public final int getFontItalic() {
		return fontItalic;
	}


	public final int getFontStrike() {
		return fontStrike;
	}


	public final int getFontShadow() {
		return fontShadow;
	}


	public final int getFontOutline() {
		return fontOutline;
	}

	/**
	 * Returns true if the cell(s) format is same.
	 */
	public final boolean isCommonFormatUniform() {
		// Width and height marks are not part of this test.
		boolean isTrue = true;
		if (commonRowSpan == -1) isTrue = false;
		if (commonAlign == -1) isTrue = false;
		if (commonIndent == -1) isTrue = false;
		if (commonLeft == 2) isTrue = false;
		if (commonTop == 2) isTrue = false;
		if (commonRight  == 2) isTrue = false;
		return isTrue;
	}

	/**
	 * Returns true if the cell(s) background format is same.
	 */
	public final boolean isFillUniform() {
		boolean isTrue = true;
		if (commonFillType == -1) isTrue = false;
		if (commonFillBack == -1) isTrue = false;
		if (commonFillFore == -1) isTrue = false;
		return isTrue;
	}

	/**
	 * Returns true if the cell(s) alignment format is same.
	 */
	public final boolean isAlignUniform() {
		boolean isTrue = true;
		if (commonHAlign == 2) isTrue = false;
		if (commonVAlign == 2) isTrue = false;
		return isTrue;
	}

	/**
	 * Returns true if the cell(s) border format is same.
	 */
	public final boolean isBorderUniform() {
		// Besides the four edge pairs, this test covers the number format and protection. The
		// inner vertical and horizontal pairs are not part of it.
		boolean isTrue = true;
		if (borderTopColor == MARK_DIRTY) {
			isTrue = false;
		}
		if (borderLeftColor == MARK_DIRTY) {
			isTrue = false;
		}
		if (borderBottomColor == MARK_DIRTY) {
			isTrue = false;
		}
		if (borderRightColor == MARK_DIRTY) {
			isTrue = false;
		}
		if (commonNumberFlag == MARK_DIRTY) {
			isTrue = false;
		}
		if (commonProtect == MARK_DIRTY) {
			isTrue = false;
		}
		return isTrue;
	}



	/**
	 * Returns true if the cell(s) width format is same.
	 */
	public final boolean isWidthUniform() {
		boolean isTrue = true;
		if (commonWidthValue == -1) isTrue = false;
		return isTrue;
	}

	/**
	 * Returns true if the cell(s) font format is same.
	 */
	public final boolean isFontUniform() {
		boolean isTrue = true;
		if (fontStyle == 56) isTrue = false;
		if (isTrue && fontName.equals("")) isTrue = false;
		if (fontSize == -1.0f) isTrue = false;
		if (fontUnderline == -1) isTrue = false;
		if (fontBold == 2) isTrue = false;
		if (fontItalic == 2) isTrue = false;
		if (fontStrike == 2) isTrue = false;
		if (fontOutline == 2) isTrue = false;
		if (fontShadow == 2) isTrue = false;
		return isTrue;
	}

	/**
	 * Returns true if the cell(s) all of format properties is same.
	 * However , the Font,Border properties may be lost independently.
	 */
	public final boolean isAllUniform() {
		// True only when every group test above is true.
		boolean isTrue = true;
		if (!isCommonFormatUniform() ||
				!isBorderUniform() ||
				!isFontUniform() ||
				!isWidthUniform() ||
				!isFillUniform() ||
				!isAlignUniform()) {
			isTrue = false;
		}
		return isTrue;
	}

}
