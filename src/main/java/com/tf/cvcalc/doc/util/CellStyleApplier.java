/*
 * Collects a set of pending format changes and applies them to a sheet's cell formats, row and
 * column formats, and rich-text runs. Each setter stores its values and raises a has flag, and
 * applyTo reads those flags to edit a cloned Cell format, so the setters must run before any apply
 * call; the section flags such as hasBaseStyle or hasEdgeStyles are only ever set to true.
 * applyToRange picks a path by the range's shape, and every path repeats one step: clone the
 * current format, run applyTo with edge flags, turn the result into an index with
 * NumberFormats.indexOf, and write that index back only when it differs. When edge borders are
 * set, the facing border of the cells just outside the range is reset to color 56 and style 0.
 */
package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.base.format.ColumnStyleState;
import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.base.format.FontSizeTable;
import com.tf.cvcalc.base.format.FormatPool;
import com.tf.cvcalc.base.format.FormatRegistry;
import com.tf.cvcalc.base.format.NumberFormats;
import com.tf.cvcalc.base.format.RowStyleState;
import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.CellFormatState;
import com.tf.cvcalc.base.format.StyleSettable;
import com.tf.cvcalc.base.format.StyleFlagSettable;
import com.tf.cvcalc.base.format.StringSearch;
import com.tf.cvcalc.base.text.TextRun;
import com.tf.cvcalc.base.util.Calculable;
import com.tf.cvcalc.doc.AutoFilter;
import com.tf.cvcalc.doc.CellRow;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Sheet;
import com.tf.cvcalc.doc.ParsedFormula;
import com.tf.cvcalc.doc.BlankReference;
import com.tf.cvcalc.doc.ColumnSizeModel;
import com.tf.cvcalc.doc.RichTextRun;
import com.tf.cvcalc.doc.SheetLimits;
import com.tf.cvcalc.doc.OutlineRange;
import com.tf.cvcalc.doc.Workbook;
import com.tf.xcom.pattern.Prototype;

import java.util.ArrayList;

/**
 * Each change is kept as a has flag plus a value, and applyTo changes a format attribute only when
 * its flag is on, so an attribute that was never set keeps whatever the cell already had.
 */
