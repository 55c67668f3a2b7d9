package com.tf.cvcalc.base.format;

/**
 * Marks an object that collects the formats of a selection.
 */
public interface FormatListener {
}
