package com.tf.cvcalc.doc;

import com.tf.drawing.PropertyKey;
import com.tf.drawing.Shape;
import com.tf.drawing.ShapeBase;

import java.util.Hashtable;

/**
 * Shape class for enclosing a Duplicable object that otherwise can't be displayed.
 */
public class HostObjectShape extends Shape {
	
	private static final PropertyKey hostObjectKey =
		new PropertyKey("Calc", "HostObj");

	/** Returns the shape's host object. */
	public Duplicable getHostObject() {
		return (Duplicable)getProperty(hostObjectKey);	
	}

	/** Sets the shape's host object. */
	public void setHostObject(Duplicable newData) {
		setProperty(hostObjectKey, newData);	
	}

	public boolean isTextEditable() {
		return false;
	}

	public int getShapeType() {
		return 201;
	}
	
	/** Returns the property map for the HostObjectShape class. */
	public static Hashtable buildPropertyMap() {
		
		Hashtable map = new Hashtable();
		com.tf.drawing.ShadowFormat shadow = new com.tf.drawing.ShadowFormat();
		shadow.setColor(new com.tf.drawing.DrawingColor(134217806));
		shadow.setSecondaryColor(new com.tf.drawing.DrawingColor(134217805));
		com.tf.drawing.LineFormat lines = new com.tf.drawing.LineFormat();
		lines.setColor(new com.tf.drawing.DrawingColor(134217805));
		map.put(com.tf.drawing.ShapeBase.SHADOW_FORMAT, shadow);
		map.put(com.tf.drawing.ShapeBase.LINE_FORMAT, lines);
		return map;
	}


	/** Determines whether the new shape is rotatable. */
	public PropertyKey rotateOK =
		new PropertyKey("ShapeProperty", "RotateOK", Boolean.FALSE);
		
	/** Returns whether the shape is rotatable. */
	public boolean isRotateAllowed() {
	
		return getBooleanProperty(rotateOK);
	}

	@Override
	public ShapeBase copy() {

		Duplicable data = getHostObject();
		Duplicable newData = null;
		HostObjectShape newShape = (HostObjectShape)super.copy();
		newShape.setAnchor((ShapeAnchor)getAnchor().clone());
			
		if (data != null) {
			newData = (Duplicable)data.clone();
			if (newData instanceof ChartData) {
				((ChartData)newData).setSheet(newShape.getSheet());
			}
			newShape.setHostObject(newData);
		}
		return newShape;
	}

}
