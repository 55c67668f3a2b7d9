package com.tf.cvcalc.base.filter;

/**
 * Tables that translate BIFF ids to the ids of the document model: colour indexes to
 * palette indexes and back, and the masks of the horizontal and vertical text alignment
 * (TXO-style codes: 1 left/top, 2 centre, 3 right/bottom, 4 justify, 7 distributed).
 */
public class BiffIdTable {

    /**
     * Palette index of each BIFF colour index less 8. The colour indexes 8 to 63 are the
     * 56 palette entries, so they map straight onto palette indexes 0 to 55; 0 to 7 (the
     * fixed colours black, white, red, green, blue, yellow, magenta, cyan) land on the
     * equal default palette entries 0 to 7. 0x40 (window text, index 0x38 here) maps to
     * black and 0x41 (window background) to white.
     */
    protected static final byte[] OPCODE_IDS = {
         0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13,
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
        28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
        42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55,
         0,  1
    };

    /**
     * BIFF colour index less 8 of each palette index: the inverse of {@link #OPCODE_IDS}
     * over the 56 palette entries.
     */
    protected static final byte[] OPCODES = {
         0,  1,  2,  3,  4,  5,  6,  7,  8,  9, 10, 11, 12, 13,
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
        28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
        42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55
    };

    /**
     * Masks of the horizontal alignments, by code: 1 left, 2 centre, 3 right
     * (index 0 is no code; 4 justify is 0x08000000).
     */
    protected static final int[] STYLE_MASKS = {
        0, 0x01000000, 0x02000000, 0x04000000
    };

    /**
     * Masks of the vertical alignments, by code less 1: 1 top, 2 centre, 3 bottom,
     * 4 justify (7 distributed is 0x400000).
     */
    protected static final int[] ALIGN_MASKS = {
        0x100000, 0x200000, 0x800000, 0x10000000
    };

    /**
     * Primary form ids. No form id is mapped: nothing in the library reads or writes forms.
     */
    protected static final byte[] PRIMARY_IDS = {};

    /**
     * Secondary form ids. No form id is mapped: nothing in the library reads or writes forms.
     */
    protected static final byte[] SECONDARY_IDS = {};

    /**
     * Flags of each form id. No form id is mapped: nothing in the library reads or writes forms.
     */
    protected static final int[] OPCODE_FLAGS = {};
}
