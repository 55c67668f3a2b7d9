package com.tf.drawing;

/**
 * A shape made of child shapes.
 */
public class GroupShape extends Shape implements ShapeContainer {

	private ShapeList children = new ShapeList();

	/** Creates an empty group. */
	public GroupShape() {
		children.setOwner(this);
	}

	/** Returns the list of the child shapes. */
	public ShapeList getChildList() {
		return children;
	}

	/** Returns the child shape at the index. */
	public Shape getChild(int index) {
		return children.getShape(index);
	}

	/**
	 * Depth-first: a shape nested inside a child group is returned before that child's own id is
	 * checked, and the first match in list order wins.
	 */
	@Override
	public Shape findShapeByKey(long key) {
		int count = children.getShapeCount();
		for (int i = 0; i < count; i++) {
			Shape child = children.getShape(i);
			if (child instanceof ShapeContainer) {
				Shape found = ((ShapeContainer) child).findShapeByKey(key);
				if (found != null) {
					return found;
				}
			}
			if (child.getShapeId() == key) {
				return child;
			}
		}
		return null;
	}
}
