package com.tf.xcom.pattern;

/**
 * Marks an object that is used as a prototype: new ones are made by copying it.
 */
public interface Prototype {
}
