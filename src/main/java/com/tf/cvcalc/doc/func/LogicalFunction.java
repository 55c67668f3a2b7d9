/*
 * Converts one formula argument to a boolean according to flag bits, either returning the value or
 * throwing a FunctionException. evaluateValue dispatches on the argument's runtime type and checks
 * each kind against effectiveFlags. References and arrays are first resolved through
 * ArrayEvaluator.getCellValue with offsets 0,0, and the resulting cell value is then checked by
 * evaluateResolved against argFlags instead. Each kind has a pair of bits: the accept bit is
 * tested first, so it wins when both are set; the reject bit throws a FunctionException; neither
 * bit throws IllegalArgumentException.
 */
package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ArrayEvaluator;

public class LogicalFunction
extends BoolArgumentSpec
{
    private int effectiveRefIndex;
    private int effectiveSheetIndex;

    public LogicalFunction(Workbook workbook, int effectiveFlags, int argumentFlags, boolean singleCellOnly, boolean externalRefAllowed, boolean rangeAllowed)
    {
        super(workbook, effectiveFlags, argumentFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
    }

    /**
     * Fixes singleCellOnly to true and both externalRefAllowed and rangeAllowed to false, so a
     * Region argument always throws errorNotAllowed and a reference accepted under bit 0x20000
     * must be a single cell.
     */
    public LogicalFunction(Workbook workbook, int resultType, int argumentType) {
        super(workbook, resultType, argumentType, true, false, false);
    }

    /**
     * sets the flags, the reference indexes and the sheet and row index
     */
    public void setReference(int type, int effectiveRefIndex, int effectiveSheetIndex, int sheetIndex, int rowIndex)
    {
        // Unlike setFlags, this passes the real sheet and row index to the base setFlags instead
        // of zeros, and then stores the same two reference indexes.
        super.setFlags(type, sheetIndex, rowIndex);
        this.effectiveRefIndex = effectiveRefIndex;
        this.effectiveSheetIndex = effectiveSheetIndex;
    }

    /**
     * sets the flags and the reference indexes
     */
    @Override
    public void setFlags(int type, int effectiveRefIndex, int effectiveSheetIndex)
    {
        super.setFlags(type, 0, 0);
        this.effectiveRefIndex = effectiveRefIndex;
        this.effectiveSheetIndex = effectiveSheetIndex;
    }


    /**
     * evaluates a value
     */
    public boolean evaluateValue(Object value)
    throws FunctionException
    {
        // A value of any type not matched below, other than null, skips every flag check and comes
        // back as false.
        boolean argument = false;
        if(value instanceof Boolean)
        {
            argument = evaluateBoolean(effectiveFlags, (Boolean)value);
        }
        else if(value instanceof String)
        {
            argument = evaluateString(effectiveFlags, (String)value);
        }
        else if(value instanceof Number)
        {
            argument = evaluateNumber(effectiveFlags, (Number)value);
        }
        else if(value instanceof ErrorValue)
        {
            argument = evaluateCellRef(effectiveFlags, (ErrorValue)value);
        }
        else if(value instanceof MissingArgument)
        {
            argument = evaluateFormula(effectiveFlags);
        }
        else if(value == null)
        {
            argument = evaluateEmpty(effectiveFlags);
        }
        else if(value instanceof Object[][])
        {
            argument = evaluateArray((Object[][])value);
        }
        else if(value instanceof Region)
        {
            // Only the first range of the region (index 0) is evaluated; any further ranges in it
            // are not looked at.
            if (rangeAllowed) {
                Region list = ((Region) value);
                argument = evaluateReference( list.getRange( 0));
            } else {
                throw new FunctionException(this.errorNotAllowed);
            }
        }
        else if(value instanceof CellRange)
        {
            argument = evaluateReference((CellRange)value);
        }

        return argument;
    }

    /**
     * evaluates a cell reference
     */
    private boolean evaluateReference(CellRange reference)
    throws FunctionException
    {
        boolean argument;
        // With the accept bit set, a multi-cell range is refused only when singleCellOnly is set;
        // otherwise the cell at offset 0,0 is read using this.rowIndex and judged under argFlags
        // rather than effectiveFlags.
        if((effectiveFlags & 0x20000) != 0)
        {
            if (singleCellOnly && (!reference.isSingleCell())) {
                throw new FunctionException(this.errorNotAllowed);
            } else {
                Object value = ArrayEvaluator.getCellValue(this.document, this.rowIndex, reference, 0, 0);
                argument = evaluateResolved(value);
            }
        }
        else if((effectiveFlags & 0x40000) != 0)
        {
            throw new FunctionException(this.errorNotAllowed);
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return argument;
    }

    /**
     * evaluates a array
     */
    private boolean evaluateArray(Object[][] array)
    throws FunctionException {
        boolean argument;
        if((effectiveFlags & 0x200000) != 0)
        {
            // Resolves the array through getCellValue with offsets 0,0 and judges the result under
            // argFlags, the same way a single-cell reference is handled.
            Object value = ArrayEvaluator.getCellValue(this.document, this.rowIndex, array, 0, 0);
            argument = evaluateResolved(value);
        }
        else if((effectiveFlags & 0x400000) != 0)
        {
            throw new FunctionException(this.errorNotAllowed);
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return argument;
    }

    /**
     * evaluates a resolved atom
     */
    private boolean evaluateResolved(Object value)
    throws FunctionException
    {
        // Handles only atomic values: a MissingArgument, array, Region or CellRange returned by
        // getCellValue matches no branch and yields false.
        boolean argument = false;
        if(value instanceof Boolean)
        {
            argument = evaluateBoolean(this.argFlags, (Boolean)value);
        }
        else if(value instanceof String)
        {
            argument = evaluateString(this.argFlags, (String)value);
        }
        else if(value instanceof Number)
        {
            argument = evaluateNumber(this.argFlags, (Number)value);
        }
        else if(value instanceof ErrorValue)
        {
            argument = evaluateCellRef(this.argFlags, (ErrorValue)value);
        }
        else if(value == null)
        {
            argument = evaluateEmpty(this.argFlags);
        }
        return argument;
    }

    /**
     * evaluates a empty value
     */
    private boolean evaluateEmpty(int flags)
    throws FunctionException
    {
        if((flags & 0x2000000) != 0)
        {
            // An accepted empty argument takes the inherited flagMb value rather than a fixed true
            // or false.
            return flagMb;
        }
        else if((flags & 0x4000000) != 0)
        {
            throw new FunctionException(errorEmpty);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * evaluates an ArrayValue argument
     */
    private boolean evaluateFormula(int flags)
    throws FunctionException
    {
        if((flags & 0x20000000) != 0)
        {
            // An accepted MissingArgument takes the inherited flagLb value.
            return flagLb;
        }
        else if((flags & 0x40000000) != 0)
        {
            throw new FunctionException(errorValue);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * evaluates an error value
     */
    private boolean evaluateCellRef(int flags, ErrorValue error)
    throws FunctionException
    {
        if((flags & 0x2000) != 0)
        {
            return flagKb;
        }
        else if((flags & 0x4000) != 0)
        {
            // Throws the argument's own error code rather than a fixed error, so an error in the
            // input propagates unchanged.
            throw new FunctionException(error.getCode());
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * evaluates a number
     */
    private boolean evaluateNumber(int argFlags, Number value)
    throws FunctionException
    {
        if((argFlags & 0x20) != 0)
        {
            // Any nonzero value is true: 2.5 and -1 give true; 0.0 and -0.0 both compare equal to
            // 0.0 and give false; NaN is never equal to 0.0, so it gives true.
            if(value.doubleValue() != 0.0) {
				return true;
			} else {
				return false;
			}
        }
        else if((argFlags & 0x40) != 0)
        {
            throw new FunctionException(this.errorNumber);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * evaluates a text string
     */
    private boolean evaluateString(int argFlags, String text)
    throws FunctionException
    {
        if((argFlags & 2) != 0)
        {
            // The comparison ignores case, so "TRUE" and "False" convert, while text such as "yes"
            // or "1" throws errorText even though the accept bit is set.
            if(text.equalsIgnoreCase("true")) {
				return true;
			} else if(text.equalsIgnoreCase("false")) {
				return false;
			} else {
				throw new FunctionException(this.errorText);
			}
        }
        else if((argFlags & 4) != 0)
        {
            throw new FunctionException(this.errorText);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * evaluates a boolean argument
     */
    private boolean evaluateBoolean(int argFlags, Boolean value)
    throws FunctionException
    {
        if((argFlags & 0x200) != 0)
        {
            // Unboxing cannot fail here, because the caller's instanceof check has already ruled
            // out null.
            return value;
        }
        else if((argFlags & 0x400) != 0)
        {
            throw new FunctionException(this.errorBoolean);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
}
