package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ArrayValue;
import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ColumnSpan;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BaseFunction;

/**
 * Evaluates operands of formula parts depending on their token class.
 */
public class ArrayEvaluator {
    
	/**
	 * Constructs an empty result array to be used as the return value for an array function
	 * that is large enough for the value arguments and the reference arguments
	 * that are arrays of ranges.
	 * @param function the function the arguments are passed to
	 * @param args the arguments passed to the function
	 * @return an empty array with at least one row and one column
	 */
	public static final Object[][] createResultArray(BaseFunction function, Object[] args){
		// The result starts at 1x1 so it always has a cell, and each dimension is the maximum over
		// the arguments. For example, 3x1 and 1x4 give 3x4.
		int w = 1, h = 1;
		for(int i = 0; i<args.length; i++){
			int argType = function.getParamType(i);
			if(argType == 1){
				
				if(args[i] instanceof Object[][]){
					Object[][] array = (Object[][])args[i];
					h		= Math.max(h, array.length);
					// The column count comes from the first row, so the array needs at least one
					// row.
					w		= Math.max(w, array[0].length);
				} else if(args[i] instanceof FormulaRangeRef) {
					if(args[i] instanceof ArrayValue){
						Object[][] array = ((ArrayValue)args[i]).getValues();
						h		= Math.max(h, array.length);
						w		= Math.max(w, array[0].length);
					} else if(args[i] instanceof CellRange && !(args[i] instanceof ErrorValue)){
						CellRange range	= (CellRange)args[i];
						h		= Math.max(h, range.getRowSpan());
						w		= Math.max(w, range.getColumnSpan());
					}
				}
			} else if(argType == 3){
				if(args[i] instanceof ArrayValue){
					Object[][] array = ((ArrayValue)args[i]).getValues();
					// Only arrays whose first element is a CellRange widen the result. Empty
					// arrays and arrays of plain values are skipped.
					if(array.length > 0 && array[0].length > 0 && array[0][0] instanceof CellRange){
						h		= Math.max(h, array.length);
						w		= Math.max(w, array[0].length);
					}
				}
			}
		}
		return new Object[h][w];
	}
	

	/**
	 * Evaluates the given range as an array class operand and returns the resulting array.
	 */
	public static final Object[][] evaluateArrayArg(Workbook workbook, int sheetIndex, CellRange ref) throws FunctionException{
		return toArray2D(evaluateWithType(102, workbook, sheetIndex, (byte)96, ref, 0, 0));
	}

	
	/**
	 * This method is used by every kind of formula parts with value
	 * or reference class to retrieve values to operate on.
	 * 
	 * @param tokenLongClass the basic class of the passed operand formula part
	 * @param workbook the Workbook the formula that contains the passed operand
	 * 			formula part is located in
	 * @param sheetIndex the index of the worksheet the formula that contains the 
	 * 			passed operand formula part is located in
	 * @param operand the operand to check
	 * @param rowOffset the row index in the array function result that the value
	 * 			shall be returned for
	 * @param colOffset the column index in the array function result that the
	 * 			value shall be returned for.
	 * @return an Object that represents the value from the passed operand. The Object
	 * 			might also be a CellRange or an error value.
	 */
	public static final Object evaluateOperand(int tokenLongClass, Workbook workbook, int sheetIndex,
			Object operand, int rowOffset, int colOffset) throws FunctionException{
		// Operands that are not a FormulaRangeRef are treated as value class, so constants come
		// back as single values.
		byte tokenClass = 64;
		if(operand instanceof FormulaRangeRef){
			tokenClass = ((FormulaRangeRef)operand).getTokenClass();
		}
		return evaluateWithType(tokenLongClass, workbook, sheetIndex, tokenClass, operand, rowOffset, colOffset);
	}


