package com.tf.drawing;

import java.util.Hashtable;

/**
 * A document that holds shapes: its shape containers, its images and the default
 * shape properties.
 */
public interface DrawingDocument {

	/** Returns the properties new shapes start with, keyed by {@link PropertyKey}. */
	Hashtable getStyleTable();
}
