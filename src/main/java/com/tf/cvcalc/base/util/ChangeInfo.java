package com.tf.cvcalc.base.util;

/**
 * An interval of row or column indexes, from start to end inclusive,
 * such as the rows or columns an insertion or deletion changes.
 * An empty interval has an end below its start, e.g. (0, -1).
 */
public class ChangeInfo {

	private int start;

	private int end;

	public ChangeInfo(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public ChangeInfo(ChangeInfo other) {
		this(other.start, other.end);
	}

	public final int getStart() {
		return start;
	}

	public final void setStart(int start) {
		this.start = start;
	}

	public final int getEnd() {
		return end;
	}

	public final void setEnd(int end) {
		this.end = end;
	}

	/** Returns the number of indexes in the interval. */
	public final int getLength() {
		return end - start + 1;
	}

	/** Takes the start and end of the given interval. */
	public final void set(ChangeInfo other) {
		this.start = other.start;
		this.end = other.end;
	}

	/** Moves the interval by the given distance. */
	public final void shift(int distance) {
		start += distance;
		end += distance;
	}

	/** Returns whether this interval holds all of first..last. */
	public final boolean covers(int first, int last) {
		return start <= first && last <= end;
	}

	/** Returns whether this interval holds all of the given one. */
	public final boolean covers(ChangeInfo other) {
		return covers(other.start, other.end);
	}

	/** Returns whether this interval holds at least one index of first..last. */
	public final boolean contains(int first, int last) {
		return first <= end && start <= last;
	}

	/**
	 * Returns the indexes both intervals hold; its length is not positive
	 * when they have none in common.
	 */
	public static ChangeInfo intersect(ChangeInfo a, ChangeInfo b) {
		return new ChangeInfo(Math.max(a.start, b.start), Math.min(a.end, b.end));
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + "]";
	}
}
