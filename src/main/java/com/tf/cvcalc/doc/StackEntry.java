/*
 * Open outline level and the position where its span began, used while building levels.
 */
package com.tf.cvcalc.doc;

class StackEntry {
  final LevelRangeSet owner;

  public StackEntry(LevelRangeSet owner, byte level, int start) {
    this.owner = owner;
    this.level = level;
    this.start = start;
  }

  byte level;
  int start;
}
