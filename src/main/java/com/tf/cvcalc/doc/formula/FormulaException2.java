package com.tf.cvcalc.doc.formula;

/**
 * An unchecked exception of the formula package.
 */
public class FormulaException2 extends RuntimeException{}
