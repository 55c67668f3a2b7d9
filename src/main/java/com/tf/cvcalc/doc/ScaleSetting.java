/*
 * Holds a page-scaling choice (fit-to-page and fit-to-width flags plus a percent) and applies it
 * to a measurement in scaleValue.
 */
package com.tf.cvcalc.doc;

public class ScaleSetting {
    private boolean fitToPage;
    private boolean fitToWidth;    
    private int     percent;
    
    public ScaleSetting(boolean fitToPage, boolean fitToWidth, int percent) {
        this.fitToPage  = fitToPage;
        this.fitToWidth = fitToWidth;
        this.percent    = percent;
    }
    
    public boolean isFitToWidth() {
        return this.fitToWidth;
    }
    
    public boolean isFitToPage() {
        return this.fitToPage;
    }
    
    public int getPercent() {
        return this.percent;
    }
    
    public int scaleValue(double value) {
        int scaledValue;
        
        // With fit-to-width, percent shrinks the value but never enlarges it: percent 50 and value
        // 7 give round(3.5) = 4.
        if (fitToWidth == true) {
            if (percent >= 100)
                scaledValue = (int) value;
            else {
                scaledValue = (int) Math.round(((double) percent / 100d) * value);
            }            
        }
        else {
            // Otherwise percent acts as a cap: value 45.6 with percent 30 gives 30, while value
            // 12.9 gives 12 by truncation.
            if (percent >= value)
                scaledValue = (int) value;
            else
                scaledValue = percent;
        }
        
        return scaledValue;
    }
    
    @Override
    public Object clone() {
        // All three fields are primitives, so the copy shares no state with this instance.
        return new ScaleSetting(this.fitToPage, this.fitToWidth, this.percent);
    }
}
