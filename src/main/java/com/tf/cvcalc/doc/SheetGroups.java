package com.tf.cvcalc.doc;

public class SheetGroups {
  final Workbook owner;
  private int start;
  private int end;

  public SheetGroups(Workbook owner) {
    this.owner = owner;
    this.start = -1;
    this.end = -1;
  }

  public int length() {
    return end - start + 1;
  }

  public int getEnd() {
    return end;
  }

  public int getStart() {
    return start;
  }

public boolean overlaps(SheetGroups i2)
  {
    if ((this.start <= i2.end) && (this.end >= i2.start))
      return true;

    return false;
  }

  // accessors used by the owning workbook
  static int getStart(SheetGroups interval) {
    return interval.start;
  }

  static int setStart(SheetGroups interval, int start) {
    interval.start = start;
    return start;
  }

  static int setEnd(SheetGroups interval, int end) {
    interval.end = end;
    return end;
  }
}
