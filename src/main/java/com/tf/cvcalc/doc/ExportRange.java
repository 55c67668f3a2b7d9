/*
 * Holds export settings for a workbook: a list of names with a count, three flags, an optional
 * font, and per-sheet snapshots of cell values. When locked and no names are set, name and sheet
 * lookups fall through to the workbook's own sheets. buildRuns copies a rectangular area into a
 * scratch sheet and groups each row's consecutive filled cells into LevelSpan runs, storing both
 * under the sheet index so getRuns and getSheet can return them later.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.CloneableObject;
import java.util.ArrayList;
import java.util.HashMap;

public class ExportRange
  extends CloneableObject
{
  /**
   * Number of names; addName and setNames keep it equal to the names array length, while the first
   * constructor starts it at 3.
   */
  private int count;
  private FormattedText font;
  private String[] names;
  private NamedItemList layout;
  private boolean locked;
  private boolean hidden;
  private boolean visible;
  /**
   * Keyed by boxed sheet index; filled by putRuns and buildRuns.
   */
  private HashMap runsByRow;
  private HashMap sheetsByRow;
  public static final short MARKER_A = 1025;
  public static final short MARKER_B = 14849;
  private Workbook book;
  private RangeList2 formatCache;
  
  public ExportRange(Workbook workbook)
  {
    locked = false;
    hidden = false;
    visible = false;
    runsByRow = new HashMap();
    sheetsByRow = new HashMap();
    book = workbook;
    count = 3;
    formatCache = new RangeList2(workbook.getNameTable());
  }
  
  public ExportRange(Workbook workbook, int count)
  {
    locked = false;
    hidden = false;
    visible = false;
    runsByRow = new HashMap();
    sheetsByRow = new HashMap();
    book = workbook;
    this.count = count;
    formatCache = new RangeList2(workbook.getNameTable());
  }
  
  public ExportRange(Workbook workbook, int count, String text)
  {
    this(workbook, count);
    this.font = new FormattedText(text, null, -1, -1);
  }
  
  public ExportRange(Workbook workbook, int count, FormattedText font)
  {
    this(workbook, count);
    this.font = font;
  }
  
  public final void setCount(int count)
  {
    this.count = count;
  }
  
  public final int getCount()
  {
    return count;
  }
  
  /**
   * Returns the existing index when the name is already present, so duplicates are never stored;
   * otherwise grows the array by one, appends, and returns the new last index, so adding a third
   * distinct name returns 2.
   */
  public int addName(String name)
  {
    if (names == null)
    {
      names = new String[1];
      names[0] = name;
      count = 1;
    }
    else
    {
      int length = names.length;
      for (int j = 0; j < length; j++) {
        if (names[j].equals(name)) {
          return j;
        }
      }
      String[] grown = new String[length + 1];
      System.arraycopy(names, 0, grown, 0, length);
      grown[length] = name;
      names = grown;
      count = (length + 1);
    }
    return count - 1;
  }
  
  public final String getFontName()
  {
    return font != null ? font.getText() : null;
  }
  
  public final FormattedText getFont()
  {
    return font;
  }
  
  public final void setFont(FormattedText font)
  {
    this.font = font;
  }
  
  public final boolean isLocked()
  {
    return locked;
  }
  
  public final void setLocked(boolean locked)
  {
    this.locked = locked;
  }
  
  public final boolean isHidden()
  {
    return hidden;
  }
  
  public final void setHidden(boolean hidden)
  {
    this.hidden = hidden;
  }
  
  public final boolean isVisible()
  {
    return visible;
  }
  
  public final void setVisible(boolean visible)
  {
    this.visible = visible;
  }
  
  public final boolean isDefault()
  {
    // True only when hidden, locked and visible are all false.
    return ((!(isHidden())) && (!(isLocked())) && (!(isVisible())));
  }
  
  public final String getName(int index)
  {
    // With no names and the locked flag set, the index is read as a workbook sheet index.
    return (names == null) && (isLocked()) ? book.getSheet(index).getName() : names[index];
  }
  
  public final String[] getNames()
  {
    return names;
  }
  
  /**
   * Returns -1 when the name is absent, or when there are no names and the range is not locked.
   */
  public int indexOfName(String name)
  {
    if (names == null)
    {
      if (isLocked())
      {
        return book.getSheetIndex(name);
      }
    }
    else if (names != null) {
      for (int j = 0; j < names.length; j++) {
        if (names[j].equals(name)) {
          return j;
        }
      }
    }
    return -1;
  }
  
  public final void setNames(String[] names)
  {
    count = (names != null ? names.length : 0);
    this.names = names;
  }
  
  public final NamedItemList getLayout()
  {
    // Created on first access, so callers get a list rather than null.
    if (layout == null) {
      layout = new NamedItemList();
    }
    return layout;
  }
  
  public void putRuns(LevelSpan[] runs, int sheetIndex)
  {
    runsByRow.put(new Integer(sheetIndex), runs);
  }
  
  public LevelSpan[] getRuns(int sheetIndex)
  {
    return (LevelSpan[])runsByRow.get(new Integer(sheetIndex));
  }
  
  public HashMap getRunsByRow()
  {
    return runsByRow;
  }
  
  public void putSheet(int sheetIndex, CVSheet sheet)
  {
    sheetsByRow.put(new Integer(sheetIndex), sheet);
  }
  
  public HashMap getSheetsByRow()
  {
    return sheetsByRow;
  }
  
  // Copies the cell values of the given area into a scratch sheet and collects them as runs
  public void buildRuns(int sheetIndex, Workbook workbook, int firstRow, int lastRow, int firstCol, int lastCol)
  {
    // A null workbook leaves stored runs and sheets untouched.
    if (workbook == null) {
      return;
    }
    CVSheet source = workbook.getSheet(sheetIndex);
    Workbook scratchBook = new Workbook();
    scratchBook.initFormatRegistry();
    CVSheet copy = new CVSheet(scratchBook, sheetIndex);
    ArrayList runs = new ArrayList();
    Object value = null;
    // Column where the current run began, or -1 while no run is open.
    int start = -1;
    int row = firstRow;
    while (row <= lastRow)
    {
      ArrayList values = new ArrayList();
      int type = -1;
      for (int col = firstCol; col <= lastCol; col++)
      {
        if (source.isNumericAt(row, col))
        {
          type = TaggedValue.FLAG_1;
          value = source.getValue(row, col);
          copy.setNumberAt(row, col, source.getNumberAt(row, col), (short)0);
        }
        else if (source.isStringAt(row, col))
        {
          type = TaggedValue.FLAG_2;
          value = source.getCellText(row, col);
          copy.setIntAt(row, col, scratchBook.addEntryIndex(new RichTextRun((String)value)), (short)0);
        }
        else if (source.isBooleanAt(row, col))
        {
          type = TaggedValue.FLAG_4;
          value = source.getValue(row, col);
          copy.setBooleanAt(row, col, source.isTrueAt(row, col), (short)0);
        }
        else if (source.isErrorAt(row, col))
        {
          type = TaggedValue.FLAG_16;
          value = new Integer(source.getCell(row, col).getByteValue());
          copy.setByteAt(row, col, source.getCell(row, col).getByteValue(), (short)0);
        }
        // value is cleared after each use, so a cell of none of the four kinds leaves it null and
        // ends any open run below.
        if (value != null)
        {
          if (start == -1) {
            start = col;
          }
          values.add(new TaggedValue(type, value));
          value = null;
          continue;
        }
        if ((value != null) || (start == -1)) {
          continue;
        }
        if (values.size() == 0) {
          continue;
        }
        // An empty cell closes the open run at the previous column; for columns 0 to 4 with values
        // at 0, 1 and 3, runs come out as columns 0 to 1 and 3 to 3.
        runs.add(new LevelSpan(col - 1, start, row, values));
        values = new ArrayList();
        start = -1;
      }
      // A run still open at the row's end closes at lastCol, and start is reset so runs never
      // cross rows.
      if (values.size() != 0)
      {
        runs.add(new LevelSpan(lastCol, start, row, values));
        values = new ArrayList();
        start = -1;
      }
      putSheet(sheetIndex, copy);
      row++;
    }
    int size = runs.size();
    if (size != 0)
    {
      LevelSpan[] spans = new LevelSpan[size];
      for (int m = 0; m < size; m++) {
        spans[m] = ((LevelSpan)runs.get(m));
      }
      putRuns(spans, sheetIndex);
    }
    else
    {
      // With no values found, any earlier runs for this sheet are dropped rather than kept.
      runsByRow.remove(new Integer(sheetIndex));
    }
  }
  
  public CVSheet getSheet(int sheetIndex, Workbook workbook)
  {
    // Locked ranges read the live workbook sheet; otherwise the scratch copy stored by buildRuns
    // is returned, or null if none was stored.
    if (isLocked()) {
      return workbook.getSheet(sheetIndex);
    }
    if (sheetsByRow != null) {
      return (CVSheet)sheetsByRow.get(new Integer(sheetIndex));
    }
    return null;
  }
  
  @Override
  public final Object clone()
  {
    // The constructor gives the copy a new formatCache and no layout; the names array is cloned
    // and the maps are copied shallowly, so stored runs and sheets are shared.
    ExportRange copy = new ExportRange(book, count, font);
    copy.names = names != null ? names.clone() : null;
    copy.locked = locked;
    copy.hidden = hidden;
    copy.visible = visible;
    copy.runsByRow = new HashMap(runsByRow);
    copy.sheetsByRow = new HashMap(sheetsByRow);
    return copy;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    ExportRange other = (ExportRange)obj;
    // Fonts count as matching when both are null, both ranges are visible, or the font texts are
    // equal; all three flags must also match.
    return (
    ((other.getFont() == null) && (getFont() == null)) || ((other.isVisible()) && (visible)) || ((other.getFont() != null) && (getFont() != null) && (other.getFontName().equals(getFontName())))) && (other.isHidden() == hidden) && (other.isVisible() == visible) && (other.isLocked() == locked);
  }
  
  public RangeList2 getFormatCache()
  {
    return formatCache;
  }
}
