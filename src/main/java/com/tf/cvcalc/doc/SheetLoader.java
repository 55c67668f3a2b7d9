/*
 * Finds workbooks referenced by a formula context among the windows of the current
 * DocumentRegistry by matching their stored path strings against a reference. When no open
 * workbook matches, it imports one through ImportFilterUtil. loadCellInto copies boolean, numeric,
 * string and error cells from a source sheet's range into a CVSheet kept by an ExportRange.
 * getCount lazily adds one locked ExportRange to this list, whose sheets are never filled.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import com.tf.cvcalc.base.util.IndexedList;
import com.tf.cvcalc.doc.filter.ImportFilterUtil;
import com.tf.cvcalc.doc.util.CellData;

/**
 * Finds the open or importable workbooks a workbook refers to and copies
 * their cell values into the sheets of an export range.
 */
public class SheetLoader extends IndexedList
{
  /**
   * -1 until getCount adds the locked range; afterwards the index that add returned.
   */
  private int cachedIndex;
  private Workbook workbook;

  public SheetLoader(Workbook workbook)
  {
    this.workbook = workbook;
    this.cachedIndex = -1;
  }

  public final int getSize()
  {
    return size();
  }

  public final int getCount() {
    // Only the first call adds a range; later calls return the cached index.
    if (this.cachedIndex == -1) {
      ExportRange lockedRange = new ExportRange(this.workbook);
      lockedRange.setLocked(true);
      this.cachedIndex = add(lockedRange);
    }
    return this.cachedIndex;
  }

  Workbook getWorkbook() {
    return this.workbook;
  }

  static Workbook findSheetByPath(String path)
  {
    DocumentRegistry registry = DocumentRegistry.getCurrent();
    for (int i = 0; i < registry.getWindowCount(); i++) {
      DocumentProperties2 properties = registry.getWindow(i);
      // Exact comparison against each window's stored path; the first matching window wins.
      if (properties.getBookInfo().getStringProperty("String Path", null).equals(path)) {
        return properties.getBookInfo().getBook();
      }
    }
    return null;
  }

  public static Workbook findSheetByName(String name) {
    List paths = getAllPaths();
    for (int i = 0; i < paths.size(); i++) {
      String str = (String)paths.get(i);
      // Stops at the first path that matches, then looks that path up again by exact equality.
      if (matchesPath(str, name)) {
        return findSheetByPath(str);
      }
    }
    return null;
  }

  public static List getAllPaths() {
    List paths = new ArrayList(3);
    DocumentRegistry registry = DocumentRegistry.getCurrent();
    for (int i = 0; i < registry.getWindowCount(); i++) {
      paths.add(registry.getWindow(i).getBookInfo().getStringProperty("String Path", null));
    }
    return paths;
  }

  public static boolean matchesPath(String path, String reference) {
    String str = path;
    // A path without a dot is treated as a bare name and prefixed with the user's default
    // directory and a backslash.
    if (path.indexOf('.') == -1) {
      str = FileSystemView.getFileSystemView().getDefaultDirectory().getPath() + "\\" + path;
    }
    // A relative reference containing directories, such as "docs\\a.xls", has no leading backslash
    // and no drive ":\\", so it can only match as a suffix of the path.
    if ((reference.charAt(0) != '\\')&&(reference.indexOf(":\\") <= -1)&&(reference.indexOf('\\') != -1)) {
      if (str.endsWith(reference)) return true;
    } else {
      if (str.endsWith(reference)) return true;
      // In bracket form, the text before '[' is the directory and the text inside the brackets is
      // the file name, so "C:\\d\\[b.xls]S1" must equal the path "C:\\d\\b.xls".
      if (reference.indexOf('[') != -1) {
        String directory = reference.substring(0, reference.indexOf('['));

        if (str.equals(directory + reference.substring(reference.indexOf('[') + 1, reference.indexOf(']')))) {
          return true;
        }
      }
    }
    return false;
  }

  public static String stripExtension(String name) {
    // Cuts at the first dot, so "a.b.xls" becomes "a".
    if (name.indexOf('.') > -1) return name.substring(0, name.indexOf('.'));
    return name;
  }

  public static String findFullPath(String reference)
  {
    List paths = getAllPaths();
    for (int i = 0; i < paths.size(); i++) {
      String str = (String)paths.get(i);
      if (matchesPath(str, reference)) {
        // A matched path without a backslash gives "", while null means that nothing matched.
        if (str.indexOf('\\') == -1) {
          return "";
        }
        return str;
      }
    }
    return null;
  }

  public Workbook loadSheet(ExportRange exportRange, int bookIndex, boolean skipImport)
  {
    Workbook workbook = findSheetByName(this.workbook.getFormulaContext().getBookName(bookIndex));

    // Importing is tried only when no open workbook matches and skipImport is false; any Throwable
    // leaves the result null.
    if ((workbook == null)&&(!skipImport))
      try
      {
        workbook = ImportFilterUtil.importFromContext(this.workbook.getPrintSettings(), exportRange);
      } catch (Throwable ignored) {
      }
    return workbook;
  }

    public void fillRange(ExportRange exportRange, Workbook workbook, int i1, int i2, CellRange cellRange)
    {
        // i2 is inclusive, and every sheet index uses the same cell range.
        for (int i = i1; i <= i2; i++)
            loadCellInto ( exportRange, workbook, i, cellRange);
  }

  public CVSheet loadCellInto(ExportRange exportRange, Workbook workbook, int sheetIndex, CellRange cellRange)
  {
    CVSheet sheetData = exportRange.getSheet(sheetIndex, workbook);
    CellIterator2 cellIterator;
    // A locked range returns whatever sheet is already stored, possibly null, and copies nothing.
    if (exportRange.isLocked())
      return sheetData;
    if (workbook != null) {
      if (sheetData == null) {
        // The new sheet belongs to this loader's workbook, not the source, and is stored so later
        // calls reuse it.
        sheetData = new CVSheet(this.workbook, sheetIndex);
        exportRange.putSheet(sheetIndex, sheetData);
      }
      cellIterator = workbook.getSheet(sheetIndex).newRange((byte) 78, cellRange.getFirstRow(), cellRange.getFirstColumn(), cellRange.getLastRow(), cellRange.getLastColumn());

      while (cellIterator.advance()) {
        CellData cellData = cellIterator.getCurrentRange();
        int i = cellIterator.getIndex();
        short j = cellIterator.getCurrentSlot();
        if (cellData.isBoolean()) {
          sheetData.setBooleanAt(i, j, cellData.isTrue(), (short) 0);
        } else if (cellData.isNumeric()) {
          sheetData.setNumberAt(i, j, cellData.getDoubleValue(), (short) 0);
        } else if (cellData.isString()) {
          String text = cellData.toDisplayString(workbook);
          // Strings are stored as the int that addEntry on this loader's workbook returns; cells
          // of any other kind are skipped.
          sheetData.setIntAt(i, j, this.workbook.addEntry(text), (short) 0);
        } else if (cellData.isError()) {
          sheetData.setByteAt(i, j, cellData.getByteValue(), (short) 0);
        }
      }
    }
    return sheetData;
  }

  public CVSheet getSheetRange(ExportRange exportRange, int bookIndex, int sheetIndex, CellRange cellRange, boolean skipImport) {
    // If no workbook is found, loadCellInto returns the stored sheet or null without copying.
    return loadCellInto(exportRange, loadSheet(exportRange, bookIndex, skipImport), sheetIndex, cellRange);
  }
}
