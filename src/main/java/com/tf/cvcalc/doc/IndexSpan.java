package com.tf.cvcalc.doc;

public class IndexSpan implements Cloneable {

    private int index;

    private int begin;

    private int end;

    public IndexSpan(int index, int begin, int end) {
        this.index = index;
        this.begin = begin;
        this.end = end;
    }

    /**
     * Returns the end index.
     * 
     * @return an <code>int</code>
     */
    public int getEnd() {
        return end;
    }

    /**
     * Sets the end index.
     * 
     * @param end an <code>int</code>
     */
    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Returns the index.
     * 
     * @return an <code>int</code>
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the index.
     * 
     * @param index an <code>int</code>
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the start index.
     * 
     * @return an <code>int</code>
     */
    public int getBegin() {
        return begin;
    }

    /**
     * Sets the start index.
     * 
     * @param begin an <code>int</code>
     */
    public void setBegin(int begin) {
        this.begin = begin;
    }

    /**
     * Returns <code>true</code> if the supplied span intersects this
     * one.
     * 
     * @param idx an <code>int</code>
     * @param begin an <code>int</code>
     * @param end an <code>int</code>
     * 
     * @return a <code>boolean</code>
     */
    public boolean intersects(int idx, int begin, int end) {
        return (index == idx) && (this.begin <= end) && (this.end >= begin);
    }

    /**
     * Clone the span, returning a new copy.
     * 
     * @return an <code>Object</code>
     */
    @Override
    public Object clone() {
        return new IndexSpan(index, begin, end);
    }
}
