/*
 * Keeps a workbook's document settings as key/value pairs in one Hashtable, with the owning
 * Workbook stored among them under the "Book" key. Typed setters wrap values before storing them.
 * Typed getters return the caller's default when the key is absent or holds a value of another
 * type. The constructor registers this object with the book before any other use.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DocumentProperties {
   public static final String READ_ONLY_KEY = "boolean ReadOnly";
   public static final String PATH_KEY = "String Path";
   public static final String FILTER_ID_KEY = "int FilterID";
   public static final String MODIFIED_KEY = "boolean Modified";
   public static final String LOAD_SUPBOOK_KEY = "Integer loadSupbook";
   public static final String ASYNC_KEY = "boolean ASync";
   public static final String IGNORABLE_KEY = "boolean Ignorable";
   public static final String WHOLE_HIDDEN_KEY = "wholeHidden";
   public static final String UNSUPPORTED_VECTOR_KEY = "unsupported vector";
   public static final String CRITICAL_UNSUPPORTED_VECTOR_KEY = "critical unsupported vector";
   public static final String FILE_PASSWORD_KEY = "file password";
   private static final String BOOK_KEY = "Book";
   /**
    * Because this is a Hashtable, a null key or value makes put and get throw
    * NullPointerException, so setStringProperty and setListProperty reject null.
    */
   private Map properties = new Hashtable();

   /**
    * A null book is rejected with IllegalStateException, so getBook has a value unless the "Book"
    * key is later removed or overwritten.
    */
   public DocumentProperties(Workbook book) {
      if (book == null) {
         throw new IllegalStateException();
      } else {
         book.setPrintSettings(this);
         this.properties.put("Book", book);
      }
   }

   public Workbook getBook() {
      // This cast fails with ClassCastException if setProperty has replaced "Book" with a
      // non-Workbook, and it returns null after removeProperty("Book").
      return (Workbook)this.properties.get("Book");
   }

   public void removeProperty(Object key) {
      this.properties.remove(key);
   }

   public void setProperty(Object key, Object value) {
      this.properties.put(key, value);
   }

   public Object getProperty(Object key) {
      return this.properties.get(key);
   }

   public void setBooleanProperty(Object key, boolean value) {
      this.properties.put(key, value ? Boolean.TRUE : Boolean.FALSE);
   }

   public boolean getBooleanProperty(Object key, boolean defaultValue) {
      Object value = this.properties.get(key);
      // For example, a stored Integer 1 under a boolean key yields defaultValue, not true.
      return value instanceof Boolean ? (Boolean)value : defaultValue;
   }

   public void setStringProperty(Object key, String value) {
      this.properties.put(key, value);
   }

   public String getStringProperty(Object key, String defaultValue) {
      Object value = this.properties.get(key);
      return value instanceof String ? value.toString() : defaultValue;
   }

   public void setIntProperty(Object key, int value) {
      this.properties.put(key, new Integer(value));
   }

   public int getIntProperty(Object key, int defaultValue) {
      Object value = this.properties.get(key);
      return value instanceof Integer ? (Integer)value : defaultValue;
   }

   public void setListProperty(Object key, List value) {
      this.properties.put(key, value);
   }

   public List getListProperty(Object key) {
      Object value = this.properties.get(key);
      // A missing or non-List value yields a fresh empty list that is not stored, so adding to it
      // changes nothing here.
      return (value instanceof List ? (List)value : new ArrayList());
   }
}
