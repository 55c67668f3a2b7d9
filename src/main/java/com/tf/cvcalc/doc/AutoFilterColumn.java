/*
 * Filters one column of an auto filter range. It holds one or two criteria (or Top-10 scale
 * options), checks them against each data row below the header, and keeps one match flag per row,
 * which the owning AutoFilter reads to hide rows. Every apply method follows the same order: clear
 * the old state, commit pending expansion, set the criteria, evaluate over the range shifted by
 * start, update visible rows, then hide rows in the full range. cellValue turns each cell into a
 * NamedValue of trimmed text plus a typed value, and compareValues picks its test by operator code
 * and by the criterion value's type. A plain criterion counts as applied only while the owner
 * shape sits in the sheet's shape list.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.doc.util.FileUtil;
import com.tf.drawing.ShapeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>AutoFilterColumn</code> represents a column of an auto filter
 * range, holding its filter criteria and the match flag of each row.
 */
public class AutoFilterColumn implements Duplicable {

    /**
     * Returns the live flag array, so changes made by the caller affect this column; index 0 is
     * the first row below the header.
     */
    boolean[] getMatches() {
        return matches;
    }

    static {
        // Each sentinel uses one localized string as both name and value; applyRowFilter
        // recognizes them by identity, so only these exact instances trigger the blank and
        // non-blank tests, never equal copies.
        String allBlanks = DocResources.getString("ID_AUTOFILTER_DOPER_DOPER_ALL_BLANKS");
        String allNonBlanks = DocResources.getString("ID_AUTOFILTER_DOPER_DOPER_ALL_NON_BLANKS");

        ALL_BLANKS = new NamedValue(allBlanks, allBlanks);
        ALL_NON_BLANKS = new NamedValue(allNonBlanks, allNonBlanks);
    };

    public static final NamedValue ALL_BLANKS;
    public static final NamedValue ALL_NON_BLANKS;

    /** value used when a cell does not contain any text */
    private static final String PLACEHOLDER = "####################################################################################################################";
	
    /**
     * Upper bound on the distinct entries getUniqueValues collects; the scan stops once the map
     * reaches this size.
     */
    private static final int MAX_ITEMS = 1000;

    private Criterion newCriterion(Object value, byte doper) {
        return new Criterion(value, doper);
    }

    /** column start index*/
    private int start;

	/** column end index*/
	private int end;
	
    /**
     * Array of booleans. Each boolean reflects whether the specific autofilter
     * row is currently visible or not
     */
    protected boolean[] matches;

    /**
     * First criterion; applyRowFilter and applyTwoCriteriaRows read it without a null check, so it
     * must be set before evaluation.
     */
    private Criterion criterion1;

    /**
     * Second criterion; when it is non-null, applyToRange takes the two-criteria path.
     */
    private Criterion criterion2;

    /**
     * Combines the two criteria: true keeps a row only if both match, false keeps it if either
     * matches.
     */
    private boolean and;

    /**
     * Owning auto filter, which supplies the range, the underlying sheet and row visibility.
     */
    protected AutoFilter sheet;

    /** if true, equal-to criteria are compared as plain text, without wildcards */
    protected boolean rawMatch;

    /**
     * Stores filter options used in applying the auto filter
     */
    protected ScaleSetting filterOptions;

    /**
     * The shape object which hosts this column
     */
    protected HostObjectShape owner;
    

    /**
     * One flag per data row, all true at first, so nothing is hidden until a criterion is applied.
     */
    public AutoFilterColumn(AutoFilter sheet, int start, int rowCount) {
        this.start = start;
        this.sheet = sheet;
        // assume this column matches by default
        matches = new boolean[rowCount];
        Arrays.fill(matches, true);
    }

    /**
     * @param start
     * @param rowCount
     */
    private AutoFilterColumn(int start, int rowCount) {
        this.start = start;
        matches = new boolean[rowCount];
        Arrays.fill(matches, true);
    }

    protected int getStart() {

        return start;
    }

    /**
     * If <code>true</code> this filter column is applied to a range.
     *
     * @return <code>true</code> if this filter is applied to a range
     */
    public boolean isApplicable() {
        boolean applicable = false;

        // A plain criterion counts only while the owner shape is in the sheet's shape list, while
        // scale options count on their own; hasCondition below makes the same test without the
        // registration check.
        if ((filterOptions != null) || ((criterion1 != null) && isRegistered())) {
            applicable = true;
        }

        return applicable;
    }

