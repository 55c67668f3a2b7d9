package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.UnitConverter;

/**
 * Computes the page layout of a sheet and shrinks the print scale so that a range fits.
 */
public class ShrinkToFitLayout {

    /** The sheet to be printed. */
    private CVSheet sheet;
    
    /** The print settings of the sheet. */
    private PrintSettings format;

    /** The width of the paper. */
    private int contentWidth;
    
    /** The height of the paper. */
    private int contentHeight;
    
    /** The width of the paper in pixels. */
    private int widthPx;
    
    /** The height of the paper in pixels. */
    private int heightPx;
    
    /** The width inside the margins in pixels. */
    private int innerWidth;
    
    /** The x offset of the margin in pixels. */
    private int leftInset;
    
    /** The height inside the margins in pixels. */
    private int innerHeight;
    
    /** The y offset of the margin in pixels. */
    private int topInset;
    
    /** Extent of the repeated header columns in pixels. */
    private int headerExtent;
    
    /** Extent of the repeated footer rows in pixels. */
    private int sideExtent;

    /** The width left for content in pixels. */
    private int textWidth;

    /** The height left for content in pixels. */
    private int textHeight;
    
    /** Zoom scale. */
    private float scale;
    
    /** The first column of current printed page. */
    private int column;
    
    /** The first row of current printed page. */
    private int row;
    
    /** Current printing paper size. */
    private PaperSize owner;

    /** The smallest scale factor allowed when shrinking. */ 
    private static final float MIN_SCALE = .1f;
    
    /**
     * Initializes with a given CVSheet.
     * 
     * @param sheet   The CVSheet to be printed.
     */
    public ShrinkToFitLayout(CVSheet sheet){
        this.sheet = sheet;
        format = this.sheet.getPrintSettings();
        short paper = format.getPaperSize();
        // The stored paper code is used directly as an index into PAPER_SIZES.
        updateBounds(PrintSettings.PAPER_SIZES[paper]);
    }
    
    /**
     * Updates paper size.
     * 
     * @param paper  PaperSize object.
     */
    public void updateBounds(PaperSize paper) {
        owner = paper;
        // When isFlag32 is set, paper width and height are swapped before anything else is derived
        // from them.
        contentWidth = (format.isFlag32() ? paper.getHeight() : paper.getWidth());
        contentHeight = (format.isFlag32() ? paper.getWidth() : paper.getHeight());
        widthPx = UnitConverter.toPixels(contentWidth, false);
        heightPx = UnitConverter.toPixels(contentHeight, true);
        innerWidth = UnitConverter.toPixels(contentWidth - format.getTopMargin()
                - format.getBottomMargin(), false);
        leftInset = UnitConverter.toPixels(format.getTopMargin(), false);
        innerHeight = UnitConverter.toPixels(contentHeight - format
                .getLeftMargin()
                - format.getRightMargin(), true);
        topInset = UnitConverter.toPixels(format.getLeftMargin(),
                true);
    }

    private void setColumn (int col) {
        column = col;
    }
    
    /**
     * Sets to first print row.
     * 
     * @param row  a row index 
     */
    public void setRow(int row) {
        this.row = row;
    }
    
    /**
     * Walks the columns of the range page by page, records a column break and
     * lowers the print scale when the columns up to {@code back} do not fit.
     * 
     * @param bottom The column at which the fitting page starts
     * @param back The end of the range to be printed
     * @param originalRange The print range.
     * @exception DocumentException if the needed scale is below the minimum
     */
    public void scanForward(int bottom, int back, CellRange originalRange) throws DocumentException {
        
        // An empty span needs no break and no scale change.
        if (back == bottom) {
            return;
        }

        for (int startColumn = originalRange.getFirstColumn(), endColumn = sheet.getMaxCol();
                startColumn <= endColumn;) {
            setColumn(startColumn);
            layoutContent();
            
            int lastCol = startColumn;
            // The next page start becomes the loop variable. Columns are measured against
            // textHeight here.
            startColumn = findEndBreak(true, startColumn, textHeight, originalRange);
            if ((bottom <= startColumn) && (bottom < back)) {
                // If the page starts exactly at bottom, the break moves back to the earlier
                // boundary found by findStartBreak.
                if (bottom == lastCol) {
                    lastCol = findStartBreak(true, lastCol, textHeight,
                                                 originalRange);
                }
                
                float scaledHeight = sheet.sumColumnWidthsIn(lastCol, back, 1.0f,
                                             false);
                // The break is recorded even when the columns fit and the scale stays unchanged.
                sheet.getColumnRefList().add(new IndexSpan(lastCol,
                                                          originalRange
                                                          .getFirstRow(),
                                                          originalRange
                                                          .getLastRow()));
                
                // the columns do not fit at full size, so shrink
                if (scaledHeight > textHeight) {
                    // The ratio passed on reduces to textHeight / (int) scaledHeight, so textWidth
                    // cancels. With 1200 against 800: factor 1.5, ratio about 0.667.
                    int extra = (int) scaledHeight - textHeight;
                    float factor = (float)(textHeight + extra) / (float)textHeight;
                    float scaledWidth = textWidth / factor;
                    applyHeightScale((float)(scaledWidth / (double)textWidth), lastCol, back);
                    return;
                }
                
                return;
                
            } 

            if ((back < startColumn) && (bottom > back)) {
                return;
            }
        }
    
    }

