package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.format.Cell;
import com.tf.cvcalc.base.format.CellFormat;
import com.tf.common.debug.DebugFlags;
import com.tf.cvcalc.doc.func.BaseFunction;

/**
 * A 'toolkit' class with several unrelated static methods that are needed by
 * the document model.
 */
public class DocUtils {

    /**
     * Two null arrays are equal, and one null array equals nothing. Otherwise elements are
     * compared in order with equals.
     */
    public static boolean arrayEquals( CellRange[] r1, CellRange[] r2 ) {
        if ( r1 == null && r2 == null ) return true;

        if ( r1 == null && r2 != null || r1 != null && r2 == null ) return false;

        if ( r1.length != r2.length ) return false;

        for ( int i = 0; i < r1.length; i++ )
            if ( !r1[i].equals( r2[i] ) ) return false;

        return true;
    }

    /**
     * This method will take a selection and split it into multiple ranges based
     * on the specified page breaks for this sheet.
     */
    public static ParsedFormula splitAtPageBreaks(CVSheet sheet, ParsedFormula selection) {
        ParsedFormula result = new ParsedFormula();
        for (int i = 0; i < selection.getSize(); i++) {
            CellRange range = selection.getRange( i );
            int firstRow = range.getFirstColumn();
            int lastRow = range.getLastColumn();
            int start = range.getFirstRow();
            // The scan is clamped to the range's own getFirstRow..getLastRow, so only positions
            // inside the range can split it.
            int firstCol = Math.max(range.getFirstRow(), sheet.findColumnWidth( firstRow, lastRow, true ));
            int lastCol = Math.min(range.getLastRow(), sheet.findLastIndexInFlag( firstCol, firstRow, lastRow, true ));
            boolean newRange = false;
            // Each j where getCellRefs().findItem finds an entry ends the current piece at j - 1,
            // and further hits in the same run only move start. The next piece starts at the first
            // miss after the run. Example: start 1 with hits at 4 and 5 gives pieces 1..3 and
            // 6..getLastRow.
            for (int j = firstCol; j <= lastCol; j++) {
                if (sheet.getCellRefs().findItem( j, firstRow, lastRow ) != null) {
                    if (!newRange) {
                        result.appendRange( start, firstRow, j - 1, lastRow );
                        start = j;
                        newRange = true;
                    } else start = j;
                } else {
                    if (newRange) {
                        start = j;
                        newRange = false;
                    }
                }
            }
            // When the run reaches lastCol, the final piece starts one past the last hit.
            if (newRange) start++;
            result.appendRange( start, firstRow, range.getLastRow(), lastRow );
        }
        result.setTokenClass( selection.getTokenClass() );
        return result;
    }

    /**
     * Returns whether the first of two cell reference types takes precedence
     * over the second.
     */
    public static boolean isBreakPrecedence(byte type1, byte type2) {
        // Ranks, highest first: 10, 3, 2, then 58/66/50/42, then 1. Because type1 is tested first,
        // two equal ranked types give true, and two types with no rank give false.
        if (type1 == 10) return true;
        if (type2 == 10) return false;
        if (type1 == 3) return true;
        if (type2 == 3) return false;
        if (type1 == 2) return true;
        if (type2 == 2) return false;
        if (type1 == 58 || type1 == 66 || type1 == 50 || type1 == 42)
            return true;
        if (type2 == 58 || type2 == 66 || type2 == 50 || type2 == 42)
            return false;
        if (type1 == 1) return true;
        if (type2 == 1) return false;
        return false;
    }

    /**
     * Returns the path without the part from its last '.' on. A path without a
     * '.' is returned unchanged.
     */
    public static String stripExtension(String path) {
        // The last '.' is searched for in the whole path, including directory names.
        if (path != null && path.lastIndexOf('.') != -1) return path.substring(0, path.lastIndexOf('.'));
        return path;
    }

    /**
     * This method returns the parent directory of the specified path. Only a
     * path that contains a backslash is processed; its backslashes are turned
     * into forward slashes first. Any other path is returned unchanged.
     * 
     * @param path
     *            Path to return the parent directory for.
     * @return The parent directory of the specified path.
     */
    public static String parentPath(String path) {
        // Example: "a\b\c.txt" gives "a/b", while "a/b/c.txt" has no backslash and comes back
        // unchanged.
        if (path == null || path.lastIndexOf('\\') == -1) return path;
        path = path.replace('\\', '/');
        int index = path.lastIndexOf('/');
        if (index == -1) return null;
        return path.substring(0, index);
    }

    /**
     * This method returns the parent directory of the specified path, using
     * backslashes as separators. Forward slashes are turned into backslashes
     * first. A path without a '.' is returned unchanged, a path without any
     * separator gives null.
     * 
     * @param path
     *            Path to return the parent directory for.
     * @return The parent directory of the specified path.
     */
    public static String parentWindowsPath(String path) {
        // Example: "a/b/c.txt" gives "a\b".
        if (path == null || path.lastIndexOf('.') == -1) return path;
        path = path.replace('/', '\\');
        int index = path.lastIndexOf('\\');
        if (index == -1) return null;
        return path.substring(0, index);
    }

