package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.UnitConverter;
import java.util.Iterator;

public class ParsedToken {
   public static int findStepIndex(CVSheet sheet, int base, int steps) {
      int last = sheet.getRowCount();
      if(last == 0) {
         return 0;
      } else {
         last = sheet.getLastRow();
         int idx;
         if(steps >= 0) {
            idx = base - 1;

            for(; steps >= 0 && ++idx <= last; steps -= sheet.getRowSize(idx)) {
               ;
            }
         } else {
            idx = base;

            for(; steps < 0 && --idx >= 0; steps += sheet.getRowSize(idx)) {
               ;
            }
         }

         return idx + 1;
      }
   }

   public static int findStepIndexCentered(CVSheet sheet, int base, int steps) {
      int check = 0;
      int idx;
      if(steps >= 0) {
         idx = base - 1;
         int v;

         // positive steps are counted from the middle of each column
         for(; steps >= 0; steps = v - sheet.getColumnSizes().toUnitsAt(idx, sheet.getZoom()) + check) {
            ++idx;
            v = steps - check;
            if(idx > sheet.getLastColumn()) {
               return idx;
            }

            check = sheet.getColumnSizes().toUnitsAt(idx, sheet.getZoom()) / 2;
         }

         return idx;
      } else {
         idx = base;

         for(; steps < 0 && --idx >= 0; steps += sheet.getColumnSizes().toUnitsAt(idx, sheet.getZoom())) {
            ;
         }

         return idx;
      }
   }

   public static boolean hasEntryAt(CVSheet sheet, int pos, boolean vert, CellRange range) {
      CellRefList list = vert?sheet.getColumnRefList():sheet.getCellRefs();
      int refStart = vert?range.getFirstRow():range.getFirstColumn();
      int refEnd = vert?range.getLastRow():range.getLastColumn();
      Iterator iter = list.getItems().iterator();

      while(iter.hasNext()) {
         IndexSpan entry = (IndexSpan)iter.next();
         if(entry.getIndex() == pos && entry.getBegin() == refStart && entry.getEnd() == refEnd) {
            return true;
         }
      }

      return false;
   }

   public static boolean hasEntryInRange(CVSheet sheet, int i1, int i2, boolean vert, CellRange range) {
      CellRefList list = vert?sheet.getColumnRefList():sheet.getCellRefs();
      Iterator iter = list.getItems().iterator();

      while(iter.hasNext()) {
         IndexSpan entry = (IndexSpan)iter.next();
         if(entry.getIndex() >= i1 && entry.getIndex() <= i2) {
            if(vert && range.touchesCell(entry.getBegin(), entry.getEnd())) {
               return true;
            }

            if(!vert && range.containsCell(entry.getBegin(), entry.getEnd())) {
               return true;
            }
         }
      }

      return false;
   }

   public static boolean hasEntryInLine(CVSheet sheet, int pos, boolean vert) {
      CellRefList list = vert?sheet.getColumnRefList():sheet.getCellRefs();
      Iterator iter = list.getItems().iterator();

      while(iter.hasNext()) {
         IndexSpan entry = (IndexSpan)iter.next();
         if(entry.getIndex() == pos) {
            return true;
         }
      }

      return false;
   }

   public static IndexSpan findEntryAt(CVSheet sheet, int pos, boolean vert, CellRange range) {
      CellRefList list = vert?sheet.getColumnRefList():sheet.getCellRefs();
      Iterator iter = list.getItems().iterator();

      while(iter.hasNext()) {
         IndexSpan entry = (IndexSpan)iter.next();
         if(entry.getIndex() == pos) {
            if(vert && range.touchesCell(entry.getBegin(), entry.getEnd())) {
               return entry;
            }

            if(!vert && range.containsCell(entry.getBegin(), entry.getEnd())) {
               return entry;
            }
         }
      }

      return null;
   }

   public static double sumExtent(int i1, int i2, float scale, boolean rowHidden, CVSheet sheet) {
      double sum = 0.0D;

      for(int i = i1; i < i2; ++i) {
         sum += extentOf(i, scale, rowHidden, sheet);
      }

      return sum;
   }

   public static double extentOf(int idx, float scale, boolean rowHidden, CVSheet sheet) {
      boolean hidden = false;
      if(!rowHidden) {
         hidden = sheet.isHiddenVisibility();
      }

      CellRow item = null;
      if(!hidden) {
         item = sheet.getRow(idx);
         hidden = item != null && item.isHidden();
      }

      if(hidden) {
         return 0.0D;
      } else {
         return UnitConverter.heightToPixels((int)sheet.getCellAttrA(item)) * scale;
      }
   }

   public static double sumExtentRange(int i1, int i2, float scale, CVSheet sheet) {
      double sum = 0.0D;

      for(int i = i1; i < i2; ++i) {
         OutlineRange range = sheet.getColumnSizes().getEntryAt(i);
         sum += extentOfCell(range, scale, sheet);
      }

      return sum;
   }

   public static double extentOfCell(OutlineRange range, float scale, CVSheet sheet) {
      double extent = 0.0D;
      if(range == null) {
         extent = sheet.getColumnSizes().getDefaultSize() * scale;
         return extent;
      } else if(range.isAttrE()) {
         return 0.0D;
      } else {
         extent = range.getAttrA() * scale;
         return extent;
      }
   }

   public static boolean isFrozenAtEdge(CVSheet sheet, boolean vert) {
      PrintSettings pset = sheet.getPrintSettings();
      if(pset.isFitToPage() && vert && pset.getEndPage() == 0) {
         return true;
      } else {
         return pset.isFitToPage() && !vert && pset.getStartPage() == 0;
      }
   }

   public static boolean isHeaderRowMatch(Sheet sheet, IndexSpan ref) {
      return ref.getBegin() == 0 && ref.getEnd() == sheet.getMaxCol();
   }

   public static boolean isHeaderColMatch(Sheet sheet, IndexSpan ref) {
      return ref.getBegin() == 0 && ref.getEnd() == sheet.getMaxRow();
   }

   public static void drawPlaceholder(CellRefList list, int start, int end, RenderContext refArea) {
   }

   public static boolean isVisibleRowEntry(IndexSpan ref, CellRange window) {
      return window.containsColumn(ref.getIndex()) && window.containsCell(ref.getBegin(), ref.getEnd());
   }

   public static boolean isVisibleColEntry(IndexSpan ref, CellRange window) {
      return window.containsRow(ref.getIndex()) && window.touchesCell(ref.getBegin(), ref.getEnd());
   }
}
