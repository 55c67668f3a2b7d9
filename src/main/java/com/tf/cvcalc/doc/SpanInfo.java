/*
 * Holds a spanned rectangle, given by its first and last row and column, together with a
 * visibility flag and an array of CellRange items. Values are set once by the constructor and only
 * read afterwards.
 */
package com.tf.cvcalc.doc;

/**
 * Spanned cell area with its visibility and items.
 */
public class SpanInfo {
	private boolean visible = true;
    private CellRange[] items;
    
    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;
    
    /**
     * Stores the arguments unchanged: reversed corners are not swapped, and items is kept as the
     * same array, so changes a caller makes to it show through getItems.
     */
    public SpanInfo(int row1, int col1, int row2, int col2, boolean visible, CellRange[] items) {
        firstRow = row1;
        firstCol = col1;
        lastRow = row2;
        lastCol = col2;  
        
        this.visible = visible;
        this.items = items;
    }    
    
    public int getLastRow() {
        return lastRow;
    }
    
    public int getLastCol() {
        return lastCol;
    }
    
    public int getFirstRow() {
        return firstRow;
    }
    
    public int getFirstCol() {
        return firstCol;
    }
    
    public CellRange[] getItems() {
        return items;
    }
    
    public boolean isVisible() {
        return visible;
    }
}
