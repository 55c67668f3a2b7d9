/*
 * Byte-valued type codes shared through an interface, so implementing classes can use the names
 * without qualification.
 */
package com.tf.cvcalc.doc;

public interface TypeConstants {

    public static final byte TYPE_0 = 0x0;

    public static final byte TYPE_1 = 0x1;

    public static final byte TYPE_2 = 0x02;

    public static final byte TYPE_3 = 0x03;

    public static final byte TYPE_4 = 0x04;

    public static final byte TYPE_5 = 0x05;

    public static final byte TYPE_6 = 0x06;

    public static final byte TYPE_7 = 0x07;

    public static final byte TYPE_8 = 0x08;

    public static final byte TYPE_9 = 0x09;

    /**
     * The values jump from 0x09 to 0x0B here, and later to 0x19 and 0x1E, so the codes are not
     * contiguous and cannot be used directly as array indexes or ranges.
     */
    public static final byte TYPE_11 = 0x0B;

    public static final byte TYPE_12 = 0x0C;

    public static final byte TYPE_13 = 0x0D;

    public static final byte TYPE_14 = 0x0E;

    public static final byte TYPE_15 = 0x0F;

    public static final byte TYPE_16 = 0x10;

    public static final byte TYPE_17 = 0x11;

    public static final byte TYPE_18 = 0x12;
    
    public static final byte TYPE_19 = 0x13;
    
    public static final byte TYPE_20 = 0x14;
    
    public static final byte TYPE_25 = 0x19;

    public static final byte TYPE_30 = 0x1E;
}