    public boolean hasCondition() {
        boolean hasCondition = false;

        if ((filterOptions != null) || (criterion1 != null)) {
            hasCondition = true;
        }

        return hasCondition;
    }

    /**
     * Sets this column scale settings parameters before applying it to a range
     * @param ignoreCase
     * @param entireWord
     * @param scale
     */
    public void setOptions(boolean ignoreCase, boolean entireWord, int scale) {
        filterOptions = new ScaleSetting(ignoreCase, entireWord, scale);
    }

    /**
     * Sets the initial autofilter criterion object.
     *
     * @param value
     * @param doper is the boolean relation between the row and autofilter
     */
    public void setCriterion(Object value, byte doper) {
        criterion1 = newCriterion(value, doper);
    }

    /**
     * Applies an equal-to criterion that is compared as plain text.
     */
    public boolean applyWildcardCriterion(Object value) {
        
        // rawMatch must be true before evaluation, so that operator 2 takes the plain,
        // case-insensitive text branch of compareValues instead of wildcard matching.
        clearFilter();
        rawMatch = true;
        beginUpdate();
        // Operator 2 is the equal-to case in compareValues.
        criterion1 = newCriterion(value, (byte) 2);
        rawMatch = true;
        CellRange range = sheet.getRange();
        // Evaluation uses the range shifted to this column, while hideRows later receives the
        // whole unshifted range.
        boolean matched = applyRowFilter(shiftRange(range));

        sheet.updateVisibleRows();
        setRange(range);

        return matched;
    }

    /**
     * Commits any pending range expansion on the auto filter, so criteria are evaluated against
     * its current range.
     */
    protected void beginUpdate() {
        sheet.commitExpansion();
	}

    /**
     * Applies this column to a range.
     *
     * @param value
     * @param doper
     * @return <code>true</code> if some row does not match the filter condition
     */
    public boolean applyCriterion(Object value, byte doper) {

        // Clearing resets every flag to true when a filter is active; applyRowFilter only ever
        // sets flags to false, so without this step rows that failed the previous criterion would
        // stay hidden.
        clearFilter();
        rawMatch = false;
        beginUpdate();

        setCriterion(value, doper);
        CellRange aoRange = sheet.getRange();
        boolean matched = applyRowFilter(shiftRange(aoRange));

        // Visible rows are recomputed from the new flags before hideRows gets the full range.
        sheet.updateVisibleRows();
        setRange(aoRange);

        return matched;
    }

    /**
     * Applies a Top-10 criterion: shows the rows holding the count largest (top) or
     * smallest numbers of this column, or count percent of them.
     *
     * @return <code>true</code> if some row does not match the filter condition
     */
    public boolean applyTop10(boolean top, boolean percent, int count) {
        ScaleSetting options = new ScaleSetting(top, percent, count);
        CellRange r = shiftRange(sheet.getRange());
        ArrayList numbers = new ArrayList();
        // Starts one row below the range's first row, skipping the header; only numeric cells are
        // collected.
        for (int row = r.getFirstRow() + 1; row <= r.getLastRow(); row++) {
            NamedValue value = cellValue(sheet.getSheet(), row, r.getFirstColumn());
            if (value != null && value.getValue() instanceof Number) {
                numbers.add(value);
            }
        }
        Object[] sorted = numbers.toArray();
        Arrays.sort(sorted, DocumentRegistry.getResources());
        // n is at least 1, so an index exists even when scaleValue returns 0.
        int n = Math.max(1, options.scaleValue(sorted.length));
        // With ten numbers and n = 3, top picks sorted[7] and operator 6 keeps cells greater than
        // or equal to it; bottom picks sorted[2] with operator 3, less than or equal. With no
        // numbers, a NaN criterion is used, and no cell satisfies it.
        Object threshold = sorted.length == 0 ? new NamedValue("", new Double(Double.NaN)) : sorted[top ? sorted.length - n : n - 1];
        boolean matched = applyCriterion(threshold, (byte) (top ? 6 : 3));
        // Stored after applyCriterion, because that call's clearFilter sets filterOptions to null;
        // once stored, the options alone make the column applicable.
        filterOptions = options;
        return matched;
    }

    /**
     * Null cell text compares as the empty string, and a leading apostrophe is dropped before the
     * case-insensitive comparison.
     */
    private boolean matchesText(String aoText, Object cellText) {

        String text = null;

        if (cellText instanceof String) {
            text = (String) cellText;
        } else if (cellText == null) {
            text = "";
        } else {
            text = cellText.toString();
        }

        if (text.startsWith("\'")) {
            text = text.substring(1);
        }

        return aoText.equalsIgnoreCase(text);
    }

