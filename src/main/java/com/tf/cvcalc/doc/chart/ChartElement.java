package com.tf.cvcalc.doc.chart;

import com.tf.cvcalc.doc.formula.ArrayFormulaEvaluator;

/**
 * A part of a chart. It keeps the evaluator that turns the chart's series references
 * into values; a subclass makes its own empty copy and copies its state into it.
 */
public abstract class ChartElement implements Cloneable {

    /**
     * Evaluates the series formulas of the chart.
     */
    private ArrayFormulaEvaluator evaluator;

    /**
     * Returns the evaluator of the series formulas.
     *
     * @return the evaluator
     */
    public ArrayFormulaEvaluator getEvaluator() {
        return evaluator;
    }

    /**
     * Sets the evaluator of the series formulas.
     *
     * @param evaluator the evaluator
     */
    public void setEvaluator(ArrayFormulaEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Creates an empty element of the same class.
     *
     * @return the new element
     */
    protected abstract ChartElement createCopy();

    /**
     * Copies the state of this element into the target.
     *
     * @param target an element of the same class
     */
    public void copyTo(ChartElement target) {
        target.evaluator = this.evaluator;
    }

    /**
     * Returns a copy of this element: a new element from {@link #createCopy()} holding this state.
     *
     * @return the copy
     */
    @Override
    public Object clone() {
        ChartElement copy = createCopy();
        copyTo(copy);
        return copy;
    }
}
