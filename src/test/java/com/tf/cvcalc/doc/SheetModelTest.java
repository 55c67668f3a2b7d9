/*
 * Tests the workbook's sheet list, cell storage, search, selection filters and row copying between
 * workbooks. Each test builds its own Workbook, so no state is shared between tests. The helpers
 * findFrom, goToSpecial and selectionText set the sheet's cell selection, run one operation, and
 * turn the resulting selection into a string, so each expectation is a single string comparison.
 */
package com.tf.cvcalc.doc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.base.text.TextRun;

class SheetModelTest {

	@Test
	void createsNamesLooksUpSelectsAndHidesSheets() {
		Workbook wb = new Workbook();
		wb.createSheets(2);
		// Inserting at 0 moves the two created sheets to indexes 1 and 2, so the sheet renamed to
		// Sums is the first one created; addSheet appends a fourth sheet, which the assertion
		// shows is named Sheet3.
		wb.insertSheet(0, "Data");
		wb.addSheet(3);
		wb.getSheet(1).setName("Sums");
		assertArrayEquals(new String[] {"Data", "Sums", "Sheet2", "Sheet3"}, wb.getSheetNames());
		// Lookup by name ignores case, an unknown name gives -1, and an index past the end gives
		// null.
		assertEquals(1, wb.getSheetIndex("SUMS"));
		assertEquals(-1, wb.getSheetIndex("Nope"));
		assertNull(wb.getSheet(4));

		wb.getSheet(0).setSelected(true);
		// Activating sheet 2 from sheet 0 moves the selection too: afterwards sheet 2 is the only
		// selected sheet.
		wb.activateSheet(wb.getSheet(0), 2);
		assertEquals(2, wb.getActiveSheetIndex());
		assertSame(wb.getSheet(2), wb.getActiveSheet());
		assertTrue(wb.getSheet(2).isSelected());
		assertFalse(wb.getSheet(0).isSelected());
		assertEquals(1, wb.countSelectedSheets());

		// Hiding sheet 1 takes it out of the visible names and puts it in the hidden list; the
		// other sheets keep their order.
		wb.getSheet(1).setVisibility((byte) 32);
		assertArrayEquals(new String[] {"Data", "Sheet2", "Sheet3"}, wb.getVisibleSheetNames());
		assertArrayEquals(new String[] {"Sums"}, wb.getHiddenSheetNames());
		wb.selectSheet(0);
		assertSame(wb.getSheet(0), wb.getActiveSheet());
	}

	@Test
	void storesAndReadsCellValuesAndIteratesARange() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(0, 0, 42, (short) 0);
		sh.setNumberAt(1, 0, 2.5, (short) 0);
		sh.setNumberAt(2, 0, Math.PI, (short) 0);
		// A string cell stores the int index that addEntry returns from the workbook's string
		// table, and getCellText reads the text back through that index.
		sh.setIntAt(0, 1, wb.addEntry("Hello"), (short) 0);
		sh.setBooleanAt(1, 1, true, (short) 0);
		// A byte value makes the cell an error cell, with the byte kept as its value.
		sh.setByteAt(2, 1, (byte) 7, (short) 0);
		// Setting only a style makes a blank cell that keeps style 1 and has short value 0.
		sh.setStyleAt(3, 1, (short) 1);
		sh.setIntAt(0, 2, wb.addEntry("Bold part"), (short) 0);
		// Each run is start, end, style: characters 0 to 4 ("Bold") use style 1 and characters 4
		// to 9 use style 0.
		sh.setRichTextAt(0, 2, new TextRun[] {new TextRun(0, 4, (short) 1), new TextRun(4, 9, (short) 0)});