    private boolean wildcardMatch(String matchStr, String textStr) {
        
        // Upper-casing both sides makes the wildcard match ignore case.
        matchStr = matchStr.toUpperCase();
        textStr = textStr.toUpperCase();
       
        return FileUtil.matchesWildcard(matchStr, textStr, true);
    }

    /**
     * Compares a criterion value with a cell value using operator doper.
     *
     * @param aoValueObj criterion value
     * @param cellValueObj cell value
     * @param doper autofilter operator
     * @return true if the cell value satisfies the criterion
     */
    private boolean compareValues(Object aoValueObj, Object cellValueObj, byte doper) {

        boolean b = false;
        // Both arguments must be NamedValue or null. The criterion value's type selects the
        // branch, and a cell of another type leaves the result false, except for operator 5 and
        // operators 8, 10 and 12, which start from true.
        NamedValue aoValue = (NamedValue) aoValueObj;
        NamedValue cellValue = (NamedValue) cellValueObj;

        // Every operator follows this rule, so even not-equal and the negated wildcard operators
        // reject an empty cell when the criterion has a value.
        if (cellValue == null) {
            if ((aoValue == null) || (aoValue.getValue() == null)) {
                // an empty cell only matches an empty criterion
                b = true;
            }
            return b;
        }

        switch (doper) {
            // cell value less than criterion
            case 1:
                // Numbers compare as doubles, so an Integer 3 criterion from createCriterionValue
                // meets a Double 3.0 cell. Booleans order false before true, so cell < criterion
                // holds only for a false cell and a true criterion; error values are ordered by
                // their codes.
                if (aoValue.getValue() instanceof Number) {
                    if(cellValue.getValue() instanceof Number) {
                        b = (((Number)aoValue.getValue()).doubleValue() > ((Number)cellValue.getValue()).doubleValue());
                    }
                } else if (aoValue.getValue() instanceof Boolean) {
                    if(cellValue.getValue() instanceof Boolean) {
                        b = (((Boolean)aoValue.getValue()) && !((Boolean)cellValue.getValue()));
                    }
                } else if(aoValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                    if(cellValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                        b = ((com.tf.cvcalc.base.formula.ErrorValue)aoValue.getValue()).getCode() > ((com.tf.cvcalc.base.formula.ErrorValue)cellValue.getValue()).getCode();
                    }
                } else {
                    if(cellValue.getValue() instanceof String) {
                        b = DocumentRegistry.getResources().compare(aoValue.getName(), cellValue.getValue()) > 0;
                    }
                }
                break;
            // equal, with wildcards unless raw matching
            case 2:
                // A criterion name containing a wildcard switches to pattern matching, where only
                // text cells can match. Otherwise names are compared as text, so a numeric cell
                // displayed as 5 equals criterion 5.
                if(!rawMatch && FileUtil.hasWildcard(aoValue.getName())) {
                    if(cellValue.getValue() instanceof String) {
                        b = wildcardMatch(cellValue.getName(), aoValue.getName());
                    }
                } else {
                    b = matchesText(aoValue.getName(), cellValue.getName());
                    }
                break;
            // cell value less than or equal to criterion
            case 3:
                if (aoValue.getValue() instanceof Number) {
                    if(cellValue.getValue() instanceof Number) {
                        b = (((Number)aoValue.getValue()).doubleValue() >= ((Number)cellValue.getValue()).doubleValue());
                    }
                } else if (aoValue.getValue() instanceof Boolean) {
                    if(cellValue.getValue() instanceof Boolean) {
                        boolean bTemp = (Boolean)aoValue.getValue();
                        boolean bTemp1 = (Boolean)cellValue.getValue();
                        // With false before true, cell <= criterion fails only for a true cell and
                        // a false criterion.
                        b = (bTemp || !bTemp1);
                    }
                } else if(aoValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                    if(cellValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                        b = ((com.tf.cvcalc.base.formula.ErrorValue)aoValue.getValue()).getCode() >= ((com.tf.cvcalc.base.formula.ErrorValue)cellValue.getValue()).getCode();
                    }
                } else {
                    if(cellValue.getValue() instanceof String) {
                        // Text is ordered by the registry comparator applied to the names.
                        b = DocumentRegistry.getResources().compare(aoValue.getName(), cellValue.getName()) >= 0;
                    }
                }
                break;
            // cell value greater than criterion
            case 4:
                if (aoValue.getValue() instanceof Number) {
                    if(cellValue.getValue() instanceof Number) {
                        b = (((Number)aoValue.getValue()).doubleValue() < ((Number)cellValue.getValue()).doubleValue());
                    }
                } else if (aoValue.getValue() instanceof Boolean) {
                    if(cellValue.getValue() instanceof Boolean) {
                        b = !((Boolean)aoValue.getValue()) && ((Boolean)cellValue.getValue());
                    }
                } else if(aoValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                    if(cellValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                        b = ((com.tf.cvcalc.base.formula.ErrorValue)aoValue.getValue()).getCode() < ((com.tf.cvcalc.base.formula.ErrorValue)cellValue.getValue()).getCode();
                    }
                } else {
                    if(cellValue.getValue() instanceof String) {
                        b = DocumentRegistry.getResources().compare(aoValue.getName(), cellValue.getName()) < 0;
                    }
                }
                break;
            // not equal
            case 5:
                b = true;              
                if (aoValue.getValue() instanceof Number) {
                    if(cellValue.getValue() instanceof Number) {
                        // Numbers compare as doubles here too; a non-numeric cell against a
                        // numeric criterion stays true, because b starts as true.
                        b = (((Number)aoValue.getValue()).doubleValue() != ((Number)cellValue.getValue()).doubleValue());
                    }
                } else if (aoValue.getValue() instanceof Boolean) {
                    if(cellValue.getValue() instanceof Boolean) {
                        b = (((Boolean)aoValue.getValue()).booleanValue() != ((Boolean)cellValue.getValue()).booleanValue());
                    }
                } else if(aoValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                    if(cellValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                        b = ((com.tf.cvcalc.base.formula.ErrorValue)aoValue.getValue()).getCode() != ((com.tf.cvcalc.base.formula.ErrorValue)cellValue.getValue()).getCode();
                    }
                } else {
                    if(cellValue.getValue() instanceof String) {
                        b = DocumentRegistry.getResources().compare(aoValue.getName(), cellValue.getName()) != 0;
                    }
                }
                break;
            // cell value greater than or equal to criterion
            case 6:
                if (aoValue.getValue() instanceof Number) {
                    if(cellValue.getValue() instanceof Number) {
                        b = (((Number)aoValue.getValue()).doubleValue() <= ((Number)cellValue.getValue()).doubleValue());
                    }
                } else if (aoValue.getValue() instanceof Boolean) {
                    if(cellValue.getValue() instanceof Boolean) {
                        boolean bTemp = ((Boolean)aoValue.getValue());
                        boolean bTemp1 = ((Boolean)cellValue.getValue());
                        // Cell >= criterion fails only when the criterion is true and the cell is
                        // false.
                        b = (!bTemp || bTemp1);
                    }
                } else if(aoValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                    if(cellValue.getValue() instanceof com.tf.cvcalc.base.formula.ErrorValue) {
                        b = ((com.tf.cvcalc.base.formula.ErrorValue)aoValue.getValue()).getCode() <= ((com.tf.cvcalc.base.formula.ErrorValue)cellValue.getValue()).getCode();
                    }
                } else {
                    if(cellValue.getValue() instanceof String) {
                        b = DocumentRegistry.getResources().compare(aoValue.getName(), cellValue.getName()) <= 0;
                    }
                }
                break;
            // Operators 7, 9 and 11 carry the patterns built by createCriterionValue (text*,
            // *text, *text*); only text cells can match.
            case 7:
            case 9:
            case 11:
                //matchesToWildCards
                if(cellValue.getValue() instanceof String) {
                    b = wildcardMatch(cellValue.getName(), aoValue.getName());
                }
                break;
                //matchesNotToWildCards
            case 8:
            case 10:
            case 12:
                // In the negated forms, a text cell passes when the pattern fails, and any
                // non-text cell passes.
                if(cellValue.getValue() instanceof String) {
                    b = !wildcardMatch(cellValue.getName(), aoValue.getName());
                }else{
                    b = true;
                }
                break;
        }

        return b;
    }

