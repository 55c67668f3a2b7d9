package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Workbook;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches the workbooks of external books referenced by formulas,
 * keyed by book index.
 */
public class SharedFormulaCache {
  protected Workbook document;
  protected Map cache;
  
  public SharedFormulaCache(Workbook theDocument) {
    document = theDocument;
    cache = new HashMap();
  }

  /**
   * Fills the cached workbook of the referenced default book
   * with the specified range.
   */
  public void cacheFormula(int symbolIndex, CellRange ref) {
    if (document.getSheetList().getItem(symbolIndex) != null) {
      ExternBookRef ext = (ExternBookRef) document.getSheetList().get(symbolIndex);
      ExportRange nt = (ExportRange) document.getNameTable().get(ext.getBookIndex());
      if (nt.isDefault()) {
        Workbook out = (Workbook) cache.get(ext.getBookIndex());
        if (out == null) {
          out = document.getNameTable().loadSheet(nt, ext.getBookIndex(), false);
          cache.put(ext.getBookIndex(), out);
        }
        document.getNameTable().fillRange(nt, out, ext.getFirstTab(), ext.getLastTab(), ref);
      }
    }
  }

  /**
   * Creates the cached workbook of the referenced default book
   * if it is not cached yet.
   */
  public void ensureCached(int symbolIndex) {
    if (document.getSheetList().getItem(symbolIndex) != null) {
      ExternBookRef ext = (ExternBookRef) document.getSheetList().get(symbolIndex);
      ExportRange nt = (ExportRange) document.getNameTable().get(ext.getBookIndex());
      if (nt.isDefault() && (Workbook) cache.get(ext.getBookIndex()) == null) {
        Workbook out = document.getNameTable().loadSheet(nt, ext.getBookIndex(), false);
        cache.put(ext.getBookIndex(), out);
      }
    }
  }

  /**
   * Retrieves a cached workbook by its book index.
   */
  public Workbook getCached(int bookIndex) {
    return (Workbook) cache.get(bookIndex);
  }

  /**
   * Empties the cache.
   */
  public void clear() {
    cache.clear();
  }
}
