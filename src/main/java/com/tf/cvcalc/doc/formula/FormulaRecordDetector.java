package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.Workbook;

public class FormulaRecordDetector implements FormulaPart
{
	
	/**
	 * checks whether the formula ends with a variable-argument call of function 344
	 */
	public static final boolean matches344(Workbook aWorkBook, byte[] aRecord)
	{
		FormulaWriter recordStream = new FormulaWriter(aWorkBook, aRecord);
		recordStream.setPosition(recordStream.readUnsignedShort() + 2 - 4);
		if(PtgTypes.isFunctionVar(recordStream.readByte()))
		{
			recordStream.skipBytes(1);
			if (recordStream.readUnsignedShort() == 344) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * checks whether the formula starts with token 25 followed by flag 1 or 65
	 */
	public static final boolean matches25(Workbook aWorkBook, byte[] aRecord)
	{
		if (aRecord != null && aRecord.length >= 3)
		{
			FormulaWriter recordStream = new FormulaWriter(aWorkBook, aRecord);
			recordStream.readUnsignedShort();
			
			if (recordStream.readByte() == 25)
			{
				byte refFlag = recordStream.readByte();
				if ((refFlag==0x01)||(refFlag==0x41))
					return true;
			}
		}
		return false;
		
	}	
		
}
