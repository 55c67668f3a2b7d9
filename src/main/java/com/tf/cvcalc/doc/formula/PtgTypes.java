package com.tf.cvcalc.doc.formula;

/**
 * Tests on ptg codes, the first byte of every formula token: the base code
 * is the low five bits (0x1F) for codes from 0x20 on, the class the bits 0x60.
 */
public final class PtgTypes {

    private PtgTypes() {
    }

    /** the base code of the ptg, with the class bits taken off */
    private static int base(byte ptg) {
        return ptg >= 0x20 ? (ptg & 0x1F) | 0x20 : ptg;
    }

    /** intersection (15), union (16) and range (17) operators */
    public static boolean isRangeOperator(byte ptg) {
        return ptg == 15 || ptg == 16 || ptg == 17;
    }

    /** function call with a variable number of arguments (tFuncVar) */
    public static boolean isFunctionVar(byte ptg) {
        return base(ptg) == 34;
    }

    /** function call with a fixed number of arguments (tFunc) */
    public static boolean isFunction(byte ptg) {
        return base(ptg) == 33;
    }

    /** cell reference (tRef) */
    public static boolean isRefPtg(byte ptg) {
        return base(ptg) == 36;
    }

    /** area reference (tArea) */
    public static boolean isAreaPtg(byte ptg) {
        return base(ptg) == 37;
    }

    /** 3-D cell reference (tRef3d) */
    public static boolean isRef3dPtg(byte ptg) {
        return base(ptg) == 58;
    }

    /** 3-D area reference (tArea3d) */
    public static boolean isArea3dPtg(byte ptg) {
        return base(ptg) == 59;
    }

    /** tokens of the reference class */
    public static boolean isReferenceClass(byte ptg) {
        return ptg >= 0x20 && (ptg & 0x60) == 0x20;
    }

    /** tokens of the value class */
    public static boolean isValueClass(byte ptg) {
        return (ptg & 0x60) == 0x40;
    }

    /** tokens of the array class */
    public static boolean isArrayClass(byte ptg) {
        return (ptg & 0x60) == 0x60;
    }

    /** a code that stands for a token: operators 1-22, attributes and constants 23-31, classed tokens 32-61 */
    public static boolean isValidPtgType(byte ptg) {
        int b = base(ptg);
        return (b >= 1 && b <= 31) || (b >= 32 && b <= 47) || (b >= 57 && b <= 61);
    }
}
