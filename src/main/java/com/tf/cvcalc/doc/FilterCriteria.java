package com.tf.cvcalc.doc;

/**
 * The kinds of cells that a "Go To Special" selection keeps (see Workbook.applySelectionFilter):
 * formula cells or constant cells, and among them numbers, text, logical values and errors.
 */
public class FilterCriteria {

	/** true: keep formula cells only; false: keep constant cells only */
	public boolean formulas;

	public boolean numbers;

	public boolean text;

	public boolean logicals;

	public boolean errors;
}
