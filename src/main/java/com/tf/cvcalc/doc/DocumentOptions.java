/*
 * Holds document-wide settings as mutable fields, most of them packed into bit fields: flags and
 * alignFlags are shorts, while layoutFlags, numberFlags and extraFlags are ints, and each boolean
 * accessor tests or changes one mask through applyFlag. layoutFlags also carries a two-bit type in
 * bits 0 and 1 and a sixteen-bit level in bits 4 to 19, read and written with TYPE_MASK,
 * VALUE_MASK and BIT_COUNT. The other fields are plain strings, characters taken from a
 * FormatDefaults instance, a timestamp set on demand, and a locale and user name read once when an
 * instance is built.
 */
package com.tf.cvcalc.doc;

import com.tf.common.font.FontDefaults;
import com.tf.cvcalc.base.format.FormatDefaults;
import java.util.Date;

public class DocumentOptions {

	   /**
	    * flags is a short, so only bits 0 to 15 exist; the setters cast applyFlag's int result
	    * back to short, keeping just those bits.
	    */
	   private short flags = 455; // bits 0, 1, 2, 6, 7 and 8 on
       /**
        * Packs the two-bit type, the MODE_4 and MODE_8 bits, the level in bits 4 to 19 and
        * FLAG_BIT_20 to FLAG_BIT_24; it starts at the same value as defaultMask.
        */
       private int layoutFlags = 11535937;
       /**
        * Starts at the same value as tolerance; setScale stores any double without a range check.
        */
       private double scale = 0.001;
 
      
       /**
        * Only FLAG_BIT_1 of this int has its own accessor; every other bit is read or replaced
        * through getNumberFlags and setNumberFlags.
        */
       private int numberFlags = 5249604;
       
        
       
       /**
        * Tested with the STYLE_* constants: values 4 and 8 as single booleans, and 16 and 32
        * together as the two-bit ALIGNMENT_MASK field.
        */
       private short alignFlags = 44;
       /**
        * No single-bit accessor exists for extraFlags; it is read and replaced as a whole.
        */
       private int extraFlags = 3932703;
       /**
        * Read from FontDefaults once per instance; setFontName stores whatever it is given,
        * including null.
        */
       private String fontName =  FontDefaults.getDefaultFontName();
       
       /**
        * Each isFlag test compares the masked value with the mask itself, which for a one-bit mask
        * is true exactly when that bit is set.
        */
       public final boolean isFlag1() { return (this.flags & FLAG_BIT_1) == FLAG_BIT_1; }
	   /**
	    * applyFlag widens flags to int; the cast back keeps the low 16 bits, where every mask used
	    * with flags lies.
	    */
	   public final void setFlag1(boolean flag) { this.flags = (short)applyFlag(flag, this.flags, FLAG_BIT_1); }
	
	
	   // mask 2 
	   public final boolean isFlag2() { return (this.flags & FLAG_BIT_2) ==  FLAG_BIT_2; }
	   public final void setFlag2(boolean flag) { this.flags = (short)applyFlag(flag, this.flags, FLAG_BIT_2); }
	
	   // mask 00110000
	   public final short getFlagAlignBits() { return (short)(this.flags & ALIGNMENT_MASK); }
	 
	   /**
	    * Clears bits 4 and 5, then ORs alignBits in unmasked, so pass only 0, 16, 32 or 48; e.g.
	    * flags 455 with alignBits 32 gives (455 & ~48) | 32 = 487.
	    */
	   public final void setFlagAlignBits(short alignBits) { this.flags = (short)((this.flags & (~ALIGNMENT_MASK) | alignBits)); }
	   
	
	   // mask 128
	   public final boolean isFlag128() { return (this.flags & FLAG_BIT_128) == FLAG_BIT_128; }
	   public final void setFlag128(boolean flag) { this.flags = (short)applyFlag(flag, this.flags, FLAG_BIT_128); }
	
	
	   // mask 256
	   public final boolean isFlag256() { return (this.flags & FLAG_BIT_256) == FLAG_BIT_256; }
	   public final void setFlag256(boolean flag) { this.flags = (short)applyFlag(flag, this.flags, FLAG_BIT_256); }
	
	
	   // mask 64
	   public final boolean isFlag64() { return (this.flags & FLAG_BIT_64) == FLAG_BIT_64; }
	   public final void setFlag64(boolean flag) { this.flags = (short)applyFlag(flag, this.flags, FLAG_BIT_64); }
	
	
	  
	
       /**
        * These constants hold the same values the flag fields start with, but the field
        * initializers repeat the literals rather than reading them.
        */
       private static final short defaultFlags = 455;
       private static final int defaultMask = 11535937;
      
