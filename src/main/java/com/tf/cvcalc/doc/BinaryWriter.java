/*
 * Contract for a sink that takes byte arrays and reports a size.
 */
package com.tf.cvcalc.doc;

public interface BinaryWriter {
   void write(byte[] data) throws Throwable;

   int getSize();
}
