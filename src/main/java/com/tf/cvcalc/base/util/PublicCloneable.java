package com.tf.cvcalc.base.util;

/**
 * A type whose clone() is public, so that copies can be made through the interface.
 */
public interface PublicCloneable extends Cloneable {

	public Object clone() throws CloneNotSupportedException;
}
