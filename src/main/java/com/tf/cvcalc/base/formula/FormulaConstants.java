package com.tf.cvcalc.base.formula;

/**
 * Marks the classes that work on the formula token tree.
 */
public interface FormulaConstants {
}
