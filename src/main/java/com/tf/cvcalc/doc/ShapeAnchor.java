/*
 * Anchors a drawing shape to a sheet by a CellBounds2 and converts between cell positions and
 * sheet distances. The instance methods compare or copy bounds with another anchor, which must
 * itself be a ShapeAnchor. The static helpers come in pairs: getExactOffset and
 * getExactPixelOffset turn a start index, an end index and a slice into a distance (column widths
 * with slices in 1024ths, row heights with slices in 256ths). locateColumnOffset and
 * locateRowOffset turn a distance back into an index and a slice.
 */
package com.tf.cvcalc.doc;

import com.tf.drawing.Anchor;
import com.tf.drawing.Shape;
import com.tf.drawing.ShapeList;
import com.tf.drawing.PropertyKey;

/**
 * it represents the anchor position of a shape.
 *  
 */
public class ShapeAnchor implements Anchor {

    public static final PropertyKey ROTATED_BOUNDS_KEY = new PropertyKey("Calc", "rotatedBounds");
    public static final PropertyKey GROUP_BOUNDS_KEY = new PropertyKey("Calc", "groupBounds");
    public static final PropertyKey SHAPE_LOCATION_KEY = new PropertyKey("Calc", "shapeLocation");
    
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    
    private boolean dirty = false;
    
    private CVSheet sheet;   
    /**
     * copyFrom and clone pass this reference on rather than copying it, so several anchors can
     * share one bounds object.
     */
    private CellBounds2 content;
    
    /**
     * create object with the given cell bounds.
     * @param sheet Sheet the parent Sheet.
     * @param bounds the cell bounds of the anchor
     */
    public ShapeAnchor(CVSheet sheet, CellBounds2 bounds) {
        this.sheet = sheet;
        this.content = bounds;        
    }

    @Override
    public void copyFrom(Anchor source) {    
        // Throws ClassCastException for any other Anchor type; intersects casts the same way.
        ShapeAnchor anchor = (ShapeAnchor)source;
        this.content = anchor.content;
        clearDirty();
    }
    
    @Override
    public boolean intersects(Anchor other) {
        ShapeAnchor anchor = (ShapeAnchor)other;
        CellBounds2 bounds = anchor.content;
        return content.intersects(bounds);
    }
    
    public boolean sameContentAs(ShapeAnchor anchor) {
        if (anchor == null) return false;
        CellBounds2 bounds = anchor.content;
        // Content is judged by CellBounds2.overlaps, not equals.
        return content.overlaps(bounds);
    }
    

    @Override
    public Object clone() {
        return new ShapeAnchor(sheet, content);
    }
    
    /**
     * clear the dirty flag of this object
     */
    public void clearDirty() {
        this.dirty = false;
    }    
    
    public static int getOffsetInTwips(int start, int end, int diff, CVSheet sheet, float mult) {
        double result = getExactOffset(start, end, diff, sheet, mult);
        return (int)Math.round(result);
    }
    
    
    public static double getExactOffset(int start, int end, int diff, CVSheet sheet, float mult) {
        int from = Math.min(start, end);
        int to = Math.max(start, end);

        int result = 0;

        // The sum is negated when start is after end, so moving leftwards gives a negative
        // distance.
        result = sheet.sumColumnWidthsZoomed(from, to, mult);

        if (start > end) {
            result *= -1;
        }
        
        // slice the last cell
        return result + sheet.getColumnSizes().toUnitsAt(end, mult) * diff / 1024.0;
    }
    
    public static int getOffsetInPixels(int start, int end, int diff, CVSheet sheet, float mult) {
        double result = getExactPixelOffset(start, end, diff, sheet, mult);
        return (int)Math.round(result);
    }
    
    public static double getExactPixelOffset(int start, int end, int diff, CVSheet sheet, float mult) {
        
        final int from = Math.min(start, end);
        final int to = Math.max(start, end);

        int result = 0;

        result = sheet.sumRowHeightsIn(from, to, mult, true);

        if (start > end) {
            result *= -1;
        }
        
        // slice the last cell
        return result + sheet.getRoundedRowHeight(end, mult, true) * diff / 256.0;
    }
    
    
    
    
    /**
     * convert real offset to a fraction (1/1024) of the cell size
     * @param start start index
     * @param offset real offset value
     * @param sheet sheet
     * @param mult multiplier
     * @return offset fraction
     */
    private static short toRowFraction(int start, int offset, CVSheet sheet, float mult) {
        double total = sheet.getColumnSizes().toUnitsAt(start, mult);
        
        // Clamps offset to 0..width of column start, then rounds half up: 500 of 2000 gives 256.5,
        // stored as 256. A zero width gives NaN, which casts to 0.
        if (offset < 0) offset = 0;
        if (offset > total) offset = (int)total;
        return (short)(1024 * offset / total + 0.5);
    }
    
