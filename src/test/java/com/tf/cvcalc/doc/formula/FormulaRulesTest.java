package com.tf.cvcalc.doc.formula;

import static com.tf.cvcalc.doc.formula.FormulaJobsTest.book;
import static com.tf.cvcalc.doc.formula.FormulaJobsTest.compile;
import static com.tf.cvcalc.doc.formula.FormulaJobsTest.eval;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.doc.DefinedNames;
import com.tf.cvcalc.doc.Workbook;

class FormulaRulesTest {

	/** A cell as IF's condition or CHOOSE's index is read as its value (the compiler gives it value class). */
	@Test
	void aCellIsReadAsTheConditionOfIfAndTheIndexOfChoose() throws Exception {
		Workbook wb = book();
		assertEquals("yes", eval(wb, "=IF(A1,\"yes\",\"no\")"));
		assertEquals(1.0, eval(wb, "=IF(C1,1,2)"));
		assertEquals("a", eval(wb, "=CHOOSE(A1,\"a\",\"b\")"));
	}

	/** A formula that gives an empty cell's value gives 0. */
	@Test
	void anEmptyCellGivesZero() throws Exception {
		assertEquals(0.0, eval(book(), "=D1"));
	}

	/** SUM counts the numbers of references and arrays, skipping their text (even "7") and booleans. */
	@Test
	void sumSkipsTextAndBooleansInReferencesAndArrays() throws Exception {
		Workbook wb = book();
		wb.getSheet(0).setIntAt(1, 1, wb.addEntry("7"), (short) 0);
		assertEquals(3.0, eval(wb, "=SUM(A1:C2)"));
		assertEquals(1.0, eval(wb, "=SUM(B2,1)"));
		assertEquals(1.0, eval(wb, "=SUM({1,\"a\",TRUE})"));
	}

	/** CONCATENATE joins a boolean as its text. */
	@Test
	void concatenateJoinsABooleanAsText() throws Exception {
		assertEquals("xTRUE", eval(book(), "=CONCATENATE(\"x\",TRUE)"));
	}

	/** AND skips the empty cells and the text of references; with no boolean value left it gives #VALUE!. */
	@Test
	void andSkipsEmptyCellsAndTextInReferences() throws Exception {
		Workbook wb = book();
		assertEquals(Boolean.TRUE, eval(wb, "=AND(A1:A3,D1)"));
		assertEquals(Boolean.TRUE, eval(wb, "=AND(A1,B1)"));
		assertEquals("#VALUE!", eval(wb, "=AND(D1:D3)").toString());
	}

	/** Operators on references and constants: precedence, unary minus, percent, power, text, comparisons. */
	@Test
	void operatorsFollowExcelsRules() throws Exception {
		Workbook wb = book();
		assertEquals(9.0, eval(wb, "=(A1+2)*3"));
		assertEquals(7.0, eval(wb, "=A1+A2*A3"));
		assertEquals(-1.0, eval(wb, "=-A1"));
		assertEquals(0.1, eval(wb, "=10%"));
		assertEquals(8.0, eval(wb, "=2^A3"));
		assertEquals(3.0, eval(wb, "=1.5*A2"));
		assertEquals("ahello", eval(wb, "=\"a\"&B1"));
		assertEquals(Boolean.TRUE, eval(wb, "=A2>=2"));
		assertEquals(Boolean.FALSE, eval(wb, "=\"a\"<>\"A\""));
		// an empty cell compares as 0 (D1 and D2 are empty)
		assertEquals(Boolean.FALSE, eval(wb, "=D1<D2"));
		assertEquals(Boolean.TRUE, eval(wb, "=D1>-1"));
		// full-width characters are read as their ASCII forms: ** marks the exponent, as E does
		assertEquals(1500.0, eval(wb, "=1.5\uff0a\uff0a3"));
		assertEquals(3.0, eval(wb, "=$A$1+A$2"));
		// an operator's array result stays an array in the next operator
		assertEquals(20.0, eval(wb, "=SUM(({1,2}+{3,4})*2)"));
		// whole columns and rows (on this sheet and another), a union in parentheses as one argument
		assertEquals(6.0, eval(wb, "=SUM(A:A)"));
		assertEquals(5.0, eval(wb, "=SUM(2:3,300:301)"));
		assertEquals(17.0, eval(wb, "=SUM(Sheet2!1:3)"));
		assertEquals(3.0, eval(wb, "=SUM((A1,A2))"));
		FormulaParser parser = wb.getFormulaEngine().getParser();
		for (String text : new String[] { "=SUM(A:A)", "=SUM(2:3,300:301)", "=SUM(Sheet2!1:3)", "=Sheet2!A:B" }) {
			assertEquals(text, parser.parseFormula(compile(wb, text), 0, 0, 5));
		}
	}

