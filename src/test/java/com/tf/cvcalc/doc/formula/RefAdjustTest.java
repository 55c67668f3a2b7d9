package com.tf.cvcalc.doc.formula;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Workbook;

/** Formula references follow inserted, deleted and moved rows, columns, cells and sheets, and copied formulas. */
class RefAdjustTest {

	/** A book of Sheet1..Sheet5; the formulas stand on Sheet1 (index 0). */
	static Workbook book() {
		Workbook wb = new Workbook();
		wb.createSheets(5);
		names(wb, "Sheet1", "Sheet2", "Sheet3", "Sheet4", "Sheet5");
		return wb;
	}

	/** Names the sheets as they stand after a sheet operation, so the text shows where the references point. */
	static void names(Workbook wb, String... names) {
		for (int i = 0; i < names.length; i++) {
			wb.getSheet(i).setName(names[i]);
		}
	}

	static byte[] compile(Workbook wb, String text) throws ByteRangeException {
		return wb.getFormulaEngine().getCompiler().compile(text, 0, false);
	}

	static String text(Workbook wb, byte[] formula) throws Exception {
		return wb.getFormulaEngine().getParser().parseFormula(formula, 0, 0, 0);
	}

	/** The rows (flag true) or columns of Sheet1 from first to last, whole. */
	static CellRange rows(Workbook wb, int first, int last) {
		return new CellRange(first, 0, last, wb.getMaxCol());
	}

	static CellRange columns(Workbook wb, int first, int last) {
		return new CellRange(0, first, wb.getMaxRow(), last);
	}

	/**
	 * count is positive to insert and negative to delete, and rows picks rows or columns.
	 */
	static String insertOrDelete(Workbook wb, String formula, CellRange range, int count, boolean rows) throws Exception {
		byte[] f = compile(wb, formula);
		FormulaRefAdjuster.shiftRefsByOffset(wb, f, 0, 0, range, count, rows);
		return text(wb, f);
	}

	static String move(Workbook wb, String formula, CellRange from, int toSheet, CellRange to) throws Exception {
		// The adjusted formula is the returned array, which is what gets parsed.
		return text(wb, FormulaRefAdjuster.relocateFormulaRefs(wb, compile(wb, formula), 0, 0, from, toSheet, to));
	}

	static String copy(Workbook wb, String formula, int rows, int columns) throws Exception {
		byte[] f = compile(wb, formula);
		// The adjuster takes columns before rows, the reverse of this helper's parameters.
		FormulaRefAdjuster.shiftRelativeRefs(wb, f, 0, 0, columns, rows, false);
		return text(wb, f);
	}

