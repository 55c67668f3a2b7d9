/*
 * Checks how a workbook shows numbers through number-format codes and how typed text is parsed
 * back into numbers. Most cases go through one of two paths: a cell on a sheet, read back as shown
 * characters or edit text, or a code applied to a bare value with the helper show. The class-wide
 * hooks pin the default locale to US so that separators, month names and AM/PM in the expected
 * strings hold, and afterwards put the previous default back.
 */
package com.tf.cvcalc.base.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.FormulaValues;

class NumberFormatTest {
	/**
	 * The default locale found before the tests, so restoreLocale can leave it as it was for other
	 * test classes.
	 */
	private static Locale saved;

	@BeforeAll
	static void useUsLocale() {
		saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
	}

	@AfterAll
	static void restoreLocale() {
		Locale.setDefault(saved);
	}

	/** Returns the index of an XF of the workbook whose number format has the given code. */
	private static short style(Workbook wb, String code) {
		// A blank Cell serves as a template XF that differs only in its format index, which intern
		// gives for the code. The index the number-format list returns for it is used as the style
		// argument of the set*At calls.
		Cell xf = new Cell();
		xf.setFormatIndex(wb.getFormatRegistry().intern(code));
		return (short) wb.getNumberFormats().indexOf(xf);
	}

	private static String show(String code, double value) {
		// Each call uses a fresh workbook, so no styles carry over. The last argument picks the
		// date system: 0 counts serials from 1900 and 1 from 1904, as
		// datesAndTimesInBothDateSystems shows.
		return new String(new Workbook().getFormatSet().format(code, value, 0));
	}

