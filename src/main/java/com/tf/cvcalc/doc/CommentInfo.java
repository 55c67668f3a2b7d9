package com.tf.cvcalc.doc;

import com.tf.drawing.ShapeList;

/**
 * Represents a cell note.
 */

public class CommentInfo {

    public static final int DEFAULT_WIDTH = 130;

    public static final int DEFAULT_HEIGHT = 80;

    private int row;

    private short column;

    private boolean visible = false;

    private String text;

    private long id = -1;

    public static final com.tf.drawing.PropertyKey COMMENT_KEY = new com.tf.drawing.PropertyKey(
        "Calc", "comment");

    public static final com.tf.drawing.PropertyKey TEMP_VISIBLE_KEY = new com.tf.drawing.PropertyKey(
        "Calc", "tempVisible");

    public static final Object LOCK = new Object();

    /**
     * Creates a new comment info instance.
     * 
     * @param id shape id
     * @param row row index
     * @param col column index
     * @param text text
     */
    
    public CommentInfo(long id, int row, int col, String text) {
        setRow(row);
        setColumn(col);
        this.text = text;
        this.id = id;
    }

    /**
     * Copy constructor.
     *
     * @param other a note
     */
    private CommentInfo(CommentInfo other) {
        this(other.id, other.row, other.column, other.text);
    }

    /**
     * Returns the row index.
     *
     * @return an <code>int</code>
     */
    public int getRow() {
        return row;
    }

    /**
     * Sets the row index.
     *
     * @param row an <code>int</code>
     */
    public void setRow(int row) {
        this.row = row;
    }

    /**
     * Returns the column index.
     *
     * @return an <code>int</code>
     */
    public int getColumn() {
        return column;
    }

    /**
     * Sets the column index.
     *
     * @param col an <code>int</code>
     */
    public void setColumn(int col) {
        column = (short) col;
    }

    /**
     * Returns the text of the comment.
     *
     * @return a <code>String</code>
     */
    public String getText() {
        return text;
    }

    /**
     * Returns a string representation.
     *
     * @return a <code>String</code>
     */
    @Override
    public String toString() {
        return "(CVCommentInfo) " + getRow() + "R" + getColumn() + "C "
            + text;
    }

    /**
     * bufferShapes 에서 자신이 참조하는 id 를 받아서 검색.
     * 
     * @param bufferShapes the shape list to search
     * @return the matching shape, or <code>null</code>
     */
    public com.tf.drawing.Shape findShape(ShapeList bufferShapes) {
        int count = bufferShapes.getShapeCount();
        for (int i = 0; i < count; i++) {
            com.tf.drawing.Shape s = bufferShapes.getShape(i);
            if ((s.getShapeId() & 0x3ff) == id)
                return s;
        }

        return null;
    }

    public long getId() {
        return id;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Calls the copy constructor.
     *
     * @return an <code>Object</code>.
     */
    @Override
    public Object clone() {
        return new CommentInfo(this);
    }

}
