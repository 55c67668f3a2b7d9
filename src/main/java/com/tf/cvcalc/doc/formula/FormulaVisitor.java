/*
 * Double-dispatch callbacks with one visit overload per formula token type. The overloads return
 * nothing, so an implementer keeps its results in its own state; FormulaEvaluator, for one, uses
 * an operand stack and leaves the RangeOperator overload to its subclasses.
 */
package com.tf.cvcalc.doc.formula;

public interface FormulaVisitor
{

    public abstract void visit(ContainerToken containertoken);

    public abstract void visit(RangeOperator rangeoperator);

    public abstract void visit(FuncVarToken funcvartoken);

    public abstract void visit(FuncToken functoken);

    public abstract void visit(RootToken roottoken);

    public abstract void visit(CellRefToken cellreftoken);

    public abstract void visit(Ref3DCellToken externnametoken);

    public abstract void visit(WhitespaceToken whitespacetoken);

    public abstract void visit(ArrayToken arraytoken);

    public abstract void visit(MemBaseToken membasetoken);

    public abstract void visit(MemAreaToken memareatoken);

    public abstract void visit(MemAreaNode memareanode);
}
