package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.Workbook;

/**
 * FormulaState holds an {@link ArgumentFixer} and a
 * {@link ReferenceCheckVisitor} and applies them to a token list.
 */
public class FormulaState {
//========================================================================================
// Variables
//========================================================================================

    private ArgumentFixer compiler;
    
    private ReferenceCheckVisitor resolver;

//========================================================================================
// Constructors
//========================================================================================

    /** constructor */
    FormulaState(Workbook document) {
        compiler = new ArgumentFixer(document.getFunctionSet());

        resolver = new ReferenceCheckVisitor(document);
    }
    
//========================================================================================
// Implementation Methods
//========================================================================================

    /**
     * Resets the resolver.
     */
    void flush() {
        resolver.reset();
    }

    /**
     * Applies the compiler, then the resolver, to the list.
     */
    void writeTo(RootToken list) {
        list.accept(compiler);
        list.accept(resolver);
    }
}
