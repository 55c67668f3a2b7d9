package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ErrorFactory;

/**
 * This represents Error token.
 * In this class only stores errorCode. 
 */
public class ErrorToken extends BaseToken {
    // store ErrorCodes
    private byte errorCode;

    /**
     * Constructor
     */
    public ErrorToken(byte errorCode) {
        super((byte) 28);
        this.errorCode = errorCode;
    }

    /**
     * Inherited from FormulaNode, this method returns "Err" to display
     * which kind of token is this object.
     */
    protected String getTypeName() {
        return "Err";
    }


    /**
     * this puts its data to the FormulaWriter based on the grammar when the doc is saved.
     */
    public void write(FormulaWriter out) {
        super.write(out);
        out.writeByte(errorCode);
    }


    public short getSize() {
        return (short) (super.getSize() + 1);
    }

	/**
	 * @return the errorCode
	 */
	public byte getErrorCode() {
		return errorCode;
	}

    /**
     * @return the display text of the error code
     */
    public char[] getErrorText() {
        return ErrorFactory.toErrorChars(errorCode);
    }
}
