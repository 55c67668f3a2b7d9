package com.tf.cvcalc.base.format;

/**
 * Marks an object that applies format settings to cells, rows or columns (CellFormatState).
 */
public interface CellFormatState {
}