       private static final int defaultFormatFlags = 5249604;
      
      
       private static final short defaultOptions = 44;
       private static final int defaultExtFlags = 3932703;
       
       
   
	   
	   /**
	    * The type is bits 0 and 1 of layoutFlags, so it ranges 0 to 3; this is true only when both
	    * bits are clear.
	    */
	   public final boolean isPackedZero() { return (this.layoutFlags & TYPE_MASK) ==  0; }
	   
      
	   /**
	    * True only for type MODE_DEFAULT (1); types 2 and 3 make both this and isPackedZero false.
	    */
	   public final boolean isPackedOne() { return (this.layoutFlags & TYPE_MASK) ==  MODE_DEFAULT; }

	   public final short getPackedType() { return (short)(this.layoutFlags & TYPE_MASK); }
	 

	   /**
	    * Clears bits 0 and 1 and ORs type in unmasked: a byte above 3 also sets MODE_4 or higher
	    * bits, and a negative byte sign-extends into every upper bit, so type must be 0 to 3.
	    */
	   public final void setPackedType(byte type) { this.layoutFlags = ((this.layoutFlags & (~TYPE_MASK)) | type); }
	 
	   
	   //  Mask 4
	   public final boolean isFlag4() {  return (layoutFlags & MODE_4 ) == MODE_4;	}
	   /**
	    * MODE_4 and MODE_8 are bits 2 and 3, between the type bits and the level field, so they
	    * overlap neither.
	    */
	   public final void setFlag4(boolean approved) {  layoutFlags = applyFlag(approved, this.layoutFlags, MODE_4); }
	   
     
	   //  Mask 8
	   public final boolean isFlag8() {  return (layoutFlags & MODE_8 ) == MODE_8; }
	  
	   public final void setFlag8(boolean approved) {  layoutFlags = applyFlag(approved, this.layoutFlags, MODE_8); }
	  
	   // bits 4 to 19
	   
	   
	   public final short getPackedLevel() {  return (short)((layoutFlags & VALUE_MASK) >> BIT_COUNT); }
	   /**
	    * Masking s with 0xffff stops a negative short from sign-extending into bits 20 and up;
	    * e.g. s = -1 stores 0xFFFF << 4 = 1048560, exactly VALUE_MASK, and getPackedLevel casts
	    * 0xFFFF back to -1.
	    */
	   public final void setPackedLevel(short s) {  layoutFlags = ((layoutFlags & (~VALUE_MASK)) | ((s & 0xffff) << BIT_COUNT)); }
	   
	   
	   public final double getScale() { return this.scale; }
	   	
	   public final void setScale(double defaultScale) {this.scale = defaultScale;}
	   
	 // Mask 100000
	   public final boolean isFlagBit20() { return (this.layoutFlags & FLAG_BIT_20) == FLAG_BIT_20; }
	   /**
	    * FLAG_BIT_20 to FLAG_BIT_24 lie above the level field, so setPackedLevel and these setters
	    * never disturb each other.
	    */
	   public final void setFlagBit20(boolean flag) { this.layoutFlags = applyFlag(flag, this.layoutFlags,FLAG_BIT_20); }
	
	
	   // Mask 200000
	   public final boolean isFlagBit21() { return (this.layoutFlags & FLAG_BIT_21) == FLAG_BIT_21; }
	   public final void setFlagBit21(boolean flag) { this.layoutFlags = applyFlag(flag, this.layoutFlags, FLAG_BIT_21); }
	
	 
	   // Mask 800000
	   public final boolean isFlagBit23() { return (this.layoutFlags & FLAG_BIT_23) == FLAG_BIT_23; }
	   public final void setFlagBit23(boolean flag) { this.layoutFlags = applyFlag(flag, this.layoutFlags, FLAG_BIT_23); }
	
	 
	   // Mask 400000
	   public final boolean isFlagBit22() { return (this.layoutFlags & FLAG_BIT_22) == FLAG_BIT_22; }
	   public final void setFlagBit22(boolean flag) { this.layoutFlags = applyFlag(flag, this.layoutFlags, FLAG_BIT_22); }
	 
	
	   // Mask 1000000
	   public final boolean isFlagBit24() { return (this.layoutFlags & FLAG_BIT_24) == FLAG_BIT_24; }
	   public final void setFlagBit24(boolean flag) { this.layoutFlags = applyFlag(flag, this.layoutFlags, FLAG_BIT_24); }
	
	
	   
	 
	   /**
	    * FLAG_BIT_1 is a short widened to int here, testing bit 0 of numberFlags.
	    */
	   public final boolean isNumberFlag1() {  return (this.numberFlags & FLAG_BIT_1) == FLAG_BIT_1; }
	   public final void setNumberFlag1(boolean flag) {    this.numberFlags = applyFlag(flag, this.numberFlags, FLAG_BIT_1); 
	   }
	  
	
	   
