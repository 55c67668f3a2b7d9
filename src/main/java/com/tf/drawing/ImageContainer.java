package com.tf.drawing;

/**
 * A drawing model that stores the images of a document.
 */
public interface ImageContainer extends DrawingModel {
}
