package com.tf.drawing;

/**
 * The drawing settings of a document.
 */
public interface DocumentSetting {
}
