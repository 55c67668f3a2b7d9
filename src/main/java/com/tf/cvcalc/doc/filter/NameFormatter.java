package com.tf.cvcalc.doc.filter;

/**
 * A formatter of a name.
 */
public interface NameFormatter {

	/**
	 * format a name.
	 * 
	 * @param   name        a name
	 * @return a formatted name
	 */
	public abstract String format(Object name);

}
