package com.tf.drawing;

/**
 * The drawing state kept by a shape container for its shapes.
 */
public class DrawingContext {
}
