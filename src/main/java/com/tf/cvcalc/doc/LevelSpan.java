/*
 * Bundles a level number, a start and end position and a raw list of items into one value object
 * whose equals and hashCode both compare all four fields.
 */
package com.tf.cvcalc.doc;

import java.util.List;

public class LevelSpan {
  private int level;
  private int start;
  private int end;
  private List items;

  public LevelSpan(int level, int start, int end, List items) {
    this.level = level;
    this.start = start;
    this.end = end;
    this.items = items;
  }

  public int getEnd() {
    return end;
  }

  public int getStart() {
    return start;
  }

  public int getLevel() {
    return level;
  }

  public List getItems() {
    return items;
  }

  @Override
public boolean equals(Object lspan){
    LevelSpan compare = (LevelSpan) lspan;
    if(compare.end != end) return false;
    if(compare.start != start) return false;
    if(compare.level != level) return false;
    if(!compare.items.equals(items)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Folds the fields in with the multiplier 31: for level 1, start 2, end 3 and null items, the
    // result is ((1*31+2)*31+3)*31 = 31806.
    int result = level;
    result = 31 * result + start;
    result = 31 * result + end;
    result = 31 * result + (items == null ? 0 : items.hashCode());
    return result;
  }
}
