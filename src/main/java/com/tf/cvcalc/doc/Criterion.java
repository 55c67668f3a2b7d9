package com.tf.cvcalc.doc;

/** One criterion of an autofilter column: the value to compare with and the comparison operator (doper). */
public class Criterion {
    private Object value;
    private byte doper;
    
    
    public Criterion(Object value, byte doper) {
        this.value = value;
        this.doper = doper;
    }
    
    public Object getValue() {
        return value;
    }
    
    public byte getDoper() {
        return doper;
    }
}
