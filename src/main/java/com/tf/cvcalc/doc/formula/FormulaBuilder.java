package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.FormulaConstants;
import com.tf.cvcalc.base.formula.FormulaPart;
import com.tf.cvcalc.doc.AreaReference;
import com.tf.cvcalc.doc.CellRange;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.RangeParser;
import com.tf.cvcalc.doc.DocResources;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BaseFunction;
import com.tf.cvcalc.doc.func.FunctionRegistry;

import java.util.Locale;

/**
 * Builds a token list from a parsed formula tree.
 * Call "init(...)" for each formula, then "visit(AcceptingNode, arg)",
 * then "getList()" to retrieve the resulting RootToken.
 */
public abstract class FormulaBuilder
implements ResultVisitor, FormulaPart, FormulaConstants {

//========================================================================================
// Variables
//========================================================================================
    protected Workbook document;

    /** the root of the tree */
    protected RootToken root;

    /** the current top-level token */
    protected FormulaToken2 current;

    /** whether or not to use strict formula parsing */
    protected boolean strict;

    /** External reference tracking */
    protected ExternalReference state;

    /** A byteWriter for encoding arrays */
    protected FormulaWriter byteWriter;

    /** true once a sheet-qualified reference has been processed */
    protected boolean hasDeferredName;

//========================================================================================
// Constructors
//========================================================================================

    FormulaBuilder(Workbook document, ExternalReference state) {
        this.document = document;
        this.state = state;
        // One writer serves every array constant this builder encodes; visit(RefToken) resets it
        // before each use.
        this.byteWriter = new FormulaWriter(document);
    }

    /** Initializes the formula builder for a new formula
     * @param refSheet The reference sheet
     * @param row Row position
     * @param col Column position
     * @param strict Whether or not Strict mode will be on
     * @param debugging Whether or not to use Debugging mode
     */
    void init(int refSheet, int row, int col, boolean strict, boolean debugging) {
        this.strict = strict;
        this.state.setDebug(debugging);
        // Cleared for each formula so that a sheet-qualified reference in an earlier formula does
        // not carry over into hasDeferred().
        hasDeferredName = false;
    }

//========================================================================================
// ResultVisitor Implementation
//========================================================================================
    /** base case - return null */
    public Object visit(FormulaNode2 node, Object arg) {
        return null;
    }

    /** Starts the process of building the formula with a new RootToken */
    public Object visit(AcceptingNode node, Object arg) {
        // This must run before any other visit. Every other visitor attaches its token to current,
        // which starts here as the new root.
        current = root = new RootToken();
        return node.acceptChildren(this, arg);
    }

//========================================================================================
// Implementation methods
//========================================================================================

    protected boolean isMissingArg(ErrorToken err) {
        // Only error code 23 counts as a missing argument; every other code is a real error value.
        if(err.getErrorCode() == 23)
          return true;
        return false;
    }

    protected boolean isPendingArg(FormulaToken2 body) {
        // Pending means an error token that carries any code other than the missing-argument code
        // 23.
        if((body instanceof ErrorToken) && (! isMissingArg((ErrorToken)body))) return true;
        return false;
    }

    protected boolean isFunctionRef(FormulaToken2 body) {
        if(body instanceof FuncToken) {
            BaseFunction function = ((FuncToken)body).getFunction();
            // A FuncToken with no function object is never a function reference, and neither is
            // one whose function takes exactly 3 arguments.
            if((function != null) && (function.getArgumentCount() != 3))
                return true;
        }
        return false;
    }

    /**
     * The intersection operator takes references only: an array constant
     * as either operand is an error.
     */
    protected void checkArrayOperands(TypedRefToken node, FormulaToken2 first, FormulaToken2 second) {
        // An array as either operand fails with an unchecked exception that carries no message.
        if ((first instanceof ArrayToken) || (second instanceof ArrayToken))
            throw new RuntimeException();
    }

    protected AreaReference buildArea(int refSheet, String range) throws Exception {
        CellRange ple = parseArea(range);

        // The sheet-list entry supplies the first and last tab; the cast throws ClassCastException
        // if that entry is not an ExternBookRef.
        ExternBookRef sheetRef = (ExternBookRef)document.getSheetList().get(refSheet);

        // Each coordinate gets the negation of the matching CellRange flag. The order is first
        // row, first column, last row, last column, with the tabs in first and sixth place.
        AreaReference area = new AreaReference(
                              sheetRef.getFirstTab(),
                              ! ple.isFrozenPanes(),
                              ple.getFirstRow(),

                              ! ple.isSplitPanes(),
                              ple.getFirstColumn(),
                              sheetRef.getLastTab(),

                              ! ple.isRowHeaderShown(),
                              ple.getLastRow(),
                              ! ple.isColumnHeaderShown(),
                              ple.getLastColumn()
                              );
        // The type code holds the sheet-list index, which readSheetInfo also stores there.
        area.setTypeCode(refSheet);
        return area;
    }

    protected CellRange parseArea(String piece) throws Exception {
        CellRange rng = new CellRange();
        // The text is parsed against origin 0,0; a parse failure propagates to the caller.
        RangeParser.parseSpanText(document, rng, 0, 0, piece, this.strict);
        return rng;
    }

//========================================================================================
// Node visitors
//========================================================================================

    public Object visit(UnaryNode node, Object arg) {
        FormulaToken2 prev = current;

        // The operator is attached to the parent first and made current, so the operands visited
        // next become its children.
        current = new BinaryOperator(node.getDataType());
        prev.addChild(current);
        //build the operands
        node.acceptChildren(this, arg);
        current.setNode(node);

        //back to the parent
        current = prev;

        return arg;
    }

    public Object visit(TypedAreaToken node, Object arg) {
        FormulaToken2 prev = current;

        // This follows the same pattern as the unary case: attach first, then build the contents
        // beneath it.
        current = new ParenToken();
        prev.addChild(current);
        //build the contents
        node.acceptChildren(this, arg);
        current.setNode(node);

        //back to the parent
        current = prev;

        return arg;
    }

    public Object visit(FlagNode function, Object arg) {
        FormulaToken2 prev = current;

        String fnName = function.getText();
        // Locale.US keeps the uppercase form independent of the default locale, which could map
        // letters such as i differently and miss the registry entry.
        String upperName = fnName.toUpperCase(Locale.US);

        int argCount = function.getChildCount();
        FunctionRegistry funcs = document.getFunctionSet();

        int fnIdx = funcs.indexOf(upperName);
        // special names are built as function 13
        if ((fnIdx == -1) && funcs.isSpecialName(upperName))
            fnIdx = 13;

        //if index is not found, build a variable-argument call to an external name
        if(fnIdx == -1) {
            // The name is not in the index table, so the token counts one argument more than
            // given, because a name token is added as its first child.
            BaseFunction functionProto = funcs.findFunction(upperName);

            //make an empty token
            current = new FuncVarToken(0xff, functionProto, argCount + 1);

            if(functionProto == null) {
                //add a name reference
                CellRefToken fnRef = new CellRefToken(fnName);
                // Unknown names keep their original case; only the lookup used the uppercase form.
                current.addChild(fnRef);
            } else {
                // With fnIdx still -1, the limits are looked up by name. Every call then adds a
                // new hidden name and a new sheet-list entry; builtin first holds the name-table
                // index, then the sheet-list index.
                checkArgCount(fnIdx, upperName, argCount);

                //build a new export-range
                ExportRange builtinName = new ExportRange(document);

                //set it to hidden
                builtinName.setHidden(true);

                //get its index in the name table
                int builtin = document.getNameTable().add(builtinName);

                //set the value on a new extern-book-ref
                ExternBookRef value = new ExternBookRef(builtin, 65534, 65534);

                //get the sheet index
                builtin = document.getSheetList().add(value);

                //add an extern-name-ref to that
                Ref3DCellToken fnRef = new Ref3DCellToken(builtin, upperName);
                //put it as the body
                current.addChild(fnRef);
            }

        } else {
            BaseFunction proper = funcs.getFunction(fnIdx);

            checkArgCount(fnIdx, upperName, argCount);

            // Special-token functions get a fixed-form FuncToken; all others record the actual
            // argument count.
            if(proper.isSpecialToken()) {
                current = new FuncToken(fnIdx, proper);
            } else {
                current = new FuncVarToken(fnIdx, proper, argCount);
            }

        }

        // Arguments are built while the function token is current, so they become its children in
        // source order. The token joins its parent only afterwards.
        function.acceptChildren(this, arg);
        //should not change 'current'
        current.setNode(function);

        //add to parent
        prev.addChild(current);

        //restore current, moving to parent
        current = prev;
        return arg;
    }

    protected void checkArgCount(int fnIdx, String fnName, int argCount) {
        FunctionRegistry funcs = document.getFunctionSet();

        // Too many arguments is reported before too few; both failures are
        // IllegalArgumentException with a resource message.
        if(argCount > funcs.getMaxArgs(fnIdx, fnName))
            throw new IllegalArgumentException(DocResources.getString("ID_MSG_MANY_ARGUMENTS_FOR_FUNCTION"));
        if(argCount < funcs.getMinArgs(fnIdx, fnName))
            throw new IllegalArgumentException(DocResources.getString("ID_MSG_FEW_ARGUMENTS_FOR_FUNCTION"));
    }

    public Object visit(FormulaIntegerToken node, Object arg) {
        FormulaToken2 prev = current;

        // The node's value is not kept; it becomes an empty token with no children.
        current = new EmptyToken();
        current.setNode(node);

        prev.addChild(current);

        //restore
        current = prev;
        return arg;
    }

    public Object visit(AreaToken node, Object arg) {
        FormulaToken2 prev = current;

        // A sheet-qualifier visit reads this StringToken's value as the sheet name.
        current = new StringToken(node.getText());
        current.setNode(node);

        prev.addChild(current);

        //restore
        current = prev;
        return arg;
    }

    public Object visit(NameNode node, Object arg) {
        FormulaToken2 prev = current;

        //a reference if the text parses as one, a name otherwise
        CellRange info = new CellRange();
        try {
            // Any exception from parsing, not only a syntax error, turns the text into a plain
            // name token.
            RangeParser.parseText(document, info, 0, 0, node.getText(), this.strict);
            current = new RefToken2(info);
        } catch (Exception never) {
            current = new CellRefToken(node.getText());
        }

        current.setNode(node);

        //add current to parent
        prev.addChild(current);

        current = prev;

        return arg;
    }

    public Object visit(NumericOperand node, Object arg) {
        FormulaToken2 prev = current;

        // Whole numbers from 0 to 65535 become integer tokens, so 3.0 gives IntegerToken2(3).
        // Values such as 2.5, -1 and 70000 stay doubles, and NaN and infinities fail the modulo
        // test and stay doubles too.
        double value = node.doubleValue();

        //whole numbers in range become integer tokens
        if((value % 1 == 0) && (value >= 0) && (value <= 65535)) {
            current = new IntegerToken2((int)value);
        } else {
            current = new LongValueToken(value);
        }

        //add current to parent
        prev.addChild(current);
        //set the node
        current.setNode(node);

        //get a reference to the node's parent
        FormulaNode2 parent = (FormulaNode2) node.getParent();

        // a number directly under unary operator 18 or 19 is folded into the number token
        if(parent instanceof UnaryNode) {
            // Folding happens only when the number is a direct child of the unary node; prev is
            // then the operator token built for that node.
            byte unaryOp = ((UnaryNode)parent).getDataType();

            // Operator 19 flips the sign, so 5 becomes LongValueToken(-5) even when 5 was an
            // integer token. Operator 18 keeps both the value and the token type.
            if((unaryOp == 18 || unaryOp == 19)
                && (current.getChildCount() == 0))
            {
                //does the value need to be negated?
                if(unaryOp == 19) {
                    //get a new neg-value
                    LongValueToken curr2 = new LongValueToken(-((NumberToken)current).getValue());

                    //give this token all the children
                    for(int ii = 0; ii < (current.getChildCount()); ii++) {
                        curr2.addChild(current.getChild(ii));
                    }
                    current = curr2;
                }

                //drop the unary token from its parent
                FormulaToken2 prepar = prev.getParent();
                if(prepar != null) prepar.removeChild(prev);
                // The operator was its parent's last child, because its operands hang beneath it.
                // Appending the number to the grandparent therefore puts it where the operator
                // was, and current is restored to the grandparent.
                prev = prepar;

                //the number token now stands for the unary node
                current.setNode(parent);

                // The unary node's flags are zeroed because no operator token stands for it any
                // more.
                parent.setFlags(0);
                parent.setExtraFlags(0);

                //and, the current is a child of the unary's parent
                prev.addChild(current);
            }
        }

        //restore
        current = prev;
        return arg;
    }

    public Object visit(ErrorCodeNode node, Object arg) {
        FormulaToken2 prev = current;

        // Code 23 gets its own token type. toRefToken later maps it, like an ErrorToken with 0x17
        // (also 23), to a Ref3DErrorToken.
        if(node.parseByte() == 23) {
            current = new ReferenceErrorToken();
        } else {
            current = new ErrorToken(node.parseByte());
        }
        current.setNode(node);

        //add to parent
        prev.addChild(current);

        //restore
        current = prev;
        return arg;
    }

    public Object visit(BooleanNode node, Object arg) {
        FormulaToken2 prev = current;

        current = new BooleanToken(node.isTrue());
        current.setNode(node);

        prev.addChild(current);

        //restore
        current = prev;
        return arg;
    }

    public Object visit(RefToken node, Object arg) {
        FormulaToken2 prev = current;

        //encode the array constant
        byteWriter.reset();
        // The column count comes from the first row only, and every row is written with that many
        // cells.
        int rows = node.getChildCount();
        int cols = node.getChild(0).getChildCount();
        // The header holds columns minus one in a byte, then rows minus one in a short; a 2x3
        // array writes 2 then 1. More than 256 columns wrap in the byte.
        byteWriter.writeByte((byte)(cols - 1));
        byteWriter.writeShort((short)(rows - 1));

        //write rows
        for(int row = 0; row < rows; row++) {
            FormulaNode rowNode = node.getChild(row);
            //write columns
            for(int col = 0; col < cols; col++) {
                FormulaNode value = rowNode.getChild(col);
                // Each cell is a tag byte followed by its value. A number takes 9 bytes, a string
                // 3 plus its UTF-16LE bytes, and a boolean or error 1 + 1 + 7 reserved = 9 bytes.
                if(value instanceof NumericOperand) {
                    byteWriter.writeByte((byte)1);
                    byteWriter.writeDouble(((NumericOperand)value).doubleValue());
                } else if(value instanceof AreaToken) {
                    byteWriter.writeByte((byte)2);
                    // UnicodeLittleUnmarked is UTF-16LE with no byte-order mark, so "AB" is
                    // written with length 4.
                    byteWriter.writeEncodedString(((AreaToken)value).getText(), "UnicodeLittleUnmarked");
                } else if(value instanceof BooleanNode) {
                    byteWriter.writeByte((byte)4);
                    byteWriter.writeByte((byte)((((BooleanNode)value).isTrue()) ? 1 : 0));
                    byteWriter.reserve(7);
                } else {
                    // Any cell that is not a number, string or boolean must be an ErrorCodeNode,
                    // or the cast throws ClassCastException.
                    byteWriter.writeByte((byte)16);
                    byteWriter.writeByte(((ErrorCodeNode)value).parseByte());
                    byteWriter.reserve(7);
                }
            }
        }

        current = new ArrayToken(FormulaUtils.toByteArray(byteWriter));
        current.setNode(node);

        //add to parent
        prev.addChild(current);

        //restore
        current = prev;
        return arg;
    }

    /** local access */
    RootToken getList() {
        return root;
    }

    /** local access */
    boolean hasDeferred() {
        return hasDeferredName;
    }

    public Object visit(IntegerToken node, Object arg) {
        FormulaToken2 prev = current;

        //make a 'place-holder',
        current = new BinaryOperator((byte) 26);

        //add current to parent
        prev.addChild(current);

        //ok, visit -- all the children will be already-processed
        node.acceptChildren(this, arg);

        current.setNode(node);

        //get the lhs
        FormulaToken2 lhs = current.getChild(0);
        // Only a string as first child marks a sheet qualifier, and hasDeferredName is then set
        // whether or not a replacement is made. Otherwise the placeholder stays with its children
        // as built.
        if(lhs instanceof StringToken) {
            String sheetName = ((StringToken)lhs).getValue();
            //get the rhs
            FormulaToken2 rhs = current.getChild(1);

            //convert the rhs into the proper ref-token
            FormulaToken2 replace = toRefToken(state.resolveIndex(sheetName), rhs);

            // A null replacement leaves the placeholder in place. The placeholder is the parent's
            // last child, so removing it and appending the replacement keeps the order.
            if(replace != null) {
                //move the remaining children over to the new token
                for(int ctr = 2; ctr < current.getChildCount(); ctr++) {
                    // Children after the sheet name and the reference, from index 2 on, move to
                    // the new token.
                    replace.addChild(current.getChild(ctr));
                }

                //replace the place-holder in the parent
                prev.removeChild(current);

                //set the new current
                current = replace;

                //add current to parent
                prev.addChild(current);
            }

            //possibly deferred work
            hasDeferredName = true;
        }

        current = prev;

        return arg;
    }

    /**
     * Returns null for any right side it does not handle; an ErrorToken with a code other than
     * 0x17 throws.
     */
    protected FormulaToken2 toRefToken(int refSheetIdx, FormulaToken2 rhs) {
        if(rhs instanceof RefToken2) {
            CellRange ref = ((RefToken2) rhs).getReference();
            ExternBookRef sheetRef = (ExternBookRef)document.getSheetList().get(refSheetIdx);

            // Both corners take the first row and column, so the 3D reference always covers one
            // cell.
            AreaReference ploc = new AreaReference(
                                                          sheetRef.getFirstTab(),
                                                          ! ref.isFrozenPanes(),
                                                          ref.getFirstRow(),
                                                          ! ref.isSplitPanes(),
                                                          ref.getFirstColumn(),
                                                          sheetRef.getLastTab(),
                                                          ! ref.isFrozenPanes(),
                                                          ref.getFirstRow(),
                                                          ! ref.isSplitPanes(),
                                                          ref.getFirstColumn()
                                                          );

            //set the extern name index
            ploc.setTypeCode(refSheetIdx);

            //convert the reference into a 3d reference
            return new Ref3DToken(ploc);
        } else if(rhs instanceof CellRefToken) {
          CellRefToken cellRef = (CellRefToken)rhs;

          ExternBookRef sheetRef = (ExternBookRef)document.getSheetList().get(refSheetIdx);

          // When the entry's book index equals the name-table count, the existing name token is
          // kept and only given the first tab as its sheet index; otherwise a 3D name token is
          // built.
          if(sheetRef.getBookIndex() == document.getNameTable().getCount()) {
              cellRef.setSheetIndex(sheetRef.getFirstTab());

              return cellRef;
          }

          return new Ref3DCellToken(refSheetIdx, ((CellRefToken)rhs).getName());
        } else if (rhs instanceof ReferenceErrorToken) {
          return new Ref3DErrorToken(refSheetIdx);
        } else if (rhs instanceof ErrorToken) {
          // 0x17 equals 23, the same code that visit(ErrorCodeNode) turns into a
          // ReferenceErrorToken.
          if(((ErrorToken)rhs).getErrorCode() == 0x17)
              return new Ref3DErrorToken(refSheetIdx);
          throw new RuntimeException();
        }

        return null;
    }

    protected void attachOperand(TypedRefToken root, FormulaToken2 cell, FormulaToken2 call) {
        boolean skipWhitespace = false;

        // Whitespace handling is skipped only for a name followed by parentheses, where the name
        // is a known function.
        if(( cell instanceof CellRefToken) && (call instanceof ParenToken)) {
            //is this a fn-name?
            skipWhitespace = isFunctionName(call, (CellRefToken)cell);
        } // end if fn()

        if(! skipWhitespace) {
            //append potential whitespace
            FormulaUtils.moveSpaces(call, current);

            //get the last child
            FormulaToken2 tail = current.getChild(current.getChildCount() - 1);

            // After the spaces are moved, the last child decides the outcome. Kind 1 gains a new
            // kind-0 entry; kind 0 loses one from its count and is removed at a count of one.
            if(tail instanceof WhitespaceToken) {
                WhitespaceToken oddity = (WhitespaceToken)tail;

                if(oddity.getKind() == 1) {
                    WhitespaceToken another = new WhitespaceToken((byte)0, 256);
                    current.addChild(another);
                } else if(oddity.getKind() == 0) {
                    //drop one trailing whitespace entry
                    if(oddity.getCount() > 1)
                        oddity.setCount(oddity.getCount() - 1);
                    else
                      current.removeChild(tail);
                }
            } // end of potential whitespace
        }
    }

    /**
     * This uses the same lookup order as visit(FlagNode): registry index, then special names, then
     * findFunction.
     */
    protected boolean isFunctionName(FormulaToken2 src, CellRefToken fnN) {
        String name = fnN.getName().toUpperCase(Locale.US);
        FunctionRegistry funcs = document.getFunctionSet();
        int fnIdx = funcs.indexOf(name);

        // special names are built as function 13
        if ((fnIdx == -1) && funcs.isSpecialName(name))
            fnIdx = 13;

        if(fnIdx == -1) {
            BaseFunction function = funcs.findFunction(name);

            if(function != null) return true;
            return false;

        }

        return true;

    }

}
