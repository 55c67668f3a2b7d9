/*
 * Abstract base for a region that behaves as one cell: tests against other regions look only at
 * its first row and first column, and spans are fixed at one, while equality and hashing compare
 * all four bounds from CellRegion.
 */
package com.tf.cvcalc.doc;

public abstract class CellAccessor
  implements CellRegion
{
  /**
   * True only when this cell's first row lies in the region's row range and its first column lies
   * in the region's column range; a cell at row 5, column 2 against rows 3 to 7 and columns 0 to 1
   * gives false.
   */
  public boolean intersects(CellRegion region)
  {
    if ((touchesCell(region.getFirstRow(), region.getLastRow())) && 
      (containsCell(region.getFirstColumn(), region.getLastColumn()))) {
      return true;
    }
    return false;
  }
  
  public boolean containsCell(int first, int last)
  {
    int i = getFirstColumn();
    if ((first <= i) && (i <= last)) {
      return true;
    }
    return false;
  }
  
  public boolean touchesCell(int first, int last)
  {
    int i = getFirstRow();
    if ((first <= i) && (i <= last)) {
      return true;
    }
    return false;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if ((obj instanceof CellAccessor))
    {
      CellAccessor other = (CellAccessor)obj;
      if ((other.getFirstRow() == getFirstRow()) && 
        (other.getFirstColumn() == getFirstColumn()) && 
        (other.getLastRow() == getLastRow()) && 
        (other.getLastColumn() == getLastColumn())) return true;
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Uses the same four bounds as equals, so equal accessors hash alike.
    int h = getFirstRow();
    h = 31 * h + getFirstColumn();
    h = 31 * h + getLastRow();
    h = 31 * h + getLastColumn();
    return h;
  }
  
  @Override
  public String toString()
  {
    return "row = " + getFirstRow() + ", col = " + getFirstColumn();
  }
  
  // True when the cell lies outside the sheet's bounds
  public final boolean intersectsSpan(Sheet sheet)
  {
    return ((getFirstColumn() < 0) || (getFirstColumn() > sheet.getMaxCol()) || (getFirstRow() < 0) || (getFirstRow() > sheet.getMaxRow()));
  }
  
  public int getColumnSpan()
  {
    return 1;
  }
  
  public int getRowSpan()
  {
    return 1;
  }
}
