package com.tf.cvcalc.doc;

/**
 * Factory to create points, spans, ranges and shapes.
 */
public interface ObjectFactory {

    /**
     * Creates new point
     *
     * @param row row value
     * @param col column value
     * @return new object
     */
    CellAccessor createPoint(int row, int col);

    /**
     * Creates new range
     *
     * @param index first value
     * @param left second value
     * @param top third value
     * @param right fourth value
     * @return new object
     */
    CellRange2 createRange(int index, int left, int top, int right);

    /**
     * Creates new span
     *
     * @param index first value
     * @param start start value
     * @param end end value
     * @return new object
     */
    ColumnSpan createSpan(int index, int start, int end);

    /**
     * Creates new shape
     *
     * @param index first value
     * @param row second value
     * @param col third value
     * @param down fourth value
     * @param right fifth value
     * @return new object
     */
    ColumnSpan createShape(int index, int row, int col, int down, int right);
}
