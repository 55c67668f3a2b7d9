/*
 * Package-private checked exception that keeps the FormulaEvaluator passed to it.
 */
package com.tf.cvcalc.doc.formula;

class TokenException extends Exception {

	final FormulaEvaluator token;

	TokenException(FormulaEvaluator token) {
		this.token = token;
	}
}
