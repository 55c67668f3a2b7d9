/*
 * String constant token with kind 23. Its text is written as a two-byte length followed by the
 * text encoded as UTF-16 little-endian without a byte order mark.
 */
package com.tf.cvcalc.doc.formula;

import java.io.UnsupportedEncodingException;

/**
 * 'str' token.
 */
public class StringToken extends BaseToken {
  private String value;
  private byte[] bytes;

  public StringToken(String value) {
    super((byte) 23);
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public short getSize() {
    return (short) (super.getSize() + 2 + getBytes().length);
  }

  public byte[] getBytes() {
    // The encoded bytes are computed once and reused by both getSize and write; "ab" encodes to 4
    // bytes, so the size is the base size plus 6.
    if (bytes == null) {
      try {
        bytes = value.getBytes("UnicodeLittleUnmarked");
        if (value.length() > 256) {
          throw new ArrayStoreException();
        }
      }
      catch (UnsupportedEncodingException e) {
        // If the encoding is unavailable, the token carries an empty string body.
        bytes = new byte[0];
      }
    }
    return bytes;
  }

  @Override
  protected String getTypeName() {
    return "Str";
  }
  
  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    super.write(out);
    byte[] b = getBytes();
    out.writeShort((short) b.length);
    out.write(b);
  }
}
