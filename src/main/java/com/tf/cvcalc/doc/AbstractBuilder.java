/*
 * Base class for builders that walk a parsed formula's selection and collect results into a
 * Region, which is then applied to the workbook. The constructor looks up the sheet the formula
 * belongs to. build() drives the subclass hooks: processWhole or processElement load one target,
 * then processCurrent handles it. Subclasses allocate values and set base; fillRange and
 * replaceRange write into that array.
 */
package com.tf.cvcalc.doc;

public abstract class AbstractBuilder {
    protected int lower;
    protected int upper;
    protected int base;
    protected int size;

    /**
     * Two slots that both start at -1, which serves as a not-yet-set marker until a subclass fills
     * them.
     */
    protected int[] bounds;
    protected int[] values;
    protected Region elements;
    
    protected Workbook book;
    protected CVSheet sheet;
    protected ParsedFormula source;
    
    public AbstractBuilder(Workbook book, ParsedFormula source) {
        this.book = book;
        // The sheet is resolved through the formula's own index in this workbook, so source must
        // already belong to book.
        this.sheet = book.getSheet(source.findIndexIn(book));
        this.source = source;
        
        this.bounds = new int[2];
        this.bounds[0] = -1;
        this.bounds[1] = -1;
        
        elements = new Region();
    }
    
    public void build() throws Exception {
        // A single-cell selection is handled once as a whole; otherwise each range is loaded and
        // then processed in turn.
        if (source.isSingleCellSelected()) {
            processWhole();
            processCurrent();
        } else {
            final int count = source.getSize();
            
            for (int index = 0; index < count; index++) {
                processElement(source.getRange(index));
                processCurrent();
            }
        }
        
        // If the result holds no non-formula entries, build fails with an exception instead of
        // applying an empty operation.
        if (elements.getNonFormulaCount() == 0) {
            throw new Exception(); 
        } else {
            elements.setSheetIndex(DocUtils.pageIndexOf(sheet));
            sheet.getWorkbook().applyOperation(elements);
        }
    }

    protected abstract void processWhole();
    
    protected abstract void processElement(CellRange range);
    
    protected abstract void processCurrent();
    
    protected abstract void processSpan(int nspan, int last);
    
    /**
     * Writes value into every slot from from to to, inclusive; values is indexed relative to base,
     * so base 10 and from 12 writes values[2].
     */
    protected void fillRange(int from, int to, int value) {
        for (int i = from; i <= to; i++) {
            values[i - base] = value;
        }
    }
    
    /**
     * Only slots currently equal to which are overwritten; any other value in the range is left
     * unchanged.
     */
    protected void replaceRange(int from, int to, int with, int which) {
        for (int i = from; i <= to; i++) {
            if (values[i - base] == which) {
                values[i - base] = with;
            }
        }
    }

}
