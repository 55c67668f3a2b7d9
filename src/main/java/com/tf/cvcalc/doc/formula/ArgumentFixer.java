/*
 * Visits a formula token tree and rewrites variable-argument function calls once their children
 * are done. IF and CHOOSE get marker tokens between arguments plus a closing jump, and a
 * one-operand SUM is swapped in its parent for a ReservedToken holding its children. Function
 * names come from the FunctionRegistry passed in.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.func.FunctionRegistry;

/**
 * This is the visitor for adding skip & jump tokens to refine arguments.
 */
public class ArgumentFixer implements FormulaVisitor {
	private FunctionRegistry functionTable;

	ArgumentFixer(FunctionRegistry functionTable) {
		this.functionTable = functionTable;
	}

	public void visit(ContainerToken i) {
		i.visitChildren(this);
	}

	public void visit(RangeOperator i) {
		i.visitChildren(this);
	}

	public void visit(FuncVarToken i) {
		// Descends first, so nested calls are rewritten before this one.
		visit((ContainerToken) i);

		// Only calls with a resolved function and an index below 255 are looked up by name.
		if (i.getFunction() != null && i.getFunctionIndex() < 255) {	
			String fname = functionTable.getFunctionName(i.getFunctionIndex());
			if (fname.equals("IF")) {
				for (int n = 1; n < i.getChildCount(); n++) {
					FormulaToken2 arg = i.getChild(n);
					if (n == 1) {
						// Each insert lands before the argument read at n, and the extra n++ plus
						// the loop step skip past that argument; children [c0,c1,c2] become
						// [c0,Skip,c1,Jump,c2] before the final Jump is appended.
						i.insertChild(n++, new SkipFormulaToken());
					}
					else if ( !(arg instanceof AttrToken)) {
					    i.insertChild(n++, new JumpFormulaToken());
					}
				}
				i.addChild(new JumpFormulaToken());
			}
			else if (fname.equals("CHOOSE")) {
				for (int n = 1; n < i.getChildCount(); n++) {
					FormulaToken2 arg = i.getChild(n);
					if (n == 1) {
						i.insertChild(n++, new ArrayMarkerToken());
					}
					else if ( !(arg instanceof AttrToken)) {
					    i.insertChild(n++, new JumpFormulaToken());
					}
				}
				i.addChild(new JumpFormulaToken());
			}
			else if (fname.equals("SUM")) {
				int ops = FormulaUtils.countOperands(i);
				if (ops == 1) {
				    ReservedToken token = new ReservedToken();
				    
					// The ReservedToken takes the old node's slot in the parent, so the node must
					// have a parent.
					FormulaToken2 par = i.getParent();
					int idx = par.indexOf(i);
					par.removeChild(i);
					par.insertChild(idx, token);
					
					for (int n = 0; n < i.getChildCount(); n++) {
					    token.addChild(i.getChild(n));
					}				
				}
			}
		}
			
	}

	public void visit(FuncToken i) {
		i.visitChildren(this);
	}

	public void visit(RootToken i) {
		i.visitChildren(this);
	}

	public void visit(CellRefToken i) {
		i.visitChildren(this);
	}

	public void visit(Ref3DCellToken i) {
		i.visitChildren(this);
	}

	public void visit(WhitespaceToken i) {
	}

	public void visit(ArrayToken i) {
	}

	public void visit(MemAreaToken i) {
		i.visitChildren(this);
	}

	public void visit(MemAreaNode i) {
		i.visitChildren(this);
	}

	public void visit(MemBaseToken i) {
		i.visitChildren(this);
	}
}