    /**
     * Builds a one-column range at firstColumn + offset over the same rows: a range starting at
     * column 2 with offset 3 yields column 5. The local named row holds that column index.
     */
    private CellRange offsetRange(CellRange range, int offset) {
        int row = range.getFirstColumn() + offset;
        return new CellRange(range.getFirstRow(),
                             row,
                             range.getLastRow(), row);
    }

    /**
     * Applies the first criterion to each row of the given range.
     *
     * @return true if some row does not match
     */
    private boolean applyRowFilter(CellRange dataRange) {
        boolean matched = false;
        Object aoValue = criterion1.getValue();
        byte doper =  criterion1.getDoper();

        // Data starts one row below the header, and pos indexes matches from 0, so the range must
        // not hold more data rows than matches has entries.
        int cellRow = dataRange.getFirstRow() + 1;
        NamedValue cellValue;
        // this variable represent the row in a sense 0,1,2,....
        int pos = 0;
        for (; cellRow <= dataRange.getLastRow(); cellRow++, pos++) {                                        
            cellValue = cellValue(sheet.getSheet(), cellRow,
                                    dataRange.getFirstColumn());

            // Flags are only cleared here, never set to true, so callers must reset them first.
            // The sentinels are tested by identity before the operator is consulted.
            if (aoValue == ALL_BLANKS) {
                if (cellValue != null) {
                    matched = true;
                    matches[pos] = false;
                }
            } else if (aoValue == ALL_NON_BLANKS) {
                if (cellValue == null) {
                    matched = true;
                    matches[pos] = false;
                }
            } else if (!compareValues(aoValue, cellValue, doper)) {
                matched = true;
                matches[pos] = false;
            }
        }

        return matched;
    }

