/*
 * Holds the left, center and right sections of a header or footer as arrays of field values, along
 * with the workbook used to render them as text. clone deep-copies each array element by element.
 * toString renders each section, joins the non-empty ones with commas, and returns a "none" label
 * only when all three arrays are null.
 */
package com.tf.cvcalc.doc;

import com.tf.common.debug.DebugFlags;

/**
 * Header/Footer object
 * 
 */
public class HeaderFooter implements Cloneable {

    /**
     * A null array marks the section as unset, and clone and toString both skip it.
     */
    protected FieldValue[] left;

    protected FieldValue[] center;

    protected FieldValue[] right;
    
    /**
     * Passed to FieldValue.getDisplayText when rendering; clone shares this reference rather than
     * copying it.
     */
    protected Workbook context;
    
    public HeaderFooter(Workbook context) {
        this.context = context;
    }

    public HeaderFooter(FieldValue[] left, FieldValue[] center,
            FieldValue[] right, Workbook context) {
        this.left = left;
        this.center = center;
        this.right = right;
        this.context = context;
    }

    public FieldValue[] getLeft() {
        return left;
    }

    public void setLeft(FieldValue[] left) {
        this.left = left;
    }

    public FieldValue[] getCenter() {
        return center;
    }

    public void setCenter(FieldValue[] center) {
        this.center = center;
    }

    public FieldValue[] getRight() {
        return right;
    }

    public void setRight(FieldValue[] right) {
        this.right = right;
    }

    public Object clone() {
        HeaderFooter obj = null;
        try {
            obj = (HeaderFooter)super.clone();
            FieldValue[] newLeft = null;
            if (left != null) {
                newLeft = new FieldValue[left.length];
                for(int i = 0 ; i < newLeft.length; i++) {
                    // super.clone copies only references, so each element is cloned too and edits
                    // to the copy's fields stay off this object; elements must therefore be
                    // non-null.
                    newLeft[i] = (FieldValue)left[i].clone();
                }
            }

            FieldValue[] newCenter = null;
            if (center != null) {
                newCenter = new FieldValue[center.length];
                for(int i = 0 ; i < center.length; i++) {
                    newCenter[i] = (FieldValue)center[i].clone();
                }
            }

            FieldValue[] newRight = null;
            if (right != null) {
                newRight = new FieldValue[right.length];
                for(int i = 0 ; i < right.length; i++) {
                    newRight[i] = (FieldValue)right[i].clone();
                }
            }
            obj.setLeft(newLeft);
            obj.setCenter(newCenter);
            obj.setRight(newRight);

        } catch (CloneNotSupportedException e) {
            if(DebugFlags.DEBUG)
                System.out.println("[CVPrintInfo.HeaderFooter] Clone Failed");
        }
        return obj;
    }


    public String toString() {
        // Non-null sections that all render to empty text give an empty string, not the none
        // label.
        if(left == null && center == null && right == null) {
            return HeaderFooterOptions.getNoneLabel();

        } else {
            String leftText = "";
            String centerText = "";
            String rightText = "";
            if(left != null) {
                for(int i = 0; i < left.length; i++) {
                    leftText += FieldValue.getDisplayText(context, left[i], false);
                }
            }

            if(center != null) {
                for(int i = 0; i < center.length; i++) {
                    centerText += FieldValue.getDisplayText(context, center[i], false);
                }
            }

            if(right != null) {
                for(int i = 0; i < right.length; i++) {
                    rightText += FieldValue.getDisplayText(context, right[i], false);
                }
            }

            // Separators appear only between non-empty parts: left "A", center "", right "C" gives
            // leftSep ", " and rightSep "", so "A, C"; left "", center "B", right "C" gives "B,
            // C".
            String leftSep = "";
            if(!leftText.equals("")) {
                if(!centerText.equals("") || !rightText.equals("")) {
                    leftSep = ", ";
                }
            }
            String rightSep = "";
            if(!centerText.equals("") && !rightText.equals("")) {
                rightSep = ", ";
            }

            return leftText + leftSep + centerText + rightSep + rightText;
        }
    }

}
