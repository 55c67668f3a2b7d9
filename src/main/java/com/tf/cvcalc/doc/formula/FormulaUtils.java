package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaConstants;
import com.tf.cvcalc.base.formula.FormulaPart;

/**
 * Provides static methods with various functionalities which are commonly used by
 * other classes in the formula package.
 */
public class FormulaUtils implements FormulaPart, FormulaConstants {

	/**
	 * Returns whether the passed double is in the range of valid cell indices.
	 * Valid cell indices are whole numbers in the range between 0 and 65535.
	 * 
	 * @param num the number to check
	 * @return whether the passed double is in the range of valid cell indices
	 */
	public static final boolean isValidCellIndex(double num){
		return 0<=num && num<=65535.0 && num==(long)num;
	}

	
	/**
	 * Returns whether the passed token code is one of the codes 15, 16 or 17.
	 * 
	 * @param tokenClass the token code to check
	 * @return whether the passed token code is 15, 16 or 17
	 */
	public static final boolean isRefTypeCode(byte tokenClass){
		return  tokenClass == 15 ||
				tokenClass == 16 ||
				tokenClass == 17;
	}
	
	
	/**
	 * Returns the byte length of the given token code.
	 * 
	 * @param tokenCode the token code to return the length for.
	 * 
	 * @return the byte length of the given token code, or -1 if it is not known
	 */
	public static final short getTokenLength(byte tokenCode){
		switch(tokenCode){
		case 1	: return 5;
		case 2	: return 5;
		case 3	:
		case 4	:
		case 5	:
		case 6	:
		case 7	:
		case 8	:
		case 9	:
		case 10	:
		case 11	:
		case 12	:
		case 13	:
		case 14	:
		case 15	:
		case 16	:
		case 17	:
		case 18	:
		case 19	:
		case 20	:
		case 21	:
		case 22	: return 1;
		case 28	:
		case 29	: return 2;
		case 30	: return 3;
		case 31	:
		case 32	: return 9;
		case 33	: return 4;
		case 34	:
		case 35	:
		case 36	: return 5;
		case 37	: return 9;
		case 38	:
		case 39	:
		case 40	: return 7;
		case 41	: return 3;
		case 42	: return 5;
		case 43	: return 9;
		case 44	: return 5;
		case 45	: return 9;
		case 46	:
		case 47	: return 3;
		case 57	:
		case 58	: return 7;
		case 59	: return 11;
		case 60	: return 7;
		case 61	: return 11;
		}
		return -1;
	}
	
	
	/**
	 * Counts the number of child formulas in the given formula without accounting for
	 * formula that do not represent operands.
	 * 
	 * @param ff the formula to count the operands for
	 * @return the number of child formulas in the given formula without accounting for
	 * formula that do not represent operands.
	 */
	public static final int countOperands(FormulaToken2 ff){
		if(ff instanceof FuncVarToken)return ((FuncVarToken)ff).getParamCount();
		
		int result=0;
		for(int i=0;i<ff.getChildCount();i++){
			FormulaToken2 child = ff.getChild(i);
			if(!(child instanceof AttrToken))result++;
			else if(child instanceof ReservedToken)result++;
		}
		return result;
	}
	

	/**
	 * Returns the nearest non-ParenToken ancestor of the passed formula.
	 * 
	 * @param ff the formula to return the nearest such ancestor for.
	 * 
	 * @return the nearest non-ParenToken ancestor of the passed formula.
	 */
	public static final FormulaToken2 getUnwrapped(FormulaToken2 ff){
		do{
			ff = ff.getParent();
		}while(ff instanceof ParenToken);
		return ff;
	}
	
	
	/**
	 * Returns the index within {@code child} of {@code parent} or of the nearest
	 * ancestor of {@code parent} that is a direct child of {@code child}.
	 * 
	 * @param child the formula to search the children of
	 * @param parent the formula to start from
	 * @return the found index, or -1 if either formula is null, if both are
	 * 		the same or if no such index is found.
	 */
	public static final int getDistanceToAncestor(FormulaToken2 child, FormulaToken2 parent){
		if(child   == null)return -1;
		if(parent  == null)return -1;
		if(parent == child)return -1;
		int index = child.indexOf(parent);
		if(index>-1)return index;
		return getDistanceToAncestor(child, parent.getParent());
	}
	

