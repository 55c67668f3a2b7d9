package com.tf.cvcalc.doc.formula;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.DefinedNames;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.DocumentProperties;
import com.tf.cvcalc.doc.DocumentRegistry;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.filter.DocumentImportFilter;
import com.tf.cvcalc.doc.filter.FilterContext;
import com.tf.cvcalc.doc.filter.FilterFactory;
import com.tf.cvcalc.doc.filter.LabeledString;

class FormulaJobsTest {

	/** Sheet1: A1:A3 = 1,2,3, B1 = "hello", C1 = TRUE; Sheet2: A1 = 10, B3 = 7. */
	static Workbook book() {
		Workbook wb = new Workbook();
		wb.createSheets(2);
		wb.getSheet(0).setName("Sheet1");
		wb.getSheet(1).setName("Sheet2");
		CVSheet s = wb.getSheet(0);
		s.setNumberAt(0, 0, 1, (short) 0);
		s.setNumberAt(1, 0, 2, (short) 0);
		s.setNumberAt(2, 0, 3, (short) 0);
		s.setIntAt(0, 1, wb.addEntry("hello"), (short) 0);
		s.setBooleanAt(0, 2, true, (short) 0);
		wb.getSheet(1).setNumberAt(0, 0, 10, (short) 0);
		wb.getSheet(1).setNumberAt(2, 1, 7, (short) 0);
		return wb;
	}

	static byte[] compile(Workbook wb, String text) throws ByteRangeException {
		// Passing false compiles a cell formula. Names and chart series pass true, which makes a
		// reference formula.
		return wb.getFormulaEngine().getCompiler().compile(text, 0, false);
	}

	static Object eval(Workbook wb, String text) throws Exception {
		// This evaluates as a cell formula at sheet 0, row 0, column 0 (A1). Implicit intersection
		// and relative references follow this position.
		return wb.getFormulaEngine().getEvaluator().evaluateFormula(100, compile(wb, text), 0, 0, 0);
	}

