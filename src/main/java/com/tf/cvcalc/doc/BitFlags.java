/*
 * Shared byte constants for flag masks, three named numeric codes and a zero value, inherited by
 * implementing types.
 */
package com.tf.cvcalc.doc;

public interface BitFlags {
   byte FLAG_BIT0 = 1;
   byte FLAG_BIT1 = 2;
   byte FLAG_BIT2 = 3;
   byte FLAG_BIT3 = 4;
   byte FLAG_BIT4 = 8;
   byte FLAG_BIT5 = 16;
   byte FLAG_BIT6 = 32;
   byte FLAG_BIT7 = 64;
   byte OP_78 = 78;
   byte OP_76 = 76;
   byte OP_79 = 79;
   byte NONE = 0;
}
