package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.formula.Evaluable;
import com.tf.cvcalc.base.util.CharUtil;
import com.tf.cvcalc.doc.formula.FormulaWriter;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * A cell range that also spans a range of sheet indexes.
 */
public class AreaReference extends CellRange implements Evaluable, ColumnSpan {

	/**
	 * Returned by getColumn() and handed to the index mapper and object factory; -1 until a
	 * constructor or setter gives a code.
	 */
	protected short typeCode = -1;
	protected boolean flagged;
	protected int start;
	protected int end;
	           
	public AreaReference() {		
		super(0,0,0,0);
		start = end = 0;
	}
	
	/**
	 * Passes the four flags of originalRange negated, the same pattern clone() and
	 * copyAsEditable() use. Sheet indexes stay 0.
	 */
	public AreaReference(short externalSheet, CellRange originalRange) {
		super(!originalRange.isFrozenPanes(), originalRange.getFirstRow(), !originalRange.isSplitPanes(), originalRange.getFirstColumn(),
				!originalRange.isRowHeaderShown() , originalRange.getLastRow(), !originalRange.isColumnHeaderShown(), originalRange.getLastColumn());
		
		typeCode = externalSheet;
	
	}
	
	public AreaReference(short externalSheet, int col, int row) {
		super(col,row,col,row);
		
		typeCode = externalSheet;
	}
	
	public AreaReference(int pos, int col, int row) {
		super(col,row,col,row);
		start = end = pos;
	}
	
	public AreaReference(int pos, int startCol, int startRow, int endCol, int endRow){
		super(startCol, startRow, endCol, endRow);
		start = end = pos;
	}
	
	public AreaReference(int pos, boolean rowRelative, int col, boolean colRelative, int row){
		super(rowRelative, col, colRelative, row, rowRelative, col, colRelative, row);
		start = end = pos;
	}
	
	public AreaReference(int startPos, boolean startRowRelative,int startCol, boolean startColRelative,int startRow,
			int endPos, boolean endRowRelative,int endCol, boolean endColRelative,int endRow){
		super(startRowRelative,startCol,startColRelative,startRow,
				endRowRelative,endCol,endColRelative,endRow);
		start = startPos;
		end = endPos;
	}
	
	public final int getStart() {
		return start;
	}
	
	public final void setStart(int index) {
		start = index;
	}
	
	public final int getEnd() {
		return end;
	}
	
	
	public final void setEnd(int index) {
		
		this.end = index;
	}
	
	public final void setStartAndEnd(int index) {
		start = index;
		end = index;
	}

	public final void setRange(int startIndex, int endIndex) {
		start = startIndex;
		end = endIndex;
	}
	
	/**
	 * Sets the reference to a single cell on a single sheet index.
	 * 
	 * @param sheetIndex -- the start and end index of the sheet in the workbook for which this reference applies to.
	 * @param colIndex -- start and end column index in CellRange.
	 * @param rowIndex -- start and end row index in CellRange.
	 */
	public final void setUniform(int sheetIndex, int colIndex, int rowIndex){
		// Equal start and end keep isSingle() true.
		end = start = sheetIndex;
		
		setBounds(colIndex, rowIndex, colIndex, rowIndex);
		
		
	}
	
	/**
	 * Sets the sheet range and the cell bounds of this reference.
	 * 
	 * @param sheetStart
	 * @param startRowCellRange
	 * @param startColCellRange
	 * @param sheetEnd
	 * @param endRowCellRange
	 * @param endColCellRange
	 */
	public final void setFull(int sheetStart, int startRowCellRange, int startColCellRange, int sheetEnd, int endRowCellRange, int endColCellRange){
		
		start = sheetStart;
		end = sheetEnd;
		
		setBounds(startRowCellRange, startColCellRange, endRowCellRange, endColCellRange);
		
		
	}
	
	/**
	 * This Method is used to move the reference start and end markers by a set amount if they are higher or equal to the base
	 * @param base -- the base sheet range marker
	 * @param step -- the amount to shift by
	 */
	public final void shiftBy(int base, int step){
		
		// Start at or above base shifts both ends; otherwise only an end at or above base moves.
		// Example: start 2, end 5, base 3, step 1 gives 2 to 6; with start 4 it gives 5 to 6.
		if(start >= base){
			setRange(start + step , end + step);
		} else if(end >= base){ // only end matches
			setEnd(end + step);
		} 
	}
	
	/**
	 * Returns the number of sheet indexes from start to end, inclusive.
	 * @return
	 */
	public final int getLength(){		
			// Inclusive count: start 2, end 4 gives 3.
			return end - start + 1;
	}
	
