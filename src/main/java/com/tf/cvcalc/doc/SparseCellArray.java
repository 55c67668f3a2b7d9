/*
 * Keeps CellRow objects in an array where slot 0 stands for baseIndex and the last slot for
 * getFlags(), which is baseIndex + length - 1; a null array means no rows. Writes go through
 * getOrCreateCell. That calls setCell, which calls growTo to widen the array left or right just
 * enough, and then the value is handed to the CellRow. Lookups outside the stored span give null
 * or CellRow.EMPTY_VALUE. compact drops end rows left empty after trimming and moves baseIndex.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.CellData;

public class SparseCellArray
  implements ColumnSource
{
  /**
   * Index held by cells[0]; it and getFlags() are bytes, so only indices from -128 to 127 are kept
   * exactly.
   */
  protected byte baseIndex;
  protected CellRow[] cells;

  protected SparseCellArray() {
    initCells(false);
  }

  protected SparseCellArray(boolean insertIndices) {
    initCells(insertIndices);
  }

  /**
   * true preallocates 128 empty slots covering indices 0 to 127; false leaves no array.
   */
  protected void initCells(boolean insertIndices) {
    this.baseIndex = 0;
    if (insertIndices)
      this.cells = new CellRow[128];
    else
      this.cells = null;
  }

  /**
   * Returns 0 when there is no array, otherwise index shifted by baseIndex.
   */
  public int offsetIndex(int index)
  {
    if (this.cells == null)
      return 0;
    return index + this.baseIndex;
  }

  /**
   * Returns the first non-null slot that passes: always when checkRange is false, otherwise when
   * hasAttr((short)0) is true or the row has values between from and to. The result is start +
   * baseIndex + slot; with no array it is 0, and with no match -1.
   */
  protected int findSlot(int start, int from, int to, boolean checkRange)
  {
    if (this.cells == null)
      return 0;
    for (int i = 0; i < this.cells.length; i++) {
      if ((this.cells[i] != null)&& ((!checkRange)||(this.cells[i].hasAttr((short)0))||(!this.cells[i].hasNoValuesIn(from, to)))) {
        return start + this.baseIndex + i;
      }
    }
    return -1;
  }

  /**
   * aOffset plus the highest stored index, or -1 with no array.
   */
  public int lastIndex(int aOffset) {
    if (this.cells == null)
      return -1;
    return aOffset + this.baseIndex + this.cells.length - 1;
  }

  protected int findLastSlot(int start, int from, int to, boolean checkRange)
  {
    if (this.cells != null) {
      for (int i = this.cells.length - 1; i >= 0; i--) {
        if ((this.cells[i] != null)&& ((!checkRange)||(this.cells[i].hasAttr((short)0))||(!this.cells[i].hasNoValuesIn(from, to)))) {
          return start + this.baseIndex + i;
        }
      }
    }
    return -1;
  }

  /**
   * Scans from the top for the first row whose getLastIndex is above -1 and returns offset plus
   * that row's index.
   */
  protected int findLastNonEmpty(int offset) {
    if (this.cells != null) {
      for (int i = this.cells.length - 1; i >= 0; i--) {
        if ((this.cells[i] != null)&& (this.cells[i].getLastIndex() > -1))
        {
          return offset + i + this.baseIndex;
        }
      }
    }
    return -1;
  }

  /**
   * Largest getLastIndex over all rows, or -1 when there are none.
   */
  protected int getMaxMark() {
    int i = -1;
    if (this.cells != null) {
      for (int j = 0; j < this.cells.length; j++) {
        if (this.cells[j] != null)
          i = Math.max(i, this.cells[j].getLastIndex());
      }
    }
    return i;
  }

  protected int findLastMatching(com.tf.cvcalc.base.format.NumberFormats matcher, int index) {
    if (this.cells != null) {
      for (int i = this.cells.length - 1; i >= 0; i--)
        if ((this.cells[i] != null)&&
          (this.cells[i].findFirstMatching(matcher) > -1))
          return index + i + this.baseIndex;
    }
    return -1;
  }

  /**
   * column selects the CellRow and row goes to CellRow.getValue; a missing row yields
   * CellRow.EMPTY_VALUE, not null.
   */
  public CellData getCellValue(int column, int row) {
    CellRow cellRow = getCell(column);
    if (cellRow != null)
      return cellRow.getValue(row);
    return CellRow.EMPTY_VALUE;
  }

  /**
   * Valid indices run from baseIndex to getFlags() inclusive; with baseIndex 3 and four slots,
   * index 5 reads cells[2].
   */
  public CellRow getCell(int index) {
    if ((this.cells != null)&& (index >= this.baseIndex)&& (index <= getFlags()))
      return this.cells[(index - this.baseIndex)];
    return null;
  }

  /**
   * Rereads through getCell after setCell, so the returned row is the one actually stored.
   */
  protected CellRow getOrCreateCell(int index, short style, boolean hidden)
  {
    CellRow row = getCell(index);
    if (row == null) {
      setCell(index, createCell(style, hidden));
      return getCell(index);
    }
    return row;
  }

  void setCell(int aIndex, CellRow aRow)
  {
    // Storing null never creates the array; an index below baseIndex grows the array so that slot
    // 0 is that index, and an index past the end is ignored.
    if (aRow == null) {
      if (this.cells != null && aIndex - this.baseIndex < this.cells.length) {
        if (aIndex - this.baseIndex < 0) {
          growTo(aIndex);
          this.cells[0] = aRow;
        } else {
          this.cells[(aIndex - this.baseIndex)] = aRow;
        }
      }
    }
    else {
      // A non-null row forces growth when the array is missing or the index lies outside the
      // current span.
      if ((this.cells == null)||(aIndex < this.baseIndex)||(aIndex - this.baseIndex >= this.cells.length))
      {
        growTo(aIndex);
      }
      this.cells[(aIndex - this.baseIndex)] = aRow;
    }
  }

  /**
   * Resizes only toward aIndex, keeping every existing row at its index.
   */
  private void growTo(int aIndex)
  {
    CellRow[] grown;
    if (this.cells == null) {
      this.cells = new CellRow[1];
      this.baseIndex = ((byte)aIndex);
    }
    else if (aIndex < this.baseIndex) {
      // Growing left: with baseIndex 3 and four slots (3 to 6), growTo(1) makes six slots, copies
      // the old rows to offset 2 and sets baseIndex to 1.
      grown = new CellRow[getFlags() - aIndex + 1];
      System.arraycopy(this.cells, 0, grown, this.baseIndex - aIndex, this.cells.length);
      this.cells = grown;
      this.baseIndex = ((byte)aIndex);
    }
    else if (aIndex > getFlags()) {
      // Growing right: with baseIndex 3, growTo(9) makes 9 - 3 + 1 = 7 slots and copies the old
      // rows to the front.
      grown = new CellRow[aIndex - this.baseIndex + 1];
      System.arraycopy(this.cells, 0, grown, 0, this.cells.length);
      this.cells = grown;
    }
  }

  public final byte getKind()
  {
    return this.baseIndex;
  }

  /**
   * Returns -1 with no array, otherwise the highest stored index.
   */
  public final byte getFlags()
  {
    if (this.cells == null)
      return -1;
    return (byte)(this.baseIndex + this.cells.length - 1);
  }

  /**
   * true only when there is no array.
   */
  public boolean isEditable() {
    if (getFlags() == -1) return true;
    return false;
  }

  /**
   * New rows take the given style and hidden value with 0 as the second argument; subclasses can
   * override this.
   */
  protected CellRow createCell(short style, boolean hidden)
  {
    return new CellRow(style, (short)0, hidden);
  }

  /**
   * row indexes this array and col goes to the CellRow; a new row takes the sheet's default style
   * and isAutoSized value.
   */
  void setCellValue(CVSheet sheetData, int row, int col, CellData cellData)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setCellValue(col, cellData);
  }

  void setBlank(CVSheet sheetData, int row, short unusedStyle, boolean unusedFlag, int col, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setBlankWithStyle(sheetData.getWorkbook(), col, style);
  }

  void setBoolean(CVSheet sheetData, int row, int col, boolean value, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setBooleanValue(sheetData.getWorkbook(), col, value, style);
  }

  void setByte(CVSheet sheetData, int row, int col, byte value, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setByteValue(sheetData.getWorkbook(), col, value, style);
  }

  void setBinary(CVSheet sheetData, int row, int col, int length, byte[] bytes, long value, byte type, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setBinaryValue(sheetData.getWorkbook(), sheetData.getSheetIndex(), col, length, bytes, value, type, style);
  }

  void setString(CVSheet sheetData, int row, int col, int length, byte[] bytes, String value, byte type, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setStringValue(sheetData.getWorkbook(), sheetData.getSheetIndex(), col, length, bytes, value, type, style);
  }

  void setNumber(CVSheet sheetData, int row, int col, double value, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setNumber(sheetData.getWorkbook(), col, value, style);
  }

  void setBlank(CVSheet sheetData, int row, int col, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setBlankWithStyle(sheetData.getWorkbook(), col, style);
  }

  void setInt(CVSheet sheetData, int row, int col, int value, short style)
  {
    CellRow cellRow = getOrCreateCell(row, sheetData.getDefaultStyle(), sheetData.isAutoSized());

    cellRow.setIntValue(sheetData.getWorkbook(), col, value, style);
  }

  /**
   * With baseIndex 2, five slots and rows kept only at slots 2 and 3, i = 2 and j = 3, so
   * baseIndex becomes 4 and a two-slot array holding those rows replaces the old one.
   */
  public final void compact()
  {
    if (getFlags() == -1) return;
    int i = countLeadingEmpty();
    if (i == this.cells.length)
      initCells(false);
    else {
      int j = countTrailingEmpty();
      // j is never below i here, because a kept row was found at i; with nothing to trim at either
      // end the array stays as is.
      if ((i > 0)||(j < this.cells.length - 1)) {
        this.baseIndex = ((byte)(this.baseIndex + i));
        shiftCells(i, 0, j - i + 1, j, j - i + 1);
      }
    }
  }

  /**
   * Nulls each row that still reports hasAttr((short)0) after trimEmptyEdges and stops at the
   * first other row, returning its slot or the length.
   */
  private int countLeadingEmpty() {
    int i = 0; for (int j = this.cells.length; i < j; i++) {
      if (this.cells[i] != null) {
        this.cells[i].trimEmptyEdges();
        if (!this.cells[i].hasAttr((short)0))
          return i;
        this.cells[i] = null;
      }
    }
    return i;
  }

  /**
   * Same test walking down from the end; it returns the slot of the last kept row.
   */
  private int countTrailingEmpty() {
    int i = this.cells.length - 1;
    while (i > -1) {
      if (this.cells[i] != null) {
        this.cells[i].trimEmptyEdges();
        if (!this.cells[i].hasAttr((short)0))
          return i;
        this.cells[i] = null;
      }
      i--;
    }
    return i;
  }

  /**
   * Copies length slots from 'from' to 'to' in a new array of newLength, and copies the tail only
   * when neither copy ends at its array's end.
   */
  protected void shiftCells(int from, int to, int length, int tailStart, int newLength) {
    CellRow[] shifted = new CellRow[newLength];

    System.arraycopy(this.cells, from, shifted, to, length);

    // In compact's call, to + length equals newLength, so this tail copy is skipped.
    if ((to + length != shifted.length)&&(from + length != this.cells.length)) {
      System.arraycopy(this.cells, tailStart, shifted, newLength - (this.cells.length - tailStart), this.cells.length - tailStart);
    }

    this.cells = shifted;
  }

  /**
   * aType is passed as the row argument of getCellValue.
   */
  public Object getValueAt(int column, int aType)
  {
    return getCellValue(column, aType);
  }
}
