/*
 * Callback contract for being told that an object was added or removed.
 */
package com.tf.cvcalc.doc;

public abstract interface ObjectListener
{
  public static final boolean ENABLED = true;
  public static final boolean DISABLED = false;
  
  public abstract void notifyAdded(Object object);
  
  public abstract void notifyRemoved(Object object);
}
