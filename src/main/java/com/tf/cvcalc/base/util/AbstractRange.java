package com.tf.cvcalc.base.util;

/**
 * Base class of rectangular cell ranges.
 */
public abstract class AbstractRange {
}
