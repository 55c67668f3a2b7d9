/*
 * Searches a formula token tree for an optional function, or for a cell or external name whose
 * stored data passes FormulaRecordDetector.matches25. A single found flag is shared by all visits,
 * and once it is set most visits stop descending. Visiting the root always walks its children. If
 * a match was found, it then places an AttrToken2 at the end of the root's first-child chain. Call
 * reset before reusing an instance on another tree.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.DefinedName;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.NamedBlob;
import com.tf.cvcalc.doc.NamedItemList;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.func.BaseFunction;

public class ReferenceCheckVisitor implements FormulaVisitor {
    /**
     * Set by the first match and kept until reset, so later branches are skipped.
     */
    private boolean found = false;
    private Workbook context;

    ReferenceCheckVisitor(Workbook context) {
        this.context = context;
    }

    void reset() {
        found = false;
    }

    public void visit(ContainerToken token) {
        if (!found)
            token.visitChildren(this);
    }

    public void visit(RangeOperator token) {
        if (!found)
            token.visitChildren(this);
    }

    @Override
    public void visit(FuncVarToken token) {
        // Children are searched first. The function's own optional flag is checked only if none of
        // them matched.
        if (!found) {
            token.visitChildren(this);

            if (!found) {
                BaseFunction fun = token.getFunction();
                if (fun != null)
                    if (fun.isOptional()) {
                        found = true;
                    }
            }
        }
    }

    @Override
    public void visit(RootToken token) {
        // There is no found check here, so the root is searched even if found is still set from an
        // earlier tree.
        token.visitChildren(this);

        if (found) {
            visitNode((FormulaToken2) token);
        }
    }

    /**
     * Follows first children down. A MemBaseToken gets an AttrToken2 inserted in its parent one
     * slot earlier: index 3 gives 2, and index 0 stays 0. A whitespace leaf has its flags reset
     * instead. Any other leaf gets an AttrToken2 appended as its child.
     */
    private void visitNode(FormulaToken2 pxg) {
        if (pxg instanceof MemBaseToken) {
            FormulaToken2 parent = pxg.getParent();
            int index = parent.indexOf(pxg);
            int newIndex = (index > 0) ? index - 1 : 0;
            AttrToken2 sumr = new AttrToken2();

            parent.insertChild(newIndex, sumr);
        } else if (pxg.getChildCount() > 0) {
            FormulaToken2 node = pxg.getChild(0);
            this.visitNode(node);
        } else if (pxg instanceof WhitespaceToken) {
            ((WhitespaceToken) pxg).resetFlags();
        } else {
            pxg.addChild(new AttrToken2());
        }
    }

    public void visit(WhitespaceToken token) {

    }

    @Override
    public void visit(FuncToken token) {
        if (!found) {
            token.visitChildren(this);

            if (!found) {
                BaseFunction fun = token.getFunction();
                if (fun != null)
                    if (fun.isOptional()) {
                        found = true;
                    }
            }
        }
    }

    @Override
    public void visit(CellRefToken token) {
        if (found) {
            return;
        }

        final String refName = token.getName();

        // check Cell name reference
        DefinedName name = context.getCellStore().findName(refName);
        if (name != null) {
            byte[] data = name.getData();
            if (data != null) {
                found = FormulaRecordDetector.matches25(context, data);
            }
        }
    }

    @Override
    public void visit(Ref3DCellToken token) {
        if (found) {
            return;
        }

        final String refName = token.getName();
        final int nameIndex = token.getNameIndex();

        // The sheet-list entry at the name index supplies a book index, which selects the
        // ExportRange. Names in a locked range are never searched.
        final ExternBookRef externalRef = (ExternBookRef) context.getSheetList().get(nameIndex);
        final ExportRange exportRange = (ExportRange) context.getNameTable().get(externalRef.getBookIndex());

        if (!exportRange.isLocked()) {
            final NamedItemList nameList = exportRange.getLayout();
            final int index = nameList.indexOfName(refName);
            // A negative index means the name is absent from the range's layout.
            if (index > -1) {
                final NamedBlob name = (NamedBlob) nameList.get(index);
                if (name != null) {
                    final byte[] data = name.getData();
                    if (data != null) {
                        found = FormulaRecordDetector.matches25(context, data);
                    }
                }
            }
        }
    }

    /**
     * Array tokens are not searched.
     */
    @Override
    public void visit(ArrayToken token) {
        // do nothing
    }

    @Override
    public void visit(MemAreaToken token) {
        if (!found)
            token.visitChildren(this);
    }

    @Override
    public void visit(MemAreaNode token) {
        if (!found)
            token.visitChildren(this);
    }

    @Override
    public void visit(MemBaseToken token) {
        if (!found)
            token.visitChildren(this);
    }
}
