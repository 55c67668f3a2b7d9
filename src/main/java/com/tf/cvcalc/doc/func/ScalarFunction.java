/*
 * Adds eight numeric slots and six boolean options to ArgumentSpec. Each setter stores its value
 * and raises a dirty flag: numericDirty for the slots, and the inherited booleanDirty for the
 * options. resolveDefaults runs the base step first and then checks each flag. Where a flag is
 * set, it clears the flag and writes fixed values: NaN into every slot, true into errorOnText and
 * errorOnTextRange, and false into the other four options.
 */
package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.doc.Workbook;

public abstract class ScalarFunction extends ArgumentSpec
{
    /**
     * Starts true, so the first resolveDefaults call fills every slot with NaN; until then the
     * slots hold 0.0.
     */
    private boolean numericDirty = true;

    protected double numericSlot1;
    protected double numericSlot2;
    protected double numericSlot3;
    protected double numericSlot4;
    protected double numericSlot5;
    protected double numericSlot6;
    protected double numericSlot7;
    protected double numericSlot8;



    /**
     * errorOnText and errorOnTextRange start as true, and textAsTrue, cellTrue, altTrue and
     * refTrue start as false, matching the values resolveDefaults writes.
     */
    protected boolean errorOnText = true;
    protected boolean errorOnTextRange = true;
    protected boolean textAsTrue;

    protected boolean cellTrue;

    protected boolean altTrue;

    protected boolean refTrue;


    /**
     * creates a new instance
     */
    public ScalarFunction(Workbook workbook, int effectiveFlags, int argumentFlags, boolean singleCellOnly, boolean externalRefAllowed, boolean rangeAllowed)
    {
        super(workbook, effectiveFlags, argumentFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
    }

    /**
     * creates a new instance
     */
    public ScalarFunction(Workbook workbook, int resultType, int argumentType) {
        super(workbook, resultType, argumentType, true, false, false);
    }

    /**
     * resolves all undefined state
     */
    @Override
    protected void resolveDefaults()
    {
        super.resolveDefaults();
        if(this.numericDirty)
        {
            this.numericDirty = false;
            this.numericSlot1 = Double.NaN;
            this.numericSlot2 = Double.NaN;
            this.numericSlot3 = Double.NaN;
            this.numericSlot4 = Double.NaN;
            this.numericSlot5 = Double.NaN;
            this.numericSlot6 = Double.NaN;
            this.numericSlot7 = Double.NaN;
            this.numericSlot8 = Double.NaN;
        }
        if(this.booleanDirty)
        {
            this.booleanDirty = false;
            this.textAsTrue = false;
            this.errorOnText = true;
            this.errorOnTextRange = true;
            this.cellTrue = false;
            this.altTrue = false;
            this.refTrue = false;
        }
    }

    /**
     * sets the slot for evaluating a numeric type
     */
    public void setNumericSlot(int slot, byte value)
    {
        // The flag is raised before the slot number is checked, so an invalid slot still marks the
        // slots dirty before the exception is thrown.
        this.numericDirty = true;
        // Valid slots are 1 to 8, and any other number throws IllegalArgumentException; the byte
        // widens exactly to a double, so a slot set here can only hold a whole number from -128 to
        // 127.
        switch(slot) {
        case 1:
            this.numericSlot1 = value;
            break;

        case 2:
            this.numericSlot2 = value;
            break;

        case 3:
            this.numericSlot3 = value;
            break;

        case 4:
            this.numericSlot4 = value;
            break;

        case 5:
            this.numericSlot5 = value;
            break;

        case 6:
            this.numericSlot6 = value;
            break;

        case 7:
            this.numericSlot7 = value;
            break;

        case 8:
            this.numericSlot8 = value;
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * This setter and each option setter after it raise booleanDirty as well as storing its flag.
     */
    public void setTextAsTrue(boolean flag)
    {
        this.booleanDirty = true;
        this.textAsTrue = flag;
    }

    public void setErrorOnText(boolean flag)
    {
        this.booleanDirty = true;
        this.errorOnText = flag;
    }

    public void setErrorOnTextRange(boolean flag)
    {
        this.booleanDirty = true;
        this.errorOnTextRange = flag;
    }

    /**
     * Sets both text-error options to one value in a single call, with the same effect as calling
     * setErrorOnText and setErrorOnTextRange with the same flag.
     */
    public void setErrorOnTextBoth(boolean flag)
    {
        this.booleanDirty = true;
        this.errorOnText = flag;
        this.errorOnTextRange = flag;
    }

    public void setCellTrue(boolean flag)
    {
        this.booleanDirty = true;
        this.cellTrue = flag;
    }

    public void setAltTrue(boolean flag)
    {
        this.booleanDirty = true;
        this.altTrue = flag;
    }

    public void setRefTrue(boolean flag)
    {
        this.booleanDirty = true;
        this.refTrue = flag;
    }
}
