package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Region;

/**
 * <p>An optional interface for a {@link FormulaToken2 FormulaToken2} to determine if
 * a reference references a valid area/region.</p>
 * @see FormulaStackBuilder
 */
public interface RefValidator {

  /**
   * Determines whether the specified region is valid in the token's context.
   * @param argIndex The operand position of the reference within the token.
   * @param r The region that is being tested.
   * @return <code>true</code> if the region is valid in this operator's context, <code>false</code> otherwise.
   */
  public boolean accepts(int argIndex, Region r);
  
}
