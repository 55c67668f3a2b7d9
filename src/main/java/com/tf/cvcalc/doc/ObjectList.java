/*
 * Keeps an ordered list of objects for one CVSheet in an ArrayList, and most list operations
 * delegate straight to it, so indexes, equals-based lookups and iterators behave as ArrayList's
 * do. Alongside the items it holds a set of Refreshable listeners, kept without duplicates, and an
 * update counter read through getUpdateCount and hasUpdates.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ObjectList {
    public static final String COMP_OBJ_NAME = "JCompObj";
    
    /**
     * Backing store; get, set and listIterator with an index out of range throw
     * IndexOutOfBoundsException from ArrayList.
     */
    private ArrayList items = new ArrayList();
    private CVSheet sheet;
    /**
     * Pending-update counter; hasUpdates is true only while it is above zero.
     */
    private int updateCount = 0;
    
    private ArrayList listeners = new ArrayList();
    public ObjectList(CVSheet sheet) {
        this.sheet = sheet;
    }

    public int size() {
        return items.size();
    }
    
    void recount() {
        int count = 0;
        for (Iterator it = items.iterator(); it.hasNext();) {
            it.next();
        }
        updateCount = count;
    }
    
    public int getUpdateCount() {
        return updateCount;
    }
    
    public boolean hasUpdates() {
        return getUpdateCount() > 0;
    }
    
    public void resetUpdates() {
        int count = size();
        for (int i = 0; i < count; i++) {
        }
        updateCount = 0;
    }
    
    public void addListener(Refreshable obj) {
        // contains compares with equals, so adding an equal listener again is ignored and a single
        // removeListener call fully unregisters it.
        if (!listeners.contains(obj)) listeners.add(obj);
    }
    
    public void removeListener(Refreshable obj) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(obj);
    }
    
    public void fireChanged() {
        int count = size();
        for (int i = 0; i < count; i++) {
        }    
    }
    
    public boolean addAll(Collection c) {
        throw new IllegalStateException("Not Implemented yet!!");
    }
    
    
    public boolean addAll(int index, Collection c) {
        throw new IllegalStateException("Not Implemented yet!!");
    }
    
    
    public void clear() {
        items.clear();
    }
    
    
    public boolean contains(Object obj) {
        return items.contains(obj);
    }
    
    
    public boolean containsAll(Collection c) {
        return items.containsAll(c);
    }
    
    
    public Object get(int index) {
        return items.get(index);
    }
    
    
    /**
     * Returns -1 when no item equals obj; lastIndexOf does the same.
     */
    public int indexOf(Object obj) {
        return items.indexOf(obj);
    }
    
    
    public boolean isEmpty() {
        return items.isEmpty();
    }
    
    
    public Iterator iterator() {
        return items.iterator();
    }
    
    
    public int lastIndexOf(Object obj) {
        return items.lastIndexOf(obj);
    }
    
    
    public ListIterator listIterator() {
        return items.listIterator();
    }
    
    
    public ListIterator listIterator(int index) {
        return items.listIterator(index);
    }
    
    
    public Object removeAt(int index) {
        return null;
    }
    
    
    public boolean removeAll(Collection c) {
        // Matching uses equals, so every item equal to an element of c is removed; retainAll keeps
        // only such items.
        return items.removeAll(c);
    }
    
    
    public boolean retainAll(Collection c) {
        return items.retainAll(c);
    }
    
    
    public Object set(int index, Object element) {
        return items.set(index, element);
    }
    
    
    /**
     * Same value as size().
     */
    public int count() {
        return items.size();
    }
    
    
    public List subList(int fromIndex, int toIndex) {
        // The returned list is a view backed by items, so writes through it change this list, and
        // structural changes made here afterwards invalidate the view.
        return items.subList(fromIndex, toIndex);
    }
    
    
    public Object[] toArray() {
        return items.toArray();
    }
    
    
    public Object[] toArray(Object[] x) {
        // If x is large enough the items are copied into it; otherwise a new array of x's runtime
        // type is returned.
        return items.toArray(x);
    }

}
