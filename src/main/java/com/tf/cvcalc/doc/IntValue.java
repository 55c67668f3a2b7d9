/*
 * Cell record whose value is an index into the workbook's shared string store. Text is read back
 * through that index, with an apostrophe prepended for display when the cell's format has the
 * quote-prefix flag. When the record is copied into another workbook, the string is added to the
 * target store and the style indexes of its rich-text runs are remapped to the target's format
 * pool.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.CellFormat;
import com.tf.cvcalc.base.format.FormatPool;
import com.tf.cvcalc.base.format.Style;
import com.tf.cvcalc.base.text.TextRun;

public class IntValue
  extends StyleRecord
{
  private int index;
  
  public IntValue(Workbook workbook, int index, short xf)
  {
    super(workbook, xf);
    this.index = index;
  }
  
  protected IntValue(IntValue other)
  {
    super(other);
    index = other.index;
  }
  
  @Override
  public short getShortValue()
  {
    return 2;
  }
  
  @Override
  public final boolean isString()
  {
    return true;
  }
  
  @Override
  public Object clone()
  {
    return new IntValue(this);
  }
  
  @Override
  public final Object getValue(Workbook workbook)
  {
    // Returns the raw text, never with the apostrophe that toDisplayString may add.
    return toStringWith(workbook, true);
  }
  
  @Override
  public final String getString(Workbook workbook)
  {
    return toDisplayString(workbook);
  }
  
  @Override
  public final int getIntValue()
  {
    return index;
  }
  
  @Override
  public final String toDisplayString(Workbook workbook)
  {
    return toStringWith(workbook, false);
  }
  
  @Override
  public final String toStringWith(Workbook workbook, boolean raw)
  {
    String str = workbook.getDataStore().getStringAt(index);
    // For stored text abc in a quote-prefixed format, display gives 'abc.
    if ((!(raw)) && (workbook.getNumberFormats().get(xfIndex).isQuotePrefix())) {
      str = "'" + str;
    }
    return str;
  }
  
  @Override
  public final void setIndexed(Workbook workbook, int index, short xf)
  {
    super.setShort(workbook, xf);
    this.index = index;
  }
  
  public final char[] getChars(Workbook workbook)
  {
    return workbook.getFormatSet().format(workbook.getFormatRegistry().getFormat(getCellFormatIndex(workbook)).getPattern(), toStringWith(workbook, true));
  }
  
  /**
   * Clears the quote prefix rather than adding it: a copy of the format with the flag off is
   * looked up in the number formats and its index passed to setEmpty.
   */
  protected final void applyQuotePrefix(Workbook workbook)
  {
    Cell cell = workbook.getNumberFormats().get(xfIndex);
    if (cell.isQuotePrefix())
    {
      Cell plainCell = (Cell)cell.clone();
      plainCell.setQuotePrefix(false);
      setEmpty(workbook, (short)workbook.getNumberFormats().indexOf(plainCell));
    }
  }
  
  @Override
  protected void copyBookStyle(Workbook source, Workbook target)
  {
    // Moves the string first, so index already refers to the target store when the base copy runs.
    relocate(source, target);
    super.copyBookStyle(source, target);
  }
  
  private void relocate(Workbook source, Workbook target)
  {
    RichTextRun sourceText = (RichTextRun)source.getDataStore().get(getIntValue());
    TextRun[] runs = remapRuns(source, target, sourceText.getRuns());
    // Without runs, the source entry object itself is added to the target store.
    if (runs != null)
    {
      RichTextRun targetText = new RichTextRun(sourceText.getText(), sourceText.getFontIndex(), runs);
      index = target.addEntryIndex(targetText);
    }
    else
    {
      index = target.addEntryIndex(sourceText);
    }
  }
  
  // Style indexes outside the source pool fall back to the first style
  public static final TextRun[] remapRuns(Workbook source, Workbook target, TextRun[] runs)
  {
    if (runs != null)
    {
      TextRun[] remapped = new TextRun[runs.length];
      FormatPool sourcePool = source.getFormatPool();
      FormatPool targetPool = target.getFormatPool();
      for (int i = 0; i < runs.length; i++)
      {
        Style style;
        // With 4 styles in the source pool, style index 7 maps to style 0, whose index in the
        // target pool becomes the new run's style.
        if (runs[i].getStyleIndex() < sourcePool.size()) {
          style = sourcePool.get(runs[i].getStyleIndex());
        } else {
          style = sourcePool.get(0);
        }
        short s = (short)targetPool.indexOf(style);
        remapped[i] = new TextRun(runs[i].getStart(), runs[i].getEnd(), s);
      }
      return remapped;
    }
    return null;
  }
}