	/**
	 * Computes and returns the byte length of the given formula
	 * including all of its children and their children, etc.
	 * 
	 * @param ff the formula the total byte length of which to compute
	 * 
	 * @return the byte length of the given formula
	 * including all of its children and their children, etc.
	 */
	public static final int getTotalLength(FormulaToken2 ff){
		int result=0;
		for(int i=0;i<ff.getChildCount();i++){
			result += getTotalLength(ff.getChild(i));
		}
		return result+ff.getSize();
	}


	/**
	 * Returns a byte-array representation of the formula that was
	 * built using the passed FormulaWriter. 
	 * 
	 * @param writer the FormulaWriter to retrieve the data from
	 * 
	 * @return a byte-array representation of the formula, or null if the writer is empty
	 */
	public static final byte[] toByteArray(FormulaWriter writer){
		int size = writer.getOffset();
		byte[] result;
		if(size>0){
			result=new byte[size];
			System.arraycopy(writer.getBuffer(), 0, result, 0, size);
		}else{
			result=null;
		}
		return result;
	}
	

	/**
	 * Moves all whitespace elements from the first parameter's children list
	 * to the second parameter's list of children.
	 *  
	 * @param src the source formula whose children to iterate and move whitespace children
	 * away from the source formula.
	 * @param dst the destination formula to where the whitespace formulas are moved.
	 */
	public static final void moveSpaces(FormulaToken2 src, FormulaToken2 dst){
		for(int i=0;i<src.getChildCount();i++){
			FormulaToken2 child = src.getChild(i);
			if(!(child instanceof WhitespaceToken)) continue;
			src.removeChild(child);
			i--;
			dst.addChild(child);
		}
	}
	
	
	/**
	 * Moves all children from the first parameter to the second parameter.
	 * 
	 * @param src the source from where to move the children
	 * @param dst the destination to where to move the children from the source
	 */
	public static final void moveAllChildren(FormulaToken2 src, FormulaToken2 dst){
		for(int i=0;i<src.getChildCount();i++){
			FormulaToken2 child = src.getChild(i);
			src.removeChild(child);
			i--;
			dst.addChild(child);
		}
	}

	
	/**
	 * Replaces the formula with the new formula in the parent of the 
	 * formula that shall be replaced.
	 * 
	 * @param replacee the formula that shall be replaced by
	 * {@code replacer} in {@code replacee}'s parent
	 * @param replacer the formula that shall replace {@code replacee}
	 */
	public static final void replaceWith(FormulaToken2 replacee, FormulaToken2 replacer){
		FormulaToken2 parent = replacee.getParent();
		int index = parent.indexOf(replacee);
		parent.removeChild(replacee);
		parent.insertChild(index, replacer);
	}
	
	
	/**
	 * Applies the token class for the given formula code
	 * to the passed formula.
	 * 
	 * @param tokenClass the class the passed {@code token} shall be set to
	 * @param token the formula that shall be set to the given {@code tokenClass}
	 */
	public static final void applyTokenClass(byte tokenClass, ContainerToken token){
		if(tokenClass-96>0)			token.setArrayClass();
		else if(tokenClass-64>0)	token.setValueClass();
		else						token.setReferenceClass();
	}


