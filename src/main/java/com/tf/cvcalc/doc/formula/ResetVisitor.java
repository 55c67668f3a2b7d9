/*
 * Clears the flags and extra flags of every node in a formula tree, recursing through children
 * with the same visitor. Each visit overload ignores its argument, returns null, and funnels into
 * resetNode. As a result, the reset covers the whole subtree whatever node type it starts from.
 */
package com.tf.cvcalc.doc.formula;

public class ResetVisitor implements ResultVisitor {

    public ResetVisitor() {
    }

    public Object visit(FormulaNode2 node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(AcceptingNode node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(TypedRefToken node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(UnaryNode node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(TypedAreaToken node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(FlagNode node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(FormulaIntegerToken node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(AreaToken node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(NameNode node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(NumericOperand node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(ErrorCodeNode node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(BooleanNode node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(RefToken node, Object arg) {
        resetNode(node);

        return null;
    }

    public Object visit(IntegerToken node, Object arg) {
        resetNode(node);

        return null;
    }

    /**
     * Clears this node before recursing, so each parent is cleared before its children. The
     * recursion depth equals the tree's depth.
     */
    private void resetNode(FormulaNode2 node) {
        node.setFlags(0);
        node.setExtraFlags(0);
        node.acceptChildren(this, null);
    }
}