	@Test
	void referencesFollowInsertedDeletedMovedRowsColumnsCellsSheetsAndCopies() throws Exception {
		Workbook wb = book();
		String f = "=SUM(A1:B3)+Sheet2!C4";
		// rows and columns of Sheet1: its own references follow, the one into Sheet2 stays
		assertEquals("=SUM(A3:B5)+Sheet2!C4", insertOrDelete(wb, f, rows(wb, 0, 1), 2, true));
		assertEquals("=SUM(A1:B2)+Sheet2!C4", insertOrDelete(wb, f, rows(wb, 1, 1), -1, true));
		assertEquals("=SUM(A1:D3)+Sheet2!C4", insertOrDelete(wb, f, columns(wb, 1, 2), 2, false));
		assertEquals("=SUM(A1:A3)+Sheet2!C4", insertOrDelete(wb, f, columns(wb, 0, 0), -1, false));
		// cells A1:B3 moved to D5:E7
		assertEquals("=SUM(D5:E7)+Sheet2!C4", move(wb, f, new CellRange(0, 0, 2, 1), 0, new CellRange(4, 3, 6, 4)));
		// A1:B2 moved to C3:D4, under a CHOOSE too
		assertEquals("=CHOOSE(1,C3,D3)+C4", move(wb, "=CHOOSE(1,A1,B1)+A2", new CellRange(0, 0, 1, 1), 0, new CellRange(2, 2, 3, 3)));
		// the formula copied one row down
		assertEquals("=A2+$B$1+SUM(A2:B3)", copy(wb, "=A1+$B$1+SUM(A1:B2)", 1, 0));

		// sheets: once the book is in its new order the formula still names the same sheets
		String g = "=Sheet2!C4+SUM(Sheet2:Sheet3!A1)+Sheet4!A1";
		byte[] inserted = compile(wb, g);
		// Inserting at index 1 moves every reference to index 1 or above up by one, which the
		// later name list shows with New at index 1.
		FormulaRefAdjuster.insertRowRefs(wb, inserted, 1);
		byte[] moved = compile(wb, g);
		FormulaRefAdjuster.moveRefs(wb, moved, 3, 1);          // Sheet4 before Sheet2
		byte[] deleted = compile(wb, g);
		FormulaRefAdjuster.removeRowRefs(wb, deleted, 0);       // Sheet1 deleted

		// Parsing reads the current sheet names by index, so each rename has to come right before
		// the assertion it serves. All three formulas were compiled while the sheets still had
		// their original names.
		names(wb, "Sheet1", "New", "Sheet2", "Sheet3", "Sheet4");
		assertEquals(g, text(wb, inserted));
		names(wb, "Sheet1", "Sheet4", "Sheet2", "Sheet3", "Sheet5");
		assertEquals(g, text(wb, moved));
		names(wb, "Sheet2", "Sheet3", "Sheet4", "Sheet5", "Gone");
		assertEquals(g, text(wb, deleted));
	}

	@Test
	void aReferenceIntoDeletedOrOverwrittenCellsBecomesRefError() throws Exception {
		Workbook wb = book();
		assertEquals("=#REF!+B1+SUM(#REF!)+SUM(A1:B1)", insertOrDelete(wb, "=A2+B1+SUM(A2:B2)+SUM(A1:B2)", rows(wb, 1, 1), -1, true));
		assertEquals("=#REF!+SUM(#REF!)+B1", insertOrDelete(wb, "=B1+SUM(B1:B3)+C1", columns(wb, 1, 1), -1, false));
		// cells B2:C3 deleted, the cells below shift up: only references in columns B:C follow
		assertEquals("=SUM(#REF!)+SUM(B1:C3)+SUM(A1:D5)+B2",
				insertOrDelete(wb, "=SUM(B2:C3)+SUM(B1:C5)+SUM(A1:D5)+B4", new CellRange(1, 1, 2, 2), -2, true));
		// a formula on Sheet2 pointing into Sheet1, whose column B goes
		byte[] f = compile(wb, "=Sheet1!B2+SUM(Sheet1!A1:C3)");
		// The sheet argument is 1 because this formula stands on Sheet2. Its Sheet1 references
		// still follow column B of Sheet1.
		FormulaRefAdjuster.shiftRefsByOffset(wb, f, 1, 0, columns(wb, 1, 1), -1, false);
		assertEquals("=Sheet1!#REF!+SUM(Sheet1!A1:B3)", text(wb, f));
		// A1:B2 moved onto C3:D4: the old C3 is overwritten, E5 and the partly moved A1:A5 stay
		assertEquals("=C3+D4+#REF!+E5+SUM(C3:D4)+SUM(A1:A5)",
				move(wb, "=A1+B2+C3+E5+SUM(A1:B2)+SUM(A1:A5)", new CellRange(0, 0, 1, 1), 0, new CellRange(2, 2, 3, 3)));
		// moved to Sheet2: the references into the block become 3-D
		assertEquals("=Sheet2!C3+SUM(Sheet2!C3:D4)+C3",
				move(wb, "=A1+SUM(A1:B2)+C3", new CellRange(0, 0, 1, 1), 1, new CellRange(2, 2, 3, 3)));
		// a deleted sheet
		f = compile(wb, "=Sheet2!A1+Sheet3!A1");
		FormulaRefAdjuster.removeRowRefs(wb, f, 1);
		// With index 1 gone, the reference to it turns into #REF!, and old index 2 now reads as
		// Sheet3 at index 1.
		names(wb, "Sheet1", "Sheet3", "Sheet4", "Sheet5", "Gone");
		assertEquals("=#REF!A1+Sheet3!A1", text(wb, f));
	}

