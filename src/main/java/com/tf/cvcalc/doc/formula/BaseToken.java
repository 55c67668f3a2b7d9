/*
 * Abstract base for value tokens that adds nothing beyond passing the kind byte to ContainerToken.
 */
package com.tf.cvcalc.doc.formula;

public abstract class BaseToken extends ContainerToken {
  public BaseToken(byte kind) {
    super(kind);
  }
}