		assertEquals(42.0, sh.getNumberAt(0, 0));
		assertEquals(2.5, sh.getNumberAt(1, 0));
		assertEquals(Math.PI, sh.getNumberAt(2, 0));
		assertTrue(sh.isNumericAt(2, 0));
		assertEquals(2, sh.getCellType(0, 1));
		assertTrue(sh.isStringAt(0, 1));
		assertEquals("Hello", sh.getCellText(0, 1));
		assertTrue(sh.isBooleanAt(1, 1));
		assertTrue(sh.isTrueAt(1, 1));
		assertTrue(sh.isErrorAt(2, 1));
		assertEquals(7, sh.getCellData(2, 1).getByteValue());
		assertTrue(sh.isBlankAt(3, 1));
		assertEquals(0, sh.getCellData(3, 1).getShortValue());
		assertEquals(1, sh.getStyleIndexAt(3, 1));
		// A cell that was never written has type -1.
		assertEquals(-1, sh.getCellType(5, 5));
		assertFalse(sh.isNumericAt(0, 1) || sh.isStringAt(0, 0) || sh.isFormulaAt(0, 0) || sh.isErrorAt(1, 1));
		assertEquals("Bold part", sh.getCellText(0, 2));
		TextRun[] runs = sh.getRichTextAt(0, 2);
		assertEquals(2, runs.length);
		assertEquals(4, runs[1].getStart());
		assertEquals(1, runs[0].getStyleIndex());

