package com.tf.ole.property;

import java.util.Date;

/**
 * The document properties of a workbook: its author and creation time.
 */
public class ExtendedProperties {

	private String author;

	private Date created;

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
}
