package com.tf.drawing;

/**
 * Constants of the drawing layer.
 */
public interface DrawingConstants {
}
