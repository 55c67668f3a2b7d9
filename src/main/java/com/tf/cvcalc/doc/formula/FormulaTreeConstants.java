package com.tf.cvcalc.doc.formula;

/**
 * The names of the formula syntax tree nodes, indexed by the node id
 * that {@link FormulaParser} gives each node (the JJTree node constants).
 */
public interface FormulaTreeConstants {

    public static final String[] NAMES = {
        "Formula",
        "Expression",
        "BinaryOperator",
        "UnaryOperator",
        "Parentheses",
        "Function",
        "MissingArgument",
        "String",
        "SheetReference",
        "Reference",
        "Number",
        "Error",
        "Boolean",
        "Array",
    };
}
