package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.func.FunctionErrors;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.func.BaseFunction;

/**
 * This is FuncTokens.
 */
public class FuncToken extends BinaryOperator
	implements RefValidator, FunctionErrors, FormulaRangeRef {

	// store function object
	protected BaseFunction function;

	// store function index token
	protected int functionIndex;

	// Constructor
	public FuncToken(int index, BaseFunction function) {
		this((byte) 33, index, function);
	}

	/**
	 * This token has function index and function object,
	 * so this constructor initialize this items.
	 * 
	 * @param type
	 * @param index
	 * @param func
	 */
	public FuncToken(byte type, int index, BaseFunction func) {
		super(type);
		functionIndex = index;
		initFunction(func);
	}

	/**
	 * save the function instance and initialize flags.
	 * @param function
	 */
	private void initFunction(BaseFunction function) {
		this.function = function;
		if (function != null) {
			if (function.getArgumentCount() == 2) {
				setValueClass();
			}
			else if (function.getArgumentCount() == 1) {
				setReferenceClass();
			}
		}
	}

	/**
	 * Determine if this can be referenced by the 'position' argument.
	 */
	public boolean accepts(int position, Region region) {
		if (function == null) {
			return true;
		}
		if ( position < function.getMaxArgs()){
			int argType = function.getResultType(position);
			if (argType == 3 || argType == 6) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inherited from FormulaNode, this method returns "Func"
	 * to display which kind of token is this object.
	 */
	protected String getTypeName() {
		return "Func";
	}

	/**
	 * adds a whitespace token for each count set on the parsed node.
	 */
	public void setNode(FormulaNode2 node) {
		if (node instanceof FlagNode) {
			FlagNode n = (FlagNode) node;
			if(n.getOptions() > 0)
				addChild(new WhitespaceToken((byte) 5, n.getOptions()));
			if(n.getFlags2() > 0)
				addChild(new WhitespaceToken((byte) 4, n.getFlags2()));
		}
		if(node.getFlags() > 0)
			addChild(new WhitespaceToken((byte) 1, node.getFlags()));
		if(node.getExtraFlags() > 0)
			addChild(new WhitespaceToken((byte) 0, node.getExtraFlags()));
	}

	/**
	 * this returns function index.
	 */
	public int getFunctionIndex() {
		return functionIndex;
	}

	/**
	 * this returns function object.
	 */
	public BaseFunction getFunction() {
		return function;
	}

	public void accept(FormulaVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * this puts its data to the FormulaWriter based on the grammar when the doc is saved.
	 */
	public void write(FormulaWriter out) {
		super.write(out);
		out.writeShort((short) functionIndex);
	}
	
	/**
	 * Return the byte size of this object for the formula size
	 */
	public short getSize() {
		return (short) (super.getSize() + 2);
	}
	
	public String getOperator() {
		return String.valueOf(functionIndex) + '(';
	}

	public boolean isValueClass() {			
		if (function != null) {
			return function.getArgumentCount() == 2;
		}
		return super.isValueClass();
	}

	public boolean isArrayClass() {
		if (function != null) {
			return function.getArgumentCount() == 3;
		}		
		return super.isArrayClass();
	}

	public boolean isReferenceClass() {
		if (function != null) {
			return function.getArgumentCount() == 1;
		}		
		return super.isReferenceClass();
	}

    public void setFunction(BaseFunction func) {
        function = func;        
    }	
}
