package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.ExternBookRef;
import com.tf.cvcalc.doc.FormattedText;
import com.tf.cvcalc.doc.SheetLoader;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.util.FileUtil;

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

        String text = book.getName(sheet1);
        if (sheet1 != sheet2)
        {
            text += ":" + book.getName(sheet2);
        }
        boolean quoted = needsQuotes(book.getName(sheet1)) || needsQuotes(book.getName(sheet2));
        String path = getBookName(ref.getBookIndex());
        if (path != null)
        {
            // another workbook by its folder (if any) and name: 'D:\dir\[Book.xls]Sheet'
            int name = path.lastIndexOf('\\') + 1;
            text = path.substring(0, name) + "[" + path.substring(name) + "]" + text;
            quoted |= needsQuotes(SheetLoader.stripExtension(path));
        }
        return quoted ? "'" + text + "'" : text;
    }

    /**
     * Tells whether a sheet name, folder or book name needs the whole sheet
     * text in quotes (ReferenceFormatter's rule).
     */
    private static boolean needsQuotes(String name)
    {
        return !ReferenceFormatter.quoteName(name).equals(name);
    }

    /**
     * Returns the path of the workbook the name table entry (supbook) at the
     * index stands for, or null when the entry names no other workbook.
     */
    public String getBookName(int bookIndex)
    {
        ExportRange book = (ExportRange) workbook.getNameTable().getItem(bookIndex);
        if (book == null || book.getFont() == null)
        {
            return null;
        }
        return toText(book.getFont());
    }

    /**
     * Returns the path of the workbook of the supbook at the index, or null
     * when the supbook is not another workbook (this workbook, add-ins).
     */
    public String getSupBookName(int index)
    {
        return getBookName(index);
    }

    /**
     * Turns the encoded path of a referenced workbook into path text: the 0x03
     * separators become '\\'; the drive type (the text's end offset) tells
     * whether the first character is the drive letter ('@' for a UNC path) (1),
     * the path starts at the root of this workbook's drive (2) or is relative
     * to this workbook's folder (others; left relative).
     */
    public String toText(FormattedText encoded)
    {
        String text = encoded.getText().replace('\u0003', '\\');
        switch (encoded.getEnd())
        {
            case 1:
                if (text.length() == 0)
                {
                    return text;
                }
                if (text.charAt(0) == '@')
                {
                    return "\\\\" + text.substring(1);
                }
                return text.charAt(0) + ":\\" + text.substring(1);
            case 2:
                return FileUtil.getDriveRoot(workbook.getPrintSettings().getStringProperty("String Path", null)) + "\\" + text;
            default:
                return text;
        }
    }
}
