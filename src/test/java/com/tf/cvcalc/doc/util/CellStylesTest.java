/*
 * Tests CellStyleApplier, which gathers attribute changes through its setters and then writes them
 * onto a range or the current selection, and CellFormatCollector, which reads a range or selection
 * and reports each attribute's common value or a mixed marker. Each test builds a one-sheet
 * workbook, places values or formatted blanks, applies or collects, then checks each cell's format
 * record, the font reached from it, and that cell values survive. Whole-row, whole-column and
 * whole-sheet ranges are checked at cells far from any written cell, so row and column formats are
 * exercised as well as stored cells. Several tests depend on order: later appliers are checked
 * against the effects of earlier ones.
 */
package com.tf.cvcalc.doc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.FormatPool;
import com.tf.cvcalc.base.format.NumberFormats;
import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.base.text.TextRun;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Workbook;

class CellStylesTest {

	/**
	 * Each test gets its own workbook, so fonts, number formats and format records added by one
	 * test cannot change the indexes another test expects.
	 */
	private static CVSheet newSheet() {
		Workbook wb = new Workbook();
		wb.initFormatRegistry(); // as ExportRange does; initAll does not build it
		wb.createSheets(1);
		return wb.getSheet(0);
	}

	/**
	 * Resolves a cell's font in two steps, from its format record to the style that record points
	 * at, so the checks compare attributes and do not depend on which font index the applier
	 * chose.
	 */
	private static Style fontAt(CVSheet sheet, int row, int col) {
		return sheet.getStyleFor(sheet.getFormatAt(row, col));
	}

