/*
 * Evaluates a compiled formula held as a byte array: a two-byte little-endian length, the token
 * bytes, and optional tail data holding array constants and range lists. loadFormula splits the
 * bytes between stream and tailStream and resets the per-evaluation state. evaluateTokens then
 * reads tokens in order, pushing constants, references and function results on the shared operands
 * stack, while operator and function tokens pop their inputs from it. evaluateFormula pops the
 * last operand and converts it through ArrayEvaluator for the requested mode, and evaluate and
 * evaluateArray then wrap ranges in a Region and replace references to sheet entries marked with
 * first tab 65535. Function calls pass through evaluateFunction, which checks the argument count
 * and picks either a scalar call or a per-element array fill.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ArrayValue;
import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.func.FunctionContext;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.CellRegion;
import com.tf.cvcalc.doc.ColumnSpan;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.FormulaOperand;
import com.tf.cvcalc.doc.NamedBlob;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BaseFunction;
import com.tf.cvcalc.doc.func.FunctionRegistry;
import com.tf.cvcalc.doc.util.RangeUtils;
import com.tf.common.debug.DebugFlags;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

public class FormulaEvaluator2 implements FormulaPart, FunctionContext {
    /**
     * Passed by evaluateFormula as the formula type; If and Choose attribute tokens are only
     * evaluated when the formula type differs from 1.
     */
    protected static final byte MODE_VALUE = 0x00;
    protected static final byte MODE_REFERENCE = 0x01;
    
    /** the ranged document.*/
    protected Workbook document;
    
    /** the format parsing result to be evaluated eventually.*/
    protected FormulaWriter stream;
    
    /** the formula operands stack for evaluation.*/
    protected Stack operands;
    
    /**
     * Set by loadFormula; when it is 1, the If and Choose attribute tokens skip their jump data
     * instead of evaluating the condition.
     */
    protected byte formulaType;
    
    /** set when an "If" attribute token has been evaluated.*/
    protected boolean ifPending;
    
    /** set when a "Choose" attribute token has been evaluated.*/
    protected boolean errorPending;
    
    /**
     * Set by the attribute tokens 1 and 65 and cleared by loadFormula at the start of each
     * evaluation.
     */
    protected boolean hasVolatile;
    
    /** passed to the value conversions of the unary and binary operators.*/
    protected boolean arrayContext;
    
    /** the context sheet index.*/
    protected int sheetIndex;
    
    /**
     * Created lazily by getSubParser on the same workbook and kept for later calls.
     */
    protected FormulaEvaluator2 subParser;
    
    /**
     * Offset base for relative references (tokens 0x2C and 0x2D) and the cell position handed to
     * functions; evaluate and evaluateArray always pass 0,0.
     */
    protected int baseCol , baseRow;
    
    /**
     * A value of -1 means no override; effectiveRow and effectiveCol use an override only when it
     * is above -1.
     */
    protected int overrideRow , overrideCol ;
    
    /**
     * Mode handed to convertResult for nearly every pushed operand; the value 102 also makes the
     * If, Choose and unknown attribute tokens skip their data.
     */
    protected  int evalMode ;
    
    /** the data following the tokens: array constants and range lists.*/
    protected FormulaWriter tailStream;
    
    /**
     * Range handed to functions; a non-null origin makes prepareArgs use conversion option 102 and
     * sets the forEval flag for the function call.
     */
    protected CellRange origin ;

    /**
     * Taken from the workbook in the constructor; functions are looked up in it by numeric id or
     * by name.
     */
    protected FunctionRegistry functionTable ;
    
    /**
     * The stream starts empty and is refilled by loadFormula on each evaluation, so one instance
     * can be reused for many formulas.
     */
    public FormulaEvaluator2(Workbook doc) {
        this.document = doc;
        this.functionTable = doc.getFunctionSet() ;
        this.stream = new FormulaWriter(doc , 0);
        this.operands = new Stack();
    }
    
    /**
     * Passes -1 for both overrides, so effectiveRow and effectiveCol fall back to the base cell.
     */
    protected void loadFormula(int mode , byte type, byte[] formula, int sheetIndex, int baseRow, int baseCol, CellRange pOrigin) {
    	loadFormula(mode , type, formula, sheetIndex,  baseRow,  baseCol ,  -1 ,-1, pOrigin) ;
    }
    
    /**
     * Must run before evaluateTokens, because it sets the stream position, the tail stream and the
     * state that the token handlers read.
     */
    protected void loadFormula(int mode , byte formulaType, byte[] formula, int sheetIndex, int baseRow, int baseCol,
    		int overrideRow , int overrideCol, CellRange pOrigin) {
    	
    	this.evalMode = mode ;
    	this.formulaType = formulaType;
        
        // At least the two-byte length header must be present; a shorter array is rejected before
        // any state changes.
        if(formula.length < 2) {
            throw new IllegalArgumentException();
        }
        
        // Little-endian length of the token part: bytes 0x0A,0x00 give 10, so the tokens occupy
        // bytes 2 to 11.
        int infoLength = ((formula[1] & 0xFF) << 8)
            | (formula[0] & 0xFF);
        
        // If the length covers the rest of the array there is no tail data. Otherwise the first
        // infoLength + 2 bytes, header included so evaluateFormula can read the length again,
        // become the token stream and the rest becomes tailStream. Example: a 20-byte array with
        // infoLength 10 gives 12 token bytes and 8 tail bytes. A length larger than the array
        // makes arraycopy throw IndexOutOfBoundsException.
        if(infoLength == formula.length - 2) {
            this.stream.load(formula);
            this.tailStream = null ;
        } else {
            byte[] data = new byte[infoLength + 2];
            System.arraycopy(formula, 0, data, 0, data.length);
            this.stream.load(data);
            
            data = new byte[formula.length - (infoLength + 2)];
            System.arraycopy(formula, infoLength + 2, data, 0, data.length);
            this.tailStream = new FormulaWriter(document , data);
        }
        this.sheetIndex = sheetIndex ;
        this.baseRow = baseRow;
        this.baseCol = baseCol;
        this.overrideRow = overrideRow ;
        this.overrideCol = overrideCol ;
        this.origin = pOrigin ;
        
        // Flags and the operand stack are cleared so that nothing from an earlier evaluation on
        // this instance leaks into this one.
        this.hasVolatile = false;
        this.ifPending = false;
        this.errorPending = false;
        this.operands.clear();
    }
    
    /**
     * Evaluates a formula using current active worksheet.
	 */
	public Object evaluate(byte[] formula) {
		// The workbook's active sheet supplies the context sheet.
		return evaluate(formula, document.getActiveSheetIndex());
	}

	/**
	 * Evaluates a formula using a worksheet.
	 * 
	 * @param formula
	 *            a formula to evaluate.
	 * @param sheetIndex
	 *            the sheetIndex to be used when evaluates a formula.
	 * @return the result, or null if the formula could not be parsed.
	 */
	public Object evaluate(byte[] formula, int sheetIndex) {
		// Evaluates in mode 106 with base cell 0,0 and no overrides.
		try {
			Object result = evaluateFormula(106, formula,
					sheetIndex, 0, 0);
			// A single range result is turned into a Region on the sheet it refers to (an
			// AreaReference's mapped start index, otherwise the given sheet), so callers receive a
			// Region for either result kind.
			if (result instanceof CellRange) {
				int sheetIdx = this.sheetIndexOf(result, sheetIndex);
				Region region = new Region(DocUtils.pageIndexOf(document
						.getSheet(sheetIdx)));
				region.addRange((CellRange) result);
				this.resolveReferences(region);
				result = region;
			} else if (result instanceof Region) {
				this.resolveReferences((Region) result);
			}
			return result;
		} catch (ParseFailure e) {
			return null;
		}
	}

	public Object evaluateArray(byte[] formula) {
		return evaluateArray(formula, document.getActiveSheetIndex());
	}

	/**
	 * Evaluates a formula as array formula using a worksheet.
	 * 
	 * @param formula
	 *            a formula to evaluate.
	 * @param sheetIndex
	 *            the sheetIndex to be used when evaluates a formula.
	 * @return the result, or null if the formula could not be parsed.
	 */
	public Object evaluateArray(byte[] formula, int sheetIndex) {
		try {
			// Evaluates in mode 105; unlike evaluate, a CellRange result is placed on the given
			// sheet without asking the range for its own sheet.
			Object result = evaluateFormula(105, formula,
					sheetIndex, 0, 0);
			Region region;
			if (result instanceof Region) {
				region = (Region) result;

				// The items flag is set on both Region paths before references are resolved.
				region.setItemsFlag(true);
				this.resolveReferences(region);

				return region;
			}
			if (result instanceof CellRange) {
				region = new Region(DocUtils.pageIndexOf(document
						.getSheet(sheetIndex)), (CellRange) result);

				region.setItemsFlag(true);
				this.resolveReferences(region);

				return region;
			}
			return result;
		} catch (ParseFailure e) {
			return null;
		}
	}

    /**
     * Walks every item of the region: error items are skipped, and an AreaReference whose
     * sheet-list entry has first tab 65535 is swapped for its editable copy. The region's sheet
     * index, when still -1, is taken from the first AreaReference found.
     */
    private void resolveReferences(Region region) {
        // Replace items array in the region which have deleted references with valid copied ones.
        for (int i = 0; i < region.getSize(); i++) {
            CellRange cellRef = region.getRange(i);

            if (cellRef instanceof ErrorValue) {
                continue;
            }

            if (cellRef instanceof AreaReference) {
                AreaReference aRef = (AreaReference) cellRef;

                if (isDeletedRef(aRef)) {
                    region.setRangeAt(i, (CellRange) aRef.copyAsEditable());
                }

                if (region.getSheetIndex() == -1) {
                    region.setSheetIndex(aRef.getColumn());
                }
            }
        }
    }

    /**
     * The reference's column value is used as an index into the workbook's sheet list, and that
     * entry is cast to ExternBookRef; a first tab of 65535 makes this return true.
     */
    private boolean isDeletedRef(AreaReference aRef) {
        ExternBookRef externBookRef = (ExternBookRef) document.getSheetList().get(aRef.getColumn());
        if (externBookRef.getFirstTab() == 65535) {
            return true;
        }
        return false;
    }
    
	/**
	 * Evaluates a formula using current active worksheet.
	 * 
	 * @exception ParseFailure
	 */
	public Object evaluateFormula(int mode, byte[] formula)
			throws ParseFailure {
		return evaluateFormula(mode, formula, document.getActiveSheetIndex(),
				0, 0);
	}
	
	public Object evaluateFormula(int mode, byte[] formula, int sheetIndex)
			throws ParseFailure {
		return evaluateFormula(mode, formula, sheetIndex, 0, 0 );
	}
    
    /**
     * The overloads fill in the active sheet, base cell 0,0, no origin and no overrides, and all
     * end in the synchronized eight-argument version.
     */
    public Object evaluateFormula(int mode, byte[] formula, int sheetIndex, int rowIndex, int colIndex) throws ParseFailure {
    	return evaluateFormula( mode, formula, sheetIndex , rowIndex ,  colIndex , null  );
    }

    public Object evaluateFormula(int mode, byte[] formula, int sheetIndex, int rowIndex, int colIndex, CellRange pOrigin) throws ParseFailure {
    	return evaluateFormula( mode, formula, sheetIndex , rowIndex ,  colIndex , -1 , -1 , pOrigin );
    }

	/**
	 * Evaluates the formula with current sheet. The formula token class should
	 * be specified. (In most cases, it is the cell type)
	 * 
	 * @param mode
	 *            a constant relevant to the token class.
	 * @param formula
	 *            the parsing result.
	 * @param sheetIndex
	 *            sheet index
	 * @param rowIndex
	 *            row index of reference offset base
	 * @param colIndex
	 *            col index of reference offset base
	 * @return the evaluated value to be converted by specified token class.
	 * @throws ParseFailure
	 */
    public synchronized Object evaluateFormula(int mode, byte[] formula, int sheetIndex, int rowIndex, int colIndex,int overrideRow, int overrideCol, CellRange pOrigin) throws ParseFailure {
        
    	// The formula type is always MODE_VALUE on this path, so If and Choose are evaluated
    	// unless the mode is 102.
    	this.loadFormula(mode , MODE_VALUE, formula, sheetIndex, rowIndex, colIndex , overrideRow , overrideCol , pOrigin);
    	// The header gives the token length; adding its own two bytes yields the offset just past
    	// the last token. Example: header 10 gives end 12, so tokens are read at offsets 2 to 11.
    	int end = stream.readUnsignedShort() + 2;
        
        try {
            // After the tokens run, the final value should be on top; an empty stack makes pop
            // throw, which the Throwable handler turns into null.
            this.evaluateTokens(this.operands , end, false);
            Object operand = this.operands.pop();
            Object result;
            // In modes 100 and 102 a value-class range reference at the top is resolved with token
            // class 64 at the effective cell, instead of going through the general conversion.
            if ((mode == 100 || mode == 102) && operand instanceof FormulaRangeRef && ((FormulaRangeRef) operand).isValueClass()) {
                // a cell shows the value of the reference its formula ends with
                result = ArrayEvaluator.evaluateWithType(mode, document, sheetIndex, (byte) 64, operand, effectiveRow(), effectiveCol());
            } else {
                result = ArrayEvaluator.evaluateOperand(mode, document, sheetIndex, operand, effectiveRow(),
                        effectiveCol());
            }
            // an empty cell's value in a formula is 0
            return result == null ? new Double(0.0) : result;
        } catch (ParseFailure e) {
            // Re-thrown so that evaluate and evaluateArray can map a ParseFailure to null.
            throw e;
        } catch (FunctionException e) {
            // Function errors, including error constants read by throwFormulaError, end the
            // evaluation with an error value that carries their code.
            return new ErrorFactory(e.getCode());
        } catch (Throwable e) {
            // Any other failure marks the workbook as not calculated and returns null.
            document.setCalculated(false);
            
            if(DebugFlags.DEBUG) {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * A FunctionException raised during conversion becomes an error value, so callers can always
     * push the result.
     */
    protected Object convertResult(int mode, Workbook document, int sheetIndex,
            Object operand) {
        
        try {
            return ArrayEvaluator.evaluateOperand(mode, document, sheetIndex, operand,
                    effectiveRow(), effectiveCol());
        } catch (FunctionException e) {
            return new ErrorFactory(e.getCode());
        }
    }
    
    /**
     * Always converts with mode 100, whatever evalMode is; used to reduce the If condition and the
     * Choose index to a value.
     */
    protected Object convertValue(Workbook document, int sheetIndex,
            Object operand) {
        
        try {
            return ArrayEvaluator.evaluateOperand(100, document, sheetIndex, operand,
                    effectiveRow(), effectiveCol());
        } catch (FunctionException e) {
            return new ErrorFactory(e.getCode());
        }
    }
    
    protected void push(Object operand) {
        this.operands.push(operand);
    }
    
    /**
     * Invokes the function, applies the token byte as formula type, converts with evalMode and
     * pushes, so every function token leaves exactly one operand.
     */
    protected void callFunction(BaseFunction function, byte formulaType, boolean arrayContext,
            Object[] args) throws FunctionException {
        Object result = this.invokeFunction(function, formulaType, arrayContext, args);
        result = this.applyFormulaType(formulaType, result, baseRow , baseCol);
        
        this.operands.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, result));
    }
    
    /**
     * Reads the one-byte error code that follows the token and throws, so an error constant ends
     * the whole evaluation with that error.
     */
    protected void throwFormulaError(Stack stack) throws FunctionException{
        byte errorCode = this.stream.readByte();
        throw new FunctionException(ErrorFactory.toErrorCode(errorCode));
    }
    
    /**
     * A name with data is returned itself after taking the token class; a null name, or one with
     * no data, yields error code 4.
     */
    protected Object wrapCellValue(byte typeClass, DefinedName cell) {
        Object result = null;
        if(cell != null && cell.getData() != null) {
            cell.setTokenClass(typeClass);
            result = cell;
        } else {
            result = new ErrorFactory((byte)4);
        }
        
        return result;
    }
    
    /**
     * For a locked export range, a 1-based nameIndex up to the cell-store count selects store
     * entry nameIndex - 1. Otherwise the cell record is looked up: when its name is not a
     * registered function its tag is returned (error 4 if there is none), and when it is a
     * function the record itself is returned so the 0xFF function call path can read the name.
     */
    protected Object resolveReference(byte typeClass, int externRef, int nameIndex) {
    	ExternBookRef eRef = ((ExternBookRef) document.getSheetList().get(externRef));
        ExportRange exportRange = (ExportRange) document.getNameTable().get(eRef.getBookIndex());
        if (exportRange.isLocked() && nameIndex <= document.getCellStore().count()) 
        {
        	return wrapCellValue( typeClass , document.getCellStore().getEntry( nameIndex - 1 )  );
        }
        NamedBlob cell = document.findCellRecord(externRef, nameIndex);
        if(null != cell) {
        	String cellName = cell.getName() ;
        	BaseFunction function = functionTable.findFunction( cellName ) ;
        	if( null  == function ) {
        		ensureCellValue( cell ) ;
        		return cell.getTag() ; 
        	} else 
        		return cell ;
        }
        return new ErrorFactory((byte)4);
    }

	/**
	 * The error tag is stored on the cell, so later lookups of the same record return it without
	 * recomputing.
	 */
	protected void ensureCellValue( NamedBlob cell ) {
		if( null == cell.getTag() )
			cell.setTag( new ErrorFactory((byte)4)) ;
	}
    
    /**
     * Does nothing here, so tokens 0x01 and 0x02 consume their two shorts and have no other
     * effect.
     */
    protected void skipPair(int onTrue , int onFalse ) {
    	
    }
    
	/**
	 * Reads tokens until the offset reaches end. Each case must consume exactly its own operand
	 * bytes or later tokens are read from the wrong offset. Every caller shown passes
	 * this.operands as stack, so cases that push to operands directly reach the same stack.
	 */
	protected void evaluateTokens(Stack stack , int end , boolean arrayContext) throws ParseFailure, FunctionException {
		
        while(this.stream.getOffset() < end) {
            byte oper = this.stream.readByte();
            
            switch(oper) {
                case(0x01):
                case(0x02):
                {
                    int i_nRow = this.stream.readShort();
                    int i_nCol = this.stream.readShort();

                    this.skipPair( i_nRow , i_nCol ) ;
                    
                    break;
                }
                
                // binary operators
                case(0x03):
                // Tokens 0x03 to 0x0E pop two operands and push one result; see applyBinary for
                // the arithmetic, concatenation and comparison cases.
                case(0x04):
                case(0x05):
                case(0x06):
                case(0x07):
                case(0x08):
                case(0x09):
                case(0x0a):
                case(0x0b):
                case(0x0c):
                case(0x0d):
                case(0x0e):
                {
                	applyBinaryToken( oper ) ;
                    break;
                }

                // reference operators
                case(0x0f):
                // Reference operators pop two ranges; applyOperator maps 0x0F to intersection,
                // 0x10 to a combined Region and 0x11 to union.
                case(0x10):
                case(0x11):
                	applyOperatorToken(oper);
                    break ;

                // unary operators
                case(0x12):
                // Tokens 0x12 to 0x14 replace the top operand; see applyUnary.
                case(0x13):
                case(0x14):
                {
                	applyUnaryToken( oper) ;
                    break;
                }

                case(0x15):
                    this.resetState();
                    break;

                case(0x16):
                    // A placeholder keeps an empty argument in its slot, so popArgs still takes
                    // the number of operands the call token declares.
                    stack.push(new MissingArgument());
                    break;
                        
                case(0x17):
                {
                    int nLen = this.stream.readUnsignedShort();
                    try {
                        // Decoded as UTF-16 little-endian without a byte-order mark; if the
                        // platform lacks that encoding, error code 2 is pushed instead.
                        String strConst = this.stream.readEncodedString(nLen, "UnicodeLittleUnmarked");
                        stack.push(strConst);
                    } catch(UnsupportedEncodingException e) {
                        if(DebugFlags.DEBUG) {
                            e.printStackTrace();
                        }
                        stack.push(new ErrorFactory((byte) 0x2));
                    }
                    break;
                }

                case(0x18):
                    // Token 0x18 aborts the evaluation; evaluateFormula re-throws and evaluate
                    // turns it into null.
                    throw new ParseFailure();

                case(0x19):
                {
                    byte attr = this.stream.readByte();
                    switch(attr) {
                        case 1:
                            // Attribute 1 sets the volatile flag and skips its two data bytes.
                            this.hasVolatile = true;
                            this.stream.skipBytes(2);
                            break;
                        case 2:
                            // The If condition is only evaluated outside mode 102 and formula type
                            // 1; otherwise its two-byte jump is skipped and the following tokens
                            // are read in sequence.
                            if (this.evalMode != 102 && this.formulaType != 1) {
                                this.evaluateIf();
                            } else {
                                this.stream.skipBytes(2);
                            }
                            break;
                        case 4:
                        {
                            // The jump table after the count holds argCount + 1 two-byte entries,
                            // so constSize for argCount 3 is 8 bytes.
                            int argCount = this.stream.readUnsignedShort();
                            int constSize = argCount * 2 + 2;
                            if (this.evalMode != 102 && this.formulaType != 1) {
                                this.evaluateChoose(argCount, constSize);
                            } else {
                                this.stream.skipBytes(constSize);
                            }
                            break;
                        }
                        case 16:
                            // Attribute 16 skips two bytes, applies function id 4 to the single
                            // top operand in array context with type class 64, and pushes the
                            // typed result without evalMode conversion.
                            this.stream.skipBytes(2);
                            this.push(ArrayEvaluator.applyFormulaType(
                                    this.invokeFunction(this.functionTable.getFunction(4), (byte) 64, true,
                                            this.popArgs(stack, 1)), (byte) 64));
                            break;
                        case 32:
                        // Attributes 32, 64 and 65 only skip two bytes; 65 also marks the formula
                        // volatile.
                        case 64:
                        case 65:
                            this.stream.skipBytes(2);
                            if (attr == 65) {
                                this.hasVolatile = true;
                            }
                            break;
                        default:
                            // Unknown attributes skip two bytes in mode 102; otherwise a two-byte
                            // count n is read and n + 1 more bytes are skipped.
                            if (this.evalMode == 102) {
                                this.stream.skipBytes(2);
                            } else {
                                this.skipBytes(this.stream.readUnsignedShort() + 1);
                            }
                            break;
                    }
                    break;
                }
                
                case(0x1C):
                    this.throwFormulaError(stack);
                    break;
                        
                case(0x1D):
                {
                    // One byte; any non-zero value is TRUE.
                    Boolean i_Bool = new Boolean(this.stream.readByte() != 0);
                    stack.push(i_Bool);
                    break;
                }
                        
                case(0x1E):
                {
                    // An unsigned 16-bit integer pushed as a Double, so 0xFFFF becomes 65535.0.
                    Double i_Intval = new Double(this.stream.readUnsignedShort());
                    stack.push(i_Intval);
                    break;
                }
                
                case(0x1F):
                {
                    // An 8-byte floating-point constant.
                    Double i_dVal = new Double(this.stream.readDouble());
                    stack.push(i_dVal);
                    break;
                }
                    
                case(0x20):
                case(0x40):
                case(0x60):
                {
                    // The seven bytes after an array token are skipped; the elements are read from
                    // tailStream, so array tokens consume the tail arrays in the order they
                    // appear.
                    this.stream.skipBytes(7);
                    Object i_value = this.readArrayConstant(oper);
                    stack.push(this.convertResult(
                            this.evalMode, this.document,
                            this.sheetIndex, i_value));
                    break;
                }
                    
                case 0x21:
                case 0x41:
                case 0x61:
                    {
                        // Fixed-argument functions take their argument count from the registry;
                        // popArgs returns the arguments in source order.
                        int funcId = this.stream.readUnsignedShort();
                        BaseFunction function = this.functionTable.getFunction(funcId);
                        int argCount = this.functionTable.getArgCount(funcId, null);
                        
                        Object[] args = this.popArgs(stack, argCount);
                        
                        callFunction( function, oper, true, args);
                    }
                    break;
        
                case 0x22:
                case 0x42:
                case 0x62:
                    {
                        // Variable-argument calls carry their own argument count byte before the
                        // function id.
                        int paramCount = (int)this.stream.readByte();
                        int funcID = this.stream.readUnsignedShort();
        
                        BaseFunction function = null;
                        // Id 0xFF calls a function by name: the first argument must be a NamedBlob
                        // whose name is looked up and which is then dropped from the list. If it
                        // is not, function stays null and invokeFunction pushes error code 4.
                        if (funcID == 0xFF) {
                            // the function is given by name as the first argument
                            Object[] args = this.popArgs(stack, paramCount);
                            
                            if (args[0] instanceof NamedBlob) {
                                NamedBlob nameCell = (NamedBlob)args[0];
                                String sName = nameCell.getName();
                                function = this.functionTable.findFunction(sName);
                                Object[] realArgs = new Object[args.length - 1];
                                System.arraycopy(args, 1, realArgs, 0, realArgs.length);
                                args = realArgs;
                            }
                            callFunction( function, oper, true, args);
                            break;
                        }
                            
                        function = this.functionTable.getFunction(funcID);
                        
                        // When an If attribute has run, the next call to id 1 pushes FALSE instead
                        // of calling the function, pops no arguments and clears the flag.
                        if (funcID == 1 && ifPending) {
                            ifPending = false;
                            this.push(new Boolean(false));
                            break;
                        }
                        // In the same way, after a Choose attribute the next call to id 100 pushes
                        // error code 2 without popping arguments and clears the flag.
                        if (funcID == 100 && errorPending) {
                            errorPending = false;
                            this.push(new ErrorFactory((byte) 0x2));
                            break;
                        }
                        Object[] args = this.popArgs(stack, paramCount);
                        this.callFunction( function, oper, true, args);
                    }
                    break;
                            
                case(0x23):
                case(0x43):
                case(0x63):
                    // Name tokens look up a cell-store entry by a 1-based index; see
                    // pushCellValue.
                    this.pushCellValue(oper);
                    break;
                    
                case(0x24):
                case(0x44):
                case(0x64):
                {
                    // A range read directly from the token stream, tagged with the token byte as
                    // its class, then converted by evalMode.
                    CellRange region = new CellRange();
                    this.stream.readRange(region);
                    region.setTokenClass(oper);
                    
                    stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, region));
                }
                break;

                case(0x25):
                case(0x45):
                case(0x65):
                    {
                        CellRange region = new CellRange();
                        this.stream.readRangeFull(region);
                        region.setTokenClass(oper);
                        
                        stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, region));
                    }
                    break;
            
                case(0x26):
                case(0x46):
                case(0x66):
                {
                    // Four bytes are skipped before the length of the enclosed subexpression. In
                    // array context the enclosed tokens are evaluated by popValue up to that
                    // length; otherwise they are skipped and a precomputed range list is read from
                    // tailStream.
                    this.stream.skipBytes(4);
                    int length = this.stream.readUnsignedShort();
        
                    if(arrayContext) {
                        Object result = this.popValue(this.stream.getOffset() + length, arrayContext);
                        result = ArrayEvaluator.applyFormulaType(result, oper);
                        
                        stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, result));
                    } else {
                        this.stream.skipBytes(length);
                        
                        Object result = this.readTailOperand(oper);
                        
                        stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, result));
                    }
                    break;
                }
                    
                case(0x27):
                case(0x47):
                case(0x67):
                    {
                        // Holds a stored error code before three skipped bytes. Outside array
                        // context the enclosed tokens are skipped and the stored error is pushed
                        // instead of their value.
                        byte errorCode = this.stream.readByte();
                        this.stream.skipBytes(3);
                        int length = this.stream.readUnsignedShort();
                        
                        if(arrayContext) {
                            Object result = this.popValue(this.stream.getOffset() + length, arrayContext);
                            result = ArrayEvaluator.applyFormulaType(result, oper);
                            
                            stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, result));
                        } else {
                            this.stream.skipBytes(length);
                        
                            ErrorFactory errValue = ErrorFactory.fromCode(errorCode);
                
                            stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, errValue));
                        }
                    }
                    break;
                    
                case(0x28):
                case(0x48):
                case(0x68):
                {
                    this.stream.skipBytes(4);
                    Object operand = null;
                    
                    int length = this.stream.readUnsignedShort();
                    // A zero length means no range list was stored in the tail, so an empty
                    // FormulaOperand is pushed instead of reading tailStream.
                    if(length > 0) {
                        operand = this.readTailOperand(oper);
                    } else {
                        operand = new FormulaOperand();
                    }
                    operand = ArrayEvaluator.applyFormulaType(operand, oper);
                    
                    stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, operand));
                    break;
                }
                    
                case(0x29):
                case(0x49):
                case(0x69):
                {
                    // The enclosed subexpression is always evaluated, whatever the array context,
                    // and the value it leaves on top gets the token's class.
                    int length = this.stream.readUnsignedShort();
                    Object result = this.popValue(this.stream.getOffset() + length, arrayContext);
                    result = ArrayEvaluator.applyFormulaType(result, oper);
                        
                    stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, result));
                    
                    break;
                }    

                case(0x2A):
                case(0x4A):
                case(0x6A):
                {
                    // Same layout as token 0x24, but read into a FormulaOperand.
                    FormulaOperand operand = new FormulaOperand();
                    this.stream.readRange(operand);
                    operand.setTokenClass(oper);
                    
                    stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, operand));
                    break;
                }
                
                case(0x2B):
                case(0x4B):
                case(0x6B):
                {
                    FormulaOperand operand = new FormulaOperand();
                    this.stream.readRangeFull(operand);
                    operand.setTokenClass(oper);
                    
                    stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, operand));
                    break;
                }    
                    
                case(0x2C):
                case(0x4C):
                case(0x6C):
                {
                    CellRange region = new CellRange();
                    // Relative form: the range is read relative to baseRow and baseCol.
                    this.stream.readRange(region, this.baseRow, this.baseCol);
                    region.setTokenClass(oper);
                    
                    stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, region));
                }
                break;
                
                case(0x2D):
                case(0x4D):
                case(0x6D):
                {
                    CellRange region = new CellRange();
                    this.stream.readRangeFull(region, this.baseRow, this.baseCol);
                    region.setTokenClass(oper);
                    
                    stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, region));
                }
                break;
                
                case(0x2E):
                case(0x4E):
                case(0x6E): 
                {
                    // Same as token 0x26 but without the four leading bytes.
                    int length = this.stream.readUnsignedShort();
                    if(arrayContext) {
                        Object result = this.popValue(this.stream.getOffset() + length, arrayContext);
                        result = ArrayEvaluator.applyFormulaType(result, oper);
                        
                        stack.push(this.convertResult(this.evalMode, this.document, this.sheetIndex, result));
                    } else {
                        this.stream.skipBytes(length); 
                        
                        Object operand = this.readTailOperand(oper);
                        stack.push(convertResult(this.evalMode, this.document, this.sheetIndex, operand));
                    }
                    break;
                }
                
                case(0x2F):
                case(0x4F):
                case(0x6F):
                {
                    Object operand = null;
                    
                    // Same as token 0x28 but without the four leading bytes.
                    int length = this.stream.readUnsignedShort();
                    if(length > 0) {
                        operand = this.readTailOperand(oper);
                    } else {
                        operand = new FormulaOperand();
                    }
                    operand = ArrayEvaluator.applyFormulaType(operand, oper);
                    
                    stack.push(convertResult(this.evalMode, this.document, this.sheetIndex, operand));
                    break;
                }
                case(0x39):
                case(0x59):
                case(0x79):
                {
                	// A sheet-list index and a name index; resolveReference decides between a
                	// cell-store entry, a cell record's tag and error code 4.
                	int iRef = this.stream.readUnsignedShort();
                    int nameIndex = this.stream.readUnsignedShort();
                    Object operand = this.resolveReference(oper, iRef, nameIndex);
                    stack.push(convertResult(this.evalMode, this.document, this.sheetIndex, operand));
                }
                break;
                
                case(0x3A):
                case(0x5A):
                case(0x7A):
                {
                    AreaReference region = new AreaReference();
                    this.stream.readArea(region);
                    // A start or end of -1 makes the reference be replaced by its editable copy
                    // before its class is set and it is pushed.
                    if(region.getStart() == -1 || region.getEnd() == -1) {
                        region = (AreaReference)region.copyAsEditable();
                    }
                    region.setTokenClass(oper);
                    
                    this.pushRef((ColumnSpan) region);
                    break;
                }    
                
                case(0x3B):
                case(0x5B):
                case(0x7B):
                    {
                        AreaReference region = new AreaReference();
                        this.stream.readArea3d(region);
                        if(region.getStart() == -1 || region.getEnd() == -1) {
                            region = (AreaReference)region.copyAsEditable();
                        }
                        region.setTokenClass(oper);
                        
                        this.pushRef((ColumnSpan) region);
                    }
                    break;
            
                case(0x3C):
                case(0x5C):
                case(0x7C):
                {
                    // Error references read the same area layout as tokens 0x3A and 0x3B and are
                    // pushed like them through pushRef.
                    com.tf.cvcalc.doc.ErrorValue errRef = new com.tf.cvcalc.doc.ErrorValue();
                    this.stream.readArea(errRef);
                    errRef.setTokenClass(oper);
                    
                    this.pushRef((ColumnSpan) errRef);
                    break;
                }
                
                case(0x3D):
                case(0x5D):
                case(0x7D):
                {
                    com.tf.cvcalc.doc.ErrorValue errRef = new com.tf.cvcalc.doc.ErrorValue();
                    this.stream.readArea3d(errRef);
                    errRef.setTokenClass(oper);
                    
                    this.pushRef((ColumnSpan) errRef);
                    break;
                }

                default:
                    // Any other opcode consumes only its own byte.
                    break;
            }
        }
    }

    /**
     * The index is popped and converted in mode 100; an array index uses its top-left element. The
     * offsets in the jump table count from its start, as the subtraction of constSize shows.
     * Example: argCount 3 (constSize 8) and index 2 skips 2 bytes, reads offset 20, skips 4 to the
     * table end, then skips 12 more to reach branch 2. An index outside 1..argCount follows the
     * last table entry instead.
     */
    protected void evaluateChoose(int argCount, int constSize) throws FunctionException {
        this.errorPending = true;
    
        Object result = this.convertValue(this.document, this.sheetIndex, this.operands.pop());
        
        if(result instanceof Object[][]) {
            result = ((Object[][])result)[0][0];
        }
    	int value = BaseFunction.toInt( Double.valueOf( FormulaValues.toDouble(this.document, false, false, result) ) );
        
        if(value >= 1 && value <= argCount) {
            this.stream.skipBytes((value -1) * 2);
            int branchSize = this.stream.readUnsignedShort();
            this.stream.skipBytes((argCount - value + 1) *2);
            this.skipBytesAfter(branchSize - constSize);
        } else {
            this.stream.skipBytes(argCount *2);
            int branchSize = this.stream.readUnsignedShort();
            this.stream.skipBytes(branchSize - constSize);
        }        
    }

    /**
     * Sets ifPending, reduces the popped condition to one value (the top-left element of an
     * array), and reads the two-byte jump length. A false condition skips that many bytes; a true
     * one continues with the next token.
     */
    protected void evaluateIf() throws FunctionException {
        this.ifPending = true;
        Object cond = this.convertValue(this.document, this.sheetIndex, this.operands.pop());
        if(cond instanceof Object[][]) {
            cond = ((Object[][])cond)[0][0];
        }
        boolean condition = FormulaValues.toBoolean(false, cond);
        int length = this.stream.readUnsignedShort();
        if (!condition){
            this.skipBytesOnFalse(length);
        }
    }

	/**
	 * These three wrappers only move the token stream; they are protected so each kind of skip can
	 * be replaced on its own.
	 */
	protected void skipBytes( int length ) {
		this.stream.skipBytes(length);
	}

	protected void skipBytesAfter( int i ) {
		this.stream.skipBytes(i);
	}
	
	protected void skipBytesOnFalse( int length ) {
		this.stream.skipBytes(length);
	}

    /**
     * Evaluates the enclosed tokens on the same stack up to end, pops the value they left, and
     * replaces references to sheet entries marked with first tab 65535 with editable copies.
     */
    protected Object popValue(int end, boolean array) throws FunctionException, ParseFailure {
    	this.evaluateTokens(this.operands, end, array);
        Object operand = this.operands.pop();
        if (operand instanceof Region) {
            this.resolveReferences((Region)operand);
        } else if (operand instanceof AreaReference) {
            AreaReference region = (AreaReference)operand;
            if (this.isDeletedRef(region)) {
                operand = region.copyAsEditable();
            }
        }
        
        return operand;
    }
    
    /**
     * Pops nArgCount operands and reverses them, so with stack bottom-to-top A, B, C and a count
     * of 2 the result is [B, C]. Too few operands raise error code 2.
     */
    protected Object[] popArgs(Stack stack, int nArgCount) throws FunctionException {
        Object[] args = null;
        
        List list = new ArrayList(nArgCount);
        try {
            for(int index = 0 ; index < nArgCount ; index++) {
                Object obj = stack.pop();
                list.add(obj);
            }
        } catch(EmptyStackException e){
        	throw new FunctionException((byte) 2);
        }
        Collections.reverse(list);
        
        args = list.toArray();
        return args;
    }
    
    /**
     * A function that was not found becomes error code 4 rather than an exception; otherwise this
     * instance's sheet, base cell, overrides and origin are passed on.
     */
    protected Object invokeFunction(BaseFunction function, byte funType, boolean arrayContext, Object[] args) throws FunctionException {
        if (function == null) {
        	return new ErrorFactory((byte)4) ;
        }
		return this.evaluateFunction(this.document, function, args, sheetIndex , baseRow , baseCol,
				overrideRow , overrideCol , funType, this.origin);
    }
    
    /**
     * Only the type is used here; the row and column are accepted but not read.
     */
    protected Object applyFormulaType(byte type, Object operand, int i_row , int i_col) throws FunctionException {
        return ArrayEvaluator.applyFormulaType(operand, type);
    }
    
    // unary expr with constant
    protected final ArrayValue applyUnaryArray(byte type, Object[][] operand) {
        Object[][] result = ArrayEvaluator.createArrayOf(operand);
        
        for(int i = 0; i < result.length; i++) {
            for(int j = 0; j < result[i].length; j++) {
                try {
                    result[i][j] = this.applyUnary(
                            type, ArrayEvaluator.getElementAt(operand, i, j)
                    );
                } catch(FunctionException e) {
                    result[i][j] = new ErrorFactory(e.getCode());
                }
            }
        }
        return new ArrayValue((byte)0x60, result);
    }
    
    /**
     * 0x13 negates and 0x14 divides by 100, so 50 gives 0.5; any other type, such as 0x12, returns
     * the operand unchanged.
     */
    protected Object applyUnary(byte type, Object operand) throws FunctionException {
        if(type == (byte)0x13) {
            double value = FormulaValues.toDouble(document, this.arrayContext, false, operand);
            return new Double(-value);
        } else if(type == (byte)0x14) {
            double value = FormulaValues.toDouble(document, this.arrayContext, false, operand);
            return new Double(value * 0.01);
        } else {
            return operand;
        }
    }
    
    /**
     * The result shape comes from both inputs and each side supplies its element through
     * getElementAt; as with unary arrays, an element's error stays in its own cell.
     */
    protected final ArrayValue applyBinaryArray(byte type, Object[][] op1, Object[][] op2) {
        Object[][] result = ArrayEvaluator.createArrayForBoth(op1, op2);
        
        for(int i = 0; i < result.length; i++) {
            for(int j = 0; j < result[i].length; j++) {
                try {
                    result[i][j] = this.applyBinary(type,
                            ArrayEvaluator.getElementAt(op1, i, j),
                            ArrayEvaluator.getElementAt(op2, i, j));
                } catch(FunctionException e) {
                    result[i][j] = new ErrorFactory(e.getCode());
                }
            }
        }
        return new ArrayValue((byte)0x60, result);
    }
    
    /**
     * Arithmetic treats a null operand as 0. Division by a zero right operand yields error code 1,
     * and an infinite result yields error code 5; for example 2 ^ 3 gives 8.0.
     */
    protected Object applyBinary( byte ptgType, Object operand1, Object operand2 )  throws FunctionException {
        if(PtgTypes.isArithmetic(ptgType)) {
            double firstOp;
            double secOp;
            if (operand1 == null) {
                firstOp = 0;
            } else {
                firstOp = FormulaValues.toDouble(document, this.arrayContext, false, operand1);
            }
            if (operand2 == null) {
                secOp = 0;
            } else {
                secOp = FormulaValues.toDouble(document, this.arrayContext, false, operand2);
            }
            
            double value = 0.0d;
            switch(ptgType) {
                case (byte)0x03:
                    value = firstOp + secOp;
                    break;
                case (byte)0x04:
                    value = firstOp - secOp;
                    break;
                case (byte)0x05:
                    value = firstOp * secOp;
                    break;
                case (byte)0x06:
                    if (secOp == 0) {
                        return new ErrorFactory((byte)0x01);
                    }
                    value = firstOp / secOp;
                    break;
                case (byte)0x07:
                    value = Math.pow(firstOp, secOp);
                    break;
                default:
                    return null;
            }
            
            if(Double.isInfinite(value)) {
                return new ErrorFactory((byte) 0x5);
            } else {
                return new Double(value);
            }
    	}  
        
        // Concatenation converts each side to text with an empty operand as "", so 1 & "a" gives
        // "1a" when the number formats as "1".
        if(ptgType == (byte)0x08) {
        	String strLhs ;
        	if (operand1 == null) {
                strLhs = "";
            } else {
            	strLhs = FormulaValues.toStringValue( document ,  operand1 );
            }
             
            String strRhs ;
            if (operand2 == null) {
                strRhs = "";
            } else {
                strRhs = FormulaValues.toStringValue( document ,  operand2 );
            }
            return strLhs + strRhs;
        }
        
        // Operands of one kind are compared directly. Mixed kinds are compared by their type
        // codes, which orders numbers before strings before booleans, so 5 < "a" is TRUE.
        if(PtgTypes.isComparison(ptgType)) {
            int lType = valueType(operand1);
            int rType = valueType(operand2);
            
            boolean value = false;
            if(lType == rType) {
                if( lType == 1 ) {
                    double lhs = ((Number) operand1).doubleValue();
                    double rhs = ((Number) operand2).doubleValue();
                    value = compareNumbers(ptgType, lhs, rhs);
                } else if( lType == 2 ) {
                    String lhs = (String) operand1;
                    String rhs = (String) operand2;
                    value = compareStrings(ptgType, lhs, rhs);
                } else if ( lType == 3 ) { 
                    boolean lhs = ((Boolean) operand1).booleanValue();
                    boolean rhs = ((Boolean) operand2).booleanValue();
                    value = compareBooleans(ptgType, lhs ,rhs );
                } else { // both operands are empty
                    value = compareNumbers(ptgType, 0.0d, 0.0d);
                }
    
            } else {
                // an empty operand compares equal to zero, "" and FALSE
                if (lType == 0) {
                    rType = normalizeType( rType, operand2 );
                } else if (rType == 0) {
                    lType = normalizeType( lType, operand1 );
                }
                // When only one side is empty, the empty side counts as 0 and a number on the
                // other side keeps its value: empty < 5 compares 0 with 5, while empty = ""
                // becomes 0 = 0 after normalization.
                double lhs = (lType == 1 && rType == 0) ? ((Number) operand1).doubleValue() : (double)lType;
                double rhs = (rType == 1 && lType == 0) ? ((Number) operand2).doubleValue() : (double)rType;
                value = compareNumbers(ptgType, lhs, rhs);
            }
            return new Boolean(value);
        } 
        
        return null;
    }

	/**
	 * Zero, the empty string and FALSE normalize to type 0 so that they compare equal to an empty
	 * operand.
	 */
	private int normalizeType( int type , Object operand ) {
		int normalized = type ;
		if( type == 1 && ((Number)operand).doubleValue() == 0.0d )
			normalized = 0 ;
		else if( type == 2 && operand.equals("") )
			normalized = 0 ;
		else if( type == 3 && (Boolean)operand == false )
			normalized = 0 ;
		return normalized ;
	}
    
    /**
     * Unknown comparison types return true.
     */
    private boolean compareNumbers( byte ptgType, double firstOp, double secondOp ) {
        boolean value = false;
        switch(ptgType) {
            case (byte)0x09:
                value = firstOp < secondOp;
                break;
            case (byte)0x0a:
                value = firstOp <= secondOp;
                break;
            case (byte)0x0b:
                value = firstOp == secondOp;
                break;
            case (byte)0x0c:
                value = firstOp >= secondOp;
                break;
            case (byte)0x0d:
                value = firstOp > secondOp;
                break;
            case (byte)0x0e:
                value = firstOp != secondOp;
                break;
            default:
                value = true;
        }
        return value;
    }

    /**
     * Comparison ignores case, so "abc" = "ABC" is TRUE and "a" < "B" is TRUE.
     */
    private boolean compareStrings( byte ptgType, String firstOp, String secondOp  ) {
        boolean value = false;
        switch(ptgType) {
            case (byte)0x09:
                value = firstOp.compareToIgnoreCase(secondOp) < 0;
                break;
            case (byte)0x0a:
                value = firstOp.compareToIgnoreCase(secondOp) <= 0;
                break;
            case (byte)0x0b:
                value = firstOp.equalsIgnoreCase(secondOp);
                break;
            case (byte)0x0c:
                value = firstOp.compareToIgnoreCase(secondOp) >= 0;
                break;
            case (byte)0x0d:
                value = firstOp.compareToIgnoreCase(secondOp) > 0;
                break;
            case (byte)0x0e:
                value = firstOp.compareToIgnoreCase(secondOp) != 0;
                break;
            default:
                value = true;
        }
        return value;
    }
    
    /**
     * Booleans are compared as the numbers booleanToDouble gives them.
     */
    private boolean compareBooleans( byte ptgType, boolean firstOp, boolean secondOp ) {
        return compareNumbers( ptgType , FormulaValues.booleanToDouble(firstOp) ,
        		FormulaValues.booleanToDouble(secondOp) );
    }
    
    /**
     * Codes: 0 empty, 1 number, 2 string, 3 boolean. An error operand throws its own code, and any
     * other kind, such as an array or range, throws error code 2.
     */
    private int valueType(Object operand) throws FunctionException {
        if( operand == null ) {
            return 0 ;
        } else if( operand instanceof Number ) {
            return 1;
        } else if( operand instanceof String ) {
            return 2 ;
        } else if( operand instanceof Boolean ) {
            return 3 ;
        } else if( operand instanceof ErrorValue ) {
            throw new FunctionException(((ErrorValue) operand).getCode()) ;
        } else {
            throw new FunctionException((byte) 0x2);
        }
    }
    
    /**
     * Errors pass through unchanged. The common sheet is the context sheet unless an operand names
     * its own, the second operand's winning when both do. Two single ranges produce their
     * intersection or error code 0 if they are disjoint; a result on another sheet is wrapped in
     * an AreaReference through a new sheet-list entry.
     */
    protected Object intersectRanges(Object op1, Object op2) {
    	if (op1 instanceof ErrorValue) {
			return op1;
    	}
    	if (op2 instanceof ErrorValue) {
    		return op2 ;
    	}
    	int commonSheet = this.sheetIndex;
    	commonSheet = this.sheetIndexOf(op1, commonSheet);
    	commonSheet = this.sheetIndexOf(op2, commonSheet);

        if(op1 instanceof CellRange && op2 instanceof CellRange) {
            CellRange cell1 = (CellRange)op1;
            CellRange cell2 = (CellRange)op2;
            
            if (cell1.intersects((CellRegion)cell2)) {
                CellRange result = new CellRange();
                result.setIntersection(cell1, cell2);
                if (commonSheet != this.sheetIndex) {
                    int sheetCode = document.getSheetList().addCell(commonSheet);
                    AreaReference eRef = new AreaReference((short)sheetCode, result);
                    eRef.setStartAndEnd(commonSheet);
                    
                    eRef.setAllFlags(true);
                    
                    return eRef;
                } else {
                    result.setAllFlags(true);
                    return result;
                }
            } else {
                return new ErrorFactory((byte)0x00);
            }
        }
    
        CellRange cell1 = null;
        CellRange cell2 = null;

        // Otherwise both sides are treated as Regions, with single ranges wrapped, and every pair
        // of items is intersected.
        int sheet = DocUtils.pageIndexOf(this.document.getSheet(commonSheet));
        
        Region region1;
        if(op1 instanceof CellRange) {
            cell1 = (CellRange)op1;
            
            region1 = new Region(sheet);
            region1.addRange(cell1);
        } else {
            region1 = (Region)op1;
        }
        
        Region region2;
        if(op2 instanceof CellRange) {
            cell2 = (CellRange)op2;
            
            region2 = new Region(sheet);
            region2.addRange(cell2);
        } else {
            region2 = (Region)op2;
        }
        
        Region result = new Region(sheet);

        for (int i = 0; i < region1.getSize(); i++) {
            CellRange item1 = region1.getRange(i);
            
            for (int j = 0; j < region2.getSize(); j++) {
                CellRange item2 = region2.getRange(j);
                
                if(item1.intersects((CellRegion)item2)) {
                    CellRange area3d = new CellRange();
                    area3d.setIntersection(item1, item2);

                    // The sheet is derived from the whole operands, not from the individual items,
                    // so every pair lands on the same sheet.
                    int itemCommonSheet = this.sheetIndex;
                    itemCommonSheet = this.sheetIndexOf(op1, itemCommonSheet);
                    itemCommonSheet = this.sheetIndexOf(op2, itemCommonSheet);
                    
                    if (itemCommonSheet != this.sheetIndex) {
                        int sheetCode = document.getSheetList().addCell(itemCommonSheet);
                        AreaReference eRef = new AreaReference((short)sheetCode, area3d);
                        eRef.setStartAndEnd(itemCommonSheet);
                        
                        result.addRange(eRef);
                    } else {
                        result.addRange(area3d);
                    }
                }
            }
        }
        
        // No overlapping pair gives error code 0, the same result as two disjoint single ranges.
        if (result.getSize() > 0) {
            result.setItemsFlag(true);
        } else {
            return new ErrorFactory((byte)0x00);
        }
        return result;
    }
    
    /**
     * Errors pass through; a Region is first collapsed to one range by getMergedRange. An operand
     * that is neither a range nor a Region gives error code 3, and a result on another sheet is
     * wrapped as an AreaReference like an intersection.
     */
    protected Object unionRanges(Object op1, Object op2) {
        CellRange rng1 = null;
        CellRange rng2 = null;
        
    	if (op1 instanceof ErrorValue) {
			return op1 ;
    	}
    	if (op2 instanceof ErrorValue) {
			return op2 ;
    	}
        int commonSheet = this.sheetIndex;
        commonSheet = this.sheetIndexOf(op1, commonSheet);
        
        
        if(op1 instanceof Region) {
            Region region = (Region)op1;
            rng1 = region.getMergedRange();
        } else {
            if(op1 instanceof CellRange) {
                rng1 = (CellRange)op1;
            }
        }
        
        commonSheet = this.sheetIndexOf(op2, commonSheet);
        
        if(op2 instanceof Region) {
            Region region = (Region)op2;
            rng2 = region.getMergedRange();
        } else {
            if(op2 instanceof CellRange) {
                rng2 = (CellRange)op2;
            }
        }
        
        if (rng1 == null || rng2 == null) {
            return new ErrorFactory((byte)0x03);
        }
        CellRange rng = RangeUtils.union(rng1, rng2);
        
        if (commonSheet != this.sheetIndex) {
            int sheetCode = document.getSheetList().addCell(commonSheet);
            AreaReference eRef = new AreaReference((short)sheetCode, rng);
            eRef.setStartAndEnd(commonSheet);
            
            eRef.setAllFlags(true);
            
            return eRef;
        } else {
            rng.setAllFlags(true);
            
            return rng;
        }
        
    }
    
    /**
     * Errors pass through; the ranges of both operands are appended in order into one Region on
     * the given sheet, and operands that are not ranges are left out.
     */
    protected Object buildArrayResult(Object op1, Object op2, int sheetIndex) {
    	if (op1 instanceof ErrorValue) {
			return op1 ;
    	}
    	if (op2 instanceof ErrorValue) {
			return op2 ;
    	}
        Region result = new Region(DocUtils.pageIndexOf(this.document.getSheet(sheetIndex)));
        
        if(op1 instanceof Region) {
            Region region = (Region)op1;
            result.appendAll(region);
        } else {
            if(op1 instanceof CellRange) {
                result.addRange((CellRange)op1);
            }
        }
        
        if(op2 instanceof Region) {
            Region region = (Region)op2;
            result.appendAll(region);
        } else {
            if(op2 instanceof CellRange) {
                result.addRange((CellRange)op2);
            }
        }
        return result;
    }
    
    private int mapNoRefIndex(int sheetIndex) {
        // special constant : NoRefSheet; 0xFFFF -> -1
        sheetIndex = (sheetIndex == 0xFFFF) ? -1 : sheetIndex;

        return sheetIndex ;
    }

	/**
	 * Only an AreaReference (start index, with 0xFFFF mapped to -1) or a Region reports its own
	 * sheet; anything else keeps defaultIndex.
	 */
	private int sheetIndexOf(Object op , int defaultIndex) {
		int result = defaultIndex;
        if(op instanceof AreaReference) {
            result = this.mapNoRefIndex(((AreaReference)op).getStart());
        } else if(op instanceof Region) {
            Region region = (Region)op;
            result = region.findIndexIn(this.document);
        }
		return result;
	}

    /**
     * Operands on different sheets give error code 2 before any range work. An error result is
     * thrown, so the evaluation ends with that code instead of pushing it.
     */
    protected Object applyOperator( byte type ,Object op1, Object op2 ) throws FunctionException {
    	
    	Object result = null ;

    	if( op1 instanceof ErrorValue ) {
    		return new ErrorFactory(((ErrorValue )op1).getCode());
    	}
    	if( op2 instanceof ErrorValue ) {
    		return new ErrorFactory(((ErrorValue )op2).getCode());
    	}
    	int op1Sheet = sheetIndexOf(op1, this.sheetIndex );
    	int op2Sheet = sheetIndexOf(op2, this.sheetIndex );
		if( op1Sheet != op2Sheet ) {
			return new ErrorFactory((byte) 0x2);
		}

		if (type == (byte)0x0F) {
			result = this.intersectRanges(op1, op2) ;
		} else  if(type == (byte)0x10) {
			result = buildArrayResult(op1, op2, op1Sheet);
		} else {
			result = this.unionRanges(op1, op2) ;
		}

		if( result instanceof ErrorValue) {
			throw new FunctionException(((ErrorValue)result).getCode());
		}

		return result ;
    }
    

    /**
     * The header stores columns minus one in a byte and rows minus one in a short, so bytes 2,
     * 0x01, 0x00 give 3 columns and 2 rows. Booleans and errors carry seven padding bytes after
     * their value byte. Any exception while reading gives error code 6.
     */
    protected Object readArrayConstant(byte type) {
        try {
            int cols = this.tailStream.readUnsignedByte() + 1;
            int rows = this.tailStream.readUnsignedShort() + 1;
            Object[][] array = new Object[rows][cols];
    
            // an unknown element type ends the reading; the remaining elements stay null
            rowLoop:
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    byte ptgNumType = this.tailStream.readByte();
                    switch(ptgNumType) {
                        case(0x01):        // Double
                            array[r][c] = new Double(this.tailStream.readDouble());
                            break;
                        case(0x02):        // String
                            int length = this.tailStream.readUnsignedShort();
                            array[r][c] = this.tailStream.readEncodedString(length, "UnicodeLittleUnmarked");
                            break;
                        case(0x04):        // Bool
                            array[r][c] = new Boolean(this.tailStream.readByte() != 0);
                            this.tailStream.skipBytes(7);
                            
                            break;
                        case(0x10):        // Err
                            array[r][c] = ErrorFactory.fromCode(this.tailStream.readByte());
                            this.tailStream.skipBytes(7);
                            
                            break;
                        default:
                            break rowLoop;
                    }
                }
            }
            
            return new ArrayValue(type, array);
        } catch (Exception e) {
            if (DebugFlags.DEBUG) {
                e.printStackTrace();
            }
        }
        
        return new ErrorFactory((byte)0x06);
    }
    
    
    /**
     * A count of 1 gives a single range; any other count, zero included, gives a Region with that
     * many ranges on the given sheet.
     */
    public final static Object readRangeOperand(Workbook document, byte typeClass, int sheetIndex, FormulaWriter stream) {
        int count = stream.readUnsignedShort();
        if(count == 1) {
            CellRange operand = new CellRange();
            stream.readRangeFull(operand);
            operand.setTokenClass(typeClass);
            return operand;
        } else {
            Region region = new Region(DocUtils.pageIndexOf(document.getSheet(sheetIndex)));
            for(int i = 0; i < count; i++) {
                CellRange area = new CellRange();
                stream.readRangeFull(area);
                region.addRange(area);
            }
            region.setTokenClass(typeClass);
            return region;
        }
    }
    
    protected Object readTailOperand(byte typeClass) {
        return FormulaEvaluator2.readRangeOperand(this.document, typeClass, this.sheetIndex,
                this.tailStream);
    }
    
    protected FormulaEvaluator2 getSubParser() {
        if(this.subParser == null) {
        	this.subParser = new FormulaEvaluator2(this.document);
        }
        return this.subParser;
    }
    
    /**
     * References go through the same evalMode conversion as other operands before being pushed.
     */
    protected void pushRef( ColumnSpan ref ) {
    	Object converted = this.convertResult(	evalMode,
    			document,sheetIndex,ref);
    	operands.push( converted );
    }
    
    /**
     * With baseRow 4, an override of -1 gives 4 and an override of 7 gives 7.
     */
    protected int effectiveRow() {
    	int row =  overrideRow > -1 ? overrideRow :  baseRow ;
    	return row ;
    }
    
    protected int effectiveCol() {
    	int col =  overrideCol > -1 ? overrideCol :  baseCol ;
    	return col ;
    }
    
    protected void resetState() {
    	// keep it empty
    }
    
    /**
     * The index is 1-based; any exception from the lookup leaves the name null, which
     * wrapCellValue turns into error code 4.
     */
    protected void pushCellValue( byte type ) {
    	int time = this.stream.readUnsignedShort();
        DefinedName name = null ;
        try {
        	name = this.document.getCellStore().getEntry( time - 1 );
        } catch( Exception e ) {
        	// an invalid index leaves the name unresolved
        }
        Object cell = wrapCellValue( type , name );
		Object converted = this.convertResult(this.evalMode, this.document,this.sheetIndex,cell);
		this.operands.push(converted);
    }
    
    /**
     * Applies a unary operator to the operand on top of the stack.
     * @param typeClass
     * @throws FunctionException 
     */
    protected void applyUnaryToken( byte typeClass ) throws FunctionException {
    		
		// A value-class range reference is resolved with type class 64 at the effective cell
		// before conversion; an array result is handled element by element, a scalar one directly.
		Object operand = this.operands.pop();

		if( operand instanceof FormulaRangeRef ) {
			FormulaRangeRef ref = (FormulaRangeRef)operand ;
			if( ref.isValueClass() ) {
				operand = ArrayEvaluator.evaluateWithType(this.evalMode, this.document, this.sheetIndex, (byte) 64, ref, effectiveRow(), effectiveCol());
			}
		}
		
	    Object param = this.convertResult(this.evalMode, this.document, this.sheetIndex,
	            operand);
	    boolean array = param instanceof ArrayValue || param instanceof Object[][] ;
	    
	    if(array) {
	        Object[][] array2D = ArrayEvaluator.toArray2D(param);
	        this.operands.push(this.applyUnaryArray(typeClass, array2D));
	    } else {
	        operands.push( this.applyUnary(typeClass, param));
	    }
 
    }
    
    /**
     * Applies a binary operator to the two operands on top of the stack.
     * @param typeClass
     * @throws FunctionException 
     */
    protected void applyBinaryToken( byte typeClass ) throws FunctionException {
		// The first pop is the right operand; passing operand2 first keeps source order, so for 5
		// - 2 the stack pops 2, then 5, and applyBinary computes 5 - 2 = 3.
		Object operand1 = this.operands.pop() ;
		Object operand2 = this.operands.pop() ;
		
		if( operand2 instanceof FormulaRangeRef ) {
			FormulaRangeRef ref = (FormulaRangeRef)operand2 ;
			if( ref.isValueClass() ) {
				operand2 = ArrayEvaluator.evaluateWithType(this.evalMode, this.document, this.sheetIndex, (byte) 64, ref, effectiveRow(), effectiveCol());
			}
		}
		if( operand1 instanceof FormulaRangeRef ) {
			FormulaRangeRef ref = (FormulaRangeRef)operand1 ;
			if( ref.isValueClass() ) {
				operand1 = ArrayEvaluator.evaluateWithType(this.evalMode, this.document, this.sheetIndex, (byte) 64, ref, effectiveRow(), effectiveCol());
			}
		}
		
		// If either side is an array, both sides go through toArray2D and the operator is applied
		// element by element.
		boolean array = operand2 instanceof ArrayValue  || operand2 instanceof Object[][] 
			|| operand1 instanceof ArrayValue  || operand1 instanceof Object[][] ;
		                
		if(array) {
			Object[][] array1 = ArrayEvaluator.toArray2D(operand2);
			
			Object[][] array2 = ArrayEvaluator.toArray2D(operand1);        
			Object bR = this.applyBinaryArray(typeClass,array1, array2);
			this.operands.push(bR);
		} else {
			Object bR = this.applyBinary(typeClass,operand2 ,operand1);
			this.operands.push(bR);
		}
    }
    
    /**
     * Applies a reference operator to the two operands on top of the stack.
     * @param op3
     * @throws FunctionException 
     */
    protected void applyOperatorToken( byte op3 ) throws FunctionException {
		// The right operand is popped first; both are converted with evalMode before applyOperator
		// sees them.
		Object operand2 = this.convertResult(this.evalMode, this.document,this.sheetIndex,this.operands.pop());
		Object operand1 = this.convertResult(this.evalMode, this.document, this.sheetIndex,this.operands.pop());
		Object bR = this.applyOperator(op3,operand1,operand2);
		this.operands.push(bR);
    }
    
    /**
     * Evaluates a function with specified arguments and returns the evaluation result to be converted by specified
     * token class.
     * 
     * @param document the document
     * @param function the function to evaluate.
     * @param args the list of arguments.
     * @param sheetIndex the context sheet index.
     * @param row the row index of this function lies.
     * @param col the col index of this function lies.
     * @param curRow the overriding row index, or -1.
     * @param curCol the overriding col index, or -1.
     * @param type the type by which the result is converted.
     * @param origin the range of this function goes. null if it is a single cell.
     * @return the result of function. 
     */
    public Object evaluateFunction( Workbook document, BaseFunction function,
    		 Object[] args, int sheetIndex, int row, int col , int curRow , int curCol , byte type, CellRange origin) {
        // A count outside the function's bounds gives error code 6 before any argument is
        // converted.
        if (!this.isArgCountValid(function, args.length)) {
            return new ErrorFactory((byte)0x6);
        }
        
        if(this.hasArrayArgs(function, type, args)) {
            try {
            	return this.invokeArrayFunction( document, function, args, sheetIndex, row, col ,  curRow ,  curCol , type, origin);
            } catch(FunctionException e) {
                return new ErrorFactory(e.getCode());
            }
        }
        
        // The override coordinates, when set, become the reference cell and the base cell is
        // passed as the current cell.
        return invokeScalar(document, function, args, sheetIndex, selectOverride( row , curRow ), selectOverride( col , curCol ) , row , col , type , origin );    
        
    }    
    
    /**
     * Both bounds are inclusive: with a minimum of 1 and a maximum of 3, calls with 0 or 4
     * arguments fail.
     */
    private boolean isArgCountValid( BaseFunction function, int length ) {
        boolean valid = false;
        int origin = function.getMinArgs();
        int max = function.getMaxArgs();
        
        if ((length >= origin) && (length <= max)) {
            valid = true;
        }
        return valid;
    }
    
    /**
     * True for an array token class, or when a parameter of type 1 receives an array-class range
     * reference or a raw Object[][].
     */
    private boolean hasArrayArgs( BaseFunction function, byte type, Object[] args ) {
        
        if (ArrayEvaluator.isArrayType(type)) {
			return true;
        }

        for (int i = 0; i < args.length; i++) {
            if (function.getParamType(i) == 1) {
                if (args[i] instanceof FormulaRangeRef && ArrayEvaluator.isArrayType(((FormulaRangeRef)args[i]).getTokenClass())) {
                    return true;
                }
                
                if (args[i] instanceof Object[][]) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Range reference arguments are converted to values first, and the function's result is then
     * typed by the token class.
     */
    private Object invokeScalar( Workbook document, BaseFunction function, Object[] args,
            int sheetIndex, int row , int col , int curRow , int curCol , byte type , CellRange origin) {
        
        args = this.prepareArgs(origin != null,document, function, args, sheetIndex, row, col);
        Object result =  this.invokeFunctionRaw(document, function, args,
                sheetIndex, row, col , curRow , curCol , type , origin != null);
        result = ArrayEvaluator.applyFormulaType(result, type );
        return result;
    }
    
    private int selectOverride( int base , int override) {
    	return override > -1 ? override : base ;
    }
    
    /**
     * Only FormulaRangeRef arguments are converted, using option 102 when an origin range is given
     * and 100 otherwise; a failing conversion puts an error value in that slot, and other
     * arguments are copied as they are.
     */
    protected Object[] prepareArgs( boolean forEvaluate , Workbook document, BaseFunction function, Object[] args,
            int sheetIndex, int row, int col) {
        Object[] prepared = new Object[args.length];
        
        int convertOption = 100 ;
        if( forEvaluate )
        	convertOption = 102 ;

        
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof FormulaRangeRef) {
                try {
                    prepared[i] = ArrayEvaluator.evaluateOperand(
                            convertOption,
                    		document, sheetIndex, args[i],
                            effectiveRow(),
                            effectiveCol());
                } catch(FunctionException e) {
                    prepared[i] = new ErrorFactory(e.getCode());
                }
            } else {
                prepared[i] = args[i];
            }
        }

        return prepared;
    }

    /**
     * A double matrix is turned into an object matrix and then into an ArrayValue, as is a plain
     * Object[][]; a Double result is replaced by a new Double of the same value.
     */
    protected Object invokeFunctionRaw( Workbook document, BaseFunction function, Object[] args,
            int sheetIndex, int referenceRow, int referenceCol, int curRow, int curCol,byte type , boolean forEval ) {
    	
    	Workbook doc = document ;
        Object result = function.evaluate(doc, args, sheetIndex, referenceRow, referenceCol , 
        		curRow , curCol , type , forEval  );

        if (result instanceof double[][]) {
            result = FormulaValues.toDoubleObjectMatrix((double[][])result);
        }
        
        if(result instanceof Double) {
            double value = ((Double)result).doubleValue();
            result = new Double(value);
        } else if(result instanceof Object[][]) {
            result = new ArrayValue((Object[][])result);
        }
        return result;
    }
    
    protected Object invokeArrayFunction( Workbook document, BaseFunction function, Object[] args, 
    		int sheetIndex, int rowIndex, int colIndex , int curRow , int curCol , byte type , CellRange origin) throws FunctionException {
    	
    	int row = selectOverride( rowIndex , curRow );
    	int col = selectOverride( colIndex , curCol );

        // A function marked as an array formula but not array capable is called once as a scalar;
        // an array result is wrapped with the token class and a range result is retagged with it.
        if(function.isArrayFormula() && !function.isArrayCapable()) {
            // evaluate-scalar + array normalization
            Object result = this.invokeScalar(document, function, args, sheetIndex, row, col , rowIndex , colIndex , type , origin );
        
            if(result instanceof Object[][]) {
                return new ArrayValue(type, (Object[][])result);
            } else if(result instanceof FormulaRangeRef) {
                ((FormulaRangeRef)result).setTokenClass(type);
            }
            
            return result;
        }
        
        // Get an array which is a merged array of all range arguments.
        Object[][] result = function.evaluateArray(args);
        
        // Arguments are converted after evaluateArray has seen the raw ones, and fillArrayResults
        // then writes every cell of the result array.
        args = this.prepareArgs( origin != null , document, function, args, sheetIndex, row, col);
        this.fillArrayResults(document, function, args, result, sheetIndex, rowIndex, colIndex , curRow , curCol , type , origin );
        return new ArrayValue((byte)0x60, result);
    }

    protected void fillArrayResults( Workbook document, BaseFunction function, Object[] args,
            Object[][] result, int sheetIndex, int row, int col , int curRow , int curCol , byte type , CellRange origin ) throws FunctionException {
        
    	// For each cell (i, j) a fresh argument list is built and the function is called with i
    	// and j as the reference row and column.
    	boolean forEval = origin != null ;
        for(int i = 0; i < result.length; i++) {
            for(int j = 0; j < result[i].length; j++) {
                Object[] rargs = new Object[args.length];
                
                for (int k = 0; k < rargs.length; k++) {
                    int fixedArrayArg = function.getParamType(k);
                    
                    // array arguments are split into their elements for array parameters
                    // and for arrays of cell ranges
                    boolean fixedArg = false;
                    
                    if (args[k] instanceof Object[][]) {
                        
                        if (fixedArrayArg == 1) {
                            fixedArg = true;
                        } else {
                            Object[][] array = (Object[][])args[k];
                            
                            if (array.length > 0 && array[0].length > 0) {
                                Object element = array[0][0];
                                if (element instanceof CellRange) {
                                    fixedArg = true;
                                }
                            }
                        }
                    }
                    
                    // An array argument is split into its element at (i, j) when the parameter
                    // type is 1 or its first element is a CellRange; other arguments are passed
                    // whole to every call.
                    if (fixedArg) {
                        rargs[k] = ArrayEvaluator.getElementAt((Object[][])args[k], i, j);
                    } else {
                        rargs[k] = args[k];
                    }
                }
                
                Object value = this.invokeFunctionRaw( document, function, rargs, sheetIndex, i, j , row , col , type , forEval );

                // Unless the token class bits equal 0x20, a range returned for a cell is replaced
                // by its value at (i, j), so the array holds values rather than ranges.
                if (value instanceof CellRange && (type & 0x60) != 0x20)  {
                	value = ArrayEvaluator.getReferenceValue( document , sheetIndex , value, i ,j ) ;
                }

                result[i][j] = value;
            }
        }
    }
}