    public void setCriteria(Object value1, byte doper1, boolean and,
                            Object value2, byte doper2) {
        // Unlike setCriterion, this makes criterion2 non-null, which steers applyToRange and clone
        // to the two-criteria path.
        criterion1 = newCriterion(value1, doper1);
        criterion2 = newCriterion(value2, doper2);
        setAnd(and);
    }

    /**
     * Apply two criteria filter to a column.
     *
     * @param value1 criterion value
     * @param doper1 criterion operator
     * @param and true if logical AND
     * @param value2 second criterion value
     * @param doper2 second criterion operator
     * @return true if some row does not match
     */
    public boolean applyTwoCriteria(Object value1, byte doper1, boolean and,
                                    Object value2, byte doper2) {

        // Same sequence as applyCriterion, with rawMatch off so that operator 2 honours wildcards.
        clearFilter();
        rawMatch = false;
        beginUpdate();
        setCriteria(value1, doper1, and,
                    value2, doper2);
        CellRange range = sheet.getRange();

        boolean matched = applyTwoCriteriaRows(shiftRange(range));

        sheet.updateVisibleRows();
        setRange(range);

        return matched;
    }

    /**
     * Applies both criteria to each row of r (a range).
     *
     * @param r range struct
     * @return true if some row does not match
     */
    private boolean applyTwoCriteriaRows(CellRange r) {

        boolean matched = false;

        Object value1 = criterion1.getValue();
        byte fs = criterion1.getDoper();
        Object value2 = criterion2.getValue();
        byte fs2 = criterion2.getDoper();
        CVSheet sheet1 = this.sheet.getSheet();
        int cellRow = r.getFirstRow() + 1;
        NamedValue cellValue;

        // Unlike applyRowFilter, this loop writes every flag, true or false, and has no identity
        // test for the blank sentinels, so they reach compareValues as ordinary values.
        for (int pos = 0; cellRow <= r.getLastRow(); cellRow++, pos++) {
            cellValue = cellValue(sheet1, cellRow,
                                   r.getFirstColumn());
            NamedValue cellValue2 = cellValue(sheet1, cellRow,
                                                  r.getFirstColumn());
            boolean match1stFilter = compareValues(value1, cellValue, fs);
            boolean match2ndFilter = compareValues(value2, cellValue2, fs2);

            boolean combinedFilter;

            if (!and) { // OR
                combinedFilter = match1stFilter || match2ndFilter;
            } else { // AND
                combinedFilter = match1stFilter && match2ndFilter;
            }

            if (combinedFilter) {
                matches[pos] = true;
            } else {
                matched = true;
                matches[pos] = false;
            }

        }

        return matched;
    }

    /**
     * Passes the range to the auto filter to hide the non matching rows.
     *
     * @param dataRange
     */
    protected void setRange(CellRange dataRange) {

        sheet.hideRows(dataRange);
    }

    /**
     * Notifies the auto filter to update its visible rows.
     */
    protected void endUpdate() {
        sheet.updateVisibleRows();
    }

    public void clearAll() {
        // Resets this column, then asks the auto filter to apply its filters again.
        clearFilter();
        sheet.applyFilters();
    }