	/** Bold, a bottom border, a yellow fill, "0.00", centred and unlocked on B2:D3. */
	@Test
	void appliesFormatsToRange() {
		// Rows and columns are zero-based, so (1,1) is B2 and (2,2) is C3; the trailing short is
		// the format record index, and 0 is the one the outside cells are later expected to keep.
		CVSheet sheet = newSheet();
		sheet.setNumberAt(1, 1, 1.5, (short) 0);
		sheet.setNumberAt(2, 2, 2.25, (short) 0);
		sheet.setNumberAt(1, 4, 7, (short) 0); // E2, outside
		// intern returns the registry index for the pattern; the same index goes to setStyleIndex
		// and is compared with each cell's getFormatIndex through getFormat(...).getPattern().
		short fmt = sheet.getWorkbook().getFormatRegistry().intern("0.00");

		CellStyleApplier applier = new CellStyleApplier(sheet);
		// Only the true pair in ninth and tenth place is set, and the checks below find bold on
		// with the name still Arial, so the attributes whose flags are false keep their old
		// values.
		applier.setFontAttributes(false, (byte) 0, false, null, false, 0f, false, (byte) 0, true, true, false, false,
				false, false, false, false, false);
		// bottom edge of the range: thin (1), colour 8
		applier.setEdgeStyles(false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0,
				true, (byte) 8, (byte) 1, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, false, (byte) 0,
				(byte) 0, false, (byte) 0);
		// solid fill (pattern 1) in colour 13 (yellow)
		applier.setIndent(false, (byte) 0, true, (byte) 13, true, (byte) 1);
		// The number format is passed as the interned registry index, not as pattern text.
		applier.setStyleIndex(fmt);
		// The value 2 given here is what each cell later reports through getRowSpan, which the
		// checks treat as centred alignment.
		applier.setBaseStyle(true, 2, false, (byte) 0, false, 0, false, false, false, false, false, false, false,
				(short) 0);
		// The first true enables the lock change and the false value clears the lock; the
		// whole-sheet test shows that true,false,true,true gives a protect value of 2.
		applier.setLockFlags(true, false, false, false);
		// CellRange takes first row, first column, last row, last column, so (1,1,2,3) is B2:D3,
		// six cells.
		applier.applyToRange(new CellRange(1, 1, 2, 3));

		// Every cell in the range must carry every enabled attribute; only the range's bottom edge
		// was enabled, so just row index 2 gets the line and row 1 has no inside horizontal line.
		for (int row = 1; row <= 2; row++)
			for (int col = 1; col <= 3; col++) {
				Cell xf = sheet.getFormatAt(row, col);
				// The label names the failing cell in each assertion message.
				String at = "R" + row + "C" + col;
				assertTrue(fontAt(sheet, row, col).isBold(), at);
				assertEquals("Arial", fontAt(sheet, row, col).getName(), at);
				assertEquals("0.00", sheet.getWorkbook().getFormatRegistry().getFormat(xf.getFormatIndex()).getPattern(), at);
				assertEquals(1, xf.getFillType(), at);
				assertEquals(13, xf.getBackground(), at);
				assertEquals(2, xf.getRowSpan(), at); // horizontal alignment: centre
				assertFalse(xf.isLocked(), at);
				// Worked case: for row 2 the expected bottom type is 1 and colour 8; for row 1
				// both are 0.
				assertEquals(row == 2 ? 1 : 0, xf.getBottomBorderType(), at);
				assertEquals(row == 2 ? 8 : 0, xf.getBottomBorderColor(), at);
				assertEquals(0, xf.getTopBorderType(), at);
				assertEquals(0, xf.getLeftBorderType(), at);
				assertEquals(0, xf.getRightBorderType(), at);
			}
		// the values stay
		assertEquals(1.5, sheet.getNumberAt(1, 1));
		// Formatting rewrites format records only: the numbers set before the apply must read back
		// unchanged.
		assertEquals(2.25, sheet.getNumberAt(2, 2));
		// outside: A1, B1, A2, E2, E3, B4, D4, E4 keep the default format
		int[][] outside = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 4 }, { 2, 4 }, { 3, 1 }, { 3, 3 }, { 3, 4 } };
		// The listed cells touch the range on every side, so any spill over the range's edges
		// would show here.
		for (int i = 0; i < outside.length; i++) {
			Cell xf = sheet.getFormatAt(outside[i][0], outside[i][1]);
			String at = "R" + outside[i][0] + "C" + outside[i][1];
			assertFalse(fontAt(sheet, outside[i][0], outside[i][1]).isBold(), at);
			assertEquals(0, xf.getFormatIndex(), at);
			assertEquals(0, xf.getFillType(), at);
			assertEquals(0, xf.getRowSpan(), at);
			assertTrue(xf.isLocked(), at);
			// Only the low 20 bits of the border index are compared, and all of them must be zero
			// for these untouched cells.
			assertEquals(0, xf.getBorderIndex() & 0xFFFFF, at);
		}
		// E2 sits right beside the range and keeps its value as well as its format.
		assertEquals(7, sheet.getNumberAt(1, 4));
	}

	private static boolean bold(CVSheet sheet, int row, int col) {
		return fontAt(sheet, row, col).isBold();
	}

	/** Whole rows, whole columns and "to the last row": the row/column formats hold the change for empty cells. */
	@Test
	void appliesToWholeRowsColumnsAndToLastRow() {
		CVSheet sheet = newSheet();
		// The whole-row and whole-column ranges below are built from these limits, and the far
		// corner cell is checked too.
		int maxRow = sheet.getMaxRow();
		int maxCol = sheet.getMaxCol();
		sheet.setNumberAt(1, 1, 1, (short) 0); // B2
		sheet.setNumberAt(4, 0, 2, (short) 0); // A5
		sheet.setNumberAt(4, 1, 3, (short) 0); // B5
		sheet.setNumberAt(4, 3, 4, (short) 0); // D5

		CellStyleApplier rows = new CellStyleApplier(sheet);
		rows.setFontAttributes(false, (byte) 0, false, null, false, 0f, false, (byte) 0, true, true, false, false,
				false, false, false, false, false);
		// A range from column 0 to maxCol is a whole-row range, so E2 and the last column turn
		// bold even though they were never written; only a row-level format can answer for them.
		rows.applyToRange(new CellRange(1, 0, 2, maxCol)); // rows 2:3
		assertTrue(bold(sheet, 1, 1), "B2");
		assertTrue(bold(sheet, 1, 4), "E2");
		assertTrue(bold(sheet, 2, 0), "A3");
		assertTrue(bold(sheet, 2, maxCol), "IV3");
		// The rows on each side of 2:3, including row 5 with values in it, must stay as they were.
		assertFalse(bold(sheet, 0, 1), "B1");
		assertFalse(bold(sheet, 3, 1), "B4");
		assertFalse(bold(sheet, 4, 0), "A5");

		CellStyleApplier columns = new CellStyleApplier(sheet);
		// The true pairs in third and fifth place give background 13 and fill type 1, the same
		// fill the first test checks.
		columns.setIndent(false, (byte) 0, true, (byte) 13, true, (byte) 1);
		// Column B:C from row 0 to maxRow reaches C100, which was never written; B2 keeps the bold
		// from the row step because this applier enables only the fill.
		columns.applyToRange(new CellRange(0, 1, maxRow, 2)); // columns B:C
		assertEquals(13, sheet.getFormatAt(4, 1).getBackground(), "B5");
		assertEquals(13, sheet.getFormatAt(99, 2).getBackground(), "C100");
		assertEquals(13, sheet.getFormatAt(0, 1).getBackground(), "B1");
		assertEquals(13, sheet.getFormatAt(1, 1).getBackground(), "B2");
		assertTrue(bold(sheet, 1, 1), "B2 stays bold");
		// Cells outside both areas report Cell.NO_FILL, the same as a cell that has never been
		// formatted.
		assertEquals(Cell.NO_FILL, sheet.getFormatAt(4, 0).getBackground(), "A5");
		assertEquals(Cell.NO_FILL, sheet.getFormatAt(4, 3).getBackground(), "D5");
		assertEquals(Cell.NO_FILL, sheet.getFormatAt(1, 4).getBackground(), "E2");

		short fmt = sheet.getWorkbook().getFormatRegistry().intern("0.00");
		CellStyleApplier toLastRow = new CellStyleApplier(sheet);
		toLastRow.setStyleIndex(fmt);
		// This range starts at row index 9, so it is not a whole column: D5 above it and its
		// neighbours C10 and E10 must keep format 0.
		toLastRow.applyToRange(new CellRange(9, 3, maxRow, 3)); // D10:D65536
		assertEquals(fmt, sheet.getFormatAt(9, 3).getFormatIndex(), "D10");
		assertEquals(fmt, sheet.getFormatAt(maxRow, 3).getFormatIndex(), "D65536");
		assertEquals(0, sheet.getFormatAt(4, 3).getFormatIndex(), "D5");
		assertEquals(0, sheet.getFormatAt(0, 3).getFormatIndex(), "D1");
		assertEquals(0, sheet.getFormatAt(9, 2).getFormatIndex(), "C10");
		assertEquals(0, sheet.getFormatAt(9, 4).getFormatIndex(), "E10");
		// D5 lies above the range and keeps its value 4.
		assertEquals(4, sheet.getNumberAt(4, 3));

		CellStyleApplier all = new CellStyleApplier(sheet);
		// Applied to the whole sheet; the check list includes a far cell (999,25) and the last
		// cell, neither of them written.
		all.setLockFlags(true, false, true, true);
		all.applyToRange(new CellRange(0, 0, maxRow, maxCol)); // the whole sheet
		int[][] cells = { { 0, 0 }, { 1, 1 }, { 4, 3 }, { 9, 3 }, { 999, 25 }, { maxRow, maxCol } };
		for (int i = 0; i < cells.length; i++) {
			Cell xf = sheet.getFormatAt(cells[i][0], cells[i][1]);
			assertEquals(2, xf.getProtect(), "R" + cells[i][0] + "C" + cells[i][1]); // unlocked, formula hidden
		}
		// Each applier changes only the attributes it enabled, so the bold and the number format
		// from the earlier steps must still be there.
		assertTrue(bold(sheet, 1, 1), "B2 keeps bold");
		assertEquals(fmt, sheet.getFormatAt(9, 3).getFormatIndex(), "D10 keeps 0.00");
	}

	/** An XF with the given font (bold/italic Arial 10), number format, solid fill colour, alignment, lock and bottom border. */
	private static short xf(CVSheet sheet, boolean bold, boolean italic, short numberFormat, byte fill, int hAlign,
			boolean locked, byte bottomStyle) {
		FormatPool fonts = sheet.getWorkbook().getFormatPool();
		NumberFormats xfs = sheet.getWorkbook().getNumberFormats();
		// Font 0 is cloned so that setting bold and italic changes the copy and not the default
		// font object itself.
		Style font = (Style) fonts.get(0).clone();
		font.setBold(bold);
		font.setItalic(italic);
		Cell cell = new Cell();
		// The font's index in the pool is stored in the record, and the record's own index is what
		// the method returns for setNumberAt and setStyleAt.
		cell.setFontIndex((short) fonts.indexOf(font));
		cell.setFormatIndex(numberFormat);
		cell.setFillType((byte) 1);
		cell.setForeColor(fill);
		cell.setHorizontalAlignment(hAlign);
		cell.setLocked(locked);
		cell.setBottomBorderStyle(bottomStyle);
		// Colour 8 goes with a drawn line only, so a record without a bottom line also has bottom
		// colour 0.
		cell.setBottomBorderColor(bottomStyle == 0 ? (byte) 0 : (byte) 8);
		return (short) xfs.indexOf(cell);
	}

	/** The common format of B2:C3 where the cells agree, then where C3 differs. */
	@Test
	void collectsCommonFormat() {
		CVSheet sheet = newSheet();
		short fmt = sheet.getWorkbook().getFormatRegistry().intern("0.00");
		// The two records differ only in the bottom line, so the collector should see a thin outer
		// bottom edge and no inside horizontal line.
		short top = xf(sheet, true, false, fmt, (byte) 13, 2, false, (byte) 0);
		short bottom = xf(sheet, true, false, fmt, (byte) 13, 2, false, (byte) 1); // thin bottom edge
		sheet.setNumberAt(1, 1, 1, top);
		sheet.setNumberAt(1, 2, 2, top);
		sheet.setNumberAt(2, 1, 3, bottom);
		// A formatted blank with no value still takes part in the collection.
		sheet.setStyleAt(2, 2, bottom); // C3 blank with the format
		CellRange b2c3 = new CellRange(1, 1, 2, 2);

		CellFormatCollector same = new CellFormatCollector(sheet.getWorkbook());
		same.applyRange(b2c3);
		assertTrue(same.isAllUniform());
		// The font checks are tri-state: 0 when no cell has the attribute, 1 when all have it, 2
		// when mixed, as the mixed block below shows.
		assertEquals(1, same.getFontBold());
		assertEquals(0, same.getFontItalic());
		assertEquals("Arial", same.getFontName());
		assertEquals(10f, same.getFontSize());
		assertEquals(fmt, same.getCommonNumberFormat());
		assertEquals(1, same.getCommonFillType());
		assertEquals(13, same.getCommonFillFore());
		assertEquals(2, same.getCommonRowSpan()); // horizontal alignment: centre
		assertEquals(0, same.getCommonProtect()); // unlocked, formula shown
		// the bottom edge (kept as colour/type in the "right" pair), and no inside horizontal line
		assertEquals(8, same.getBorderRightStyle());
		assertEquals(1, same.getBorderRightColor());
		assertEquals(0, same.getBorderLeftThickness());

		// C3 differs: italic not bold, fill 10, "0%", centred still, locked
		sheet.setStyleAt(2, 2, xf(sheet, false, true, (short) 9, (byte) 10, 2, true, (byte) 1));
		CellFormatCollector mixed = new CellFormatCollector(sheet.getWorkbook());
		mixed.applyRange(b2c3);
		assertEquals(2, mixed.getFontBold());
		assertEquals(2, mixed.getFontItalic());
		assertEquals("Arial", mixed.getFontName());
		assertFalse(mixed.isFontUniform());
		// A mixed fill colour comes back as -1, while a mixed number format and protection come
		// back as MARK_DIRTY.
		assertEquals(-1, mixed.getCommonFillFore());
		assertFalse(mixed.isFillUniform());
		assertEquals(CellFormatCollector.MARK_DIRTY, mixed.getCommonNumberFlag());
		assertEquals(CellFormatCollector.MARK_DIRTY, mixed.getCommonProtect());
		assertEquals(2, mixed.getCommonRowSpan());
		// isCommonFormatUniform stays true while the number format and protection differ, so it
		// does not cover those two; isAllUniform does turn false.
		assertTrue(mixed.isCommonFormatUniform());
		assertFalse(mixed.isAllUniform());
	}

	/**
	 * Border types come out in the order left, top, right, bottom, the order the array assertions
	 * use.
	 */
	private static int[] borders(CVSheet sheet, int row, int col) {
		Cell xf = sheet.getFormatAt(row, col);
		return new int[] { xf.getLeftBorderType(), xf.getTopBorderType(), xf.getRightBorderType(), xf.getBottomBorderType() };
	}

	/** Outline and inside lines on B2:D4; the neighbours' adjoining lines are cleared, so the new lines show. */
	@Test
	void appliesOutlineAndInsideBordersAndClearsNeighbours() {
		CVSheet sheet = newSheet();
		NumberFormats xfs = sheet.getWorkbook().getNumberFormats();
		Cell lined = new Cell();
		lined.setRightBorderStyle((byte) 2);
		lined.setBottomBorderStyle((byte) 2);
		lined.setLeftBorderStyle((byte) 2);
		lined.setTopBorderStyle((byte) 2);
		short xf = (short) xfs.indexOf(lined);
		// Each neighbour touches a different side of B2:D4, so each should lose just the one line
		// that adjoins the range.
		int[][] neighbours = { { 1, 0 }, { 0, 1 }, { 2, 4 }, { 4, 2 } }; // A2, B1, E3, C5
		for (int i = 0; i < neighbours.length; i++)
			sheet.setNumberAt(neighbours[i][0], neighbours[i][1], i, xf);
		sheet.setNumberAt(2, 2, 5, (short) 0); // C3

		CellStyleApplier applier = new CellStyleApplier(sheet);
		// edges thin (1) in colour 8, inside lines dashed (3) in colour 9, no diagonal
		applier.setEdgeStyles(true, (byte) 8, (byte) 1, true, (byte) 8, (byte) 1, true, (byte) 8, (byte) 1, true,
				(byte) 8, (byte) 1, true, (byte) 9, (byte) 3, true, (byte) 9, (byte) 3, false, (byte) 0, (byte) 0,
				false, (byte) 0);
		applier.applyToRange(new CellRange(1, 1, 3, 3));

		// Worked case: B2 is the top-left corner, so its left and top are the thin outline (1) and
		// its right and bottom are the dashed inside lines (3).
		assertArrayEquals(new int[] { 1, 1, 3, 3 }, borders(sheet, 1, 1), "B2");
		assertArrayEquals(new int[] { 3, 1, 1, 3 }, borders(sheet, 1, 3), "D2");
		// C3 is in the middle, so all four sides get the dashed inside line.
		assertArrayEquals(new int[] { 3, 3, 3, 3 }, borders(sheet, 2, 2), "C3");
		assertArrayEquals(new int[] { 1, 3, 3, 1 }, borders(sheet, 3, 1), "B4");
		assertArrayEquals(new int[] { 3, 3, 1, 1 }, borders(sheet, 3, 3), "D4");
		assertEquals(9, sheet.getFormatAt(2, 2).getTopBorderColor(), "C3");
		assertEquals(8, sheet.getFormatAt(3, 3).getRightBorderColor(), "D4");
		assertEquals(5, sheet.getNumberAt(2, 2));
		// A2 loses its right line, B1 its bottom, E3 its left, C5 its top; the other lines stay
		assertArrayEquals(new int[] { 2, 2, 0, 2 }, borders(sheet, 1, 0), "A2");
		assertArrayEquals(new int[] { 2, 2, 2, 0 }, borders(sheet, 0, 1), "B1");
		assertArrayEquals(new int[] { 0, 2, 2, 2 }, borders(sheet, 2, 4), "E3");
		assertArrayEquals(new int[] { 2, 0, 2, 2 }, borders(sheet, 4, 2), "C5");
		// Clearing a neighbour's line leaves its value alone: C5 still holds 3, the loop index it
		// was given.
		assertEquals(3, sheet.getNumberAt(4, 2));
	}

	/** A caller formats the sheet's current selection of two ranges, then collects the common format of it. */
	@Test
	void formatsAndCollectsTheCurrentSelection() {
		CVSheet sheet = newSheet();
		sheet.setNumberAt(1, 1, 1, (short) 0); // B2
		sheet.setNumberAt(1, 2, 2, (short) 0); // C2, not selected
		// setRange uses the same order as CellRange, so (1,1,2,1) is B2:B3; appendRange adds a
		// second area without removing the first.
		sheet.getCellSelection().setRange(1, 1, 2, 1); // B2:B3
		sheet.getCellSelection().appendRange(1, 3, 1, 4); // D2:E2

		CellStyleApplier applier = new CellStyleApplier(sheet);
		// The name, size, colour, italic and underline flags are on; the bold pair is false, so
		// bold is left as it was.
		applier.setFontAttributes(false, (byte) 0, true, "Courier New", true, 12f, true, (byte) 10, false, false,
				true, true, true, true, false, false, false);
		// Both areas are formatted; C2, which lies between them and is not selected, stays Arial
		// 10.
		applier.applyToCurrentSelection();
		int[][] selected = { { 1, 1 }, { 2, 1 }, { 1, 3 }, { 1, 4 } };
		for (int i = 0; i < selected.length; i++) {
			Style font = fontAt(sheet, selected[i][0], selected[i][1]);
			String at = "R" + selected[i][0] + "C" + selected[i][1];
			assertEquals("Courier New", font.getName(), at);
			assertEquals(12f, font.getSize(), at);
			assertEquals(10, font.getColor(), at);
			assertTrue(font.isItalic(), at);
			assertTrue(font.isUnderline(), at);
			assertFalse(font.isBold(), at);
		}
		assertEquals("Arial", fontAt(sheet, 1, 2).getName(), "C2");
		assertEquals(10f, fontAt(sheet, 1, 2).getSize(), "C2");

		CellFormatCollector collector = new CellFormatCollector(sheet.getWorkbook());
		// applySelection takes no range; the collector finds the selection through the workbook it
		// was given, here the same four cells.
		collector.applySelection();
		assertTrue(collector.isFontUniform());
		assertEquals("Courier New", collector.getFontName());
		assertEquals(12f, collector.getFontSize());
		assertEquals(10, collector.getFontStyle()); // the font colour
		assertEquals(1, collector.getFontItalic());
		assertEquals(1, collector.getFontUnderline());

		sheet.getCellSelection().appendRange(1, 2, 1, 2); // C2 joins with Arial 10
		CellFormatCollector mixed = new CellFormatCollector(sheet.getWorkbook());
		mixed.applySelection();
		// With fonts that differ, the collector reports an empty name, size -1 and 56 for the
		// colour instead of any one cell's value.
		assertEquals("", mixed.getFontName());
		assertEquals(-1f, mixed.getFontSize());
		assertEquals(56, mixed.getFontStyle());
		assertEquals(2, mixed.getFontItalic());
		assertFalse(mixed.isFontUniform());
	}

	/** Font size one step up/down the size list, and a rich text cell whose runs take the change but keep their own bold. */
	@Test
	void changesFontSizeStepsAndRichTextRuns() {
		CVSheet sheet = newSheet();
		Workbook wb = sheet.getWorkbook();
		FormatPool fonts = wb.getFormatPool();
		Style boldFont = (Style) fonts.get(0).clone();
		boldFont.setBold(true);
		short bold = (short) fonts.indexOf(boldFont);
		// addEntry returns the string's index, which setIntAt stores in B2, and getTextAt later
		// reads back as the text.
		sheet.setIntAt(1, 1, wb.addEntry("Hello World"), (short) 0); // B2
		// Two runs: characters 0 to 5 use the default font, and from character 6 on the bold font.
		sheet.setRichTextAt(1, 1, new TextRun[] { new TextRun(0, (short) 0), new TextRun(6, bold) });
		sheet.setNumberAt(1, 2, 3, (short) 0); // C2

		CellStyleApplier larger = new CellStyleApplier(sheet);
		// An argument of 1 steps the font size up the size list; applied twice it goes 10 to 11 to
		// 12, and -1 then brings it back to 11, so each call steps from the current size.
		larger.setAlignment((byte) 1);
		larger.applyToRange(new CellRange(1, 2, 1, 2));
		assertEquals(11f, fontAt(sheet, 1, 2).getSize());
		larger.applyToRange(new CellRange(1, 2, 1, 2));
		assertEquals(12f, fontAt(sheet, 1, 2).getSize());
		CellStyleApplier smaller = new CellStyleApplier(sheet);
		smaller.setAlignment((byte) -1);
		smaller.applyToRange(new CellRange(1, 2, 1, 2));
		assertEquals(11f, fontAt(sheet, 1, 2).getSize());

		CellStyleApplier italic = new CellStyleApplier(sheet);
		italic.setFontAttributes(false, (byte) 0, false, null, false, 0f, false, (byte) 0, false, false, true, true,
				false, false, false, false, false);
		// Italic is applied to the cell font and to each run's font, while the text, the run
		// starts and the second run's bold all stay.
		italic.applyToRange(new CellRange(1, 1, 1, 1));
		assertTrue(fontAt(sheet, 1, 1).isItalic());
		assertEquals("Hello World", sheet.getTextAt(1, 1, true));
		TextRun[] runs = sheet.getRichTextAt(1, 1);
		assertEquals(2, runs.length);
		assertEquals(0, runs[0].getStart());
		assertEquals(6, runs[1].getStart());
		assertTrue(fonts.get(runs[0].getStyleIndex()).isItalic());
		assertFalse(fonts.get(runs[0].getStyleIndex()).isBold());
		assertTrue(fonts.get(runs[1].getStyleIndex()).isItalic());
		assertTrue(fonts.get(runs[1].getStyleIndex()).isBold());
	}

	/**
	 * Draws all four outer edges thin in colour 8, with the inside lines and the diagonal left
	 * off.
	 */
	private static CellStyleApplier outline(CVSheet sheet) {
		CellStyleApplier applier = new CellStyleApplier(sheet);
		applier.setEdgeStyles(true, (byte) 8, (byte) 1, true, (byte) 8, (byte) 1, true, (byte) 8, (byte) 1, true,
				(byte) 8, (byte) 1, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0,
				false, (byte) 0);
		return applier;
	}

	/** A font size step on whole rows and whole columns changes each cell once: values, formatted blanks, empty cells. */
	@Test
	void stepsFontSizeOnceOnWholeRowsAndColumns() {
		CVSheet sheet = newSheet();
		Cell filled = new Cell();
		filled.setFillType((byte) 1);
		filled.setForeColor((byte) 13);
		short fill = (short) sheet.getWorkbook().getNumberFormats().indexOf(filled);
		sheet.setNumberAt(1, 1, 1, (short) 0); // B2
		sheet.setStyleAt(1, 3, fill); // D2: a formatted blank
		sheet.setNumberAt(5, 5, 2, (short) 0); // F6
		sheet.setNumberAt(6, 0, 3, (short) 0); // A7: row 7 exists, F7 is empty

		CellStyleApplier larger = new CellStyleApplier(sheet);
		larger.setAlignment((byte) 1);
		// Rows 2:3 are stepped once each: the value B2, the formatted blank D2 and the empty E2
		// all go from 10 to 11.
		larger.applyToRange(new CellRange(1, 0, 2, sheet.getMaxCol())); // rows 2:3
		assertEquals(11f, fontAt(sheet, 1, 1).getSize(), "B2");
		assertEquals(11f, fontAt(sheet, 1, 3).getSize(), "D2");
		// Only the size changes, so D2 keeps its yellow fill.
		assertEquals(13, sheet.getFormatAt(1, 3).getBackground(), "D2 keeps its fill");
		assertEquals(11f, fontAt(sheet, 1, 4).getSize(), "E2");
		assertEquals(10f, fontAt(sheet, 3, 1).getSize(), "B4");

		// Column F steps F6, F7 and F9 from 10 to 11; F2 was already 11 from the row step and
		// becomes 12, each step counted once.
		larger.applyToRange(new CellRange(0, 5, sheet.getMaxRow(), 5)); // column F
		assertEquals(11f, fontAt(sheet, 5, 5).getSize(), "F6");
		assertEquals(11f, fontAt(sheet, 6, 5).getSize(), "F7");
		assertEquals(11f, fontAt(sheet, 8, 5).getSize(), "F9");
		assertEquals(12f, fontAt(sheet, 1, 5).getSize(), "F2: row 2 was 11");
		assertEquals(10f, fontAt(sheet, 6, 0).getSize(), "A7");
	}

	/** An outline around whole rows 2:3 and around whole columns F:G: edges on the first/last row or column only. */
	@Test
	void outlinesWholeRowsAndColumns() {
		CVSheet sheet = newSheet();
		sheet.setNumberAt(1, 1, 1, (short) 0); // B2
		sheet.setNumberAt(2, 1, 2, (short) 0); // B3
		sheet.setNumberAt(6, 5, 3, (short) 0); // F7
		sheet.setNumberAt(6, 6, 4, (short) 0); // G7

		// Around whole rows 2:3 the top line falls only on row 2 and the bottom line only on row
		// 3, even at the unwritten J2; the left edge goes on column A alone.
		outline(sheet).applyToRange(new CellRange(1, 0, 2, sheet.getMaxCol()));
		assertEquals(1, borders(sheet, 1, 1)[1], "B2 top");
		assertEquals(0, borders(sheet, 1, 1)[3], "B2 bottom");
		assertEquals(1, borders(sheet, 2, 1)[3], "B3 bottom");
		assertEquals(0, borders(sheet, 2, 1)[1], "B3 top");
		assertEquals(1, borders(sheet, 1, 9)[1], "J2 top");
		assertEquals(1, borders(sheet, 2, 9)[3], "J3 bottom");
		assertEquals(1, borders(sheet, 1, 0)[0], "A2 left");
		assertEquals(0, borders(sheet, 1, 1)[0], "B2 left");
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, borders(sheet, 3, 1), "B4");

		// Around columns F:G the left line falls on F and the right line on G at every row, and
		// the top line only on row 0; H7 beside them stays bare.
		outline(sheet).applyToRange(new CellRange(0, 5, sheet.getMaxRow(), 6));
		assertEquals(1, borders(sheet, 6, 5)[0], "F7 left");
		assertEquals(0, borders(sheet, 6, 5)[2], "F7 right");
		assertEquals(1, borders(sheet, 6, 6)[2], "G7 right");
		assertEquals(0, borders(sheet, 6, 6)[0], "G7 left");
		assertEquals(1, borders(sheet, 99, 5)[0], "F100 left");
		assertEquals(1, borders(sheet, 99, 6)[2], "G100 right");
		assertEquals(1, borders(sheet, 0, 5)[1], "F1 top");
		assertEquals(0, borders(sheet, 99, 5)[1], "F100 top");
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, borders(sheet, 6, 7), "H7");
	}
}
