/*
 * Stores a sheet's rows sparsely in blocks of 128: row idx sits in block idx/128 at local position
 * idx minus 128 times that block number. The blocks array covers only the run of block numbers
 * from firstBlock to getShortCount(). setCell widens that run through ensureBlock and creates
 * blocks lazily. getRow, getCell and previousIndexOf read rows without allocating anything.
 * trimBlocks shortens the run's tail, and the remaining methods build or reset iterators and
 * cursors over row and column bounds of this table.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.CellData;

public class BlockedCellTable implements RowSource, SheetLimits, BitFlags {
    /*
     * Block based implementation.
     */
    protected short firstBlock;

    /**
     * Slot i holds block number firstBlock + i, or null where no row was stored; the array itself
     * is null while the table is empty.
     */
    protected SparseCellArray[] blocks;
    
    /**
     * Clearing (r null) touches only an existing block and never allocates; storing widens the run
     * if needed and creates the block lazily. Example: idx 300 is block 2, base 256, local index
     * 44.
     */
    public final void setCell(int idx, CellRow r) {
        short block = getShortAt( idx );
        int offset = getIntAt( block );
        if ( r == null ) {
            if ( blocks != null && block >= firstBlock && block <= getShortCount() && blocks[block - firstBlock] != null )
                blocks[block - firstBlock].setCell( idx - offset, r );
            return;
        }
        short bkCount = getShortCount();
        if ( blocks == null || block < firstBlock || block > bkCount ) ensureBlock( block );
        if ( blocks[block - firstBlock] == null ) blocks[block - firstBlock] = newBlock();
        blocks[block - firstBlock].setCell( idx - offset, r );
    }
    
    protected SparseCellArray newBlock() {
        return new SparseCellArray();
    }

    protected SparseCellArray newFilledBlock() {
        return new SparseCellArray( true );
    }
    
    /**
     * Block number of a row index: rows 0 to 127 are block 0, rows 128 to 255 block 1.
     */
    public final short getShortAt(int idx) {
        return (short)( idx / 128 );
    }
    
    /**
     * First row index of a block number, so block 2 starts at row 256.
     */
    public final int getIntAt(int idx) {
        return idx * 128;
    }

    /**
     * Last block number the array covers, or -1 without blocks; firstBlock 3 with four slots gives
     * 6.
     */
    public final short getShortCount() {
        if ( blocks == null ) return -1;
        return (short)( firstBlock + blocks.length - 1 );
    }

    public final int getCountAt(int idx) {
        short block = getShortAt( idx );
    	return getIntAt( block ) + blocks[block - firstBlock].getFlags();
    }
    
    public final int getFlagAt(int idx) {
        short block = getShortAt( idx );
        return getIntAt( block ) + blocks[block - firstBlock].getKind();
    }
    
    /**
     * Scans slots upward and lets the first present block map its base row to its first stored
     * row; 0 when nothing is stored.
     */
    public final int getFirstRow() {
        if ( blocks == null ) return 0;
        for ( int i = 0; i < blocks.length; i++ )
            if ( blocks[i] != null ) return blocks[i].offsetIndex( getIntAt( firstBlock + i ) );
        return 0;
    }
    
    /**
     * Reads only the last slot, which trimBlocks leaves non-null; -1 without blocks.
     */
    public int getLastRow() {
        if ( blocks != null ) return blocks[blocks.length - 1].lastIndex( getIntAt( firstBlock + blocks.length - 1 ) );
        return -1;
    }

    /**
     * Finds the greatest stored row at or below idx. An idx at or past the last row returns the
     * last row directly. Otherwise blocks are walked down from idx's block: a block's last row is
     * used when it is at or below idx, else its cells are scanned downward from idx. Returns -1 if
     * none is found.
     */
    public final int previousIndexOf(int idx) {
        int lastIndex = getLastRow();
        if ( lastIndex > idx ) {
            for ( int block = getShortAt( idx ); block >= firstBlock; block-- )
                if ( blocks[block - firstBlock] != null ) {
                    int last = blocks[block - firstBlock].lastIndex( getIntAt( block ) );
                    if ( last <= idx ) return last;
                    for ( int i = idx; i >= getIntAt( block ); i-- )
                        if ( blocks[block - firstBlock].getCell( i - getIntAt( block ) ) != null ) return i;
                }
        } else return lastIndex;
        return -1;
    }

    /**
     * Drops trailing null slots so the last slot holds a block, or sets the array to null when
     * every slot is null; firstBlock is left unchanged.
     */
    public void trimBlocks() {
        if ( blocks == null || blocks[blocks.length - 1] != null ) return;
        int i = blocks.length - 2;
        while ( i >= 0 && blocks[i] == null )
            i--;
        if ( i > -1 ) {
        	SparseCellArray[] tmp = new SparseCellArray[i + 1];
        	System.arraycopy( blocks, 0, tmp, 0, tmp.length );
            blocks = tmp;
        } else blocks = null;
    }

    public final CellRow getRow(int idx) {
        short block = getShortAt( idx );
        int offset = getIntAt( block );
        if ( block >= firstBlock && block <= getShortCount() && blocks[block - firstBlock] != null ) return blocks[block - firstBlock].getCell( idx - offset );
        return null;
    }

    /**
     * A row that is not stored yields CellRow.EMPTY_VALUE instead of null.
     */
    public final CellData getCell(int idx, int col) {
        CellRow r = getRow( idx );
        if ( r == null ) return CellRow.EMPTY_VALUE;
        return r.getValue( col );
    }

    protected final SparseCellArray getBlock(int idx) {
        if ( idx >= firstBlock && idx <= getShortCount() ) return blocks[idx - firstBlock];
        return null;
    }

    /**
     * Widens the run to include block idx while keeping each block at slot number minus
     * firstBlock. Example: with blocks 3 to 4, idx 1 gives four slots with the old ones moved to
     * slots 2 to 3; idx 6 gives four slots with the old ones kept at 0 to 1.
     */
    protected final void ensureBlock(short idx) {
        if ( blocks == null ) {
            blocks = new SparseCellArray[1];
            firstBlock = idx;
        } else if ( idx < firstBlock ) {
            SparseCellArray[] tmp = new SparseCellArray[getShortCount() - idx + 1];
            System.arraycopy( blocks, 0, tmp, firstBlock - idx, blocks.length );
            blocks = tmp;
            firstBlock = idx;
        } else if ( idx > getShortCount() ) {
            SparseCellArray[] tmp = new SparseCellArray[idx - firstBlock + 1];
            System.arraycopy( blocks, 0, tmp, 0, blocks.length );
            blocks = tmp;
        }
    }

    /**
     * Column bounds are narrowed to short for the iterator and cursor types.
     */
    public final CellIterator2 initRange(CellIterator2 rg, byte boolType, int firstRow, int firstCol, int lastRow, int lastCol) {
        rg.reset( boolType, firstRow, (short)firstCol, lastRow, (short)lastCol );
        return rg;
    }

    public final CellIterator2 newRange(byte boolType, int firstRow, int firstCol, int lastRow, int lastCol) {
        return new CellIterator2( this, boolType, firstRow, (short)firstCol, lastRow, (short)lastCol );
    }

    public final CellIterator newEntry(CellRow r, byte boolType, int ix, int col) {
        return new CellIterator( r, boolType, (short)ix, (short)col );
    }

    public final ReverseCellCursor newRef(int firstRow, short firstCol, int lastRow, short lastCol) {
        return new ReverseCellCursor( this, firstRow, firstCol, lastRow, lastCol );
    }

    public final ReverseCellCursor initRef(ReverseCellCursor next, int firstRow, short firstCol, int lastRow, short lastCol) {
        next.setBounds( firstRow, firstCol, lastRow, lastCol );
        return next;
    }

    public final CellCursor newSpan(int firstRow, int lastRow) {
        return new CellCursor( this, firstRow, lastRow );
    }
    
    public final CellCursor newSpanOf(int firstRow, int firstCol, int lastRow, int lastCol) {
        return new CellCursor( this, firstRow, (short)firstCol, lastRow, (short)lastCol );
    }
    
    public final CellCursor initSpan(CellCursor next, int firstRow, short firstCol, int lastRow, short lastCol) {
        next.setBounds( firstRow, firstCol, lastRow, lastCol );
        return next;
    }

    public Object getObjectAt( int r, int c ) {
        return getCell( r, c );
    }
}
