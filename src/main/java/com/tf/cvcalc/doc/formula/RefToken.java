/*
 * Formula tree node built from an id or a parser plus id; accept passes it to the ResultVisitor
 * and returns its result.
 */
package com.tf.cvcalc.doc.formula;

/**
 * This represents RefToken
 */
public class RefToken extends FormulaNode2 {

	// Constructor
	public RefToken(int id) {
    	super(id);
    }
    
    public RefToken(FormulaParser p, int id) {
    	super(p, id);
    }
    
    
    /**
     * Used the visitor
     */
    public Object accept(ResultVisitor visitor, Object data) {	
    	return visitor.visit(this, data);
    }           
}
