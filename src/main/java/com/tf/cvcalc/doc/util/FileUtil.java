package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.doc.FormattedText;
import com.tf.cvcalc.doc.KeyedArray;
import com.tf.cvcalc.doc.RangeSet;
import com.tf.cvcalc.doc.Span;

import java.awt.Toolkit;
import java.util.List;
import java.util.Locale;

public class FileUtil {
	/*
	 * Returns:
	 *   The system-dependent filename delimiter string.
	 */
	public static String getFileSeparator () {
  		return System.getProperty ("file.separator", "\\");  //$NON-NLS-1$
	}

	/**
	 * Get the parent of the file. "C:\Temp\Test.txt" -> "C:\Temp\"
	 */
	public static final String getParentDirectory(String fileName) {
		// '\' counts as a separator too
		String parentDir = fileName.substring(0, 
			fileName.replace('\\', '/').lastIndexOf("/") + 1); //$NON-NLS-1$
		return parentDir;
	}

	/**
	 * Get the drive name in the windows type filename. (ex. "C:\Temp\" -> "C:")
	 */
	public static final String getDriveRoot(String fileName) {
		String fileSeparator = System.getProperty("file.separator", "\\"); //$NON-NLS-1$
		if(isHttpUrl(fileName)) {
			fileSeparator = "/"; //$NON-NLS-1$
		}
		int driveTokenIndex = fileName.indexOf(":" + fileSeparator); //$NON-NLS-1$
		if (driveTokenIndex == -1) {
			if (fileName.indexOf(":") == 1) { //neither "C:\" nor "C:/" //$NON-NLS-1$
				return fileName.substring(0, 2);
			} else {
				return null;
			}
		} else {
			return fileName.substring(0, driveTokenIndex + 1);
		}
	}

	/**
	 * Get the file name. (document.sxc)
	 */
	public static final String getFileName(String fileName) {
		fileName = fileName.replace('\\', '/');
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}
  	
  
  	public static final Locale[] KOREAN_LOCALES = { Locale.KOREA, Locale.KOREAN };
	/** Is a locale of Korea ? */
	public static boolean isKoreanLocale(Locale locale) {
		int len = KOREAN_LOCALES.length;
		for(int i = 0; i < len; i++) {
			if(KOREAN_LOCALES[i].equals(locale)) {
				return true;
			}
		}
		return false;
	}
  
  	/**
  	 * return a value of the object or the default value.
  	 * @param o object to make a integer value.
  	 * @param defaultValue default value when the object is null or isn't integer.
  	 * @return the int type value of the object.
  	 */
	public static int toIntOrDefault(Object o, int defaultValue) {
	    if (o == null || o instanceof Integer == false) {
	        return defaultValue;
	    }
	    return ((Integer)o).intValue();
	}
	
	public static boolean matchesWildcard(String text, String search, boolean strict) {
		
		boolean containsWildCard = false;
		
		if(hasWildcard(search)) {
			search = escapeRegex(search);
		}
		
		int idxStar = 0;
		while((idxStar = search.indexOf("*", idxStar)) != -1) {
			containsWildCard = true;
			search = search.substring(0, idxStar) + ".*" + search.substring(idxStar+1); //$NON-NLS-1$
			idxStar += 2;
		}
		
		int idxQst = 0;
		while((idxQst = search.indexOf("?", idxQst)) != -1) {
			containsWildCard = true;
			search = search.substring(0, idxQst) + "." + search.substring(idxQst+1); //$NON-NLS-1$
			idxQst += 1;
		}
		
		if(containsWildCard) {
			return text.matches(search);
		} else if(strict)
			return text.equals(search);
		else 
			return text.startsWith(search);
	}
	
