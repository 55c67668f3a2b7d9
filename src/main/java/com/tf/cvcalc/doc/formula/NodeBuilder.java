package com.tf.cvcalc.doc.formula;

import java.util.Stack;

/**
 * Builds the formula syntax tree while {@link FormulaParser} runs: it keeps
 * the nodes made so far on a stack and hands a closing node its children
 * (the JJTree parser state).
 */
public class NodeBuilder {

    private Stack nodes = new Stack();
    private Stack marks = new Stack();

    /** number of nodes on the stack */
    private int sp = 0;

    /** the stack size when the current node scope was opened */
    private int mk = 0;

    /**
     * Clears the builder so that it can build a new tree.
     */
    public void reset() {
        nodes.removeAllElements();
        marks.removeAllElements();
        sp = 0;
        mk = 0;
    }

    /**
     * Removes the node on top of the stack and returns it.
     */
    public FormulaNode popNode() {
        if (--sp < mk) {
            mk = ((Integer) marks.pop()).intValue();
        }
        return (FormulaNode) nodes.pop();
    }

    private void pushNode(FormulaNode n) {
        nodes.push(n);
        ++sp;
    }

    /**
     * Drops the nodes pushed since the scope of the given node opened.
     */
    public void clearNodeScope(FormulaNode n) {
        while (sp > mk) {
            popNode();
        }
        mk = ((Integer) marks.pop()).intValue();
    }

    /**
     * Opens the scope of a new node: the nodes pushed from here on become its children.
     */
    public void openNodeScope(FormulaNode n) {
        marks.push(Integer.valueOf(mk));
        mk = sp;
        n.enter();
    }

    /**
     * Closes the node's scope, giving it the given number of nodes from the
     * top of the stack as children, and pushes it.
     */
    public void closeNodeScope(FormulaNode n, int num) {
        mk = ((Integer) marks.pop()).intValue();
        while (num-- > 0) {
            FormulaNode c = popNode();
            c.setParent(n);
            n.setChild(c, num);
        }
        n.exit();
        pushNode(n);
    }

    /**
     * Closes the node's scope; if the condition holds, the node gets all
     * nodes pushed within its scope as children and is pushed, else it is dropped.
     */
    public void closeNodeScope(FormulaNode n, boolean condition) {
        if (condition) {
            int a = sp - mk;
            mk = ((Integer) marks.pop()).intValue();
            while (a-- > 0) {
                FormulaNode c = popNode();
                c.setParent(n);
                n.setChild(c, a);
            }
            n.exit();
            pushNode(n);
        } else {
            mk = ((Integer) marks.pop()).intValue();
        }
    }
}
