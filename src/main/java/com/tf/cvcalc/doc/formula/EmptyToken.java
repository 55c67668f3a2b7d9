package com.tf.cvcalc.doc.formula;

/**
 * 'missarg' token (tMissArg): an argument left out of a function call.
 */
public class EmptyToken extends BaseToken {

    public EmptyToken() {
        super((byte) 22);
    }

    @Override
    protected String getTypeName() {
        return "MissArg";
    }
}
