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
        StringBuffer retval = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case 0:
                    continue;
                case '\b':
                    retval.append("\\b");
                    continue;
                case '\t':
                    retval.append("\\t");
                    continue;
                case '\n':
                    retval.append("\\n");
                    continue;
                case '\f':
                    retval.append("\\f");
                    continue;
                case '\r':
                    retval.append("\\r");
                    continue;
                case '\"':
                    retval.append("\\\"");
                    continue;
                case '\'':
                    retval.append("\\\'");
                    continue;
                case '\\':
                    retval.append("\\\\");
                    continue;
                default:
                    if (ch < 0x20 || ch > 0x7e) {
                        String s = "0000" + Integer.toString(ch, 16);
                        retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                    } else {
                        retval.append(ch);
                    }
            }
        }
        return retval.toString();
    }
}
