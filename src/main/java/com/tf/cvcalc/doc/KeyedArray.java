package com.tf.cvcalc.doc;

import java.util.Arrays;

import com.tf.common.debug.DebugFlags;

/**
 * Growable array of spans.
 */
public class KeyedArray {
    /** @shortdesc number of stored elements */
    private int count;
    /** @shortdesc internal array for storing data */
    private Span[] items;

    /**
     * Default ctor
     */
    public KeyedArray() {
        items = new Span[3];
        count = 0;
    }

    /**
     * Temporarily ctor for inlined objects
     *
     * @param items
     * @param count
     */
    public KeyedArray(Span[] items, int count) {
        // The given array is kept as is, and count must not exceed its length.
        this.items = items;
        this.count = count;
    }


    /**
     * Searches backward, starting before index, for an element<br>
     * overlapping the specified span.
     *
     * @param index
     * @param area  span to search
     * @return found object or null for not found
     */
    public Span findPrecedingMatch(Span area, int index) {
        for (int seqNo = index - 1; seqNo > -1; --seqNo) {
        	Span infoSlot = items[seqNo];
            if (infoSlot.overlaps(area))
                return infoSlot;
        }
        return null;
    }

    public Span[] sliceByKey(int key) {
        // Sorting first reorders the whole array as a side effect. The slice then runs from the
        // first to the last element with the key, including any elements between them whatever
        // their type.
        sort();
		int startPos = -1;
		int endPos = 0;
        for(int i = 0; i < count; i++) {
        	if(startPos == -1 && items[i].getType() == key) {
        		startPos = i;
				endPos = i;
        	}else if(startPos > -1 && items[i].getType() == key) {
        		endPos = i;
        	}
        }
        if(startPos > -1) {
        	Span[] dest = new Span[endPos - startPos + 1];
        	System.arraycopy(items, startPos, dest, 0, endPos - startPos + 1);
        	return dest;
        }
        return null;
    }    

    public int[] findSpan(int key) {
        sort();
		int startPos = -1;
		int endPos = 0;
        for(int i = 0; i < count; i++) {
        	if(startPos == -1 && items[i].getType() == key) {
        		startPos = i;
				endPos = i;
        	}else if(startPos > -1 && items[i].getType() == key) {
				endPos = i;
        	}else if(startPos > -1 && items[i].getType() + 1 == key) {
				break;        		
        	}
        }
        // Both indices are inclusive, so a run at positions 2 to 4 gives {2, 4}.
        if(startPos > -1) {
        	int[] result = new int[2];
        	result[0] = startPos;
        	result[1] = endPos;
        	return result;
        }
        return null;
    }    

    /**
     * Removes first element that matches the given object from array
     *
     * @param old removing object
     */
    public void remove(Span old) {
        // Matching is by start and end only, so a span of another type can be removed.
        int pos = indexOf(old);
        if (pos != -1) {
            System.arraycopy(items, pos + 1, items, pos, count - pos - 1);
            items[--count] = null;
        }
    }


    /**
     * Retrieves max key in array
     *
     * @return key value
     */
    public int maxKey() {
        // Starting at 0 means an empty array, or one with only negative types, yields 0.
        int mk = 0;
        for (int seqNo = 0; seqNo < count; ++seqNo)
            mk = Math.max(items[seqNo].getType(), mk);
        return mk;
    }

    /**
     * Retrieves max end in array
     *
     * @return end value
     */
    public int maxLimit() {
        int mk = 0;
        for (int seqNo = 0; seqNo < count; ++seqNo)
            mk = Math.max(items[seqNo].getEnd(), mk);
        return mk;
    }

    /**
     * Removes element of this array
     *
     * @param index index to remove, [0..*)
     */
    public Span removeAt(int index) {
    	Span infoSlot = items[index];
        if (count - index - 1 > 0) // not the last one
            System.arraycopy(items, index + 1, items, index, count - index - 1);
        items[--count] = null;
        return infoSlot;
    }

    /**
     * Appends new object into this array
     *
     * @param old new element which will be added
     */
    public void add(Span old) {
    	// Spans whose type is above 7 are dropped without notice, so the count does not change for
    	// them.
    	if(old.getType() > 7) {
    		return;
    	}
        if (count > items.length - 1) {
            // Capacity grows as length * 3 / 2 + 1, so the default 3 slots become 5, then 8, then
            // 13.
            Span[] tmp = new Span[items.length * 3 / 2 + 1];
            System.arraycopy(items, 0, tmp, 0, items.length);
            items = tmp;
        }
        items[count++] = old;
    }


    /**
     * Finds the element with the same start and end as specified

     * @param old
     * @return index of, -1 for not found
     */
    public int indexOf(Span old) {
        for (int i = 0; i < count; ++i)
            if (items[i].getStart() == old.getStart() && items[i].getEnd() == old.getEnd())
                return i;
        return -1;
    }


    /**
     * convert to raw array
     *
     * @return array of span
     */
    public Span[] toArray() {
        Span arr[] = new Span[count];
        System.arraycopy(items, 0, arr, 0, count);
        return arr;
    }


    /**
     * Retrieves number of elements of this array
     *
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * Retrieves object at the index.
     *
     * @param index index of object to retrieve
     * @return null if the index is out of range, otherwise the object
     */
    public Span get(int index) {
        // A negative index is not caught here and fails on the array access.
        if (index >= count)
            return null;
        return items[index];
    }

    /**
     * Replaces object at the index with new object.
     *
     * @param index index of object to set
     * @param obj
     */
    public void set(int index, Span obj) {
        if (index < count) {
            items[index] = obj;
        }
    }

    /**
     * Returns a copy of the element with the largest span.
     *
     * @return copy of the largest element. Otherwise, null
     */
    public Span findLargest() {
        int m = 0;
        int n = -1;
        for (int i = 0; i < count; ++i) {
            int sp = items[i].getSpan();
            // Only a strictly larger span wins, so ties keep the earliest element. When every span
            // is 0 or less, the result is null.
            if (sp > m) {
                m = sp;
                n = i;
            }
        }
        if (n == -1)
            return null;
        return new Span(items[n].getStart(), items[n].getEnd(), items[n].getType());
    }


    /**
     * Sorts the stored elements
     */
    public void sort() {
        // Only the first count slots are sorted, because the slots past them hold null. Span
        // elements must be mutually comparable.
        Arrays.sort(items, 0, count);
    }


    public void dump() {
        if (DebugFlags.DEBUG) {
            System.out.println("[" + count + "]########");
            for (int i = 0; i < count; ++i)
                System.out.println(items[i]);
            System.out.println("###########");
        }
    }

    /**
     * The internal array is returned, including the empty slots past count.
     */
    public Span[] getItems() {
		return items;
	}
}