	/** Errors: division by zero, text in arithmetic (typed numbers and dates count, TRUE does not), a literal error; IF evaluates only the branch taken. */
	@Test
	void errorsPropagateAndIfSkipsTheOtherBranch() throws Exception {
		Workbook wb = book();
		assertEquals("#DIV/0!", eval(wb, "=1/0").toString());
		assertEquals("#DIV/0!", eval(wb, "=SUM(A1:A3)/(A1-1)").toString());
		assertEquals("#VALUE!", eval(wb, "=A1+B1").toString());
		// text is read as a number, percent or date, never as a boolean
		assertEquals(36527.0, eval(wb, "=\"1/2/2000\"+0"));
		assertEquals(3.0, eval(wb, "=SUM(\"2\",1)"));
		assertEquals("#VALUE!", eval(wb, "=\"TRUE\"+1").toString());
		assertEquals("#VALUE!", eval(wb, "=SUM(\"TRUE\",1)").toString());
		assertEquals("#VALUE!", eval(wb, "=CHOOSE(\"TRUE\",\"a\",\"b\")").toString());
		assertEquals("#N/A", eval(wb, "=#N/A").toString());
		assertEquals("ok", eval(wb, "=IF(A1>1,1/0,\"ok\")"));
		assertEquals("#DIV/0!", eval(wb, "=IF(A1>0,1/0,\"ok\")").toString());
	}

	/** Evaluating a formula that uses a name twice gives the same value (the name's kept range stays unchanged). */
	@Test
	void aNameGivesTheSameValueEveryTime() throws Exception {
		Workbook wb = book();
		DefinedNames names = wb.getCellStore();
		names.storeEntryData("Two", wb.getFormulaEngine().getCompiler().compile("=Sheet1!$A$2", 0, true), -1, (short) 0, true);
		assertEquals(4.0, eval(wb, "=Two*2"));
		assertEquals(4.0, eval(wb, "=Two*2"));
		assertEquals(-2.0, eval(wb, "=-Two"));
	}

	/** Compile errors: operand missing, open parenthesis, too many arguments, an unknown name, an open string. */
	@Test
	void badFormulasReportWhereTheyFail() throws Exception {
		Workbook wb = book();
		ByteRangeException e = assertThrows(ByteRangeException.class, () -> compile(wb, "=1+"));
		assertEquals(2, e.getBeginIndex());
		e = assertThrows(ByteRangeException.class, () -> compile(wb, "=(1+2"));
		assertEquals(3, e.getBeginIndex());
		e = assertThrows(ByteRangeException.class, () -> compile(wb, "=IF(1,2,3,4)"));
		assertEquals("You've entered too many arguments for this function.", e.getMessage());
		e = assertThrows(ByteRangeException.class, () -> compile(wb, "=NoSuchName+1"));
		assertEquals("unknown name: NoSuchName", e.getCause().getMessage());
		assertThrows(ByteRangeException.class, () -> compile(wb, "=\"abc"));
		// text left over after a whole formula
		e = assertThrows(ByteRangeException.class, () -> compile(wb, "=1+2)"));
		assertEquals(4, e.getBeginIndex());
		e = assertThrows(ByteRangeException.class, () -> compile(wb, "=SUM(1,2))"));
		assertEquals(9, e.getBeginIndex());
		// one function left open is closed, as Excel corrects it; two are an error
		assertEquals("=SUM(1,2)", wb.getFormulaEngine().getParser().parseFormula(compile(wb, "=SUM(1,2"), 0, 0, 0));
		assertThrows(ByteRangeException.class, () -> compile(wb, "=SUM(1,SUM(2"));
	}

