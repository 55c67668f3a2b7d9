package com.tf.cvcalc.doc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.doc.util.CellStyleApplier;
import com.tf.cvcalc.doc.util.RangeUtils;

class RangesRulesTest {

	private static Workbook book(int sheets) {
		Workbook wb = new Workbook();
		wb.createSheets(sheets);
		for (int i = 0; i < sheets; i++) {
			wb.getSheet(i).setName("Sheet" + (i + 1));
		}
		return wb;
	}

	private static CellRange ref(Sheet sheet, String text) {
		CellRange range = new CellRange();
		RangeParser.parseSpanText(sheet, range, 0, 0, text, false);
		return range;
	}

	// An R1C1 range keeps both its parts: absolute, relative to D5, and whole rows.
	@Test
	void r1c1RangeKeepsBothParts() {
		Workbook wb = book(1);
		String[][] cases = { { "R1C1:R3C2", "A1:B3" }, { "R[1]C:R[2]C[3]", "D6:G7" }, { "R2:R4", "2:4" }, { "R[2]:R", "5:7" } };
		for (String[] c : cases) {
			CellRange range = new CellRange();
			RangeParser.parseSpanText(wb, range, 4, 3, c[0], true);
			assertEquals(c[1], text(wb, range), c[0]);
		}
	}

