/*
 * Orders spreadsheet cell values for sorting: numbers by value, booleans false before true, and
 * strings by their first character, with a locale Collator breaking ties. getInstance caches one
 * instance per locale, and each constructor loads a locale-specific character list from the
 * classpath. setUseCharOrder chooses how first characters are ranked: either every one by that
 * list, or Latin letters by a built-in alphabet and all other characters by the list.
 */
package com.tf.cvcalc.doc.util;

import com.tf.common.debug.DebugFlags;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.Collator;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class CharOrderComparator implements Comparator {

	/**
	 * Rank of each UTF-16 code unit, indexed by char value: its 1-based position in the loaded
	 * list, or 0 for characters not listed.
	 */
	private int[] charOrder;

	private Collator collator;
	
	private static Map instanceCache = null;

	/**
	 * Shared by every caller holding the cached instance for this locale, so setUseCharOrder
	 * changes sorting for all of them.
	 */
	private boolean useCharOrder;

	public static final CharOrderComparator getDefaultInstance() {
		return getInstance(Locale.ENGLISH);
	}

	/**
	 * Synchronized so that two threads asking for the same locale receive one instance; the cache
	 * itself is created on the first call.
	 */
	public static final synchronized CharOrderComparator getInstance(Locale locale) {
		if(instanceCache == null) {
			instanceCache = new Hashtable();
		}
		CharOrderComparator instance = (CharOrderComparator)instanceCache.get(locale);
		if(instance == null) {
			instance = new CharOrderComparator(locale);
			instanceCache.put(locale, instance);
		}
		
		return instance;
	}
	
	private CharOrderComparator(Locale locale) {
		collator = Collator.getInstance(locale);
		
		StringBuffer fileName = new StringBuffer("CharOrder");
		
		String localeStr = locale.toString();
		// Only these four exact locale strings get their own list; any other locale, e.g. "ko"
		// with no country, loads the English list.
		if(localeStr.equals("ko_KR")) {
			fileName.append("_ko");
		} else if(localeStr.equals("ja_JP")) {
			fileName.append("_ja");
		} else if(localeStr.equals("zh_CN")) {
			fileName.append("_zh_CN");
		} else if(localeStr.equals("zh_TW")) {
			fileName.append("_zh_TW");
		} else {
			fileName.append("_en");
		}
		fileName.append(".txt");
		try {
			InputStream in = CharOrderComparator.class.getResourceAsStream("/com/tf/cvcalc/doc/resources/sort/" + fileName.toString());
			Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			charOrder = new int[65536];
			int read = 0;
			// Starts at 1 so unlisted characters keep rank 0 and sort before every listed one; a
			// character listed twice keeps its later rank.
			int idx = 1;
			while((read = reader.read()) > -1) {
				charOrder[read] = idx;
				idx++;
			}
		} catch(Exception e) {
			if(DebugFlags.DEBUG) e.printStackTrace();
		}
		useCharOrder = false;
	}

	public int compare(Object obj1, Object obj2) {
		if ((obj1 instanceof Number) && (obj2 instanceof Number)) {
			if (((Number) obj1).doubleValue() < ((Number) obj2).doubleValue()) return -1;
			else if (((Number) obj1).doubleValue() > ((Number) obj2).doubleValue()) return 1;
		} else if (obj1 instanceof String && obj2 instanceof String) {
			String val1 = (String)obj1;
			String val2 = (String)obj2;
			// Empty strings sort first, and two empty strings are equal; this check must come
			// first because charAt(0) below needs at least one character.
			if(val1.equals("") && val2.equals("")) return 0;
			else if(!val1.equals("") && val2.equals("")) return 1;
			else if(val1.equals("") && !val2.equals("")) return -1;
			
			char c1 = val1.charAt(0);
			char c2 = val2.charAt(0);
			
			if(useCharOrder) {
				// Order of the loaded character table
				if(charOrder[c1] > charOrder[c2]) return 1;
				else if(charOrder[c1] < charOrder[c2]) return -1;
				else return collator.compare(val1, val2);					
			} else {
				//Latin
				boolean b1 = isLatinLetter(c1);
				boolean b2 = isLatinLetter(c2);
				// When both first characters are Latin, the built-in alphabet decides and
				// case-insensitive collation breaks ties; a Latin character paired with a
				// non-Latin one goes to the table branch below.
				if(b1 && b2) {
					int r = compareLatinLigatures(c1, c2);
					if(r == 0) {
						return collator.compare(val1.toUpperCase(), val2.toUpperCase());
					} else {
						return r;
					}
				} else {
					// Others
					int x1 = charOrder[c1];
					int x2 = charOrder[c2];
					if(x1 > x2) return 1;
					else if (x1 < x2) return -1;
					else
						return collator.compare(val1.toUpperCase(), val2.toUpperCase());
				}
			}
		}
		else if((obj1 instanceof Double) && (obj2 instanceof String)) {
            // A Double sorts before a String; other Number types paired with a String fall through
            // to the Comparable branch instead.
            return -1;
        }
        else if((obj1 instanceof String) && (obj2 instanceof Double)) {
            return 1;
        }
		else if ((obj1 instanceof Boolean) && (obj2 instanceof Boolean)) {
            if(!(Boolean)obj1 && (Boolean)obj2) {
                return -1;
            }
            else if((Boolean)obj1 && !(Boolean)obj2) {
                return 1;
            }
        }
        else if ((obj1 instanceof Comparable) && (obj2 instanceof Comparable)) {
        	return ((Comparable)obj1).compareTo(obj2);
        }
        else if (obj1 instanceof Boolean) {
        	return 1;
        }
        else if (obj2 instanceof Boolean) {
        	return -1;
        }

		// Equal numbers, equal booleans and any type pairs not handled above all compare as 0.
		return 0;
	}

	private static final boolean isLatinLetter(char c) {
		if((c >= 'A' && c <= 'Z') 
				|| (c >= 'a' && c <= 'z') 
				|| c == 'Æ'
				|| c == 'æ'
				|| c == 'ð'
				|| c == 'Ð'
				|| c == 'Œ'
				|| c == 'œ'
				|| c == 'ß'
				|| c == 'Þ'
				|| c == 'þ') return true;
		else 
			return false;
	}

	/**
	 * Ranks two Latin letters case-insensitively: æ falls between a and b, ð between d and e, œ
	 * between o and p, ß between s and t, and Þ between t and u. The same letter in either case
	 * returns 0.
	 */
	private static final int compareLatinLigatures(char c1, char c2) {
		int ret = 0;
		
		if(c1 == 'Æ') c1 = 'æ';
		if(c2 == 'Æ') c2 = 'æ';
		if(c1 == 'Ð') c1 = 'ð';
		if(c2 == 'Ð') c2 = 'ð';
		if(c1 == 'Œ') c1 = 'œ';
		if(c2 == 'Œ') c2 = 'œ';
		// Þ is folded to its capital because the +32 step below only lowers A–Z, so Þ would
		// otherwise stay unchanged.
		if(c1 == 'þ') c1 = 'Þ';
		if(c2 == 'þ') c2 = 'Þ';
		
		char c1_ = (char)((c1 >= 'A' && c1 <= 'Z') ? c1 + 32 : c1);
		char c2_ = (char)((c2 >= 'A' && c2 <= 'Z') ? c2 + 32 : c2);
		
		switch(c1_) {
		case 'æ':
			if(c2_ == 'a') ret = 1;
			else if(c2_ >= 'b' && c2_ <= 'z'
					|| c2_ == 'ð' 
					|| c2_ == 'œ'
					|| c2_ == 'ß'
					|| c2_ == 'Þ') ret = -1; 
			break;
			
		case 'ð':
			if((c2_ >= 'a' && c2_ <= 'd') || c2_ == 'æ') ret = 1;
			else if(c2_ >= 'e' && c2_ <= 'z'
					|| c2_ == 'œ'
					|| c2_ == 'ß'
					|| c2_ == 'Þ') ret = -1; 
			break;
			
		case 'œ':
			if((c2_ >= 'a' && c2_ <= 'o') || c2_ == 'æ' || c2_ == 'ð') ret = 1;
			else if(c2_ >= 'p' && c2_ <= 'z' || c2_ == 'ß' || c2_ == 'Þ') ret = -1;
			break;
			
		case 'ß':
			if((c2_ >= 'a' && c2_ <= 's') || c2_ == 'æ' || c2_ == 'ð' || c2_ == 'œ') ret = 1;
			else if((c2_ >= 't' && c2_ <= 'z') || c2_ == 'Þ') ret = -1;
			break;
			
		case 'Þ':
			if((c2_ >= 'a' && c2_ <= 't') || c2_ == 'æ' || c2_ == 'ð' || c2_ == 'œ' || c2_ == 'ß') ret = 1;
			else if((c2_ >= 'u' && c2_ <= 'z')) ret = -1;
			break;
			
		// Here c1 is a plain letter; against a ligature, e.g. 'c' vs 'æ', the test c1_ >= 'b'
		// gives 1.
		default:			
			switch(c2_) {
			case 'æ':
				ret = (c1_ >= 'b') ? 1 : -1;
				break;
				
			case 'ð':
				ret = (c1_ >= 'e') ? 1 : -1;
				break;
				
			case 'œ':
				ret = (c1_ >= 'p') ? 1 : -1;
				break;
				
			case 'ß':
				ret = (c1_ >= 't') ? 1 : -1;
				break;
					
			case 'Þ':
				ret = (c1_ >= 'u') ? 1 : -1;
				break;
				
			// Two plain letters compare by their lowercase codes, so 'B' vs 'a' gives 1.
			default:
				if(c1_ > c2_) ret = 1;
				else if(c1_ < c2_) ret = -1;
			}
		}
		
		return ret;
	}
	
	public boolean getUseCharOrder() {
		return useCharOrder;
	}

	public void setUseCharOrder(boolean useCharOrder) {
		this.useCharOrder = useCharOrder;
	}
	
}
