/*
 * Holds a list of cell ranges tied to one sheet index, plus a byte whose 0x60 bits record a value,
 * reference or array token class. Callers build it from a single cell, one bounded range or an
 * array of ranges, then test it against other regions by sheet index and per-range intersection.
 * Sorted copies and in-place sorts reorder the ranges through four lazily created comparators that
 * all instances share. A sheet index of -1 marks a region with no sheet, and findIndexIn then
 * yields -1.
 */
package com.tf.cvcalc.doc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import com.tf.cvcalc.doc.formula.FormulaRangeRef;

public class Region extends RangeList 
  implements FormulaRangeRef
{
  /**
   * Index into the workbook's sheet list, not a tab number; findIndexIn maps it to the first tab.
   */
  private int sheetIndex;
  /**
   * Only bits 0x60 carry the token class; setTokenClass may store a whole byte, and getTokenClass
   * returns it unmasked.
   */
  private byte stateFlags;
  /**
   * Created on first use by the matching getter and then shared by every Region.
   */
  private static ColumnRowComparator firstComparator = null;
  private static StartColumnComparator secondComparator = null;
  private static RowThenColumnComparator thirdComparator = null;
  private static RowComparator fourthComparator = null;

  /**
   * Starts with sheet index -1, so findIndexIn returns -1 until a sheet index is set.
   */
  public Region()
  {
    setSheetIndex(-1);
  }

  public Region(int sheetIndex, int row, int col)
  {
    this(sheetIndex);
    setCell(row, col);
  }

  public Region(int sheetIndex, int firstRow, int firstCol, int lastRow, int lastCol)
  {
    this(sheetIndex);
    setRange(firstRow, firstCol, lastRow, lastCol);
  }

  public Region(int sheetIndex)
  {
    setSheetIndex(sheetIndex);
  }

  /**
   * Clears any ranges before adding the single range.
   */
  public Region(int sheetIndex, CellRange cellRange)
  {
    this(sheetIndex);
    reset();
    addRange(cellRange);
  }

  public Region(int sheetIndex, CellRange[] cellRanges)
  {
    super(cellRanges);
    setSheetIndex(sheetIndex);
  }

  public final int getSheetIndex()
  {
    return this.sheetIndex;
  }

  /**
   * Casts the sheet-list entry at sheetIndex to ExternBookRef and returns its first tab.
   */
  public final int findIndexIn(Workbook sheet)
  {
    if (this.sheetIndex < 0)
      return -1;
    ExternBookRef bookRef =(ExternBookRef)sheet.getSheetList().get(this.sheetIndex);
    return bookRef.getFirstTab();
  }

  public final void setSheetIndex(int aSheetIndex)
  {
    this.sheetIndex = aSheetIndex;
  }

  /**
   * The new region gets copies of all ranges from copyAll, so sorting the clone leaves this list
   * in its own order.
   */
  public Object clone()
  {
    CellRange[] rangesCopy = copyAll();
    Region region = new Region(this.sheetIndex, rangesCopy);
    return region;
  }

  /**
   * Despite the name, one intersecting range is enough: it returns true on the first range of the
   * argument that passes intersectsRangeNonFormula. A different sheet index, a null argument or an
   * empty region gives false.
   */
  public final boolean containsRegion(Region region)
  {
    if (region == null)
      return false;
    if (region.getSheetIndex() == this.sheetIndex) {
      Iterator iterator = region.iterator();
      while (iterator.hasNext())
        if (intersectsRangeNonFormula((CellRange)iterator.next()))
          return true;
    }
    return false;
  }

  /**
   * Walks the array from last to first and stops at the first hit. Null entries count as no
   * overlap, and an empty array gives false.
   */
  public final boolean overlapsAny(Region[] regions)
  {
    int i = regions.length - 1;
    while (i > -1) {
      if (containsRegion(regions[i]))
        return true;
      i--;
    }
    return false;
  }

  public boolean containsItemAt(int aSheetIndex, CellRange cellRange)
  {
    if (aSheetIndex == this.sheetIndex)
      return intersectsRangeNonFormula(cellRange);
    return false;
  }

  /**
   * Regions on different sheets are never equal, even when their range lists match.
   */
  public boolean equals(Object o)
  {
    if ((o instanceof Region)&& (((Region)o).getSheetIndex() == getSheetIndex()))
      return super.equals(o);
    return false;
  }

  /**
   * Only ranges that are also listed in the sheet's merged cells change; each becomes a single
   * cell at its first row and column, with both pane flags inverted.
   */
  public final void toggleItems(Workbook sheet)
  {
    MergedCells mergedCells = sheet.getSheet(findIndexIn(sheet)).getMergedCells();
    Iterator iterator = this.ranges.iterator();
    while (iterator.hasNext()) {
      CellRange cellRange = (CellRange)iterator.next();
      if (mergedCells.indexOf(cellRange) != -1)
        cellRange.setSingleCell(!cellRange.isFrozenPanes(), cellRange.getFirstRow(), !cellRange.isSplitPanes(), cellRange.getFirstColumn());
    }
  }

  public final void setItemsFlag(boolean flag)
  {
    Iterator iterator = this.ranges.iterator();
    while (iterator.hasNext())
      ((CellRange)iterator.next()).setAllFlags(flag);
  }

  public String toString()
  {
    String str = "CVRegion::, Sheet=" + this.sheetIndex + "ItemCount=" + getNonFormulaCount();
    Iterator iterator = this.ranges.iterator();
    while (iterator.hasNext()) {
      CellRange cellRange = (CellRange)iterator.next();
      str = str + cellRange.toString();
    }
    return str;
  }

  /**
   * The copy starts with sheet index -1 before copyTo runs. Only the non-formula ranges are sorted
   * and set back as the copy's range list.
   */
  public Region sortedCopyFirst()
  {
    Region copy = new Region();
    copyTo(copy);
    copy.setRangeArray(sorted(copy.toArrayNonFormula(), getFirstComparator()));

    return copy;
  }

  public Region sortedCopySecond()
  {
    Region copy = new Region();
    copyTo(copy);
    copy.setRangeArray(sorted(copy.toArrayNonFormula(), getSecondComparator()));

    return copy;
  }

  public Region sortedCopyThird()
  {
    Region copy = new Region();
    copyTo(copy);
    copy.setRangeArray(sorted(copy.toArrayNonFormula(), getThirdComparator()));

    return copy;
  }
  public Region sortedCopyFourth() {
    Region copy = new Region();
    copyTo(copy);
    copy.setRangeArray(sorted(copy.toArrayNonFormula(), getFourthComparator()));
    return copy;
  }

  /**
   * Unlike the sortedCopy methods, this sorts the full toArray result, so formula ranges stay in
   * the list.
   */
  public void sortBySecond()
  {
    setRangeArray(sorted(toArray(), getSecondComparator()));
  }

  public void resortBySecond()
  {
    setRangeArray(sorted(toArray(), getSecondComparator()));
  }

  public void sortByFourth()
  {
    setRangeArray(sorted(toArray(), getFourthComparator()));
  }

  // Sorts the given array in place and returns it.
  private static CellRange[] sorted(CellRange[] ranges, Comparator comparator) {
    Arrays.sort(ranges, comparator);
    return ranges;
  }

  /**
   * Lazy creation with no locking.
   */
  private static final ColumnRowComparator getFirstComparator() {
    if (firstComparator == null)
      firstComparator = new ColumnRowComparator();
    return firstComparator;
  }

  private static final StartColumnComparator getSecondComparator()
  {
    if (secondComparator == null)
      secondComparator = new StartColumnComparator();
    return secondComparator;
  }

  private static final RowThenColumnComparator getThirdComparator()
  {
    if (thirdComparator == null) {
      thirdComparator = new RowThenColumnComparator();
    }
    return thirdComparator;
  }

  private static final RowComparator getFourthComparator() {
    if (fourthComparator == null) {
      fourthComparator = new RowComparator();
    }
    return fourthComparator;
  }

  /**
   * A zero class byte takes state whole. Otherwise state picks a class by threshold: state is a
   * signed byte, so values of 0x80 and above are negative and select array class.
   */
  public void setTokenClass(byte state) {
    if (this.stateFlags == 0) {
      this.stateFlags = state;
      return;
    }
    // For example, stateFlags 0x40 with state 0x60 becomes (0x40 & 0x9F) | 0x60 = 0x60.
    if (state - 96 >= 0) {
      setValueClass();
      return;
    }
    if (state - 64 >= 0) {
      setReferenceClass();
      return;
    }

    setArrayClass();
  }

  public void setValueClass()
  {
    // The mask clears bits 0x60 and keeps all other bits; since & binds tighter than |, the class
    // bits are then set.
    this.stateFlags = (byte)(this.stateFlags & 0xFFFFFF9F | 0x60);
  }

  public void setReferenceClass()
  {
    this.stateFlags = (byte)(this.stateFlags & 0xFFFFFF9F | 0x40);
  }

  public void setArrayClass()
  {
    this.stateFlags = (byte)(this.stateFlags & 0xFFFFFF9F | 0x20);
  }

  /**
   * A byte with neither bit set is none of the three classes.
   */
  public boolean isArrayClass()
  {
    return (this.stateFlags & 0x60) == 32;
  }

  public boolean isReferenceClass()
  {
    return (this.stateFlags & 0x60) == 64;
  }

  public boolean isValueClass()
  {
    return (this.stateFlags & 0x60) == 96;
  }

  /**
   * Includes any bits outside 0x60.
   */
  public byte getTokenClass()
  {
    return this.stateFlags;
  }
}
