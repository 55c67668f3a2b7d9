/*
 * Formula tree node built from a token id or a parser plus id; accept passes it to the
 * ResultVisitor and returns that visitor's result.
 */
package com.tf.cvcalc.doc.formula;

/**
 * This represents AreaToken
 */
public class AreaToken extends TextNode {

    /**
     * Constructor
     */
    public AreaToken(int token) {
        super(token);
    }
    
    public AreaToken(FormulaParser p, int id) {
    	super(p, id);
    }	
    
    
    /**
     * Used the visitor
     */
    public Object accept(ResultVisitor visitor, Object data) {	
    	return visitor.visit(this, data);
    }


    
}
