package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.ChangeInfo;
import com.tf.cvcalc.doc.formula.FormulaEvaluator2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies a filter to many columns in a database.
 */

public class AutoFilter {

    protected CVSheet sheet;

    private FormulaEvaluator2 formulaContext;

    protected AutoFilterColumn[] columns;

    protected boolean[] visibleRows;

    private transient CellRange extendedRange;

    private transient List pendingCriteria;

    protected AutoFilter() {
    }

    /**
     * Creates a new autofilter with the given number of column filters over the range of the
     * sheet's filter database.
     */
    public AutoFilter(CVSheet n_sheet, int filterCount) {
        this.sheet = n_sheet;
        formulaContext = new FormulaEvaluator2(n_sheet.getWorkbook());

        visibleRows = new boolean[findDatabaseRange().getRowSpan() - 1];
        Arrays.fill(visibleRows, true);

        columns = new AutoFilterColumn[filterCount];
        for (int loop = 0; loop < columns.length; loop++) {
            columns[loop] = createColumnFilter(loop, visibleRows.length);
        }
    }

    /*
     * Return the RowSpan except merged cell
     */
    private int getRowSpan(CellRange range, int rowspan) {

        CellRange mergeRange = sheet.getMergedCells().findAt(range.getFirstRow(),
                range.getFirstColumn() + rowspan);
        if (mergeRange != null && (range.getFirstColumn() + rowspan) == mergeRange.getLastColumn()) {
            return mergeRange.getFirstColumn() - range.getFirstColumn();
        }

        return rowspan;
    }

    /**
     * Creates an AutoFilter object from a database range.
     * 
     * @param sheet the sheet containing <i>range</i>
     * @param range the autofilter data range
     */
    public AutoFilter(CVSheet sheet, CellRange range) {

        this.sheet = sheet;
        formulaContext = new FormulaEvaluator2(sheet.getWorkbook());

        visibleRows = new boolean[range.getRowSpan() - 1];
        Arrays.fill(visibleRows, true);

        columns = new AutoFilterColumn[range.getColumnSpan()];
        for (int loop = 0; loop < columns.length; loop++) {
            columns[loop] = createColumn(range, loop);
        }

        // stores the database information in the defined names and sheet
        storeDatabaseRecord(range);
    }

    /**
     * Creates a new column filter. This method is used by the constructor.
     */
    protected AutoFilterColumn createColumn(CellRange range, int row) {
        AutoFilterColumn filter = createColumnFilter(getRowSpan(range, row), range.getRowSpan() - 1);

        CellRange mergeRange = sheet.getMergedCells().findAt(range.getFirstRow(),
                range.getFirstColumn() + row);
        if (mergeRange != null && (range.getFirstColumn() + row) != mergeRange.getLastColumn()) {
            return filter;
        }

        HostObjectShape shape = (HostObjectShape) sheet.createShape(201, true,
                true);
        shape.setProperty(ShapeAnchor.SHAPE_LOCATION_KEY, new Integer(1));
        filter.setOwner(shape);
        if (mergeRange == null) {
            mergeRange = new CellRange(range.getFirstRow(), row + range.getFirstColumn(),
                    range.getFirstRow(), row + range.getFirstColumn());
        }

        filter.addShapeAction(mergeRange, row);
        sheet.getShapeList().add(shape);
        return filter;
    }

    /**
     * Returns the data range of this autofilter.
     */
    public CellRange getRange() {
        return findDatabaseRange();
    }

    protected CellRange findDatabaseRange() {
        DefinedName databaseDef = getDatabase();

        if (databaseDef != null) {
            Region databaseRange = databaseDef.asRegion();

            if (databaseRange != null) {
                return databaseRange.getRange(0);
            }
        }

        return null;
    }

    /**
     * Returns a range for only one row.
     * 
     * @param row the row to cover by the range this method returns.
     */
    CellRange getRowRange(int row) {
        CellRange dbRange = findDatabaseRange();
        return new CellRange(dbRange.getFirstRow() + 1, row, dbRange.getLastRow(), row);
    }

