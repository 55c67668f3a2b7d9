/*
 * Rich text run carrying start and end offsets, both -1 until set, with static range checks for
 * alignment codes 0 to 3 and digits 0 to 9.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.text.TextRun;

public class FormattedText extends RichTextRun {
   private int startPos = -1;
   private int endPos = -1;

   public FormattedText(String text, TextRun[] runs, int startOffset, int endOffset) {
      super(text, runs);
      this.startPos = startOffset;
      this.endPos = endOffset;
   }

   public final int getStart() {
      return this.startPos;
   }

   public final void setStart(int startOffset) {
      this.startPos = startOffset;
   }

   public final int getEnd() {
      return this.endPos;
   }

   public final void setEnd(int endOffset) {
      this.endPos = endOffset;
   }

   public static boolean isValidAlignment(int align) {
      return align >= 0 && align <= 3;
   }

   public static boolean isValidDigit(int n) {
      return n >= 0 && n <= 9;
   }

   @Override
   public String toString() {
      // Debug form is the text followed by its two offsets, for example "abc >> 2, 5".
      return this.getText() + " >> " + this.startPos + ", " + this.endPos;
   }
}
