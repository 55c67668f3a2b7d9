package com.tf.cvcalc.base.format;

/**
 * Marks an object that reads formats over a range of cells.
 */
public interface ArrayFunctionToken {
}
