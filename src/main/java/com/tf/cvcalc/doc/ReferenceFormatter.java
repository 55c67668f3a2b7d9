/*
 * Builds the text of cell and area references in one of two notations, chosen by the useA1 flag.
 * When useA1 is true the output uses R and C prefixes, as in R5C2 or R[2]C; otherwise it uses
 * column letters followed by a 1-based row, as in $B$5. Each public format method fills a
 * StringBuffer through appendArea or appendAreaRef and returns a String or a char array.
 * appendAreaRef picks a whole-column, whole-row, single-cell or two-corner form, and appendRange
 * writes each corner through appendRowRef and appendColumnRef. Sheet prefixes and named references
 * come from the Workbook and a FormulaResolver, and every method is static with no shared state.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.formula.Evaluable;
import com.tf.cvcalc.base.util.CharUtil;
import com.tf.cvcalc.doc.formula.FormulaResolver;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * 셀 주소를 다루는 유틸리티.
 * A1 표기식을 사용하는 셀의 주소와 R1C1 표기식의 주소를 다룬다.
 */
public class ReferenceFormatter implements SheetLimits, Evaluable {
	/**
	 * The third argument is forwarded as useA1, so it selects the notation. includeEdge is false
	 * here, so areas that span whole rows or whole columns are shortened.
	 */
	public static final String formatCell(Sheet sheet, CellRange range, boolean absRow, int refRow, int refCol) {
		return formatCell(sheet, range, absRow, refRow, refCol, false);
	}
	
	/**
	 * A null range gives an empty string, because appendArea then writes nothing.
	 */
	public final static String formatCell(Sheet sheet, CellRange range, boolean useA1, int refRow, int refCol, boolean includeEdge) {
		StringBuffer buf = new StringBuffer(15);
		appendArea(buf, sheet, range, useA1, refRow, refCol, includeEdge);
		return buf.toString();
	}
	
	/**
	 * Produces the same text as formatCell with includeEdge false, copied into a char array of
	 * exactly the buffer's length.
	 */
	public final static char[] formatCellChars(Sheet sheet, CellRange range, boolean useA1, int refRow, int refCol) {
		StringBuffer buf = new StringBuffer(15);
		appendArea(buf, sheet, range, useA1, refRow, refCol, false);
		char[] chars = new char[buf.length()];
		buf.getChars(0, buf.length(), chars, 0);
		return chars;
	}

	/**
	 * The call to appendAreaRef always passes false as includeEdge, so whole-row and whole-column
	 * areas are shortened and sheet must be non-null. This method's own includeEdge argument
	 * arrives there as singleCellWhenPossible.
	 */
	public static String formatRange(Sheet sheet, int boundRow, int boundCol, boolean absRow, boolean absCol, int startRow, int startCol, boolean rel1, boolean rel2, boolean useA1, int refRow, int refCol, boolean includeEdge) {
		StringBuffer buf = new StringBuffer(15);
		appendAreaRef(buf, sheet, boundRow, boundCol, absRow, absCol, startRow, startCol, rel1, rel2, useA1, refRow, refCol, false, includeEdge);
		return buf.toString();
	}
	
	public static char[] formatRangeChars(Sheet sheet, int boundRow, int boundCol, boolean absRow, boolean absCol, int startRow, int startCol, boolean rel1, boolean rel2, boolean useA1, int refRow, int refCol, boolean includeEdge) {
		StringBuffer buf = new StringBuffer(15);
		appendAreaRef(buf, sheet, boundRow, boundCol, absRow, absCol, startRow, startCol, rel1, rel2, useA1, refRow, refCol, false, includeEdge);
		char[] chars = new char[buf.length()];
		buf.getChars(0, buf.length(), chars, 0);
		return chars;
	}
	
	/**
	 * Writes one corner, and the order of its parts follows the notation. For example, row 4 and
	 * col 1 give R5C2 when useA1 is true and both flags are false; otherwise they give B5, or $B$5
	 * when both flags are false.
	 */
	protected final static void appendRange(StringBuffer buf, int row, int col, boolean absRow, boolean absCol, boolean useA1, int refRow, int refCol) {
		if(useA1) {
			appendRowRef(buf, row, absRow, useA1, refRow);
			appendColumnRef(buf, col, absCol, useA1, refCol);
		} else {
			appendColumnRef(buf, col, absCol, useA1, refCol);
			appendRowRef(buf, row, absRow, useA1, refRow);
		}
	}

