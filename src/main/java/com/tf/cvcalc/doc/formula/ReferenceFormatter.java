/*
 * Supplies sheet-name text for formula display by looking up an ExternBookRef and its name-table
 * entry, using a caller-supplied map from book index to the number shown in square brackets.
 */
package com.tf.cvcalc.doc.formula;

import java.util.Map;

import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.util.FileUtil;

public class ReferenceFormatter extends FormulaResolver
{

    private Map sheetNames;


    public ReferenceFormatter(Workbook workBook, Map sheetNames)
    {
        super(workBook);
        this.sheetNames = sheetNames;
    }

    @Override
    public String getSheetName(int index)
    {
        ExternBookRef ref = (ExternBookRef) workbook.getSheetList().getItem(index);

        int bookIndex = ref.getBookIndex();
        int sheet1 = ref.getFirstTab();
        int sheet2 = ref.getLastTab();

        ExportRange book = (ExportRange) workbook.getNameTable().getItem(bookIndex);

        // Equal first and last tabs give one sheet name; different tabs give first:last, quoted as
        // a whole.
        if (sheet1 == sheet2)
        {
            // Both tabs at 65534 produce only the bracketed book number, unquoted, with 0 when the
            // map has no entry.
            if(sheet1 == 65534 && sheet2 == 65534)
            {
                Integer internalBookIndex = (Integer) sheetNames.get(bookIndex);
                if(internalBookIndex == null)
                    internalBookIndex = new Integer(0);
                return "[" + internalBookIndex + "]";
            }
            else if (book.isLocked())
            {
                return quoteName(book.getName(sheet1));
            }
            else
            {
                return quoteName("[" + sheetNames.get(bookIndex) + "]" +
                        book.getName(sheet1));
            }
        }
        else
        {
            if (book.isLocked())
            {
                return quoteName(book.getName(sheet1) + ":" +
                        book.getName(sheet2));
            }
            else
            {
                return quoteName("[" + sheetNames.get(bookIndex) + "]" +
                        book.getName(sheet1) + ":" + book.getName(sheet2));
            }
        }
    }


    /**
     * Quotes when the name starts with a digit or FileUtil reports a special character; the name
     * must be non-empty because its first char is read.
     */
    static String quoteName(String name)
    {
        if (Character.isDigit(name.charAt(0)) || FileUtil.containsSpecialChar(name))
            return "'" + name + "'";

        return name;
    }
}