	// "the last column" is the sheet's, not the last used one: a shape at F2 reaches past the used
	// columns; an outline on whole rows 2:3 puts its right edge on column IV (which has a format).
	@Test
	void lastColumnIsTheSheetsLastColumn() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		int maxCol = sheet.getMaxCol();
		assertTrue(((ShapeAnchor) sheet.createCellAnchor(1, 0, 5, 0, 200, 40)).getBounds().getCol2() > 5);
		CellStyleApplier fill = new CellStyleApplier(sheet);
		fill.setIndent(false, (byte) 0, true, (byte) 13, true, (byte) 1);
		fill.applyToRange(new CellRange(0, maxCol, sheet.getMaxRow(), maxCol));
		CellStyleApplier outline = new CellStyleApplier(sheet);
		outline.setEdgeStyles(true, (byte) 8, (byte) 1, true, (byte) 8, (byte) 1, true, (byte) 8, (byte) 1, true,
				(byte) 8, (byte) 1, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0,
				false, (byte) 0);
		outline.applyToRange(new CellRange(1, 0, 2, maxCol));
		assertEquals(1, sheet.getFormatAt(1, maxCol).getRightBorderType(), "IV2");
		assertEquals(1, sheet.getFormatAt(2, maxCol).getRightBorderType(), "IV3");
	}

	// The precedents of a name for another sheet's cells are charged to that sheet.
	@Test
	void precedentsOfANameGoToItsSheet() throws Exception {
		Workbook wb = book(2);
		wb.getCellStore().storeEntry("Rates", -1, new Region(DocUtils.pageIndexOf(wb.getSheet(1)), 0, 0, 2, 0), true);
		byte[] bytes = wb.getFormulaEngine().getCompiler().compile("=SUM(Rates)+B1", 0, false);
		String seen = "";
		for (Region r : wb.getFormulaEngine().extractRegions(bytes, 0)) {
			seen += wb.getSheet(r.getSheetIndex()).getName() + ":";
			for (int i = 0; i < r.getSize(); i++) {
				seen += " " + text(wb, r.getRange(i));
			}
			seen += ";";
		}
		assertEquals("Sheet1: B1;Sheet2: A1:A3;", seen);
	}

	// Accented text sorts beside its base letter among a filter's unique values.
	@Test
	void accentedTextSortsBesideItsBaseLetter() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		String[] names = { "Name", "Ärla", "Émile", "Ürsula", "adam", "Bob", "Ulla", "zoe" };
		for (int row = 0; row < names.length; row++) {
			sheet.setIntAt(row, 0, wb.addEntry(names[row]), (short) 0);
		}
		AutoFilter filter = new AutoFilter(sheet, ref(wb, "A1:A8"));
		Object[] values = filter.getColumn(0).getUniqueValues().getValues();
		assertEquals("[adam, Ärla, Bob, Émile, Ulla, Ürsula, zoe]", java.util.Arrays.toString(values));
	}

	// Text that is no reference, or lies past the sheet, is refused.
	@Test
	void badReferencesAreRefused() {
		Workbook wb = book(1);
		for (String bad : new String[] { "A0", "IW1", "A65537", "5", "A1:2", "B", "A1!" }) {
			assertThrows(NumberFormatException.class, () -> ref(wb, bad), bad);
		}
		assertThrows(NumberFormatException.class, () -> RangeParser.parseSpanText(wb, new CellRange(), 0, 0, "R0C1", true));
		assertEquals(255, ref(wb, "IV65536").getLastColumn());
		assertEquals(65535, ref(wb, "IV65536").getLastRow());
	}

	// A 3-D reference names its sheet span; one into a deleted sheet is #REF!.
	@Test
	void threeDimensionalAndDeletedSheetPrefix() {
		Workbook wb = book(3);
		AreaReference ref = new AreaReference();
		RangeParser.parseSpanText(wb, ref, 0, 0, "A1:B2", false);
		ref.setTypeCode(wb.getSheetList().addRange(0, 2));
		assertEquals("Sheet1:Sheet3!A1:B2", ReferenceFormatter.formatFormulaRef(wb, ref, false, 0, 0));
		ref.setTypeCode(wb.getSheetList().addRange(1, 1));
		assertEquals("Sheet2!A1:B2", ReferenceFormatter.formatFormulaRef(wb, ref, false, 0, 0));
		int other = wb.getSheetList().addRange(99, 2, 2);
		wb.getSheetList().deleteIndex(1);
		assertEquals("#REF!A1:B2", ReferenceFormatter.formatFormulaRef(wb, ref, false, 0, 0));
		// a reference into another workbook keeps its sheet
		assertEquals(2, ((ExternBookRef) wb.getSheetList().get(other)).getFirstTab());
	}

	// A merge that overlaps another in part, or lies inside one, is refused;
	// one apart from it, or covering it whole, is not.
	@Test
	void overlappingMergeIsRefused() {
		Workbook wb = book(1);
		MergedCells merged = wb.getSheet(0).getMergedCells();
		merged.addMerged(ref(wb, "B2:C3"));
		assertTrue(merged.hasMergeConflict(ref(wb, "C3:D4")));
		assertTrue(merged.hasMergeConflict(ref(wb, "A1:B5")));
		assertFalse(merged.hasMergeConflict(ref(wb, "E5:F6")));
		assertFalse(merged.hasMergeConflict(ref(wb, "D2:D3")));
		assertFalse(merged.hasMergeConflict(ref(wb, "A1:D4")));
		merged.addMerged(ref(wb, "A1:D4"));
		assertEquals(1, merged.size());
		assertTrue(merged.hasMergeConflict(ref(wb, "B2:C3")));
	}

	// Outlines stop at seven levels; ungrouping rows that are in no group changes nothing.
	@Test
	void outlineLevelsStopAtSeven() {
		Workbook wb = book(1);
		LevelRangeSet rows = wb.getSheet(0).ensureColumnLevels();
		assertFalse(rows.subtractRange(new Span(2, 3)));
		for (int i = 0; i < 8; i++) {
			rows.addRange(new Span(2 + i, 20 - i));
		}
		assertEquals(7, rows.getLevels().getMaxLevel());
		assertFalse(rows.subtractRange(new Span(30, 31)));
		assertEquals(7, rows.getLevels().getMaxLevel());
	}

	// Rows typed right below the filtered range join it; a criterion that every row meets hides none.
	@Test
	void filterRangeGrowsOverRowsBelow() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		String[] names = { "Name", "pear", "fig" };
		for (int row = 0; row < names.length; row++) {
			sheet.setIntAt(row, 0, wb.addEntry(names[row]), (short) 0);
		}
		AutoFilter filter = new AutoFilter(sheet, ref(wb, "A1:A3"));
		sheet.setAutoFilter(filter);
		sheet.setIntAt(3, 0, wb.addEntry("apple"), (short) 0);
		Object[] values = filter.getColumn(0).getUniqueValues().getValues();
		assertEquals("[apple, fig, pear]", java.util.Arrays.toString(values));
		assertFalse(filter.getColumn(0).applyCriterion(AutoFilterColumn.ALL_NON_BLANKS, (byte) 2));
		assertEquals("A1:A4", ReferenceFormatter.formatCell(wb, filter.getRange(), false, 0, 0).replace("$", ""));
		// a changed criterion, reapplied, hides exactly the rows that fail it: pear shows again
		filter.getColumn(0).applyCriterion(AutoFilterColumn.createCriterionValue("fig", (byte) 2), (byte) 2);
		filter.getColumn(0).setCriterion(AutoFilterColumn.createCriterionValue("apple", (byte) 5), (byte) 5);
		filter.reapplyFilters();
		assertEquals("vvvh", hiddenRows(sheet, 0, 3));
	}

	// Top-10 shows the rows holding the N largest (or smallest) numbers, ties included, or N percent
	// of the numbers (at least one); text never passes, nor any row of a column without numbers.
	@Test
	void topTenKeepsTheLargestOrSmallestNumbers() {
		Workbook wb = book(1);
		CVSheet sheet = wb.getSheet(0);
		sheet.setIntAt(0, 0, wb.addEntry("Qty"), (short) 0);
		double[] qty = { 5, 12, 7, 0, 20, 7 };
		for (int row = 1; row <= qty.length; row++) {
			if (row == 4) {
				sheet.setIntAt(row, 0, wb.addEntry("n/a"), (short) 0);
			} else {
				sheet.setNumberAt(row, 0, qty[row - 1], (short) 0);
			}
		}
		AutoFilter filter = new AutoFilter(sheet, ref(wb, "A1:B7"));
		sheet.setAutoFilter(filter);
		AutoFilterColumn column = filter.getColumn(0);

		assertTrue(column.applyTop10(true, false, 3));   // top 3 items: 20, 12, 7 and the other 7
		assertEquals("vhvvhvv", hiddenRows(sheet, 0, 6));
		assertTrue(filter.isFiltered());
		column.applyTop10(false, false, 2);               // bottom 2 items: 5, 7 and the other 7
		assertEquals("vvhvhhv", hiddenRows(sheet, 0, 6));
		column.applyTop10(true, true, 40);                // top 40 percent of five numbers: 20, 12
		assertEquals("vhvhhvh", hiddenRows(sheet, 0, 6));
		column.applyTop10(true, true, 5);                 // 5 percent of five numbers is still one item: 20
		assertEquals("vhhhhvh", hiddenRows(sheet, 0, 6));
		column.clearAll();
		assertEquals("vvvvvvv", hiddenRows(sheet, 0, 6));
		assertFalse(filter.isFiltered());
		filter.getColumn(1).applyTop10(true, false, 3);   // column B holds no numbers: no row shows
		assertEquals("vhhhhhh", hiddenRows(sheet, 0, 6));
	}

	private static String hiddenRows(CVSheet sheet, int first, int last) {
		StringBuilder sb = new StringBuilder();
		for (int row = first; row <= last; row++) {
			sb.append(sheet.getRowHeight(row) == 0 ? 'h' : 'v');
		}
		return sb.toString();
	}

	private static String text(Sheet sheet, CellRange range) {
		return ReferenceFormatter.formatCell(sheet, range, false, 0, 0).replace("$", "");
	}

	// The second sorted copy of a region goes by first column, as sortBySecond does; the third by row span, then column span.
	@Test
	void sortedCopiesGoByTheirOwnOrder() {
		Workbook wb = book(1);
		Region region = new Region(0, new CellRange[] { ref(wb, "C1"), ref(wb, "A1:A3"), ref(wb, "B1:B2") });
		assertEquals("A1:A3 B1:B2 C1", texts(wb, region.sortedCopySecond()));
		assertEquals("C1 B1:B2 A1:A3", texts(wb, region.sortedCopyThird()));
		region.sortBySecond();
		assertEquals("A1:A3 B1:B2 C1", texts(wb, region));
	}

	private static String texts(Sheet sheet, Region region) {
		String text = "";
		for (int i = 0; i < region.getSize(); i++) {
			text += " " + text(sheet, region.getRange(i));
		}
		return text.trim();
	}

	// A book with the classic limits builds compact ranges and sheet-bound ranges; one with extended limits keeps rows past 65536.
	@Test
	void classicBookBuildsCompactRanges() {
		Workbook wb = book(1);
		CellRegion area = ref(wb, "B3:F301").toArea(wb);
		assertInstanceOf(CompactRange.class, area);
		assertEquals("B3:F301", text(wb, RangeUtils.mergeRanges(new CellRegion[] { area })));
		AreaReference ref = new AreaReference();
		RangeParser.parseSpanText(wb, ref, 0, 0, "B3:F301", false);
		ref.setTypeCode(wb.getSheetList().addRange(0, 0));
		CellRegion shape = ref.toArea(wb);
		assertInstanceOf(ColumnRange.class, shape);
		assertEquals("B3:F301", text(wb, RangeUtils.mergeRanges(new CellRegion[] { shape })));
		wb.setExtendedLimits(true);
		assertEquals(100000, new CellRange(0, 0, 100000, 3).toArea(wb).getLastRow());
	}

	// Range geometry: union, intersection, difference and merge keep rows as rows and columns as columns.
	@Test
	void rangeGeometryKeepsRowsAndColumns() {
		Workbook wb = book(1);
		assertEquals("A1:C2", text(wb, RangeUtils.union(ref(wb, "A1:C1"), ref(wb, "A2"))));
		assertEquals("B2:C2", text(wb, RangeUtils.intersect(ref(wb, "A2:C4"), ref(wb, "B1:D2"))));
		// the columns are covered, so the covered rows are cut off; then the rows are covered
		assertEquals("A3:C4", text(wb, RangeUtils.subtract(ref(wb, "A1:C4"), ref(wb, "A1:D2"))));
		assertEquals("C1:D4", text(wb, RangeUtils.subtract(ref(wb, "A1:D4"), ref(wb, "A1:B9"))));
		assertEquals("A1:C4", text(wb, RangeUtils.mergeRanges(new CellRegion[] { ref(wb, "A1:C1"), new CellRange3(1, 0, 3, 0) })));
		assertEquals("A1:C300", text(wb, RangeUtils.mergeRanges(new CellRegion[] { ref(wb, "A1:C1"), new CompactRange(1, 0, 299, 0) })));
	}
}
