package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.format.ListSeparator;
import com.tf.cvcalc.base.format.NumberText;
import com.tf.cvcalc.base.formula.ErrorFactory;
import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.DocUtils;
import com.tf.cvcalc.doc.ErrorValue;
import com.tf.cvcalc.doc.NamedBlob;
import com.tf.cvcalc.doc.ReferenceFormatter;
import com.tf.cvcalc.doc.Region;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BaseFunction;
import com.tf.cvcalc.doc.func.FunctionSet;
import com.tf.common.debug.DebugFlags;

import java.io.UnsupportedEncodingException;
import java.util.Stack;

public class FormulaParser implements FormulaPart {
    private boolean preferA1;
    private ListSeparator formatter;
    private FormulaContext context;
    private Workbook document;
    private Stack stack;
    private FormulaWriter reader, arrayReader; // arrayReader holds only the trailing array constant data.
    private int position;

    public FormulaParser(Workbook document) {
        this(document, document.getFormulaContext(), false);
    }
    
    public FormulaParser(Workbook document, boolean preferA1) {
        this(document, document.getFormulaContext(), preferA1);
    }
    
    public FormulaParser(Workbook document, FormulaContext context) {
        this(document, context, false);
    }
    
    public FormulaParser(Workbook doc, FormulaContext context, boolean preferA1) {
        document = doc;
        reader = new FormulaWriter(doc, 0);
        stack = new Stack();
        this.preferA1 = preferA1;
        formatter = new ListSeparator();
        this.context = context;
    }
    
    public String parseFormulaText(byte[] text, int position, int row, int col, boolean notCopied) {
        loadFormulaBytes(text, position);

        int formulaLen = reader.readUnsignedShort() + 2;
        parseTokens(reader, formulaLen, row, col);
        ParsedToken root = (ParsedToken) stack.pop();
        
        StringBuilder expression = new StringBuilder();
        expression.append('=');
        appendOperand(root, expression, row, col);
        return expression.toString();
    }

    public ParsedFormula parseFormulaTree(byte[] text, int position, int row, int col, boolean notCopied, boolean isArrayFormula) {
        loadFormulaBytes(text, position);
        
        int formulaLen = reader.readUnsignedShort() + 2;
        parseTokensChecked(reader, formulaLen, row, col, notCopied);
        
        ParsedFormula formula = new ParsedFormula();
        formula.setToken((ParsedToken) stack.pop());
        return formula;
    }
    
    public String parseFormula(byte[] text, int position, int row, int col) {
        return parseFormulaText(text, position, row, col, preferA1);
    }
    
    public String parseFormulaAt(byte[] text, int position) {
        return parseFormulaText(text, position, 0, 0, preferA1);
    }
    
    public String parseFormulaWithFlag(byte[] text, int position, boolean notCopied) {
        return parseFormulaText(text, position, 0, 0, notCopied);
    }
    
    private void loadFormulaBytes(byte[] b, int position) {
        
        if (b.length < 2) {
            throw new IllegalArgumentException();
        }
        this.position = position;
        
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

        stack.clear();
    }
    
    public boolean getPreferA1() {
        return preferA1;
    }
    
    public void setPreferA1(boolean preferA1) {
        this.preferA1 = preferA1;
    }
    
    public void appendFormula(ParsedFormula a, StringBuilder b, int row, int column) {
        appendOperand(a.getToken(0), b, row, column);
    }

