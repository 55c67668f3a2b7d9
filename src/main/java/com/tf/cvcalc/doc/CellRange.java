/*
 * Holds a rectangular block of sheet cells and answers geometric questions about it: containment,
 * overlap, adjacency, size, and position against sheet limits. The block is stored as first and
 * last row (int), first and last column (short), and four boolean flags. Setters without
 * "Unchecked" in the name swap the bounds when first exceeds last on the axis they touch. The
 * Unchecked setters, merge, resize and setIntersection store values as given. The flags are read
 * back negated through the WindowState getters, and copyFrom, clone and moveTo apply the same
 * negation so the flags survive a round trip. A separate token-class byte is kept for writing the
 * range as formula bytes through FormulaWriter.
 */
package com.tf.cvcalc.doc;

import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.base.util.AbstractRange;
import com.tf.cvcalc.base.util.ChangeInfo;
import com.tf.cvcalc.doc.formula.FormulaRangeRef;
import com.tf.cvcalc.doc.formula.FormulaWriter;
import com.tf.cvcalc.doc.formula.PtgTypes;
import com.tf.cvcalc.doc.util.RangeUtils;

public class CellRange extends AbstractRange implements SheetLimits, WindowState, FormulaRangeRef {
   /**
    * Columns are stored as short, and every column setter narrows its int argument with a cast, so
    * a value above 32767 wraps; for example, 40000 becomes -25536.
    */
   private short left;
   private short right;
   private int top;
   private int bottom;
   /**
    * Stored as given but exposed negated: isFrozenPanes returns !topFlag, isRowHeaderShown returns
    * !bottomFlag, isSplitPanes returns !leftFlag and isColumnHeaderShown returns !rightFlag, so on
    * a new range all four getters return true.
    */
   private boolean topFlag = false;
   private boolean bottomFlag = false;
   private boolean leftFlag = false;
   private boolean rightFlag = false;
   // Token class of the reference; bits 0x60 hold the class.
   protected byte tokenClass;
   /**
    * Has the same value as the literal 100 that isTooLarge compares against.
    */
   private static final int MAX_SPAN_LENGTH = 100;

   public CellRange() {
   }

   /**
    * Stores the bounds without reordering them; all flags stay false and tokenClass stays zero.
    */
   public CellRange(int top, int left, int bottom, int right) {
      this.top = top;
      this.left = (short)left;
      this.bottom = bottom;
      this.right = (short)right;
   }

   public CellRange(boolean topFlag, int top, boolean leftFlag, int left) {
      // Builds a one-cell range: the bottom row and right column repeat top and left, and each
      // flag is copied onto the matching far edge.
      this(topFlag, top, leftFlag, left, topFlag, top, leftFlag, left);
   }

   /**
    * Nothing is normalized here, so a reversed pair such as top 8, bottom 5 stays reversed until a
    * normalizing setter runs.
    */
   public CellRange(boolean topFlag, int top, boolean leftFlag, int left, boolean bottomFlag, int bottom, boolean rightFlag, int right) {
      this.top = top;
      this.left = (short)left;
      this.bottom = bottom;
      this.right = (short)right;
      this.topFlag = topFlag;
      this.bottomFlag = bottomFlag;
      this.leftFlag = leftFlag;
      this.rightFlag = rightFlag;
   }

   /**
    * Returns the first and last row as a ChangeInfo pair, not a count; getRowSpan gives the count.
    */
   public final ChangeInfo rowSpan() {
      return new ChangeInfo(this.top, this.bottom);
   }

   public final ChangeInfo columnSpan() {
      return new ChangeInfo(this.left, this.right);
   }

   public final int getFirstRow() {
      return this.top;
   }

   /**
    * Normalizes after writing, so on rows 5..8, setFirstRow(10) yields rows 8..10.
    */
   public final void setFirstRow(int top) {
      this.top = top;
      this.normalizeRows();
   }

   /**
    * Skips the swap, so top may end up above bottom, and getRowSpan then returns zero or less.
    */
   public void setTopUnchecked(int top) {
      this.top = top;
   }

   public final int getFirstColumn() {
      return this.left;
   }

