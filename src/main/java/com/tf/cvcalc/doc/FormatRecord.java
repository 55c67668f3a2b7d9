/*
 * Span record that keeps four named bits (64, 128, 256, 512) in the inherited flags field, each
 * read and written through its own accessor pair. setAttrC and getAttrH set or clear bit 128 as a
 * side effect, and clone copies through the copy constructor.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.Span;

/**
 * Span record with additional flag bits. The class can create a copy of
 * itself.
 */
public class FormatRecord extends SpanBase {
	private static final short FLAG_40 = 64;

	private static final short FLAG_80 = 128;

	private static final short FLAG_100 = 256;

	private static final short FLAG_200 = 512;

	public FormatRecord(short startRow, short endRow, short flags) {
		super(startRow, endRow);
		// The flags value goes to the base class through setAttrB.
		setAttrB(flags);
	}

	public FormatRecord(FormatRecord rec) {
		super(rec);
	}

	public final boolean isFlag100() {
		return (flags & FLAG_100) == FLAG_100;
	}

	public final void setFlag100(boolean state) {
		// The short cast keeps the result 16 bits wide; for example, flags 0x0300 with false gives
		// 0x0200.
		flags = state ? (short) (flags | FLAG_100) : (short) (flags & ~FLAG_100);
	}

	public final boolean isFlag200() {
		return (flags & FLAG_200) == FLAG_200;
	}

	public final void setFlag200(boolean state) {
		flags = state ? (short) (flags | FLAG_200) : (short) (flags & ~FLAG_200);
	}

	public final boolean isFlag40() {
		return (flags & FLAG_40) == FLAG_40;
	}

	public final void setFlag40(boolean state) {
		if (state) flags |= FLAG_40;
		else flags &= ~FLAG_40;
	}

	public final boolean isFlag80() {
		return (flags & FLAG_80) == FLAG_80;
	}

	public final void setFlag80(boolean state) {
		if (state) flags |= FLAG_80;
		else flags &= ~FLAG_80;
	}

	@Override
	public final Object clone() {
		return new FormatRecord(this);
	}

	@Override
	public final void setAttrC(short attr) {
		super.setAttrC(attr);
		// Nonzero attr sets bit 128 and zero clears it, so that bit follows the attribute.
		if (attr == 0) flags &= ~FLAG_80;
		else flags |= FLAG_80;
	}

	@Override
	public Span getAttrH(short lookup) {
		Span span = super.getAttrH(lookup);
		// Bit 128 is set after the base lookup only for a nonzero lookup; zero leaves flags
		// unchanged.
		if (lookup != 0) {
			setFlag80(true);
		}
		return span;
	}
}
