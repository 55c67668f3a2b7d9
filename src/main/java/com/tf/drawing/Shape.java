package com.tf.drawing;

import com.tf.cvcalc.doc.CVSheet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A drawing shape: its id, its kind, its owner (a sheet or a group), its anchor and its
 * properties. Listeners registered for a change key are told when that change happens.
 */
public class Shape extends ShapeBase {

	/** Change key of the shape's selection. */
	public static final EventKey SELECTION = new EventKey("selection");

	/** Change key of the shape's bounds (its anchor). */
	public static final EventKey BOUNDS = new EventKey("bounds");

	private long shapeId;

	private int shapeType;

	private ShapeContainer owner;

	private Anchor anchor;

	/** Listener vectors keyed by {@link EventKey}. */
	private Hashtable listeners = new Hashtable();

	/** Returns the id of the shape. */
	public long getShapeId() {
		return shapeId;
	}

	/** Sets the id of the shape. */
	public void setShapeId(long shapeId) {
		this.shapeId = shapeId;
	}

	/** Returns the kind of the shape. */
	public int getShapeType() {
		return shapeType;
	}

	/** Sets the kind of the shape. */
	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}

	/** Sets the container the shape belongs to. */
	public void setOwner(ShapeContainer owner) {
		this.owner = owner;
	}

	/**
	 * Returns the sheet the shape belongs to, through the groups that hold it.
	 *
	 * @return the sheet, or <code>null</code> when the shape has no sheet
	 */
	public CVSheet getSheet() {
		if (owner instanceof Shape) {
			return ((Shape) owner).getSheet();
		}
		if (owner instanceof CVSheet) {
			return (CVSheet) owner;
		}
		return null;
	}

	/** Returns the anchor that places the shape. */
	public Anchor getAnchor() {
		return anchor;
	}

	/**
	 * Sets the anchor that places the shape and tells the {@link #BOUNDS} listeners.
	 *
	 * @param anchor the new anchor
	 */
	public void setAnchor(Anchor anchor) {
		this.anchor = anchor;
		fireShapeChanged(BOUNDS, anchor);
	}

	/**
	 * Registers a listener for one kind of change.
	 *
	 * @param key the kind of change
	 * @param listener the listener
	 */
	public void addListener(EventKey key, ShapeChangeListener listener) {
		Vector list = (Vector) listeners.get(key);
		if (list == null) {
			list = new Vector();
			listeners.put(key, list);
		}
		if (!list.contains(listener)) {
			list.addElement(listener);
		}
	}

	/**
	 * Unregisters a listener for one kind of change.
	 *
	 * @param key the kind of change
	 * @param listener the listener
	 */
	public void removeListener(EventKey key, ShapeChangeListener listener) {
		Vector list = (Vector) listeners.get(key);
		if (list != null) {
			list.removeElement(listener);
		}
	}

	/**
	 * Tells the listeners of the key about a change.
	 *
	 * @param key the kind of change
	 * @param newValue the new value
	 */
	protected void fireShapeChanged(EventKey key, Object newValue) {
		Vector list = (Vector) listeners.get(key);
		if (list == null || list.isEmpty()) {
			return;
		}
		ShapeChangeEvent event = new ShapeChangeEvent(this, key, newValue);
		Object[] targets = list.toArray();
		for (int i = 0; i < targets.length; i++) {
			((ShapeChangeListener) targets[i]).shapeChanged(event);
		}
	}

	/**
	 * Returns a copy of the shape; the copy has no listeners.
	 *
	 * @return the copy
	 */
	@Override
	public ShapeBase copy() {
		Shape copy = (Shape) super.copy();
		copy.listeners = new Hashtable();
		return copy;
	}
}
