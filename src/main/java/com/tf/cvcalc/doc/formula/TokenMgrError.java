package com.tf.cvcalc.doc.formula;

/**
 * The error {@link FormulaTokenManager} throws when the formula text holds
 * characters it cannot read as a token (the JavaCC lexical error).
 */
public class TokenMgrError extends Error {

    public TokenMgrError(String message, int reason) {
        super(message);
    }

    /**
     * Builds the message of a lexical error at the given line and column.
     */
    public TokenMgrError(boolean eofSeen, int lexState, int errorLine, int errorColumn,
            String errorAfter, char curChar, int reason) {
        this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : ("\"" + escape(String.valueOf(curChar)) + "\"") + " (" + (int) curChar + "), ")
                + "after : \"" + escape(errorAfter) + "\"", reason);
    }

    private static String escape(String str) {
        return new ParseException().escape(str);
    }
}
