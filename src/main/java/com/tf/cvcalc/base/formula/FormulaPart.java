package com.tf.cvcalc.base.formula;

/**
 * Marks the parts of the formula engine: parsers, writers, builders and evaluators.
 */
public interface FormulaPart {
}
