package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.func.BaseFunction;

/**
 * This represents FuncVarTokens.
 */
public class FuncVarToken extends FuncToken implements RefValidator {
	// store paramCount
	private int paramCount;

	/**
	 * constructor
	 */
	public FuncVarToken(int id, BaseFunction function, int paramCount) {
		this((byte) 34, id, function, paramCount);
	}

	/**
	 * constructor
	 */
	public FuncVarToken(byte type, int id, BaseFunction function, int paramCount) {
		super(type, id, function);
		this.paramCount = paramCount;
	}

	public boolean accepts(int position, Region region) {
		if (function ==  null) return true;
		else {
			// the first child of a user-defined call holds its name
			if (functionIndex == 255) position--;
			int[] typeTable = function.getTypeTable();
			int argType;
			if (position >= typeTable.length) {
				if (function.isSpecialToken()) {
					return true;
				}
				argType = typeTable[typeTable.length - 1];
			}
			else {
				argType = typeTable[position];
			}

			if (argType == 6) {
				return true;
			}
		return false;
		}
	}

	/**
	 * Inherited from FormulaNode, this method returns "FuncVar"
	 * to display which kind of token is this object.
	 */
	protected String getTypeName() {
		return "FuncVar";
	}

	public int getParamCount() {
		return paramCount;
	}

	/**
	 * for visitor
	 */
	public void accept(FormulaVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * this puts its data to the FormulaWriter based on the grammar when the doc is saved.
	 */
	public void write(FormulaWriter out) {
		out.writeByte(tokenType);
		out.writeByte((byte) paramCount);
		out.writeShort((short) functionIndex);
	}
	
	/**
	 * Return the byte size of this object for the formula size
	 */
	public short getSize() {
		return 4;
	}

	/**
	 * user-defined 이면 function 이름을 돌려준다.
	 */
	public String getOperator() {
		if (functionIndex == 255) {
			CellRefToken ref = (CellRefToken)getChild(0);
			return ref.getName() + '(';
		}
		else {
			return super.getOperator();
		}
	}
}
