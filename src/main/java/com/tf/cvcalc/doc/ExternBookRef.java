/*
 * Reference to an external workbook entry by index plus a first and last tab. A tab given as
 * 0xFFFF is stored as -1, which makes isWholeBook true. Cloning rebuilds from the three numbers,
 * and equality compares all three.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.CloneableObject;

public class ExternBookRef extends CloneableObject {
   private int bookIndex;
   private int firstTab;
   private int lastTab;

   public ExternBookRef(int bookIdx, int ftab, int ltab) {
      this.bookIndex = bookIdx;
      // Only the exact value 0xFFFF maps to -1; other ints are kept as given.
      this.firstTab = ftab != '\uffff'?ftab:-1;
      this.lastTab = ltab != '\uffff'?ltab:-1;
   }

   public boolean isWholeBook() {
      // The short cast also treats a tab later set to 0xFFFF through a setter as absent, since
      // (short)0xFFFF is -1.
      return (short)this.firstTab == -1 || (short)this.lastTab == -1;
   }

   public final int getBookIndex() {
      return this.bookIndex;
   }

   public final int getFirstTab() {
      return this.firstTab;
   }

   public final int getLastTab() {
      return this.lastTab;
   }

   public void setFirstTab(int firstTabIndex) {
      this.firstTab = firstTabIndex;
   }

   public void setLastTab(int lastTabIndex) {
      this.lastTab = lastTabIndex;
   }

   @Override
   public final Object clone() {
      return new ExternBookRef(this.bookIndex, this.firstTab, this.lastTab);
   }

   @Override
   public String toString() {
      return "[iSUPBOOK, itabFirst, itabLast ] >> [" + this.bookIndex + ", " + this.firstTab + ", " + this.lastTab + "]";
   }

   @Override
   public boolean equals(Object obj) {
      ExternBookRef another = (ExternBookRef)obj;
      return another.getBookIndex() == this.bookIndex && another.getFirstTab() == this.firstTab && another.getLastTab() == this.lastTab;
   }
}
