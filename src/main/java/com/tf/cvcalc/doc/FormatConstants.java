/*
 * Collects int constants: single-bit values, a few plain numbers and masks over fixed bit fields.
 * Code that implements or references the interface reads them by name.
 */
package com.tf.cvcalc.doc;

public abstract interface FormatConstants
{
  public static final int BIT_26 = 67108864;
  public static final int BIT_28 = 268435456;
  public static final int BIT_29 = 536870912;
  public static final int BIT_10 = 1024;
  public static final int BIT_11 = 2048;
  public static final int BIT_12 = 4096;
  public static final int BIT_13 = 8192;
  public static final int BIT_16 = 65536;
  public static final int BIT_17 = 131072;
  public static final int BIT_18 = 262144;
  public static final int BIT_1 = 2;
  public static final int BIT_7 = 128;
  public static final int VALUE_700 = 700;
  public static final int VALUE_400 = 400;
  public static final int MODE_TWO = 2;
  public static final int MODE_128 = 128;
  /**
   * MASK_15, MASK_240, MASK_3840 and MASK_61440 are the four nibbles 0x000F, 0x00F0, 0x0F00 and
   * 0xF000 of a 16-bit value.
   */
  public static final int MASK_15 = 15;
  public static final int MASK_240 = 240;
  public static final int MASK_3840 = 3840;
  public static final int MASK_61440 = 61440;
  /**
   * MASK_127, MASK_16256 and MASK_8323072 are 0x7F shifted by 0, 7 and 16 bits (0x7F, 0x3F80,
   * 0x7F0000).
   */
  public static final int MASK_127 = 127;
  public static final int MASK_16256 = 16256;
  public static final int MASK_8323072 = 8323072;
  /**
   * 0x3F800000 is the IEEE 754 single-precision bit pattern of 1.0f.
   */
  public static final int FLOAT_ONE = 1065353216;
  public static final int MASK_64512 = 64512;
  /**
   * Both _ALT masks hold the same values as MASK_127 and MASK_16256.
   */
  public static final int MASK_127_ALT = 127;
  public static final int MASK_16256_ALT = 16256;
}
