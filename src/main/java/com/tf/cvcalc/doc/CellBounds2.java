/*
 * Holds a rectangle on a cell grid as two corners, each a row and column index plus an offset
 * inside that cell. Every comparison flattens each corner into one int per axis through encode, at
 * 256 units per row and 1024 per column, then compares the resulting intervals. A comparison is
 * true only when both the column test and the row test pass. The shown methods only read the
 * fields after construction.
 */
package com.tf.cvcalc.doc;

public class CellBounds2 {

    int row1;
    /**
     * Offsets are positions inside a cell in encode's units, 0 to 255 for rows and 0 to 1023 for
     * columns. The constructor narrows them to short.
     */
    short rowOffset1;
    int col1;
    short colOffset1;
    int row2;
    short rowOffset2;
    int col2;
    short colOffset2;

    /**
     * Ints are cast straight to short, so an offset outside the short range wraps instead of being
     * rejected.
     */
    public CellBounds2(int row1, int ro1, int col1, int co1,
                       int row2, int ro2, int col2, int co2){
        this.row1 = row1;
        this.rowOffset1 = (short)ro1;
        this.col1 = col1;
        this.colOffset1 = (short)co1;
        this.row2 = row2;
        this.rowOffset2 = (short)ro2;
        this.col2 = col2;
        this.colOffset2 = (short)co2;
    }

    /**
     * The end offsets are a full cell, so the box reaches the far edge of the last cell. For rows
     * 2 to 3, the start encodes to 512 and the end to 3*256+256 = 1024, which is where row 4
     * begins.
     */
    public CellBounds2(CellRange range) {
        this(range.getFirstRow(), 0, range.getFirstColumn(), 0,
             range.getLastRow(), 0x100, range.getLastColumn(), 0x400);
    }

    public int getCol1() {
        return col1;
    }

    public int getCol2() {
        return col2;
    }

    public short getColOffset1() {
        return colOffset1;
    }

    public short getColOffset2() {
        return colOffset2;
    }

    public int getRow1() {
        return row1;
    }

    public int getRow2() {
        return row2;
    }

    public short getRowOffset1() {
        return rowOffset1;
    }

    public short getRowOffset2() {
        return rowOffset2;
    }

    /**
     * Gives one position along an axis. Offsets of 0x100 for rows or 0x400 for columns land
     * exactly on the next cell's start. The product id*0x400 must fit in an int.
     */
    public static int encode(int id, short offset, boolean isRow) {
        if(isRow) { //rows
            return ((id * 0x100) + offset);
        }
        else{ //columns
            return ((id * 0x400) + offset);
        }
    }

    /**
     * Passes only when this box's encoded span contains the argument's on both axes. A partial
     * overlap returns false.
     */
    public boolean intersects(CellBounds2 bounds) {
        int col1 = this.encode(this.col1,this.colOffset1,false);
        int col2 = this.encode(this.col2,this.colOffset2, false);
        int col3 = bounds.encode(bounds.col1, bounds.colOffset1, false);
        int col4 = bounds.encode(bounds.col2, bounds.colOffset2, false);

        boolean columnsMeet = col1 <= col3 && col2 >= col4;

        int row1 = this.encode(this.row1, this.rowOffset1, true);
        int row2 = this.encode(this.row2, this.rowOffset2, true);
        int row3 = bounds.encode(bounds.row1, bounds.rowOffset1, true);
        int row4 = bounds.encode(bounds.row2, bounds.rowOffset2, true);

        boolean rowsMeet = row1 <= row3 && row2 >= row4;

        return columnsMeet && rowsMeet;
    }
    
