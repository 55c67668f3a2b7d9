/*
 * Walks a parsed formula tree and sets the class of each range reference token, either to value
 * class or to 0x60, depending on the root type set through setRefType, the result and parameter
 * types the FunctionRegistry reports for each function argument, and the functions above the
 * token. setRefType must be called before adjust, since adjust stamps that type on the root.
 * adjust first normalizes classes bottom-up, then pushes an expected class pair down from the
 * root, together with two flags computed by matchesClass and checkArg that decide how the
 * reference tokens below are rewritten.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.func.BaseFunction;
import com.tf.cvcalc.doc.func.FunctionRegistry;

/**
 * Adjusts the reference classes of the tokens in a formula tree.
 */
public class ReferenceTypeAdjuster implements com.tf.cvcalc.base.formula.FormulaConstants
{

    /**
     * Root type used by every decision in a pass; its default of 0 falls to the last branch of
     * matchesClass and classForType.
     */
    private byte refType;
    private FunctionRegistry functions;


    ReferenceTypeAdjuster(FunctionRegistry functions)
    {
        this.functions = functions;
    }


    void adjust(RootToken root)
    {
        root.setRootType(refType);

        normalizeTree(root);

        // Root type 2 starts the descent with class 3, any other root type with class 1.
        int rootClass = classForType(refType);
        adjustNode(root, root, rootClass, rootClass, false, false);
    }

    /**
     * Root type 1 accepts classes 3 and 2; root type 2 accepts function children whose function
     * reports 1 or 2 arguments and otherwise class 3; every other root type accepts only class 2.
     */
    private boolean matchesClass(byte rootType, FormulaToken2 parent, BaseFunction fn,
            int tokenClass, FormulaToken2 child)
    {
        if (rootType == 1)
        {
            if (tokenClass == 3 || tokenClass == 2)
                return true;
        }
        else if (rootType == 2)
        {
            if (child instanceof FuncToken)
            {
                BaseFunction func = ((FuncToken) child).getFunction();
                if (func != null
                        && (func.getArgumentCount() == 1 || func.getArgumentCount() == 2))
                    return true;
            }
            else if (tokenClass == 3)
                return true;
        }
        else
        {
            if (tokenClass == 2)
                return true;
        }
        return false;
    }

    private int classForType(byte rootType)
    {
        return rootType == 2 ? 3 : 1;
    }


    /**
     * A function argument (a ReservedToken counts as function 4) in a class-3 slot fails when it
     * is not an array formula and reports 3 arguments; otherwise, unless the inherited flag
     * already holds, the result comes from matchesClass.
     */
    private boolean checkArg(BaseFunction fn, FormulaToken2 argToken, int argType,
            boolean isLegacy)
    {
        BaseFunction argFunc = null;
        if (argToken instanceof ReservedToken)
            argFunc = functions.getFunction(4);
        else if (argToken instanceof FuncToken)
            argFunc = ((FuncToken) argToken).getFunction();

        if (argFunc != null)
        {
            if (isLegacy)
                return true;

            if ((argType == 3) && !argFunc.isArrayFormula()
                    && argFunc.getArgumentCount() == 3)
            {
                return false;
            }

            FormulaToken2 p = argToken.getParent();
            return matchesClass(refType, p, fn, argType, argToken);
        }
        else
        {
            if (isLegacy)
                return true;

            FormulaToken2 p = argToken.getParent();
            return matchesClass(refType, p, fn, argType, argToken);
        }
    }