	public static char[] rangeChars(int row, int col, boolean absRow, boolean absCol, boolean useA1, int refRow, int refCol) {
		StringBuffer buf = new StringBuffer(7);
		appendRange(buf, row, col, absRow, absCol, useA1, refRow, refCol);
		char[] chars = new char[buf.length()];
		buf.getChars(0, buf.length(), chars, 0);
		return chars;
	}
	
	public static String formatRangeString(int row, int col, boolean absRow, boolean absCol, boolean useA1, int refRow, int refCol) {
		StringBuffer buf = new StringBuffer(7);
		appendRange(buf, row, col, absRow, absCol, useA1, refRow, refCol);
		return buf.toString();
	}

	/**
	 * Writes only the column part; for example, index 27 with useA1 false and stable true gives
	 * AB.
	 */
	public static String formatAxis(int index, boolean stable, boolean useA1, int refCol) {
		StringBuffer buf = new StringBuffer(7);
		appendColumnRef(buf, index, stable, useA1, refCol);
		return buf.toString();
	}
	
	protected final static void appendArea(StringBuffer buf, Sheet sheet, CellRange range, boolean useA1, int refRow, int refCol, boolean includeEdge) {
		if(range == null)
			return;
		// The anchoring flags come from isFrozenPanes, isSplitPanes, isRowHeaderShown and
		// isColumnHeaderShown, in that order. singleCellWhenPossible comes from isSingleCellRef.
		appendAreaRef(buf, sheet, range.getFirstRow(), range.getFirstColumn(), range.isFrozenPanes(), range.isSplitPanes(), range.getLastRow(), range.getLastColumn(), range.isRowHeaderShown(), range.isColumnHeaderShown(), useA1, refRow, refCol, includeEdge, isSingleCellRef(range));
	}

	/**
	 * When includeEdge is false, sheet supplies the maximum row and column and must be non-null;
	 * when includeEdge is true, sheet is never read.
	 */
	protected final static void appendAreaRef(StringBuffer buf, Sheet sheet, int firstRow, int firstCol, boolean firstRowAbs, boolean firstColAbs, int lastRow, int lastCol, boolean lastRowAbs, boolean lastColAbs, boolean useA1, int refRow, int refCol, boolean includeEdge, boolean singleCellWhenPossible) {
		// Rows are tested before columns, so an area covering the whole sheet comes out in column
		// form. For example, rows 0 to getMaxRow with columns 0 to 2 and both column flags true
		// give A:C, and the row flags are ignored.
		if(!includeEdge) {
			// 시트 전체 행 또는 전체 열을 덮는 범위는 열 또는 행만으로 출력한다.
			if(firstRow == 0 && lastRow == sheet.getMaxRow()) {
				appendColumnRef(buf, firstCol, firstColAbs, useA1, refCol);
				buf.append(':');
				appendColumnRef(buf, lastCol, lastColAbs, useA1, refCol);
			} else if(firstCol == 0 && lastCol == sheet.getMaxCol()) {
				appendRowRef(buf, firstRow, firstRowAbs, useA1, refRow);
				buf.append(':');
				appendRowRef(buf, lastRow, lastRowAbs, useA1, refRow);
			} else if(singleCellWhenPossible && firstRow == lastRow && firstRowAbs == lastRowAbs && firstCol == lastCol && firstColAbs == lastColAbs) {
				// Both corners must match in position and in both flags. If they don't, the
				// two-corner form below is written, even for an area of one cell.
				appendRange(buf, firstRow, firstCol, firstRowAbs, firstColAbs, useA1, refRow, refCol);
			} else {
				appendRange(buf, firstRow, firstCol, firstRowAbs, firstColAbs, useA1, refRow, refCol);
				buf.append(':');
				appendRange(buf, lastRow, lastCol, lastRowAbs, lastColAbs, useA1, refRow, refCol);
			}
		} else {
			// No whole-row or whole-column shortening applies here, and identical corners always
			// collapse to one, whatever singleCellWhenPossible says.
			if(firstRow == lastRow && firstRowAbs == lastRowAbs && firstCol == lastCol && firstColAbs == lastColAbs) {
				appendRange(buf, firstRow, firstCol, firstRowAbs, firstColAbs, useA1, refRow, refCol);
			} else {
				appendRange(buf, firstRow, firstCol, firstRowAbs, firstColAbs, useA1, refRow, refCol);
				buf.append(':');
				appendRange(buf, lastRow, lastCol, lastRowAbs, lastColAbs, useA1, refRow, refCol);
			}
		}
	}
	
