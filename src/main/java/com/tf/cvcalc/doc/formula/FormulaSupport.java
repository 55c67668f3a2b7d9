/*
 * Bundles the compiler, parser, evaluator and function table built for one workbook, and adds
 * helpers that work directly on encoded formulas: a token buffer whose first two bytes give the
 * number of token bytes that follow. extractRegions walks such a buffer token by token and
 * collects, per sheet, the cells and ranges it refers to. encodeRegion goes the other way and
 * builds a buffer that refers to a selection, and isRefRecord recognises the trailer encodeRegion
 * writes. Name tokens are resolved by running the workbook's formula engine evaluator on the
 * name's own data, so extraction depends on evaluation. evaluateRegion wraps the evaluator and
 * always yields a Region.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.NamedBlob;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;

public class FormulaSupport implements FormulaPart
{

    /**
     * Created in init(), which the constructor calls; a subclass override of init runs before the
     * subclass's own field initializers and constructor body.
     */
    protected FormulaCompiler compiler;
    protected FormulaParser parser;
    protected FormulaEvaluator2 evaluator;
    protected FunctionTable functions;

    protected Workbook workbook;

    /**
     * Reused by extractRegions as the target of every ref and area read, so its values only hold
     * until the next token is read, and concurrent extractRegions calls on one instance would
     * overwrite each other's values.
     */
    protected transient AreaReference scratchArea = new AreaReference();
    protected transient AreaReference scratchArea2 = new AreaReference();

    public FormulaSupport(Workbook workbook)
    {
        this.workbook = workbook;
        init();        
    }

    protected void init()
    {
        // The compiler is the only helper that also receives the workbook's formula table, plus a
        // true flag.
        compiler = new FormulaCompiler(workbook, workbook.getFormulaTable(), true);
        parser = new FormulaParser(workbook);
        evaluator = new FormulaEvaluator2(workbook);
        functions = new FunctionTable(workbook);
    }

    public final FormulaCompiler getCompiler()
    {
        return compiler;
    }

    public final FormulaParser getParser()
    {
        return parser;
    }

    public final FormulaEvaluator2 getEvaluator()
    {
        return evaluator;
    }
    
    public FunctionTable getFunctionTable()
    {
        return functions;
    }
   
    /**
     * Returns one Region per sheet that the formula refers to, in sheet order, holding the cells
     * and ranges its tokens name; ownerIndex is the sheet used for references that carry no sheet
     * of their own. Returns null when a token kind cannot be resolved to cells (array, error and
     * memory-area tokens), when a defined name evaluates to null, when acceptsBlob rejects an
     * external name, or when any exception is thrown while reading.
     */
    public final Region[] extractRegions(byte[] data, int ownerIndex)
    {
        // Formula structure:
        // [ ushort length ] [ byte[] tokens ]

        FormulaWriter reader = new FormulaWriter(workbook, data);

        // The stored length counts only token bytes, so the end offset adds the two header bytes;
        // e.g. a stored 7 means tokens at offsets 2 through 8 and a limit of 9.
        int limit = reader.readUnsignedShort() + 2;

        try
        {

            // One slot per sheet, indexed the same way as ownerIndex and the start and end sheet
            // numbers of 3-D references; empty slots are dropped at the end.
            Region[] relations = new Region[workbook.getSheetCount()];
            for (int i = 0, limit1 = workbook.getSheetCount(); i < limit1; i++)
            {
                relations[i] = new Region();
                relations[i].setSheetIndex(DocUtils.lookupIndex(workbook,i));
            }
            while (reader.getOffset() < limit)
            {
                // Each branch must consume exactly the payload bytes of its token; a branch that
                // reads too few or too many bytes shifts every following token.
                byte op = reader.readByte();                
                if (PtgTypes.isConstant(op))
                {
                    switch (op)
                    {
                        // Payload is a two-byte count followed by that many bytes.
                        case 23:
                            int strLength = reader.readUnsignedShort();
                            reader.skipBytes(strLength);
                            break;

                        case 28:
                        case 29:
                            reader.skipBytes(1);
                            break;

                        case 30:
                            reader.skipBytes(2);
                            break;

                        case 31:
                            reader.skipBytes(8);
                            break;

                        default:
                            break;
                    }
                }
                else if (op == 25)
                {
                    // When the next byte is 4, a two-byte count n follows and n + 1 two-byte
                    // entries are skipped, e.g. n = 2 skips 6 bytes; any other value is followed
                    // by a plain two-byte field.
                    if (reader.readByte() == 4)
                        reader.skipBytes((reader.readUnsignedShort() + 1) * 2);
                    else
                        reader.skipBytes(2);
                }
                else if (PtgTypes.isRef(op))
                {
                    // Single-cell references are recorded on the owner sheet only.
                    reader.readRange((CellRange)scratchArea);
                    relations[ownerIndex].appendCell(scratchArea.getFirstRow(),
                                                   scratchArea.getFirstColumn());
                }
                else if (PtgTypes.isArea(op))
                {
                    reader.readRangeFull((CellRange)scratchArea);
                    relations[ownerIndex].appendRange(scratchArea.getFirstRow(),
                                                   scratchArea.getFirstColumn(),
                                                   scratchArea.getLastRow(),
                                                   scratchArea.getLastColumn());
                }
                else if (PtgTypes.isFunction(op))
                {
                    reader.readUnsignedShort();
                }
                else if (PtgTypes.isFunctionVar(op))
                {
                    reader.skipBytes(1);
                    reader.readUnsignedShort();
                }
                else if (PtgTypes.isRef3d(op))
                {
                    // The token spans sheets start to end inclusive, and the same cell is added to
                    // each of them.
                    reader.readArea(scratchArea);
                    for (int i=scratchArea.getStart(), lim=scratchArea.getEnd(); i<=lim; i++)
                        relations[i].appendCell(scratchArea.getFirstRow(), scratchArea.getFirstColumn());
                }
                else if (PtgTypes.isArea3d(op))
                {
                    reader.readArea3d(scratchArea);
                    for (int i=scratchArea.getStart(), lim=scratchArea.getEnd(); i<=lim; i++)
                        relations[i].appendRange(scratchArea.getFirstRow(), scratchArea.getFirstColumn(), scratchArea.getLastRow(), scratchArea.getLastColumn());
                }
                else if (PtgTypes.isTableRef(op))
                {
                    // Seven payload bytes are consumed in total: one, then two, then four skipped.
                    int rowIndex = reader.readUnsignedByte() + 1;
                    int colIndex = reader.readUnsignedShort() + 1;

                    reader.skipBytes(4);
                }
                else if (PtgTypes.isName(op))
                {
                    // Name indices in the token are 1-based, hence the -1 when looking up the
                    // entry; encodeRegion writes index + 1 for the same store.
                    int nameIndex = reader.readUnsignedShort();
                    
                    DefinedName aDefinedName = workbook.getCellStore().getEntry(nameIndex-1);
                    if (aDefinedName.getData() != null)
                    {
                        byte[] data2 = aDefinedName.getData();
                        // The name's own formula is evaluated relative to the owner sheet, and the
                        // type of its result decides which sheets receive the ranges.
                        Object ref = workbook.getFormulaEngine().getEvaluator().evaluateFormula(
                                105, data2, ownerIndex);

                        if (ref == null)
                        {
                            return null;
                        }
                        else if (ref instanceof AreaReference){
                            AreaReference areaRef = (AreaReference)ref;
                            int start = areaRef.getStart();
                            int end = areaRef.getEnd();
                            for(int i=start;i<=end;i++){
                                relations[i].addRange((CellRange)ref);
                            }   
                        }
                        else if (ref instanceof CellRange)
                        {
                            relations[ownerIndex].addRange((CellRange)ref);
                        }
                        else if (ref instanceof Region)
                        {
                            Region region = (Region)ref;
                            int count = region.getSize();
                            // A Region result is placed on the sheet it reports through
                            // findIndexIn, not on the owner sheet.
                            int index = region.findIndexIn(workbook);
                            for (int i=0; i<count; i++)
                            {
                                relations[index].addRange(region.getRange(i));
                            }
                        }                                      
                    }
                    
                    continue;
                }
                else if (PtgTypes.isNameX(op))
                {
                    // The first index selects an ExternBookRef in the sheet list, whose own book
                    // index then selects an entry in the name table.
                    int bookIndex = reader.readUnsignedShort();
                    int nameIndex = reader.readUnsignedShort();
                    ExternBookRef aSheetRef = (ExternBookRef)
                                    workbook.getSheetList().getItem(bookIndex);
                    Object aNameTable = workbook.getNameTable().getItem(aSheetRef.getBookIndex());
                    // Locked entries are resolved through the workbook's own name store exactly
                    // like a plain name token; other entries are looked up as a blob and only
                    // checked with acceptsBlob, adding no ranges.
                    if (((ExportRange)aNameTable).isLocked())
                    {
                        DefinedName aDefinedName = workbook.getCellStore().getEntry(nameIndex-1);
                        if (aDefinedName.getData() != null)
                        {
                            byte[] data2 = aDefinedName.getData();
                            Object ref = workbook.getFormulaEngine().getEvaluator().evaluateFormula(
                                105, data2, ownerIndex);

                            if (ref == null)
                            {
                                return null;
                            }
                            else if (ref instanceof AreaReference){
                                AreaReference areaRef = (AreaReference)ref;
                                int start = areaRef.getStart();
                                int end = areaRef.getEnd();
                                for(int i=start;i<=end;i++){
                                    relations[i].addRange((CellRange)ref);
                                }   
                            }
                            else if (ref instanceof CellRange)
                            {
                                relations[ownerIndex].addRange((CellRange)ref);
                            }
                            else if (ref instanceof Region)
                            {
                                Region region = (Region)ref;
                                int count = region.getSize();
                                int index = region.findIndexIn(workbook);
                                for (int i=0; i<count; i++)
                                {
                                    relations[index].addRange(region.getRange(i));
                                }
                            }                                      
                        }
                    }
                    else {
                        NamedBlob blob = workbook.findCellRecord(bookIndex, nameIndex);
                        if (!acceptsBlob(blob))
                            return null;
                    }
                }
                else if (PtgTypes.isShortOperand(op))
                {
                    reader.skipBytes(2);
                }
                else if (PtgTypes.isArrayOperand(op) || PtgTypes.isMemArray(op))
                {
                    // Tokens whose cells cannot be determined from the stream abandon the whole
                    // extraction.
                    return null;
                }
                else if (PtgTypes.isErrorRef(op) || PtgTypes.isErrorArea(op))
                {
                    return null;
                }
                else if (PtgTypes.isMemArea(op))
                {
                	return null;
                }
                else if (PtgTypes.isOperator(op) || op != 21)
                {
                }
            }
            
            // Compacts to the non-empty regions, keeping sheet order; e.g. with three sheets and
            // references only on the second, a one-element array is returned. A formula with no
            // references yields an empty array, not null.
            int count = 0;
            for (int i = 0; i < relations.length; i++)
            {
                if (relations[i].getSize() > 0)
                    count++;
            }
            Region[] newRelations = new Region[count];
            int j = 0;
            for (int i = 0; i < relations.length; i++)
            {
                if (relations[i].getSize() > 0)
                    newRelations[j++] = relations[i];
            }
            return newRelations;
        }
        catch (Exception e)
        {            
        }
        return null;
    }

    /**
     * Returns true if the named blob should be parsed for dependencies, false otherwise.
     * 
     * @return true by default
     */
    protected boolean acceptsBlob(NamedBlob blob)
    {
    	return true;
    }
    
    /**
     * Builds a token buffer that refers to every range of the selection and returns it trimmed to
     * its exact size, header included. A single range that findRangeOwner matches on the active
     * sheet is written as token 35 with the 1-based index of that entry; otherwise ranges are
     * written as areas. The trailer is 25, 16 and a zero short for one range, and 34, the range
     * count, then a two-byte 4 for any other count, including zero.
     */
    public final byte[] encodeRegion(Region selection)
    {
        FormulaWriter writer = new FormulaWriter(workbook, 128);
        // Reserves the length header, which is filled in once all tokens are written.
        writer.skipBytes(2);
        int count = selection.getSize();
        if (count == 1)
        {
            CellRange range = selection.getRange(0);
            int index = workbook.getCellStore().findRangeOwner(workbook.getActiveSheetIndex(), range);
            if (index != -1)
            {
                writer.writeByte((byte) 35);
                writer.writeShort((short) (index + 1));
            }
            else
                writer.writeArea((byte) 0, range);
        }
        else
        {
            for (int i = 0; i < count; i++)
                writer.writeArea((byte) 0, selection.getRange(i));
        }
        if (count == 1)
        {
            writer.writeByte((byte) 25);
            writer.writeByte((byte) 16);
            writer.writeShort((short) 0);
        }
        else
        {
            writer.writeByte((byte) 34);
            // The range count is stored in a single byte.
            writer.writeByte((byte) count);
            writer.writeShort((short) 4);
        }

        // The offset equals the total bytes written; the header stores that minus its own two
        // bytes, matching what extractRegions and isRefRecord add back.
        short size = (short) writer.getOffset();
        writer.setPosition(0);
        writer.writeShort((short) (size - 2));

        byte[] data = writer.getBuffer();
        // Copies so the caller gets exactly size bytes rather than the whole writer buffer.
        byte[] returnArray = new byte[size];
        System.arraycopy(data, 0, returnArray, 0, size);

        return returnArray;
    }

    /**
     * Checks the last four token bytes for the trailers encodeRegion writes: 25 followed by 16 for
     * a single range, or a variable-argument function token whose two-byte field after one skipped
     * byte is 4, the layout used for several ranges.
     */
    public final boolean isRefRecord(byte[] aRecord)
    {
        FormulaWriter recordStream = new FormulaWriter(workbook, aRecord);
        // The read position is header plus length minus 4, so the stored length must cover at
        // least four token bytes.
        recordStream.setPosition(recordStream.readUnsignedShort() + 2 - 4);
        byte token = recordStream.readByte();
        if (token == 25)
        {
            if (recordStream.readByte() == 16)
            {
                return true;
            }
        }
        else if (PtgTypes.isFunctionVar(token))
        {
            recordStream.skipBytes(1);
            if (recordStream.readUnsignedShort() == 4)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Evaluates the formula on the given sheet; a non-Region result, including null, is replaced
     * by an empty Region for that sheet's page index, so callers never get null.
     */
    public Region evaluateRegion(byte[] data, int sheetIndex)
    {
        Object r = null;
        r = getEvaluator().evaluate(data, sheetIndex);
        Region region;
        if (r instanceof Region)
        {
            region = (Region)r;
        }
        else
        {   
            region = new Region(DocUtils.pageIndexOf(workbook.getSheet(sheetIndex)));
        }
        return region;
    }
    
    public Region evaluateRegion(byte[] data)
    {
        return evaluateRegion(data, workbook.getActiveSheetIndex());
    }
}
