/*
 * Stores eight independent boolean flags, each read and written only through its own getter and
 * setter. No setter touches any other flag, so callers may set them in any order.
 */
package com.tf.cvcalc.doc;

/**
 * Holds a set of boolean flags.
 */

public class FlagSet {

    /**
     * Starts true, as do flagD and flagE; the other five start false, so a new FlagSet reads true,
     * false, false, true, true, false, false, false for A through H.
     */
    private boolean flagA = true;

    private boolean flagB = false;

    private boolean flagC = false;

    private boolean flagD = true;

    private boolean flagE = true;

    private boolean flagF = false;

    private boolean flagG = false;

    private boolean flagH = false;

    public boolean getFlagA() {
        return flagA;
    }

    public void setFlagA(boolean flag) {
        flagA = flag;
    }

    public boolean getFlagB() {
        return flagB;
    }

    public void setFlagB(boolean flag) {
        flagB = flag;
    }

    public boolean getFlagC() {
        return flagC;
    }

    public void setFlagC(boolean flag) {
        flagC = flag;
    }

    public boolean getFlagD() {
        return flagD;
    }

    public void setFlagD(boolean flag) {
        flagD = flag;
    }

    public boolean getFlagE() {
        return flagE;
    }

    public void setFlagE(boolean flag) {
        flagE = flag;
    }

    public boolean getFlagF() {
        return flagF;
    }

    public void setFlagF(boolean flag) {
        flagF = flag;
    }

    public boolean getFlagG() {
        return flagG;
    }

    public void setFlagG(boolean flag) {
        flagG = flag;
    }

    public boolean getFlagH() {
        return flagH;
    }

    public void setFlagH(boolean flag) {
        flagH = flag;
    }
}
