/*
 * Supplies protected builders that wrap their int arguments in concrete point, span, range and
 * shape objects. Each builder has an "Alt" twin with the same parameters and return type that
 * constructs a different concrete class.
 */
package com.tf.cvcalc.doc;

/**
 * Base factory creating points, spans, ranges and shapes.
 * 
 */
public abstract class AbstractObjectFactory implements ObjectFactory
{

	protected CellAccessor buildPoint(int row, int col)
	{
		return new CellAddress(row, col);
	}

	protected ColumnSpan buildSpan(int p, int start, int end)
	{
		return new SheetIndexWideRef(p, start, end);
	}

	protected CellRange2 buildRange(int p, int left, int top, int right)
	{
		return new CompactRange(p, left, top, right);
	}

	/**
	 * Shapes share the ColumnSpan return type with spans but take two more ints, kind and limit,
	 * which go straight to the constructor.
	 */
	protected ColumnSpan buildShape(int kind, int p, int index, int key, int limit)
	{
		return new ColumnRange(kind, p, index, key, limit);
	}

	protected CellAccessor buildAltPoint(int row, int col)
	{
		return new SingleCellRange(row, col);
	}

	protected ColumnSpan buildAltSpan(int p, int start, int end)
	{
		return new SheetIndexRef(p, start, end);
	}

	protected CellRange2 buildAltRange(int p, int left, int top, int right)
	{
		return new CellRange3(p, left, top, right);
	}

	protected ColumnSpan buildAltShape(int kind, int p, int index, int key, int limit)
	{
		return new IndexedRange(kind, p, index, key, limit);
	}
}
