/*
 * Adds to BaseFunction a mode byte that defaults to zero; its setter and getter both synchronize
 * on the instance.
 */
package com.tf.cvcalc.doc.func;

public abstract class LockedFunction extends BaseFunction {
	private static final byte SERIAL = 0;
	private byte mode = 0;

	protected final synchronized void setMode(byte m) {
		this.mode = m;
	}

	public final synchronized byte getMode() {
		return this.mode;
	}
}