    /**
     * This method returns the file name for the specified path. If the path
     * contains a file extension this is also included. A path without a '.' is
     * returned unchanged.
     * 
     * @param path
     *            The path to return the filename from.
     * @return The file name for the specified path.
     */
    public static String fileName(String path) {
        if (path == null || path.lastIndexOf('.') == -1) return path;
        path = path.replace('\\', '/');
        // With no separator, lastIndexOf gives -1, so the whole path is returned. Example:
        // "C:\dir\x.txt" gives "x.txt".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Applies some extra rounding to correct the imprecision of floating point
     * numbers.
     */
    public static double roundForDisplay(double value) {
        return formatDoubleDisplay( value );
    }

    public static double formatDoubleDisplay( double value ) {
        // Double.toString writes the exponent with 'E', hence the lowercase. NaN and Infinity have
        // no '.' and are returned unchanged.
        String sValue = Double.toString( value ).toLowerCase();
        int dotIndex = sValue.indexOf( '.' );
        int expIndex = sValue.indexOf( 'e' );

        boolean isFraction = Math.abs( value ) < 1;

        boolean isRound = ( value % 1 == 0 ) ;
        // A minus sign moves dotIndex one place right, so the extra digit keeps the decimal count
        // equal: 123.456 and -123.456 both round to 12 decimals.
        int precision = value < 0 ? 16 : 15 ; 
        // Whole numbers are returned as they are. Example: 0.1 + 0.2 prints as
        // 0.30000000000000004, is rounded to 15 decimals and gives 0.3.
        if ( dotIndex > -1 && expIndex == -1 && !isRound ) {
            if ( !isFraction ) precision = precision - dotIndex;
            double dRet = roundToDecimals( value, precision );
            return dRet;
        } else if ( dotIndex > -1 && expIndex > -1 ) {
            if ( !isFraction ) precision = precision - dotIndex;
            double valBeforeExp = roundToDecimals( Double.parseDouble( sValue.substring( 0, expIndex ) ), precision );
            return Double.parseDouble( Double.toString( valBeforeExp ) + sValue.substring( expIndex ) );
        }
        return value;
    }

    private static double roundToDecimals( double d, int c ) {
        double roundingError = 0.0d;
        long p = BaseFunction.toLong( new Double( d ) );
        // Values equal to their long conversion come back unchanged. Otherwise only d - p is
        // scaled by 10^c and rounded, then added back to p.
        if ( p == d ) return d;
        roundingError = Math.round( Math.pow( 10, c ) * ( d - new Long( p ).doubleValue() ) ) / Math.pow( 10, c );
        return p + roundingError;
    }

    /**
     * Rounds a value as the number format of the given style asks for.
     */
    public final static double roundByStyle(Workbook book, double val, short style) {
        try {
        	Cell cell = book.getNumberFormats().get( style );
            // A count above -1 is the number of decimals, -2 hands rounding to the format set, and
            // any other value leaves the number as is.
            int numDecimals = book.getFormatRegistry().getFormatType( cell.getFormatIndex() );
            double number = val;
            if ( numDecimals > -1 ) number = DocUtils.roundToDecimals( number, numDecimals );
            else if ( numDecimals == -2 ) {
            	CellFormat wrapper = book.getFormatRegistry().getFormat( cell.getFormatIndex() );
            	number = book.getFormatSet().applyRounding( wrapper.getFormatId(), val );
            }
            return number;
        } catch ( Exception e ) {
            if ( DebugFlags.enabled ) e.printStackTrace();
        }
        return val;
    }

    /**
     * Returns the position of the sheet in its workbook's sheet list, or -1 for
     * no sheet.
     */
    public final static int pageIndexOf(CVSheet cv) {
    	if ( cv == null ) return -1;
    	// Gives -1 only for a null sheet, otherwise whatever getSheetList().addCell gives for the
    	// sheet index.
    	return cv.getWorkbook().getSheetList().addCell( cv.getSheetIndex() );
    }

    /**
     * Returns the position of the given index in the workbook's sheet list, or
     * -1 for a negative index.
     */
    public final static int lookupIndex(Workbook book, int idx) {
        if ( idx < 0 ) return -1;
        return book.getSheetList().addCell( idx );
    }

    /**
     * This method returns the 'tab index' of the sheet entry at the given index,
     * or -1 for a negative index.
     */
    public final static int getCountAt(Workbook book, int idx) {
        if ( idx < 0 ) return -1;
        // The entry at idx must be an ExternBookRef, or the cast throws ClassCastException.
        return ((ExternBookRef)book.getSheetList().get( idx )).getFirstTab();
    }

    public final static int getCountFor(CVSheet sheet, int idx) {
        return getCountAt( sheet.getWorkbook(), idx );
    }
}
