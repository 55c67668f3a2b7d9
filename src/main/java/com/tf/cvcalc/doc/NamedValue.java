/*
 * Pairs a name with a value: ordering compares values through DocumentRegistry's resources, while
 * equality checks only names, so compareTo and equals can disagree.
 */
package com.tf.cvcalc.doc;

public class NamedValue implements Comparable {

    String name;

    Object value;

    public NamedValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public int compareTo(Object o) {
        NamedValue otherValue = (NamedValue) o;

        // The cast means comparing against a non-NamedValue throws ClassCastException.
        return DocumentRegistry.getResources().compare(value, otherValue.getValue());
    }

    public boolean equals(Object obj) {
        if (obj instanceof NamedValue && ((NamedValue) obj).getName().equals(name)) {
            return true;
        } else {
            return false;
        }
    }

    public Object getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
    
    public String toString() {
        return this.name;
    }
}
