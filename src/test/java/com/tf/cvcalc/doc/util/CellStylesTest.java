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
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Workbook;

class CellStylesTest {

	private static CVSheet newSheet() {
		Workbook wb = new Workbook();
		wb.initFormatRegistry(); // as ExportRange does; initAll does not build it
		wb.createSheets(1);
		return wb.getSheet(0);
	}

	private static Style fontAt(CVSheet sheet, int row, int col) {
		return sheet.getStyleFor(sheet.getFormatAt(row, col));
	}

	/** Job 19: bold, a bottom border, a yellow fill, "0.00", centred and unlocked on B2:D3. */
	@Test
	void appliesFormatsToRange() {
		CVSheet sheet = newSheet();
		sheet.setNumberAt(1, 1, 1.5, (short) 0);
		sheet.setNumberAt(2, 2, 2.25, (short) 0);
		sheet.setNumberAt(1, 4, 7, (short) 0); // E2, outside
		short fmt = sheet.getWorkbook().getFormatRegistry().intern("0.00");

		CellStyleApplier applier = new CellStyleApplier(sheet);
		applier.setFontAttributes(false, (byte) 0, false, null, false, 0f, false, (byte) 0, true, true, false, false,
				false, false, false, false, false);
		// bottom edge of the range: thin (1), colour 8
		applier.setEdgeStyles(false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0,
				true, (byte) 8, (byte) 1, false, (byte) 0, (byte) 0, false, (byte) 0, (byte) 0, false, (byte) 0,
				(byte) 0, false, (byte) 0);
		// solid fill (pattern 1) in colour 13 (yellow)
		applier.setIndent(false, (byte) 0, true, (byte) 13, true, (byte) 1);
		applier.setStyleIndex(fmt);
		applier.setBaseStyle(true, 2, false, (byte) 0, false, 0, false, false, false, false, false, false, false,
				(short) 0);
		applier.setLockFlags(true, false, false, false);
		applier.applyToRange(new CellRange(1, 1, 2, 3));

		for (int row = 1; row <= 2; row++)
			for (int col = 1; col <= 3; col++) {
				Cell xf = sheet.getFormatAt(row, col);
				String at = "R" + row + "C" + col;
				assertTrue(fontAt(sheet, row, col).isBold(), at);
				assertEquals("Arial", fontAt(sheet, row, col).getName(), at);
				assertEquals("0.00", sheet.getWorkbook().getFormatRegistry().getFormat(xf.getFormatIndex()).getPattern(), at);
				assertEquals(1, xf.getFillType(), at);
				assertEquals(13, xf.getBackground(), at);
				assertEquals(2, xf.getRowSpan(), at); // horizontal alignment: centre
				assertFalse(xf.isLocked(), at);
				assertEquals(row == 2 ? 1 : 0, xf.getBottomBorderType(), at);
				assertEquals(row == 2 ? 8 : 0, xf.getBottomBorderColor(), at);
				assertEquals(0, xf.getTopBorderType(), at);
				assertEquals(0, xf.getLeftBorderType(), at);
				assertEquals(0, xf.getRightBorderType(), at);
			}
		// the values stay
		assertEquals(1.5, sheet.getNumberAt(1, 1));
		assertEquals(2.25, sheet.getNumberAt(2, 2));
		// outside: A1, B1, A2, E2, E3, B4, D4, E4 keep the default format
		int[][] outside = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 4 }, { 2, 4 }, { 3, 1 }, { 3, 3 }, { 3, 4 } };
		for (int i = 0; i < outside.length; i++) {
			Cell xf = sheet.getFormatAt(outside[i][0], outside[i][1]);
			String at = "R" + outside[i][0] + "C" + outside[i][1];
			assertFalse(fontAt(sheet, outside[i][0], outside[i][1]).isBold(), at);
			assertEquals(0, xf.getFormatIndex(), at);
			assertEquals(0, xf.getFillType(), at);
			assertEquals(0, xf.getRowSpan(), at);
			assertTrue(xf.isLocked(), at);
			assertEquals(0, xf.getBorderIndex() & 0xFFFFF, at);
		}
		assertEquals(7, sheet.getNumberAt(1, 4));
	}

	private static boolean bold(CVSheet sheet, int row, int col) {
		return fontAt(sheet, row, col).isBold();
	}

	/** Whole rows, whole columns and "to the last row": the row/column formats hold the change for empty cells. */
	@Test
	void appliesToWholeRowsColumnsAndToLastRow() {
		CVSheet sheet = newSheet();
		int maxRow = sheet.getMaxRow();
		int maxCol = sheet.getMaxCol();
		sheet.setNumberAt(1, 1, 1, (short) 0); // B2
		sheet.setNumberAt(4, 0, 2, (short) 0); // A5
		sheet.setNumberAt(4, 1, 3, (short) 0); // B5
		sheet.setNumberAt(4, 3, 4, (short) 0); // D5

		CellStyleApplier rows = new CellStyleApplier(sheet);
		rows.setFontAttributes(false, (byte) 0, false, null, false, 0f, false, (byte) 0, true, true, false, false,
				false, false, false, false, false);
		rows.applyToRange(new CellRange(1, 0, 2, maxCol)); // rows 2:3
		assertTrue(bold(sheet, 1, 1), "B2");
		assertTrue(bold(sheet, 1, 4), "E2");
		assertTrue(bold(sheet, 2, 0), "A3");
		assertTrue(bold(sheet, 2, maxCol), "IV3");
		assertFalse(bold(sheet, 0, 1), "B1");
		assertFalse(bold(sheet, 3, 1), "B4");
		assertFalse(bold(sheet, 4, 0), "A5");

		CellStyleApplier columns = new CellStyleApplier(sheet);
		columns.setIndent(false, (byte) 0, true, (byte) 13, true, (byte) 1);
		columns.applyToRange(new CellRange(0, 1, maxRow, 2)); // columns B:C
		assertEquals(13, sheet.getFormatAt(4, 1).getBackground(), "B5");
		assertEquals(13, sheet.getFormatAt(99, 2).getBackground(), "C100");
		assertEquals(13, sheet.getFormatAt(0, 1).getBackground(), "B1");
		assertEquals(13, sheet.getFormatAt(1, 1).getBackground(), "B2");
		assertTrue(bold(sheet, 1, 1), "B2 stays bold");
		assertEquals(Cell.NO_FILL, sheet.getFormatAt(4, 0).getBackground(), "A5");
		assertEquals(Cell.NO_FILL, sheet.getFormatAt(4, 3).getBackground(), "D5");
		assertEquals(Cell.NO_FILL, sheet.getFormatAt(1, 4).getBackground(), "E2");

		short fmt = sheet.getWorkbook().getFormatRegistry().intern("0.00");
		CellStyleApplier toLastRow = new CellStyleApplier(sheet);
		toLastRow.setStyleIndex(fmt);
		toLastRow.applyToRange(new CellRange(9, 3, maxRow, 3)); // D10:D65536
		assertEquals(fmt, sheet.getFormatAt(9, 3).getFormatIndex(), "D10");
		assertEquals(fmt, sheet.getFormatAt(maxRow, 3).getFormatIndex(), "D65536");
		assertEquals(0, sheet.getFormatAt(4, 3).getFormatIndex(), "D5");
		assertEquals(0, sheet.getFormatAt(0, 3).getFormatIndex(), "D1");
		assertEquals(0, sheet.getFormatAt(9, 2).getFormatIndex(), "C10");
		assertEquals(0, sheet.getFormatAt(9, 4).getFormatIndex(), "E10");
		assertEquals(4, sheet.getNumberAt(4, 3));
	}

	/** An XF with the given font (bold/italic Arial 10), number format, solid fill colour, alignment, lock and bottom border. */
	private static short xf(CVSheet sheet, boolean bold, boolean italic, short numberFormat, byte fill, int hAlign,
			boolean locked, byte bottomStyle) {
		FormatPool fonts = sheet.getWorkbook().getFormatPool();
		NumberFormats xfs = sheet.getWorkbook().getNumberFormats();
		Style font = (Style) fonts.get(0).clone();
		font.setBold(bold);
		font.setItalic(italic);
		Cell cell = new Cell();
		cell.setFontIndex((short) fonts.indexOf(font));
		cell.setFormatIndex(numberFormat);
		cell.setFillType((byte) 1);
		cell.setForeColor(fill);
		cell.setHorizontalAlignment(hAlign);
		cell.setLocked(locked);
		cell.setBottomBorderStyle(bottomStyle);
		cell.setBottomBorderColor(bottomStyle == 0 ? (byte) 0 : (byte) 8);
		return (short) xfs.indexOf(cell);
	}

	/** Job 20: the common format of B2:C3 where the cells agree, then where C3 differs. */
	@Test
	void collectsCommonFormat() {
		CVSheet sheet = newSheet();
		short fmt = sheet.getWorkbook().getFormatRegistry().intern("0.00");
		short top = xf(sheet, true, false, fmt, (byte) 13, 2, false, (byte) 0);
		short bottom = xf(sheet, true, false, fmt, (byte) 13, 2, false, (byte) 1); // thin bottom edge
		sheet.setNumberAt(1, 1, 1, top);
		sheet.setNumberAt(1, 2, 2, top);
		sheet.setNumberAt(2, 1, 3, bottom);
		sheet.setStyleAt(2, 2, bottom); // C3 blank with the format
		CellRange b2c3 = new CellRange(1, 1, 2, 2);

		CellFormatCollector same = new CellFormatCollector(sheet.getWorkbook());
		same.applyRange(b2c3);
		assertTrue(same.isAllUniform());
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
		assertEquals(-1, mixed.getCommonFillFore());
		assertFalse(mixed.isFillUniform());
		assertEquals(CellFormatCollector.MARK_DIRTY, mixed.getCommonNumberFlag());
		assertEquals(CellFormatCollector.MARK_DIRTY, mixed.getCommonProtect());
		assertEquals(2, mixed.getCommonRowSpan());
		assertTrue(mixed.isCommonFormatUniform());
		assertFalse(mixed.isAllUniform());
	}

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

		assertArrayEquals(new int[] { 1, 1, 3, 3 }, borders(sheet, 1, 1), "B2");
		assertArrayEquals(new int[] { 3, 1, 1, 3 }, borders(sheet, 1, 3), "D2");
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
		assertEquals(3, sheet.getNumberAt(4, 2));
	}

	/** A caller formats the sheet's current selection of two ranges, then collects the common format of it. */
	@Test
	void formatsAndCollectsTheCurrentSelection() {
		CVSheet sheet = newSheet();
		sheet.setNumberAt(1, 1, 1, (short) 0); // B2
		sheet.setNumberAt(1, 2, 2, (short) 0); // C2, not selected
		sheet.getCellSelection().setRange(1, 1, 2, 1); // B2:B3
		sheet.getCellSelection().appendRange(1, 3, 1, 4); // D2:E2

		CellStyleApplier applier = new CellStyleApplier(sheet);
		applier.setFontAttributes(false, (byte) 0, true, "Courier New", true, 12f, true, (byte) 10, false, false,
				true, true, true, true, false, false, false);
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
		assertEquals("", mixed.getFontName());
		assertEquals(-1f, mixed.getFontSize());
		assertEquals(56, mixed.getFontStyle());
		assertEquals(2, mixed.getFontItalic());
		assertFalse(mixed.isFontUniform());
	}
}
