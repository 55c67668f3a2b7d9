/*
 * Checks the cell, selection, search, navigation and column-width behaviour of CVSheet and
 * Workbook through their public calls. Each test builds a fresh workbook with book, writes cells
 * through the CVSheet setters (mostly with style index 0), then compares what getters, iterators,
 * search, navigators and selection filters report with fixed values. The helpers visited, rowText,
 * columns and found turn iterator or search results into short strings, so each expectation fits
 * in one assertion. The navigation and merge tests first mark cells unlocked with unlock and only
 * then build a SheetNavigator, and the tests share no state.
 */
package com.tf.cvcalc.doc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;


class SheetModelRulesTest {

	/**
	 * Creates a workbook with the given number of sheets; sheet 0 is the one most tests use.
	 */
	private static Workbook book(int sheets) {
		Workbook wb = new Workbook();
		wb.createSheets(sheets);
		return wb;
	}

	@Test
	void rangeIteratorsVisitEachCellOfTheRangeOnceAndNothingOutsideIt() {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		// blocks of 128 rows: none in block 0, 128..150 in block 1, 299 in block 2, none in 3, 600 in block 4
		int[] rows = { 128, 133, 150, 299, 600 };
		for (int r : rows) {
			sh.setNumberAt(r, 1, r, (short) 0);
		}
		// Worked case: rows 140 to 298 take in only 150 of the stored rows, because 128 and 133
		// lie below the range and 299 lies above it, so each of the three walks reports "150".
		assertEquals("150 | 150 | 150", visited(sh, 140, 298));
		assertEquals(" |  | ", visited(sh, 199, 298));
		assertEquals(" |  | ", visited(sh, 151, 255));
		// The range starts at 151 and ends at 300, so it just reaches row 299 in block 2.
		assertEquals("299 | 299 | 299", visited(sh, 151, 300));
		assertEquals("600 | 600 | 600", visited(sh, 520, 700));
		// A range from 100 to 200 starts inside block 0, which has no rows, and must still find
		// all three rows of block 1 in ascending order.
		assertEquals("128 133 150 | 128 133 150 | 128 133 150", visited(sh, 100, 200));
		assertEquals("128 133 150 299 | 128 133 150 299 | 128 133 150 299", visited(sh, 100, 400));
	}

	// the rows found by the cell iterator, the row cursor and the reverse cursor (put back in order), at most 9 each
	private static String visited(CVSheet sh, int first, int last) {
		// The iterator scans columns 0 to 5 with kind 8, the cursor spans whole rows, and the
		// reverse cursor covers columns 0 to 255; every value sits in column 1, so all three
		// should report the same rows.
		CellIterator2 it = sh.newRange((byte) 8, first, 0, last, 5);
		CellCursor cur = sh.newSpan(first, last);
		ReverseCellCursor rev = sh.newRef(first, (short) 0, last, (short) 255);
		String a = "", b = "", c = "";
		for (int n = 0; n < 9 && it.advance(); n++) {
			a += (n == 0 ? "" : " ") + it.getIndex();
		}
		for (int n = 0; n < 9 && cur.moveToNext(); n++) {
			b += (n == 0 ? "" : " ") + cur.getIndex();
		}
		// Each row found walking backwards is put in front of the text built so far, so c reads in
		// ascending order like a and b.
		for (int n = 0; n < 9 && rev.moveToPrevious(); n++) {
			c = rev.getIndex() + (n == 0 ? "" : " ") + c;
		}
		return a + " | " + b + " | " + c;
	}

	@Test
	void numbersReadBackExactlyAsStored() {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		// Each value is written to row 0, column i, and is compared with the double it was given.
		double[] values = { 765432.19, 9876543.2, 999999.99 };
		for (int i = 0; i < values.length; i++) {
			sh.setNumberAt(0, i, values[i], (short) 0);
			assertEquals(values[i], sh.getNumberAt(0, i));
		}
	}