	/**
	 * Evaluates the given operand according to the given token class.
	 * Array class operands are returned as arrays, value class operands as single values,
	 * and all other operands are returned as they are, a region with a single
	 * item being replaced by that item.
	 */
	public static final Object evaluateWithType(int tokenLongClass, Workbook workbook, int sheetIndex, byte tokenClass,
			Object operand, int rowOffset, int colOffset) throws FunctionException{
		// Defined names and array constants are unwrapped first, so the class checks see the
		// region, range or Object[][] beneath.
		if(operand instanceof DefinedName){
			DefinedName lazyDefinedName = (DefinedName)operand;
			operand = lazyDefinedName.getValue();
		} else if(operand instanceof ArrayValue){
			operand = ((ArrayValue)operand).getValues();
		}

		if(isArrayType(tokenClass)){
			
			if(operand instanceof Region){
				Region r = (Region)operand;
				// The region must have only non-formula items (else code 3) and exactly one item
				// (else code 2), checked in that order.
				if(r.getNonFormulaCount() != r.getSize()){
					return new ErrorFactory((byte)3);
				} else if(r.getNonFormulaCount() != 1){
					return new ErrorFactory((byte)2);
				} else {
					operand = r.getRange(0);
				}
			} else if(operand instanceof CellRange){
				if(operand instanceof ErrorValue){
					return new ErrorFactory((byte)3);
				} else if(operand instanceof ColumnSpan){
					ColumnSpan cs = (ColumnSpan)operand;
					short column = cs.getColumn();
					// The ColumnSpan's column is used as the index into the sheet list. These
					// checks throw a FunctionException, while every other failure in this method
					// returns an error value.
					ExternBookRef er = (ExternBookRef)workbook.getSheetList().get(column);
					if(er.getFirstTab()==65535 && er.getLastTab()==65535){
						throw new FunctionException((byte)6);
					} else {
						ExportRange supporter = (ExportRange)workbook.getNameTable().get(er.getBookIndex());
						if(supporter.getSheet(er.getFirstTab(), workbook)==null){
							throw new FunctionException((byte)3);
						}
					}
				}
			}
			
			Object[][] array;
			// sanitize the operands for array functions
			if(operand instanceof Object[][]){
				array = (Object[][])operand;
			} else {
				// A non-array operand is copied cell by cell into an array sized by
				// fillDimensions, so a scalar becomes 1x1.
				array = createArrayOf(operand);
				for (int i = 0; i < array.length; i++) {
					for (int j = 0; j < array[i].length; j++) {
						array[i][j] = getCellValue(workbook, sheetIndex, operand, i, j);
					}
				}
			}
			return array;
			
		} else if(isValueType(tokenClass)){
		
			// Long class 102 reads relative to the range start, and every other long class uses
			// implicit intersection.
			if(tokenLongClass == 102){
				return getCellValue(workbook, sheetIndex, operand, rowOffset, colOffset);
			} else {
				return getReferenceValue(workbook, sheetIndex, operand, rowOffset, colOffset);
			}
		
		} else {
			if(operand instanceof Region){
				// all 3D items of the region must refer to the same extern sheet entry
				short column = -1;
				Region r = (Region)operand;
				for(int i=0; i<r.getSize(); i++){
					CellRange ar = r.getRange(i);
					if(ar instanceof ErrorValue){
						return new ErrorFactory((byte)3);
					}
					else if(ar instanceof ColumnSpan){
						ColumnSpan cr = (ColumnSpan)ar;
						if(column == -1){
							column = cr.getColumn();
						} else if(column != cr.getColumn()){
							return new ErrorFactory((byte)2);
						}
					}
				}
				
				if(r.getNonFormulaCount() != r.getSize()){
					return new ErrorFactory((byte)3);
				} else if(r.getNonFormulaCount() == 1){
					operand = r.getRange(0);
				}
			}

			return operand;
		}
	}

	    
	public static final Object[][] toArray2D(Object operand){
		if(operand instanceof ArrayValue)return ((ArrayValue)operand).getValues();
		if(operand instanceof Object[][]){
			return (Object[][])operand;
		} else {
			return new Object[][]{{operand}};
		}
	}