	   public final String getFontName() { return this.fontName; }
	  
	   public final void setFontName(String name) {  this.fontName = name; }
	   
       
	   /**
	    * Instance initializers run in textual order, so formatter must stay above primaryChar and
	    * secondaryChar, which call it while the object is built.
	    */
	   FormatDefaults formatter = new FormatDefaults();
	   private char primaryChar = formatter.getPrimaryChar();
	   private char secondaryChar = formatter.getSecondaryChar();
	  
	   
	
	   /** Returns the primary Char */
       public final char getPrimaryChar() {	return primaryChar; }

       /** Returns the secondary Char */
       public final char getSecondaryChar() {	return secondaryChar; }
      
     
       /**
        * These copy primaryChar and secondaryChar at construction and must stay below those
        * fields, or they would read the char default of zero; the setters below change only these
        * copies, never the primary and secondary values.
        */
       private char currentChar = primaryChar;
       private char activeChar = secondaryChar;
       
       
       public final char getCurrentChar() {	return currentChar; }
       
	   public final char getActiveChar() {	return activeChar; }

       
       public final void setCurrentChar(char c) {	this.currentChar = c; }
      
       
       public final void setActiveChar(char c) {
		this.activeChar = c;
			 
		}
	   
	
		   
		  /* Masks and Constants  */
	   public static final short FLAG_BIT_1 = 1;
	   /**
	    * Same value as the initial scale.
	    */
	   private static final double tolerance = 0.001;
	   public static final short FLAG_BIT_2 = 2;
	   public static final short FLAG_NONE = 0;
	   public static final short FLAG_BIT_16 = 16;
	   public static final short FLAG_BIT_32 = 32;
	   public static final short FLAG_BIT_64 = 64;
	   public static final short FLAG_BIT_128 = 128;
	   public static final short FLAG_BIT_256 = 256;
	   private static final short ALIGNMENT_MASK = 48; //  00110000
	   public static final int MODE_1 = 1;
	   public static final int MODE_NONE = 0;
	   public static final int MODE_2 = 2;
	   public static final int MODE_4 = 4;
	   public static final int MODE_8 = 8;
	  
	   /**
	    * Equals 0xFFFF0, sixteen bits wide, matching the 0xffff mask in setPackedLevel.
	    */
	   private static final int VALUE_MASK = 1048560;  // bits 4 to 19
       
	   public static final int FLAG_BIT_20 = 1048576;
	   public static final int FLAG_BIT_21 = 2097152;
	   public static final int FLAG_BIT_22 = 4194304;
	   public static final int FLAG_BIT_23 = 8388608;
	   public static final int FLAG_BIT_24 = 16777216;
	   private static final int TYPE_MASK = 3; //  11
	   /**
	    * Shift for the level field, the position of its lowest bit.
	    */
	   private static final int BIT_COUNT = 4;
	   public static final int MODE_DEFAULT = 1;
	  
	 
	   

	   /**
	    * Used with alignFlags; STYLE_48 equals ALIGNMENT_MASK, the combined 16 and 32 bits.
	    */
	   public static final short STYLE_1 = 1;
	   public static final short STYLE_2 = 2;
	   public static final short STYLE_4 = 4;
	   public static final short STYLE_8 = 8;
	   public static final short STYLE_16 = 16;
	   public static final short STYLE_32 = 32;
	   
	   public static final short STYLE_48 = 48;
	   
	   

	      /**
		 * Sets or clears the given bits in a value.
		 */
	
	public static int applyFlag(boolean setFlag, int originalValue, int testFlag){

			// Works on any int; e.g. applyFlag(true, 455, 8) = 463 and applyFlag(false, 455, 64) =
			// 391, and a multi-bit testFlag sets or clears all its bits at once.
			if(setFlag) {
				return (originalValue | testFlag);
				}

			return  (originalValue & (~testFlag));
			
		}
	
	public final short getFlags() {
		return flags;
	}

	
	public final int getLayoutFlags() {
		return layoutFlags;
	}

	
	public final int getNumberFlags() {
		return numberFlags;
	}

	public final short getAlignFlags() {
		return alignFlags;
	}

	public final int getExtraFlags() {
		return extraFlags;
	}
	
	private String label = null;
	
