/*
 * Holds formula text read from a Reader in a circular char buffer and records the line and column
 * of each character in parallel arrays. beginToken marks where a token starts, and readChar then
 * moves forward, refilling or growing the buffer while keeping every character from tokenBegin on.
 * backup steps back so that readChar hands out the same characters again. getImage and getSuffix
 * copy text out of the buffer, joining two pieces when it runs past the end of the array.
 */
package com.tf.cvcalc.doc.formula;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The characters of formula text for {@link FormulaTokenManager}, with the
 * line and column of each and backing up over read characters
 * (the JavaCC simple character stream).
 */
public class CharStream {

    /**
     * bufsize is the array length; available is how far the buffer may be filled before it would
     * overwrite the current token; tokenBegin is the buffer index of the token's first character.
     */
    private int bufsize;
    private int available;
    private int tokenBegin;

    /** position in the buffer of the last character read */
    public int bufpos = -1;

    /**
     * Parallel to buffer: the line and column recorded for the character at the same index.
     */
    private int[] bufline;
    private int[] bufcolumn;

    private int column = 0;
    private int line = 1;

    private boolean prevCharIsCR = false;
    private boolean prevCharIsLF = false;

    private Reader inputStream;

    private char[] buffer;
    private int maxNextCharInd = 0;
    /**
     * inBuf counts characters that were backed up over and not yet read again; maxNextCharInd is
     * one past the last character filled in.
     */
    private int inBuf = 0;
    private int tabSize = 8;

    public CharStream(Reader dstream, int startline, int startcolumn) {
        reInit(dstream, startline, startcolumn);
    }

    public CharStream(InputStream dstream, int startline, int startcolumn) {
        this(new InputStreamReader(dstream), startline, startcolumn);
    }

    public void reInit(Reader dstream, int startline, int startcolumn) {
        inputStream = dstream;
        line = startline;
        // One less than the start column, because updateLineColumn adds one before it records the
        // first character.
        column = startcolumn - 1;

        // A reused stream keeps its buffers and only resets its positions.
        if (buffer == null) {
            available = bufsize = 4096;
            buffer = new char[4096];
            bufline = new int[4096];
            bufcolumn = new int[4096];
        }
        prevCharIsLF = prevCharIsCR = false;
        tokenBegin = inBuf = maxNextCharInd = 0;
        bufpos = -1;
    }

    public void reInit(InputStream dstream, int startline, int startcolumn) {
        reInit(new InputStreamReader(dstream), startline, startcolumn);
    }

    /**
     * Grows the arrays by 2048 and moves the current token to index 0. With wrapAround the token's
     * tail at the end of the array is copied first, then the part from index 0 up to bufpos.
     */
    private void expandBuff(boolean wrapAround) {
        char[] newbuffer = new char[bufsize + 2048];
        int[] newbufline = new int[bufsize + 2048];
        int[] newbufcolumn = new int[bufsize + 2048];

        if (wrapAround) {
            System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
            System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
            buffer = newbuffer;

            System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
            System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufpos);
            bufline = newbufline;

            System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
            System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
            bufcolumn = newbufcolumn;

            maxNextCharInd = (bufpos += (bufsize - tokenBegin));
        } else {
            System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
            buffer = newbuffer;

            System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
            bufline = newbufline;

            System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
            bufcolumn = newbufcolumn;

            maxNextCharInd = (bufpos -= tokenBegin);
        }

