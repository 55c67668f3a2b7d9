/*
 * Lets callers query an extent's start, end and size, and whether it covers a range.
 */
package com.tf.cvcalc.doc;

public interface Measurable {

    int getStart();

    int getEnd();

    int getSize();

    boolean covers(int start, int end);
}
