/*
 * Walks a formula token tree as a FormulaVisitor, writing each token into one shared FormulaWriter
 * and collecting side data from array and memory-area tokens into a list. Container tokens are
 * written after their children, so operands come before the operator that uses them, while the
 * memory tokens are written before their children. toBytes then emits a two-byte length, the token
 * bytes and the collected side data in visit order. Call reset before reusing an instance for
 * another formula, or the output accumulates.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Workbook;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializes formula tokens into a byte array.
 */
public class FormulaBytesWriter implements FormulaVisitor {
  private FormulaWriter writer;
  /**
   * Byte arrays from ArrayToken and the memory-area tokens, kept in the order they were visited;
   * they are appended after the token stream.
   */
  private List extraData;
  private Workbook document;

  public FormulaBytesWriter(Workbook theDocument) {
    document = theDocument;
    writer = new FormulaWriter(document);
    extraData = new ArrayList(3);
  }

  public void reset() {
    writer.reset();
    extraData.clear();
  }

  public void visit(RootToken node) {
    node.visitChildren(this);
  }

  public void visit(RangeOperator node) {
    visit((ContainerToken) node);
  }

  public void visit(FuncVarToken fn) {
    visit((ContainerToken) fn);
  }

  public void visit(FuncToken fn) {
    visit((ContainerToken) fn);
  }

  public void visit(CellRefToken ref) {
    visit((ContainerToken) ref);
  }

  public void visit(Ref3DCellToken name) {
    visit((ContainerToken) name);
  }

  public void visit(WhitespaceToken ws) {
    visit((ContainerToken) ws);
  }

  public void visit(ArrayToken token) {
    // The array token is written first and its data queued after, so the data lands in the
    // trailing section rather than inline.
    visit((ContainerToken) token);
    extraData.add(token.getData());
  }

  public void visit(MemAreaToken token) {
    // Unlike the container case, the token here is written before its children.
    extraData.add(token.getBytes());
    token.write(writer);
    token.visitChildren(this);
  }

  public void visit(MemAreaNode node) {
    extraData.add(node.getBytes());
    node.write(writer);
    node.visitChildren(this);
  }

  public void visit(MemBaseToken node) {
    node.write(writer);
    node.visitChildren(this);
  }

  public void visit(ContainerToken ct) {
    // Children first, then the token itself, so an operator with two operands is written after
    // both of them.
    ct.visitChildren(this);
    ct.write(writer);
  }

  public byte[] serialize(Workbook doc, int rw, int column) {
    // Appends a 1 byte and the row and column as shorts to whatever has already been written, then
    // returns the same framed result as toBytes.
    writer.writeByte((byte) 1);
    writer.writeShort((short) rw);
    writer.writeShort((short) column);
    return toBytes();
  }

  /**
   * Returns the written tokens prefixed with their length,
   * followed by the collected extra data.
   */
  public byte[] toBytes() {
    byte[] array = FormulaUtils.toByteArray(writer);
    int len = array.length;
    // The first two bytes of the result are reserved for the token length.
    int pos = 2;
    int ex = 0;
    for (int i = 0; i < extraData.size(); i++) {
      ex += ((byte[]) extraData.get(i)).length;
    }
    byte[] res = new byte[len + ex + 2];
    // The length is little-endian: 300 token bytes give 0x2C then 0x01, and lengths above 65535
    // lose their high bits.
    res[0] = (byte) (len);
    res[1] = (byte) (len >> 8);
    System.arraycopy(array, 0, res, pos, len);
    pos += len;
    if (ex != 0) {
      for (int i = 0; i < extraData.size(); i++) {
        byte[] b = (byte[]) extraData.get(i);
        System.arraycopy(b, 0, res, pos, b.length);
        pos += b.length;
      }
    }
    return res;
  }
}
