/*
 * Reduces a function's arguments to one flat array of doubles. A setter stores the raw argument
 * objects and flags, and collectAllNumbers then sends each argument by its runtime type to a
 * converter or to an array, region or reference collector. Each converter tests four flag bits in
 * a fixed order, and each bit gives one outcome: skip the value by throwing TokenException, raise
 * a FunctionException, convert the value, or substitute a stored numericSlot constant. Top-level
 * arguments are tested against effectiveFlags, while array elements and cell contents are tested
 * against argFlags. Reference collection resolves one or more sheets and reads the cells of each
 * through a CellIterator2.
 */
package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.MissingArgument;
import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.base.func.FunctionException;
import com.tf.cvcalc.base.util.Calculable;
import com.tf.cvcalc.base.util.NumberParser;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.BitFlags;
import com.tf.cvcalc.doc.CellIterator2;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.formula.ArrayEvaluator;
import com.tf.cvcalc.doc.util.CellData;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RangeFunction
extends ScalarFunction
implements Calculable, BitFlags
{
    /**
     * Raw arguments as last stored by a setter. collectAllNumbers reads them with no null check,
     * so a setter must run first.
     */
    private Object args[];

    public RangeFunction(Workbook workbook, int effectiveFlags, int argumentFlags, boolean singleCellOnly, boolean externalRefAllowed, boolean rangeAllowed)
    {
        super(workbook, effectiveFlags, argumentFlags, singleCellOnly, externalRefAllowed, rangeAllowed);
    }

    /**
     * Fixes singleCellOnly to true and externalRefAllowed and rangeAllowed to false, so a Region
     * argument here always ends in errorNotAllowed.
     */
    public RangeFunction(Workbook workbook, int resultType, int argumentType) {
        super(workbook, resultType, argumentType, true, false, false);
    }

    /**
     * sets the arguments and flags
     */
    public void setArgsWithRef(int flags, Object args[], int sheetIndex, int rowIndex)
    {
        setFlags(flags, sheetIndex, rowIndex);
        this.args = args;
    }

    /**
     * sets the arguments and flags
     */
    public void setArgs(int flags, Object args[])
    {
        // Passes 0 for both sheet and row index. Only setArgsWithRef and the methods that call it
        // carry caller-supplied indices.
        setFlags(flags, 0, 0);
        this.args = args;
    }

    /**
     * sets the argument and flags
     */
    public void setArg(int flags, Object arg)
    {
        setFlags(flags, 0, 0);
        this.args = (new Object[] {
            arg
        });
    }

    /**
     * sets the argument and flags
     */
    public void setSingleArg(Object arg, int sheetIndex, int rowIndex)
    {
        // Uses flags 0 and delegates to setArgsWithRef, so the sheet and row indices are passed
        // along with a one-element argument array.
        setArgsWithRef(0, (new Object[] {
            arg
        }), sheetIndex, rowIndex);
    }

    public void setArgWithRef(int flags, Object arg, int sheetIndex, int rowIndex)
    {
        setArgsWithRef(flags, (new Object[] {
            arg
        }), sheetIndex, rowIndex);
    }

    /**
     * Returns a new array holding array1's values followed by array2's, e.g. [1,2] and [3] give
     * [1,2,3]. A null input throws NullPointerException from the length access.
     */
    protected double[] concatValues(double array1[], double array2[])
    {
        double array[] = new double[array1.length + array2.length];
        System.arraycopy(array1, 0, array, 0, array1.length);
        System.arraycopy(array2, 0, array, array1.length, array2.length);
        return array;
    }

    /**
     * Collects every argument as doubles. Scalars go into a list, while arrays, regions and
     * references are appended to a separate array. Because that array is placed first in the
     * result, collected values do not keep argument order: arguments (5, a range holding 1 and 2)
     * give [1, 2, 5].
     */
    public double[] collectAllNumbers()
    throws FunctionException
    {
        // Starts empty rather than null so the first concatValues call has a valid left operand.
        double argument[] = new double[0];
        List values = new LinkedList();
        for(int i = 0; i < this.args.length; i++)
        {
            try
            {
                if(this.args[i] instanceof Boolean)
                {
                    values.add(booleanToDouble(this.effectiveFlags, (Boolean)this.args[i]));
                }
                else if(this.args[i] instanceof String)
                {
                    values.add(textToDouble(this.effectiveFlags, (String)this.args[i], false));
                }
                else if(this.args[i] instanceof Number)
                {
                    values.add(numberToDouble(this.effectiveFlags, (Number)this.args[i]));
                }
                else if(this.args[i] instanceof ErrorValue)
                {
                    values.add(cellToDouble(this.effectiveFlags, (ErrorValue)this.args[i]));
                }
                else if(this.args[i] instanceof MissingArgument)
                {
                    values.add(valueToDouble(this.effectiveFlags));
                }
                else if(this.args[i] instanceof Object[][])
                {
                    // Array-literal arguments are governed by effectiveFlags bits 0x100000 to
                    // 0x800000 inside evaluateArrayValues.
                    argument = concatValues(argument, evaluateArrayValues((Object[][])this.args[i]));
                }
                else if(this.args[i] instanceof Region)
                {
                    // rangeAllowed is fixed by the constructor. When it is false, a multi-range
                    // Region fails the whole call instead of being skipped.
                    if(rangeAllowed) {
                        argument = concatValues(argument, evaluateRangeValues((Region)this.args[i]));
                    } else {
                        throw new FunctionException(this.errorNotAllowed);
                    }
                }
                else if(this.args[i] instanceof CellRange)
                {
                    argument = concatValues(argument, evaluateReferenceValues((CellRange)this.args[i]));
                }
                continue;
            }
            catch(TokenException ex)
            {
                // A TokenException means the converter chose to skip this argument. Nothing is
                // added, and the loop moves on to the next argument.
                continue;
            }
        }

        double array[] = new double[values.size()];
        Iterator iterator = values.iterator();
        for(int k = 0; iterator.hasNext(); k++)
        {
            array[k] = ((Number)iterator.next()).doubleValue();
        }

        if (argument != null)
        {
            array = concatValues(argument, array);
        }

        return array;
    }

    /**
     * evaluates a array as range
     */
    private double[] evaluateArrayValues(Object array[][])
    throws TokenException, FunctionException
    {
        double argument[];
        // Bits are checked in the order skip, error, collect, substitute. If two bits are set, the
        // earlier one wins. If none is set, the result is IllegalArgumentException.
        if((effectiveFlags & 0x100000) != 0)
        {
            throw new TokenException(this);
        }
        else if((effectiveFlags & 0x400000) != 0)
        {
            throw new FunctionException(this.errorArray);
        }
        else if((effectiveFlags & 0x200000) != 0)
        {
            argument = collectArrayNumbers(array);
        }
        else if((effectiveFlags & 0x800000) != 0)
        {
            // Substitutes the whole array with the single value numericSlot6 instead of reading
            // its elements.
            argument = (new double[] {
                numericSlot6
            });
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return argument;
    }

    /**
     * evaluates every reference of a reference list
     */
    private double[] evaluateRangeValues(Region list)
    throws TokenException, FunctionException
    {
        double argument[] = new double[0];
        // Concatenates the numbers of each sub-range in Region order, so sub-range 0 comes first.
        for (int i = 0; i < list.getSize(); i++) {
            argument = concatValues(argument, evaluateReferenceValues(list.getRange(i)));
        }
        return argument;
    }

    /**
     * evaluates a cell reference
     */
    private double[] evaluateReferenceValues(CellRange reference)
    throws TokenException, FunctionException
    {
        double argument[];
        // Same four-way pattern as evaluateArrayValues, using bits 0x10000 to 0x80000 for
        // references.
        if((effectiveFlags & 0x10000) != 0)
        {
            throw new TokenException(this);
        }
        else if((effectiveFlags & 0x40000) != 0)
        {
            throw new FunctionException(this.errorNotAllowed);
        }
        else if((effectiveFlags & 0x20000) != 0)
        {
            argument = collectReferenceNumbers(reference);
        }
        else if((effectiveFlags & 0x80000) != 0)
        {
            argument = (new double[] {
                numericSlot5
            });
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return argument;
    }

    /**
     * converts a boolean to a numeric value
     */
    private Double booleanToDouble(int argFlags, Boolean value)
    throws TokenException, FunctionException
    {
        // Skip is tested before error, and error before conversion. With bit 0x200 set, TRUE gives
        // 1.0 and FALSE gives 0.0.
        if((argFlags & 0x100) != 0)
        {
            throw new TokenException(this);
        }
        else if((argFlags & 0x400) != 0)
        {
            throw new FunctionException(this.errorBoolean);
        }
        else if((argFlags & 0x200) != 0)
        {
            return new Double(value.booleanValue() ? 1.0D : 0.0D);
        }
        else if((argFlags & 0x800) != 0)
        {
            return new Double(numericSlot3);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * converts a string to a numeric value
     */
    private Double textToDouble(int argFlags, String text, boolean covered)
    throws TokenException, FunctionException
    {
        // Unlike the other converters, the convert bit 2 is tested first. When it is set, bits 1,
        // 4 and 8 are never reached for text.
        if((argFlags & 2) != 0)
        {
            double value = 0.0D;
            try {
                // Parses with the document's NumberParser first. Any exception from it, not only a
                // parse failure, falls through to the style manager's parser.
                NumberParser parser = document.getSettings();
                parser.parse(document.getFormatRegistry(), text.toCharArray());
                value = parser.getValue();
                short type = parser.getFormatType();
                // When the parser reports format type 9 or 10, the value is scaled by 0.01, so
                // text parsed as 50 under those types yields 0.5.
                boolean perc = (type == 9) || (type == 10);
                if (perc) {
                    value *= 0.0100000000000000002;
                }
            } catch (Exception e) {
                try {
                    value = document.getStyleManager().parse(text, false);
                } catch (NumberFormatException ex) {
                    // The covered flag selects which error switch applies: errorOnText for direct
                    // text, errorOnTextRange for text read from a covered reference. With both
                    // off, which resolveDefaults ensures, unparsable text becomes 1 when
                    // textAsTrue is set and 0 otherwise.
                    if(!covered &&errorOnText) {
                        throw new FunctionException(this.errorText);
                    } else if(covered &&errorOnTextRange) {
                        throw new FunctionException(this.errorText);
                    } else {
                        value = textAsTrue ? 1: 0;
                    }
                }
            }
            return value;
        }
        else if((argFlags & 1) != 0)
        {
            throw new TokenException(this);
        }
        else if((argFlags & 4) != 0)
        {
            throw new FunctionException(this.errorText);
        }
        else if((argFlags & 8) != 0)
        {
            return new Double(numericSlot1);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * converts a number to a double value
     */
    private Double numberToDouble(int argFlags, Number value)
    throws TokenException, FunctionException
    {
        if((argFlags & 0x10) != 0)
        {
            throw new TokenException(this);
        }
        else if((argFlags & 0x40) != 0)
        {
            throw new FunctionException(this.errorNumber);
        }
        else if((argFlags & 0x20) != 0)
        {
            double v;
            try
            {
                // Any exception from doubleValue is turned into NaN, so such a value flows into
                // the result rather than stopping collection.
                v = value.doubleValue();
            }
            catch(Exception _ex)
            {
                v = Double.NaN;
            }
            return new Double(v);
        }
        else if((argFlags & 0x80) != 0)
        {
            return new Double(numericSlot2);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * converts an error value to a numeric value
     */
    private Double cellToDouble(int argFlags, ErrorValue error)
    throws TokenException, FunctionException
    {
        // Here the convert-style bit 0x2000 comes before the error bit 0x4000, and it maps an
        // error to 1 or 0 according to cellTrue instead of reading the error. The error bit
        // rethrows with the error's own code rather than a fixed error.
        if((argFlags & 0x1000) != 0)
        {
            throw new TokenException(this);
        }
        else if((argFlags & 0x2000) != 0)
        {
            return new Double(cellTrue ? 1.0D : 0.0D);
        }
        else if((argFlags & 0x4000) != 0)
        {
            throw new FunctionException(error.getCode());
        }
        else if((argFlags & 0x8000) != 0)
        {
            return new Double(numericSlot4);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * converts an ArrayValue argument to a double value
     */
    private Double valueToDouble(int argFlags)
    throws TokenException, FunctionException
    {
        // Used for MissingArgument. Bit 0x80000000 is the int sign bit, and the & test still
        // isolates it correctly.
        if((argFlags & 0x10000000) != 0)
        {
            throw new TokenException(this);
        }
        else if((argFlags & 0x20000000) != 0)
        {
            return new Double(altTrue ? 1.0D : 0.0D);
        }
        else if((argFlags & 0x40000000) != 0)
        {
            throw new FunctionException(this.errorValue);
        }
        else if((argFlags & 0x80000000) != 0)
        {
            return new Double(numericSlot8);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * converts an empty value to a double value
     */
    private Double emptyToDouble(int argFlags)
    throws TokenException, FunctionException
    {
        // Called for blank cells and for array elements of any type not matched above, including
        // null. refTrue selects 1 or 0 when bit 0x2000000 is set.
        if((argFlags & 0x1000000) != 0)
        {
            throw new TokenException(this);
        }
        else if((argFlags & 0x2000000) != 0)
        {
            return new Double(refTrue ? 1.0D : 0.0D);
        }
        else if((argFlags & 0x4000000) != 0)
        {
            throw new FunctionException(this.errorEmpty);
        }
        else if((argFlags & 0x8000000) != 0)
        {
            return new Double(numericSlot7);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * collects all numeric values from an array argument
     */
    protected double[] collectArrayNumbers(Object array[][])
    throws FunctionException
    {
        // Walks the array row by row, left to right, so results follow reading order. Elements are
        // tested against argFlags rather than effectiveFlags, and a TokenException drops only that
        // element.
        List values = new LinkedList();
        for(int y = 0; y < array.length; y++)
        {
            for(int x = 0; x < array[y].length; x++)
            {
                try {
                    if(array[y][x] instanceof Number)
                    {
                        values.add(numberToDouble(this.argFlags, (Number)array[y][x]));
                    }
                    else if(array[y][x] instanceof String)
                    {
                        values.add(textToDouble(this.argFlags, (String)array[y][x], false));
                    }
                    else if(array[y][x] instanceof ErrorValue)
                    {
                        values.add(cellToDouble(this.argFlags, (ErrorValue)array[y][x]));
                    }
                    else if(array[y][x] instanceof Boolean)
                    {
                        values.add(booleanToDouble(this.argFlags, (Boolean)array[y][x]));
                    }
                    else
                    {
                        values.add(emptyToDouble(this.argFlags));
                    }
                }
                catch(TokenException ex)
                {
                }
            }

        }

        double argument[] = new double[values.size()];
        Iterator iterator = values.iterator();
        for(int i = 0; iterator.hasNext(); i++)
        {
            argument[i] = ((Number)iterator.next()).doubleValue();
        }

        return argument;
    }

    private double[] collectCellNumbers(CVSheet data, CellRange range, boolean covered)
    throws FunctionException
    {
        // Builds the cell-kind mask for newRange from argFlags. Bit 8 is always set. Bit 4 is
        // added unless bit 0x10 is set, bit 0x10 is added only for covered ranges without bit
        // 0x100, bit 0x20 is added unless bit 0x1000 is set, and bits 3 are added unless bit
        // 0x1000000 is set.
        int mask = 0;
        if((this.argFlags & 0x10) == 0) {
			mask |= 4;
		}
        mask |= 8;
        if((this.argFlags & 0x100) == 0 &&covered) {
			mask |= 0x10;
		}
        if((this.argFlags & 0x1000) == 0) {
			mask |= 0x20;
		}
        if((this.argFlags & 0x1000000) == 0) {
			mask |= 3;
		}
        CellIterator2 iterator = data.newRange((byte)mask, range.getFirstRow(), range.getFirstColumn(), range.getLastRow(), range.getLastColumn());
        List values = new LinkedList();
        while(iterator.advance())
        {
            CellData cell = iterator.getCurrentRange();
            try {
            if(cell.isBlank()) {
				values.add(emptyToDouble(this.argFlags));
			} else if(cell.isNumeric()) {
				values.add(numberToDouble(this.argFlags, new Double(cell.getDoubleValue())));
			} else if(cell.isString())
            {
                // With argFlags bit 0x20, the displayed string is tried as a number first. If that
                // fails and the range is not covered, the cell is dropped silently. A covered
                // range instead falls back to the textToDouble rules.
                String text = cell.toDisplayString(document);
                if ((this.argFlags & 0x20) != 0)
                {
                    try {
                        double number = parseNumber(text);
                        values.add(numberToDouble(this.argFlags, new Double(number)));
                    } catch (Exception e) {
                        if (covered)
                        {
                            values.add(textToDouble(this.argFlags, cell.toStringWith(document, true), true));
                        }
                    }
                }
                else if(covered) {
                    values.add(textToDouble(this.argFlags, cell.toStringWith(document, true), true));
                }
            }
            else if(cell.isBoolean()) {
				values.add(booleanToDouble(this.argFlags, new Boolean(cell.isTrue())));
			} else if(cell.isError()) {
				// The cell's byte value is turned back into an ErrorValue so cellToDouble can
				// rethrow it with its own code.
				values.add(cellToDouble(this.argFlags, ErrorFactory.fromCode(cell.getByteValue())));
			} else {
				System.out.println("Unsupported Cell Type.");
			}
            } catch (TokenException e) {
                // Skips only the current cell. Any FunctionException still ends the whole
                // collection.
                continue;
            }
        }
        double array[] = new double[values.size()];
        Iterator valueIterator = values.iterator();
        for(int i = 0; valueIterator.hasNext(); i++) {
			array[i] = ((Number)valueIterator.next()).doubleValue();
		}

        return array;
    }

    /**
     * Finds which sheet or sheets a reference spans and collects the same cell rectangle from
     * each, in index order.
     */
    protected double[] collectReferenceNumbers(CellRange reference)
    throws FunctionException
    {
        short sheetIndex;
        int index1=-1;
        int index2=-1;

        ExportRange range;

        // For an AreaReference, getColumn is used as the sheet index. When isOtherSheet holds and
        // external references are disallowed, the single resolved sheet is read with covered
        // forced to true.
        if (reference instanceof AreaReference)
        {
            sheetIndex = ((AreaReference) reference).getColumn();
            if (document.getSheetList().isOtherSheet(sheetIndex) && !externalRefAllowed) {
                CellRange cellReference = reference;
                CVSheet data = ArrayEvaluator.resolveSheet(document, sheetIndex, reference);
                return collectCellNumbers(data, cellReference, true);
            } else {
                // Otherwise the sheet-list entry is cast to ExternBookRef, and its book index
                // selects the ExportRange whose sheets are read from getMinIndex to getMaxIndex.
                ExternBookRef externRef = (ExternBookRef)document.getSheetList().get(sheetIndex);
                range = (ExportRange)document.getNameTable().get(externRef.getBookIndex());
                index1 = document.getMinIndex(sheetIndex);
                index2 = document.getMaxIndex(sheetIndex);
            }
        } else {
            // Non-area references read a single sheet at this.rowIndex of the ExportRange stored
            // at index getCount of the name table.
            range = (ExportRange)document.getNameTable().get(document.getNameTable().getCount());
            index1 = this.rowIndex;
            index2 = index1;
        }
        
        double values[] = new double[0];
        // covered is true only when one sheet is read. For indices 2 to 4 it is false, so three
        // sheets are concatenated and their text cells follow the non-covered rules.
        boolean covered = (index2-index1)==0;
        for(int i = index1; i <= index2; i++)
        {
            CVSheet data = range.getSheet(i, document);
            values = concatValues(values, collectCellNumbers(data, reference, covered));
        }

        return values;
    }

    /**
     * Same parsing chain as the start of textToDouble, but a NumberFormatException from the style
     * manager reaches the caller. collectCellNumbers relies on that to apply its fallback.
     */
    private double parseNumber(String text) throws NumberFormatException {
        double value=0;
        try {
            NumberParser parser = document.getSettings();
            parser.parse(document.getFormatRegistry(), text.toCharArray());
            value = parser.getValue();
            short type = parser.getFormatType();
            boolean perc = (type == 9) || (type == 10);
            if (perc) {
                value *= 0.01;
            }
        } catch (Exception e) {
            value = document.getStyleManager().parse(text, false);
        }
        return value;

    }

    /**
     * Clears both text error switches after the superclass defaults are set. By default,
     * unparsable text therefore takes the textAsTrue value instead of raising errorText.
     */
    @Override
    protected void resolveDefaults()
    {
        super.resolveDefaults();
        errorOnText = false;
        errorOnTextRange = false;
    }
}
