/*
 * Keeps a list of references that each name a book index and a span of tabs, and rewrites those
 * spans when tabs are deleted, inserted or moved. A reference belongs to this workbook when its
 * book index equals the loader's count, and only such references are adjusted. moveRange reports
 * which entries changed so callers can act on them. The constructor builds an ExternalReference
 * and a FormulaResolver from the loader's workbook, which are exposed to the package.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.IndexedList;
import com.tf.cvcalc.base.util.ListElement;
import com.tf.cvcalc.doc.formula.ExternalReference;
import com.tf.cvcalc.doc.formula.FormulaResolver;
import java.util.ArrayList;
import java.util.List;

public class RangeList2 extends IndexedList {

    private SheetLoader document;

    private ExternalReference adjuster;
    
    private FormulaResolver resolver;

    public RangeList2(SheetLoader wb) {
        document = wb;
        adjuster = new ExternalReference(wb.getWorkbook());
        resolver = new FormulaResolver(wb.getWorkbook());
    }

    public final int size() {
        return getCount();
    }

    /**
     * Casts each stored element, so every entry added must be an ExternBookRef.
     */
    public final ExternBookRef[] toRanges() {
        int num = size();

        ListElement[] items = toArray();
        ExternBookRef[] ranges = new ExternBookRef[num];

        for (int i = 0; i < num; i++) {
            ranges[i] = (ExternBookRef)items[i];
        }

        return ranges;
    }

    public int addCell(int tabid) {
        return addRange(tabid, tabid);
    }

    /**
     * Tags the range with document.getCount() as its book index, which marks it as local to this
     * workbook for the later tab adjustments.
     */
    public int addRange(int from, int to) {
        // put a range to the list
        return add(new ExternBookRef(document.getCount(), from, to));
    }

    public int addRange(int book, int from, int to) {

        return add(new ExternBookRef(book, from, to));
    }
    
    /**
     * Shifts local references after the tab at index is removed. For example, deleting tab 3 turns
     * range 2..5 into 2..4, and deleting tab 1 turns it into 1..4.
     */
    public void deleteIndex(int index) {

		for (int i = 0; i < size(); i++) {

			ExternBookRef range = (ExternBookRef) get(i);
			if (range.getBookIndex() != document.getCount()) {
				continue;
			}
			int first = range.getFirstTab();
			int last = range.getLastTab();

			if (last == index) {
				// A range made only of the deleted tab becomes -1..-1.
				if (first == last) {
					first = -1;
					last = -1;
				} else {
					last--;
				}
			} else if (last > index) {
				if (first <= index) {
					last--;
				} else if (first > index) {
					first--;
					last--;
				}
			}
			range.setFirstTab(first);
			range.setLastTab(last);
		}
    }
    
    /**
     * Every bound at or after index moves up by one, so inserting at 4 turns 2..5 into 2..6, and
     * inserting at 2 turns it into 3..6.
     */
    public void insertIndex(int index) {

		for (int i = 0; i < size(); i++) {

			ExternBookRef range = (ExternBookRef) get(i);
            if (range.getBookIndex() == document.getCount()) {

                int first = range.getFirstTab();
                int last = range.getLastTab();

                if (first >= index) {
    				first++;
    			}

    			if (last >= index) {
    				last++;
    			}

    			range.setFirstTab(first);
    			range.setLastTab(last);
            }
		}
    }
    
    
	/**
	 * Maps a tab's old position to its new one when a tab moves from first to a later last. Moving
	 * 1 to 4 sends tab 1 to 4 and tab 3 to 2, and leaves tab 5 unchanged.
	 */
	private int adjustMovedDown(int first, int last, int newIndex) {
		
		if(first <= newIndex && newIndex <= last){
			if(newIndex == first) {
				newIndex = last;
			} else {
				newIndex--;
			}
		}

		return newIndex;
	}

	/**
	 * The mirror case, where first is greater than last. Moving 4 to 1 sends tab 4 to 1 and tab 2
	 * to 3.
	 */
	private int adjustMovedUp(int first, int last, int newIndex) {
		
		if(last <= newIndex && newIndex <= first){
			if(newIndex == first) {
				newIndex = last;
			} else {
				newIndex++;
			}
		}

		return newIndex;
	}
	
	/**
	 * Returns the list positions of the references whose bounds changed, as Integer values.
	 */
	public List moveRange(int fromIndex, int toIndex) {

		List modifiedRefs = new ArrayList();

		for (int i = 0; i < size(); i++) {

			ExternBookRef range = (ExternBookRef) get(i);
			if (range.getBookIndex() != document.getCount()) {
				continue;
			}
			int first = range.getFirstTab();
			int last = range.getLastTab();

			if (first == last) { // single cell!

				if (fromIndex < toIndex) {

					first = adjustMovedDown(fromIndex, toIndex, first);
					last = first;
				} else {

					first = adjustMovedUp(fromIndex, toIndex, first);
					last = first;
				}
			} else {
				
				if(fromIndex<toIndex) {
					
					if(fromIndex == first && toIndex>=last) {
						// the moved tab starts the range and the whole range moves with it
					} else {
						first = adjustMovedDown(fromIndex, toIndex, first);
					}
					last = adjustMovedDown(fromIndex, toIndex, last);
					
				} else {
					
					if(fromIndex == last && toIndex<=first) {
						// the moved tab ends the range and the whole range moves with it
					} else {
						
						last = adjustMovedUp(fromIndex, toIndex, last);
					}
					first = adjustMovedUp(fromIndex, toIndex, first);
				}
			}

			// The check runs before the setters, while the range still holds its old bounds.
			if ( first != range.getFirstTab() || last!=range.getLastTab()) {
                modifiedRefs.add(Integer.valueOf(i));
			}

			range.setFirstTab(first);
			range.setLastTab(last);
		}

		return modifiedRefs;
	}

    /**
     * @param refidx the index of the reference
     * @return true if the reference is pointing the other sheet
     */
    public boolean isOtherSheet(int refidx) {
        // Compares book indexes only, so any reference outside this workbook returns true.
        ExternBookRef ref = (ExternBookRef)get(refidx);

        return document.getCount() != ref.getBookIndex();
    }

    /**
     * @return the adjuster
     */
    ExternalReference getAdjuster() {
        return adjuster;
    }

    /**
     * @return the resolver
     */
    FormulaResolver getResolver() {
        return resolver;
    }
}