        bufsize += 2048;
        available = bufsize;
        tokenBegin = 0;
    }

    /**
     * Picks where the next read may go. At the end of the array it wraps to 0 if the token starts
     * after 2048 or no token is open; otherwise the array grows. After a wrap it reads up to
     * tokenBegin, and grows once fewer than 2048 free slots are left before it.
     */
    private void fillBuff() throws IOException {
        if (maxNextCharInd == available) {
            if (available == bufsize) {
                if (tokenBegin > 2048) {
                    bufpos = maxNextCharInd = 0;
                    available = tokenBegin;
                } else if (tokenBegin < 0) {
                    bufpos = maxNextCharInd = 0;
                } else {
                    expandBuff(false);
                }
            } else if (available > tokenBegin) {
                available = bufsize;
            } else if ((tokenBegin - available) < 2048) {
                expandBuff(true);
            } else {
                available = tokenBegin;
            }
        }

        int i;
        try {
            // A read of -1 marks the end of the text, which reaches the caller as an IOException.
            if ((i = inputStream.read(buffer, maxNextCharInd, available - maxNextCharInd)) == -1) {
                inputStream.close();
                throw new IOException();
            } else {
                maxNextCharInd += i;
            }
        } catch (IOException e) {
            // Undoes the advance readChar made, wrapping -1 to bufsize - 1, so the position stays
            // on the last real character.
            --bufpos;
            backup(0);
            if (tokenBegin == -1) {
                tokenBegin = bufpos;
            }
            throw e;
        }
    }

    /**
     * Starts a new token and returns its first character.
     */
    public char beginToken() throws IOException {
        // -1 tells fillBuff that no token needs to be kept, so it may wrap freely while this first
        // character is read.
        tokenBegin = -1;
        char c = readChar();
        tokenBegin = bufpos;
        return c;
    }

    private void updateLineColumn(char c) {
        column++;

        // The line advances on the character after a line break: a lone CR or LF counts once, and
        // CR LF counts once because the LF only passes the flag on.
        if (prevCharIsLF) {
            prevCharIsLF = false;
            line += (column = 1);
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            if (c == '\n') {
                prevCharIsLF = true;
            } else {
                line += (column = 1);
            }
        }

        switch (c) {
            case '\r':
                prevCharIsCR = true;
                break;
            case '\n':
                prevCharIsLF = true;
                break;
            // Moves to the next multiple of tabSize: a tab read at column 3 leaves the column at
            // 8, and one at column 0 also leaves it at 8.
            case '\t':
                column--;
                column += (tabSize - (column % tabSize));
                break;
            default:
                break;
        }

        bufline[bufpos] = line;
        bufcolumn[bufpos] = column;
    }

    /**
     * Reads the next character; throws IOException at the end of the text.
     */
    public char readChar() throws IOException {
        // A backed-up character already has its line and column recorded, so these are not updated
        // again.
        if (inBuf > 0) {
            --inBuf;
            if (++bufpos == bufsize) {
                bufpos = 0;
            }
            return buffer[bufpos];
        }

        if (++bufpos >= maxNextCharInd) {
            fillBuff();
        }

        char c = buffer[bufpos];
        updateLineColumn(c);
        return c;
    }

    public int getEndColumn() {
        return bufcolumn[bufpos];
    }

    public int getEndLine() {
        return bufline[bufpos];
    }

    public int getBeginColumn() {
        return bufcolumn[tokenBegin];
    }

    public int getBeginLine() {
        return bufline[tokenBegin];
    }

    /**
     * Steps back the given number of characters, to be read again.
     */
    public void backup(int amount) {
        // Steps back over the array start as well: bufpos 1 backed up by 3 gives bufsize - 2.
        inBuf += amount;
        if ((bufpos -= amount) < 0) {
            bufpos += bufsize;
        }
    }

    /**
     * Returns the text of the current token.
     */
    public String getImage() {
        if (bufpos >= tokenBegin) {
            return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
        } else {
            // The token wrapped: its first part runs from tokenBegin to the end of the array, and
            // the rest from index 0 to bufpos.
            return new String(buffer, tokenBegin, bufsize - tokenBegin) + new String(buffer, 0, bufpos + 1);
        }
    }

    /**
     * Returns the last len characters read.
     */
    public char[] getSuffix(int len) {
        char[] ret = new char[len];
        if ((bufpos + 1) >= len) {
            System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
        } else {
            // With len 3 and bufpos 0, two characters come from the end of the array and one from
            // index 0.
            System.arraycopy(buffer, bufsize - (len - bufpos - 1), ret, 0, len - bufpos - 1);
            System.arraycopy(buffer, 0, ret, len - bufpos - 1, bufpos + 1);
        }
        return ret;
    }
}
