package com.tf.cvcalc.doc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RangesJobsTest {

	private static Workbook book(int sheets) {
		Workbook wb = new Workbook();
		wb.createSheets(sheets);
		for (int i = 0; i < sheets; i++) {
			wb.getSheet(i).setName("Sheet" + (i + 1));
		}
		return wb;
	}

	private static String a1(Sheet sheet, String text) {
		CellRange range = new CellRange();
		RangeParser.parseSpanText(sheet, range, 0, 0, text, false);
		return ReferenceFormatter.formatCell(sheet, range, false, 0, 0);
	}

	// Parse and format references.
	@Test
	void parseAndFormatReferences() {
		Workbook wb = book(2);
		CellRange range = new CellRange();
		RangeParser.parseSpanText(wb, range, 0, 0, "B3:D5", false);
		assertEquals(2, range.getFirstRow());
		assertEquals(1, range.getFirstColumn());
		assertEquals(4, range.getLastRow());
		assertEquals(3, range.getLastColumn());
		assertEquals("B3:D5", ReferenceFormatter.formatCell(wb, range, false, 0, 0));
		assertEquals("$A$1:B2", a1(wb, "$A$1:B2"));
		assertEquals("AA10", a1(wb, "aa10"));
		assertEquals("A:C", a1(wb, "A:C"));
		assertEquals("1:3", a1(wb, "1:3"));

		// R1C1: absolute R2C3 is C2; relative to C2 (row 1, column 2), R[1]C[-1] is B3
		range = new CellRange();
		RangeParser.parseSpanText(wb, range, 1, 2, "R[1]C[-1]", true);
		assertEquals("B3", ReferenceFormatter.formatCell(wb, range, false, 0, 0));
		range = new CellRange();
		RangeParser.parseSpanText(wb, range, 0, 0, "R2C3", true);
		assertEquals("$C$2", ReferenceFormatter.formatCell(wb, range, false, 0, 0));
		assertEquals("R2C3", ReferenceFormatter.formatCell(wb, range, true, 0, 0));

		// Sheet!A1 and 3-D
		AreaReference ref = new AreaReference();
		RangeParser.parseSheetText(wb, ref, 0, 0, "Sheet2!B1:C4", false);
		assertEquals(1, ref.getStart());
		assertEquals("Sheet2!B1:C4", ReferenceFormatter.formatFormulaRef(wb, ref, false, 0, 0));
	}

	private static CellRange ref(Sheet sheet, String text) {
		CellRange range = new CellRange();
		RangeParser.parseSpanText(sheet, range, 0, 0, text, false);
		return range;
	}

	// Merge and unmerge; merges follow inserted and deleted rows and columns.
	@Test
	void mergeFollowsRowsAndColumns() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		MergedCells merged = sheet.getMergedCells();
		CellRange b2 = ref(wb, "B2:C3");
		assertFalse(merged.hasMergeConflict(b2));
		merged.addMerged(b2);
		assertSame(b2, merged.findAt(2, 2));
		assertNull(merged.findAt(1, 3));

		merged.shiftRows(0, 2);     // two rows inserted above row 1
		merged.shiftColumns(1, 1);  // one column inserted at B
		assertEquals("C4:D5", ReferenceFormatter.formatCell(wb, merged.getRange(0), false, 0, 0));
		merged.deleteRows(3, 1);    // row 4 deleted
		merged.deleteColumns(0, 1); // column A deleted
		assertEquals("B4:C4", ReferenceFormatter.formatCell(wb, merged.getRange(0), false, 0, 0));
		assertSame(merged.getRange(0), merged.findAt(3, 2));

		merged.remove(ref(wb, "B4:C4"));
		assertEquals(0, merged.size());
		assertNull(merged.findAt(3, 1));
	}

	private static String spans(java.util.List level) {
		StringBuilder sb = new StringBuilder();
		for (Object o : level) {
			Span span = (Span) o;
			sb.append(span.getStart()).append('-').append(span.getEnd()).append(' ');
		}
		return sb.toString().trim();
	}

	// Group rows 2:6, then 3:4 inside it (level 2), collapse 3:4, ungroup 3:4.
	@Test
	void groupCollapseAndUngroupRows() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		for (int row = 1; row <= 5; row++) {
			sheet.getOrCreateCell(row).setOutlineLevel((byte) (row == 2 || row == 3 ? 2 : 1));
		}
		// the sheet's row outline (LevelRangeSet spans count rows from 1)
		LevelRangeSet rows = sheet.ensureColumnLevels();
		assertEquals(2, rows.getLevels().getMaxLevel());
		assertEquals("2-6", spans(rows.getLevels().getLevel(1)));
		assertEquals("3-4", spans(rows.getLevels().getLevel(2)));
		assertEquals(2, sheet.getRangeResolver().getMaxLevel(true));

		// the groups next to rows 3:4
		KeyedArray near = sheet.getRangeResolver().getSeriesRange(ref(wb, "A3:A4"), true);
		assertEquals(2, near.getCount());
		assertTrue(sheet.getRangeResolver().hasCellAt(ref(wb, "A6:B7"), true));
		assertFalse(sheet.getRangeResolver().hasCellAt(ref(wb, "B7:C9"), true));

		// collapse 3:4: the rows hide, the summary row below (5) shows the collapsed mark
		sheet.setRowsFlag(2, 3, true);
		assertTrue(sheet.getRow(2).isSuppressed());
		assertTrue(sheet.getRow(3).isSuppressed());
		assertFalse(sheet.getRow(4).isSuppressed());
		assertTrue(sheet.getRow(4).isCollapsed());

		// group 8:9 on its own, then ungroup 3:4
		rows.addRange(new Span(8, 9));
		assertEquals("2-6 8-9", spans(rows.getLevels().getLevel(1)));
		assertTrue(rows.subtractRange(new Span(3, 4)));
		assertEquals(1, rows.getLevels().getMaxLevel());
		assertEquals("2-6 8-9", spans(rows.getLevels().getLevel(1)));

		// columns B:C grouped with the summary column before them: the group is collected
		CVSheet other = book(1).getSheet(0);
		byte[] levels = { 0, 1, 1, 0 };
		for (int col = 0; col < levels.length; col++) {
			other.getColumnSizes().getOrCreateEntry(col).setAttrF(levels[col]);
		}
		other.setRowFlagE(true);
		ParsedFormula groups = new ParsedFormula();
		other.getRangeResolver().collectRowRanges(groups, other, 1, 3);
		assertEquals(1, groups.getRange(0).getFirstColumn());
		assertEquals(2, groups.getRange(0).getLastColumn());
	}

	// Column widths and row heights; hide and show rows and columns.
	@Test
	void widthsHeightsAndHiding() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		ColumnSizeModel columns = sheet.getColumnSizes();
		short def = columns.getTotalSize();
		columns.getOrCreateEntry(2).setAttrA((short) (2 * def));   // column C twice as wide
		assertEquals(2 * def, columns.getSize(2));
		assertEquals(5 * def, columns.sumSize(0, 3));
		columns.getOrCreateEntry(3).setAttrE(true);                 // hide D
		assertEquals(0, columns.getSize(3));
		columns.getOrCreateEntry(3).setAttrE(false);                // show D
		assertEquals(def, columns.getSize(3));
		columns.insertRange(new com.tf.cvcalc.base.util.ChangeInfo(0, 0)); // a column inserted at A
		assertEquals(def, columns.getSize(2));
		assertEquals(2 * def, columns.getSize(3));
		columns.removeRange(new com.tf.cvcalc.base.util.ChangeInfo(0, 1)); // A:B deleted
		assertEquals(2 * def, columns.getSize(1));

		// rows: 270 twips by default (18 pixels); row 5 set to 30 points (600 twips, 40 pixels)
		assertEquals(18, sheet.getRowHeight(4));
		sheet.getOrCreateCell(4).setLevel((short) 600);
		assertEquals(40, sheet.getRowHeight(4));
		ParsedFormula rows3to5 = new ParsedFormula(ref(wb, "A3:C5"));
		sheet.applySelection(rows3to5, true, false);                // hide rows 3:5
		assertEquals(0, sheet.getRowHeight(2));
		assertEquals(0, sheet.getRowHeight(4));
		assertEquals(18, sheet.getRowHeight(5));
		sheet.applySelection(rows3to5, false, false);               // show them again
		assertEquals(18, sheet.getRowHeight(2));
		assertEquals(40, sheet.getRowHeight(4));
	}

	private static CVSheet fruitSheet(Workbook wb) {
		CVSheet sheet = wb.getSheet(0);
		String[] names = { "Name", "pear", "apple", "Fig", "apple", "kiwi" };
		double[] qty = { 0, 5, 12, 7, 3, 20 };
		sheet.setIntAt(0, 1, wb.addEntry("Qty"), (short) 0);
		for (int row = 0; row < names.length; row++) {
			sheet.setIntAt(row, 0, wb.addEntry(names[row]), (short) 0);
			if (row > 0) {
				sheet.setNumberAt(row, 1, qty[row], (short) 0);
			}
		}
		return sheet;
	}

	private static String hiddenRows(CVSheet sheet, int first, int last) {
		StringBuilder sb = new StringBuilder();
		for (int row = first; row <= last; row++) {
			sb.append(sheet.getRowHeight(row) == 0 ? 'h' : 'v');
		}
		return sb.toString();
	}

	// AutoFilter A1:B6 (a header and five rows): a criterion hides exactly the rows that fail it.
	@Test
	void autoFilterHidesTheRowsThatFail() {
		Workbook wb = book(1);
		CVSheet sheet = fruitSheet(wb);
		AutoFilter filter = new AutoFilter(sheet, ref(wb, "A1:B6"));
		sheet.setAutoFilter(filter);
		AutoFilterColumn qty = filter.getColumn(1);

		// Qty > 6: pear (5) and apple (3) hide
		assertTrue(qty.applyCriterion(AutoFilterColumn.createCriterionValue("6", (byte) 4), (byte) 4));
		assertEquals("vhvvhv", hiddenRows(sheet, 0, 5));
		assertTrue(filter.isFiltered());

		// Qty >= 5 and Qty <= 12 ... and on Name, "apple" (both filters apply)
		qty.applyTwoCriteria(AutoFilterColumn.createCriterionValue("5", (byte) 6), (byte) 6, true,
				AutoFilterColumn.createCriterionValue("12", (byte) 3), (byte) 3);
		assertEquals("vvvvhh", hiddenRows(sheet, 0, 5));
		filter.getColumn(0).applyCriterion(AutoFilterColumn.createCriterionValue("apple", (byte) 2), (byte) 2);
		assertEquals("vhvhhh", hiddenRows(sheet, 0, 5));

		// the names offered by the Qty-filtered list: unique, in sort order (case aside)
		Object[] names = filter.getColumn(0).getUniqueValues().getValues();
		assertEquals("[apple, Fig, pear]", java.util.Arrays.toString(names));

		// clear: every row shows again
		filter.getColumn(0).clearAll();
		qty.clearAll();
		assertEquals("vvvvvv", hiddenRows(sheet, 0, 5));
		assertFalse(filter.isFiltered());
	}

	private static String a1(CellAccessor cell) {
		return ReferenceFormatter.formatRangeString(cell.getFirstRow(), cell.getFirstColumn(), true, true, false, 0, 0);
	}

	// On a protected sheet Tab moves to the next unlocked cell, row by row, and wraps;
	// the first and last unlocked cells.
	@Test
	void moveBetweenUnlockedCells() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		sheet.setNumberAt(5, 5, 1, (short) 0);   // F6 holds data: the used area is A1:F6
		com.tf.cvcalc.doc.util.CellStyleApplier unlock = new com.tf.cvcalc.doc.util.CellStyleApplier(sheet);
		unlock.setLockFlags(true, false, false, false);
		for (String cell : new String[] { "B2", "D2", "B4" }) {
			unlock.applyToRange(ref(wb, cell));
		}
		assertFalse(sheet.getFormatAt(1, 1).isLocked());
		assertTrue(sheet.getFormatAt(1, 2).isLocked());

		SheetNavigator nav = new SheetNavigator(sheet);
		// Tab from B2 offers C2 (locked), from D2 offers E2, from B4 offers C4
		assertEquals("D2", a1(nav.getNextCell(1, 2)));
		assertEquals("B4", a1(nav.getNextCell(1, 4)));
		assertEquals("B2", a1(nav.getNextCell(3, 2)));
		assertEquals("B4", a1(nav.getNextCell(3, 1)));
		// Enter moves down the columns, Shift+Tab back along the rows
		assertEquals("B4", a1(nav.getNextCellInDirection(false, true, 1, 1)));
		assertEquals("D2", a1(nav.getNextCellInDirection(false, true, 3, 1)));
		assertEquals("D2", a1(nav.getNextCellInDirection(true, false, 3, 1)));
		assertEquals("B2", a1(nav.getFirstCell()));
		assertEquals("B4", a1(nav.getLastCell()));
	}

	// No locked cell above a range: the rows above it in its columns are looked at, hidden rows left out.
	@Test
	void noLockedCellAboveARange() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		sheet.setNumberAt(5, 5, 1, (short) 0);
		com.tf.cvcalc.doc.util.CellStyleApplier unlock = new com.tf.cvcalc.doc.util.CellStyleApplier(sheet);
		unlock.setLockFlags(true, false, false, false);
		for (String cell : new String[] { "D1", "D3", "E1:E3" }) {
			unlock.applyToRange(ref(wb, cell));
		}
		SheetNavigator nav = new SheetNavigator(sheet);
		assertTrue(nav.isRangeEmptyAbove(3, 4, 4));   // E1:E3 unlocked
		assertFalse(nav.isRangeEmptyAbove(3, 3, 3));  // D2 locked
		sheet.getRow(1).setSuppressed(true);
		assertTrue(nav.isRangeEmptyAbove(3, 3, 4));   // row 2 hidden
	}
}
