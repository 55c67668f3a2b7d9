package com.tf.cvcalc.doc.formula;

/**
 * Exception thrown when whenever a problem with a formula occurs.
 *  
 */
public class FormulaException extends RuntimeException
{

	/**
	 * Creates a new FormulaException with the specified request formatted
	 * message.
	 * 
	 * @param mesg the error message
	 */
	public FormulaException(String mesg)
	{
		super(mesg);
	}

}
