/*
 * Computes outline-level ranges along two axes of a sheet. One axis is read from ColumnSizeModel
 * entries and the other from CellRow objects returned by getRow; each carries a byte level from
 * getAttrF and a flag from isAttrG. Span finders grow a run outward from a start index while the
 * level stays at or above the start level. The collect, side-range and smallest-level methods feed
 * those runs into a ParsedFormula through addRange or excludeCoveredRange, and the side-range
 * methods then turn the merged list into gap runs using boolean occupancy masks. The constructor's
 * sheet answers the series and max-level queries and supplies the minimum index for gap scans,
 * while the range-building methods read their own sheetData argument.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;

import com.tf.cvcalc.doc.util.FileUtil;

public class RangeResolver {
  /**
   * Read by getSeriesRange, hasSeriesData, hasCellAt and getMaxLevel, and by the gap and mask
   * builders for their minimum index; the public range builders use their sheetData parameter
   * instead, so the two sheets can differ.
   */
  protected CVSheet sheet;

  public RangeResolver(CVSheet sheetData) {
    this.sheet = sheetData;
  }

  /**
   * With byColumn it queries the column level set over the range's rows, otherwise the row level
   * set over its columns. Overlapping spans are flattened by FileUtil.collectAllCells; a missing
   * level set gives an empty KeyedArray.
   */
  public KeyedArray getSeriesRange(CellRange range, boolean byColumn) {
    LevelRangeSet rangeSet = null;
    int start = -1;
    int end = -1;

    if (byColumn) {
      rangeSet = sheet.getColumnLevels();
      // Bounds are shifted up by one before building the Span, so rows 0..2 become span 1..3;
      // hasCellAt passes the same bounds unshifted.
      start = range.getFirstRow() + 1;
      end = range.getLastRow() + 1;
    } else {
      rangeSet = sheet.getRowLevels();
      start = range.getFirstColumn() + 1;
      end = range.getLastColumn() + 1;
    }

    if (rangeSet == null) {
      return new KeyedArray();
    }
    Span span = new Span(start, end, (byte) 0);
    KeyedArray ranges = FileUtil.collectAllCells(rangeSet.findOverlapping(span, true));
    return ranges;
  }

  /**
   * True only when the level set for the chosen orientation exists and reports hasLevels; a null
   * set counts as no data.
   */
  public boolean hasSeriesData(boolean byColumn) {
    if (byColumn) {
      if ((sheet.getColumnLevels() != null) && sheet.getColumnLevels().hasLevels()) {
        return true;
      }
    } else {
      if (sheet.getRowLevels() != null && sheet.getRowLevels().hasLevels()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same axis choice as getSeriesRange but asks overlapsRange with the raw, unshifted
   * first and last indices; a null level set gives false.
   */
  public boolean hasCellAt(CellRange range, boolean byColumn) {
    LevelRangeSet rangeSet = null;
    int start = -1;
    int end = -1;

    if (byColumn) {
      rangeSet = sheet.getColumnLevels();
      start = range.getFirstRow();
      end = range.getLastRow();
    } else {
      rangeSet = sheet.getRowLevels();
      start = range.getFirstColumn();
      end = range.getLastColumn();
    }

    if (rangeSet == null) {
      return false;
    }

    if (rangeSet.overlapsRange(start, end)){
      return true;
    }
    return false;
  }

  /**
   * With byColumn it scans CellRow levels from the sheet's first to last row, otherwise the
   * ColumnSizeModel entries from its first to last index. Missing entries are skipped, so a sheet
   * with no entries yields 0; the int maximum is narrowed to short on return.
   */
  public short getMaxLevel(boolean byColumn) {
    int max = 0;

    if (byColumn) {
      int start = sheet.getFirstRow();
      int end = sheet.getLastRow();

      OutlineRange token = null;

      for (int i=start; i<=end; i++) {
        CellRow profile = sheet.getRow(i);

        if (profile != null) {
          max = Math.max(max, profile.getAttrF());
        }
      }
    } else {
      ColumnSizeModel model = sheet.getColumnSizes();
      int start = model.getFirstIndex();
      int end = model.getLastIndex();

      OutlineRange token = null;
      
      for (int i=start; i<=end; i++) {
        OutlineRange rz = model.getEntry(i);

        if (rz != null) {
          max = Math.max(max, rz.getAttrF());
        }
      }
    }

    return (short)max;
  }

  /**
   * Builds a new list rather than editing rangeList. An existing range that equals or covers the
   * target marks it covered; an existing range the target covers is dropped. The target goes last,
   * after kept ranges in their original order. Example: [3..4] with target 2..6 gives [2..6],
   * while [2..5] with target 3..4 stays [2..5].
   */
  private ParsedFormula excludeCoveredRange(ParsedFormula rangeList, CellRange targetRange) {
    boolean covered = false;
    boolean change = false;
    ArrayList<Integer> removeIndex = new ArrayList<Integer>(3);

    for (int i = 0; i < rangeList.getSize(); i++) {
      CellRange range = rangeList.getRange(i);
      if (range.equals(targetRange)) {
        covered = true;
        continue;
      }

      if (range.coversBox(targetRange)) {
        covered = true;
        continue;
      }

      // Several ranges can be swallowed in one call; each index is recorded and nulled afterwards
      // so the loop's indices stay valid while it runs.
      if (targetRange.coversBox(range)) {
        removeIndex.add(new Integer(i));
        covered = true;
        change = true;
      }
    }

    CellRange[] ranges = rangeList.toArray();
    for (int i = 0; i < removeIndex.size(); i++) {
      ranges[removeIndex.get(i).intValue()] = null;
    }

    ParsedFormula fmla = new ParsedFormula();
    for (int i = 0; i < ranges.length; i++) {
      if (ranges[i] != null) {
        fmla.addRange(ranges[i]);
      }
    }

    // The target is added when nothing covered it, or when it swallowed at least one range even if
    // another range also covered it, so a removal never drops that area from the list.
    if (!covered || change) {
      fmla.addRange(targetRange);
    }
    return fmla;
  }

  /**
   * Walks the domain's indices from last to first in the ColumnSizeModel. At each entry flagged by
   * isAttrG it expands the run starting one index higher, in upward mode. Each run is kept in
   * tempRangeList and merged into the list, and the result is the list's gap runs from
   * findVerticalGaps.
   */
  public ParsedFormula getUpwardRanges(CVSheet sheetData, CellRange domainRange) {
    ParsedFormula labelRangeList = new ParsedFormula();
    ArrayList<CellRange> tempRangeList = new ArrayList<CellRange>(3);
    ColumnSizeModel rowProfile = sheetData.getColumnSizes();

    for (int i = domainRange.getLastColumn(); i >= domainRange.getFirstColumn(); i--) {
      OutlineRange token = rowProfile.getEntry(i);

      if (token == null) {
        continue;
      }

      if (token.isAttrG()) {
        // A null result means no entry exists at i + 1; that index is skipped and contributes
        // nothing to either list.
        CellRange lr = this.findExpandedRowRange(sheetData, i + 1, true);
        if (lr == null) {
          continue;
        }
        tempRangeList.add(lr);
        labelRangeList = excludeCoveredRange(labelRangeList, lr);
      }
    }

    labelRangeList = findVerticalGaps(labelRangeList, tempRangeList);

    return labelRangeList;
  }

  /**
   * Mirror of getUpwardRanges: it walks the domain forward and expands from one index lower, in
   * downward mode, before the same merge and gap pass.
   */
  public ParsedFormula getDownwardRanges(CVSheet sheetData, CellRange domainRange) {
    ParsedFormula labelRangeList = new ParsedFormula();
    ArrayList<CellRange> tempRangeList = new ArrayList<CellRange>(3);
    ColumnSizeModel rowProfile = sheetData.getColumnSizes();

    for (int i = domainRange.getFirstColumn(); i <= domainRange.getLastColumn(); i++) {
      OutlineRange token = rowProfile.getEntry(i);

      if (token == null) {
        continue;
      }

      if (token.isAttrG()) {
        CellRange lr = this.findExpandedRowRange(sheetData, i - 1, false);
        tempRangeList.add(lr);
        labelRangeList = excludeCoveredRange(labelRangeList, lr);
      }
    }

    labelRangeList = findVerticalGaps(labelRangeList, tempRangeList);

    return labelRangeList;
  }

  /**
   * Walks CellRow entries from the domain's last row to its first. At each row flagged by isAttrG
   * it expands the run starting one row higher, with isLeft false, and merges it into the list.
   */
  public ParsedFormula getLeftRanges(CVSheet sheetData, CellRange domainRange) {
    ParsedFormula labelRangeList = new ParsedFormula();
    ArrayList<CellRange> tempRangeList = new ArrayList<CellRange>(3);

    for (int i = domainRange.getLastRow(); i >= domainRange.getFirstRow(); i--) {
      CellRow profile = sheetData.getRow(i);

      if (profile == null) {
        continue;
      }

      if (profile.isAttrG()) {
        CellRange lr = findExpandedColumnRange(sheetData, i + 1, false);
        if (lr == null) {
          continue;
        }
        tempRangeList.add(lr);
        labelRangeList = excludeCoveredRange(labelRangeList, lr);
      }
    }

    ParsedFormula addedRanges;
    // When no flagged row produced a run, the result is at most one range built around the
    // smallest positive level among the domain's rows; otherwise the merged list is reduced to its
    // row gap runs.
    if (tempRangeList.size() < 1) {
      addSmallestColumnLevelRange(labelRangeList, sheetData,
          domainRange.getFirstRow(), domainRange.getLastRow());
      addedRanges = labelRangeList;
    } else {
      addedRanges = findHorizontalGaps(labelRangeList, tempRangeList);
    }

    return addedRanges;
  }

  /**
   * Mirror of getLeftRanges: it walks rows forward and expands from one row lower with isLeft
   * true, using the same fallback when nothing was found.
   */
  public ParsedFormula getRightRanges(CVSheet sheetData, CellRange domainRange) {
    ParsedFormula labelRangeList = new ParsedFormula();
    ArrayList<CellRange> tempRangeList = new ArrayList<CellRange>(3);

    for (int i = domainRange.getFirstRow(); i <= domainRange.getLastRow(); i++) {
      CellRow profile = sheetData.getRow(i);

      if (profile == null) {
        continue;
      }

      if (profile.isAttrG()) {
        CellRange lr = findExpandedColumnRange(sheetData, i - 1, true);
        if (lr == null) {
          continue;
        }
        tempRangeList.add(lr);
        labelRangeList = excludeCoveredRange(labelRangeList, lr);
      }
    }

    ParsedFormula addedRanges;
    if (tempRangeList.size() < 1) {
      addSmallestColumnLevelRange(labelRangeList, sheetData,
          domainRange.getFirstRow(), domainRange.getLastRow());
      addedRanges = labelRangeList;
    } else {
      addedRanges = findHorizontalGaps(labelRangeList, tempRangeList);
    }

    return addedRanges;
  }

  // Turns each run of unoccupied columns into a column range
  private ParsedFormula findVerticalGaps(ParsedFormula rangeList, ArrayList tempRangeList) {
    // The mask is false exactly on indices of the surviving ranges that no absorbed run re-marks.
    // Example: survivor 2..8 with absorbed run 4..5 yields runs 2..3 and 6..8.
    boolean[] cols = buildColumnOccupancyMask(rangeList, tempRangeList);
    int start = -1;
    boolean gap = false;
    int i = rangeList.getMinColumn(this.sheet);
    ParsedFormula newRangeList = new ParsedFormula();

    if (cols == null) {
      return newRangeList;
    }

    for (; i < cols.length; i++) {
      if (gap == false && !cols[i]) {
        gap = true;
        start = i;
      } else if (gap == true && cols[i]) {
        gap = false;
        newRangeList.addRange(new CellRange(0, start, 0, i - 1));
      }
    }

    // After the loop i equals cols.length, so a run still open at the end closes at the mask's
    // last index.
    if (gap == true) {
      newRangeList.addRange(new CellRange(0, start, 0, i - 1));
    }

    return newRangeList;
  }

  // Turns each run of unoccupied rows into a row range
  private ParsedFormula findHorizontalGaps(ParsedFormula rangeList, ArrayList tempRangeList) {
    // Same run scan as findVerticalGaps, but over the row mask, with ranges built from row bounds.
    boolean[] cols = buildRowOccupancyMask(rangeList, tempRangeList);
    int start = -1;
    boolean gap = false;
    int i = rangeList.getMinRow(this.sheet);

    // A negative minimum row from the list is replaced by the constructor sheet's first row, so
    // the scan never starts below zero from that source.
    if (i < 0) {
      i = sheet.getFirstRow();
    }

    ParsedFormula newRangeList = new ParsedFormula();

    if(cols == null) {
      return newRangeList;
    }

    for (; i < cols.length; i++) {
      if (gap == false && !cols[i]) {
        gap = true;
        start = i;
      } else if (gap == true && cols[i]) {
        gap = false;
        newRangeList.addRange(new CellRange(start, 0, i - 1, 0));
      }
    }

    if (gap == true) {
      newRangeList.addRange(new CellRange(start, 0, i - 1, 0));
    }

    return newRangeList;
  }

  /**
   * Three passes: indices from the list's minimum column up to its maximum start true, columns of
   * every listed range are cleared, then columns of each temporary run not present in the list are
   * set true again. Returns null when getMaxColumn is -1 or lower, which findVerticalGaps turns
   * into an empty result.
   */
  private boolean[] buildColumnOccupancyMask(ParsedFormula rangeList, ArrayList tempRangeList) {
    int lastCol = rangeList.getMaxColumn();

    if (lastCol <= -1) {
      return null;
    }

    boolean[] cols = new boolean[lastCol + 1];

    for (int i = rangeList.getMinColumn(this.sheet); i < cols.length; i++) {
      cols[i] = true;
    }

    for (int i = 0; i < rangeList.getSize(); i++) {
      CellRange range = rangeList.getRange(i);
      for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
        cols[j] = false;
      }
    }

    // A run equal to a listed range survived excludeCoveredRange and must stay cleared; any other
    // run was absorbed or covered, so its columns are re-marked to cut it out of the surviving
    // range.
    for (int i = 0; i < tempRangeList.size(); i++) {
      CellRange range = (CellRange) tempRangeList.get(i);
      boolean skip = false;
      for (int j = 0; j < rangeList.getSize(); j++) {
        if (rangeList.getRange(j).equals(range)) {
          skip = true;
          break;
        }
      }

      if (skip == false) {
        for (int j = range.getFirstColumn(); j <= range.getLastColumn(); j++) {
          cols[j] = true;
        }
      }
    }
    return cols;
  }

  /**
   * Row counterpart of buildColumnOccupancyMask, sized by getMaxRow and returning null when that
   * is -1 or lower.
   */
  private boolean[] buildRowOccupancyMask(ParsedFormula rangeList, ArrayList tempRangeList) {
    int lastRow = rangeList.getMaxRow();
    if (lastRow <= -1) {
      return null;
    }

    boolean[] rows = new boolean[lastRow + 1];

    int i = rangeList.getMinRow(sheet);
    // Same negative-minimum fallback as findHorizontalGaps, so the mask and the scan start from
    // the same row.
    if (i < 0) {
      i = sheet.getFirstRow();
    }
    for (; i < rows.length; i++) {
      rows[i] = true;
    }

    for (i = 0; i < rangeList.getSize(); i++) {
      CellRange range = rangeList.getRange(i);
      for (int j = range.getFirstRow(); j <= range.getLastRow(); j++) {
        rows[j] = false;
      }
    }

    for (i = 0; i < tempRangeList.size(); i++) {
      CellRange range = (CellRange) tempRangeList.get(i);
      boolean skip = false;
      for (int j = 0; j < rangeList.getSize(); j++) {
        if (rangeList.getRange(j).equals(range)) {
          skip = true;
          break;
        }
      }

      if (skip == false) {
        for (int j = range.getFirstRow(); j <= range.getLastRow(); j++) {
          rows[j] = true;
        }
      }
    }
    return rows;
  }

  /**
   * The entry at index sets the cutoff level. The forward scan extends lastRow while entries are
   * at or above the cutoff, stopping at a missing entry or a lower level; the backward scan
   * extends firstRow the same way. Null is returned when index has no entry.
   */
  private CellRange findExpandedRowRange(CVSheet sheetData, int index, boolean isUpward) {
    ColumnSizeModel rowProfile = sheetData.getColumnSizes();
    OutlineRange token = rowProfile.getEntry(index);

    if (token == null) {
      return null;
    }

    int firstRow = index;
    int lastRow = index;
    byte cuttoff = token.getAttrF();
    boolean isBorder = false;

    // Look Down for cell with level cuttoff
    for (int i = index; i <= rowProfile.getLastIndex(); i++) {
      token = rowProfile.getEntry(i);

      if (token == null) {
        break;
      }

      if (isUpward) {
        // Reads only index - 1, so isBorder is the same on every pass. When that neighbour's level
        // is not cutoff - 1, the forward scan ignores levels and runs until a missing entry or the
        // last index.
        isBorder = rowProfile.getEntry(index - 1).getAttrF() != (cuttoff - 1);
      }

      if (token.getAttrF() >= cuttoff || isBorder) {
        lastRow = Math.max(lastRow, i);
      } else if (token.getAttrF() < cuttoff) {
        break;
      }
    }

    // Look up for cell with level cuttoff
    isBorder = false;
    for (int i = index; i >= rowProfile.getFirstIndex(); i--) {
      token = rowProfile.getEntry(i);
      if (token == null) {
        break;
      }

      if (!isUpward) {
        // In downward mode the backward scan uses the same rule, checking the entry at index + 1
        // against cutoff - 1.
        isBorder = rowProfile.getEntry(index + 1).getAttrF() != (cuttoff - 1);
      }

      if (token.getAttrF() >= cuttoff || isBorder) {
        firstRow = Math.min(firstRow, i);
      } else if (token.getAttrF() < cuttoff) {
        break;
      }
    }

    return new CellRange(0, firstRow, 0, lastRow);
  }

  /**
   * CellRow counterpart of findExpandedRowRange. The border rule applies to the forward scan when
   * isLeft is false, checking row index - 1, and to the backward scan when isLeft is true,
   * checking row index + 1. The result uses the first and third CellRange arguments.
   */
  private CellRange findExpandedColumnRange(CVSheet sheetData, int index, boolean isLeft) {
    CellRow profile = sheetData.getRow(index);

    if (profile == null) {
      return null;
    }

    int firstCol = index;
    int lastCol = index;
    byte level = profile.getAttrF();
    boolean isBorder = false;

    // Look right for a column with a lower level
    for (int i = index; i <= sheetData.getLastRow(); i++) {
      profile = sheetData.getRow(i);

      if (profile == null) {
        break;
      }

      if (!isLeft) {
        isBorder = sheetData.getRow(index - 1).getAttrF() != (level - 1);
      }

      if (profile.getAttrF() >= level || isBorder) {
        lastCol = Math.max(lastCol, i);
      } else if (profile.getAttrF() < level) {
        break;
      }
    }

    // Look left for a column with a lower level
    isBorder = false;
    for (int i = index; i >= sheetData.getFirstRow(); i--) {
      profile = sheetData.getRow(i);

      if (profile == null) {
        break;
      }

      if (isLeft) {
        isBorder = sheetData.getRow(index + 1).getAttrF() != (level - 1);
      }

      if (profile.getAttrF() >= level || isBorder) {
        firstCol = Math.min(firstCol, i);
      } else if (profile.getAttrF() < level) {
        break;
      }
    }

    return new CellRange(firstCol, 0, lastCol, 0);
  }

  /**
   * With isRowFlagE the neighbour looked at is index - 1, otherwise index + 1. It is a border
   * start when that neighbour exists and its level exceeds the level at index, a missing entry at
   * index counting as 0. Example: no entry at 3 and level 1 at 4 gives true.
   */
  private boolean isBorderStartRow(CVSheet sheetData, int index) {
    ColumnSizeModel rowProfile = sheetData.getColumnSizes();

    int lookIndex = -1;

    if (sheetData.isRowFlagE()) {
      lookIndex = index - 1;
    } else {
      lookIndex = index + 1;
    }

    OutlineRange current = rowProfile.getEntry(lookIndex);

    if (current != null) {
      OutlineRange token = rowProfile.getEntry(index);
      byte level = token == null ? 0 : token.getAttrF();
      if (current.getAttrF() > level) {
        return true;
      }
    }

    return false;
  }

  /**
   * Bounds are widened to at least the sheet's getMinColumn and getLastColumn values. Each border
   * start not flagged by isAttrG contributes the span of its deeper neighbour through addRange.
   */
  public void collectRowRanges(ParsedFormula destFmla, CVSheet sheetData, int firstRow, int lastRow) {
    firstRow = Math.min(sheetData.getMinColumn(), firstRow);
    lastRow = Math.max(sheetData.getLastColumn(), lastRow);

    ColumnSizeModel rowProfile = sheetData.getColumnSizes();

    for (int i = firstRow; i <= lastRow; i++) {
      if (!isBorderStartRow(sheetData, i)) {
        continue;
      }

      OutlineRange token = rowProfile.getEntry(i);

      if (token != null && token.isAttrG()) {
        continue;
      }
      // Move to the neighbouring row and take its group
      int spanIndex = sheetData.isRowFlagE() ? i - 1 : ++i;

      CellRange range = this.findRowSpan(sheetData, spanIndex, true);
      if (range != null) {
        addRange(destFmla, range);
      }
    }

    // The fallback runs only when destFmla is still empty, including anything the caller put in it
    // beforehand.
    if (destFmla.getSize() <= 0) {
      addSmallestRowLevelRange(destFmla, sheetData, firstRow, lastRow);
    }

    return;
  }

  /**
   * Reverse-order twin of collectRowRanges; with isRowFlagE the --i skips the neighbour just
   * taken, since the loop moves downward.
   */
  public void collectRowRangesReverse(ParsedFormula destFmla, CVSheet sheetData, int firstRow,
      int lastRow) {
    lastRow = Math.max(sheetData.getLastColumn(), lastRow);
    firstRow = Math.min(sheetData.getMinColumn(), firstRow);

    ColumnSizeModel rowProfile = sheetData.getColumnSizes();

    for (int i = lastRow; i >= firstRow; i--) {
      if (!isBorderStartRow(sheetData, i)) {
        continue;
      }

      OutlineRange token = rowProfile.getEntry(i);

      if (token != null && token.isAttrG()) {
        continue;
      }

      // Move to the neighbouring row and take its group
      int spanIndex = sheetData.isRowFlagE() ? --i : i + 1;

      CellRange range = findRowSpan(sheetData, spanIndex, true);

      if (range != null) {
        addRange(destFmla, range);
      }
    }

    if (destFmla.getSize() <= 0) {
      addSmallestRowLevelRange(destFmla, sheetData, firstRow, lastRow);
    }
  }

  /**
   * Keeps the first index with the smallest level above 0 and below 10; strict less-than keeps
   * earlier ties. Example: levels 0, 2, 1 at indices 2..4 pick index 4. Nothing is added when no
   * such level exists.
   */
  private void addSmallestRowLevelRange(ParsedFormula destFmla, CVSheet sheetData, int firstRow,
      int lastRow) {
    ColumnSizeModel rowProfile = sheetData.getColumnSizes();
    byte level = 10;
    int index = -1;

    for (int i = firstRow; i <= lastRow; i++) {
      OutlineRange token = rowProfile.getEntry(i);
      if (token == null) {
        continue;
      }

      byte current = token.getAttrF();
      if (current < level && current > 0) {
        level = current;
        index = i;
      }
    }

    if (level > 0 && level < 10) {
      CellRange range = findRowSpan(sheetData, index, true);
      if (range != null) {
        addRange(destFmla, range);
      }
    }
  }

  /**
   * CellRow counterpart of isBorderStartRow, with isRowFlagD choosing index - 1 over index + 1.
   */
  private boolean isBorderStartColumn(CVSheet sheetData, int index) {
    int lookIndex = -1;

    if (sheetData.isRowFlagD()) {
      lookIndex = index - 1;
    } else {
      lookIndex = index + 1;
    }

    CellRow current = sheetData.getRow(lookIndex);

    if (current != null) {
      CellRow profile = sheetData.getRow(index);
      byte level = profile == null ? 0 : profile.getAttrF();
      if (current.getAttrF() > level) {
        return true;
      }
    }

    return false;
  }

  /**
   * firstColumn is lowered to the sheet's getLastRow value if that is smaller, and lastColumn
   * raised to getFirstRow if that is larger. Example: firstColumn 5 with getLastRow 3 starts the
   * scan at 3.
   */
  public void collectColumnRanges(ParsedFormula destFmla, CVSheet sheetData, int firstColumn,
      int lastColumn) {
    firstColumn = Math.min(sheetData.getLastRow(), firstColumn);
    lastColumn = Math.max(sheetData.getFirstRow(), lastColumn);

    for (int i = firstColumn; i <= lastColumn; i++) {
      if (!isBorderStartColumn(sheetData, i)) {
        continue;
      }

      CellRow profile = sheetData.getRow(i);

      if (profile != null && profile.isAttrG()) {
        continue;
      }

      // As in collectRowRanges, spanIndex is the neighbour whose CellRow exists, and ++i skips it
      // in the forward loop.
      int spanIndex = sheetData.isRowFlagD() ? i - 1 : ++i;

      CellRange range = findColumnSpan(sheetData, spanIndex, true);

      if (range != null) {
        addRange(destFmla, range);
      }
    }

    if (destFmla.getSize() <= 0) {
      addSmallestColumnLevelRange(destFmla, sheetData, firstColumn, lastColumn);
    }

    return;
  }

  /**
   * Reverse-order twin of collectColumnRanges; with isRowFlagD the --i skips the neighbour just
   * taken.
   */
  public void collectColumnRangesReverse(ParsedFormula destFmla, CVSheet sheetData, int firstColumn,
      int lastColumn) {
    lastColumn = Math.max(sheetData.getFirstRow(), lastColumn);
    firstColumn = Math.min(sheetData.getLastRow(), firstColumn);

    for (int i = lastColumn; i >= firstColumn; i--) {
      if (!isBorderStartColumn(sheetData, i)) {
        continue;
      }

      CellRow profile = sheetData.getRow(i);

      if (profile != null && profile.isAttrG()) {
        continue;
      }

      int spanIndex = sheetData.isRowFlagD() ? --i : i + 1;
      CellRange range = findColumnSpan(sheetData, spanIndex, true);

      if (range != null) {
        addRange(destFmla, range);
      }
    }

    if (destFmla.getSize() <= 0) {
      addSmallestColumnLevelRange(destFmla, sheetData, firstColumn, lastColumn);
    }
  }

  /**
   * Same selection as addSmallestRowLevelRange, but it reads CellRow levels and ignores rows
   * flagged by isAttrG.
   */
  private void addSmallestColumnLevelRange(ParsedFormula destFmla, CVSheet sheetData,
      int firstColumn, int lastColumn) {
    byte level = 10;
    int index = -1;

    for (int i = firstColumn; i <= lastColumn; i++) {
      CellRow profile = sheetData.getRow(i);

      if (profile == null) {
        continue;
      }

      byte current = profile.getAttrF();
      if ((!profile.isAttrG()) && (current < level) && (current > 0)) {
        level = current;
        index = i;
      }
    }

    if (level > 0 && level < 10) {
      CellRange range = findColumnSpan(sheetData, index, true);

      if (range != null) {
        addRange(destFmla, range);
      }
    }
  }

  /**
   * Stops at the first existing range that coversBox the new one and calls expandToInclude on it.
   * Otherwise the new range is appended, so a new range that covers earlier ones is added beside
   * them, not merged.
   */
  private void addRange(ParsedFormula destFmla, CellRange range) {
    boolean cover = false;
    for (int i = 0; i < destFmla.getSize(); i++) {
      CellRange current = destFmla.getRange(i);
      if (current.coversBox(range)) {
        current.expandToInclude(range);
        cover = true;
        break;
      }
    }

    if (cover == false) {
      destFmla.addRange(range);
    }
  }

  /**
   * Grows outward from index while entry levels stay at or above the level at index, stopping at a
   * missing entry or a lower level. The entry at index must exist, since its level is read without
   * a check.
   */
  private CellRange findRowSpan(CVSheet sheetData, int index, boolean isUpward) {
    ColumnSizeModel rowProfile = sheetData.getColumnSizes();
    int firstRow = index;
    int lastRow = index;
    byte level = rowProfile.getEntry(index).getAttrF();

    for (int i = index; i <= rowProfile.getLastIndex(); i++) {
      OutlineRange token = rowProfile.getEntry(i);

      if (token == null) {
        break;
      }

      if (token.getAttrF() >= level) {
        lastRow = Math.max(lastRow, i);
      } else if (token.getAttrF() < level) {
        break;
      }
    }

    for (int i = index; i >= rowProfile.getFirstIndex(); i--) {
      OutlineRange token = rowProfile.getEntry(i);

      if (token == null) {
        break;
      }

      if (token.getAttrF() >= level) {
        firstRow = Math.min(firstRow, i);
      } else if (token.getAttrF() < level) {
        break;
      }
    }

    return new CellRange(0, firstRow, 0, lastRow);
  }

  /**
   * CellRow counterpart of findRowSpan, bounded by the sheet's first and last row. It returns null
   * when index has no row.
   */
  private CellRange findColumnSpan(CVSheet sheetData, int index, boolean isLeft) {
    CellRow profile = sheetData.getRow(index);

    if (profile == null) {
      return null;
    }

    int firstCol = index;
    int lastCol = index;
    byte level = profile.getAttrF();

    for (int i = index; i <= sheetData.getLastRow(); i++) {
      profile = sheetData.getRow(i);

      if (profile == null) {
        break;
      }

      if (profile.getAttrF() >= level) {
        lastCol = Math.max(lastCol, i);
      } else if (profile.getAttrF() < level) {
        break;
      }
    }

    for (int i = index; i >= sheetData.getFirstRow(); i--) {
      profile = sheetData.getRow(i);

      if (profile == null) {
        break;
      }

      if (profile.getAttrF() >= level) {
        firstCol = Math.min(firstCol, i);
      } else if (profile.getAttrF() < level) {
        break;
      }
    }

    return new CellRange(firstCol, 0, lastCol, 0);
  }
}
