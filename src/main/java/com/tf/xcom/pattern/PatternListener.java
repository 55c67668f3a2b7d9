package com.tf.xcom.pattern;

/**
 * Marks an object that listens to a subject (the observer of the observer pattern).
 */
public interface PatternListener {
}