    private static short toColumnFraction(int start, int offset, CVSheet sheet, float mult) {
        double total = sheet.getRoundedRowHeight(start, mult, true);
        
        // Clamps to the height of row start and scales to 256ths, so 50 of 100 gives 128.
        if (offset < 0) offset = 0;
        if (offset > total) offset = (int)total;
        return (short)(256 * offset / total + 0.5);
    }
    
   
    public static void locateRowOffset(CVSheet sheet, float mult, int start, int twips, int[] result) {
        // A backward move measures from the row above start, since the distance runs back from the
        // top of start.
        int row = twips >= 0?start:start-1;
        
        // Moving back from row 0 leaves the result at start with a zero slice.
        if (row < 0) {
            result[0] = start;
            result[1] = 0;
            return;
        }
        
        int used = 0;
        
        int height = sheet.getRoundedRowHeight(row, mult, true);
        
        int absTwips = Math.abs(twips);
        
        // Adds whole rows while they fit within the distance; used holds the total before the
        // current row. With 100-unit rows, start 3 and twips 250, the loop stops at row 5 with
        // used 200, giving slice 50 and fraction 128.
        while (height <= absTwips) {
            // locate next row
            row = twips >= 0? row + 1: row - 1;
            
            if (row  < 0) {
                row = 0;
                break;
            }
            
            // Past the last row the position is pinned to getMaxRow, and the fraction helper
            // clamps the slice to that row's height.
            if (row > sheet.getMaxRow()) {
                row = sheet.getMaxRow();
                break;
            }
            
            used = height;
            
            CellRow crow = sheet.getRow(row);
            // On an exact boundary, a row whose isAttrE is true ends the walk there; otherwise the
            // loop would move past it if it has zero height.
            if ((height == absTwips) && (crow != null) && crow.isAttrE()) {
                break;
            }
            
            height += sheet.getRoundedRowHeight(row, mult, true);
        }  
        
        // Backward example: start 3, twips -150, 100-unit rows: the walk ends at row 1 with height
        // 200, so the slice is 50.
        int slicedTwips = twips >= 0 ? twips - used:height + twips;
        
        result[0] = row;
        result[1] = toColumnFraction(row, slicedTwips, sheet, mult);
    }
    
    public static void locateColumnOffset(CVSheet sheet, float mult, int start, int twips, int[] result) {
        // Mirrors locateRowOffset over column widths, testing getEntryAt(col).isAttrE and giving
        // the slice in 1024ths.
        int col = twips >= 0?start:start-1;
        
        if (col < 0) {
            result[0] = start;
            result[1] = 0;
            return;
        }
        
        int used = 0;
        
        int width = sheet.getColumnSizes().toUnitsAt(col, mult);
        
        int absTwips = Math.abs(twips);
        
        while (width <= absTwips) {
            // locate next column
            col = twips >= 0? col + 1: col - 1;
            
            if (col < 0) {
                col = 0;
                break;
            }
            
            if (col > sheet.getMaxCol()) {
                col = sheet.getMaxCol();
                break;
            }
            
            used = width;
            
            OutlineRange ocol = sheet.getColumnSizes().getEntryAt(col);
            if ((width == absTwips) && (ocol != null) && ocol.isAttrE()) {
                break;
            }
            
            width += sheet.getColumnSizes().toUnitsAt(col, mult);
        }  
        
        int slicedTwips = twips >= 0 ? twips - used:width + twips;
        
        result[0] = col;
        result[1] = toRowFraction(col, slicedTwips, sheet, mult);
    }       
    
    @Override
    public String toString() {
        return content.toString();
    }

    /**
     * @return the cell bounds of this anchor
     */
    public CellBounds2 getBounds() {
        return content;
    }
    
    /**
     * get max used rows/cols of shape list
     * @param list
     * @param sheet
     * @return int[]
     */
    public static final int[] getMaxExtents(ShapeList list, CVSheet sheet) {
    	// Each slot stays -1 if no shape is counted.
    	int maxRow = -1;
    	int maxCol = -1;

    	int count = list.getShapeCount();
    	for (int i = 0; i < count; i++) {
    		Shape shape = list.getShape(i);
    		
    		// Shapes for which getMaster returns non-null are skipped; the cast fails for any
    		// other shape whose anchor is not a ShapeAnchor.
    		if (sheet.getMasterShapes().getMaster(shape) == null) {
    		    ShapeAnchor shapeAnchor = (ShapeAnchor)shape.getAnchor();
    		    int col = shapeAnchor.getBounds().getCol2();
    		    if (col > maxCol) maxCol = col;
    		    col = shapeAnchor.getBounds().getRow2();
    		    if (col > maxRow) maxRow = col;
    		}
    	}
    	
    	return new int[] {maxRow, maxCol};
    }
}