   public void setFirstColumn(int left) {
      this.left = (short)left;
      this.normalizeColumns();
   }

   public void setLeftUnchecked(int left) {
      this.left = (short)left;
   }

   public final int getLastRow() {
      return this.bottom;
   }

   public final void setLastRow(int bottom) {
      this.bottom = bottom;
      this.normalizeRows();
   }

   public void setBottomUnchecked(int bottom) {
      this.bottom = bottom;
   }

   public final int getLastColumn() {
      return this.right;
   }

   public void setLastColumn(int right) {
      this.right = (short)right;
      this.normalizeColumns();
   }

   public void setRightUnchecked(int right) {
      this.right = (short)right;
   }

   /**
    * Writes the raw topFlag, which isFrozenPanes reads back negated; the next three setters do the
    * same for bottomFlag, leftFlag and rightFlag.
    */
   public final void setRowHeaderVisible(boolean flag) {
      this.topFlag = flag;
   }

   public final void setColumnHeaderVisible(boolean flag) {
      this.bottomFlag = flag;
   }

   public void setGridVisible(boolean flag) {
      this.leftFlag = flag;
   }

   public void setOutlineVisible(boolean flag) {
      this.rightFlag = flag;
   }

   public void setSingleCell(boolean topFlag, int top, boolean leftFlag, int left) {
      this.top = top;
      this.left = (short)left;
      this.bottom = this.top;
      this.right = this.left;
      this.topFlag = topFlag;
      this.bottomFlag = topFlag;
      this.leftFlag = leftFlag;
      this.rightFlag = leftFlag;
   }

   public void setBounds(int top, int left, int bottom, int right) {
      // Clears all four flags, then normalizes both axes through setFlagsAndBounds.
      this.setFlagsAndBounds(false, top, false, left, false, bottom, false, right);
   }

   public void setSingleCell(int top, int left) {
      this.setFlagsAndBounds(false, top, false, left, false, top, false, left);
   }

   /**
    * Normalizes after storing, so (10, 3, 2, 1) ends as rows 2..10 and columns 1..3; the swap
    * exchanges only the numbers, so each flag stays with its edge position rather than following
    * the moved value.
    */
   public void setFlagsAndBounds(boolean topFlag, int top, boolean leftFlag, int left, boolean bottomFlag, int bottom, boolean rightFlag, int right) {
      this.top = top;
      this.left = (short)left;
      this.bottom = bottom;
      this.right = (short)right;
      this.topFlag = topFlag;
      this.bottomFlag = bottomFlag;
      this.leftFlag = leftFlag;
      this.rightFlag = rightFlag;
      this.normalize();
   }

   public void copyFrom(WindowState state) {
      // Each flag is stored as the negation of the state's getter, so this range's getters then
      // return the same values as the state's; the bounds are copied without normalization.
      this.top = state.getFirstRow();
      this.left = (short)state.getFirstColumn();
      this.bottom = state.getLastRow();
      this.right = (short)state.getLastColumn();
      this.topFlag = !state.isFrozenPanes();
      this.bottomFlag = !state.isRowHeaderShown();
      this.leftFlag = !state.isSplitPanes();
      this.rightFlag = !state.isColumnHeaderShown();
   }

   public void setRowRange(int top, int bottom) {
      this.setRowRangeFlags(false, top, false, bottom);
   }

   /**
    * Touches only the row bounds and row flags; the columns and their flags are left unchanged.
    */
   public void setRowRangeFlags(boolean topFlag, int top, boolean bottomFlag, int bottom) {
      this.top = top;
      this.bottom = bottom;
      this.topFlag = topFlag;
      this.bottomFlag = bottomFlag;
      this.normalizeRows();
   }

   public void setSingleRow(int row) {
      // Both ends are the same row, so no normalization is needed; both row flags are cleared.
      this.top = row;
      this.bottom = row;
      this.topFlag = false;
      this.bottomFlag = false;
   }

   public void setSingleColumn(int column) {
      this.left = (short)column;
      this.right = (short)column;
      this.leftFlag = false;
      this.rightFlag = false;
   }

   public void setColumnRange(int left, int right) {
      this.setColumnRangeFlags(false, left, false, right);
   }

