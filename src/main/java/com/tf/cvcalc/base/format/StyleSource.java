package com.tf.cvcalc.base.format;

/**
 * Marks a sheet as a source of cell formats for the format code (StyleSource).
 */
public interface StyleSource {
}
