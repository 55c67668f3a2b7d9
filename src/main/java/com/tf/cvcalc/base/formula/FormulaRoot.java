package com.tf.cvcalc.base.formula;

/**
 * Marks the root token of a formula token tree.
 */
public interface FormulaRoot {
}
