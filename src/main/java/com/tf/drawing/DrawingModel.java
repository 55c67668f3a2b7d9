package com.tf.drawing;

/**
 * The document-wide drawing data shared by the shapes, such as their images.
 */
public interface DrawingModel {
}
