/*
 * Builds a two-sheet workbook, fills Data with numbers, text, a boolean and a formatted number,
 * and names Rates!A1 "Rate". It then compiles six formulas, evaluates each once and stores bytes
 * and result in Data!A5:A10. Every non-empty cell of columns A to D of both sheets is printed,
 * with formula text rebuilt from the stored bytes. Finally it shows where a malformed formula
 * fails to compile.
 */
import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.FormulaValue;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ByteRangeException;
import com.tf.cvcalc.doc.formula.FormulaSupport;

/**
 * The start of cvcalc's jobs: a workbook with two sheets, values, a number format,
 * a defined name and formulas stored with their evaluated results, printed back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Workbook wb = new Workbook();
		wb.createSheets(2);
		CVSheet data = wb.getSheet(0);
		CVSheet rates = wb.getSheet(1);
		data.setName("Data");
		rates.setName("Rates");

		// numbers, text and a boolean; D1 shows its number through the format "#,##0.00"
		Cell money = new Cell();
		money.setFormatIndex(wb.getFormatRegistry().intern("#,##0.00"));
		// indexOf returns the index of an equal format record or adds a clone, so the format index
		// must be set before this call; setting it afterwards would not reach the table.
		short moneyStyle = (short) wb.getNumberFormats().indexOf(money);
		data.setNumberAt(0, 0, 1, (short) 0);
		data.setNumberAt(1, 0, 2.5, (short) 0);
		data.setNumberAt(2, 0, 3, (short) 0);
		data.setIntAt(0, 1, wb.addEntry("hello"), (short) 0);
		data.setBooleanAt(0, 2, true, (short) 0);
		data.setNumberAt(0, 3, 1234.5, moneyStyle);
		rates.setNumberAt(0, 0, 0.25, (short) 0);

		// a defined name for Rates!A1
		wb.getCellStore().storeEntry("Rate", -1, new Region(DocUtils.pageIndexOf(rates), 0, 0, 0, 0), true);

		String[] formulas = { "=SUM(A1:A3)*2", "=IF(A1>1,\"big\",\"small\")", "=Rates!A1+1", "=LEN(B1)",
				"=AND(C1,TRUE)", "=D1*Rate" };
		FormulaSupport engine = wb.getFormulaEngine();
		for (int i = 0; i < formulas.length; i++) {
			int row = i + 4;
			byte[] bytes = engine.getCompiler().compile(formulas[i], 0, false);
			// The result is dispatched by its runtime type; anything neither String nor Boolean is
			// cast to Double.
			Object result = engine.getEvaluator().evaluateFormula(100, bytes, 0, row, 0);
			if (result instanceof String) {
				data.setStringAt(row, 0, bytes, (String) result, (byte) 0, (short) 0);
			} else if (result instanceof Boolean) {
				// True is stored as TAG_PREFIX | 0x10001, false as TAG_PREFIX | 1.
				long bits = FormulaValue.TAG_PREFIX | 1 | (((Boolean) result) ? 0x10000L : 0);
				data.setBinaryAt(row, 0, bytes, bits, (byte) 0, (short) 0);
			} else {
				// For example =SUM(A1:A3)*2 gives (1+2.5+3)*2 = 13.0, stored as its raw double
				// bits.
				data.setBinaryAt(row, 0, bytes, Double.doubleToLongBits((Double) result), (byte) 0, (short) 0);
			}
		}

		for (int s = 0; s < 2; s++) {
			CVSheet sheet = wb.getSheet(s);
			for (int row = 0; row <= sheet.getLastRow(); row++) {
				for (int col = 0; col < 4; col++) {
					if (sheet.isEmptyCell(row, col)) {
						continue;
					}
					// Column letters come from 'A'+col, which holds because col stays below 4.
					String cell = sheet.getName() + "!" + (char) ('A' + col) + (row + 1);
					String shown = new String(sheet.getCharsAt(row, col));
					if (sheet.isFormulaAt(row, col)) {
						String text = engine.getParser().parseFormula(sheet.getRawBytesAt(row, col), 0, row, col);
						System.out.println(cell + "  " + text + "  ->  " + shown);
					} else {
						System.out.println(cell + "  " + shown);
					}
				}
			}
		}

		// a formula with a syntax error: the compiler says where it fails
		try {
			engine.getCompiler().compile("=SUM(A1:A3)*/2", 0, false);
		} catch (ByteRangeException e) {
			System.out.println("=SUM(A1:A3)*/2  fails at " + e.getBeginIndex() + ".." + e.getEndIndex());
		}
	}
}
