package com.tf.cvcalc.doc;

import java.util.ArrayList;

/**
 * A list of attribute tokens with lookup and selection by cell range.
 */
public class ObjectList2 implements Cloneable {

    private ArrayList items;

    /** Default ctor */
    public ObjectList2() {
        items = new ArrayList();
    }

    /** Temporary ctor for internal use only */
    private ObjectList2(ArrayList items) {
        this.items = items;
    }


    /** Add item to list */
    public void addItem(RangeFormula attr) {
        items.add(attr);
    }

    /** Appends all items to the list. */
    public final void appendAll(ObjectList2 list) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.count(); ++i) {
            items.add(list.get(i));
        }
    }


    /**
     * Count of items stored in the list
     * @return items count
     */
    public final int count() {
        return items.size();
    }

    /** Remove item at index
     * @param index index to remove */
    public void removeAt(int index) {
        items.remove(index);
    }

    /**
     * Removes the last item of this list whose range covers <br>
     * the cell given by the supplied row and column indices.
     * @param row the row index
     * @param column the column index
     */
    public void removeCovering(int row, int column) {
        int pos = findIndex(row, column);
        if (pos != -1)
            removeAt(pos);
    }

    /** overrides clone
     * @return new instance of this copied from original. */
    public Object clone() {
        return new ObjectList2((ArrayList)items.clone());
    }
    

    /**
     * Clones ObjectList
     * @return a deep-copy of the ObjectList
     */
    public ObjectList2 deepCopy() {
        ArrayList list = new ArrayList();
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
            	RangeFormula token = (RangeFormula)items.get(i);
                list.add(token.clone());
            }
        }
        return new ObjectList2(list);
    }
    
    /**
     * Returns item of the list at index
     * @param index the index
     * @return attribute item at index
     */
    public final RangeFormula get(int index) {
        return (RangeFormula) items.get(index);
    }

    /**
     * Returns the last item of the list whose range covers the given cell.
     * @param rowIndex row index
     * @param columnIndex column index
     * @return attribute item if exists, otherwise null
     */
    public final RangeFormula find(int rowIndex, int columnIndex) {
        int index = findIndex(rowIndex, columnIndex);
        if (index == -1)
            return null;
        return (RangeFormula) items.get(index);
    }

    /**
     * Searches backward for the item whose range covers the given cell.
     * @return index of the item, -1 for not found
     */
    public final int findIndex(int rowIndex, int columnIndex) {
        for (int i = items.size() - 1; i > -1; --i) {
        	RangeFormula attr = (RangeFormula) items.get(i);
            CellRange range = attr.getRange();
            if (range.coversCell(rowIndex, columnIndex)) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Selects all items whose range intersects the given range,<br>
     * except those intersecting the except range.
     *
     * @param range range to intersect
     * @param exceptRange range to exclude, may be null
     * @return selected items, or null if range is null
     */
    public final ObjectList2 selectOverlappingExcept(CellRange range, CellRange exceptRange) {
        ArrayList items = new ArrayList();
        if (range == null)
            return null;
        for (int i = 0; i < this.items.size(); ++i) {
        	RangeFormula attr = (RangeFormula) this.items.get(i);
            CellRange selectedRange = attr.getRange();
            if (selectedRange.intersects((CellRegion) range)) {
                boolean isMark = true;
                if (exceptRange != null) {
                    if (exceptRange.intersects((CellRegion) selectedRange))
                        isMark = false;
                }
                if (isMark) {
                    items.add(attr);
                }
            }
        }
        return new ObjectList2(items);
    }


    /**
     * Selects all items whose range intersects the given range.
     *
     * @param range range to intersect
     * @return selected items, or null if range is null
     */
    public final ObjectList2 selectOverlapping(CellRange range) {
        ArrayList items = new ArrayList();
        if (range == null)
            return null;
        for (int i = 0; i < this.items.size(); ++i) {
            RangeFormula attr = (RangeFormula) this.items.get(i);
            CellRange selectedRange = attr.getRange();
            if (selectedRange.intersects((CellRegion) range))
                items.add(attr);
        }
        return new ObjectList2(items);
    }

    /**
     * Collects the items whose range intersects any of the given ranges.<br>
     * Each item is collected at most once.
     * @param ranges ranges of the cells will be matched
     * @return sub list of the items which are in the ranges, or null if ranges is null
     */
    public final ObjectList2 extractByRanges(ParsedFormula ranges) {
        ArrayList srcItems = (ArrayList) this.items.clone();
        ArrayList items = new ArrayList();
        if (ranges == null)
            return null;
        int length = ranges.getSize();
        for (int seqNo = 0; seqNo < length; ++seqNo) {
            CellRange range = ranges.getRange(seqNo);
            for (int i = srcItems.size() - 1; i >= 0; --i) {
                RangeFormula attr = (RangeFormula) srcItems.get(i);
                CellRange selectedRange = attr.getRange();
                if (selectedRange.intersects((CellRegion) range)) {
                    items.add(attr);
                    srcItems.remove(i);
                }
            }
        }
        return new ObjectList2(items);
    }

    /**
     * Selects all items whose range lies within the given range.
     *
     * @param range enclosing range
     * @return selected items, or null if range is null
     */
    public final ObjectList2 selectWithin(CellRange range) {
        return selectWithinExcept(range, null);
    }


    /**
     * Selects all items whose range lies within the given range,<br>
     * except those lying within the except range.
     */
    public final ObjectList2 selectWithinExcept(CellRange range, CellRange exceptRanges) {
        ArrayList items = new ArrayList();
        if (range == null)
            return null;
        for (int i = 0; i < this.items.size(); ++i) {
        	RangeFormula token = (RangeFormula) this.items.get(i);
            CellRange selectedRange = token.getRange();
            if (range.coversBox(selectedRange)) {
            	boolean isMark = true;
                if (exceptRanges != null) {
                    if (exceptRanges.coversBox(selectedRange))
                        isMark = false;
                }
                if (isMark)
                    items.add(token);
            }
        }
        return new ObjectList2(items);
    }
    

    /**
     * Collects the items whose range lies within any of the given ranges.<br>
     * Each item is collected at most once.
     *
     * @param ranges ranges which will be matched
     * @return sub list of the items, or null if ranges is null
     */
    public final ObjectList2 extractByCollection(Region ranges) {
        ArrayList srcItems = (ArrayList) this.items.clone();
        ArrayList items = new ArrayList();
        if (ranges == null)
            return null;
        int length = ranges.getSize();
        for (int seqNo = 0; seqNo < length; ++seqNo) {
            CellRange range = ranges.getRange(seqNo);
            for (int i = srcItems.size() - 1; i >= 0; --i) {
            	RangeFormula token = (RangeFormula) srcItems.get(i);
                CellRange selectedRange = token.getRange();
                if (range.coversBox(selectedRange)) {
                    items.add(token);
                    srcItems.remove(i);
                }
            }
        }
        return new ObjectList2(items);
    }

    /**
     * Remove elements in this list in the list argument
     *
     * @param list
     */
    public final void removeMatching(ObjectList2 list) {
        if (list == null)
            return;
        try {
            list = (ObjectList2) list.clone();
        }catch (Exception e) {}
        for (int i = count() - 1; i >= 0; --i) {
        	RangeFormula item = get(i);
            for (int j = 0, length = list.count(); j < length; ++j) {
            	RangeFormula identity = list.get(j);
                if (item.getRange().equals(identity.getRange())) {
                    removeAt(i);
                    list.removeAt(j);
                    break;
                }
            }
        }
    }

    /**
     * Returns the last item whose range has its top left cell at the position of the value.
     * @param token value to match
     * @return null if the item is not found, otherwise the item is returned.
     */
    public final RangeFormula findMatch(FormulaValue token) {
        if (token.getRawBytes()[2] == 1) {
            for (int i = items.size() - 1; i > -1; --i) {
                if (get(i).getRange().isTopLeftAt(token.getExtIndex(), token.getExtId())) {
                    return get(i);
                }
            }
        }
        return null;
    }
    

	/**
	 * Checks whether the the RangeFormula is added in items or not.
	 * @param token, attribute token
	 * @return true if items contains that attribute token, false otherwise
	 */
	public final boolean contains(RangeFormula token) {
		if(items.size() > 0) {
			for(int i=0; i < items.size(); i++) {
				RangeFormula tempToken = (RangeFormula)items.get(i);
				if(tempToken.equals(token)) {
					return true;
				}
			}
		}
		return false;
	}
    
}
