package com.tf.cvcalc.doc.formula;

/**
 * A lexical token of formula text, as made by {@link FormulaTokenManager}
 * and read by the grammar in {@link FormulaParser} (the JavaCC token).
 */
public class Token {

    /** the kind of this token, one of {@link TokenKinds} */
    public int kind;

    /** line and column of the first and the last character of this token */
    public int beginLine, beginColumn, endLine, endColumn;

    /** the text of this token */
    public String image;

    /** the next token, once the parser has read ahead */
    public Token next;

    /** the number of line breaks before this token */
    public int flags;

    /** the number of spaces before this token */
    public int extraFlags;

    public Token() {
    }

    /**
     * Returns a new token of the given kind.
     */
    public static final Token newToken(int ofKind) {
        Token t = new Token();
        t.kind = ofKind;
        return t;
    }

    public String toString() {
        return image;
    }
}