   public void setColumnRangeFlags(boolean leftFlag, int left, boolean rightFlag, int right) {
      this.left = (short)left;
      this.right = (short)right;
      this.leftFlag = leftFlag;
      this.rightFlag = rightFlag;
      this.normalizeColumns();
   }

   public final boolean isFrozenPanes() {
      return !this.topFlag;
   }

   public final boolean isSplitPanes() {
      return !this.leftFlag;
   }

   public final boolean isRowHeaderShown() {
      return !this.bottomFlag;
   }

   public final boolean isColumnHeaderShown() {
      return !this.rightFlag;
   }

   public final int getColumnSpan() {
      // Inclusive count: columns 2..4 give 3. If an Unchecked setter left the bounds reversed, the
      // result is zero or negative.
      return this.right - this.left + 1;
   }

   public final int getRowSpan() {
      return this.bottom - this.top + 1;
   }

   public final boolean isTopLeftAt(int top, int left) {
      return this.getFirstRow() == top && this.getFirstColumn() == left;
   }

   public final boolean containsRange(CellRange other) {
      // Compares only row bounds: other's first and last rows must lie within this range's rows,
      // and columns are not examined.
      return this.containsRows(other.getFirstRow(), other.getLastRow());
   }

   public final boolean containsRow(int row) {
      return this.containsRows(row, row);
   }

   public final boolean containsRows(int first, int last) {
      // Inclusive at both ends, so an equal span counts as contained.
      return this.top <= first && this.bottom >= last;
   }

   public final boolean containsColumns(CellRange other) {
      return this.containsColumnRange(other.getFirstColumn(), other.getLastColumn());
   }

   public final boolean containsColumn(int column) {
      return this.containsColumnRange(column, column);
   }

   public final boolean containsColumnRange(int first, int last) {
      return this.left <= first && this.right >= last;
   }

   public final boolean isInsideColumns(int first, int last) {
      // The opposite direction from containsColumnRange: this range's columns must lie within
      // first..last.
      return this.left >= first && this.right <= last;
   }

   public final boolean isInsideRows(int first, int last) {
      return this.top >= first && this.bottom <= last;
   }

   public final boolean isTooLarge() {
      // True when bottom minus top is at least 100, that is, 101 or more rows: rows 0..99 give
      // false and rows 0..100 give true.
      if (this.bottom - this.top >= 100) {
         return true;
      }

      return false;
   }

   public final boolean equalsRowRange(int first, int last) {
      return this.top == first && this.bottom == last;
   }

   public final boolean equalsColumnRange(int first, int last) {
      return this.left == first && this.right == last;
   }

   public final boolean sameRows(CellRange other) {
      return this.equalsRowRange(other.getFirstRow(), other.getLastRow());
   }

   public final boolean sameColumns(CellRange other) {
      return this.equalsColumnRange(other.getFirstColumn(), other.getLastColumn());
   }

   public final boolean coversCell(int row, int column) {
      return this.containsRow(row) && this.containsColumn(column);
   }

   public final boolean coversBox(CellRange other) {
      return this.coversBounds(other.getFirstRow(), other.getFirstColumn(), other.getLastRow(), other.getLastColumn());
   }

   public final boolean coversBounds(int top, int left, int bottom, int right) {
      // Testing the two opposite corners is enough when both this range and the box have first no
      // greater than last.
      return this.coversCell(top, left) && this.coversCell(bottom, right);
   }

   // True when the intersection with the given region is not empty.
   public final boolean intersects(CellRegion other) {
      // A scratch range is filled instead of this one, so the receiver is not changed. An empty
      // overlap shows up as first greater than last: rows 1..3 against rows 5..9 give top 5 and
      // bottom 3, so the result is false.
      CellRange intersection = new CellRange(0, 0, 0, 0);
      intersection.setIntersection(this, other);
      if (intersection.getFirstRow() <= intersection.getLastRow() && intersection.getFirstColumn() <= intersection.getLastColumn()) {
         return true;
      }

      return false;
   }