    protected void storeDatabaseRecord(CellRange range) {

        if (range instanceof AreaReference) {
            int typecode = sheet.getWorkbook().getSheetList().addCell(sheet.getSheetIndex());
            ((AreaReference) range).setTypeCode(typecode);
        }

        Region value = new Region(DocUtils.pageIndexOf(sheet), range);
        value.setItemsFlag(true);
        byte[] data = sheet.getWorkbook().getFormulaEngine().getCompiler().compile(value);
        sheet.getWorkbook().getCellStore().storeEntryData(
                "_FilterDatabase", data, sheet.getSheetIndex(),
                (short) 0x21, false);
    }

    /**
     * Creates a new filter column.
     * 
     * @param index the index, or field order, of the applicable column
     * @param rows the number of rows to be evaluated by the column filter
     */
    protected AutoFilterColumn createColumnFilter(int index, int rows) {
        return new AutoFilterColumn(this, index, rows);
    }

    /**
     * Returns the range after the first row of field names until the end of the database range.
     */
    public CellRange getDataRange() {
        CellRange dbRange = findDatabaseRange();

        if (dbRange.getRowSpan() > 1) {
            AreaReference result = new AreaReference(sheet.getSheetIndex(), dbRange
                    .getFirstRow() + 1, dbRange.getFirstColumn(), dbRange.getLastRow(), dbRange
                    .getLastColumn());
            int typecode = sheet.getWorkbook().getSheetList().addCell(sheet.getSheetIndex());
            result.setTypeCode(typecode);
            return result;
        }

        return null;
    }

    /**
     * Returns the defined name that holds the filter database of the sheet.
     */
    public DefinedName getDatabase() {
        return sheet.getWorkbook().getCellStore().findEntry(
                "_FilterDatabase", sheet.getSheetIndex());
    }

    /**
     * Returns a specific column. The index is 0 based.
     * 
     * @see com.tf.cvcalc.doc.AutoFilterColumn
     */
    public AutoFilterColumn getColumn(int index) {
        if (columns != null && index < columns.length) {
            return columns[index];
        } else {
            return null;
        }
    }

    /**
     * Returns the column index of 'column'. Returns -1 if 'column' doesn't exist.
     */
    int indexOfColumn(AutoFilterColumn column) {
        for (int loop = 0; loop < columns.length; loop++) {
            if (columns[loop] == column) {
                return loop;
            }
        }
        return -1;
    }

    /**
     * Returns the related sheet.
     */
    public CVSheet getSheet() {
        return sheet;
    }

    /**
     * Updates the 'visibleRows' array with new boolean values.
     */
    protected void updateVisibleRows() {

        List matchingFilters = new ArrayList();
        for (int outter = 0; outter < columns.length; outter++) {
            if (columns[outter].isApplicable()) {
                matchingFilters.add(columns[outter]);
            }
        }

        // if no filter is on, then, all rows must be visible
        if (matchingFilters.size() == 0) {
            Arrays.fill(visibleRows, true);
            return;
        }

        // for each target row, if there's a criteria which row isn't matching with,
        // the row must be set to not-visible.
        for (int outter = 0; outter < visibleRows.length; outter++) {
            boolean visible = true;

            for (int inner = 0; inner < matchingFilters.size(); inner++) {
                AutoFilterColumn filter = (AutoFilterColumn) matchingFilters.get(inner);

                if (filter.getMatches()[outter] == false) {
                    visible = false;
                    break;
                }
            }

            visibleRows[outter] = visible;
        }
    }

    /**
     * Reapplies every column filter to the current range and updates the visible rows.
     */
    public void reapplyFilters() {
        CellRange range = getRange();

        // reapplies all criteria
        for (int loop = 0; loop < columns.length; loop++) {
            columns[loop].applyToRange(range);
        }

        updateVisibleRows();
        applyFilters();
    }

