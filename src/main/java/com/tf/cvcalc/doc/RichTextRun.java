/*
 * Holds a string together with a font index and an optional array of formatting runs, and
 * compares, copies and prints them as one value. The constructors chain, each one adding a field
 * to the one before it, and equals compares the run arrays through runsEqual.
 */
package com.tf.cvcalc.doc;

/**
 * Represents a formatted string.
 * A formatted string is associated with a string, a font index and a series of runs.
 */
public class RichTextRun extends com.tf.cvcalc.base.util.CloneableObject {

    private short fontIndex;
    private String  text;
    private com.tf.cvcalc.base.text.TextRun[] runs;

    public RichTextRun(String text) {
        this.text = text;
    }

    public RichTextRun(String text, com.tf.cvcalc.base.text.TextRun[] runs) {
        this(text);
        this.runs = runs;
    }

    /**
     * The font index stays 0 when one of the shorter constructors is used.
     */
    public RichTextRun(String text, short fontIndex, com.tf.cvcalc.base.text.TextRun[] runs) {
        this(text, runs);
        this.fontIndex = fontIndex;
    }

    /**
     * Returns the font index associated with the text Run
     */
    public final short getFontIndex() {
        return fontIndex;
    }

    /**
     * Sets the font index
     */
    public final void setFontIndex(short fontIndex) {
        this.fontIndex = fontIndex;
    }

    /**
     * Returns the text of the string
     */
    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the array of formatting runs
     */
    public final com.tf.cvcalc.base.text.TextRun[] getRuns() {
        return runs;
    }

    public final void setRuns(com.tf.cvcalc.base.text.TextRun[] runs) {
        this.runs = runs;
    }

    @Override
    public boolean equals(Object o) {
        RichTextRun n = (RichTextRun)o;
        // Texts match when both are null, or when both are present and equal as strings.
        boolean textEqual    = (text == null && n.getText() == null) ||
        		   			   (text != null && text.equals(n.getText()));
        boolean fontEqual    = fontIndex == n.getFontIndex();
        boolean runsEqual    = runsEqual(runs, n.getRuns());
        return textEqual && fontEqual && runsEqual;
    }

    public final boolean runsEqual(com.tf.cvcalc.base.text.TextRun[] a, com.tf.cvcalc.base.text.TextRun[] b) {

        boolean eql = true;

        // Handles null and a length mismatch in one test: the result is true only when both arrays
        // are null, so null compared with an empty array gives false.
        if(a == null || b == null || a.length != b.length)  {
            return (a == null && b == null);
        }
        // Compares pairs with TextRun.equals and keeps looping after a mismatch, so the result is
        // false if any pair differs.
        for(int i = 0; i < a.length; i++)  {
            if(!a[i].equals(b[i])) {
                eql = false;
            }
        }
        return eql;
    }

    @Override
    public final Object clone() {
        // Passes the same runs array, so the copy and the original share one array of runs.
        return new RichTextRun(text, fontIndex, runs);
    }

    @Override
    public String toString() {
        // For text "abc" with one run at start 0 of size 2, the result is "abc >> [0, 2]  ". A
        // null text prints as "null".
        String str = text + " >> ";
        if(runs != null) {
	        for(int i = 0; i < runs.length; i++) {
	            str += "[" + runs[i].getStart() + ", " + runs[i].getSize() + "]  ";
	        }
        }
        return str;
    }
}