    /**
     * Applies this ColumnFilter to a range using current filter settings
     * @param range
     */
    public void applyToRange(CellRange range) {

        // Returns early for an inactive column, and also when only scale options are set, since
        // criterion1 is then null.
        if (!isApplicable() || criterion1 == null) {
            return;
        }

        CellRange dataRange;

        dataRange = shiftRange(range);
        // The reset is required because applyRowFilter only clears flags; the boolean results are
        // not used here.
        Arrays.fill(matches, true);

        if (criterion2 != null) {
            applyTwoCriteriaRows(dataRange);
        } else {
            applyRowFilter(dataRange);
        }
    }

    /**
     * Returns null for an empty cell. Otherwise the name is the trimmed display text, replaced by
     * PLACEHOLDER when blank. The value is a Double, a Boolean, an error object built from the
     * cell's byte code, or the text; for text, a leading apostrophe is dropped from both name and
     * value.
     */
    private NamedValue cellValue(CVSheet sh, int row, int col) {
        if (sh.isEmptyCell(row, col)) {
            return null;
        }
        String s = sh.getCellText(row, col).trim();
        if (s.length() == 0) {
            s = PLACEHOLDER;
        }

        Object val;
        if (sh.isNumericAt(row, col)) {
            double szValue = sh.getNumberAt(row, col);
            val = new Double(szValue);
        } else if (sh.isBooleanAt(row, col)) {
            boolean boolValue = sh.isTrueAt(row, col);
            val = new Boolean(boolValue);
        } else if (sh.isErrorAt(row, col)) {
            val = ErrorFactory.fromCode(sh.getCell(row, col).getByteValue());
        } else {
            if (s.startsWith("'")) {
				s = s.substring(1);
			}
            val = s;
        }
        
        return new NamedValue(s, val);

    }

    /**
     * Resets this filter column.
     */
    public void clearFilter() {

        // Does nothing when the column is not applicable, so an unregistered column keeps its
        // criterion and flags.
        if (!isApplicable()) {
            return;
        }

        Arrays.fill(matches, true);

        criterion1 = null;
        criterion2 = null;
        filterOptions = null;
        sheet.updateVisibleRows();
    }

    /**
     * Collects the distinct values of this column, grouped by cell type and sorted.
     *
     * @return column unique values
     */
    public ArrayResult getUniqueValues() {

        CellRange r = sheet.getRange();
        // The auto filter range is shifted to this column and then widened by expandRange; rows
        // are read from the result's first column.
        r = sheet.expandRange(offsetRange(r, getStart()), r);
        Object key = null;
        boolean containsEmpty = false;

        CVSheet sheet1 = sheet.getSheet();

        Map uniques = new HashMap();

        ArrayList numbers = new ArrayList();
        ArrayList strings = new ArrayList();
        ArrayList errors = new ArrayList();
        ArrayList booleans = new ArrayList();
        ArrayList others = new ArrayList();

        int col = r.getFirstColumn();
        // visibility marks rows that the other columns leave shown; rows past its end count as
        // visible.
        boolean[] visibility = sheet.getVisibilityExcluding(this);

        for (int item = 0, cell = r.getFirstRow() + 1;
                cell <= r.getLastRow(); cell++, item++) {
            // A row is listed if no other column hides it and, unless this column is applicable,
            // if it is also currently visible; an active column therefore still lists the values
            // it hides itself.
            if ((cell - (r.getFirstRow() + 1) >= visibility.length ||
                    visibility[item]) && (isApplicable() || item >= sheet.visibleRows.length ||
                    sheet.isRowVisible(item))) {
                NamedValue value = cellValue(sheet1, cell, col);
                if (value != null) {
                    // Keys are upper-cased, so abc and ABC count once, and the first one seen is
                    // kept; the map values are never read.
                    String szName = value.getName().toUpperCase();
                    if (!uniques.containsKey(szName)) {
                        uniques.put(szName, key);
                        // The cell type code sorts each value into numbers, booleans, errors, text
                        // or others.
                        switch (sheet1.getCellType(cell, col)) {
                            case 1:
                            case 17:
                            case 25:
                            case 33:
                                numbers.add(value);
                                break;
                            case 3:
                                booleans.add(value);
                                break;
                            case 4:
                                errors.add(value);
                                break;
                            case 36:
                                strings.add(value);
                                break;
                            default:
                                others.add(value);
                                break;
                        }
                    }

                    // The scan stops after the MAX_ITEMS-th distinct entry, so containsEmpty
                    // reflects only the rows read before that point.
                    if (uniques.size() >= MAX_ITEMS) {
                        break;
                    }
                } else {
                    containsEmpty = true;
                }
            }
        }
        uniques.clear();

        Object[] strings1 = strings.toArray();

        Object[] others1 = others.toArray();
        Object[] booleans1 = booleans.toArray();
        Object[] errors1 = errors.toArray();
        Object[] numbers1 = numbers.toArray();

        // Each group is sorted with the registry comparator, then the groups are joined in the
        // order text, others, booleans, errors, numbers.
        Arrays.sort(strings1, DocumentRegistry.getResources());

        Arrays.sort(others1, DocumentRegistry.getResources());
        Arrays.sort(booleans1, DocumentRegistry.getResources());
        Arrays.sort(errors1, DocumentRegistry.getResources());
        Arrays.sort(numbers1, DocumentRegistry.getResources());

        Object[] uniqueValues = new Object[strings1.length + others1.length +
                                              booleans1.length +
                                              errors1.length +
                                              numbers1.length];

        int pos = 0;

        if (strings1.length > 0) {
            for (int i = 0; i < strings1.length; i++) {
                uniqueValues[i] = strings1[i];
            }
            pos = strings1.length;
        }

        if (others1.length > 0) {
            System.arraycopy(others1, 0, uniqueValues, pos, others1.length);
            pos += others1.length;
        }

        if (booleans1.length > 0) {
            System.arraycopy(booleans1, 0, uniqueValues, pos, booleans1.length);
            pos += booleans1.length;
        }

        if (errors1.length > 0) {
            System.arraycopy(errors1, 0, uniqueValues, pos, errors1.length);
            pos += errors1.length;
        }

        if (numbers1.length > 0) {
            System.arraycopy(numbers1, 0, uniqueValues, pos, numbers1.length);
        }

        // containsEmpty is true when any row that was considered held an empty cell.
        return new ArrayResult(this, uniqueValues, containsEmpty);
    }

