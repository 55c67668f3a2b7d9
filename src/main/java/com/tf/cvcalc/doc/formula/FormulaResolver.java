package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Workbook;

/**
 * Gives formula text the names behind the indexes that formula bytes
 * store: the sheet (or sheet range) an extern sheet index stands for.
 */
public class FormulaResolver
{

    protected Workbook workbook;


    public FormulaResolver(Workbook workbook)
    {
        this.workbook = workbook;
    }

    /**
     * Returns the sheet text, as put before '!', of the extern sheet index.
     */
    public String getSheetName(int index)
    {
        ExternBookRef ref = (ExternBookRef) workbook.getSheetList().getItem(index);

        int sheet1 = ref.getFirstTab();
        int sheet2 = ref.getLastTab();

        ExportRange book = (ExportRange) workbook.getNameTable().getItem(ref.getBookIndex());

        String text = book.getSheetName(sheet1);
        if (sheet1 != sheet2)
        {
            text += ":" + book.getSheetName(sheet2);
        }
        return text;
    }
}
