package com.tf.cvcalc.doc.func;

/**
 * Thrown inside the argument converters when a value is to be skipped.
 */
class TokenException extends Exception {

	// the converter that skips the value
	final ArgumentSpec source;

	TokenException(ArgumentSpec source) {
		this.source = source;
	}
}
