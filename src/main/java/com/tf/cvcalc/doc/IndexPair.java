/*
 * Pair of private int index fields, both zero by default, with no accessors.
 */
package com.tf.cvcalc.doc;

public class IndexPair {
   private int first;
   private int second;
}
