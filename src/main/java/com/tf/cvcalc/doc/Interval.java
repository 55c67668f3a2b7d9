/*
 * Holds an inclusive start and end index for a workbook, both -1 until the package-level setters
 * assign them; length counts both ends, so 3..5 gives 3.
 */
package com.tf.cvcalc.doc;

public class Interval {
  final Workbook owner;
  private int start;
  private int end;

  public Interval(Workbook owner) {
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

/**
 * Inclusive test: intervals that share even one end index, such as 2..5 and 5..8, overlap.
 */
public boolean overlaps(Interval i2)
  {
    if ((this.start <= i2.end) && (this.end >= i2.start))
      return true;

    return false;
  }

  // accessors used by the owning workbook
  static int startOf(Interval interval) {
    return interval.start;
  }

  static int setStart(Interval interval, int start) {
    interval.start = start;
    return start;
  }

  static int setEnd(Interval interval, int end) {
    interval.end = end;
    return end;
  }
}
