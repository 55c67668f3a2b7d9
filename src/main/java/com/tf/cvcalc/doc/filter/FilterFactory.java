package com.tf.cvcalc.doc.filter;

/**
 * Filter factory.
 */
public interface FilterFactory {

    /**
     * get the filter.
     * 
     * @param   format          format
     * @return  an import filter
     */
    public abstract ImportFilter getFilter(int format);
    
}
