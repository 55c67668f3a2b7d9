package com.tf.cvcalc.base;

import java.util.EventObject;

/**
 * An event about a workbook (or one of its pages) sent to the windows showing it.
 */
public class BookEvent extends EventObject {

	public BookEvent(Object source) {
		super(source);
	}
}
