package com.tf.drawing;

import java.util.Hashtable;

/**
 * A document that holds shapes: its shape containers, its images and the default
 * shape properties.
 */
public interface DrawingDocument {

	/**
	 * Finds a shape of the document by its id.
	 *
	 * @param id the shape id
	 * @return the shape, or <code>null</code>
	 */
	Shape findDrawingObject(int id);

	/** Returns the image store of the document. */
	DrawingModel getDrawingLayer();

	/** Returns the shape container at the index. */
	ShapeContainer getSheetContainer(int index);

	/** Returns the drawing settings of the document. */
	DocumentSetting getDocumentSetting();

	/** Returns the properties new shapes start with, keyed by {@link PropertyKey}. */
	Hashtable getStyleTable();
}