public class CellStyleApplier implements Calculable, StyleSettable, Prototype, CellFormatState,
		StyleFlagSettable, SheetLimits, RowStyleState, ColumnStyleState {
	private CVSheet sheet = null;
	/**
	 * The workbook's NumberFormats, used as a pool: indexOf on an edited Cell clone gives the
	 * index that is then stored in cells, rows and columns.
	 */
	private NumberFormats styleTable = null;
	private FormatRegistry formatTable = null;
	/**
	 * Read in applyToRow for the index bounds to walk; applyColumnStyles fetches the sheet's
	 * column sizes again itself.
	 */
	private ColumnSizeModel rowTable = null;
	private boolean hasBaseStyle = false;
	private boolean hasBaseIndex = false;
	private int baseIndex = 0;
	private boolean hasRotation = false;
	private byte rotationValue = 0;
	private boolean hasIndent = false;
	private int indentValue = 0;
	private boolean hasHorizontalAlign = false;
	private boolean horizontalAlign = false;
	private boolean hasMergeFlag = false;
	private boolean mergeFlag = false;
	private boolean hasVerticalAlign = false;
	private boolean verticalAlign = false;
	private boolean hasFontIndex = false;
	private short fontIndex = 0;
	/**
	 * When non-zero, applyBaseStyle adds this to the cell's current indent level instead of
	 * writing rotationValue; setBaseStyle does not reset it.
	 */
	private byte rotationDelta = 0;
	private boolean hasBorderFlags = false;
	private boolean hasBorderStyle = false;
	private byte borderStyle = 0;
	private boolean hasBorderColor = false;
	private byte borderColor = 0;
	private boolean hasBorderOverride = false;
	private byte borderOverride = 0;
	private boolean hasLockFlags = false;
	private boolean hasLocked = false;
	private boolean locked = false;
	private boolean hasHidden = false;
	private boolean hidden = false;
	/**
	 * Gates both applyEdgeStyles and the clearing of the facing border on the neighbours just
	 * outside the range.
	 */
	private boolean hasEdgeStyles = false;
	private boolean hasOuterBorder = false;
	private byte leftStyle = 0;
	private byte rightStyle = 0;
	private boolean hasInnerH = false;
	private byte innerHStyle = 0;
	private byte innerVStyle = 0;
	private boolean hasMargin = false;
	private byte marginA = 0;
	private byte marginB = 0;
	private boolean hasDiagonal = false;
	private byte diagA = 0;
	private byte diagB = 0;
	private boolean hasInnerV = false;
	private byte topStyle = 0;
	private byte bottomStyle = 0;
	private boolean hasTopBorder = false;
	private byte topBorder = 0;
	private byte bottomBorder = 0;
	private boolean hasWrap = false;
	private byte wrapA = 0;
	private byte wrapB = 0;
	private boolean hasShrink = false;
	private byte shrink = 0;
	private boolean enabled = true;
	/**
	 * Taken from the auto filter at construction and stays false when the sheet has none; when
	 * true, hidden or suppressed rows are passed over by every loop that checks it.
	 */
	private boolean skipHidden;
	/**
	 * These four each gate the clearing of one neighbour side in the clear methods; they start
	 * true and setAllEnabled sets all four at once.
	 */
	private boolean rowEnabled = true;
	private boolean columnEnabled = true;
	private boolean mergeEnabled = true;
	private boolean wrapEnabled = true;
	private boolean hasStyleIndex = false;
	private short styleIndex = 0;
	private boolean hasFontChange = false;
	private boolean hasFontFamily = false;
	private byte fontFamily = 0;
	private boolean hasFontName = false;
	private String fontName = null;
	private boolean hasFontSize = false;
	private float fontSize = 0.0F;
	/**
	 * Zero writes fontSize as is, a positive value steps up one listed size, and a negative value
	 * steps down one.
	 */
	private byte fontSizeMode = 0;
	private boolean hasFontColor = false;
	private byte fontColor = 0;
	private boolean hasBold = false;
	private boolean bold = false;
	private boolean hasItalic = false;
	private boolean italic = false;
	private boolean hasUnderline = false;
	private boolean underline = false;
	private boolean hasStrike = false;
	private boolean strike = false;
	private boolean strikeFlag = false;

	/**
	 * The sheet's filter, number formats, format registry and column sizes are read once here, so
	 * a change to the filter state after construction is not seen by this instance.
	 */
	public CellStyleApplier(CVSheet sheet) {
		this.sheet = sheet;
		AutoFilter filter = sheet.getAutoFilter();
		if (filter != null)
			skipHidden = filter.isFiltered();
		Workbook workbook = sheet.getWorkbook();
		styleTable = workbook.getNumberFormats();
		formatTable = workbook.getFormatRegistry();
		rowTable = sheet.getColumnSizes();
	}

	public final void applyToCurrentSelection() {
		applyToSelection(sheet.getCellSelection());
	}

	public final void applyToSelection(ParsedFormula selection) {
		applyToRanges(selection.toArray());
	}

	public final void applyToRanges(CellRange ranges[]) {
		for (int i = 0; i < ranges.length; i++)
			applyToRange(ranges[i]);

	}

	/**
	 * The tests run in this order, so a range that is below the limit is never treated as a whole
	 * sheet or edge range. The first three shape paths restyle row or column formats and then call
	 * applyToExistingCells for cells that hold values; any other range is handled cell by cell.
	 */
	public final void applyToRange(CellRange range) {
		if (range.isBelowLimit((Sheet) sheet)) {
			// Blank cells in the band from index 0 to one before the range's getFirstRow, over the
			// range's columns, get a BlankReference carrying their current style before the column
			// formats change.
			fillBlankCells(new CellRange(0, range.getFirstColumn(), range.getFirstRow() - 1, range.getLastColumn()));
			applyToColumnFormats(range);
			applyToExistingCells(range);
		} else if (range.isWholeSheet(sheet)) {
			applyToWholeSheet(range);
			applyToExistingCells(range);
		} else if (range.isAtLeftEdge(sheet)) {
			applyToWholeRows(range);
			applyToExistingCells(range);
		} else if (range.isAtTopEdge((Sheet) sheet)) {
			applyToWholeColumns(range);
			applyToExistingCells(range);
		} else {
			applyToCellRange(range);
		}
		// After a row, column or whole-sheet pass, merged areas that cross the range are applied
		// again as plain blocks, so their edge flags come from the merged area's own bounds.
		if (range.isWholeSheet(sheet) || range.isAtLeftEdge(sheet) || range.isAtTopEdge((Sheet) sheet)) {
			CellRange affectedMergeRanges[] = sheet.getMergedCells().findIntersecting(range);
			if (affectedMergeRanges != null)
				for (int i = 0; i < affectedMergeRanges.length; i++)
					applyToCellRange(affectedMergeRanges[i]);

		}
	}

	/**
	 * Walks the range's getFirstRow to getLastRow indices from last to first; the first index gets
	 * the firstColumn edge flag and the last gets the lastColumn flag.
	 */
	private final void applyToWholeRows(CellRange range) {
		int firstCol = range.getFirstRow();
		int lastCol = range.getLastRow();
		for (int col = lastCol; col >= firstCol; col--) {
			if (skipHidden && sheet.isHiddenAt(col))
				continue;
			applyToRow(col, col == firstCol, col == lastCol);
		}

		if (hasEdgeStyles)
			clearAdjacentRowBorders(range);
	}

	private void applyToRow(int col, boolean singleColumn, boolean firstCol) {
		// Read before applyRowStyle, because that call can create the row through getOrCreateCell
		// and the null test would no longer show that the row was absent.
		boolean isDefaultStyle = sheet.getRow(col) == null;
		applyRowStyle(col, singleColumn, firstCol);
		CellRow columnProperties = sheet.getRow(col);
		int firstRow;
		int lastRow;
		// The cells to visit span the column-size table's indices, widened by the row's own first
		// and last index when the row holds values.
		if (columnProperties == null || columnProperties.hasNoValues()) {
			firstRow = rowTable.getFirstIndex();
			lastRow = rowTable.getLastIndex();
		} else {
			firstRow = Math.min(rowTable.getFirstIndex(), columnProperties.getFirstIndex());
			lastRow = Math.max(rowTable.getLastIndex(), columnProperties.getLastIndex());
		}
		for (int row = lastRow; row >= firstRow; row--)
			applyToRowCell(col, row, singleColumn, firstCol, isDefaultStyle);

	}

	/**
	 * The row format is cloned and styled with only the firstColumn and lastColumn edge flags, so
	 * left and right borders are not touched here. The row is created and given the new index only
	 * when that index differs from the old one; the has flag is raised for any non-default index
	 * and is not lowered here.
	 */
	private void applyRowStyle(int col, boolean singleColumn, boolean firstCol) {
		CellRow columnProperties = sheet.getRow(col);
		short columnStyleIndex = sheet.getStyleIndexOfCell(columnProperties);
		Cell newStyle = (Cell) sheet.getFormatByIndex(columnStyleIndex).clone();
		applyTo(newStyle, false, singleColumn, false, firstCol);
		short newStyleIndex = (short) styleTable.indexOf(newStyle);
		if (columnStyleIndex != newStyleIndex) {
			columnProperties = sheet.getOrCreateCell(col);
			columnProperties.setStyleIndex(newStyleIndex);
			if (newStyleIndex != sheet.getDefaultStyle())
				columnProperties.setHasStyleIndex(true);
		}
	}

	private void applyToRowCell(int col, int row, boolean singleColumn, boolean firstCol, boolean isDefaultStyle) {
		short cellStyleIndex = sheet.getStyleIndexAt(col, row);
		Cell cellStyle;
		// blank cells take the column style for new rows, otherwise the row style
		if (sheet.getCell(col, row).getShortValue() == -1)
			if (isDefaultStyle && sheet.getColumnStyleIndex(row) != 0) {
				cellStyle = sheet.getColumnFormat(row);
			} else if (hasEdgeStyles) {
				cellStyle = sheet.getCellFormat(col);
			} else {
				return;
			}
		else if (sheet.isEmptyCell(col, row)) {
			cellStyle = sheet.getFormatByIndex(cellStyleIndex);
		} else
			return;
		// Read-only formats are left as they are.
		if (cellStyle.isReadOnly())
			return;
		Cell cellStyleClone = (Cell) cellStyle.clone();
		// Edge flags follow the sheet bounds, not the range: index 0 takes the firstRow flag and
		// sheet.getMaxCol() takes the lastRow flag, so a cell at index 5 of a 0..255 sheet gets
		// neither.
		applyTo(cellStyleClone, row == 0, singleColumn, row == sheet.getMaxCol(), firstCol);
		short newStyleIndex = (short) styleTable.indexOf(cellStyleClone);
		if (newStyleIndex == cellStyleIndex) {
			CellData originalValue = sheet.getCellData(col, row);
			if (originalValue != null && originalValue.getShortValue() == 0)
				;
		} else {
			sheet.setStyleAt(col, row, newStyleIndex);
		}
	}

	/**
	 * The row before the range loses its bottom border when the range's top edge is set, and the
	 * row after loses its top border when the bottom edge is set, each only if its enable flag is
	 * on.
	 */
	private void clearAdjacentRowBorders(CellRange range) {
		if (hasInnerH && columnEnabled)
			clearBorderAboveRows(range);
		if (hasDiagonal && wrapEnabled)
			clearBorderBelowRows(range);
	}

	private void clearBorderAboveRows(CellRange range) {
		// The row just before the range; nothing happens when the range starts at index 0.
		int leftColumn = range.getFirstRow() - 1;
		if (leftColumn >= 0) {
			// The row is created even when its format ends up unchanged.
			CellRow leftColumnFormat = sheet.getOrCreateCell(leftColumn);
			short originalColStyleIndex = sheet.getStyleIndexOfCell(leftColumnFormat);
			Cell colStyle = (Cell) sheet.getFormatByIndex(originalColStyleIndex).clone();
			colStyle.setBottomBorderColor((byte) 56);
			colStyle.setBottomBorderStyle((byte) 0);
			short newColStyleIndex = (short) styleTable.indexOf(colStyle);
			if (originalColStyleIndex != newColStyleIndex) {
				leftColumnFormat.setStyleIndex(newColStyleIndex);
				if (newColStyleIndex != sheet.getDefaultStyle())
					leftColumnFormat.setHasStyleIndex(true);
			}
			short firstRow = leftColumnFormat.getFirstIndex();
			short lastRow = leftColumnFormat.getLastIndex();
			for (int row = firstRow; row <= lastRow; row++) {
				short originalCellStyleIndex = sheet.getStyleIndexAt(leftColumn, row);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(originalCellStyleIndex).clone();
				cellStyle.setBottomBorderColor((byte) 56);
				cellStyle.setBottomBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				// Cells whose value reports blank are restyled through the sheet; any other value
				// gets the new index through setEmpty.
				if (newCellStyleIndex != originalCellStyleIndex)
					if (leftColumnFormat.getValue(row).isBlank())
						sheet.setStyleAt(leftColumn, row, newCellStyleIndex);
					else
						leftColumnFormat.getValue(row).setEmpty(sheet.getWorkbook(), newCellStyleIndex);
			}

		}
	}

	private void clearBorderBelowRows(CellRange range) {
		// The row just after the range, skipped when the range already ends at sheet.getMaxRow().
		int rightColumn = range.getLastRow() + 1;
		if (rightColumn <= sheet.getMaxRow()) {
			CellRow rightColumnFormat = sheet.getOrCreateCell(rightColumn);
			short originalColStyleIndex = sheet.getStyleIndexOfCell(rightColumnFormat);
			Cell colStyle = (Cell) sheet.getFormatByIndex(originalColStyleIndex).clone();
			colStyle.setTopBorderColor((byte) 56);
			colStyle.setTopBorderStyle((byte) 0);
			short newColStyleIndex = (short) styleTable.indexOf(colStyle);
			if (originalColStyleIndex != newColStyleIndex) {
				rightColumnFormat.setStyleIndex(newColStyleIndex);
				if (newColStyleIndex != sheet.getDefaultStyle())
					rightColumnFormat.setHasStyleIndex(true);
			}
			short firstRow = rightColumnFormat.getFirstIndex();
			short lastRow = rightColumnFormat.getLastIndex();
			for (int row = firstRow; row <= lastRow; row++) {
				short originalCellStyleIndex = sheet.getStyleIndexAt(rightColumn, row);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(originalCellStyleIndex).clone();
				cellStyle.setTopBorderColor((byte) 56);
				cellStyle.setTopBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				if (newCellStyleIndex != originalCellStyleIndex)
					if (rightColumnFormat.getValue(row).isBlank())
						sheet.setStyleAt(rightColumn, row, newCellStyleIndex);
					else
						rightColumnFormat.getValue(row).setEmpty(sheet.getWorkbook(), newCellStyleIndex);
			}

		}
	}

	/**
	 * Columns in the range get the styled default format for any gap, then every existing row of
	 * the sheet has its empty cells in those columns restyled; absent rows are skipped, since
	 * their cells take the column format.
	 */
	private final void applyToWholeColumns(CellRange range) {
		int firstCol = sheet.getFirstRow();
		int lastCol = sheet.getLastRow();
		int firstRow = range.getFirstColumn();
		int lastRow = range.getLastColumn();
		// The default format is styled with all edge flags off, so gap entries created for columns
		// without their own format get no edge borders.
		Cell defaultStyle = (Cell) sheet.getWorkbook().getNumberFormats().get(sheet.getDefaultStyle()).clone();
		applyTo(defaultStyle, false, false, false, false);
		applyColumnStyles(firstRow, lastRow, (short) styleTable.indexOf(defaultStyle));
		for (int col = lastCol; col >= firstCol; col--) {
			CellRow rowProperties = sheet.getRow(col);
			if (skipHidden && rowProperties != null && rowProperties.isSuppressed())
				continue;
			if (rowProperties == null)
				continue;
			for (int row = lastRow; row >= firstRow; row--)
				applyToCell(col, row, firstRow, lastRow);

		}

		if (hasEdgeStyles)
			clearAdjacentColumnBorders(range);
	}

	/**
	 * Used for ranges below the limit: only the column formats change here, and applyToRange
	 * follows with applyToExistingCells for cells that hold values.
	 */
	private final void applyToColumnFormats(CellRange range) {
		int firstRow = range.getFirstColumn();
		int lastRow = range.getLastColumn();
		Cell defaultStyle = (Cell) sheet.getWorkbook().getNumberFormats().get(sheet.getDefaultStyle()).clone();
		applyTo(defaultStyle, false, false, false, false);
		applyColumnStyles(firstRow, lastRow, (short) styleTable.indexOf(defaultStyle));
		if (hasEdgeStyles)
			clearAdjacentColumnBorders(range);
	}

	/**
	 * The column before the range loses its right border when the left edge is set, and the column
	 * after loses its left border when the right edge is set.
	 */
	private void clearAdjacentColumnBorders(CellRange range) {
		if (hasOuterBorder && rowEnabled)
			clearBorderLeftOfColumns(range);
		if (hasMargin && mergeEnabled)
			clearBorderRightOfColumns(range);
	}

	private void clearBorderLeftOfColumns(CellRange range) {
		// The column just before the range; skipped when the range starts at index 0.
		int topRow = range.getFirstColumn() - 1;
		if (topRow >= 0) {
			OutlineRange rowProperties = sheet.getColumnSizes().getOrCreateEntry(topRow);
			short originalRowStyleIndex = sheet.getStyleIndexOfColumn(rowProperties);
			Cell rowStyle = (Cell) sheet.getFormatByIndex(originalRowStyleIndex).clone();
			rowStyle.setRightBorderColor((byte) 56);
			rowStyle.setRightBorderStyle((byte) 0);
			short newRowStyleIndex = (short) styleTable.indexOf(rowStyle);
			// The column entry's style index is stored through setAttrC only when it changed.
			if (originalRowStyleIndex != newRowStyleIndex)
				rowProperties.setAttrC(newRowStyleIndex);
			int firstCol = sheet.getFirstRow();
			int lastCol = sheet.getLastRow();
			// Every row index from the sheet's first to last row is visited, not just the range's
			// rows, since a column change spans the whole sheet.
			for (int col = firstCol; col <= lastCol; col++) {
				if (skipHidden && sheet.isHiddenAt(col))
					continue;
				short originalCellStyleIndex = sheet.getStyleIndexAt(col, topRow);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(originalCellStyleIndex).clone();
				cellStyle.setRightBorderColor((byte) 56);
				cellStyle.setRightBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				if (newCellStyleIndex != originalCellStyleIndex)
					sheet.setStyleAt(col, topRow, newCellStyleIndex);
			}

		}
	}

	private void clearBorderRightOfColumns(CellRange range) {
		int bottomRow = range.getLastColumn() + 1;
		// The column just after the range, skipped when the range already ends at
		// sheet.getMaxCol().
		if (bottomRow <= sheet.getMaxCol()) {
			OutlineRange rowProperties = sheet.getColumnSizes().getOrCreateEntry(bottomRow);
			short originalRowStyleIndex = sheet.getStyleIndexOfColumn(rowProperties);
			Cell rowStyle = (Cell) sheet.getFormatByIndex(originalRowStyleIndex).clone();
			rowStyle.setLeftBorderColor((byte) 56);
			rowStyle.setLeftBorderStyle((byte) 0);
			short newRowStyleIndex = (short) styleTable.indexOf(rowStyle);
			if (originalRowStyleIndex != newRowStyleIndex)
				rowProperties.setAttrC(newRowStyleIndex);
			int firstCol = sheet.getFirstRow();
			int lastCol = sheet.getLastRow();
			for (int col = firstCol; col <= lastCol; col++) {
				if (skipHidden && sheet.isHiddenAt(col))
					continue;
				short originalCellStyleIndex = sheet.getStyleIndexAt(col, bottomRow);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(originalCellStyleIndex).clone();
				cellStyle.setLeftBorderColor((byte) 56);
				cellStyle.setLeftBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				if (newCellStyleIndex != originalCellStyleIndex)
					sheet.setStyleAt(col, bottomRow, newCellStyleIndex);
			}

		}
	}

	/**
	 * Callers skip absent rows, so getRow here is not null. A cell is restyled only if isEmptyCell
	 * reports it empty and it is not a -1 cell in a row without its own style index. Edge flags
	 * compare against the range's column bounds and the sheet's row bounds: index 0 gives
	 * firstColumn and sheet.getMaxRow() gives lastColumn.
	 */
	private void applyToCell(int firstRow, int lastRow, int topRow, int bottomRow) {
		if (!sheet.isEmptyCell(firstRow, lastRow) || sheet.getCell(firstRow, lastRow).getShortValue() == -1 && !sheet.getRow(firstRow).hasStyleIndex())
			return;
		short originalCellStyleIndex = sheet.getStyleIndexAt(firstRow, lastRow);
		Cell cellStyle = (Cell) sheet.getFormatByIndex(originalCellStyleIndex).clone();
		applyTo(cellStyle, lastRow == topRow, firstRow == 0, lastRow == bottomRow, firstRow == sheet.getMaxRow());
		short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
		if (originalCellStyleIndex != newCellStyleIndex)
			sheet.setStyleAt(firstRow, lastRow, newCellStyleIndex);
	}

	/**
	 * The styled default is stored only on new gap entries; existing entries are restyled from
	 * their own format. For a target of 2..9 where getEntryAt finds only 2..3, 6..6 and 9..9, the
	 * loop restyles 2..3 with the firstRow flag, adds 4..5 before 6..6, restyles 6..6, adds 7..8,
	 * then restyles 9..9 with the lastRow flag, so nothing is left for the final step.
	 */
	private void applyColumnStyles(int firstRow, int lastRow, short originalRowStyle) {
		ColumnSizeModel rowTable = sheet.getColumnSizes();
		// split existing column ranges at the edges of the target range
		OutlineRange firstRowFormat = rowTable.getOrCreateEntry(firstRow);
		OutlineRange lastRowFormat = rowTable.getOrCreateEntry(lastRow);
		// Read after both getOrCreateEntry calls, so it includes any entry they created.
		int lastScanned = rowTable.getLastIndex();
		int nextRow = firstRow;
		for (int row = firstRow; row <= lastRow && row <= lastScanned; row++) {
			OutlineRange rowFormat = rowTable.getEntryAt(row);
			if (rowFormat == null)
				continue;
			// fill the gap before this range with a new range using the given style
			if (rowFormat.getStart() > nextRow)
				rowTable.putEntry(nextRow, new OutlineRange(nextRow, rowFormat.getStart() - 1, rowTable.getTotalSize(), (short) 0, originalRowStyle));
			short originalRowStyle1 = sheet.getStyleIndexOfColumn(rowFormat);
			Cell rowStyle = (Cell) sheet.getFormatByIndex(originalRowStyle1).clone();
			applyTo(rowStyle, rowFormat.getStart() == firstRow, false, rowFormat.getEnd() == lastRow, false);
			short newRowStyle = (short) styleTable.indexOf(rowStyle);
			rowFormat.setAttrC(newRowStyle);
			// Jumps to the entry's end so the loop's increment lands on the first index after it.
			row = rowFormat.getEnd();
			nextRow = row + 1;
		}

		// Covers the tail when no entry reaches lastRow, or when the scan stopped at lastScanned.
		if (nextRow <= lastRow)
			rowTable.putEntry(nextRow, new OutlineRange(nextRow, lastRow, rowTable.getTotalSize(), (short) 0, originalRowStyle));
	}

	/**
	 * Like the whole-column path, but each existing row format is also restyled before its cells,
	 * and the sheet's default style becomes the styled default at the end.
	 */
	private final void applyToWholeSheet(CellRange range) {
		int firstCol = sheet.getFirstRow();
		int lastCol = sheet.getLastRow();
		int firstRow = range.getFirstColumn();
		int lastRow = range.getLastColumn();
		Cell defaultStyle = (Cell) sheet.getWorkbook().getNumberFormats().get(sheet.getDefaultStyle()).clone();
		applyTo(defaultStyle, false, false, false, false);
		short styleIndex = (short) styleTable.indexOf(defaultStyle);
		applyColumnStyles(firstRow, lastRow, styleIndex);
		for (int col = lastCol; col >= firstCol; col--) {
			CellRow rowProperties = sheet.getRow(col);
			if (skipHidden && rowProperties != null && rowProperties.isSuppressed())
				continue;
			if (rowProperties == null)
				continue;
			applyRowStyle(col, col == firstCol, col == lastCol);
			for (int row = lastRow; row >= firstRow; row--)
				applyToCell(col, row, firstRow, lastRow);

		}

		if (hasEdgeStyles)
			clearAdjacentColumnBorders(range);
		// Set after the loops, so applyRowStyle still compares against the old default while they
		// run.
		sheet.setDefaultStyle(styleIndex);
	}

	private final void applyToCellRange(CellRange range) {
		// The range's getFirstRow/getLastRow bound the outer loop and getFirstColumn/getLastColumn
		// the inner one.
		int firstCol = range.getFirstRow();
		int firstRow = range.getFirstColumn();
		applyToCells(firstCol, range.getLastRow(), firstRow, range.getLastColumn(), range);
		if (hasEdgeStyles)
			clearAdjacentBorders(range);
	}

	/**
	 * Edge flags come from the edges range, not from the loop bounds, so when applyToExistingCells
	 * passes a single cell it still gets the borders of its place in the whole range.
	 */
	private final void applyToCells(int firstCol, int lastCol, int firstRow, int lastRow, CellRange edges) {
		sheet.setBlockRange(firstCol, lastCol);
		Style firstOldTextCellStyle = null;
		for (int col = lastCol; col >= firstCol; col--) {
			if (skipHidden && sheet.isHiddenAt(col))
				continue;
			for (int row = lastRow; row >= firstRow; row--) {
				// A cell at the range's getFirstColumn takes the firstRow flag (left settings), at
				// getFirstRow the firstColumn flag (top), at getLastColumn the lastRow flag
				// (right), and at getLastRow the lastColumn flag (bottom).
				boolean singleRow = row == edges.getFirstColumn();
				boolean singleColumn = col == edges.getFirstRow();
				boolean firstRow0 = row == edges.getLastColumn();
				boolean firstCol0 = col == edges.getLastRow();
				short originalCellStyleIndex = sheet.getStyleIndexAt(col, row);
				Cell newCellStyle = (Cell) sheet.getFormatByIndex(originalCellStyleIndex).clone();
				applyTo(newCellStyle, singleRow, singleColumn, firstRow0, firstCol0);
				short newCellStyleIndex = (short) styleTable.indexOf(newCellStyle);
				if (newCellStyleIndex != originalCellStyleIndex)
					sheet.setStyleAt(col, row, newCellStyleIndex);
				// rich text keeps per-run fonts, so the changed font attributes are applied to each run
				TextRun oldTextCell[] = sheet.getRichTextAt(col, row);
				// Runs are cloned before the edit, and the cell's rich text is rebuilt and stored
				// with the new cell style index for every rich-text cell, even when no run
				// changed.
				if (oldTextCell != null) {
					TextRun textCell[] = new TextRun[oldTextCell.length];
					for (int i = oldTextCell.length - 1; i > -1; i--)
						textCell[i] = (TextRun) oldTextCell[i].clone();

					// Looked up once per call from format 0's font and reused for later rich-text
					// cells.
					if (firstOldTextCellStyle == null) {
						short firstFormatIndex = sheet.getFormatByIndex(0).getFontIndex();
						firstOldTextCellStyle = sheet.getWorkbook().getFormatPool().get(firstFormatIndex);
					}
					applyFontToRuns(textCell, firstOldTextCellStyle, sheet.getStyleFor(newCellStyle));
					sheet.setIntAt(col, row, sheet.getWorkbook().getDataStore().add(new RichTextRun(sheet.getTextAt(col, row, true), textCell)), newCellStyleIndex);
				}
			}

		}

	}

	/**
	 * Walks the range from last to first and gives every cell that isEmptyCell reports empty a
	 * BlankReference holding its current style index, so later passes see a cell there.
	 */
	private final void fillBlankCells(CellRange range) {
		int firstCol = range.getFirstRow();
		int firstRow = range.getFirstColumn();
		int lastCol = range.getLastRow();
		int lastRow = range.getLastColumn();
		for (int col = lastCol; col >= firstCol; col--) {
			if (skipHidden && sheet.isHiddenAt(col))
				continue;
			for (int row = lastRow; row >= firstRow; row--)
				if (sheet.isEmptyCell(col, row))
					sheet.setCellDataAt(col, row, new BlankReference(sheet.getWorkbook(), sheet.getStyleIndexAt(col, row)));

		}

		if (hasEdgeStyles)
			clearAdjacentBorders(range);
	}

	private final void applyToExistingCells(CellRange range) {
		// The range is clipped to the sheet's used rows and, within those rows, to the furthest
		// used column. For a range over rows 0..1000 on a sheet using rows 3..10, only rows 10
		// down to 3 are walked.
		int firstCol = Math.max(sheet.getFirstRow(), range.getFirstRow());
		int firstRow = Math.max(sheet.getMinColumn(), range.getFirstColumn());
		int lastCol = Math.min(sheet.getLastRow(), range.getLastRow());
		int lastRow = Math.min(sheet.getMaxExtentInRange(firstCol, lastCol), range.getLastColumn());
		for (int col = lastCol; col >= firstCol; col--) {
			if (skipHidden && sheet.isHiddenAt(col))
				continue;
			for (int row = lastRow; row >= firstRow; row--)
				if (!sheet.isEmptyCell(col, row))
					applyToCells(col, col, row, row, range);

		}

	}

	/**
	 * Each run's font is copied from the restyled cell's font only for attributes whose has flag
	 * is set and whose value differs; a run is replaced by a new TextRun with the same start only
	 * when its font index changed.
	 */
	private void applyFontToRuns(TextRun textCell[], Style oldCellStyle, Style cellStyle) {
		FormatPool formatTable = sheet.getWorkbook().getFormatPool();
		for (int i = 0; i < textCell.length; i++) {
			short newCellStyleIndex = textCell[i].getStyleIndex();
			Style newCellStyle = formatTable.get(newCellStyleIndex);
			newCellStyle = (Style) newCellStyle.clone();
			if (newCellStyle.getFamily() != cellStyle.getFamily() && hasFontFamily)
				newCellStyle.setFamily(cellStyle.getFamily());
			if (newCellStyle.getSize() != cellStyle.getSize() && hasFontSize)
				newCellStyle.setSize(cellStyle.getSize());
			// Bold and italic are both tested on the whole style-flag value, so a difference in
			// either one lets both set calls run when their flags are on.
			if (newCellStyle.getStyleFlags() != cellStyle.getStyleFlags() && hasBold)
				newCellStyle.setBold(cellStyle.isBold());
			if (newCellStyle.getStyleFlags() != cellStyle.getStyleFlags() && hasItalic)
				newCellStyle.setItalic(cellStyle.isItalic());
			if (newCellStyle.getColor() != cellStyle.getColor() && hasFontColor)
				newCellStyle.setColor(cellStyle.getColor());
			if (newCellStyle.getName() != cellStyle.getName() && hasFontName)
				newCellStyle.setName(cellStyle.getName());
			if (newCellStyle.isUnderline() != cellStyle.isUnderline() && hasUnderline)
				newCellStyle.setUnderline(cellStyle.isUnderline());
			if (newCellStyle.isStrike() != cellStyle.isStrike() && hasStrike)
				newCellStyle.setStrike(cellStyle.isStrike());
			if (newCellStyle.isStrikeFlag() != cellStyle.isStrikeFlag() && hasStrike)
				newCellStyle.setStrikeFlag(cellStyle.isStrikeFlag());
			newCellStyleIndex = (short) formatTable.indexOf(newCellStyle);
			if (newCellStyleIndex != textCell[i].getStyleIndex()) {
				textCell[i] = new TextRun(textCell[i].getStart(), newCellStyleIndex);
			}
		}

	}

	/**
	 * Each of the four sides is cleared only when its edge setting and its enable flag are both
	 * on.
	 */
	private void clearAdjacentBorders(CellRange range) {
		if (hasOuterBorder && rowEnabled)
			clearBorderLeftOfRange(range);
		if (hasInnerH && columnEnabled)
			clearBorderAboveRange(range);
		if (hasMargin && mergeEnabled)
			clearBorderRightOfRange(range);
		if (hasDiagonal && wrapEnabled)
			clearBorderBelowRange(range);
	}

	private void clearBorderLeftOfRange(CellRange range) {
		// The index before the range's getFirstColumn, over the range's getFirstRow..getLastRow
		// span; these cells lose their right border.
		int row = range.getFirstColumn() - 1;
		int firstCol = range.getFirstRow();
		int lastCol = range.getLastRow();
		if (row >= 0) {
			for (int col = firstCol; col <= lastCol; col++) {
				if (skipHidden && sheet.isHiddenAt(col))
					continue;
				short cellStyleIndex = sheet.getStyleIndexAt(col, row);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(cellStyleIndex).clone();
				cellStyle.setRightBorderColor((byte) 56);
				cellStyle.setRightBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				if (cellStyleIndex != newCellStyleIndex)
					sheet.setStyleAt(col, row, newCellStyleIndex);
			}

		}
	}

	private void clearBorderRightOfRange(CellRange range) {
		// The index after the range's getLastColumn, bounded by sheet.getMaxCol(); these cells
		// lose their left border.
		int row = range.getLastColumn() + 1;
		int firstCol = range.getFirstRow();
		int lastCol = range.getLastRow();
		if (row <= sheet.getMaxCol())
			for (int col = firstCol; col <= lastCol; col++) {
				if (skipHidden && sheet.isHiddenAt(col))
					continue;
				short cellStyleIndex = sheet.getStyleIndexAt(col, row);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(cellStyleIndex).clone();
				cellStyle.setLeftBorderColor((byte) 56);
				cellStyle.setLeftBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				if (cellStyleIndex != newCellStyleIndex)
					sheet.setStyleAt(col, row, newCellStyleIndex);
			}

	}

	private void clearBorderAboveRange(CellRange range) {
		int col = range.getFirstRow() - 1;
		int firstRow = range.getFirstColumn();
		int lastRow = range.getLastColumn();
		if (col >= 0) {
			// The whole neighbour row is skipped when it is hidden and the sheet is filtered.
			if (skipHidden && sheet.isHiddenAt(col))
				return;
			CellRow rowProperties = sheet.getOrCreateCell(col);
			for (int row = firstRow; row <= lastRow; row++) {
				short cellStyleIndex = sheet.getStyleIndexAt(col, row);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(cellStyleIndex).clone();
				cellStyle.setBottomBorderColor((byte) 56);
				cellStyle.setBottomBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				if (cellStyleIndex != newCellStyleIndex)
					if (rowProperties.getValue(row) == null || rowProperties.getValue(row).isBlank())
						sheet.setStyleAt(col, row, newCellStyleIndex);
					else
						rowProperties.getValue(row).setEmpty(sheet.getWorkbook(), newCellStyleIndex);
			}

		}
	}

	private void clearBorderBelowRange(CellRange range) {
		// The row after the range, bounded by sheet.getMaxRow(); its cells across the range's span
		// lose their top border.
		int col = range.getLastRow() + 1;
		int firstRow = range.getFirstColumn();
		int lastRow = range.getLastColumn();
		if (col <= sheet.getMaxRow()) {
			if (skipHidden && sheet.isHiddenAt(col))
				return;
			CellRow rowProperties = sheet.getOrCreateCell(col);
			for (int row = firstRow; row <= lastRow; row++) {
				short cellStyleIndex = sheet.getStyleIndexAt(col, row);
				Cell cellStyle = (Cell) sheet.getFormatByIndex(cellStyleIndex).clone();
				cellStyle.setTopBorderColor((byte) 56);
				cellStyle.setTopBorderStyle((byte) 0);
				short newCellStyleIndex = (short) styleTable.indexOf(cellStyle);
				if (cellStyleIndex != newCellStyleIndex)
					if (rowProperties.getValue(row) == null || rowProperties.getValue(row).isBlank())
						sheet.setStyleAt(col, row, newCellStyleIndex);
					else
						rowProperties.getValue(row).setEmpty(sheet.getWorkbook(), newCellStyleIndex);
			}

		}
	}

	/**
	 * Sections run in a fixed order: base, fill, lock, edges, number format, then font. The font
	 * is edited on a clone of the pooled font and the cell's font index changes only when the
	 * result differs, so an unchanged font keeps its index.
	 */
	public final void applyTo(Cell cellStyle, boolean firstRow, boolean firstColumn, boolean lastRow, boolean lastColumn) {
		if (hasBaseStyle)
			applyBaseStyle(cellStyle);
		if (hasBorderFlags)
			applyBorderFlags(cellStyle);
		if (hasLockFlags)
			applyLockFlags(cellStyle);
		if (hasEdgeStyles)
			applyEdgeStyles(cellStyle, firstRow, firstColumn, lastRow, lastColumn);
		if (hasStyleIndex)
			applyStyleIndex(cellStyle);
		if (hasFontChange) {
			Style oldStyle = sheet.getWorkbook().getFormatPool().get(cellStyle.getFontIndex());
			Style newStyle = (Style) oldStyle.clone();
			applyFontAttributes(newStyle);
			if (!newStyle.equals(oldStyle))
				cellStyle.setFontIndex((short) sheet.getWorkbook().getFormatPool().indexOf(newStyle));
		}
	}

	/**
	 * applyBaseStyle turns these into: hasBaseIndex writes horizontal alignment, hasIndent
	 * vertical alignment, hasMergeFlag wrap text, hasHorizontalAlign shrink-to-fit,
	 * hasVerticalAlign justify-last, hasFontIndex the cell rotation, and hasRotation the indent
	 * level.
	 */
	public final void setBaseStyle(boolean hasBaseIndex, int baseIndex, boolean hasRotation, byte rotation, boolean hasIndent,
			int indent, boolean hasMergeFlag, boolean mergeFlag, boolean hasHorizontalAlign, boolean horizontalAlign, boolean hasVerticalAlign,
			boolean verticalAlign, boolean hasFontIndex, short fontIndex) {
		hasBaseStyle = true;
		this.hasBaseIndex = hasBaseIndex;
		this.baseIndex = baseIndex;
		this.hasRotation = hasRotation;
		rotationValue = rotation;
		this.hasIndent = hasIndent;
		indentValue = indent;
		this.hasHorizontalAlign = hasHorizontalAlign;
		this.horizontalAlign = horizontalAlign;
		this.hasMergeFlag = hasMergeFlag;
		this.mergeFlag = mergeFlag;
		this.hasVerticalAlign = hasVerticalAlign;
		this.verticalAlign = verticalAlign;
		this.hasFontIndex = hasFontIndex;
		this.fontIndex = fontIndex;
	}

	/**
	 * Sets a relative indent change; rotationValue is kept but not used while this delta is
	 * non-zero.
	 */
	public final void setRotation(byte relativeRotation) {
		hasBaseStyle = true;
		hasRotation = true;
		rotationDelta = relativeRotation;
	}

	/**
	 * Drives applyBorderFlags: borderOverride replaces the fill type, borderStyle and borderColor
	 * go to the back or fore color depending on that type.
	 */
	public final void setIndent(boolean hasBorderStyle, byte borderStyle, boolean hasBorderColor, byte borderColor, boolean hasBorderOverride,
			byte borderOverride) {
		hasBorderFlags = true;
		this.hasBorderStyle = hasBorderStyle;
		this.borderStyle = borderStyle;
		this.hasBorderColor = hasBorderColor;
		this.borderColor = borderColor;
		this.hasBorderOverride = hasBorderOverride;
		this.borderOverride = borderOverride;
	}

	/**
	 * The has flags pick which of locked and hidden are written; the other keeps the cell's value.
	 */
	public final void setLockFlags(boolean hasLocked, boolean locked, boolean hasHidden, boolean hidden) {
		hasLockFlags = true;
		this.hasLocked = hasLocked;
		this.locked = locked;
		this.hasHidden = hasHidden;
		this.hidden = hidden;
	}

	/**
	 * In applyEdgeStyles each pair is a color then a style: leftStyle/rightStyle for the left
	 * edge, innerHStyle/innerVStyle for the top, marginA/marginB for the right, diagA/diagB for
	 * the bottom, topStyle/bottomStyle for inner left and right, topBorder/bottomBorder for inner
	 * top and bottom, and wrapA/wrapB for the diagonal, with shrink as the diagonal type.
	 */
	public final void setEdgeStyles(boolean hasOuterBorder, byte leftStyle, byte rightStyle, boolean hasInnerH, byte innerHStyle,
			byte innerVStyle, boolean hasMargin, byte marginA, byte marginB, boolean hasDiagonal, byte diagA, byte diagB,
			boolean hasInnerV, byte topStyle, byte bottomStyle, boolean hasTopBorder, byte topBorder, byte bottomBorder, boolean hasWrap,
			byte wrapA, byte wrapB, boolean hasShrink, byte shrink) {
		hasEdgeStyles = true;
		this.hasOuterBorder = hasOuterBorder;
		this.leftStyle = leftStyle;
		this.rightStyle = rightStyle;
		this.hasInnerH = hasInnerH;
		this.innerHStyle = innerHStyle;
		this.innerVStyle = innerVStyle;
		this.hasMargin = hasMargin;
		this.marginA = marginA;
		this.marginB = marginB;
		this.hasDiagonal = hasDiagonal;
		this.diagA = diagA;
		this.diagB = diagB;
		this.hasInnerV = hasInnerV;
		this.topStyle = topStyle;
		this.bottomStyle = bottomStyle;
		this.hasTopBorder = hasTopBorder;
		this.topBorder = topBorder;
		this.bottomBorder = bottomBorder;
		this.hasWrap = hasWrap;
		this.wrapA = wrapA;
		this.wrapB = wrapB;
		this.hasShrink = hasShrink;
		this.shrink = shrink;
	}

	/**
	 * applyStyleIndex writes this as the cell's number format index.
	 */
	public final void setStyleIndex(short styleIndex) {
		hasStyleIndex = true;
		this.styleIndex = styleIndex;
	}

	/**
	 * fontSizeMode is not reset here, so after setAlignment with a non-zero value the fontSize
	 * given here is ignored and the size still steps.
	 */
	public final void setFontAttributes(boolean hasFontFamily, byte fontFamily, boolean hasFontName, String fontName, boolean hasFontSize,
			float fontSize, boolean hasFontColor, byte fontColor, boolean hasBold, boolean bold, boolean hasItalic, boolean italic,
			boolean hasUnderline, boolean underline, boolean hasStrike, boolean strike, boolean strikeFlag) {
		hasFontChange = true;
		this.hasFontFamily = hasFontFamily;
		this.fontFamily = fontFamily;
		this.hasFontName = hasFontName;
		this.fontName = fontName;
		this.hasFontSize = hasFontSize;
		this.fontSize = fontSize;
		this.hasFontColor = hasFontColor;
		this.fontColor = fontColor;
		this.hasBold = hasBold;
		this.bold = bold;
		this.hasItalic = hasItalic;
		this.italic = italic;
		this.hasUnderline = hasUnderline;
		this.underline = underline;
		this.hasStrike = hasStrike;
		this.strike = strike;
		this.strikeFlag = strikeFlag;
	}

	/**
	 * Turns on the font section and size changes only; other font attributes keep their has flags.
	 */
	public final void setAlignment(byte alignment) {
		hasFontChange = true;
		hasFontSize = true;
		fontSizeMode = alignment;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void applyBaseStyle(Cell cellStyle) {
		if (hasRotation) {
			// A zero delta writes rotationValue as the indent level. Otherwise the delta is added:
			// indent 2 with delta -1 gives 1, which is positive, so orientation is reset to 0;
			// delta -3 gives -1 and orientation stays.
			if (rotationDelta == 0)
				cellStyle.setIndentLevel((int) rotationValue);
			else {
				int rotation = cellStyle.getIndentLevel() + rotationDelta;
				cellStyle.setIndentLevel(rotation);
				if (rotation > 0)
					cellStyle.setOrientation(0);
			}
		}
		if (hasBaseIndex)
			cellStyle.setHorizontalAlignment(baseIndex);
		if (hasIndent)
			cellStyle.setVerticalAlignment(indentValue);
		if (hasMergeFlag)
			cellStyle.setWrapText(mergeFlag);
		if (hasHorizontalAlign)
			cellStyle.setShrinkToFit(horizontalAlign);
		if (hasVerticalAlign)
			cellStyle.setJustifyLast(verticalAlign);
		if (hasFontIndex)
			cellStyle.setRotation(fontIndex);
	}

	private void applyBorderFlags(Cell cellStyle) {
		byte borderType = cellStyle.getFillType();
		byte newBorderType = borderType;
		// An override wins; without one, hasBorderStyle only moves fill type 0 to 1 and leaves
		// other types alone.
		if (hasBorderOverride)
			newBorderType = borderOverride;
		else if (hasBorderStyle && borderType == 0)
			newBorderType = 1;
		cellStyle.setFillType(newBorderType);
		// switching to or from type 1 swaps the two stored values
		boolean typeChange = newBorderType == 1 && borderType != 1 || newBorderType != 1 && borderType == 1;
		if (typeChange) {
			byte width = cellStyle.getBackColor();
			cellStyle.setBackColor(cellStyle.getForeColor());
			cellStyle.setForeColor(width);
		}
		// The color written depends on the new type. From type 0 with only hasBorderStyle set, the
		// type becomes 1, the colors swap, then the back color takes borderStyle.
		if (hasBorderColor)
			if (newBorderType == 1)
				cellStyle.setForeColor(borderColor);
			else
				cellStyle.setBackColor(borderColor);
		if (hasBorderStyle)
			if (newBorderType == 1)
				cellStyle.setBackColor(borderStyle);
			else
				cellStyle.setForeColor(borderStyle);
	}

	private void applyLockFlags(Cell cellStyle) {
		if (hasLocked)
			cellStyle.setLocked(locked);
		if (hasHidden)
			cellStyle.setHidden(hidden);
	}

	private void applyEdgeStyles(Cell cellStyle, boolean firstRow, boolean firstColumn, boolean lastRow, boolean lastColumn) {
		// The flag named firstRow selects the left-border settings and lastRow the right ones; a
		// cell with both gets left and right. Cells with neither take the inner setting on both
		// sides, so inner borders appear between neighbouring cells of the range.
		if (firstRow) {
			if (hasOuterBorder) {
				cellStyle.setLeftBorderColor(leftStyle);
				cellStyle.setLeftBorderStyle(rightStyle);
			}
			if (lastRow) {
				if (hasMargin) {
					cellStyle.setRightBorderColor(marginA);
					cellStyle.setRightBorderStyle(marginB);
				}
			} else if (hasInnerV) {
				cellStyle.setRightBorderColor(topStyle);
				cellStyle.setRightBorderStyle(bottomStyle);
			}
		} else if (lastRow) {
			if (hasInnerV) {
				cellStyle.setLeftBorderColor(topStyle);
				cellStyle.setLeftBorderStyle(bottomStyle);
			}
			if (hasMargin) {
				cellStyle.setRightBorderColor(marginA);
				cellStyle.setRightBorderStyle(marginB);
			}
		} else if (hasInnerV) {
			cellStyle.setLeftBorderColor(topStyle);
			cellStyle.setLeftBorderStyle(bottomStyle);
			cellStyle.setRightBorderColor(topStyle);
			cellStyle.setRightBorderStyle(bottomStyle);
		}
		// firstColumn selects the top settings and lastColumn the bottom ones, with the same inner
		// fallback on both sides for cells in between.
		if (firstColumn) {
			if (hasInnerH) {
				cellStyle.setTopBorderColor(innerHStyle);
				cellStyle.setTopBorderStyle(innerVStyle);
			}
			if (lastColumn) {
				if (hasDiagonal) {
					cellStyle.setBottomBorderColor(diagA);
					cellStyle.setBottomBorderStyle(diagB);
				}
			} else if (hasTopBorder) {
				cellStyle.setBottomBorderColor(topBorder);
				cellStyle.setBottomBorderStyle(bottomBorder);
			}
		} else if (lastColumn) {
			if (hasTopBorder) {
				cellStyle.setTopBorderColor(topBorder);
				cellStyle.setTopBorderStyle(bottomBorder);
			}
			if (hasDiagonal) {
				cellStyle.setBottomBorderColor(diagA);
				cellStyle.setBottomBorderStyle(diagB);
			}
		} else if (hasTopBorder) {
			cellStyle.setTopBorderColor(topBorder);
			cellStyle.setTopBorderStyle(bottomBorder);
			cellStyle.setBottomBorderColor(topBorder);
			cellStyle.setBottomBorderStyle(bottomBorder);
		}
		// Diagonal settings go to every cell regardless of edge flags.
		if (hasWrap) {
			cellStyle.setDiagonalBorderColor(wrapA);
			cellStyle.setDiagonalBorderStyle(wrapB);
		}
		if (hasShrink)
			cellStyle.setDiagonalType(shrink);
	}

	private void applyStyleIndex(Cell cellStyle) {
		if (hasStyleIndex)
			cellStyle.setFormatIndex(styleIndex);
	}

	private void applyFontAttributes(Style cellStyle) {
		if (hasFontName)
			cellStyle.setName(fontName);
		if (hasBold)
			cellStyle.setBold(bold);
		if (hasItalic)
			cellStyle.setItalic(italic);
		// Example with a table holding 10, 11 and 12: a size of 11 steps to 12 when fontSizeMode
		// is positive and to 10 when it is negative.
		if (hasFontSize)
			if (fontSizeMode == 0)
				cellStyle.setSize(fontSize);
			else if (fontSizeMode > 0) {
				float fontSize = getLargerFontSize(cellStyle.getSize());
				cellStyle.setSize(fontSize);
			} else {
				float fontSize = getSmallerFontSize(cellStyle.getSize());
				cellStyle.setSize(fontSize);
			}
		if (hasFontColor)
			cellStyle.setColor(fontColor);
		if (hasFontFamily)
			cellStyle.setFamily(fontFamily);
		if (hasUnderline)
			cellStyle.setUnderline(underline);
		if (hasStrike) {
			cellStyle.setStrike(strike);
			cellStyle.setStrikeFlag(strikeFlag);
		}
	}

	// largest listed size below the given one, or the size itself if there is none
	public static float getSmallerFontSize(float size) {
		short sizes[] = FontSizeTable.SIZES;
		int i;
		// Scans from the end for the first entry below size; if the table holds 10, 11 and 12, a
		// size of 11.5 gives 11 and a size of 10 leaves i at -1, so 10 is returned.
		for (i = sizes.length - 1; i >= 0 && !(size > sizes[i]); i--)
			;
		if (i == -1)
			return size;
		else
			return sizes[i];
	}

	// smallest listed size above the given one, or the size itself if there is none
	public static float getLargerFontSize(float size) {
		short sizes[] = FontSizeTable.SIZES;
		int i;
		// Scans from the start for the first entry above size; with 10, 11 and 12, a size of 10.5
		// gives 11 and 12 runs off the end, so 12 is returned.
		for (i = 0; i < sizes.length && !(size < sizes[i]); i++)
			;
		if (i == sizes.length)
			return size;
		else
			return sizes[i];
	}

	public final void setRowEnabled(boolean rowEnabled) {
		this.rowEnabled = rowEnabled;
	}

	public final void setColumnEnabled(boolean columnEnabled) {
		this.columnEnabled = columnEnabled;
	}

	public final void setMergeEnabled(boolean mergeEnabled) {
		this.mergeEnabled = mergeEnabled;
	}

	public final void setWrapEnabled(boolean wrapEnabled) {
		this.wrapEnabled = wrapEnabled;
	}

	/**
	 * Sets all four neighbour-clearing flags to one value.
	 */
	public final void setAllEnabled(boolean enabled) {
		setRowEnabled(enabled);
		setColumnEnabled(enabled);
		setMergeEnabled(enabled);
		setWrapEnabled(enabled);
	}

	public final void clearMergeFlag() {
		// Stops the wrap-text change but leaves hasBaseStyle on, so the other base settings still
		// apply.
		hasMergeFlag = false;
	}

	/**
	 * These accessors expose the left-edge pair from setEdgeStyles; getLeftStyle returns the value
	 * applyEdgeStyles uses as the left border color and getRightStyle the left border style.
	 */
	public final boolean isOuterBorderSet() {
		return hasOuterBorder;
	}

	public final byte getRightStyle() {
		return rightStyle;
	}

	public final byte getLeftStyle() {
		return leftStyle;
	}

	/**
	 * The top-edge pair: getInnerHStyle is the top border color and getInnerVStyle the top border
	 * style.
	 */
	public final boolean isInnerHSet() {
		return hasInnerH;
	}

	public final byte getInnerVStyle() {
		return innerVStyle;
	}

	public final byte getInnerHStyle() {
		return innerHStyle;
	}

	/**
	 * The right-edge pair: getMarginA is the right border color and getMarginB the right border
	 * style.
	 */
	public final boolean isMarginSet() {
		return hasMargin;
	}

	public final byte getMarginB() {
		return marginB;
	}

	public final byte getMarginA() {
		return marginA;
	}

	/**
	 * The bottom-edge pair: getDiagA is the bottom border color and getDiagB the bottom border
	 * style.
	 */
	public final boolean isDiagonalSet() {
		return hasDiagonal;
	}

	public final byte getDiagB() {
		return diagB;
	}

	public final byte getDiagA() {
		return diagA;
	}

	// adds one decimal place to each section of a number format
	private String addDecimal(String s) {
		// The first pass records at most one insertion point per section, since ';' clears
		// previousSign; bracketed or quoted text is skipped to its closing character or to the
		// end, and '_' or '*' skip the next character. Any exception returns the input unchanged.
		try {
			ArrayList indexList = new ArrayList(4);
			char sa[] = s.toCharArray();
			boolean previousSign = false;
			for (int i = 0; i < sa.length; i++) {
				char c = sa[i];
				switch (c) {
				default:
					// When General is found, its start is recorded and the index jumps past the
					// word.
					if (StringSearch.matchesAt(sa, i, "General")) {
						if (!previousSign) {
							indexList.add(new Integer(i));
							previousSign = true;
						}
						i += 6;
					}
					break;

				case 35: // '#'
				case 48: // '0'
				case 63: // '?'
					int idx = i + 1;
					// A placeholder at the end or before '_', '%' or ';' is recorded so ".0" goes
					// after it; one before '.' records the dot so a 0 goes after the dot; any
					// other follower is passed over.
					if (idx != sa.length && sa[idx] != '_' && sa[idx] != '%' && sa[idx] != ';') {
						if (sa[idx] != '.')
							break;
						if (!previousSign) {
							previousSign = true;
							indexList.add(new Integer(idx));
						}
						i++;
						break;
					}
					if (!previousSign) {
						indexList.add(new Integer(i));
						previousSign = true;
					}
					i++;
					break;

				case 91: // '['
				case 34: // '"'
					int endIndex = StringSearch.indexOfClosing(sa, i + 1, c != '[' ? '"' : ']');
					i = endIndex != -1 ? endIndex : sa.length - 1;
					break;

				case 47: // '/'
					// A '/' removes the point recorded in its section, so fractions get no extra
					// decimal.
					if (previousSign)
						indexList.remove(indexList.size() - 1);
					break;

				case 95: // '_'
				case 42: // '*'
					i++;
					break;

				case 59: // ';'
					previousSign = false;
					break;
				}
			}

			// Rebuilds the text by copying between recorded points. "0" becomes "0.0", "0.0"
			// becomes "0.00", "#,##0" becomes "#,##0.0", and General becomes "0.0_ ".
			int length = indexList.size();
			int arrayCopyStartPos = 0;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < length; i++) {
				int index = ((Integer) indexList.get(i)).intValue();
				if (sa[index] == '.') {
					sb.append(sa, arrayCopyStartPos, index - arrayCopyStartPos + 1);
					sb.append("0");
					arrayCopyStartPos = index + 1;
				} else if (sa[index] == 'G') {
					sb.append("0.0_ ");
					arrayCopyStartPos = index + 7;
				} else {
					sb.append(sa, arrayCopyStartPos, index - arrayCopyStartPos + 1);
					sb.append(".0");
					arrayCopyStartPos = index + 1;
				}
			}

			if (arrayCopyStartPos < sa.length)
				sb.append(sa, arrayCopyStartPos, sa.length - arrayCopyStartPos);
			return sb.toString();
		} catch (Exception ex) {
			return s;
		}
	}

	// removes one decimal place from each section of a number format
	private String removeDecimal(String s) {
		// The first pass records, per section, the placeholder just after the first '.' that is
		// followed by 0, # or ?; quoted or bracketed text is skipped and any exception returns the
		// input unchanged.
		try {
			ArrayList indexList = new ArrayList(4);
			char sa[] = s.toCharArray();
			boolean previousSign = false;
			for (int i = 0; i < sa.length; i++) {
				char c = sa[i];
				switch (c) {
				default:
					break;

				case 35: // '#'
				case 48: // '0'
				case 63: // '?'
					break;

				case 91: // '['
				case 34: // '"'
					int endIndex = StringSearch.indexOfClosing(sa, i + 1, c != '[' ? '"' : ']');
					i = endIndex != -1 ? endIndex : sa.length - 1;
					break;

				case 47: // '/'
					if (previousSign)
						indexList.remove(indexList.size() - 1);
					break;

				case 95: // '_'
				case 42: // '*'
					i++;
					break;

				case 59: // ';'
					previousSign = false;
					break;

				case 46: // '.'
					int idx = i + 1;
					if (idx < sa.length && (sa[idx] == '0' || sa[idx] == '#' || sa[idx] == '?') && !previousSign) {
						indexList.add(new Integer(idx));
						previousSign = true;
					}
					break;
				}
			}

			int length = indexList.size();
			int arrayCopyStartPos = 0;
			StringBuffer sb = new StringBuffer();
			// If another placeholder follows the recorded one, only that placeholder is dropped;
			// otherwise the dot goes too. "0.00" becomes "0.0", and "0.00;0.0" becomes "0.0;0".
			for (int i = 0; i < length; i++) {
				int index = ((Integer) indexList.get(i)).intValue();
				int next = index + 1;
				if (next < sa.length && (sa[next] == '0' || sa[next] == '#' || sa[next] == '?'))
					sb.append(sa, arrayCopyStartPos, index - arrayCopyStartPos);
				else
					sb.append(sa, arrayCopyStartPos, (index - arrayCopyStartPos) - 1);
				arrayCopyStartPos = next;
			}

			if (arrayCopyStartPos < sa.length)
				sb.append(sa, arrayCopyStartPos, sa.length - arrayCopyStartPos);
			return sb.toString();
		} catch (Exception ex) {
			return s;
		}
	}

	@Override
	public Object clone() {
		// The constructor reads the sheet's filter and tables again, and the copies that follow
		// overwrite those values with this instance's.
		CellStyleApplier clone = new CellStyleApplier(sheet);
		clone.skipHidden = skipHidden;
		clone.bold = bold;
		clone.diagA = diagA;
		clone.diagB = diagB;
		clone.wrapEnabled = wrapEnabled;
		clone.enabled = enabled;
		clone.rowEnabled = rowEnabled;
		clone.mergeEnabled = mergeEnabled;
		clone.columnEnabled = columnEnabled;
		clone.styleTable = styleTable;
		clone.rowTable = rowTable;
		clone.fontFamily = fontFamily;
		clone.wrapA = wrapA;
		clone.shrink = shrink;
		clone.wrapB = wrapB;
		clone.fontSizeMode = fontSizeMode;
		clone.rotationDelta = rotationDelta;
		clone.borderStyle = borderStyle;
		clone.styleIndex = styleIndex;
		clone.formatTable = formatTable;
		clone.baseIndex = baseIndex;
		clone.hidden = hidden;
		clone.topBorder = topBorder;
		clone.bottomBorder = bottomBorder;
		clone.rotationValue = rotationValue;
		clone.italic = italic;
		clone.leftStyle = leftStyle;
		clone.rightStyle = rightStyle;
		clone.locked = locked;
		clone.hasBaseStyle = hasBaseStyle;
		clone.hasBold = hasBold;
		clone.hasEdgeStyles = hasEdgeStyles;
		clone.hasDiagonal = hasDiagonal;
		clone.hasFontFamily = hasFontFamily;
		clone.hasWrap = hasWrap;
		clone.hasShrink = hasShrink;
		clone.hasBorderStyle = hasBorderStyle;
		clone.hasFontChange = hasFontChange;
		clone.hasStyleIndex = hasStyleIndex;
		clone.hasBaseIndex = hasBaseIndex;
		clone.hasHidden = hasHidden;
		clone.hasTopBorder = hasTopBorder;
		clone.hasRotation = hasRotation;
		clone.hasItalic = hasItalic;
		clone.hasOuterBorder = hasOuterBorder;
		clone.hasLocked = hasLocked;
		clone.hasMergeFlag = hasMergeFlag;
		clone.hasFontName = hasFontName;
		clone.hasBorderFlags = hasBorderFlags;
		clone.hasBorderColor = hasBorderColor;
		clone.hasBorderOverride = hasBorderOverride;
		clone.hasLockFlags = hasLockFlags;
		clone.hasMargin = hasMargin;
		clone.hasStrike = hasStrike;
		clone.hasVerticalAlign = hasVerticalAlign;
		clone.hasFontSize = hasFontSize;
		clone.hasUnderline = hasUnderline;
		clone.hasInnerH = hasInnerH;
		clone.hasFontColor = hasFontColor;
		clone.hasIndent = hasIndent;
		clone.hasInnerV = hasInnerV;
		clone.hasHorizontalAlign = hasHorizontalAlign;
		clone.mergeFlag = mergeFlag;
		clone.fontName = fontName;
		clone.borderColor = borderColor;
		clone.borderOverride = borderOverride;
		clone.marginA = marginA;
		clone.marginB = marginB;
		clone.sheet = sheet;
		clone.verticalAlign = verticalAlign;
		clone.fontSize = fontSize;
		clone.underline = underline;
		clone.strikeFlag = strikeFlag;
		clone.strike = strike;
		clone.innerHStyle = innerHStyle;
		clone.innerVStyle = innerVStyle;
		clone.fontColor = fontColor;
		clone.indentValue = indentValue;
		clone.topStyle = topStyle;
		clone.bottomStyle = bottomStyle;
		clone.horizontalAlign = horizontalAlign;
		clone.hasFontIndex = hasFontIndex;
		clone.fontIndex = fontIndex;
		return clone;
	}
}
