package com.tf.cvcalc.base.text;

/**
 * A formatting run of a rich text string: the characters from a start offset
 * (up to an end offset, or up to the next run) are shown with one font of the
 * workbook's font pool.
 */
public class TextRun implements Cloneable {
	private int start;
	private int end;
	private short styleIndex;

	/**
	 * Creates a run that starts at the given character offset and lasts up to the next run.
	 */
	public TextRun(int offset, short styleIndex) {
		this(offset, offset, styleIndex);
	}

	/**
	 * Creates a run over the characters from start to end.
	 */
	public TextRun(int start, int end, short styleIndex) {
		this.start = start;
		this.end = end;
		this.styleIndex = styleIndex;
	}

	/** Returns the offset of the first character of the run. */
	public final int getStart() {
		return start;
	}

	/** Returns the offset where the run ends. */
	public final int getEnd() {
		return end;
	}

	/** Returns the number of characters the run covers. */
	public final int getSize() {
		return end - start;
	}

	/** Returns the index of the run's font in the font pool. */
	public final short getStyleIndex() {
		return styleIndex;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TextRun))
			return false;
		TextRun other = (TextRun) obj;
		return start == other.start && end == other.end && styleIndex == other.styleIndex;
	}

	@Override
	public int hashCode() {
		return (start * 31 + end) * 31 + styleIndex;
	}
}
