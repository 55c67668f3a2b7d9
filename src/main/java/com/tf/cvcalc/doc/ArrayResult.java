/*
 * Bundles a values array and a boolean flag with the AutoFilterColumn that owns them, all fixed by
 * the constructor.
 */
package com.tf.cvcalc.doc;

/** Holds an array of values together with a flag. */
public class ArrayResult {
    final AutoFilterColumn owner;
    private Object[] values;
    private boolean flagged;
    
    
    public ArrayResult(AutoFilterColumn owner, Object[] values, boolean flagged) {
        this.owner = owner;
        this.values = values;
        this.flagged = flagged;
    }
    
    /**
     * Returns the stored array itself rather than a copy, so changes made through it show up in
     * this object.
     */
    public Object[] getValues() {
        return values;
    }
    
    public boolean isFlagged() {
        return flagged;
    }
}
