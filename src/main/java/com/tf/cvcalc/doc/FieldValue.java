/*
 * Holds a field value, either literal text or a Byte code, and turns it into display text.
 * getDisplayText returns a String as it is and maps each known code to a page number, the current
 * short date or time, or the file name from the workbook's print settings. Any other value yields
 * the active sheet's name. clone gives the copy its own String or Byte value.
 */
package com.tf.cvcalc.doc;

import java.text.DateFormat;
import java.util.Date;

public class FieldValue implements Cloneable {
    public static final Byte PAGE_NUMBER = new Byte((byte) 0);

    public static final Byte PAGE_FLAG = new Byte((byte) 1);

    public static final Byte DATE = new Byte((byte) 2);

    public static final Byte TIME = new Byte((byte) 3);

    public static final Byte FILE_PATH = new Byte((byte) 4);

    public static final Byte FIELD_TYPE_5 = new Byte((byte) 5);

    public static final Byte FIELD_TYPE_6 = new Byte((byte) 6);

    public static final Byte FIELD_TYPE_7 = new Byte((byte) 7);

    public static final byte TYPE_BYTE_0 = 0;

    public static final byte TYPE_BYTE_1 = 1;

    short typeCode;

    Object value;

    public FieldValue(short typeCode, Object value) {
        this.typeCode = typeCode;
        this.value = value;
    }

    public final short getTypeCode() {
        return typeCode;
    }

    public final void setTypeCode(short typeCode) {
        this.typeCode = typeCode;
    }

    public Object getValue() {
        return value;
    }

    public final void setValue(Object value) {
        this.value = value;
    }

    /**
     * flag decides what PAGE_FLAG shows: "1" when true, "?" otherwise. Codes are matched with
     * equals, so any Byte holding the same value matches.
     */
    public static String getDisplayText(Workbook book, FieldValue value, boolean flag) {
        Object fieldValue = value.getValue();
        if (fieldValue instanceof String) return (String) fieldValue;
        else if (fieldValue.equals(PAGE_NUMBER)) return "1";
        else if (fieldValue.equals(PAGE_FLAG)) return flag ? "1" : "?";
        else if (fieldValue.equals(DATE)) return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());
        else if (fieldValue.equals(TIME)) return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        else if (fieldValue.equals(FILE_PATH)) {
            DocumentProperties props = book.getPrintSettings();
            String path = props != null ? props.getStringProperty("String Path", "") : "";
            // Keeps what follows the last slash of either kind: for "C:\docs\book.xls" the result
            // is "book.xls". With no slash the whole path is returned, and a missing property
            // gives an empty string.
            int marker = Math.max(path.lastIndexOf("\\"), path.lastIndexOf("/"));
            return marker == -1 ? path : path.substring(marker + 1);
        } else {
            // The codes FIELD_TYPE_5 to FIELD_TYPE_7 and any other non-String value all end here.
            return book.getSheet(book.getActiveSheetIndex()).getName();
        }
    }

    @Override
    public Object clone() {
        FieldValue result = null;
        try {
            result = (FieldValue) super.clone();
        } catch (CloneNotSupportedException e) {
            // ignore exception
        }
        // Only String and Byte values get fresh instances; any other value object stays shared
        // between the original and the clone.
        if (value instanceof String) {
            result.setValue(new String(value.toString()));
        } else if (value instanceof Byte) {
            result.setValue(new Byte(((Byte) value).byteValue()));
        }
        return result;
    }
}
