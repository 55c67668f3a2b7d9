package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Region;

/**
 * Operator also may be regarded as a {@link ContainerToken}.
 */
public class BinaryOperator extends ContainerToken implements RefValidator {

    /** 
     * Constructor
     */
    public BinaryOperator(byte type) {
        super(type);
    }

    /**
     * Determine if this can be referenced by the 'arg' argument.
     */
    public boolean accepts(int arg, Region region) { 
		return false;
	}

    public String getOperator() {
        String op = "";
        // map the token type code to its operator text
        switch(tokenType) {
        case 3:
        case 18:
            op = "+";
            break;
        case 4:
        case 19:
            op = "-";
            break;
        case 5:    
            op = "*";
            break;
        case 6:    
            op = "/";
            break;
        case 7:  
            op = "^";
            break;
        case 8: 
            op = "&";
            break;
        case 9:     
            op = "<";
            break;
        case 10:     
            op = "<=";
            break;
        case 11:     
            op = "=";
            break;
        case 12:     
            op = ">=";
            break;
        case 13:     
            op = ">";
            break;
        case 14:     
            op = "<>";
            break;
        case 20:
            op = "%";
            break;
        }
        return op;
    }	
}
