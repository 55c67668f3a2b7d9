package com.tf.cvcalc.doc;

import com.tf.drawing.TextFormat;
import com.tf.cvcalc.base.text.TextRun;
import com.tf.cvcalc.doc.filter.BiffIdMapper;
import com.tf.drawing.DrawingText;

/**
 * A string together with its formatting runs and paragraph properties.
 */
public class RichText extends TextFormat implements Cloneable, DrawingText {
    /**
     * Level 0.
     */
    public static final int LEVEL_ZERO = 0;

    /**
     * Level 1.
     */
    public static final int LEVEL_ONE = 1;

    /**
     * Level 2.
     */
    public static final int LEVEL_TWO = 2;

    /**
     * Level 3.
     */
    public static final int LEVEL_THREE = 3;

    /**
     * The string contents.
     */
    private String text = "";

    /**
     * The formatting runs.
     */
    private TextRun runs[];

    /**
     * The paragraph style.
     */
    private short style = 0;

    /**
     * The paragraph size.
     */
    private int size  = 0x800000;
    
    /**
     * The paragraph mode.
     */
    private int mode = 0;

    /**
     * Whether the paragraph is visible.
     */
    private boolean visible = true;

    /**
     * Default constructor.
     */
    public RichText() {
    }

    /**
     * Constructs the RichText object from a string and its runs.
     *
     * @param richString The string for rich-text.
     * @param richRuns The formatting runs for rich-text.
     */
    public RichText(String richString, TextRun[] richRuns) {
        text = richString;
        runs = richRuns;
    }

    /**
     * Gets the text.
     *
     * @return the text.
     */
    public final String getText() {
        return text;
    }

    /**
     * Sets the text.
     *
     * @param text
     *            The text.
     */
    public final  void setText(String text) {
        this.text = text;
    }

    /**
     * Gets the formatting runs.
     *
     * @return the formatting runs.
     */
    public final TextRun[] getRuns() {
        return runs;
    }

    /**
     * Sets the formatting runs.
     *
     * @param runs
     *            The formatting runs.
     */
    public final void setRuns(TextRun runs[]) {
        this.runs = runs;
    }

    /**
     * Gets the packed flags: the size index from bit 1, the mode index from bit 4
     * and 0x0200 when visible.
     *
     * @return The short value of flag.
     */
    public final short getFlags() {
        short flags = 0;

        flags |= BiffIdMapper.styleIndexOf(size) << 1;
        flags |= BiffIdMapper.alignIndexOf(mode) << 4;

        if (visible) {
            flags |= 0x0200;
        }

        return flags;
    }

    /**
     * Gets the style of the paragraph.
     *
     * @return The style value for the paragraph.
     */
    public final short getStyle() {
        return style;
    }

    /**
     * Sets the style of the paragraph.
     *
     * @param style
     *            The style value for the paragraph.
     */
    public final void setStyle(short style) {
        this.style = style;
    }

    /**
     * Gets the size of the paragraph.
     *
     * @return The size value for the paragraph.
     */
    public final int getSize() {
        return size;
    }

    /**
     * Sets the size of the paragraph.
     * 
     * @param size
     *            The size value for the paragraph.
     */
    public final void setSize(int size) {
        this.size = size;
    }

    /**
     * Gets the mode of the paragraph.
     *
     * @return The mode value for the paragraph.
     */
    public final  int getMode() {
        return mode;
    }

    /**
     * Sets the mode of the paragraph.
     * 
     * @param mode
     *            The mode value for the paragraph.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Gets the value of visible.
     *
     * @return Boolean of visible value.
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     * Sets the value of visible.
     *
     * @param visible
     *            The visible to be set.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Make a clone of the RichText object.
     *
     * @return A clone of the RichText object.
     */
    @Override
    public Object clone() {
        RichText richText = null;
        try {
            richText = (RichText) super.clone();
            richText.setText(new String(text));
            richText.setRuns(runs);
            
            richText.setStyle(style);
            richText.setSize(size);
            richText.setMode(mode);
            richText.setVisible(visible);
            
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return richText;
    }

    /**
     * Checks whether the given object has the same value.
     *
     * @param object The object to be compared.
     * @return true if the values are the same, false otherwise.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof RichText) {
            RichText richText = (RichText) object;
            if ((richText.text == null && text == null) || ((richText.text != null) && (richText.text.equals(text)))) {
                if ((richText.runs == null && runs == null) || ((richText.runs != null) && (runs != null) && (richText.runs.length == runs.length))) {
                    if (runs != null) {
                        for (int ii = 0; ii < runs.length; ++ii) {
                            if (!richText.runs[ii].equals(runs[ii])) {
                                return false;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            
            if(richText.visible != visible || richText.size != size || richText.mode != mode || richText.style != style){
                return false;
            }
            
            return true;
        }
        return false;
    }
}
