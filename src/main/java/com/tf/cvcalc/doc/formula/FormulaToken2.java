/*
 * Contract for formula tokens arranged as a tree, with a parent link and indexed children, plus a
 * node, visitor dispatch and serialization to a formula writer.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaPart;

public interface FormulaToken2 extends FormulaPart
{

    /**
     * Returns the token type.
     */
    public byte getTokenClass();


    public void addChild(FormulaToken2 child);
    public void setChild(int i, FormulaToken2 child);
    public void insertChild(int i, FormulaToken2 child);
    public void removeChild(FormulaToken2 child);
    public FormulaToken2 getChild(int i);
    public boolean contains(FormulaToken2 other);
    public int indexOf(FormulaToken2 other);
    public int getChildCount();
    /**
     * Serialized byte count, which should agree with what write emits.
     */
    public short getSize();
    public void setParent(FormulaToken2 parent);
    public FormulaToken2 getParent();

    public void setNode(FormulaNode2 action);

    public void accept(FormulaVisitor visitor);

    public void write(FormulaWriter writer);

}
