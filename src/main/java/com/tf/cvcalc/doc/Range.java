package com.tf.cvcalc.doc;

/**
 * A measurable range that also carries cell attributes.
 * 
 */
public interface Range extends CellAttributes, Measurable {

}