	/** Current region: a diagonal neighbour and a merged area widen it, a lone cell has none; AutoSum uses a name that covers the range; an empty cell's region and AutoSum. */
	@Test
	void currentRegionFollowsDiagonalsAndMergesAndAutoSumUsesNames() throws Exception {
		Workbook wb = book();
		com.tf.cvcalc.doc.CVSheet s = wb.getSheet(0);
		s.setNumberAt(3, 1, 4, (short) 0);
		s.getMergedCells().addMerged(new com.tf.cvcalc.doc.CellRange(4, 2, 5, 3));
		s.setNumberAt(4, 2, 5, (short) 0);
		s.setNumberAt(9, 9, 1, (short) 0);
		com.tf.cvcalc.doc.RangeResolver2 resolver = new com.tf.cvcalc.doc.RangeResolver2();
		resolver.setSheet(s);
		// A1:C1, A2:A3, B4 (diagonal to A3), C5:D6 merged (diagonal to B4)
		assertEquals(new com.tf.cvcalc.doc.CellRange(0, 0, 5, 3), resolver.getRangeAt(1, 0));
		assertNull(resolver.getRangeAt(9, 9));
		assertEquals(new com.tf.cvcalc.doc.CellRange(0, 0, 5, 3),
				resolver.resolveRange(new com.tf.cvcalc.doc.ParsedFormula(new com.tf.cvcalc.doc.CellRange(4, 3, 4, 3))));

		wb.getCellStore().storeEntry("Data", -1, new com.tf.cvcalc.doc.Region(com.tf.cvcalc.doc.DocUtils.pageIndexOf(s), 0, 0, 2, 0), true);
		FormulaSupport fe = wb.getFormulaEngine();
		byte[] sum = fe.encodeRegion(new com.tf.cvcalc.doc.Region(0, 0, 0, 2, 0));
		assertEquals("=SUM(Data)", fe.getParser().parseFormula(sum, 0, 3, 0));
		assertEquals(6.0, fe.getEvaluator().evaluateFormula(100, sum, 0, 3, 0));

		// an empty cell with nothing right of or below it joins the block it touches; AutoSum under A1:A3
		Workbook wb2 = new Workbook();
		wb2.createSheets(1);
		for (int row = 0; row < 3; row++) {
			wb2.getSheet(0).setNumberAt(row, 0, row + 1, (short) 0);
		}
		resolver.setSheet(wb2.getSheet(0));
		assertEquals(new com.tf.cvcalc.doc.CellRange(0, 0, 3, 0), resolver.getAutoRangeAt(3, 0));
		assertEquals(new com.tf.cvcalc.doc.CellRange(0, 0, 2, 1), resolver.getAutoRangeAt(1, 1));
		com.tf.cvcalc.doc.CellRange used = resolver.resolveRange(new com.tf.cvcalc.doc.ParsedFormula(new com.tf.cvcalc.doc.CellRange(3, 0, 3, 0)));
		assertEquals("=SUM(A1:A3)", wb2.getFormulaEngine().getParser().parseFormula(
				wb2.getFormulaEngine().encodeRegion(new com.tf.cvcalc.doc.Region(0, used)), 0, 3, 0));
	}

