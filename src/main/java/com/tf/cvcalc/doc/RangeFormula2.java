/*
 * Adds a flags byte to a range formula. Bits 0 and 1 are read and set through boolean accessors,
 * while setFlags replaces the whole byte. Cloning copies both the range and the formula bytes, and
 * two objects are equal only if their flags also match.
 */
package com.tf.cvcalc.doc;

/**
 * A range formula with additional calculation flags.
 */
public class RangeFormula2 extends RangeFormula {
	protected byte flags;
	
	/**
	 * Bit 0.
	 */
	public static final byte ALWAYS_CALC_FLAG = 0x01;
	
	/**
	 * Bit 1.
	 */
	public static final byte CALC_ON_LOAD_FLAG = 0x02;
	
	public RangeFormula2(CellRange range, byte[] formula, byte flags) {
		super( range, formula );
		this.flags = flags;
	}

	public final byte getFlags() {
		return flags;
	}

	public final void setFlags(byte flags) {
		this.flags = flags;
	}
	
	public final boolean isAlwaysCalc() {
        // The mask hides the other bits, so a flags value of 0x03 reports true here and in
        // isCalcOnLoad.
        return ( flags & ALWAYS_CALC_FLAG ) == ALWAYS_CALC_FLAG;
	}
	
	public final boolean isCalcOnLoad() {
	    return ( flags & CALC_ON_LOAD_FLAG ) == CALC_ON_LOAD_FLAG;
	}
	
	public final void setAlwaysCalc(boolean enabled) {
        // DocumentOptions.applyFlag works out the new value from the enabled state, the current
        // flags and the mask; the result is narrowed back to byte.
        flags = (byte)DocumentOptions.applyFlag( enabled, flags, ALWAYS_CALC_FLAG );
	}
	
	public final void setCalcOnLoad(boolean enabled) {
	    flags = (byte)DocumentOptions.applyFlag( enabled, flags, CALC_ON_LOAD_FLAG );
	}
	
    @Override
    public Object clone() {
        // A null formula stays null in the copy; otherwise the copy gets its own array, so a
        // change to one does not reach the other.
        byte[] tmp = null;
        if ( formulaBytes != null ) {
            tmp = new byte[formulaBytes.length];
            System.arraycopy( formulaBytes, 0, tmp, 0, formulaBytes.length );
        }
        return new RangeFormula2( (CellRange)range.clone(), tmp, flags );
    }
    
    @Override
    public boolean equals(Object o) {
        if ( super.equals( o ) && o instanceof RangeFormula2
            && ((RangeFormula2)o).getFlags() == flags ) return true;
        return false;
    }
    
    @Override
    public final String describe(Workbook book) {
        // The formula text comes from the workbook's parser, read relative to the active sheet
        // index.
        return "Range=" + range.toString() + ", alwaysCalc=" + isAlwaysCalc() + ", calcOnLoad=" + isCalcOnLoad() + ", formula=" + book.getFormulaEngine().getParser().parseFormulaAt( formulaBytes, book.getActiveSheetIndex() );
    }
}