    private void parseTokens(FormulaWriter rdr, int length, int row, int col) {
        while (rdr.getOffset() < length) {
            byte tokenClass = rdr.readByte();
            switch (tokenClass) {
            case 1: case 2:
                ParsedToken pt = new ParenOpenToken(tokenClass);
                rdr.skipBytes(8);
                stack.push(pt);
                break;

            case 3: case 4: case 5: case 6: case 7: case 8:
            case 9: case 10: case 11: case 12: case 13: case 14:
                ParsedToken op = new BinaryOperator(tokenClass);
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
                pt = new ParenthesesToken();
                attachTrailingTokens(stack, pt);
                pt.setOperand(0, (ParsedToken) stack.pop());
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
                    break;
                case 4:
                    int items = rdr.readUnsignedShort();
                    rdr.skipBytes((items + 1) * 2);
                    break;
                case 16:
                    rdr.skipBytes(2);
                    pt = new SumToken();
                    attachTrailingTokens(stack, pt);
                    pt.setOperand(0, (ParsedToken) stack.pop());
                    stack.push(pt);
                    break;
                case 32:
                    rdr.skipBytes(2);
                    break;
                case 64:
                case 65:
                    AttributeToken a = new AttributeToken(rdr.readByte(), rdr.readByte());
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
                ParsedToken err = new ErrorValueToken(rdr.readByte());
                attachTrailingTokens(stack, err);
                stack.push(err);
                break;

            case 29:
                ParsedToken name = new NameToken(rdr.readShort());
                attachTrailingTokens(stack, name);
                stack.push(name);
                break;

            case 30:
                ParsedToken itoken = new IntegerToken(rdr.readUnsignedShort());
                attachTrailingTokens(stack, itoken);
                stack.push(itoken);
                break;
                
            case 31:
                ParsedToken num = new LongValueToken(rdr.readDouble());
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
                    
                    ArrayConstantToken act = new ArrayConstantToken(tokenClass, text.toString());
                    attachTrailingTokens(stack, act);
                    stack.push(act);
                } catch (Exception ex) {
                    if (DebugFlags.enabled) {
                        ex.printStackTrace();
                    }
                }
                break;
                
            case 33: case 65: case 97:
                int funcIndex = rdr.readUnsignedShort();
                int argCount = document.getFunctionSet().getArgCount(funcIndex, null);
                pt = new FunctionCallToken(tokenClass, funcIndex, null);
                attachTrailingTokens(stack, pt);
                
                for (int i = 0; i < argCount; i++) {
                    pt.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(pt);
                break;

            case 34: case 66: case 98:
                byte varArgs = rdr.readByte();
                funcIndex = rdr.readUnsignedShort();
                pt = new FunctionCallVarToken(tokenClass, funcIndex, null, varArgs);
                attachTrailingTokens(stack, pt);

                for (int i = 0; i < varArgs; i++) {
                    pt.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(pt);
                break;

            case 35: case 67: case 99:
                int definedNameIndex = rdr.readUnsignedShort();
                DefinedName dn = document.getCellStore().getEntry(definedNameIndex - 1);
                CellRefToken crt = new CellRefToken(tokenClass, definedNameIndex, dn.getDisplayName());
                crt.setSheetIndexValue(dn.getSheetIndexValue());
                attachTrailingTokens(stack, crt);
                stack.push(crt);
                break;

            case 36: case 68: case 100:
                CellRange range = new CellRange();
                rdr.readCellRange(range);
                range.setTokenClass(tokenClass);
                ExternalRefToken ert = new ExternalRefToken(tokenClass, range);
                attachTrailingTokens(stack, ert);
                stack.push(ert);
                break;
            
            case 37: case 69: case 101:
                range = new CellRange();
                rdr.readArea(range);
                range.setTokenClass(tokenClass);
                ExternalAreaToken eat = new ExternalAreaToken(tokenClass, range);
                attachTrailingTokens(stack, eat);
                stack.push(eat);
                break;

            case 38: case 70: case 102:
                rdr.skipBytes(4);
                int len = rdr.readUnsignedShort();
                int columnArray = arrayReader.readUnsignedShort();
                arrayReader.skipBytes(columnArray * 16);
                parseTokens(rdr, rdr.getOffset() + len, row, col);
                break;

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

            case 42: case 74: case 106:
                rdr.skipBytes(8);
                ParsedToken refError = new RefErrorToken(tokenClass);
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
                range = new CellRange();
                rdr.readRelativeCellRange(range, row, col);
                range.setTokenClass(tokenClass);
                RelativeAreaRefToken rrt = new RelativeAreaRefToken(tokenClass, range);
                attachTrailingTokens(stack, rrt);
                stack.push(rrt);
                break;

            case 45: case 77: case 109:
                range = new CellRange();
                rdr.readRelativeArea(range, row, col);
                range.setTokenClass(tokenClass);
                RelativeRefToken r3t = new RelativeRefToken(tokenClass, range);
                attachTrailingTokens(stack, r3t);
                stack.push(r3t);
                break;
                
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
                rdr.readAreaReference(aref);
                aref.setTypeCode(tokenClass);
                AreaRef3DToken ar3 = new AreaRef3DToken(tokenClass, aref);
                attachTrailingTokens(stack, ar3);
                stack.push(ar3);
                break;
                
            case 59: case 91: case 123:
                aref = new AreaReference();
                rdr.readFlaggedArea(aref);
                aref.setTypeCode(tokenClass);
                Area3DRefToken ar3t = new Area3DRefToken(tokenClass, aref);
                attachTrailingTokens(stack, ar3t);
                stack.push(ar3t);
                break;
                
            case 60: case 92: case 124:
                IntRefToken irt = new IntRefToken(tokenClass, rdr.readUnsignedShort());
                attachTrailingTokens(stack, irt);
                stack.push(irt);
                rdr.skipBytes(8);
                break;
                
            case 61: case 93: case 125:
                LongRefToken lrt = new LongRefToken(tokenClass, rdr.readUnsignedShort());
                attachTrailingTokens(stack, lrt);
                stack.push(lrt);
                rdr.skipBytes(16);
                break;

            default:
                break;
            }
        }
    }

    private void parseTokensChecked(FormulaWriter rdr, int length, int row, int col, boolean notFound) {
        while (rdr.getOffset() < length) {
            byte tokenClass = rdr.readByte();
            switch (tokenClass) {
            case 1: case 2:
                ParsedToken pt = new ParenOpenToken(tokenClass);
                rdr.skipBytes(8);
                stack.push(pt);
                break;
                
            case 3: case 4: case 5: case 6: case 7: case 8:
            case 9: case 10: case 11: case 12: case 13: case 14:
                ParsedToken op = new BinaryOperator(tokenClass);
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
                pt = new ParenthesesToken();
                attachTrailingTokens(stack, pt);
                pt.setOperand(0, (ParsedToken) stack.pop());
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
                    if (!notFound) {
                        stack.push(new BlankMarkerToken());
                    }
                    break;
                case 4:
                    int items = rdr.readUnsignedShort();
                    rdr.skipBytes((items + 1) * 2);
                    if (!notFound) {
                        stack.push(new ChooseAttributeToken());
                    }
                    break;
                case 8:
                    rdr.skipBytes(2);
                    if (!notFound) {
                        stack.push(new MissingArgumentToken());
                    }
                    break;
                case 16:
                    rdr.skipBytes(2);
                    pt = new SumToken();
                    attachTrailingTokens(stack, pt);
                    pt.setOperand(0, (ParsedToken) stack.pop());
                    stack.push(pt);
                    break;
                case 32:
                    rdr.skipBytes(2);
                    break;
                case 64:
                case 65:
                    AttributeToken a = new AttributeToken(rdr.readByte(), rdr.readByte());
                    if (t == 65) {
                        a.resetFlags();
                    }
                    stack.push(a);
                    break;
                default:
                    rdr.skipBytes(4 - 2);
                    if (!notFound) {
                        stack.push(new MissingArgumentToken());
                    }
                    break;
                }
                break;
                
            case 28:
                ParsedToken err = new ErrorValueToken(rdr.readByte());
                attachTrailingTokens(stack, err);
                stack.push(err);
                break;
                
            case 29:
                ParsedToken name = new NameToken(rdr.readShort());
                attachTrailingTokens(stack, name);
                stack.push(name);
                break;
                
            case 30:
                ParsedToken itoken = new IntegerToken(rdr.readUnsignedShort());
                attachTrailingTokens(stack, itoken);
                stack.push(itoken);
                break;
                
            case 31:
                ParsedToken num = new LongValueToken(rdr.readDouble());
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
                    
                    ArrayConstantToken act = new ArrayConstantToken(tokenClass, text.toString());
                    attachTrailingTokens(stack, act);
                    stack.push(act);
                } catch (Exception ex) {
                    if (DebugFlags.enabled) {
                        ex.printStackTrace();
                    }
                }
                break;

            case 33: case 65: case 97:
                int funcIndex = rdr.readUnsignedShort();
                FunctionSet factory = document.getFunctionSet();
                BaseFunction func = factory.getFunctionAt(funcIndex);
                int argCount = factory.getArgCount(funcIndex, null);
    
                pt = new FunctionCallToken(tokenClass, funcIndex, func);
                attachTrailingTokens(stack, pt);
                
                for (int i = 0; i < argCount; i++) {
                    pt.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(pt);
                break;
                
            case 34: case 66: case 98:
                byte varArgs = rdr.readByte();
                funcIndex = rdr.readUnsignedShort();
                
                factory = document.getFunctionSet();
                FunctionCallVarToken ptv = new FunctionCallVarToken(tokenClass, funcIndex, null, varArgs);
                attachTrailingTokens(stack, ptv);
                
                byte operandCount = varArgs;
                // Functions 1 and 100 carry an attribute token per argument unless attributes are skipped.
                if (!notFound && (funcIndex == 1 || funcIndex == 100)) {
                    operandCount *= 2;
                }

                for (int i = 0; i < operandCount; i++) {
                    ptv.setOperand(0, (ParsedToken) stack.pop());
                }

                if (funcIndex == 255) {
                    // External function: the first operand holds its name.
                    CellRefToken crt = (CellRefToken) ptv.getOperand(0);
                    func = factory.getFunctionByName(crt.getName());
                } else {
                    func = factory.getFunctionAt(funcIndex);
                }
                ptv.setFunction(func);
                stack.push(ptv);
                break;
                
            case 35: case 67: case 99:
                int definedNameIndex = rdr.readUnsignedShort();
                DefinedName dn = document.getCellStore().getEntry(definedNameIndex - 1);
                CellRefToken crt = new CellRefToken(tokenClass, definedNameIndex, dn.getDisplayName());
                crt.setSheetIndexValue(dn.getSheetIndexValue());
                attachTrailingTokens(stack, crt);
                stack.push(crt);
                break;
                
            case 36: case 68: case 100:
                CellRange range = new CellRange();
                rdr.readCellRange(range);
                range.setTokenClass(tokenClass);
                ExternalRefToken ert = new ExternalRefToken(tokenClass, range);
                attachTrailingTokens(stack, ert);
                stack.push(ert);
                break;
                
            case 37: case 69: case 101:
                range = new CellRange();
                rdr.readArea(range);
                range.setTokenClass(tokenClass);
                ExternalAreaToken eat = new ExternalAreaToken(tokenClass, range);
                attachTrailingTokens(stack, eat);
                stack.push(eat);
                break;
                
            case 38: case 70: case 102:
                rdr.skipBytes(4);
                int len = rdr.readUnsignedShort();
                
                Object results = FormulaEvaluator2.readRangeOperand(document, tokenClass, position, arrayReader);
                if (results instanceof CellRange) {
                    results = new Region(DocUtils.pageIndexOf(document.getSheet(position)), (CellRange) results);
                }
                
                int end = rdr.getOffset() + len;
                ArrayFormulaToken aft = new ArrayFormulaToken(tokenClass, (Region) results);
                int oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                int count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    aft.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(aft);
                break;                                                              

            case 39: case 71: case 103:
                byte arrayArgs = rdr.readByte();
                rdr.skipBytes(3);
                len = rdr.readUnsignedShort();
                                                
                end = rdr.getOffset() + len;
                ArrayOperandToken async = new ArrayOperandToken(tokenClass, arrayArgs);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    async.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(async);
                break;                

            case 40: case 72: case 104:
                rdr.skipBytes(4);
                len = rdr.readUnsignedShort();
                                                
                end = rdr.getOffset() + len;
                ArrayBinaryToken abin = new ArrayBinaryToken(tokenClass);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    abin.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(abin);
                break;                

            case 41: case 73: case 105:
                len = rdr.readUnsignedShort();
                                                
                end = rdr.getOffset() + len;
                ArrayBlockToken abt = new ArrayBlockToken(tokenClass);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;
                
                for (int i = 0; i < count; i++) {
                    abt.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(abt);
                break;                

            case 42: case 74: case 106:
                rdr.skipBytes(8);
                ParsedToken refError = new RefErrorToken(tokenClass);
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
                rdr.readRelativeCellRange(ao, row, col);
                ao.setTokenClass(tokenClass);
                RelativeAreaRefToken ra = new RelativeAreaRefToken(tokenClass, ao);
                attachTrailingTokens(stack, ra);
                stack.push(ra);
                break;                                

            case 45: case 77: case 109:
                ao = new CellRange();
                rdr.readRelativeArea(ao, row, col);
                ao.setTokenClass(tokenClass);
                RelativeRefToken ro = new RelativeRefToken(tokenClass, ao);
                attachTrailingTokens(stack, ro);
                stack.push(ro);
                break;                

            case 46: case 78: case 110:
                len = rdr.readUnsignedShort();

                results = FormulaEvaluator2.readRangeOperand(document, tokenClass, position, arrayReader);
                if (results instanceof CellRange) {
                    results = new Region(DocUtils.pageIndexOf(document.getSheet(position)), (CellRange) results);
                }

                end = rdr.getOffset() + len;
                ArrayListToken alt = new ArrayListToken(tokenClass, (Region) results);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;

                for (int i = 0; i < count; i++) {
                    alt.setOperand(0, (ParsedToken) stack.pop());
                }
                stack.push(alt);
                break;

            case 47: case 79: case 111:
                len = rdr.readUnsignedShort();

                end = rdr.getOffset() + len;
                ArrayDimToken adt = new ArrayDimToken(tokenClass);
                oc = stack.size();
                parseTokensChecked(rdr, end, row, col, notFound);
                count = stack.size() - oc;

                for (int i = 0; i < count; i++) {
                    adt.setOperand(0, (ParsedToken) stack.pop());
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
                rdr.readAreaReference(aref);
                aref.setTypeCode(tokenClass);               
                BaseToken ar3;
                if (aref.getStart() != -1 && aref.getEnd() != -1) {
                    ar3 = new AreaRef3DToken(tokenClass, aref);
                } else {
                    ar3 = new IntRefToken(tokenClass, (ErrorValue) aref.copyAsEditable());
                }
                attachTrailingTokens(stack, ar3);
                stack.push(ar3);
                break;                

            case 59: case 91: case 123:
                aref = new AreaReference();
                rdr.readFlaggedArea(aref);
                aref.setTypeCode(tokenClass);               
                Area3DRefToken ar3t = new Area3DRefToken(tokenClass, aref);
                attachTrailingTokens(stack, ar3t);
                stack.push(ar3t);
                break;

            case 60: case 92: case 124:
                IntRefToken irt = new IntRefToken(tokenClass, rdr.readUnsignedShort());
                attachTrailingTokens(stack, irt);
                stack.push(irt);
                rdr.skipBytes(8);
                break;                        

            case 61: case 93: case 125:
                LongRefToken lrt = new LongRefToken(tokenClass, rdr.readUnsignedShort());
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
    private void attachTrailingTokens(Stack stack, ParsedToken container) {
        ParsedToken t;
        Stack cache = null;
        
        while (!stack.isEmpty()) {
            t = (ParsedToken) stack.peek();
            if (t instanceof MissingArgumentToken) {
                if (cache == null) {
                    cache = new Stack();
                }
                cache.push((MissingArgumentToken) stack.pop());
            } else if (t instanceof AttributeToken) {
                container.setOperand(0, (ParsedToken) stack.pop());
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

    private void attachUnaryOperand(ParsedToken op, Stack stack) {
        op.setOperand(0, (ParsedToken) stack.pop());
    }

    private void attachBinaryOperands(ParsedToken op, Stack stack) {
        op.setOperand(0, (ParsedToken) stack.pop());
        op.setOperand(0, (ParsedToken) stack.pop());
    }
    
    private void appendOperand(ParsedToken op, StringBuilder b, int row, int col) {
        switch (op.getTokenType()) {
        case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10:
        case 11: case 12: case 13: case 14: case 15: case 16: case 17:
            appendOperand(op.getOperand(0), b, row, col);
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((BinaryOperator) op).getOperator());
            appendOperand(op.getOperand(1), b, row, col);
            break;
        
        case 18: case 19:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((BinaryOperator) op).getOperator());
            appendOperand(op.getOperand(0), b, row, col);
            break;

        case 20:
            appendOperand(op.getOperand(0), b, row, col);
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((BinaryOperator) op).getOperator());
            break;

        case 21:
            FormulaSpacing.appendLeftBlanks(op, b);
            ParsedToken operand;
            for (int i = 0; i < op.getOperandCount(); i++) {
                operand = op.getOperand(i);
                if (!(operand instanceof BaseAttributeToken) || operand instanceof SumToken) {
                    appendOperand(operand, b, row, col);
                }
            }
            FormulaSpacing.appendRightBlanks(op, b);
            break;

        case 22:
            FormulaSpacing.appendLeadingBlanks(op, b);
            break;
            
        case 23:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append('"');
            b.append(((StringToken) op).getValue());
            b.append('"');
            break;

        case 25:
            if (op instanceof SumToken) {
                FormulaSpacing.appendLeadingBlanks(op, b);
                b.append("SUM(");
                for (int i = 0; i < op.getOperandCount(); i++) {
                    operand = op.getOperand(i);
                    if (!(operand instanceof BaseAttributeToken) || operand instanceof SumToken) {
                        appendOperand(operand, b, row, col);
                    }
                }
                FormulaSpacing.appendRightBlanks(op, b);
            }
            break;

        case 28:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((ErrorValueToken) op).getErrorText());
            break;
            
        case 29:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((NameToken) op).getLiteral());
            break;

        case 30:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((IntegerToken) op).getValue());
            break;

        case 31:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((LongValueToken) op).getText());
            break;

        case 32: case 64: case 96:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append(((ArrayConstantToken) op).getText());
            break;
            
        case 33: case 65: case 97:
            FormulaSpacing.appendLeadingBlanks(op, b);
            int fn = ((FunctionCallToken) op).getFunctionIndex();
            FunctionSet factory = document.getFunctionSet();
            b.append(factory.getFunctionName(fn) + "(");
            
            int realArgs = FormulaSpacing.countOperands(op);
            int toAppend = 0;
            for (int i = 0; i < op.getOperandCount(); i++) {
                operand = op.getOperand(i);
                if (!(operand instanceof BaseAttributeToken) || operand instanceof SumToken) {
                    appendOperand(operand, b, row, col);
                    if (++toAppend < realArgs) {
                        b.append(',');
                    }
                }
            }
            FormulaSpacing.appendRightBlanks(op, b);
            break;

        case 34: case 66: case 98:
            FormulaSpacing.appendLeadingBlanks(op, b);
            FunctionCallVarToken fcv = (FunctionCallVarToken) op;
            int start = 0;
            int argCount = fcv.getArgCount();
            fn = fcv.getFunctionIndex();
            if (fn == 255) {
                // External function: the first operand holds its name.
                start = 1;
                operand = op.getOperand(0);
                if (operand instanceof CellRefToken) {
                    b.append(((CellRefToken) operand).getName());
                } else {
                    b.append(((ErrorValueToken) operand).getErrorText());
                }
                argCount--;
            } else {
                b.append(document.getFunctionSet().getFunctionName(fn));
            }
            b.append('(');
            toAppend = 0;
            for (; start < op.getOperandCount(); start++) {
                operand = op.getOperand(start);
                if (!(operand instanceof BaseAttributeToken) || operand instanceof SumToken) {
                    appendOperand(operand, b, row, col);
                    if (++toAppend < argCount) {
                        b.append(',');
                    }
                }
            }
            FormulaSpacing.appendRightBlanks(op, b);
            break;

        case 35: case 67: case 99:
            FormulaSpacing.appendLeadingBlanks(op, b);
            int sheetIndex = ((CellRefToken) op).getSheetIndex();
            if (sheetIndex > -1) {
                int tmp = document.getSheetList().addCell(sheetIndex);
                b.append(context.getSheetName(tmp)).append('!');
            }
            b.append(((CellRefToken) op).getName());
            break;
            
        case 36: case 37: case 68: case 69: case 100: case 101:
            FormulaSpacing.appendLeadingBlanks(op, b);
            CellRange range = ((ExternalRefToken) op).getRange();
            b.append(ReferenceFormatter.formatCellChars(document, range, preferA1, 0, 0));
            break;

        case 38: case 70: case 102:
            appendOperand(op.getOperand(0), b, row, col);
            break;

        case 39: case 40: case 41: case 71: case 72: case 73: case 103: case 104: case 105:
            appendOperand(op.getOperand(0), b, row, col);
            break;

        case 42: case 43: case 74: case 75: case 106: case 107:
            FormulaSpacing.appendLeadingBlanks(op, b);
            b.append("#REF!");
            break;

        case 44: case 45: case 76: case 77: case 108: case 109:
            FormulaSpacing.appendLeadingBlanks(op, b);
            range = ((ExternalRefToken) op).getRange();
            b.append(ReferenceFormatter.formatCellChars(document, range, preferA1, row, col));
            break;

        case 46: case 47: case 78: case 79: case 110: case 111:
            appendOperand(op.getOperand(0), b, row, col);
            break;
            
        case 57: case 89: case 121:
            FormulaSpacing.appendLeadingBlanks(op, b);
            Ref3DCellToken rt = (Ref3DCellToken) op;           
            int index = rt.getNameIndex();
            b.append(context.getSheetName(index));
            b.append('!').append(rt.getName());
            break;

        case 58: case 59: case 90: case 91: case 122: case 123:
            FormulaSpacing.appendLeadingBlanks(op, b);
            AreaReference aref = (AreaReference) ((ExternalRefToken) op).getRange();
            b.append(ReferenceFormatter.formatFormulaRef(document, context, aref, preferA1, row, col));
            break;
            
        case 60: case 61: case 92: case 93: case 124: case 125:
            FormulaSpacing.appendLeadingBlanks(op, b);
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
}
