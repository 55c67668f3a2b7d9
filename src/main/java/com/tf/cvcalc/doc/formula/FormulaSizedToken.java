package com.tf.cvcalc.doc.formula;

/**
 * A token written as its type followed by the length of its first child.
 */
public class FormulaSizedToken extends MemBaseToken {

    /** build an empty token */
    public FormulaSizedToken(byte ptgType) {
        super(ptgType);
    }

    /** build an empty token, allowing memory to be specified */
    public FormulaSizedToken(byte ptgType, int initialMemory) {
        super(ptgType, initialMemory);
    }

    /**
     * Writes the token type and the length of the first child.
     */
    @Override
    public void write(FormulaWriter writer) {
      writer.writeByte(this.tokenType);
      /*
       * Do not override a length that was already set
       */
      if(this.offset == -1)
          this.offset     = FormulaUtils.getTotalLength(this.getChild(0));
      writer.writeShort((short)this.offset);
    }

    @Override
    public short getSize() {
        return 3;                 //byte+short
    }

}
