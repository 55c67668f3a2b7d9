package com.tf.cvcalc.base.func;

/**
 * Marks the context in which worksheet functions are evaluated.
 */
public interface FunctionContext {
}