	/** Chart labels from a 2-D area: the first row (or column) holding data; a single cell; an error cell has no number. */
	@Test
	void chartLabelsComeFromTheFirstLineWithData() throws Exception {
		Workbook wb = book();
		// chart series are reference formulas
		FormulaCompiler compiler = wb.getFormulaEngine().getCompiler();
		ArrayFormulaEvaluator series = new com.tf.cvcalc.doc.ChartData(wb.getSheet(1)).getEvaluator();
		// Sheet2: A1 = 10, B3 = 7; in A2:C3 only row 3 and column B hold data
		assertArrayEquals(new String[] { "", "7", "" }, series.evaluateStrings(compiler.compile("=Sheet2!$A$2:$C$3", 0, true), true));
		assertArrayEquals(new String[] { "", "7" }, series.evaluateStrings(compiler.compile("=Sheet2!$A$2:$C$3", 0, true), false));
		assertArrayEquals(new String[] { "7" }, series.evaluateStrings(compiler.compile("=Sheet2!$B$3", 0, true), false));
		wb.getSheet(1).setByteAt(2, 0, (byte) 7, (short) 0);
		assertArrayEquals(new Double[] { 10.0, 0.0, null }, series.evaluateDoubles(compiler.compile("=Sheet2!$A$1:$A$3", 0, true)));
		assertArrayEquals(new Double[] { null }, series.evaluateDoubles(compiler.compile("=Sheet2!$A$3", 0, true)));
	}

	/** Other workbooks: an open one is read, not imported; the cache is refreshed from it only when loadSupbook asks; a missing sheet becomes the first. */
	@Test
	void otherWorkbooksAreReadWhenOpenAndCachedUntilRefreshed() throws Exception {
		java.util.List<String> opened = new java.util.ArrayList<String>();
		Workbook wb = FormulaJobsTest.mainBook(opened);
		Workbook open = new Workbook();
		open.createSheets(1);
		open.getSheet(0).setName("Data");
		open.getSheet(0).setNumberAt(0, 0, 5, (short) 0);
		com.tf.cvcalc.doc.DocumentProperties openInfo = new com.tf.cvcalc.doc.DocumentProperties(open);
		openInfo.setStringProperty("String Path", "C:\\books\\Open.xls");
		com.tf.cvcalc.doc.DocumentProperties2 window = new com.tf.cvcalc.doc.DocumentProperties2(openInfo);
		com.tf.cvcalc.doc.DocumentRegistry.getCurrent().addWindow(window);
		try {
			byte[] plusOne = compile(wb, "=[Open.xls]Data!A1+1");
			assertTrue(opened.isEmpty());
			assertEquals("='C:\\books\\[Open.xls]Data'!A1+1", wb.getFormulaEngine().getParser().parseFormula(plusOne, 0, 0, 5));
			FormulaEvaluator2 evaluator = wb.getFormulaEngine().getEvaluator();
			assertEquals(6.0, evaluator.evaluateFormula(100, plusOne, 0, 0, 5));
			open.getSheet(0).setNumberAt(0, 0, 8, (short) 0);
			assertEquals(6.0, evaluator.evaluateFormula(100, plusOne, 0, 0, 5));
			wb.getPrintSettings().setIntProperty("Integer loadSupbook", 1);
			assertEquals(9.0, evaluator.evaluateFormula(100, plusOne, 0, 0, 5));

			assertEquals(21.0, eval(wb, "=[Other.xls]Nowhere!A1"));
		} finally {
			com.tf.cvcalc.doc.DocumentRegistry.getCurrent().removeWindow(window);
		}
	}

	/** Other workbooks are opened by their full path (the main one is C:\\books\\Main.xls): beside it, elsewhere on its drive, on another drive; their sheets keep their places. */
	@Test
	void otherWorkbooksAreOpenedByTheirFullPath() throws Exception {
		java.util.List<String> opened = new java.util.ArrayList<String>();
		Workbook wb = FormulaJobsTest.mainBook(opened);
		assertEquals(1.0, eval(wb, "=[Other.xls]Notes!A1+1"));
		assertEquals(4.0, eval(wb, "='C:\\data\\[Other.xls]Data'!A2"));
		assertEquals(21.0, eval(wb, "='D:\\x\\[Other.xls]Nowhere'!A1"));
		// each is opened twice: its sheet names are read when compiling, then its values
		String[] paths = { "C:\\books\\Other.xls", "C:\\data\\Other.xls", "D:\\x\\Other.xls" };
		assertEquals(6, opened.size());
		for (int i = 0; i < opened.size(); i++) {
			assertTrue(opened.get(i).endsWith(paths[i / 2]), opened.get(i));
		}
		// a sheet is found by its place in the other workbook, not by the order formulas name them
		assertEquals(21.0, eval(wb, "=[Other.xls]Data!A1"));
	}

