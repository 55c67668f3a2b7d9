/*
 * Keeps an ordered list of IndexSpan entries, each with an index and a begin/end range, and keeps
 * it in step as rows or columns are inserted or removed. addItem favours spans that ParsedToken
 * reports as header row or column matches. The shift and remove methods renumber or drop entries
 * by index. clone copies each span. getItems returns the backing list itself, so callers that
 * change it change this object.
 */
package com.tf.cvcalc.doc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CellRefList
  implements Cloneable
{
  /**
   * Raw list holding only IndexSpan objects; every method casts on read.
   */
  private List items = new ArrayList();
  
  // A span that matches the header replaces non-matching spans at the same index
  public void addItem(Sheet sheet, IndexSpan span, boolean byRow)
  {
    // The row branch and the column branch follow the same rules, using the row or column header
    // test. A non-matching span is dropped if a matching span already has its index; otherwise it
    // is appended, so several non-matching spans may share an index.
    if (byRow)
    {
      if (ParsedToken.isHeaderRowMatch(sheet, span))
      {
        int i = 0;
        while (i < items.size())
        {
          IndexSpan existing = (IndexSpan)items.get(i);
          if (span.getIndex() == existing.getIndex())
          {
            if (ParsedToken.isHeaderRowMatch(sheet, existing)) {
              return;
            }
            items.remove(i);
            // Step back so the loop's increment revisits the slot the next element shifted into.
            i--;
          }
          i++;
        }
      }
      else
      {
        int j = 0;
        while (j < items.size())
        {
          IndexSpan existing = (IndexSpan)items.get(j);
          if ((span.getIndex() == existing.getIndex()) && (ParsedToken.isHeaderRowMatch(sheet, existing))) {
            return;
          }
          j++;
        }
      }
      items.add(span);
    }
    else
    {
      if (ParsedToken.isHeaderColMatch(sheet, span))
      {
        int i = 0;
        while (i < items.size())
        {
          IndexSpan existing = (IndexSpan)items.get(i);
          if (span.getIndex() == existing.getIndex())
          {
            if (ParsedToken.isHeaderColMatch(sheet, existing)) {
              return;
            }
            items.remove(i);
            i--;
          }
          i++;
        }
      }
      else
      {
        int j = 0;
        while (j < items.size())
        {
          IndexSpan existing = (IndexSpan)items.get(j);
          if ((span.getIndex() == existing.getIndex()) && (ParsedToken.isHeaderColMatch(sheet, existing))) {
            return;
          }
          j++;
        }
      }
      items.add(span);
    }
  }
  
  public void add(IndexSpan span)
  {
    items.add(span);
  }
  
  public final int size()
  {
    return items.size();
  }
  
  /**
   * Linear scan that returns the first span in insertion order for which intersects accepts the
   * arguments, or null if none does.
   */
  public final IndexSpan findItem(int index, int begin, int end)
  {
    for (int i = 0; i < items.size(); i++)
    {
      IndexSpan span = (IndexSpan)items.get(i);
      if (span.intersects(index, begin, end)) {
        return span;
      }
    }
    return null;
  }
  
  public List getItems()
  {
    return items;
  }
  
  public final void shiftRows(int first, int last)
  {
    // Number of inserted rows, inclusive: first=3, last=5 gives 3, so a span at index 4 moves to
    // 7.
    int count = last - (first - 1);
    for (int j = 0; j < items.size(); j++) {
      IndexSpan span = (IndexSpan)items.get(j);
      if (span.getIndex() >= first) {
        span.setIndex(span.getIndex() + count);
      }
    }
  }
  
  public final void removeRowRange(int first, int last)
  {
    int count = last - (first - 1);
    for (int j = 0; j < items.size(); j++) {
      IndexSpan span = (IndexSpan)items.get(j);
      // Spans inside the range are deleted and later ones move down by the range size: with
      // first=3, last=5, index 8 becomes 5.
      if ((span.getIndex() >= first) && (span.getIndex() <= last))
      {
        items.remove(j);
        j--;
      }
      else if (span.getIndex() >= first)
      {
        span.setIndex(span.getIndex() - count);
      }
    }
  }
  
  public final void removeRow(int index)
  {
    ArrayList removed = new ArrayList();
    for (int i = 0; i < items.size(); i++)
    {
      IndexSpan span = (IndexSpan)items.get(i);
      // Once an index is recorded in removed, later spans with the same index fail this test, so
      // at most one span is removed.
      if ((span.getIndex() == index) && (!(removed.contains(span.getIndex()))))
      {
        removed.add(Integer.valueOf(span.getIndex()));
        items.remove(span);
        i--;
      }
    }
  }
  
  public final void removeColumnRange(int first, int last)
  {
    ArrayList removed = new ArrayList();
    for (int i = 0; i < items.size(); i++)
    {
      IndexSpan span = (IndexSpan)items.get(i);
      // As in removeRow, only the first span found for each index in the range is removed.
      if ((span.getIndex() >= first) && 
        (span.getIndex() <= last) && 
        (!(removed.contains(span.getIndex()))))
      {
        removed.add(Integer.valueOf(span.getIndex()));
        items.remove(span);
        i--;
      }
    }
  }
  
  public final void removeMatching(int first, int last, int begin, int end)
  {
    ArrayList removed = new ArrayList();
    for (int i = 0; i < items.size(); i++)
    {
      IndexSpan span = (IndexSpan)items.get(i);
      // A span must lie in the index range and have exactly this begin and end; one removal per
      // index.
      if ((span.getIndex() >= first) && (span.getIndex() <= last) && 
        (span.getBegin() == begin) && (span.getEnd() == end) && 
        (!(removed.contains(span.getIndex()))))
      {
        removed.add(Integer.valueOf(span.getIndex()));
        items.remove(span);
        i--;
      }
    }
  }
  
  @Override
  public Object clone()
  {
    // Each span is cloned, so shifting or removing in the copy leaves this list's spans unchanged.
    CellRefList copy = new CellRefList();
    Iterator iterator = items.iterator();
    while (iterator.hasNext())
    {
      IndexSpan span = (IndexSpan)iterator.next();
      copy.add((IndexSpan)span.clone());
    }
    return copy;
  }
}
