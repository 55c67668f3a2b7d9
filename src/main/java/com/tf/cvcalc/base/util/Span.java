package com.tf.cvcalc.base.util;

/**
 * An entry of an indexed run of rows or columns that carries attributes;
 * updating the attributes of an entry returns the entry, or null once it
 * holds only defaults and can be dropped.
 */
public interface Span {
}