	@Test
	void showsCellValuesThroughTheirNumberFormat() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sheet = wb.getSheet(0);
		String[] codes = { "General", "0.00", "#,##0", "0%", "0.00E+00", "# ?/?", "m/d/yyyy", "h:mm" };
		double[] values = { 1234.5, 3.14159, 1234567, 0.125, 12345, 1.25, 45366, 0.75 };
		String[] shown = { "1234.5", "3.14", "1,234,567", "13%", "1.23E+04", "1 1/4", "3/15/2024", "18:00" };
		for (int i = 0; i < codes.length; i++) {
			// Row i+1, column 2 gets the i-th value. Both the cell's own style and
			// getFormattedChars, using the format index read back from that cell's XF, must give
			// the same text.
			sheet.setNumberAt(i + 1, 2, values[i], style(wb, codes[i]));
			assertEquals(shown[i], new String(sheet.getCharsAt(i + 1, 2)), codes[i]);
			short formatId = wb.getNumberFormats().get(sheet.getStyleIndexAt(i + 1, 2)).getFormatIndex();
			assertEquals(shown[i], new String(sheet.getFormattedChars(sheet.getCellData(i + 1, 2), formatId)), codes[i]);
		}
		// the edit text: dates stay dates, numbers lose their format
		assertEquals("3/15/2024", sheet.getDisplayText(7, 2));
		assertEquals("3.14159", sheet.getDisplayText(2, 2));
		StyleManager parser = wb.getStyleManager();
		// With false, "TRUE" is refused (see parsingTypedText). With true it parses as 1.
		assertEquals(1234.5, parser.parseValue("1,234.5", false), 1e-12);
		assertEquals(0.12, parser.parseValue("12%", false), 1e-12);
		assertEquals(45366, parser.parseValue("3/15/2024", false), 1e-12);
		assertEquals(1, parser.parseValue("TRUE", true), 1e-12);
	}

	@Test
	void editTextOfEachNumberKind() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sheet = wb.getSheet(0);
		// an integer (NumericValue), a short decimal (FloatToken) and a long one (DoubleToken) under date formats
		sheet.setNumberAt(0, 0, 45366, style(wb, "d-mmm-yy"));
		sheet.setNumberAt(1, 0, 45366.5, style(wb, "m/d/yyyy h:mm"));
		sheet.setNumberAt(2, 0, 0.123456789012, style(wb, "h:mm:ss"));
		sheet.setNumberAt(3, 0, 0, style(wb, "h:mm"));
		sheet.setNumberAt(4, 0, -5, style(wb, "m/d/yyyy"));
		sheet.setNumberAt(5, 0, 42, style(wb, "0.00"));
		assertEquals("3/15/2024", sheet.getDisplayText(0, 0));
		assertEquals("3/15/2024 12:00:00 PM", sheet.getDisplayText(1, 0));
		assertEquals("2:57:47 AM", sheet.getDisplayText(2, 0));
		assertEquals("12:00:00 AM", sheet.getDisplayText(3, 0));
		// A negative serial under a date format keeps "-5" as edit text, but its shown text is all
		// hashes.
		assertEquals("-5", sheet.getDisplayText(4, 0));
		assertEquals("42", sheet.getDisplayText(5, 0));
		assertEquals("15-Mar-24", new String(sheet.getCharsAt(0, 0)));
		assertEquals("########", new String(sheet.getCharsAt(4, 0)));
	}

	@Test
	void textBooleanAndErrorCellsThroughTheirFormat() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sheet = wb.getSheet(0);
		// Four sections: positive; negative; zero; text. Only the text cell takes the "Name: "
		// section. The boolean and the byte cell show their own text whatever the format.
		short textFormat = style(wb, "0.00;-0.00;0;\"Name: \"@");
		sheet.setIntAt(0, 0, wb.addEntry("Ann"), textFormat);
		sheet.setBooleanAt(1, 0, true, textFormat);
		sheet.setByteAt(2, 0, (byte) 7, textFormat);
		sheet.setNumberAt(3, 0, 7, style(wb, "@"));
		assertEquals("Name: Ann", new String(sheet.getCharsAt(0, 0)));
		assertEquals("TRUE", new String(sheet.getCharsAt(1, 0)));
		assertEquals("#DIV/0!", new String(sheet.getCharsAt(2, 0)));
		assertEquals("7", new String(sheet.getCharsAt(3, 0)));
		// An XF with only the quote prefix set: the shown text leaves out the apostrophe and the
		// edit text puts it in front.
		Cell quoted = new Cell();
		quoted.setQuotePrefix(true);
		sheet.setIntAt(4, 0, wb.addEntry("007"), (short) wb.getNumberFormats().indexOf(quoted));
		assertEquals("007", new String(sheet.getCharsAt(4, 0)));
		assertEquals("'007", sheet.getDisplayText(4, 0));
		// A code is applied to A1's data directly, without going through a cell style.
		short formatId = wb.getFormatRegistry().intern("\"<\"@\">\"");
		assertEquals("<Ann>", new String(sheet.getFormattedChars(sheet.getCellData(0, 0), formatId)));
	}

	@Test
	void sectionsForNegativeZeroTextAndConditions() {
		// The second section gives negatives their own sign, so the parentheses replace the minus.
		// An empty section shows nothing. Bracketed conditions choose the section, a trailing
		// comma divides by 1000, and "_(" pads one space.
		assertEquals("(1,234.50)", show("#,##0.00;(#,##0.00)", -1234.5));
		assertEquals("1,234.50", show("#,##0.00;[Red](#,##0.00)", 1234.5));
		assertEquals("-1.50", show("0.00;[Red]-0.00", -1.5));
		assertEquals("zero", show("0;-0;\"zero\"", 0));
		assertEquals("", show("0;;", -3));
		assertEquals("-3", show("0", -3));
		assertEquals("low", show("[<100]\"low\";\"high\"", 50));
		assertEquals("high", show("[<100]\"low\";\"high\"", 150));
		assertEquals("12K", show("[>=1000]#,##0,\"K\";0", 12345));
		assertEquals("500", show("[>=1000]#,##0,\"K\";0", 500));
		assertEquals(" 42 ", show("_(0_)", 42));
		assertEquals("$5.00", show("[$$-409]0.00", 5));
	}

	@Test
	void roundingAndGeneral() {
		// 2.675 as a double lies just below 2.675, yet "2.68" is expected. Halves round away from
		// zero, and "-0.0" keeps the sign of a value that rounds to zero.
		assertEquals("2.68", show("0.00", 2.675));
		assertEquals("1", show("0", 0.5));
		assertEquals("-1", show("0", -0.5));
		assertEquals("1,000", show("#,##0", 999.5));
		assertEquals("-0.0", show("0.0", -0.04));
		assertEquals(".5", show("#.##", 0.5));
		// General keeps up to about eleven significant characters and switches to exponent form
		// for very large or very small values.
		assertEquals("0.3", show("General", 0.1 + 0.2));
		assertEquals("0.333333333", show("General", 1.0 / 3));
		assertEquals("123456.7891", show("General", 123456.7891234));
		assertEquals("1.23457E+12", show("General", 1234567890123.0));
		assertEquals("-1E-10", show("General", -1e-10));
		assertEquals("12.3%", show("0.0%", 0.1234));
		assertEquals("1,235", show("#,##0,", 1234567));
		assertEquals("1.2", show("0.0,,", 1234567));
		assertEquals("1.23E-04", show("0.00E+00", 0.000123));
		assertEquals("12.3E+3", show("##0.0E+0", 12345));
		assertEquals("0.00E+00", show("0.00E+00", 0));
		assertEquals("#NUM!", show("0", Double.POSITIVE_INFINITY));
	}

	@Test
	void roundingToTheFormatKeepsTheShownValue() {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet sheet = wb.getSheet(0);
		// With the flag true, the stored value becomes the rounded shown value, so 1.005 reads
		// back as exactly 1.01.
		sheet.setNumberAtFlagged(0, 0, 1.005, style(wb, "0.00E+00"), true);
		assertEquals("1.01E+00", new String(sheet.getCharsAt(0, 0)));
		assertEquals(1.01, sheet.getNumberAt(0, 0), 0);
	}

	@Test
	void fractions() {
		// "??" allows denominators up to 99. A fixed denominator of 8 gives 0.3*8=2.4, which
		// rounds to 2/8. Without "#" the whole part stays in the numerator (7/4).
		assertEquals("3 14/99", show("# ??/??", 3.14159));
		assertEquals("-1 1/4", show("# ?/?", -1.25));
		assertEquals("2 2/8", show("# ?/8", 2.3));
		assertEquals("7/4", show("?/?", 1.75));
		assertEquals("1/3", show("?/?", 0.3333));
	}

	@Test
	void datesAndTimesInBothDateSystems() {
		FormatSet f = new Workbook().getFormatSet();
		// In the 1900 system serial 60 shows 2/29/1900 and 61 shows 3/1/1900. The 1904 system
		// starts at 0 and gives the same date 1462 lower.
		assertEquals("1/1/1900", new String(f.format("m/d/yyyy", 1, 0)));
		assertEquals("2/29/1900", new String(f.format("m/d/yyyy", 60, 0)));
		assertEquals("3/1/1900", new String(f.format("m/d/yyyy", 61, 0)));
		assertEquals("1/1/1904", new String(f.format("m/d/yyyy", 0, 1)));
		assertEquals("3/15/2024", new String(f.format("m/d/yyyy", 45366 - 1462, 1)));
		assertEquals("Friday, March 15, 2024", show("dddd, mmmm d, yyyy", 45366));
		assertEquals("Fri 03/15/24", show("ddd mm/dd/yy", 45366));
		assertEquals("2024-03-15 12:05", show("yyyy-mm-dd hh:mm", 45366.5 + 5 / 1440.0));
		assertEquals("6:00 PM", show("h:mm AM/PM", 0.75));
		assertEquals("12:00 AM", show("h:mm AM/PM", 0));
		// Bracketed units count elapsed time past their usual limit: 1.5 days is 36 hours.
		assertEquals("36:00", show("[h]:mm", 1.5));
		assertEquals("90:30", show("[mm]:ss", 90.5 / 1440));
		assertEquals("00:01.5", show("mm:ss.0", 1.5 / 86400));
		assertEquals("M", show("mmmmm", 45366));
		assertEquals("########", show("m/d/yyyy", -1));
	}

	@Test
	void parsingTypedText() throws FunctionException {
		StyleManager p = new Workbook().getStyleManager();
		// Parentheses mean negative, and currency signs and thousands separators are dropped.
		// Times become fractions of a day, so 12:30 is 12.5/24.
		assertEquals(-1234, p.parseValue("(1,234)", false), 0);
		assertEquals(1234.5, p.parseValue("$1,234.50", false), 0);
		assertEquals(-0.12, p.parseValue("-12%", false), 1e-15);
		assertEquals(1500, p.parseValue("1.5E3", false), 0);
		assertEquals(12.5 / 24, p.parseValue("12:30", false), 1e-12);
		assertEquals(45366.75, p.parseValue("3/15/2024 18:00", false), 1e-9);
		assertEquals(45366, p.parseValue("15-Mar-2024", false), 0);
		assertEquals(1, p.parseValue("1/1/1900", false), 0);
		assertEquals(61, p.parseValue("3/1/1900", false), 0);
		assertEquals(0, p.parse("false", true), 0);
		// a formula's text operand goes through the same parser
		Workbook wb = new Workbook();
		// The formula path reports text it cannot read, such as "TRUE", as FunctionException,
		// while parseValue reports it as NumberFormatException.
		assertEquals(0.12, FormulaValues.stringToDouble(wb, false, "12%"), 1e-15);
		assertEquals(45366, FormulaValues.stringToDouble(wb, false, "3/15/2024"), 0);
		assertThrows(FunctionException.class, () -> FormulaValues.stringToDouble(wb, false, "TRUE"));
		assertThrows(NumberFormatException.class, () -> p.parseValue("TRUE", false));
		// A misplaced separator and a day past the month's end (2/30) are refused rather than read
		// loosely.
		assertThrows(NumberFormatException.class, () -> p.parseValue("1,23", false));
		assertThrows(NumberFormatException.class, () -> p.parseValue("abc", true));
		assertThrows(NumberFormatException.class, () -> p.parseValue("2/30/2024", false));
	}
}
