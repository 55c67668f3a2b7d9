package com.tf.cvcalc.doc.filter;

import com.tf.cvcalc.doc.Workbook;

import java.util.List;

/**
 * Document based import filter.
 */
public interface DocumentImportFilter extends ImportFilter {

	/**
	 * The format for files not otherwise recognized.
	 */
    public static final int VALUE_2_B = 2;
    
	/**
	 * The format for XML files.
	 */
    public static final int VALUE_4_B = 4;
    
	/**
	 * The format for CSV files.
	 */
    public static final int VALUE_7_B = 7;
    
	/**
	 * The format for text files.
	 */
    public static final int VALUE_8_B = 8;
    
    /**
     * The format for HTML files.
     */
    public static final int VALUE_3_B = 3;

    /**
     * The format for XLSX files.
     */
    public static final int VALUE_12 = 12;
	
    public static final int VALUE_MINUS_1 = -1;
    
    /**
     * get the version.
     * @return the version
     */
    public abstract int getVersion();

    /**
     * get the document.
     * @return the loaded document
     */
    public abstract Workbook getDocument();

    /**
     * get the stream.
     * @return the loaded stream
     */
    public abstract com.tf.io.DocumentStream getStream();
    
    /**
     * get the sheets.
     * @return all sheets as a list
     */
    public abstract List getSheets();
    
    /**
     * get the warnings.
     * @return the warnings as a list
     */
    public abstract List getWarnings();
}