    /**
     * Builds the criterion value for the given operator: comparison operators
     * parse numbers, booleans and errors, wildcard operators add '*' around the text.
     */
    public static NamedValue createCriterionValue(Object obj, byte doper) {
        // obj must be non-null. For operators 1 and 3 to 6, its text is tried as an int, then a
        // double, then true or false in any case, then an error name, and otherwise kept as text:
        // 42 gives Integer 42, 4.5 gives Double 4.5, TRUE gives Boolean true.
        String s = obj.toString();
        Object k;
        switch (doper) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                try {
                    int n = Integer.parseInt(s);
                    k = new Integer(n);
                } catch (Exception exInt) {
                    try {
                        double szValue = Double.parseDouble(s);
                        k = new Double(szValue);
                    } catch (Exception exDouble) {
                        if (s.equalsIgnoreCase("true") ||
                                s.equalsIgnoreCase("false")) {
                            k = new Boolean(s);
                        } else {
                            ErrorFactory errv = ErrorFactory.forName(s);
                            if (errv != null) {
                                k = errv;
                            } else {
                                k = s;
                            }
                        }
                    }
                }
                break;
            // Wildcard operators wrap the text: abc becomes abc* for 7 and 8, *abc for 9 and 10,
            // *abc* for 11 and 12; any other operator, including 2, keeps the text.
            case 7:
            case 8:
                k = s + '*';
                break;
            case 9:
            case 10:
                k = '*' + s;
                break;
            case 11:
            case 12:
                k = '*' + s + '*';
                break;
            default:
                k = s;
                break;
        }

