package com.tf.xcom.pattern;

/**
 * Marks an object that others observe (the subject of the observer pattern).
 */
public interface Subject {
}
