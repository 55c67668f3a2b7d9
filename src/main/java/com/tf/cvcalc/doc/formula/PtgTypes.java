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

    /** the class bits of the ptg counted from the reference class: 0, 32 or 64, to add to a reference-class code */
    public static int classOffset(byte ptg) {
        return (ptg & 0x60) - 0x20;
    }

    private static boolean isBase(byte ptg, int code) {
        return ptg >= 0x20 && base(ptg) == code;
    }

    /** binary operators (3-17): arithmetic, concatenation, comparison and range operators */
    public static boolean isBinaryOp(byte ptg) {
        return ptg >= 3 && ptg <= 17;
    }

    /** unary plus, unary minus and percent (18-20) */
    public static boolean isUnaryOp(byte ptg) {
        return ptg >= 18 && ptg <= 20;
    }

    /** operators (3-20) and the parentheses token (21) */
    public static boolean isOperator(byte ptg) {
        return ptg >= 3 && ptg <= 21;
    }

    /** arithmetic operators: add, subtract, multiply, divide, power (3-7) */
    public static boolean isArithmetic(byte ptg) {
        return ptg >= 3 && ptg <= 7;
    }

    /** comparison operators: &lt;, &lt;=, =, &gt;=, &gt;, &lt;&gt; (9-14) */
    public static boolean isComparison(byte ptg) {
        return ptg >= 9 && ptg <= 14;
    }

    /** constant operands: missing argument (22), string (23), error (28), boolean (29), integer (30), number (31) */
    public static boolean isConstant(byte ptg) {
        return ptg == 22 || ptg == 23 || (ptg >= 28 && ptg <= 31);
    }

    /** the unclassed codes from 3 to 31 other than tAttr (25): operators and constants, whose data the scanners read by code */
    public static boolean isReservedType(byte ptg) {
        return ptg >= 3 && ptg <= 31 && ptg != 25;
    }

    /** tExp (1) and tTbl (2): point at the cell holding a shared or table formula */
    public static boolean isCellPointer(byte ptg) {
        return ptg == 1 || ptg == 2;
    }

    /** table formula pointer (tTbl) */
    public static boolean isTableRef(byte ptg) {
        return ptg == 2;
    }

    /** attribute token (tAttr) */
    public static boolean isAttrType(byte ptg) {
        return ptg == 25;
    }

    /** array constant (tArray) */
    public static boolean isArrayOperand(byte ptg) {
        return isBase(ptg, 32);
    }

    public static boolean isArrayType(byte ptg) {
        return isArrayOperand(ptg);
    }

    public static boolean isFuncType(byte ptg) {
        return isFunction(ptg);
    }

    public static boolean isFuncVarType(byte ptg) {
        return isFunctionVar(ptg);
    }

    /** defined name (tName) */
    public static boolean isName(byte ptg) {
        return isBase(ptg, 35);
    }

    public static boolean isNameType(byte ptg) {
        return isName(ptg);
    }

    /** external or add-in name (tNameX) */
    public static boolean isNameX(byte ptg) {
        return isBase(ptg, 57);
    }

    public static boolean isRef(byte ptg) {
        return isRefPtg(ptg);
    }

    public static boolean isRefType(byte ptg) {
        return isRefPtg(ptg);
    }

    public static boolean isArea(byte ptg) {
        return isAreaPtg(ptg);
    }

    public static boolean isAreaType(byte ptg) {
        return isAreaPtg(ptg);
    }

    public static boolean isRef3d(byte ptg) {
        return isRef3dPtg(ptg);
    }

    public static boolean isArea3d(byte ptg) {
        return isArea3dPtg(ptg);
    }

    /** deleted cell reference (tRefErr) */
    public static boolean isErrorRef(byte ptg) {
        return isBase(ptg, 42) || isBase(ptg, 60);
    }

    /** deleted area reference (tAreaErr) */
    public static boolean isErrorArea(byte ptg) {
        return isBase(ptg, 43) || isBase(ptg, 61);
    }

    /** deleted cell reference, 2-D or 3-D (tRefErr, tRefErr3d) */
    public static boolean isRefErrorType(byte ptg) {
        return isErrorRef(ptg);
    }

    /** deleted area reference, 2-D or 3-D (tAreaErr, tAreaErr3d) */
    public static boolean isAreaErrorType(byte ptg) {
        return isErrorArea(ptg);
    }

    /** relative cell reference (tRefN) */
    public static boolean isRefN(byte ptg) {
        return isBase(ptg, 44);
    }

    /** relative area reference (tAreaN) */
    public static boolean isAreaN(byte ptg) {
        return isBase(ptg, 45);
    }

    /** any single-cell reference: tRef, tRefErr, tRefN, tRef3d, tRefErr3d */
    public static boolean isRefToken(byte ptg) {
        return isRefPtg(ptg) || isErrorRef(ptg) || isRefN(ptg) || isRef3dPtg(ptg);
    }

    /** any area reference: tArea, tAreaErr, tAreaN, tArea3d, tAreaErr3d */
    public static boolean isAreaToken(byte ptg) {
        return isAreaPtg(ptg) || isErrorArea(ptg) || isAreaN(ptg) || isArea3dPtg(ptg);
    }

    /** a 2-D single-cell reference: tRef, tRefErr, tRefN */
    public static boolean isCellRef(byte ptg) {
        return isRefPtg(ptg) || isBase(ptg, 42) || isRefN(ptg);
    }

    /** a 3-D single-cell reference: tRef3d, tRefErr3d */
    public static boolean isCellRef3d(byte ptg) {
        return isRef3dPtg(ptg) || isBase(ptg, 60);
    }

    public static boolean isMemArea(byte ptg) {
        return isBase(ptg, 38);
    }

    public static boolean isMemErr(byte ptg) {
        return isBase(ptg, 39);
    }

    public static boolean isMemNoMem(byte ptg) {
        return isBase(ptg, 40);
    }

    public static boolean isMemFunc(byte ptg) {
        return isBase(ptg, 41);
    }

    public static boolean isMemAreaN(byte ptg) {
        return isBase(ptg, 46);
    }

    public static boolean isMemNoMemN(byte ptg) {
        return isBase(ptg, 47);
    }

    /** the mem tokens whose 6 data bytes the precedent scan does not step over: tMemErr, tMemNoMem */
    public static boolean isMemArray(byte ptg) {
        return isMemErr(ptg) || isMemNoMem(ptg);
    }

    /** every mem token: tMemArea, tMemErr, tMemNoMem, tMemFunc, tMemAreaN, tMemNoMemN */
    public static boolean isMemType(byte ptg) {
        return isMemArea(ptg) || isMemErr(ptg) || isMemNoMem(ptg) || isMemFunc(ptg)
                || isMemAreaN(ptg) || isMemNoMemN(ptg);
    }

    /** mem tokens with only their 2-byte sub-expression size: tMemFunc, tMemAreaN, tMemNoMemN */
    public static boolean isShortOperand(byte ptg) {
        return isMemFunc(ptg) || isMemAreaN(ptg) || isMemNoMemN(ptg);
    }

    // The isSize families: tokens by the number of data bytes after the ptg byte,
    // as this project writes them (rows and columns as 32-bit values).

    /** 2 data bytes: tFunc (function index) */
    public static boolean isSize2A(byte ptg) {
        return isFunction(ptg);
    }

    /** 2 data bytes: tName (name index) and tMemFunc (sub-expression size) */
    public static boolean isSize2B(byte ptg) {
        return isName(ptg) || isMemFunc(ptg);
    }

    /** 2 data bytes: tMemAreaN and tMemNoMemN (sub-expression size) */
    public static boolean isSize2C(byte ptg) {
        return isMemAreaN(ptg) || isMemNoMemN(ptg);
    }

    /** 3 data bytes: tFuncVar (argument count, function index) */
    public static boolean isSize3(byte ptg) {
        return isFunctionVar(ptg);
    }

    /** 4 data bytes: tNameX (sheet reference index, name index) */
    public static boolean isSize4A(byte ptg) {
        return isNameX(ptg);
    }

    /** 4 data bytes: tExp and tTbl (row, column) */
    public static boolean isSize4B(byte ptg) {
        return isCellPointer(ptg);
    }

    /** 7 data bytes: tArray */
    public static boolean isSize7(byte ptg) {
        return isArrayOperand(ptg);
    }

    /** 8 data bytes: tRef */
    public static boolean isSize8A(byte ptg) {
        return isRefPtg(ptg);
    }

    /** 8 data bytes: tRefErr */
    public static boolean isSize8B(byte ptg) {
        return isBase(ptg, 42);
    }

    /** 10 data bytes: tRef3d */
    public static boolean isSize10A(byte ptg) {
        return isRef3dPtg(ptg);
    }

    /** 10 data bytes: tRefErr3d */
    public static boolean isSize10B(byte ptg) {
        return isBase(ptg, 60);
    }

    /** 16 data bytes: tArea */
    public static boolean isSize16A(byte ptg) {
        return isAreaPtg(ptg);
    }

    /** 16 data bytes: tAreaErr */
    public static boolean isSize16B(byte ptg) {
        return isBase(ptg, 43);
    }

    /** 18 data bytes: tArea3d */
    public static boolean isSize18A(byte ptg) {
        return isArea3dPtg(ptg);
    }

    /** 18 data bytes: tAreaErr3d */
    public static boolean isSize18B(byte ptg) {
        return isBase(ptg, 61);
    }
}
