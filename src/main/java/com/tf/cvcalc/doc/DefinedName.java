/*
 * Holds one workbook name entry: the name string, formula bytes, a 16-bit flag word, a sheet
 * index, optional text fields, a resolved value and a one-byte token class. Builtin names are
 * stored as a code with bit 0x20 set, and getDisplayName turns them back into text through
 * DefinedNames. Each flag bit is read and written by a paired is/set method over the single short.
 * asRegion turns the resolved value into a Region. equals treats two entries as equal when their
 * resolved sheet index and case-insensitive display name match.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.formula.FormulaRangeRef;
import com.tf.cvcalc.doc.formula.PtgTypes;

/**
 * A defined name of a workbook: its formula bytes, option flags and resolved value.
 */
public class DefinedName
	implements FormulaRangeRef
{
  public static final short KIND_NONE = 0;
  public static final short KIND_ONE = 1;
  public static final short KIND_TWO = 2;
  public static final short KIND_THREE = 3;
  public static final short KIND_FOUR = 4;
  public static final short KIND_FIVE = 5;
  public static final short KIND_SIX = 6;
  public static final short KIND_SEVEN = 7;
  public static final short KIND_EIGHT = 8;
  public static final short KIND_NINE = 9;
  public static final short KIND_TEN = 10;
  public static final short KIND_ELEVEN = 11;
  public static final short KIND_TWELVE = 12;
  private static final short FLAG_ONE = 1;
  private static final short FLAG_TWO = 2;
  private static final short FLAG_FOUR = 4;
  private static final short FLAG_EIGHT = 8;
  private static final short FLAG_SIXTEEN = 16;
  /**
   * 28 is 0x1C, the union of FLAG_FOUR, FLAG_EIGHT and FLAG_SIXTEEN.
   */
  private static final short MASK_TYPE = 28;
  private static final short FLAG_THIRTYTWO = 32;
  /**
   * 2016 is 0x7E0, bits 0x20 through 0x400, the same field getRangeBits reads; it includes the
   * FLAG_THIRTYTWO bit.
   */
  private static final short MASK_RANGE = 2016;
  private static final short FLAG_HIDDEN_EXT = 2048;
  protected Workbook sheet;
  private String name;
  protected byte[] data;
  protected int index;
  private boolean hidden;
  private short flags;
  private String comment;
  private String description;
  private String category;
  private String helpText;
  protected Object value;
  private byte state;

  /**
   * sheet must be assigned before setIndex, because setIndex calls into the Workbook; the data
   * array is kept as given, not copied as in setData.
   */
  public DefinedName(Workbook sheet, String name, byte[] data, int index, short flags, boolean hidden)
  {
    this.sheet = sheet;
    this.data = data;
    setIndex(index);
    this.flags = flags;
    this.hidden = hidden;
    // setName runs after flags is assigned, so the 0x20 bit it may set for a builtin name is not
    // overwritten by the constructor argument.
    setName(name);
  }

  public final Workbook getSheet()
  {
    return this.sheet;
  }

  public final String getDisplayName()
  {
    if (isFlagThirtyTwo()) {
      return DefinedNames.builtinNameFromCode(this.name);
    }
    return this.name;
  }

  public final String getRawName()
  {
    return this.name;
  }

  /**
   * A builtin name is stored as its code and turns on bit 0x20; a plain name leaves the flags as
   * they are.
   */
  private final void setName(String aName) {
    if (DefinedNames.isBuiltinName(aName)) {
      setFlagThirtyTwo(true);
      aName = DefinedNames.builtinNameCode(aName);
    }

    this.name = aName;
  }

  public final byte[] getData()
  {
    return this.data;
  }

  /**
   * Stores a private copy of a non-null array; null clears the data.
   */
  protected void setData(byte[] aData)
  {
    if (aData != null) {
      this.data = new byte[aData.length];
      System.arraycopy(aData, 0, this.data, 0, aData.length);
    } else {
      this.data = null;
    }
  }

  /**
   * Reads byte 2, so data must be non-null and at least three bytes long.
   */
  public final boolean hasTerminator() {
    return (this.data[2] == 28);
  }

  /**
   * Rewrites the first four bytes as 2, 0, 28, type, so data needs at least four bytes; only the
   * seven listed type codes are kept.
   */
  public final void setType(byte type) {
    this.data[0] = 2;
    this.data[1] = 0;
    this.data[2] = 28;
    switch (type) {
    case 0:
      this.data[3] = 0;
      break;
    case 42:
      this.data[3] = 42;
      break;
    case 36:
      this.data[3] = 36;
      break;
    case 29:
      this.data[3] = 29;
      break;
    case 23:
      this.data[3] = 23;
      break;
    case 15:
      this.data[3] = 15;
      break;
    case 7:
      this.data[3] = 7;
      break;
    // Any other code, for example 5, is stored as 29.
    default:
      this.data[3] = 29;
    }
  }

  public final short getFlags()
  {
    return this.flags;
  }

  public final boolean isFlagOne()
  {
    return ((this.flags & 0x1) == 1);
  }

  /**
   * Each clearing mask is an int with one bit off, and the cast back to short keeps the low 16
   * bits, so only that flag changes.
   */
  public final void setFlagOne(boolean flag)
  {
    if (flag)
      this.flags = (short)(this.flags | 0x1);
    else
      this.flags = (short)(this.flags & 0xFFFFFFFE);
  }

  public final boolean isFlagTwo()
  {
    return ((this.flags & 0x2) == 2);
  }

  public final void setFlagTwo(boolean flag)
  {
    if (flag)
      this.flags = (short)(this.flags | 0x2);
    else
      this.flags = (short)(this.flags & 0xFFFFFFFD);
  }

  public final boolean isFlagFour()
  {
    return ((this.flags & 0x4) == 4); }

  public final void setFlagFour(boolean flag) {
    if (flag)
      this.flags = (short)(this.flags | 0x4);
    else
      this.flags = (short)(this.flags & 0xFFFFFFFB);
  }

  public final boolean isFlagEight()
  {
    return ((this.flags & 0x8) == 8); }

  public final void setFlagEight(boolean flag) {
    if (flag)
      this.flags = (short)(this.flags | 0x8);
    else
      this.flags = (short)(this.flags & 0xFFFFFFF7);
  }

  public final boolean isFlagSixteen()
  {
    return ((this.flags & 0x10) == 16);
  }

  public final void setFlagSixteen(boolean flag)
  {
    if (flag)
      this.flags = (short)(this.flags | 0x10);
    else
      this.flags = (short)(this.flags & 0xFFFFFFEF);
  }

  public final boolean isFlagThirtyTwo()
  {
    return ((this.flags & 0x20) == 32);
  }

  private final void setFlagThirtyTwo(boolean flag) {
    if (flag)
      this.flags = (short)(this.flags | 0x20);
    else
      this.flags = (short)(this.flags & 0xFFFFFFDF);
  }

  public final short getRangeBits()
  {
    return (short)(this.flags & 0x7E0);
  }

  /**
   * 0xF81F clears the 0x7E0 field before range is ORed in unmasked; flags 0x0821 with range 0x0040
   * gives 0x0801 | 0x40 = 0x0841, so bit 0x20 is cleared too.
   */
  public final void setRangeBits(short range)
  {
    this.flags = (short)(this.flags & 0xF81F | range);
  }

  public final boolean isFlagHiddenExt()
  {
    return ((this.flags & 0x800) == 2048);
  }

  public final void setFlagHiddenExt(boolean flag)
  {
    if (flag)
      this.flags = (short)(this.flags | 0x800);
    else
      this.flags = (short)(this.flags & 0xFFFFF7FF);
  }

  /**
   * Reports the hidden field passed to the constructor; setLoaded writes the same field.
   */
  public boolean isLoaded()
  {
    return this.hidden;
  }

  public void setLoaded(boolean aLoaded)
  {
    this.hidden = aLoaded;
  }

  /**
   * Returns -1 while that boolean is set; otherwise the low 16 bits of index go through
   * sheet.getSheetStart, so a stored -1 becomes 65535.
   */
  public int getSheetIndexValue()
  {
    if (isLoaded()) {
      return -1;
    }
    int value = this.index & 0xFFFF;
    value = this.sheet.getSheetStart(value);

    return value;
  }

  /**
   * The Workbook result is narrowed to short and widened back to int, so values above 32767 are
   * held as negatives until getSheetIndexValue masks them.
   */
  public final void setIndex(int index)
  {
    this.index = ((short)this.sheet.indexOfRangeUnnamed(index, index));
  }

  public final String getComment()
  {
    return this.comment;
  }

  public final void setComment(String comment)
  {
    this.comment = comment;
  }

  public final String getDescription()
  {
    return this.description;
  }

  public final void setDescription(String desc)
  {
    this.description = desc;
  }

  public final String getCategory()
  {
    return this.category;
  }

  public final void setCategory(String category)
  {
    this.category = category;
  }

  public final String getHelpText()
  {
    return this.helpText;
  }

  public final void setHelpText(String helpText)
  {
    this.helpText = helpText;
  }

  public String toString() {
    return this.name;
  }

  public Object getValue()
  {
    return this.value;
  }

  /**
   * A Region value is returned itself, not copied; a CellRange that is not an ErrorValue is
   * wrapped in a new Region whose sheet index is -1; anything else gives null.
   */
  public Region asRegion()
  {
    if (this.value != null) {
      if ((this.value instanceof Region))
        return (Region)this.value;
      if (((this.value instanceof CellRange))&& (!(this.value instanceof ErrorValue))) {
        Region region = new Region();
        region.addRange((CellRange)this.value);
        return region;
      }
    }
    return null;
  }

  public void setValue(Object obj)
  {
    this.value = obj;
  }

  public boolean equals(Object object)
  {
    if ((object instanceof DefinedName))
    {
      DefinedName name = (DefinedName)object;
      if ((name.getSheetIndexValue() == getSheetIndexValue()) && (name.getDisplayName().equalsIgnoreCase(getDisplayName())))
      {
        return true;
      }
    }
    return false;
  }

  public void setFlags(short flags)
  {
    this.flags = flags;
  }

  /**
   * Only while state is still 0 is stateType recorded, or 35 if PtgTypes rejects it; every call
   * then rewrites the two class bits from stateType.
   */
  public void setTokenClass(byte stateType) {
    if (this.state == 0)
    {
      if (PtgTypes.isValidPtgType(stateType))
        this.state = stateType;
      else {
        this.state = 35;
      }
    }

    // Thresholds on the signed byte: 96 and above selects value class, 64 to 95 reference class,
    // and anything lower, including negative bytes, array class.
    if (stateType - 96 >= 0)
      setValueClass();
    else if (stateType - 64 >= 0)
      setReferenceClass();
    else
      setArrayClass();
  }

  public void setValueClass()
  {
    // 0xFFFFFF9F clears bits 0x20 and 0x40 and keeps the others; a state of 0x44 becomes 0x04 |
    // 0x60 = 0x64.
    this.state = (byte)(this.state & 0xFFFFFF9F | 0x60);
  }

  public void setReferenceClass()
  {
    this.state = (byte)(this.state & 0xFFFFFF9F | 0x40);
  }

  public void setArrayClass()
  {
    this.state = (byte)(this.state & 0xFFFFFF9F | 0x20);
  }

  /**
   * The class is the two-bit field 0x60: 0x20 array, 0x40 reference, 0x60 value; a state of 0
   * matches none of them.
   */
  public boolean isArrayClass()
  {
    return (this.state & 0x60) == 32;
  }

  public boolean isReferenceClass()
  {
    return (this.state & 0x60) == 64;
  }

  public boolean isValueClass()
  {
    return (this.state & 0x60) == 96;
  }

  public byte getTokenClass()
  {
    return this.state;
  }
}
