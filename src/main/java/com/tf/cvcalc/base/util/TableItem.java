package com.tf.cvcalc.base.util;

/**
 * An item of an {@link ItemTable}; equal items (by equals()) share one index.
 */
public interface TableItem {
}
