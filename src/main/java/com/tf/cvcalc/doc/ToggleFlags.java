/*
 * Named boolean constants for enabled and disabled, inherited by implementers.
 */
package com.tf.cvcalc.doc;

public interface ToggleFlags {
   boolean ENABLED = true;
   boolean DISABLED = false;
}
