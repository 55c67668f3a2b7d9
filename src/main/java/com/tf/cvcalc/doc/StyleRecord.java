/*
 * Base for cell records that carry only a format index (xfIndex). Most value setters ignore their
 * value and just route the index through setEmpty. derive and applyXf decide from option bits
 * whether to return the record itself, null, or a new BlankReference. mapXfIndex rebuilds a format
 * entry from one workbook's tables in another's, and updateBook uses it to move a record between
 * books.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.NumberFormats;
import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.doc.util.CellData;

public abstract class StyleRecord implements CellData {
   protected short xfIndex;

   public final short getXfIndex() {
      return this.xfIndex;
   }

   public void setEmpty(Workbook book, short xfIndex) {
      this.xfIndex = xfIndex;
   }

   /**
    * Bit 2 is applied first, so options 3 resets the index to 0 and then calls applyXf. If xfIndex
    * is 0 and force is false, that call returns null. With bit 1 clear the record itself is
    * returned, possibly after the reset.
    */
   public CellData derive(Workbook book, int options, short xfIndex, boolean force) {
      this.clearOptions(book, options);
      return (options & 1) == 1 ? this.applyXf(book, xfIndex, force) : this;
   }

   public boolean matchesXf(short xfIndex) {
      // Both tests must hold, so a record whose getShortValue is nonzero never matches, even when
      // the index is equal.
      return this.getShortValue() == 0 && this.xfIndex == xfIndex;
   }

   public abstract Object clone();

   public void updateBook(Workbook source, Workbook target) {
      // A null source, or a source that is the target, leaves the index untouched, so no lookup
      // runs against the same tables.
      if (source != null && source != target) {
         this.copyBookStyle(source, target);
      }

   }

   public String toDisplayString(Workbook book) {
      // Both display methods ignore the record and the flag and return the data store's string at
      // -1.
      return book.getDataStore().getStringAt(-1);
   }

   public String toStringWith(Workbook book, boolean flag) {
      return book.getDataStore().getStringAt(-1);
   }

   public boolean isBlank() {
      return false;
   }

   public abstract short getShortValue();

   public boolean isString() {
      return false;
   }

   public boolean isError() {
      return false;
   }

   public boolean isNumeric() {
      return false;
   }

   public boolean isArray() {
      return false;
   }

   public boolean isBoolean() {
      return false;
   }

   public boolean isFormula() {
      return false;
   }

   public Object getValue(Workbook book) {
      return null;
   }

   public String getString(Workbook book) {
      return "";
   }

   /**
    * These defaults report no value and no type; subclasses that hold data override them.
    */
   public int getIntValue2() {
      return 0;
   }

   public double getDoubleValue() {
      return 0.0D;
   }

   public int getIntValue() {
      return -1;
   }

   public byte getByteValue() {
      return -1;
   }

   public boolean isTrue() {
      return false;
   }

   public byte[] getBytes() {
      return null;
   }

   public void setShort(Workbook book, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   public void setInt(Workbook book, int value, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   public void setDouble(Workbook book, double value, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   public void setIndexed(Workbook book, int index, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   public void setBoolean(Workbook book, boolean value, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   public void setByte(Workbook book, byte value, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   public void setFormulaWithLong(Workbook book, CVSheet sheet, int row, int column, byte[] formula, long value, byte flags, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   public void setFormulaWithString(Workbook book, CVSheet sheet, int row, int column, byte[] formula, String value, byte flags, short xfIndex) {
      this.setEmpty(book, xfIndex);
   }

   // Option bit 2 resets the format index to 0.
   protected final void clearOptions(Workbook book, int options) {
      if ((options & 2) == 2) {
         this.setEmpty(book, (short)0);
      }

   }

   /**
    * The index is compared after prepareChange runs. Null means nothing changed; otherwise the
    * caller gets whatever createOnChange builds.
    */
   protected CellData applyXf(Workbook book, short xfIndex, boolean force) {
      this.prepareChange();
      if (this.xfIndex == xfIndex && !force) {
         return null;
      } else {
         return this.createOnChange(book);
      }
   }

   protected final short getCellFormatIndex(Workbook book) {
      // The xfIndex must be a valid entry in the book's number formats, since get is called on it
      // with no check.
      return book.getNumberFormats().get(this.xfIndex).getFormatIndex();
   }

   protected void prepareChange() {
   }

   protected CellData createOnChange(Workbook book) {
      // The new record takes this record's current xfIndex.
      return new BlankReference(book, this.xfIndex);
   }

   protected void copyBookStyle(Workbook source, Workbook target) {
      this.copyXfIndex(source, target);
      Workbook targetBook = target;
   }

   private void copyXfIndex(Workbook source, Workbook target) {
      this.xfIndex = mapXfIndex(source, target, this.xfIndex);
   }

   // Copies the given format entry of the source workbook into the target workbook and returns its index there.
   public static final short mapXfIndex(Workbook source, Workbook target, short xfIndex) {
      NumberFormats sourceFormats = source.getNumberFormats();
      NumberFormats targetFormats = target.getNumberFormats();
      Cell original = sourceFormats.get(xfIndex);
      // The entry is cloned so that rewriting its font and format indices leaves the source
      // workbook's entry unchanged.
      Cell copy = (Cell)original.clone();
      Style style = source.getFormatPool().get(copy.getFontIndex());
      // Font and format indices refer to per-workbook tables, so each is looked up by value,
      // through the Style object and the format's string, in the target's tables.
      copy.setFontIndex((short)target.getFormatPool().indexOf(style));
      Object format = source.getFormatRegistry().getFormat(copy.getFormatIndex());
      copy.setFormatIndex(target.getFormatRegistry().intern(format.toString()));
      // The target index is narrowed to short, like the other format indices here.
      return (short)targetFormats.indexOf(copy);
   }

   public StyleRecord() {
   }

   protected StyleRecord(StyleRecord other) {
      // Only the format index is copied; subclasses copy their own fields.
      this.xfIndex = other.xfIndex;
   }

   protected StyleRecord(short xfIndex) {
      this.xfIndex = xfIndex;
   }

   public StyleRecord(Workbook book, short xfIndex) {
      // This constructor goes through setEmpty, so a subclass override of setEmpty runs during
      // construction.
      this.setEmpty(book, xfIndex);
   }
}
