package com.tf.cvcalc.doc;

/**
 * A cell range that is also identified by an index into a column table.
 */
public class IndexedRange
  extends CellRange3
  implements ColumnSpan
{
  private short index;
  
  IndexedRange(int index, int x1, int x2, int y1, int y2) {
    super(x1, x2, y1, y2);
    this.index = (short)index;
  }
  
  public short getColumn() {
    return index;
  }
  /**
   * Returns the starting column of this span
   */
  public int getStartBound(IndexMapper map) {
    return map.getMinIndex(getColumn());
  }
  /**
   * Returns the ending column of this span
   */
  public int getEndBound(IndexMapper map) {
    return map.getMaxIndex(getColumn());
  }

  /**
   * Returns whether the specified value falls within this range's columns
   */
  public boolean contains(int columnNumber, IndexMapper mapper) {
    if ((getStartBound(mapper) <= columnNumber) && (columnNumber <= getEndBound(mapper)))
      return true;
    return false;
  }
  
  /**
   * Ranges are never empty
   * @return false
   */
  public boolean isEmpty() {
    return false;
  }

  /** 
   * Returns whether the Range intersects the given Range 
   */
  @Override
  public boolean intersects(CellRegion range) {
    if ((range instanceof ColumnSpan) && (((ColumnSpan)range).getColumn() == getColumn()))
      return super.intersects(range);
    return false;
  }
  
  /**
   * Equality when index and cell range are equal
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof ColumnSpan) {
      ColumnSpan span = (ColumnSpan)other;
      if (span.getColumn() == getColumn())
        return super.equals(span);
    }
    return false;
  }
  
}
