package com.tf.cvcalc.base.formula;

/**
 * Marks the references that a formula can evaluate to.
 */
public interface Evaluable {
}