	@Test
	void sheetGroupsAndSelectionsFollowActivationAndInsertion() {
		Workbook wb = book(3);
		wb.getSheet(0).setSelected(true);
		wb.getSheet(1).setSelected(true);
		// activating a sheet of the selected group keeps the group
		wb.activateSheet(wb.getSheet(0), 1);
		assertEquals(2, wb.countSelectedSheets());
		assertTrue(wb.hasOtherSelectedSheets());
		// activating a sheet outside the group selects it alone
		wb.activateSheet(wb.getSheet(1), 2);
		assertEquals(1, wb.countSelectedSheets());
		assertTrue(wb.getSheet(2).isSelected());

		// a sheet inserted in front leaves a sheet's selection pointing at that sheet
		CVSheet second = wb.getSheet(1);
		second.setCellSelection(new ParsedFormula(1, 1));
		wb.insertSheet(0, "Front");
		assertEquals(2, second.getSheetIndex());
		assertEquals(2, second.getCellSelection().findIndexIn(wb));

		// a cleared selection takes a new one, which points at its sheet
		second.setCellSelection(null);
		second.setCellSelection(new ParsedFormula(3, 3));
		assertEquals(2, second.getCellSelection().findIndexIn(wb));
	}

	@Test
	void cellsKeepTheirValuesWhenStoredOutOfOrderOverwrittenOrCleared() {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		// Columns are written in the order 5, 2, 9, 0; rowText must still list them by column,
		// with "-" for the columns left empty.
		sh.setNumberAt(4, 5, 5, (short) 0);
		sh.setNumberAt(4, 2, 2, (short) 0);
		sh.setNumberAt(4, 9, 9, (short) 0);
		sh.setNumberAt(4, 0, 0.5, (short) 0);
		assertEquals("0.5 - 2.0 - - 5.0 - - - 9.0", rowText(sh, 4, 9));

		// a number replaces a number of another kind, a text a number, a boolean a text
		sh.setNumberAt(4, 5, 1.0 / 3, (short) 0);
		assertEquals(1.0 / 3, sh.getNumberAt(4, 5));
		sh.setNumberAt(4, 5, 6, (short) 0);
		assertEquals(6.0, sh.getNumberAt(4, 5));
		// addEntry returns the index of the string, and setIntAt stores that index, which makes
		// the cell a text cell rather than a number.
		sh.setIntAt(4, 2, wb.addEntry("two"), (short) 0);
		assertEquals("two", sh.getCellText(4, 2));
		assertFalse(sh.isNumericAt(4, 2));
		sh.setBooleanAt(4, 2, false, (short) 0);
		assertTrue(sh.isBooleanAt(4, 2));
		assertFalse(sh.isTrueAt(4, 2));
		// Setting null cell data removes the cell: its type reads -1 and its number reads 0.0.
		sh.setCellDataAt(4, 9, null);
		assertEquals(-1, sh.getCellType(4, 9));
		assertEquals(0.0, sh.getNumberAt(4, 9));

		// rows in blocks 0 and 2 with an unused block between them
		sh.setNumberAt(300, 1, 300, (short) 0);
		assertEquals(300, sh.getLastRow());
		assertEquals(300.0, sh.getNumberAt(300, 1));
		// Kind 8 over rows 0 to 400 and columns 0 to 20. In row 4, column 2 now holds a boolean
		// and column 9 was cleared, so only columns 0 and 5 remain, followed by row 300, column 1.
		CellIterator2 it = sh.newRange((byte) 8, 0, 0, 400, 20);
		StringBuilder rows = new StringBuilder();
		while (it.advance()) {
			rows.append(it.getIndex()).append(':').append(it.getCurrentSlot()).append(' ');
		}
		assertEquals("4:0 4:5 300:1 ", rows.toString());
	}

	@Test
	void stylingRowsAboveTheFirstUsedBlockKeepsTheRowsBelow() {
		CVSheet sh = book(1).getSheet(0);
		// The value in row 300 lies in a later block than the styled rows 0 to 5 of column 0, and
		// it must survive the style change.
		sh.setNumberAt(300, 0, 3, (short) 0);
		com.tf.cvcalc.doc.util.CellStyleApplier unlocked = new com.tf.cvcalc.doc.util.CellStyleApplier(sh);
		unlocked.setLockFlags(true, false, false, false);
		unlocked.applyToRange(new CellRange(0, 0, 5, 0));
		assertFalse(sh.getFormatAt(5, 0).isLocked());
		assertEquals(3.0, sh.getNumberAt(300, 0));
	}