	/**
	 * The ints keep the hex literals above 0x7F free of casts. The cast keeps the low eight bits,
	 * so 0x80 becomes -128.
	 */
	static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = (byte) b[i];
		}
		return r;
	}

	/** Text to token bytes (length, tArea rows then columns, tAttrSum, tInt, tMul); a bad formula reports where. */
	@Test
	void compilesFormulaTextToTokenBytesAndReportsWhereABadOneFails() throws Exception {
		Workbook wb = book();
		// The first two bytes are the token length, low byte first: 17 for the area token, 4 for
		// tAttrSum, 3 for tInt and 1 for tMul make 25, which is 0x19. The second case is 9 + 9 + 1
		// = 19, which is 0x13.
		assertArrayEquals(bytes(0x19, 0x00,
				0x25, 0x00, 0x00, 0x00, 0x80, 0x02, 0x00, 0x00, 0x80, 0x00, 0x00, 0x00, 0x80, 0x00, 0x00, 0x00, 0x80,
				0x19, 0x10, 0x00, 0x00, 0x1e, 0x02, 0x00, 0x05), compile(wb, "=SUM(A1:A3)*2"));
		// B3 relative, then $C$2 absolute: tRefV row 2 col 1, tRefV row 1 col 2 (operands of a cell formula's operator), tAdd
		assertArrayEquals(bytes(0x13, 0x00,
				0x44, 0x02, 0x00, 0x00, 0x80, 0x01, 0x00, 0x00, 0x80,
				0x44, 0x01, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00, 0x03), compile(wb, "=B3+$C$2"));

		ByteRangeException bad = assertThrows(ByteRangeException.class, () -> compile(wb, "=1+*2"));
		assertEquals(2, bad.getBeginIndex());
		assertEquals(3, bad.getEndIndex());
	}

	/** Stored bytes back to text, A1 and R1C1 (relative to the formula's cell B5). */
	@Test
	void showsStoredBytesAsTextInA1AndR1C1() throws Exception {
		Workbook wb = book();
		byte[] sum = compile(wb, "=SUM(A1:A3)*2");
		byte[] mixed = compile(wb, "=$A$1+A$2-Sheet2!B3/1.5");
		FormulaParser parser = wb.getFormulaEngine().getParser();
		// The arguments after the bytes are sheet, row and column of the formula's cell, here B5.
		// A1 text does not depend on them, but R1C1 text does.
		assertEquals("=SUM(A1:A3)*2", parser.parseFormula(sum, 0, 4, 1));
		assertEquals("=$A$1+A$2-Sheet2!B3/1.5", parser.parseFormula(mixed, 0, 4, 1));

		FormulaParser r1c1 = new FormulaParser(wb, true);
		// Seen from B5, A1 is four rows up and one column left: R[-4]C[-1]. Absolute parts stay
		// absolute, and Sheet2!B3 is R[-2]C.
		assertEquals("=SUM(R[-4]C[-1]:R[-2]C[-1])*2", r1c1.parseFormula(sum, 0, 4, 1));
		assertEquals("=R1C1+R2C[-1]-Sheet2!R[-2]C/1.5", r1c1.parseFormula(mixed, 0, 4, 1));
	}

	/** The evaluator on operators, references, 3-D references, IF/CHOOSE, functions, arrays. */
	@Test
	void evaluatesFormulas() throws Exception {
		Workbook wb = book();
		assertEquals(12.0, eval(wb, "=SUM(A1:A3)*2"));
		assertEquals("big", eval(wb, "=IF(A2>1,\"big\",\"small\")"));
		assertEquals("small", eval(wb, "=IF(A1>1,\"big\",\"small\")"));
		assertEquals(11.0, eval(wb, "=Sheet2!A1+1"));
		assertEquals(5.0, eval(wb, "=LEN(B1)"));
		assertEquals(Boolean.TRUE, eval(wb, "=AND(C1,TRUE)"));
		assertEquals("b", eval(wb, "=CHOOSE(2,\"a\",\"b\")"));
		// ';' separates rows and ',' separates columns: 1 + 2 + 3 + 4 = 10.
		assertEquals(10.0, eval(wb, "=SUM({1,2;3,4})"));
		// 1 + 2 + 3 + 10 + 7 = 23.
		assertEquals(23.0, eval(wb, "=SUM(A1:A3,Sheet2!A1,Sheet2!B3)"));
		// Errors are returned as values whose text is the error, not thrown.
		assertEquals("#DIV/0!", eval(wb, "=A1/0").toString());
	}

	/** Define names (a region, a compiled reference), look them up, use them, remove one. */
	@Test
	void definesLooksUpUsesAndRemovesNames() throws Exception {
		Workbook wb = book();
		DefinedNames names = wb.getCellStore();
		FormulaSupport fe = wb.getFormulaEngine();
		// Region takes the sheet index, then first row, first column, last row and last column, so
		// (0, 0, 2, 0) is A1:A3. A final true marks the name loaded; a name stored with false is
		// not found.
		names.storeEntry("Data", -1, new Region(DocUtils.pageIndexOf(wb.getSheet(0)), 0, 0, 2, 0), true);
		names.storeEntryData("Ten", fe.getCompiler().compile("=Sheet2!$A$1", 0, true), -1, (short) 0, true);

		// Looking a name up ignores case: "data" finds "Data".
		assertEquals("=Sheet1!$A$1:$A$3", fe.getParser().parseFormulaAt(names.findName("data").getData(), 0));
		assertEquals("=Sheet2!$A$1", fe.getParser().parseFormulaAt(names.findName("Ten").getData(), 0));
		byte[] sum = compile(wb, "=SUM(Data)");
		assertEquals(6.0, fe.getEvaluator().evaluateFormula(100, sum, 0, 0, 0));
		assertEquals(20.0, eval(wb, "=Ten*2"));
		assertEquals("=SUM(Data)+Ten", fe.getParser().parseFormulaAt(compile(wb, "=SUM(Data)+Ten"), 0));

		// Compiled formulas that use the removed name still evaluate. They give #NAME? rather than
		// throwing. Only compiling a new formula with an unknown name throws.
		assertTrue(names.removeEntry(names.indexOfName("Data")));
		assertNull(names.findName("Data").getData());
		assertEquals("#NAME?", fe.getEvaluator().evaluateFormula(100, sum, 0, 0, 0).toString());
		assertThrows(ByteRangeException.class, () -> compile(wb, "=SUM(Other)"));
		// Removing Data leaves Ten at its index, so formulas using Ten still work.
		assertEquals(20.0, eval(wb, "=Ten*2"));
	}

	/** A formula stored in a cell with its cached result (number, text), read back as bytes, text and value. */
	@Test
	void storesAFormulaWithItsCachedResultAndReadsBothBack() throws Exception {
		Workbook wb = book();
		CVSheet s = wb.getSheet(0);
		FormulaSupport fe = wb.getFormulaEngine();
		byte[] sum = compile(wb, "=SUM(A1:A3)*2");
		byte[] big = compile(wb, "=IF(A1>1,\"big\",\"small\")");
		double total = (Double) fe.getEvaluator().evaluateFormula(100, sum, 0, 0, 3);
		// The cached result is stored as the raw bits of the double: (1 + 2 + 3) * 2 = 12.
		s.setBinaryAt(0, 3, sum, Double.doubleToLongBits(total), (byte) 0, (short) 0);
		// Evaluated at D2, where it is stored. A1 is 1, so the test fails and the cached text is
		// "small".
		s.setStringAt(1, 3, big, (String) fe.getEvaluator().evaluateFormula(100, big, 0, 1, 3), (byte) 0, (short) 0);

		assertTrue(s.isFormulaAt(0, 3) && s.isFormulaAt(1, 3));
		assertEquals(12.0, s.getNumberAt(0, 3));
		assertEquals("small", s.getCellText(1, 3));
		com.tf.cvcalc.doc.FormulaValue cell = (com.tf.cvcalc.doc.FormulaValue) s.getCellData(0, 3);
		assertEquals(12.0, cell.getValue(wb));
		assertEquals("=SUM(A1:A3)*2", fe.getParser().parseFormula(cell.getBytes(), 0, 0, 3));
		assertEquals("=IF(A1>1,\"big\",\"small\")",
				fe.getParser().parseFormula(((com.tf.cvcalc.doc.FormulaValue) s.getCellData(1, 3)).getBytes(), 0, 1, 3));
	}

	/** The precedents of a formula, one region per sheet. */
	@Test
	void findsThePrecedentsOfAFormulaPerSheet() throws Exception {
		Workbook wb = book();
		// Ranges are grouped by sheet. Sheet1 holds A1:A3 and C1, Sheet2 holds B3, written as
		// zero-based row,column pairs.
		Region[] regions = wb.getFormulaEngine().extractRegions(compile(wb, "=SUM(A1:A3)+Sheet2!B3+C1"), 0);
		StringBuilder seen = new StringBuilder();
		for (Region r : regions) {
			seen.append(DocUtils.getCountAt(wb, r.getSheetIndex())).append(':');
			for (int i = 0; i < r.getSize(); i++) {
				com.tf.cvcalc.doc.CellRange c = r.getRange(i);
				seen.append(' ').append(c.getFirstRow()).append(',').append(c.getFirstColumn()).append('-').append(c.getLastRow()).append(',').append(c.getLastColumn());
			}
			seen.append(';');
		}
		assertEquals("0: 0,0-2,0 0,2-0,2;1: 2,1-2,1;", seen.toString());
	}

	/** The current region around a cell (rows first); the AutoSum range of a selection and its SUM formula. */
	@Test
	void findsTheCurrentRegionAndBuildsTheAutoSumFormula() throws Exception {
		Workbook wb = new Workbook();
		wb.createSheets(1);
		CVSheet s = wb.getSheet(0);
		for (int row = 1; row <= 3; row++) {
			s.setNumberAt(row, 1, row, (short) 0);
			s.setNumberAt(row, 2, row * 10, (short) 0);
		}
		com.tf.cvcalc.doc.RangeResolver2 resolver = new com.tf.cvcalc.doc.RangeResolver2();
		resolver.setSheet(s);
		// data B2:C4; the current region of C3, and of the empty B5 below it, which joins it
		assertEquals(new com.tf.cvcalc.doc.CellRange(1, 1, 3, 2), resolver.getRangeAt(2, 2));
		assertEquals(new com.tf.cvcalc.doc.CellRange(1, 1, 4, 2), resolver.getRangeAt(4, 1));
		assertEquals(new com.tf.cvcalc.doc.CellRange(1, 1, 3, 2), resolver.getAutoRangeAt(2, 1));
		// C1 is empty and touches the block from above, so the range starts at row 0.
		assertEquals(new com.tf.cvcalc.doc.CellRange(0, 1, 3, 2), resolver.getAutoRangeAt(0, 2));
		// the selection B2:B5 holds data in B2:B4: that is the AutoSum range
		com.tf.cvcalc.doc.CellRange used = resolver.resolveRange(new com.tf.cvcalc.doc.ParsedFormula(new com.tf.cvcalc.doc.CellRange(1, 1, 4, 1)));
		assertEquals(new com.tf.cvcalc.doc.CellRange(1, 1, 3, 1), used);
		// data below the selection is left out; a merged cell counts with all its rows, and the cells beside it too
		s.setNumberAt(9, 1, 9, (short) 0);
		assertEquals(used, resolver.resolveRange(new com.tf.cvcalc.doc.ParsedFormula(new com.tf.cvcalc.doc.CellRange(1, 1, 4, 1))));
		s.getMergedCells().addMerged(new com.tf.cvcalc.doc.CellRange(5, 1, 6, 1));
		s.setNumberAt(5, 1, 5, (short) 0);
		s.setNumberAt(5, 2, 50, (short) 0);
		// The merge B6:B7 counts with both its rows, and C6 beside it joins. The empty row 8 of
		// the selection is dropped.
		assertEquals(new com.tf.cvcalc.doc.CellRange(5, 1, 6, 2),
				resolver.resolveRange(new com.tf.cvcalc.doc.ParsedFormula(new com.tf.cvcalc.doc.CellRange(5, 1, 7, 2))));

		FormulaSupport fe = wb.getFormulaEngine();
		byte[] sum = fe.encodeRegion(new Region(0, used));
		assertEquals("=SUM(B2:B4)", fe.getParser().parseFormula(sum, 0, 4, 1));
		assertEquals(6.0, fe.getEvaluator().evaluateFormula(100, sum, 0, 4, 1));
		assertTrue(fe.isRefRecord(sum));
		Region two = new Region(0, 1, 1, 3, 1);
		two.addRange(new com.tf.cvcalc.doc.CellRange(1, 2, 3, 2));
		byte[] sum2 = fe.encodeRegion(two);
		assertEquals("=SUM(B2:B4,C2:C4)", fe.getParser().parseFormula(sum2, 0, 4, 3));
		// One SUM argument per range in the Region: 6 from B2:B4 plus 60 from C2:C4 makes 66.
		assertEquals(66.0, fe.getEvaluator().evaluateFormula(100, sum2, 0, 4, 3));
		assertTrue(fe.isRefRecord(sum2));
	}

	/** Chart series from a reference: numbers down a column and across a row (hidden rows and columns skipped), labels. */
	@Test
	void evaluatesChartSeriesValuesFromAReference() throws Exception {
		Workbook wb = book();
		// chart series are reference formulas
		FormulaCompiler compiler = wb.getFormulaEngine().getCompiler();
		CVSheet s = wb.getSheet(0);
		s.setNumberAt(0, 3, 4, (short) 0);
		s.setNumberAt(0, 4, 5, (short) 0);
		s.setIntAt(1, 1, wb.addEntry("x"), (short) 0);
		s.setIntAt(2, 1, wb.addEntry("y"), (short) 0);
		com.tf.cvcalc.doc.ChartData chart = new com.tf.cvcalc.doc.ChartData(s);
		ArrayFormulaEvaluator series = chart.getEvaluator();
		// Sheet1: A1:A3 = 1,2,3; B1:B3 = hello,x,y; C1 TRUE; D1 4; E1 5
		assertArrayEquals(new Double[] { 1.0, 2.0, 3.0 }, series.evaluateDoubles(compiler.compile("=Sheet1!$A$1:$A$3", 0, true)));
		// Across the row, text reads as 0 and TRUE as 1.
		assertArrayEquals(new Double[] { 1.0, 0.0, 1.0, 4.0, 5.0 }, series.evaluateDoubles(compiler.compile("=Sheet1!$A$1:$E$1", 0, true)));
		assertArrayEquals(new Double[] { 10.0 }, series.evaluateDoubles(compiler.compile("=Sheet2!$A$1", 0, true)));
		// a union of 3-D references gives no series, as one 3-D reference gives none
		assertNull(series.evaluateDoubles(compiler.compile("=(Sheet1:Sheet2!$A$1,Sheet1:Sheet2!$B$3)", 0, true)));
		// The flag is false to read labels down a column and true to read them across a row.
		assertArrayEquals(new String[] { "hello", "x", "y" }, series.evaluateStrings(compiler.compile("=Sheet1!$B$1:$B$3", 0, true), false));
		assertArrayEquals(new String[] { "1", "hello", "TRUE", "4", "5" }, series.evaluateStrings(compiler.compile("=Sheet1!$A$1:$E$1", 0, true), true));
		// Hiding row 2 and column B drops them from both series: 1, 3 down the column and 1, TRUE
		// as 1, 4, 5 across the row.
		s.getRow(1).setSuppressed(true);
		s.getColumnSizes().getOrCreateEntry(1).setAttrE(true);
		assertArrayEquals(new Double[] { 1.0, 3.0 }, series.evaluateDoubles(compiler.compile("=Sheet1!$A$1:$A$3", 0, true)));
		assertArrayEquals(new Double[] { 1.0, 1.0, 4.0, 5.0 }, series.evaluateDoubles(compiler.compile("=Sheet1!$A$1:$E$1", 0, true)));
	}

	/** Formula text typed with a locale's separators (German: decimal comma, ';' lists, '\\' between array columns) is switched to the default ones. */
	@Test
	void switchesALocalesSeparatorsToTheDefaultOnes() throws Exception {
		// The FORMAT locale is JVM-wide. The finally block restores it so that tests run after
		// this one still see the default separators.
		java.util.Locale before = java.util.Locale.getDefault(java.util.Locale.Category.FORMAT);
		java.util.Locale.setDefault(java.util.Locale.Category.FORMAT, java.util.Locale.GERMANY);
		try {
			Workbook wb = book();
			FormulaParser parser = wb.getFormulaEngine().getParser();
			// The decimal comma reads as 1.5 and ';' separates arguments, so the sum is 1.5 + 3 =
			// 4.5. Decoded text always uses the default separators.
			assertEquals("=SUM(1.5,A3)", parser.parseFormula(compile(wb, "=SUM(1,5;A3)"), 0, 0, 3));
			assertEquals(4.5, eval(wb, "=SUM(1,5;A3)"));
			// A ';' inside quotes stays text.
			assertEquals("x;y", eval(wb, "=IF(A1>0;\"x;y\";\"z\")"));
			assertEquals("=SUM({1,2;3,4})", parser.parseFormula(compile(wb, "=SUM({1\\2;3\\4})"), 0, 0, 3));
			// With a decimal comma, ",5" cannot follow a reference.
			assertThrows(ByteRangeException.class, () -> compile(wb, "=A1,5"));
		} finally {
			java.util.Locale.setDefault(java.util.Locale.Category.FORMAT, before);
		}
	}

	/** An import filter as a caller registers it: it builds Other.xls in memory (Data!A1:A2 = 21, 4; B1 = "text"; B2 = TRUE). */
	static class OtherBookFilter implements DocumentImportFilter {
		final List<String> opened;
		final Workbook book = new Workbook();

		OtherBookFilter(List<String> opened) {
			this.opened = opened;
		}

		public void execute(FilterContext context) {
			opened.add(context.getInputPath());
			book.createSheets(2);
			book.getSheet(0).setName("Data");
			book.getSheet(1).setName("Notes");
			book.getSheet(0).setNumberAt(0, 0, 21, (short) 0);
			book.getSheet(0).setNumberAt(1, 0, 4, (short) 0);
			book.getSheet(0).setIntAt(0, 1, book.addEntry("text"), (short) 0);
			book.getSheet(0).setBooleanAt(1, 1, true, (short) 0);
		}

		public boolean canImport() {
			// True only after execute has created the sheets.
			return book.getSheetCount() > 0;
		}

		public Workbook getDocument() {
			return book;
		}

		public LabeledString[] getInputSpecs() {
			return null;
		}

		public LabeledString[] getOutputSpecs() {
			return null;
		}

		public int getVersion() {
			return 0;
		}

		public com.tf.io.DocumentStream getStream() {
			return null;
		}

		public List getSheets() {
			return null;
		}

		public List getWarnings() {
			return null;
		}
	}

	/** A workbook saved as C:\\books\\Main.xls, with the import filter factory registered as a caller does. */
	static Workbook mainBook(List<String> opened) {
		// Every call uses the same registry name, so each call replaces the factory with one bound
		// to its own list. The registry is made current before any formula names another workbook.
		DocumentRegistry registry = DocumentRegistry.getOrCreate("FormulaJobsTest", null);
		DocumentRegistry.setCurrent(registry);
		registry.putProperty("importFilterFactory", (FilterFactory) format -> new OtherBookFilter(opened));
		Workbook wb = book();
		// The main workbook's path gives the folder that a bare [Other.xls] is opened from, here
		// C:\books.
		new DocumentProperties(wb).setStringProperty("String Path", "C:\\books\\Main.xls");
		return wb;
	}

	/** References into another workbook: compiling opens it through the registered filter and caches the values it reads. */
	@Test
	void readsReferencesIntoOtherWorkbooksFromTheirCachedValues() throws Exception {
		List<String> opened = new ArrayList<String>();
		Workbook wb = mainBook(opened);
		// Compiling already opens the other workbook, before any evaluation.
		byte[] sum = compile(wb, "=SUM([Other.xls]Data!A1:A2)");
		assertFalse(opened.isEmpty());
		assertTrue(opened.get(0).endsWith("Other.xls"));
		byte[] twice = compile(wb, "=[Other.xls]Data!A1*2");
		byte[] text = compile(wb, "=[Other.xls]Data!B1");
		byte[] flag = compile(wb, "=[Other.xls]Data!B2");
		// Everything has been compiled by this point. Evaluating must read the values cached while
		// compiling, without opening Other.xls again: 21 + 4 = 25 and 21 * 2 = 42.
		int opens = opened.size();
		assertEquals(25.0, wb.getFormulaEngine().getEvaluator().evaluateFormula(100, sum, 0, 0, 5));
		assertEquals(42.0, wb.getFormulaEngine().getEvaluator().evaluateFormula(100, twice, 0, 0, 5));
		assertEquals("text", wb.getFormulaEngine().getEvaluator().evaluateFormula(100, text, 0, 0, 5));
		assertEquals(Boolean.TRUE, wb.getFormulaEngine().getEvaluator().evaluateFormula(100, flag, 0, 0, 5));
		assertEquals(opens, opened.size());
	}
}
