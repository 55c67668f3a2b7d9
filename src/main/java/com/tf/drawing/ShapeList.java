package com.tf.drawing;

import java.util.Vector;

/**
 * An ordered list of shapes. When its owner listens to shape lists, the owner is told
 * of every shape added or removed.
 */
public class ShapeList {

	private Vector shapes = new Vector();

	private ShapeContainer owner;

	/** Sets the container that holds this list. */
	public void setOwner(ShapeContainer owner) {
		this.owner = owner;
	}

	/** Returns the number of shapes. */
	public int getShapeCount() {
		return shapes.size();
	}

	/** Returns the shape at the index. */
	public Shape getShape(int index) {
		return (Shape) shapes.elementAt(index);
	}

	/** Returns the index of the shape, or -1. */
	public int indexOf(Shape shape) {
		return shapes.indexOf(shape);
	}

	/** Appends a shape. */
	public void add(Shape shape) {
		shapes.addElement(shape);
		fireShapeListChanged(shape, ShapeListEvent.ADDED);
	}

	/** Removes a shape, if the list holds it. */
	public void remove(Shape shape) {
		if (shapes.removeElement(shape)) {
			fireShapeListChanged(shape, ShapeListEvent.REMOVED);
		}
	}

	/**
	 * Returns the group of this list that holds the shape, at any depth.
	 *
	 * @param shape a shape
	 * @return the innermost group holding the shape, or <code>null</code> when the shape
	 *         is not inside a group of this list
	 */
	public GroupShape getMaster(Shape shape) {
		int count = shapes.size();
		for (int i = 0; i < count; i++) {
			Object next = shapes.elementAt(i);
			if (next instanceof GroupShape) {
				ShapeList children = ((GroupShape) next).getChildList();
				GroupShape inner = children.getMaster(shape);
				if (inner != null) {
					return inner;
				}
				if (children.indexOf(shape) > -1) {
					return (GroupShape) next;
				}
			}
		}
		return null;
	}

	private void fireShapeListChanged(Shape shape, int type) {
		if (owner instanceof ShapeListListener) {
			((ShapeListListener) owner).shapeListChanged(new ShapeListEvent(this, shape, type));
		}
	}
}
