/*
 * Builds formula tokens in which cell references are recorded relative to an origin offset. The
 * constructors call init, which saves the two offsets before any node is visited. visit(NameNode)
 * parses each name as a range: depending on its flags, it becomes either an absolute RefToken2 or
 * a RefNToken holding coordinates minus the offsets. visit(TypedRefToken) builds an operator token
 * and visits its operands into it. For range operators it then merges the operand pairs into an
 * AreaToken2 or rejects them with a RuntimeException. Every visit saves current, attaches its new
 * token to the saved one, and restores it.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.RangeParser;
import com.tf.cvcalc.doc.Workbook;

public class OffsetFormulaBuilder extends FormulaBuilder 
{
  OffsetFormulaBuilder(Workbook doc, ExternalReference ref, int offX, int offY, boolean ri) 
  {
    this(doc, ref, offX, offY, ri, true);
  }
  
  OffsetFormulaBuilder(Workbook doc, ExternalReference ref, int offX, int offY, boolean ri, boolean ci) 
  {
    super(doc, ref);
    this.init(-1, offX, offY, ri, ci);
  }

  /// private member variables
  private int rowOffset;
  private int colOffset;
  
  @Override
  void init(int idx, int xOff, int yOff, boolean ri, boolean ci) 
  {
    // The base class gets the same values first; xOff is kept as rowOffset and yOff as colOffset,
    // and visit(NameNode) subtracts them from the first column and the first row respectively.
    super.init(idx, xOff, yOff, ri, ci);
    this.rowOffset = xOff;
    this.colOffset = yOff;
  }
  
  @Override
  public Object visit(NameNode ce, Object data) 
  {
    FormulaToken2 tmp = current;
    CellRange ref = new CellRange();
    
    try
    {
      RangeParser.parseText(document, ref, 0, 0, ce.getText(), strict);
      
      FormulaNode2 parent = (FormulaNode2) ce.getParent();
      // The absolute RefToken2 is kept when the parent node's type is 17, or when neither
      // isFrozenPanes nor isSplitPanes is set; otherwise the offset form below is used.
      if (parent.type == 17 || (!ref.isFrozenPanes() && !ref.isSplitPanes()))
      {
        current = new RefToken2(ref);
      } 
      else 
      {
        // relative parts are stored as offsets from the origin
        int x = (ref.isFrozenPanes()) ? ref.getFirstColumn() - rowOffset : ref.getFirstColumn();
        // Example: first column 5 with isFrozenPanes set and rowOffset 2 gives x = 3; without the
        // flag x stays 5. The row works the same way with colOffset.
        int y = (ref.isSplitPanes()) ? ref.getFirstRow() - colOffset : ref.getFirstRow();
        // Each coordinate is paired with its negated flag, so exactly the parts that had an offset
        // subtracted are marked differently in aref.
        CellRange aref = new CellRange(!ref.isFrozenPanes(), x, !ref.isSplitPanes(), y);
        
        current = new RefNToken(aref);
      }
    } 
    catch (Exception ex)
    {
      // Any parse failure keeps the raw text as a CellRefToken; the range-operator code below can
      // still join such tokens by name.
      current = new CellRefToken(ce.getText());
    }
    
    current.setNode(ce);
    tmp.addChild(current);
    current = tmp;
    
    return data;
  }
  
  public Object visit(TypedRefToken ce, Object data) 
  {
    FormulaToken2 tmp = current;
    // The operator token is made before the children are visited, so each child attaches itself to
    // it through current.
    if (PtgTypes.isRangeOperator(ce.getDataType())) 
    {
      current = new RangeOperator(ce.getDataType());
    } 
    else
    {
      current = new BinaryOperator(ce.getDataType());
    }
    
    ce.acceptChildren(this, data);
    current.setNode(ce);
    // After acceptChildren, children 0 and 1 are the left and right operands.
    FormulaToken2 first = current.getChild(0);
    FormulaToken2 second = current.getChild(1);
    
    if (PtgTypes.isRangeOperator(ce.getDataType())) 
    {
      if (isPendingArg(first)) 
      {
        throw new RuntimeException();
      } 
      else if (isPendingArg(second)) 
      {
        throw new RuntimeException();
      } 
      else if (isFunctionRef(first))
      {
        throw new RuntimeException();
      }
      else if (isFunctionRef(second))
      {
        throw new RuntimeException();
      }

      byte firstType = first.getTokenClass();
      byte secondType = second.getTokenClass();

      if (ce.getDataType() == 17) 
      {
        // Two plain references are merged; rng1 is changed in place to cover rng2 and takes rng2's
        // inverted flags.
        if (firstType == 36 && secondType == 36)
        {
          CellRange rng1 = ((RefToken2) first).getReference();
          CellRange rng2 = ((RefToken2) second).getReference();
          
          rng1.expandToInclude(rng2);
          rng1.setColumnHeaderVisible(!rng2.isRowHeaderShown());
          rng1.setOutlineVisible(!rng2.isColumnHeaderShown());
          
          // If the merged range is one cell (for example A1 with A1), no area is made and current
          // stays the range operator with both children.
          if(!rng1.isSingleCell())
          {
            current = new AreaToken2(rng1);
            FormulaUtils.moveSpaces(first, current);
          }
        } 
        else if (first instanceof CellRefToken) 
        {
          CellRefToken leftRef = (CellRefToken) first;
          String range = null;
          if (second instanceof CellRefToken) 
          {
            CellRefToken rightRef = (CellRefToken) second;
            // Names are joined with a colon, so "A1" and "B2" become "A1:B2" for parseArea; a
            // parse failure is rethrown as a RuntimeException.
            range = leftRef.getName() + ":" + rightRef.getName();
            
            try 
            {
              CellRange ref = parseArea(range);
              current = new AreaToken2(ref);
            } 
            catch (Exception ex) 
            {
              throw new RuntimeException();
            }
          } 
          else if (second instanceof IntegerToken2) 
          {
            IntegerToken2 right = (IntegerToken2) second;
            // A name and an integer are joined the same way; for example "A" and 3 give "A:3".
            range = leftRef.getName() + ":" + right.getIntValue();
            
            try 
            {
              CellRange ref = parseArea(range);
              current = new AreaToken2(ref);
            } 
            catch (Exception ex)
            {
              throw new RuntimeException();
            }
          } 
          else 
          {
            throw new RuntimeException();
          }
        }
        else if (first instanceof IntegerToken2) 
        {
          IntegerToken2 leftRef = (IntegerToken2) first;
          String range = null;
          if (second instanceof IntegerToken2) 
          {
            IntegerToken2 rightRef = (IntegerToken2) second;
            int start = leftRef.getIntValue();
            int end = rightRef.getIntValue();
            // Both integers must lie in 0..getMaxRow inclusive. Otherwise no area is built and
            // current stays the range operator. Example: 1 and 5 give "1:5".
            if (start >= 0 && start <= document.getMaxRow() && end >= 0 && end <= document.getMaxRow())
            {
              range = start + ":" + end;
              try 
              {
                CellRange ref = parseArea(range);
                current = new AreaToken2(ref);
              } 
              catch (Exception ex)
              {
                throw new RuntimeException();
              }
            }
          } 
          else 
          {
            throw new RuntimeException();
          }
        } 
      } 
      else 
      {
        // For the other operators, data type 15 gets an array-operand check, and LongValueToken
        // operands are rejected.
        if (ce.getDataType() == 15)
          checkArrayOperands(ce, first, second);
        if (first instanceof LongValueToken)
        {
          throw new RuntimeException();
        } 
        else if (second instanceof LongValueToken)
        {
          throw new RuntimeException();
        }
      }
    }
    
    // Whatever current now holds, either the operator or the area that replaced it, becomes a
    // child of the saved parent token.
    tmp.addChild(current);
    current = tmp;
    return data;
  }
  
  @Override
  public Object visit(IntegerToken ce, Object data) 
  {
    // Integer nodes are never accepted by this builder.
    throw new RuntimeException();
  }
  
}
