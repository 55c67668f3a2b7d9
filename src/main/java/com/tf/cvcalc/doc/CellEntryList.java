package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of index spans, each given by an index and a begin and end value.
 */
public class CellEntryList implements Cloneable {

    private List items = new ArrayList();

    /**
     * Adds an item unless an item with the same index already matches the sheet;
     * a matching item replaces the non-matching items with its index.
     * @param rows whether the row or the column match is checked.
     */
    public void insertItem(Sheet sheet, IndexSpan item, boolean rows) {

        if(rows) {
            if(ParsedToken.isHeaderRowMatch(sheet, item)) {
                for(int i = 0; i < items.size(); i++) {
                    IndexSpan tmp = (IndexSpan)items.get(i);
                    if(item.getIndex() == tmp.getIndex()) {
                        if(ParsedToken.isHeaderRowMatch(sheet, tmp)) {
                            return;
                        }
                        items.remove(i--);
                    }
                }
            } else {
                for(int i = 0; i < items.size(); i++) {
                    IndexSpan tmp = (IndexSpan)items.get(i);
                    if(item.getIndex() == tmp.getIndex()) {
                        if(ParsedToken.isHeaderRowMatch(sheet, tmp)) {
                            return;
                        }
                    }
                }
            }
        }
        else {
            if(ParsedToken.isHeaderColMatch(sheet, item)) {
                for(int i = 0; i < items.size(); i++) {
                    IndexSpan tmp = (IndexSpan)items.get(i);
                    if(item.getIndex() == tmp.getIndex()) {
                        if(ParsedToken.isHeaderColMatch(sheet, tmp)) {
                            return;
                        }
                        items.remove(i--);
                    }
                }
            }
            else {
                for(int i = 0; i < items.size(); i++) {
                    IndexSpan tmp = (IndexSpan)items.get(i);
                    if(item.getIndex() == tmp.getIndex()) {
                        if(ParsedToken.isHeaderColMatch(sheet, tmp)) {
                            return;
                        }
                    }
                }
            }
        }
        items.add(item);
    }

    /**
     * Adds an item at the end of the list
     */
    public void addItem(IndexSpan item) {
        items.add(item);
    }

    /**
     * Returns the number of items
     */
    public final int size() {
        return items.size();
    }

    /**
     * Returns the first item that intersects the given index and span
     */
    public final IndexSpan findItemAt(int index, int begin, int end) {
        for(int i = 0; i < items.size(); i++)  {
            IndexSpan ref = (IndexSpan)items.get(i);
            if(ref.intersects(index, begin, end)) {
                return ref;
            }
        }
        return null;
    }

    /**
     * Returns the backing list
     */
    public List getItems() {
        return items;
    }

    /**
     * Inserts rows at the given position
     * @param startRow the first row index of the items to be inserted.
     * @param endRow the last row index of the items to be inserted.
     */
    public final void insertRows(int startRow, int endRow) {

        int diff = endRow - (startRow - 1);

        for(int i = 0; i < items.size(); i++) {

            IndexSpan tmp = (IndexSpan)items.get(i);
            if(tmp.getIndex() >= startRow) {
                tmp.setIndex(tmp.getIndex() + diff);
            }
        }
    }

    /**
     * Deletes rows in the range specified
     * @param startRow the first row index to be deleted.
     * @param endRow the last row index to be deleted.
     */
    public final void deleteRows(int startRow, int endRow) {

        int diff = endRow - (startRow - 1);

        for(int i = 0; i < items.size(); i++) {
            IndexSpan tmp = (IndexSpan)items.get(i);
            if(tmp.getIndex() >= startRow && tmp.getIndex() <= endRow) {

                items.remove(i--);
            }
            else if(tmp.getIndex() >= startRow) {

                tmp.setIndex(tmp.getIndex() - diff);
            }
        }
    }

    /**
     * Removes the first item of the row specified (does not adjust other rows)
     * @param row index of the row to be removed
     */
    public final void removeRow(int row) {
        List m = new ArrayList();
        IndexSpan c;
        for(int i = 0; i < items.size(); i++) {
            c = (IndexSpan)items.get(i);
            if(c.getIndex() == row && !m.contains(c.getIndex())) {
                m.add(Integer.valueOf(c.getIndex()));
                items.remove(c);
                i--;
            }
        }
    }

    /**
     * Removes the first item of each row in the specified range, doesn't adjust other rows
     * @param startRow first row index of the range to be removed
     * @param endRow last row index of the range to be removed
     */
    public final void removeRowRange(int startRow, int endRow) {
        List m = new ArrayList();
        IndexSpan c;
        for(int i = 0; i < items.size(); i++) {
            c = (IndexSpan)items.get(i);
            if(c.getIndex() >= startRow && c.getIndex() <= endRow && !m.contains(c.getIndex()))  {
                m.add(Integer.valueOf(c.getIndex()));
                items.remove(c);
                i--;
            }
        }
    }

    /**
     * Removes the first item of each row in the range s..e whose begin and end
     * equal the given values, doesn't adjust other rows
     */
    public final void removeMatching(int s, int e, int start, int length) {
        List m = new ArrayList();
        IndexSpan c;
        for(int i = 0; i < items.size(); i++) {
            c = (IndexSpan)items.get(i);
            if(c.getIndex() >= s && c.getIndex() <= e &&
                c.getBegin() == start &&
                c.getEnd()  == length &&
                !m.contains(c.getIndex()))
            {
                m.add(Integer.valueOf(c.getIndex()));
                items.remove(c);
                i--;
            }
        }
    }

    @Override
    public Object clone() {
        CellRefList rl = new CellRefList();
        List backing = items;
        Iterator it  = backing.iterator();
        while(it.hasNext()) {
            rl.add((IndexSpan)((IndexSpan)it.next()).clone());
        }
        return rl;
    }
}