	/**
	 * Appends whitespace that is a child of the given formula to the passed buffer so that
	 * it can be used in formula strings.
	 * The children are iterated backwards; whitespace of kind 1 is appended as line feeds,
	 * whitespace of kind 0 as spaces. This method stops at the first whitespace child
	 * of any other kind.
	 * 
	 * @param ff the formula the children of which are iterated containing the whitespace
	 * to append
	 * @param strBuf the buffer to where the whitespace is to be appended.
	 */
	public static void appendLeadingBlanks(FormulaToken2 ff, StringBuilder strBuf){
		for(int i=ff.getChildCount()-1;i>=0; --i){
			FormulaToken2 token = ff.getChild(i);
			if(!(token instanceof WhitespaceToken))continue;
			WhitespaceToken spaceToken	= (WhitespaceToken)token;
			int codePoint;
			switch(spaceToken.getKind()){
			case 1:	codePoint=10;	break;
			case 0:	codePoint=32;	break;
			default: return;
			}
			int loops = spaceToken.getCount();
			if(codePoint>=0)for(int j=0;j<loops;j++)strBuf.append((char)codePoint);
		}
	}
	
	
	/**
	 * Appends whitespace that is a child of the given formula to the passed buffer so that
	 * it can be used in formula strings, followed by a closing parenthesis.
	 * Whitespace of kind 5 is appended as line feeds, whitespace of kind 4 as spaces.
	 * 
	 * @param ff the formula the children of which are iterated containing the whitespace
	 * to append
	 * @param strBuf the buffer to where the whitespace is to be appended.
	 */
	public static void appendRightBlanks(FormulaToken2 ff, StringBuilder strBuf){
		for(int i=0;i<ff.getChildCount(); ++i){
			FormulaToken2 token = ff.getChild(i);
			if(!(token instanceof WhitespaceToken))continue;
			WhitespaceToken spaceToken	= (WhitespaceToken)token;
			int loops	= spaceToken.getCount();
			int iChr;
			switch(spaceToken.getKind()){
			case 5:		iChr=10;		break;
			case 4:		iChr=32;		break;
			default:	iChr=0;			break;
			}
			if(0<iChr) for(int j=0;j<loops;j++) strBuf.append((char)iChr);
		}
		strBuf.append(')');
	}
	
	
	/**
	 * Appends whitespace that is a child of the given formula to the passed buffer so that
	 * it can be used in formula strings, followed by an opening parenthesis.
	 * Whitespace of kind 3 is appended as line feeds, whitespace of kind 2 as spaces.
	 * 
	 * @param ff the formula the children of which are iterated containing the whitespace
	 * to append
	 * @param strBuf the buffer to where the whitespace is to be appended.
	 */
	public static void appendLeftBlanks(FormulaToken2 ff, StringBuilder strBuf){
		for(int i=0;i<ff.getChildCount(); ++i){
			FormulaToken2 token = ff.getChild(i);
			if(!(token instanceof WhitespaceToken))continue;
			WhitespaceToken spaceToken	= (WhitespaceToken)token;
			int loops	= spaceToken.getCount();
			int iChr;
			switch(spaceToken.getKind()){
			case 3:		iChr=10;		break;
			case 2:		iChr=32;		break;
			default:	iChr=0;			break;
			}
			if(0<iChr) for(int j=0;j<loops;j++) strBuf.append((char)iChr);
		}
		strBuf.append('(');
	}


	/**
	 * Returns whether {@code child} is {@code ancestor} itself or one of
	 * the direct or indirect parents of {@code ancestor}.
	 * 
	 * @param child the formula to search for
	 * @param ancestor the formula to start the search from
	 * 
	 * @return whether {@code child} is {@code ancestor} or one of its parents
	 */
	public static boolean isDescendantOf(FormulaToken2 child, FormulaToken2 ancestor){
		if(ancestor == null)
			return false;
		if(ancestor == child)
			return true;
		return isDescendantOf(child, ancestor.getParent());
	}
	
	
	/**
	 * Returns the operator category for the given operator code:
	 * 0 for the codes 100 and 101, 1 for the codes 102 to 104 and 2 for all others.
	 * 
	 * @param tokenCode the formula token code to return the operator category for
	 * 
	 * @return the operator category for the given operator code
	 */
	public static byte getOperatorCategory(byte tokenCode){
		switch(tokenCode){
		case 100:
		case 101:		return 0;
		case 102:
		case 103:
		case 104:		return 1;
		default:		return 2;
		}
	}
}
