/*
 * Keeps one worksheet's cells, formats, view settings, print settings and shapes on top of an
 * inherited table of row blocks, and answers reads, searches and edits against them. Rows sit in
 * the `blocks` array starting at block number `firstBlock`: `getShortAt` maps a row to its block
 * number and `getIntAt` maps a block number to its first row. Reads go through `getRow`/`getCell`,
 * writes through `getOrCreateRow`/`getOrCreateCell` (which grow the array), and
 * `compactBlocks`/`trimBlocksEdges` shrink it again. A cell's style falls back from cell to row to
 * column to the sheet default, and the index is resolved in the workbook's number format table.
 * Many options are bits of `flags` and `visibilityFlags`; most setters report changes through
 * `firePropertyChange`, which hands them to the workbook.
 */
package com.tf.cvcalc.doc;

import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.CellSource;
import com.tf.cvcalc.base.format.ColorSource;
import com.tf.cvcalc.base.format.FormatSource;
import com.tf.cvcalc.base.format.CellFormat;
import com.tf.cvcalc.base.format.FormatSet;
import com.tf.cvcalc.base.format.NumberFormats;
import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.base.format.StyleSource;
import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.text.TextRun;
import com.tf.cvcalc.base.util.Calculable;
import com.tf.cvcalc.base.util.ChangeInfo;
import com.tf.cvcalc.base.util.StringUtil;
import com.tf.cvcalc.base.util.UnitConverter;
import com.tf.cvcalc.doc.chart.ChartElement;
import com.tf.cvcalc.doc.filter.BiffIdMapper;
import com.tf.cvcalc.doc.util.CellData;
import com.tf.drawing.Anchor;
import com.tf.drawing.DrawingContext;
import com.tf.drawing.DrawingDocument;
import com.tf.drawing.EventKey;
import com.tf.drawing.GroupShape;
import com.tf.drawing.Shape;
import com.tf.drawing.ShapeChangeEvent;
import com.tf.drawing.ShapeChangeListener;
import com.tf.drawing.ShapeContainer;
import com.tf.drawing.ShapeList;
import com.tf.drawing.ShapeListEvent;
import com.tf.drawing.ShapeListListener;
import com.tf.drawing.ShapeUtil;
import com.tf.drawing.TextFormat;
import com.tf.drawing.TextShape;
import com.tf.xcom.pattern.Subject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CVSheet
  extends BlockedCellTable
  implements Calculable, SheetLimits, FormatSource, StyleSource, ShapeContainer, Subject,
  ColorSource, CellSource, ShapeChangeListener, ShapeListListener, FlagConstants, Sheet
{

  /**
   * Created once by `initShrinkLayout` during `initialize` and only read back through
   * `getShrinkLayout`; `pendingLayout` below is a separate slot that outside code sets and reads.
   */
  protected ShrinkToFitLayout shrinkLayout;
  /**
   * Bit set read and written by the `isFlagN`/`setFlagN` pairs; bit 0x1 is the page-break view
   * that makes `getActiveZoom` use `zoomSecondary`, bit 0x2 shows formulas, and bit 0x400 together
   * with a nonzero `x` or `y` marks frozen panes.
   */
  private short flags = 668;
  public static final byte BYTE_TWO = (byte) 2;
  /**
   * Static and not final, so a change affects every sheet created afterwards: it is copied into
   * `defaultColumnWidth` at construction and put back by `applySelection` when that width has been
   * set to zero.
   */
  public static short defaultWidth = (short) 270;
  public static final byte BYTE_SIXTY_FOUR = (byte) 64;
  public static final byte BYTE_THIRTY_ONE = (byte) 31;
  public static final byte BYTE_THIRTY_TWO = (byte) 32;
  public static final byte BYTE_TWO_B = (byte) 2;
  public static final byte BYTE_ZERO = (byte) 0;
  /**
   * Set once in `initialize` and never replaced; it supplies the grid limits, format tables,
   * shared strings, defined names and the event dispatch that every sheet change goes through.
   */
  protected Workbook workbook;
  private short defaultStyle;
  private ChartData chartData;
  private HostObjectShape chartSheet;
  private int colLeft;
  protected ShapeList shapeList;
  protected ShapeCollection shapeCollection;
  /**
   * Replaceable as a whole through `setObjectList`; this class only stores it.
   */
  private ObjectList3 objectList = new ObjectList3();
  private int leftCol;
  private boolean autoSized;
  private boolean autoHeight;
  private boolean frozenHint = false;
  private boolean frozenHintLocked = false;

  private float defaultZoomScale = 1f;

  /**
   * Only stored and returned through `getStyleFlags`/`setStyleFlags`; no logic here reads its
   * bits.
   */
  private byte styleFlags = 56;
  public static final byte BYTE_ONE = (byte) 1;
  /**
   * Three bit groups: the low four bits are returned by `getKindBits`, the 0x30 bits by
   * `getVisibility` (values 32 and 48 make `isHiddenVisibility` true), and bit 64 by `isSelected`.
   */
  private byte visibilityFlags;
  public static final byte BYTE_SIXTY_FOUR_B = (byte) 64;
  /**
   * Holds per-column `OutlineRange` entries that give column widths and column styles;
   * `findPrevRowIndex` and `isRowOutlineHidden` also look entries up in it by the index they are
   * given.
   */
  protected ColumnSizeModel columnSizes;
  private DocumentBase documentBase;
  private CellBounds cellBounds;
  private long createdStamp;
  private long modifiedStamp;
  public static Dimension defaultSize = null;
  private MergedCells mergedCells;
  private int spareA;
  private int spareB;
  private short outlineLevel = 3;
  private CellLayout cellLayout;
  /**
   * Shared result buffer for `nextCellPosition` and `nextCellPositionInRange`, so each returned
   * pair is overwritten by the next step; callers copy both values out before stepping again. It
   * is transient, so it is not serialized.
   */
  private transient int[] scratchPair = new int[2];
  private PrintSettings printSettings;
  private SheetProtection sheetProtection;
  private boolean protectedSheet;
  /**
   * Copied from the static `defaultWidth` when the sheet is created. Besides the column default,
   * `getCellAttrA`/`getCellAttrB` return it for rows that do not exist, and a value of zero makes
   * `countColumnsSpanning` return 0.
   */
  private short defaultColumnWidth = defaultWidth;
  private String sheetName = "";
  private FlagSet flagSet;
  /**
   * `getActiveZoom` reads `zoom` in normal view and `zoomSecondary` when the page-break bit is
   * set; `setZoomActive` and `setZoomInactive` write whichever one is currently active or
   * inactive.
   */
  private float zoom = 1f;
  private float zoomSecondary = .6f;
  private int rowTop;
  /**
   * Active selection: one or more ranges, an index of the current range, and an active cell.
   * `findNext`, `nextCellPosition` and `applyCellAt` read and move it, and `setCellSelection`
   * swaps it with an event.
   */
  private ParsedFormula cellSelection;
  private DrawingContext drawingContext = new DrawingContext();
  private int topRow;
  /**
   * Read from resources once, when the class loads; the two-argument constructor appends the
   * 1-based sheet position to it.
   */
  public static String defaultSheetName = DocResources.getString("ID_OBJECT_SHEET_NAME");
  public static final short SHORT_2261 = (short) 2261;
  public static final byte BYTE_FORTY_EIGHT = (byte) 48;
  public static final byte BYTE_FORTY_EIGHT_B = (byte) 48;
  public static final byte BYTE_SIXTEEN = (byte) 16;
  public static final byte BYTE_ZERO_B = (byte) 0;

  /**
   * Sizes the default window from the screen: three quarters of the width less one sixteenth of
   * it, and the same for the height after removing 160 pixels. For 1920x1080 this gives 1440-120 =
   * 1320 by 920*3/4 - 920/16 = 690-57 = 633.
   */
  static
  {
    try
    {
      int iDefaultWidth = Toolkit.getDefaultToolkit().getScreenSize().width / 16;
      int iDefaultHeight = (Toolkit.getDefaultToolkit().getScreenSize().height - 160) / 16;
      int iWidth = Toolkit.getDefaultToolkit().getScreenSize().width * 3 / 4;
      int iHeight = (Toolkit.getDefaultToolkit().getScreenSize().height - 160) * 3 / 4;
      defaultSize = new Dimension(iWidth - iDefaultWidth, iHeight - iDefaultHeight);
    }
    catch (Exception ex)
    {
      // Used when the screen size cannot be read, for example when `Toolkit` throws in a headless
      // environment.
      defaultSize = new Dimension(800, 600);
    }
  }

  public static final byte BYTE_FIFTEEN = (byte) 15;

  public static final byte BYTE_THREE = (byte) 3;

  public static final byte BYTE_ONE_B = (byte) 1;
  public static final byte BYTE_THREE_B = (byte) 3;
  private int x;
  private int y;
  private String alternateName;
  /**
   * Starts at -1 and is only stored and returned here.
   */
  private int lastSelectedIndex = -1;
  /**
   * The last shape id handed out by this sheet.
   */
  private int rowSeq = 0;

  private AutoFilter autoFilter;
  /**
   * Only exposed through `getColRanges`/`getRowRanges`; this class never fills them.
   */
  protected ObjectList2 colRanges = new ObjectList2();
  private ObjectList2 rowRanges = new ObjectList2();
  /**
   * Created on demand by `ensureColumnLevels`/`ensureRowLevels`, which `setFlag512(true)` calls,
   * and dropped again by the reset methods.
   */
  protected LevelRangeSet columnLevels;
  protected LevelRangeSet rowLevels;
  protected RangeResolver rangeResolver;
  private ShrinkToFitLayout pendingLayout;
  /**
   * Cleared by `setPrintAreaRegion` when a print area is given and set again when the print area
   * is removed.
   */
  private boolean visible = true;
  private CellRange selectionRange = null;

  /**
   * Stores the range without firing an event, unlike `setCellSelection`.
   */
  public void setSelectionRange(CellRange range)
  {
    selectionRange = range;
  }

  public CellRange getSelectionRange()
  {
    return selectionRange;
  }

  public void setVisible(boolean b)
  {
    visible = b;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public ShrinkToFitLayout getPendingLayout()
  {
    return pendingLayout;
  }

  public void setPendingLayout(ShrinkToFitLayout layout)
  {
    pendingLayout = layout;
  }

  /**
   * `initialize` must run first because it wires the workbook, the selection and every helper that
   * later calls need.
   */
  public CVSheet(Workbook workbook, int idx)
  {
    initialize(workbook, idx);
    // Index 0 gives the resource name followed by "1", index 1 gives it followed by "2", and so
    // on.
    sheetName = defaultSheetName + "" + (idx + 1);
  }

  public CVSheet(Workbook workbook, int idx, String sheetName)
  {
    initialize(workbook, idx);
    this.sheetName = sheetName;
  }

  /**
   * Called once from `initialize` during construction, so an override runs before the fields of a
   * subclass have been initialized.
   */
  protected RangeResolver createRangeResolver()
  {
    return new RangeResolver(this);
  }

  /**
   * Issues property change from selection operation.
   */
  public void selectionChanged(ParsedFormula oldRange, ParsedFormula newRange)
  {
    // Passes through `firePropertyChange`, so listeners receive it from the workbook with this
    // sheet as the source and the property name exactly as written here.
    firePropertyChange("selction", oldRange, newRange);
  }

  /**
   * Euclid's algorithm: the swap keeps `a` as the smaller value, and the loop ends once `a` drops
   * below 1. For (150, 100): (100, 150) -> (50, 100) -> (0, 50), returning 50. `getZoomRatio` uses
   * it to reduce the zoom percentage over 100.
   */
  private int gcd(int a, int b)
  {
    int t;
    while (true)
    {
      if (a > b) { t = a; a = b; b = t; }
      if (a < 1) return b;
      t = a;
      a = b % a;
      b = t;
    }
  }

  /**
   * Empty hooks for chart events; a subclass that needs them overrides them.
   */
  public void onChartAdded(ChartElement chartElement)
  {
  }

  public void onChartRemoved(ChartElement chartElement)
  {
  }

  /**
   * Maps a cell position to a single number that grows in search order.
   */
  private final long linearIndex(int row, int col, boolean rowOrder)
  {
    // Row-major order gives `row * (maxCol + 1) + col`, column-major gives `col * (maxRow + 1) +
    // row`. With a max column of 255, cell (2, 3) is 515. The search loops compare these values to
    // notice when they have wrapped past their start.
    long idx;
    if (rowOrder)
    {
      idx = row * (workbook.getMaxCol() + 1) + col; // row major
    }
    else
    {
      idx = col * (workbook.getMaxRow() + 1) + row; // column major
    }
    return idx;
  }

  /**
   * Create a shape for this sheet.
   * 
   * @param kind shape kind
   * @param assignId gives the new shape the next shape id
   * @param copyDefaults copies the default properties into the new shape
   * @return the new shape
   */
  public Shape createShape(int kind, boolean assignId, boolean copyDefaults)
  {
    // Kind 201 gets a `HostObjectShape`; every other kind gets a `CalcTextShape`. The owner is set
    // before an id or properties are given.
    Shape newShape = null;
    if (kind == 201)
    {
      newShape = new HostObjectShape();
    }
    else
    {
      newShape = new CalcTextShape();
    }

    newShape.setShapeType(kind);
    newShape.setOwner(this);
    if (assignId)
    {
      // `nextId` advances `rowSeq` and keeps the workbook's last shape id ahead of it; the new
      // value is then read back through `getRowSeq`.
      nextId();
      newShape.setShapeId(getRowSeq());
    }
    if (copyDefaults)
    {
      // A fresh map receives the drawing document's style table so that the new shape holds its
      // own copy of the defaults.
      HashMap map = new HashMap();
      ShapeUtil.copyProperties(getDrawingDocument().getStyleTable(), map);
      newShape.setProperties(map);
    }

    if (newShape instanceof TextShape)
    {
      // Only a kind-202 shape that is a `TextShape` has auto-fit turned off; all other shapes keep
      // the setting they were created with.
      if (kind == 202)
      {
        ((TextShape) newShape).setAutoFit(false);
      }
    }
    return newShape;
  }

  /**
   * Converts a view rectangle into a cell anchor, clamped to the last row and column.
   * 
   * @return a {@link ShapeAnchor} for the specified view rectangle.
   */
  public Anchor createAnchor(Rectangle location)
  {
    // The negative-coordinate clamp writes into the caller's rectangle, so the caller sees the
    // corrected `x` and `y` afterwards.
    if (location.x < 0)
    {
      location.x = 0;
    }
    if (location.y < 0)
    {
      location.y = 0;
    }
    // Horizontal values are converted with `toPixels` and vertical ones with `toTwips` before they
    // are handed to the locate calls.
    int x = UnitConverter.toPixels(location.x);
    int y = (int) UnitConverter.toTwips(location.y);
    int width = UnitConverter.toPixels(location.width);
    // A width or height of at least 1 keeps the end position after the start, so the anchor never
    // collapses to a point.
    if (width < 1)
    {
      width = 1;
    }
    int height = (int) UnitConverter.toTwips(location.height);
    if (height < 1)
    {
      height = 1;
    }

    int[] loc = new int[2];
    float scale = 1f;

    // Each locate call fills `loc` with a cell index in slot 0 and an offset within that cell in
    // slot 1; the same array is reused for both corners, so the values are copied out right away.
    ShapeAnchor.locateRowOffset(this, scale, 0, y, loc);
    int row1 = loc[0];
    int rowOffset1 = loc[1];

    ShapeAnchor.locateRowOffset(this, scale, 0, y + height, loc);
    int row2 = loc[0];
    int rowOffset2 = loc[1];

    // When the bottom edge falls past row 65535 it is pinned to the last row with offset 255, and
    // the top is found again by subtracting the height from that end position, so the shape keeps
    // its size and moves up.
    if (row2 > 65535)
    {
      row2 = 65535;
      rowOffset2 = 255;
      ShapeAnchor.locateRowOffset(this, scale, 0, ShapeAnchor.getOffsetInPixels(0, row2, rowOffset2, this, 1.0f) - height, loc);
      row1 = loc[0];
      rowOffset1 = loc[1];
    }

    ShapeAnchor.locateColumnOffset(this, scale, 0, x, loc);
    int col1 = loc[0];
    int colOffset1 = loc[1];

    ShapeAnchor.locateColumnOffset(this, scale, 0, x + width, loc);
    int col2 = loc[0];
    int colOffset2 = loc[1];

    // The same pinning for columns: the right edge goes to `MAX_COL_INDEX` with offset 1023, and
    // the left edge is recomputed from it minus the width.
    if (col2 > 16383)
    {
      col2 = MAX_COL_INDEX;
      colOffset2 = 1023;
      ShapeAnchor.locateColumnOffset(this, scale, 0, ShapeAnchor.getOffsetInTwips(0, col2, colOffset2, this, 1.0f) - width, loc);
      col1 = loc[0];
      colOffset1 = loc[1];
    }

    ShapeAnchor anchor = new ShapeAnchor(this, new CellBounds2(row1, rowOffset1, col1, colOffset1, row2, rowOffset2, col2, colOffset2));
    return anchor;
  }

  /**
   * Converts cell-based location information into a {@link ShapeAnchor}.
   * 
   * @return a {@link ShapeAnchor} for the specified cell location and size.
   */
  public Anchor createCellAnchor(int row, int rowOffset, int col, int colOffset, int width, int height)
  {
    // Offsets are fractions of the start cell: `colOffset` in 1024ths of the column width and
    // `rowOffset` in 256ths of the row height. For a column 80 units wide, offset 512 puts the
    // start 40 units in.
    if (colOffset < 0)
    {
      colOffset = 0;
    }
    if (rowOffset < 0)
    {
      rowOffset = 0;
    }
    int colPos = (int) (getColumnSizes().toUnitsAt(col, getActiveZoom()) * (colOffset / 1024.0));
    int rowPos = (int) (getScaledRowHeight(row, getActiveZoom()) * (rowOffset / 256.0));
    width = (int) UnitConverter.toTwips(width);
    if (width < 1)
    {
      width = 1;
    }
    height = (int) UnitConverter.toTwips(height);
    if (height < 1)
    {
      height = 1;
    }

    int[] loc = new int[2];

    float scale = 1f;

    // The far corner is located from the start row and column, measuring `rowPos + height` and
    // `colPos + width` from them, so the size is added to the position inside the start cell.
    ShapeAnchor.locateRowOffset(this, scale, row, rowPos + height, loc);
    int row2 = loc[0];
    int rowOffset2 = loc[1];

    if (row2 > 65535)
    {
      row2 = 65535;
      rowOffset2 = 255;
      ShapeAnchor.locateRowOffset(this, scale, 0, ShapeAnchor.getOffsetInPixels(0, row2, rowOffset2, this, 1.0f) - height, loc);
      row = loc[0];
      rowOffset = loc[1];
    }

    ShapeAnchor.locateColumnOffset(this, scale, col, colPos + width, loc);
    int col2 = loc[0];
    int colOffset2 = loc[1];

    if (col2 > 16383)
    {
      col2 = MAX_COL_INDEX;
      colOffset2 = 1023;
      ShapeAnchor.locateColumnOffset(this, scale, 0, ShapeAnchor.getOffsetInTwips(0, col2, colOffset2, this, 1.0f) - width, loc);
      col = loc[0];
      colOffset = loc[1];
    }

    ShapeAnchor anchor = new ShapeAnchor(this, new CellBounds2(row, rowOffset, col, colOffset, row2, rowOffset2, col2, colOffset2));
    return anchor;
  }

  /**
   * Sets the block range for the specified row boundaries. An end index of -1 drops all blocks.
   */
  public void setBlockRange(int startIndex, int endIndex)
  {
    // An end index of -1 drops every block and resets `firstBlock`; otherwise both row bounds are
    // turned into block numbers and the array is grown to cover them.
    if (endIndex == -1)
    {
      blocks = null;
      firstBlock = 0;
      return;
    }
    ensureBlocks(getShortAt(startIndex), getShortAt(endIndex));
  }

  public void ensureBlocks(short minBlockIdx, short maxBlockIdx)
  {
    // A count of -1 means there is no block array yet, so one of exactly `max - min + 1` slots is
    // made. Otherwise the array only grows: existing blocks are copied to slot `firstBlock -
    // newFirstBlockIdx`, so with `firstBlock` 3 and a minimum of 1, old slot 0 lands in slot 2.
    // Existing blocks are never dropped here.
    short cnt = getShortCount();
    if (cnt == -1)
    {
      blocks = new SparseCellArray[maxBlockIdx - minBlockIdx + 1];
      firstBlock = minBlockIdx;
    }
    else if (minBlockIdx < firstBlock || maxBlockIdx > cnt)
    {
      int newFirstBlockIdx = Math.min(minBlockIdx, firstBlock);
      SparseCellArray[] tmpBlocks = new SparseCellArray[Math.max(cnt, maxBlockIdx) - newFirstBlockIdx + 1];
      System.arraycopy(blocks, 0, tmpBlocks, firstBlock - newFirstBlockIdx, blocks.length);
      blocks = tmpBlocks;
      firstBlock = (short) newFirstBlockIdx;
    }
  }

  /**
   * Ensures blocks for the rows covered by the selection.
   */
  public final void setRangeFromSelection(ParsedFormula selection)
  {
    // Uses the selection's merged range, so blocks are made for every row between its first and
    // last row.
    CellRange blockRange = selection.getMergedRange();
    setBlockRange(blockRange.getFirstRow(), blockRange.getLastRow());
  }

  /**
   * Returns the merged range at the given cell, or sets the given range to that single cell.
   */
  public final CellRange resolveMergedRange(CellRange range, int offset, int offsetB)
  {
    // Returns a different object when the cell is merged: the stored merged range itself, not a
    // copy. Otherwise the given range is reset to the single cell and returned, so callers must
    // use the return value.
    CellRange mergedRange = null;
    Cell cell = getFormatAt(offset, offsetB);
    if (cell.isMerged())
    {
      mergedRange = getMergedCells().findAt(offset, offsetB);
    }

    if (mergedRange == null)
    {
      range.setBounds(offset, offsetB, offset, offsetB);
    }
    else
    {
      range = mergedRange;
    }
    return range;
  }

  /**
   * Finds the next cell matching the search text, starting after the active cell.
   */
  public boolean findNext(boolean rowWise, byte searchAxis, boolean matchCase, boolean matchWhole, String param, int maxOffset, int maxOffsetB)
  {
    // An empty sheet (last row -1) finds nothing.
    if (getLastRow() == -1)
    {
      return false;
    }
    int[] range;
    int offset = getCellSelection().getActiveRow();
    int offsetB = getCellSelection().getActiveCol();
    boolean isSingleRange = isSingleCellRange();

    // With a single range covering one cell or one merged block, the search covers the whole area
    // up to `maxOffset` and `maxOffsetB` and wraps; otherwise it cycles only through the selected
    // ranges.
    if (getCellSelection().getSize() <= 1 && isSingleRange)
    {
      range = nextCellPositionInRange(offset, offsetB, rowWise, maxOffset, maxOffsetB);
      return findInDirectionWrapped(range[0], range[1], rowWise, searchAxis, matchCase, matchWhole, param, maxOffset, maxOffsetB);
    }

    // The first step is taken before searching, so the active cell itself is only tested after the
    // search has gone all the way around.
    range = nextCellPosition(offset, offsetB, rowWise);

    return findInDirection(range[0], range[1], rowWise, searchAxis, matchCase, matchWhole, param);

  }

  /**
   * Searches through the selected ranges.
   */
  private boolean findInDirection(int offset, int offsetB, boolean rowWise, byte searchAxis, boolean matchCase,
                                  boolean matchWhole, String param)
  {
    // Cells are compared by `linearIndex`. The loop ends on its second pass over the start
    // position: the first step from the start usually counts once, then wrapping back to or past
    // the start counts again. On a hit the active cell moves but the selected ranges stay as they
    // were.
    long current, index = linearIndex(offset, offsetB, rowWise), start = index;
    int checkCnt = 0;

    do
    {
      current = index;
      if (matchesCell(offset, offsetB, searchAxis, matchWhole, matchCase, param))
      {
        getCellSelection().setActiveCell(offset, offsetB);
        return true;
      }
      int[] range = nextCellPosition(offset, offsetB, rowWise);
      offset = range[0];
      offsetB = range[1];
      index = linearIndex(offset, offsetB, rowWise);
      // The crossing test looks for a step that went from at or before the start to at or after
      // it, which holds both for the first step away and for the return after a wrap.
      if (current <= start && index >= start)
      { // passed through start point, count the crossing
        ++checkCnt;
      }
    }
    while (checkCnt <= 1);
    return false;
  }

  public Shape findShapeByKey(long key)
  {
    // Walks the top-level list in order and asks containers to search their own children,
    // returning the first shape whose id equals the key, or null.
    int count = shapeList.getShapeCount();
    for (int i = 0; i < count; ++i)
    {
      Shape next = shapeList.getShape(i);
      if (next.getShapeId() == key)
      {
        return next;
      }
      if (next instanceof ShapeContainer)
      {
        Shape theShape = ((ShapeContainer) next).findShapeByKey(key);
        if (theShape != null)
        {
          return theShape;
        }
      }
      else
      {
        if (next.getShapeId() == key)
        {
          return next;
        }
      }
    }
    return null;
  }

  /**
   * Searches through the area bounded by the given last row and column.
   */
  private boolean findInDirectionWrapped(int offset, int offsetB, boolean rowWise, byte searchAxis, boolean matchCase,
                                         boolean matchWhole, String param, int maxOffset, int offsetBMax)
  {
    // Same walk as `findInDirection`, but through the area from (0, 0) to the given maxima. A hit
    // goes through `applyCellAt`, which also selects the merged block around the cell.
    long current, index = linearIndex(offset, offsetB, rowWise), start = index;
    int checkCnt = 0;

    do
    {
      current = index;
      if (matchesCell(offset, offsetB, searchAxis, matchWhole, matchCase, param))
      {
        applyCellAt(offset, offsetB);
        return true;
      }
      int[] range = nextCellPositionInRange(offset, offsetB, rowWise, maxOffset, offsetBMax);
      offset = range[0];
      offsetB = range[1];
      index = linearIndex(offset, offsetB, rowWise);
      // Landing on index 0 also counts as a crossing, and the loop continues until the count
      // reaches 3.
      if ((current <= start && index >= start) || index == 0)
      { // passed through start point, count the crossing
        ++checkCnt;
      }
    }
    while (checkCnt <= 2);

    return false;
  }

  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
  {
    // Every sheet event goes out through the workbook with this sheet as the source; no listeners
    // are kept here.
    getWorkbook().fireSheetPropertyChange(this, propertyName, oldValue, newValue);
  }

  public final CellData getCurrentCellData()
  {
    // Reads the value at the selection's active row and column, or the shared empty value when
    // that row does not exist.
    return getCellData(getCellSelection().getActiveRow(), getCellSelection().getActiveCol());
  }

  /**
   * Returns the <code>outlineLevel</code> property.
   */
  public final short getOutlineLevel()
  {
    return outlineLevel;
  }

  public final CellRange getCellRangeAt(int offset, int offsetB)
  {
    // Unlike `resolveMergedRange`, this returns a clone of the merged range or a new single-cell
    // range, so the caller can change the result without touching the merged-cell table.
    CellRange mergedRange = null;
    Cell cellFmt = getFormatAt(offset, offsetB);

    if (cellFmt.isMerged())
    {
      mergedRange = getMergedCells().findAt(offset, offsetB);
    }
    if (mergedRange == null)
    {
      return new CellRange(offset, offsetB, offset, offsetB);
    }
    return (CellRange) mergedRange.clone();

  }

  public final void applyMergedRange(CellRange range)
  {
    // Copies the merged bounds into `range` only when its top-left cell is merged and a merged
    // range is found there; otherwise `range` is left unchanged.
    CellRange mergedRange = null;
    Cell cellFmt = getFormatAt(range.getFirstRow(), range.getFirstColumn());

    if (cellFmt.isMerged())
    {
      mergedRange = getMergedCells().findAt(range.getFirstRow(), range.getFirstColumn());
      if (mergedRange != null)
      {
        range.copyFrom((WindowState) mergedRange);
      }
    }
  }

  public final Workbook getWorkbook()
  {
    return workbook;
  }

  /**
   * Return the cell data for the designated location.
   */
  public final CellData getCellData(int rowIdx, int blockIndex)
  {
    // A missing row yields the shared `CellRow.EMPTY_VALUE` rather than null, so callers can call
    // methods on the result without a null check.
    CellRow row = getRow(rowIdx);
    if (row == null)
    {
      return CellRow.EMPTY_VALUE;
    }
    return row.getValue(blockIndex);
  }

  /**
   * A missing row yields an empty string; otherwise the row builds the text with the workbook's
   * string tables.
   */
  public final String getCellText(int rowIdx, int blockIndex)
  {
    CellRow row = getRow(rowIdx);
    if (row == null)
    {
      return "";
    }
    return row.getText(workbook, blockIndex);
  }

  public final Object getValue(int rowIdx, int blockIndex)
  {
    return getCell(rowIdx, blockIndex).getValue(getWorkbook());
  }

  public final byte getCellType(int rowIdx, int blockIndex)
  {
    // "Empty" follows `isEmptyCellData` (blank, or short value 0), which gives -1; other types are
    // the short value cast to a byte.
    if (isEmptyCell(rowIdx, blockIndex))
    {
      return -1;
    }
    return (byte) getCell(rowIdx, blockIndex).getShortValue();
  }

  /**
   * Returns the style record referenced by the cell format.
   */
  public final Style getStyleFor(Cell aCell)
  {
    // The cell's font index is used as the index into the workbook's format pool.
    return workbook.getFormatPool().get(aCell.getFontIndex());
  }

  /**
   * Gets the cell format for a cell data element.
   */
  public final Cell getFormatOf(CellData theCell)
  {
    return getFormatByIndex(getStyleIndexOf(theCell));
  }

  /**
   * Gets the cell format for a style location.
   */
  public final Cell getFormatByIndex(int idx)
  {
    return getWorkbook().getNumberFormats().get(idx);
  }

  /**
   * Get the cell format at the specified grid offset.
   */
  public final Cell getFormatAt(int rowIdx, int blockIndex)
  {
    return getFormatByIndex(getStyleIndexAt(rowIdx, blockIndex));
  }

  /**
   * Returns the default style.
   */
  public final short getDefaultStyle()
  {
    return defaultStyle;
  }

  /**
   * A null cell, or one whose short value is -1, has no own style, so the sheet default is used.
   */
  public final short getStyleIndexOf(CellData theCell)
  {

    if ((theCell == null) || theCell.getShortValue() == -1)
    {
      return getDefaultStyle();
    }
    return theCell.getXfIndex();
  }

  /**
   * Returns the effective style index at the specified location: the cell's own style, then the row's,
   * then the column's.
   */
  public final short getStyleIndexAt(int rowIdx, int blockIndex)
  {
    // Without a row, only the column entry is consulted. With a row, a cell holding a value wins,
    // then a style set on the row, then the column entry.
    OutlineRange range;
    CellRow row = getRow(rowIdx);
    if (row == null)
    {
      range = getColumnSizes().getEntryAt(blockIndex);
      // A missing column entry gives 0 here, not the sheet default that `getStyleIndexOfColumn`
      // would give for a null entry.
      if (range == null)
      {
        return 0;
      }
      return getStyleIndexOfColumn(range);
    }
    CellData data = row.getValue(blockIndex);
    if (data.getShortValue() != -1)
    {
      return getStyleIndexOf(data);
    }

    if (row.hasStyleIndex())
    {
      return getStyleIndexOfCell(row);
    }
    range = getColumnSizes().getEntryAt(blockIndex);

    if (range == null)
    {
      return 0;
    }

    return getStyleIndexOfColumn(range);
  }

  public final byte[] getRawBytesAt(int rowIdx, int blockIndex)
  {
    // Only formula cells carry raw bytes, and they are read through a cast to `FormulaValue`;
    // every other cell gives null.
    if (isFormulaAt(rowIdx, blockIndex))
    {
      return ((FormulaValue) getCell(rowIdx, blockIndex)).getRawBytes();
    }
    return null;
  }

  public final boolean isTrueAt(int rowIdx, int blockIndex)
  {
    if (isEmptyCell(rowIdx, blockIndex))
    {
      return false;
    }
    return (getCell(rowIdx, blockIndex).isTrue());
  }

  public final double getNumberAt(int rowIdx, int blockIndex)
  {
    // Empty cells read as 0.0, so a blank and a stored zero cannot be told apart through this
    // method.
    if (isEmptyCell(rowIdx, blockIndex))
    {
      return 0.0;
    }
    return getCell(rowIdx, blockIndex).getDoubleValue();
  }

  public final TextRun[] getRichTextAt(int rowIdx, int blockIndex)
  {
    // The cell's int value is used as the index into the workbook's text-run table; a null cell
    // gives null.
    if (getCell(rowIdx, blockIndex) != null)
      return workbook.getTextRuns(getCell(rowIdx, blockIndex).getIntValue());
    else
      return null;
  }

  public final String getDisplayText(int rowIdx, int blockIndex)
  {
    return getCell(rowIdx, blockIndex).getString(workbook);
  }

  public final String getTextAt(int rowIdx, int blockIndex, boolean preserveWhitespace)
  {
    return getCell(rowIdx, blockIndex).toStringWith(workbook, preserveWhitespace);
  }

  public final int getCellKind(int rowIdx, int blockIndex)
  {
    // -1 for an empty cell, otherwise the cell's int value, which for text-run cells is the index
    // used by `getRichTextAt`.
    if (isEmptyCell(rowIdx, blockIndex))
    {
      return -1;
    }
    return getCell(rowIdx, blockIndex).getIntValue();
  }

  public final short getRowCellStyle(int rowIdx, int blockIndex)
  {
    // 0 when the row does not exist, otherwise the row's own style for that column.
    if (getRow(rowIdx) == null)
    {
      return (short) 0;
    }
    return getRow(rowIdx).getCellStyleIndex(blockIndex);
  }

  public ChartElement getChartElement()
  {
    return chartData;
  }

  /**
   * Creates the host shape for the chart data, if this sheet has any.
   */
  public HostObjectShape getChartSheet()
  {
    // Each call with chart data builds a new host shape and takes a new shape id through
    // `createShape`, replacing the stored `chartSheet`. Without chart data it returns whatever was
    // stored before, which may be null.
    if (chartData != null)
    {
      HostObjectShape shape = (HostObjectShape) createShape(201, true, false);
      chartData.setSheet(shape.getSheet());
      shape.setHostObject(chartData);
      chartSheet = shape;
    }
    return chartSheet;
  }

  public final Cell getColumnFormatOf(OutlineRange range)
  {
    return getFormatByIndex(getStyleIndexOfColumn(range));
  }

  /**
   * Return the format for the column at the specified offset.
   */
  public final Cell getColumnFormat(int offset)
  {
    return getFormatByIndex(getColumnStyleIndex(offset));
  }

  /**
   * Return the style index of the column, or the default style when the column is not defined.
   */
  public final short getStyleIndexOfColumn(OutlineRange range)
  {
    // A missing entry gives the sheet default; otherwise the style is the entry's `getAttrC`
    // value.
    short style = 0;
    if (range == null)
    {
      style = getDefaultStyle();
    }
    else
    {
      style = range.getAttrC();
    }
    return style;
  }

  public final short getColumnStyleIndex(int offsetB)
  {
    return getStyleIndexOfColumn(getColumnSizes().getEntryAt(offsetB));
  }

  public final ColumnSizeModel getColumnSizes()
  {
    return columnSizes;
  }

  /**
   * Returns the <code>colLeft</code> property.
   */
  public final int getColLeft()
  {
    return colLeft;
  }

  public final ShapeCollection getShapeCollection()
  {
    return shapeCollection;
  }

  public final DocumentBase getDocumentBase()
  {
    return documentBase;
  }

  public final short getDefaultColumnWidth()
  {
    return defaultColumnWidth;
  }

  public final double getDefaultColumnPoints()
  {
    final double columnPoints = UnitConverter.toPoints(defaultColumnWidth);
    return columnPoints;
  }

  protected CellRow getOrCreateRow(int rowIdx)
  {
    // A new row gets the default column width, style 0 and the current auto-size flag. It is read
    // back through `getRow` so that the caller holds the instance actually stored in the block.
    CellRow dataRow = getRow(rowIdx);
    if (dataRow == null)
    {
      setCell(rowIdx, new CellRow(getDefaultColumnWidth(), (short) 0, isAutoSized()));
      dataRow = getRow(rowIdx);
    }
    return dataRow;
  }

  /**
   * Formats the value of a data cell with the given number format.
   */
  public final char[] getFormattedChars(CellData cell, short styleFormat)
  {
    // Chooses a formatting path by the cell's short value: -1 or null gives null, 2 formats text,
    // numeric types format the double with the workbook's date mode, 3 formats a boolean, 4 gives
    // error text, and anything else gives an empty array.
    if ((cell == null) || cell.getShortValue() == -1)
    {
      return null;
    }
    FormatSet ftr = workbook.getFormatSet();

    // For type 2, a formula cell supplies its own string result, while a plain cell's int value is
    // looked up in the shared-string table.
    if (cell.getShortValue() == 2)
    {
      CellFormat fmt = workbook.getFormatRegistry().getFormat(styleFormat);
      if (cell.isFormula())
      {
        return ftr.format(fmt.getPattern(), cell.getString(workbook));
      }
      return ftr.format(fmt.getPattern(), workbook.getSharedString(cell.getIntValue()));
    }
    if (StringUtil.isNumericType(cell.getShortValue()))
    {
      return ftr.format(workbook.getFormatRegistry().getFormat(styleFormat).getPattern(), cell.getDoubleValue(),
                              workbook.getIdGenerator().getDateMode());
    }
    if (cell.getShortValue() == 3)
    {
      return ftr.format(workbook.getFormatRegistry().getFormat(styleFormat).getPattern(), cell.isTrue());
    }
    if (cell.getShortValue() == 4)
    {
      // The error code kept in the cell's byte value is turned straight into characters, without
      // using the number format.
      return ErrorFactory.toErrorChars(cell.getByteValue());
    }
    return new char[0];
  }

  public final char[] getCharsAt(int rowIdx, int blockIndex)
  {
    // A missing row gives an empty array, not null.
    if (getRow(rowIdx) == null)
    {
      return new char[0];
    }
    return getRow(rowIdx).getChars(getWorkbook(), blockIndex);
  }

  /**
   * Return the displayable content for this cell, skipping the '\uffff' control sequences.
   * 
   * @param offset row offset
   * @param offsetB column offset
   * @return the displayable content for this cell.
   */
  public final String getPlainText(int offset, int offsetB)
  {
    char[] result = getCharsAt(offset, offsetB);
    if (result == null)
    {
      return "";
    }
    StringBuffer stringBuffer = new StringBuffer();
    int i = 0;
    while (i < result.length)
    {
      if (result[i] == '\uffff')
      {
        ++i;
        if (result[i] == '_')
        {
          ++i;
        }
        else if (result[i] == 'c')
        {
          i = i + 2;
        }
        else if (result[i] == '*')
        {
          i++;
        }
      }
      else
      {
        stringBuffer.append(result[i]);
      }
      i++;
    }
    return stringBuffer.toString();
  }

  public DrawingDocument getDrawingDocument()
  {
    // The workbook itself serves as the drawing document for this sheet's shapes.
    return workbook;
  }

  public final short getMinColumn()
  {
    // Scans every row of the grid, so the result is the smallest first column used by any existing
    // row.
    int last = workbook.getMaxRow();
    return getMinStyleIndex(0, last);
  }

  public final short getMinStyleIndex(int lowOffset, int highOffset)
  {
    // Starts at the workbook's max column and lowers it to each existing row's first index, with
    // the row bounds clipped to the rows in use.
    short minStyle = workbook.getMaxCol();
    int highBound = Math.min(highOffset, getLastRow());
    for (int i = Math.max(lowOffset, getFirstRow()); i <= highBound; ++i)
    {
      CellRow rowData = getRow(i);
      if ((rowData != null) && (minStyle > rowData.getFirstIndex()))
      {
        minStyle = rowData.getFirstIndex();
      }
    }

    return (short) Math.min(minStyle, Math.max(minStyle, getColumnSizes().getFirstIndex()));
  }

  public final int getColumnWidth(int columnIdx)
  {
    return getColumnWidthRange(columnIdx, columnIdx);
  }

  public final int getColumnWidthRange(int idxLow, int idxHigh)
  {
    return findColumnWidth(idxLow, idxHigh, true);
  }

  public final int findColumnWidth(int idxLow, int idxHigh, boolean up)
  {
    // No block array gives 0. Otherwise each block is asked in order, with its first row, and the
    // first result that is not negative wins; when no block answers the result is 0.
    if (getShortCount() == -1)
    {
      return 0;
    }
    // the first non-null block with a result wins
    for (int i = 0; i < blocks.length; ++i)
    {
      if (blocks[i] == null)
      {
        continue;
      }
      int idx = blocks[i].findSlot(getIntAt(i + firstBlock), idxLow, idxHigh, up);
      if (idx > -1)
      {
        return idx;
      }
    }
    return 0;
  }

  /**
   * Finds the first row, from the top, that has content in the column range.
   * 
   * @return the index of the first row with content, or 0.
   */
  public final int findRowWithContent(int colIdx, int blockIndex, boolean blockIndexes)
  {
    // Returns the first existing row for which the test below holds, or 0 when there is none,
    // which cannot be told apart from a hit on row 0.
    int last = getLastRow();
    for (int rowIdx = getFirstRow(); rowIdx <= last; rowIdx++)
    {
      if (getRow(rowIdx) == null)
      {
        continue;
      }

      // With `blockIndexes` false any existing row qualifies; with it true, a row qualifies when
      // `hasData(0)` is false or when it holds values between the two given indexes.
      if ((!blockIndexes) || (!getRow(rowIdx).hasData((short) (0))) || !getRow(rowIdx).hasNoValuesIn(colIdx,
          blockIndex))
      {
        return rowIdx;
      }
    }
    return 0;
  }

  public final byte getStyleFlags()
  {
    return styleFlags;
  }

  public final CellBounds getCellBounds()
  {
    return cellBounds;
  }

  /**
   * Returns the <code>createdStamp</code> property.
   */
  public final long getCreatedStamp()
  {
    return createdStamp;
  }

  public final CellRefList getCellRefs()
  {
    return getPrintSettings().getRowBreakList();
  }

  /**
   * Returns the <code>objectList</code> property.
   */
  public ObjectList3 getObjectList()
  {
    return objectList;
  }

  /**
   * Sets the <code>objectList</code> property.
   */
  public void setObjectList(ObjectList3 objectList)
  {
    this.objectList = objectList;
  }

  public final int getMaxColumn()
  {
    // The widest extent is the largest `getMaxMark` of any block, raised further by the right
    // column of any anchored shape. Anchors are cast to `ShapeAnchor`, so every shape in the list
    // must use one.
    int maxExtent = 0;
    int rowExtent;
    if (blocks != null)
    {
      for (int zi = 0; zi < blocks.length; ++zi)
      {
        if (blocks[zi] == null)
        {
          continue;
        }
        rowExtent = blocks[zi].getMaxMark();
        if (rowExtent > maxExtent)
        {
          maxExtent = rowExtent;
        }
      }
    }
    int shapeCount = shapeList.getShapeCount();
    for (int row = 0; row < shapeCount; ++row)
    {
      Shape shape = shapeList.getShape(row);
      ShapeAnchor listShape = (ShapeAnchor) shape.getAnchor();
      if (listShape != null)
      {
        rowExtent = listShape.getBounds().getCol2();
        if (maxExtent < rowExtent)
        {
          maxExtent = rowExtent;
        }
      }
    }
    return maxExtent;
  }

  /**
   * Returns the highest extent of the rows and shape anchors within the designated row range.
   */
  public final int getMaxExtentInRange(int minIdx, int maxIdx)
  {
    int maxExtent = 0;
    // Rows are scanned from `maxIdx` down to `minIdx` for the largest last index; a shape counts
    // only if its anchor lies entirely within those rows. The result is 0 when nothing is found,
    // and `setPrintAreaRegion` treats 0 as an empty range.
    for (int zi = maxIdx; zi >= minIdx; --zi)
    {
      if ((getRow(zi) == null) || (maxExtent >= getRow(zi).getLastIndex()))
      {
        continue;
      }
      maxExtent = getRow(zi).getLastIndex();
    }

    int shapeCount = shapeList.getShapeCount();
    for (int row = 0; row < shapeCount; ++row)
    {
      Shape shape = shapeList.getShape(row);
      ShapeAnchor listShape = (ShapeAnchor) shape.getAnchor();
      if (listShape != null)
      {

        CellBounds2 shapeAnchor = listShape.getBounds();
        if (shapeAnchor.getRow1() >= minIdx && shapeAnchor.getRow2() <= maxIdx)
        {
          int rowExtent = shapeAnchor.getCol2();
          if (maxExtent < rowExtent)
          {
            maxExtent = rowExtent;
          }
        }
      }
    }

    return maxExtent;
  }

  /**
   * Return the last row used by cells or shape anchors.
   * 
   * @return the last row index in the sheet.
   */
  public final int getLastRowIndex()
  {
    // Blocks are scanned from the last one back; the first block that reports a row ends the scan,
    // because earlier blocks hold lower rows. Shape anchors can then raise the result. It is -1
    // when there are neither cells nor anchored shapes.
    int lastRow = -1;
    if (blocks != null)
    {
      for (int zi = blocks.length - 1; zi >= 0; --zi)
      {
        if (blocks[zi] == null)
        {
          continue;
        }
        lastRow = Math.max(blocks[zi].lastIndex(getIntAt(firstBlock + zi)), lastRow);
        if (lastRow > -1)
        {
          break;
        }
      }
    }
    int shapeCount = shapeList.getShapeCount();
    for (int row = 0; row < shapeCount; ++row)
    {
      Shape shape = shapeList.getShape(row);
      ShapeAnchor listShape = (ShapeAnchor) shape.getAnchor();
      if (listShape == null)
      {
        continue;
      }
      int listRow = listShape.getBounds().getRow2();
      if (lastRow < listRow)
      {
        lastRow = listRow;
      }
    }
    return lastRow;
  }

  public final int getLastColumnIndex()
  {
    int lastColumnIndex = -1;
    if (blocks != null)
    {
      for (int zi = blocks.length - 1; zi >= 0; --zi)
      {
        if (blocks[zi] == null)
        {
          continue;
        }
        // Each block reports its last matching column, checked against the workbook's number
        // formats; as with rows, the first block from the end that reports one ends the scan, and
        // shape anchors are applied afterwards.
        lastColumnIndex = Math.max(blocks[zi].findLastMatching(getWorkbook().getNumberFormats(), getIntAt(firstBlock + zi)), lastColumnIndex);
        if (lastColumnIndex > -1)
        {
          break;
        }
      }
    }
    int shapeCount = shapeList.getShapeCount();
    for (int row = 0; row < shapeCount; ++row)
    {
      Shape shape = shapeList.getShape(row);
      ShapeAnchor listShape = (ShapeAnchor) shape.getAnchor();
      if (listShape == null)
      {
        continue;
      }
      int listRow = listShape.getBounds().getCol2();
      if (lastColumnIndex < listRow)
      {
        lastColumnIndex = listRow;
      }
    }
    return lastColumnIndex;
  }

  public final short getLastColumn()
  {
    return getMaxStyleIndex(0, workbook.getMaxRow());
  }

  public final short getMaxStyleIndex(int minIdx, int maxIdx)
  {
    // Starts from the last column entry and raises it to the last index of each row the cursor
    // visits between `minIdx` and `maxIdx`.
    int maxStyle = getColumnSizes().getLastIndex();
    CellCursor rows = newSpanOf(minIdx, 0, maxIdx, (int) workbook.getMaxCol());
    while (rows.moveToNext())
    {
      CellRow nextRow = rows.getCell();
      if (nextRow.getLastIndex() > maxStyle)
      {
        maxStyle = nextRow.getLastIndex();
      }
    }
    return (short) maxStyle;
  }

  /**
   * Finds the end of the run of cells without a fill, starting at the given column.
   * 
   * @return the index of the last cell of the run.
   */
  public final int findRunEnd(int offset, int offsetB)
  {
    // Walks right from `offsetB` and returns the column just before the first cell whose
    // background differs from the value tested here, so a differing start cell gives `offsetB -
    // 1`. If no cell differs, the workbook's max column is returned.
    int last = workbook.getMaxCol();

    for (int i = offsetB; i <= last; i++)
    {
      Cell fmt = getFormatAt(offset, i);
      if (fmt.getBackground() != 268435456)
      {
        return i - 1;
      }
    }
    return last;
  }

  public int fitRowsIn(CellRange range)
  {
    // The last row holding content within the range's columns, capped at the range's last row.
    int min = range.getFirstColumn();
    int max = range.getLastColumn();

    int lastRow = findLastBetween(min, max);
    return Math.min(lastRow, range.getLastRow());
  }

  /**
   * These wrappers search from the first used row; `findLastIndexIn` passes its two column bounds
   * as `blockIndex` and `maxRowIdx`, with the flag set.
   */
  public final int findLastAt(int index)
  {
    return findLastIndexIn(getFirstRow(), index, index);
  }

  public final int findLastBetween(int lo, int hi)
  {
    return findLastIndexIn(getFirstRow(), lo, hi);
  }

  public final int findLastIndexIn(int index, int loB, int hiB)
  {
    return findLastIndexInFlag(index, loB, hiB, true);
  }

  public final int findLastIndexInFlag(int rowIdx, int blockIndex, int maxRowIdx, boolean blocksFlag)
  {
    int scan;
    // An empty sheet returns -1 straight away.
    int last = getLastRow();

    if (last == -1)
    {
      return last;
    }
    rowIdx = Math.max(getFirstRow(), rowIdx);

    // A span from 0 up to the workbook's max row takes a shortcut: the answer is the last used
    // row, or -1 when the start lies past it.
    if ((blockIndex == 0) && (maxRowIdx == workbook.getMaxRow()))
    {
      if (rowIdx > last)
      {
        return -1;
      }
      return last;
    }
    // Blocks are scanned from the last one down to the block that holds `rowIdx`, skipping missing
    // ones; the first block that reports a slot gives the result.
    int i = blocks.length - 1;
    short minBlock = getShortAt(rowIdx);

    while ((i >= 0) && (i + firstBlock >= minBlock))
    {
      if (blocks[i] == null)
      {
        --i;
        continue;
      }
      scan = blocks[i].findLastSlot(getIntAt(i + firstBlock), blockIndex, maxRowIdx, blocksFlag);
      if (scan > -1)
      {
        return scan;
      }
      --i;
    }
    return -1;
  }

  public final int findLastNonEmpty(int rowIdx, int blockIndex, int maxRowIdx, boolean blocks)
  {
    // Shares the full-span shortcut with `findLastIndexInFlag`, then walks rows downward from the
    // last used row.
    int last = getLastRow();
    rowIdx = Math.max(getFirstRow(), rowIdx);

    if (blockIndex == 0 && maxRowIdx == workbook.getMaxRow())
    {
      if (rowIdx > last)
      {
        return -1;
      }
      return last;
    }

    for (int i = last; i >= rowIdx; i--)
    {
      CellRow row = getRow(i);
      if (row == null)
      {
        continue;
      }
      // With the `blocks` flag, a row is skipped when it holds no values in the range and has no
      // style of its own; without the flag, any existing row is accepted.
      if (blocks && row.hasNoValuesIn(blockIndex, maxRowIdx) && !row.hasStyleIndex())
      {
        continue;
      }
      return i;
    }

    return -1;
  }

  /**
   * Returns the <code>rowSeq</code> property.
   */
  public int getRowSeq()
  {
    return rowSeq;
  }

  /**
   * Sets the <code>rowSeq</code> property.
   */
  public void setRowSeq(int rowSeq)
  {
    this.rowSeq = rowSeq;
  }

  /**
   * Hands out the next shape id and keeps the workbook's last id above it.
   * 
   * @return the new id.
   */
  public long nextId()
  {
    // When the sheet has no shapes yet, the sequence is reseeded from the workbook's last id: its
    // 0xff00 bits plus 0x400. A last id of 0x1234 gives 0x1600, then 0x1601 after the increment.
    int previousIdx = getWorkbook().getLastShapeId();

    if (shapeList.getShapeCount() == 0)
    {
      rowSeq = (previousIdx & 0xff00) + 0x400;
    }
    ++rowSeq;

    // Whenever the new id reaches the workbook's last id, that value is raised to one past it. In
    // the example, 0x1601 >= 0x1234, so the workbook's last id becomes 0x1602.
    if (getRowSeq() >= previousIdx)
    {
      getWorkbook().setLastShapeId(getRowSeq() + 1);
    }
    return rowSeq;
  }

  /**
   * Returns the <code>leftCol</code> property.
   */
  public final int getLeftCol()
  {
    return leftCol;
  }

  /**
   * Returns the <code>mergedCells</code> property.
   */
  public final MergedCells getMergedCells()
  {
    return mergedCells;
  }

  /**
   * Returns the <code>sheetName</code> property.
   */
  public final String getName()
  {
    return sheetName;
  }

  private int findFirstNonNull(int firstRowIdx, int lastRowIdx)
  {
    // Returns `lastRowIdx + 1` when every row in the span is missing; the stepping code treats a
    // result past the high bound as a wrap to the top.
    for (int idx = firstRowIdx; idx <= lastRowIdx; ++idx)
    {
      if (getRow(idx) != null)
      {
        return idx;
      }
    }
    return lastRowIdx + 1;
  }

  /**
   * Finds the next cell in the row that has a value, a fill or a merge.
   */
  public final int findNextFilled(int rowIdx, int blockIndex)
  {
    // The search starts one column after `blockIndex`; a missing row returns that next column at
    // once.
    int chkBlockIndex,
        lastBlockIndex;
    ++blockIndex;
    CellRow row = getRow(rowIdx);
    if (row == null)
    {
      return blockIndex;
    }
    for (chkBlockIndex = blockIndex, lastBlockIndex = workbook.getMaxCol(); chkBlockIndex <= lastBlockIndex; ++chkBlockIndex)
    {
      CellData data = row.getValue(chkBlockIndex);
      // A column is returned when its value is not blank and its short value is not 0, or when its
      // format has a different background or is merged; if none matches, the workbook's max column
      // is returned.
      if ((!data.isBlank())
          && (data.getShortValue() != 0))
      {
        return chkBlockIndex;
      }
      Cell fmt = getFormatAt(rowIdx, chkBlockIndex);
      if ((fmt.getBackground() != 268435456) || fmt.isMerged())
      {
        return chkBlockIndex;
      }
    }

    return lastBlockIndex;
  }

  public final int findNextVisibleRow(int rowIdx)
  {
    // Uses `isRowOutlineHidden`, which looks in the column-size entries, and returns -1 when every
    // later index up to the max row is marked.
    ++rowIdx;
    int highRowIdx = workbook.getMaxRow();
    while (rowIdx <= highRowIdx)
    {
      if (!isRowOutlineHidden(rowIdx))
      {
        return rowIdx;
      }
      ++rowIdx;
    }
    return -1;
  }

  public final int findNextVisibleColumn(int blockIndex)
  {
    // Uses `isCellAttrEAt`, which reads the row at that index, and returns -1 when none is found
    // up to the max column.
    ++blockIndex;
    int high = workbook.getMaxCol();
    while (blockIndex <= high)
    {
      if (!isCellAttrEAt(blockIndex))
      {
        return blockIndex;
      }
      ++blockIndex;
    }
    return -1;
  }

  /**
   * Steps to the next cell of the active selection range, moving on to the next range at its end.
   */
  private int[] nextCellPosition(int rowIdx, int blockIndex, boolean alignColumn)
  {

    // Works inside the selection's current range. The range's last row and column are clipped to
    // the used area, so stepping never runs through the empty grid below or to the right.
    int index = getCellSelection().getRangeIndex();

    CellRange range = getCellSelection().getRange(index);

    int rangeRowIdxLo, rangeBlockIndex, rangeRowIdxHi, rangeBlockIndexB;

    rangeRowIdxLo = range.getFirstRow();
    rangeBlockIndex = range.getFirstColumn();

    rangeRowIdxHi = getLastRow() < range.getLastRow() ? getLastRow() : range.getLastRow();
    rangeBlockIndexB = getLastColumn() < range.getLastColumn() ? getLastColumn() : range.getLastColumn();

    // At the range's last cell the current range index moves to the next range, wrapping to 0, and
    // that range's top-left cell is returned. Note that this changes the selection itself.
    if ((rowIdx == rangeRowIdxHi) && (blockIndex == rangeBlockIndexB))
    {
      if (++index >= getCellSelection().getSize())
      {
        index = 0;
      }
      getCellSelection().setRangeIndex(index);
      range = getCellSelection().getCurrentRange();
      rowIdx = range.getFirstRow();
      blockIndex = range.getFirstColumn();
      scratchPair[0] = rowIdx;
      scratchPair[1] = blockIndex;
      return scratchPair;
    }

    // Row-major: step right; past the last column go back to the first column and jump to the next
    // existing row, wrapping to the range's top. In A1:C3, (0, 2) goes to (next existing row, 0).
    if (alignColumn)
    {
      if (blockIndex >= rangeBlockIndexB)
      {
        blockIndex = rangeBlockIndex;

        ++rowIdx;
        rowIdx = findFirstNonNull(rowIdx, rangeRowIdxHi);
        if (rowIdx > rangeRowIdxHi)
        {
          rowIdx = rangeRowIdxLo;
        }
      }
      else
      {
        ++blockIndex;
      }

    }
    else
    {
      // Column-major: step down through existing rows; past the last row go back to the first row
      // of the next column, wrapping to the first column.
      if (rowIdx >= rangeRowIdxHi)
      {
        rowIdx = rangeRowIdxLo;
        ++blockIndex;
        if (blockIndex > rangeBlockIndexB)
        {
          blockIndex = rangeBlockIndex;
        }
      }
      else
      {
        ++rowIdx;
        rowIdx = findFirstNonNull(rowIdx, rangeRowIdxHi);
      }
    }
    scratchPair[0] = rowIdx;
    scratchPair[1] = blockIndex;
    return scratchPair;
  }

  private int[] nextCellPositionInRange(int rowIdx, int blockIndex, boolean alignColumn, int maxRowIdx, int maxBlockIndex)
  {
    int rangeRowIdxLo, rangeBlockIndex, rangeRowIdxHi, rangeBlockIndexB;

    // Same stepping as `nextCellPosition`, but the area always starts at (0, 0), ends at the given
    // maxima, and never switches ranges.
    rangeRowIdxLo = 0;
    rangeBlockIndex = 0;

    rangeRowIdxHi = maxRowIdx;
    rangeBlockIndexB = maxBlockIndex;

    if (alignColumn)
    {
      if (blockIndex >= rangeBlockIndexB)
      {
        blockIndex = rangeBlockIndex;

        ++rowIdx;
        rowIdx = findFirstNonNull(rowIdx, rangeRowIdxHi);
        if (rowIdx > rangeRowIdxHi)
        {
          rowIdx = rangeRowIdxLo;
        }
      }
      else
      {
        ++blockIndex;
      }

    }
    else
    {
      if (rowIdx >= rangeRowIdxHi)
      {
        rowIdx = rangeRowIdxLo;
        ++blockIndex;
        if (blockIndex > rangeBlockIndexB)
        {
          blockIndex = rangeBlockIndex;
        }
      }
      else
      {
        ++rowIdx;
        rowIdx = findFirstNonNull(rowIdx, rangeRowIdxHi);
      }
    }
    scratchPair[0] = rowIdx;
    scratchPair[1] = blockIndex;
    return scratchPair;
  }

  public final short getFlags()
  {
    return flags;
  }

  public final Dimension getDefaultSize()
  {
    return defaultSize;
  }

  public CellLayout getCellLayout()
  {
    return cellLayout;
  }

  /**
   * Returns the page layout of this sheet, recomputed from its print settings.
   */
  public CellLayout getLayout()
  {
    return cellLayout.reset();
  }

  public final int sumColumnWidths(int userSpaceXstart, int userSpaceXend)
  {
    return sumColumnWidthsZoomed(userSpaceXstart, userSpaceXend, getActiveZoom());
  }

  /**
   * Sums `toUnitsAt` for the half-open range [start, end), so `sumColumnWidths(2, 5)` adds columns
   * 2, 3 and 4.
   */
  public final int sumColumnWidthsZoomed(int userSpaceXstart, int userSpaceXend, float scaledZoom)
  {
    int totalWidth = 0;
    for (int i = userSpaceXstart; i < userSpaceXend; ++i)
    {
      totalWidth += getColumnSizes().toUnitsAt(i, scaledZoom);
    }
    return totalWidth;
  }

  public final int sumRowHeights(int offset, int offsetMax)
  {
    return sumRowHeightsZoomed(offset, offsetMax, getActiveZoom());
  }

  public final int sumRowHeightsZoomed(int offset, int offsetMax, float scaledZoom)
  {
    return sumRowHeightsIn(offset, offsetMax, scaledZoom, false);
  }

  public final double sumRowHeightsExact(int offset, int offsetMax, float scaledZoom)
  {
    return sumRowHeightsIn(offset, offsetMax, scaledZoom, false);
  }

  public final int sumColumnWidthsFloat(int offsetB, int offsetBMax, float scaledZoom)
  {
    return sumColumnWidthsIn(offsetB, offsetBMax, scaledZoom, false);
  }

  /**
   * Half-open like the other sums, and each index goes through `getColumnWidthAt`, which reads the
   * row at that index.
   */
  public final int sumColumnWidthsIn(int start, int end, float zoom, boolean ignoreHidden)
  {
    int totalWidth = 0;
    for (int i = start; i < end; ++i)
    {
      totalWidth += getColumnWidthAt(i, zoom, ignoreHidden);
    }
    return totalWidth;
  }

  /**
   * Adds the rounded height of every row in [offset, offsetMax), so rounding happens per row
   * before summing.
   */
  public final int sumRowHeightsIn(int offset, int offsetMax, float zoom, boolean ignoreHidden)
  {
    int totalHeight = 0;
    for (int i = offset; i < offsetMax; ++i)
    {
      totalHeight += getRoundedRowHeight(i, zoom, ignoreHidden);
    }
    return totalHeight;
  }

  public final double sumRowHeightsExactIn(int max1, int max, float scale, boolean ignoreHidden)
  {
    int totalHeight = 0;
    for (int i = max1; i < max; ++i)
    {
      totalHeight += getRoundedRowHeight(i, scale, ignoreHidden);
    }

    return totalHeight;
  }

  public final Region getPrintArea()
  {
    // Looks up the "Print_Area" defined name scoped to this sheet's index; null when none is
    // stored.
    DefinedNames nameTab = workbook.getCellStore();
    DefinedName range = nameTab.findEntry("Print_Area", getSheetIndex());
    if (range != null)
    {
      return range.asRegion();
    }
    return null;
  }

  public final byte[] getPrintAreaBytes()
  {
    DefinedNames nameTab = getWorkbook().getCellStore();
    DefinedName range = nameTab.findEntry("Print_Area", getSheetIndex());
    if (range != null)
    {
      return range.getData();
    }
    return null;
  }

  public final PrintSettings getPrintSettings()
  {
    return printSettings;
  }

  public final int findPrevRowIndex(int rowIdx)
  {
    // Steps back through column-size entries: an index with no entry, or one whose `isAttrE` is
    // false, is returned; -1 when the start is reached first.
    --rowIdx;
    ColumnSizeModel colSizing = getColumnSizes();
    OutlineRange range;
    while (rowIdx >= 0)
    {
      range = colSizing.getEntryAt(rowIdx);
      if (range == null)
      {
        return rowIdx;
      }

      if (!range.isAttrE())
      {
        return rowIdx;
      }
      --rowIdx;
    }
    return -1;
  }

  /**
   * Searches backward for the previous row that is missing or not hidden.
   * 
   * @param rowIdx the row to start before.
   * @return row index, or -1 if none is found.
   */
  public final int findPrevCell(int rowIdx)
  {
    // The same backward walk over rows: a missing row or one that is not suppressed is returned;
    // -1 when none is found.
    --rowIdx;
    CellRow current;
    while (rowIdx >= 0)
    {
      current = getRow(rowIdx);
      if (current == null)
      {
        return rowIdx;
      }

      if (!current.isSuppressed())
      {
        return rowIdx;
      }
      --rowIdx;
    }
    return -1;

  }

  /**
   * Same walk as `findPrevCell`, but when nothing is found it returns `rowIdx` itself instead of
   * -1; for instance `rowIdx` 0 returns 0.
   */
  public final int findPrevCellNotEmpty(int rowIdx)
  {
    CellRow current;
    for (int i = rowIdx - 1; i >= 0; i--)
    {
      current = getRow(i);
      if (current == null)
      {
        return i;
      }

      if (!current.isSuppressed())
      {
        return i;
      }
    }
    return rowIdx;
  }

  public SheetProtection getSheetProtection()
  {
    return sheetProtection;
  }

  /**
   * Returns whether the sheet is protected.
   */
  public boolean isProtected()
  {
    return protectedSheet;
  }

  /**
   * Sets whether the sheet is protected.
   */
  public void setProtected(boolean protectedSheet)
  {
    this.protectedSheet = protectedSheet;
  }

  public final Cell getStyleOf(CellRow data)
  {
    return getFormatByIndex(getStyleIndexOfCell(data));
  }

  /**
   * Return the format of the specified row.
   */
  public final Cell getCellFormat(int rowIdx)
  {
    return getFormatByIndex(getStyleIndexOfRow(rowIdx));
  }

  /**
   * Returns the style of the row.
   */
  public final short getStyleIndexOfCell(CellRow data)
  {
    if (data == null)
    {
      return getDefaultStyle();
    }
    return data.getStyleIndex();
  }

  public final short getStyleIndexOfRow(int rowIdx)
  {
    CellRow data = getRow(rowIdx);
    return getStyleIndexOfCell(data);
  }

  public final short getCellAttrA(CellRow dataRow)
  {
    // A missing row gets the sheet's default column width as its visible level; this value is what
    // `getRowHeightExact` converts to pixels.
    if (dataRow == null)
    {
      return getDefaultColumnWidth();
    }
    return dataRow.getVisibleLevel();
  }

  public final short getCellAttrAAt(int rowIdx)
  {
    CellRow row = getRow(rowIdx);
    return getCellAttrA(row);
  }

  public final int getCellAttrB(CellRow dataRow)
  {
    if (dataRow == null)
    {
      return getDefaultColumnWidth();
    }
    return dataRow.getLevel();
  }

  public final int getCellAttrBAt(int rowIdx)
  {
    CellRow row = getRow(rowIdx);
    return getCellAttrB(row);
  }

  /**
   * Both ends are inclusive here, unlike the half-open height and width sums.
   */
  public final int sumCellAttrBRange(int offset, int offsetMax)
  {
    int total = 0;
    for (int idx = offset; idx <= offsetMax; ++idx)
    {
      total += getCellAttrBAt(idx);
    }
    return total;
  }

  public final int getPixelWidth(int blockIndex)
  {
    return UnitConverter.toPixels((int) getCellAttrAAt(blockIndex));
  }

  public final int sumPixelWidths(int blockIndex, int blockIndexB)
  {
    int result = 0;
    // Inclusive on both ends; each index is converted to pixels before adding, so rounding happens
    // per index.
    for (int i = blockIndex; i <= blockIndexB; ++i)
    {
      result += getPixelWidth(i);
    }
    return result;
  }

  /**
   * Sums the column widths in the range.
   * 
   * @param offset first column
   * @param offsetB last column in range
   * @return the cumulative width for the range.
   */
  public final int sumColumnSizes(int offset, int offsetB)
  {
    // Inclusive on both ends, using the raw sizes of the column model with no zoom applied.
    int result = 0;
    ColumnSizeModel model = getColumnSizes();
    for (int i = offset; i <= offsetB; ++i)
    {
      result += model.getSize(i);
    }
    return result;
  }

  /**
   * Returns a zoomed sum of column sizes, rounded to the nearest int.
   */
  public final int sumColumnSizesScaled(int offset, int offsetB)
  {
    int result = sumColumnSizes(offset, offsetB);
    // Scales the unzoomed total once and rounds half up: 255 at zoom 0.6 gives 153 + 0.5, which
    // becomes 153.
    return (int) (result * getActiveZoom() + .5);
  }

  public final double getPointWidth(int rowIdx)
  {
    return UnitConverter.toPoints(getCellAttrAAt(rowIdx));
  }

  /**
   * @return the current row top
   */
  public final int getRowTop()
  {
    return rowTop;
  }

  public Color getColor(int colorChange)
  {
    // The value is mapped through `BiffIdMapper` to a palette index before the workbook palette is
    // read.
    byte idx = BiffIdMapper.mapOpcode(colorChange);
    return workbook.getPalette().getColor(idx);
  }

  /**
   * Returns the <code>selection</code> property.
   */
  public final ParsedFormula getCellSelection()
  {
    return cellSelection;
  }

  public ShapeList getShapeList()
  {
    return shapeList;
  }

  /**
   * Returns the shape list that tells which group holds a shape (its master).
   */
  public ShapeList getMasterShapes()
  {
    // Returns the same list as `getShapeList`.
    return shapeList;
  }

  /**
   * Counts shapes in shape list, including the shapes inside groups.
   */
  public int countShapes()
  {
    // Each top-level shape counts once, and groups add their nested shapes as well, so a group of
    // two shapes counts 3.
    int count = 0;
    for (int i = 0; i < shapeList.getShapeCount(); ++i)
    {
      ++count;
      if (shapeList.getShape(i) instanceof GroupShape)
      {
        count += countNestedShapes((GroupShape) shapeList.getShape(i));
      }
    }
    return count;
  }

  /**
   * Helper method for countShapes.
   * Counts the shapes inside a group.
   */
  private int countNestedShapes(GroupShape group)
  {
    // Recurses into nested groups, so every level of nesting is counted.
    int count = 0;
    for (int i = 0; i < group.getChildList().getShapeCount(); ++i)
    {
      ++count;
      if (group.getChild(i) instanceof GroupShape)
      {
        count += countNestedShapes((GroupShape) group.getChild(i));
      }
    }
    return count;
  }

  public final Cell getDefaultCell()
  {
    return getFormatByIndex(getDefaultStyle());
  }

  /**
   * Return the sheet index within the enclosing workbook.
   */
  public final int getSheetIndex()
  {
    // A linear search by identity; -1 when the workbook does not list this instance.
    for (int i = 0; i < workbook.getSheetCount(); ++i)
    {
      if (workbook.getSheet(i) == this)
      {
        return i;
      }
    }
    return -1;
  }

  public final byte getKindBits()
  {
    // The low four bits of `visibilityFlags`; `setKindBits` replaces exactly these.
    return (byte) (visibilityFlags & 15);
  }

  public DrawingContext getDrawingContext()
  {
    return drawingContext;
  }

  public final byte getVisibility()
  {
    // Returns the 0x30 bits still in place (0, 16, 32 or 48), not shifted down.
    return (byte) (visibilityFlags & 48);
  }

  public final int getTopRow()
  {
    return topRow;
  }

  /**
   * Counts how many indexes from the anchor the given distance spans.
   * 
   * @param anchor initial index for counting
   * @param height distance to span; negative counts backward
   * @return the difference between the last index reached and the anchor.
   */
  public final int countRowsSpanning(int anchor, int height)
  {
    // Forward: `height` is reduced by the size of each index from `anchor` until it goes negative
    // or the max column is passed. With sizes of 64, anchor 2 and height 100: 100-64 = 36 at index
    // 2, 36-64 = -28 at index 3, so the result is 1. Backward: sizes to the left are added until
    // the height is no longer negative; anchor 5 and height -100 gives -2.
    int i;
    if (height >= 0)
    {
      i = anchor - 1;
      int last = workbook.getMaxCol();
      while (height >= 0 && ++i <= last)
      {
        height -= getColumnSizes().toUnitsAt(i, getActiveZoom());
      }
    }
    else
    {
      i = anchor;
      while (height < 0 && --i >= 0)
      {
        height += getColumnSizes().toUnitsAt(i, getActiveZoom());
      }
    }

    return i - anchor;
  }

  public final short getScaledDefaultWidth()
  {
    return scaleDefaultWidth(getActiveZoom());
  }

  public final short scaleDefaultWidth(float scale)
  {
    return (short) (int) (UnitConverter.toPixels((int) getDefaultColumnWidth()) * scale);
  }

  /**
   * @param offset initial index for counting
   * @param height distance to span; negative counts backward
   * @return the difference between the last index reached and the offset.
   */
  public final int countColumnsSpanning(int offset, int height)
  {
    // A default column width of zero gives 0 at once. Otherwise this is the same counting as
    // `countRowsSpanning`, using `getRowHeight` and bounded by the max row.
    if (getDefaultColumnWidth() == 0)
    {
      return 0;
    }
    int i;
    if (height >= 0)
    {
      i = offset - 1;
      int last = workbook.getMaxRow();
      while (height >= 0 && ++i <= last)
      {
        height -= getRowHeight(i);
      }
    }
    else
    {
      i = offset;
      while (height < 0 && --i >= 0)
      {
        height += getRowHeight(i);
      }
    }

    return i - offset;
  }

  public final int getScaledCellWidth(CellRow theRow, float scale)
  {
    return (int) (UnitConverter.toPixels((int) getCellAttrA(theRow)) * scale + .5);
  }

  public final int getRowHeight(int offset)
  {
    return getScaledRowHeight(offset, getActiveZoom());
  }

  public final int getScaledRowHeight(int yLength, float scaledZoom)
  {
    return getRoundedRowHeight(yLength, scaledZoom, false);
  }

  public final int getRoundedRowHeight(int yLength, float scaledZoom, boolean ignoreHidden)
  {
    // Rounds half up, so an exact height of 17.5 becomes 18.
    return (int) (getRowHeightExact(yLength, scaledZoom, ignoreHidden) + .5);
  }

  public final double getRowHeightExact(int yDistance, float scale, boolean ignoreHidden)
  {
    CellRow theRow;
    // `ignoreHidden` only skips the sheet-level visibility test; a row marked suppressed still
    // gets zero height.
    boolean bHidden = ignoreHidden ? false : isHiddenVisibility();
    theRow = null;
    if (!bHidden)
    {
      theRow = getRow(yDistance);
      bHidden = (theRow == null) ? false : theRow.isSuppressed();
    }
    // A zero height comes from hidden sheet visibility or a suppressed row; a missing row gets the
    // default width from `getCellAttrA`, converted to pixels and scaled.
    if (bHidden)
    {
      return 0;
    }
    else
    {
      return UnitConverter.toPixels((int) getCellAttrA(theRow)) * scale;
    }
  }

  public final int getColumnWidthAt(int rowIdx, float scale, boolean ignoreHidden)
  {
    CellRow theRow;
    // Same hidden tests as `getRowHeightExact`, but it returns the unscaled `getCellAttrA` value
    // and ignores `scale`.
    boolean bHidden = ignoreHidden ? false : isHiddenVisibility();
    theRow = null;
    if (!bHidden)
    {
      theRow = getRow(rowIdx);
      bHidden = (theRow == null) ? false : theRow.isSuppressed();
    }
    if (bHidden)
    {
      return 0;
    }
    else
    {
      return getCellAttrA(theRow);
    }
  }

  public final int findColumnEnd(int firstColumn, int growth)
  {
    // The span count can go one past the fit, so the end steps back when the sizes summed up to
    // and including it exceed `growth`, then it is capped at the workbook's max column.
    int nEndColumn = firstColumn + countColumnsSpanning(firstColumn, growth);
    if (sumRowHeights(firstColumn, nEndColumn + 1) > growth)
    {
      nEndColumn--;
    }
    if (nEndColumn > workbook.getMaxCol())
    {
      nEndColumn = workbook.getMaxCol();
    }
    return nEndColumn;
  }

  public final int findRowEnd(int firstRow, int growth)
  {
    // Same adjustment using `countRowsSpanning` and `sumColumnWidths`, capped at the workbook's
    // max row.
    int nEndRow = firstRow + countRowsSpanning(firstRow, growth);

    if (sumColumnWidths(firstRow, nEndRow + 1) > growth)
    {
      nEndRow--;
    }
    if (nEndRow > workbook.getMaxRow())
    {
      nEndRow = workbook.getMaxRow();
    }
    return nEndRow;
  }

  public final CellRefList getColumnRefList()
  {
    return getPrintSettings().getColumnBreakList();
  }

  /**
   * Returns the <code>modifiedStamp</code> property.
   */
  public final long getModifiedStamp()
  {
    return modifiedStamp;
  }

  public final FlagSet getFlagSet()
  {
    return flagSet;
  }

  public final int getX()
  {
    return x;
  }

  public final int getY()
  {
    return y;
  }

  public double getZoomFactor()
  {
    return getActiveZoom();
  }

  public final float getActiveZoom()
  {
    // The page-break bit alone decides which of the two zoom values is in effect.
    return (isPageBreak() ? getZoomSecondary() : getZoom());
  }

  public final float getZoom()
  {
    return zoom;
  }

  public final float getZoomSecondary()
  {
    return zoomSecondary;
  }

  public final int getZoomPercent()
  {
    // Rounds the active zoom to a whole percent: 0.755 gives 76.
    float val = isPageBreak() ? getZoomSecondary() : getZoom();
    return Math.round(val * 100);
  }

  public final Dimension getZoomRatio()
  {
    // The percentage over 100 is reduced by their gcd: 150 becomes 3:2 and 75 becomes 3:4.
    int n = Math.round(getActiveZoom() * 100);
    int m = 100;
    int g = gcd(n, m);
    n = n / g;
    m = m / g;
    return new Dimension(n, m);
  }

  public final String getZoomLabel()
  {
    return "" + getZoomPercent() + "%";
  }

  private void initialize(Workbook workbook, int idx)
  {
    // The workbook must be set before `initColumnSizes`, which reads its format pool. The helpers
    // are then created in dependency order, each taking this sheet.
    this.workbook = workbook;
    initColumnSizes(workbook);
    cellSelection = new ParsedFormula(0, 0);
    // The selection receives the index the workbook's sheet list assigns for `idx`.
    cellSelection.setSheetIndex(workbook.getSheetList().addCell(idx));
    printSettings = new PrintSettings(this);
    initShrinkLayout();
    cellLayout = new CellLayout(this);
    mergedCells = new MergedCells();
    documentBase = new DocumentBase();
    cellBounds = new CellBounds();
    flagSet = new FlagSet();
    sheetProtection = new SheetProtection(false, this);
    shapeList = new ShapeList();
    // `createRangeResolver` is overridable and runs before `shapeList.setOwner` and
    // `shapeCollection`, so an override must not rely on them.
    rangeResolver = createRangeResolver();
    shapeList.setOwner(this);
    shapeCollection = new ShapeCollection(this);
  }

  public void applyPrintTitles(DefinedName range, Region region)
  {
    // Only the "Print_Titles" name is handled, and a null region is ignored.
    if (region == null)
      return;
    else if (range.getDisplayName().equals("Print_Titles"))
    {
      for (int i = 0; i < region.getSize(); i++)
      {
        CellRange mrange = region.getRange(i);
        int firstRow = mrange.getFirstRow();
        int lastRow = mrange.getLastRow();
        int firstCol = mrange.getFirstColumn();
        int lastCol = mrange.getLastColumn();

        // A range spanning every row becomes the footer block and one spanning every column
        // becomes the header block; anything else is only reported on the error stream when
        // debugging is on. A later matching range overwrites an earlier one.
        if (firstRow == 0 && lastRow == workbook.getMaxRow())
          printSettings.setFooterBlock(range);
        else if (firstCol == 0 && lastCol == workbook.getMaxCol())
          printSettings.setHeaderBlock(range);
        else if (DebugFlags.DEBUG)
          System.err.println("CVSheet setBuiltInName");
      }
    }
  }

  public void removePrintTitles(DefinedName range, Region region)
  {
    if (region == null)
      return;
    else if (range.getDisplayName().equals("Print_Titles"))
    {
      // Both blocks are cleared at once, whatever the region holds.
      printSettings.setFooterBlock(null);
      printSettings.setHeaderBlock(null);
    }
  }

  protected void initColumnSizes(Workbook workbook)
  {
    // The column model starts from format pool entry 0.
    columnSizes = new ColumnSizeModel(workbook, this, workbook.getFormatPool().get(0));
  }

  public final void setCellAt(ParsedFormula range, int rowIdx, int blockIndex)
  {
    // The clone holds the state before the change, for the event. A merged cell widens the range
    // to its merged block; otherwise `setCell2` moves the range's second corner to the cell.
    ParsedFormula cursor = (ParsedFormula) range.clone();
    Cell aCell = getFormatAt(rowIdx, blockIndex);
    if (aCell.isMerged())
    {
      range.setRange(getMergedCells().findAt(rowIdx, blockIndex));
    }
    else
    {
      range.setCell2(rowIdx, blockIndex);
    }
    selectionChanged(cursor, range);
  }

  public final void applyCellAt(int idx, int blockIndex)
  {
    setCellAt(getCellSelection(), idx, blockIndex);
  }

  /**
   * Determines whether a range is subject to insert operation.
   */
  public final boolean canInsertRange(CellRange candiRange)
  {
    // The range passes when the iterator that `newRange` returns for these bounds finds no cell;
    // `canDeleteRange` does the same with its own code.
    return !newRange((byte) 78, candiRange.getFirstRow(),
                       (short) candiRange.getFirstColumn(), candiRange.getLastRow(), (short) candiRange.getLastColumn()).advance();
  }

  /**
   * Determines whether a range is subject to delete operation.
   */
  public final boolean canDeleteRange(CellRange candiRange)
  {
    return !newRange((byte) 76, candiRange.getFirstRow(),
                       (short) candiRange.getFirstColumn(), candiRange.getLastRow(), (short) candiRange.getLastColumn()).advance();
  }

  /**
   * Returns the number of cells of this sheet that hold a value or a format.
   */
  public final int getCellCount()
  {
    int count = 0;
    // Walks every stored row and counts the cells whose short value is not -1, including blank
    // cells that carry only a style.
    CellCursor rows = newSpan(0, getMaxRow());
    while (rows.moveToNext())
    {
      CellRow row = rows.getCell();
      for (int i = row.getFirstIndex(); i <= row.getLastIndex(); i++)
      {
        if (row.getValue(i).getShortValue() != -1)
        {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Returns the BIFF type of this sheet: 2 for a chart sheet (one that holds chart
   * data), else 0 for a worksheet.
   */
  public final int getSheetType()
  {
    return chartData != null ? 2 : 0;
  }

  /**
   * Returns the <code>flag256</code> property.
   */
  public final boolean isFlag256()
  {
    return (flags & 0x100) == 0x100;
  }

  public final boolean isStringAt(int rowIdx, int blockIndex)
  {
    CellData curData = getCell(rowIdx, blockIndex);
    return curData.isString();
  }

  public final boolean isBlankAt(int rowIdx, int blockIndex)
  {
    CellData curData = getCell(rowIdx, blockIndex);
    return curData.isBlank();

  }

  public final boolean isBooleanAt(int rowIdx, int blockIndex)
  {
    CellData curData = getCell(rowIdx, blockIndex);
    return curData.isBoolean();
  }

  /**
   * Indicates a formula at the specified location.
   */
  public final boolean isFormulaAt(int rowIdx, int blockIndex)
  {
    CellData curData = getCell(rowIdx, blockIndex);
    return curData.isFormula();
  }

  /**
   * Indicates an array type.
   */
  public final boolean isArrayAt(int rowIdx, int blockIndex)
  {
    CellData curData = getCell(rowIdx, blockIndex);
    return curData.isArray();
  }

  /**
   * An error indication for the cell.
   */
  public final boolean isErrorAt(int rowIdx, int blockIndex)
  {
    CellData curData = getCell(rowIdx, blockIndex);
    return curData.isError();
  }

  public final boolean isNumericAt(int rowIdx, int blockIndex)
  {
    CellData curData = getCell(rowIdx, blockIndex);
    return (curData.isNumeric());
  }

  public final boolean hasFrozenColumns()
  {
    // Frozen columns need bit 0x400 and a nonzero `x`; `isSplitOnly` is true when that bit is
    // clear but `x` or `y` is set, so the two are mutually exclusive.
    return isFlag1024() && getX() != 0;
  }

  public final boolean isSingleCellRange()
  {
    // More than one range is never single. One range counts as single when it is a single cell or
    // when it equals the merged block around the active cell.
    ParsedFormula sel = getCellSelection();
    if (sel.getSize() > 1)
    {
      return false;
    }
    if (sel.isSingleCellSelected())
    {
      return true;
    }
    if (getCellRangeAt(sel.getActiveRow(), sel.getActiveCol()).equals(sel.getRange(0)))
    {
      return true;
    }
    return false;
  }

  /**
   * Returns the <code>flag128</code> property.
   */
  public final boolean isFlag128()
  {
    return (flags & 0x80) == 0x80;
  }

  /**
   * Returns the <code>autoSized</code> property.
   */
  public final boolean isAutoSized()
  {
    return autoSized;
  }

  public final boolean isAutoHeight()
  {
    return autoHeight;
  }

  /**
   * Returns true if a cell is empty with respect to its value. The cell format does not matter here.
   */
  public final boolean isEmptyCellData(CellData val)
  {
    // Null, blank and short value 0 all count as empty, whatever format the cell has.
    if ((val == null) || val.isBlank() || val.getShortValue() == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Returns true if a cell is empty with respect to its value. The cell format does not matter here.
   */
  public final boolean isEmptyCell(int rowIdx, int blockIndex)
  {
    CellData theCell = getCellData(rowIdx, blockIndex);
    return isEmptyCellData(theCell);
  }

  public final boolean isLockedCell(CellRow data)
  {
    if (data == null)
    {
      return false;
    }
    return data.isLocked();
  }

  public final boolean isLockedAt(int rowIdx)
  {
    return isLockedCell(getRow(rowIdx));
  }

  public final boolean isHiddenCell(CellRow data)
  {
    if (data == null)
    {
      return false;
    }
    return data.isSuppressed();
  }

  public final boolean isHiddenAt(int rowIdx)
  {
    return isHiddenCell(getRow(rowIdx));
  }

  /**
   * Tests whether the cell at the given location matches the search text. Only the top-left cell of a merged range
   * is tested; an empty search text matches empty cells.
   */
  protected boolean matchesCell(int rowIdx, int blockIndex, byte searchDirective, boolean matchWhole, boolean matchCase, String query)
  {
    CellRange referenceBlock;

    // Any cell other than the top-left one of a merged block fails, so a merged block is matched
    // only once.
    referenceBlock = getCellRangeAt(rowIdx, blockIndex);

    if ((rowIdx != referenceBlock.getFirstRow()) || (blockIndex != referenceBlock.getFirstColumn()))
    {
      return false;
    }

    CellData data = getCellData(rowIdx, blockIndex);
    Object value = null;

    // An empty query matches only blank cells, and a blank cell never matches a non-empty query.
    if (query.length() == 0)
    {
      return data.isBlank();
    }
    if (data.isBlank())
    {
      return false;
    }

    // Plain type-2 cells are read straight from the data store by their int index; every other
    // cell uses `getPlainText`, which drops formatting markers.
    if (data.getShortValue() == 2 && !data.isFormula())
    {
      value = workbook.getDataStore().getStringAt(data.getIntValue());
    }
    else
    {
      value = getPlainText(rowIdx, blockIndex);
    }

    String matchable = value.toString();
    String spec = new String(query);

    // Without case matching both sides are upper-cased, so "abc" contains "B". A whole match needs
    // equal strings; otherwise a substring is enough.
    if (!matchCase)
    {
      spec = query.toUpperCase();
      matchable = matchable.toUpperCase();
    }

    if (matchWhole)
    {
      return (matchable.equals(spec));
    }
    return (matchable.indexOf(spec) != -1);
  }

  /**
   * Returns the <code>flag1024</code> property.
   */
  public final boolean isFlag1024()
  {
    return (flags & 0x400) == 0x400;
  }

  /**
   * Returns the <code>flag2048</code> property.
   */
  public final boolean isFlag2048()
  {
    return (flags & 0x800) == 0x800;
  }

  public final boolean isHiddenVisibility()
  {
    byte vis = getVisibility();
    // Values 32 and 48 of the visibility bits both count; while either is set, `getRowHeightExact`
    // gives every row zero height unless told to ignore it.
    return (vis == 32 || vis == 48);
  }

  public final boolean isOutlineHidden(OutlineRange aRange)
  {
    return (aRange == null) ? false : aRange.isAttrE();
  }

  public final boolean isRowOutlineHidden(int rowIdx)
  {
    // The row index is looked up in the column-size entries; a missing entry counts as not hidden.
    return isOutlineHidden(getColumnSizes().getEntryAt(rowIdx));
  }

  /**
   * Returns true if row is hidden.
   */
  public final boolean isCellAttrE(CellRow data)
  {
    if (data == null)
    {
      return false;
    }
    return data.isSuppressed();
  }

  public final boolean isCellAttrEAt(int rowIdx)
  {
    return isCellAttrE(getRow(rowIdx));
  }

  /**
   * Returns true when the active cell lies in the only merged range of the sheet.
   */
  public final boolean isSingleMergedFormat()
  {
    boolean validRange = false;
    ParsedFormula range = getCellSelection();

    // The selection anchor must not intersect the span tested by `intersectsSpan`, the active cell
    // must be merged, the sheet must hold exactly one merged range, and that range must not
    // intersect the span either.
    if (!range.getAnchor().intersectsSpan(workbook))
    {
      int rowIdx = range.getActiveRow();
      int blockIndex = range.getActiveCol();

      Cell keyFormat = getFormatAt(rowIdx, blockIndex);
      MergedCells mergedCells = getMergedCells();

      if (keyFormat.isMerged() && mergedCells.size() == 1 && !mergedCells.findAt(rowIdx, blockIndex).intersectsSpan(workbook))
      {
        validRange = true;
      }
    }
    return validRange;
  }

  public final boolean isSelected()
  {
    return (visibilityFlags & 64) == 64;
  }

  /**
   * Returns the <code>flag32768</code> property.
   */
  public final boolean isFlag32768()
  {
    return (flags & 0x8000) == 0x8000;
  }

  public final boolean hasFrozenRows()
  {
    return isFlag1024() && getY() != 0;
  }

  /**
   * Returns the <code>flag4</code> property.
   */
  public final boolean isFlag4()
  {
    return (flags & 0x4) == 0x4;
  }

  /**
   * Returns the <code>flag512</code> property.
   */
  public final boolean isFlag512()
  {
    return (flags & 0x200) == 0x200;
  }

  /**
   * Returns whether the formulas are displayed
   */
  public final boolean isShowFormulas()
  {
    return (flags & 0x2) == 0x2;
  }

  /**
   * Returns the <code>frozenHint</code> property.
   */
  public boolean isFrozenHint()
  {
    return frozenHint;
  }

  /**
   * Returns the <code>frozenHintLocked</code> property.
   */
  public boolean isFrozenHintLocked()
  {
    return frozenHintLocked;
  }

  /**
   * Returns the <code>flag8</code> property.
   */
  public final boolean isFlag8()
  {
    return (flags & 0x8) == 0x8;
  }

  /**
   * Returns the <code>flag16</code> property.
   */
  public final boolean isFlag16()
  {
    return (flags & 0x10) == 0x10;
  }

  /**
   * Returns the <code>flag8192</code> property
   */
  public final boolean isFlag8192()
  {
    return (flags & 0x2000) == 0x2000;
  }

  /**
   * Indicates whether the current view is split only;
   * not frozen.
   */
  public final boolean isSplitOnly()
  {
    // Uses the same `x` and `y` values as the frozen tests, but only when bit 0x400 is clear.
    return (!isFlag1024() && (getX() != 0 || getY() != 0));
  }

  /**
   * Returns the <code>flag16384</code> property.
   */
  public final boolean isFlag16384()
  {
    return (flags & 0x4000) == 0x4000;
  }

  /**
   * Returns the <code>flag4096</code> property.
   */
  public final boolean isFlag4096()
  {
    return (flags & 0x1000) == 0x1000;
  }

  public final boolean isFlag32()
  {
    return (flags & 0x20) == 0x20;
  }

  public final boolean isPageBreak()
  {
    return (flags & 0x1) == 0x1;
  }

  /**
   * Returns the row at the given index, creating its block and the row itself when missing.
   */
  public CellRow getOrCreateCell(int rowIdx)
  {
    // Negative rows are treated as row 0. The block number and the row offset within the block
    // come from `getShortAt` and `getIntAt`.
    if (rowIdx < 0)
    {
      rowIdx = 0;
    }
    short minBlockIdx = getShortAt(rowIdx);
    if (blocks == null)
    {
      ensureBlock(minBlockIdx);
    }
    else if (minBlockIdx - firstBlock < 0)
    {
      // The array is grown while `firstBlock` still holds its old value; only afterwards is
      // `firstBlock` moved down to the new block.
      ensureBlock(minBlockIdx);
      firstBlock = minBlockIdx;
    }
    else if (minBlockIdx - firstBlock >= blocks.length)
    {
      // A zero-length array starting at block 0 is re-based at the requested block before growing.
      if (firstBlock == 0 && blocks.length == 0)
      {
        firstBlock = minBlockIdx;
      }
      ensureBlock(minBlockIdx);
    }
    // A missing slot gets a fresh block before the row is created inside it.
    if (blocks[minBlockIdx - firstBlock] == null)
    {
      blocks[minBlockIdx - firstBlock] = newBlock();
    }
    // The row is created at its offset within the block, with the default width and the auto-size
    // flag.
    int base = getIntAt((int) minBlockIdx);
    return blocks[minBlockIdx - firstBlock].getOrCreateCell(rowIdx - base, getDefaultColumnWidth(), isAutoSized());
  }

  /**
   * Sets the <code>outlineLevel</code> property.
   */
  public final void setOutlineLevel(short outlineLevel)
  {
    this.outlineLevel = outlineLevel;
  }

  /**
   * Sets the <code>flag256</code> property.
   */
  public final void setFlag256(boolean f)
  {
    // Like every flag setter in this class, this sets the bit with `|=` and clears it with `&= ~`,
    // leaving the other bits unchanged; it fires no event.
    if (f)
    {
      flags |= 0x100;
    }
    else
    {
      flags &= ~0x100;
    }
  }

  /**
   * Selection of shapes is not tracked here: the getter always returns null and the setter does
   * nothing.
   */
  public Shape getSelectedShape()
  {
    return null;
  }

  public void setSelectedShape(Shape shape)
  {
    return;
  }

  /**
   * Applies a range change to the affected rows and, for whole columns, to the column sizes.
   */
  public void applyRangeChange(CellRange oldRange, CellRange newRange)
  {
    int idx, min, max;
    ChangeInfo ci;

    // Only stored rows that fall within the old range are visited, clipped to the used rows.
    min = Math.min(getLastRow(), oldRange.getLastRow());
    max = Math.max(getFirstRow(), oldRange.getFirstRow());
    for (idx = max; (idx <= min); ++idx)
    {
      CellRow data = getRow(idx);
      if (data != null)
      {
        // Rows also inside the new range move their content with `moveRange`; the others only
        // update for the old range.
        if (newRange == null || !newRange.containsRows(idx, idx))
        {
          data.updateRange(oldRange);
        }
        else
        {
          data.moveRange(oldRange, newRange);
        }
      }
    }

    // For a range that `isAtTopEdge` accepts, the column sizes are also changed using the
    // `ChangeInfo` from `computeChangeInfo`.
    if (oldRange.isAtTopEdge(workbook))
    {
      ci = computeChangeInfo(oldRange, newRange);
      getColumnSizes().setRangeSize((short) 0, ci);
    }
  }

  private ChangeInfo computeChangeInfo(CellRange prv, CellRange nxt)
  {
    // The old range's row span is used when there is no new range, when the new one covers the
    // old, or when their columns do not touch.
    if (prv == null || nxt == null ||
        nxt.coversBox(prv) ||
        !prv.touchesCell(nxt.getFirstColumn(), nxt.getLastColumn()))
    {
      return prv.rowSpan();
    }
    else
    {
      // Otherwise only the columns left uncovered are returned: old 2..8 and new 5..8 give (2, 5);
      // old 2..8 and new 2..4 give (5, 8).
      if (prv.getFirstColumn() < nxt.getFirstColumn())
      {
        return new ChangeInfo(prv.getFirstColumn(), nxt.getFirstColumn());
      }
      else
      {
        return new ChangeInfo(nxt.getLastColumn() + 1, prv.getLastColumn());
      }
    }
  }

  public final void setBooleanAt(int rowIdx, int blockIndex, boolean newValue, short styleFmt)
  {
    // Every value setter from here on creates the row through `getOrCreateRow` if needed and hands
    // the write, with the workbook, to the row.
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setBooleanValue(getWorkbook(), blockIndex, newValue, styleFmt);
  }

  public final void setByteAt(int rowIdx, int blockIndex, byte newValue, short styleFmt)
  {
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setByteValue(getWorkbook(), blockIndex, newValue, styleFmt);
  }

  public final void setBinaryAt(int rowIdx, int blockIndex, byte[] rgbVal, long rgbIdx, byte errVal, short styleFmt)
  {
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setBinaryValue(getWorkbook(), getSheetIndex(), rowIdx, blockIndex, rgbVal, rgbIdx, errVal, styleFmt);
  }

  public final void setStringAt(int rowIdx, int blockIndex, byte[] rgbVal, String strVal, byte cbType, short styleFmt)
  {
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setStringValue(getWorkbook(), getSheetIndex(), rowIdx, blockIndex, rgbVal, strVal, cbType, styleFmt);
  }

  public final void setNumberAt(int rowIdx, int blockIndex, double newValue, short styleFmt)
  {
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setNumber(getWorkbook(), blockIndex, newValue, styleFmt);
  }

  public final void setNumberAtFlagged(int rowIdx, int blockIndex, double newValue, short styleFmt, boolean blank)
  {
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setNumberValue(getWorkbook(), blockIndex, newValue, styleFmt, blank);
  }

  public final void setCellDataAt(int rowIdx, int blockIndex, CellData val)
  {
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setCellValue(blockIndex, val);
  }

  /**
   * Sets the style index of a cell.
   */
  public final void setStyleAt(int rowIdx, int blockIndex, short val)
  {
    OutlineRange range;
    CellRow dataRow = getRow(rowIdx);
    CellRow editRow;

    // A row with its own style, or a cell that already holds something, gets the style written
    // into that cell as a blank.
    if (dataRow != null && dataRow.hasStyleIndex())
    {
      dataRow.setBlankWithStyle(getWorkbook(), blockIndex, val);
    }
    else if (dataRow != null && dataRow.getValue(blockIndex).getShortValue() != -1)
    {
      dataRow.setBlankWithStyle(getWorkbook(), blockIndex, val);
    }
    else
    {
      // When a column entry exists, nothing is written if the column already has this style;
      // otherwise a row is created and the style is written into the cell.
      range = columnSizes.getEntryAt(blockIndex);
      if (range != null)
      {
        if (range.getAttrC() != val)
        {
          editRow = getOrCreateCell(rowIdx);
          // When the row's own style equals `val`, a clone of that format is added through
          // `addFormat`, and the returned index is stored instead of `val`.
          if (editRow.getStyleIndex() == val)
          {
            NumberFormats table = getWorkbook().getNumberFormats();
            val = (short) table.addFormat((Cell) table.get(val).clone(), editRow.getStyleIndex());
          }
          editRow.setBlankWithStyle(getWorkbook(), blockIndex, val);
        }
      }
      else
      {
        // With no column entry, the write is skipped only when both the current effective style
        // and the sheet default equal `val`; with default 15 and effective 15, setting 15 writes
        // nothing.
        if (getStyleIndexAt(rowIdx, blockIndex) != val
            || getDefaultStyle() != val)
        {
          getOrCreateRow(rowIdx).setBlankWithStyle(getWorkbook(), blockIndex, val);
        }
      }
    }
  }

  public final void setIntAt(int rowIdx, int blockIndex, int val, short aStyle)
  {
    CellRow dataRow = getOrCreateRow(rowIdx);
    dataRow.setIntValue(getWorkbook(), blockIndex, val, aStyle);
  }

  public final void setDefaultStyle(short val)
  {
    // Fires "cellData", unlike `setDefaultStyleFor`, which changes the same field silently.
    defaultStyle = val;
    firePropertyChange("cellData", null, null);
  }

  /**
   * Sets the default style when the range covers the entire sheet.
   */
  public final void setDefaultStyleFor(CellRange range, short styleIdx)
  {
    // Only a range covering the whole sheet changes the default; any other range is ignored here.
    if (range.isWholeSheet(workbook))
    {
      defaultStyle = styleIdx;
    }
  }

  /**
   * Stores the cell text with the given text runs.
   */
  public final void setRichTextAt(int rowIdx, int blockIndex, TextRun[] runs)
  {
    String rawText;
    // A quote-prefixed text cell loses its first displayed character, so "'abc" is stored as "abc"
    // and a text of length 1 or less becomes empty.
    if (getCell(rowIdx, blockIndex).isString() && getFormatAt(rowIdx, blockIndex).isQuotePrefix())
    {
      String formulaText = getDisplayText(rowIdx, blockIndex);
      if (formulaText.length() <= 1)
      {
        rawText = "";
      }
      else
      {
        rawText = formulaText.substring(1);
      }
    }
    else
    {
      rawText = getDisplayText(rowIdx, blockIndex);
    }

    RichTextRun richText = new RichTextRun(rawText, runs);
    // The rich text is added to the workbook and its index is stored as the cell's int value,
    // keeping the effective style of the cell.
    setIntAt(rowIdx, blockIndex, workbook.addEntryIndex(richText), getStyleIndexAt(rowIdx, blockIndex));

  }

  /**
   * Sets the chart data pointer.
   */
  public void setChartElement(ChartElement element)
  {
    // The cast requires the element to be a `ChartData`; null clears the chart, and `getSheetType`
    // returns 0 afterwards.
    this.chartData = (ChartData) element;
  }

  /**
   * Sets the <code>columnSizes</code> property.
   */
  public final void setColumnSizes(ColumnSizeModel columnSizes)
  {
    this.columnSizes = columnSizes;
    firePropertyChange("miscModified", null, null);
  }

  /**
   * Sets the <code>colLeft</code> property.
   */
  public final void setColLeft(int colLeft)
  {
    int oldColLeft = this.colLeft;
    this.colLeft = colLeft;
    // Old and new values are boxed for the event; the Unchecked variant below changes the field
    // silently.
    firePropertyChange("colLeft", new Integer(oldColLeft), new Integer(this.colLeft));
  }

  /**
   * Sets the <code>colLeft</code> property without firing an event.
   */
  public final void setColLeftUnchecked(int colLeft)
  {
    int oldColLeft = this.colLeft;
    this.colLeft = colLeft;
  }

  /**
   * Sets the <code>flag128</code> property.
   */
  public final void setFlag128(boolean flag128)
  {
    if (flag128)
    {
      flags |= 0x80;
    }
    else
    {
      flags &= ~0x80;
    }
  }

  public final void setDefaultColumnWidth(short val)
  {
    this.defaultColumnWidth = val;
  }

  /**
   * Sets the <code>autoSized</code> property.
   */
  public final void setAutoSized(boolean val)
  {
    autoSized = val;
  }

  public final void setAutoHeight(boolean is)
  {
    autoHeight = is;
  }

  /**
   * Accepts a count and does nothing.
   */
  public final void setRowHint(int rowCnt)
  {}

  /**
   * Sets the <code>flag1024</code> property.
   */
  public final void setFlag1024(boolean flag1024)
  {
    if (flag1024)
    {
      flags |= 0x400;
    }
    else
    {
      flags &= ~0x400;
    }
  }

  /**
   * Sets the <code>flag2048</code> property.
   */
  public final void setFlag2048(boolean flag2048)
  {
    if (flag2048)
    {
      flags |= 0x800;
    }
    else
    {
      flags &= ~0x800;
    }
  }

  public final void setStyleFlags(byte docFlags)
  {
    this.styleFlags = docFlags;
  }

  /**
   * Sets the <code>createdStamp</code> property.
   */
  public final void setCreatedStamp(long createdStamp)
  {
    this.createdStamp = createdStamp;
  }

  public final void setSpareB(int spareB)
  {
    this.spareB = spareB;
  }

  /**
   * Sets the <code>leftCol</code> property.
   */
  public final void setLeftCol(int leftCol)
  {
    int oldLeftCol = this.leftCol;
    this.leftCol = leftCol;
    firePropertyChange("leftCol", new Integer(oldLeftCol), new Integer(this.leftCol));
  }

  /**
   * Sets the <code>sheetName</code> property.
   */
  public void setName(String sheetName)
  {
    this.sheetName = sheetName;
    firePropertyChange("sheetName", null, null);
  }

  /**
   * Sets the <code>flags</code> property.
   */
  public final void setFlags(short flags)
  {
    this.flags = flags;
  }

  /**
   * Sets the <code>printSettings</code> property.
   */
  public final void setPrintSettings(PrintSettings printSettings)
  {
    this.printSettings = printSettings;
  }

  public final void setSelected(boolean val)
  {
    // Setting the selected bit marks the workbook as changed; clearing it does not.
    if (val)
    {
      visibilityFlags |= 64;
      getWorkbook().setHasChanges(true);
    }
    else
    {
      visibilityFlags &= ~((byte) 64);
    }
  }

  /**
   * Sets the <code>flag32768</code> property.
   */
  public final void setFlag32768(boolean flag32768)
  {
    if (flag32768)
    {
      flags |= 0x8000;
    }
    else
    {
      flags &= ~0x8000;
    }
  }

  /**
   * Accepts the rows and does nothing.
   */
  public final void setCellRows(CellRow[] cellRows)
  {
  }

  /**
   * Sets the block range and fills every block with a new filled block.
   */
  public final void fillBlockRange(int lowRowIdx, int uppRowIdx)
  {
    // Every slot in the new range gets a new filled block, so any block already there is replaced.
    // An end index of -1 leaves no array, and nothing is filled.
    setBlockRange(lowRowIdx, uppRowIdx);
    if (blocks != null)
    {
      for (int i = 0; i < blocks.length; ++i)
      {
        blocks[i] = newFilledBlock();
      }
    }
  }

  /**
   * Sets the row top without firing an event.
   */
  public final void setRowTopUnchecked(int rowTop)
  {
    int oldRowTop = this.rowTop;
    this.rowTop = rowTop;
  }

  public final void setRowTop(int rowTop)
  {
    int oldRowTop = this.rowTop;
    this.rowTop = rowTop;
    firePropertyChange("rowTop", new Integer(oldRowTop), new Integer(this.rowTop));
  }

  /**
   * Sets the <code>selection</code> property.
   */
  public final void setCellSelection(ParsedFormula selection)
  {
    // The previous selection is cloned for the event. A new non-null selection is stamped with
    // this sheet's page index; null is also accepted.
    ParsedFormula tmp = null;
    if (cellSelection != null)
    {
      tmp = (ParsedFormula) cellSelection.clone();
    }
    cellSelection = selection;
    if (cellSelection != null)
    {
      cellSelection.setSheetIndex(DocUtils.pageIndexOf(this));
    }
    selectionChanged(tmp, selection);
  }

  /**
   * Sets the <code>kindBits</code> property.
   */
  public final void setKindBits(byte kindBits)
  {
    // Keeps the upper bits and ORs in `kindBits`, so the argument must fit in the low four bits,
    // or its extra bits are added to the others.
    this.visibilityFlags = (byte) ((visibilityFlags & ~15) | kindBits);
  }

  public final void setShowFormulas(boolean show)
  {
    // Returns early when nothing changes, so the event fires only on a real change.
    if (show == isShowFormulas())
    {
      return;
    }
    Boolean oldShow = new Boolean(isShowFormulas());
    if (show)
    {
      flags |= 0x2;
    }
    else
    {
      flags &= ~(0x2);
    }
    firePropertyChange("showFormulas", oldShow, new Boolean(show));
  }

  public final void setFlag4(boolean flag4)
  {
    if (flag4)
    {
      flags |= 0x4;
    }
    else
    {
      flags &= ~0x4;
    }
  }

  /**
   * Sets the <code>flag512</code> property.
   */
  public final void setFlag512(boolean flag512)
  {
    if (flag512)
    {
      flags |= 0x200;
      // Turning this bit on also creates the column and row level sets if they are missing;
      // turning it off keeps them.
      ensureColumnLevels();
      ensureRowLevels();
    }
    else
    {
      flags &= ~0x200;
    }
  }

  public final void setPageBreak(boolean pageBreak)
  {
    // Changing this bit changes which zoom `getActiveZoom` uses; the event fires only on a real
    // change.
    if (pageBreak == isPageBreak())
    {
      return;
    }
    Boolean oldBreak = new Boolean(isPageBreak());
    if (pageBreak)
    {
      flags |= 0x1;
    }
    else
    {
      flags &= ~0x1;
    }
    firePropertyChange("pageBreak", oldBreak, new Boolean(pageBreak));
  }

  /**
   * Sets the frozen hint unless it is locked.
   */
  public void markFrozenHint()
  {
    // Has no effect while the hint is locked; `setFrozenHints` sets both values regardless of the
    // lock.
    if (!frozenHintLocked)
    {
      frozenHint = true;
    }
  }

  /**
   * Sets the <code>frozenHint</code> and <code>frozenHintLocked</code> property.
   */
  public void setFrozenHints(boolean frozenHint, boolean locked)
  {
    this.frozenHint = frozenHint;
    this.frozenHintLocked = locked;
  }

  /**
   * Sets the <code>flag8</code> property.
   */
  public final void setFlag8(boolean flag8)
  {
    if (flag8)
    {
      flags |= 0x8;
    }
    else
    {
      flags &= ~0x8;
    }
  }

  /**
   * Sets the <code>flag16</code> property.
   */
  public final void setFlag16(boolean flag16)
  {
    if (flag16)
    {
      flags |= 0x10;
    }
    else
    {
      flags &= ~0x10;
    }
  }

  /**
   * Sets the <code>flag8192</code> property.
   */
  public final void setFlag8192(boolean flag8192)
  {
    if (flag8192)
    {
      flags |= 0x2000;
    }
    else
    {
      flags &= ~0x2000;
    }
  }

  /**
   * Sets the <code>visibility</code> property.
   */
  public final void setVisibility(byte visibility)
  {
    // Replaces only the 0x30 bits, so the argument must not carry other bits.
    visibilityFlags = (byte) ((visibilityFlags & ~0x30) | visibility);
    firePropertyChange("sheetVisibility", null, null);
  }

  /**
   * Sets the <code>topRow</code> property.
   */
  public final void setTopRow(int topRow)
  {
    int oldTopRow = this.topRow;
    this.topRow = topRow;
    firePropertyChange("topRow", new Integer(oldTopRow), new Integer(this.topRow));
  }

  /**
   * Sets the <code>flag16384</code> property.
   */
  public final void setFlag16384(boolean flag16384)
  {
    if (flag16384)
    {
      flags |= 0x4000;
    }
    else
    {
      flags &= ~0x4000;
    }
  }

  /**
   * Sets the <code>flag4096</code> property.
   */
  public final void setFlag4096(boolean flag4096)
  {
    if (flag4096)
    {
      flags |= 0x1000;
    }
    else
    {
      flags &= ~0x1000;
    }
  }

  public final void setFlag32(boolean f32)
  {
    if (f32)
    {
      flags |= 0x20;
    }
    else
    {
      flags &= ~0x20;
    }
    // Fires "multiSheetSelectionChanged" on every call, even when the bit already had that value.
    firePropertyChange("multiSheetSelectionChanged", null, null);
  }

  public final void setModifiedStamp(long modifiedStamp)
  {
    this.modifiedStamp = modifiedStamp;
  }

  public final void setX(int x)
  {
    int oldX = this.x;
    this.x = x;
    firePropertyChange("x", new Integer(oldX), new Integer(this.x));
  }

  public final void setXUnchecked(int x)
  {
    int oldX = this.x;
    this.x = x;
  }

  public final void setY(int y)
  {
    int oldY = this.y;
    this.y = y;
    firePropertyChange("y", new Integer(oldY), new Integer(this.y));
  }

  public final void setYUnchecked(int y)
  {
    int oldY = this.y;
    this.y = y;
  }

  public final void setZoomActive(float newZoom)
  {
    Float oldZoom = null;
    // Writes whichever zoom `getActiveZoom` currently reads, so changing the page-break bit later
    // switches to the other, untouched value.
    if (isPageBreak())
    {
      oldZoom = new Float(zoomSecondary);
      zoomSecondary = newZoom;
    }
    else
    {
      oldZoom = new Float(zoom);
      zoom = newZoom;
    }
    firePropertyChange("zoom", oldZoom, new Float(newZoom));
  }

  public final void setZoomInactive(float zoomInactive)
  {
    // The mirror of `setZoomActive`: writes the zoom that is not currently shown.
    Float oldZoom = null;
    if (isPageBreak())
    {
      oldZoom = new Float(zoom);
      zoom = zoomInactive;
    }
    else
    {
      oldZoom = new Float(zoomSecondary);
      zoomSecondary = zoomInactive;
    }
    firePropertyChange("zoom", oldZoom, new Float(zoomInactive));
  }

  public final void setZoomSecondary(float zoom)
  {
    Float oldZoom = new Float(zoomSecondary);
    this.zoomSecondary = zoom;
    firePropertyChange("zoom", oldZoom, new Float(zoomSecondary));
  }

  public final void setZoomRatio(int x, int y)
  {
    // Float division: (3, 2) gives 1.5 and (3, 4) gives 0.75, which then becomes the active zoom.
    float nextZoom = (float) x / y;
    setZoomActive(nextZoom);
  }

  public final void setZoomPrimary(float zoom)
  {
    // Sets the normal-view zoom directly, without an event and whatever the page-break bit says.
    this.zoom = zoom;
  }

  /**
   * Sets the print area: merges contained ranges, trims whole rows and columns to the used area,
   * stores the "Print_Area" name and fits the row and column references to the new area.
   */
  public final void setPrintAreaRegion(Region printArea)
  {
    int idx, otherIdx;
    CellRange range, other;

    // A null area only makes the sheet visible again and then clears the stored name and resets
    // the breaks below.
    if (printArea == null)
    {
      setVisible(true);
    }
    else
    {
      // Ranges inside other ranges are merged away; `idx` is stepped back after each removal so
      // the range that moves into that slot is checked too.
      if (printArea.getSize() > 1)
      {
        for (idx = 0; idx < printArea.getSize(); ++idx)
        {
          range = printArea.getRange(idx);
          for (otherIdx = idx + 1; otherIdx < printArea.getSize(); ++otherIdx)
          {
            other = printArea.getRange(otherIdx);
            // When an earlier range covers a later one, the later one takes the covering bounds
            // and the earlier one is removed, so the covering range keeps the later position.
            if (range.coversBox(other))
            {
              other.setBounds(range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
              printArea.removeAt(idx);
              --idx;
              break;
            }
            if (other.coversBox(range))
            {
              printArea.removeAt(idx);
              --idx;
              break;
            }
          }
        }
      }

      // Whole-row ranges are trimmed to the last used column and whole-column ranges to the last
      // used row; a result of 0 removes the range.
      for (idx = 0; idx < printArea.getSize(); ++idx)
      {
        range = printArea.getRange(idx);
        if (range.isAtLeftEdge(workbook))
        {
          int lastCol = getMaxExtentInRange(range.getFirstRow(), range.getLastRow());
          if (lastCol == 0)
          {
            printArea.removeAt(idx--);
          }
          else
          {
            range.setLastColumn(lastCol);
          }
        }
        else if (range.isAtTopEdge(workbook))
        {
          int lastRow = findLastBetween(range.getFirstColumn(), range.getLastColumn());
          if (lastRow == 0)
          {
            printArea.removeAt(idx--);
          }
          else
          {
            range.setLastRow(lastRow);
          }
        }
      }

      // An area left with no ranges is stored as no print area.
      if (printArea.getSize() == 0)
      {
        printArea = null;
      }
      setVisible(false);
    }

    Workbook wbook = getWorkbook();
    int sheetIdx = getSheetIndex();
    DefinedNames nameTab = wbook.getCellStore();

    // Any existing "Print_Area" name for this sheet is removed before the new one is stored, so at
    // most one remains.
    DefinedName dfn = nameTab.findEntry("Print_Area", sheetIdx);
    if (dfn != null)
    {
      nameTab.removeEntryItem(dfn);
    }

    if (printArea != null)
    {
      nameTab.storeEntry("Print_Area", sheetIdx, printArea, false);

      // Collects the breaks already fitted, so a later range that also touches a break does not
      // change it again.
      List newSpecs = new ArrayList();

      for (idx = 0; idx < printArea.getSize(); ++idx)
      {
        CellRange r2 = printArea.getRange(idx);
        List leftRights = getCellRefs().getItems();
        for (int idx1 = 0; idx1 < leftRights.size(); ++idx1)
        {
          IndexSpan ref = (IndexSpan) leftRights.get(idx1);
          // A row break whose index lies in the range and whose column span touches it is fitted
          // to the range's columns, unless it matches the header rows.
          if (r2.containsRow(ref.getIndex()) && r2.touchesCell(ref.getBegin(), ref.getEnd())
              && !ParsedToken.isHeaderRowMatch(this, ref) && !newSpecs.contains(ref))
          {
            ref.setBegin(r2.getFirstColumn());
            ref.setEnd(r2.getLastColumn());
            newSpecs.add(ref);
          }
        }
        List rightLefts = getColumnRefList().getItems();
        for (int idx1 = 0; idx1 < rightLefts.size(); ++idx1)
        {
          IndexSpan ref = (IndexSpan) rightLefts.get(idx1);
          // A column break is fitted the same way to the range's rows, here only when its row span
          // lies within the range.
          if (r2.containsColumn(ref.getIndex()) && r2.containsCell(ref.getBegin(), ref.getEnd())
              && !ParsedToken.isHeaderColMatch(this, ref) && !newSpecs.contains(ref))
          {
            ref.setBegin(r2.getFirstRow());
            ref.setEnd(r2.getLastRow());
            newSpecs.add(ref);
          }
        }
      }
    }
    else
    {
      // Without a print area, each row break not matching the header rows removes later breaks at
      // the same index and is stretched back across every column.
      List leftRights = getCellRefs().getItems();
      short lastColumn = wbook.getMaxCol();
      for (int idx1 = 0; idx1 < leftRights.size(); ++idx1)
      {
        IndexSpan ref = (IndexSpan) leftRights.get(idx1);
        if (!ParsedToken.isHeaderRowMatch(this, ref))
        {
          // drop later references to the same index
          for (int idx2 = idx1 + 1; idx2 < leftRights.size(); ++idx2)
          {
            if (((IndexSpan) leftRights.get(idx2)).getIndex() == ref.getIndex())
            {
              leftRights.remove(idx2);
              --idx2;
            }
          }
          ref.setBegin(0);
          ref.setEnd(lastColumn);
        }
      }

      List rightLefts = getColumnRefList().getItems();
      int lastRowIdx = wbook.getMaxRow();
      for (int idx1 = 0; idx1 < rightLefts.size(); ++idx1)
      {
        IndexSpan ref = (IndexSpan) rightLefts.get(idx1);
        if (!ParsedToken.isHeaderColMatch(this, ref))
        {
          // drop later references to the same index
          for (int idx2 = idx1 + 1; idx2 < rightLefts.size(); ++idx2)
          {
            if (((IndexSpan) rightLefts.get(idx2)).getIndex() == ref.getIndex())
            {
              rightLefts.remove(idx2);
              --idx2;
            }
          }
          // Column breaks get the same treatment, stretched over every row.
          ref.setBegin(0);
          ref.setEnd(lastRowIdx);
        }
      }
    }
  }

  @Override
  public String toString()
  {
    return "SheetName=" + getName();
  }

  public TextFormat createTextFormat(Shape shape)
  {
    return new RichText();
  }

  /**
   * Returns the <code>alternateName</code> property.
   */
  public String getAlternateName()
  {
    return alternateName;
  }

  /**
   * Sets the <code>alternateName</code> property.
   */
  public void setAlternateName(String alternateName)
  {
    this.alternateName = alternateName;
  }

  public void shapeChanged(ShapeChangeEvent gee)
  {
    // Only selection and bounds events are expected; `shapeListChanged` subscribes only to those
    // two keys.
    EventKey key = gee.getKey();
    if (key == Shape.SELECTION)
    {
      Shape source = (Shape) gee.getSource();
      shapeSelectionChanged(source);
      Object value = gee.getNewValue();
      Object newValue = null;
      // The event carries the shape only when the new value is null or false; any other value
      // sends null.
      if (value == null || (value instanceof Boolean && !((Boolean) value).booleanValue()))
      {
        newValue = gee.getSource();
      }
      firePropertyChange("shapeSelection", null, newValue);
    }
    else if (key == Shape.BOUNDS)
    {
      firePropertyChange("shapeBounds", null, null);
    }
    else
    {
      // Any other key is treated as an error and thrown as `IllegalArgumentException`.
      throw new IllegalArgumentException("Unknown event key : " + key);
    }
  }

  protected void shapeSelectionChanged(Shape shape)
  {}

  public void shapeListChanged(ShapeListEvent fiSource)
  {
    Shape newValue = null;
    Shape source = fiSource.getShape();
    // Type 0 subscribes this sheet to the shape's selection and bounds events and reports the
    // shape, type 1 unsubscribes and reports null, and type 2 only reports the shape. An event
    // fires for every type.
    switch (fiSource.getType())
    {
      case 0:
        source.addListener(Shape.SELECTION, this);
        source.addListener(Shape.BOUNDS, this);
        newValue = source;
        break;
      case 1:
        source.removeListener(Shape.SELECTION, this);
        source.removeListener(Shape.BOUNDS, this);
        break;
      case 2:
        newValue = source;
        break;
      default:
        break;
    }
    getWorkbook().fireSheetPropertyChange(this, "shapeListChanged", null, newValue);
  }

  public static int combineModes(boolean printsRow, boolean printsColumn)
  {
    // Row printing adds 2 and column printing adds 1, so both give 3 and neither gives 0.
    if (printsRow)
    {
      return (printsColumn) ? 3 : 2;
    }

    return (printsColumn) ? 1 : 0;
  }

  /**
   * Returns the <code>lastSelectedIndex</code> property.
   */
  public int getLastSelectedIndex()
  {
    return lastSelectedIndex;
  }

  /**
   * Sets the <code>lastSelectedIndex</code> property.
   */
  public void setLastSelectedIndex(int lastSelectedIndex)
  {
    this.lastSelectedIndex = lastSelectedIndex;
  }

  /**
   * Returns the <code>autoFilter</code> property.
   */
  public AutoFilter getAutoFilter()
  {
    return autoFilter;
  }

  /**
   * Sets the <code>autoFilter</code> property.
   */
  public void setAutoFilter(AutoFilter autoFilter)
  {
    this.autoFilter = autoFilter;
  }

  /**
   * Returns the <code>colRanges</code> property.
   */
  public final ObjectList2 getColRanges()
  {
    return colRanges;
  }

  /**
   * Returns the <code>rowRanges</code> property.
   */
  public final ObjectList2 getRowRanges()
  {
    return rowRanges;
  }

  public boolean isRowFlagD()
  {
    return getFlagSet().getFlagD();
  }

  public void setRowFlagD(boolean anObs)
  {
    getFlagSet().setFlagD(anObs);
  }

  public boolean isRowFlagE()
  {
    return getFlagSet().getFlagE();
  }

  public void setRowFlagE(boolean val)
  {
    getFlagSet().setFlagE(val);
  }

  /**
   * Sets the hidden state of the rows in the range and updates the row next to it.
   */
  public final void setRowsFlag(int offset, int offsetMax, boolean selectionAppend)
  {
    // Rows are created when missing so the suppressed state is kept even for rows with no data;
    // the row next to the range is then updated through `updateEdgeCell`.
    for (int i = offset; i <= offsetMax; ++i)
    {
      CellRow row = getOrCreateCell(i);
      row.setSuppressed(selectionAppend);
    }
    updateEdgeCell(offset, offsetMax, selectionAppend);
  }

  /**
   * Hides or shows the rows of the selection.
   */
  public final void applySelection(ParsedFormula selection, boolean selectBlock, boolean pRow)
  {
    // With `selectBlock` each range's rows are suppressed; without it they are released. Both
    // paths then update the neighbouring rows, the auto filter and the selection's sheet index.
    int selCount = selection.getSize();

    if (selectBlock)
    {
      int count = selection.getSize();
      for (int i = 0; i < count; ++i)
      {
        CellRange range = selection.getRange(i);
        // A range that `isAtTopEdge` accepts suppresses every stored row at once through
        // `resetCellFlags` and then processes all ranges, and it does so again for each such
        // range.
        if (range.isAtTopEdge(workbook))
        {
          resetCellFlags();
          applySelectionRows(selection, selectBlock, pRow);
        }
        else
        {
          // Other ranges suppress their own rows; a range starting at row 0 also resets the top
          // row to 0.
          int offset = range.getFirstRow();
          setRowsFlag(offset, range.getLastRow(), true);
          if (offset == 0)
          {
            setTopRow(offset);
          }
        }
      }
    }
    else
    {
      int top, bottom;
      // A default width of zero, as left by `resetCellFlags`, is replaced with the static default
      // before rows are released.
      short defWidth = getDefaultColumnWidth();
      if (defWidth == 0)
      {
        defWidth = defaultWidth;
        setDefaultColumnWidth(defWidth);
      }

      for (int i = 0; i < selCount; ++i)
      {
        CellRange range = selection.getRange(i);
        top = Math.max(getFirstRow(), range.getFirstRow());
        bottom = Math.min(getLastRow(), range.getLastRow());
        for (int rIdx = top; rIdx <= bottom; ++rIdx)
        {
          CellRow cRow = getRow(rIdx);
          if (cRow != null)
          {
            // Only stored rows in the used area are touched; a released row whose visible level is
            // 0 gets the default width as its level.
            cRow.setSuppressed(selectBlock);
            if (cRow.getVisibleLevel() == 0)
            {
              cRow.setLevel(defWidth);
            }
          }
        }
        if (top == 0)
        {
          setTopRow(top);
        }
      }
      applySelectionRows(selection, selectBlock, pRow);
    }

    // The auto filter, if any, hides or shows the same ranges as the rows.
    AutoFilter auto = getAutoFilter();
    if (auto != null)
    {
      if (selectBlock)
      {
        auto.hideRanges(selection);
      }
      else
      {
        auto.showRanges(selection);
      }
    }
    // The selection is stamped with this sheet's page index before "cellData" fires.
    selection.setSheetIndex(DocUtils.pageIndexOf(this));
    firePropertyChange("cellData", null, null);
  }

  private void applySelectionRows(ParsedFormula selection, boolean append, boolean pRow)
  {
    // `append` selects `updateEdgeCell` for each range; otherwise `updateRowRanges` clears
    // collapse marks.
    for (int i = 0; i < selection.getSize(); i++)
    {
      CellRange range = selection.getRange(i);
      if (append)
      {
        updateEdgeCell(range.getFirstRow(), range.getLastRow(), append);
      }
      else
      {
        updateRowRanges(range, pRow);
      }
    }
  }

  private void updateRowRanges(CellRange range, boolean pRow)
  {
    Span span;
    int index;
    CellRow row;

    // Flag D picks the side: when set, the row after a span; when clear, the row before it.
    KeyedArray result = getRangeResolver().getSeriesRange(range, true);
    boolean decrement = getFlagSet().getFlagD();

    if (!pRow)
    {
      for (int i = 0; i < result.getCount(); i++)
      {
        span = result.get(i);
        // For spans from the range resolver, the row is the span's end, or its start minus 2; a
        // collapsed row there is expanded.
        if (decrement)
        {
          index = span.getEnd();
        }
        else
        {
          index = span.getStart() - 2;
        }

        row = getRow(index);
        if (row != null && row.isCollapsed())
          row.setCollapsed(false);

      }
    }
    else
    {
      // With `pRow` the row just after the range, or the one just before it (never below 0), is
      // expanded if it is collapsed. For rows 4..9 with flag D clear, that is row 3.
      if (decrement)
      {
        index = range.getLastRow() + 1;
      }
      else
      {
        index = range.getFirstRow() - 1;
        if (index < 0)
        {
          index = 0;
        }
      }

      if (getRow(index) != null && getRow(index).isCollapsed())
        getRow(index).setCollapsed(false);

    }
  }

  private void updateEdgeCell(int lo, int hi, boolean append)
  {
    // With flag D the boundary is `hi` and the edge row is `hi + 1`; otherwise the boundary is
    // `lo` and the edge row is `lo - 1`. Nothing happens at the grid's first or last row.
    int prevIdx = -1;
    int nextIdx = -1;
    if (getFlagSet().getFlagD())
    {
      if (hi >= workbook.getMaxRow())
      {
        return;
      }
      prevIdx = hi;
      nextIdx = hi + 1;
    }
    else
    {
      if (lo <= 0)
      {
        return;
      }
      prevIdx = lo;
      nextIdx = lo - 1;
    }
    CellRow curRow = getRow(prevIdx);
    CellRow edgeRow = getRow(nextIdx);
    // No row at the boundary means nothing to compare, so nothing changes; a missing edge row is
    // created.
    if (curRow == null)
    {
      return;
    }
    if (edgeRow == null)
    {
      edgeRow = getOrCreateCell(nextIdx);
    }
    byte curLevel = curRow.getOutlineLevel();
    byte edgeLevel = edgeRow.getOutlineLevel();
    // The edge row takes the collapse state only when the boundary row's outline level is deeper:
    // boundary level 2 against edge level 1 sets it, equal levels do not.
    if (curLevel > edgeLevel)
    {
      edgeRow.setCollapsed(append);
    }
  }

  public final void resetCellFlags()
  {
    // Sets the default width to zero and suppresses every stored row; `applySelection` restores
    // the width later.
    setDefaultColumnWidth((short) (0));
    int lo = getFirstRow();
    int hi = getLastRow();
    CellRow row;
    for (int rIdx = lo; rIdx <= hi; ++rIdx)
    {
      row = getRow(rIdx);
      if (row == null)
      {
        continue;
      }
      row.setSuppressed(true);
    }
  }

  /**
   * Returns the <code>rangeResolver</code> property.
   */
  public RangeResolver getRangeResolver()
  {
    return rangeResolver;
  }

  /**
   * Finds the last populated row from the base row over the given count, also taking the shape anchors into account.
   * 
   * @param rowOffset the index of the row to use as a base.
   * @param bound the number of rows to check.
   * @return the last populated row.
   */
  public final int findMaxRowIndex(int rowOffset, int bound)
  {
    // Rows in [rowOffset, rowOffset + bound) with a last index of 0 or more raise the result.
    // Shape anchors anywhere on the sheet can raise it further, whatever the window. With no hit
    // the result is `rowOffset`.
    int lastIdx = rowOffset;
    for (int i = 0; i < bound; i++)
    {
      if (getRow(rowOffset + i) != null
          && getRow(rowOffset + i).getLastIndex() >= 0)
      {
        lastIdx = rowOffset + i;
      }
    }

    int shapeCount = shapeList.getShapeCount();
    for (int row = 0; row < shapeCount; ++row)
    {
      Shape shape = shapeList.getShape(row);
      ShapeAnchor listShape = (ShapeAnchor) shape.getAnchor();
      if (listShape == null)
      {
        continue;
      }
      int listRow = listShape.getBounds().getRow2();
      if (lastIdx < listRow)
      {
        lastIdx = listRow;
      }
    }
    return lastIdx;
  }

  public LevelRangeSet getRowLevels()
  {
    return rowLevels;
  }

  public LevelRangeSet ensureRowLevels()
  {
    // Created lazily on first use; row levels are built with the column-size model, while column
    // levels are built from the sheet alone.
    if (rowLevels == null)
    {
      rowLevels = new LevelRangeSet(this, getColumnSizes());
    }
    return rowLevels;
  }

  public void resetRowLevels()
  {
    rowLevels = null;
  }

  public LevelRangeSet getColumnLevels()
  {
    return columnLevels;
  }

  public void resetColumnLevels()
  {
    columnLevels = null;
  }

  public LevelRangeSet ensureColumnLevels()
  {
    if (columnLevels == null)
    {
      columnLevels = new LevelRangeSet(this);
    }
    return columnLevels;
  }

  public CellIterator2 createRangeIterator(CellIterator2 iter, byte flags)
  {
    // Limits the iterator to the used area, from the first used row and the smallest used column
    // to the last ones.
    iter = initRange(iter, flags,
                     getFirstRow(), getMinColumn(),
                     getLastRow(), getLastColumn());
    return iter;
  }

  public CellIterator2 newRangeIterator(byte flags)
  {
    return new CellIterator2(this, flags, getFirstRow(),
                                 (short) (0), getLastRow(), workbook.getMaxCol());
  }

  public CellIterator newCellIterator(CellRow row, byte flags)
  {
    return new CellIterator(row, flags, (short) (0), workbook.getMaxCol());
  }

  public CellCursor newCellCursor()
  {
    return new CellCursor(this, getFirstRow(), getLastRow());
  }

  public short getMaxCol()
  {
    return workbook.getMaxCol();
  }

  public int getMaxRow()
  {
    return workbook.getMaxRow();
  }

  /**
   * Returns false when a row between the two indexes carries data beyond the default style.
   */
  public boolean isFreeRange(int rowIdx, int highRowIdx)
  {
    // Both rows are turned into block numbers. The range counts as free when it lies outside the
    // block array, or when no row checked has data beyond the default style.
    short lowBlockIdx = getShortAt(rowIdx);
    short highBlockIdx = getShortAt(highRowIdx);

    if (lowBlockIdx > getShortCount() || highBlockIdx < firstBlock)
    {
      return true;
    }
    SparseCellArray page = getBlock(lowBlockIdx);
    final int firstRow = getIntAt((int) lowBlockIdx);
    if (lowBlockIdx == highBlockIdx)
    {
      if (page == null)
      {
        return true;
      }
      // Within one block, `getKind` and `getFlags` give the lowest and highest row offsets that
      // are checked; a range entirely outside them is free.
      if (rowIdx > firstRow + page.getFlags() || highRowIdx < firstRow + page.getKind())
      {
        return true;
      }
      int lower = Math.max(page.getKind(), rowIdx - firstRow);
      int upper = Math.min(page.getFlags(), highRowIdx - firstRow);
      CellRow row;
      for (int i = lower; i <= upper; ++i)
      {
        row = page.getCell(i);
        if (row == null)
        {
          continue;
        }

        if (row.hasData(defaultStyle))
        {
          return false;
        }
      }

      return true;
    }

    // When the rows lie in different blocks, the first and last blocks are checked, and a missing
    // block counts as free.
    SparseCellArray lastPage = getBlock(highBlockIdx);
    final int lastFirstRow = getIntAt((int) highBlockIdx);
    if (page == null)
    {
      if (lastPage == null)
      {
        return true;
      }
      return isFreeInFirstBlock(lastPage, lastFirstRow, highRowIdx);
    }

    if (lastPage == null)
    {
      return isFreeInLastBlock(page, firstRow, rowIdx);
    }

    return isFreeInFirstBlock(lastPage, lastFirstRow, highRowIdx)
           && isFreeInLastBlock(page, firstRow, rowIdx);
  }

  private boolean isFreeInFirstBlock(SparseCellArray lastPage, final int lastFirstRowIdx, int upperRowIdx)
  {
    // Checks the given block from its `getKind` offset up to `upperRowIdx`; a bound below that
    // start is free at once.
    if (upperRowIdx < lastFirstRowIdx + lastPage.getKind())
    {
      return true;
    }
    int upper = upperRowIdx - lastFirstRowIdx;
    CellRow row;
    for (int i = lastPage.getKind(); i <= upper; ++i)
    {
      row = lastPage.getCell(i);
      if (row == null)
      {
        continue;
      }
      if (row.hasData(defaultStyle))
      {
        return false;
      }
    }
    return true;
  }

  private boolean isFreeInLastBlock(SparseCellArray page, final int firstRowIdx, int lowerRowIdx)
  {
    // Checks the given block from `lowerRowIdx` up to its `getFlags` offset; a bound past that end
    // is free at once.
    if (lowerRowIdx > firstRowIdx + page.getFlags())
    {
      return true;
    }
    int lower = lowerRowIdx - firstRowIdx;
    byte sheetRowHigh = page.getFlags();
    CellRow row;
    for (int i = lower; i <= sheetRowHigh; ++i)
    {
      row = page.getCell(i);
      if (row == null)
      {
        continue;
      }
      if (row.hasData(defaultStyle))
      {
        return false;
      }
    }
    return true;
  }

  public final void compactBlocks()
  {
    if (blocks == null)
    {
      return;
    }
    // Each block is compacted first, and a block whose `isEditable` returns true afterwards is
    // dropped; the empty edges are then trimmed.
    for (int zblocki = 0; zblocki < blocks.length; zblocki++)
    {
      if (blocks[zblocki] == null)
      {
        continue;
      }
      blocks[zblocki].compact();
      if (blocks[zblocki].isEditable())
      {
        blocks[zblocki] = null;
      }
    }
    // Trimming moves `firstBlock`, so block numbers from before this call may no longer map to the
    // same slots.
    trimBlocksEdges();
  }

  public final void trimBlocksEdges()
  {
    if (getShortCount() == -1)
    {
      return;
    }

    // Find leading and trailing blocks which are empty
    int lIdx = countLeadingEmptyBlocks();

    // When every block is empty the array is dropped and `firstBlock` reset to 0.
    if (lIdx == blocks.length)
    {
      firstBlock = 0;
      blocks = null;
    }
    else
    {
      int tIdx = countTrailingEmptyBlocks();

      // Only the blocks from `lIdx` to `tIdx` are kept: six slots with `lIdx` 1 and `tIdx` 3
      // become three, and `firstBlock` rises by 1.
      if (lIdx > 0 || tIdx < blocks.length - 1)
      {
        firstBlock += lIdx;

        int length = tIdx - lIdx + 1;
        shiftBlocks(lIdx, 0, length, tIdx, length);
      }

    }
  }

  private int countLeadingEmptyBlocks()
  {
    int length = blocks.length;

    // Besides counting, this nulls any block whose `isEditable` returns true on the way in; the
    // trailing count does the same from the end.
    for (int idx = 0; idx < length; idx++)
    {
      if (blocks[idx] == null)
        continue;

      if (blocks[idx].isEditable())
        blocks[idx] = null;
      else
        return idx;
    }

    return length;
  }

  private int countTrailingEmptyBlocks()
  {
    // -1 means every block is empty, a case `trimBlocksEdges` has already handled before calling
    // this.
    for (int idx = blocks.length - 1; idx > -1; idx--)
    {
      if (blocks[idx] == null)
        continue;

      if (blocks[idx].isEditable())
        blocks[idx] = null;
      else
        return idx;

    }
    return -1;
  }

  public ShrinkToFitLayout getShrinkLayout()
  {
    return shrinkLayout;
  }

  /**
   * Replaces the blocks array with a new one of the given length, copying the blocks from the original offset
   * and, when the copied part does not reach the end of either array, the tail from the original endpoint.
   * 
   * @param originalOffset the index at which to start copying from the original array.
   * @param newOffset the index at which to start placing the original elements in the new array.
   * @param originalLength the number of elements to copy from the original array.
   * @param originalEndpoint the start of the tail copied to the end of the new array.
   * @param newLength the length of the new array.
   */
  protected void shiftBlocks(int originalOffset, int newOffset, int originalLength, final int originalEndpoint, int newLength)
  {
    SparseCellArray[] newBlocks = new SparseCellArray[newLength];
    System.arraycopy(blocks, originalOffset, newBlocks, newOffset, originalLength);

    // The tail copy runs only when the copied part reaches the end of neither array; in
    // `trimBlocksEdges` it fills the new array, so no tail is copied.
    if (!(newOffset + originalLength == newBlocks.length || originalOffset + originalLength == blocks.length))
    {
      System.arraycopy(blocks, originalEndpoint, newBlocks, newLength - (blocks.length - originalEndpoint), blocks.length - originalEndpoint);

    }
    blocks = newBlocks;
  }

  private void initShrinkLayout()
  {
    shrinkLayout = new ShrinkToFitLayout(this);

  }

  /**
   * Returns true when no cell of the range holds a value.
   */
  public final boolean isBlankRange(CellRange range)
  {
    // The rows are clipped to the used area and missing rows count as blank, so a range that lies
    // entirely outside the used rows is blank.
    int lastRowIdx = Math.min(range.getLastRow(), getLastRow());
    for (int rowIdx = Math.max(range.getFirstRow(), getFirstRow()); rowIdx <= lastRowIdx; ++rowIdx)
    {
      CellRow row = getRow(rowIdx);
      if ((row != null) && !row.isEmptyOrBlankIn(range.getFirstColumn(), range.getLastColumn()))
      {
        return false;
      }
    }
    return true;
  }
}