   public final boolean isAbove(CellRange other) {
      // Requires other's rows to contain this range's rows and the two to overlap. The columns
      // must then be shifted the same way on both edges: both of this range's column edges at or
      // left of other's, or both at or right of other's.
      if (other.containsRange(this) && this.intersects((CellRegion)other)) {
         return this.getFirstColumn() <= other.getFirstColumn() && this.getLastColumn() <= other.getLastColumn() || this.getFirstColumn() >= other.getFirstColumn() && this.getLastColumn() >= other.getLastColumn();
      } else {
         return false;
      }
   }

   public final boolean isLeftOf(CellRange other) {
      // Mirrors isAbove with the axes exchanged: other's columns must contain this range's
      // columns, then both row edges must lie on the same side of other's.
      return other.containsColumns(this) && this.intersects((CellRegion)other) && (this.getFirstRow() <= other.getFirstRow() && this.getLastRow() <= other.getLastRow() || this.getFirstRow() >= other.getFirstRow() && this.getLastRow() >= other.getLastRow());
   }

   public final boolean isSmallerThan(CellRange other) {
      // Returns true when this range's row span and its column span are each at least as large as
      // other's.
      return this.getRowSpan() >= other.getRowSpan() && this.getColumnSpan() >= other.getColumnSpan();
   }

   public void shiftDown(int first, int last) {
      // Trims columns. A range that starts after first and ends after last is cut to start at
      // last+1: columns 3..10 with (2, 5) become 6..10. A range that starts before first and ends
      // before last is cut to end at first-1. Equal edges leave it unchanged.
      if (this.getFirstColumn() > first && this.getLastColumn() > last) {
         this.setFirstColumn(last + 1);
      } else if (this.getFirstColumn() < first && this.getLastColumn() < last) {
         this.setLastColumn(first - 1);
      }

   }

   public void shiftUp(int first, int last) {
      // Trims rows in the same way as shiftDown, but the second branch also accepts a last row
      // equal to last: rows 1..4 with (3, 6) become rows 1..2.
      if (this.getFirstRow() > first && this.getLastRow() > last) {
         this.setFirstRow(last + 1);
      } else if (this.getFirstRow() < first && this.getLastRow() <= last) {
         this.setLastRow(first - 1);
      }

   }

   public final boolean overlapsBox(int top, int left, int bottom, int right) {
      // Inclusive on all four sides, so boxes that share only a border row or column count as
      // overlapping.
      return this.getFirstRow() <= bottom && this.getLastRow() >= top && this.getFirstColumn() <= right && this.getLastColumn() >= left;
   }

   public final boolean containsCell(int first, int last) {
      // Tests rows only: true when first..last overlaps this range's rows. touchesCell below does
      // the same for columns.
      return this.getFirstRow() <= last && this.getLastRow() >= first;
   }

   public final boolean touchesCell(int first, int last) {
      return this.getFirstColumn() <= last && this.getLastColumn() >= first;
   }

