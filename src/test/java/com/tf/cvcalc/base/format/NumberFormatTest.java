package com.tf.cvcalc.base.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Workbook;

class NumberFormatTest {

	/** Returns the index of an XF of the workbook whose number format has the given code. */
	private static short style(Workbook wb, String code) {
		Cell xf = new Cell();
		xf.setFormatIndex(wb.getFormatRegistry().intern(code));
		return (short) wb.getNumberFormats().indexOf(xf);
	}

	@Test
	void job3ShowsCellValuesThroughTheirNumberFormat() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sheet = wb.getSheet(0);
		String[] codes = { "General", "0.00", "#,##0", "0%", "0.00E+00", "# ?/?", "m/d/yyyy", "h:mm" };
		double[] values = { 1234.5, 3.14159, 1234567, 0.125, 12345, 1.25, 45366, 0.75 };
		String[] shown = { "1234.5", "3.14", "1,234,567", "13%", "1.23E+04", "1 1/4", "3/15/2024", "18:00" };
		for (int i = 0; i < codes.length; i++) {
			sheet.setNumberAt(i, 0, values[i], style(wb, codes[i]));
			assertEquals(shown[i], new String(sheet.getCharsAt(i, 0)), codes[i]);
			short formatId = wb.getNumberFormats().get(sheet.getStyleIndexAt(i, 0)).getFormatIndex();
			assertEquals(shown[i], new String(sheet.getFormattedChars(sheet.getCellData(i, 0), formatId)), codes[i]);
		}
		assertEquals("3/15/2024", sheet.getDisplayText(6, 0));
		assertEquals("3.14159", sheet.getDisplayText(1, 0));
		StyleManager parser = wb.getStyleManager();
		assertEquals(1234.5, parser.parseValue("1,234.5", false), 1e-12);
		assertEquals(0.12, parser.parseValue("12%", false), 1e-12);
		assertEquals(45366, parser.parseValue("3/15/2024", false), 1e-12);
		assertEquals(1, parser.parseValue("TRUE", true), 1e-12);
	}
}