	/**
	 * When useA1 is true and absRow is true, the row is written as an offset from refRow: row 5
	 * with refRow 3 gives R[2], and a zero offset gives a bare R. When absRow is false, the
	 * 1-based row is written instead. When useA1 is false and absRow is false, a '$' is written
	 * before the number.
	 */
	private static void appendRowRef(StringBuffer buf, int row, boolean absRow, boolean useA1, int refRow) {
		if(useA1) {
			buf.append('R');
			if(absRow) {
				if(row - refRow != 0) {
					buf.append('[');
					buf.append(row - refRow);
					buf.append(']');
				}
			} else {
				// Note: the R1C1 is 1-start bound. but, we use 0-start bound.
				buf.append(row + 1);
			}
		} else {
			if(!absRow)
				buf.append('$');
			// Note: the A1 is 1-start bound. but, we use 0-start bound.
			buf.append(row + 1);
		}
	}
	
	/**
	 * Follows the same rules as appendRowRef, using C and refCol, except that when useA1 is false
	 * the column is written as letters.
	 */
	private static void appendColumnRef(StringBuffer buf, int col, boolean absCol, boolean useA1, int refCol) {
		if(useA1) {
			buf.append('C');
			if(absCol) {
				if(col - refCol != 0) {
					buf.append('[');
					buf.append(col - refCol);
					buf.append(']');
				}
			} else {
				// Note: the R1C1 is 1-start bound. but, we use 0-start bound.
				buf.append(col + 1);
			}
		} else {
			if(!absCol)
				buf.append('$');
			// 0부터 시작하는 column index를 A, B, ..., Z, AA, ... 형식의 문자로 바꾼다.
			int len = buf.length();
			// Converts to letters in base 26 with no zero digit. Each pass inserts a letter at the
			// fixed position len, which pushes the letters already written to the right, and
			// subtracts one after dividing. For example, col 27 inserts B and becomes 0, then A is
			// inserted before it, giving AB; col 26 gives AA.
			while(col >= 26) {
				buf.insert(len, (char)('A' + (col % 26)));
				col = col / 26 - 1;
			}
			buf.insert(len, (char)('A' + col));
		}
	}
	
	public final static String formatFormulaRef(Workbook book, AreaReference ref, boolean stable, int boundRow, int boundCol) {
		// Uses book.getFormulaContext() as the resolver; the last two arguments act as refRow and
		// refCol.
		return formatFormulaRef(book, book.getFormulaContext(), ref, stable, boundRow, boundCol);
	}
	
	public static final String formatFormulaRef(Workbook book, FormulaResolver manager, AreaReference ref, boolean stable, int refRow, int refCol) {
		StringBuffer buf = new StringBuffer(30);
		// A null ref gives an empty string with no sheet prefix.
		if(ref != null) {
			appendSheetPrefix(book, manager, ref, buf);
			// The workbook is passed as the Sheet and ref as the range, with stable serving as
			// useA1.
			appendArea(buf, book, ref, stable, refRow, refCol, false);
		}
		return buf.toString();
	}

	public static final String formatFormulaRefWithArea(Workbook book, FormulaResolver manager, AreaReference area, CellRange range, boolean stable, int boundRow, int boundCol) {
		StringBuffer buf = new StringBuffer();
		// The prefix is written from the clone before copyFrom runs, so it reflects the original
		// area's sheet index. The cell part comes from range, and a null range yields only the
		// prefix.
		AreaReference newRef =  (AreaReference)area.clone();
		appendSheetPrefix(book, manager, newRef, buf);
		if(range != null) {
			newRef.copyFrom((WindowState)range);
			appendArea(buf, book, range, stable, boundRow, boundCol, false);
		}
		return buf.toString();
	}
	
