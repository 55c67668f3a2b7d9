package com.tf.cvcalc.doc.formula;

/**
 * NumberToken<br>
 * <br/>
 * Token that contains a numeric value.
 * <br/>
 */
public class NumberToken extends BaseToken {
    private double value;

    public NumberToken(byte type, double value) {
        super(type);
        this.value = value;
    }

    /**
     * @param value The value to set.
     */
    public void setValue(double value) {
        this.value = value;
    }

    /**
     * @return double
     */
    public double getValue() {
        return this.value;
    }
}
