package com.tf.cvcalc.doc.filter;

public class RawRecord {

	short type = (short) 0x1e;
	short flags = (short) 0x6001;
	byte[] payload;

	/** Constructor */
	public RawRecord(short type, short flags, byte[] payload) {
		this.type = type;
		this.flags = flags;
		this.payload = payload;
	}

	/**
	 * Returns the record type.
	 */
	public short getType() {
		return type;
	}
	
	/**
	 * Returns the record flags.
	 */
	public short getFlags() {
		return flags;
	}
	
	/**
	 * Returns the records payload.
	 */
	public byte[] getPayload() {
		return payload;
	}
}
