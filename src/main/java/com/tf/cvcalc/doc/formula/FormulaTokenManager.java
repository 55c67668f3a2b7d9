/*
 * Splits formula text into tokens with two hand-written automata, one for each lexical state,
 * driven by getNextToken. Each call begins a token on inputStream. In DEFAULT it first skips
 * certain control characters and then runs matchInitialState, which uses moveNfa; in WithinString
 * it runs moveNfaWithinString. Either way it backs the stream up to the end of the longest match
 * and classifies the matched kind through regularTokenMask and moreTokenMask. Regular kinds become
 * Token objects through makeToken and finishToken, more kinds update counters that transferPending
 * later copies onto a token, and the remaining kinds go through trimImage while scanning
 * continues. Both automata and getNextToken share the stack, generation, match and image fields of
 * the instance.
 */
package com.tf.cvcalc.doc.formula;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Token manager for formula text. It has two lexical states, DEFAULT and WithinString.
 */
public class FormulaTokenManager implements TokenKinds {
    /**
     * Counts kind-1 matches since the last kind-4 match. appendToImage increments it, and
     * transferPending copies it to Token.extraFlags and zeroes it.
     */
    int pendingLines;
    /**
     * Counts kind-4 matches that pile up before a token takes them. appendToImage increments it,
     * and transferPending copies it to Token.flags and resets it.
     */
    int pendingColumns;
    /**
     * Moves both pending counters onto the token and zeroes them, so each count is reported only
     * once. finishToken calls this for the kinds it lists except 25, so after a kind-25 token the
     * counts carry on to the next token that does call it.
     */
    void transferPending(Token token) {
        token.extraFlags = this.pendingLines;
        token.flags = this.pendingColumns;
        this.pendingColumns = this.pendingLines = 0;
    }

    /**
     * Holds the stream given to setDebugStream, or System.out until then.
     */
    public PrintStream debugStream = System.out;

    public void setDebugStream(PrintStream ds) {
        this.debugStream = ds;
    }

    /**
     * The switch has only a default branch, so this returns -1 for every state and mask.
     */
    private final int startNfa(int state,
            long active0) {
        switch (state) {
        default:
            return -1;

        }
    }

    /**
     * startNfa yields -1, and no case in moveNfa handles -1, so the current character is passed
     * over with no match recorded. The call then returns state + 2, because curPos starts at state
     * + 1 and is advanced once.
     */
    private final int startNfaAt(int state,
            long active0) {
        return moveNfa(startNfa(state, active0), state + 1);
    }

    /**
     * Records a one-character match ending at offset state and returns state + 1 without running
     * the automaton. matchInitialState passes 0, so getNextToken sees lookaheadOffset 0 and
     * startsAt 1 and backs nothing up.
     */
    private final int stopAt(int state, int lastMatch) {
        matchedKind = lastMatch;
        lookaheadOffset = state;
        return state + 1;
    }

    /**
     * Records lastMatch at offset state, then reads one more character and lets moveNfa go on from
     * nextState at offset state + 1. A longer match found there replaces the recorded one.
     */
    private final int stopAtAndRead(int state, int lastMatch, int nextState) {
        matchedKind = lastMatch;
        lookaheadOffset = state;
        try {
            currentChar = inputStream.readChar();
        } catch (IOException ioe) {
            // With no further character, the recorded match stands and state + 1 characters count
            // as examined.
            return (state + 1);
        }
        return moveNfa(nextState, state + 1);
    }

    /**
     * Picks the first step in DEFAULT from the first character: five characters settle a
     * one-character kind through stopAt, and every other character enters moveNfa at state 0 and
     * offset 0.
     */
    private final int matchInitialState() {
        // The five stopAt characters never reach the automaton, so they cannot begin any longer
        // token.
        switch (currentChar) {
        case '\n':
            // '\n' gives kind 4, a more kind. appendToImage then zeroes pendingLines and
            // increments pendingColumns.
            return stopAt(0, 4);
        case 32:
            // Char 32 gives kind 1, also a more kind, which increments pendingLines in
            // appendToImage.
            return stopAt(0, 1);
        case 59:
            // Kinds 52, 50 and 51 have fixed images in tokenImages2, so makeToken does not take
            // their text from the stream.
            return stopAt(0, 52);
        case 64:
            return stopAt(0, 50);
        case 65312:
            return stopAt(0, 51);
        default:
            // Every other character starts the DEFAULT automaton at state 0, with nothing consumed
            // before it.
            return moveNfa(0, 0);
        }
    }

    /**
     * Pushes s onto the half of stateStack being filled unless s was already added for this
     * character. stateVisited[s] remembers the stateGeneration at which s was last added, and
     * moveNfa raises that generation once per character.
     */
    private final void addState(int s) {
        if (stateVisited[s] != stateGeneration) {
            stateStack[stackTop++] = s;
            stateVisited[s] = stateGeneration;
        }
    }

    /**
     * Pushes nfaStateTable[from] through nfaStateTable[to], both ends included, with no duplicate
     * check; the do-while needs from <= to. For example, addStateRange(21, 22) pushes states 48
     * and 49.
     */
    private final void addStateRange(int from, int to) {
        do {
            stateStack[stackTop++] = nfaStateTable[from];
        } while (from++ != to);
    }

    /**
     * Adds two literal state numbers, each through the duplicate check of addState.
     */
    private final void addStatePair(int s1, int s2) {
        addState(s1);
        addState(s2);
    }

    /**
     * Works like addStateRange but goes through addState, so states already added for this
     * character are skipped. For example, addStateRangeFromTable(0, 5) adds 61, 19, 62, 63, 22 and
     * 26.
     */
    private final void addStateRangeFromTable(int from, int to) {
        do {
            addState(nfaStateTable[from]);
        } while (from++ != to);
    }

    /**
     * Adds the table entries at start and start + 1 through addState.
     */
    private final void addStatePairFromTable(int start) {
        addState(nfaStateTable[start]);
        addState(nfaStateTable[start + 1]);
    }

