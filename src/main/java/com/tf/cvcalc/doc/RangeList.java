package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.formula.ErrorValue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class that holds CellRanges.
 */
public class RangeList implements SheetLimits, Cloneable {
   protected List ranges; // the cell ranges, including formula cell ranges.
   /**
    * Counts the entries that are ErrorValue instances, which this class treats as formula ranges.
    * getNonFormulaCount subtracts it from the list size, so every path that adds or removes such
    * an entry must adjust it. Being a short, it wraps after 32767 formula ranges.
    */
   private short formulaCount; // number of formula cell ranges in ranges

   /**
    * Constructor of the RangeList. An instance will be initialized
    * without any range.
    */
   public RangeList() {
      reset();
   }

   /**
    * Constructor of the RangeList.  An instance will be initialized
    * with one cell.
    */
   public RangeList(int firstColumn, int firstRow) {
      setCell(firstColumn, firstRow);
   }

   /**
    * Constructor of the RangeList.  An instance will be initialized
    * with one range.
    */
   public RangeList(CellRange range) {
      if (range instanceof ErrorValue) {
         formulaCount++;
      }
      setRange(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
   }

   /**
    * Constructor of the RangeList.  An instance will be initialized
    * with an array of CellRanges.
    */
   public RangeList(CellRange[] ranges) {
      setRangeArray(ranges);
   }

   /**
    * Initialize the object.
    */
   protected void reset() {
      // The existing list is cleared rather than replaced, so the field keeps the same list
      // object. The first call, from a constructor, creates it.
      if (ranges == null) {
         ranges = new LinkedList();
      } else {
         ranges.clear();
      }
      formulaCount = 0;
   }

   /*
    * Shifts the columns of every range by the given value.
    * This method does not check current bounds.
    */
   public final void shiftRows(int value) {
      // Adds value to both the first and the last row of every range, formula ranges included.
      // Nothing is clamped, so rows may go negative or past the sheet limits.
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         range.setRowRange(range.getFirstRow() + value, range.getLastRow() + value);
      }
   }