	public static void appendSheetPrefix(Workbook book, FormulaResolver manager, AreaReference area, StringBuffer sb) {
		// The area's getColumn value indexes the workbook's sheet list, and the entry found there
		// is cast to ExternBookRef.
		ExternBookRef book_ref = (ExternBookRef)((book.getSheetList()).get(area.getColumn()));
		// A first tab of -1 writes an error name without the '!' in place of the sheet name.
		if(book_ref.getFirstTab() == -1) {
			sb.append(com.tf.cvcalc.base.formula.ErrorValue.ERROR_NAMES[3]);
		} else {
			sb.append(manager.getSheetName(area.getColumn()));
			sb.append('!');
		}
	}
	
	/**
	 * Returns 0 at once if the normalized first character is a digit, whatever start is. Otherwise
	 * it returns the index of the first operator character at or after start, or -1 if there is
	 * none. chars must be non-empty.
	 */
	private static int findOperatorIndex(char[] chars, int start) {
		int numCharNum = chars.length;
		char ch = CharUtil.normalize(chars[0]);
		if(ch >= '0' && ch <= '9') {
			return 0;
		}
		for(int i = start; i < numCharNum; i++) {
			char chr = chars[i];
			if(isOperatorChar(chr)) {
				return i;
			}
		}
		return -1;
	}
	
	private static boolean isOperatorChar(char ch) {
		ch = CharUtil.normalize(ch);
		
		// Digits, letters and underscore fall outside every range, so they never count as operator
		// characters.
		return ((ch>=0x20) && (ch<=0x2f)) || ((ch>=0x3a) && (ch<=0x40))
			|| ((ch>=0x5b) && (ch<=0x5e)) || (ch==0x60) || ((ch>=0x7b) && (ch<=0x80));
	}
	
	public static void appendNamedRef(Workbook workbook, StringBuffer workBuff, 
					int supBookIndex, int firstNameIndex, int lastNameIndex) {
		// An index of -1 or 65535 writes an error name and no '!'.
		if(firstNameIndex == -1 ||
				firstNameIndex == 65535) {
			workBuff.append(com.tf.cvcalc.base.formula.ErrorValue.ERROR_NAMES[3]);
		} else {
			// A single name is followed by a quote, while two different indices are joined by ':'
			// before the quote. Both cases then end with '!'.
			if(firstNameIndex==lastNameIndex) {
				workBuff.append(workbook.getCellName(supBookIndex, firstNameIndex).toCharArray());
				workBuff.append('\'');
			} else {
				workBuff.append(workbook.getCellName(supBookIndex, firstNameIndex));
				workBuff.append(':');
				workBuff.append(workbook.getCellName(supBookIndex, lastNameIndex));
				workBuff.append('\'');
			}
			workBuff.append('!');
		}
	}
	
	public final static String formatSheetRef(Workbook book, AreaReference ref) {
		return formatSheetRef(book, book.getFormulaContext(), ref);
	}

	public final static String formatSheetRef(Workbook book, FormulaResolver manager, AreaReference ref) {
		// Returns only the prefix: the sheet name plus '!', or the error name when the book entry
		// has no first tab.
		StringBuffer buf = new StringBuffer(20);
		appendSheetPrefix(book, manager, ref, buf);
		return buf.toString();
	}
	
	/**
	 * 범위가 하나의 셀을 참조하는지 여부를 판별한다.
	 * @param range
	 * @return 하나의 셀을 참조하면 true
	 */
	public final static boolean isSingleCellRef(CellRange range) {
		// Token class 0 counts as a single cell only when the range spans one row and one column.
		// A cell or 3-D cell token class counts as a single cell whatever the range spans.
		byte tokenClass = range.getTokenClass();
		if((tokenClass == 0)
		 &&(range.isSingleRow())
		 &&(range.isSingleColumn())) {
			return true;
		} else if(PtgTypes.isCellRef(tokenClass) || PtgTypes.isCellRef3d(tokenClass)) {
			return true;
		}
		
		return false;
	}
}
