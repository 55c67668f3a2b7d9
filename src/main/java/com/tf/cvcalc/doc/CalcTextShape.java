package com.tf.cvcalc.doc;

import com.tf.drawing.PropertyKey;
import com.tf.drawing.TextShape;
import com.tf.drawing.ShapeBase;

/**
 * Shape class with a text component.
 * 
 */
public class CalcTextShape extends TextShape {
	
	//Text Component key
	public static final PropertyKey textComponentKey =
		new PropertyKey("Calc", "textComponent");
	
	@Override
	public ShapeBase copy() {

		ShapeBase sp = super.copy();
		sp.removeProperty(textComponentKey);
		return sp;
	}
	
}