	public static final Object getElementAt(Object[][] array, int x, int y){
		// A dimension of length 1 repeats its single entry for any index, so a 1xN array can pair
		// with an Mx1 one.
		if(array.length==1)		x=0;
		if(array[0].length==1)	y=0;
		return array[x][y];
	}


	/**
	 * Determines whether the passed token class is the Array class or not.
	 * @param tokenClass the token class to determine if it is the Array class or not
	 * @return whether the passed formula part is the Array class or not
	 */
	public static final boolean isArrayType(byte tokenClass){
		// Only bits 0x60 select the class, so the other bits of the token byte never matter. A
		// class byte of 0 passes none of the three tests.
		return (tokenClass & 0x60) == 96;
	}
	
	
	/**
	 * Determines whether the passed token class is the Value class or not.
	 * @param tokenClass the token class to determine if it is the Value class or not
	 * @return whether the passed formula part is the Value class or not
	 */
	public static final boolean isValueType(byte tokenClass){
		return (tokenClass & 0x60) == 64;
	}
	
	
	/**
	 * Determines whether the passed token class is the Reference class or not.
	 * @param tokenClass the token class to determine if it is the Reference class or not
	 * @return whether the passed formula part is the Reference class or not
	 */
	public static final boolean isReferenceType(byte tokenClass){
		return (tokenClass & 0x60) == 32;
	}
	
	
	/**
	 * Applies the given token class byte to the given result. Unless the token class
	 * is 32, the scalar value from a 1x1 dimension array value will be extracted.
	 * @param arrayResult the array result supposed to be the calculation result
	 * @param tokenClass the class to apply to the result
	 */
	public static final Object applyFormulaType(Object arrayResult, byte tokenClass){
		
		// Reference class 32 keeps a 1x1 ArrayValue as an array, and every other class unwraps it
		// to its single value.
		if(arrayResult instanceof ArrayValue && tokenClass != 32){
			ArrayValue av = (ArrayValue)arrayResult;
			Object[][] array = av.getValues();
			if(array.length==1 && array[0].length==1){
				arrayResult = array[0][0];
			}
		}
		
		if(arrayResult instanceof FormulaRangeRef){
			FormulaRangeRef r = (FormulaRangeRef)arrayResult;
			// The class is replaced only when it is 0 or the value class. The passed object is
			// changed in place, not copied.
			if(r.getTokenClass()==0 || r.isValueClass()){
				r.setTokenClass(tokenClass);
			}
		}

		return arrayResult;
	}
	
	
	/**
	 * Creates and returns an empty array of the size of the given operand.
	 * @param operand the operand to return an empty array for.
	 */
	public static final Object[][] createArrayOf(Object operand){
		int[] size = new int[2];
		int sizeAll = 0, sizeOne = 0;
		fillDimensions(operand, size);
		// Both lower bounds are 0, so the array takes exactly the dimensions from fillDimensions.
		return new Object[Math.max(sizeOne, size[0])][Math.max(sizeAll, size[1])];
	}

	
	/**
	 * Does the same as {@link #createArrayOf(Object)},
	 * but returns an array large enough for the dimensions of both operands.
	 */
	public static final Object[][] createArrayForBoth(Object operandA, Object operandB){
		int[] size = new int[2];
		int sizeAll = 0, sizeOne = 0;
		fillDimensions(operandA, size);
		// A's dimensions are kept before B overwrites size, so A 2x1 and B 1x3 give 2x3.
		sizeOne = Math.max(sizeOne, size[0]);
		sizeAll = Math.max(sizeAll, size[1]);
		fillDimensions(operandB, size);
		return new Object[Math.max(sizeOne, size[0])][Math.max(sizeAll, size[1])];
	}


	/**
	 * Rows go into size[0] and columns into size[1]. Anything that is neither a non-error range
	 * nor an array counts as 1x1.
	 */
	public static final void fillDimensions(Object operand, int[] size){
		if(operand instanceof CellRange && !(operand instanceof ErrorValue)){
			CellRange range = (CellRange)operand;
			size[0] = range.getRowSpan();
			size[1] = range.getColumnSpan();
		} else if(operand instanceof Object[][]){
			Object[][] array	= (Object[][])operand;
			size[0] = array.length;
			size[1] = array[0].length;
		} else {
			size[0] = 1;
			size[1] = 1;
		}
	}


