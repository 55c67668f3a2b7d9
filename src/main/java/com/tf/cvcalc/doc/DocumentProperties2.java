package com.tf.cvcalc.doc;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds properties of a book in addition to its <code>DocumentProperties</code>
 */
public class DocumentProperties2 {

    public static final String BOOK_INFO_KEY = "bookInfo";
    public static final String PDF_FILE_PATH_KEY = "pdfFilePath";

    protected Map properties;

    /**
     * Construct a new instance
     * @param info <code>DocumentProperties</code>
     */
    public DocumentProperties2(DocumentProperties info) {
        properties = new HashMap(5);
        properties.put(BOOK_INFO_KEY, info);
    }

    /**
     * Get the <code>DocumentProperties</code> stored under the book info key
     * @return <code>DocumentProperties</code>
     */
    public DocumentProperties getBookInfo() {
        return (DocumentProperties) properties.get(BOOK_INFO_KEY);
    }

    /**
     * Associate <code>Object</code> with <code>Object</code>, as like hash table directly
     * @param key target object
     * @param value associated object for <code>key</code>
     */
    public void put(Object key, Object value) {
        properties.put(key, value);
    }

    /**
     * Get <code>Object</code> which is associated with key
     * @param key target object
     * @return associated object for <code>key</code>
     */
    public Object get(Object key) {
        return properties.get(key);
    }

    /**
     * Remove <code>Object</code> which is associated with key
     * @param key target object
     */
    public Object remove(Object key) {
        return properties.remove(key);
    }

    /**
     * Handle the <code>BookEvent</code>
     * @param evt <code>BookEvent</code>
     */
    public void onBookEvent(com.tf.cvcalc.base.BookEvent evt) {
    }

    public void onPageEvent(com.tf.cvcalc.base.BookEvent evt) {
    }

    /**
     * Handle the <code>FormatEvent</code>
     * @param evt <code>FormatEvent</code>
     */
    public void onFormatEvent(com.tf.cvcalc.base.FormatEvent evt) {
    }
}
