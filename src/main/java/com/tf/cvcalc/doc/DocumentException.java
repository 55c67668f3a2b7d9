/*
 * Checked exception type that adds nothing beyond Exception.
 */
package com.tf.cvcalc.doc;

public class DocumentException extends Exception {
}
