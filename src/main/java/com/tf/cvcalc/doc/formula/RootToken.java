package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaRoot;
import com.tf.cvcalc.doc.Region;

/**
 * Root token of a formula tree.
 */
public class RootToken extends ContainerToken
	implements RefValidator, FormulaRoot {

    private byte rootType;

    /**
     * Constructor
     */
	public RootToken() {
		super((byte) -1);
	}

	/**
	 * This method determines if this can be referenced by the argument.
	 */
	public boolean accepts(int position, Region region) {
		// operate only for this type
		return rootType == 2;
	}

	/**
	 * Inherited from FormulaNode, this method returns "Root"
	 * to display which kind of token is this object.
	 */
	protected String getTypeName() {
		return "Root";
	}

	/**
	 * This is method using visitor pattern.
	 */
	public void accept(FormulaVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * setter for RootType
	 */
	public void setRootType(byte type) {
		rootType = type;
	}

	/**
	 * getter for RootType
	 */
	public byte getRootType() {
		return rootType;
	}

	public String getText() {
		return "=";
	}

}