    /**
     * The argument's end is pulled back one unit when its offset is 0, making it inclusive. For
     * example, column 5 with offset 0 becomes 4*1024+1023 = 5119. This box's own end is not
     * adjusted.
     */
    public boolean isLargelyOverlapping(CellBounds2 bounds) {
        
        int bcol2 = bounds.col2;        
        short bcolOffset2 = bounds.colOffset2;        
        if(bcolOffset2 == 0) {
            bcol2--;
            bcolOffset2 = 1024 -1;
        }
        
        int brow2 = bounds.row2;        
        short browOffset2 = bounds.rowOffset2;        
        if(browOffset2 == 0) {
            brow2--;
            browOffset2 = 256 -1;
        }
        
        int col1 = this.encode(this.col1, this.colOffset1, false);
        int col3 = bounds.encode(bounds.col1, bounds.colOffset1, false);
        
        int col2 = this.encode(this.col2, this.colOffset2, false);
        int col4 = bounds.encode(bcol2, bcolOffset2, false);

        
        // The spans meet, edges included. Next, the shared length is measured against the
        // argument's span.
        boolean columnsMeet = col1 <= col4 && col2 >= col3;
        if(columnsMeet) {
            
            // 비교대상의 커버길이
            int bLen = col4 - col3 +1;
            int len;
            
            // 비교대상을 완전히 커버하는경우 
            if(col1<=col3 && col2>= col4){
                len = col4 - col3 +1;
            }
            // 비교대상에 완전히 커버되는경우 
            else if(col1 > col3 && col2 < col4){
                len =  col2-col1+1;
            }else if(col1<=col3 && col2< col4){
                len = col2-col3+1;
            }else{
                len = col4-col1+1;
            }
            
            // The integer division rounds half the span down, and a share of exactly half fails.
            if(len > (bLen /2)) {
                columnsMeet = true;
            }else{
                columnsMeet = false;
            }
            
        }

        
        int row1 = this.encode(this.row1, this.rowOffset1, true);
        int row3 = bounds.encode(bounds.row1, bounds.rowOffset1, true);
        
        int row2 = this.encode(this.row2, this.rowOffset2, true);
        int row4 = bounds.encode(brow2, browOffset2, true);

        boolean rowsMeet = row1 <= row4 && row2 >= row3;
        // Rows follow the same half-coverage rule as columns.
        if(rowsMeet) {
            
            // 비교대상의 커버길이
            int bLen = row4 - row3 +1;
            int len;
            
            // 비교대상을 완전히 커버하는경우 
            if(row1<=row3 && row2>= row4){
                len = row4 - row3 +1;
            }
            // 비교대상에 완전히 커버되는경우 
            else if(row1 > row3 && row2 < row4){
                len =  row2-row1+1;
            }else if(row1<=row3 && row2< row4){
                len = row2-row3+1;
            }else{
                len = row4-row1+1;
            }
            
            if(len > (bLen /2)) {
                rowsMeet = true;
            }else{
                rowsMeet = false;
            }
            
        }

        return columnsMeet && rowsMeet;
    }
    
    
    /**
     * Passes when the boxes share any area on both axes. Thanks to the pull-back, a box starting
     * at column 5 offset 0 (5120) does not overlap an argument ending there (5119).
     */
    public boolean overlaps(CellBounds2 bounds) {
        
        int bcol2 = bounds.col2;        
        short bcolOffset2 = bounds.colOffset2;        
        if(bcolOffset2 == 0) {
            bcol2--;
            bcolOffset2 = 1024 -1;
        }
        
        int brow2 = bounds.row2;        
        short browOffset2 = bounds.rowOffset2;        
        if(browOffset2 == 0) {
            brow2--;
            browOffset2 = 256 -1;
        }
        
        int col1 = this.encode(this.col1, this.colOffset1, false);
        int col3 = bounds.encode(bounds.col1, bounds.colOffset1, false);
        
        int col2 = this.encode(this.col2, this.colOffset2, false);
        int col4 = bounds.encode(bcol2, bcolOffset2, false);

        
        boolean columnsMeet = col1 <= col4 && col2 >= col3;

        int row1 = this.encode(this.row1, this.rowOffset1, true);
        int row3 = bounds.encode(bounds.row1, bounds.rowOffset1, true);
        
        int row2 = this.encode(this.row2, this.rowOffset2, true);
        int row4 = bounds.encode(brow2, browOffset2, true);

        boolean rowsMeet = row1 <= row4 && row2 >= row3;

        return columnsMeet && rowsMeet;
    }
    

    public String toString() {
        // The label text is fixed and does not depend on the class name.
        StringBuffer buf = new StringBuffer("[CVRCBounds] ");
        buf.append("r1:");
        buf.append(row1);
        buf.append(" ro1:");
        buf.append(rowOffset1);
        buf.append(" c1:");
        buf.append(col1);
        buf.append(" co1:");
        buf.append(colOffset1);
        buf.append(" r2:");
        buf.append(row2);
        buf.append(" ro2:");
        buf.append(rowOffset2);
        buf.append(" c2:");
        buf.append(col2);
        buf.append(" co2:");
        buf.append(colOffset2);
        return buf.toString();
    }
}
