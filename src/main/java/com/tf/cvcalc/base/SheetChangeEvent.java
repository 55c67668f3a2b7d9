package com.tf.cvcalc.base;

import java.beans.PropertyChangeEvent;

import com.tf.cvcalc.doc.CVSheet;

/**
 * A property change of one sheet of a workbook; the sheet is the source.
 */
public class SheetChangeEvent extends PropertyChangeEvent {

	public SheetChangeEvent(CVSheet sheet, String propertyName, Object oldValue, Object newValue) {
		super(sheet, propertyName, oldValue, newValue);
	}
}
