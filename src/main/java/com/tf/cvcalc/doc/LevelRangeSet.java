/*
 * Builds and edits outline grouping levels for a sheet's rows or columns, kept as one list of
 * spans per level in levels. A constructor walks the rows or column entries once with buildLevels,
 * using a stack of StackEntry objects to open a span when the depth rises and close it through
 * popLevels when it falls or a gap appears. findOverlapping gathers the spans touching a range
 * level by level; addRange and subtractRange start from its result, rewrite those spans and
 * re-sort each level so the scans can stop early.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.FileUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class LevelRangeSet {
    final CVSheet source;

    /**
     * One list of spans per outline level from 1 up to the max level, each kept in position order,
     * which the early break in the scans depends on.
     */
    protected RangeSet levels;

    protected LevelRangeSet(CVSheet sheet) {
        source = sheet;
        initLevels();
        buildLevels(sheet, sheet.getFirstRow(), sheet.getLastRow());
    }

    /**
     * Positions are row index plus one: an entry opened at row r starts at r + 1, and closing at
     * row c ends it at c. For rows 0 to 3 with levels 0, 1, 2, 0, row 3 closes span 3..3 at level
     * 2 and span 2..3 at level 1.
     */
    protected void buildLevels(CVSheet sheet, int startRow, int endRow) {
        Stack stack = new Stack();
        StackEntry current = null;

        for (int row = startRow; row <= endRow; row++) {
            CellRow cellRow = sheet.getRow(row);
            if (cellRow != null) {
                byte level = cellRow.getAttrF();
                // The stack holds one entry per level from 1 up to the current depth, so its top
                // gives the depth of the previous row.
                if (stack.size() > 0) {
                    current = (StackEntry) stack.peek();
                    // A shallower row closes every open level above its own, ending those spans at
                    // this row's index.
                    if (level < current.level) {
                        popLevels(stack, level, row);
                    } else if (level > current.level) {
                        if (level > levels.getMaxLevel()) {
                            levels.setMaxLevel(level);
                        }
                        for (byte l = (byte)(current.level + 1); l <= level; l++) {
                            stack.push(new StackEntry(this, l, row + 1));
                        }
                    }
                } else if (level > 0){
                    if (level > levels.getMaxLevel()) {
                        levels.setMaxLevel(level);
                    }
                    for (byte l = 1; l <= level; l++) {
                        stack.push(new StackEntry(this, l, row + 1));
                    }
                }
            } else {
                // A missing row breaks every open group, so all levels close here.
                popLevels(stack, 0, row);
            }
        }

        // Groups still open close at endRow + 1, which is the last row's position.
        popLevels(stack, 0, endRow + 1);
    }

    protected LevelRangeSet(CVSheet sheet, ColumnSizeModel columns) {
        source = sheet;
        initLevels();
        buildLevels(columns, columns.getFirstIndex(), columns.getLastIndex());
    }

    /**
     * Same stack walk as the row version, over OutlineRange entries; a null entry closes every
     * open level.
     */
    protected void buildLevels(ColumnSizeModel columns, int startColumn, int endColumn) {
        Stack stack = new Stack();
        StackEntry current = null;

        for (int column = startColumn; column <= endColumn; column++) {
            OutlineRange range = columns.getEntryAt(column);
            if (range != null) {
                byte level = range.getAttrF();
                if (stack.size() > 0) {
                    current = (StackEntry) stack.peek();
                    if (level < current.level) {
                        popLevels(stack, level, column);
                    } else if (level > current.level) {
                        if (level > levels.getMaxLevel()) {
                            levels.setMaxLevel(level);
                        }
                        for (byte l = (byte)(current.level + 1); l <= level; l++) {
                            stack.push(new StackEntry(this, l, column + 1));
                        }
                    }
                } else if (level > 0) {
                    if (level > levels.getMaxLevel()) {
                        levels.setMaxLevel(level);
                    }
                    for (byte l = 1; l <= level; l++) {
                        stack.push(new StackEntry(this, l, column + 1));
                    }
                }
            } else {
                popLevels(stack, 0, column);
            }
        }

        popLevels(stack, 0, endColumn + 1);
    }

    /**
     * Pops every entry above level, deepest first, adding each as a span from its start to end at
     * its level; during a build, spans at one level close in index order, so each list comes out
     * ascending.
     */
    private void popLevels(Stack stack, int level, int end) {
        StackEntry current = null;
        while (stack.size() != 0 && ((StackEntry) stack.peek()).level > level) {
            current = (StackEntry) stack.pop();
            levels.getLevel(current.level).add(new Span(current.start, end, current.level));
        }
    }

    private void initLevels() {
        levels = new RangeSet();
    }

    public boolean overlaps(Span range) {
        Span rangeCheck;
        int rangeStart = range.getStart();
        int rangeEnd = range.getEnd();

        for (int l = 1; l <= levels.getMaxLevel(); l++) {
            for (int i = 0; i < levels.getLevel(l).size(); i++) {
                rangeCheck = (Span) levels.getLevel(l).get(i);
                // Spans wholly before the range are skipped; the first span starting after it ends
                // this level's scan, since later spans start further on.
                if (rangeCheck.getEnd() < rangeStart) {
                    continue;
                }
                if (rangeCheck.getStart() > rangeEnd) {
                    break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Collects, per level from 1, the spans sharing a position with range, and stops at the first
     * level with none, so the result holds levels 1..k with no gaps. The spans returned are the
     * same entries held in levels, so callers can later remove them by value.
     */
    public RangeSet findOverlapping(Span range, boolean adjacents) {
        List levelList = new ArrayList(levels.getMaxLevel());
        List entryList = new LinkedList();
        for (int level = 1; level <= levels.getMaxLevel(); level++) {
            Span rangeCheck;
            int rangeStart = range.getStart();
            int rangeEnd = range.getEnd();
            // Widening by one on each side makes touching spans count too: for range 5..7 a span
            // 2..4 is found.
            if (adjacents) {
                rangeStart -= 1;
                rangeEnd += 1;
            }
            for (int i = 0; i < levels.getLevel(level).size(); i++) {
                rangeCheck = (Span) levels.getLevel(level).get(i);
                if (rangeCheck.getEnd() < rangeStart) {
                    continue;
                }
                if (rangeCheck.getStart() > rangeEnd) {
                    break;
                }
                entryList.add(rangeCheck);
            }
            if (entryList.size() > 0) {
                levelList.add(new ArrayList(entryList));
                entryList.clear();
            } else {
                // An empty level ends the search; higher levels are not examined.
                break;
            }
        }
        List[] found = new List[levelList.size()];
        levelList.toArray(found);
        return new RangeSet((byte)found.length, found);
    }

    /**
     * Removes one outline level at each position in insetrange, taken from the deepest level
     * covering it. Pieces of insetrange are consumed from the top found level down: a span at the
     * current level is cut around them, and any part the level does not cover carries on to the
     * next lower level. For level 1 span 2..10, level 2 span 4..6 and insetrange 5..8, level 2
     * becomes 4..4 and passes 7..8 down, and level 1 becomes 2..6 and 9..10.
     */
    public boolean subtractRange(Span insetrange) {
        RangeSet targets = findOverlapping(insetrange, false);
        List checks = new ArrayList(targets.getMaxLevel());
        List cpRange = null;
        List toInsert = new ArrayList();
        toInsert.add(insetrange);
        for (byte cls = targets.getMaxLevel(); cls >= 1; cls--) {
            List level = targets.getLevel(cls);
            // Once every piece is consumed, lower levels are left untouched and get no entry in
            // checks.
            if (toInsert.size() == 0) {
                break;
            }
            List checks_level = new ArrayList();
            for (int k = 0; k < level.size(); k++) {
                checks_level.add(((Span) level.get(k)).copy());
                if (toInsert.size() == 0) {
                    continue;
                }
                for (int m = 0; m < checks_level.size(); m++) {
                    Span span1 = (Span) checks_level.get(m);
                    for (int n = 0; n < toInsert.size(); n++) {
                        Span span2 = (Span) toInsert.get(n);
                        if (span1.sameRange(span2)) {
                            checks_level.remove(span1);
                            toInsert.remove(span2);
                        } else if (span1.contains(span2)) {
                            toInsert.remove(n--);
                            checks_level.remove(span1);
                            if (span1.getStart() < span2.getStart()) {
                                checks_level.add(new Span(span1.getStart(), span2.getStart() - 1, cls));
                            }
                            if (span1.getEnd() > span2.getEnd()) {
                                span1 = new Span(span2.getEnd() + 1, span1.getEnd(), cls);
                                checks_level.add(span1);
                            }
                        } else if (span2.contains(span1)) {
                            toInsert.remove(span2);
                            if (span2.getStart() < span1.getStart()) {
                                toInsert.add(n++, new Span(span2.getStart(), span1.getStart() - 1, (byte)0));
                            }
                            if (span2.getEnd() > span1.getEnd()) {
                                toInsert.add(n++, new Span(span1.getEnd() + 1, span2.getEnd(), (byte)0));
                            }
                            checks_level.remove(m--);
                        } else if (span1.overlaps(span2)) {
                            checks_level.remove(span1);
                            toInsert.remove(span2);
                            if (span1.getStart() < span2.getStart()) {
                                toInsert.add(n++, new Span(span1.getEnd() + 1, span2.getEnd(), (byte)0));
                                span1 = new Span(span1.getStart(), span2.getStart() - 1, cls);
                                checks_level.add(span1);
                            } else {
                                toInsert.add(n++, new Span(span2.getStart(), span1.getStart() - 1, (byte)0));
                                span1 = new Span(span2.getEnd() + 1, span1.getEnd(), cls);
                                checks_level.add(span1);
                            }
                        }
                    }
                }
            }
            checks.add(checks_level);
        }
        // checks was filled from the top level down, so entry i belongs to level
        // targets.getMaxLevel() - i.
        byte level = targets.getMaxLevel();

        for (int i = 0; i < checks.size(); level--, i++) {
            List l1 = targets.getLevel(level);
            for (int j = 0; j < l1.size(); j++) {
                // The found spans are the entries held in levels, so removing them and adding the
                // rewritten list replaces this level's part over insetrange.
                levels.getLevel(level).remove(l1.get(j));
            }
            List l2 = (List) checks.get(i);
            for (int j = 0; j < l2.size(); j++) {
                levels.getLevel(level).add(l2.get(j));
            }
            Collections.sort(levels.getLevel(level));
        }
        levels.recomputeMaxLevel();
        // True when at least one level was rewritten, meaning something overlapped insetrange.
        return checks.size() > 0;
    }

    private void removeRanges(RangeSet targets) {
        for (byte cls = 1; cls <= targets.getMaxLevel(); cls++) {
            List l1 = targets.getLevel(cls);
            for (int j = 0; j < l1.size(); j++) {
                levels.getLevel(cls).remove(l1.get(j));
            }
        }
    }

    /**
     * Adds one outline level over newRange, joining it with groups that overlap or touch it.
     * Levels are rebuilt from the new top level down, each widened or merged over newRange within
     * the spans one level below; then the old found spans are removed and the new lists added. For
     * a level 1 span 2..4 and newRange 5..7, level 2 gets nothing since 2..4 does not overlap
     * 5..7, and level 1 becomes the single span 2..7.
     */
    public void addRange(Span newRange) {

        RangeSet levelRanges = findOverlapping(newRange, true);
        // The new depth is one more than the found levels, capped at 7.
        byte maxLevel = (byte) Math.min(7, levelRanges.getMaxLevel() + 1);

        List updString = new ArrayList(maxLevel);

        List updList = null;

        for (byte l = maxLevel; l >= 1; l--) {
            List list1 = null;
            List list2 = null;

            // list1 holds this level's found spans and list2 those one level below; either is null
            // at the top or bottom of the search.
            if (l <= levelRanges.getMaxLevel()) {
                list1 = levelRanges.getLevel(l);
            }

            if (l>1) {
              list2 = levelRanges.getLevel(l - 1);
            }

            updList = new ArrayList();

            if (list1 != null) {

                // in here there are 1 or more level ranges overlapping new range

                if (list2 != null) {

                  // Each upper span inside a lower span is merged with collected spans it overlaps
                  // or touches, or else widened to cover newRange as clipped to that lower span.
                  for (int i = 0; i < list2.size(); i++) {
                      Span sp1 = (Span) list2.get(i);
                      boolean contains = false;
                      for (int j = 0; j < list1.size(); j++) {
                          Span sp2 = ((Span) list1.get(j)).copy();
                          if (sp1.contains(sp2)) {
                              contains = true;
                              boolean connect = false;
                              for (int k = 0; k < updList.size(); k++) {
                                  Span sp3 = (Span) updList.get(k);
                                  if (sp3.overlaps(sp2) || sp3.isAdjacent(sp2)) {
                                      // if the existing range overlaps or is adjacent to another
                                      // range already collected - join them together
                                      connect = true;
                                      sp2.setStart(Math.min(sp2.getStart(), sp3.getStart()));
                                      sp2.setEnd(Math.max(sp2.getEnd(), sp3.getEnd()));
                                      updList.remove(k--);
                                  }
                              }
                              if (connect) {
                                  updList.add(sp2);
                              } else {
                              // in new range the upper level range is contained in lower level range
                              Span csp = sp1.clip(newRange);
                                  int start = Math.min(csp.getStart(), sp2.getStart());
                                  int end   = Math.max(csp.getEnd(), sp2.getEnd());
                                  updList.add(new Span(start, end, l));
                              }
                          }
                      }
                      // A lower span holding no upper span moves up one level, only when newRange
                      // covers it whole and the move stays under maxLevel.
                      if (!contains && sp1.getType() + 1 < maxLevel) {
                          // in here, lower level range contains no upper level ranges
                          // - add it up a level only if it is contained in the new range
                          if (newRange.contains(sp1)) {
                              updList.add(new Span(sp1.getStart(), sp1.getEnd(), (byte) (sp1.getType() + 1)));
                          }
                      }
                  }
                } else {
                        // found level range list only
                        // in here there are 1 or more level ranges overlapping new range
                        // and containing no ranges from a lower level
                      for (int i = 0; i < list1.size(); i++ ) {
                          // At level 1 each found span is joined with collected spans it overlaps
                          // or touches, or else united with newRange.
                          Span sp2 = ((Span)list1.get(i)).copy();
                          boolean connect = false;
                          for(int k = 0; k < updList.size(); k++) {
                              Span sp = (Span)updList.get(k);
                              if(sp.overlaps(sp2) || sp.isAdjacent(sp2)) {
                                  connect = true;
                                  sp2.setStart(Math.min(sp2.getStart(), sp.getStart()));
                                  sp2.setEnd(Math.max(sp2.getEnd(), sp.getEnd()));
                                  updList.remove(sp);
                                  k--;
                              }
                          }
                          // if the existing range overlaps or is adjacent to another level
                          // range in the list - join them together
                          if(connect) {
                              updList.add(sp2);
                          } else {
                              // in new range the upper level range is contained in NO lower level ranges
                              // unite it with the new range
                              int start = Math.min(newRange.getStart(), sp2.getStart());
                                  int end   = Math.max(newRange.getEnd(), sp2.getEnd());
                                  updList.add(new Span(start, end, l));
                          }
                      }
                  }
            } else if (list2 != null) {
                for (int i = 0; i < list2.size(); i++) {
                    Span sp3 = (Span) list2.get(i);
                    if (sp3.overlaps(newRange)) {
                        Span sp4 = sp3.clip(newRange);
                        updList.add(new Span(sp4.getStart(), sp4.getEnd(), l));
                    }
                }
            } else {
                // Nothing was found, so newRange itself becomes a level 1 span.
                updList.add(new Span(newRange.getStart(), newRange.getEnd(), l));
            }
            if (updList.size() > 0) {
                updString.add(updList);
            }
        }
        // Found spans are removed first so no old span remains beside its merged replacement.
        removeRanges(levelRanges);
        // Reversing puts level 1 first, so entry n - 1 is written to level n.
        Collections.reverse(updString);

        levels.setMaxLevel((byte) Math.max(Math.min(updString.size(), 7), levels.getMaxLevel()));

        for (int n = 1; n <= updString.size() && n <= 7; n++) {
            List list = (List) updString.get(n - 1);
            for (int o = 0; o < list.size(); o++) {
                levels.getLevel(n).add(list.get(o));
            }
            Collections.sort(levels.getLevel(n));
        }
    }

    /**
     * Converts the spans at every level into a KeyedArray through FileUtil.collectAllCells.
     */
    public KeyedArray toResult() {
        return FileUtil.collectAllCells(levels);
    }

    public RangeSet getLevels() {
        return levels;
    }

    /**
     * Returns the parts of insetrange covered by level 1 spans, or insetrange alone if one span
     * covers it. For spans 2..4 and 8..12 and insetrange 3..9 the result is 3..4 and 8..9; with no
     * levels it is empty.
     */
    public List intersect(Span insetrange) {
        List inresults = new LinkedList();
        if (levels.getMaxLevel() > 0) {
          List list = levels.getLevel(1);
          for (int i = 0; i < list.size(); i++) {
              Span lrange = (Span) list.get(i);
              if (lrange.sameRange(insetrange) || lrange.contains(insetrange)) {
                  inresults.add(insetrange);
                  return inresults;
              } else if (insetrange.contains(lrange)) {
                  inresults.add(lrange);
              } else if (lrange.overlaps(insetrange)) {
                  if (lrange.getStart() < insetrange.getStart()) {
                      inresults.add(new Span(insetrange.getStart(), lrange.getEnd(), lrange.getType()));
                  } else {
                      inresults.add(new Span(lrange.getStart(), insetrange.getEnd(), lrange.getType()));
                  }
              }
          }
        }
        return inresults;
    }

    public boolean hasLevels()
    {
        if (levels.getMaxLevel() > 0)
          return true;

        return false;
    }

    /**
     * Shifts 0-based indexes by one to the stored positions, so 4..6 is checked as 5..7; with no
     * levels it answers false at once.
     */
    public boolean overlapsRange(int start, int end)
    {
        if (levels.getMaxLevel() == 0)
            return false;

        return this.overlaps(new Span(start+1, end+1));
    }

}