	private static String escapeRegex(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ("\\.[]{}()+^$|".indexOf(c) != -1) { //$NON-NLS-1$
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	public static boolean hasWildcard(String search) {
		if(search.indexOf("*") > -1) return true; //$NON-NLS-1$
		if(search.indexOf("?") > -1) return true;		 //$NON-NLS-1$

		return false;
	}

    /**
     * Converts the path of the end file to a path relative to the begin file.
     * @param beginFile The path of the referring file.
     * @param endFile The path of the referenced file.
     * @return The path with '/' turned into the 0x03 separator and brackets removed.
     */
	public static FormattedText toRelativePath(String beginFile, String endFile) {
	    int refMode = 1;
	    int drvType = -1;
	    String breakMetaChars = ""; 
	    if(beginFile==null) return new FormattedText("", null, refMode, drvType);
	    String prefix = beginFile.substring(0, beginFile.indexOf(getFileName(beginFile)));
	    String endPath;

	    if(endFile.startsWith(prefix)) {
	        endPath = endFile.substring(prefix.length()).replace('\\', '/');;
	    } else {
		    String beginPath = getDriveRoot(beginFile);
		    String endPath_ = getDriveRoot(endFile);
		    
		    if ((beginPath != null) ? beginPath.equals(endPath_) : (endPath_ == null)) {
		        drvType = 2;
		    } else {
		        if(beginPath!=null && endPath_ == null) {
		            endPath_ = beginPath;
		        } else if(beginPath ==null && endPath_ == null) {
		            endPath_ = getDriveRoot(beginFile);
		        }
		        drvType = 1;
		        // Starts with the drive letter.
		        breakMetaChars = breakMetaChars + endPath_.toCharArray()[0];
		    }

		    // Convert a path that does not contain a drive string.
		    endPath = endFile.substring((endPath_ != null) ? endPath_.length() : 0)
		                      .replace('\\', '/')
		                      .substring(1);
	    }
		    
	    // Convert separators and drop brackets
	    char[] data = endPath.toCharArray();
	    
	    for(int i = 0; i < data.length; i++) {
	        char c = data[i];
            if (c == '/') {
                // '/' becomes the 0x03 separator.
                breakMetaChars += '\u0003';
            } else { 
                if (c == '[' || c == ']') {
                    // brackets are dropped
                } else {
                    breakMetaChars += data[i];
                }
            }
	    }
	    return new FormattedText(breakMetaChars, null, refMode, drvType);
	}
	
    /**
     * Whether the path is that of Http.
     */
    public static boolean isHttpUrl(String path) {
        if (path == null) {
            return false;
        } else {
            path = path.toLowerCase(Locale.US);
            return path.startsWith("http://"); //$NON-NLS-1$
        }
    }

    /**
     * Whether the path ends with xml.
     */
    public static boolean isXmlFile(String path) {
        if (path == null) {
            return false;
        } else {
            path = path.toLowerCase(Locale.US);
            return path.endsWith(".xml"); //$NON-NLS-1$
        }
    }

    /**
     * Whether the path ends with htm is or html.
     */
    public static boolean isHtmlFile(String path) {
        if (path == null) {
            return false;
        } else {
            path = path.toLowerCase(Locale.US);
            return path.endsWith(".htm") || path.endsWith(".html"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Whether the path ends with xlsx.
     */
    public static boolean isXlsxFile(String path) {
        if (path == null) {
            return false;
        } else {
            path = path.toLowerCase(Locale.US);
            return path.endsWith(".xlsx"); //$NON-NLS-1$
        }
    }

    /**
     * Whether the path ends with csv.
     */
    public static boolean isCsvFile(String path) {
        if (path == null) {
            return false;
        } else {
            path = path.toLowerCase(Locale.US);
            return path.endsWith(".csv"); //$NON-NLS-1$
        }
    }
    
    /**
     * Whether the path ends with .txt.
     */
    public static boolean isTxtFile(String path) {
        if (path == null) {
            return false;
        } else {
            path = path.toLowerCase(Locale.US);
            return path.endsWith(".txt"); //$NON-NLS-1$
        }
    }
    
    public static final Toolkit DEFAULT_TOOLKIT = Toolkit.getDefaultToolkit();
    
    /**
     * collect all cells to one array
     */
    public static KeyedArray collectAllCells(RangeSet rangeSet) {
        KeyedArray spanSet = new KeyedArray();
        if (rangeSet.getMaxLevel() > 0) {
            for (int i = 1; i <= rangeSet.getMaxLevel(); i++) {
                List spans = rangeSet.getLevel(i);
                for (int j = 0; j < spans.size(); j++) {
                    Span span = (Span) spans.get(j);
                    spanSet.add(span);
                }
            }
        }
        return spanSet;
    }
    
    
    /**
     * Gets whether the name string contains any special chars.
     * 
     * @param name A string of which name to check.
     * @return True if the name contains a space or a character in the ranges 0x20-0x2F, 0x3A-0x40,
     * 0x5C-0x5E or 0x7B-0x7E.
     */
    public static boolean containsSpecialChar(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 0x20 && c <= 0x2f) || (c >= 0x3a && c <= 0x40) || (c >= 0x5c && c <= 0x5e) 
                    || (c >= 0x7b && c <= 0x7e)) return true;
        }
        return false;
    }
    
}