    private void applyHeightScale(float factor, int startColumn, int back) throws DocumentException {
        // Below 0.1 the method throws before any scale is written.
        if (factor < MIN_SCALE) {
            throw new DocumentException();
        } 
        
        float scaledHeight = sheet.sumColumnWidthsIn(startColumn, back, factor, false);
        // The fit must be strict. An exact fit still enters the stepping loop.
        if (scaledHeight < textHeight) {
            sheet.getPrintSettings().setScalePercent((int)(factor * 100));
            return;
        } 
        
        // step the scale down by 0.01 until the columns fit
        double reduced = factor - .01d;
        do {
            scaledHeight = sheet.sumColumnWidthsIn(startColumn, back, (float) reduced, false);
            if (textHeight < scaledHeight) {
                reduced -= .01d;
            } else {
                break;
            }
        } while (true);
        // The cast truncates, so 0.647 gives 64 percent.
        sheet.getPrintSettings().setScalePercent((int)(reduced * 100));
    }
    
    private void applyWidthScale(float factor, int startColumn, int back) throws DocumentException {
        if (factor < MIN_SCALE) {
            throw new DocumentException();
        } 
        
        int scaledWidth = sheet.sumRowHeightsZoomed(startColumn, back, factor);
        if (scaledWidth < textWidth) {
            sheet.getPrintSettings().setScalePercent((int)(factor * 100));
            return;
        } 
        
        // step the scale down by 0.1 until the rows fit
        double reduced = factor - .1d;
        do {
            scaledWidth = sheet.sumRowHeightsZoomed(startColumn, back, (float) reduced);
            if (textWidth < scaledWidth) {
                reduced -= .1d;
            } else {
                break;
            }
        } while (true);
        sheet.getPrintSettings().setScalePercent((int)(reduced * 100));
    }

    /**
     * Walks the rows of the range page by page, records a row break and
     * lowers the print scale when the rows up to {@code back} do not fit.
     * 
     * @param bottom The row at which the fitting page starts
     * @param back The end of the range to be printed
     * @param originalRange The print range.
     * @exception DocumentException if the needed scale is below the minimum
     */
    public void scanBackward(int bottom, int back, CellRange originalRange) throws DocumentException {
        
        if (back == bottom) {
            return;
        }

        for (int startRow = originalRange.getFirstRow(), endRow = sheet.getMaxRow();
                startRow <= endRow;) {
            setRow(startRow);
            layoutContent();
            
            int lastRow = startRow;
            startRow = findEndBreak(false, startRow, textWidth, originalRange);
            if ((bottom <= startRow) && (bottom < back)) {
                if (bottom == lastRow) {
                    lastRow = findStartBreak(false, lastRow, textWidth,
                                                 originalRange);
                }
                
                double scaledWidth = sheet.sumRowHeightsZoomed(lastRow, back, 1.0f);
                sheet.getCellRefs().add(new IndexSpan(lastRow,
                                                          originalRange
                                                          .getFirstColumn(),
                                                          originalRange
                                                          .getLastColumn()));
                
                // the rows do not fit at full size, so shrink
                if (scaledWidth > textWidth) {
                    // The ratio reduces to textWidth / scaledWidth. With 1000 against 800: factor
                    // 1.25, ratio 0.8.
                    double extra = scaledWidth - textWidth;
                    double factor = textWidth + extra;
                    factor /= (double) textWidth;
                    double scaledHeight = textWidth / factor;
                    applyWidthScale((float) (scaledHeight / textWidth), lastRow, back);
                    return;
                }
                
                return;
                
            } 

            if ((back < startRow) && (bottom > back)) {
                return;
            }
        }
    
    }