	/** A formula that is only a reference shows the referenced value: a cell, a name, a range by implicit intersection, a 3-D reference. */
	@Test
	void aFormulaThatIsOnlyAReferenceGivesItsValue() throws Exception {
		Workbook wb = book();
		wb.getCellStore().storeEntryData("Two", wb.getFormulaEngine().getCompiler().compile("=Sheet1!$A$2", 0, true), -1, (short) 0, true);
		assertEquals("hello", eval(wb, "=B1"));
		assertEquals(2.0, eval(wb, "=Two"));
		assertEquals(7.0, eval(wb, "=Sheet2!B3"));
		assertEquals(2.0, wb.getFormulaEngine().getEvaluator().evaluateFormula(100, compile(wb, "=A1:A3"), 0, 1, 3));
		// a cell formula takes the cell of a range in its own row or column, else #VALUE!
		assertEquals("#VALUE!", wb.getFormulaEngine().getEvaluator().evaluateFormula(100, compile(wb, "=A1:A3"), 0, 5, 3).toString());
		assertEquals("#VALUE!", eval(wb, "=Sheet2!A:B").toString());
		// the reference itself stays for callers that ask for one with a reference formula
		assertTrue(wb.getFormulaEngine().getEvaluator().evaluate(wb.getFormulaEngine().getCompiler().compile("=A1:A3", 0, true), 0) instanceof com.tf.cvcalc.doc.Region);
		// whole rows past the number of columns
		assertEquals(299, com.tf.cvcalc.doc.util.RangeUtils.parseFormula(wb, "1:300", 0).getRange(0).getLastRow());
		// evaluated as an array formula, on the active sheet
		assertEquals(1.0, wb.getFormulaEngine().getEvaluator().evaluateArray(compile(wb, "=A1")));
	}

	/** With a decimal comma (German), a decimal number inside an array constant is read; a comma not between numbers is refused. */
	@Test
	void aLocalesDecimalCommaIsReadInArrayConstants() throws Exception {
		java.util.Locale before = java.util.Locale.getDefault(java.util.Locale.Category.FORMAT);
		java.util.Locale.setDefault(java.util.Locale.Category.FORMAT, java.util.Locale.GERMANY);
		try {
			Workbook wb = book();
			assertEquals("=SUM({1.5,2;3,4.5})", wb.getFormulaEngine().getParser().parseFormula(compile(wb, "=SUM({1,5\\2;3\\4,5})"), 0, 0, 3));
			assertEquals(11.0, eval(wb, "=SUM({1,5\\2;3\\4,5})"));
			assertThrows(ByteRangeException.class, () -> compile(wb, "={1,5a}"));
		} finally {
			java.util.Locale.setDefault(java.util.Locale.Category.FORMAT, before);
		}
	}

	/** A removed name keeps its place (formulas refer to names by index): they give #NAME? until it is defined again; removing twice fails. */
	@Test
	void aRemovedNameKeepsItsPlaceUntilDefinedAgain() throws Exception {
		Workbook wb = book();
		DefinedNames names = wb.getCellStore();
		int sheet = com.tf.cvcalc.doc.DocUtils.pageIndexOf(wb.getSheet(0));
		names.storeEntry("Data", -1, new com.tf.cvcalc.doc.Region(sheet, 0, 0, 2, 0), true);
		names.storeEntryData("Ten", wb.getFormulaEngine().getCompiler().compile("=Sheet2!$A$1", 0, true), -1, (short) 0, true);
		byte[] both = compile(wb, "=SUM(Data)+Ten");
		FormulaEvaluator2 evaluator = wb.getFormulaEngine().getEvaluator();
		assertEquals(16.0, evaluator.evaluateFormula(100, both, 0, 0, 5));

		int index = names.indexOfName("Data");
		assertTrue(names.removeEntry(index));
		assertFalse(names.removeEntry(index));
		assertEquals(1, names.indexOfName("Ten"));
		assertEquals("#NAME?", evaluator.evaluateFormula(100, both, 0, 0, 5).toString());
		assertEquals("=SUM(Data)+Ten", wb.getFormulaEngine().getParser().parseFormulaAt(both, 0));

		assertEquals(index, names.storeEntry("Data", -1, new com.tf.cvcalc.doc.Region(sheet, 0, 0, 1, 0), true));
		assertEquals(13.0, evaluator.evaluateFormula(100, both, 0, 0, 5));
	}

