package com.tf.cvcalc.doc;

/**
 * 특정 시트에 위치한 사각형 영역이다.
 */
public class IndexedRect extends CellRange {
	/**
	 * 현재 작업 중의 시트 index
	 */
	private int sheetIndex;

	/**
	 * 단일 셀을 참조하는 범위를 생성하는 생성자
	 * 
	 * @param sheetIndex
	 *            현재 작업 중의 시트 index
	 * @param row
	 *            셀의 row 위치
	 * @param col
	 *            셀의 column 위치
	 */
	public IndexedRect(int sheetIndex, int row, int col) {
		super(row, col, row, col);
		this.sheetIndex = sheetIndex;
	}

	/**
	 * 범위를 생성하는 생성자
	 * 
	 * @param sheetIndex
	 *            현재 작업 중의 시트 index
	 * @param row
	 *            범위의 시작 row 위치
	 * @param col
	 *            범위의 시작 column 위치
	 * @param rows
	 *            범위의 마지막 row 위치
	 * @param cols
	 *            범위의 마지막 column 위치
	 */
	public IndexedRect(int sheetIndex, int row, int col, int rows, int cols) {
		super(row, col, rows, cols);
		this.sheetIndex = sheetIndex;
	}

	/**
	 * 범위를 생성하는 생성자
	 * 
	 * @param sheetIndex
	 *            현재 작업 중의 시트 index
	 * @param absRow1
	 *            범위 시작 row의 참조 방식 flag
	 * @param row1
	 *            범위 시작 row의 위치
	 * @param absCol1
	 *            범위 시작 column의 참조 방식 flag
	 * @param col1
	 *            범위 시작 column의 위치
	 * @param absRow2
	 *            범위 마지막 row의 참조 방식 flag
	 * @param row2
	 *            범위 마지막 row의 위치
	 * @param absCol2
	 *            범위 마지막 column의 참조 방식 flag
	 * @param col2
	 *            범위 마지막 column의 위치
	 */
	public IndexedRect(int sheetIndex, boolean absRow1, int row1, boolean absCol1, int col1, boolean absRow2, int row2, boolean absCol2, int col2) {
		super(absRow1, row1, absCol1, col1, absRow2, row2, absCol2, col2);
		this.sheetIndex = sheetIndex;
	}

	/**
	 * slot이 위치한 시트의 index
	 * 
	 * @return sheet index
	 */
	public final int getSheetIndex() {
		return sheetIndex;
	}

	/**
	 * slot이 위치한 시트 index를 변경한다.
	 * 
	 * @param sheetIndex
	 */
	public final void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	/**
	 * 단일 셀을 가리키도록 시트 index와 영역을 변경한다.
	 * 
	 * @param sheetIndex
	 *            셀이 위치하는 시트의 index
	 * @param row
	 *            셀의 row 위치
	 * @param col
	 *            셀의 column 위치
	 */
	public final void setSheetAndBounds(int sheetIndex, int row, int col) {
		this.sheetIndex = sheetIndex;
		setBounds(row, col, row, col);
	}

	/**
	 * 시트 index와 영역을 변경한다.
	 * 
	 * @param sheetIndex
	 *            slot이 생성될 시트의 index
	 * @param row
	 *            slot이 참조하는 영역의 첫번째 row
	 * @param col
	 *            slot이 참조하는 영역의 첫번째 column
	 * @param rows
	 *            slot이 참조하는 영역의 마지막 row
	 * @param cols
	 *            slot이 참조하는 영역의 마지막 column
	 */
	public final void setSheetAndBounds(int sheetIndex, int row, int col, int rows, int cols) {
		this.sheetIndex = sheetIndex;
		setBounds(row, col, rows, cols);
	}

	/**
	 * 두개의 slot을 모두 포함하는 영역의 좌표를 계산한다.
	 * 
	 * @param slot1
	 * @param slot2
	 */
	public void intersectWith(IndexedRect slot1, IndexedRect slot2) {
		if ((slot1.getFirstColumn() >= slot2.getFirstColumn())) {
			setFirstColumn(slot2.getFirstColumn());
		} else {
			setFirstColumn(slot1.getFirstColumn());
		}
		if (slot1.getLastColumn() <= slot2.getLastColumn()) {
			setLastColumn(slot2.getLastColumn());
		} else {
			setLastColumn(slot1.getLastColumn());
		}
		if (slot1.getFirstRow() >= slot2.getFirstRow()) {
			setFirstRow(slot2.getFirstRow());
		} else {
			setFirstRow(slot1.getFirstRow());
		}
		if ((slot1.getLastRow() <= slot2.getLastRow())) {
			setLastRow(slot2.getLastRow());
		} else {
			setLastRow(slot1.getLastRow());
		}
	}
}
