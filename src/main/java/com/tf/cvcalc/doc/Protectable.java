package com.tf.cvcalc.doc;

/**
 * Something that can be protected against editing.
 */
public interface Protectable {
}
