package com.tf.cvcalc.doc;

/**
 * An interface implemented by classes that define a region of cells.
 */
public interface CellRegion {

  /** 
   * Returns the leftmost column position of the CellRegion.
   */
  public int getFirstColumn();
  
  /** Returns the rightmost column of the region. */
  public int getLastColumn();
  
  /** Returns the topmost row of the region. */
  public int getFirstRow();
  
  /** Returns the lowest row of the region. */
  public int getLastRow();
  
  /** 
   * Returns whether the CellRegion intersects the given CellRegion.
   */
  public boolean intersects(CellRegion range);
  
  /** Returns whether the Range contains the given cell. */
  public boolean containsCell(int columnNumber, int rowNumber);
  
  /** Returns whether the Range touches the given cell. */
  public boolean touchesCell(int columnNumber, int rowNumber);

  /** 
   * Returns whether the CellRegion intersects the given bounds.
   */
  public boolean intersectsSpan(Sheet spanning);
  
  /** Return the number of columns in the range. */
  public int getColumnSpan();
  /** Return the number of rows in the range. */
  public int getRowSpan();

}
