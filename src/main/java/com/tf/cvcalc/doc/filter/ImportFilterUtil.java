package com.tf.cvcalc.doc.filter;

import com.tf.cvcalc.doc.DocumentProperties;
import com.tf.cvcalc.doc.DocumentRegistry;
import com.tf.cvcalc.doc.ExportRange;
import com.tf.cvcalc.doc.Workbook;
import com.tf.cvcalc.doc.util.FileUtil;
import com.tf.io.XFile;

import java.io.IOException;

/**
 * Helper methods for importing workbooks through the import filters.
 */
public class ImportFilterUtil {

    /**
     * Imports the workbook whose path is resolved from the given range.
     * @param context the binding context for the named range
     * @param exportRange the range that resolves to the path
     * @return the imported workbook, or null
     */
    public static final Workbook importFromContext(
        DocumentProperties context, ExportRange exportRange
    ) throws IOException {
        Workbook owner = null;
        try {
            String path = context.getBook().getFormulaContext().toText(
                exportRange.getFont());
            if (exportRange.getFont().getEnd() == -1) {
                // a relative path is relative to the folder of the referring workbook
                path = FileUtil.getParentDirectory(context.getStringProperty("String Path", null)) + path;
            }
            final int format = detectFormat(path);
            // create import filter
            FilterFactory factory = (FilterFactory) DocumentRegistry.getCurrent().getProperty((Object) "importFilterFactory");
            DocumentImportFilter filter = (DocumentImportFilter)factory.getFilter(format);
            DocumentProperties props = new DocumentProperties(filter.getDocument());
            props.setStringProperty("String Path", path);
            // execute filter
            FilterContext filterContext = new FilterContext(new XFile(path));
            filter.execute(filterContext);
            if (filter.canImport()) {
                owner = filter.getDocument();
            }
        } catch (IOException x) {
            throw x;
        } 
        return owner;
    }
    
    /**
     * Create a workbook using the content of a file with the given path.
     */
    public static final Workbook importFromPath(String path) throws IOException {
        Workbook owner = null;
        try {
            final int format = detectFormat(path);
            // create import filter
            FilterFactory factory = (FilterFactory) DocumentRegistry.getCurrent().getProperty((Object) "importFilterFactory");
            DocumentImportFilter filter = (DocumentImportFilter)factory.getFilter(format);
            DocumentProperties props = new DocumentProperties(filter.getDocument());
            props.setStringProperty("String Path", path);
            // execute filter
            FilterContext filterContext = new FilterContext(new XFile(path));
            filter.execute(filterContext);
            if (filter.canImport()) {
                owner = filter.getDocument();
            }
        } catch (IOException x) {
            throw x;
        } 
        return owner;
    }
    
    public static int detectFormat(String path) {
        if (FileUtil.isCsvFile(path)) {
            return DocumentImportFilter.VALUE_7_B; // csv file.
        } else if (FileUtil.isTxtFile(path)) {
            return DocumentImportFilter.VALUE_8_B; // text file.
        } else if (FileUtil.isXmlFile(path)){ 
            return DocumentImportFilter.VALUE_4_B;
        }
        else if (FileUtil.isHtmlFile(path)){
            return DocumentImportFilter.VALUE_3_B;
        } else if (FileUtil.isXlsxFile(path)) {
            return DocumentImportFilter.VALUE_12;
        } else {
            return DocumentImportFilter.VALUE_2_B; // should be xls file.
        }
    }
    
    /**
     * Checks if an input string ends with a given string.
     * <p>
     * Note: Only the input is converted to lowercase; the suffix is
     * compared as given.
     * @param input Input string.
     * @param suffix Given suffix.
     * @return This method returns true, if the lowercased input string ends with a given suffix.
     *      Otherwise, this method returns false.
     */
    public static boolean endsWithIgnoreCase(String input, String suffix){
    	
    	final String lcinput = input.toLowerCase();
    	if(lcinput.endsWith(suffix)){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Finds a file extension from a file path.
     * If there is no file extension in the path, this method returns null. 
     * @param filePath File path.
     * @return This method returns file extension. But sometimes this method returns null. 
     */
    public static String fileExtension(String filePath){
    	
    	int offset = filePath.lastIndexOf('.');
    	String ext = null;
    	if(offset>-1){
    		ext = filePath.substring(offset+1);
    	}
    	return ext;
    }
    
}
