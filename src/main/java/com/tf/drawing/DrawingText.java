package com.tf.drawing;

/**
 * The text a shape shows.
 */
public interface DrawingText {
}
