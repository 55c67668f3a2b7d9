package com.tf.cvcalc.doc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.base.format.Cell;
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
}
