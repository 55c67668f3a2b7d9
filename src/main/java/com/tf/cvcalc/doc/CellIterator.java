/*
 * Walks one row's cells between a clamped low and high index and keeps only cells whose kind
 * matches a bit mask. hasNext advances the shared index to the next match, so call currentCell and
 * currentIndex only after it returns true.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.CellData;

public class CellIterator implements BitFlags
{
	CellIterator(CellRow row, byte flags, short low, short high) {
		reset(row, flags, low, high);
	}
	
	void reset(CellRow row, byte flags, short low, short high) {
		this.flags = flags;
		this.row = row;
		// Bounds are clamped to the row's own extent: with low 3 and a first index of 5, scanning
		// starts at 5.
		this.low = (short) Math.max(row.getFirstIndex(), low);
		this.high = (short) Math.min(row.getLastIndex(), high);
		// With flags -1 the index starts past high, so the first hasNext returns false.
		if (flags == -1) {
			idx = this.high+1;
		}
		else {
			idx = this.low-1;
		}
	}
	
	private byte flags;
	private CellRow row;
	private int idx;
	private short low;
	private short high;
	
	public boolean hasNext() {
		while ((++idx) <= high) {
			if ((flags & 0x4f) == 0x4f) return true;
			// flags of 0 accept every cell
			if ((flags & 0) == flags) return true;
			CellData cv = row.getValue(idx);
			if (cv.getShortValue() == -1) {
				if ((flags & 1) == 1) return true;
				continue;
			}
			// Only cells whose short value is not -1 reach this test, so 0x4e accepts all of them,
			// and 0x4c below accepts any non-blank cell.
			if ((flags & 0x4e) == 0x4e) return true;
			if (cv.isBlank()) {
				if ((flags & 2) == 2) return true;
				continue;
			}
			if ((flags & 0x4c) == 0x4c) return true;
			if ((flags & 4) == 4 && cv.isError()) return true;
			if ((flags & 0x10) == 0x10 && cv.isString()) return true;
			if ((flags & 0x20) == 0x20 && cv.isBoolean()) return true;
			if ((flags & 8) == 8 && cv.isNumeric()) return true;
			if ((flags & 0x40) == 0x40 && cv.isFormula()) return true;
		}
		return false;
	}
	
	public CellData currentCell() {
		return row.getValue(idx);
	}
	
	public short currentIndex() {
		return (short) idx;
	}
}
