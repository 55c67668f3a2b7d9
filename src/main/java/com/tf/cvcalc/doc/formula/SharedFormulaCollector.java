/*
 * Cache that fills itself from formula token trees by walking them and registering each
 * sheet-qualified reference it finds.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Workbook;

/**
 * Walks a formula token tree and caches every external
 * reference it contains.
 */
public class SharedFormulaCollector extends SharedFormulaCache {
  SharedFormulaCollector(Workbook theDocument) {
    super(theDocument);
  }

  /**
   * Collects all refs into the cache.
   */
  void collectRefs(FormulaToken2 list) {
    // Children are handled before the node itself, so every nested reference is reached in
    // depth-first order.
    for (int c = 0; c < list.getChildCount(); c++) {
      collectRefs(list.getChild(c));
    }
    // Area and cell references cache their sheet index together with the reference; the other two
    // kinds only ensure that an entry for their index is cached.
    if (list instanceof Area3DToken) {
      Area3DToken area = (Area3DToken) list;
      cacheFormula(area.getSheetIndex(), area.getReference());
    }
    else if (list instanceof Ref3DToken) {
      Ref3DToken ref = (Ref3DToken) list;
      cacheFormula(ref.getSheetIndex(), ref.getReference());
    }
    else if (list instanceof Ref3DCellToken) {
      ensureCached(((Ref3DCellToken) list).getNameIndex());
    }
    else if (list instanceof Ref3DErrorToken) {
      ensureCached(((Ref3DErrorToken) list).getSheetIndex());
    }
  }
  
}
