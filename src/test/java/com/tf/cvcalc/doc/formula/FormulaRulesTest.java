package com.tf.cvcalc.doc.formula;

import static com.tf.cvcalc.doc.formula.FormulaJobsTest.book;
import static com.tf.cvcalc.doc.formula.FormulaJobsTest.compile;
import static com.tf.cvcalc.doc.formula.FormulaJobsTest.eval;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.doc.DefinedNames;
import com.tf.cvcalc.doc.Workbook;

class FormulaRulesTest {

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
		assertEquals(3.0, eval(wb, "=$A$1+A$2"));
	}

	/** Errors: division by zero, text in arithmetic, a literal error; IF evaluates only the branch taken. */
	@Test
	void errorsPropagateAndIfSkipsTheOtherBranch() throws Exception {
		Workbook wb = book();
		assertEquals("#DIV/0!", eval(wb, "=1/0").toString());
		assertEquals("#DIV/0!", eval(wb, "=SUM(A1:A3)/(A1-1)").toString());
		assertEquals("#VALUE!", eval(wb, "=A1+B1").toString());
		assertEquals("#N/A", eval(wb, "=#N/A").toString());
		assertEquals("ok", eval(wb, "=IF(A1>1,1/0,\"ok\")"));
		assertEquals("#DIV/0!", eval(wb, "=IF(A1>0,1/0,\"ok\")").toString());
	}

	/** Evaluating a formula that uses a name twice gives the same value (the name's kept range stays unchanged). */
	@Test
	void aNameGivesTheSameValueEveryTime() throws Exception {
		Workbook wb = book();
		DefinedNames names = wb.getCellStore();
		names.storeEntryData("Two", wb.getFormulaEngine().getCompiler().compile("=Sheet1!$A$2", 0, true), -1, (short) 0, false);
		assertEquals(4.0, eval(wb, "=Two*2"));
		assertEquals(4.0, eval(wb, "=Two*2"));
		assertEquals(-2.0, eval(wb, "=-Two"));
	}

	/** Compile errors: operand missing, open parenthesis, too many arguments, an unknown name, an open string. */
	@Test
	void badFormulasReportWhereTheyFail() {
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
	}
}