    /**
     * Computes the extents of the repeated headers and the space left for content.
     */
    public void layoutContent() {

        // compute the extents of the repeated header columns and footer rows
        CellRange headerRange = format.getHeaderElement();
        // Header columns count only once the page starts past the last header column. The same
        // rule applies to footer rows.
        boolean hasHeader = headerRange != null
                && column > headerRange.getLastColumn();

        CellRange footerRange = format.getFooterElement();
        boolean hasFooter = footerRange != null
                && row > footerRange.getLastRow();

        // centering flags
        boolean horzAlign = format.isFlag4();
        boolean vertAlign = format.isFlag8();

        int maxCol, maxRow;
        headerExtent = 0;
        if (hasHeader) {
            // The end passed to the sum is exclusive, so +1 includes the last header column.
            // Math.min clamps it to the sheet.
            maxCol = Math.min(sheet.getMaxCol(), headerRange
                    .getLastColumn() + 1);
            headerExtent = sheet.sumColumnWidthsZoomed(headerRange
                    .getFirstColumn(), maxCol, scale);
        }

        sideExtent = 0;
        if (hasFooter) {
            maxRow = Math.min(sheet.getMaxRow(), footerRange
                    .getLastRow() + 1);
            sideExtent = sheet.sumRowHeightsZoomed(footerRange
                    .getFirstRow(), maxRow, scale);
        }

        // Passing false walks rows from row against innerWidth. Passing true walks columns from
        // column against innerHeight.
        int width = measureExtent(sideExtent, false);
        int height = measureExtent(headerExtent, true);
        // Centering halves the leftover space. Example: innerWidth 700, width 500 gives x =
        // leftInset + 100. A negative leftover shifts x left.
        int x = horzAlign ? ((innerWidth - width) >> 1) + leftInset : leftInset;
        int y = vertAlign ? ((innerHeight - height) >> 1) + topInset : topInset;
        int headerX = x + sideExtent;
        int headerY = y + headerExtent;
        x += width;
        y += height;
        // This equals width - sideExtent, because x and headerX share the same start.
        textWidth =  x - headerX;
        textHeight =  y - headerY;
    }

    /**
     * Measures how much of the printable extent is filled, starting at the current
     * column or row, plus the given initial extent.
     */
    public int measureExtent(int initialExtent, boolean isRow) {
        int current = 0;
        int last = 0;
        int i = isRow ? column : row;
        int max = isRow ? (int) sheet.getMaxCol() : sheet.getMaxRow();
        // The header extent is taken off first and added back on return, so the result includes
        // it.
        final int mPaperExtent = (isRow ? innerHeight : innerWidth)
                - initialExtent;

        // Sizes are summed at scale 1.0, whatever the current scale. i may go one past max.
        while (Math.floor(current) <= mPaperExtent && i <= max + 1) {
            last = current;
            current += isRow ? sheet.getColumnSizes().toUnitsAt(i, 1.0f) : sheet.
                    getScaledRowHeight(i, 1.0f);
            i++;
            // An overshoot clamps to the limit. Example: limit 100, sizes 40,40,40 gives 100. If
            // the sheet ends first, last stays one entry behind current.
            if (current > mPaperExtent) {
                last = mPaperExtent;
            }
        }

        return last + initialExtent;
    }
    
    /**
     * This walks backward from startCol and returns -1 past the sheet end. It stops at 0 or at an
     * index where hasEntryAt reports an entry.
     */
    private int findStartBreak(boolean by_column, int startCol, int endCol, CellRange range)
    {
        int col = startCol;
        int pixels = 0;
        
        while(pixels <= endCol)
        {
            if(by_column)
            {
                if(col > sheet.getMaxCol())
                    return -1;
            } 
            else
            {
                if(col > sheet.getMaxRow())
                    return -1;
            }
            // The percent setting becomes a factor, so 75 gives 0.75.
            float scale = sheet.getPrintSettings().getScalePercent() / 100.0F;
            if(col == 0)
                return col;
            // Columns add the preceding column (col-1 to col), while rows add the current row (col
            // to col+1).
            pixels += by_column ? sheet.sumColumnWidthsZoomed(col - 1, col, scale) : sheet.sumRowHeightsZoomed(col, col + 1, scale);
            col--;
            if(ParsedToken.hasEntryAt(sheet, col, by_column, range))
                return col;
        }

        // When the limit is exceeded, it steps back to the last index that fit, but never returns
        // startCol itself.
        col++;
        if(col == startCol)
            col--;
        return col;
    }
    
    
    /**
     * This mirrors findStartBreak moving forward. It returns the index after the last that fit, or
     * the first index with an entry, and never startCol.
     */
    private int findEndBreak(boolean by_column, int startCol, int endCol, CellRange range) {
        int col = startCol;
        double pixels = 0;
        
        while(pixels <= endCol) {
            if(by_column) {
                if(col > sheet.getMaxCol()) {
                    return -1;
                }
            } else {
                if(col > sheet.getMaxRow()) {
                    return -1;
                }
            }
            float scale = sheet.getPrintSettings().getScalePercent() / 100.0F;
            pixels += by_column ? sheet.sumColumnWidthsIn(col, col + 1, scale, false) : sheet.sumRowHeightsZoomed(col, col + 1, scale);
            col++;
            if(ParsedToken.hasEntryAt(sheet, col, by_column, range)) {
                return col;
            }
        }

        col--;
        if(col == startCol) {
            col++;
        }
        return col;
    }
}