    /**
     * Returns the 'visibleRows' array except for particularly one column whose values are ignored.
     */
    boolean[] getVisibilityExcluding(AutoFilterColumn fromCol) {
        boolean[] temp = new boolean[visibleRows.length];
        Arrays.fill(temp, true);

        // retrieves the AutoFilterColumn objects to be considered in the computation
        List matchingFilters = new ArrayList();
        for (int outter = 0; outter < columns.length; outter++) {
            if (columns[outter].isApplicable()) {
                if (columns[outter] != fromCol) {
                    matchingFilters.add(columns[outter]);
                }
            }
        }

        // if either no filter is on or this object is the only activated one, then, returns
        // a filled array of true values
        if (matchingFilters.size() == 0) {
            return temp;
        }

        // for each target row, if there's a criteria which row isn't matching with,
        // the row must be set to not-visible.
        for (int outter = 0; outter < temp.length; outter++) {
            boolean accepted = true;

            for (int inner = 0; inner < matchingFilters.size(); inner++) {
                AutoFilterColumn accepter = (AutoFilterColumn) matchingFilters.get(inner);

                if (accepter.getMatches()[outter] == false) {
                    accepted = false;
                    break;
                }
            }

            temp[outter] = accepted;
        }

        return temp;
    }

    /**
     * Hides or shows the data of the current range according to 'visibleRows'.
     */
    protected void applyFilters() {
        hideRows(getRange());
    }

    /**
     * Hides or shows each data column of <i>bounds</i> according to 'visibleRows'.
     */
    protected void hideRows(CellRange bounds) {
        int index = 0;

        for (int loop = bounds.getFirstRow() + 1; loop <= bounds.getLastRow(); loop++, index++) {
            if (visibleRows[index]) {
                sheet.setRowsFlag(loop, loop, false);
            } else {
                sheet.setRowsFlag(loop, loop, true);
            }
        }

        sheet.firePropertyChange("autoFilterApplied", null, null);
    }

