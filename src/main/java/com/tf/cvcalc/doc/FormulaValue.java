/*
 * Holds the cached result of a formula cell next to its formula bytes, and packs the result's type
 * and value into one long. A numeric result is stored as the raw bit pattern of its double. Any
 * other result sets the top 16 bits to ones and keeps a type tag in the low four bits. Errors and
 * booleans also keep a value byte in bits 16 to 23, while a string result keeps its characters in
 * a separate field. Every accessor first decodes the type from the long through decodeType and
 * then reads the matching part, so bits and text must stay in step.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.CellFormat;
import com.tf.cvcalc.base.formula.ErrorFactory;

public class FormulaValue extends StyleRecord {

	/**
	 * Top 16 bits all ones mark a tagged value; under IEEE 754 such a pattern is a NaN, so an
	 * ordinary numeric result never carries it.
	 */
	public static final long TAG_PREFIX = 0xFFFF000000000000L;

	/**
	 * Only the low four bits are read as the tag, so tags 4 to 15 decode as type 8.
	 */
	protected static final long TAG_MASK = 0x0F;
	/**
	 * Selects bits 16 to 23, where the error code or the boolean flag sits.
	 */
	protected static final long VALUE_MASK = 0x00FF0000L;
	
	protected static final int VALUE_SHIFT = 16;

	protected static final long TRUE_VALUE = 0x00010000L;
	
	protected static final byte TAG_STRING = 0x00;
	protected static final byte TAG_BOOLEAN = 0x01;
	protected static final byte TAG_ERROR = 0x02;
	protected static final byte TAG_BLANK = 0x03;
	
	/**
	 * 저장된 bit 값의 type을 구한다. 상위 16bit가 TAG_PREFIX가 아니면 숫자 값이다.
	 * 
	 * @param bits
	 * @return 값의 type
	 */
	public static short decodeType(long bits) {
		// For example, 0xFFFF000000070002 has the prefix and tag 2, so it decodes as type 4
		// (error), and decodeErrorCode gives 7.
		if((bits & 0xFFFF000000000000L) == TAG_PREFIX) {
			switch((int)(bits & TAG_MASK)) {
				case TAG_STRING:
					return 2;
	
				case TAG_BOOLEAN:
					return 3;
	
				case TAG_ERROR:
					return 4;
					
				case TAG_BLANK:
					return 0;
					
				default:
					return 8;
			}
		} else {
			// Anything without the prefix is a double's bit pattern and is reported as type 33.
			return 33;
		}
	}
	
	public static byte decodeErrorCode(long bits) {
		if(decodeType(bits) == 4) {
			return (byte)((bits & VALUE_MASK) >> VALUE_SHIFT);
		} else {
			return -1;
		}
	}
	
	public static boolean decodeBoolean(long bits) {
		if(decodeType(bits) == 3) {
			// True only when the value byte is exactly 1; any other byte reads as false.
			return (bits & VALUE_MASK) == TRUE_VALUE;
		} else {
			return false;
		}
	}
	
	/**
	 * Formula bytes, kept as the array given to the constructors and setters and returned as that
	 * same array by getBytes and getRawBytes.
	 */
	protected byte[] bytes;
	protected long bits;
	/**
	 * Meaningful only while bits decodes as type 2; otherwise it may still hold an earlier string.
	 */
	protected String text;

	protected int extIndex;
	protected short extId;

	protected FormulaValue() {
	}
	
	protected FormulaValue(FormulaValue source) {
		super(source);
		
		// The byte array is copied so the clone and the source can change their bytes apart; text
		// is shared, which works because strings are immutable.
		bytes = new byte[source.bytes.length];
		System.arraycopy(source.bytes, 0, bytes, 0, source.bytes.length);
		bits = source.bits;
		text = source.text;
		extIndex = source.extIndex;
		extId = source.extId;
	}

	public FormulaValue(Workbook book, byte[] src, long bits, short f) {
		super(book, f);
		
		bytes = src;
		this.bits = bits;
	}

	public FormulaValue(Workbook book, byte[] src, String text, short f) {
		super(book, f);
		
		bytes = src;
		setTextValue(text);
	}

	@Override
	public short getShortValue() {
		return decodeType(bits);
	}

	@Override
	public final boolean isError() {
		return getShortValue() == 4;
	}

	@Override
	public final boolean isBoolean() {
		return getShortValue() == 3;
	}

	@Override
	public final boolean isNumeric() {
		return getShortValue() == 33;
	}

	@Override
	public final boolean isString() {
		return getShortValue() == 2;
	}

	@Override
	public Object clone() {
		return new FormulaValue(this);
	}

	@Override
	public final Object getValue(Workbook book) {
		// Blank results and unknown tags fall to the default and give null.
		switch(getShortValue()) {
			case 2:
				return text;
				
			case 3:
				return new Boolean(isTrue());

			case 33:
				return new Double(getDoubleValue());

			case 4:
				return ErrorFactory.fromCode(getByteValue());

			default:
				return null;
		}
	}

	@Override
	public String getString(Workbook tf6book) {
		switch(getShortValue()) {
			case 2:
				return text;
				
			case 3:
				return isTrue() ? "TRUE" : "FALSE";

			case 33:
				return CellFormat.formatNumber(getDoubleValue(), false);

			case 4:
				// Errors ignore the cell format and show the error's own characters.
				return new String(ErrorFactory.toErrorChars(getByteValue()));

			default:
				return "";
		}
	}

	@Override
	public double getDoubleValue() {
		if(getShortValue() == 33) {
			return Double.longBitsToDouble(bits);
		} else {
			return 0;
		}
	}

	@Override
	public String toDisplayString(Workbook book) {
		if(getShortValue() == 2) {
			return text;
		}
		
		return super.toDisplayString(book);
	}

	@Override
	public String toStringWith(Workbook book, boolean isHTML) {
		if(getShortValue() == 2) {
			return text;
		}
		
		return super.toStringWith(book, isHTML);
	}

	@Override
	public byte getByteValue() {
		return decodeErrorCode(bits);
	}

	@Override
	public boolean isTrue() {
		return decodeBoolean(bits);
	}

	@Override
	public final byte[] getBytes() {
		return bytes;
	}

	@Override
	public final void setFormulaWithLong(Workbook book, CVSheet sheet, int row, int col, byte[] srca, long cData, byte status, short f) {
		// The new bits replace the value wholesale; text is left as it was and is read only if the
		// new bits decode as a string.
		super.setShort(book, f);

		bytes = srca;
		bits = cData;
	}

	@Override
	public void setFormulaWithString(Workbook book, CVSheet sheet, int row, int col, byte[] src, String cString, byte status, short f) {
		super.setShort(book, f);
		
		bytes = src;
		// With a null string, bits and text keep their previous result; only the bytes and the
		// style change.
		if(cString != null) {
			setTextValue(cString);
		}
	}

	public void reset(Workbook book, Object force) {
	}
	
	/**
	 * 수식 값이므로 항상 true.
	 */
	@Override
	public final boolean isFormula() {
		return true;
	}
	
	public final byte[] getRawBytes() {
		return bytes;
	}

	public final long getBits() {
		return bits;
	}
	
	public final String getRawText() {
		return text;
	}
	
	protected final void setTextValue(String value) {
		// The prefix with all low bits zero is tag 0, so the value now decodes as a string.
		bits = TAG_PREFIX;
		text = value;
	}

	/**
	 * 값을 셀의 format에 맞추어 표시할 문자들로 변환한다.
	 * 
	 * @param workbook
	 * @return 표시할 문자들
	 */
	public final char[] getChars(Workbook workbook) {
		switch(getShortValue()) {
			case 2:
				// String, boolean and number results are formatted with the pattern of the cell's
				// format; numbers also pass the workbook's date mode.
				CellFormat formatInfo = workbook.getFormatRegistry().getFormat(getCellFormatIndex(workbook));
				return workbook.getFormatSet().format(formatInfo.getPattern(), text);

			case 3:
				formatInfo = workbook.getFormatRegistry().getFormat(getCellFormatIndex(workbook));
				return workbook.getFormatSet().format(formatInfo.getPattern(), isTrue());

			case 33:
				formatInfo = workbook.getFormatRegistry().getFormat(getCellFormatIndex(workbook));
				return workbook.getFormatSet().format(formatInfo.getPattern(), getDoubleValue(), workbook.getIdGenerator().getDateMode());

			case 4:
				return ErrorFactory.toErrorChars(getByteValue());
			
			default:
				return new char[0];
		}
	}

	public final int getExtIndex() {
		return extIndex;
	}
	
	public final int getExtId() {
		return extId;
	}
}
