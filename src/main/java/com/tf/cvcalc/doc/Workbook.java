/*
 * Holds one spreadsheet document: an ordered array of sheets plus the models they share, namely
 * the shared string table, name table, external sheet ranges, formats, styles, drawing layer and
 * formula engine. The constructor runs initAll, which builds these models in a fixed order before
 * any other call. The activation and selection methods keep activeSheetIndex and each sheet's
 * selected flag in step, and report changes through PropertyChangeSupport. Several selection
 * commands work on the active sheet and collect rectangles of cells into a Region. They then hand
 * it to applyOperation, which writes it into the selection of the active sheet, or of every
 * selected sheet.
 */
package com.tf.cvcalc.doc;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Workbook.
 */
public class Workbook implements
	com.tf.drawing.DrawingDocument,SheetLimits,
	com.tf.cvcalc.base.util.Calculable,
	Sheet,IndexMapper,ObjectFactory {
	/**
	 * Index of the active sheet in the sheet array. setActiveIndex and activateSheet store it
	 * without a range check, so getActiveSheet returns null when the index is out of range.
	 */
	private int activeSheetIndex;
	/** Whether this document is modified. */
	private boolean modified = false;
	/** Whether this document is locked. */
	private boolean locked = false;
	private boolean calculated = false;
	/**
	 * Built on the first call to getStyleTable and reused after that, so changes made to the map
	 * stay with the workbook.
	 */
	private Hashtable styleTable;
	private ColorPalette palette;
	/** It's a summary properties to be used in document summary information stream. */
	private com.tf.ole.property.SummaryProperties summaryProperties;
	/** True if this Workbook has changes. */
	private boolean hasChanges = false;
	/** EventSource */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * findCellRecord reads this list when the referenced name entry is locked. secondaryStyles
	 * serves hidden entries in the same way.
	 */
	private NamedItemList defaultStyles;
	protected DefinedNames cellStore;
	protected com.tf.cvcalc.base.format.FormatPool formatPool;
	/**
	 * Any number formats used in this document
	 */
	private com.tf.cvcalc.base.format.NumberFormats numberFormats;
	/**
	 * The list of external book lists by worksheet in this workbook.
	 */
	private RangeList2 sheetList;
	/**
	 * Stores the custom formats used in this document
	 */
	private com.tf.cvcalc.base.format.FormatRegistry formatRegistry;
	/**
	 * Field initialisers run in declaration order, so this set exists before styleManager is built
	 * from it. initFormatRegistry builds the registry on the same set, so all three share one
	 * instance.
	 */
	private com.tf.cvcalc.base.format.FormatSet formatSet = new com.tf.cvcalc.base.format.FormatSet();
	protected com.tf.cvcalc.doc.formula.FormulaSupport formulaSupport;
	/**
	 * Controls the style for this workbook
	 */
	private com.tf.cvcalc.base.format.StyleManager styleManager = new com.tf.cvcalc.base.format.StyleManager(formatSet);
	private com.tf.cvcalc.base.util.NumberParser settings = new com.tf.cvcalc.base.util.NumberParser();
	private ImageTable drawingLayer;
	private int tabOrder;
	private DocumentOptions idGenerator;
	private com.tf.cvcalc.base.format.TextFormats textFormats;
	/**
	 * Contains all the text elements for a given workbook
	 */
	private SharedStringTable dataStore;
	/**
	 * Starts as an empty array, not null. createSheets, insertSheet and ensureSheetCapacity
	 * replace it with new arrays, and getSheet turns an out-of-range index into null.
	 */
	private CVSheet[] sheets = new CVSheet[0];
	private String version = "3.0";
	/**
	 * Name table returned by getNameTable; initAll builds sheetList on top of it.
	 */
	private SheetLoader stringTable;
	private NamedItemList secondaryStyles;
	private int displayMode = 0;
	private int viewIndex;
	private com.tf.ole.compatibility.CompatibilityOptions compatibility;
	private boolean iterative;
	private int scale;
	private boolean autoFilter = false;
	// Document Properties
	private com.tf.ole.property.ExtendedProperties extendedProperties;
	private boolean snapToGrid = false;
	/**
	 * The default font index comes from the primary locale and the default height from the
	 * secondary locale, both through FontDefaults.forLocale.
	 */
	private short defaultFontIndex = com.tf.common.font.FontDefaults.forLocale(com.tf.common.i18n.LocaleSettings.getPrimaryLocale());
	private short defaultFontHeight = com.tf.common.font.FontDefaults.forLocale(com.tf.common.i18n.LocaleSettings.getSecondaryLocale());
	private int defaultWidth = com.tf.cvcalc.base.util.CalcUtils.getDefaultWidth(com.tf.common.i18n.LocaleSettings.getPrimaryLocale());
	private boolean displayGridlines = true;
	// Print
	private DocumentProperties printSettings;
	/**
	 * Regions ordered most recent first, at most four of them, maintained by addToHistory.
	 */
	private Vector undoHistory = new Vector();
	/**
	 * Chooses which limits getMaxRow and getMaxCol report.
	 */
	private boolean extendedLimits = false;
	/**
	 * Created in initCoreModels; createPoint, createRange, createSpan and createShape all delegate
	 * to it.
	 */
	private ObjectFactory shapeFactory;
	private int lastShapeId;
	protected com.tf.cvcalc.doc.func.FunctionRegistry functionRegistry;
	
	/**
	 * initAll builds every shared model before any other method runs. initialize is separate and
	 * must be called afterwards to create the document and summary properties.
	 */
	public Workbook(){		
		initAll();
	}
	
	protected void initFormulaEngine(){
		formulaSupport = new com.tf.cvcalc.doc.formula.FormulaSupport(this);
	}	
	
	/** Adds a PropertyChangeListener. */
	public void addChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	/**
	 * Drops the existing sheets. Each new CVSheet gets this workbook and its position, so slots 0
	 * to sheetCount - 1 are filled in order. A count of zero leaves the workbook with no sheets.
	 */
	public void createSheets(int sheetCount)
	{
		sheets = new CVSheet[sheetCount];
		for(int i = 0; i < sheets.length; i++) {
			sheets[i] = new CVSheet(this,i);
		}
	}
	
	private void initSummaryProperties () {
		summaryProperties = new com.tf.ole.property.SummaryProperties();
	}
	
	/**
	 * Needs idGenerator, which the constructor creates through initCoreModels, because
	 * initDocumentProperties asks it for the author's user name. The created time is read from the
	 * system clock at this call.
	 */
	public void initialize(){
		initDocumentProperties();
		initSummaryProperties();
	}
	
	private void initDocumentProperties() {
		extendedProperties = new com.tf.ole.property.ExtendedProperties();
		extendedProperties.setAuthor(getIdGenerator().getUserName());
		extendedProperties.setCreated(new Date(System.currentTimeMillis()));
	}
	
	public void onSheetCount(int sheetCount) {
	}
	
	/**
	 * Only grows the array. Existing sheets keep their positions and the new trailing slots stay
	 * null until setSheetAt fills them; a length not above the current size changes nothing.
	 */
	protected final void ensureSheetCapacity(int length)
	{
		if(sheets.length < length) {
			CVSheet[] newSheets = new CVSheet[length];
			System.arraycopy(sheets,0,newSheets,0, sheets.length );
			setSheetArray(newSheets);			
		}
	}

	/**
	 * Stops at the first sheet that isSheetHidden reports, so an empty workbook gives false.
	 */
	public final boolean hasHiddenSheets() {
		int count = getSheetCount();
		for(int i= 0 ;i < count; i++) {			
			if(isSheetHidden(i) == true) {
				return true;
			}
		}
		return false;
	}
	/**
	 * start is inclusive and end exclusive, so start >= end gives false. Each index in between
	 * must name an existing sheet, because isSheetHidden dereferences it.
	 */
	public final boolean hasVisibleSheetInRange(int start,int end) {
		for(int i= start;i < end;i++) {
			if(isSheetHidden(i) == false) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Registers the book name in the name table under an entry made with the current sheet count,
	 * then records the first and last sheet in sheetList. The returned sheetList position is what
	 * getSheetStart, getSheetEnd, getCellName and findCellRecord take back.
	 */
	public final int indexOfRange(int firstSheet,int lastSheet,String bookName) {
		return getSheetList().addRange(getNameIndex(getSheetCount(),bookName),firstSheet,lastSheet);
	}
	
	/**
	 * With a null name, getNameIndex adds nothing and returns the name table's current count, so
	 * this range points one past the table's last entry.
	 */
	public final int indexOfRangeUnnamed(int firstSheet,int lastSheet) {
		return getSheetList().addRange(getNameIndex(getSheetCount(),(String)null),firstSheet,lastSheet);
	}
	
	/**
	 * The index must address an ExternBookRef in sheetList; the cast fails for any other kind of
	 * entry.
	 */
	public final int getSheetStart(int externBookIndex) {
		ExternBookRef extBook = (ExternBookRef)getSheetList().get(externBookIndex);
		return extBook.getFirstTab();
	}
		
	public final int getSheetEnd(int externBookIndex) {
		ExternBookRef extBook = (ExternBookRef)getSheetList().get(externBookIndex);
		return extBook.getLastTab();
	}
	
	/**
	 * Searches the sheets in order and returns the first shape with that key, or null when no
	 * sheet has one.
	 */
	public com.tf.drawing.Shape findDrawingObject(int id) {
		int count= getSheetCount();
		for(int i= 0;i < count; i++) {
			com.tf.drawing.Shape shape = getSheetContainer(i).findShapeByKey(id);
			if(null != shape) {
				return shape;
			}
		}
		return null;
	}

	/**
	 * For a non-null name, adds a new ExportRange and returns the position the name table gives
	 * it; sheetNumber only goes into that ExportRange. For null, returns the current count without
	 * adding anything.
	 */
	public final int getNameIndex(int sheetNumber,String name) {
		int nameIndex = -1;
		if(null != name) {
			ExportRange table =  new ExportRange(this,sheetNumber,name);
			nameIndex = getNameTable().add(table);
		} else {//unnamed
			return getNameTable().getCount();
		}
		return nameIndex;
	}    
	
	/**
	 * Fire a property change event for when any of the sheets have changed.
	 */
	protected void fireSheetPropertyChange(CVSheet sheet,String propName, Object old, Object next) {
		propertyChangeSupport.firePropertyChange(new com.tf.cvcalc.base.SheetChangeEvent(sheet,propName,old, next));
	}

	/**
	 * Returns active worksheet.
	 */
	public final CVSheet getActiveSheet() {
		return getSheet(getActiveSheetIndex());
	}

	public final int getActiveSheetIndex() {
		return activeSheetIndex;
	}

	public final NamedItemList getDefaultStylesRef() {
		return defaultStyles;
	}

	public com.tf.drawing.DrawingModel getDrawingLayer() {
		return drawingLayer;
	}

	public final DefinedNames getCellStore() {
		return cellStore;
	}

	public final com.tf.cvcalc.base.format.FormatPool getFormatPool() {
		return formatPool;
	}

	/** Returns the colour palette of this workbook. */
	public final ColorPalette getPalette() {
		// Created on first request, so callers never receive null.
		if (palette == null) {
			palette = new ColorPalette();
		}
		return palette;
	}

	public void setFormatPool(com.tf.cvcalc.base.format.FormatPool formatPool) {
		this.formatPool = formatPool;
	}

	public final com.tf.cvcalc.base.format.NumberFormats getNumberFormats() {
		return numberFormats;
	}

	public void setNumberFormats(com.tf.cvcalc.base.format.NumberFormats numberFormats) {
		this.numberFormats = numberFormats;
	}

	/**
	 * Builds the map once, holding a fill format and a line format with set colours and an enabled
	 * text format under the Shape format keys. Later calls return the same map.
	 */
	public Hashtable getStyleTable(){
		if(null == styleTable){
			styleTable = new Hashtable();
			com.tf.drawing.FillFormat rcs = new com.tf.drawing.FillFormat();
			rcs.setColor(new com.tf.drawing.DrawingColor(0x08000041));
			com.tf.drawing.LineFormat vcs = new com.tf.drawing.LineFormat();
			vcs.setColor(new com.tf.drawing.DrawingColor(0x08000040));
			com.tf.drawing.TextFormat lcs = new com.tf.drawing.TextFormat();
			lcs.setEnabled(true);
			styleTable.put(com.tf.drawing.Shape.FILL_FORMAT, rcs);
			styleTable.put(com.tf.drawing.Shape.LINE_FORMAT, vcs);
			styleTable.put(com.tf.drawing.Shape.TEXT_FORMAT, lcs);
		}
		return styleTable;
	}
	
	public com.tf.ole.property.SummaryProperties getSummaryProperties() {
		if(summaryProperties == null) {
			summaryProperties = new com.tf.ole.property.SummaryProperties();
		}
		return summaryProperties;
	}

	public com.tf.drawing.ShapeContainer getSheetContainer(int index) {
		return getSheet(index);
	}

	/**
	 * Always 0, because sheets are numbered from the start of the array.
	 */
	public int getFirstSheetIndex () {
		
		return 0;
	}

	/**
	 * Picks the source from the flags of the name entry that the sheetList entry points to, tested
	 * in this order. A locked entry reads defaultStyles, a hidden one reads secondaryStyles, and
	 * any other reads the entry's own layout. The result is null when the chosen list has no
	 * record at row.
	 */
	public final NamedBlob findCellRecord(int externBookIndex,int row) {
		NamedBlob cellRecord = null;
		ExternBookRef extBook = (ExternBookRef)getSheetList().get(externBookIndex);
		ExportRange nameItem = (ExportRange)getNameTable().get(extBook.getBookIndex());
		if(nameItem.isLocked() == true) {
			cellRecord = (NamedBlob)getDefaultStylesRef().get(row);
		} else if(nameItem.isHidden() == true) {
			cellRecord = (NamedBlob)getSecondaryStyles().get(row);
		} else if(nameItem.isVisible() == false) {
			cellRecord = (NamedBlob)nameItem.getLayout().get(row);
		} else if(nameItem.isVisible() == true) {
			// Only a visible entry falls back to the cell store. When its layout lacks the row,
			// the defined name at that row is wrapped in a new NamedBlob built from its display
			// name and data.
			cellRecord = (NamedBlob)nameItem.getLayout().get(row);
			if(null == cellRecord) {
				// An exception from the cell store lookup is swallowed, so the method returns null
				// instead of failing.
				try {
					DefinedName formulaObj= getCellStore().getEntry(row);
					if(null != formulaObj) {
						cellRecord = new NamedBlob(formulaObj.getDisplayName(),formulaObj.getData(),(short)0);
					}
				} catch(Exception e) {
					// lookup failures leave the record empty
				}
			}
		}
		return cellRecord;
	}


	public final RangeList2 getSheetList() {
		return sheetList;
	}


	/**
	 * Resolves externBookIndex through sheetList to the book's name entry, then asks that entry
	 * for the name at index.
	 */
	public final String getCellName(int externBookIndex,int index) {
		ExternBookRef extBook = (ExternBookRef)getSheetList().get(externBookIndex);
		ExportRange nameItem = (ExportRange)getNameTable().get(extBook.getBookIndex());
		return nameItem.getName(index);
	}

    public final String[] getCellNames(int externBookIndex) {
		ExternBookRef extBook = (ExternBookRef)getSheetList().get(externBookIndex);
		ExportRange nameItem = (ExportRange)getNameTable().get(extBook.getBookIndex());
		return nameItem.getNames();
    }
	
	public final com.tf.cvcalc.doc.formula.FormulaSupport getFormulaEngine() {
		return formulaSupport;
	}
	/**
	 * @return Format Pool list from formatPool subStream.
	 */
	public com.tf.cvcalc.base.format.FormatSet getFormatSet() {
		return formatSet;
	}
	/**
	 * @return StyleManager Instance
	 */
	public com.tf.cvcalc.base.format.StyleManager getStyleManager()
	{
		return styleManager;
	}
	
	/**
	 * @return Settings Instance
	 */
	public com.tf.cvcalc.base.util.NumberParser getSettings()
	{
		return settings;
	}	
	
	public final com.tf.cvcalc.base.format.FormatRegistry getFormatRegistry() {
		return formatRegistry;
	}
	
	/**
	 * Return the hidden Sheet names in spreadsheet 
	 */
	public final String[] getHiddenSheetNames() {
		// A first pass counts the sheets so the array has the exact size, and a second pass fills
		// it in sheet order. Only visibility code 32 counts here, while isSheetHidden also accepts
		// 48. A sheet can therefore be hidden by that test yet missing from this list.
		int count = getSheetCount();
		int hiddenSheet = 0;
		for(int i= 0;i < count; i++) {
			if(getSheet(i).getVisibility() == 32) {
				hiddenSheet++;
			}
		}
		String[] hiddenSheets = new String[hiddenSheet];
		int hiddenIndex = 0;
		for(int i= 0;i < count; i++) {
			if(getSheet(i).getVisibility() == 32) {
				hiddenSheets[hiddenIndex++] = getSheetArray()[i].getName();
			}
		}
		return hiddenSheets;
	}	

	/**
	 * Returns the same ImageTable as getDrawingLayer.
	 */
	public final ImageTable getDrawingModel() {
		return drawingLayer;
	}

	/** Returns the highest shape id handed out in this workbook's sheets. */
	public final int getLastShapeId() {
		return lastShapeId;
	}

	public final void setLastShapeId(int lastShapeId) {
		this.lastShapeId = lastShapeId;
	}
	
	/** Returns the first default sheet name (the bundle's sheet name and a number) that no sheet has yet. */
	private String getNewSheetName() {
		String baseName = DocResources.getString("ID_OBJECT_SHEET_NAME");
		int number = 1;
		while (getSheetIndex(baseName + number) != -1) {
			number++;
		}
		return baseName + number;
	}
	
	public final int getTabOrder() {
		return tabOrder;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public final int getNextVisibleSheet() {
		return findNextVisibleSheet(getActiveSheetIndex());
	}
	
	/**
	 * The start index is included and a negative one is raised to 0. getNextVisibleSheet therefore
	 * returns the active sheet itself when it is visible. -1 means no visible sheet at or after
	 * the start.
	 */
	public final int findNextVisibleSheet(int lastIndex) {
		int count = getSheetCount();
		for(int i= Math.max(0,lastIndex); i < count; i++){
			if(!isSheetHidden(i)){
				return i;
			}
		}
		return -1;
	}

	public final DocumentOptions getIdGenerator() {
		return idGenerator;
	}

	public final com.tf.cvcalc.base.format.TextFormats getTextFormats() {
		return textFormats;
	}

	public int getViewIndex() {
		return viewIndex;
	}

	public com.tf.ole.compatibility.CompatibilityOptions getCompatibility(){
		if(compatibility == null){
			compatibility = new com.tf.ole.compatibility.CompatibilityOptions();
		}
		return compatibility;
	}

	public final int getPrevVisibleSheet() {
		return findPrevVisibleSheet(getActiveSheetIndex());
	}

	/**
	 * Unlike findNextVisibleSheet, this skips the start index: it begins at lastIndex - 1 and
	 * walks down to 0, returning -1 if all of those are hidden.
	 */
	public final int findPrevVisibleSheet(int lastIndex) {
		for(int i= lastIndex - 1; i >= 0; i--){
			if(!isSheetHidden(i)){
				return i;
			}
		}
		return -1;
	}

	public int getScale() {
		return scale;
	}

	public int getMinScale() {
		return 0;
	}

	public final SharedStringTable getDataStore() {
		return dataStore;
	}	

	/** Returns the sheet at the index, or null when the index is out of range. */
	public final CVSheet getSheet(int sheetIndex) {
		CVSheet sheet = null;
		try {
			sheet = sheets[sheetIndex];
		} catch(ArrayIndexOutOfBoundsException e) {
			// no sheet at this index
		}
		return sheet;
	}

	public final int getSheetCount() {
		// A null array, which setSheetArray accepts, counts as zero sheets.
		return sheets == null ? 0 : sheets.length;
	}

	/** Returns the index of the sheet with the given name ignoring case, or -1. */
	public final int getSheetIndex(String name) {
		// Reads every slot, so each slot must hold a sheet. When two names differ only in case,
		// the lower index wins.
		for(int i= 0; i < sheets.length; i++) {
			if(sheets[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
	
	public final String[] getSheetNames() {
		String[] sheetNames = new String[getSheetCount()];
		for(int i= 0; i < sheetNames.length; i++) {
			sheetNames[i] = getSheetArray()[i].getName();
		}
		return sheetNames;
	}
	
	protected final CVSheet[] getSheetArray() {
		return sheets;
	}
	
	public com.tf.drawing.DocumentSetting getDocumentSetting() {
		return null;
	}

	public final int addEntryIndex(RichTextRun text){
		return getDataStore().add(text);
	}
	
	/**
	 * Wraps the plain string in a RichTextRun with its text set and stores it in the shared string
	 * table. getSharedString and getTextRuns take the returned index.
	 */
	public final int addEntry(String s){
		RichTextRun rrt = new RichTextRun(s);
		rrt.setText(s);
		return getDataStore().add(rrt);
	}	
	
	/**
	 * Returns null rather than an empty array when the table has no entry at index.
	 */
	public final com.tf.cvcalc.base.text.TextRun[] getTextRuns(int index){
		RichTextRun rrt = (RichTextRun)getDataStore().get(index);
		if(rrt == null){
			return null;
		}else{
			return rrt.getRuns();
		}
	}
	
	public com.tf.ole.property.ExtendedProperties getDocumentProperties(){
		if(extendedProperties == null) {
			extendedProperties = new com.tf.ole.property.ExtendedProperties();
		}
		return extendedProperties;
	}
	
	public final SheetLoader getNameTable(){
		return stringTable;
	}
	
	public final String getSharedString(int index){
		return getDataStore().getStringAt(index);
	}	
	
	/**
	 * Adds up the per-sheet counts; every index below getSheetCount must hold a sheet.
	 */
	public int getCellCount() {
		int sheetCount = getSheetCount();
		int cellCount = 0;
		for(int i = 0; i < sheetCount; i++) {
			cellCount += getSheet(i).getCellCount();
		}
		return cellCount;
	}
	
	public final NamedItemList getSecondaryStyles()
	{
		return secondaryStyles;
	}

	public final String getVersion() {
		return version;
	}

	/**
	 * Returns the next visible sheet from the active one, or the previous visible sheet if none follows.
	 */
	public final int getCurrentSheetIndex() {
		// Example: four sheets, active sheet 2, sheets 2 and 3 hidden. The forward search finds
		// nothing, so the backward search from 1 returns 1 if sheet 1 is visible.
		int sheetIdx = getNextVisibleSheet();
		if(sheetIdx == -1){
			sheetIdx = getPrevVisibleSheet(); 
		}
		
		return sheetIdx;
	}	

	/** Return the number of displayed worksheet */
	public final int getVisibleSheetCount() {
		int count = 0;
		int sheetCount = getSheetCount();
		for(int i= 0;i < sheetCount; i++) {
			if(isSheetHidden(i) == false) {
				count++;
			}
		}
		return count;
	}	
	
	public final String[] getVisibleSheetNames() {
		int index = 0;
		int count = getSheetCount();
		// The array is sized from getVisibleSheetCount and filled in a second pass, which keeps
		// the names in sheet order.
		String[] visibleSheetNames = new String[getVisibleSheetCount()];
		for(int i= 0;i < count; i++){
			if(isSheetHidden(i) == false) {
				visibleSheetNames[index++] = getSheetArray()[i].getName();
			}
		}
		return visibleSheetNames;		
	}

	/**
	 * Takes the region built by the selection commands below. The region's sheet becomes active
	 * first. Its ranges then go into the selection of every selected sheet when several are
	 * selected, or of the active sheet alone otherwise.
	 */
	public final void applyOperation(Region r) {
		if (r == null)
			return;
		int sheetIndex = r.findIndexIn(this);
		// Switching through selectMultipleSheets also updates the sheet selection and fires its
		// events before any range is applied.
		if (sheetIndex != getActiveSheetIndex()) {
			selectMultipleSheets(sheetIndex);
		}
		// for each selected sheet, apply the region
		if (hasOtherSelectedSheets()) {
			// Covers all sheets, the active one included, since its selected flag is set as well.
			for (int i = 0; i < sheets.length; i++) {
				if (sheets[i].isSelected()) {
					applyOperationToSheet(r, i);
				}
			}
		} else {
			applyOperationToSheet(r, getActiveSheetIndex());
		}
	}

	private final void applyOperationToSheet(Region r, int sheetIndex) {
		// A region of exactly one range is widened to cover any merged cells it cuts through,
		// using the merged cells of the sheet the region names. The region object is changed in
		// place.
		if (r.getSize() == 1) {
			int ri = r.findIndexIn(this);
			CellRange cr = r.getRange(0);
			r.setRangeAt(0, getSheet(ri).getMergedCells().expandToCover(cr));
		}
		// The region's ranges replace the sheet's whole selection.
		ParsedFormula selection  = getSheet(sheetIndex).getCellSelection();
		selection.setRangeArray(r.toArray());
		// make the last range the active one
		selection.setRangeIndex(selection.getSize() - 1);
		// Moves the active cell to the top-left cell of the last range, which the line above makes
		// current.
		int top = selection.getCurrentRange().getFirstRow();
		int left = selection.getCurrentRange().getFirstColumn();
		selection.setActiveCell(top, left);          
	}

	/**
	 * resetDefaults also runs this; it rebuilds only these three models and leaves every other
	 * model as it is.
	 */
	private void initCoreModels() {
		idGenerator = new DocumentOptions();
		textFormats = new com.tf.cvcalc.base.format.TextFormats();
		shapeFactory = new RangeFactory(this);
	}

	protected void initCellStore(){
		cellStore = new DefinedNames(this);
	}
    
	protected void initFormatPool(){
	    formatPool = new com.tf.cvcalc.base.format.FormatPool();
	}
	
	public final void initFormatRegistry(){
		formatRegistry = new com.tf.cvcalc.base.format.FormatRegistry(formatSet);
	}
	
	public final void initDataStore(){
		dataStore = new SharedStringTable();
	}

	protected void initFunctions(){
		functionRegistry = new com.tf.cvcalc.doc.func.FunctionRegistry();
	}	
	
	/** Adds a sheet to the workbook */
	public final void addSheet(int nPos) {
		insertSheet(nPos, getNewSheetName());		
	}
	/**
	 * nPos must lie between 0 and the sheet count. Outside that, System.arraycopy throws
	 * IndexOutOfBoundsException, and sheetList has already been told of the insert by then.
	 */
	public void insertSheet(int nPos,String name)
	{
		getSheetList().insertIndex(nPos);
		// Example: sheets A, B, C with nPos 1. A is copied to slot 0 and B, C to slots 2 and 3,
		// which leaves slot 1 free for the new sheet.
		CVSheet[] newArrays = new CVSheet[getSheetCount() + 1];
		System.arraycopy(getSheetArray(),0,newArrays,0,nPos);
		System.arraycopy(getSheetArray(),nPos,newArrays,nPos + 1,getSheetCount() - nPos);
		setSheetArray(newArrays);
		// The new sheet is built with index nPos; the sheets after it are moved, not rebuilt.
		setSheetAt(nPos,new CVSheet(this,nPos));
		getSheet(nPos).setName(name);
	}

	public boolean isLocked(){
		return locked;
	}

	public boolean isChanged(){
		return hasChanges;
	}

	/** Returns true when the specified sheet is hidden or very hidden. */
	public final boolean isSheetHidden(final int sheetIndex) {
		// Dereferences what getSheet returns, so an out-of-range index throws NullPointerException
		// instead of returning false.
		byte visible = getSheet(sheetIndex).getVisibility();
		return visible == 32 ||			
		visible == 48;
	}	

	public boolean isIterative(){
		return iterative;
	}

	public boolean isAutoFilter(){
		return autoFilter;
	}
	
	public boolean isCalculated(){
		return calculated;
	}

	public boolean isSnapToGrid(){
		return snapToGrid;
	}

	public final void resetDefaults() {
		initCoreModels();
	}

	public boolean isModified() {
		return modified;
	}
	
	/**
	 * Order matters here. initCoreModels creates idGenerator and shapeFactory, and stringTable
	 * must exist before sheetList is built on it. The formula engine, which receives this
	 * workbook, is created last, once every other model is in place.
	 */
	public void initAll() {
		initCoreModels();
		initCellStore();
		initFormatPool();
		initFormatRegistry();
		initDataStore();
		initFunctions();
		numberFormats = new com.tf.cvcalc.base.format.NumberFormats();
		defaultStyles = new NamedItemList();
		secondaryStyles = new NamedItemList();
		stringTable = new SheetLoader(this);
		sheetList = new RangeList2(stringTable);		
		drawingLayer = new ImageTable();
		initFormulaEngine();
	}
	
	/** Removes a PropertyChangeListener. */
	public void removeChangeListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	public final void activateSheet(CVSheet prevSheet, int index) {
		// The index is stored before the selection check so that updateSheetSelection and
		// getActiveSheet see the new sheet. The selection collapses to the new sheet when every
		// shown sheet was selected or the new one was not. Otherwise a multi-sheet group that
		// already includes it is kept.
		activeSheetIndex = index;
		if (isEverySheetSelected() || !getSheet(index).isSelected()) {
			updateSheetSelection(index);
		}
		CVSheet activeSheet = getActiveSheet();
		// PropertyChangeSupport skips the event when old and new values are equal and non-null, so
		// activating a sheet that is passed in as its own prevSheet notifies no one.
		propertyChangeSupport.firePropertyChange("activeSheet", prevSheet,
				activeSheet);
	}

	/**
	 * Selects the sheet at activeIndex and deselects the other sheets that are not hidden.
	 */
	private void updateSheetSelection(int activeIndex) {
		CVSheet sheet = null;
		for (int i = 0; i < getSheetCount(); i++) {
			sheet = getSheet(i);
			// Sheets with hidden visibility are skipped, so their selected flags stay untouched.
			if (sheet.isHiddenVisibility() == false) {
				if (i == activeIndex) {
					sheet.setSelected(true);
				} else {
					if (sheet.isSelected()) {
						sheet.setSelected(false);
					}
				}
			}
		}
	}

	/**
	 * Makes the sheet at index the active sheet and fires an activeSheet event.
	 */
	public final void selectSheet(int index) {
		CVSheet oldActive = getSheet(activeSheetIndex);
		CVSheet activeSheet = getSheet(index);
		// Unlike selectMultipleSheets, this leaves the selected flags as they are and changes only
		// the index.
		if (activeSheetIndex != index) {
			activeSheetIndex = index;
			activeSheet = getActiveSheet();
		}
		
		// When index already equals the active index, old and new are the same sheet and
		// PropertyChangeSupport drops the event.
		propertyChangeSupport.firePropertyChange("activeSheet", oldActive,
				activeSheet);
	}
	/**
	 * Makes the sheet at index the active sheet, updates the sheet selection
	 * and fires the selection and activeSheet events.
	 */
	public final void selectMultipleSheets(int index) {
		CVSheet oldActive = getSheet(activeSheetIndex);
		CVSheet activeSheet = getSheet(index);
		if (activeSheetIndex != index) {
			activeSheetIndex = index;
			// Same rule as in activateSheet, applied only when the active index actually changes.
			if (isEverySheetSelected() || !activeSheet.isSelected()) {
				updateSheetSelection(index);
			}
			activeSheet = getActiveSheet();
		}
		
		// Both values are null, which PropertyChangeSupport still delivers, so listeners hear of
		// it even when the active sheet stays the same.
		propertyChangeSupport.firePropertyChange("multiSheetSelectionChanged", 
				null, null);
		propertyChangeSupport.firePropertyChange("activeSheet", oldActive, 
				activeSheet);
		
	}	
	
	/**
	 * Sets the index alone: no selection update and no event, unlike activateSheet and the select
	 * methods.
	 */
	public final void setActiveIndex(int index) {
		activeSheetIndex= index;
	}

	private void deselectSheet(CVSheet prevSheet) {
		if (hasOtherSelectedSheets() == false && prevSheet != null) {
			prevSheet.setSelected(false);
		}
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
	public void setLocked(boolean locked){
		this.locked = locked;
	}
	public void setSummaryProperties(com.tf.ole.property.SummaryProperties summaryProperties){
		this.summaryProperties = summaryProperties;
	}
	public void setHasChanges(boolean hasChanges){
		this.hasChanges = hasChanges;
	}
	public final void setTabOrder(int order) {
		tabOrder = order;
	}
	public void setDisplayMode(int mode){
		displayMode = mode;
	}
	public void setViewIndex(int viewIndex){
		this.viewIndex = viewIndex;
	}
	public void setIterative(boolean iterative){
		this.iterative = iterative;
	}
	public void setScale(int scale){
		this.scale = scale;
	}
	protected final void setSheetAt(int index, CVSheet sheet) {
		sheets[index] = sheet;
	}
	public final void setSheetArray(CVSheet[] sheets) {
		this.sheets = sheets;
	}
	public void setAutoFilter(boolean autoFilter){
		// Turning the filter on also locks the document; turning it off leaves the lock as it is.
		if(autoFilter) {
			setLocked(true);
		}
		this.autoFilter = autoFilter;
	}
	public void setDocumentProperties(com.tf.ole.property.ExtendedProperties documentProperties){
		this.extendedProperties = documentProperties;
	}
	public void setCalculated(boolean calculated){
		this.calculated = calculated;
	}
	public final void setVersion(String version){
		this.version = version;
	}
	public void setSnapToGrid(boolean snapToGrid){
		if(autoFilter) {
			setLocked(true);
		}
		this.snapToGrid = snapToGrid;
	}
	public void setDefaultFontIndex(short defaultFontIndex){
		this.defaultFontIndex = defaultFontIndex;
	}
	
	public short getDefaultFontIndex(){
		return defaultFontIndex;
	}
	
	public void setDefaultFontHeight(short defaultFontHeight){
		this.defaultFontHeight = defaultFontHeight;
	}

	public short getDefaultFontHeight(){
		return defaultFontHeight;
	}		

	public boolean isDisplayGridlines() {
		return displayGridlines;
	}

	public void setDisplayGridlines(boolean flag) {
		displayGridlines = flag;
	}

	public boolean hasOtherSelectedSheets() {
		// The active sheet is left out, so the result is true only when some other sheet has its
		// selected flag set.
		for (int i = 0; i < getSheetCount(); i++) {
			if (getActiveSheetIndex() != i) {
				if (getSheet(i).isSelected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks for one run of consecutive selected sheets. gap becomes 1 once an unselected sheet
	 * follows the start of the run. A selected sheet after that sets the start to -1 and returns
	 * at once. Example: sheets 1 and 2 selected give the run 1 to 2, while sheets 1 and 3 give a
	 * start of -1.
	 */
	public Interval getSheetGroups() {
		Interval groups = new Interval(this);
		int gap = 0;
		for (int i = 0; i < getSheetCount(); i++) {
			if (getSheet(i).isSelected() == false) {
				if (Interval.startOf(groups) > -1) {
					gap = 1;
				}
			} else {
				if (Interval.startOf(groups) == -1) {
					Interval.setStart(groups, i);
					Interval.setEnd(groups, i);
				} else {
					if (gap != 0) {
						Interval.setStart(groups, -1);
						return groups;
					} else {
						Interval.setEnd(groups, i);
					}
				}
			}
		}
		return groups;
	}

	public boolean isEverySheetSelected() {
		for (int i = 0; i < getSheetCount(); i++) {
			// Hidden sheets are ignored, so with no sheets, or only hidden ones, the result is
			// true.
			if (getSheet(i).isHiddenVisibility() == false && getSheet(i).isSelected() == false) {
				return false;
			}
		}
		return true;
	}

	public int countSelectedSheets() {
		int count = 0;
		for (int i = 0; i < getSheetCount(); i++) {
			if (getSheet(i).isSelected() == true) {
				count++;
			}
		}
		return count;
	}

	public DocumentProperties getPrintSettings() {
		return printSettings;
	}

	public void setPrintSettings(DocumentProperties printSettings) {
		this.printSettings = printSettings;
	}
	/**
	 * 선택 범위에 필터링을 적용.
	 * 
	 * @param criteria
	 * @throws Exception
	 */	
	public final void applySelectionFilter(FilterCriteria criteria)
			throws Exception {
		// When only a single cell is selected, the whole used area of the active sheet is
		// searched; otherwise each selected range is first clamped to that area. Cells that pass
		// the criteria are gathered as rectangles into one region, which becomes the selection.
		// When nothing passes, an Exception with the bundle message is thrown instead.
		CVSheet sheet = getSheet(getActiveSheetIndex());
		ParsedFormula selRef = sheet.getCellSelection();
		Region region = new Region();
		if (selRef.isSingleCellSelected()) {
			int sTop = sheet.getFirstRow();
			int eTop = sheet.getLastRow();
			applyFilterToRange(region, sheet.getMinColumn(), sTop, sheet.getLastColumn(), eTop, criteria);
		} else {
			int selRangeCount = selRef.getSize();
			for (int i = 0; i < selRangeCount; i++) {
				int top = selRef.getRange(i).getFirstRow();
				// Clamping keeps the search inside the sheet's used rows and columns, so a
				// whole-column selection does not scan empty rows.
				if (top < sheet.getFirstRow()) {
					top = sheet.getFirstRow();
				}
				int bottom = selRef.getRange(i).getLastRow();
				if (bottom > sheet.getLastRow()) {
					bottom = sheet.getLastRow();
				}
				int left = selRef.getRange(i).getFirstColumn();
				if (left < sheet.getMinColumn()) {
					left = sheet.getMinColumn();
				}
				int right = selRef.getRange(i).getLastColumn();
				if (right > sheet.getLastColumn()) {
					right = sheet.getLastColumn();
				}
				applyFilterToRange(region, left, top, right, bottom, criteria);
			}
		}
		// Check if any cells were found
		if (region.getSize() != 0) {
			// Gives the region the active sheet's page index, so applyOperation keeps the
			// selection on this sheet.
			region.setSheetIndex(DocUtils.pageIndexOf(getActiveSheet()));
			applyOperation(region); 
		} else {
			throw new Exception(DocResources.getString("ID_MSG_NO_CELL_WERE_FOUND")); 
		}
	}
	/**
	 * 특정 범위에 필터 내용을 적용
	 * @param region
	 * @param left		적용 왼쪽 column
	 * @param top 		적용 top row
	 * @param right		적용 오른쪽 column
	 * @param bottom	적용 bottom row
	 * @param criteria  찾는 조건
	 */
	private void applyFilterToRange(Region region, int left, int top,
			int right, int bottom, FilterCriteria criteria) {
		// A right column left of the left column gives no width, and nothing is added.
		int selWidth = right - left + 1;
		if (selWidth <= 0) {
			return;
		}
		// Create an offset array
		int[] span = new int[right - left + 1];
		// Populate the array with the bottom line
		fillSpan(span, left, left, right, bottom);
		int[] result;
		int rightMax = right;
		int tempTop;
		CVSheet sheet = getSheet(getActiveSheetIndex());
		// span holds, for each column counted from left, the row at which that column is still
		// open. A column is examined in a row only while its entry equals that row. Rows are swept
		// from bottom to top. A column's entry drops below the current row once a rectangle covers
		// it, or once the row has no match there.
		for (int currRow = bottom; currRow >= top;) {
			int currCol = left;
			for (;;) {
				// Each call returns the next run of open matching columns at or after currCol in
				// this row; null moves the sweep up one row.
				result = findMatchingSpan(sheet, currRow, span, left,
						rightMax, currCol, criteria);
                if (result == null) {
                    currRow--;
                    break;
                }
				tempTop = currRow - 1;
				// A one-column run grows upward for as long as its cell keeps matching.
				if (result[0] == result[1]) {
					while ((tempTop >= top)
							&& cellMatches(sheet, tempTop, result[0],
									criteria)) {
						tempTop--;
					}
				} else {
					// A wider run grows upward only while the whole run matches and the column to
					// its right cannot join it at that row. That holds when the run ends at the
					// last column, when that column is already covered above, or when its cell
					// does not match. Otherwise the row is left for a wider rectangle of its own.
					while ((tempTop >= top)
							&& rangeMatches(sheet, tempTop, result[0],
									result[1], criteria)
							&& (result[1] == right
									|| span[(result[1] + 1) - left] < tempTop || !cellMatches(
									sheet, tempTop, result[1] + 1, criteria))) {
						tempTop--;
					}
				}
				// Marks rows tempTop + 1 to currRow of these columns as covered, so these columns
				// open again only at row tempTop.
				fillSpan(span, left, result[0], result[1], tempTop); 
				// Example: left 0, right 2, top 4, bottom 5, with matches at columns 0 and 1 in
				// rows 4 and 5. Row 5 yields the run 0 to 1, which grows to row 4 because column 2
				// does not match there. The result is one rectangle covering rows 4 to 5 and
				// columns 0 to 1.
				region.addRange(new CellRange(tempTop + 1, result[0], currRow,
						result[1])); 
				// Carries on in the same row after the run, so runs split by non-matching cells
				// each get their own rectangle.
				currCol = result[1] + 1;
			}
		}
	}

	/**
	 * 특정범위에 대해 조건과 매칭되는지 검사
	 * 
	 * @param sheet
	 * 			대상 CVSheet
	 * @param row
	 * 			찾아볼 row index
	 * @param startColumn
	 * 			찾아볼 시작 column index
	 * @param endColumn
	 * 			찾아볼 끝 column index
	 * @param criteria
	 * 			찾는 조건
	 * @return	모든 셀이 조건과 매칭되면 true 아니면 false
	 */
	private boolean rangeMatches(CVSheet sheet, int row, int startColumn,
			int endColumn, FilterCriteria criteria) {
		// Stops at the first failing column; an empty column range, with the start after the end,
		// counts as a match.
		int i;
		for (i = startColumn; i <= endColumn; i++) {
			if (!cellMatches(sheet, row, i, criteria)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Finds, from currColumn on, the next run of matching cells in the row whose span
	 * entries still point at the row; returns its first and last column, or null.
	 */
	private int[] findMatchingSpan(CVSheet sheet, int row, int[] span,
			int leftColumn, int rightColumn, int currColumn,
			FilterCriteria criteria) {

		// The first loop looks for the run's start and the second extends it, both stepping right
		// from currColumn.
		int currRight = currColumn;
		int[] result = { -1, -1 };
		while (currRight <= rightColumn) {
			if (cellMatches(sheet, row, currRight, criteria)
					&& (span[currRight - leftColumn] == row)) {
				// This is the start of the span
				result[0] = currRight;
				break;
			} else {
				// Remove it from the span if it was used
				if (span[currRight - leftColumn] == row) {
					// A skipped open column is lowered to row - 1 so it is open for the next row
					// up; columns already covered by a rectangle keep their entry.
					span[currRight - leftColumn] = row - 1;
				}
				currRight++;
			}
		}
		// No open matching column from currColumn to the end, so null tells the caller to move up
		// a row.
		if (result[0] == -1) {
			return null;
		}
		currRight++;
		while (currRight <= rightColumn) {
			if (cellMatches(sheet, row, currRight, criteria)
					&& (span[currRight - leftColumn] == row)) {
				// Move on
				currRight++;
			} else {
				// The span has finished
				result[1] = currRight - 1;
				break;
			}
		}
		// The run reached rightColumn without a break, so it ends there.
		if (result[1] == -1) {
			result[1] = rightColumn;
		}
		return result;

	}

	/**
	 * Returns whether the cell is a formula or a constant as the criteria asks
	 * and whether its value type is one the criteria accepts.
	 */
	private boolean cellMatches(CVSheet sheet, int row, int col,
			FilterCriteria criteria) {
		// The formula test comes first. When the criteria ask for formulas only formula cells
		// pass, and otherwise only constants pass, before the value type is examined.
		if (criteria.formulas && !sheet.isFormulaAt(row, col)) {
			return false;
		}
		if (!criteria.formulas && sheet.isFormulaAt(row, col)) {
			return false;
		}
		// Numeric types, as StringUtil.isNumericType reports them, map to criteria.numbers. Codes
		// 2, 3 and 4 map to text, logicals and errors, and any other type never matches.
		short type = sheet.getCellType(row, col);
		if (com.tf.cvcalc.base.util.StringUtil.isNumericType(type)) {
			return criteria.numbers;
		} else if (type == 2) {
			return criteria.text;
		} else if (type == 3) {
			return criteria.logicals;
		} else if (type == 4) {
			return criteria.errors;
		} else {
			return false;
		}
	}

	public final void applyAllRegions() throws Exception {
		// Hands the active sheet's selection to CellRunFinder; build does the work, and its
		// exceptions reach the caller.
		com.tf.cvcalc.doc.util.CellRunFinder runFinder=new com.tf.cvcalc.doc.util.CellRunFinder(
				this, getSheet(getActiveSheetIndex()).getCellSelection());
		runFinder.build();
	}

	/**
	 * span의 low부터 high까지를 newValue로 채운다.
	 */
	private void fillSpan(int[] span, int start, int low, int high, int newValue) {
		// low and high are absolute columns and start is the column kept in span[0], so the slots
		// written are low - start to high - start.
		for (int i = low; i <= high; i++) {
			span[i - start] = newValue;
		}
	}

	/**
	 * Selects the current region around the active cell.
	 */
	public final void selectCurrentRegion(boolean deselectFilteredCells) {
		// Grows a block around the active cell one row at a time, first upward and then downward.
		// It keeps a band of columns that widens to the populated extent of each row that touches
		// it.
		CVSheet sheet = getSheet(getActiveSheetIndex());
		ParsedFormula selection = sheet.getCellSelection();
		int selRow = selection.getActiveRow();
		int top = selRow;
		int bottom = selRow;
		int selCol = selection.getActiveCol();
		int sTop = sheet.getFirstRow();
		int eTop = sheet.getLastRow();
		CellRow row = sheet.getRow(selRow);
		int leftlimit;
		int rightlimit;
		// The active row sets the band only if its populated columns come within one column of the
		// active column; otherwise the band is the active column alone.
		if (row != null && row.getFirstIndex() <= selCol + 1 && row.getLastIndex() >= selCol - 1) {
			leftlimit = Math.min(row.getFirstIndex(), selCol);
			rightlimit = Math.max(row.getLastIndex(), selCol);
		} else {
			leftlimit = selCol;
			rightlimit = selCol;
		}
		// A row joins while it exists and its populated extent reaches within one column of the
		// band. The loop stops at the first row that fails, and the block's top is the row below
		// it. Example: with band 2 to 4 and a row above spanning 5 to 7, 5 is not beyond 4 + 1, so
		// that row joins and the band becomes 2 to 7.
		for (int curRow = selRow - 1; curRow >= sTop - 1; curRow--) {
			row = sheet.getRow(curRow);
			if (row == null || row.getFirstIndex() > rightlimit + 1
					|| row.getLastIndex() < leftlimit - 1) {
				top = curRow + 1;
				break;
			}
			leftlimit = Math.min(row.getFirstIndex(), leftlimit);
			rightlimit = Math.max(row.getLastIndex(), rightlimit);
		}
		// Applies the same test downward, starting from the band as widened above.
		for (int curRow = selRow + 1; curRow <= eTop + 1; curRow++) {
			row = sheet.getRow(curRow);
			if (row == null || row.getFirstIndex() > rightlimit + 1
					|| row.getLastIndex() < leftlimit - 1) {
				bottom = curRow - 1;
				break;
			}
			leftlimit = Math.min(row.getFirstIndex(), leftlimit);
			rightlimit = Math.max(row.getLastIndex(), rightlimit);
		}
		// Trims one empty edge row: the top row if it is empty, otherwise the bottom row, never
		// both.
		if (deselectFilteredCells) {
			if (sheet.getRow(top) == null) {
				top++;
			} else if (sheet.getRow(bottom) == null) {
				bottom--;
			}
		}
		// The rectangle runs from top to bottom across the final band and becomes the selection
		// through applyOperation.
		Region region = new Region(DocUtils.pageIndexOf(getActiveSheet()),
				new CellRange(top, leftlimit, bottom, rightlimit));
		region.setSheetIndex(DocUtils.pageIndexOf(getActiveSheet()));
		applyOperation(region);
	}

	/**
	 * Loops , for each row and puts the series of records with different contents into separate regions
	 * 
	 */
	public final void applyRowRanges() throws Exception {
		// Searches each selected range for cells that differ from a reference cell in the same
		// row. The differing cells become the new selection, or an Exception is thrown when no
		// cell differs.
		ParsedFormula selection = getSheet(getActiveSheetIndex()).getCellSelection();
		int sumOfRanges = selection.getSize();
		Region workingRegion = new Region();
		// Checks the current range: if it starts at the active column, every range uses its left
		// column as the reference, otherwise its right column.
		int sMaxCol = selection.getRangeIndex();
		// See whether it is a vertical slab or a horizontal slab
		boolean horizontalSlab = selection.getRange(sMaxCol).getFirstColumn() == selection
				.getActiveCol();
		for (int i = 0; i < sumOfRanges; i++) {
			int top = selection.getRange(i).getFirstRow();
			int bottom = selection.getRange(i).getLastRow();
			int left = selection.getRange(i).getFirstColumn();
			int right = selection.getRange(i).getLastColumn();
			applyRowRangesInto(workingRegion, left, top, right, bottom,
					horizontalSlab ? left : right);
		}
		// Check if any cells were found
		if (workingRegion.getSize() != 0) {
			workingRegion.setSheetIndex(DocUtils.pageIndexOf(getActiveSheet()));
			applyOperation(workingRegion);
		} else {
			throw new Exception(DocResources.getString("ID_MSG_NO_CELL_WERE_FOUND")); 
		}
	}

	/**
	 * Like applyFilterToRange, but compares each cell with the cell of the same row in the given column.
	 */
	private void applyRowRangesInto(Region newRegion, int sLeft, int sTop,
			int eLeft, int eTop, int row) {
		// Uses the same sweep and span bookkeeping as applyFilterToRange. A cell counts when
		// cellValuesEqual finds it unequal to the cell in the column passed as row. Empty cells
		// compare as equal, so they never count.
		int leftMax = eLeft;
		int tempLeft;
		int selWidth = leftMax - sLeft + 1;
		int[] result;
		int[] span = new int[selWidth];
		CVSheet sheet = getSheet(getActiveSheetIndex());
		fillSpan(span, sLeft, sLeft, eLeft, eTop);
		for (int currRight = eTop; currRight >= sTop;) {
			int currLeft = sLeft;
			for (;;) {
				result = findRowSpan(currRight, span, sLeft, leftMax,
						currLeft, row);
                if (result == null) {
                    currRight--;
                    break;
                }
				tempLeft = currRight - 1;
				if (result[0] == result[1]) {
					while ((tempLeft >= sTop)
							&& !cellValuesEqual(sheet.getCell(tempLeft, row), sheet
									.getCell(tempLeft, result[0]))) {
						tempLeft--;
					}
				} else {
					// A wide run grows upward only while all its cells differ from the reference
					// cell. The column to its right must also be the edge, already covered, or
					// equal to the reference.
					while ((tempLeft >= sTop)
							&& cellsMatchRange(sheet, result[0], result[1],
									tempLeft, row)
							&& (result[1] == eLeft
									|| span[(result[1] + 1) - sLeft] < tempLeft || cellValuesEqual(
									sheet.getCell(tempLeft, row), sheet.getCell(tempLeft,
											result[1] + 1)))) {
						tempLeft--;
					}
				}
				fillSpan(span, sLeft, result[0], result[1], tempLeft);
				newRegion.addRange(new CellRange(tempLeft + 1, result[0],
						currRight, result[1]));
				currLeft = result[1] + 1;
			}
		}
	}

	/**
	 * Just like {@link #findMatchingSpan}, but looks for cells that differ from
	 * the cell of the row in the given column.
	 */
	private int[] findRowSpan(int row, int[] span, int leftColumn, int rightColumn, int currColumn, int firstRow) {
		// Same scan as findMatchingSpan, but the test is whether a cell differs from the cell at
		// column firstRow in this row. Open columns that fail are lowered to row - 1.
		int currRight = currColumn;
		int[] result = { -1, -1 };
		CVSheet sheet = getSheet(getActiveSheetIndex());
		while (currRight <= rightColumn) {
			if (!cellValuesEqual(sheet.getCell(row, firstRow), sheet
					.getCell(row, currRight))
					&& (span[currRight - leftColumn] == row)) {
				// This is the start of the span
				result[0] = currRight;
				break;
			} else {
                // Remove it from the span if it was used
                if (span[currRight - leftColumn] == row) {
                    span[currRight - leftColumn] = row - 1;
                }
                currRight++;
			}
		}
		if (result[0] == -1) {
			return null;
		}
		currRight++;
		while (currRight <= rightColumn) {
			if (!cellValuesEqual(sheet.getCell(row, firstRow), sheet
					.getCell(row, currRight))
					&& (span[currRight - leftColumn] == row)) {
				// Move on
				currRight++;
			} else {
				// The span has finished
				result[1] = currRight - 1;
				break;
			}
		}
		if (result[1] == -1) {
			result[1] = rightColumn;
		}
		return result;
	}

	/**
	 * Returns false if any cell of the row in the given columns equals the cell in firstCol.
	 */
	private boolean cellsMatchRange(CVSheet sheet, int sTop, int eTop,
			int left, int firstCol) {
		// True when every cell of the range differs from the reference. The first equal cell, or
		// an empty one, ends the loop with false.
		for (int i = sTop; i <= eTop; i++) {
			if (cellValuesEqual(sheet.getCell(left, firstCol), sheet.getCell(left,
					i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 지정된 column방향으로 체크하여 서로 다른 셀의 영역/구역을 추력한다.
	 */
	public final void applyColumnRanges() throws Exception {
		// Does for columns what applyRowRanges does for rows: each cell is compared with the cell
		// of the same column in a reference row.
		ParsedFormula sel = getSheet(getActiveSheetIndex()).getCellSelection();
		int sumOfRanges = sel.getSize();
		Region workingRegion = new Region();
		// If the current range starts at the active row, each range uses its top row as the
		// reference, otherwise its bottom row.
		int sMinRow = sel.getRangeIndex();
		boolean horizontalSlab = sel.getRange(sMinRow).getFirstRow() == sel
				.getActiveRow();
		for (int i = 0; i < sumOfRanges; i++) {
			int shTop = sel.getRange(i).getFirstRow();
			int shBottom = sel.getRange(i).getLastRow();
			int sLeft = sel.getRange(i).getFirstColumn();
			int sRight = sel.getRange(i).getLastColumn();
			applyColumnRangesInto(workingRegion, sLeft, shTop, sRight,
					shBottom, horizontalSlab ? shTop : shBottom);
		}
		// Check if any cells were found
		if (workingRegion.getSize() != 0) {
			workingRegion.setSheetIndex(DocUtils.pageIndexOf(getActiveSheet()));
			applyOperation(workingRegion);
		} else {
			throw new Exception(DocResources.getString("ID_MSG_NO_CELL_WERE_FOUND"));
		}
	}

	/**
	 * Like applyFilterToRange, but compares each cell with the cell of the same column in the given row.
	 * 
	 * @see #applyColumnRanges()
	 */
	private void applyColumnRangesInto(Region nRange, int left, int top,
			int right, int bottom, int row) {
		// Follows applyFilterToRange; a cell counts when it differs from the cell of its column in
		// the reference row, which arrives as row.
		int currBottom;
		int[] result;
		int selWidth = right - left + 1;
		int[] span = new int[selWidth];
		CVSheet sheet = getSheet(getActiveSheetIndex());
		fillSpan(span, left, left, right, bottom);
		for (int currRight = bottom; currRight >= top;) {
			int currLeft = left;
			for (;;) {
				result = findColumnSpan(currRight, span, left, right,
						currLeft, row);
                if (result == null) {
                    currRight--;
                    break;
                }
				currBottom = currRight - 1;
				if (result[0] == result[1]) {
					while ((currBottom >= top)
							&& !cellValuesEqual(sheet.getCell(row, result[0]), sheet
									.getCell(currBottom, result[0]))) {
						currBottom--;
					}
				} else {
					while ((currBottom >= top)
							&& allColumnsEqual(sheet, result[0], result[1],
									currBottom, row)
							&& (result[1] == right
									|| span[(result[1] + 1) - left] < currBottom || cellValuesEqual(
									sheet.getCell(row, result[1] + 1), sheet.getCell(
											currBottom, result[1] + 1)))) {
						currBottom--;
					}
				}
				fillSpan(span, left, result[0], result[1], currBottom);
				nRange.addRange(new CellRange(currBottom + 1, result[0],
						currRight, result[1]));
				currLeft = result[1] + 1;
			}
		}
	}

	/**
	 * Just like {@link #findMatchingSpan}, but looks for cells that differ from
	 * the cell of the column in the given row.
	 */
	private int[] findColumnSpan(int row, int[] span, int leftColumn,
			int rightColumn, int currColumn, int firstColumn) {
		// The parameter firstColumn carries the reference row. Each column's cell in row is
		// compared with that reference row's cell in the same column.
		int currRight = currColumn;
		int[] result = { -1, -1 };
		CVSheet sheet = getSheet(getActiveSheetIndex());
		while (currRight <= rightColumn) {
			if (!cellValuesEqual(sheet.getCell(firstColumn, currRight), sheet
					.getCell(row, currRight))
					&& (span[currRight - leftColumn] == row)) {
				// This is the start of the span
				result[0] = currRight;
				break;
			} else {
                // Remove it from the span if it was used
                if (span[currRight - leftColumn] == row) {
                    span[currRight - leftColumn] = row - 1;
                }
                currRight++;
			}
		}
		if (result[0] == -1) {
			return null;
		}
		currRight++;
		while (currRight <= rightColumn) {
			if (!cellValuesEqual(sheet.getCell(firstColumn, currRight), sheet
					.getCell(row, currRight))
					&& (span[currRight - leftColumn] == row)) {
				// Move on
				currRight++;
			} else {
				// The span has finished
				result[1] = currRight - 1;
				break;
			}
		}
		if (result[1] == -1) {
			result[1] = rightColumn;
		}
		return result;
	}

	/**
	 * Returns false if any cell of the row got in the given columns equals the cell above it in firstRow.
	 */
	private boolean allColumnsEqual(CVSheet sheet, int sTop, int eTop,
			int got, int firstRow) {
		// An empty cell on either side compares as equal, so it ends the run's upward growth.
		for (int i = sTop; i <= eTop; i++) {
			if (cellValuesEqual(sheet.getCell(firstRow, i), sheet
					.getCell(got, i))) {
				return false;
			}
		}
		return true;
	}	

	// 서로 다른값에 대한 비교
	private boolean cellValuesEqual(com.tf.cvcalc.doc.util.CellData thisValue, com.tf.cvcalc.doc.util.CellData itemCol) {
		// Empty cells never count as different, so every comparison above passes over them.
		if (thisValue == null || itemCol == null) {
			// they are treated as equal if either is empty
			return true;
		}
		// getShortValue is compared as the cell's type.
		if (thisValue.getShortValue() != itemCol.getShortValue()) {
			// different types, then they can't match
			return false;
		}
		// Type 2 compares the strings resolved through this workbook; any other type compares the
		// numeric values exactly.
		if (thisValue.getShortValue() == 2) {
			return thisValue.getString(this).equals(itemCol.getString(this));
		} else {
			return thisValue.getDoubleValue() == itemCol.getDoubleValue();
		}
	}
	
	/**
	 * Splits the sheet at the rows and columns found by findNextRowWithCell and
	 * findNextColumn and applies the resulting region.
	 */
	public final void applyRegionAtCursor() throws Exception {
		// Cuts the area from row 0 and column 0 up to the current limits into rectangles. Rows
		// where hasCellRange holds split it into horizontal bands and stay outside them. Within a
		// band, each column where hasColumnFilter holds closes a block and is part of it. Example,
		// with classic limits, one such row 3 and no such columns: rows 0 to 2 and 4 to 65535,
		// each across columns 0 to 255.
		int top = 0;
		int nextTopRow, nextBottomRow;
		int nextRightCol;
		int left;
		int nextLeftCol;
		Region newReg = new Region();
		for (;;) {
			nextBottomRow = findNextRowWithCell(top);
			if (nextBottomRow == -1) {
				nextBottomRow = getMaxRow();
			} else {
				nextBottomRow--;
			}
			// The band would be empty when row top is itself such a row, so the search starts
			// again one row lower.
			if (nextBottomRow < top) {
				top = nextBottomRow + 2;
				continue;
			}
			left = 0;
			for (;;) {
				// -1 means no more flagged columns, so the last block runs to the maximum column.
				nextRightCol = findNextColumn(left);
				if (nextRightCol == -1) {
					nextRightCol = getMaxCol();
				}
				newReg.appendRange(top, left, nextBottomRow,
						nextRightCol);
				if (nextRightCol == getMaxCol()) {
					break;
				}
				// left becomes nextRightCol + 1, so the next block starts right after the column
				// that closed this one.
				nextLeftCol = nextRightCol - 1;
				left = nextLeftCol + 2;
			}
			// Stops after the band that reaches the maximum row.
			if (nextBottomRow == getMaxRow()) {
				break;
			}
			// top moves past the flagged row that ended this band.
			nextTopRow = nextBottomRow;
			top = nextTopRow + 2;
		}
		newReg.setSheetIndex(DocUtils.pageIndexOf(getActiveSheet()));
		applyOperation(newReg);
	}
	
	/**
	 * Applies a region at the active row of the active sheet.
	 */
	public final void applyRegionAtSelection() {
		// Selects one cell in the active row: the row's last populated column, or column 0 when
		// the row has no record.
		int sheetIndex = getActiveSheetIndex();
		int row = getSheet(sheetIndex).getCellSelection().getActiveRow();
		CellRow rec= getSheet(sheetIndex).getRow(row);
		int col = 0;
		if(rec != null){
			col = Math.max(0,rec.getLastIndex());
		}
		// A row of -1 becomes 0 for the region; the row record was already looked up with the
		// original value.
		if(row == -1){
			row = 0;
		}
		Region region = new Region(DocUtils.pageIndexOf(getActiveSheet()),row,col);
		applyOperation(region);
	}
	
	/**
	 * Searches from top through the sheet's last row for the first row whose record is suppressed,
	 * and returns -1 when none is found.
	 */
	private int findNextRowWithCell(int top) {
		int maxRowNumber = getSheet(getActiveSheetIndex()).getLastRow();
		for (int i = top; i <= maxRowNumber; i++) {
			if (hasCellRange(i)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Searches from left through the sheet's last column for the first column whose size entry
	 * reports isAttrE, and returns -1 when none is found.
	 */
	private int findNextColumn(int left) {
		short colIndexMax = getSheet(getActiveSheetIndex()).getLastColumn();
		for (int currCol = left; currCol <= colIndexMax; currCol++) {
			if (hasColumnFilter(currCol)) {
				return currCol;
			}
		}
		return -1;
	}	
	
	/**
	 * A row without a record never qualifies.
	 */
	private boolean hasCellRange(int row) {
		CellRow rec = getSheet(getActiveSheetIndex()).getRow(row);
		if (rec == null) {
			return false;
		}
		return rec.isSuppressed();
	}
	
	private boolean hasColumnFilter(int col) {
		OutlineRange col2Arr = getSheet(getActiveSheetIndex()).getColumnSizes().getEntryAt(col);
		if (col2Arr == null) {
			return false;
		}
		return col2Arr.isAttrE();
	}

	public boolean isProtected() {		
		return false;
	}

	/**
	 * Keeps the list most recent first. An equal region already present moves to the front instead
	 * of being added twice, and the oldest entry is dropped once the list exceeds four. A null
	 * region is ignored.
	 */
	public void addToHistory(Region region) {
		if(region == null){
			return;
		}
		if (undoHistory.contains(region)) {
			undoHistory.removeElementAt(undoHistory.indexOf(region));
		}
		undoHistory.add(0, region);
		if (undoHistory.size() > 4) {
			undoHistory.removeElementAt(undoHistory.size() - 1);
		}

	}
	public Vector getHistory(){
		return undoHistory;
	}
	public void setDefaultWidth(int width) {
		this.defaultWidth = width;
	}
	public int getDefaultWidth() {
		return defaultWidth;
	}

	/**
	 * Returns 65535 unless extended limits are on, in which case it returns the constant from
	 * SheetLimits. getMaxCol follows the same switch, with 255.
	 */
	public int getMaxRow() {
		if (extendedLimits) {
			return MAX_ROW_COUNT;
		}
		return 65535;
	}
	public short getMaxCol() {
		if (extendedLimits) {
			return MAX_COL_INDEX;
		}
		return 255;
	}
	/**
	 * Switches between the extended and the classic row and column limits.
	 */
	public void setExtendedLimits(boolean extended){
		extendedLimits = extended;
	}
	/**
	 * Same lookup as getSheetStart, with a short index.
	 */
	public int getMinIndex(short externBookIdx) {
			ExternBookRef extBook = (ExternBookRef) getSheetList().get(
					externBookIdx);
		return extBook.getFirstTab();
	}

	public int getMaxIndex(short externBookIdx) {
		ExternBookRef extBook = (ExternBookRef)getSheetList().get(externBookIdx);
		return extBook.getLastTab();
	}

	public boolean isExtendedLimits() {
		return extendedLimits;
	}

	/**
	 * Delegates to shapeFactory, the RangeFactory made in initCoreModels, as the three factory
	 * methods below also do.
	 */
	public CellAccessor createPoint(int sheetIndex, int position) {
		return shapeFactory.createPoint(sheetIndex, position);
	}

	public CellRange2 createRange(int eSheet, int sSheet, int pos, int size) {
		return shapeFactory.createRange(eSheet, sSheet, pos, size);
	}

	public ColumnSpan createSpan(int type, int sheet, int pos) {
		return shapeFactory.createSpan(type, sheet, pos);
	}

	public ColumnSpan createShape(int type, int sheet, int eTop, int eBott, int pos) {
		return shapeFactory.createShape(type, sheet, eTop, eBott, pos);
	}
	
	/**
	 * The external reference adjuster and the formula resolver both come from sheetList, which
	 * initAll builds.
	 */
	public com.tf.cvcalc.doc.formula.ExternalReference getFormulaTable()
	{
		return sheetList.getAdjuster();		
	}
	public com.tf.cvcalc.doc.formula.FormulaResolver getFormulaContext() {
		return sheetList.getResolver();
	}

	public com.tf.cvcalc.doc.func.FunctionRegistry getFunctionSet() {
		return functionRegistry;
	}
}
