package com.tf.cvcalc.base;

import java.util.EventObject;

/**
 * An event about a change of cell formats sent to the windows showing a workbook.
 */
public class FormatEvent extends EventObject {

	public FormatEvent(Object source) {
		super(source);
	}
}
