package com.tf.cvcalc.doc.filter;

/**
 * Text with an optional formatter.
 */
public class LabeledString {

	/** the text value. */
	private String text;
	
    /** the name formatter. */
    private NameFormatter formatter;
	
	/**
	 * Constructor.
     * 
	 * @param   text            a text
     * @param   formatter       a formatter
	 */
    public LabeledString(String text, NameFormatter formatter) {
        this.text = text;
        this.formatter = formatter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
    	String result = this.text;
    	if (formatter != null) {
        	result = formatter.format(this.text);
    	}
        return result;
    }

}
