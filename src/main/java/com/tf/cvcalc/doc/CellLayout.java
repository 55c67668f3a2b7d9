/*
 * Lays out a block of sheet rows and columns inside a page's printable area, working in pixels.
 * reset reads the paper size and margins from the sheet's PrintSettings and derives page, padding
 * and inner sizes. computeLayout then uses the start row and column, the zoom and the bounds to
 * find the offsets of a leading row or column band, the extents that fit, and the content origin,
 * which may be centred. The row and column counts come from computeExtent as a side effect. Call
 * reset, then the setters, then computeLayout; the getters only return the stored results.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.UnitConverter;

public class CellLayout {
   private CVSheet sheet = null;
   private PrintSettings sheetFormat = null;
   private int cellWidth = 0;
   private int cellHeight = 0;
   private int cellWidthPx = 0;
   private int cellHeightPx = 0;
   private int paddingLeft = 0;
   private int paddingTop = 0;
   private int innerWidth = 0;
   private int innerHeight = 0;
   private int contentX = 0;
   private int contentY = 0;
   private int leftExtent = 0;
   private int topExtent = 0;
   private int textX = 0;
   private int textY = 0;
   private int rightExtent = 0;
   private int bottomExtent = 0;
   private int rightRemainder = 0;
   private int bottomRemainder = 0;
   /**
    * The first row and column to lay out. computeExtent starts counting from these, so they must
    * be set before computeLayout.
    */
   private int startRow = 0;
   private int rowCount = 0;
   private int startCol = 0;
   private int colCount = 0;
   private int leftOffset = 0;
   private int topOffset = 0;
   private float zoom = 1.0F;
   /**
    * In computeExtent, maxCol bounds the vertical (row) scan and maxRow the horizontal scan when
    * the full extent is asked for.
    */
   private int maxCol;
   private int maxRow;

   /**
    * Sizes, paddings and zoom stay at their initial values until reset runs.
    */
   public CellLayout(CVSheet me) {
      this.sheet = me;
      this.sheetFormat = me.getPrintSettings();
      this.maxCol = me.getLastRow();
      this.maxRow = me.getLastColumn();
   }

   public int getTextX() {
      return this.textX;
   }

   public int getTextY() {
      return this.textY;
   }

   public int getRightExtent() {
      return this.rightExtent;
   }

   public int getBottomExtent() {
      return this.bottomExtent;
   }

   public int getRightRemainder() {
      return this.rightRemainder;
   }

   public int getBottomRemainder() {
      return this.bottomRemainder;
   }

   public int getLeftExtent() {
      return this.leftExtent;
   }

   public int getTopExtent() {
      return this.topExtent;
   }

   public int getContentX() {
      return this.contentX;
   }

   public int getContentY() {
      return this.contentY;
   }

   public int getCellWidthPx() {
      return this.cellWidthPx;
   }

   public int getCellHeightPx() {
      return this.cellHeightPx;
   }

   public int getInnerWidth() {
      return this.innerWidth;
   }

   public int getInnerHeight() {
      return this.innerHeight;
   }

   public int getPaddingLeft() {
      return this.paddingLeft;
   }

   public int getPaddingTop() {
      return this.paddingTop;
   }

   public void setStartRow(int beginRow) {
      this.startRow = beginRow;
   }

   public void setStartCol(int beginCol) {
      this.startCol = beginCol;
   }

   public void setMaxBounds(int lastCol, int lastRow) {
      this.maxCol = lastRow;
      this.maxRow = lastCol;
   }

   /**
    * Reads paddingLeft, paddingTop, innerWidth and innerHeight, so reset must have run first.
    */
   public void computeLayout() {
      PrintSettings config = this.sheetFormat;
      boolean contentOverflowTop = false;
      boolean contentOverflowLeft = false;
      CellRange headerRange = config.getHeaderElement();
      CellRange footerRange = config.getFooterElement();
      // A band is reserved only once the start row lies past the header range's last row; the
      // footer range's columns are handled the same way.
      contentOverflowTop = headerRange != null && this.startRow > headerRange.getLastRow();
      contentOverflowLeft = footerRange != null && this.startCol > footerRange.getLastColumn();
      boolean isCenterVertical = config.isFlag4();
      boolean isCenterHoriz = config.isFlag8();
      this.topOffset = 0;
      int end;
      if(contentOverflowTop) {
         // Sums heights from the range's first row up to its last row plus one, capped at the
         // sheet's last row.
         end = Math.min(this.sheet.getLastRow(), headerRange.getLastRow() + 1);
         this.topOffset = this.sheet.sumRowHeightsZoomed(headerRange.getFirstRow(), end, this.zoom);
      }

      this.leftOffset = 0;
      int end1;
      if(contentOverflowLeft) {
         end1 = Math.min(this.sheet.getLastColumn(), footerRange.getLastColumn() + 1);
         this.leftOffset = this.sheet.sumColumnWidthsZoomed(footerRange.getFirstColumn(), end1, this.zoom);
      }

      // First pass with the stored bounds; the second pass at the next comment uses the sheet's
      // own last row and column.
      this.leftExtent = this.computeExtent(this.leftOffset, false, true);
      this.topExtent = this.computeExtent(this.topOffset, true, true);
      // Centring splits the spare space in half: innerWidth 500, leftExtent 300 and paddingLeft 20
      // give 20 + (200 >> 1) = 120. The shift binds after the subtraction.
      this.contentX = isCenterVertical?this.paddingLeft + (this.innerWidth - this.leftExtent >> 1):this.paddingLeft;
      this.contentY = isCenterHoriz?this.paddingTop + (this.innerHeight - this.topExtent >> 1):this.paddingTop;
      this.textX = this.contentX + this.leftOffset;
      this.textY = this.contentY + this.topOffset;
      // Works out to leftExtent minus leftOffset, the width left for cells after the band.
      this.rightExtent = this.contentX + this.leftExtent - this.textX;
      this.bottomExtent = this.contentY + this.topExtent - this.textY;
      // These calls overwrite rowCount and colCount, so the getters report this second pass.
      end = this.computeExtent(this.leftOffset, false, false);
      end1 = this.computeExtent(this.topOffset, true, false);
      int contentX = isCenterVertical?this.paddingLeft + (this.innerWidth - end >> 1):this.paddingLeft;
      int contentY = isCenterHoriz?this.paddingTop + (this.innerHeight - end1 >> 1):this.paddingTop;
      int textX = contentX + this.leftOffset;
      int textY = contentY + this.topOffset;
      this.rightRemainder = contentX + end - textX;
      this.bottomRemainder = contentY + end1 - textY;
   }

   /**
    * Also puts zoom back to 1.0, so any setZoom call must come after reset. With no PrintSettings,
    * every size keeps its last value.
    */
   public CellLayout reset() {
      this.sheetFormat = this.sheet.getPrintSettings();
      this.zoom = 1.0F;
      if(this.sheetFormat != null) {
         short paper = this.sheetFormat.getPaperSize();
         PaperSize size = PrintSettings.PAPER_SIZES[paper];
         // When flag32 is set, the paper's width and height trade places.
         this.cellWidth = this.sheetFormat.isFlag32()?size.getHeight():size.getWidth();
         this.cellHeight = this.sheetFormat.isFlag32()?size.getWidth():size.getHeight();
         this.cellWidthPx = UnitConverter.toPixels(this.cellWidth, false);
         this.cellHeightPx = UnitConverter.toPixels(this.cellHeight, true);
         this.innerWidth = UnitConverter.toPixels(this.cellWidth - this.sheetFormat.getTopMargin() - this.sheetFormat.getBottomMargin(), false);
         this.paddingLeft = UnitConverter.toPixels(this.sheetFormat.getTopMargin(), false);
         this.innerHeight = UnitConverter.toPixels(this.cellHeight - this.sheetFormat.getLeftMargin() - this.sheetFormat.getRightMargin(), true);
         this.paddingTop = UnitConverter.toPixels(this.sheetFormat.getLeftMargin(), true);
      }

      return this;
   }

   /**
    * Adds row heights or column widths from the start position until the space left after origin
    * is passed. It returns origin plus the size used, clipped to that space, and stores how many
    * rows or columns it visited.
    */
   public int computeExtent(int origin, boolean vertical, boolean fullExtent) {
      int available = (vertical?this.innerHeight:this.innerWidth) - origin;
      int used = 0;
      int position =vertical? this.startRow:this.startCol;
      int limit =vertical?(fullExtent?this.maxCol:this.sheet.getLastRow()):(fullExtent?this.maxRow:(int)this.sheet.getLastColumn());
      double previous = 0.0D;

      // Example: space 100 and columns of 40 give 40, 80, then 120. The third step clips the
      // result to 100 and stops, with colCount 3.
      while(Math.floor(used) <= (double)available && position <= limit + 1) {
         previous = (double)used;
         // The running total is cast to int at each step, so fractional column widths are dropped
         // one by one.
         used = (int)((double)used + (vertical?(double)this.sheet.getScaledRowHeight(position, this.zoom):this.sheet.getColumnSizes().toUnitsAt(position, this.zoom)));
         ++position;
         // A partly fitting last item still counts, and the result is clipped to the space
         // available.
         if(used > available) {
            previous = (double)available;
         }
      }

      if(vertical) {
         this.rowCount = position - this.startRow;
      } else {
         this.colCount = position - this.startCol;
      }

      // previous stays 0 when the first item alone overflows, so the result is just origin.
      return (int)previous + origin;
   }

   /**
    * Takes effect on the next computeLayout. reset returns it to 1.0.
    */
   public void setZoom(float zoom2) {
      this.zoom = zoom2;
   }

   public int getLeftOffset() {
      return this.leftOffset;
   }

   public int getTopOffset() {
      return this.topOffset;
   }

   public int getColCount() {
      return this.colCount;
   }

   public int getRowCount() {
      return this.rowCount;
   }
}