	/**
	 * Tells if the sheet index lies between start and end and the cell is covered. 
	 * @param sheetIndex the test workbook index
	 * @param colIndex the x marker
	 * @param rowIndex the y marker 
	 * */
	public final boolean coversIndex(int sheetIndex,  int colIndex, int rowIndex){
		
		return ((sheetIndex >= start && sheetIndex <= end) && coversCell(colIndex, rowIndex) );
		
	}
	
	/**
	 * Tests only the first and last corners of ref, each with its own sheet index.
	 */
	public final boolean covers(AreaReference ref){
		return coversIndex( ref.getStart() , ref.getFirstRow(), ref.getFirstColumn()) &&
		coversIndex( ref.getEnd(), ref.getLastRow(), ref.getLastColumn()) ;
		
	}

	
	/**
	 * Tells if this reference is limited to one sheet of the workbook
	 * @see #getLength()
	 *  @return boolean -- true if this is the case.
	 */
	public boolean isSingle(){
		return(start == end) ? true : false;
	}
	
	@Override
	public final boolean isSingleCell(){
		// A single cell spanning several sheets does not count.
		return isSingle() && super.isSingleCell();
	}
	
	public boolean isEmpty() {
		return flagged;
	}

	/**
	 * Returns the type code, not a column index.
	 */
	public short getColumn() {
		
		return typeCode;
	}
	
	
	/**
	 * Sets the flag and the type code. The type code is retrieved by getColumn.
	 * @param flag
	 * @param code
	 */
	public void setFlaggedType(boolean flag, short code) {
		
		 flagged = flag;
		 typeCode = code;
	}
	
	public void setTypeCode(int code){
		typeCode = (short)code;
	}
	
	private static boolean isSpecialChar(char c) {
        char c2 = CharUtil.normalize(c);
		// True for space and the ASCII punctuation ranges after normalizing, and for '{' through
		// U+0080; letters, digits and '_' fall outside every range.
		return c2 >= ' ' && c2 <= '/' || c2 >= ':' && c2 <= '@' || c2 >= '[' && c2 <= '^' || c2 == '`'
				|| c2 >= '{' && c2 <= '\u0080';
    }


	@Override
	public final byte[] toBytes(Workbook workbook) {
		// Only the first getOffset() bytes of the buffer are copied out.
		FormulaWriter writer = new FormulaWriter(workbook, 23);
		writer.writeRange((byte) 0, this);
		int len = writer.getOffset();
		byte[] returnBytes = new byte[len];
		System.arraycopy(writer.getBuffer(), 0, returnBytes, 0, len);
		return returnBytes;
	}

	/**
	 * This method accepts discrete arguments to create a binary result matching the area reference criteria. 
	 * @see #toBytes(Workbook)
	 */
	public final static byte[] toBinary(Workbook workbook, int sheetIndex , int startRow, int startCol, int endRow , int endCol ) {
		

		
		FormulaWriter writer = new FormulaWriter(workbook);

		// Reserves two bytes for a length prefix, written after the range: a range of n bytes
		// gives len n + 2 and prefix n.
		writer.skipBytes(2);
		writer.writeRange((byte) 0, sheetIndex, sheetIndex, startRow, endRow, startCol, endCol, false, false, false, false, -1);
		int len = writer.getOffset();
		writer.setPosition(0);
		writer.writeShort((short) (len - 2));

		byte[] returnBytes = new byte[len];
		System.arraycopy(writer.getBuffer(), 0, returnBytes, 0, len);
		return returnBytes;
	}

	public final static AreaReference parse(Workbook workbook, byte[] bytes) {
		
		FormulaWriter parser =  new FormulaWriter(workbook,bytes);
		
		// The prefix plus its own two bytes must equal the offset after reading, or null is
		// returned.
		int size = parser.readShort()+ 2;
				
		AreaReference result = new AreaReference();
		byte typeId = parser.readByte();
		
		if (PtgTypes.isAreaToken(typeId)) {
			parser.readArea3d(result);
		} else if (PtgTypes.isRefToken(typeId)) {
			parser.readArea(result);
		} else {
			return null;
		}
		if (size != parser.getOffset()) {
			return null;
		}
		return result;
	}
	
	/**
	 * Returns the start sheet index of a single-sheet token, else -1. Unlike parse(), the length
	 * prefix is skipped unchecked, and any exception also yields -1.
	 */
	public final static int readSingleStart(Workbook workbook, byte[]startCol){
		try{
		
		FormulaWriter parser =  new FormulaWriter(workbook,startCol);
		int size = 2;
		parser.skipBytes(size);
		byte typeId = parser.readByte();
		
		

		
		if (PtgTypes.isRefToken(typeId) || PtgTypes.isAreaToken(typeId)) {
			
		
			
			AreaReference result = new AreaReference();
			
			if (PtgTypes.isAreaToken(typeId)) {
				parser.readArea3d(result);
			} else {
				parser.readArea(result);
			}
			
			if(!result.isSingle()) return -1;
			
			
			return result.getStart();
			
		}
		return -1;
		
		} catch(Exception except){
			return -1;
		}
		
	}
	
