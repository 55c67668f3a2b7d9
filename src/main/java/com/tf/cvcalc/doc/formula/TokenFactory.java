package com.tf.cvcalc.doc.formula;

/**
 * An interface for creating tokens from their
 * formula text names.
 */
public interface TokenFactory {

    public FormulaToken2 create(String name, int context);
}
