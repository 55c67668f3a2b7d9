/*
 * Derives a short value for a formula from its token tree. For types 100 to 102 it walks the tree,
 * where a LockedFunction's mode overrides everything else and otherwise a cell reference supplies
 * a format index; callers reset, process, then read getValue.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BaseFunction;
import com.tf.cvcalc.doc.func.LockedFunction;

public class ValueTypeResolver {
  private Workbook document;

  private short value;
  private boolean found;

  ValueTypeResolver(Workbook theDocument) {
    document = theDocument;
  }

  void reset() {
    found = false;
    value = 0;
  }

  void process(int type, FormulaToken2 list) {
    switch (type) {
      case 100:
      case 101:
      case 102:
        scan(list);
        break;
      default:
        break;
    }
  }

  short getValue() {
    // Negative results, such as -1, are reported as 0.
    return (value > -1 ? value : 0);
  }

  /**
   * Children are scanned before their parent, so the tree is visited in post-order.
   */
  private void scan(FormulaToken2 list) {
    for (int c = 0; c < list.getChildCount(); c++) {
      scan(list.getChild(c));
    }
    if (list instanceof FuncToken) {
      FuncToken f = (FuncToken) list;
      BaseFunction fr = f.getFunction();
      if (fr instanceof LockedFunction) {
        found = true;
        value = (short) ((LockedFunction) fr).getMode();
      }
    } else if (list instanceof RefToken2) {
      // A locked function blocks all references; a nonzero value set by an earlier reference is
      // kept.
      if (!found) {
        if (value == 0) {
          RefToken2 ref = (RefToken2) list;
          CellRange r = ref.getReference();
          CVSheet sheet = document.getActiveSheet();
          // For an area reference, its column indexes the sheet list; a book index equal to the
          // name-table count selects that entry's first tab instead of the active sheet.
          if (r instanceof AreaReference) {
            short ix = ((AreaReference) r).getColumn();
            ExternBookRef ext = (ExternBookRef) document.getSheetList().get(ix);
            if (ext.getBookIndex() == document.getNameTable().getCount()) {
              sheet = document.getSheet(ext.getFirstTab());
            }
          }
          if(sheet != null){
            value = sheet.getFormatAt(r.getFirstRow(), r.getFirstColumn()).getFormatIndex();
          }
        }
      }
    }
  }
}
