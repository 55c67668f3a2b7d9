/*
 * Makes clone public on the interface, which Cloneable does not declare.
 */
package com.tf.cvcalc.doc;

public interface Duplicable extends Cloneable {

    Object clone();
}