    /**
     * w and v are the result and parameter classes expected at this node, isLegacy and isReadOnly
     * the flags that govern rewriting; children are visited before the node's own class is
     * changed.
     */
    private void adjustNode(FormulaToken2 parent, FormulaToken2 node, int w, int v,
            boolean isLegacy, boolean isReadOnly)
    {
        if (node instanceof RootToken)
        {
            for (int i = 0; i < node.getChildCount(); i++)
            {
                FormulaToken2 child = node.getChild(i);
                // Each top-level child gets both flags from whether the root class matches it.
                boolean childLegacy = matchesClass(refType, node, null, w, child);
                adjustNode(node, child, w, v, childLegacy, childLegacy);
            }
        }
        else if (node instanceof BinaryOperator || node instanceof ReservedToken
                || node instanceof MemBaseToken)
        {
            if (node instanceof FuncToken || node instanceof ReservedToken)
            {
                boolean isConditional = false;
                BaseFunction func;
                if (node instanceof ReservedToken)
                    func = functions.getFunction(4);
                else
                {
                    func = ((FuncToken) node).getFunction();
                    if (node instanceof FuncVarToken
                            && ((FuncVarToken) node).getFunctionIndex() == 255)
                        isConditional = true;
                }

                if (func != null)
                {
                    // the argument index starts at 0 even when the first child is skipped
                    int arg = 0;

                    // For function index 255 the first child is not treated as an argument and is
                    // skipped.
                    for (int i = isConditional ? 1 : 0; i < node.getChildCount(); i++)
                    {
                        FormulaToken2 child = node.getChild(i);
                        // Attribute tokens other than ReservedToken are not arguments and do not
                        // advance arg.
                        if (!(child instanceof ReservedToken)
                                && child instanceof AttrToken)
                            continue;

                        int returnType = func.getResultType(arg);
                        int argType = func.getParamType(arg);

                        // The read-only flag starts equal to the legacy flag and is only
                        // rechecked, against the parameter type and the inherited read-only flag,
                        // when result and parameter types differ.
                        boolean childLegacy = checkArg(func, child, returnType, isLegacy);
                        boolean childReadOnly = childLegacy;
                        if (returnType != argType)
                            childReadOnly = checkArg(func, child, argType, isReadOnly);

                        adjustNode(node, child, returnType, argType, childLegacy,
                                childReadOnly);
                        arg++;
                    }
                }
            }
            else if (node instanceof MemBaseToken)
            {
                // Children of a MemBaseToken are always adjusted as class 3 with both flags
                // cleared.
                for (int i = 0; i < node.getChildCount(); i++)
                    adjustNode(node, node.getChild(i), 3, 3, false, false);
            }
            else
            {
                for (int i = 0; i < node.getChildCount(); i++)
                    adjustNode(node, node.getChild(i), w, v, isLegacy, isReadOnly);
            }
        }
        else if (node instanceof ParenToken)
        {
            // Parentheses are transparent: the child is adjusted with the paren's parent as its
            // parent.
            adjustNode(parent, node.getChild(0), w, v, isLegacy, isReadOnly);
        }

        if (node instanceof FormulaRangeRef)
        {
            FormulaRangeRef range = (FormulaRangeRef) node;

            // E.g. w = 3, v = 1 on a value-class token goes through adjustRef with the read-only
            // flag; w = 3 with any other v sets 0x60 only under root type 2 or a set legacy flag,
            // except non-legacy array-formula functions, which are left unchanged.
            if (w == 3)
            {
                if (range.isValueClass())
                {
                    if (v == 1)
                    {
                        adjustRef(parent, range, isReadOnly);
                    }
                    else
                    {
                        if (range instanceof FuncToken)
                        {
                            if (!isLegacy)
                            {
                                BaseFunction func = ((FuncToken) node).getFunction();
                                if (func != null && func.isArrayFormula())
                                    return;
                            }
                        }

                        if (refType == 2 || isLegacy)
                        {
                            range.setTokenClass((byte) 0x60);
                        }
                    }
                }
                else if (range.isArrayClass())
                {
                    if (!isReadOnly && v == 1)
                        range.setValueClass();
                }
            }
            else if (w == 1)
            {
                // Class 1 contexts resolve through adjustRef with the legacy flag; any w other
                // than 1 or 3 forces 0x60.
                adjustRef(parent, range, isLegacy);
            }
            else
            {
                range.setTokenClass((byte) 0x60);
            }
        }
    }