   public final boolean isAdjacentTo(CellRange other) {
      // True only for a partial overlap, where the ranges intersect but neither equals nor covers
      // the other. In the same columns, rows 0..5 and rows 3..8 give true, while rows 0..5 and
      // rows 1..2 give false.
      if (this.intersects((CellRegion)other)) {
         if (!this.equals(other) && !this.coversBox(other) && !other.coversBox(this)) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final boolean intersectsSpan(Sheet bounds) {
      // True when RangeUtils.isOutOfBounds reports true for this range and sheet, or when either
      // axis is reversed.
      if (RangeUtils.isOutOfBounds(this, bounds)) {
         return true;
      } else if (this.getLastRow() < this.getFirstRow() || this.getLastColumn() < this.getFirstColumn()) {
         return true;
      }

      return false;
   }

   public final boolean isWithinSheet(Sheet bounds) {
      // Returns the RangeUtils.isOutOfBounds result directly, without the reversed-axis test that
      // intersectsSpan adds.
      return RangeUtils.isOutOfBounds(this, bounds);
   }

   public final void clampToSheet(Sheet bounds) {
      // Each edge is pulled in through a normalizing setter. With a last row of 99, rows -3..105
      // become rows 0..99; columns are handled the same way against getMaxCol.
      if (this.getFirstRow() < 0) {
         this.setFirstRow(0);
      }

      if (bounds.getMaxRow() < this.getLastRow()) {
         this.setLastRow(bounds.getMaxRow());
      }

      if (this.getFirstColumn() < 0) {
         this.setFirstColumn(0);
      }

      if (bounds.getMaxCol() < this.getLastColumn()) {
         this.setLastColumn(bounds.getMaxCol());
      }

   }

   public final boolean isBelowLimit(Sheet bounds) {
      // Requires a range that ends on the last sheet row, does not start at row 0, and starts no
      // later than getMaxRow()/2+1. With a last row of 99 the limit is 50, so rows 50..99 give
      // true, rows 51..99 give false and rows 0..99 give false.
      return this.getFirstRow() != 0 && this.getLastRow() == bounds.getMaxRow() && this.getFirstRow() <= bounds.getMaxRow() / 2 + 1;
   }

   public final boolean isAtTopEdge(Sheet bounds) {
      return this.getFirstRow() == 0 && this.getLastRow() == bounds.getMaxRow();
   }

   public final boolean isAtLeftEdge(Sheet bounds) {
      return this.getFirstColumn() == 0 && this.getLastColumn() == bounds.getMaxCol();
   }

   public final boolean isWholeSheet(Sheet bounds) {
      // The non-short-circuit & evaluates both tests; neither has side effects, so the result
      // matches &&.
      return this.isAtTopEdge(bounds) & this.isAtLeftEdge(bounds);
   }

   public final boolean touchesSheetEdge(Sheet bounds) {
      // True for the whole sheet, for a range that reaches the last column after starting in the
      // left half (left <= maxCol/2), or for a range that reaches the last row after starting in
      // the upper half.
      return this.isWholeSheet(bounds) || this.left <= bounds.getMaxCol() / 2 && this.right == bounds.getMaxCol() || this.top <= bounds.getMaxRow() / 2 && this.bottom == bounds.getMaxRow();
   }

   public final boolean isSingleRow() {
      return this.top == this.bottom;
   }

   public final boolean isSingleColumn() {
      return this.left == this.right;
   }

   public boolean isSingleCell() {
      return this.isSingleRow() && this.isSingleColumn();
   }

   private void swapRows() {
      // Only the two numbers are exchanged; the flags stay with their edge positions.
      int previousTop = this.top;
      this.top = this.bottom;
      this.bottom = previousTop;
   }

   private void swapColumns() {
      short previousLeft = this.left;
      this.left = this.right;
      this.right = previousLeft;
   }

   private void normalize() {
      // Rows and columns are normalized independently, so a range reversed on one axis is fixed
      // without touching the other.
      this.normalizeRows();
      this.normalizeColumns();
   }

   private void normalizeRows() {
      if (this.getFirstRow() > this.getLastRow()) {
         this.swapRows();
      }

   }

   private void normalizeColumns() {
      if (this.getFirstColumn() > this.getLastColumn()) {
         this.swapColumns();
      }

   }

   public final boolean isAdjacentCell(CellRange other) {
      // True when the ranges share a full edge without overlapping. Rows 5..6 and rows 3..4 in the
      // same columns 1..2 qualify through isAboveAdjacent, because 5 equals 4+1.
      return this.isAboveAdjacent(other) || this.isBelowAdjacent(other) || this.isLeftAdjacent(other) || this.isRightAdjacent(other);
   }

   private final boolean isAboveAdjacent(CellRange other) {
      return this.getFirstRow() == other.getLastRow() + 1 && this.getFirstColumn() == other.getFirstColumn() && this.getLastColumn() == other.getLastColumn();
   }

   private final boolean isBelowAdjacent(CellRange other) {
      return this.getLastRow() == other.getFirstRow() - 1 && this.getFirstColumn() == other.getFirstColumn() && this.getLastColumn() == other.getLastColumn();
   }

   private final boolean isLeftAdjacent(CellRange other) {
      return this.getFirstRow() == other.getFirstRow() && this.getLastRow() == other.getLastRow() && this.getFirstColumn() == other.getLastColumn() + 1;
   }

   private final boolean isRightAdjacent(CellRange other) {
      return this.getFirstRow() == other.getFirstRow() && this.getLastRow() == other.getLastRow() && this.getLastColumn() == other.getFirstColumn() - 1;
   }

   public void setIntersection(CellRegion first, CellRegion second) {
      // Takes the larger first row and column and the smaller last row and column. No
      // normalization follows, so disjoint inputs leave first greater than last, which intersects
      // relies on; the flags are not changed.
      this.left = (short)(first.getFirstColumn() <= second.getFirstColumn() ? second.getFirstColumn() : first.getFirstColumn());
      this.right = (short)(first.getLastColumn() >= second.getLastColumn() ? second.getLastColumn() : first.getLastColumn());
      this.top = first.getFirstRow() <= second.getFirstRow() ? second.getFirstRow() : first.getFirstRow();
      this.bottom = first.getLastRow() >= second.getLastRow() ? second.getLastRow() : first.getLastRow();
   }

   public Object clone() {
      // Passing the negated getters undoes the getters' own negation, so the copy gets the same
      // raw flags and bounds; tokenClass in the copy starts at zero.
      return new CellRange(!this.isFrozenPanes(), this.getFirstRow(), !this.isSplitPanes(), this.getFirstColumn(), !this.isRowHeaderShown(), this.getLastRow(), !this.isColumnHeaderShown(), this.getLastColumn());
   }

   public boolean equals(Object obj) {
      // Compares the four bounds only; the flags and tokenClass are ignored.
      if (obj instanceof CellRange) {
         CellRange other = (CellRange)obj;
         return this.sameRows(other) && this.sameColumns(other);
      } else {
         return false;
      }
   }

   // Sets this range to the smallest range that covers both given ranges; the flags stay.
   public void merge(CellRange first, CellRange second) {
      // All four results are computed into locals before any field is written, so this range may
      // also be passed as first or second. The fields are read directly, and nothing is
      // normalized.
      int top = Math.min(first.top, second.top);
      int left = Math.min(first.left, second.left);
      int bottom = Math.max(first.bottom, second.bottom);
      int right = Math.max(first.right, second.right);
      this.top = top;
      this.left = (short)left;
      this.bottom = bottom;
      this.right = (short)right;
   }

   public void expandToInclude(CellRange other) {
      // Each step goes through a normalizing setter. On normalized inputs the new minimum never
      // exceeds the current opposite edge, so no swap occurs.
      this.setFirstRow(Math.min(this.getFirstRow(), other.getFirstRow()));
      this.setFirstColumn(Math.min(this.getFirstColumn(), other.getFirstColumn()));
      this.setLastRow(Math.max(this.getLastRow(), other.getLastRow()));
      this.setLastColumn(Math.max(this.getLastColumn(), other.getLastColumn()));
   }

   public final void moveTo(int top, int left) {
      // Keeps the size and raw flags: a 2-row, 3-column range moved to (10, 4) becomes rows 10..11
      // and columns 4..6.
      int columnSpan = this.getColumnSpan();
      int rowSpan = this.getRowSpan();
      this.setFlagsAndBounds(!this.isFrozenPanes(), top, !this.isSplitPanes(), left, !this.isRowHeaderShown(), top + rowSpan - 1, !this.isColumnHeaderShown(), left + columnSpan - 1);
   }

   public final void offsetBy(int topOffset, int leftOffset) {
      // Goes through setBounds, so the shift also clears all four flags.
      this.setBounds(this.getFirstRow() + topOffset, this.getFirstColumn() + leftOffset, this.getLastRow() + topOffset, this.getLastColumn() + leftOffset);
   }

   public final boolean fitsGrid(CellRange other) {
      // True when other's row span divides this range's row span and other's column span divides
      // this one's: 6x4 against 2x2 gives true. A zero span in other throws ArithmeticException
      // from the modulo.
      if (this.isRowMultiple(other.getRowSpan()) && this.isColumnMultiple(other.getColumnSpan())) {
         return true;
      } else {
         return false;
      }
   }

   public final boolean isRowMultiple(int divisor) {
      if (this.getRowSpan() % divisor != 0) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isColumnMultiple(int divisor) {
      if (this.getColumnSpan() % divisor != 0) {
         return false;
      } else {
         return true;
      }
   }

   public final void debugPrint() {
      // Printing uses toString and happens only while DebugFlags.enabled is set.
      if (DebugFlags.enabled) {
         System.out.println(this);
      }

   }

   public String toString() {
      // Formats the reference through ReferenceFormatter against MaxLimits.INSTANCE and prefixes
      // the result with the label.
      return "[Range]" + ReferenceFormatter.formatCell(MaxLimits.INSTANCE, this, false, 0, 0);
   }

   public final CellRange intersectFrom(CVSheet sheet) {
      // Compares this range's rows with sheet.getMinColumn() (m below) and returns the rows before
      // m. With m = 10, rows 3..5 return a clone, rows 3..15 return a new range of rows 3..9 with
      // all flags true, and rows 12..15 return null.
      if (this.getFirstRow() < sheet.getMinColumn()) {
         if (this.getLastRow() < sheet.getMinColumn()) {
            return (CellRange)this.clone();
         } else {
            return new CellRange(true, this.getFirstRow(), true, this.getFirstColumn(), true, sheet.getMinColumn() - 1, true, this.getLastColumn());
         }
      } else {
         return null;
      }
   }

   public final CellRange intersectSpan(CVSheet sheet) {
      // Keeps the rows between sheet.getMinColumn() and sheet.getMaxColumn(), here 10 and 20. Rows
      // 3..5 give null, 3..15 give 10..15, 3..25 give 10..20, 12..15 give a clone, 12..25 give
      // 12..20 and 22..25 give null. New ranges get all flags true, while a clone keeps this
      // range's flags.
      if (this.getFirstRow() < sheet.getMinColumn()) {
         if (this.getLastRow() < sheet.getMinColumn()) {
            return null;
         } else if (sheet.getMinColumn() <= this.getLastRow() && this.getLastRow() <= sheet.getMaxColumn()) {
            return new CellRange(true, sheet.getMinColumn(), true, this.getFirstColumn(), true, this.getLastRow(), true, this.getLastColumn());
         } else {
            return new CellRange(true, sheet.getMinColumn(), true, this.getFirstColumn(), true, sheet.getMaxColumn(), true, this.getLastColumn());
         }
      } else if (sheet.getMinColumn() <= this.getFirstRow() && this.getFirstRow() <= sheet.getMaxColumn()) {
         if (this.getLastRow() <= sheet.getMaxColumn()) {
            return (CellRange)this.clone();
         } else {
            return new CellRange(true, this.getFirstRow(), true, this.getFirstColumn(), true, sheet.getMaxColumn(), true, this.getLastColumn());
         }
      } else {
         return null;
      }
   }

   public final CellRange remainderAfter(CVSheet sheet) {
      // Returns the rows past sheet.getMaxColumn(), here 20: rows 12..25 give rows 21..25 with all
      // flags true. Rows 12..15 give null because nothing lies past the limit, and rows 22..25
      // give null because the range starts beyond it.
      if (this.getFirstRow() <= sheet.getMaxColumn()) {
         return this.getLastRow() <= sheet.getMaxColumn() ? null : new CellRange(true, sheet.getMaxColumn() + 1, true, this.getFirstColumn(), true, this.getLastRow(), true, this.getLastColumn());
      } else {
         return null;
      }
   }

   public final boolean sameSize(CellRange other) {
      // Compares the inclusive spans, so ranges at different positions can be the same size.
      if (this.getColumnSpan() != other.getColumnSpan()) {
         return false;
      } else if (this.getRowSpan() != other.getRowSpan()) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isSameTopLeft(CellRange other) {
      return this.isTopLeftAt2(other.getFirstRow(), other.getFirstColumn());
   }

   /**
    * Performs the same test as isTopLeftAt.
    */
   public boolean isTopLeftAt2(int top, int left) {
      return this.getFirstRow() == top && this.getFirstColumn() == left;
   }

   public final boolean isAlignedWith(CellRange other, boolean byRow) {
      // With byRow, the ranges share a first column and this one starts at or above other.
      // Otherwise they share a first row and this one starts at or left of other.
      return byRow && this.getFirstRow() <= other.getFirstRow() && this.getFirstColumn() == other.getFirstColumn() || !byRow && this.getFirstRow() == other.getFirstRow() && this.getFirstColumn() <= other.getFirstColumn();
   }

   public final void setEdge(Sheet bounds, boolean byRow) {
      // The setters normalize, so a range that starts beyond the sheet edge ends up spanning from
      // the edge to its old start.
      if (byRow) {
         this.setLastRow(bounds.getMaxRow());
      } else {
         this.setLastColumn(bounds.getMaxCol());
      }

   }

   public void resize(int rowDelta, int columnDelta) {
      // The deltas are added to the top-left corner, so a delta of 0 gives a single row or column.
      // Nothing is normalized, so a negative delta reverses the axis.
      this.bottom = this.top + rowDelta;
      this.right = (short)(this.left + columnDelta);
   }

   public byte[] toBytes(Workbook book) {
      // The writer's buffer may be longer than the data, so only the first getOffset() bytes are
      // copied into the returned array.
      FormulaWriter writer = new FormulaWriter(book, 17);
      writer.writeArea((byte)0, this);
      byte[] bytes = new byte[writer.getOffset()];
      System.arraycopy(writer.getBuffer(), 0, bytes, 0, bytes.length);
      return bytes;
   }

   public CellRegion toArea(ObjectFactory factory) {
      // A one-cell range becomes a point from the factory; any other range becomes a range object
      // with all four bounds.
      if (this.isSingleCell()) {
         return factory.createPoint(this.top, this.left);
      }

      return factory.createRange(this.top, this.left, this.bottom, this.right);
   }

   public void setTokenClass(byte ptg) {
      // The first call, while tokenClass is still zero, seeds it through setDefaultTokenClass.
      // Then ptg chooses which class bits to set: 96 and above calls setValueClass, 64..95 calls
      // setReferenceClass and anything lower calls setArrayClass. For example, 68 sets the
      // reference bits. Because ptg is a signed byte, values from 0x80 upward are negative and
      // take the last branch.
      if (this.tokenClass == 0) {
         this.setDefaultTokenClass(ptg);
      }

      if (ptg - 96 >= 0) {
         this.setValueClass();
      } else if (ptg - 64 >= 0) {
         this.setReferenceClass();
      } else {
         this.setArrayClass();
      }

   }

   protected void setDefaultTokenClass(byte ptg) {
      // A ptg that PtgTypes recognizes as one of the four reference or area kinds is stored as is.
      // Otherwise the stored value is picked according to whether the range is a single cell.
      if (!PtgTypes.isRefPtg(ptg) && !PtgTypes.isAreaPtg(ptg) && !PtgTypes.isArea3dPtg(ptg) && !PtgTypes.isRef3dPtg(ptg)) {
         if (this.isSingleCell()) {
            this.tokenClass = 36;
         } else {
            this.tokenClass = 37;
         }
      } else {
         this.tokenClass = ptg;
      }

   }

   public void setValueClass() {
      // The mask -97 equals ~0x60, so bits 5 and 6 are cleared and then set to the new class while
      // the other bits are kept: 0x24 becomes 0x64. The next two setters follow the same pattern.
      this.tokenClass = (byte)(this.tokenClass & -97 | 96);
   }

   public void setReferenceClass() {
      this.tokenClass = (byte)(this.tokenClass & -97 | 64);
   }

   public void setArrayClass() {
      this.tokenClass = (byte)(this.tokenClass & -97 | 32);
   }

   public boolean isValueClass() {
      // Each test masks with 0x60 and compares against one pattern, so at most one of the three is
      // true, and all three are false while both bits are clear, as on a new range.
      return (this.tokenClass & 96) == 32;
   }

   public boolean isReferenceClass() {
      return (this.tokenClass & 96) == 64;
   }

   public boolean isArrayClass() {
      return (this.tokenClass & 96) == 96;
   }

   public byte getTokenClass() {
      return this.tokenClass;
   }

   public final void setAllFlags(boolean flag) {
      // Sets all four raw flags at once; passing true makes every WindowState getter on this range
      // return false.
      this.setRowHeaderVisible(flag);
      this.setColumnHeaderVisible(flag);
      this.setGridVisible(flag);
      this.setOutlineVisible(flag);
   }
}