   /*
    * Shifts the rows of every range by the given value.
    * This method does not check current bounds.
    */
   public final void shiftColumns(int value) {
      // Adds value to both the first and the last column of every range, formula ranges included,
      // with no clamping.
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         range.setColumnRange(range.getFirstColumn() + value, range.getLastColumn() + value);
      }
   }

   /**
    * Set a cell from the information of the parameters to this object.
    */
   public void setCell(int firstColumn, int firstRow) {
      reset();
      // reset drops every earlier entry and sets the counter to zero, so one range remains.
      ranges.add(new CellRange(firstColumn, firstRow, firstColumn, firstRow));
   }

   /**
    * Set a range from the information of the parameters to this object.
    */
   public void setRange(int firstColumn, int firstRow, int lastColumn, int lastRow) {
      reset();
      ranges.add(new CellRange(firstColumn, firstRow, lastColumn, lastRow));
   }

   /**
    * Set a range from the information of the parameters to this object.
    */
   public void setRangeWithFlags(boolean columnRelative1, int firstColumn,
                                 boolean rowRelative1, int firstRow,
                                 boolean columnRelative2, int lastColumn,
                                 boolean rowRelative2, int lastRow) {
      reset();
      ranges.add(new CellRange(columnRelative1, firstColumn, rowRelative1, firstRow,
                               columnRelative2, lastColumn, rowRelative2, lastRow));
   }

   /**
    * Append a CellRange
    */
   public void addRange(CellRange range) {
      if (range instanceof ErrorValue) {
         formulaCount++;
      }
      ranges.add(range);
   }

   /**
    * Add a range only if it is not already existed.
    */
   public void addIfAbsent(CellRange range) {
      // A duplicate here means an equal range of the same kind, formula or not, as decided by
      // indexOf.
      if (indexOf(range) == -1) {
         addRange(range);
      }
   }

   /**
    * Add a range only if it is not already existed. This method does not
    * check formula range.
    */
   public void addIfAbsentNonFormula(CellRange range) {
      // Only non-formula entries are searched, so a range equal to a stored formula range is still
      // added.
      if (indexOfNonFormula(range) == -1) {
         addRange(range);
      }
   }

   /**
    * Append a cell of the parameter to this object.
    */
   public void appendCell(int firstColumn, int firstRow) {
      // Append methods do not touch formulaCount. They add a freshly built CellRange.
      ranges.add(new CellRange(firstColumn, firstRow, firstColumn, firstRow));
   }

   /**
    * Append a range of the parameter to this object.
    */
   public void appendRange(int firstColumn, int firstRow,
                           int lastColumn, int lastRow) {
      ranges.add(new CellRange(firstColumn, firstRow, lastColumn, lastRow));
   }

   /**
    * Append a range of the parameter to this object.
    */
   public void appendRangeWithFlags(boolean columnRelative1, int firstColumn,
                                    boolean rowRelative1, int firstRow,
                                    boolean columnRelative2, int lastColumn,
                                    boolean rowRelative2, int lastRow) {
      ranges.add(new CellRange(columnRelative1, firstColumn, rowRelative1, firstRow,
                               columnRelative2, lastColumn, rowRelative2, lastRow));
   }

   /**
    * Removes a range from this object at the specified position.
    */
   public void removeAt(int index) {
      // Checked before removal so the counter tracks the entry being removed. An invalid index
      // throws from get before the counter changes.
      if (((CellRange)ranges.get(index)) instanceof ErrorValue) {
         formulaCount--;
      }
      ranges.remove(index);
   }

   /**
    * Returns the number of the non-formula ranges held by this object.
    */
   public final int getNonFormulaCount() {
      return ranges.size() - formulaCount;
   }

   /**
    * Returns the numbers of the ranges held by this object.
    */
   public final int getSize() {
      return ranges.size();
   }

   /**
    * Returns a range at the specified position in this object.
    */
   public final CellRange getNonFormula(int index) {
      if (formulaCount == 0) {
         return getRange(index);
      }
      // The index counts only non-formula entries. With entries [A, F, B], where F is a formula
      // range, index 1 yields B, not F.
      int count = 0;
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (!(range instanceof ErrorValue)) { // non-formula range
            if (count == index) {
               return range;
            }
            ++count;
         }
      }
      // When the index lies beyond the last non-formula range, the entry at that raw list position
      // is returned. It may be a formula range, or the call may throw IndexOutOfBoundsException.
      return (CellRange)ranges.get(index);
   }

   /**
    * Returns a range at the specified position in this object.
    */
   public final CellRange getRange(int index) {
      return (CellRange)ranges.get(index);
   }

   /**
    * Sets a range with the parameters at the specified position
    * in this object.
    * This method does not check current bounds.
    */
   public final void setRangeSpan(int firstRow, int firstColumn, int span) {
      setBounds(firstRow, firstColumn, span, firstColumn, span);
   }

   /**
    * Sets a range with the parameters at the specified position
    * in this object.  This method does not check current bounds.
    */
   public final void setBounds(int firstRow, int firstColumn,
                               int span1, int lastColumn, int span2) {
      updateRange(firstRow, false,
                  firstColumn, false,
                  span1, false,
                  lastColumn, false,
                  span2);
   }

   /**
    * Sets a range with the parameters at the specified position in
    * this object.  This method does not modify formula ranges.
    */
   public final void updateRange(int index,
                                 boolean relative1, int firstX,
                                 boolean relative2, int firstY,
                                 boolean relative3, int lastX,
                                 boolean relative4, int lastY) {
      if (index < ranges.size()) {
         // A formula range is not changed in place. It is replaced by a new CellRange and the
         // counter is lowered. A plain range is updated in place, so any other holder of that
         // object sees the new bounds.
         if (((CellRange)ranges.get(index)) instanceof ErrorValue) {
            formulaCount--;
            ranges.set(index, new CellRange(relative1, firstX,
                                            relative2, firstY,
                                            relative3, lastX,
                                            relative4, lastY));
         } else {
            ((CellRange)ranges.get(index)).setFlagsAndBounds(relative1, firstX,
                                              relative2, firstY,
                                              relative3, lastX,
                                              relative4, lastY);
         }
      }
      else {
         // An index at or past the end appends a new range instead of throwing.
         appendRangeWithFlags(relative1, firstX,
                              relative2, firstY,
                              relative3, lastX,
                              relative4, lastY);
      }
   }

   /**
    * Sets a range at the specified position in this object.
    */
   public final void setRangeAt(int index, CellRange range) {
      if (index < ranges.size()) {
         if (((CellRange)ranges.get(index)) instanceof ErrorValue) {
            formulaCount--;
         }
         if (range instanceof ErrorValue) {
            formulaCount++;
         }
         // A copy is stored so the caller may keep changing its object. Before that, the counter
         // is adjusted for both the outgoing and the incoming entry.
         ranges.set(index, (CellRange)range.clone());
      } else {
         // Past the end the given object itself is appended, not a copy.
         addRange(range);
      }
   }

   /**
    * Returns an array containing all of the non-formula CellRanges held by
    * this object. The returned array will be "safe" in that no references
    * to it are maintained by this object.
    */
   public final CellRange[] toArrayNonFormula() {
      if (formulaCount == 0) {
         return toArray();
      }
      List al = new LinkedList();
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (!(range instanceof ErrorValue)) { // non-formula range
            al.add(range);
         }
      }
      CellRange[] ary = new CellRange[al.size()];
      al.toArray(ary);
      return ary;
   }

   /**
    * Returns an array containing all of the CellRange held by
    * this object. The returned array will be "safe" in that no references
    * to the array are maintained by this object.
    */
   public final CellRange[] toArray() {
      // The array is new but holds the same CellRange objects, so changing an element changes this
      // list. copyAll returns independent copies instead.
      CellRange[] ary = new CellRange[ranges.size()];
      ranges.toArray(ary);
      return ary;
   }

   /**
    * Returns an array of copies of the non-formula CellRanges.
    */
   public final CellRange[] copyNonFormula() {
      if (formulaCount == 0) {
         return copyAll();
      }
      List al = new LinkedList();
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (!(range instanceof ErrorValue)) { // non-formula range
            al.add((CellRange)range.clone());
         }
      }
      CellRange[] ary = new CellRange[al.size()];
      al.toArray(ary);
      return ary;
   }

   /**
    * Returns an array of CellRanges.  It includes the formula cell
    * ranges.
    */
   public final CellRange[] copyAll() {
      CellRange[] ary = new CellRange[ranges.size()];
      Iterator itr = ranges.iterator();
      int count = 0;
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         // Each entry is cloned, so the result shares no CellRange with this list.
         ary[count] = (CellRange)range.clone();
         ++count;
      }
      return ary;
   }

   /**
    * Set the CellRanges to this object.
    */
   public final void setRangeArray(CellRange[] ranges) {
      // reset this object
      reset();
      // store the ranges
      for (int i = 0; i < ranges.length; i++) {
         // Array elements are stored by reference, not copied. The counter is rebuilt from zero
         // because reset ran first. A null array throws NullPointerException after the list has
         // already been cleared.
         if (ranges[i] instanceof ErrorValue) {
            ++formulaCount;
         }
         this.ranges.add(ranges[i]);
      }
   }

   /**
    * Determines if the specified point is within the cell range.
    * A point on a cell's edge is considered to be inside the cell.
    */
   public final boolean containsPointNonFormula(int x, int y) {
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (range instanceof ErrorValue) { // formula range; skip
            continue;
         }
         if (range.coversCell(x, y)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Determines if the specified point is within the cell range.
    * A point on a cell's edge is considered to be inside the cell.
    * This method does not filtering the formula cell ranges.
    */
   public final boolean containsPoint(int x, int y) {
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (range.coversCell(x, y)) {
            return true;
         }
      }
      return false;
   }

   /*
    * Determines if this cell range contains a specific range.
    */
   public final boolean containsRangeNonFormula(CellRange range) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         // True only when a single stored range covers the whole box. A box covered only by
         // several ranges together gives false.
         if (src.coversBox(range)) {
            return true;
         }
      }
      return false;
   }

   /*
    * Test whether this cell range is included into a specific range.
    */
   public boolean containsRange(CellRange range) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         // True only when a single stored range covers the whole box, formula ranges included.
         if (src.coversBox(range)) {
            return true;
         }
      }
      return false;
   }

   /*
    * Determines if this cell range intersects another.
    * This means that at least 1 range from this RangeList intersects
    * with another range from this RangeList.
    */
   public final boolean hasOverlap() {
      int count1 = 0, count2;
      CellRange first, second;
      Iterator itr1, itr2;
      boolean result = false;
      itr1 = ranges.iterator();
      while (itr1.hasNext()) {
         first = (CellRange)itr1.next();
         itr2 = ranges.iterator();
         count2 = 0;
         while (itr2.hasNext()) {
            second = (CellRange)itr2.next();
            // Pairs are told apart by position, so the same bounds stored twice count as an
            // overlap. Every ordered pair is tested, giving up to n*(n-1) intersects calls; fewer
            // than two ranges gives false.
            if (count1 != count2) {
               result = first.intersects((CellRegion)second);
               if (result) {
                  return result;
               }
            }
            ++count2;
         }
         ++count1;
      }
      return result;
   }

   /**
    * Merge all ranges of this object and of the specified one into
    * a single range of this object.
    */
   public final void mergeAll(Region range) {
      // Grows the first non-formula range in place to cover the others, then folds in every range
      // of the argument. At least one non-formula range must exist, or getNonFormula(0) throws.
      for (int i = 1; i < getNonFormulaCount(); i++) {
         getNonFormula(0).merge(getNonFormula(0), getNonFormula(i));
      }

      for (int i = 0; i < range.getSize(); i++) {
         getNonFormula(0).merge(getNonFormula(0), range.getRange(i));
      }

      // setRange resets the list, so formula ranges and the counter are dropped and one fresh
      // range remains.
      setRange(getNonFormula(0).getFirstRow(), getNonFormula(0).getFirstColumn(),
               getNonFormula(0).getLastRow(), getNonFormula(0).getLastColumn());
   }

   /*
    * Determines if this cell range intersects another.
    */
   public final boolean hasOverlapNonFormula() {
      if (formulaCount == 0) {
         return hasOverlap();
      }

      int count1 = 0, count2;
      CellRange first, second;
      Iterator itr1, itr2;
      boolean result = false;
      itr1 = ranges.iterator();
      while (itr1.hasNext()) {
         first = (CellRange)itr1.next();
         // The counters advance only past non-formula entries, because continue comes before the
         // increment. Both loops skip alike, so equal counters still mean the same entry.
         if (first instanceof ErrorValue) { // formula range; skip
            continue;
         }
         itr2 = ranges.iterator();
         count2 = 0;
         while (itr2.hasNext()) {
            second = (CellRange)itr2.next();
            if (second instanceof ErrorValue) { // formula range; skip
               continue;
            }
            if (count1 != count2) {
               result = first.intersects((CellRegion)second);
               if (result) {
                  return result;
               }
            }
            ++count2;
         }
         ++count1;
      }
      return result;
   }

   /*
    * Merges the non-formula CellRanges of this object into the specified
    * range and replaces them all with a copy of it.
    */
   public final void replaceWithMergedNonFormula(CellRange range) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         // merge writes into the argument, so the caller's range ends up holding the merged
         // bounds. Only a clone of it is stored, so later changes to either object do not reach
         // the other.
         range.merge(range, src);
      }
      // setRangeArray resets first, so formula ranges are dropped and the counter is rebuilt from
      // the single new entry.
      setRangeArray(new CellRange[] {(CellRange)range.clone()});
   }

   /*
    * Merges all the CellRanges of this object into the specified
    * range and replaces them all with a copy of it.
    */
   public final void replaceWithMerged(CellRange range) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         range.merge(range, src);
      }
      setRangeArray(new CellRange[] {(CellRange)range.clone()});
   }

   /*
    * Get total range which contains all ranges.
    */
   public final CellRange getMergedRange() {
      // Seeds from a copy of the first non-formula range so no stored range is altered. The loop
      // then expands over every entry, formula ranges included. An empty list throws here.
      CellRange mergedRange = (CellRange)getNonFormula(0).clone();
      CellRange range;
      for (Iterator it = ranges.iterator(); it.hasNext();) {
         range = (CellRange)it.next();
         mergedRange.expandToInclude(range);
      }
      return mergedRange;
   }

   /*
    * Append the specified Region to this object.
    * The formula CellRanges are skipped while this object holds any.
    */
   public final void appendNonFormula(Region token) {
      // With no formula range stored, appendAll adds every range and counts formula ones through
      // addRange. Otherwise formula ranges are skipped, so the direct add below needs no counter
      // change.
      if (formulaCount == 0) {
         appendAll(token);
      } else {
         for (int i = 0; i < token.getSize(); i++) {
            if (!(token.getRange(i) instanceof ErrorValue)) {
               ranges.add(token.getRange(i));
            }
         }
      }
   }

   /*
    * Append the specified Region to this object.
    */
   public final void appendAll(Region token) {
      for (int i = 0; i < token.getSize(); i++) {
         addRange(token.getRange(i));
      }
   }

   /*
    * Append a range to this object unless it is a formula range.
    */
   public final void appendNonFormulaRange(CellRange range) {
      // Formula ranges are rejected, so the direct add needs no counter change.
      if (range instanceof ErrorValue) { // formula range; return
         return;
      }
      ranges.add(range);
   }

   /*
    * Append a range to this object.
    * TODO check if it is used or not
    */
   public final void appendRange(CellRange range) {
      ranges.add(range);
   }

   /*
    * Set copies of the ranges of this object to the Region.
    * Filtering out the formula cell ranges.
    */
   public final void copyTo(Region range) {
      // Replaces the target's contents with independent copies, leaving out formula ranges.
      range.setRangeArray(copyNonFormula());
   }

   /**
    * Creates and returns a copy of this Object. The precise meaning of "copy"
    * may depend on the class of the object.
    */
   @Override
   public Object clone() {
      // Only non-formula ranges are copied. A clone of a list that holds formula ranges therefore
      // has none, and by equals it differs from its source.
      return new RangeList(copyNonFormula());
   }

   /**
    * Compares this object against the specified object
    */
   @Override
   public boolean equals(Object o) {
      // Equal non-formula counts plus equal formula counts mean equal sizes, so reading another by
      // position stays in bounds.
      if (o instanceof RangeList && ((RangeList)o).getNonFormulaCount() == getNonFormulaCount()) {
         RangeList another = (RangeList)o;
         if (another.formulaCount != formulaCount) {
            return false;
         }

         Iterator itr = ranges.iterator();
         CellRange first, second;
         int i = 0;
         while (itr.hasNext()) {
            first = (CellRange)itr.next(); // src CellRange instance
            second = another.getRange(i);
            // Entries must agree in kind and in value at each position, so order matters: [A, B]
            // and [B, A] are not equal.
            if ((second instanceof ErrorValue) != (first instanceof ErrorValue)) {
               return false;
            }
            if (!first.equals(second)) {
               return false;
            }

            ++i;
         }
         return true;
      } else {
         return false;
      }
   }

   /*
    * Returns minimum starting row.
    */
   public int getMinRowNonFormula(Sheet sheet) {
      if (formulaCount == 0) {
         return getMinRow(sheet);
      }

      // An empty list gives -1, and the sheet is not read in that case.
      if (ranges.size() == 0) {
         return -1;
      }
      // Starting at sheet.getMaxRow() caps the result at that value. If every entry is a formula
      // range, the sheet maximum itself is returned.
      int minR = sheet.getMaxRow();
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (range instanceof ErrorValue) { // formula range; skip
            continue;
         }
         minR = Math.min(minR, range.getFirstRow());
      }
      return minR;
   }

   /*
    * Returns minimum starting row.
    */
   public int getMinRow(Sheet sheet) {
      if (ranges.size() == 0) {
         return -1;
      }
      // Starting at sheet.getMaxRow() caps the result. A range whose first row is beyond it still
      // yields the sheet maximum.
      int minR = sheet.getMaxRow();
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         minR = Math.min(minR, range.getFirstRow());
      }
      return minR;
   }

   /*
    * Returns maximum ending row.
    */
   public int getMaxRowNonFormula() {
      if (formulaCount == 0) {
         return getMaxRow();
      }

      if (ranges.size() == 0) {
         return -1;
      }
      // Starting at 0 means a list of only formula ranges yields 0, and negative rows never lower
      // the result below 0.
      int maxR = 0;
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (range instanceof ErrorValue) { // formula range; skip
            continue;
         }
         maxR = Math.max(maxR, range.getLastRow());
      }
      return maxR;
   }

   /*
    * Returns maximum ending row.
    */
   public int getMaxRow() {
      if (ranges.size() == 0) {
         return -1;
      }
      // Starting at 0 means the result is never below 0 for a non-empty list.
      int maxR = 0;
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         maxR = Math.max(maxR, range.getLastRow());
      }
      return maxR;
   }

   /*
    * Returns minimum starting column.
    */
   public int getMinColumnNonFormula(Sheet sheet) {
      if (formulaCount == 0) {
         return getMinColumn(sheet);
      }

      if (ranges.size() == 0) {
         return -1;
      }
      // Starting at sheet.getMaxCol() caps the result at that value. If every entry is a formula
      // range, the sheet maximum is returned.
      int minC = sheet.getMaxCol();
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (range instanceof ErrorValue) { // formula range; skip
            continue;
         }
         minC = Math.min(minC, range.getFirstColumn());
      }
      return minC;
   }

   /*
    * Returns minimum starting column.
    */
   public int getMinColumn(Sheet sheet) {
      if (ranges.size() == 0) {
         return -1;
      }
      int minC = sheet.getMaxCol();
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         minC = Math.min(minC, range.getFirstColumn());
      }
      return minC;
   }

   /*
    * Returns maximum ending column.
    */
   public int getMaxColumnNonFormula() {
      if (formulaCount == 0) {
         return getMaxColumn();
      }

      if (ranges.size() == 0) {
         return -1;
      }
      // Starting at 0 means a list of only formula ranges yields 0.
      int maxC = 0;
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         if (range instanceof ErrorValue) { // formula range; skip
            continue;
         }
         maxC = Math.max(maxC, range.getLastColumn());
      }
      return maxC;
   }

   /*
    * Returns maximum ending column.
    */
   public int getMaxColumn() {
      if (ranges.size() == 0) {
         return -1;
      }
      int maxC = 0;
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         maxC = Math.max(maxC, range.getLastColumn());
      }
      return maxC;
   }

   public final int indexOf(CellRange range) {
      // Without formula ranges, non-formula positions equal list positions, so delegating gives
      // the same answer.
      if (formulaCount == 0) {
         return indexOfNonFormula(range);
      }

      int size = getSize();
      CellRange src;
      boolean isErr = (range instanceof ErrorValue);
      for (int i = 0; i < size; i++) {
         src = getRange(i);
         // A formula range never matches a non-formula one, even when equals alone would accept
         // the pair.
         if ((src instanceof ErrorValue) == isErr) { // both are formula range OR not
            if (src.equals(range)) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * The returned index is a position among non-formula entries, matching getNonFormula. It
    * matches getRange or removeAt only while no formula range is stored. Each step walks the list
    * again through getNonFormula, so the search is quadratic in the list size.
    */
   public final int indexOfNonFormula(CellRange range) {
      int size = getNonFormulaCount();
      CellRange src;
      for (int i = 0; i < size; i++) {
         src = getNonFormula(i);
         if (src.equals(range)) {
            return i;
         }
      }
      return -1;
   }

   /*
    * Move the specified range relatively.
    */
   public final void moveNonFormula(Sheet sheet, boolean isTargetColumn) {
      if (formulaCount == 0) {
         move(sheet, isTargetColumn);
      } else {
         Iterator itr = ranges.iterator();
         CellRange range;
         while (itr.hasNext()) {
            range = (CellRange)itr.next();
            if (range instanceof ErrorValue) { // formula range; skip
               continue;
            }
            // setEdge changes each plain range in place. Formula ranges keep their bounds.
            range.setEdge(sheet, isTargetColumn);
         }
      }
   }

   public final void move(Sheet sheet, boolean isTargetColumn) {
      Iterator itr = ranges.iterator();
      CellRange range;
      while (itr.hasNext()) {
         range = (CellRange)itr.next();
         range.setEdge(sheet, isTargetColumn);
      }
   }

   /*
    * Returns whether this cell range intersects with a
    * specific row or is within two specific rows.
    */
   public final boolean hasFlagNonFormulaRow(int row) {
      if (formulaCount == 0) {
         return hasRow(row);
      }

      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         if (src.containsRow(row)) {
            return true;
         }
      }
      return  false;
   }

   /*
    * Returns whether this cell range intersects with a
    * specific row or is within two specific rows.
    */
   public final boolean hasRow(int row) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src.containsRow(row)) {
            return true;
         }
      }
      return  false;
   }

   /*
    * Returns whether this cell range intersects with a
    * specific column or is within two specific columns.
    */
   public final boolean hasColumnNonFormula(int column) {
      if (formulaCount == 0) {
         return hasColumn(column);
      }
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         if (src.containsColumn(column)) {
            return true;
         }
      }
      return  false;
   }

  /*
    * Returns whether this cell range intersects with a
    * specific column or is within two specific columns.
    */
   public final boolean hasColumn(int column) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src.containsColumn(column)) {
            return true;
         }
      }
      return  false;
   }

   /*
    * Return if an intersect part exist in the ranges of this object and the
    * given cell.
    */
   public final boolean overlapsPointNonFormula(int row, int col) {
      if (formulaCount == 0) {
         return hasPoint(row, col);
      }
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         if (src.coversCell(row, col)) {
            return true;
         }
      }
      return  false;
   }

   /*
    * Return if an intersect part exist in the ranges of this object and the
    * given cell.
    */
   public final boolean hasPoint(int row, int col) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src.coversCell(row, col)) {
            return true;
         }
      }
      return  false;
   }

   /*
    * Under filtering out the formula cell ranges, returns whether
    * any range is flagged.
    */
   public final boolean hasFlagNonFormula() {
      if (formulaCount == 0) {
         return hasFlag();
      }
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         // Flagged here means isTooLarge returns true. Formula ranges are not asked.
         if (src.isTooLarge()) {
            return true;
         }
      }
      return  false;
   }

   /*
    * Returns whether any range is flagged.
    */
   public final boolean hasFlag() {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src.isTooLarge()) {
            return true;
         }
      }
      return  false;
   }

   /*
    * Return if an intersect part exist in CellRanges of this object and
    * the specified range.
    */
   public boolean intersectsRangeNonFormula(CellRange range) {
      if (formulaCount == 0) {
         return intersectsRange(range);
      }
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         if (src.intersects((CellRegion)range)) {
            return true;
         }
      }
      return false;
   }

   /*
    * Return if an intersect part exist in CellRanges of this object and
    * the specified range.
    */
   private boolean intersectsRange(CellRange range) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src.intersects((CellRegion)range)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Determines if the specified point is within the cell range.
    * A point on a cell's edge is considered to be inside the cell.
    */
   public boolean overlapsPointNonFormulaOld(int row, int col) {
      if (formulaCount == 0) {
         return hasPointOld(row, col);
      }
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src instanceof ErrorValue) { // formula range; skip
            continue;
         }
         if (src.coversCell(row, col)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Determines if the specified point is within the cell range.
    * A point on a cell's edge is considered to be inside the cell.
    */
   public boolean hasPointOld(int row, int col) {
      Iterator itr = ranges.iterator();
      CellRange src;
      while (itr.hasNext()) {
         src = (CellRange)itr.next();
         if (src.coversCell(row, col)) {
            return true;
         }
      }
      return false;
   }

   /*
    * Returns a iterator of this RangeList.
    */
   public Iterator iterator() {
      // The iterator runs over the backing list itself. Removing through it leaves formulaCount
      // unchanged, whereas removeAt keeps the counter in step.
      return ranges.iterator();
   }
}
