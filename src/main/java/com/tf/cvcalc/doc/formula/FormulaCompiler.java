package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.DefinedNames;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;

import java.io.StringReader;

/**
 * Compiles formula text to the stored token bytes: the text is parsed to a
 * syntax tree, built to a token tree, given its attribute tokens and written
 * as bytes. A formula that does not parse is reported with where it fails.
 */
public class FormulaCompiler {

    private Workbook document;

    /** the extern sheet references that 3-D references are entered in */
    private ExternalReference references;

    /** whether formula text gives its references in A1 style (else R1C1) */
    private boolean a1;

    private LocaleFormulaConverter converter;

    private FormulaState state;

    private FormulaBytesWriter writer;

    private FormulaConverter regionConverter;

    /** caches the values that references into other workbooks point at */
    private SharedFormulaCollector collector;

    /** gives each operand the class its function argument (or the formula) expects */
    private ReferenceTypeAdjuster adjuster;

    public FormulaCompiler(Workbook document, ExternalReference references, boolean a1) {
        this.document = document;
        this.references = references;
        this.a1 = a1;
        converter = new LocaleFormulaConverter(this);
        state = new FormulaState(document);
        writer = new FormulaBytesWriter(document);
        regionConverter = new FormulaConverter(document);
        collector = new SharedFormulaCollector(document);
        adjuster = new ReferenceTypeAdjuster(document.getFunctionSet());
    }

    /**
     * Compiles the formula text (starting with '=') on the given sheet; a
     * reference formula (of a name) gets its references as 3-D references to that sheet.
     */
    public byte[] compile(String text, int sheet, boolean reference) throws ByteRangeException {
        String formula;
        try {
            formula = converter.convert(text);
        }
        catch (Exception ex) {
            throw new ByteRangeException(ex, ex.getMessage(), 0, text.length(), null);
        }

        FormulaParser parser = new FormulaParser(new StringReader(formula));
        AcceptingNode tree;
        try {
            tree = parser.parse();
        }
        catch (ParseException ex) {
            if (parser.isError() || parser.getErrorMessage() != null) {
                throw new ByteRangeException(ex, parser.getErrorMessage(), parser.getErrorStart(), parser.getErrorEnd(), null);
            }
            int start = 0;
            int end = formula.length();
            if (ex.currentToken != null && ex.currentToken.next != null) {
                start = ex.currentToken.next.beginColumn - 1;
                end = ex.currentToken.next.endColumn;
            }
            throw new ByteRangeException(ex, ex.getMessage(), start, end, null);
        }
        catch (TokenMgrError err) {
            throw new ByteRangeException(err, err.getMessage(), 0, formula.length(), null);
        }
        catch (RuntimeException ex) {
            // the parser went on past an error it noted and left its tree incomplete
            if (parser.isError()) {
                throw new ByteRangeException(ex, parser.getErrorMessage(), parser.getErrorStart(), parser.getErrorEnd(), null);
            }
            throw new ByteRangeException(ex, ex.getMessage(), 0, formula.length(), null);
        }
        if (parser.isError()) {
            throw new ByteRangeException(parser.getErrorMessage(), parser.getErrorStart(), parser.getErrorEnd(), null);
        }

        FormulaBuilder builder;
        if (reference) {
            builder = new ReferenceFormulaBuilder(document, references, sheet, !a1);
        }
        else {
            builder = new RefFormulaSimplifier(document, references, !a1);
        }

        RootToken root;
        try {
            tree.accept(builder, null);
            root = builder.getList();
            resolveNames(root, sheet);
            // a reference formula gives reference class, a cell formula value class
            adjuster.setRefType(reference ? (byte) 2 : (byte) 0);
            adjuster.adjust(root);
            collector.collectRefs(root);
            return write(root);
        }
        catch (RuntimeException ex) {
            throw new ByteRangeException(ex, ex.getMessage(), 0, formula.length(), null);
        }
    }

    /**
     * Compiles a region to a reference formula: its ranges as 3-D references joined by union.
     */
    public byte[] compile(Region region) {
        RootToken root = regionConverter.convert(region);
        if (root == null) {
            return null;
        }
        return write(root);
    }

    /**
     * Gives every name token (tName) the 1-based index of its defined name in
     * the workbook's defined names: the name of the sheet it is qualified with,
     * else the name local to the formula's sheet, else the book-level name.
     */
    private void resolveNames(FormulaToken2 token, int sheet) {
        for (int i = 0; i < token.getChildCount(); i++) {
            resolveNames(token.getChild(i), sheet);
        }
        if (token instanceof CellRefToken && !(token instanceof Ref3DCellToken)) {
            CellRefToken name = (CellRefToken) token;
            DefinedNames names = document.getCellStore();
            int index;
            if (name.getSheetIndex() > -1) {
                index = names.indexOfEntry(name.getName(), name.getSheetIndex());
            }
            else {
                index = names.indexOfEntry(name.getName(), sheet);
                if (index == -1) {
                    index = names.indexOfName(name.getName());
                }
            }
            if (index == -1) {
                throw new IllegalArgumentException("unknown name: " + name.getName());
            }
            name.setCellIndex(index + 1);
        }
    }

    private byte[] write(RootToken root) {
        state.writeTo(root);
        state.flush();
        writer.reset();
        root.accept(writer);
        return writer.toBytes();
    }
}
