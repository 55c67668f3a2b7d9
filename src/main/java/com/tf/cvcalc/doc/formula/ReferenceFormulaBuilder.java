/*
 * Builds formula tokens whose cell references end up sheet-qualified through one ExternBookRef,
 * which init appends to the workbook's sheet list. init stores that entry's position as refIndex,
 * so it must run before any visit; toReference, convertTokens and the error-token code all use it.
 * visit(NameNode) and visit(TypedRefToken) turn names and range operators into Ref3DToken,
 * Area3DToken, AreaToken2 or RefToken2 tokens. Some of these are repointed to another sheet-list
 * entry resolved through state. Once the whole tree is built, visit(AcceptingNode) runs
 * convertTokens from root. That pass replaces each remaining RefToken2 with a Ref3DToken or an
 * Area3DToken tied to refIndex.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.RangeParser;
import com.tf.cvcalc.doc.Workbook;

public class ReferenceFormulaBuilder extends FormulaBuilder 
{
  ReferenceFormulaBuilder(Workbook doc, ExternalReference ref, int sheetIdx, boolean ri) 
  {
    this(doc, ref, sheetIdx, ri, true);
  }
  
  ReferenceFormulaBuilder(Workbook doc, ExternalReference ref, int sheetIdx, boolean ri, boolean ci) 
  {
    super(doc, ref);
    this.init(sheetIdx, 0, 0, ri, ci);
  }
  
  @Override
  void init(int sheetIdx, int col, int row, boolean ri, boolean ci) 
  {
    super.init(sheetIdx, col, row, ri, ci);
    // The count is read before anything is added, so the new ExternBookRef records the name-table
    // size at build time as its book index, with sheetIdx as both its first and last tab.
    int nameStoreIndex = document.getNameTable().getCount();
    
    refCell = new ExternBookRef(nameStoreIndex, sheetIdx, sheetIdx);
    // The position returned by add is the refIndex used as the sheet-list index and type code for
    // every 3D token this builder makes.
    refIndex = document.getSheetList().add(refCell);
  }
  
  /// private member variables
  private ExternBookRef refCell;
  private int refIndex;
  
  @Override
  public Object visit(NameNode ce, Object data) 
  {
    FormulaToken2 tmp = current;
    CellRange ref = new CellRange();
    
    try
    {
      RangeParser.parseText(document, ref, 0, 0, ce.getText(), strict);

      FormulaNode2 parent = (FormulaNode2) ce.getParent();
      // Under a TypedRefToken whose data type is neither 17 nor 26, the reference becomes a
      // one-cell AreaReference on the first tab of the registered entry at once. Elsewhere it
      // stays a RefToken2, which the range handling or convertTokens changes later.
      if (parent instanceof TypedRefToken && (((TypedRefToken) parent).getDataType() != 17) && (((TypedRefToken) parent).getDataType() != 26)) 
      {
        /* need to implicitly convert the reference to an area reference */
        ExternBookRef bookRef = (ExternBookRef) document.getSheetList().get(refIndex);
        AreaReference aref = new AreaReference(bookRef.getFirstTab(), ref.getFirstRow(), ref.getFirstColumn());
        aref.setTypeCode(refIndex);
        current = new Ref3DToken(aref);
      } 
      else {
        current = new RefToken2(ref);
      }
    } 
    catch (Exception ex) {
      current = new CellRefToken(ce.getText());
    }
    
    current.setNode(ce);
    tmp.addChild(current);
    current = tmp;
    
    return data;
  }
  
  /**
   * Uses the builder's own sheet-list entry.
   */
  private FormulaToken2 toReference(CellRange ref) 
  {
    return toReferenceAt(ref, refIndex);
  }
  
  /**
   * Looks up the ExternBookRef at the given sheet-list index. A single cell yields a one-corner
   * AreaReference on the first tab; a larger range spans the first tab to the last tab with both
   * corners. The four flags are passed negated, and the type code is set to refSheetIndex.
   */
  private FormulaToken2 toReferenceAt(CellRange ref, int refSheetIndex) 
  {
    ExternBookRef bookRef = (ExternBookRef) document.getSheetList().get(refSheetIndex);
    AreaReference aref = null;
    if (ref.isSingleCell()) 
    {
      aref = new AreaReference(bookRef.getFirstTab(), !ref.isFrozenPanes(), ref.getFirstRow(), !ref.isSplitPanes(), ref.getFirstColumn());
    } 
    else 
    {
      aref = new AreaReference(bookRef.getFirstTab(), !ref.isFrozenPanes(), ref.getFirstRow(), !ref.isSplitPanes(), ref.getFirstColumn(), bookRef.getLastTab(), !ref.isRowHeaderShown(), ref.getLastRow(), !ref.isColumnHeaderShown(), ref.getLastColumn());
    }
    
    aref.setTypeCode(refSheetIndex);
    
    return new Area3DToken(aref);
  }
  
  public Object visit(TypedRefToken ce, Object data) 
  {
    FormulaToken2 tmp = current;
    if (PtgTypes.isRangeOperator(ce.getDataType())) 
    {
      current = new RangeOperator(ce.getDataType());
    } 
    else {
      current = new BinaryOperator(ce.getDataType());
    }
    
    ce.acceptChildren(this, data);
    current.setNode(ce);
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
        
        // Case: the left operand is itself a token of class 17 whose right child is a name, and
        // the right operand is sheet-indexed. The right operand is repointed only if several
        // conditions hold. Its entry must cover one tab, its name-table entry must be locked, and
        // the sheet's name must not be "#REF" in any case. The left name must also be an existing
        // sheet. Finally "name:sheetName" (for example "Sheet2:Sheet3") must resolve to an entry
        // that lists sheetName.
        if (first.getTokenClass() == 17 && second instanceof SheetIndexed)
        {
          // context sensitive handling
          FormulaToken2 leftPart = first.getChild(0);
          FormulaToken2 rightPart = first.getChild(1);
          if (rightPart instanceof CellRefToken)
          {
            CellRefToken rightRef = (CellRefToken) rightPart;
            SheetIndexed right = (SheetIndexed) second;
            
            ExternBookRef ref = (ExternBookRef) document.getSheetList().get(right.getSheetIndex());
            if(ref.getFirstTab() > -1 && ref.getFirstTab() == ref.getLastTab())
            {
              ExportRange nameRef = (ExportRange)document.getNameTable().get(ref.getBookIndex());
              if(nameRef.isLocked())
              {
                String sheetName = document.getSheet(ref.getFirstTab()).getName();
                if(sheetName.equalsIgnoreCase("#REF"))
                {	
                  // nothing...
                }
                else
                {
                  if(document.getSheetIndex(rightRef.getName()) > -1) 
                  {
                    int idx = state.resolveIndex(rightRef.getName() + ":" + sheetName);
                    if(idx > -1)
                    {
                      ref = (ExternBookRef) document.getSheetList().get(idx);
                      nameRef = (ExportRange)document.getNameTable().get(ref.getBookIndex());
                      if(nameRef.indexOfName(sheetName) > -1)
                      {
                        
                        // The left part is inserted at the same index first had, so operand order
                        // in the operator stays the same.
                        int modIdx = current.indexOf(first);
                        current.removeChild(first);
                        current.insertChild(modIdx, leftPart);
                        right.setSheetIndex(idx); 
                      }
                    }
                  }
                }
              }
            }
          }
        }
              
        else if (first instanceof Ref3DToken && secondType == 36/* RefToken2 */) 
        {
          // The 3D reference's AreaReference is widened in place to include rng and takes rng's
          // inverted flags, then it is wrapped as an area.
          AreaReference ref = ((Ref3DToken) first).getRef();
          CellRange rng = ((RefToken2) second).getReference();
          
          ref.expandToInclude(rng);
          ref.setColumnHeaderVisible(!rng.isRowHeaderShown());
          ref.setOutlineVisible(!rng.isColumnHeaderShown());
          
          current = new Area3DToken(ref);
          FormulaUtils.moveSpaces(first, current);
        } 
        else if (firstType == 36/* RefToken2 */
                 && secondType == 36/* RefToken2 */) 
        {
          CellRange rng1 = ((RefToken2) first).getReference();
          CellRange rng2 = ((RefToken2) second).getReference();
          
          rng1.expandToInclude(rng2);
          rng1.setColumnHeaderVisible(!rng2.isRowHeaderShown());
          rng1.setOutlineVisible(!rng2.isColumnHeaderShown());
          
          // Unlike the single-cell case in visit(NameNode), two merged references always become a
          // 3D token here, even when they cover one cell.
          current = toReference(rng1);
        } 
        
        else if (first instanceof CellRefToken)
        {
          CellRefToken leftRef = (CellRefToken) first;
          String range = null;
          if (second instanceof CellRefToken)
          {
            CellRefToken rightRef = (CellRefToken) second;
            range = leftRef.getName() + ":" + rightRef.getName();
            try
            {
              CellRange ref = parseArea(range);
              if (leftRef.getSheetIndex() > -1)
              {
                // A left name carrying its own sheet index is placed on the sheet-list entry that
                // indexOfRange gives for that single sheet, not on refIndex.
                current = toReferenceAt(ref, document.indexOfRange(leftRef.getSheetIndex(), leftRef.getSheetIndex(), null));
              } 
              else
              {
                current = toReference(ref);
              }
              
            }
            catch (Exception ex) 
            {
              // let this fall through
            }
          } 
          else if (second instanceof SheetIndexed)
          {
            SheetIndexed right = (SheetIndexed) second;
            ExternBookRef ref = (ExternBookRef) document.getSheetList().get(right.getSheetIndex());
                    
            if(ref.getFirstTab() > -1 && ref.getFirstTab() == ref.getLastTab())
            {
              ExportRange nameRef = (ExportRange)document.getNameTable().get(ref.getBookIndex());
              if(nameRef.isLocked())
              {
                String sheetName = document.getSheet(ref.getFirstTab()).getName();
                if(sheetName.equalsIgnoreCase("#REF"))
                {				  				  
                  // nothing...
                }
                else
                {
                  // The same chain of checks as above applies, but with the left operand being the
                  // name itself.
                  if(document.getSheetIndex(leftRef.getName()) > -1) 
                  {
                    int idx = state.resolveIndex(leftRef.getName() + ':' + sheetName);
                    if(idx > -1)
                    {
                      ref = (ExternBookRef) document.getSheetList().get(idx);
                      nameRef = (ExportRange)document.getNameTable().get(ref.getBookIndex());
                      if(nameRef.indexOfName(sheetName) > -1)
                      {
                        right.setSheetIndex(idx); // just reset the sheet index...
                        // The whole operator is replaced by the repointed right operand, and the
                        // left name is dropped.
                        current = second;
                      }			  
                    }
                  }
                }
              }
            }
          } 
          else if (second instanceof IntegerToken2) 
          {
            IntegerToken2 right = (IntegerToken2) second;
            range = leftRef.getName() + ":" + right.getIntValue();
            
            try {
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
            // Both rows must be in 0..getMaxRow; otherwise current stays the operator. Example: 2
            // and 9 give "2:9", which becomes a 3D reference on refIndex.
            if (start >= 0 && start <= document.getMaxRow() && end >= 0 && end <= document.getMaxRow()) 
            {
              range = start + ":" + end;
              try {
                CellRange ref = parseArea(range);
                current = toReference(ref);
              } 
              catch (Exception ex) 
              {
                throw new RuntimeException();
              }
            }
          } 
          else if (second instanceof CellRefToken) 
          {
            CellRefToken right = (CellRefToken) second;
            // Integer then name, for example 4 and "C", gives "4:C".
            range = leftRef.getIntValue() + ":" + right.getName();
            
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
        else if (first instanceof Ref3DCellToken) 
        {
          Ref3DCellToken leftRef = (Ref3DCellToken) first;
          String range = null;
          
          if (second instanceof CellRefToken) 
          {
            CellRefToken rightRef = (CellRefToken) second;
            range = leftRef.getName() + ":" + rightRef.getName();
            
            try
            {
              // buildArea places the range on the left token's own name index. A failure here
              // leaves the operator in place, while a failure in the integer branch below is
              // rethrown.
              AreaReference ref = buildArea(leftRef.getNameIndex(), range);
              
              current = new Area3DToken(ref);
            } 
            catch (Exception ex)
            {
              // let it fall through...
            }
          } 
          else if (second instanceof IntegerToken2) 
          {
            IntegerToken2 right = (IntegerToken2) second;
            range = leftRef.getName() + ":" + right.getIntValue();
            
            try 
            {
              AreaReference ref = buildArea(leftRef.getNameIndex(), range);
              current = new Area3DToken(ref);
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
        else if ((first.getTokenClass() == 26)) 
        {
          FormulaToken2 right = first.getChild(1);
          if ((right instanceof IntegerToken2)) 
          {
            if (second instanceof IntegerToken2) 
            {
              FormulaToken2 leftRef = first.getChild(0);
              if (leftRef instanceof StringToken) 
              {
                StringToken sref = (StringToken) leftRef;
                int idx = state.resolveIndex(sref.getValue());
                
                if (idx > -1) 
                {
                  int startRow = ((IntegerToken2) right).getIntValue();
                  int endRow = ((IntegerToken2) second).getIntValue();
                  String range = startRow + ":" + endRow;
                  try 
                  {
                    AreaReference ref = buildArea(idx, range);
                    current = new Area3DToken(ref);
                  } 
                  catch (Exception ex) 
                  {
                    // let it fall through...
                  }
                }
              }
            } 
            else 
            {
              throw new RuntimeException();
            }
          }
        }
      } 
      else 
      {
        // As in the offset builder, data type 15 gets an array-operand check, and LongValueToken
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
    
    tmp.addChild(current);
    current = tmp;
    return data;
  }
  
  @Override
  public Object visit(AcceptingNode ce, Object data) 
  {
    // convertTokens must run after super.visit, because it needs the complete tree under root.
    Object result = super.visit(ce, data);
    ReferenceFormulaBuilder.this.convertTokens(root);
    return result;
  }
  
  /**
   * Children are handled before their parent. Each replacement is a remove followed by an insert
   * at the same index in the parent, so the child count the caller's loop is using does not
   * change. The tok handled here must have a parent for its replacement to be inserted.
   */
  private void convertTokens(FormulaToken2 tok) 
  {
    for (int i = 0; i < tok.getChildCount(); ++i) 
    {
      FormulaToken2 child = tok.getChild(i);
      convertTokens(child);
    }
    
    if (tok instanceof RefToken2) 
    {
      CellRange ref = ((RefToken2) tok).getReference();
      // References already holding an AreaReference were made by this builder's 3D paths and are
      // left as they are.
      if (!(ref instanceof AreaReference)) 
      {
        AreaReference aref = new AreaReference((short) refIndex, ref);
        
        FormulaToken2 parent = tok.getParent();
        int index = parent.indexOf(tok);
        FormulaToken2 node;
        if(aref.isSingleCell())
          node = (FormulaToken2)new Ref3DToken(aref);
        else
          node = (FormulaToken2)new Area3DToken(aref);
        
        // Any children of the old token move to the replacement before it takes the old token's
        // slot.
        for (int i = 0; i < tok.getChildCount(); ++i) 
          node.addChild(tok.getChild(i));
        
        parent.removeChild(tok);
        parent.insertChild(index, node);
      }
    }
  }
  
  @Override
  public Object visit(ErrorCodeNode ce, Object data) 
  {
    FormulaToken2 tmp = current;
    // Error code 23 under a TypedRefToken whose data type is neither 17 nor 26 becomes a
    // Ref3DErrorToken tied to refIndex, matching the 3D conversion in visit(NameNode). Code 23
    // elsewhere becomes a plain ReferenceErrorToken, and every other code becomes an ErrorToken
    // carrying its byte.
    if (ce.parseByte() == 23) 
    {
      FormulaNode2 parent = (FormulaNode2) ce.getParent();
      if (parent instanceof TypedRefToken && ((TypedRefToken) parent).getDataType() != 17
               && ((TypedRefToken) parent).getDataType() != 26)
      {
        current = new Ref3DErrorToken(refIndex);
      } 
      else 
      {
        current = new ReferenceErrorToken();
      }
      
    } 
    else 
    {
      current = new ErrorToken(ce.parseByte());
    }
    
    current.setNode(ce);
    tmp.addChild(current);
    current = tmp;
    return data;
  }
  
}
