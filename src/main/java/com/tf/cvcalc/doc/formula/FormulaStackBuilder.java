/*
 * Evaluates each range operator and inserts a memory token above it in the formula tree. The token
 * holds the resulting area, an error value, or a function marker. Evaluation uses the inherited
 * evaluate and its stack. process throws TokenException when it meets a function or reserved
 * token, and visit turns that into a MemFuncToken. After the new token is inserted, finished is
 * set.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;

/**
 * Replaces range operators with memory tokens holding their evaluated result.
 */
public class FormulaStackBuilder extends FormulaEvaluator 
{

  public void visit(RangeOperator node) 
  {
    FormulaToken2 token = null;
    Region r;
    
    try 
    {
      evaluate((FormulaToken2) node);
      
      // evaluate leaves its result on the shared stack, so it is popped here.
      Object obj = stack.pop();
      if (obj == null)
       {
        token = new MemErrToken(ErrorFactory.valueOf(2));
      }
      else if (obj instanceof ErrorValue)
       {
        token = new MemErrToken(ErrorFactory.valueOf(((ErrorValue) obj).getCode()));
      }
      else
       {
        if (obj instanceof CellRange)
         {
          // this is a normal scenario -- a single refernce
          r = new Region();
          // The range is cloned into a fresh Region, so the memory token does not share the
          // evaluated object.
          r.addRange((CellRange) ((CellRange) obj).clone());
          token = new MemAreaToken(r);
        }
        else
         {
          // Any other non-error result is taken as a Region. It is kept only if the nearest
          // RefValidator ancestor accepts it at the operator's argument position.
          r = (Region) obj;
          FormulaToken2 parent = node.getParent();
          
          int argIndex = resolveIndex(parent, node);
          if (checkReference(argIndex, r, parent))
           {
            token = new MemAreaToken((Region) r.clone());
          }
          else
          {
            token = new MemErrToken(ErrorFactory.valueOf(2));
          }
        }
      }
    }
    catch (TokenException ex)
    {
      // must be a function...
      token = new MemFuncToken();
    }
    catch (OutOfMemoryError ex)
    {
      token = new FormulaMemNoMem();
    }
    
    if (token != null)
    {
      FormulaToken2 parent = node.getParent();
      // Inserting at the operator's own index keeps the argument order. The operator then becomes
      // the child of the new token.
      int index = parent.indexOf(node);
      parent.removeChild(node);
      token.addChild(node);
      parent.insertChild(index, token);
      finished = true;
    }
  }
  
  @Override
  protected void process(FormulaToken2 token)  throws TokenException
  {
    if (isFunctionToken(token.getTokenClass()))
    {
      throw new TokenException(this);
    }
    
    else if(token instanceof ReservedToken)
    {
      throw new TokenException(this);
    }
  }

  /**
   * Skips enclosing ParenToken nodes recursively. For a range inside two parens, the result is the
   * outer paren's index in its parent, not 0.
   */
  private int resolveIndex(FormulaToken2 parent, FormulaToken2 node)
  {
    
    /*** parens handling ***/
    if(parent instanceof ParenToken)
    {
      // this will work even if there are a chain of parens
      return resolveIndex(parent.getParent(), parent);
    }
    /***********************/
    
    return parent.indexOf(node);
  }
  
  /**
   * Climbs parents until it finds a RefValidator. argIndex stays relative to the first parent that
   * is not a paren.
   */
  private boolean checkReference(int argIndex, Region r, FormulaToken2 parent)
  {
    if(parent instanceof RefValidator)
     {
      return ((RefValidator)parent).accepts(argIndex, r);
    }
    else
     {
      return checkReference(argIndex, r, parent.getParent());
    }
  }
}
