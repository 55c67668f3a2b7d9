/*
 * Array constant token with kind 96 that writes only its base bytes plus 7 reserved bytes. Its raw
 * data is not written inline; FormulaBytesWriter collects it and appends it after the token
 * stream.
 */
package com.tf.cvcalc.doc.formula;

public class ArrayToken extends BaseToken implements FormulaRangeRef {
  private byte[] data;
  private String text;
  
  public ArrayToken(byte[] data) {
    super((byte) 96);
    this.data = data;
  }
  
  public ArrayToken(String text) {
    this((byte) 96, text);
  }

  public ArrayToken(byte kind, String text) {
    super((byte) 96);
    this.text = text;
  }

  public byte[] getData() {
    return data;
  }

  @Override
  protected String getTypeName() {
    return "Array";
  }
  
  @Override
  public void accept(FormulaVisitor v) {
    v.visit(this);
  }
  
  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    super.write(out);
    // The 7 reserved bytes keep what is written in step with the size reported by getSize.
    out.reserve(7);
  }
  
  @Override
  public short getSize() {
    return (short) (super.getSize() + 7);
  }

  public String getText() {
    return text;
  }
}
