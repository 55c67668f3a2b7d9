package com.tf.cvcalc.doc.filter;

import java.io.IOException;

/**
 * Import filter.
 */
public interface ImportFilter {

    /**
	 * determines whether can import.
     * 
	 * @return  yes/no (true/false)
     * @throws  IOException      if error occurs
	 */
	public boolean canImport() throws IOException;

    /**
     * get the type of input supported by this filter named label.
     * @return a type of input supported by this filter
     */
    public abstract LabeledString[] getInputSpecs();

    /**
     * get the type of output supported by this filter named label.
     * @return a type of output supported by this filter
     */
    public abstract LabeledString[] getOutputSpecs();

    /**
     * execute the filter. 
     * 
     * @param   context         a context
     * @throws  IOException     if error occurs
     */
    public abstract void execute(FilterContext context) throws IOException;

}
