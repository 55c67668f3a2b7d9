/*
 * Builds a formula token tree for a region of cell ranges. convert registers an ExternBookRef for
 * the region's sheet in the workbook's sheet list and turns every range into a Ref3DToken or an
 * Area3DToken. It joins them left to right under RangeOperator tokens and wraps the result in a
 * RootToken.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;

public class FormulaConverter implements FormulaPart {
  private Workbook document;

  FormulaConverter(Workbook theDocument) {
    document = theDocument;
  }

  RootToken convert(Region region) {
    RootToken root = null;
    // A null or empty region yields null rather than an empty root.
    if (region != null && region.getSize() != 0) {
      int sheetIndex = region.findIndexIn(document);
      // The book index is the current count of the workbook's name table, and the ref spans only
      // the region's own sheet.
      int bookIndex = document.getNameTable().getCount();
      ExternBookRef book = new ExternBookRef(bookIndex, sheetIndex, sheetIndex);

      // The index returned by the sheet list becomes the sheet value in each reference built here.
      int symbolIndex = document.getSheetList().add(book);

      FormulaToken2 op1 = convertOperand(symbolIndex, book, region.getRange(0));
      for (int i = 1; i < region.getSize(); i++) {
        FormulaToken2 op2 = convertOperand(symbolIndex, book, region.getRange(i));
        // Joins left to right: ranges r0, r1 and r2 give RangeOperator(RangeOperator(r0, r1), r2).
        FormulaToken2 o = new RangeOperator((byte) 16);
        o.addChild(op1);
        o.addChild(op2);
        op1 = o;
      }

      root = new RootToken();
      root.addChild(op1);
    }
    else {
      root = null;
    }
    return root;
  }

  private FormulaToken2 convertOperand(int symbolIndex, ExternBookRef book, CellRange value) {
    FormulaToken2 res = null;
    AreaReference ref = null;

    // An AreaReference is used as given and keeps its own sheet value; any other range is wrapped
    // with the new symbol index and the book's tab span.
    if (value instanceof AreaReference) {
      ref = (AreaReference) value;
    }
    else {
      ref = new AreaReference((short) symbolIndex, value);
      ref.setRange(book.getFirstTab(), book.getLastTab());
    }

    // A single cell becomes a Ref3DToken, anything larger an Area3DToken.
    if (ref.isSingleCell()) {
      res = new Ref3DToken(ref);
    }
    else {
      res = new Area3DToken(ref);
    }
    return res;
  }
}