	/** Decoded text compiles again: quotes inside text are doubled, a sheet name that needs quotes gets them. */
	@Test
	void decodedTextCompilesAgain() throws Exception {
		Workbook wb = book();
		wb.getSheet(1).setName("Q1 2024");
		FormulaParser parser = wb.getFormulaEngine().getParser();
		for (String text : new String[] { "=\"say \"\"hi\"\"\"", "='Q1 2024'!A1+1" }) {
			assertEquals(text, parser.parseFormula(compile(wb, text), 0, 0, 5));
		}
	}

	/** Other workbooks by a relative or rooted path are opened in the main book's folder or drive (D:\\reports\\Summary.xls); one in another folder decodes with it. */
	@Test
	void otherWorkbooksByARelativePathAndTheirFolderInText() throws Exception {
		java.util.List<String> opened = new java.util.ArrayList<String>();
		Workbook wb = FormulaJobsTest.mainBook(opened);
		new com.tf.cvcalc.doc.DocumentProperties(wb).setStringProperty("String Path", "D:\\reports\\Summary.xls");
		assertEquals(21.0, eval(wb, "='sub\\[Other.xls]Data'!A1"));
		assertTrue(opened.get(0).endsWith("D:\\reports\\sub\\Other.xls"), opened.get(0));
		opened.clear();
		assertEquals(4.0, eval(wb, "='\\x\\[Other.xls]Data'!A2"));
		assertTrue(opened.get(0).endsWith("D:\\x\\Other.xls"), opened.get(0));
		String text = "='D:\\archive\\[Other.xls]Data'!A1*2";
		assertEquals(text, wb.getFormulaEngine().getParser().parseFormula(compile(wb, text), 0, 0, 5));
	}

	/** A formula cell's number shows as a number cell's does. */
	@Test
	void aFormulasNumberShowsAsANumberCellsDoes() throws Exception {
		Workbook wb = book();
		com.tf.cvcalc.doc.CVSheet s = wb.getSheet(0);
		s.setBinaryAt(5, 0, compile(wb, "=3+4"), Double.doubleToLongBits(7), (byte) 0, (short) 0);
		s.setBinaryAt(6, 0, compile(wb, "=1E+20"), Double.doubleToLongBits(1E20), (byte) 0, (short) 0);
		assertEquals("7", s.getDisplayText(5, 0));
		assertEquals("7", s.getCellText(5, 0));
		assertEquals("1E+20", s.getDisplayText(6, 0));
	}

	/** A book-level name is one marked loaded: defined, looked up, listed and used alike; a name findName does not know is not used either. */
	@Test
	void bookLevelNamesAreMarkedLoaded() throws Exception {
		Workbook wb = book();
		DefinedNames names = wb.getCellStore();
		names.storeEntry("Rate", -1, new com.tf.cvcalc.doc.Region(com.tf.cvcalc.doc.DocUtils.pageIndexOf(wb.getSheet(1)), 0, 0, 0, 0), true);
		assertNotNull(names.findName("Rate"));
		assertTrue(names.buildReferenceList().contains("Rate"));
		assertEquals(20.0, eval(wb, "=Rate*2"));
		names.storeEntry("Old", -1, new com.tf.cvcalc.doc.Region(com.tf.cvcalc.doc.DocUtils.pageIndexOf(wb.getSheet(1)), 0, 0, 0, 0), false);
		assertNull(names.findName("Old"));
		assertThrows(ByteRangeException.class, () -> compile(wb, "=Old*2"));
	}
}
