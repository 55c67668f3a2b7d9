package com.tf.cvcalc.doc.formula;

import java.util.Vector;

/**
 * The base of every formula token: a token of the formula tree, with its
 * ptg code (whose class bits 0x60 tell reference, value or array class),
 * its parent and its operand tokens as children.
 */
public abstract class ContainerToken implements FormulaToken2 {

    /** the ptg code written for this token */
    protected byte tokenType;

    private FormulaToken2 parent;

    private Vector children;

    public ContainerToken(byte type) {
        tokenType = type;
    }

    /**
     * Returns the ptg code of this token.
     */
    public byte getTokenClass() {
        return tokenType;
    }

    /**
     * Gives this token the class bits of the given ptg code.
     */
    public void setTokenClass(byte ptg) {
        tokenType = (byte) ((tokenType & ~0x60) | (ptg & 0x60));
    }

    public void setReferenceClass() {
        tokenType = (byte) ((tokenType & ~0x60) | 0x20);
    }

    public void setValueClass() {
        tokenType = (byte) ((tokenType & ~0x60) | 0x40);
    }

    public void setArrayClass() {
        tokenType = (byte) ((tokenType & ~0x60) | 0x60);
    }

    public boolean isReferenceClass() {
        return (tokenType & 0x60) == 0x20;
    }

    public boolean isValueClass() {
        return (tokenType & 0x60) == 0x40;
    }

    public boolean isArrayClass() {
        return (tokenType & 0x60) == 0x60;
    }

    public void addChild(FormulaToken2 child) {
        if (children == null) {
            children = new Vector();
        }
        children.addElement(child);
        child.setParent(this);
    }

    /**
     * Inserts the child at the index, moving the children from there one on.
     */
    public void insertChild(int i, FormulaToken2 child) {
        if (children == null) {
            children = new Vector();
        }
        children.insertElementAt(child, i);
        child.setParent(this);
    }

    /**
     * Puts the child in place of the child at the index.
     */
    public void setChild(int i, FormulaToken2 child) {
        children.setElementAt(child, i);
        child.setParent(this);
    }

    public void removeChild(FormulaToken2 child) {
        if (children != null && children.removeElement(child)) {
            child.setParent(null);
        }
    }

    public FormulaToken2 getChild(int i) {
        return (FormulaToken2) children.elementAt(i);
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    public int indexOf(FormulaToken2 other) {
        return children == null ? -1 : children.indexOf(other);
    }

    /**
     * Tells whether the other token is this token or stands below it.
     */
    public boolean contains(FormulaToken2 other) {
        if (other == this) {
            return true;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i).contains(other)) {
                return true;
            }
        }
        return false;
    }

    public void setParent(FormulaToken2 parent) {
        this.parent = parent;
    }

    public FormulaToken2 getParent() {
        return parent;
    }

    /**
     * Takes over the spaces and line breaks the parser saw before the node
     * this token is built from, as whitespace tokens.
     */
    public void setNode(FormulaNode2 node) {
        if (node.getFlags() > 0) {
            addChild(new WhitespaceToken((byte) 1, node.getFlags()));
        }
        if (node.getExtraFlags() > 0) {
            addChild(new WhitespaceToken((byte) 0, node.getExtraFlags()));
        }
    }

    public void accept(FormulaVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Lets every child accept the visitor.
     */
    public void visitChildren(FormulaVisitor visitor) {
        for (int i = 0; i < getChildCount(); i++) {
            getChild(i).accept(visitor);
        }
    }

    /**
     * Writes the ptg code; subclasses write their data after it.
     */
    public void write(FormulaWriter writer) {
        writer.writeByte(tokenType);
    }

    public short getSize() {
        return 1;
    }

    /**
     * Returns the name of this kind of token.
     */
    protected String getTypeName() {
        return getClass().getSimpleName();
    }

    public String toString() {
        return getTypeName();
    }
}
