/*
 * A checked exception type with no fields, constructors or message of its own.
 */
package com.tf.cvcalc.doc.formula;

public class ParseFailure extends Exception {
}
