package com.tf.cvcalc.base.format;

/**
 * Marks an object that applies format settings to cells, rows or columns (StyleFlagSettable).
 */
public interface StyleFlagSettable {
}
