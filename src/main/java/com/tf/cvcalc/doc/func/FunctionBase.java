/*
 * Empty abstract parent that declares only a no-argument constructor.
 */
package com.tf.cvcalc.doc.func;

public abstract class FunctionBase {
	public FunctionBase() {
	}
}
