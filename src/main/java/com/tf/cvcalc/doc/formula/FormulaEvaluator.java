/*
 * Evaluates a formula token tree as a child-first stack machine: evaluate handles every child
 * before the token itself, so operands are already on the shared stack when their operator runs.
 * Binary reference operators pop two values and push the result of intersect, concatRanges or
 * union, and unary operators leave a null placeholder. Other tokens go through the subclass's
 * process hook before their own value is pushed. reset clears the stack and the finished flag
 * between runs, and flatten queues tokens in the same order evaluate visits them.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.CellRegion;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.util.RangeUtils;

import java.util.Queue;
import java.util.Stack;

public abstract class FormulaEvaluator
    implements FormulaVisitor, FormulaPart
{

    /**
     * Package-private, so subclasses must live in this package.
     */
    FormulaEvaluator()
    {
        stack = new Stack();
    }

    void reset()
    {
        finished = false;
        stack.clear();
    }

    /**
     * Container tokens only forward the walk to their children; visit(RangeOperator) from
     * FormulaVisitor is left to subclasses, since the class is abstract.
     */
    public void visit(ContainerToken node)
    {
        node.visitChildren(this);
    }

    public void visit(FuncVarToken node)
    {
        node.visitChildren(this);
    }

    public void visit(FuncToken node)
    {
        node.visitChildren(this);
    }

    public void visit(RootToken node)
    {
        node.visitChildren(this);
    }

    public void visit(CellRefToken node)
    {
        node.visitChildren(this);
    }

    public void visit(Ref3DCellToken node)
    {
        node.visitChildren(this);
    }

    /**
     * These tokens are no-ops here, so nothing below them is walked.
     */
    public void visit(WhitespaceToken node)
    {
    }

    public void visit(ArrayToken node)
    {
    }

    public void visit(MemAreaToken node)
    {
    }

    public void visit(MemAreaNode node)
    {
    }

    public void visit(MemBaseToken node)
    {
    }

    boolean isFinished()
    {
        return finished;
    }

    protected void evaluate(FormulaToken2 token)
        throws TokenException
    {
        for(int i = 0; i < token.getChildCount(); i++)
            evaluate(token.getChild(i));

        byte tokenType = token.getTokenClass();
        if(PtgTypes.isBinaryOp(tokenType))
        {
            // Children were evaluated left then right, so the right operand is on top.
            Object right = stack.pop();
            Object left = stack.pop();
            // Only classes 15, 16 and 17 are handled as binary operators; any other binary class
            // throws.
            if(tokenType == (byte)15)
            {
                stack.push(intersect(left, right));
                return;
            }
            if(tokenType == (byte)16)
            {
                stack.push(concatRanges(left, right));
                return;
            }
            if(tokenType == (byte)17)
            {
                stack.push(union(left, right));
                return;
            }
            throw new RuntimeException();
        }
        if(PtgTypes.isUnaryOp(tokenType))
        {
            // Unary operators are not computed: the operand is replaced by null, keeping one stack
            // value per operand.
            stack.pop();
            stack.push(null);
            return;
        }
        // AttrToken and ParenToken push nothing after the hook, and a token matching none of these
        // branches throws.
        process(token);
        if(token instanceof RefToken2)
            stack.push(((RefToken2)token).getReference());
        else
        if(token instanceof ReferenceErrorToken)
            stack.push(new ErrorFactory((byte)3));
        else
        if(tokenType == (byte)22)
            stack.push(null);
        else
        if(tokenType == (byte)23)
            stack.push(((StringToken)token).getValue());
        else
        if(tokenType == (byte)28)
            stack.push(ErrorFactory.fromCode(((ErrorToken)token).getErrorCode()));
        else
        if(tokenType == (byte)29)
            stack.push(new Boolean(((BooleanToken)token).getValue()));
        else
        if(token instanceof NumberToken)
            stack.push(new Double(((NumberToken)token).getValue()));
        else
        if(token instanceof ReservedToken)
            stack.push(null);
        else
        if(token instanceof AttrToken)
            ;
        else
        if(!(token instanceof ParenToken))
            throw new RuntimeException();
    }

    /**
     * Called once per token that is neither a binary nor a unary operator, after its children and
     * before its own value is pushed.
     */
    protected abstract void process(FormulaToken2 formulatoken2)
        throws TokenException;

    /**
     * Errors win, left first. Two plain ranges give their overlap, or ErrorFactory((byte)0) if
     * disjoint; otherwise both sides become Regions and every overlapping pair is kept, so 2
     * ranges against 3 yield at most 6 pieces, and no overlap at all yields the same error.
     */
    protected Object intersect(Object leftOperand, Object rightOperand)
    {
        if(leftOperand instanceof ErrorValue)
            return leftOperand;
        if(rightOperand instanceof ErrorValue)
            return rightOperand;
        if((leftOperand instanceof CellRange) && (rightOperand instanceof CellRange))
        {
            CellRange leftArea = (CellRange)leftOperand;
            CellRange rightArea = (CellRange)rightOperand;
            if(leftArea.intersects((CellRegion)rightArea))
            {
                CellRange intersection = new CellRange();
                intersection.setIntersection(leftArea, rightArea);
                return intersection;
            } else
            {
                return new ErrorFactory((byte)0);
            }
        }
        Object leftRegion = null;
        Object rightRegion = null;
        if(leftOperand instanceof CellRange)
        {
            Region temp = new Region();
            temp.addRange((CellRange)leftOperand);
            leftRegion = temp;
        } else
        {
            // A non-CellRange operand must be a Region here, or the cast fails.
            leftRegion = (Region)leftOperand;
        }
        if(rightOperand instanceof CellRange)
        {
            Region temp = new Region();
            temp.addRange((CellRange)rightOperand);
            rightRegion = temp;
        } else
        {
            rightRegion = (Region)rightOperand;
        }
        Region result = new Region();
        for(int loop = 0; loop < ((Region) (leftRegion)).getSize(); loop++)
        {
            CellRange leftArea = ((Region) (leftRegion)).getRange(loop);
            for(int j = 0; j < ((Region) (rightRegion)).getSize(); j++)
            {
                CellRange rightArea = ((Region) (rightRegion)).getRange(j);
                if(leftArea.intersects((CellRegion)rightArea))
                {
                    CellRange intersection = new CellRange();
                    intersection.setIntersection(leftArea, rightArea);
                    result.addRange(intersection);
                }
            }

        }

        if(result.getSize() > 0)
            return result;
        else
            return new ErrorFactory((byte)0);
    }

    /**
     * Each side is reduced to one CellRange, a Region through its merged range; an error on the
     * left is returned before the right is examined, and an operand of any other type reaches
     * RangeUtils.union as null.
     */
    protected Object union(Object leftOperand, Object rightOperand)
    {
        CellRange leftArea = null;
        CellRange rightArea = null;
        if(leftOperand instanceof Region)
            leftArea = ((Region)leftOperand).getMergedRange();
        else
        if(leftOperand instanceof CellRange)
            leftArea = (CellRange)leftOperand;
        else
        if(leftOperand instanceof ErrorValue)
            return leftOperand;
        if(rightOperand instanceof Region)
            rightArea = ((Region)rightOperand).getMergedRange();
        else
        if(rightOperand instanceof CellRange)
            rightArea = (CellRange)rightOperand;
        else
        if(rightOperand instanceof ErrorValue)
            return rightOperand;
        return RangeUtils.union(leftArea, rightArea);
    }

    /**
     * Both operands' ranges are kept separate in a new Region, left's first, with no merging;
     * errors pass through and other operand types add nothing.
     */
    protected Object concatRanges(Object left, Object right)
    {
        if(left instanceof ErrorValue)
            return left;
        if(right instanceof ErrorValue)
            return right;
        Region result = new Region();
        if(left instanceof Region)
            result.appendAll((Region)left);
        else
        if(left instanceof CellRange)
            result.addRange((CellRange)left);
        if(right instanceof Region)
            result.appendAll((Region)right);
        else
        if(right instanceof CellRange)
            result.addRange((CellRange)right);
        return result;
    }

    /**
     * True when PtgTypes reports the class as any of the func, func-var, attr, name, area, ref,
     * mem or array kinds.
     */
    protected boolean isFunctionToken(byte tokenType)
    {
        if(PtgTypes.isFuncType(tokenType))
            return true;
        if(PtgTypes.isFuncVarType(tokenType))
            return true;
        if(PtgTypes.isAttrType(tokenType))
            return true;
        if(PtgTypes.isNameType(tokenType))
            return true;
        if(PtgTypes.isAreaType(tokenType))
            return true;
        if(PtgTypes.isRefType(tokenType))
            return true;
        if(PtgTypes.isMemType(tokenType))
            return true;
        return PtgTypes.isArrayType(tokenType);
    }

    /**
     * Post-order like evaluate, so operands precede their operator in the queue; a ParenOpenToken
     * is dropped but its children are still queued.
     */
    protected void flatten(Queue q, FormulaToken2 token)
    {
        for(int loop = 0; loop < token.getChildCount(); loop++)
            flatten(q, token.getChild(loop));

        if(!(token instanceof ParenOpenToken))
            q.offer(token);
    }

    /**
     * Only reset assigns it in this class; isFinished exposes it.
     */
    protected boolean finished;
    /**
     * Operand stack shared with subclasses, holding literal values, references, error values or
     * null placeholders.
     */
    protected Stack stack;
}
