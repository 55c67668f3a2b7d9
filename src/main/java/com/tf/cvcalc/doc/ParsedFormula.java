package com.tf.cvcalc.doc;

import java.util.Iterator;

/**
 * ParsedFormula describes the state of a selection: its ranges, the index of the
 * current range and the anchor (active) cell.
 */
public class ParsedFormula extends Region implements SheetLimits, Cloneable {

    /** anchor range. */
    private CellRange anchor = new CellRange();
    
    /**
     * Index in ranges of the current range. setRange, setCell and setRangeWithFlags reset it to 0,
     * while appendCell and setRangesWithAnchor set it to the last range.
     */
    private int rangeIndex;
    
    public ParsedFormula() {
        super();
    }

    public ParsedFormula(int row, int col) {
    	setCell2(row, col);
    }

    public ParsedFormula(int c1, int r1, int c2, int r2) {
    	setBounds(c1, r1, c2, r2);
    }

    public ParsedFormula(CellRange range) {
    	// The range is passed as first row, first column, last row, last column, so the anchor
    	// becomes the range's first row and column.
    	setBounds(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
    }
    
    public ParsedFormula(int op, CellRange range) {
        super(op, range);
    }
    
    public final void setRange(CellRange r) {
    	setBounds(r.getFirstRow(), r.getFirstColumn(), r.getLastRow(), r.getLastColumn());
    }
    
    public final void setBounds(int c1, int r1, int c2, int r2) {
        // The first two arguments become the anchor's row and column, and all four go to setRange
        // unchanged. Callers in this class pass first row, first column, last row, last column.
        anchor.setSingleCell(c1,  r1);
        setRange(c1,  r1,  c2,  r2); 
    }
    
    public final void setCell2(int row, int col) {
        anchor.setSingleCell(row, col);
        setCell(row, col);
    }
    
    public final void copyTo(ParsedFormula pf) {
        // The anchor goes through setAnchor, so pf keeps its own anchor object rather than sharing
        // this one.
        super.copyTo(pf);
        pf.setAnchor(anchor);
        pf.setRangeIndex(rangeIndex);
    }
    
    @Override
    public final Object clone() {
        // The new object starts at the anchor cell and gets the sheet index set before copyTo,
        // which then copies ranges, anchor and range index.
        ParsedFormula af = new ParsedFormula(anchor.getFirstRow(), anchor.getFirstColumn());
        af.setSheetIndex(getSheetIndex());
        copyTo(af);
        return af;
    }

    public final void setRange(int atRow, int atCol, int c1, int r1, int c2, int r2) {
    	anchor.setSingleCell(atRow, atCol);
    	setRange(c1, r1, c2, r2); 
    }

    public final void setRangeState(int atRow, int atCol,
            boolean firstColAbs, int firstCol, boolean firstRowAbs, int firstRow,
            boolean lastColAbs, int lastCol, boolean lastRowAbs, int lastRow) {
        anchor.setSingleCell(atRow, atCol);
        setRangeWithFlags(firstColAbs, firstCol, firstRowAbs, firstRow, lastColAbs, lastCol, lastRowAbs, lastRow);
    }
    
	public final void setActiveRow(int row) {
	    setCell2(row, anchor.getFirstColumn());
	}
	
	public final void setActiveCol(int col) {
		setCell2(anchor.getFirstRow(), col);
	}
	
	@Override
	public final void appendCell(int row, int col) {
		super.appendCell(row, col);
		// The appended cell becomes both the current range and the anchor.
		rangeIndex = getSize() - 1;
		anchor.setSingleCell(row, col);
	}

	@Override
	public final void appendRange(int c1, int r1, int c2, int r2) {
		super.appendRange(c1, r1, c2, r2);
		// The anchor moves to the new range's first corner.
		anchor.setSingleCell(c1, r1);
	}
	
	@Override
	public final void appendRangeWithFlags(
	        boolean firstColAbs, int firstCol, boolean firstRowAbs, int firstRow,
	        boolean lastColAbs, int lastCol, boolean lastRowAbs, int lastRow ) {
		super.appendRangeWithFlags(
		        firstColAbs, firstCol, firstRowAbs, firstRow, lastColAbs, lastCol, lastRowAbs, lastRow);
		anchor.setSingleCell(firstCol, firstRow);
	}	
	
	public final void extendTo(int row, int col) {
	    // The anchor cell is one corner and (row, col) the other, applied to the range at
	    // rangeIndex.
	    setBounds(rangeIndex, anchor.getFirstRow(), anchor.getFirstColumn(), row, col);
	}
	
	public final void setEndRow(int row) {
	    // Only the row extent changes. The column span comes from the current range, and the start
	    // row comes from the anchor.
	    setBounds(rangeIndex, anchor.getFirstRow(), getCurrentRange().getFirstColumn(), row, getCurrentRange().getLastColumn());
	}
	
	public final void setEndCol(int col) {
	    // Only the column extent changes. The row span comes from the current range, and the start
	    // column comes from the anchor.
	    setBounds(rangeIndex, getCurrentRange().getFirstRow(), anchor.getFirstColumn(), getCurrentRange().getLastRow(), col);
	}
	
	/** 
	 * Returns an anchor range of this selection.
	 * @return an anchor range.
	 */
	public final CellRange getAnchor() {
	    return anchor;
	}
	
	/** 
	 * Copies the given range into the anchor range.
	 * @param anchor an anchor range.
	 */
	public final void setAnchor(CellRange anchor) {
	    // The anchor object itself is never replaced; only its contents are updated from the given
	    // range.
	    this.anchor.copyFrom(anchor);
	}
	
	/**
	 * Sets the single range to this selection.
	 */
	@Override
	public void setRange(int c1, int r1, int c2, int r2) {
	    super.setRange(c1, r1, c2, r2);
	    rangeIndex = 0;
	}
	
	/**
	 * Sets a single cell to this selection.
	 */
	@Override
	public void setCell(int row, int col) {
	    super.setCell(row, col);
	    rangeIndex = 0;
	}

	/**
	 * Sets the single range to this selection.
	 */
	@Override
	public final void setRangeWithFlags(
	        boolean firstColAbs, int firstCol, boolean firstRowAbs, int firstRow,
	        boolean lastColAbs, int lastCol, boolean lastRowAbs, int lastRow) {
        super.setRangeWithFlags(
                firstColAbs, firstCol, firstRowAbs, firstRow,
                lastColAbs, lastCol, lastRowAbs, lastRow);
        rangeIndex = 0;
	}
	
	/**
	 * Returns the column of the current range on the side opposite to the anchor.
	 */
	public final int getOtherCol() {
	    CellRange selected = getCurrentRange();
	    // Works on row values. When the anchor is on the current range's first row, the last row
	    // is returned, otherwise the first.
	    if (anchor.getFirstRow() == selected.getFirstRow()) {
	        return selected.getLastRow();
	    } else {
	        return selected.getFirstRow();
	    }
	}
	
	/**
	 * Returns the row of the current range on the side opposite to the anchor.
	 */
	public final int getOtherRow() {
	    CellRange selected = getCurrentRange();
        // Works on column values. When the anchor is on the current range's first column, the last
        // column is returned, otherwise the first.
        if (anchor.getFirstColumn() == selected.getFirstColumn()) {
            return selected.getLastColumn();
        } else {
            return selected.getFirstColumn();
        }
	}
	
	/**
	 * Returns the current range.
	 * @return the range at the current range index.
	 */
	public final CellRange getCurrentRange() {
	    return getRange(rangeIndex);
	}
	
	/** 
	 * Returns the index of the current range.
	 */
	public final int getRangeIndex() {
	    return rangeIndex;
	}
	
	/**
	 * Sets the index of the current range.
	 */
	public final void setRangeIndex(int currentRangeIndex) {
	    this.rangeIndex = currentRangeIndex;
	}
	
    /**
     * Returns whether a selected range is just one and also is just a cell.
     * @return true if the selection is cell.
     */
    public final boolean isSingleCellSelected() {
        // True only for exactly one range that is a single cell. Several single cells give false.
        return getSize() == 1 && getCurrentRange().isSingleCell();
    }
    
    /**
     * Returns whether all cell ranges are just single cells. 
     */
	public final boolean allRangesFull() {
		// An empty selection counts as true.
		boolean fullSelection = true;
		Iterator itr = ranges.iterator();
		while(itr.hasNext()) {
			CellRange range = (CellRange) itr.next();
            if(range.isSingleCell() == false) {
            	fullSelection = false;
            	break;
            }
        }
        return fullSelection;
	}
    
    /**
     * Returns whether a reference which this selection represents is single or not.
     * @param sheetData The underlying data of a sheet.
     * @return true if the reference is single.
     */
    public final boolean isSingleRef(CVSheet sheetData) {
        // A single range also counts when it equals the range the sheet reports at its first cell.
        if(isSingleCellSelected()) {
            return true;
        }
        
        int rangeCnt = getSize();
        if (rangeCnt > 1) {
            return false;
        } else {
            CellRange range = getRange(0);
            CellRange singleRange = sheetData.getCellRangeAt(range.getFirstRow(), range.getFirstColumn());
            return range.equals(singleRange);
        }
    }
    
    /**
     * Returns the index of the active row.
     * 
     * @return the index of the active row.
     */
    public final int getActiveRow() {
    	return anchor.getFirstRow();
    }
    
    /**
     * Sets the index of the active row. 
     * 
     * @param row an index of row.
     */
    public final void setActiveRowOnly(int row) {
        anchor.setRowRange(row, row);
    }
    
    /**
     * Returns the index of the active column.
     * 
     * @return the index of the active column.
     */    
    public final int getActiveCol() {
    	return anchor.getFirstColumn();
    }
    
    /**
     * Sets the index of the active column. 
     * 
     * @param col an index of column.
     */    
    public final void setActiveColOnly(int col) {
        anchor.setColumnRange(col, col);
    }
    
    /**
     * Sets the active cell.
     * @param row
     * @param col
     */
    public final void setActiveCell(int row, int col) {
        anchor.setSingleCell(row, col);
    }
    
    /**
     * Returns true if a range at the left edge of the given sheet spans the index
     * between its first and last column.
     * 
     * @param sheet a sheet.
     * @param row an index.
     * @return true if a range at the left edge spans <code>row</code>.
     */
    public final boolean containsRowInFormat(Sheet sheet, int row) {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange) itr.next();
            if (range.isAtLeftEdge(sheet)) {
                // firstCol and lastCol hold the range's first and last row, so row is tested
                // against the row span.
                int firstCol = range.getFirstRow();
                int lastCol = range.getLastRow();
                if (firstCol <= row && lastCol >= row) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if a range at the top edge of the given sheet spans the index
     * between its first and last row.
     * 
     * @param sheet a sheet.
     * @param col an index.
     * @return true if a range at the top edge spans <code>col</code>.
     */
    public final boolean containsColInFormat(Sheet sheet, int col) {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange) itr.next();
            if (range.isAtTopEdge(sheet)) {
                // firstRow and lastRow hold the range's first and last column, so col is tested
                // against the column span.
                int firstRow = range.getFirstColumn();
                int lastRow = range.getLastColumn();
                if (firstRow <= col && lastRow >= col) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * If <code>row</code> is contained in any range of this selection, returns true.
     * Otherwise, it returns false.
     * 
     * @param row a row index.
     * @return true if <code>row</code> is contained in any range of this selection.
     */
    public final boolean containsRow(int row) {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange) itr.next();
            int firstCol = range.getFirstRow();
            int lastCol  = range.getLastRow();
            if (firstCol <= row && lastCol >= row) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * If <code>col</code> is contained in any range of this selection, returns true.
     * Otherwise, it returns false.
     * 
     * @param col a column index.
     * @return true if <code>col</code> is contained in any range of this selection.
     */
    public final boolean containsCol(int col) {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange) itr.next();
            int firstRow = range.getFirstColumn();
            int lastRow  = range.getLastColumn();
            if (firstRow <= col && lastRow >= col) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true if all ranges of this selection are at the left edge
     * of the given sheet. Otherwise, return false.
     * 
     * @param sheet a sheet.
     * @return true if all ranges of {@link ParsedFormula} are at the left edge.
     */
    public final boolean allInFormat(Sheet sheet) {
        // An empty selection gives true, as in the other all-range checks.
        Iterator itr = ranges.iterator();
        CellRange range = null;
        while (itr.hasNext()) {
            range = (CellRange) itr.next();
            if (range.isAtLeftEdge(sheet) == false) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns true if all ranges of this selection are at the top edge
     * of the given sheet. Otherwise, return false.
     * 
     * @param sheet a sheet.
     * @return true if all ranges of {@link ParsedFormula} are at the top edge.
     */
    public final boolean allNotInFormat(Sheet sheet) {
        Iterator itr = ranges.iterator();
        CellRange range = null;
        while (itr.hasNext()) {
            range = (CellRange) itr.next();
            if (range.isAtTopEdge(sheet) == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if every range of this selection is a single row.
     */
    public final boolean allTypeA() {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange) itr.next();
            if (range.isSingleRow() == false) {
                return false;
            } 
        }
        return true;
    }

    /**
     * Returns true if every range of this selection is a single column.
     */
    public final boolean allTypeB() {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange) itr.next();
            if (range.isSingleColumn() == false) {
                return false;
            } 
        }
        return true;
    }
   
    /**
     * Returns true if any of ranges of this selection is at the left edge of the sheet.
     * 
     * @param sheet a sheet.
     * @return true if any of ranges of {@link ParsedFormula} is at the left edge.
     */
    public final boolean anyInFormat(Sheet sheet) {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange) itr.next();
            if (range.isAtLeftEdge(sheet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any of ranges of this selection is at the top edge of the sheet.
     * 
     * @param sheet a sheet.
     * @return true if any of ranges of {@link ParsedFormula} is at the top edge.
     */
    public final boolean anyNotInFormat(Sheet sheet) {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange range = (CellRange)itr.next();
            if (range.isAtTopEdge(sheet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the range count of this selection is just 1 and the range is of the whole sheet.
     * @param sheet a sheet.
     * @return true if this selection represents a whole sheet.
     */
    public final boolean isSingleInFormat(Sheet sheet) {
        return getSize() == 1 && getRange(0).isWholeSheet(sheet);
    }

    /**
     * Returns true if every range of this selection fits the given range. Otherwise returns false.
     * @param range range.
     * @return true if every range of this selection fits the given range.
     */
    public final boolean containsAll(CellRange range) {
        Iterator itr = ranges.iterator();
        while (itr.hasNext()) {
            CellRange ownRange = (CellRange) itr.next();
            if (ownRange.fitsGrid(range) == false) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Sets the ranges; the last one becomes the current range and gives the anchor.
     */
    public final void setRangesWithAnchor(CellRange[] ranges) {
        setRangeArray(ranges);
        // ranges must hold at least one range. An empty array makes the index -1, and the access
        // below throws after setRangeArray has already run.
        this.rangeIndex = ranges.length - 1;
        this.anchor.setSingleCell(ranges[this.rangeIndex].getFirstRow(),
                               ranges[this.rangeIndex].getFirstColumn());
    }

    /**
     * Returns whether this formula contains the specified range.
     * True is returned also when the range partially intersects this formula.
     * @param range A range to check.
     * @return If this formula contains the specified range, returns true, false otherwise.
     */
    @Override
    public final boolean containsRange(CellRange range) {
        // A null range gives false. Any overlap counts, not only full containment.
        if (range == null) {
            return false;
        }
        
        for (Iterator iter = ranges.iterator(); iter.hasNext();) {
            CellRange selRange = (CellRange)iter.next();
            if (selRange.intersects(range)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Clamps a delta so that the columns of the current range stay inside the sheet.
     */
    public final int clampRowDelta(Sheet sheet, int delta) {
        if (delta < 0) {
            // The move is limited by the current range's first row. For example, first row 3 and
            // delta -5 give -3.
            int firstCol = getCurrentRange().getFirstRow();
            if (firstCol + delta >= 0) {
                return delta;
            }

            /* 
             * Stop at the first column.
             */
            return 0 - firstCol;
        } else if (delta > 0) {
            int lastCol = getCurrentRange().getLastRow();
            // getMaxRow is the last row index. For example, max row 99, last row 95 and delta 10
            // give 4.
            if (lastCol + delta <= sheet.getMaxRow()) {
                return delta;
            }

            /*
             * Stop at the last column of the sheet.
             */
            return sheet.getMaxRow() - lastCol;
        } 
        
        // A delta of 0 is returned as 0 without looking at the range.
        return 0;
    }

    /**
     * Clamps a delta so that the rows of the current range stay inside the sheet.
     */
    public final int clampColDelta(Sheet sheet, int delta) {
        if (delta < 0) {
            // The move is limited by the current range's first column. For example, first column 2
            // and delta -4 give -2.
            int firstRow = getCurrentRange().getFirstColumn();
            if (firstRow + delta >= 0) {
                return delta;
            }

            /*
             * Stop at the first row.
             */
            return 0 - firstRow;
        } else if (delta > 0) {
            int lastRow = getCurrentRange().getLastColumn();
            // getMaxCol is the last column index. For example, max column 50, last column 48 and
            // delta 5 give 2.
            if (lastRow + delta <= sheet.getMaxCol()) {
                return delta;
            }

            /*
             * Stop at the last row of the sheet.
             */
            return sheet.getMaxCol() - lastRow;
        }
        
        return 0;
    }
    
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();

		buf.append("[SELECTION INTERNAL STATE START]-------------------\n");
		buf.append("Sheet Index : " + getSheetIndex() + '\n');
		buf.append("Current Range Index : " + getRangeIndex() + '\n');
		buf.append("Active Row Index : " + this.getActiveRow() + '\n');
		buf.append("Active Col Index : " + this.getActiveCol() + '\n');
	
		Iterator itr = ranges.iterator();
		int i = 0;
		while(itr.hasNext()) {
		    CellRange range = (CellRange)itr.next();
		    buf.append(i + " : ");
		    buf.append(range.toString());
		    buf.append('\n');
			i++;
		}
		buf.append("[SELECTION INTERNAL STATE END]---------------------\n");
		
		return buf.toString();		
	}
    
    @Override
    public boolean equals(Object obj) {
        // Equal only when Region equality holds, the other object is a ParsedFormula, and the
        // anchor's first row and column and the range index match. Other anchor fields are not
        // compared.
        boolean isSame = super.equals(obj);

        if (obj instanceof ParsedFormula) {
            ParsedFormula selection = (ParsedFormula)obj;
            isSame = isSame
                     && (this.anchor.getFirstRow() == selection.getActiveRow())
                     && (this.anchor.getFirstColumn() == selection.getActiveCol())
                     && (this.rangeIndex == selection.getRangeIndex());
        } else {
            isSame = false;
        }
        
        return isSame;
    }
}
