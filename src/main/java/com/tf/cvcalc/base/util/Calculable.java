package com.tf.cvcalc.base.util;

/**
 * Marks the parts of a workbook (books, sheets, cell arrays, functions)
 * that take part in calculation.
 */
public interface Calculable {
}
