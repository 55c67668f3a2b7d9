/*
 * Declares the contract for an attribute holder that is also a Span and Calculable: short
 * attributes with getters and setters, two boolean attributes, a byte attribute, a Span lookup
 * keyed by a short, cloning, and copying attributes from one Workbook to another. Implementations
 * hold all the state; the interface adds only the constants.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.Calculable;
import com.tf.cvcalc.base.util.Span;

public abstract interface CellAttributes extends Span, Calculable
{
  /**
   * FLAG_16 and FLAG_32 are the single bits 0x10 and 0x20, and MASK_15 covers the low four bits
   * 0x0F, so none of the three overlap.
   */
  public static final short FLAG_16 = 16;
  public static final short FLAG_32 = 32;
  public static final short MASK_15 = 15;
  public static final short DEFAULT_VALUE = 0;
  
  public abstract short getAttrA();
  
  public abstract short getAttrB();
  
  public abstract void setAttrA(short value);
  
  public abstract short getAttrC();
  
  public abstract void setAttrC(short value);
  
  public abstract short getAttrD();
  
  public abstract void setAttrB(short value);
  
  public abstract boolean isAttrE();
  
  public abstract void setAttrE(boolean value);
  
  public abstract byte getAttrF();
  
  public abstract void setAttrF(byte value);
  
  public abstract boolean isAttrG();
  
  public abstract void setAttrG(boolean value);
  
  public abstract Span getAttrH(short value);
  
  public abstract Object clone();
  
  public abstract boolean isAttrH();
  
  public abstract boolean hasAttr(short value);
  
  public abstract void copyAttributes(Workbook source, Workbook target);
}
