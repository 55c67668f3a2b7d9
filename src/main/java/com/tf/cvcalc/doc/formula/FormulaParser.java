/*
 * Turns formulas into readable text or token trees in two separate ways. The byte-decoding half
 * reads a token stream in postfix order, with a little-endian length prefix. Each token pops the
 * operands it needs from a shared stack and pushes itself, so when the stream ends the item on top
 * is the root. appendOperand then walks that root recursively to print text, or the root is
 * wrapped in a RootToken. Array-constant and memory-area data sit after the token bytes and are
 * read in step from a second reader, so tokens must be consumed in stream order. The other half is
 * a recursive-descent grammar over characters with one-token lookahead: each rule opens a node
 * scope on the node builder and closes it over the nodes just built, records most syntax problems
 * in error fields and keeps going. Different constructors set up the two halves, and reInit resets
 * the text half for new input.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.format.ListSeparator;
import com.tf.cvcalc.base.format.NumberText;
import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.DocResources;
import com.tf.cvcalc.doc.ErrorValue;
import com.tf.cvcalc.doc.NamedBlob;
import com.tf.cvcalc.doc.ReferenceFormatter;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BaseFunction;
import com.tf.cvcalc.doc.func.FunctionRegistry;
import com.tf.common.debug.DebugFlags;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

public class FormulaParser implements FormulaPart, FormulaTreeConstants, TokenKinds {
    /**
     * Handed unchanged to ReferenceFormatter.formatCellChars and formatFormulaRef whenever a
     * reference token is printed. It is fixed at construction or changed through setPreferA1, and
     * parseFormula and parseFormulaAt also pass it along as their notCopied argument.
     */
    private boolean preferA1;
    /**
     * Supplies the text placed between the columns of a printed array constant; rows of the same
     * constant are always joined with ';' instead.
     */
    private ListSeparator formatter;
    /**
     * Gives the sheet names printed before '!' for defined names that carry a sheet, for 3-D cell
     * tokens and for 3-D reference errors, and is passed to ReferenceFormatter.formatFormulaRef
     * for 3-D references.
     */
    private FormulaResolver context;
    private Workbook document;
    /**
     * Operand stack shared by the decoding loops and by their recursive calls for nested
     * sub-expressions. It holds FormulaToken2 objects, is cleared by loadFormulaBytes, and its top
     * after decoding is taken as the formula root.
     */
    private Stack stack;
    /**
     * reader is created once in the constructor and reloaded for every call. arrayReader is
     * replaced or set to null by each loadFormulaBytes, and its read position advances across all
     * array-constant and memory tokens of one formula in stream order.
     */
    private FormulaWriter reader, arrayReader; // arrayReader holds only the trailing array constant data.
    /**
     * Sheet position given with the bytes; parseTokensChecked passes it to
     * FormulaEvaluator2.readRangeOperand and uses document.getSheet(position) to build the Region
     * of memory-area tokens.
     */
    private int position;

    /**
     * Decoding constructor that uses the workbook's own formula context and sets preferA1 to
     * false.
     */
    public FormulaParser(Workbook document) {
        this(document, document.getFormulaContext(), false);
    }
    
    public FormulaParser(Workbook document, boolean preferA1) {
        this(document, document.getFormulaContext(), preferA1);
    }
    
    /**
     * Decoding constructor with a caller-chosen resolver for sheet names and preferA1 set to
     * false.
     */
    public FormulaParser(Workbook document, FormulaResolver context) {
        this(document, context, false);
    }
    
    /**
     * Sets up only the byte-decoding state: workbook, reader, stack, separator source and
     * resolver. charStream, tokenManager and token stay unset, so the grammar methods work only on
     * an instance built by one of the stream or token-manager constructors.
     */
    public FormulaParser(Workbook doc, FormulaResolver context, boolean preferA1) {
        document = doc;
        reader = new FormulaWriter(doc, 0);
        stack = new Stack();
        this.preferA1 = preferA1;
        formatter = new ListSeparator();
        this.context = context;
    }
    
    /**
     * Decodes the stream and prints it as formula text starting with '='. The length prefix counts
     * only token bytes, and the reader offset includes the prefix itself, so 2 is added: a prefix
     * of 5 lets the loop run while the offset is below 7. row and col are the base cell used to
     * read and print relative references.
     */
    public String parseFormulaText(byte[] text, int position, int row, int col, boolean notCopied) {
        loadFormulaBytes(text, position);

        int formulaLen = reader.readUnsignedShort() + 2;
        parseTokens(reader, formulaLen, row, col);
        // After a well-formed stream the last token built sits on top and already holds every
        // other token below it as descendants.
        FormulaToken2 root = (FormulaToken2) stack.pop();
        
        StringBuilder expression = new StringBuilder();
        expression.append('=');
        appendOperand(root, expression, row, col);
        return expression.toString();
    }

    /**
     * Decodes the stream into a token tree wrapped in a RootToken instead of text. Unlike
     * parseFormulaText it uses parseTokensChecked, which keeps memory tokens as containers and
     * resolves functions. When notCopied is false it also keeps attribute markers in the tree.
     * appendFormula prints the result later.
     */
    public RootToken parseFormulaTree(byte[] text, int position, int row, int col, boolean notCopied, boolean isArrayFormula) {
        loadFormulaBytes(text, position);
        
        int formulaLen = reader.readUnsignedShort() + 2;
        parseTokensChecked(reader, formulaLen, row, col, notCopied);
        
        RootToken formula = new RootToken();
        formula.addChild((FormulaToken2) stack.pop());
        return formula;
    }
    
    /**
     * Decodes and prints relative to the given base cell.
     */
    public String parseFormula(byte[] text, int position, int row, int col) {
        return parseFormulaText(text, position, row, col, preferA1);
    }
    
    /**
     * Decodes and prints with row 0 and column 0 as the base cell.
     */
    public String parseFormulaAt(byte[] text, int position) {
        return parseFormulaText(text, position, 0, 0, preferA1);
    }
    
    /**
     * Same as parseFormulaAt but with an explicit notCopied value.
     */
    public String parseFormulaWithFlag(byte[] text, int position, boolean notCopied) {
        return parseFormulaText(text, position, 0, 0, notCopied);
    }
    
    /**
     * Prepares both readers for one formula. The first two bytes are a little-endian token length,
     * so bytes {3, 0, ...} give 3. If the buffer holds exactly length + 2 bytes, the whole buffer
     * is the token stream and there is no array data. Otherwise the first length + 2 bytes go to
     * reader and the rest to a new arrayReader: 9 bytes with length 3 give 5 token bytes and 4
     * array bytes. A length larger than the buffer makes System.arraycopy throw.
     */
    private void loadFormulaBytes(byte[] b, int position) {
        
        // At least the two length bytes must be present before the length can be read.
        if (b.length < 2) {
            throw new IllegalArgumentException();
        }
        this.position = position;
        
        // b[0] is the low byte and b[1] the high byte, so {0x10, 0x01} gives 272.
        int length = (b[0] & 0xff) | ((b[1] & 0xff) << 8);
        if (length == b.length - 2) {
            reader.load(b);
            arrayReader = null;
        } else {
            // Bytes after the token stream hold the array constant data.
            byte[] bytes = new byte[length + 2];
            System.arraycopy(b, 0, bytes, 0, bytes.length);
            reader.load(bytes);
            
            bytes = new byte[b.length - (length + 2)];
            System.arraycopy(b, length + 2, bytes, 0, bytes.length);
            arrayReader = new FormulaWriter(document, bytes);
        }

        // Each formula starts from an empty stack, so tokens left over from an earlier call can
        // never be popped as operands or returned as the root.
        stack.clear();
    }
    
    public boolean getPreferA1() {
        return preferA1;
    }
    
    /**
     * Takes effect at the next printing, including for trees decoded before the change, because
     * preferA1 is read only when references are formatted.
     */
    public void setPreferA1(boolean preferA1) {
        this.preferA1 = preferA1;
    }
    
    /**
     * Prints a tree produced by parseFormulaTree without the leading '='. Only child 0 of the root
     * is printed, and relative references are resolved against row and column.
     */
    public void appendFormula(RootToken a, StringBuilder b, int row, int column) {
        appendOperand(a.getChild(0), b, row, column);
    }

    /**
     * Decodes tokens until the reader offset reaches length and pushes each built token on the
     * shared stack. Class bytes that stand for the same token share a case, such as 36, 68 and
     * 100, and the byte is stored on the token so appendOperand can choose the printed form.
     * Nested sub-expressions are decoded by recursive calls whose end offset is the current offset
     * plus their length, so they push onto the same stack.
     */
    private void parseTokens(FormulaWriter rdr, int length, int row, int col) {
        while (rdr.getOffset() < length) {
            byte tokenClass = rdr.readByte();
            switch (tokenClass) {
            // Opening-parenthesis tokens carry 4 data bytes, which are skipped. They are pushed
            // without taking trailing whitespace, and appendOperand prints nothing for them.
            case 1: case 2:
                FormulaToken2 pt = new ParenOpenToken(tokenClass);
                rdr.skipBytes(4);
                stack.push(pt);
                break;

            // Binary operators first move the whitespace tokens above their operands into
            // themselves. Those tokens were pushed after the right operand and would otherwise be
            // popped as if they were operands.
            case 3: case 4: case 5: case 6: case 7: case 8:
            case 9: case 10: case 11: case 12: case 13: case 14:
                FormulaToken2 op = new BinaryOperator(tokenClass);
                attachTrailingTokens(stack, op);
                attachBinaryOperands(op, stack);
                stack.push(op);
                break;
                
            // Classes 15 to 17 build a RangeOperator and attach two operands in the same way.
            case 15: case 16: case 17:
                op = new RangeOperator(tokenClass);
                attachTrailingTokens(stack, op);
                attachBinaryOperands(op, stack);
                stack.push(op);
                break;

            // Classes 18 to 20 take a single operand; appendOperand prints 18 and 19 before their
            // operand and 20 after it.
            case 18: case 19: case 20:
                op = new BinaryOperator(tokenClass);
                attachTrailingTokens(stack, op);
                attachUnaryOperand(op, stack);
                stack.push(op);
                break;
                
            // The parenthesis token wraps the operand on top of the stack as its only child, after
            // any whitespace it took.
            case 21:
                pt = new ParenToken();
                attachTrailingTokens(stack, pt);
                pt.insertChild(0, (FormulaToken2) stack.pop());
                stack.push(pt);
                break;

            // Takes no operand; appendOperand prints only its blanks, so it reads as an empty spot
            // in the formula.
            case 22:
                pt = new EmptyToken();
                attachTrailingTokens(stack, pt);
                stack.push(pt);
                break;

            // String literal: textLen is passed to readEncodedString along with the UTF-16
            // little-endian encoding without byte-order mark. If that encoding is rejected, the
            // exception is printed and nothing is pushed.
            case 23:
                int textLen = rdr.readUnsignedShort();
                try {
                    String s = rdr.readEncodedString(textLen, "UnicodeLittleUnmarked");
                    pt = new StringToken(s);
                    attachTrailingTokens(stack, pt);
                    stack.push(pt);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                break;
                
            // Attribute tokens: a subtype byte selects how many bytes follow. Most subtypes are
            // skipped without pushing a token. Subtype 16 wraps the top operand in a
            // ReservedToken, and subtypes 64 and 65 build a WhitespaceToken that later moves into
            // the next token built.
            case 25:
                byte t = rdr.readByte();
                switch (t) {
                case 1:
                    rdr.skipBytes(4 - 2);
                    break;
                case 2:
                    rdr.skipBytes(2);
                    break;
                case 4:
                    // A count of entries is followed by items + 1 two-byte values, so a count of 3
                    // skips 8 bytes.
                    int items = rdr.readUnsignedShort();
                    rdr.skipBytes((items + 1) * 2);
                    break;
                case 16:
                    rdr.skipBytes(2);
                    // appendOperand prints a ReservedToken as SUM( followed by its child, so the
                    // wrapped operand becomes its argument.
                    pt = new ReservedToken();
                    attachTrailingTokens(stack, pt);
                    pt.insertChild(0, (FormulaToken2) stack.pop());
                    stack.push(pt);
                    break;
                case 32:
                    rdr.skipBytes(2);
                    break;
                case 64:
                case 65:
                    // Pushed as is; attachTrailingTokens moves it into whichever token is built
                    // next. Subtype 65 differs from 64 only by the resetFlags call.
                    WhitespaceToken a = new WhitespaceToken(rdr.readByte(), rdr.readByte());
                    if (t == 65) {
                        a.resetFlags();
                    }
                    stack.push(a);
                    break;
                default:
                    rdr.skipBytes(4 - 2);
                    break;
                }
                break;
                
            case 28:
                FormulaToken2 err = new ErrorToken(rdr.readByte());
                attachTrailingTokens(stack, err);
                stack.push(err);
                break;

            case 29:
                FormulaToken2 name = new BooleanToken(rdr.readByte() != 0);
                attachTrailingTokens(stack, name);
                stack.push(name);
                break;

            case 30:
                FormulaToken2 itoken = new IntegerToken2(rdr.readUnsignedShort());
                attachTrailingTokens(stack, itoken);
                stack.push(itoken);
                break;
                
            case 31:
                FormulaToken2 num = new LongValueToken(rdr.readDouble());
                attachTrailingTokens(stack, num);
                stack.push(num);
                break;                

            // Array constant: the 7 bytes in the token stream are skipped and the values come from
            // arrayReader. Its header holds columns - 1 in one byte and rows - 1 in two bytes, so
            // header bytes 2 and 1 give 3 columns and 2 rows.
            case 32: case 64: case 96:
                rdr.skipBytes(7);
                StringBuilder text;
                try {
                    text = new StringBuilder();
                    int columns = arrayReader.readUnsignedByte() + 1;
                    int rows = arrayReader.readUnsignedShort() + 1;
                    
                    text.append('{');
                    rowLoop:
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < columns; j++) {
                            // Each value starts with a type byte: 1 is a double, 2 a
                            // length-prefixed string, 4 a boolean byte and 16 an error code. The
                            // last two are padded with 7 bytes, so every value except a string
                            // takes 9 bytes, the type byte included.
                            int cellType = arrayReader.readByte();
                            if (cellType == 1) {
                                text.append(new NumberText(arrayReader.readDouble(), false).getText());
                            } else if (cellType == 2) {
                                int strLen = arrayReader.readUnsignedShort();
                                text.append(escapeAndQuote(arrayReader.readEncodedString(strLen, "UnicodeLittleUnmarked")));
                            } else if (cellType == 4) {
                                byte bool = arrayReader.readByte();
                                arrayReader.skipBytes(7);
                                if (bool == 0) {
                                    text.append("FALSE");
                                } else {
                                    text.append("TRUE");
                                }
                            } else if (cellType == 16) {
                                byte eCode = arrayReader.readByte();
                                arrayReader.skipBytes(7);
                                text.append(ErrorFactory.errorText(eCode));
                            } else {
                                break rowLoop; // Unknown value type ends the array.
                            }
                            // Values are joined with the list separator within a row and with ';'
                            // between rows, so a 2 by 2 array prints as {1<sep>2;3<sep>4}.
                            if (j < columns - 1) {
                                text.append(formatter.getSeparator());
                            }
                        }
                        if (i < rows - 1) {
                            text.append(';');
                        }
                    }
                    // The closing brace is appended even when an unknown type stopped both loops
                    // early, so a cut-off array still prints inside a closed pair of braces.
                    text.append('}');
                    
                    ArrayToken act = new ArrayToken(tokenClass, text.toString());
                    attachTrailingTokens(stack, act);
                    stack.push(act);
                } catch (Exception ex) {
                    // Any failure, including a null arrayReader when the formula has no trailing
                    // data, drops the array token. The exception is printed only when
                    // DebugFlags.enabled is set.
                    if (DebugFlags.enabled) {
                        ex.printStackTrace();
                    }
                }
                break;
                
            // Fixed-argument function: the argument count comes from the workbook's function set
            // for the 16-bit index, and that many operands are popped. Inserting each at index 0
            // keeps source order, so stack [a, b] with two arguments gives children [a, b].
            case 33: case 65: case 97:
                int funcIndex = rdr.readUnsignedShort();
                int argCount = document.getFunctionSet().getArgCount(funcIndex, null);
                pt = new FuncToken(tokenClass, funcIndex, null);
                attachTrailingTokens(stack, pt);
                
                for (int i = 0; i < argCount; i++) {
                    pt.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(pt);
                break;

            // Variable-argument function: the argument count is the byte before the function
            // index. No function object is resolved on this path.
            case 34: case 66: case 98:
                byte varArgs = rdr.readByte();
                funcIndex = rdr.readUnsignedShort();
                pt = new FuncVarToken(tokenClass, funcIndex, null, varArgs);
                attachTrailingTokens(stack, pt);

                for (int i = 0; i < varArgs; i++) {
                    pt.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(pt);
                break;

            // Defined name: the stored index is one-based, so index 1 reads entry 0 of the cell
            // store. The name's display text and sheet index are copied into the token.
            case 35: case 67: case 99:
                int definedNameIndex = rdr.readUnsignedShort();
                DefinedName dn = document.getCellStore().getEntry(definedNameIndex - 1);
                CellRefToken crt = new CellRefToken(tokenClass, definedNameIndex, dn.getDisplayName());
                crt.setSheetIndex(dn.getSheetIndexValue());
                attachTrailingTokens(stack, crt);
                stack.push(crt);
                break;

            // Cell reference read as absolute coordinates; the class 37 group reads a full area
            // the same way.
            case 36: case 68: case 100:
                CellRange range = new CellRange();
                rdr.readRange(range);
                range.setTokenClass(tokenClass);
                RefToken2 ert = new RefToken2(tokenClass, range);
                attachTrailingTokens(stack, ert);
                stack.push(ert);
                break;
            
            case 37: case 69: case 101:
                range = new CellRange();
                rdr.readRangeFull(range);
                range.setTokenClass(tokenClass);
                AreaToken2 eat = new AreaToken2(tokenClass, range);
                attachTrailingTokens(stack, eat);
                stack.push(eat);
                break;

            // Memory token with an area list: a 16-bit count in arrayReader is followed by 16
            // bytes per entry, which are skipped so later array constants read their own data,
            // e.g. a count of 2 skips 32 bytes. The nested tokens are decoded onto the stack with
            // no wrapper, so in text output the sub-expression stands in for the memory token.
            case 38: case 70: case 102:
                rdr.skipBytes(4);
                int len = rdr.readUnsignedShort();
                int columnArray = arrayReader.readUnsignedShort();
                arrayReader.skipBytes(columnArray * 16);
                parseTokens(rdr, rdr.getOffset() + len, row, col);
                break;

            // These memory tokens skip their fixed header, read the nested length, and decode the
            // nested tokens in place without a wrapper token or any arrayReader data.
            case 39: case 71: case 103:
                rdr.skipBytes(4);
                len = rdr.readUnsignedShort();
                parseTokens(rdr, rdr.getOffset() + len, row, col);
                break;

            case 40: case 72: case 104:
                rdr.skipBytes(4);
                len = rdr.readUnsignedShort();
                parseTokens(rdr, rdr.getOffset() + len, row, col);
                break;

            case 41: case 73: case 105:
                len = rdr.readUnsignedShort();
                parseTokens(rdr, rdr.getOffset() + len, row, col);
                break;

            // Reference error: its 8 data bytes are skipped and only the class is kept; the class
            // 43 group skips 16 bytes for an area.
            case 42: case 74: case 106:
                rdr.skipBytes(8);
                FormulaToken2 refError = new ReferenceErrorToken(tokenClass);
                attachTrailingTokens(stack, refError);
                stack.push(refError);
                break;

            case 43: case 75: case 107:
                rdr.skipBytes(16);
                refError = new AreaErrorToken(tokenClass);
                attachTrailingTokens(stack, refError);
                stack.push(refError);
                break;
                
            // Relative reference: readRange receives row and col so the stored offsets are taken
            // from the base cell; the class 45 group does the same for an area.
            case 44: case 76: case 108:
                range = new CellRange();
                rdr.readRange(range, row, col);
                range.setTokenClass(tokenClass);
                RefNToken rrt = new RefNToken(tokenClass, range);
                attachTrailingTokens(stack, rrt);
                stack.push(rrt);
                break;

            case 45: case 77: case 109:
                range = new CellRange();
                rdr.readRangeFull(range, row, col);
                range.setTokenClass(tokenClass);
                AreaNToken r3t = new AreaNToken(tokenClass, range);
                attachTrailingTokens(stack, r3t);
                stack.push(r3t);
                break;
                
            // Same as the class 38 group without the 4-byte header skip; the arrayReader entries
            // are still skipped to keep that reader in step.
            case 46: case 78: case 110:
                len = rdr.readUnsignedShort();
                columnArray = arrayReader.readUnsignedShort();
                arrayReader.skipBytes(columnArray * 16);
                parseTokens(rdr, rdr.getOffset() + len, row, col);
                break;
                
            case 47: case 79: case 111:
                len = rdr.readUnsignedShort();
                parseTokens(rdr, rdr.getOffset() + len, row, col);
                break;
                
            // 3-D name: a sheet index and a name index locate a NamedBlob, whose name is copied
            // into the token.
            case 57: case 89: case 121:
                int sheetIndex = rdr.readUnsignedShort();
                definedNameIndex = rdr.readUnsignedShort();
                NamedBlob nb = document.findCellRecord(sheetIndex, definedNameIndex);
                Ref3DCellToken ref3dt = new Ref3DCellToken(tokenClass, sheetIndex, definedNameIndex, nb.getName());
                attachTrailingTokens(stack, ref3dt);
                stack.push(ref3dt);
                break;
            
            // 3-D reference read into an AreaReference; the class 59 group uses readArea3d for an
            // area.
            case 58: case 90: case 122:
                AreaReference aref = new AreaReference();
                rdr.readArea(aref);
                aref.setTokenClass(tokenClass);
                Ref3DToken ar3 = new Ref3DToken(tokenClass, aref);
                attachTrailingTokens(stack, ar3);
                stack.push(ar3);
                break;
                
            case 59: case 91: case 123:
                aref = new AreaReference();
                rdr.readArea3d(aref);
                aref.setTokenClass(tokenClass);
                Area3DToken ar3t = new Area3DToken(tokenClass, aref);
                attachTrailingTokens(stack, ar3t);
                stack.push(ar3t);
                break;
                
            // 3-D reference error: the 16-bit value read first is stored in the token and later
            // printed as a sheet name. The remaining 8 bytes are skipped after pushing, and area
            // errors skip 16.
            case 60: case 92: case 124:
                Ref3DErrorToken irt = new Ref3DErrorToken(tokenClass, rdr.readUnsignedShort());
                attachTrailingTokens(stack, irt);
                stack.push(irt);
                rdr.skipBytes(8);
                break;
                
            case 61: case 93: case 125:
                Area3DErrorToken lrt = new Area3DErrorToken(tokenClass, rdr.readUnsignedShort());
                attachTrailingTokens(stack, lrt);
                stack.push(lrt);
                rdr.skipBytes(16);
                break;

            // An unknown class byte consumes nothing more, so the next byte is read as a new
            // class.
            default:
                break;
            }
        }
    }

    /**
     * Same decoding as parseTokens, with four differences. When notFound is false, the skip,
     * array-marker and jump attributes and unknown attribute subtypes leave marker tokens on the
     * stack. Function tokens get their BaseFunction resolved. Memory tokens become containers for
     * their nested tokens. A 3-D reference with a -1 start or end becomes an error token.
     */
    private void parseTokensChecked(FormulaWriter rdr, int length, int row, int col, boolean notFound) {
        while (rdr.getOffset() < length) {
            byte tokenClass = rdr.readByte();
            switch (tokenClass) {
            case 1: case 2:
                FormulaToken2 pt = new ParenOpenToken(tokenClass);
                rdr.skipBytes(4);
                stack.push(pt);
                break;
                
            case 3: case 4: case 5: case 6: case 7: case 8:
            case 9: case 10: case 11: case 12: case 13: case 14:
                FormulaToken2 op = new BinaryOperator(tokenClass);
                attachTrailingTokens(stack, op);
                attachBinaryOperands(op, stack);
                stack.push(op);
                break;
                
            case 15: case 16: case 17:
                op = new RangeOperator(tokenClass);
                attachTrailingTokens(stack, op);
                attachBinaryOperands(op, stack);
                stack.push(op);
                break;
                
            case 18: case 19: case 20:
                op = new BinaryOperator(tokenClass);
                attachTrailingTokens(stack, op);
                attachUnaryOperand(op, stack);
                stack.push(op);
                break;
                
            case 21:
                pt = new ParenToken();
                attachTrailingTokens(stack, pt);
                pt.insertChild(0, (FormulaToken2) stack.pop());
                stack.push(pt);
                break;
                
            case 22:
                pt = new EmptyToken();
                attachTrailingTokens(stack, pt);
                stack.push(pt);
                break;
                
            case 23:
                int textLen = rdr.readUnsignedShort();
                try {
                    String s = rdr.readEncodedString(textLen, "UnicodeLittleUnmarked");
                    pt = new StringToken(s);
                    attachTrailingTokens(stack, pt);
                    stack.push(pt);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                break;
                
            case 25:
                byte t = rdr.readByte();
                switch (t) {
                case 1:
                    rdr.skipBytes(4 - 2);
                    break;
                case 2:
                    rdr.skipBytes(2);
                    // The marker is pushed only when notFound is false. attachTrailingTokens stops
                    // at it, so it remains on the stack and is popped together with the operands
                    // of a later token.
                    if (!notFound) {
                        stack.push(new SkipFormulaToken());
                    }
                    break;
                case 4:
                    int items = rdr.readUnsignedShort();
                    rdr.skipBytes((items + 1) * 2);
                    if (!notFound) {
                        stack.push(new ArrayMarkerToken());
                    }
                    break;
                // Subtype 8 has its own branch only here; parseTokens reaches it through its
                // default branch, which also skips 2 bytes.
                case 8:
                    rdr.skipBytes(2);
                    if (!notFound) {
                        stack.push(new JumpFormulaToken());
                    }
                    break;
                case 16:
                    rdr.skipBytes(2);
                    pt = new ReservedToken();
                    attachTrailingTokens(stack, pt);
                    pt.insertChild(0, (FormulaToken2) stack.pop());
                    stack.push(pt);
                    break;
                case 32:
                    rdr.skipBytes(2);
                    break;
                case 64:
                case 65:
                    WhitespaceToken a = new WhitespaceToken(rdr.readByte(), rdr.readByte());
                    if (t == 65) {
                        a.resetFlags();
                    }
                    stack.push(a);
                    break;
                // Unknown subtypes also leave a jump marker, which attachTrailingTokens keeps in
                // place instead of moving it into the next token.
                default:
                    rdr.skipBytes(4 - 2);
                    if (!notFound) {
                        stack.push(new JumpFormulaToken());
                    }
                    break;
                }
                break;
                
            case 28:
                FormulaToken2 err = new ErrorToken(rdr.readByte());
                attachTrailingTokens(stack, err);
                stack.push(err);
                break;
                
            case 29:
                FormulaToken2 name = new BooleanToken(rdr.readByte() != 0);
                attachTrailingTokens(stack, name);
                stack.push(name);
                break;
                
            case 30:
                FormulaToken2 itoken = new IntegerToken2(rdr.readUnsignedShort());
                attachTrailingTokens(stack, itoken);
                stack.push(itoken);
                break;
                
            case 31:
                FormulaToken2 num = new LongValueToken(rdr.readDouble());
                attachTrailingTokens(stack, num);
                stack.push(num);
                break;                
                
            case 32: case 64: case 96:
                rdr.skipBytes(7);
                StringBuilder text;
                try {
                    text = new StringBuilder();
                    int columns = arrayReader.readUnsignedByte() + 1;
                    int rows = arrayReader.readUnsignedShort() + 1;
                    
                    text.append('{');
                    rowLoop:
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < columns; j++) {
                            int cellType = arrayReader.readByte();
                            if (cellType == 1) {
                                text.append(new NumberText(arrayReader.readDouble(), false).getText());
                            } else if (cellType == 2) {
                                int strLen = arrayReader.readUnsignedShort();
                                text.append(escapeAndQuote(arrayReader.readEncodedString(strLen, "UnicodeLittleUnmarked")));
                            } else if (cellType == 4) {
                                byte bool = arrayReader.readByte();
                                arrayReader.skipBytes(7);
                                if (bool == 0) {
                                    text.append("FALSE");
                                } else {
                                    text.append("TRUE");
                                }
                            } else if (cellType == 16) {
                                byte eCode = arrayReader.readByte();
                                arrayReader.skipBytes(7);
                                text.append(ErrorFactory.errorText(eCode));
                            } else {
                                break rowLoop; // Unknown value type ends the array.
                            }
                            if (j < columns - 1) {
                                text.append(formatter.getSeparator());
                            }
                        }
                        if (i < rows - 1) {
                            text.append(';');
                        }
                    }
                    text.append('}');
                    
                    ArrayToken act = new ArrayToken(tokenClass, text.toString());
                    attachTrailingTokens(stack, act);
                    stack.push(act);
                } catch (Exception ex) {
                    if (DebugFlags.enabled) {
                        ex.printStackTrace();
                    }
                }
                break;

            // The BaseFunction is resolved here and stored in the token, whereas parseTokens
            // passes null.
            case 33: case 65: case 97:
                int funcIndex = rdr.readUnsignedShort();
                FunctionRegistry factory = document.getFunctionSet();
                BaseFunction func = factory.getFunction(funcIndex);
                int argCount = factory.getArgCount(funcIndex, null);
    
                pt = new FuncToken(tokenClass, funcIndex, func);
                attachTrailingTokens(stack, pt);
                
                for (int i = 0; i < argCount; i++) {
                    pt.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(pt);
                break;
                
            case 34: case 66: case 98:
                byte varArgs = rdr.readByte();
                funcIndex = rdr.readUnsignedShort();
                
                factory = document.getFunctionSet();
                FuncVarToken ptv = new FuncVarToken(tokenClass, funcIndex, null, varArgs);
                attachTrailingTokens(stack, ptv);
                
                byte operandCount = varArgs;
                // Functions 1 and 100 carry an attribute token per argument unless attributes are skipped.
                if (!notFound && (funcIndex == 1 || funcIndex == 100)) {
                    operandCount *= 2;
                }

                // With notFound false, function 1 with a count of 3 pops 6 items, the arguments
                // together with their markers; in every other case it pops exactly the count.
                for (int i = 0; i < operandCount; i++) {
                    ptv.insertChild(0, (FormulaToken2) stack.pop());
                }

                // The function is chosen only after the operands are attached, because for index
                // 255 it depends on child 0. A first child that is not a CellRefToken leaves the
                // function null.
                if (funcIndex == 255) {
                    // External function: the first operand holds its name.
                    if (ptv.getChild(0) instanceof CellRefToken) {
                        CellRefToken crt = (CellRefToken) ptv.getChild(0);
                        func = factory.findFunction(crt.getName());
                    } else {
                        func = null;
                    }
                } else {
                    func = factory.getFunction(funcIndex);
                }
                ptv.setFunction(func);
                stack.push(ptv);
                break;
                
            case 35: case 67: case 99:
                int definedNameIndex = rdr.readUnsignedShort();
                DefinedName dn = document.getCellStore().getEntry(definedNameIndex - 1);
                CellRefToken crt = new CellRefToken(tokenClass, definedNameIndex, dn.getDisplayName());
                crt.setSheetIndex(dn.getSheetIndexValue());
                attachTrailingTokens(stack, crt);
                stack.push(crt);
                break;
                
            case 36: case 68: case 100:
                CellRange range = new CellRange();
                rdr.readRange(range);
                range.setTokenClass(tokenClass);
                RefToken2 ert = new RefToken2(tokenClass, range);
                attachTrailingTokens(stack, ert);
                stack.push(ert);
                break;
                
            case 37: case 69: case 101:
                range = new CellRange();
                rdr.readRangeFull(range);
                range.setTokenClass(tokenClass);
                AreaToken2 eat = new AreaToken2(tokenClass, range);
                attachTrailingTokens(stack, eat);
                stack.push(eat);
                break;
                
            case 38: case 70: case 102:
                rdr.skipBytes(4);
                int len = rdr.readUnsignedShort();
                
                // The range operand is read from arrayReader for this sheet position. A CellRange
                // result is wrapped into a Region on the page of that sheet, and the cast below
                // expects a Region, or null, for any other result.
                Object results = FormulaEvaluator2.readRangeOperand(document, tokenClass, position, arrayReader);
                if (results instanceof CellRange) {
                    results = new Region(DocUtils.pageIndexOf(document.getSheet(position)), (CellRange) results);
                }
                
                int end = rdr.getOffset() + len;
                MemAreaToken aft = new MemAreaToken(tokenClass, (Region) results);
                // The stack size before and after the nested parse tells how many tokens it
                // produced, and exactly those are moved into the container in their original
                // order. For example, size 2 before and 5 after moves the top three, first-pushed
                // first.
                int oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                int count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    aft.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(aft);
                break;                                                              

            case 39: case 71: case 103:
                // One count byte is stored in the token, then 3 bytes are skipped before the
                // nested length.
                byte arrayArgs = rdr.readByte();
                rdr.skipBytes(3);
                len = rdr.readUnsignedShort();
                                                
                end = rdr.getOffset() + len;
                MemErrToken async = new MemErrToken(tokenClass, arrayArgs);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    async.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(async);
                break;                

            case 40: case 72: case 104:
                rdr.skipBytes(4);
                len = rdr.readUnsignedShort();
                                                
                end = rdr.getOffset() + len;
                FormulaMemNoMem abin = new FormulaMemNoMem(tokenClass);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    abin.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(abin);
                break;                

            case 41: case 73: case 105:
                len = rdr.readUnsignedShort();
                                                
                end = rdr.getOffset() + len;
                MemFuncToken abt = new MemFuncToken(tokenClass);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    abt.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(abt);
                break;                

            case 42: case 74: case 106:
                rdr.skipBytes(8);
                FormulaToken2 refError = new ReferenceErrorToken(tokenClass);
                attachTrailingTokens(stack, refError);
                stack.push(refError);
                break;                

            case 43: case 75: case 107:
                rdr.skipBytes(16);
                refError = new AreaErrorToken(tokenClass);
                attachTrailingTokens(stack, refError);
                stack.push(refError);
                break;                        

            case 44: case 76: case 108:
                CellRange ao = new CellRange();
                rdr.readRange(ao, row, col);
                ao.setTokenClass(tokenClass);
                RefNToken ra = new RefNToken(tokenClass, ao);
                attachTrailingTokens(stack, ra);
                stack.push(ra);
                break;                                

            case 45: case 77: case 109:
                ao = new CellRange();
                rdr.readRangeFull(ao, row, col);
                ao.setTokenClass(tokenClass);
                AreaNToken ro = new AreaNToken(tokenClass, ao);
                attachTrailingTokens(stack, ro);
                stack.push(ro);
                break;                

            // Like the class 38 group without the 4-byte header skip; the nested tokens go into a
            // MemAreaNode.
            case 46: case 78: case 110:
                len = rdr.readUnsignedShort();

                results = FormulaEvaluator2.readRangeOperand(document, tokenClass, position, arrayReader);
                if (results instanceof CellRange) {
                    results = new Region(DocUtils.pageIndexOf(document.getSheet(position)), (CellRange) results);
                }

                end = rdr.getOffset() + len;
                MemAreaNode alt = new MemAreaNode(tokenClass, (Region) results);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;

                for (int i = 0; i < count; i++) {
                    alt.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(alt);
                break;

            case 47: case 79: case 111:
                len = rdr.readUnsignedShort();

                end = rdr.getOffset() + len;
                MemNoMemToken adt = new MemNoMemToken(tokenClass);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;

                for (int i = 0; i < count; i++) {
                    adt.insertChild(0, (FormulaToken2) stack.pop());
                }
                stack.push(adt);
                break;

            case 57: case 89: case 121:
                int sheetIndex = rdr.readUnsignedShort();
                definedNameIndex = rdr.readUnsignedShort();
                NamedBlob nb = document.findCellRecord(sheetIndex, definedNameIndex);
                Ref3DCellToken ref3dt = new Ref3DCellToken(tokenClass, sheetIndex, definedNameIndex, nb.getName());
                attachTrailingTokens(stack, ref3dt);
                stack.push(ref3dt);
                break;

            case 58: case 90: case 122:
                AreaReference aref = new AreaReference();
                rdr.readArea(aref);
                aref.setTokenClass(tokenClass);               
                BaseToken ar3;
                // A start or end of -1 turns the reference into a Ref3DErrorToken built from an
                // editable copy of the reference; all other references stay Ref3DTokens.
                if (aref.getStart() != -1 && aref.getEnd() != -1) {
                    ar3 = new Ref3DToken(tokenClass, aref);
                } else {
                    ar3 = new Ref3DErrorToken(tokenClass, (ErrorValue) aref.copyAsEditable());
                }
                attachTrailingTokens(stack, ar3);
                stack.push(ar3);
                break;                

            case 59: case 91: case 123:
                aref = new AreaReference();
                rdr.readArea3d(aref);
                aref.setTokenClass(tokenClass);               
                Area3DToken ar3t = new Area3DToken(tokenClass, aref);
                attachTrailingTokens(stack, ar3t);
                stack.push(ar3t);
                break;

            case 60: case 92: case 124:
                Ref3DErrorToken irt = new Ref3DErrorToken(tokenClass, rdr.readUnsignedShort());
                attachTrailingTokens(stack, irt);
                stack.push(irt);
                rdr.skipBytes(8);
                break;                        

            case 61: case 93: case 125:
                Area3DErrorToken lrt = new Area3DErrorToken(tokenClass, rdr.readUnsignedShort());
                attachTrailingTokens(stack, lrt);
                stack.push(lrt);
                rdr.skipBytes(16);
                break;

            default:
                break;
            }
        }
    }
    
    // Moves attribute tokens on top of the stack into the container, keeping missing-argument markers in place.
    private void attachTrailingTokens(Stack stack, FormulaToken2 container) {
        // Scans from the top. Each WhitespaceToken is moved into the container at index 0, so
        // deeper ones come first. Each JumpFormulaToken is parked in a cache, and the scan stops
        // at any other token. Popping from the cache pushes the jumps back in their original
        // order. For stack [x, ws1, jump, ws2] with ws2 on top, the container gets [ws1, ws2] and
        // the stack ends as [x, jump].
        FormulaToken2 t;
        Stack cache = null;
        
        while (!stack.isEmpty()) {
            t = (FormulaToken2) stack.peek();
            if (t instanceof JumpFormulaToken) {
                if (cache == null) {
                    cache = new Stack();
                }
                cache.push((JumpFormulaToken) stack.pop());
            } else if (t instanceof WhitespaceToken) {
                container.insertChild(0, (FormulaToken2) stack.pop());
            } else {
                break;
            }
        }
        if (cache != null) {
            while (cache.size() > 0) {
                stack.push(cache.pop());
            }
        }
    }

    /**
     * Pops exactly one operand as child 0; an empty stack makes Stack.pop throw
     * EmptyStackException.
     */
    private void attachUnaryOperand(FormulaToken2 op, Stack stack) {
        op.insertChild(0, (FormulaToken2) stack.pop());
    }

    /**
     * Pops the right operand first and inserts each at index 0, so stack [a, b] gives children [a,
     * b]. Whitespace already attached ends up behind both.
     */
    private void attachBinaryOperands(FormulaToken2 op, Stack stack) {
        op.insertChild(0, (FormulaToken2) stack.pop());
        op.insertChild(0, (FormulaToken2) stack.pop());
    }
    
    /**
     * Prints one token and, recursively, its children, chosen by token class. Operators print
     * their blanks just before the symbol, while literals, references and names print them before
     * their text. Children that are AttrTokens are left out unless they are ReservedTokens, so
     * markers kept by parseTokensChecked add no text.
     */
    private void appendOperand(FormulaToken2 op, StringBuilder b, int row, int col) {
        switch (op.getTokenClass()) {
        // Infix form: left child, blanks, symbol, right child, so children [1, 2] under an
        // addition print as 1+2.
        case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
        case 11: case 12: case 13: case 14: case 15: case 16: case 17:
            appendOperand(op.getChild(0), b, row, col);
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((BinaryOperator) op).getOperator());
            appendOperand(op.getChild(1), b, row, col);
            break;
        
        case 18: case 19:
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((BinaryOperator) op).getOperator());
            appendOperand(op.getChild(0), b, row, col);
            break;

        // Suffix operator: the operand comes first, then the blanks and the symbol.
        case 20:
            appendOperand(op.getChild(0), b, row, col);
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((BinaryOperator) op).getOperator());
            break;

        case 21:
            // A parenthesis token prints its left and right blanks around its children; attribute
            // children other than ReservedToken are skipped.
            FormulaUtils.appendLeftBlanks(op, b);
            FormulaToken2 operand;
            for (int i = 0; i < op.getChildCount(); i++) {
                operand = op.getChild(i);
                if (!(operand instanceof AttrToken) || operand instanceof ReservedToken) {
                    appendOperand(operand, b, row, col);
                }
            }
            FormulaUtils.appendRightBlanks(op, b);
            break;

        case 22:
            FormulaUtils.appendLeadingBlanks(op, b);
            break;
            
        case 23:
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(escapeAndQuote(((StringToken) op).getValue()));
            break;

        // Only ReservedToken prints here, as SUM( followed by its children; other attribute tokens
        // print nothing.
        case 25:
            if (op instanceof ReservedToken) {
                FormulaUtils.appendLeadingBlanks(op, b);
                b.append("SUM(");
                for (int i = 0; i < op.getChildCount(); i++) {
                    operand = op.getChild(i);
                    if (!(operand instanceof AttrToken) || operand instanceof ReservedToken) {
                        appendOperand(operand, b, row, col);
                    }
                }
                FormulaUtils.appendRightBlanks(op, b);
            }
            break;

        case 28:
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((ErrorToken) op).getErrorText());
            break;
            
        case 29:
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((BooleanToken) op).getLiteral());
            break;

        case 30:
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((IntegerToken2) op).getIntValue());
            break;

        case 31:
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((LongValueToken) op).getText());
            break;

        case 32: case 64: case 96:
            FormulaUtils.appendLeadingBlanks(op, b);
            b.append(((ArrayToken) op).getText());
            break;
            
        case 33: case 65: case 97:
            FormulaUtils.appendLeadingBlanks(op, b);
            int fn = ((FuncToken) op).getFunctionIndex();
            FunctionRegistry factory = document.getFunctionSet();
            b.append(factory.getFunctionName(fn) + "(");
            
            // Commas go only between printed arguments: with 3 real operands a comma follows the
            // first and the second but not the last, and skipped attribute children never add one.
            // The comma is fixed here, unlike the separator used inside array constants.
            int realArgs = FormulaUtils.countOperands(op);
            int toAppend = 0;
            for (int i = 0; i < op.getChildCount(); i++) {
                operand = op.getChild(i);
                if (!(operand instanceof AttrToken) || operand instanceof ReservedToken) {
                    appendOperand(operand, b, row, col);
                    if (++toAppend < realArgs) {
                        b.append(',');
                    }
                }
            }
            FormulaUtils.appendRightBlanks(op, b);
            break;

        case 34: case 66: case 98:
            FormulaUtils.appendLeadingBlanks(op, b);
            FuncVarToken fcv = (FuncVarToken) op;
            int start = 0;
            int argCount = fcv.getParamCount();
            fn = fcv.getFunctionIndex();
            // Index 255 takes its printed name from child 0: the name of a CellRefToken, or else
            // an error text. Printing of arguments then starts at child 1, and one fewer argument
            // is counted, so a count of 3 gives two arguments and one comma.
            if (fn == 255) {
                // External function: the first operand holds its name.
                start = 1;
                operand = op.getChild(0);
                if (operand instanceof CellRefToken) {
                    b.append(((CellRefToken) operand).getName());
                } else {
                    b.append(((ErrorToken) operand).getErrorText());
                }
                argCount--;
            } else {
                b.append(document.getFunctionSet().getFunctionName(fn));
            }
            b.append('(');
            toAppend = 0;
            for (; start < op.getChildCount(); start++) {
                operand = op.getChild(start);
                if (!(operand instanceof AttrToken) || operand instanceof ReservedToken) {
                    appendOperand(operand, b, row, col);
                    if (++toAppend < argCount) {
                        b.append(',');
                    }
                }
            }
            FormulaUtils.appendRightBlanks(op, b);
            break;

        case 35: case 67: case 99:
            FormulaUtils.appendLeadingBlanks(op, b);
            // A sheet index above -1 puts the sheet name and '!' before the name; the index is
            // first mapped through the addCell method of the workbook's sheet list.
            int sheetIndex = ((CellRefToken) op).getSheetIndex();
            if (sheetIndex > -1) {
                int tmp = document.getSheetList().addCell(sheetIndex);
                b.append(context.getSheetName(tmp)).append('!');
            }
            b.append(((CellRefToken) op).getName());
            break;
            
        case 36: case 37: case 68: case 69: case 100: case 101:
            FormulaUtils.appendLeadingBlanks(op, b);
            CellRange range = ((RefToken2) op).getReference();
            // The base row and column let relative references print as the cell they point to from
            // the formula's position.
            b.append(ReferenceFormatter.formatCellChars(document, range, preferA1, row, col));
            break;

        // Memory tokens print only their first child. They reach this point only in trees from
        // parseTokensChecked, because parseTokens never pushes them.
        case 38: case 70: case 102:
            appendOperand(op.getChild(0), b, row, col);
            break;

        case 39: case 40: case 41: case 71: case 72: case 73: case 103: case 104: case 105:
            appendOperand(op.getChild(0), b, row, col);
            break;

        case 42: case 43: case 74: case 75: case 106: case 107:
            FormulaUtils.appendLeadingBlanks(op, b);
            // Both reference and area errors print the fixed #REF! text and nothing of the skipped
            // coordinates.
            b.append("#REF!");
            break;

        case 44: case 45: case 76: case 77: case 108: case 109:
            FormulaUtils.appendLeadingBlanks(op, b);
            range = ((RefToken2) op).getReference();
            b.append(ReferenceFormatter.formatCellChars(document, range, preferA1, row, col));
            break;

        case 46: case 47: case 78: case 79: case 110: case 111:
            appendOperand(op.getChild(0), b, row, col);
            break;
            
        case 57: case 89: case 121:
            FormulaUtils.appendLeadingBlanks(op, b);
            Ref3DCellToken rt = (Ref3DCellToken) op;           
            // The stored name index is what selects the sheet name printed before '!'.
            int index = rt.getNameIndex();
            b.append(context.getSheetName(index));
            b.append('!').append(rt.getName());
            break;

        case 58: case 59: case 90: case 91: case 122: case 123:
            FormulaUtils.appendLeadingBlanks(op, b);
            AreaReference aref = (AreaReference) ((RefToken2) op).getReference();
            b.append(ReferenceFormatter.formatFormulaRef(document, context, aref, preferA1, row, col));
            break;
            
        case 60: case 61: case 92: case 93: case 124: case 125:
            FormulaUtils.appendLeadingBlanks(op, b);
            // 3-D errors keep their sheet: the name that context gives for the stored index is
            // printed, followed by !#REF!.
            b.append(context.getSheetName(((SheetIndexed) op).getSheetIndex()));
            b.append("!#REF!");
            break;

        default:
            break;
        }
    }
    
    // Doubles embedded quotes and wraps the text in quotes.
    private final char[] escapeAndQuote(String s) {
        int length = 0;
        char[] source = s.toCharArray();
        // temp has room for every character doubled, the worst case of a string made only of
        // quotes. For He said "hi" the result is "He said ""hi""", and an empty string gives just
        // two quote characters.
        char[] temp = new char[s.length() * 2];
        for (int i = 0; i < source.length; i++) {
            temp[length++] = source[i];
            if (source[i] == '\"') {
                temp[length++] = source[i];
            }
        }
        
        char[] dest = new char[length + 2];
        System.arraycopy(temp, 0, dest, 1, length);
        dest[0] = '\"';
        dest[dest.length - 1] = '\"';
        return dest;
    }


    /** The builder used to create trees. */
    protected NodeBuilder nodeBuilder = new NodeBuilder();
    /**
     * Applied by reference and formula to a finished node before flags are copied onto it from its
     * leading token.
     */
    private ResetVisitor resetVisitor = new ResetVisitor();

    /**
     * errorStart and errorEnd are character positions taken from charStream. Most rules set
     * hasError and a span; only parse sets errorMessage.
     */
    private String errorMessage;
    private int errorStart;
    private int errorEnd;
    private boolean hasError;
    private String unusedText;
    /**
     * Position in charStream just after the latest operator or function name; the error spans of
     * operand failures start here.
     */
    private int tokenStart;

    // set when a missing closing parenthesis was already reported once
    private boolean secondaryError;

    /**
     * When set, the concatenation, product, additive and power rules print each caught
     * ParseException to standard error.
     */
    private static final boolean DEBUG = DebugFlags.DEBUG;

    public FormulaTokenManager tokenManager;
    CharStream charStream;
    /**
     * token is the last consumed token; its next links hold tokens already read from the token
     * manager but not yet consumed, which serves as the lookahead buffer.
     */
    public Token token;
    public Token nextToken;
    /**
     * Kind of the next token, or -1 when it must be fetched again. Every consume resets it, so the
     * repeated switch pattern reads the lookahead through nextKind at most once per consumed
     * token.
     */
    private int currentKind;
    /**
     * Number of tokens consumed so far. Rules store it in expectedAt when they look ahead, which
     * ties each lookahead set to a position for error reporting.
     */
    private int tokenCount;

    // maps an operator token kind to the operator code stored in the node
    private int nodeIdOf(Token token) {
        switch (token.kind) {
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 3;
            case 8:
                return 4;
            case 11:
                return 11;
            case 12:
                return 14;
            case 13:
                return 9;
            case 14:
                return 13;
            case 15:
                return 10;
            case 16:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * check the error
     */
    public final boolean isError() {
        return this.hasError;
    }

    /**
     * get error start position
     */
    public final int getErrorStart() {
        return this.errorStart;
    }

    /**
     * get error end position
     */
    public final int getErrorEnd() {
        return this.errorEnd;
    }

    /**
     * get error message
     */
    public final String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * parse : start_token comparison
     */
    public final AcceptingNode parse() throws ParseException {
        AcceptingNode tree = new AcceptingNode(0);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(tree);
        try {
            try {
                switch (currentKind == -1 ? nextKind() : currentKind) {
                    case 7:
                        consume(7);
                        break;
                    case 8:
                        consume(8);
                        break;
                    case 11:
                        consume(11);
                        break;
                    case 50:
                        consume(50);
                        break;
                    case 51:
                        consume(51);
                        break;
                    default:
                        // Default branches throughout the grammar store the token count in their
                        // expectedAt slot, then consume(-1) raises a ParseException listing the
                        // kinds expected at that position.
                        expectedAt[0] = tokenCount;
                        consume(-1);
                        throw new ParseException();
                }
                comparison();
                consume(0);
            } catch (ParseException e) {
                // name is not valid
                if (errorMessage == null && e.currentToken.kind == 11) {
                    this.hasError = false;
                    this.errorStart = this.charStream.getBeginColumn();
                    this.errorEnd = this.errorStart + e.currentToken.image.length() - 1;
                    this.errorMessage = DocResources.getString("ID_MSG_NAME_IS_NOT_VALID");
                }
                throw e;
            }
        } catch (Throwable t) {
            // A still-open scope is cleared with clearNodeScope, while an already closed node is
            // removed from the builder with popNode. The exception is then rethrown with its own
            // type; the final cast to Error holds because no other checked exception can leave the
            // try block.
            if (scopeOpen) {
                nodeBuilder.clearNodeScope(tree);
                scopeOpen = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof ParseException) {
                throw (ParseException) t;
            }
            throw (Error) t;
        } finally {
            // Closes the root scope only on success, because every failure path above has already
            // cleared it.
            if (scopeOpen) {
                nodeBuilder.closeNodeScope(tree, true);
            }
        }
        return tree;
    }

    /**
     * comparison : concatenation (comparison_op concatenation)*
     */
    public final void comparison() throws ParseException {
        concatenation();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 11:
                            op = consume(11);
                            break;
                        case 12:
                            op = consume(12);
                            break;
                        case 13:
                            op = consume(13);
                            break;
                        case 14:
                            op = consume(14);
                            break;
                        case 15:
                            op = consume(15);
                            break;
                        case 16:
                            op = consume(16);
                            break;
                        default:
                            expectedAt[2] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    // Error spans for a failed right operand start just after the operator.
                    this.tokenStart = charStream.bufpos;
                    try {
                        concatenation();
                        // The node is opened after both operands exist and closed over the two
                        // most recent nodes: the left operand and the right one just built.
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(nodeIdOf(op));
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    // No more operators: record that this operator set was checked at the current
                    // position, for error reporting.
                    expectedAt[1] = tokenCount;
                    return;
            }
        }
    }

    /**
     * concatenation : product ('&' product)*
     */
    public final void concatenation() throws ParseException {
        product();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 17: {
                    Token op = consume(17);
                    this.tokenStart = charStream.bufpos;
                    try {
                        product();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(8);
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        if (DEBUG) {
                            System.err.println("FormulaParser::concatenation" + pex);
                        }
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[3] = tokenCount;
                    return;
            }
        }
    }

    /**
     * product : additive (('*' | '/') additive)*
     */
    public final void product() throws ParseException {
        additive();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 7:
                case 8: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 7:
                            op = consume(7);
                            break;
                        case 8:
                            op = consume(8);
                            break;
                        default:
                            expectedAt[5] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    this.tokenStart = charStream.bufpos;
                    try {
                        additive();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(nodeIdOf(op));
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        if (DEBUG) {
                            System.err.println("FormulaParser::product" + pex);
                        }
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[4] = tokenCount;
                    return;
            }
        }
    }

    /**
     * additive : power (('+' | '-') power)*
     */
    public final void additive() throws ParseException {
        power();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 5:
                case 6: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 5:
                            op = consume(5);
                            break;
                        case 6:
                            op = consume(6);
                            break;
                        default:
                            expectedAt[7] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    this.tokenStart = charStream.bufpos;
                    try {
                        power();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(nodeIdOf(op));
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        if (DEBUG) {
                            System.err.println("FormulaParser::product" + pex);
                        }
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[6] = tokenCount;
                    return;
            }
        }
    }

    /**
     * power : postfix ('^' postfix)*
     */
    public final void power() throws ParseException {
        postfix();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 10: {
                    Token op = consume(10);
                    this.tokenStart = charStream.bufpos;
                    try {
                        postfix();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(7);
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        if (DEBUG) {
                            System.err.println("FormulaParser::exponential" + pex);
                        }
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[8] = tokenCount;
                    return;
            }
        }
    }

    /**
     * postfix : unary ('%')*
     */
    public final void postfix() throws ParseException {
        unary();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 9: {
                    Token op = consume(9);
                    UnaryNode node3 = new UnaryNode(3);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, 1);
                        scopeOpen = false;
                        node3.setDataType(20);
                        node3.setFlags(op.flags);
                        node3.setExtraFlags(op.extraFlags);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, 1);
                    }
                    continue;
                }
                default:
                    expectedAt[9] = tokenCount;
                    return;
            }
        }
    }

    /**
     * unary : (('+' | '-'))* range
     * The prefix operators are re-linked so that they wrap the operand.
     */
    public final void unary() throws ParseException {
        int opCount = 0;
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 7:
                case 8: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 7:
                            op = consume(7);
                            break;
                        case 8:
                            op = consume(8);
                            break;
                        default:
                            expectedAt[11] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    UnaryNode node3 = new UnaryNode(3);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, true);
                        scopeOpen = false;
                        opCount++;
                        // Adding 15 turns kinds 7 and 8 into codes 18 and 19, the prefix operator
                        // classes.
                        node3.setDataType(nodeIdOf(op) + 15);
                        node3.setFlags(op.flags);
                        node3.setExtraFlags(op.extraFlags);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, true);
                    }
                    continue;
                }
                default: {
                    expectedAt[10] = tokenCount;
                    range();
                    FormulaNode cellRef = nodeBuilder.popNode();
                    for (int i = 0; i < opCount; i++) {
                        FormulaNode tmp = nodeBuilder.popNode();
                        tmp.setChild(cellRef, 0);
                        cellRef.setParent(tmp);
                        cellRef = tmp;
                    }
                    nodeBuilder.openNodeScope(cellRef);
                    nodeBuilder.closeNodeScope(cellRef, 0);
                    return;
                }
            }
        }
    }

    /**
     * range : intersection (',' intersection)*
     */
    public final void range() throws ParseException {
        intersection();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 19: {
                    Token op = consume(19);
                    intersection();
                    TypedRefToken node3 = new TypedRefToken(2);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, 2);
                        scopeOpen = false;
                        node3.setDataType(16);
                        node3.setFlags(op.flags);
                        node3.setExtraFlags(op.extraFlags);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                    }
                    continue;
                }
                default:
                    expectedAt[12] = tokenCount;
                    return;
            }
        }
    }

    /**
     * intersection : colonRange (colonRange)*
     */
    public final void intersection() throws ParseException {
        colonRange();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 20:
                case 22:
                case 24:
                case 25:
                case 26:
                case 35:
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
                case 47: {
                    colonRange();
                    TypedRefToken node3 = new TypedRefToken(2);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, 2);
                        scopeOpen = false;
                        node3.setDataType(15);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                    }
                    continue;
                }
                default:
                    expectedAt[13] = tokenCount;
                    return;
            }
        }
    }

    /**
     * colonRange : primary (':' primary)*
     */
    public final void colonRange() throws ParseException {
        primary();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 18: {
                    Token op = consume(18);
                    primary();
                    TypedRefToken node3 = new TypedRefToken(2);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, 2);
                        scopeOpen = false;
                        node3.setDataType(17);
                        node3.setFlags(op.flags);
                        node3.setExtraFlags(op.extraFlags);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                    }
                    continue;
                }
                default:
                    expectedAt[14] = tokenCount;
                    return;
            }
        }
    }

    /**
     * primary : operand | parenthesized expression | function call
     */
    public final void primary() throws ParseException {
        try {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 20:
                case 25:
                case 26:
                case 35:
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
                    operand();
                    break;
                case 22:
                    parseRangeRef();
                    break;
                case 24:
                    parseSheetRef();
                    break;
                default:
                    expectedAt[15] = tokenCount;
                    consume(-1);
                    throw new ParseException();
            }
        } catch (ParseException pex) {
            hasError = true;
            this.errorStart = tokenStart;
            if (pex.currentToken != null) {
                this.errorEnd = this.errorStart + pex.currentToken.image.length();
            } else {
                this.errorEnd = this.errorStart;
            }
        }
    }

    /**
     * parenthesized expression : '(' comparison ')'
     */
    public final void parseRangeRef() throws ParseException {
        TypedAreaToken node3 = new TypedAreaToken(4);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(node3);
        int endFlags = 0;
        int endExtraFlags = 0;
        try {
            Token startToken = consume(22);
            int startExtraFlags = startToken.extraFlags;
            int startFlags = startToken.flags;
            comparison();
            try {
                Token closeToken = consume(23);
                endExtraFlags = closeToken.extraFlags;
                endFlags = closeToken.flags;
            } catch (ParseException pex) {
                // closing parenthesis is missing
                hasError = true;
                secondaryError = true;
                this.errorStart = tokenStart;
                this.errorEnd = charStream.bufpos - 1;
            } finally {
                node3.setDataType(21);
                node3.setFlags(startFlags);
                node3.setExtraFlags(startExtraFlags);
                node3.setSecondFlag(endFlags);
                node3.setFirstFlag(endExtraFlags);
            }
        } catch (Throwable t) {
            if (scopeOpen) {
                nodeBuilder.clearNodeScope(node3);
                scopeOpen = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof ParseException) {
                throw (ParseException) t;
            }
            throw (Error) t;
        } finally {
            if (scopeOpen) {
                nodeBuilder.closeNodeScope(node3, 1);
            }
        }
    }

    /**
     * function call : function_name [additiveList] (',' [additiveList])* ')'
     * An empty argument gets its own node.
     */
    public final void parseSheetRef() throws ParseException {
        FlagNode sheet_ref = new FlagNode(5);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(sheet_ref);
        boolean needRef = false;
        int countOfSeparators = 0;
        try {
            Token sheetToken = consume(24);
            sheet_ref.setFlags(sheetToken.flags);
            sheet_ref.setExtraFlags(sheetToken.extraFlags);
            this.tokenStart = charStream.bufpos;
            sheet_ref.setText(sheetToken.image);
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 7:
                case 8:
                case 20:
                case 22:
                case 24:
                case 25:
                case 26:
                case 35:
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
                    additiveList();
                    needRef = true;
                    break;
                default:
                    expectedAt[16] = tokenCount;
                    break;
            }
            while (true) {
                switch (currentKind == -1 ? nextKind() : currentKind) {
                    case 19: {
                        FormulaIntegerToken currentNode = new FormulaIntegerToken(6);
                        boolean argumentScopeOpen = true;
                        nodeBuilder.openNodeScope(currentNode);
                        try {
                            Token separator = consume(19);
                            // A placeholder node is kept only when the slot before this separator
                            // was empty. For F(a,,b): the first separator adds none, the second
                            // adds one, and b fills the last slot.
                            nodeBuilder.closeNodeScope(currentNode, !needRef);
                            argumentScopeOpen = false;
                            countOfSeparators++;
                            if (!needRef) {
                                currentNode.setFlags(separator.flags);
                                currentNode.setExtraFlags(separator.extraFlags);
                            }
                            needRef = false;
                        } finally {
                            if (argumentScopeOpen) nodeBuilder.closeNodeScope(currentNode, !needRef);
                        }
                        switch (currentKind == -1 ? nextKind() : currentKind) {
                            case 7:
                            case 8:
                            case 20:
                            case 22:
                            case 24:
                            case 25:
                            case 26:
                            case 35:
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
                                additiveList();
                                needRef = true;
                                continue;
                            default:
                                expectedAt[18] = tokenCount;
                                continue;
                        }
                    }
                    default:
                        expectedAt[17] = tokenCount;
                        try {
                            Token closeToken = consume(23);
                            FormulaIntegerToken currentNode = new FormulaIntegerToken(6);
                            boolean argumentScopeOpen = true;
                            nodeBuilder.openNodeScope(currentNode);
                            try {
                                // A trailing placeholder is kept only after at least one separator
                                // with an empty last slot: F(a,) gets one, F() gets none, and F(,)
                                // gets one at the separator and one here.
                                nodeBuilder.closeNodeScope(currentNode, countOfSeparators > 0 && !needRef);
                                argumentScopeOpen = false;
                                sheet_ref.setOptions(closeToken.flags);
                                sheet_ref.setFlags2(closeToken.extraFlags);
                            } finally {
                                if (argumentScopeOpen) {
                                    nodeBuilder.closeNodeScope(currentNode, countOfSeparators > 0 && !needRef);
                                }
                            }
                            return;
                        } catch (ParseException pex) {
                            // A missing closing token ends the call without an exception; the node
                            // is still closed over all parsed arguments by the finally block.
                            if (secondaryError) {
                                hasError = true;
                            } else {
                                secondaryError = true;
                            }
                            this.errorStart = tokenStart;
                            this.errorEnd = charStream.bufpos;
                            return;
                        }
                }
            }
        } catch (Throwable t) {
            if (scopeOpen) {
                nodeBuilder.clearNodeScope(sheet_ref);
                scopeOpen = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof ParseException) {
                throw (ParseException) t;
            }
            throw (Error) t;
        } finally {
            if (scopeOpen) {
                nodeBuilder.closeNodeScope(sheet_ref, true);
            }
        }
    }

    /**
     * operand : formula | reference | name | number
     */
    public final void operand() throws ParseException {
        switch (currentKind == -1 ? nextKind() : currentKind) {
            case 20:
                formula();
                break;
            case 25:
            case 26:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 45:
            case 47:
                reference();
                break;
            case 35:
                name();
                break;
            case 43:
            case 44:
                number();
                break;
            default:
                expectedAt[19] = tokenCount;
                consume(-1);
                throw new ParseException();
        }
    }

    /**
     * reference : [prefix_token] (sheetName | percent | prefixOp)
     */
    public final void reference() throws ParseException {
        Token areaRefToken = null;
        FormulaNode2 parent = new IntegerToken(8);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(parent);
        try {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 25: {
                    areaRefToken = consume(25);
                    AreaToken areaToken = new AreaToken(7);
                    boolean areaScopeOpen = true;
                    nodeBuilder.openNodeScope(areaToken);
                    try {
                        nodeBuilder.closeNodeScope(areaToken, true);
                        areaScopeOpen = false;
                        areaToken.setText(areaRefToken.image);
                    } finally {
                        if (areaScopeOpen) nodeBuilder.closeNodeScope(areaToken, true);
                    }
                    break;
                }
                default:
                    expectedAt[20] = tokenCount;
                    break;
            }
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 26:
                    sheetName();
                    break;
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                    percent();
                    break;
                case 45:
                case 47:
                    prefixOp();
                    break;
                default:
                    expectedAt[21] = tokenCount;
                    consume(-1);
                    throw new ParseException();
            }
            // The parent is kept as a wrapping node only when a leading kind-25 token was read;
            // otherwise the single inner node stands on its own. With a leading token, the parent
            // is reset and takes that token's flags.
            nodeBuilder.closeNodeScope(parent, areaRefToken != null);
            scopeOpen = false;
            if (areaRefToken != null) {
                parent.accept(resetVisitor, null);
                parent.setFlags(areaRefToken.flags);
                parent.setExtraFlags(areaRefToken.extraFlags);
            }
        } catch (Throwable t) {
            if (scopeOpen) {
                nodeBuilder.clearNodeScope(parent);
                scopeOpen = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof ParseException) {
                throw (ParseException) t;
            }
            throw (Error) t;
        } finally {
            if (scopeOpen) {
                nodeBuilder.closeNodeScope(parent, areaRefToken != null);
            }
        }
    }

    /**
     * Builds a NameNode from a kind-45 or kind-47 token, copying its image and flags.
     */
    public final void prefixOp() throws ParseException {
        NameNode tmpNode1 = new NameNode(9);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(tmpNode1);
        try {
            Token prefixOp;
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 45:
                    prefixOp = consume(45);
                    break;
                case 47:
                    prefixOp = consume(47);
                    break;
                default:
                    expectedAt[22] = tokenCount;
                    consume(-1);
                    throw new ParseException();
            }
            nodeBuilder.closeNodeScope(tmpNode1, true);
            scopeOpen = false;
            tmpNode1.setText(prefixOp.image);
            tmpNode1.setFlags(prefixOp.flags);
            tmpNode1.setExtraFlags(prefixOp.extraFlags);
        } finally {
            if (scopeOpen) nodeBuilder.closeNodeScope(tmpNode1, true);
        }
    }

    /**
     * Builds a NumericOperand from a kind-26 token, copying its image and flags.
     */
    public final void sheetName() throws ParseException {
        NumericOperand tmpNode1 = new NumericOperand(10);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(tmpNode1);
        try {
            Token sheetToken = consume(26);
            nodeBuilder.closeNodeScope(tmpNode1, true);
            scopeOpen = false;
            tmpNode1.setText(sheetToken.image);
            tmpNode1.setFlags(sheetToken.flags);
            tmpNode1.setExtraFlags(sheetToken.extraFlags);
        } finally {
            if (scopeOpen) nodeBuilder.closeNodeScope(tmpNode1, true);
        }
    }

    /**
     * Builds an ErrorCodeNode from any kind from 36 to 42. Unlike its siblings, it copies only the
     * token text and not the flags.
     */
    public final void percent() throws ParseException {
        ErrorCodeNode tmpNode1 = new ErrorCodeNode(11);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(tmpNode1);
        try {
            Token percent;
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 36:
                    percent = consume(36);
                    break;
                case 37:
                    percent = consume(37);
                    break;
                case 38:
                    percent = consume(38);
                    break;
                case 39:
                    percent = consume(39);
                    break;
                case 40:
                    percent = consume(40);
                    break;
                case 41:
                    percent = consume(41);
                    break;
                case 42:
                    percent = consume(42);
                    break;
                default:
                    expectedAt[23] = tokenCount;
                    consume(-1);
                    throw new ParseException();
            }
            nodeBuilder.closeNodeScope(tmpNode1, true);
            scopeOpen = false;
            tmpNode1.setText(percent.image);
        } finally {
            if (scopeOpen) nodeBuilder.closeNodeScope(tmpNode1, true);
        }
    }

    /**
     * Builds an AreaToken from a kind-35 token, the same node type reference uses for its leading
     * token.
     */
    public final void name() throws ParseException {
        AreaToken tmpNode2 = new AreaToken(7);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(tmpNode2);
        try {
            Token nm = consume(35);
            nodeBuilder.closeNodeScope(tmpNode2, true);
            scopeOpen = false;
            tmpNode2.setText(nm.image);
            tmpNode2.setFlags(nm.flags);
            tmpNode2.setExtraFlags(nm.extraFlags);
        } finally {
            if (scopeOpen) nodeBuilder.closeNodeScope(tmpNode2, true);
        }
    }

    /**
     * Builds a BooleanNode from a kind-43 or kind-44 token, copying its image and flags.
     */
    public final void number() throws ParseException {
        BooleanNode tmpNode = new BooleanNode(12);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(tmpNode);
        try {
            Token tempToken;
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 43:
                    tempToken = consume(43);
                    break;
                case 44:
                    tempToken = consume(44);
                    break;
                default:
                    expectedAt[24] = tokenCount;
                    consume(-1);
                    throw new ParseException();
            }
            nodeBuilder.closeNodeScope(tmpNode, true);
            scopeOpen = false;
            tmpNode.setText(tempToken.image);
            tmpNode.setFlags(tempToken.flags);
            tmpNode.setExtraFlags(tempToken.extraFlags);
        } finally {
            if (scopeOpen) nodeBuilder.closeNodeScope(tmpNode, true);
        }
    }

    /**
     * Function argument level of comparison.
     * additiveList : multiplicativeList (comparison_op multiplicativeList)*
     */
    public final void additiveList() throws ParseException {
        multiplicativeList();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 11:
                            op = consume(11);
                            break;
                        case 12:
                            op = consume(12);
                            break;
                        case 13:
                            op = consume(13);
                            break;
                        case 14:
                            op = consume(14);
                            break;
                        case 15:
                            op = consume(15);
                            break;
                        case 16:
                            op = consume(16);
                            break;
                        default:
                            expectedAt[26] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    this.tokenStart = charStream.bufpos;
                    try {
                        multiplicativeList();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(nodeIdOf(op));
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[25] = tokenCount;
                    return;
            }
        }
    }

    /**
     * multiplicativeList : unaryList ('&' unaryList)*
     */
    public final void multiplicativeList() throws ParseException {
        // Same folding as concatenation, for kind 17 with code 8, over unaryList operands.
        unaryList();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 17: {
                    Token op = consume(17);
                    this.tokenStart = charStream.bufpos;
                    try {
                        unaryList();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(8);
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[27] = tokenCount;
                    return;
            }
        }
    }

    /**
     * unaryList : exponentialList (('*' | '/') exponentialList)*
     */
    public final void unaryList() throws ParseException {
        // Folds kinds 7 and 8 over exponentialList operands; on failure its error span runs to the
        // character before the buffer position instead of covering one character.
        exponentialList();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 7:
                case 8: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 7:
                            op = consume(7);
                            break;
                        case 8:
                            op = consume(8);
                            break;
                        default:
                            expectedAt[29] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    this.tokenStart = charStream.bufpos;
                    try {
                        exponentialList();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(nodeIdOf(op));
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = charStream.bufpos - 1;
                        continue;
                    }
                }
                default:
                    expectedAt[28] = tokenCount;
                    return;
            }
        }
    }

    /**
     * exponentialList : prefixList (('+' | '-') prefixList)*
     */
    public final void exponentialList() throws ParseException {
        // Folds kinds 5 and 6 over prefixList operands, with codes from nodeIdOf.
        prefixList();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 5:
                case 6: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 5:
                            op = consume(5);
                            break;
                        case 6:
                            op = consume(6);
                            break;
                        default:
                            expectedAt[31] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    this.tokenStart = charStream.bufpos;
                    try {
                        prefixList();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(nodeIdOf(op));
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[30] = tokenCount;
                    return;
            }
        }
    }

    /**
     * prefixList : postfixList ('^' postfixList)*
     */
    public final void prefixList() throws ParseException {
        // Folds kind 10 left to right over postfixList operands with code 7.
        postfixList();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 10: {
                    Token op = consume(10);
                    this.tokenStart = charStream.bufpos;
                    try {
                        postfixList();
                        TypedRefToken node3 = new TypedRefToken(2);
                        boolean scopeOpen = true;
                        nodeBuilder.openNodeScope(node3);
                        try {
                            nodeBuilder.closeNodeScope(node3, 2);
                            scopeOpen = false;
                            node3.setDataType(7);
                            node3.setFlags(op.flags);
                            node3.setExtraFlags(op.extraFlags);
                        } finally {
                            if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                        }
                        continue;
                    } catch (ParseException pex) {
                        hasError = true;
                        this.errorStart = tokenStart;
                        this.errorEnd = this.errorStart + 1;
                        continue;
                    }
                }
                default:
                    expectedAt[32] = tokenCount;
                    return;
            }
        }
    }

    /**
     * postfixList : rangeList ('%')*
     */
    public final void postfixList() throws ParseException {
        rangeList();
        // tokenStart is moved past the operand, so spans recorded by enclosing rules start after
        // it.
        this.tokenStart = charStream.bufpos;
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 9: {
                    Token op = consume(9);
                    UnaryNode node3 = new UnaryNode(3);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, 1);
                        scopeOpen = false;
                        node3.setDataType(20);
                        node3.setFlags(op.flags);
                        node3.setExtraFlags(op.extraFlags);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, 1);
                    }
                    continue;
                }
                default:
                    expectedAt[33] = tokenCount;
                    return;
            }
        }
    }

    /**
     * rangeList : (('+' | '-'))* primaryList
     * The prefix operators are re-linked so that they wrap the operand.
     */
    public final void rangeList() throws ParseException {
        int opCount = 0;
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 7:
                case 8: {
                    Token op;
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 7:
                            op = consume(7);
                            break;
                        case 8:
                            op = consume(8);
                            break;
                        default:
                            expectedAt[35] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    UnaryNode node3 = new UnaryNode(3);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, true);
                        scopeOpen = false;
                        opCount++;
                        node3.setDataType(nodeIdOf(op) + 15);
                        node3.setFlags(op.flags);
                        node3.setExtraFlags(op.extraFlags);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, true);
                    }
                    continue;
                }
                default: {
                    expectedAt[34] = tokenCount;
                    primaryList();
                    FormulaNode cellRef = nodeBuilder.popNode();
                    for (int i = 0; i < opCount; i++) {
                        FormulaNode tmp = nodeBuilder.popNode();
                        tmp.setChild(cellRef, 0);
                        cellRef.setParent(tmp);
                        cellRef = tmp;
                    }
                    nodeBuilder.openNodeScope(cellRef);
                    nodeBuilder.closeNodeScope(cellRef, 0);
                    return;
                }
            }
        }
    }

    /**
     * primaryList : colonRange (colonRange)*
     */
    public final void primaryList() throws ParseException {
        colonRange();
        while (true) {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 20:
                case 22:
                case 24:
                case 25:
                case 26:
                case 35:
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
                case 47: {
                    colonRange();
                    TypedRefToken node3 = new TypedRefToken(2);
                    boolean scopeOpen = true;
                    nodeBuilder.openNodeScope(node3);
                    try {
                        nodeBuilder.closeNodeScope(node3, 2);
                        scopeOpen = false;
                        node3.setDataType(15);
                    } finally {
                        if (scopeOpen) nodeBuilder.closeNodeScope(node3, 2);
                    }
                    continue;
                }
                default:
                    expectedAt[36] = tokenCount;
                    return;
            }
        }
    }

    /**
     * formula : '{' argumentList (row_separator argumentList)* '}'
     */
    public final void formula() throws ParseException {
        RefToken parenNode = new RefToken(13);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(parenNode);
        try {
            Token startToken = consume(20);
            int startFlags = startToken.flags;
            int startExtraFlags = startToken.extraFlags;
            int columnCount = argumentList();
            while (true) {
                switch (currentKind == -1 ? nextKind() : currentKind) {
                    case 52: {
                        consume(52);
                        // every row must have the same number of items
                        if (columnCount != argumentList()) {
                            // A row width that differs from the first row's only prints a line to
                            // standard output; the row is kept and parsing continues.
                            System.out.println("error");
                        }
                        continue;
                    }
                    default: {
                        expectedAt[37] = tokenCount;
                        consume(21);
                        nodeBuilder.closeNodeScope(parenNode, true);
                        scopeOpen = false;
                        // The finished array node is reset before it takes the flags of its
                        // opening token.
                        parenNode.accept(resetVisitor, null);
                        parenNode.setFlags(startFlags);
                        parenNode.setExtraFlags(startExtraFlags);
                        return;
                    }
                }
            }
        } catch (Throwable t) {
            if (scopeOpen) {
                nodeBuilder.clearNodeScope(parenNode);
                scopeOpen = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof ParseException) {
                throw (ParseException) t;
            }
            throw (Error) t;
        } finally {
            if (scopeOpen) {
                nodeBuilder.closeNodeScope(parenNode, true);
            }
        }
    }

    /**
     * argumentList : argument (',' argument)*
     * Returns the number of arguments.
     */
    public final int argumentList() throws ParseException {
        RefToken rowNode = new RefToken(13);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(rowNode);
        int count = 0;
        try {
            argument();
            count++;
            while (true) {
                switch (currentKind == -1 ? nextKind() : currentKind) {
                    case 19: {
                        consume(19);
                        argument();
                        count++;
                        continue;
                    }
                    default:
                        expectedAt[38] = tokenCount;
                        nodeBuilder.closeNodeScope(rowNode, true);
                        scopeOpen = false;
                        return count;
                }
            }
        } catch (Throwable t) {
            if (scopeOpen) {
                nodeBuilder.clearNodeScope(rowNode);
                scopeOpen = false;
            } else {
                nodeBuilder.popNode();
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof ParseException) {
                throw (ParseException) t;
            }
            throw (Error) t;
        } finally {
            if (scopeOpen) {
                nodeBuilder.closeNodeScope(rowNode, true);
            }
        }
    }

    // argument : signedNumber | name | percent | number
    public final void argument() throws ParseException {
        switch (currentKind == -1 ? nextKind() : currentKind) {
            case 7:
            case 8:
            case 26:
                signedNumber();
                break;
            case 35:
                name();
                break;
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                percent();
                break;
            case 43:
            case 44:
                number();
                break;
            default:
                expectedAt[39] = tokenCount;
                consume(-1);
                throw new ParseException();
        }
    }

    // signedNumber : [('+' | '-')] number_token
    public final void signedNumber() throws ParseException {
        NumericOperand numberNode = new NumericOperand(10);
        boolean scopeOpen = true;
        nodeBuilder.openNodeScope(numberNode);
        Token sign = null;
        try {
            switch (currentKind == -1 ? nextKind() : currentKind) {
                case 7:
                case 8:
                    switch (currentKind == -1 ? nextKind() : currentKind) {
                        case 7:
                            sign = consume(7);
                            break;
                        case 8:
                            sign = consume(8);
                            break;
                        default:
                            expectedAt[40] = tokenCount;
                            consume(-1);
                            throw new ParseException();
                    }
                    break;
                default:
                    expectedAt[41] = tokenCount;
                    break;
            }
            Token numberToken = consume(26);
            nodeBuilder.closeNodeScope(numberNode, true);
            scopeOpen = false;
            String text = numberToken.image;
            if (sign != null && sign.kind == 8) {
                text = "-" + text;
            }
            numberNode.setText(text);
        } finally {
            if (scopeOpen) nodeBuilder.closeNodeScope(numberNode, true);
        }
    }

    /**
     * One slot per lookahead point in the grammar. Each slot holds the token count at which that
     * point last looked ahead, or -1 when it has not yet done so.
     */
    private final int[] expectedAt = new int[42];
    /**
     * For slot i, bit j of tokenSetLow[i] marks kind j as expected there, and bit j of
     * tokenSetHigh[i] marks kind 32 + j.
     */
    private static int[] tokenSetLow;
    private static int[] tokenSetHigh;

    private static void initTokenSetsLow0() {
        tokenSetLow = new int[]{
            2432, 129024, 129024, 131072, 384, 384, 96, 96, 1024, 512,
            384, 384, 524288, 122683392, 262144, 122683392, 122683776, 524288, 122683776, 101711872,
            33554432, 67108864, 0, 0, 0, 129024, 129024, 131072, 384, 384,
            96, 96, 1024, 512, 384, 384, 122683392, 0, 524288, 67109248,
            384, 384
        };
    }

    private static void initTokenSetsHigh0() {
        tokenSetHigh = new int[]{
            786432, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 49144, 0, 49144, 49144, 0, 49144, 49144,
            0, 42992, 40960, 2032, 6144, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 49144, 1048576, 0, 8184,
            0, 0
        };
    }

    public FormulaParser(InputStream stream) {
        this.charStream = new CharStream(stream, 1, 1);
        this.tokenManager = new FormulaTokenManager(this.charStream);
        token = new com.tf.cvcalc.doc.formula.Token();
        currentKind = -1;
        tokenCount = 0;
        for (int i = 0; i < 42; i++) {
            this.expectedAt[i] = -1;
        }
    }

    /**
     * Restarts on a new stream, also resetting the node builder so no nodes from the previous
     * input remain.
     */
    public void reInit(InputStream stream) {
        this.charStream.reInit(stream, 1, 1);
        this.tokenManager.reInit(this.charStream);
        token = new com.tf.cvcalc.doc.formula.Token();
        currentKind = -1;
        this.nodeBuilder.reset();
        tokenCount = 0;
        for (int i = 0; i < 42; i++) {
            this.expectedAt[i] = -1;
        }
    }

    /**
     * Same as the stream constructor, for character input.
     */
    public FormulaParser(Reader stream) {
        this.charStream = new CharStream(stream, 1, 1);
        this.tokenManager = new FormulaTokenManager(this.charStream);
        token = new com.tf.cvcalc.doc.formula.Token();
        currentKind = -1;
        tokenCount = 0;
        for (int i = 0; i < 42; i++) {
            this.expectedAt[i] = -1;
        }
    }

    public void reInit(Reader stream) {
        this.charStream.reInit(stream, 1, 1);
        this.tokenManager.reInit(this.charStream);
        token = new com.tf.cvcalc.doc.formula.Token();
        currentKind = -1;
        this.nodeBuilder.reset();
        tokenCount = 0;
        for (int i = 0; i < 42; i++) {
            this.expectedAt[i] = -1;
        }
    }

    /**
     * Takes a ready token manager; charStream is not set by this constructor.
     */
    public FormulaParser(FormulaTokenManager tm) {
        this.tokenManager = tm;
        token = new com.tf.cvcalc.doc.formula.Token();
        currentKind = -1;
        tokenCount = 0;
        for (int i = 0; i < 42; i++) {
            this.expectedAt[i] = -1;
        }
    }

    /**
     * Switches to another token manager and resets the lookahead, node builder and expected-token
     * positions.
     */
    public void reInit(FormulaTokenManager tm) {
        this.tokenManager = tm;
        token = new com.tf.cvcalc.doc.formula.Token();
        currentKind = -1;
        this.nodeBuilder.reset();
        tokenCount = 0;
        for (int i = 0; i < 42; i++) {
            this.expectedAt[i] = -1;
        }
    }

    /**
     * Moves to the next token, from the lookahead chain if already read or else from the token
     * manager. On a matching kind the count grows and the token is returned. On a mismatch the
     * position is restored and the wanted kind is recorded for generateParseException. consume(-1)
     * throws unless the next token's kind is -1.
     */
    private final Token consume(int kind) throws ParseException {
        Token oldToken;
        if ((oldToken = token).next != null) {
            token = token.next;
        } else {
            token = token.next = tokenManager.getNextToken();
        }
        currentKind = -1;
        if (token.kind == kind) {
            tokenCount++;
            return token;
        }
        token = oldToken;
        expectedKind = kind;
        throw generateParseException();
    }

    /**
     * Advances one token regardless of its kind and counts it.
     */
    public final Token consumeNext() {
        if (token.next != null) {
            token = token.next;
        } else {
            token = token.next = tokenManager.getNextToken();
        }
        currentKind = -1;
        tokenCount++;
        return token;
    }

    /**
     * Walks index tokens ahead, reading and linking new tokens as needed, without consuming; index
     * 0 returns the current token.
     */
    public final Token peekToken(int index) {
        Token t = token;
        for (int i = 0; i < index; i++) {
            if (t.next != null) {
                t = t.next;
            } else {
                t = t.next = tokenManager.getNextToken();
            }
        }
        return t;
    }

    /**
     * Looks one token ahead, reading it if needed, and caches its kind in currentKind until the
     * next consume.
     */
    private final int nextKind() {
        if ((nextToken = token.next) == null) {
            return currentKind = (token.next = tokenManager.getNextToken()).kind;
        }
        return currentKind = nextToken.kind;
    }

    /**
     * Reused by every generateParseException call, which empties it first.
     */
    private Vector expectedList = new Vector();
    private int[] tempSet;
    private int expectedKind = -1;

    static {
        initTokenSetsLow0();
        initTokenSetsHigh0();
    }

    /**
     * Collects every kind expected at the failure point. These are the kind a failed consume
     * wanted, plus every kind in each slot whose recorded token count equals the current one. For
     * example, if expectedAt[14] equals tokenCount, all kinds marked in tokenSetLow[14] and
     * tokenSetHigh[14] are added. Each kind becomes a one-element sequence in the exception.
     */
    public ParseException generateParseException() {
        expectedList.removeAllElements();
        boolean[] expected = new boolean[53];
        for (int i = 0; i < 53; i++) {
            expected[i] = false;
        }
        if (expectedKind >= 0) {
            expected[expectedKind] = true;
            // Cleared so that the next exception does not report this kind again.
            expectedKind = -1;
        }
        for (int i = 0; i < 42; i++) {
            if (expectedAt[i] == tokenCount) {
                for (int j = 0; j < 32; j++) {
                    if ((tokenSetLow[i] & 1 << j) != 0) {
                        expected[j] = true;
                    }
                    if ((tokenSetHigh[i] & 1 << j) != 0) {
                        expected[32 + j] = true;
                    }
                }
            }
        }
        for (int i = 0; i < 53; i++) {
            if (expected[i]) {
                tempSet = new int[1];
                tempSet[0] = i;
                expectedList.addElement(tempSet);
            }
        }
        int[][] expectedSequences = new int[expectedList.size()][];
        for (int i = 0; i < expectedList.size(); i++) {
            expectedSequences[i] = (int[]) expectedList.elementAt(i);
        }
        return new ParseException(token, expectedSequences, tokenImages);
    }

    /**
     * Has no effect.
     */
    public final void enableTracing() {
    }

    /**
     * Has no effect.
     */
    public final void disableTracing() {
    }
}