	/**
	 * Returns the value at the given offsets within the given operand.
	 */
	public static final Object getCellValue(Workbook wb, int sheetIndex, Object ffced, int row, int column){
		
		if(ffced instanceof Region){
			Region r = (Region)ffced;
			if(r.getNonFormulaCount() != r.getSize()){
				return new ErrorFactory((byte)3);
			} else if(r.getNonFormulaCount() != 1){
				return new ErrorFactory((byte)2);
			} else {
				Object tempObject = r.getRange(0);
				ffced = tempObject;
			}
		}
		
		if(ffced instanceof CellRange){
			if(ffced instanceof ErrorValue){
				return new ErrorFactory((byte)3);
			} else {
				CellRange range = (CellRange)ffced;
				boolean isAreaReference	= range instanceof AreaReference;
				if(isAreaReference){
					AreaReference ar = (AreaReference)range;
					if(ar.getStart() != ar.getEnd()){
						return new ErrorFactory((byte)3);
					}
				}
				
				int firstColumn = range.getFirstColumn();
				int firstRow	= range.getFirstRow();
				int c = firstColumn, r = firstRow;
				
				// Offsets apply only along dimensions longer than one cell, so a one-column range
				// repeats its column for every column offset. For example, a three-row, one-column
				// range at row 1, column 5 reads its second row. An offset past the last row or
				// column gives error code 6.
				if(range.getColumnSpan()>1){
					c+=column;
					if(c > range.getLastColumn()){
						return new ErrorFactory((byte)6);
					}
				}
				if(range.getRowSpan()>1){
					r+=row;
					if(r > range.getLastRow()){
						return new ErrorFactory((byte)6);
					}
				}


				CVSheet sheet = null;

				// Other ranges read the formula's own sheet, and area references resolve through
				// their extern entry. A FunctionException code becomes an error value.
				if(!isAreaReference){
					sheet = wb.getSheet(sheetIndex);
				} else {
					try{
						AreaReference ar = (AreaReference)ffced;
						sheet = resolveSheet(wb, ar.getColumn(), ar);
					} catch(FunctionException fe) {
						return new ErrorFactory(fe.getCode());
					}
				}
				
				if(sheet == null){
					return new ErrorFactory((byte)3);
				} else {
					return sheet.getValue(r, c);
				}
			}
		} else if(ffced instanceof Object[][]){
			Object[][] array = (Object[][])ffced;
			int x, y;
			
			// As with ranges, a length-1 dimension ignores its offset, and an offset past the
			// other dimension gives code 6.
			if(array.length == 1){
				x = 0;
			} else {
				x = row;
				if(row >= array.length){
					return new ErrorFactory((byte)6);
				}
			}
			
			if(array[0].length == 1){
				y = 0;
			} else {
				y = column;
				if(column >= array[0].length){
					return new ErrorFactory((byte)6);
				}
			}
			
			return array[x][y];
		}
		
		return ffced;
	}

	
	/**
	 * Returns the value of the given operand by implicit intersection with the given offsets.
	 */
	public static final Object getReferenceValue(Workbook wb, int sheetIndex, Object ffced, int row, int column){
		
		if(ffced instanceof Region){
			Region r = (Region)ffced;
			if(r.getNonFormulaCount() != r.getSize()){
				return new ErrorFactory((byte)3);
			} else if(r.getNonFormulaCount() != 1){
				return new ErrorFactory((byte)2);
			} else {
				Object tempObject = r.getRange(0);
				ffced = tempObject;
			}
		}
		
		if(ffced instanceof CellRange){
			if(ffced instanceof ErrorValue){
				return new ErrorFactory((byte)3);
			} else {
				CellRange range = (CellRange)ffced;
				boolean isAreaReference	= range instanceof AreaReference;
				if(isAreaReference){
					AreaReference ar = (AreaReference)range;
					if(ar.getStart() != ar.getEnd()){
						return new ErrorFactory((byte)3);
					}
				}
				
				int rowIndex	= row;
				int colIndex	= column;

				// Implicit intersection takes the offsets as absolute row and column, unlike
				// getCellValue, which adds them to the range start. A single cell is read
				// directly. A one-column range uses the offset row if it contains it, e.g. rows 5
				// to 9 with row 7 reads row 7, and row 10 gives error code 2. A one-row range does
				// the same for the column. Any two-dimensional range gives code 2.
				if(range.isSingleCell()){
					colIndex = range.getFirstColumn();
					rowIndex = range.getFirstRow();
				} else if (range.getColumnSpan()==1 && range.getRowSpan()>1){
					if(!range.containsRow(row)){
						return new ErrorFactory((byte)2);
					}
					colIndex = range.getFirstColumn();
				} else if (range.getColumnSpan()>1 && range.getRowSpan()==1){
					if(!range.containsColumn(column)){
						return new ErrorFactory((byte)2);
					}
					rowIndex = range.getFirstRow();
				} else {
					return new ErrorFactory((byte)2);
				}

				
				CVSheet sheet = null;
				if(!isAreaReference){
					sheet = wb.getSheet(sheetIndex);
				} else {
					try{
					AreaReference ar = (AreaReference)ffced;
					sheet = resolveSheet(wb, ar.getColumn(), range);
					} catch(FunctionException fe) {
						return new ErrorFactory(fe.getCode());
					}
				}
				
				if(sheet == null){
					return new ErrorFactory((byte)3);
				} else {
					return sheet.getValue(rowIndex, colIndex);
				}
			}
		} else if(ffced instanceof Object[][]){
			Object[][] array = (Object[][])ffced;
			// Arrays always yield their top-left element, whatever the offsets.
			int x = 0, y = 0;
			return array[x][y];
		} else if(ffced instanceof DefinedName){
			DefinedName lazyDefinedName = (DefinedName)ffced;
			Object tempObject = lazyDefinedName.getValue();
			if(tempObject instanceof Region){
				Region r = (Region)tempObject;
				if(r.getNonFormulaCount() != r.getSize()){
					return new ErrorFactory((byte)3);
				} else if(r.getNonFormulaCount() != 1){
					return new ErrorFactory((byte)2);
				} else {
					Object obj = r.getRange(0);
					tempObject = obj;
				}
			}
			
			// After the region is reduced, the result is evaluated again, so a name that yields
			// another name is followed.
			return getReferenceValue(wb, sheetIndex, tempObject, row, column);
		}
		
		return ffced;
	}

	
	/**
	 * Returns the sheet that the given extern sheet entry refers to,
	 * loading it from the supporting book if the settings ask for it.
	 */
	public static final CVSheet resolveSheet(Workbook wb, int externSheetIndex, CellRange range) throws FunctionException{
		ExternBookRef er = (ExternBookRef)wb.getSheetList().get(externSheetIndex);
		// Only entries naming a single sheet are accepted, and a span of sheets raises code 3.
		if(er.getFirstTab() != er.getLastTab()){
			throw new FunctionException((byte)3);
		}
		ExportRange supporter = (ExportRange)wb.getNameTable().get(er.getBookIndex());
		CVSheet sheet = supporter.getSheet(er.getFirstTab(), wb);
		// A locked supporting book returns its sheet as found, even null, without loading or the
		// null check.
		if(supporter.isLocked()){
			return sheet;
		}
		int loadSupbook = wb.getPrintSettings().getIntProperty("Integer loadSupbook", 0);
		// A loadSupbook of 1 or less passes true to getSheetRange, and 0 skips loading.
		if(loadSupbook>0){
			sheet = wb.getNameTable().getSheetRange(
				supporter, er.getBookIndex(), er.getFirstTab(), range, loadSupbook<=1);
		}
		if(sheet == null){
			throw new FunctionException((byte)3);
		}
		return sheet;
	}
}
