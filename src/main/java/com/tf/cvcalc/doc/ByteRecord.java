/*
 * A RangeFormula built from exact cell bounds and byte code, both passed straight to the
 * superclass.
 */
package com.tf.cvcalc.doc;

public class ByteRecord extends RangeFormula{

	public ByteRecord(CellRange exactBounds, byte[] byteCode) {
		super(exactBounds, byteCode);
    }

}