	public final void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Replacing a whole field bypasses the per-bit setters, so every packed sub-field in it
	 * changes at once.
	 */
	public final void setFlags(short flags) {
		this.flags = flags;
	}

	public final void setLayoutFlags(int layoutMask) {
		this.layoutFlags = layoutMask;
	}

	public final void setNumberFlags(int numberFlags) {
		this.numberFlags = numberFlags;
	}

	public final void setAlignFlags(short boundsFlags) {
		this.alignFlags = boundsFlags;
	}

	public final void setExtraFlags(int extraFlags) {
		this.extraFlags = extraFlags;
	}

	
	/**
	 * These start empty while label starts null, so getLabel can return null until setLabel is
	 * called.
	 */
	private String prefixText = "";
	private String suffixText = "";
	private String formatText = "";
	
	
	
	private byte kind = 0;
	private String note = "";
	private String tag = "";
	private String caption = "";
	
	
	public final boolean isOptionFlag4() { return (this.alignFlags & STYLE_4) == STYLE_4; }
	/**
	 * Works on alignFlags, not flags; the cast back to short keeps bits 0 to 15.
	 */
	public final void setOptionFlag4(boolean flag) { this.alignFlags = (short)applyFlag(flag, this.alignFlags, STYLE_4); }
	
	
	public final boolean isOptionFlag8() { return (this.alignFlags & STYLE_8) == STYLE_8; }
	public final void setOptionFlag8(boolean flag) { this.alignFlags = (short)applyFlag(flag, this.alignFlags, STYLE_8); }
	

	public final short getOptionAlignBits() { return (short)(this.alignFlags & ALIGNMENT_MASK); }
	/**
	 * Same rule as setFlagAlignBits: alignBits is ORed in unmasked, so only 0, 16, 32 or 48 leave
	 * the other bits intact.
	 */
	public final void setOptionAlignBits(short alignBits) { this.alignFlags = (short)((this.alignFlags & (~ALIGNMENT_MASK) | alignBits)); }

	
	
	public final String getLabel() { return label; }
	public final String getPrefixText() { return prefixText; }
	public final void setPrefixText(String prefixText) { this.prefixText = prefixText; }

	public final String getSuffixText() { return suffixText; }
	public final void setSuffixText(String suffixText) { this.suffixText = suffixText; }

	public final String getFormatText() { return formatText; }
	public final void setFormatText(String formatText) { this.formatText = formatText; }

	public final byte getKind() { return kind; }
	public final void setKind(byte kind) { this.kind = kind; }

	public final String getNote() { return note; }
	public final void setNote(String note) { this.note = note; }

	public final String getTag() { return tag; }
	public final void setTag(String tag) { this.tag = tag; }

	public final String getCaption() { return caption; }
	public final void setCaption(String caption) { this.caption = caption; }

	
	/**
	 * Records the current time; getTimestamp returns null until this has been called once.
	 */
	public final void stampNow() { timestamp = new Date(System.currentTimeMillis()); }
	private java.util.Date timestamp;
	
	public final java.util.Date getTimestamp() { return timestamp; }
	
	/**
	 * No other setter in this class touches dirty; it changes only through setDirty.
	 */
	private boolean dirty = false;
	public void setDirty(boolean dirty) { 
			this.dirty = dirty;
	}
	
	public boolean isDirty() {
		return dirty;
	}

	/* Settings of the workbook read through Workbook.getIdGenerator() */
	private int dateMode = 0; // date system as in the DATEMODE record: 0 = 1900, 1 = 1904
	private boolean javaLocaleOnly = false; // parse and format numbers with the Java locale only
	private boolean precisionAsDisplayed = false; // round stored numbers to their displayed format
	/**
	 * Read once when the instance is built; later changes in LocaleSettings do not reach this
	 * field.
	 */
	private java.util.Locale locale = com.tf.common.i18n.LocaleSettings.getLocale();
	/**
	 * Falls back to the empty string when the user.name property is absent.
	 */
	private String userName = System.getProperty("user.name", "");

	/** Returns the date system: 0 for 1900, 1 for 1904. */
	public final int getDateMode() { return dateMode; }

	/**
	 * No setter exists in this class for this or precisionAsDisplayed, so each keeps its initial
	 * false here.
	 */
	public final boolean isJavaLocaleOnly() { return javaLocaleOnly; }

	public final boolean isPrecisionAsDisplayed() { return precisionAsDisplayed; }

	public final java.util.Locale getLocale() { return locale; }

	/** Returns the name of the user, the author of new documents. */
	public final String getUserName() { return userName; }
	}
