/*
 * Base parse-tree node holding a type code, a parent link, a child array and two single-byte flag
 * values. The children live in a plain array that setChild grows on demand and removeChild
 * shrinks, and visitors reach them through accept and acceptChildren. toString, describe and dump
 * build an indented text view of the tree, using the type as an index into
 * FormulaTreeConstants.NAMES.
 */
package com.tf.cvcalc.doc.formula;

public class FormulaNode2 implements FormulaNode {
  protected FormulaNode parent;
  /**
   * Null until the first setChild; slots that setChild skips stay null.
   */
  protected FormulaNode[] children;
  protected int type;
  /**
   * The parser the node came from, set only by the two-argument constructor.
   */
  protected FormulaParser location;

  private byte flags;
  private byte extraFlags;

  public FormulaNode2(int theType) {
    type = theType;
  }
  
  public FormulaNode2(FormulaParser l, int theType) {
    this(theType);
    location = l;
  }

  /**
   * No-op by default.
   */
  public void enter() {
  }
  
  /**
   * No-op by default.
   */
  public void exit() {
  }

  public void setParent(FormulaNode node) {
    parent = node;
  }

  public FormulaNode getParent() {
    return parent;
  }

  public void setChild(FormulaNode child, int index) {
    // The array is sized to exactly index + 1, so setChild(x, 3) on an empty node leaves slots 0
    // to 2 null.
    if (children == null) {
      children = new FormulaNode[index + 1];
    }
    else {
      // Growing copies the old slots into a new array; an index already inside the array simply
      // overwrites that slot.
      if (index >= children.length) {
        FormulaNode[] newChildren = new FormulaNode[index + 1];
        System.arraycopy(children, 0, newChildren, 0, children.length);
        children = newChildren;
      }
    }
    // setChild does not set the child's parent.
    children[index] = child;
  }

  public void removeChild(int index) {
    // An index past the end is ignored; otherwise the array shrinks by one and later children
    // shift down, so a node with three children that loses index 1 keeps the old children 0 and 2.
    if (children != null && index < children.length) {
      FormulaNode[] newChildren = new FormulaNode[children.length - 1];
      System.arraycopy(children, 0, newChildren, 0, index);
      System.arraycopy(children, index + 1, newChildren, index, children.length - (index + 1));
      children = newChildren;
    }
  }
  
  public FormulaNode getChild(int index) {
    // There is no bounds or null check: with no children the array is null, so callers should
    // check getChildCount first.
    return children[index];
  }
  
  public int getChildCount() {
    return children == null ? 0 : children.length;
  }

  /**
   * Accepts visitor.
   */
  public Object accept(ResultVisitor v, Object context) {
    return v.visit(this, context);
  }

  /**
   * Lets every child accept the visitor with the same context.
   */
  public Object acceptChildren(ResultVisitor v, Object context) {
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        // The children's return values are discarded; the same context goes to each child and is
        // returned unchanged.
        children[i].accept(v, context);
      }
    }
    return context;
  }

  /**
   * Returns the node type name and flags.
   */
  @Override
  public String toString() {
    // type must be a valid index into NAMES; the flags print as signed bytes.
    return FormulaTreeConstants.NAMES[type] + " | " + flags + " | " + extraFlags;
  }

  public String describe(String prefix) {
    return prefix + toString();
  }

  public void dump(String offset) {
    System.out.println(describe(offset));
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        // Every child is assumed to be a FormulaNode2; null slots left by setChild are skipped.
        FormulaNode2 node = (FormulaNode2) children[i];
        if (node != null) {
          node.dump(offset + " ");
        }
      }
    }
  }

  public final void setType(int theType) {
    type = theType;
  }

  public final int getType() {
    return type;
  }

  public final void setExtraFlags(int flags) {
    // Only the low 8 bits are kept.
    this.extraFlags = (byte) flags;
  }

  public final byte getExtraFlags() {
    return extraFlags;
  }

  public final void setFlags(int flags) {
    this.flags = (byte) flags;
  }

  public final byte getFlags() {
    return flags;
  }

  public int indexOf(FormulaNode node) {
    if (children == null) {
      return -1;
    }
    int i = 0;
    boolean found = false;
    for (i = 0; i < children.length; i++) {
      // Compares by identity, not equals, so an equal but distinct node gives -1.
      if (children[i] == node) {
        found = true;
        break;
      }
    }
    return found == true ? i : -1;
  }
}
