/*
 * Holds one paper format: its index, code, display name, setting id and page size. Only width and
 * height can be changed after construction. toString gives the name, and the setting id is
 * readable only from within the package through a static helper.
 */
package com.tf.cvcalc.doc;

public class PaperSize {
    private byte index;
    private byte code;
    private String name;
    private int width;
    private int height;
    private String settingId;
    
    /**
     * Index and code are narrowed to byte and width and height are truncated toward zero, so a
     * width of 215.9 is stored as 215.
     */
    public PaperSize(int index, int code, String name, String settingId, double width, double height) {
        this.index = (byte) index;
        this.code = (byte) code;
        this.name = name;
        this.settingId = settingId;
        this.width = (int) width;
        this.height = (int) height;
    }

    public byte getIndex() {
        return index;
    }

    public byte getCode() {
        return code;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
    
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return this.name;
    }
    
    /**
     * Static and package-private, so the setting id is reachable only from this package.
     */
    static String getSettingId(PaperSize size) {
        return size.settingId;
    }
}
