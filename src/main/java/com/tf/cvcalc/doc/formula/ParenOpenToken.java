/*
 * Container token that passes its type byte straight to ContainerToken.
 */
package com.tf.cvcalc.doc.formula;

public class ParenOpenToken extends ContainerToken {

    public ParenOpenToken(byte type) {
        super(type);
    }
}
