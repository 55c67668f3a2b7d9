package com.tf.cvcalc.doc.util;

import java.util.Vector;

/**
 * An implementation of a <code>java.util.Vector</code> with the addition of a
 * quicksort method.
 */
public class SortableVector extends Vector {

	public SortableVector() {
		super();
	}

	public SortableVector(int initCap) {
		super(initCap);
	}

	/**
	 * This function performs an in-place quicksort.
	 */
	public void sort() {
		if (0 < (elementCount - 1)) {
			quickSort(0, elementCount - 1);
		}
	}

	/**
	 * Quicksorts the elements in-place by their toString() values between
	 * elements beginning and end inclusive.
	 */
	private void quickSort(int beginning, int end) {
		if (beginning < end) {
			// / Left scan index
			int l = beginning;
			// / Right scan index
			int r = end + 1; 

			Object pivot = elementData[beginning];

			while (true) {
				l++;
				for (; l < elementCount
						&& (elementData[l].toString())
								.compareTo(pivot.toString()) < 0; l++) {
				}

				r--;
				for (; r > 0
						&& (elementData[r].toString())
								.compareTo(pivot.toString()) > 0; r--) {
				}

				if (l >= r)
					break;
				swap(l, r);
			}
			// / Place pivot value in its place
			swap(beginning, r);
			// / Do the same for the subarrays
			quickSort(beginning, r - 1);
			quickSort(r + 1, end);
		}
	}

	/**
	 * Traditional swap
	 */
	private void swap(int index1, int index2) {
		Object temp = elementData[index1];
		elementData[index1] = elementData[index2];
		elementData[index2] = temp;
	}
}
