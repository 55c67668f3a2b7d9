package com.tf.cvcalc.base.util;

/**
 * Converts between the document unit, the twip (1/20 point, 1/1440 inch),
 * and points, millimetres, inches and screen pixels (96 pixels per inch).
 */
public class UnitConverter {

	private static final int TWIPS_PER_INCH = 1440;

	private static final int TWIPS_PER_POINT = 20;

	private static final double MILLIMETERS_PER_INCH = 25.4;

	/** Pixels per inch across the screen. */
	private static final int HORIZONTAL_DPI = 96;

	/** Pixels per inch down the screen. */
	private static final int VERTICAL_DPI = 96;

	/** Returns the twips of a length in millimetres. */
	public static double fromMillimeters(double millimeters) {
		return millimeters * TWIPS_PER_INCH / MILLIMETERS_PER_INCH;
	}

	/** Returns the twips of a length in inches. */
	public static double fromInches(double inches) {
		return inches * TWIPS_PER_INCH;
	}

	/** Returns the points of a length in twips. */
	public static double toPoints(int twips) {
		return (double) twips / TWIPS_PER_POINT;
	}

	/** Returns the twips of a length in pixels across the screen. */
	public static double toTwips(int pixels) {
		return (double) pixels * TWIPS_PER_INCH / HORIZONTAL_DPI;
	}

	/** Returns the pixels, rounded, of a length in twips across the screen. */
	public static int toPixels(int twips) {
		return toPixels((double) twips, false);
	}

	/**
	 * Returns the pixels, rounded, of a length in twips.
	 * @param vertical true for a length down the screen, false for one across
	 */
	public static int toPixels(double twips, boolean vertical) {
		int dpi = vertical ? VERTICAL_DPI : HORIZONTAL_DPI;
		return (int) Math.round(twips * dpi / TWIPS_PER_INCH);
	}

	/** Returns the pixels, rounded, of a height in twips. */
	public static int heightToPixels(int twips) {
		return toPixels((double) twips, true);
	}
}