        // The name is the trimmed string form of the result, so a parsed Integer 42 gets the name
        // 42.
        return new NamedValue(k.toString().trim(), k);
    }

    /**
     * c must be at least the current length, otherwise arraycopy throws; existing flags are kept,
     * and added rows start as matching.
     */
    void resizeMatches(int c) {

        boolean[] newMatches = new boolean[c];
        // copy old visibility flags
        System.arraycopy(matches, 0, newMatches, 0, matches.length);

        // add new rows to be all visible
        for (int i = matches.length; i < newMatches.length; i++) {
            newMatches[i] = true;
        }
        matches = newMatches;
    }
    
    
    public boolean isAnd() {
    
        return and;
    }

    public void setAnd(boolean and) {
    
        this.and = and;
    }
    
    public Criterion getCriterion1() {
    
        return criterion1;
    }

    
    public Criterion getCriterion2() {
    
        return criterion2;
    }
    /**
     * Sets the shape object which is used to hold this column
     * @param owner
     */
    public void setOwner(HostObjectShape owner) {
        this.owner = owner;
        // The link runs both ways, with the shape recording this column as its host object, so
        // owner must be non-null.
        owner.setHostObject(this);
    }
    
    public HostObjectShape getOwner() {
        return this.owner;
    }
    
    public ScaleSetting getOptions() {
        return filterOptions;
    }
    /**
     * Clone this column
     */
    public Object clone() {
        
        // The auto filter creates the copy with the same start and row count. Flags, rawMatch and
        // end are copied, options are cloned, and criteria are rebuilt from the same values and
        // operators; owner is not carried over.
        AutoFilterColumn clone = sheet.createColumnFilter(start, matches.length);
        clone.rawMatch = rawMatch;
        
        for(int i=0;i<matches.length;i++){
            clone.matches[i] = matches[i];
        }
        
        clone.filterOptions = filterOptions != null ? (ScaleSetting) filterOptions.clone() : null;
        
        Criterion c1 = getCriterion1();
        Criterion c2 = getCriterion2();
        
        if(c1 != null && c2 != null) {
            clone.setCriteria(c1.getValue(), c1.getDoper(), isAnd(), c2.getValue(), c2.getDoper());
        }else if(c1 != null) {
            clone.setCriterion(c1.getValue(), c1.getDoper());
        }
        
        clone.setEnd(getEnd());
        
        return clone;
    }
    
    public AutoFilter getSheet() {
    
        return sheet;
    }
    
    /**
     * Retrieves the CellRange where this AutoFilterColumn is placed
     */
    public CellRange getDataRange() {
        
        // Same result as shiftRange applied to the auto filter's current range.
        return offsetRange(sheet.getRange(), getStart());
    }
    
    public CellRange shiftRange(CellRange range) {
        return offsetRange(range, getStart());
    }

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	
	/**
	 * @return an index of the first visible row relative to the Spreadsheet
	 */
    public int getFirstMatchRow() {

        // Returns the sheet row of the first true flag: with the range starting at row 5,
        // matches[0] false and matches[1] true, the result is 5 + 1 + 1 = 7. If the column is not
        // applicable or no flag is true, 4 is returned.
        if (isApplicable()) {
            CellRange r = sheet.getRange();
            r = offsetRange(r, getStart());
            for(int i = 0;i < matches.length;i++){
                if(matches[i]) {
                    return r.getFirstRow() + 1 + i;
                }
            }
        }

        return 4;
    }
	
    /**
     * Returns whether raw values will be matched by this filter column
     * @return true if raw values are matched
     */
	public boolean isRawMatch() {
		return rawMatch;
	}
    
    /**
     * Check if this column is bound to the host object registry.
     * @return <code>true</code> if registered
     */
    public boolean isRegistered() {

        // Registered means the owner shape is found in the sheet's shape list; isApplicable relies
        // on this for plain criteria.
        if (sheet.getSheet().getShapeList().indexOf(owner) > -1) {
            return true;
        }

        return false;
    }

    /**
     * Registers/unregisters to the shapes
     * @param flag
     */
    public void setRegistered(boolean flag) {
        
        ShapeList list = sheet.getSheet().getShapeList();
        if (flag) {
            // Adds only when absent and removes only when present, so repeated calls leave exactly
            // one entry or none.
            if(list.indexOf(owner) == -1){
                list.add(owner);
            }
        } else {
            if (list.indexOf(owner) > -1) {
                list.remove(owner);
            }
        }
    }

    public void addShapeAction(CellRange range, int init) {

        if ((owner != null) && (range != null)) {
            // Anchors the owner over the range's first row, from the first column to one past the
            // last column, with all offsets zero; nothing happens without both an owner and a
            // range.
            CellBounds2 bounds = new CellBounds2(range.getFirstRow(), 0, range.getFirstColumn(),
                                                 0,
                                                 range.getFirstRow() + 1,
                                                 0, range.getLastColumn() + 1,
                                                 0);
            owner.setAnchor(new ShapeAnchor(sheet.getSheet(), bounds));
        }
    }
    
    public void removeShape(){
       // Removes the owner without first checking that it is present, unlike setRegistered(false).
       sheet.getSheet().getShapeList().remove(owner);
    }

    /**
     * @param start the zero-based index
     */
    public void setStart(int start) {

        this.start = start;
    }
    
    public void setSheet(AutoFilter sheet) {
        this.sheet = sheet;
    }
}