	/**
	 * Lists columns 0 to lastCol of one row, joined by spaces: "-" where getCellType gives -1,
	 * otherwise getNumberAt as a double.
	 */
	private static String rowText(CVSheet sh, int row, int lastCol) {
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c <= lastCol; c++) {
			sb.append(c == 0 ? "" : " ").append(sh.getCellType(row, c) == -1 ? "-" : String.valueOf(sh.getNumberAt(row, c)));
		}
		return sb.toString();
	}

	@Test
	void iteratorKindsPickNumbersTextBooleansErrorsAndFormulas() throws Exception {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(0, 0, 1, (short) 0);
		sh.setIntAt(0, 1, wb.addEntry("t"), (short) 0);
		sh.setBooleanAt(0, 2, true, (short) 0);
		// The byte cell sits in column 3, the formula with a numeric result in column 4, the
		// formula with a text result in column 5, and the style-only cell in column 7. Column 6 is
		// left empty.
		sh.setByteAt(0, 3, (byte) 0x2a, (short) 0);
		byte[] f = wb.getFormulaEngine().getCompiler().compile("=1+2", 0, false);
		// The cached result 3.0 is passed as its raw long bits together with the compiled bytes,
		// and the last two assertions read both back.
		sh.setBinaryAt(0, 4, f, Double.doubleToLongBits(3.0), (byte) 0, (short) 0);
		sh.setStringAt(0, 5, f, "ab", (byte) 0, (short) 0);
		sh.setStyleAt(0, 7, (short) 1);
		assertEquals("0 4", columns(sh, 8));
		assertEquals("1 5", columns(sh, 0x10));
		assertEquals("2", columns(sh, 0x20));
		assertEquals("3", columns(sh, 4));
		assertEquals("4 5", columns(sh, 0x40));
		assertEquals("6", columns(sh, 1));
		assertEquals("7", columns(sh, 2));
		assertEquals("0 1 2 3 4 5 7", columns(sh, 0x4e));
		assertEquals("0 1 2 3 4 5", columns(sh, 0x4c));
		assertTrue(sh.isFormulaAt(0, 5));
		assertTrue(sh.isStringAt(0, 5));
		assertEquals("ab", sh.getCellText(0, 5));
		assertEquals(3.0, sh.getNumberAt(0, 4));
		assertArrayEquals(f, sh.getRawBytesAt(0, 4));
	}

	/**
	 * Lists the column slots that an iterator of the given kinds visits in row 0, columns 0 to 10.
	 */
	private static String columns(CVSheet sh, int kinds) {
		CellIterator2 it = sh.newRange((byte) kinds, 0, 0, 0, 10);
		StringBuilder sb = new StringBuilder();
		while (it.advance()) {
			sb.append(sb.length() == 0 ? "" : " ").append(it.getCurrentSlot());
		}
		return sb.toString();
	}

	@Test
	void findStaysInsideASelectedRangeAndMatchesBlanksForAnEmptySearch() {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		// A1 holds "apple" but lies outside the selected range, and only C3 inside it should be
		// found.
		sh.setIntAt(0, 0, wb.addEntry("apple"), (short) 0);
		sh.setIntAt(2, 2, wb.addEntry("apple"), (short) 0);
		sh.setNumberAt(1, 1, 5, (short) 0);
		sh.setCellSelection(new ParsedFormula(0, 1, 2, 2));
		assertTrue(sh.findNext(true, (byte) 0, false, false, "apple", 0, 0));
		assertEquals(2, sh.getCellSelection().getActiveRow());
		assertEquals(2, sh.getCellSelection().getActiveCol());
		assertEquals(1, sh.getCellSelection().getSize());

		sh.setCellSelection(new ParsedFormula(0, 0, 1, 1));
		sh.getCellSelection().setActiveCell(0, 0);
		// With these arguments, the number 5 in B2 is not found by the text "5.0".
		assertFalse(sh.findNext(true, (byte) 0, false, false, "5.0", 0, 0));
		// An empty search text stops at B1, the first blank cell after the active cell A1.
		assertTrue(sh.findNext(true, (byte) 0, false, false, "", 0, 0));
		assertEquals(0, sh.getCellSelection().getActiveRow());
		assertEquals(1, sh.getCellSelection().getActiveCol());
	}

	@Test
	void goToSpecialClipsToTheUsedAreaAndKeepsEveryRangeOfTheSelection() throws Exception {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(0, 0, 1, (short) 0);
		sh.setNumberAt(0, 3, 4, (short) 0);
		sh.setNumberAt(3, 0, 1, (short) 0);
		sh.setNumberAt(3, 3, 4, (short) 0);
		sh.setIntAt(1, 1, wb.addEntry("a"), (short) 0);
		// The selection holds two ranges, A1:B2 and C3:J10. The numbers at A4 and D1 lie outside
		// both ranges, and B2 holds text, so only A1 and D4 remain, one per range.
		ParsedFormula sel = new ParsedFormula(0, 0, 1, 1);
		sel.addRange(new CellRange(2, 2, 9, 9));
		sh.setCellSelection(sel);
		FilterCriteria numbers = new FilterCriteria();
		numbers.numbers = true;
		wb.applySelectionFilter(numbers);
		ParsedFormula got = sh.getCellSelection();
		assertEquals(2, got.getSize());
		assertEquals(new CellRange(0, 0, 0, 0), got.getRange(0));
		assertEquals(new CellRange(3, 3, 3, 3), got.getRange(1));
	}

	@Test
	void copiedFormatsAndStringsAreSharedNotDuplicated() {
		Workbook src = book(1);
		CVSheet from = src.getSheet(0);
		com.tf.cvcalc.base.format.Cell xf = new com.tf.cvcalc.base.format.Cell();
		xf.setFormatIndex(src.getFormatRegistry().intern("0.000"));
		short srcXf = (short) src.getNumberFormats().indexOf(xf);
		from.setStyleAt(0, 0, srcXf);
		from.setIntAt(0, 1, src.addEntry("same"), (short) 0);
		Workbook dst = book(1);
		CVSheet to = dst.getSheet(0);
		int formats = -1;
		// The same row 0 is copied twice, into rows 0 and 1 of the target. formats records the
		// format count after the first copy so that the test can check that the second copy adds
		// no format.
		for (int i = 0; i < 2; i++) {
			CellRow row = (CellRow) from.getRow(0).clone();
			// The cloned row is adapted from the source sheet to the target before setCell stores
			// it.
			row.applySheetChange(from, to);
			to.setCell(i, row);
			if (i == 0) formats = dst.getNumberFormats().size();
		}
		assertEquals(formats, dst.getNumberFormats().size());
		assertEquals(to.getCellData(0, 0).getXfIndex(), to.getCellData(1, 0).getXfIndex());
		// Column 0 carries only a style, so the copied cell is blank but keeps the "0.000" format.
		assertTrue(to.isBlankAt(1, 0));
		assertEquals("0.000", dst.getFormatRegistry().getFormat(dst.getNumberFormats().get(to.getCellData(1, 0).getXfIndex()).getFormatIndex()).getPattern());
		assertEquals(to.getCellData(0, 1).getIntValue(), to.getCellData(1, 1).getIntValue());
		assertEquals(1, dst.getDataStore().size());
	}

	@Test
	void richTextRunsKeepTheTextOfAQuotePrefixedCell() {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		com.tf.cvcalc.base.format.Cell quoted = new com.tf.cvcalc.base.format.Cell();
		quoted.setQuotePrefix(true);
		// indexOf gives the index of a format with only the quote prefix set, and that index
		// becomes the cell's style.
		short xf = (short) wb.getNumberFormats().indexOf(quoted);
		sh.setIntAt(0, 0, wb.addEntry("007"), xf);
		assertEquals("'007", sh.getDisplayText(0, 0));
		// One rich text run starting at character 0 must not change the stored text or the cell's
		// style.
		sh.setRichTextAt(0, 0, new com.tf.cvcalc.base.text.TextRun[] {new com.tf.cvcalc.base.text.TextRun(0, 1, (short) 0)});
		assertEquals("007", sh.getTextAt(0, 0, true));
		assertEquals(xf, sh.getCellData(0, 0).getXfIndex());
	}

	@Test
	void findMatchesBooleansErrorsAndFormulaTextByTheTextTheyShow() throws Exception {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		sh.setBooleanAt(1, 1, true, (short) 0);
		sh.setByteAt(2, 1, (byte) 7, (short) 0);
		byte[] f = wb.getFormulaEngine().getCompiler().compile("=\"Acme\"&\" total\"", 0, false);
		sh.setStringAt(3, 1, f, "Acme total", (byte) 0, (short) 0);
		assertEquals("1,1", found(sh, false, "TRUE"));
		// With the whole-cell flag set, "0" matches no cell.
		assertEquals("none", found(sh, true, "0"));
		assertEquals("2,1", found(sh, false, "#DIV/0!"));
		// Lower-case "acme", without the whole-cell flag, finds the formula cell that shows "Acme
		// total".
		assertEquals("3,1", found(sh, false, "acme"));
	}

	private static String found(CVSheet sh, boolean whole, String text) {
		// The active cell returns to A1 before each search, so results do not depend on earlier
		// calls.
		sh.getCellSelection().setCell2(0, 0);
		boolean found = sh.findNext(true, (byte) 0, false, whole, text, sh.getLastRow(), sh.getLastColumn());
		return found ? sh.getCellSelection().getActiveRow() + "," + sh.getCellSelection().getActiveCol() : "none";
	}

	@Test
	void theCellsOfAMergeCarryTheMergedFlagSoTheSheetSeesOneCell() {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(5, 5, 1, (short) 0);
		// Merges B2:D2 and B5:C5, and unlocks E5 without merging it. The number at F6 extends the
		// used area past them.
		unlock(sh, new CellRange(1, 1, 1, 3), true);
		unlock(sh, new CellRange(4, 1, 4, 2), true);
		unlock(sh, new CellRange(4, 4, 4, 4), false);
		assertEquals(new CellRange(1, 1, 1, 3), sh.getCellRangeAt(1, 2));
		// Tab from A5 stops at B5, the merge's first cell, and from there passes C5
		SheetNavigator nav = new SheetNavigator(sh);
		// From B5, Tab passes C5, which is part of the merge, and D5, which is still locked, and
		// it reaches E5 in column 4.
		assertEquals(1, nav.getNextCellInDirection(true, true, 4, 0).getFirstColumn());
		assertEquals(4, nav.getNextCellInDirection(true, true, 4, 1).getFirstColumn());
		com.tf.cvcalc.doc.util.CellFormatCollector formats = new com.tf.cvcalc.doc.util.CellFormatCollector(wb);
		formats.applyRange(new CellRange(1, 1, 1, 3));
		assertEquals(1, formats.getCommonRight());
	}

	/**
	 * Gives each cell of the range a clone of its format with the lock cleared and the merged flag
	 * set as asked, and stores the index that indexOf returns as the cell's style. A merged range
	 * is then also registered in the sheet's merged cells.
	 */
	private static void unlock(CVSheet sh, CellRange range, boolean merged) {
		for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
			for (int c = range.getFirstColumn(); c <= range.getLastColumn(); c++) {
				com.tf.cvcalc.base.format.Cell xf = (com.tf.cvcalc.base.format.Cell) sh.getFormatAt(r, c).clone();
				xf.setLocked(false);
				xf.setMerged(merged);
				sh.setStyleAt(r, c, (short) sh.getWorkbook().getNumberFormats().indexOf(xf));
			}
		}
		if (merged) {
			sh.getMergedCells().addMerged(range);
		}
	}

	@Test
	void aNewDefaultColumnWidthLeavesCustomWidths() {
		ColumnSizeModel columns = book(1).getSheet(0).getColumnSizes();
		// Column 2 gets an entry without a width of its own, so it follows the new default of 300.
		// Column 5 keeps its 700, and column 6 has no entry at all.
		columns.getOrCreateEntry(2);
		columns.getOrCreateEntry(5).setAttrA((short) 700);
		columns.setSize((short) 300);
		assertEquals(300, columns.getSize(2));
		assertEquals(700, columns.getSize(5));
		assertEquals(300, columns.getSize(6));
	}

	@Test
	void aWidthSetOnOneColumnOfASharedEntryChangesOnlyThatColumn() {
		ColumnSizeModel columns = book(1).getSheet(0).getColumnSizes();
		short def = columns.getTotalSize();
		// One entry covers columns 0 to 5 at the default width, and setting column 3 must split it
		// rather than widen its neighbours.
		columns.insertEntry(new OutlineRange(0, 5, def, (short) 0));
		columns.getOrCreateEntry(3).setAttrA((short) (2 * def));
		assertEquals(2 * def, columns.getSize(3));
		assertEquals(def, columns.getSize(2));
		assertEquals(def, columns.getSize(4));
	}

	@Test
	void aHiddenRowIsHiddenToItsReaders() {
		CVSheet sh = book(1).getSheet(0);
		sh.setRowsFlag(2, 2, true);
		assertTrue(sh.isHiddenAt(2));
		// Row 2 is hidden, so the previous row before 3 is 1.
		assertEquals(1, sh.findPrevCell(3));
		assertEquals(1, sh.findPrevCellNotEmpty(3));
	}

	@Test
	void theInactiveZoomIsTheOneOfTheOtherView() {
		CVSheet sh = book(1).getSheet(0);
		sh.setPageBreak(true);
		// The page-break view is current here, so the active zoom of 0.75 shows as 75.
		sh.setZoomActive(0.75f);
		sh.setZoomInactive(1.5f);
		assertEquals(75, sh.getZoomPercent());
		sh.setPageBreak(false);
		// After switching views, the shown zoom is the one that was inactive (1.5, shown as 150),
		// and setting the inactive zoom now changes the other view instead.
		assertEquals(150, sh.getZoomPercent());
		sh.setZoomInactive(0.5f);
		assertEquals(150, sh.getZoomPercent());
	}

	@Test
	void theLastRowWithContentIsSoughtFromTheGivenRowOn() {
		CVSheet sh = book(1).getSheet(0);
		sh.setNumberAt(2, 1, 1, (short) 0);
		sh.setNumberAt(5, 1, 1, (short) 0);
		// Searching from row 3 on finds row 5 in column 1; from row 10 on, nothing is left, so the
		// result is -1.
		assertEquals(5, sh.findLastNonEmpty(3, 1, 1, true));
		assertEquals(-1, sh.findLastNonEmpty(10, 1, 1, true));
		assertEquals(-1, sh.findLastIndexInFlag(200, 1, 1, true));
	}

	@Test
	void ctrlArrowStopsAtTheEdgeOfABlockAndTabFromOutsideTheUsedAreaEnds() {
		Workbook wb = book(2);
		CVSheet sh = wb.getSheet(0);
		// Column B holds rows 1 to 3 and row 9, and row 1 also holds C and D. The whole area
		// A1:F12 is unlocked so that the navigator may stop anywhere in it.
		for (int r = 1; r <= 3; r++) {
			sh.setNumberAt(r, 1, r, (short) 0);
		}
		sh.setNumberAt(1, 2, 1, (short) 0);
		sh.setNumberAt(1, 3, 1, (short) 0);
		sh.setNumberAt(9, 1, 1, (short) 0);
		unlock(sh, new CellRange(0, 0, 11, 5), false);
		SheetNavigator nav = new SheetNavigator(sh);
		// Ctrl+Down from B2 stops at B4, the end of the block. From B4 it jumps to B10, the next
		// filled cell, and Ctrl+Up from B10 returns to B4.
		assertEquals(3, nav.findEdgeIndex(true, true, 1, 1));
		assertEquals(9, nav.findEdgeIndex(true, true, 3, 1));
		assertEquals(3, nav.findEdgeIndex(true, false, 9, 1));
		assertEquals(3, nav.findEdgeIndex(false, true, 1, 1));
		assertEquals(1, nav.findEdgeIndex(false, false, 1, 3));

		// protected sheet: unlocked B1, D1, B2, B3, D3; Tab from Z200 wraps to B1
		CVSheet other = wb.getSheet(1);
		other.setNumberAt(4, 0, 1, (short) 0);
		for (int[] cell : new int[][] { { 0, 1 }, { 0, 3 }, { 1, 1 }, { 2, 1 }, { 2, 3 } }) {
			unlock(other, new CellRange(cell[0], cell[1], cell[0], cell[1]), false);
		}
		// assertTimeoutPreemptively fails the test if the Tab search from Z200 runs longer than
		// five seconds.
		CellAccessor next = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> new SheetNavigator(other).getNextCell(199, 25));
		assertEquals(0, next.getFirstRow());
		assertEquals(1, next.getFirstColumn());
	}

	@Test
	void ctrlArrowAlongAFullRowReachesTheSheetsFirstAndLastColumn() {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		// Fills every column of row 1, from 0 to getMaxCol.
		for (int c = 0; c <= wb.getMaxCol(); c++) {
			sh.setNumberAt(1, c, c, (short) 0);
		}
		unlock(sh, new CellRange(1, 0, 1, wb.getMaxCol()), false);
		SheetNavigator nav = new SheetNavigator(sh);
		assertEquals(wb.getMaxCol(), nav.findEdgeIndex(false, true, 1, 1));
		assertEquals(0, nav.findEdgeIndex(false, false, 1, 5));
	}

	@Test
	void enterAndShiftEnterPassAHiddenRowWithinTheColumn() {
		CVSheet sh = book(1).getSheet(0);
		sh.setNumberAt(5, 5, 1, (short) 0);
		unlock(sh, new CellRange(1, 1, 1, 1), false);
		unlock(sh, new CellRange(4, 1, 4, 1), false);
		// Row 2 is hidden and row 3 is locked, so Enter from B2 goes to B5 and Shift+Enter from B5
		// returns to B2.
		sh.setRowsFlag(2, 2, true);
		SheetNavigator nav = new SheetNavigator(sh);
		CellAccessor down = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> nav.getNextCellInDirection(false, true, 1, 1));
		assertEquals(4, down.getFirstRow());
		CellAccessor up = assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> nav.getNextCellInDirection(false, false, 4, 1));
		assertEquals(1, up.getFirstRow());
	}

	@Test
	void goToSpecialFromASingleCellSearchesTheUsedArea() throws Exception {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(0, 0, 1, (short) 0);
		sh.setNumberAt(4, 3, 4, (short) 0);
		sh.setIntAt(1, 1, wb.addEntry("a"), (short) 0);
		// A single selected cell makes the filter search the whole used area. The test expects two
		// ranges, D5 first and then A1, while B2 holds text and is skipped.
		sh.setCellSelection(new ParsedFormula(2, 2));
		FilterCriteria numbers = new FilterCriteria();
		numbers.numbers = true;
		wb.applySelectionFilter(numbers);
		ParsedFormula got = sh.getCellSelection();
		assertEquals(2, got.getSize());
		assertEquals(new CellRange(4, 3, 4, 3), got.getRange(0));
		assertEquals(new CellRange(0, 0, 0, 0), got.getRange(1));
	}

	@Test
	void selectingTheVisibleCellsLeavesOutHiddenRows() throws Exception {
		Workbook wb = book(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(5, 1, 1, (short) 0);
		sh.setRowsFlag(2, 2, true);
		// With row 2 hidden, the visible cells form two ranges that each span every column: rows 0
		// to 1 and rows 3 to getMaxRow.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> wb.applyRegionAtCursor());
		assertEquals(new CellRange(0, 0, 1, wb.getMaxCol()), sh.getCellSelection().getRange(0));
		assertEquals(new CellRange(3, 0, wb.getMaxRow(), wb.getMaxCol()), sh.getCellSelection().getRange(1));

		sh.setRowsFlag(2, 2, false);
		// With only row 0 hidden, the visible cells form one range from row 1 down to the last
		// row.
		sh.setRowsFlag(0, 0, true);
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> wb.applyRegionAtCursor());
		assertEquals(1, sh.getCellSelection().getSize());
		assertEquals(new CellRange(1, 0, wb.getMaxRow(), wb.getMaxCol()), sh.getCellSelection().getRange(0));
	}

	@Test
	void aCellAddedToTheSelectionBecomesTheActiveCellAndShiftExtendsItsRange() {
		ParsedFormula sel = book(1).getSheet(0).getCellSelection();
		sel.setCell2(0, 0);
		// appendCell adds F6 as a second range and makes it the active cell.
		sel.appendCell(5, 5);
		assertEquals(5, sel.getActiveRow());
		assertEquals(5, sel.getActiveCol());
		// extendTo grows only the last range, from F6 to H7, and leaves A1 as it was.
		sel.extendTo(6, 7);
		assertEquals(new CellRange(0, 0, 0, 0), sel.getRange(0));
		assertEquals(new CellRange(5, 5, 6, 7), sel.getRange(1));
	}
}
