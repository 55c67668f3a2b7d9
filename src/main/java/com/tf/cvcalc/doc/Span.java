/*
 * Models integer ranges with inclusive ends plus a byte type, and combines them by overlap,
 * adjacency, containment, intersection, union, clipping and extension. Intersect gives its result
 * a type one higher than the larger input type, so nested overlaps record their depth. compareTo
 * orders by type, then start, then end. equals checks only the two ends, so spans that differ only
 * in type are equal.
 */
package com.tf.cvcalc.doc;

/**
 * A span between a start and an end point, tagged with a type.
 */
public class Span implements Comparable{
    private byte type;
    private int start;
    private int end;
    
    /**
     * Create a new span from start to end (inclusive). Type is set to 1.
     */
    public Span(int start, int end) {
        this.start = start;
        this.end = end;
        this.type = 1;
    }
    
    public Span(int start, int end, byte type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
    
    public int getStart() {
        return start;
    }
    
    public void setStart(int start) {
        this.start = start;
    }
    
    public int getEnd() {
        return end;
    }
    
    public void setEnd(int end) {
        this.end = end;
    }
    
    public byte getType() {
        return type;
    }
    
    public void setType(byte type) {
        this.type = type;
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object needle) {
        final Span that = (Span) needle;
        
        if (that.getType() > this.getType()) {
            return -1;
        } else if (that.getType() == this.getType()) {
            if (that.getStart() > this.getStart()) {
                return -1;
            } else {
                if (that.getStart() < this.getStart()) {
                    return 1;
                } else {
                    if (that.getEnd() > this.getEnd()) {
                        return 1;
                    } else {
                        if (that.getEnd() < this.getEnd()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        } else {
            return 1;
        }
    }
    
    /**
     * Returns null when the spans do not overlap; otherwise the common part, with type raised past
     * both inputs, so types 1 and 3 give type 4.
     */
    public Span intersect(Span other) {
        Span result = null;
        
        if (overlaps(other)) {
            result = new Span(Math.max(other.getStart(), this.getStart()), Math.min(other.getEnd(), this.getEnd()));
            result.setType((byte) Math.max(this.getType() + 1, other.getType() + 1));
        }
        
        return result;
    }
    
    /**
     * Any shared point counts, ends included, so {1->1,4} and {1->4,7} overlap at 4.
     */
    public boolean overlaps(Span other) {
        return (this.getStart() <= other.getStart() && this.getEnd() >= other.getStart()) ||
               (this.getStart() <= other.getEnd() && this.getEnd() >= other.getEnd()) ||
               (other.getStart() <= this.getStart() && other.getEnd() >= this.getStart()) ||
               (other.getStart() <= this.getEnd() && other.getEnd() >= this.getEnd());
    }

	/**
	 * True only when the spans touch without sharing a point, as {1->1,3} and {1->4,6}.
	 */
	public boolean isAdjacent(Span other) {
		if((other.getStart() != this.getEnd()+1) && (other.getEnd() != this.getStart()-1)){
			return false;
		}
		return true;
	}

	public boolean contains(Span other){
		return (start <= other.getStart()) && (end >= other.getEnd());
	}
	
	/**
	 * Return true if this span starts and ends on the same spots as the other span.
	 */
	public boolean sameRange(Span other){
		return (start == other.getStart()) && (end == other.getEnd());
	}
	
	/**
	 * Return a union of two spans.
	 * @param other a Span to union
	 */	
	public Span union(Span other){
        Span result = null;
        
        if (overlaps(other)) {
            result = new Span(Math.min(this.getStart(), other.getStart()), Math.max(this.getEnd(), other.getEnd()));
        }
        return result;
	}
	
    public Span copy() {
        return new Span(start, end, type);
    }
    
    /**
     * Returns end minus start, one less than getCount: {1->2,5} gives 3, while getCount gives 4.
     */
    public int getSpan() {
        return this.end - this.start;
    }
    
    @Override
    public String toString() {
        return "{" + this.type + "->" + this.start + "," + this.end + "}";
    }

    /**
     * Keeps the later start and the earlier end, plus this span's type: {1->2,8} clipped by
     * {2->5,10} gives {1->5,8}.
     */
    public Span clip(Span other) {
        final int ns = this.start <= other.getStart() ? other.getStart() : this.start;
        final int ne = this.end >= other.getEnd() ? other.getEnd() : this.end;
        
        return new Span(ns, ne, this.type);
    }

    /**
     * Grows this span in place until it also covers the given one.
     */
    public void extend(Span removed) {
        this.start = Math.min(start, removed.getStart());
        this.end = Math.max(end, removed.getEnd());
    }

    public int getCount() {
        return end - start + 1;
    }
    
    @Override
    public boolean equals(Object target) {
        boolean result = false;
        
        if (target instanceof Span) {
            result = sameRange((Span) target); 
        }        
        return result;
    }
}
