package com.tf.cvcalc.base.formula;

/**
 * The operand of an omitted function argument (tMissArg).
 */
public class MissingArgument {
}