	@Test
	void areasShrinkGrowAndAreClippedAtTheEdges() throws Exception {
		Workbook wb = book();
		// pushed past the last row: an area keeps to the edge, a cell is lost
		assertEquals("=SUM(A5:A65536)+#REF!", insertOrDelete(wb, "=SUM(A2:A65535)+A65535", rows(wb, 0, 2), 3, true));
		// rows 2-4 deleted: areas lose the deleted part
		assertEquals("=SUM(C2:C6)+SUM(A1:A1)", insertOrDelete(wb, "=SUM(C3:C9)+SUM(A1:A3)", rows(wb, 1, 3), -3, true));
		// the end cells of an area moved: the area stretches to them
		assertEquals("=SUM(A1:A9)", move(wb, "=SUM(A1:A5)", new CellRange(3, 0, 4, 0), 0, new CellRange(7, 0, 8, 0)));
		assertEquals("=SUM(A1:E1)", move(wb, "=SUM(A1:C1)", new CellRange(0, 2, 0, 2), 0, new CellRange(0, 4, 0, 4)));

		// 3-D ranges: a deleted end sheet leaves the sheets between; a moved end sheet takes the range with it
		byte[] first = compile(wb, "=SUM(Sheet2:Sheet4!A1)");
		FormulaRefAdjuster.removeRowRefs(wb, first, 1);
		byte[] last = compile(wb, "=SUM(Sheet2:Sheet4!A1)");
		FormulaRefAdjuster.removeRowRefs(wb, last, 3);
		byte[] moved = compile(wb, "=SUM(Sheet2:Sheet3!A1)");
		// Index 1 goes to just before index 4, so it ends at index 3, after Sheet3. The range now
		// reads from its old last sheet back to Sheet2.
		FormulaRefAdjuster.moveRefs(wb, moved, 1, 4);           // Sheet2 before Sheet5
		names(wb, "Sheet1", "Sheet3", "Sheet4", "Sheet5", "Gone");
		assertEquals("=SUM(Sheet3:Sheet4!A1)", text(wb, first));
		names(wb, "Sheet1", "Sheet2", "Sheet3", "Sheet5", "Gone");
		assertEquals("=SUM(Sheet2:Sheet3!A1)", text(wb, last));
		names(wb, "Sheet1", "Sheet3", "Sheet4", "Sheet2", "Sheet5");
		assertEquals("=SUM(Sheet3:Sheet2!A1)", text(wb, moved));
	}

	@Test
	void aCopyShiftsOnlyTheRelativePartsAndOffTheSheetGivesRefError() throws Exception {
		Workbook wb = book();
		assertEquals("=B2+$B$1+C$1+$B2+SUM(B2:C3)+SUM($A$1:B3)+Sheet2!B2",
				copy(wb, "=A1+$B$1+B$1+$B1+SUM(A1:B2)+SUM($A$1:A2)+Sheet2!A1", 1, 1));
		// One row up puts A1 and the top row of A1:B2 above the sheet, and a copy gives #REF! for
		// both. The anchored end keeps SUM($A$1:A2) as $A$1:A1.
		assertEquals("=#REF!+$B$1+SUM(#REF!)+SUM($A$1:A1)", copy(wb, "=A1+$B$1+SUM(A1:B2)+SUM($A$1:A2)", -1, 0));
		// clipRefsToSheet keeps what is left of an area instead
		byte[] f = compile(wb, "=A2+SUM(A2:B3)+SUM(A1:B3)");
		// The shift here is zero columns and -2 rows. A2:B3 lands on rows -1..0 and keeps row 0,
		// while A2 alone falls off the sheet and gives #REF!.
		FormulaRefAdjuster.clipRefsToSheet(wb, f, 0, -2);
		assertEquals("=#REF!+SUM(A1:B1)+SUM(A1:B1)", text(wb, f));
	}
}
