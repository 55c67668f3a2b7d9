/*
 * Declares a single refresh operation taking no arguments and returning nothing.
 */
package com.tf.cvcalc.doc;

public interface Refreshable {
  public void refresh();
}