    /**
     * Returns true if at least one applicable column filter exists. Otherwise, returns false.
     */
    public boolean isFiltered() {
        for (int loop = 0; loop < columns.length; loop++) {
            if (columns[loop].isApplicable()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns 'visibleRows'.
     */
    protected boolean[] getVisibleRows() {
        return visibleRows;
    }

    /**
     * Returns true if the row is visible.
     */
    boolean isRowVisible(int row) {
        return visibleRows[row];
    }

    /**
     * Returns the number of columns.
     */
    public int getColumnCount() {
        return columns.length;
    }

    /**
     * Extends the range over the following non-blank columns and keeps the extension for
     * {@link #commitExpansion()}.
     */
    public CellRange expandRange(CellRange range, CellRange hint) {
        final int row1 = range.getFirstColumn();
        final int row2 = range.getLastColumn();

        int maxColumn = sheet.findLastBetween(row1, row2);
        int lastColumn = range.getLastRow();

        if (maxColumn > lastColumn) {

            int colLoop;
            for (colLoop = range.getLastRow() + 1; colLoop <= maxColumn; colLoop++) {
                CellRow rowData = sheet.getRow(colLoop);

                if (rowData == null) {
                    break;
                }

                boolean blank = true;
                for (int rowLoop = row1; rowLoop <= row2; rowLoop++) {
                    if (!rowData.isEmptyOrBlankIn(rowLoop, rowLoop)) {
                        blank = false;
                        break;
                    }
                }

                if (blank) {
                    break;
                } else {
                    lastColumn = colLoop;
                }
            }

            if (lastColumn > range.getLastRow()) {
                extendedRange = new CellRange(range.getFirstRow(), hint.getFirstColumn(),
                        lastColumn, hint.getLastColumn());
                return new CellRange(extendedRange.getFirstRow(), range.getFirstColumn(),
                        extendedRange.getLastRow(), range.getLastColumn());
            }
        }

        return range;
    }

    /**
     * Commits expansion. This method sets the defined name and updates 'columns'.
     */
    void commitExpansion() {

        if (extendedRange != null) {
            // resize all existing columns
            resizeColumns(extendedRange);

            // set defined name
            storeDatabaseRecord(extendedRange);

            // no more valid
            extendedRange = null;
        }
    }

    /**
     * Resize each column of the autofilter to the same column count in the given range.
     */
    protected void resizeColumns(CellRange range) {

        final int rowLoop = range.getRowSpan() - 1;
        for (int loop = 0; loop < columns.length; loop++) {
            columns[loop].resizeMatches(rowLoop);
        }

        boolean[] newVisibleRows = new boolean[rowLoop];
        System.arraycopy(visibleRows, 0, newVisibleRows, 0, visibleRows.length);

        for (int loop = visibleRows.length; loop < newVisibleRows.length; loop++) {
            newVisibleRows[loop] = true;
        }

        visibleRows = newVisibleRows;
    }

    /**
     * Stores a HostObjectShape for later use in the 'distributeCriteria'.
     */
    public void addCriteria(HostObjectShape criteriaShape) {

        if (pendingCriteria == null) {
            pendingCriteria = new ArrayList();
        }

        pendingCriteria.add(criteriaShape);
    }

    /**
     * Assigns each pending criteria shape to the column under its anchor.
     */
    public void distributeCriteria() {

        if (pendingCriteria == null) {
            return;
        }

        CellRange range = findDatabaseRange();
        range.getRowSpan();

        for (int loop = 0; loop < pendingCriteria.size(); loop++) {
            HostObjectShape criteriaShape = (HostObjectShape) pendingCriteria.get(loop);
            ShapeAnchor anchor = (ShapeAnchor) criteriaShape.getAnchor();

            if (anchor != null) {
                CellBounds2 anchorBounds = anchor.getBounds();

                int column = anchorBounds.getCol2() - range.getFirstColumn();

                if (anchorBounds.getCol2() > anchorBounds.getCol1()) {
                    column--;
                } else {
                    column = loop;
                }

                columns[column].setOwner(criteriaShape);
            }
        }

        pendingCriteria = null;
    }

    /**
     * Updates the actions associated to each column.
     */
    public void updateColumnRanges(CellRange range) {

        for (int loop = 0; loop < columns.length; loop++) {
            CellRange localRange = columns[loop].shiftRange(range);
            CellRange mergeRange = sheet.getMergedCells().findAt(localRange.getFirstRow(),
                    localRange.getFirstColumn());
            CellRange criteriaRange;

            if (mergeRange != null && mergeRange.getFirstRow() == localRange.getFirstRow()
                    && mergeRange.getFirstColumn() == localRange.getFirstColumn()) {
                criteriaRange = new CellRange(mergeRange.getFirstRow(),
                        mergeRange.getFirstColumn(), mergeRange.getFirstRow(), mergeRange
                                .getLastColumn());
            } else {
                criteriaRange = new CellRange(localRange.getFirstRow(),
                        localRange.getFirstColumn(), localRange.getFirstRow(), localRange
                                .getFirstColumn());
            }

            columns[loop].addShapeAction(criteriaRange, loop);
        }
    }

    /**
     * Clears each column filter and removes any criteria listed in 'columns'.
     */
    public void clearFilter() {
        CellRange range = findDatabaseRange();

        for (int loop = range.getFirstRow(); loop <= range.getLastRow(); loop++) {

            CellRow rowData = sheet.getRow(loop);
            if (rowData == null) {
                continue;
            }

            rowData = rowData;
            if (rowData == null) {
                continue;
            }

            rowData.setAttrE(false);
        }

        for (int loop = 0; loop < columns.length; loop++) {
            columns[loop].removeShape();
        }

        // removes the defined name
        removeDatabaseRecord();
    }

    private void removeDatabaseRecord() {
        DefinedNames names = sheet.getWorkbook().getCellStore();
        int sheetIndex = sheet.getSheetIndex();
        int index = names.indexOfEntry("_FilterDatabase", sheetIndex);

        names.removeEntry(index);
    }

    protected AutoFilter createInstance(CVSheet target) {
        return new AutoFilter(target, (CellRange) getRange().clone());
    }

    /**
     * Creates an exact copy of this autofilter and relocates it to the target sheet.
     */
    public AutoFilter copyTo(CVSheet target) {

        AutoFilter copy = createInstance(target);
        target.setAutoFilter(copy);

        copy.extendedRange = extendedRange != null ? (CellRange) extendedRange.clone() : null;

        for (int loop = 0; loop < visibleRows.length; loop++) {
            copy.visibleRows[loop] = visibleRows[loop];
        }

        for (int outter = 0; outter < columns.length; outter++) {
            AutoFilterColumn sorc = columns[outter];
            AutoFilterColumn dest = copy.columns[outter];

            dest.rawMatch = sorc.rawMatch;
            for (int inner = 0; inner < sorc.matches.length; inner++) {
                dest.matches[inner] = sorc.matches[inner];
            }

            dest.filterOptions = sorc.filterOptions != null ? (ScaleSetting) sorc.filterOptions
                    .clone() : null;

            Criterion crit1 = sorc.getCriterion1();
            Criterion crit2 = sorc.getCriterion2();
            if (crit1 != null && crit2 != null) {
                dest.setCriteria(crit1.getValue(), crit1.getDoper(), dest.isAnd(), crit2.getValue(),
                        crit2.getDoper());
            } else if (crit1 != null) {
                dest.setCriterion(crit1.getValue(), crit1.getDoper());
            }

            dest.setEnd(sorc.getEnd());
        }

        return copy;
    }

    /**
     * Updates 'columns' with merged ranges included in the AutoFilter.
     */
    public void resolveMergedColumns() {

        CellRange range = findDatabaseRange();

        for (int loop = 0; loop < columns.length; loop++) {

            int row = range.getFirstColumn() + loop;
            CellRange mergeRange = sheet.getMergedCells().findAt(range.getFirstRow(), row);
            if (mergeRange != null && row == mergeRange.getLastColumn()) {
                columns[loop] = (AutoFilterColumn) columns[mergeRange.getFirstColumn()
                        - range.getFirstColumn()].clone();
                columns[loop].setSheet(this);
            }
        }
    }

    /**
     * Marks the data entries covered by the selected ranges as not visible.
     */
    public void hideRanges(ParsedFormula sel) {

        CellRange hint = getRange();
        int rowLoop = hint.getFirstRow() + 1;

        ChangeInfo visRows = new ChangeInfo(rowLoop, hint.getLastRow());

        for (int loop = 0; loop < sel.getSize(); loop++) {
            CellRange range = sel.getRange(loop);

            if (visRows.contains(range.getFirstRow(), range.getLastRow())) {
                ChangeInfo toHide = ChangeInfo.intersect(visRows, range.rowSpan());

                for (int inner = toHide.getStart(); inner <= toHide.getEnd(); inner++) {
                    visibleRows[inner - visRows.getStart()] = false;
                }
            }
        }
    }

    /**
     * Marks the data entries covered by the selected ranges as visible.
     */
    public void showRanges(ParsedFormula sel) {

        CellRange range = getRange();
        int rowLoop = range.getFirstRow() + 1;

        ChangeInfo visRows = new ChangeInfo(rowLoop, range.getLastRow());

        for (int loop = 0; loop < sel.getSize(); loop++) {
            CellRange range2 = sel.getRange(loop);

            if (visRows.contains(range2.getFirstRow(), range2.getLastRow())) {
                ChangeInfo toShow = ChangeInfo.intersect(visRows, range2.rowSpan());

                for (int inner = toShow.getStart(); inner <= toShow.getEnd(); inner++) {
                    visibleRows[inner - visRows.getStart()] = true;
                }
            }
        }
    }
}