		// B1:C4 row by row: strings, boolean, error, blank; the empty C2:C4 are skipped
		CellIterator2 it = sh.newRange((byte) 0x4e, 0, 1, 3, 2);
		StringBuilder seen = new StringBuilder();
		while (it.advance()) {
			// Each visited cell adds its row, its column and, after the colon, its short value;
			// for the string B1 that value is 2, the same as getCellType.
			seen.append(it.getIndex()).append(it.getCurrentSlot()).append(':').append(it.getCurrentRange().getShortValue()).append(' ');
		}
		assertEquals("01:2 02:2 11:3 21:4 31:0 ", seen.toString());
		// only text cells of the whole used area
		it = sh.newRange((byte) 0x10, 0, 0, 100, 100);
		seen.setLength(0);
		while (it.advance()) {
			seen.append(it.getIndex()).append(it.getCurrentSlot()).append(' ');
		}
		assertEquals("01 02 ", seen.toString());
	}

	/**
	 * Sets a single-cell selection at the start cell, searches within the sheet's last row and
	 * column, and returns the new active cell as "row,col", or "none" if nothing matched.
	 */
	private static String findFrom(CVSheet sh, int row, int col, boolean byRows, boolean matchCase, boolean whole, String text) {
		sh.getCellSelection().setCell2(row, col);
		boolean found = sh.findNext(byRows, (byte) 0, matchCase, whole, text, sh.getLastRow(), sh.getLastColumn());
		return found ? sh.getCellSelection().getActiveRow() + "," + sh.getCellSelection().getActiveCol() : "none";
	}

	@Test
	void findsTextAfterTheActiveCellAndWraps() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sh = wb.getSheet(0);
		sh.setIntAt(0, 0, wb.addEntry("apple"), (short) 0);
		sh.setIntAt(1, 1, wb.addEntry("Pineapple"), (short) 0);
		sh.setIntAt(2, 0, wb.addEntry("grape"), (short) 0);
		sh.setIntAt(2, 2, wb.addEntry("Apple"), (short) 0);
		sh.setNumberAt(3, 1, 1234, (short) 0);

		// The search starts after the active cell, so from A1 the "apple" in A1 is skipped and B2
		// "Pineapple" is the next match in row order.
		assertEquals("1,1", findFrom(sh, 0, 0, true, false, false, "APPLE"));
		assertEquals("2,2", findFrom(sh, 1, 1, true, false, false, "APPLE"));
		// Nothing matches after C3, so the search wraps round to A1.
		assertEquals("0,0", findFrom(sh, 2, 2, true, false, false, "APPLE"));
		// With case matching on, "apple" and "Pineapple" do not match "Apple", and C3 is found.
		assertEquals("2,2", findFrom(sh, 0, 0, true, true, false, "Apple"));
		assertEquals("0,0", findFrom(sh, 2, 2, true, false, true, "apple"));
		// Searching by columns from A1 reaches A3 "grape" before B2.
		assertEquals("2,0", findFrom(sh, 0, 0, false, false, false, "ap"));
		// A number is searched as its text, so "23" matches the 1234 in B2.
		assertEquals("3,1", findFrom(sh, 0, 0, true, false, false, "23"));
		assertEquals("3,1", findFrom(sh, 0, 0, true, false, true, "1234"));
		assertEquals("none", findFrom(sh, 0, 0, true, false, false, "kiwi"));
	}

	/**
	 * Selects A1:C3 on the active sheet, keeps only the chosen kinds of cell, and returns the new
	 * selection; when nothing matches, the call throws.
	 */
	private static String goToSpecial(Workbook wb, boolean formulas, boolean numbers, boolean text, boolean logicals, boolean errors) throws Exception {
		CVSheet sh = wb.getActiveSheet();
		sh.setCellSelection(new ParsedFormula(0, 0, 2, 2));
		FilterCriteria c = new FilterCriteria();
		c.formulas = formulas;
		c.numbers = numbers;
		c.text = text;
		c.logicals = logicals;
		c.errors = errors;
		wb.applySelectionFilter(c);
		return selectionText(sh);
	}

	/**
	 * Each range is written as "firstRow,firstCol:lastRow,lastCol ", then "@" and the active cell.
	 */
	private static String selectionText(CVSheet sh) {
		ParsedFormula sel = sh.getCellSelection();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sel.getSize(); i++) {
			CellRange r = sel.getRange(i);
			sb.append(r.getFirstRow()).append(',').append(r.getFirstColumn()).append(':').append(r.getLastRow()).append(',').append(r.getLastColumn()).append(' ');
		}
		return sb.append('@').append(sel.getActiveRow()).append(',').append(sel.getActiveCol()).toString();
	}

	/** A1:C3 = 1, "x", =1+2 / 2, TRUE, #DIV/0! / (empty), 7, "y" */
	private static Workbook goToSpecialBook() throws Exception {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(0, 0, 1, (short) 0);
		sh.setIntAt(0, 1, wb.addEntry("x"), (short) 0);
		byte[] onePlusTwo = wb.getFormulaEngine().getCompiler().compile("=1+2", 0, false);
		// The compiled formula bytes are stored with their cached result 3.0, passed as raw double
		// bits.
		sh.setBinaryAt(0, 2, onePlusTwo, Double.doubleToLongBits(3.0), (byte) 0, (short) 0);
		sh.setNumberAt(1, 0, 2, (short) 0);
		sh.setBooleanAt(1, 1, true, (short) 0);
		sh.setByteAt(1, 2, (byte) 7, (short) 0);
		sh.setNumberAt(2, 1, 7, (short) 0);
		sh.setIntAt(2, 2, wb.addEntry("y"), (short) 0);
		return wb;
	}

	@Test
	void goToSpecialSelectsTheCellsOfAKind() throws Exception {
		Workbook wb = goToSpecialBook();
		// A1:A2 and B3 are the numbers. In each case here the active cell is the first cell of the
		// last range listed.
		assertEquals("2,1:2,1 0,0:1,0 @0,0", goToSpecial(wb, false, true, false, false, false));
		assertEquals("2,2:2,2 0,1:0,1 @0,1", goToSpecial(wb, false, false, true, false, false));
		assertEquals("1,1:1,1 @1,1", goToSpecial(wb, false, false, false, true, false));
		assertEquals("1,2:1,2 @1,2", goToSpecial(wb, false, false, false, false, true));
		// With formulas on, only formula cells are chosen. Turning numbers off in the next call
		// leaves nothing, because C1's result is the number 3.
		assertEquals("0,2:0,2 @0,2", goToSpecial(wb, true, true, true, true, true));
		Exception none = assertThrows(Exception.class, () -> goToSpecial(wb, true, false, true, true, true));
		assertEquals("No cells were found.", none.getMessage());
	}

	@Test
	void goToSpecialBlanksSelectsTheEmptyAndFormattedBlankCells() throws Exception {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sh = wb.getSheet(0);
		sh.setNumberAt(0, 0, 1, (short) 0);
		sh.setStyleAt(0, 2, (short) 1);
		sh.setNumberAt(1, 2, 5, (short) 0);
		sh.setNumberAt(2, 0, 1, (short) 0);
		sh.setNumberAt(2, 1, 2, (short) 0);
		sh.setNumberAt(2, 2, 3, (short) 0);
		// the sheet's own selection, a single cell: the used area is searched
		wb.applyAllRegions();
		// B1 is empty and C1 holds only a style, and both count as blank, as do A2:B2; row 3 is
		// full.
		assertEquals("1,0:1,1 0,1:0,2 @0,1", selectionText(sh));

		// A selection larger than the used area gives the same result, so blanks outside the used
		// area are not picked.
		sh.setCellSelection(new ParsedFormula(0, 0, 4, 3));
		wb.applyAllRegions();
		assertEquals("1,0:1,1 0,1:0,2 @0,1", selectionText(sh));

		// Row 3 has no blank cell, so the call throws.
		sh.setCellSelection(new ParsedFormula(2, 0, 2, 2));
		Exception none = assertThrows(Exception.class, () -> wb.applyAllRegions());
		assertEquals("No cells were found.", none.getMessage());
	}

	@Test
	void copiesCellFormatsAndStringsIntoAnotherWorkbook() {
		Workbook src = new Workbook();
		src.createSheets(1);
		Style bold = new Style("Arial", 10, (byte) 0, true, false, (byte) 0, false, (byte) 0);
		Cell xf = new Cell();
		// Font, number format and xf are looked up through the source book's pools, and the
		// indexes returned are what the cell stores.
		xf.setFontIndex((short) src.getFormatPool().indexOf(bold));
		xf.setFormatIndex(src.getFormatRegistry().intern("0.00%"));
		short srcXf = (short) src.getNumberFormats().indexOf(xf);
		CVSheet from = src.getSheet(0);
		// Extra entries in both string tables make the string indexes differ between the books, so
		// the copied text shows the index was mapped.
		src.addEntry("unused");
		from.setNumberAt(0, 0, 0.25, srcXf);
		from.setIntAt(0, 1, src.addEntry("Hi there"), (short) 0);
		from.setRichTextAt(0, 1, new TextRun[] {new TextRun(0, 2, (short) 1)});

		Workbook dst = new Workbook();
		dst.createSheets(1);
		Style italic = new Style("Arial", 10, (byte) 0, false, true, (byte) 0, false, (byte) 0);
		dst.getFormatPool().indexOf(italic);
		dst.getFormatRegistry().intern("#,##0.0");
		dst.addEntry("first");
		CVSheet to = dst.getSheet(0);

		// The cloned row is mapped from the source sheet to the destination sheet and then placed
		// as row 3 there.
		CellRow row = (CellRow) from.getRow(0).clone();
		row.applySheetChange(from, to);
		to.setCell(3, row);

		Cell copied = dst.getNumberFormats().get(to.getCellData(3, 0).getXfIndex());
		assertEquals(bold, dst.getFormatPool().get(copied.getFontIndex()));
		// In the destination, bold takes font index 2, after the italic style registered there
		// earlier.
		assertEquals(2, copied.getFontIndex());
		assertEquals("0.00%", dst.getFormatRegistry().getFormat(copied.getFormatIndex()).getPattern());
		assertEquals(0.25, to.getNumberAt(3, 0));
		assertEquals("Hi there", to.getCellText(3, 1));
		TextRun[] runs = to.getRichTextAt(3, 1);
		assertEquals(bold, dst.getFormatPool().get(runs[0].getStyleIndex()));
		assertEquals(2, runs[0].getEnd());
		// The source cell keeps its text and xf index, so mapping the clone left the original row
		// unchanged.
		assertEquals("Hi there", from.getCellText(0, 1));
		assertEquals(srcXf, from.getCellData(0, 0).getXfIndex());
	}
}