    /**
     * Except bitSet16 and bitSet33, each bitSetNN is a 256-bit set over a character's low byte.
     * The inCharSet functions choose the long by loGroup, (c & 0xff) >> 6, and the bit by loMask,
     * 1L << (c & 63).
     */
    static final long[] bitSet01 =
    {
        0x400L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet02 =
    {
        0x8000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet03 =
    {
        0x800L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet04 =
    {
        0x2000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet05 =
    {
        0x20L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet06 =
    {
        0x4000000000000000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet07 =
    {
        0x20000000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet08 =
    {
        0x40L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet09 =
    {
        0x4000000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet10 =
    {
        0x1000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet11 =
    {
        0x0L, 0x8000000L, 0x0L, 0x0L
    };
    static final long[] bitSet12 =
    {
        0x0L, 0x20000000L, 0x0L, 0x0L
    };
    static final long[] bitSet13 =
    {
        0x100L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet14 =
    {
        0x200L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet15 =
    {
        0x80L, 0x0L, 0x0L, 0x0L
    };
    /**
     * Read by page, not by low byte: inCharSet16 and inCharSet41 index it with hiGroup and test
     * hiMask, so one bit admits or rejects all 256 characters of a page.
     */
    static final long[] bitSet16 =
    {
            0xFFFFFFFFFFFFFFFEL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0x7FFFFFFFFFFFFFFFL
    };
    static final long[] bitSet17 =
    {
        0x0L, 0x0L, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL
    };
    static final long[] bitSet18 =
    {
            0xFFFFFFFFFFFFFF7FL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL
    };
    static final long[] bitSet19 =
    {
        0x2L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet20 =
    {
        0x3FF0000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet21 =
    {
        0x2800L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet22 =
    {
        0x2000000000L, 0x20L, 0x0L, 0x0L
    };
    static final long[] bitSet23 =
    {
        0x4L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet24 =
    {
        0x10000000000000L, 0x100000L, 0x0L, 0x0L
    };
    static final long[] bitSet25 =
    {
        0x4000000000000L, 0x40000L, 0x0L, 0x0L
    };
    static final long[] bitSet26 =
    {
        0x20000000000000L, 0x200000L, 0x0L, 0x0L
    };
    static final long[] bitSet27 =
    {
        0x4000000000L, 0x40L, 0x0L, 0x0L
    };
    static final long[] bitSet28 =
    {
        0x200000000L, 0x2L, 0x0L, 0x0L
    };
    static final long[] bitSet29 =
    {
        0x100000000000L, 0x1000L, 0x0L, 0x0L
    };
    static final long[] bitSet30 =
    {
        0x8000000000000L, 0x80000L, 0x0L, 0x0L
    };
    static final long[] bitSet31 =
    {
        0x10000000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet32 =
    {
        0x40000000L, 0x0L, 0x0L, 0x0L
    };
    /**
     * A page-level set like bitSet16, used in the default branch of inCharSet31 and inCharSet32
     * for pages that have no case of their own.
     */
    static final long[] bitSet33 =
    {
            2301339413881290750L, -16384L, -17587891077121L, 9079256848787308543L
    };
    /**
     * bitSet34 to bitSet39 are the low-byte sets that inCharSet31 and inCharSet32 share for pages
     * 0, 0x30, 0x31, 0x33, 0x3d and 0xd7, in that order.
     */
    static final long[] bitSet34 =
    {
        0x0L, 0x0L, 0x0L, 0xFF7FFFFFFF7FFFFFL
    };
    static final long[] bitSet35 =
    {
        0x0L, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL
    };
    static final long[] bitSet36 =
    {
            0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFL, 0x0L
    };
    static final long[] bitSet37 =
    {
            0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0x0L, 0x0L
    };
    static final long[] bitSet38 =
    {
            0x3FFFFFFFFFFFL, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet39 =
    {
            0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFL, 0x0L
    };
    /**
     * bitSet40 and bitSet41 are the page-255 sets of inCharSet31 and inCharSet32. They differ only
     * in their first long, so the two classes differ only for page-255 characters whose low byte
     * is below 64.
     */
    static final long[] bitSet40 =
    {
            -5764607531624153072L, -128714801154L, 0xFFFFFFFFFFFFFFFFL, 0x1FFFFFFFL
    };
    static final long[] bitSet41 =
    {
            -5764607531557109744L, -128714801154L, 0xFFFFFFFFFFFFFFFFL, 0x1FFFFFFFL
    };
    static final long[] bitSet42 =
    {
        0x8L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet43 =
    {
        0x400000000000L, 0x4000L, 0x0L, 0x0L
    };
    static final long[] bitSet44 =
    {
        0x1000000000L, 0x10L, 0x0L, 0x0L
    };
    static final long[] bitSet45 =
    {
        0x20000000000L, 0x200L, 0x0L, 0x0L
    };
    static final long[] bitSet46 =
    {
        0x40000000000000L, 0x400000L, 0x0L, 0x0L
    };
    static final long[] bitSet47 =
    {
        0x10000L, 0x0L, 0x0L, 0x0L
    };
    static final long[] bitSet48 =
    {
        0x200000000000L, 0x2000L, 0x0L, 0x0L
    };
    static final long[] bitSet49 =
    {
        0x80000000L, 0x0L, 0x0L, 0x0L
    };

    /**
     * Runs the DEFAULT automaton from startState over currentChar and the characters after it,
     * reading until no state survives or input ends. It returns the offset just past the last
     * character examined. matchedKind and lookaheadOffset end up holding the lowest kind reached
     * at the furthest offset where any kind was reached: the longest match, with ties going to the
     * smaller kind number.
     */
    private final int moveNfa(int startState, int curPos) {
        // startsAt is the bottom of the half of stateStack being read, 0 or 99; the other half,
        // from stackTop upward, collects the states for the next character.
        int startsAt = 0;
        // The write half begins at 99, while the single start state sits at index 0 and is read by
        // popping stackPos down to startsAt.
        stackTop = 99;
        int stackPos = 1;
        stateStack[0] = startState;
        // Integer.MAX_VALUE means nothing has matched at this offset yet. Every accepting step
        // only lowers kind, so the smallest kind reached at the offset wins.
        int kind = Integer.MAX_VALUE;
        while (true) {
            // A new generation for each character lets addState remove duplicates without clearing
            // stateVisited. Before the counter reaches Integer.MAX_VALUE, clearStateFlags restarts
            // it at -Integer.MAX_VALUE and resets every mark to Integer.MIN_VALUE, so no old mark
            // equals the new generation.
            if (++stateGeneration == Integer.MAX_VALUE) {
                clearStateFlags();
            }
            // Characters fall into three ranges with different tests: below 64 an exact bitmask,
            // from 64 to 127 a bitmask on the low six bits, and from 128 up the paged inCharSet
            // lookups.
            if (currentChar < '@') {
                // Below 64 the shift is exact, so bit c of l is set and a mask such as
                // 0x3ff000000000000L tests a whole class of characters in one AND.
                long l = 1L << currentChar;
                do {
                    // Pops every state stored for this character. A state that accepts adds its
                    // followers for the next character and may lower kind.
                    switch (stateStack[--stackPos]) {
                    // State 0 is the start state. Its else-if chain fires at most one of the tests
                    // below.
                    case 0:
                        // Starts the kind-26 path. The character is a kind-26 match by itself and
                        // adds states 61, 19, 62, 63, 22 and 26 (table entries 0 to 5) to continue
                        // it.
                        if ((0x3ff000000000000L & l) != 0L) {
                            if (kind > 26) {
                                kind = 26;
                            }
                            addStateRangeFromTable(0, 5);
                        } else if ((0x401000000000L & l) != 0L) {
                            if (kind > 47) {
                                kind = 47;
                            }
                            addStateRangeFromTable(6, 13);
                        } else if (currentChar == 35) {
                            addStateRange(14, 20);
                        } else if (currentChar == 62) {
                            if (kind > 14) {
                                kind = 14;
                            }
                            stateStack[stackTop++] = 51;
                        } else if (currentChar == 60) {
                            if (kind > 13) {
                                kind = 13;
                            }
                            addStateRange(21, 22);
                        } else if (currentChar == 34) {
                            if (kind > 32) {
                                kind = 32;
                            }
                        } else if (currentChar == 39) {
                            addStatePair(16, 17);
                        } else if (currentChar == 41) {
                            if (kind > 23) {
                                kind = 23;
                            }
                        } else if (currentChar == 40) {
                            if (kind > 22) {
                                kind = 22;
                            }
                        } else if (currentChar == 44) {
                            if (kind > 19) {
                                kind = 19;
                            }
                        } else if (currentChar == 58) {
                            if (kind > 18) {
                                kind = 18;
                            }
                        } else if (currentChar == 38) {
                            if (kind > 17) {
                                kind = 17;
                            }
                        } else if (currentChar == 61) {
                            if (kind > 11) {
                                kind = 11;
                            }
                        } else if (currentChar == 37) {
                            if (kind > 9) {
                                kind = 9;
                            }
                        } else if (currentChar == 45) {
                            if (kind > 8) {
                                kind = 8;
                            }
                        } else if (currentChar == 43) {
                            if (kind > 7) {
                                kind = 7;
                            }
                        } else if (currentChar == 47) {
                            if (kind > 6) {
                                kind = 6;
                            }
                        }else if (currentChar == 42 && kind > 5) {
                            kind = 5;
                        }
                        // Runs whichever branch above fired, so char 46 can add state 21 as well.
                        if (currentChar == 46) {
                            addState(21);
                        }
                        break;
                    // States 1 to 13 each accept one character for one kind, the same tests state
                    // 0 makes, and add no followers. States 5, 10 and 11 are handled in the other
                    // ranges.
                    case 1:
                        if (currentChar == 47) {
                            if (kind > 6) {
                                kind = 6;
                            }
                        }
                        break;
                    case 2:
                        if (currentChar == 43) {
                            if (kind > 7) {
                                kind = 7;
                            }
                        }
                        break;
                    case 3:
                        if (currentChar == 45) {
                            if (kind > 8) {
                                kind = 8;
                            }
                        }
                        break;
                    case 4:
                        if (currentChar == 37) {
                            if (kind > 9) {
                                kind = 9;
                            }
                        }
                        break;
                    case 6:
                        if (currentChar == 61) {
                            if (kind > 11) {
                                kind = 11;
                            }
                        }
                        break;
                    case 7:
                        if (currentChar == 38) {
                            if (kind > 17) {
                                kind = 17;
                            }
                        }
                        break;
                    case 8:
                        if (currentChar == 58) {
                            if (kind > 18) {
                                kind = 18;
                            }
                        }
                        break;
                    case 9:
                        if (currentChar == 44) {
                            if (kind > 19) {
                                kind = 19;
                            }
                        }
                        break;
                    case 12:
                        if (currentChar == 40) {
                            if (kind > 22) {
                                kind = 22;
                            }
                        }
                        break;
                    case 13:
                        if (currentChar == 41) {
                            if (kind > 23) {
                                kind = 23;
                            }
                        }
                        break;
                    // State 14 accepts 39 and adds 16 and 17, the same step state 0 takes on 39.
                    case 14:
                        if (currentChar == 39) {
                            addStatePair(16, 17);
                        }
                        break;
                    // State 15 follows a second 39 and adds 16, 17 and 18 (table 23 to 25), so a
                    // doubled 39 keeps the run open.
                    case 15:
                        if (currentChar == 39) {
                            addStateRangeFromTable(23, 25);
                        }
                        break;
                    // State 16 accepts a 39 and pushes 15, which waits for another 39.
                    case 16:
                        if (currentChar == 39) {
                            stateStack[stackTop++] = 15;
                        }
                        break;
                    // State 17 accepts any character other than 39 inside the run and re-adds 16,
                    // 17 and 18.
                    case 17:
                        if ((~0x8000000000L & l) != 0L) {
                            addStateRangeFromTable(23, 25);
                        }
                        break;
                    // State 18 accepts the closing 39 and adds 19.
                    case 18:
                        if (currentChar == 39) {
                            addState(19);
                        }
                        break;
                    // State 19 gives kind 25 on 33. It is reached from the 39 run and from states
                    // 57 and 61, and finishToken drops that final character from the image. Trace
                    // for 39, x, y, 39, 33: state 17 carries x and y, state 18 takes the second
                    // 39, and state 19 ends the match at offset 4.
                    case 19:
                        if (currentChar == 33) {
                            if (kind > 25) {
                                kind = 25;
                            }
                        }
                        break;
                    // State 20 accepts 46 and adds 21, like state 0's separate test.
                    case 20:
                        if (currentChar == 46) {
                            addState(21);
                        }
                        break;
                    // State 21 follows a 46. A character of the 0x3ff000000000000L class gives
                    // kind 26 and adds 21, 22 and 26 (table 26 to 28), so the class may repeat
                    // before the states from 22 and 26 take over.
                    case 21:
                        if ((0x3ff000000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(26, 28);
                        break;
                    // States 22 and 23 need two 42 characters in a row before 24 and 25 are added.
                    case 22:
                        if (currentChar == 42) {
                            stateStack[stackTop++] = 23;
                        }
                        break;
                    case 23:
                        if (currentChar == 42) {
                            addStatePair(24, 25);
                        }
                        break;
                    // State 24 takes one character of its mask and moves to 25, so at most one
                    // such character precedes the class run in 25.
                    case 24:
                        if ((0x280000000000L & l) != 0L) {
                            addState(25);
                        }
                        break;
                    // State 25 loops on the 0x3ff000000000000L class, and every character extends
                    // kind 26.
                    case 25:
                        if ((0x3ff000000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addState(25);
                        break;
                    case 27:
                        if (currentChar == 34) {
                            if (kind > 32) {
                                kind = 32;
                            }
                        }
                        break;
                    // States 38 to 41 form the first bracketed part of kind 45. After 91 comes an
                    // optional 45, then a run of the 0x3ff000000000000L class, and state 41 then
                    // needs 93 to reach state 42.
                    case 39:
                        if (currentChar == 45) {
                            addState(40);
                        }
                        break;
                    case 40:
                        if ((0x3ff000000000000L & l) != 0L) {
                            addStatePair(40, 41);
                        }
                        break;
                    // States 43 to 46 repeat that shape after the 67 of state 42, and state 46
                    // closes it with kind 45 on 93.
                    case 44:
                        if (currentChar == 45) {
                            addState(45);
                        }
                        break;
                    case 45:
                        if ((0x3ff000000000000L & l) != 0L) {
                            addStatePair(45, 46);
                        }
                        break;
                    // States 28, 32, 37, 47, 50, 52, 60 and 65 each repeat a test that state 0
                    // makes itself, and state 0 adds their followers directly.
                    case 47:
                        if (currentChar == 60) {
                            if (kind > 13) {
                                kind = 13;
                            }
                            addStateRange(21, 22);
                            break;
                        }
                        break;
                    // States 48 and 49 wait for the character after 60: 62 gives kind 12 and 61
                    // gives kind 15.
                    case 48:
                        if (currentChar == 62) {
                            if (kind > 12) {
                                kind = 12;
                            }
                        }
                        break;
                    case 49:
                        if (currentChar == 61) {
                            if (kind > 15) {
                                kind = 15;
                            }
                        }
                        break;
                    case 50:
                        if (currentChar == 62) {
                            if (kind > 14) {
                                kind = 14;
                            }
                            stateStack[stackTop++] = 51;
                        }
                        break;
                    // State 51 follows 62 and gives kind 16 on 61.
                    case 51:
                        if (currentChar == 61) {
                            if (kind > 16) {
                                kind = 16;
                            }
                        }
                        break;
                    case 52:
                        if ((0x401000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addStateRangeFromTable(6, 13);
                        break;
                    // State 53 only continues the match: a class character re-adds 53, 54 and 55
                    // (table 29 to 31) without giving a kind.
                    case 53:
                        if ((0x401000000000L & l) != 0L) {
                            addStateRangeFromTable(29, 31);
                        }
                        break;
                    // State 54 loops on the wider 0x3ff401000000000L class and keeps 55 ready.
                    // When 55 then sees 40, kind 24 matches, and finishToken strips that 40 from
                    // the image.
                    case 54:
                        if ((0x3ff401000000000L & l) != 0L) {
                            addStatePair(54, 55);
                        }
                        break;
                    case 55:
                        if (currentChar == 40) {
                            if (kind > 24) {
                                kind = 24;
                            }
                        }
                        break;
                    // State 56 adds 56, 57 and 19 (table 32 to 34), so a 33 after the run gives
                    // kind 25.
                    case 56:
                        if ((0x401000000000L & l) != 0L) {
                            addStateRangeFromTable(32, 34);
                        }
                        break;
                    // State 57 loops on the wider class and keeps 19 ready for the 33.
                    case 57:
                        if ((0x3ff401000000000L & l) != 0L) {
                            addStatePair(57, 19);
                        }
                        break;
                    // States 58 and 59 give kind 47 on every character they accept, 58 on the
                    // narrower class and 59 on the wider one. Kind 47 ends where neither accepts.
                    case 58:
                        if ((0x401000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addStatePair(58, 59);
                        break;
                    case 59:
                        if ((0x3ff401000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addState(59);
                        break;
                    case 60:
                        if ((0x3ff000000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(0, 5);
                        break;
                    // State 61 loops on the 0x3ff000000000000L class with 19 ready. A run of that
                    // class followed by 33 therefore becomes one kind-25 match, longer than the
                    // kind-26 match at the same start.
                    case 61:
                        if ((0x3ff000000000000L & l) != 0L) {
                            addStatePair(61, 19);
                        }
                        break;
                    // State 62 extends kind 26 and re-adds 62, 63, 22 and 26 (table 35 to 38).
                    case 62:
                        if ((0x3ff000000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(35, 38);
                        break;
                    // State 63 takes a 46 after the class run, keeps kind 26 and adds 64, 22 and
                    // 26 (table 39 to 41). For a class character, then 46, then a class character,
                    // kind 26 holds at offsets 0, 1 and 2, giving a 3-character match.
                    case 63:
                        if (currentChar != 46) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(39, 41);
                        break;
                    // State 64 continues the run after the 46 and re-adds itself together with 22
                    // and 26.
                    case 64:
                        if ((0x3ff000000000000L & l) == 0L) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(39, 41);
                        break;
                    case 65:
                        if (currentChar == 35) {
                            addStateRange(14, 20);
                        }
                        break;
                    // State 70 ends the chain 66, 67, 68, 69: each of those accepts one character
                    // pair, and 33 then gives kind 36.
                    case 70:
                        if (currentChar == 33) {
                            if (kind > 36) {
                                kind = 36;
                            }
                        }
                        break;
                    // In the kind-37 chain, 71 to 73 are pair steps, 74 needs 47, 75 needs 48, and
                    // 76 gives the kind on 33.
                    case 74:
                        if (currentChar == 47) {
                            stateStack[stackTop++] = 75;
                        }
                        break;
                    case 75:
                        if (currentChar == 48) {
                            stateStack[stackTop++] = 76;
                        }
                        break;
                    case 76:
                        if (currentChar == 33) {
                            if (kind > 37) {
                                kind = 37;
                            }
                        }
                        break;
                    // States 82, 86, 91 and 95 close the chains that start at 77, 83, 87 and 92,
                    // giving kinds 38, 39, 40 and 41. The chain through 91 closes on 63 instead of
                    // 33.
                    case 82:
                        if (currentChar == 33) {
                            if (kind > 38) {
                                kind = 38;
                            }
                        }
                        break;
                    case 86:
                        if (currentChar == 33) {
                            if (kind > 39) {
                                kind = 39;
                            }
                        }
                        break;
                    case 91:
                        if (currentChar == 63) {
                            if (kind > 40) {
                                kind = 40;
                            }
                        }
                        break;
                    case 95:
                        if (currentChar == 33) {
                            if (kind > 41) {
                                kind = 41;
                            }
                        }
                        break;
                    // In the chain 96, 97, 98, one pair step is followed by 47, and the final pair
                    // step gives kind 42.
                    case 97:
                        if (currentChar == 47) {
                            stateStack[stackTop++] = 98;
                        }
                        break;
                    default:
                        break;
                    }
                } while (stackPos != startsAt);
            } else if (currentChar < 128) {
                // From 64 to 127 only the low six bits pick the bit. A mask with bits b and b + 32
                // both set, such as 0x4000000040L, therefore accepts two characters 32 apart, and
                // the chain states below test such pairs.
                long l = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stackPos]) {
                    // State 0 in this range: one class test gives kind 47, and three single
                    // characters give kinds 21, 20 and 10. Separately, the pair tests start the
                    // kind-44 chain at 33 or the kind-43 chain at 29, or char 82 adds states 38
                    // and 42 for kind 45.
                    case 0:
                        if ((0x7fffffebffffffeL & l) != 0L) {
                            if (kind > 47) {
                                kind = 47;
                            }
                            addStateRangeFromTable(6, 13);
                        } else if (currentChar == 125) {
                            if (kind > 21) {
                                kind = 21;
                            }
                        } else if (currentChar == 123) {
                            if (kind > 20) {
                                kind = 20;
                            }
                        } else if (currentChar == 94) {
                            if (kind > 10) {
                                kind = 10;
                            }
                        }
                        if ((0x4000000040L & l) != 0L) {
                            stateStack[stackTop++] = 33;
                        } else if ((0x10000000100000L & l) != 0L) {
                            stateStack[stackTop++] = 29;
                        } else if (currentChar == 82) {
                            addStatePair(38, 42);
                        }
                        break;
                    case 5:
                        if (currentChar == 94) {
                            if (kind > 10) {
                                kind = 10;
                            }
                        }
                        break;
                    case 10:
                        if (currentChar == 123) {
                            if (kind > 20) {
                                kind = 20;
                            }
                        }
                        break;
                    case 11:
                        if (currentChar == 125) {
                            if (kind > 21) {
                                kind = 21;
                            }
                        }
                        break;
                    // Inside the 39 run every character from 64 to 127 is accepted, so state 17
                    // adds 16, 17 and 18 without a test.
                    case 17:
                        addStateRange(23, 25);
                        break;
                    // State 26 accepts one pair character after the class run and adds 24 and 25
                    // (table 42 and 43). This is the alternative to the doubled 42 of states 22
                    // and 23.
                    case 26:
                        if ((0x2000000020L & l) != 0L) {
                            addStateRange(42, 43);
                        }
                        break;
                    // States 28 to 31 are single pair steps, and the last gives kind 43.
                    case 28:
                        if ((0x10000000100000L & l) != 0L) {
                            stateStack[stackTop++] = 29;
                        }
                        break;
                    case 29:
                        if ((0x4000000040000L & l) != 0L) {
                            stateStack[stackTop++] = 30;
                        }
                        break;
                    case 30:
                        if ((0x20000000200000L & l) != 0L) {
                            stateStack[stackTop++] = 31;
                        }
                        break;
                    case 31:
                        if ((0x2000000020L & l) != 0L) {
                            if (kind > 43) {
                                kind = 43;
                            }
                        }
                        break;
                    case 32:
                        if ((0x4000000040L & l) != 0L) {
                            stateStack[stackTop++] = 33;
                        }
                        break;
                    case 33:
                        if ((0x200000002L & l) != 0L) {
                            stateStack[stackTop++] = 34;
                        }
                        break;
                    case 34:
                        if ((0x100000001000L & l) != 0L) {
                            stateStack[stackTop++] = 35;
                        }
                        break;
                    case 35:
                        if ((0x8000000080000L & l) != 0L) {
                            stateStack[stackTop++] = 36;
                        }
                        break;
                    case 36:
                        if ((0x2000000020L & l) != 0L) {
                            if (kind > 44) {
                                kind = 44;
                            }
                        }
                        break;
                    case 37:
                        if (currentChar == 82) {
                            addStatePair(38, 42);
                        }
                        break;
                    // State 38 follows char 82 and needs 91 to open a bracketed part. State 42,
                    // added alongside it, lets 67 follow 82 directly.
                    case 38:
                        if (currentChar == 91) {
                            addStateRange(44, 45);
                        }
                        break;
                    case 41:
                        if (currentChar == 93) {
                            addState(42);
                        }
                        break;
                    // Char 67 gives kind 45 by itself and pushes 43, so a second bracketed part
                    // may follow.
                    case 42:
                        if (currentChar == 67) {
                            if (kind > 45) {
                                kind = 45;
                            }
                            stateStack[stackTop++] = 43;
                        }
                        break;
                    case 43:
                        if (currentChar == 91) {
                            addStateRange(46, 47);
                        }
                        break;
                    case 46:
                        if (currentChar == 93) {
                            if (kind > 45) {
                                kind = 45;
                            }
                        }
                        break;
                    case 52:
                        if ((0x7fffffebffffffeL & l) == 0L) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addStateRangeFromTable(6, 13);
                        break;
                    case 53:
                        if ((0x7fffffebffffffeL & l) != 0L) {
                            addStateRangeFromTable(29, 31);
                        }
                        break;
                    case 54:
                        if ((0x7fffffebffffffeL & l) != 0L) {
                            addStatePair(54, 55);
                        }
                        break;
                    case 56:
                        if ((0x7fffffebffffffeL & l) != 0L) {
                            addStateRangeFromTable(32, 34);
                        }
                        break;
                    case 57:
                        if ((0x7fffffebffffffeL & l) != 0L) {
                            addStatePair(57, 19);
                        }
                        break;
                    case 58:
                        if ((0x7fffffebffffffeL & l) == 0L) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addStatePair(58, 59);
                        break;
                    case 59:
                        if ((0x7fffffebffffffeL & l) == 0L) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addState(59);
                        break;
                    case 66:
                        if ((0x400000004000L & l) != 0L) {
                            stateStack[stackTop++] = 67;
                        }
                        break;
                    case 67:
                        if ((0x20000000200000L & l) != 0L) {
                            stateStack[stackTop++] = 68;
                        }
                        break;
                    case 68:
                        if ((0x100000001000L & l) != 0L) {
                            stateStack[stackTop++] = 69;
                        }
                        break;
                    case 69:
                        if ((0x100000001000L & l) != 0L) {
                            stateStack[stackTop++] = 70;
                        }
                        break;
                    case 71:
                        if ((0x1000000010L & l) != 0L) {
                            stateStack[stackTop++] = 72;
                        }
                        break;
                    case 72:
                        if ((0x20000000200L & l) != 0L) {
                            stateStack[stackTop++] = 73;
                        }
                        break;
                    case 73:
                        if ((0x40000000400000L & l) != 0L) {
                            stateStack[stackTop++] = 74;
                        }
                        break;
                    case 77:
                        if ((0x40000000400000L & l) != 0L) {
                            stateStack[stackTop++] = 78;
                        }
                        break;
                    case 78:
                        if ((0x200000002L & l) != 0L) {
                            stateStack[stackTop++] = 79;
                        }
                        break;
                    case 79:
                        if ((0x100000001000L & l) != 0L) {
                            stateStack[stackTop++] = 80;
                        }
                        break;
                    case 80:
                        if ((0x20000000200000L & l) != 0L) {
                            stateStack[stackTop++] = 81;
                        }
                        break;
                    case 81:
                        if ((0x2000000020L & l) != 0L) {
                            stateStack[stackTop++] = 82;
                        }
                        break;
                    case 83:
                        if ((0x4000000040000L & l) != 0L) {
                            stateStack[stackTop++] = 84;
                        }
                        break;
                    case 84:
                        if ((0x2000000020L & l) != 0L) {
                            stateStack[stackTop++] = 85;
                        }
                        break;
                    case 85:
                        if ((0x4000000040L & l) != 0L) {
                            stateStack[stackTop++] = 86;
                        }
                        break;
                    case 87:
                        if ((0x400000004000L & l) != 0L) {
                            stateStack[stackTop++] = 88;
                        }
                        break;
                    case 88:
                        if ((0x200000002L & l) != 0L) {
                            stateStack[stackTop++] = 89;
                        }
                        break;
                    case 89:
                        if ((0x200000002000L & l) != 0L) {
                            stateStack[stackTop++] = 90;
                        }
                        break;
                    case 90:
                        if ((0x2000000020L & l) != 0L) {
                            stateStack[stackTop++] = 91;
                        }
                        break;
                    case 92:
                        if ((0x400000004000L & l) != 0L) {
                            stateStack[stackTop++] = 93;
                        }
                        break;
                    case 93:
                        if ((0x20000000200000L & l) != 0L) {
                            stateStack[stackTop++] = 94;
                        }
                        break;
                    case 94:
                        if ((0x200000002000L & l) != 0L) {
                            stateStack[stackTop++] = 95;
                        }
                        break;
                    case 96:
                        if ((0x400000004000L & l) != 0L) {
                            stateStack[stackTop++] = 97;
                        }
                        break;
                    case 98:
                        if ((0x200000002L & l) != 0L) {
                            if (kind > 42) {
                                kind = 42;
                            }
                        }
                        break;
                    default:
                        break;
                    }
                } while (stackPos != startsAt);
            } else {
                int hiByte = currentChar >> 8;
                int hiGroup = hiByte >> 6;
                long hiMask = 1L << (hiByte & 63);
                int loGroup = (currentChar & 0xff) >> 6;
                long loMask = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stackPos]) {
                    // Unlike the lower ranges, these are independent ifs, so one character can be
                    // in several sets. The kind > n guards keep the lowest kind, and every state
                    // addition that applies is made.
                    case 0:
                        if (inCharSet01(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 5)) {
                            kind = 5;
                        }
                        if (inCharSet02(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 6)) {
                            kind = 6;
                        }
                        if (inCharSet03(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 7)) {
                            kind = 7;
                        }
                        if (inCharSet04(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 8)) {
                            kind = 8;
                        }
                        if (inCharSet05(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 9)) {
                            kind = 9;
                        }
                        if (inCharSet06(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 10)) {
                            kind = 10;
                        }
                        if (inCharSet07(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 11)) {
                            kind = 11;
                        }
                        if (inCharSet08(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 17)) {
                            kind = 17;
                        }
                        if (inCharSet09(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 18)) {
                            kind = 18;
                        }
                        if (inCharSet10(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 19)) {
                            kind = 19;
                        }
                        if (inCharSet11(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 20)) {
                            kind = 20;
                        }
                        if (inCharSet12(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 21)) {
                            kind = 21;
                        }
                        if (inCharSet13(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 22)) {
                            kind = 22;
                        }
                        if (inCharSet14(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 23)) {
                            kind = 23;
                        }
                        // inCharSet15 opens the same run at 16 and 17 as char 39 does.
                        if (inCharSet15(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(16, 17);
                        }
                        // Characters in inCharSet21 give kind 32 like char 34, so either one
                        // switches to WithinString.
                        if (inCharSet21(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 32)) {
                            kind = 32;
                        }
                        if (inCharSet22(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 29;
                        }
                        if (inCharSet25(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 33;
                        }
                        if (inCharSet29(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            if (kind > 13) {
                                kind = 13;
                            }
                            addStateRange(21, 22);
                        }
                        if (inCharSet30(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            if (kind > 14) {
                                kind = 14;
                            }
                            stateStack[stackTop++] = 51;
                        }
                        if (inCharSet31(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            if (kind > 47) {
                                kind = 47;
                            }
                            addStateRangeFromTable(6, 13);
                        }
                        if (inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            if (kind > 26) {
                                kind = 26;
                            }
                            addStateRangeFromTable(0, 5);
                        }
                        if (inCharSet33(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStateRange(14, 20);
                        }
                        break;
                    // States 1 to 13 repeat the ASCII tests with the page-255 sets inCharSet02 to
                    // inCharSet14, the same sets state 0 uses for those kinds.
                    case 1:
                        if (inCharSet02(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 6) {
                            kind = 6;
                        }
                        break;
                    case 2:
                        if (inCharSet03(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 7) {
                            kind = 7;
                        }
                        break;
                    case 3:
                        if (inCharSet04(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 8) {
                            kind = 8;
                        }
                        break;
                    case 4:
                        if (inCharSet05(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 9) {
                            kind = 9;
                        }
                        break;
                    case 5:
                        if (inCharSet06(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 10) {
                            kind = 10;
                        }
                        break;
                    case 6:
                        if (inCharSet07(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 11) {
                            kind = 11;
                        }
                        break;
                    case 7:
                        if (inCharSet08(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 17) {
                            kind = 17;
                        }
                        break;
                    case 8:
                        if (inCharSet09(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 18) {
                            kind = 18;
                        }
                        break;
                    case 9:
                        if (inCharSet10(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 19) {
                            kind = 19;
                        }
                        break;
                    case 10:
                        if (inCharSet11(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 20) {
                            kind = 20;
                        }
                        break;
                    case 11:
                        if (inCharSet12(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 21) {
                            kind = 21;
                        }
                        break;
                    case 12:
                        if (inCharSet13(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 22) {
                            kind = 22;
                        }
                        break;
                    case 13:
                        if (inCharSet14(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 23) {
                            kind = 23;
                        }
                        break;
                    case 14:
                        if (inCharSet15(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(16, 17);
                        }
                        break;
                    // For characters from 128 up, state 17 uses inCharSet16, which also admits
                    // whole pages through bitSet16 and page 0 through bitSet17.
                    case 17:
                        if (inCharSet16(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStateRangeFromTable(23, 25);
                        }
                        break;
                    case 18:
                        if (inCharSet15(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addState(19);
                        }
                        break;
                    case 19:
                        if (inCharSet17(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 25) {
                            kind = 25;
                        }
                        break;
                    // State 21 here, like states 25, 40, 45, 60, 61, 62 and 64, uses inCharSet18
                    // in place of the 0x3ff000000000000L class.
                    case 21:
                        if (!inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(26, 28);
                        break;
                    case 22:
                        if (inCharSet01(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 23;
                        }
                        break;
                    case 23:
                        if (inCharSet01(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(24, 25);
                        }
                        break;
                    case 24:
                        if (inCharSet19(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addState(25);
                        }
                        break;
                    case 25:
                        if (!inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addState(25);
                        break;
                    case 26:
                        if (inCharSet20(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(24, 25);
                        }
                        break;
                    // State 27 gives kind 32 on inCharSet21 characters, as state 0 does.
                    case 27:
                        if (inCharSet21(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 32) {
                            kind = 32;
                        }
                        break;
                    case 28:
                        if (inCharSet22(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 29;
                        }
                        break;
                    case 29:
                        if (inCharSet23(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 30;
                        }
                        break;
                    case 30:
                        if (inCharSet24(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 31;
                        }
                        break;
                    case 31:
                        if (inCharSet20(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 43) {
                            kind = 43;
                        }
                        break;
                    case 32:
                        if (inCharSet25(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 33;
                        }
                        break;
                    case 33:
                        if (inCharSet26(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 34;
                        }
                        break;
                    case 34:
                        if (inCharSet27(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 35;
                        }
                        break;
                    case 35:
                        if (inCharSet28(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 36;
                        }
                        break;
                    case 36:
                        if (inCharSet20(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 44) {
                            kind = 44;
                        }
                        break;
                    case 39:
                        if (inCharSet04(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addState(40);
                        }
                        break;
                    case 40:
                        if (inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(40, 41);
                        }
                        break;
                    case 44:
                        if (inCharSet04(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addState(45);
                        }
                        break;
                    case 45:
                        if (inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(45, 46);
                        }
                        break;
                    case 47:
                        if (!inCharSet29(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 13) {
                            kind = 13;
                        }
                        addStateRange(21, 22);

                        break;
                    case 48:
                        if (inCharSet30(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            if (kind > 12) {
                                kind = 12;
                            }
                        }
                        break;
                    case 49:
                        if (inCharSet07(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            if (kind > 15) {
                                kind = 15;
                            }
                        }
                        break;
                    case 50:
                        if (!inCharSet30(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 14) {
                            kind = 14;
                        }
                        stateStack[stackTop++] = 51;
                        break;
                    case 51:
                        if (inCharSet07(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            if (kind > 16) {
                                kind = 16;
                            }
                        }
                        break;
                    case 52:
                        if (!inCharSet31(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addStateRangeFromTable(6, 13);
                        break;
                    case 53:
                        if (inCharSet31(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStateRangeFromTable(29, 31);
                        }
                        break;
                    case 54:
                        if (inCharSet32(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(54, 55);
                        }
                        break;
                    case 55:
                        if (inCharSet13(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 24) {
                            kind = 24;
                        }
                        break;
                    case 56:
                        if (inCharSet31(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStateRangeFromTable(32, 34);
                        }
                        break;
                    case 57:
                        if (inCharSet32(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(57, 19);
                        }
                        break;
                    case 58:
                        if (!inCharSet31(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addStatePair(58, 59);
                        break;
                    case 59:
                        if (!inCharSet32(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 47) {
                            kind = 47;
                        }
                        addState(59);
                        break;
                    case 60:
                        if (!inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(0, 5);
                        break;
                    case 61:
                        if (inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStatePair(61, 19);
                        }
                        break;
                    case 62:
                        if (!inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(35, 38);
                        break;
                    case 64:
                        if (!inCharSet18(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            break;
                        }
                        if (kind > 26) {
                            kind = 26;
                        }
                        addStateRangeFromTable(39, 41);
                        break;
                    case 65:
                        if (inCharSet33(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStateRange(14, 20);
                        }
                        break;
                    case 66:
                        if (inCharSet34(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 67;
                        }
                        break;
                    case 67:
                        if (inCharSet24(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 68;
                        }
                        break;
                    case 68:
                        if (inCharSet27(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 69;
                        }
                        break;
                    case 69:
                        if (inCharSet27(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 70;
                        }
                        break;
                    case 70:
                        if (inCharSet17(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 36) {
                            kind = 36;
                        }
                        break;
                    case 71:
                        if (inCharSet35(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 72;
                        }
                        break;
                    case 72:
                        if (inCharSet36(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 73;
                        }
                        break;
                    case 73:
                        if (inCharSet37(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 74;
                        }
                        break;
                    case 74:
                        if (inCharSet02(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 75;
                        }
                        break;
                    case 75:
                        if (inCharSet38(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 76;
                        }
                        break;
                    case 76:
                        if (inCharSet17(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 37) {
                            kind = 37;
                        }
                        break;
                    case 77:
                        if (inCharSet37(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 78;
                        }
                        break;
                    case 78:
                        if (inCharSet26(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 79;
                        }
                        break;
                    case 79:
                        if (inCharSet27(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 80;
                        }
                        break;
                    case 80:
                        if (inCharSet24(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 81;
                        }
                        break;
                    case 81:
                        if (inCharSet20(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 82;
                        }
                        break;
                    case 82:
                        if (inCharSet17(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 38) {
                            kind = 38;
                        }
                        break;
                    case 83:
                        if (inCharSet23(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 84;
                        }
                        break;
                    case 84:
                        if (inCharSet20(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 85;
                        }
                        break;
                    case 85:
                        if (inCharSet25(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 86;
                        }
                        break;
                    case 86:
                        if (inCharSet17(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 39) {
                            kind = 39;
                        }
                        break;
                    case 87:
                        if (inCharSet34(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 88;
                        }
                        break;
                    case 88:
                        if (inCharSet26(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 89;
                        }
                        break;
                    case 89:
                        if (inCharSet39(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 90;
                        }
                        break;
                    case 90:
                        if (inCharSet20(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 91;
                        }
                        break;
                    case 91:
                        if (inCharSet40(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 40) {
                            kind = 40;
                        }
                        break;
                    case 92:
                        if (inCharSet34(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 93;
                        }
                        break;
                    case 93:
                        if (inCharSet24(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 94;
                        }
                        break;
                    case 94:
                        if (inCharSet39(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 95;
                        }
                        break;
                    case 95:
                        if (inCharSet17(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 41) {
                            kind = 41;
                        }
                        break;
                    case 96:
                        if (inCharSet34(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 97;
                        }
                        break;
                    case 97:
                        if (inCharSet02(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            stateStack[stackTop++] = 98;
                        }
                        break;
                    case 98:
                        if (inCharSet26(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 42) {
                            kind = 42;
                        }
                        break;
                    default:
                        break;
                    }
                } while (stackPos != startsAt);

            }
            // A kind reached at this offset replaces the earlier match, so the furthest offset
            // with any match wins. kind is reset so the next offset starts without a match.
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                lookaheadOffset = curPos;
                kind = Integer.MAX_VALUE;
            }
            // curPos now counts the characters examined, and it is the value returned.
            ++curPos;
            // swap the two halves of the state stack; stop when no new state was added
            int newStateCount = stackPos = stackTop;
            stackTop = startsAt;
            // Example: two states pushed from 99 leave stackTop at 101. stackPos becomes 101,
            // startsAt flips to 99, and the next character pops indices 100 and 99 while new
            // states fill from 0.
            if (newStateCount == (startsAt = 99 - startsAt)) {
                return curPos;
            }
            // The next character is read only while states survive. At end of input the best
            // recorded match stands and the examined count is returned.
            try {
                currentChar = inputStream.readChar();
            } catch (IOException ioe) {
                return curPos;
            }
        }
    }

    /**
     * Runs the WithinString automaton from its state 0 at offset 0 over the character already in
     * currentChar.
     */
    private final int matchWithinString() {
        return moveNfaWithinString(0, 0);
    }

    /**
     * Page-255 low-byte set of inCharSet41.
     */
    static final long[] bitSet50 =
    {
            0xFFFFFFFFFFFFFFFBL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL, 0xFFFFFFFFFFFFFFFFL
    };

    /**
     * Uses the same stack-swapping scheme as moveNfa, but with halves of six entries, 0 to 5 and 6
     * to 11, and states 0 to 5. State 0 gives kind 33 for ordinary characters. On 34 it gives kind
     * 35 and adds states 3 and 4 (table 48 and 49), through which a second such character gives
     * kind 34.
     */
    private final int moveNfaWithinString(int startState, int curPos) {
        int startsAt = 0;
        // The write half begins at index 6.
        stackTop = 6;
        int stackPos = 1;
        stateStack[0] = startState;
        int kind = Integer.MAX_VALUE;
        while (true) {
            if (++stateGeneration == Integer.MAX_VALUE) {
                clearStateFlags();
            }
            if (currentChar < '@') {
                long l = 1L << currentChar;
                do {
                    switch (stateStack[--stackPos]) {
                    case 0:
                        // Every character below 64 except 34 gives kind 33; only 34 reaches the
                        // else branch, which adds states 3 and 4.
                        if ((~0x400000000L & l) != 0L) {
                            if (kind > 33) {
                                kind = 33;
                            }

                        } else if (currentChar == 34) {
                            addStateRange(48, 49);
                        }
                        // Char 34 also gives kind 35 by itself. If the next character is another
                        // 34, state 3 moves the match to kind 34 at offset 1; otherwise
                        // moveNfaWithinString returns 2 and getNextToken backs up one character,
                        // leaving a one-character kind-35 match.
                        if (currentChar == 34) {
                            if (kind > 35) {
                                kind = 35;
                            }

                        }
                        break;
                    // States 1 and 2 repeat state 0's tests for 34; state 0 adds only 3 and 4.
                    case 1:
                        if (currentChar == 34) {
                            if (kind > 35) {
                                kind = 35;
                            }

                        }
                        break;
                    case 2:
                        if (currentChar == 34) {
                            addStateRange(48, 49);
                        }
                        break;
                    case 3:
                        if (currentChar == 34) {
                            if (kind > 34) {
                                kind = 34;
                            }

                        }
                        break;
                    default:
                        break;
                    }
                } while (stackPos != startsAt);
            } else if (currentChar < 128) {
                long l = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stackPos]) {
                    // From 64 to 127 state 0 sets kind 33 directly, and no other state is tested
                    // in this range.
                    case 0:
                        kind = 33;
                        break;
                    default:
                        break;
                    }
                } while (stackPos != startsAt);
            } else {
                int hiByte = currentChar >> 8;
                int hiGroup = hiByte >> 6;
                long hiMask = 1L << (hiByte & 63);
                int loGroup = (currentChar & 0xff) >> 6;
                long loMask = 1L << (currentChar & 63);
                do {
                    switch (stateStack[--stackPos]) {
                    // From 128 up, state 0 uses inCharSet41 for kind 33 and inCharSet21 for the
                    // characters that act like 34. Those give kind 35 and add states 3 and 4, so a
                    // following 34 (state 3) or inCharSet21 character (state 4) gives kind 34.
                    case 0:
                        if (inCharSet41(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 33)) {
                            kind = 33;
                        }
                        if (inCharSet21(hiByte, hiGroup, loGroup, hiMask, loMask) && (kind > 35)) {
                            kind = 35;
                        }
                        if (inCharSet21(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStateRange(48, 49);
                        }
                        break;
                    case 1:
                        if (inCharSet21(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 35) {
                            kind = 35;
                        }
                        break;
                    case 4:
                        if (inCharSet21(hiByte, hiGroup, loGroup, hiMask, loMask) && kind > 34) {
                            kind = 34;
                        }
                        break;
                    case 5:
                        if (inCharSet21(hiByte, hiGroup, loGroup, hiMask, loMask)) {
                            addStateRange(48, 49);
                        }
                        break;
                    default:
                        break;
                    }
                } while (stackPos != startsAt);
            }
            if (kind != Integer.MAX_VALUE) {
                matchedKind = kind;
                lookaheadOffset = curPos;
                kind = Integer.MAX_VALUE;
            }
            ++curPos;
            // swap the two halves of the state stack; stop when no new state was added
            int newStateCount = stackPos = stackTop;
            stackTop = startsAt;
            // The halves flip between 0 and 6, and an unchanged top means no state survived.
            if (newStateCount == (startsAt = 6 - startsAt)) {
                return curPos;
            }
            try {
                currentChar = inputStream.readChar();
            } catch (IOException ioe) {
                return curPos;
            }
        }
    }

    /**
     * Follower lists addressed by index range. Entries 0 to 5 follow the first class character, 6
     * to 13 start kinds 47, 24 and 25, 14 to 20 head the seven chains, and 48 to 49 are
     * WithinString states 3 and 4.
     */
    static final int[] nfaStateTable =
    {
            61, 19, 62, 63, 22, 26, 53, 54, 55, 56, 57, 19, 58, 59, 66, 71, 77, 83, 87, 92, 96, 48, 49, 16, 17, 18, 21,
            22, 26, 53, 54, 55, 56, 57, 19, 62, 63, 22, 26, 64, 22, 26, 24, 25, 39, 40, 44, 45, 3, 4
    };

    /**
     * Returns true only for characters on page 255 whose low-byte bit is set in bitSet01, reading
     * just page, index1 and key2. inCharSet02 to inCharSet15, inCharSet17 to inCharSet30 and
     * inCharSet33 to inCharSet40 have this same one-page shape with their own sets.
     */
    private static final boolean inCharSet01(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet01[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet02(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet02[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet03(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet03[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet04(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet04[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet05(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet05[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet06(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet06[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet07(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet07[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet08(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet08[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet09(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet09[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet10(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet10[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet11(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet11[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet12(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet12[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet13(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet13[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet14(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet14[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet15(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet15[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    /**
     * Pages 0 and 255 have their own low-byte sets. Any other page is answered from the page-level
     * bitSet16, so such pages are in or out as a whole.
     */
    private static final boolean inCharSet16(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 0:
            return ((bitSet17[index1] & key2) != 0L);
        case 255:
            return ((bitSet18[index1] & key2) != 0L);
        default:
            if ((bitSet16[group] & key1) != 0L) {
                return true;
            }
            return false;
        }
    }

    private static final boolean inCharSet17(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet19[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet18(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet20[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet19(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet21[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet20(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet22[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet21(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet23[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet22(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet24[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet23(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet25[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet24(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet26[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet25(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet27[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet26(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet28[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet27(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet29[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet28(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet30[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet29(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet31[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet30(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet32[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    /**
     * Seven pages have low-byte sets, and every other page falls back to bitSet33. This is the
     * start class for kind 47 in state 0 and in states 52, 53, 56 and 58.
     */
    private static final boolean inCharSet31(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 0:
            return ((bitSet34[index1] & key2) != 0L);
        case 0x30:
            return ((bitSet35[index1] & key2) != 0L);
        case 0x31:
            return ((bitSet36[index1] & key2) != 0L);
        case 0x33:
            return ((bitSet37[index1] & key2) != 0L);
        case 0x3d:
            return ((bitSet38[index1] & key2) != 0L);
        case 0xd7:
            return ((bitSet39[index1] & key2) != 0L);
        case 255:
            return ((bitSet40[index1] & key2) != 0L);
        default:
            if ((bitSet33[group] & key1) != 0L) {
                return true;
            }
            return false;
        }
    }

    /**
     * Covers the same pages as inCharSet31, except that page 255 uses bitSet41. This wider class
     * serves the continuing states 54, 57 and 59.
     */
    private static final boolean inCharSet32(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 0:
            return ((bitSet34[index1] & key2) != 0L);
        case 0x30:
            return ((bitSet35[index1] & key2) != 0L);
        case 0x31:
            return ((bitSet36[index1] & key2) != 0L);
        case 0x33:
            return ((bitSet37[index1] & key2) != 0L);
        case 0x3d:
            return ((bitSet38[index1] & key2) != 0L);
        case 0xd7:
            return ((bitSet39[index1] & key2) != 0L);
        case 255:
            return ((bitSet41[index1] & key2) != 0L);
        default:
            if ((bitSet33[group] & key1) != 0L) {
                return true;
            }
            return false;
        }
    }

    private static final boolean inCharSet33(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet42[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet34(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet43[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet35(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet44[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet36(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet45[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet37(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet46[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet38(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet47[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet39(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet48[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    private static final boolean inCharSet40(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 255:
            return ((bitSet49[index1] & key2) != 0L);
        default:
            return false;
        }
    }

    /**
     * Has the same shape as inCharSet16 but uses bitSet50 for page 255. WithinString state 0 uses
     * it for kind 33.
     */
    private static final boolean inCharSet41(int page, int group, int index1, long key1, long key2) {
        switch (page) {
        case 0:
            return ((bitSet17[index1] & key2) != 0L);
        case 255:
            return ((bitSet50[index1] & key2) != 0L);
        default:
            if ((bitSet16[group] & key1) != 0L) {
                return true;
            }
            return false;
        }
    }

    /**
     * Fixed images indexed by kind. makeToken uses a non-null entry as the token text and reads
     * the stream's image when the entry is null. Index 0 is the kind returned at end of input.
     */
    public static final String[] tokenImages2 =
    {
            "", null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            "@", "\uff20", ";"
    };
    /**
     * Indexed by lexState.
     */
    public static final String[] lexStateNames =
    {
            "DEFAULT", "WithinString"
    };
    /**
     * Lexical state to enter after each kind, or -1 for no change: kind 32 enters WithinString and
     * kind 35 returns to DEFAULT.
     */
    public static final int[] kindToLexState =
    {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * One bit per kind that getNextToken returns as a token. The single long covers kinds 0 to 63,
     * and its bits are kinds 0, 5 to 26, 35 to 45, 47 and 50 to 52.
     */
    static final long[] regularTokenMask =
    {
        8092371354910689L
    };
    /**
     * Bits for kinds 1, 2, 3, 4 and 32. getNextToken passes these to appendToImage and then begins
     * a fresh token.
     */
    static final long[] moreTokenMask =
    {
        0x10000001EL
    };
    /**
     * Bits for kinds 33 and 34, which are in neither other mask and so reach getNextToken's
     * trimImage branch.
     */
    static final long[] specialTokenMask =
    {
        0x600000000L
    };
    /**
     * Supplies the characters, positions and images; reInit replaces it.
     */
    protected CharStream inputStream;
    /**
     * Generation mark for each of the 99 DEFAULT states, compared with stateGeneration by
     * addState.
     */
    private final int[] stateVisited = new int[99];

    /**
     * Two halves of 99 entries: one holds the states for the current character, and the other
     * collects states for the next. moveNfaWithinString uses the first 12 entries in the same way.
     */
    private final int[] stateStack = new int[99 * 2];
    /**
     * Buffer for token text, built when finishToken, appendToImage or trimImage needs it.
     * getNextToken sets it to null before each new token.
     */
    StringBuffer image;
    /**
     * Length of earlier matches of the same token that are not yet in image. trimImage adds each
     * trimmed match's length, so the next getSuffix request reaches back over it.
     */
    int imageStart;
    /**
     * Length of the latest match, lookaheadOffset + 1, set whenever an image is built.
     */
    int imageLength;
    /**
     * The automata read ahead into this field, so after a scan it holds the last character read,
     * which can lie past the match.
     */
    protected char currentChar;

    /**
     * lexState stays at its default 0, DEFAULT.
     */
    public FormulaTokenManager(CharStream stream) {

        this.inputStream = stream;
    }

    /**
     * setLexicalState throws TokenMgrError when lexState is neither 0 nor 1.
     */
    public FormulaTokenManager(CharStream stream, int lexState) {
        this(stream);
        setLexicalState(lexState);
    }

    /** Reinitialises the token manager with a new input stream. */

    public void reInit(CharStream stream) {
        // Clears the stack top and match offset and restores initialLexState before the stream is
        // swapped; getNextToken sets matchedKind and the image fields again for each token.
        stackTop = lookaheadOffset = 0;
        lexState = initialLexState;
        this.inputStream = stream;
        clearStateFlags();
    }

    /**
     * Restarts generations at -Integer.MAX_VALUE and marks every state Integer.MIN_VALUE, so no
     * state counts as added in the next generation.
     */
    private final void clearStateFlags() {
        stateGeneration = -(Integer.MAX_VALUE);
        int size = 99;
        while (size-- > 0)
            stateVisited[size] = Integer.MIN_VALUE;
    }

    /** Reinitialises the token manager with a new input stream and lexical state. */
    public void reInitWithLexState(CharStream stream, int lexState) {
        // reInit goes first because it resets lexState to initialLexState, which the next call
        // then overrides.
        reInit(stream);
        setLexicalState(lexState);
    }

    /** Switch to specified lex state. */

    public void setLexicalState(int lexState) {
        // Only 0 and 1 are valid. Any other value throws TokenMgrError, and lexState keeps its old
        // value.
        if (lexState >= 2 || lexState < 0)
            throw new TokenMgrError(
                    "Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.",
                    2);
        else
            this.lexState = lexState;
    }

    /**
     * Builds a token of matchedKind with line and column bounds from the stream. finishToken may
     * replace its image afterwards.
     */
    protected Token makeToken() {
        final Token token;
        final String image;
        int kind;
        kind = matchedKind;
        token = Token.newToken(kind);
        token.kind = kind;
        image = tokenImages2[kind];
        // A fixed image from tokenImages2 takes precedence over the stream text; kinds 0, 50, 51
        // and 52 have one.
        token.image = image == null ? inputStream.getImage() : image;
        token.beginLine = this.inputStream.getBeginLine();
        token.beginColumn = this.inputStream.getBeginColumn();
        token.endLine = this.inputStream.getEndLine();
        token.endColumn = this.inputStream.getEndColumn();
        return token;
    }

    /**
     * Current lexical state, 0 or 1, also the index into lexStateNames.
     */
    int lexState;
    /**
     * Lexical state that reInit restores.
     */
    int initialLexState;
    /**
     * Next free slot in the half of stateStack being filled.
     */
    int stackTop;
    /**
     * Current generation that addState compares against stateVisited.
     */
    int stateGeneration;
    /**
     * Offset, from the token start, of the last character of the best match so far; the match
     * length is lookaheadOffset + 1.
     */
    int lookaheadOffset;
    /**
     * Kind of the best match so far, or 0x7fffffff while there is none.
     */
    int matchedKind;

    /**
     * Returns the next token and switches lexical state as kindToLexState directs. After backing
     * the stream up to the end of the best match, a regular kind is returned, a more kind restarts
     * with a fresh token, and any other kind is trimmed while reading continues. If nothing
     * matched, it throws TokenMgrError with the position just past the examined text.
     */
    public Token getNextToken() {
        Object spec = null;
        int startsAt = 0;
        outer: while (true) {
            try {
                // beginToken supplies the first character, and a failure here means end of input.
                currentChar = this.inputStream.beginToken();
            } catch (IOException ex) {
                // Kind 0 is the end-of-input token, and its image comes from tokenImages2[0].
                matchedKind = 0;
                return makeToken();
            }

            // Each new token starts with no buffered image.
            image = null;
            imageStart = 0;
            while (true) {
                switch (lexState) {
                case 0:
                    try {
                        // In DEFAULT, characters at or below 13 whose bit is set in 0x2200L are
                        // skipped by beginning the token again after each one, so they never enter
                        // an image. End of input during the skip restarts the outer loop, where a
                        // failing beginToken yields the kind-0 token.
                        this.inputStream.backup(0);
                        while (currentChar <= 13 && (0x2200L & 1L << currentChar) != 0L) {
                            currentChar = this.inputStream.beginToken();
                        }
                    } catch (IOException ex) {
                        continue outer;
                    }
                    matchedKind = 0x7fffffff;
                    lookaheadOffset = 0;
                    // matchInitialState may settle a one-character kind without the automaton, and
                    // startsAt receives the number of characters examined.
                    startsAt = matchInitialState();
                    break;
                // WithinString skips nothing, so every character reaches moveNfaWithinString,
                // including those DEFAULT would skip.
                case 1:
                    matchedKind = 0x7fffffff;
                    lookaheadOffset = 0;
                    startsAt = matchWithinString();
                    break;
                default:
                    break;
                }

                if (matchedKind != 0x7fffffff) {
                    // Returns unread lookahead to the stream. With 5 characters examined and the
                    // best match ending at offset 2, backup(2) leaves a 3-character token.
                    if (lookaheadOffset + 1 < startsAt) {
                        this.inputStream.backup(startsAt - lookaheadOffset - 1);
                    }
                    // matchedKind >> 6 is 0 for every kind here, so the first long of each mask is
                    // the one consulted.
                    if ((regularTokenMask[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L) {
                        final Token token;
                        token = makeToken();
                        // finishToken sets the image of kinds 24, 25, 26 and 35 and moves the
                        // pending counts onto most regular tokens.
                        finishToken(token);
                        if (kindToLexState[matchedKind] != -1) {
                            lexState = kindToLexState[matchedKind];
                        }
                        return token;
                    } else if ((moreTokenMask[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L) {
                        // Kinds 1 and 4 only change the pending counters, and kind 32 only
                        // switches to WithinString. continue outer then begins a fresh token,
                        // which clears image and imageStart.
                        appendToImage(null);
                        if (kindToLexState[matchedKind] != -1) {
                            lexState = kindToLexState[matchedKind];
                        }
                        continue outer;
                    } else {
                        // Kinds 33 and 34 are the kinds the automata produce that land here. They
                        // are trimmed, may switch state, and then scanning goes on from the next
                        // character without beginning a new token.
                        trimImage();
                        if (kindToLexState[matchedKind] != -1) {
                            lexState = kindToLexState[matchedKind];
                        }
                        // Clearing the match means that a failed read falls through to the error
                        // report with nothing matched.
                        startsAt = 0;
                        matchedKind = 0x7fffffff;
                        try {
                            // The next character is scanned in whichever lexical state is now
                            // current.
                            currentChar = this.inputStream.readChar();
                            continue;
                        } catch (IOException ex) {
                            // end of input: report a lexical error below
                        }
                    }

                }
                // The error position starts from the stream's end line and column.
                int examinedDeep = this.inputStream.getEndLine();
                int columnOfDeep = this.inputStream.getEndColumn();
                String lisStr = null;
                boolean bInvalidChar = false;
                try {
                    // Probes for one more character. A failure means the scan stopped at end of
                    // input, which bInvalidChar records.
                    this.inputStream.readChar();
                    this.inputStream.backup(1);
                } catch (IOException ex) {
                    bInvalidChar = true;
                    // With at most one character examined, no stream image is taken for the error.
                    lisStr = startsAt <= 1 ? "" : this.inputStream.getImage();

                    // At end of input the position moves past the last character: to the next line
                    // at column 0 after '\n' or '\r', otherwise one column to the right.
                    if (currentChar == '\n' || currentChar == '\r') {
                        examinedDeep++;
                        columnOfDeep = 0;
                    } else {
                        columnOfDeep++;
                    }
                }
                if (!bInvalidChar) {
                    this.inputStream.backup(1);
                    lisStr = startsAt <= 1 ? "" : this.inputStream.getImage();
                }
                // The error carries the end-of-input flag, lexical state, position, partial text
                // and the last character read.
                throw new TokenMgrError(bInvalidChar, this.lexState, examinedDeep, columnOfDeep, lisStr,
                        currentChar, 0);
            }
        }
    }

    /**
     * Handles kinds 1 and 4 by appending their text to image and updating the pending counters;
     * other kinds change nothing. For matches 1, 1, 4, 1 before a token, pendingLines ends at 1
     * and pendingColumns at 1.
     */
    void appendToImage(Token matchedToken) {
        switch (matchedKind) {
        case 1:
        {
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1))));
            } else {
                image.append(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1)));
            }
            // Kind 1 increments pendingLines.
            this.pendingLines++;
        }
            break;
        case 4:
        {
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1))));
            } else {
                image.append(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1)));
            }
            // Kind 4 zeroes pendingLines and increments pendingColumns, so pendingLines counts
            // only the kind-1 matches after the last kind-4 match.
            this.pendingLines = 0;
            pendingColumns++;
        }
            break;
        default:
            break;
        }
    }

    /**
     * Adds the match length to imageStart for every kind. For kind 34 it also appends the text so
     * far to image and removes its last character.
     */
    void trimImage() {
        imageStart += imageLength = lookaheadOffset + 1;
        switch (matchedKind) {
        case 34:
        {
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart)));
            } else {
                image.append(inputStream.getSuffix(imageStart));
            }
            // imageStart restarts at 0 once the text is in the buffer, so later requests do not
            // count it twice.
            imageStart = 0;
            int len = image.length() - 1;
            // A kind-34 match is two characters long, and deleting the last one keeps one of them
            // in the image.
            image.deleteCharAt(len);
        }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the image of the regular tokens that need it and moves the pending counts onto them.
     * Kinds without a case keep makeToken's image and leave the counts pending.
     */
    void finishToken(Token matchedToken) {
        switch (matchedKind) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
            // For these kinds the buffer is filled, but token.image keeps the stream text that
            // makeToken set.
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1))));
            } else {
                image.append(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1)));
            }
            transferPending(matchedToken);
            break;
        // Kind 24 ends with the character state 55 accepted, and deleting it leaves only the part
        // before it.
        case 24:
        {
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1))));
            } else {
                image.append(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1)));
            }
            transferPending(matchedToken);
            image.deleteCharAt(image.length() - 1);
            matchedToken.image = image.toString();
            break;
        }
        // Kind 25 also drops its final character, the one state 19 accepted, but does not call
        // transferPending.
        case 25:
        {
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1))));
            } else {
                image.append(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1)));
            }
            image.deleteCharAt(image.length() - 1);
            matchedToken.image = image.toString();
            break;
        }
        // Kind 26 has its text rewritten character by character.
        case 26:
        {
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1))));
            } else {
                image.append(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1)));
            }
            // fold full-width characters to ASCII and turn the '*' exponent marker into 'e',
            // dropping the character that follows it
            int length = image.length();
            char[] chars = new char[length];
            image.getChars(0, length, chars, 0);
            int pos = 0;
            while (pos < length) {
                char ch = chars[pos];
                if (ch >= '\uff00') {
                    chars[pos] = (char) (ch - 65248);
                }
                // Folding happens before the '*' test, so a full-width '*' is rewritten as well.
                if (chars[pos] != '*') {
                    pos++;
                    continue;
                }
                chars[pos] = 'e';
                // Copies each character from pos + 2 one place to the left, folding as it goes,
                // which overwrites the character right after the '*'. Only the first '*' is
                // handled because the loop then breaks; for "1**5" the result is "1e5 ".
                for (int next = pos + 2; next < length; next++) {
                    char nextChar = chars[next];
                    if (nextChar >= '\uff00') {
                        chars[next - 1] = (char) (nextChar - 65248);
                    } else {
                        chars[next - 1] = nextChar;
                    }
                }
                // The freed last slot becomes a space, so the image keeps its length.
                chars[length - 1] = ' ';
                break;
            }
            matchedToken.image = new String(chars);
            transferPending(matchedToken);
            break;
        }
        // Kind 35 ends WithinString, and the image taken here drops its final character, the
        // closing one.
        case 35:
            if (image == null) {
                image = new StringBuffer(new String(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1))));
            } else {
                image.append(inputStream.getSuffix(imageStart
                        + (imageLength = lookaheadOffset + 1)));
            }
            transferPending(matchedToken);
            matchedToken.image = image.substring(0, image.length() - 1);
            break;
        default:
            break;
        }
    }
}