	/**
	 * Checks whether the token holds a single-sheet reference to the given sheet index and bounds.
	 */
	public final  static boolean matches(Workbook workbook, byte[]token, int sheetIndex ,  int startRow, int startCol, int endCol, int endRow ){
		
		// Parameters run startRow, startCol, endCol, endRow, unlike toBinary. The length prefix is
		// not checked and reader exceptions are not caught.
		FormulaWriter parser =  new FormulaWriter(workbook,token);
		
		AreaReference ref = new AreaReference();
		
		parser.skipBytes(2);
		byte typeId = parser.readByte();
		if (PtgTypes.isRefToken(typeId)) {
			parser.readArea(ref);
			
			if( !ref.isSingle() ) return false;
			
			return 
				sheetIndex == ref.getStart()  
					&& startRow == ref.getFirstRow() 
						&& endCol == ref.getLastColumn() 
							&& startCol == ref.getFirstColumn()
							&& endRow == ref.getLastRow() ;
			
		} else if (PtgTypes.isAreaToken(typeId)) {
			
			parser.readArea3d(ref);
			
			if( !ref.isSingle() ) return false;
			
			return 
				sheetIndex == ref.getStart()  
					&& startRow == ref.getFirstRow() 
						&& endCol == ref.getLastColumn() 
							&& startCol == ref.getFirstColumn()
							&& endRow == ref.getLastRow() ;
			
			
		} else {
			return false;
		}
		
		
		
		
		
	}
	
	public final boolean isSameAs(AreaReference ref){
		
		// Compares type code, both sheet indexes and cell bounds; flagged is not compared.
		return getColumn() == ref.getColumn()	&& getStart() == ref.getStart()  && getEnd() == ref.getEnd() && super.equals(ref);
	}
	
	@Override
	public boolean equals(Object ref) {
		if(ref instanceof AreaReference){
			return isSameAs( (AreaReference)ref); 
		} else if(ref instanceof CellRange){
			return super.equals(ref);
		}
		
		return false;
	}

	@Override
	public Object clone() {
		// Copies the type code; flagged and the token class are not copied.
		AreaReference ref = new AreaReference(start,!isFrozenPanes(),getFirstRow(),!isSplitPanes(),
				getFirstColumn(),end,!isRowHeaderShown(),getLastRow(),!isColumnHeaderShown(),getLastColumn());
		ref.setTypeCode(typeCode);
		
		return ref;
	}
	
	public Object copyAsEditable() {
		AreaReference ref = new ErrorValue(start,!isFrozenPanes(),getFirstRow(),!isSplitPanes(),
				getFirstColumn(),end,!isRowHeaderShown(),getLastRow(),!isColumnHeaderShown(),getLastColumn());
		ref.setTypeCode(typeCode);
		ref.setTokenClass(getTokenClass());
		return ref;
	}

	/**
	 * Returns the first index the mapper gives for the type code.
	 * 
	 * @param mapper
	 * @return the first index for this reference's type code.
	 */
	public int getStartBound(IndexMapper mapper) {
		// Comes from the type code through the mapper, not from start.
		return mapper.getMinIndex(getColumn());
	}

	/**
	 * Returns the last index the mapper gives for the type code.
	 * 
	 * @param mapper
	 * @return the last index for this reference's type code.
	 */
	public int getEndBound(IndexMapper mapper) {
		return mapper.getMaxIndex(getColumn());
	}

	public boolean contains(int index, IndexMapper mapper){
		if (getStartBound(mapper)<=index && index <= getEndBound(mapper))
			return true;
		return false;
	}


	@Override
	public CellRegion toArea(ObjectFactory factory) {
		// Only the type code and cell bounds reach the factory; a one-cell reference over several
		// sheets takes the shape branch.
		if (isSingleCell()) {
			// singular location
			return factory.createSpan(getColumn(), getFirstRow(),getFirstColumn());
		} else {
			return factory.createShape(getColumn(),getFirstRow(),getFirstColumn(),getLastRow(),getLastColumn());
		}

	}

	@Override
	protected void setDefaultTokenClass(byte ptgClass) {

		// A class that is neither a ref nor an area token is replaced by a default chosen by
		// isSingleCell().
		if (!PtgTypes.isRefToken(ptgClass)
				&& !PtgTypes.isAreaToken(ptgClass)) {
			if (isSingleCell()) {
				tokenClass = 58;
			} else {
				tokenClass = 59;
			}
		} else {
			tokenClass = ptgClass;
		}
	}

}
