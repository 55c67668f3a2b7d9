package com.tf.cvcalc.doc;

import java.awt.Color;

/**
 * The colour palette of a workbook: the 56 colours that cell and font formats refer to
 * by palette index (BIFF colour index less 8), starting with the default palette.
 */
public class ColorPalette {

    /** RGB values of the default palette. */
    private static final int[] DEFAULT_COLORS = {
        0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333
    };

    private Color[] colors;

    public ColorPalette() {
        colors = new Color[DEFAULT_COLORS.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = new Color(DEFAULT_COLORS[i]);
        }
    }

    /**
     * Returns the colour at a palette index, or null for an index outside the palette
     * (the automatic colour).
     */
    public final Color getColor(byte index) {
        if (index < 0 || index >= colors.length) {
            return null;
        }
        return colors[index];
    }
}
