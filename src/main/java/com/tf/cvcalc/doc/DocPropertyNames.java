/*
 * Collects the string keys that model code uses as property names when it reports a change, so
 * that the code sending a change and the code listening for it agree by sharing one constant.
 * Every member is a compile-time String constant, so the value is inlined wherever it is used and
 * names are matched by string content.
 */
package com.tf.cvcalc.doc;

/**
 * Names used for property change events for various model changes.
 */
public interface DocPropertyNames{
	public static final String ACTIVE_SHEET = "activeSheet";
	
	public static final String AUTO_FILTER_APPLIED = "autoFilterApplied";

    public static final String BOOK_PALETTE = "bookPalette";
	public static final String SELECTION = "selction";
	public static final String ZOOM = "zoom";
    public static final String MULTI_SHEET_SELECTION_CHANGED = "multiSheetSelectionChanged";

    public static final String PAPER_CHANGED = "paperChanged";

	/**
	 * The cell data keys keep an ordinary change apart from shifts and from copy-paste and
	 * cut-paste moves, so a listener can react to each kind in its own way.
	 */
	public static final String CELL_DATA = "cellData";
    public static final String CELL_DATA_UNSYNC = "cellDataUnsync";
  	public static final String CELL_DATA_SHIFTED = "cellDataShifted";
    public static final String CELL_DATA_COPY_PASTED = "cellDataCopyPasted";
    public static final String CELL_DATA_CUT_PASTED = "cellDataCutPasted";

	public static final String CELL_CONTENT = "cellContent";
	public static final String PROTECTION_PERMISSION = "protectionPermission";
	public static final String SHOW_FORMULAS = "showFormulas";
	public static final String ROTATE_CHANGED = "rotateChanged";

	public static final String SIZE_CHANGED = "sizeChanged";

    public static final String INSERT_DELETE = "insertDelete";
    public static final String LEFT_COL = "leftCol";
    public static final String TOP_ROW = "topRow";
    public static final String PAGE_BREAK = "pageBreak";

    public static final String SHEET_NAME = "sheetName";
	public static final String SHEET_VISIBILITY = "sheetVisibility";
    public static final String SHEET_AUTOFILTER = "sheetAutofilter";
	public static final String X = "x";
	public static final String Y = "y";
	public static final String ROW_TOP = "rowTop";
	public static final String COL_LEFT = "colLeft";
	
	/**
	 * Shape property constants.
	 */
	public static final String SHAPE_SELECTION = "shapeSelection";
	/**
	 * Shape selection, bounds, list changes and text alignment each get their own key.
	 */
	public static final String SHAPE_BOUNDS = "shapeBounds";
	public static final String SHAPE_LIST_CHANGED = "shapeListChanged";
	public static final String SHAPE_TEXT_ALIGN_CHANGED = "shapeTextAlignChanged";
	
	public static final String MISC_MODIFIED = "miscModified";
	
	public static final String OUTLINE_CHANGED = "outlineChanged";
}
