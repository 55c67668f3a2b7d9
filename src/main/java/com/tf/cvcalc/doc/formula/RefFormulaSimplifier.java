/*
 * Turns operator nodes of the parse tree into formula tokens and folds range expressions into
 * single reference tokens where the operands allow. visit swaps a new RangeOperator or
 * BinaryOperator into the shared current field, lets the children attach their tokens to it, then
 * inspects the two operands. Pairs such as two cell references, two integers, a cell and an
 * integer, or sheet-qualified references become one AreaToken2 or Area3DToken, and some
 * sheet-prefixed forms are repointed at a sheet index resolved through state. The result is added
 * to the saved parent and the parent restored, so nested operators build up bottom-first.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Workbook;

public class RefFormulaSimplifier extends FormulaBuilder
{

    /**
     * Package-private; this form passes true for bShared.
     */
    RefFormulaSimplifier(Workbook workbook, ExternalReference externalRef, boolean hasError)
    {
        this(workbook, externalRef, hasError, true);
    }

    RefFormulaSimplifier(Workbook workbook, ExternalReference externalRef, boolean hasError, boolean bShared)
    {
        super(workbook, externalRef);
        init(-1, 0, 0, hasError, bShared);
    }

    /**
     * Called for each operator node of the parse tree; the token it builds ends up as a child of
     * whatever token was current on entry.
     */
    public Object visit(TypedRefToken node, Object data)
    {
        // current is builder state shared with the child visits: it is swapped for the new
        // operator so the operands attach there, and restored at the end.
        FormulaToken2 outer = current;
        if(PtgTypes.isRangeOperator(node.getDataType()))
            current = new RangeOperator(node.getDataType());
        else
            current = new BinaryOperator(node.getDataType());
        node.acceptChildren(this, data);
        if(node.getDataType() != (byte)17)
            current.setNode(node);
        // The children's visits appended the left and right operands as children 0 and 1.
        FormulaToken2 left = current.getChild(0);
        FormulaToken2 right = current.getChild(1);
        if(PtgTypes.isRangeOperator(node.getDataType()))
        {
            // Range operands must be finished references: a pending argument or a function
            // reference on either side makes the whole visit throw.
            if(isPendingArg(left))
                throw new RuntimeException();
            if(isPendingArg(right))
                throw new RuntimeException();
            if(isFunctionRef(left))
                throw new RuntimeException();
            if(isFunctionRef(right))
                throw new RuntimeException();
            byte leftType = left.getTokenClass();
            byte rightType = right.getTokenClass();
            // Data type 17 with a nested type-17 left node and a sheet-indexed right operand: if
            // the right side's sheet-list entry covers one tab, its export range is locked and the
            // tab's name is not "#REF" in any letter case, the key cellName + ":" + sheetName is
            // resolved through state. Only when that index exists and its export range lists the
            // same sheet name is the nested left node replaced by its own left child and the right
            // operand repointed to the resolved index.
            if(node.getDataType() == (byte)17)
            {
                if(left.getTokenClass() == 17 && (right instanceof SheetIndexed))
                {
                    FormulaToken2 leftLeft = left.getChild(0);
                    FormulaToken2 leftRight = left.getChild(1);
                    if(leftRight instanceof CellRefToken)
                    {
                        CellRefToken ref1 = (CellRefToken)leftRight;
                        SheetIndexed ref2 = (SheetIndexed)right;
                        ExternBookRef bookRef1 = (ExternBookRef)document.getSheetList().get(ref2.getSheetIndex());
                        // getFirstTab above -1 and equal to getLastTab means the entry spans
                        // exactly one tab.
                        if(bookRef1.getFirstTab() > -1 && bookRef1.getFirstTab() == bookRef1.getLastTab())
                        {
                            ExportRange exportRange1 = (ExportRange)document.getNameTable().get(bookRef1.getBookIndex());
                            if(exportRange1.isLocked())
                            {
                                String sheetName1 = document.getSheet(bookRef1.getFirstTab()).getName();
                                if(!sheetName1.equalsIgnoreCase("#REF"))
                                {
                                    int sheetIndex1 = document.getSheetIndex(ref1.getName());
                                    if(sheetIndex1 > -1)
                                    {
                                        // For example, cell name "x" and sheet name "Data" give
                                        // the key "x:Data".
                                        int valIndex1 = state.resolveIndex((new StringBuilder()).append(ref1.getName()).append(":").append(sheetName1).toString());
                                        if(valIndex1 > -1)
                                        {
                                            ExternBookRef bookRef2 = (ExternBookRef)document.getSheetList().get(valIndex1);
                                            ExportRange exportRange2 = (ExportRange)document.getNameTable().get(bookRef2.getBookIndex());
                                            if(exportRange2.indexOfName(sheetName1) > -1)
                                            {
                                                // Inserting at the removed child's index keeps the
                                                // operands in left-right order.
                                                int idx = current.indexOf(left);
                                                current.removeChild(left);
                                                current.insertChild(idx, leftLeft);
                                                ref2.setSheetIndex(valIndex1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else
                if((left instanceof Ref3DToken) && rightType == (byte)36)
                {
                    AreaReference areaNode = ((Ref3DToken)left).getRef();
                    CellRange mergedArea = ((RefToken2)right).getReference();
                    areaNode.expandToInclude(mergedArea);
                    areaNode.setColumnHeaderVisible(!mergedArea.isRowHeaderShown());
                    areaNode.setOutlineVisible(!mergedArea.isColumnHeaderShown());
                    current = new Area3DToken(areaNode);
                    FormulaUtils.moveSpaces(left, current);
                } else
                if(leftType == (byte)36 && rightType == (byte)36)
                {
                    CellRange mergedArea = ((RefToken2)left).getReference();
                    CellRange other = ((RefToken2)right).getReference();
                    mergedArea.expandToInclude(other);
                    mergedArea.setColumnHeaderVisible(!other.isRowHeaderShown());
                    mergedArea.setOutlineVisible(!other.isColumnHeaderShown());
                    if(!mergedArea.isSingleCell())
                    {
                        current = new AreaToken2(mergedArea);
                        FormulaUtils.moveSpaces(left, current);
                    }
                } else
                if(left instanceof CellRefToken)
                {
                    CellRefToken leftReference = (CellRefToken)left;
                    if(right instanceof CellRefToken)
                    {
                        CellRefToken rightRef = (CellRefToken)right;
                        // Names "x" and "y" give the text "x:y" for parseArea.
                        String rangeRefStr = (new StringBuilder()).append(leftReference.getName()).append(":").append(rightRef.getName()).toString();
                        try
                        {
                            CellRange range = parseArea(rangeRefStr);
                            // A sheet-qualified left reference (index above -1) turns into a 3D
                            // area on the sheet that document.indexOfRange returns for that single
                            // index; the right reference's own sheet index is not consulted.
                            if(leftReference.getSheetIndex() > -1)
                            {
                                int xtiIndex = leftReference.getSheetIndex();
                                int sheetIndex2 = document.indexOfRange(xtiIndex, xtiIndex, null);
                                AreaReference areaNode = new AreaReference((short)sheetIndex2, range);
                                current = new Area3DToken(areaNode);
                            } else
                            {
                                current = new AreaToken2(range);
                            }
                        }
                        catch(Exception e)
                        {
                            // not a valid area: the range operator is kept as it is
                        }
                    } else
                    if(right instanceof SheetIndexed)
                    {
                        if(leftReference.getSheetIndex() == -1)
                        {
                            SheetIndexed cell = (SheetIndexed)right;
                            ExternBookRef bookRef1 = (ExternBookRef)document.getSheetList().get(cell.getSheetIndex());
                            if(bookRef1.getFirstTab() > -1 && bookRef1.getFirstTab() == bookRef1.getLastTab())
                            {
                                ExportRange exportRange1 = (ExportRange)document.getNameTable().get(bookRef1.getBookIndex());
                                if(exportRange1.isLocked())
                                {
                                    String sheetName1 = document.getSheet(bookRef1.getFirstTab()).getName();
                                    if(!sheetName1.equalsIgnoreCase("#REF"))
                                    {
                                        int sheetIndex1 = document.getSheetIndex(leftReference.getName());
                                        if(sheetIndex1 > -1)
                                        {
                                            int valIndex1 = state.resolveIndex((new StringBuilder()).append(leftReference.getName()).append(":").append(sheetName1).toString());
                                            if(valIndex1 > -1)
                                            {
                                                ExternBookRef bookRef2 = (ExternBookRef)document.getSheetList().get(valIndex1);
                                                ExportRange exportRange2 = (ExportRange)document.getNameTable().get(bookRef2.getBookIndex());
                                                if(exportRange2.indexOfName(sheetName1) > -1)
                                                {
                                                    cell.setSheetIndex(valIndex1);
                                                    current = right;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else
                    if(right instanceof IntegerToken2)
                    {
                        IntegerToken2 rightInt = (IntegerToken2)right;
                        String rangeRefStr = (new StringBuilder()).append(leftReference.getName()).append(":").append(rightInt.getIntValue()).toString();
                        try
                        {
                            CellRange range = parseArea(rangeRefStr);
                            current = new AreaToken2(range);
                        }
                        catch(Exception e)
                        {
                            throw new RuntimeException();
                        }
                    } else
                    {
                        // Any other right operand after a cell reference is rejected.
                        throw new RuntimeException();
                    }
                } else
                if(left instanceof IntegerToken2)
                {
                    IntegerToken2 leftReference = (IntegerToken2)left;
                    if(right instanceof IntegerToken2)
                    {
                        IntegerToken2 rightRef = (IntegerToken2)right;
                        int col1 = leftReference.getIntValue();
                        int col2 = rightRef.getIntValue();
                        // Both integers must lie in 0..document.getMaxRow() inclusive: 3 and 7
                        // pass and become "3:7", while -1 on either side throws before parsing.
                        if(col1 < 0 || col1 > document.getMaxRow() || col2 < 0 || col2 > document.getMaxRow())
                            throw new RuntimeException();
                        String rangeRefStr = (new StringBuilder()).append(col1).append(":").append(col2).toString();
                        try
                        {
                            CellRange range = parseArea(rangeRefStr);
                            current = new AreaToken2(range);
                        }
                        catch(Exception e)
                        {
                            throw new RuntimeException();
                        }
                    } else
                    if(right instanceof CellRefToken)
                    {
                        CellRefToken rightRef = (CellRefToken)right;
                        String rangeRefStr = (new StringBuilder()).append(leftReference.getIntValue()).append(":").append(rightRef.getName()).toString();
                        try
                        {
                            CellRange range = parseArea(rangeRefStr);
                            current = new AreaToken2(range);
                        }
                        catch(Exception e)
                        {
                            throw new RuntimeException();
                        }
                    } else
                    if(right instanceof Ref3DToken)
                    {
                        AreaReference rightRef = ((Ref3DToken)right).getRef();
                        short sheetIndex1 = rightRef.getColumn();
                        String sheetName1 = document.getFormulaContext().getSheetName(sheetIndex1);
                        rightRef.setTypeCode(state.resolveIndex((new StringBuilder()).append(leftReference.getIntValue()).append(":").append(sheetName1).toString()));
                        current = right;
                    } else
                    {
                        throw new RuntimeException();
                    }
                } else
                if(left instanceof Ref3DCellToken)
                {
                    Ref3DCellToken externNameToken = (Ref3DCellToken)left;
                    if(right instanceof CellRefToken)
                    {
                        CellRefToken rightRef = (CellRefToken)right;
                        String rangeRefStr = (new StringBuilder()).append(externNameToken.getName()).append(":").append(rightRef.getName()).toString();
                        try
                        {
                            AreaReference mergedArea = buildArea(externNameToken.getNameIndex(), rangeRefStr);
                            current = new Area3DToken(mergedArea);
                        }
                        catch(Exception e)
                        {
                            // not a valid area: the range operator is kept as it is
                        }
                    } else
                    if(right instanceof IntegerToken2)
                    {
                        IntegerToken2 rightRef = (IntegerToken2)right;
                        String rangeRefStr = (new StringBuilder()).append(externNameToken.getName()).append(":").append(rightRef.getIntValue()).toString();
                        try
                        {
                            AreaReference mergedArea = buildArea(externNameToken.getNameIndex(), rangeRefStr);
                            current = new Area3DToken(mergedArea);
                        }
                        catch(Exception e1)
                        {
                            throw new RuntimeException();
                        }
                    } else
                    {
                        throw new RuntimeException();
                    }
                } else
                if(left.getTokenClass() == (byte)26)
                {
                    FormulaToken2 rightFirst = left.getChild(1);
                    if(rightFirst instanceof IntegerToken2)
                    {
                        IntegerToken2 firstCol = (IntegerToken2)rightFirst;
                        if(!(right instanceof IntegerToken2))
                            throw new RuntimeException();
                        IntegerToken2 lastRow = (IntegerToken2)right;
                        FormulaToken2 leftFirst = left.getChild(0);
                        if(leftFirst instanceof StringToken)
                        {
                            StringToken sheetIndexToken = (StringToken)leftFirst;
                            int sheetIndex = state.resolveIndex(sheetIndexToken.getValue());
                            if(sheetIndex > -1)
                                try
                                {
                                    AreaReference areaNode = buildArea(sheetIndex, (new StringBuilder()).append(firstCol.getIntValue()).append(":").append(lastRow.getIntValue()).toString());
                                    current = new Area3DToken(areaNode);
                                }
                                catch(Exception e) { }
                        }
                    }
                }
            } else
            {
                if(node.getDataType() == (byte)15)
                    checkArrayOperands(node, left, right);
                if(left instanceof LongValueToken)
                    throw new RuntimeException();
                if(right instanceof LongValueToken)
                    throw new RuntimeException();
            }
        }
        // Whatever current now holds, the operator or its folded replacement, is attached to the
        // saved parent, which becomes current again.
        outer.addChild(current);
        current = outer;
        return data;
    }
}
