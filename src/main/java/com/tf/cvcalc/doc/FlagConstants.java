/*
 * Bit-mask constants, each a single power of two, so they can be combined with | and tested with
 * &. As interface fields they are implicitly public static final.
 */
package com.tf.cvcalc.doc;

public interface FlagConstants {

    public static final short FLAG_1 = 0x1;

    public static final short FLAG_2 = 0x2;

    public static final short FLAG_4 = 0x4;

    public static final short FLAG_8 = 0x8;

    public static final short FLAG_16 = 0x10;

    public static final short FLAG_32 = 0x20;

    public static final short FLAG_128 = 0x80;

    public static final short FLAG_256 = 0x100;
    
    public static final short FLAG_512 = 0x200;

    public static final short FLAG_1024 = 0x400;

    public static final short FLAG_2048 = 0x0800;

    public static final short FLAG_4096 = 0x1000;


    public static final short FLAG_8192 = 0x02000;


    public static final short FLAG_16384 = 0x4000;

    /**
     * Declared int because 0x8000 is above the short maximum of 0x7FFF; as a short it would become
     * -32768.
     */
    public static final int FLAG_32768 = 0x8000;

}