    /**
     * Legacy: root type 1 gives 0x60, otherwise value class only inside a reference context.
     * Non-legacy: when an array formula above propagates, array-class tokens are kept and others
     * get 0x60 under root type 1 or value class otherwise; without propagation the token becomes
     * value class.
     */
    private void adjustRef(FormulaToken2 parent, FormulaRangeRef range, boolean isLegacy)
    {
        if (isLegacy)
        {
            if (refType == 1)
            {
                range.setTokenClass((byte) 0x60);
            }
            else
            {
                if (isReferenceContext(parent))
                    range.setValueClass();
                else
                    range.setTokenClass((byte) 0x60);
            }
        }
        else if (propagates(parent, null))
        {
            if (range.isArrayClass())
                return;

            if (refType == 1)
                range.setTokenClass((byte) 0x60);
            else
                range.setValueClass();
        }
        else
            range.setValueClass();
    }

    /**
     * Climbs through BaseToken and ParenToken ancestors; the first function reached decides, true
     * only when it reports 3 arguments.
     */
    private boolean isReferenceContext(FormulaToken2 token)
    {
        if (token == null)
            return false;
        else if (token instanceof BaseToken || token instanceof ParenToken)
            return isReferenceContext(token.getParent());
        else if (token instanceof FuncToken)
        {
            BaseFunction func = ((FuncToken) token).getFunction();
            return func == null ? false : func.getArgumentCount() == 3;
        }
        return false;
    }

    /**
     * Climbs from token toward the root, carrying as parentFunction the nearest function passed
     * below the current token. A MemBaseToken or running past the root gives false. At the first
     * array-formula function it returns true unless the carried function is a non-array function
     * reporting 3 arguments and the array function's result type at that function's index is 3.
     */
    private boolean propagates(FormulaToken2 token, FuncToken parentFunction)
    {
        BaseFunction func = null;

        if (token == null)
            return false;
        else if (token instanceof MemBaseToken)
            return false;
        else if (token instanceof FuncToken)
            func = ((FuncToken) token).getFunction();
        else if (token instanceof ReservedToken)
            func = functions.getFunction(4);

        if ((func != null) && func.isArrayFormula())
        {
            if (parentFunction != null)
            {
                BaseFunction parentFunc = parentFunction.getFunction();
                if (parentFunc.isArrayFormula() || parentFunc.getArgumentCount() != 3)
                    return true;
                int arg = argIndexOf(token, parentFunction);
                if (func.getResultType(arg) != 3)
                    return true;
                else
                    return false;
            }
            else
                return true;
        }
        else
        {
            FormulaToken2 p = token.getParent();
            if (p != null)
                return propagates(p, func != null ? (FuncToken) token
                        : parentFunction);
            else
                return false;
        }
    }

    /**
     * When aToken is a function or ReservedToken this is the child index of aParentToken within
     * it; otherwise it climbs one level, passing aToken as the new child.
     */
    private int argIndexOf(FormulaToken2 aToken, FormulaToken2 aParentToken)
    {
        if (aToken == null)
            return -1;
        else if (aToken instanceof FuncToken || aToken instanceof ReservedToken)
            return aToken.indexOf(aParentToken);
        else
        {
            FormulaToken2 p = aToken.getParent();
            return argIndexOf(p, aToken);
        }
    }

    /**
     * Post-order: children first, then setValueClass is applied to a value-class range token whose
     * unwrapped token class is a reference class, or a value class that is not an array class.
     */
    private void normalizeTree(FormulaToken2 node)
    {
        for (int i = 0; i < node.getChildCount(); i++)
            normalizeTree(node.getChild(i));

        if (node instanceof FormulaRangeRef)
        {
            FormulaRangeRef range = (FormulaRangeRef) node;
            if (range.isValueClass())
            {
                byte tokenClass = FormulaUtils.getUnwrapped(node).getTokenClass();
                if (PtgTypes.isReferenceClass(tokenClass) || (PtgTypes.isValueClass(tokenClass) && !PtgTypes.isArrayClass(tokenClass)))
                    range.setValueClass();
            }
        }
    }


    public void setRefType(byte rootType)
    {
        this.refType = rootType;
    }
}
