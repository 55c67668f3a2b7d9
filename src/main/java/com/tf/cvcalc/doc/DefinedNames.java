package com.tf.cvcalc.doc;

import com.tf.calc.doc.NameScanner;
import com.tf.cvcalc.doc.util.FileUtil;
import com.tf.cvcalc.doc.util.SortableVector;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class manages defined names. Defined names are functions,
 * names of cells and so on.
 * 
 */
public class DefinedNames {

	/**
	 * The position of each name is its code, and builtinNameCode and builtinNameFromCode map
	 * between the two, so these entries must keep their order.
	 */
	private static final String[] builtinNames = {
		"Consolidate_Area",
		"Auto_Open",
		"Auto_Close",
		"Extract",
		"Database",
		"Criteria",
		"Print_Area",
		"Print_Titles",
		"Recorder",
		"Data_Form",
		"Auto_Activate",
		"Auto_Deactivate",
		"Sheet_Title",
		"_FilterDatabase" };

	/** Defined names as DefinedName items */
	protected List entries;

	/** Workbook */
	protected Workbook workbook;

	/** The region used to parse references */
	private transient CellRange parseBuffer = new CellRange();

	/**
	 * Creates defined names
	 */
	public DefinedNames(Workbook wb) {
		workbook = wb;
		entries = new ArrayList();
	}

	/**
	 * Returns index of named entry or -1;
	 */
	public int indexOfName(String label) {
		for (int i = 0; i < entries.size(); i++) {
			DefinedName e = (DefinedName) entries.get(i);
			// Only loaded entries match, compared without regard to case. Sheet-scoped entries are
			// found by indexOfEntry or findEntry.
			if (e.isLoaded() && e.getDisplayName().equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the entry at the index or null;
	 */
	public DefinedName getEntry(int index) {
		if (index >= 0 && index < entries.size()) {
			return (DefinedName) entries.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Returns entry object or null;
	 */
	public DefinedName findName(String label) {
		for (int i = 0; i < entries.size(); i++) {
			DefinedName e = (DefinedName) entries.get(i);
			if (e.isLoaded() && e.getDisplayName().equalsIgnoreCase(label)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Returns the entry with the given name in the given sheet scope, or null.
	 */
	public DefinedName findEntry(String entryName, int sheetIndex) {
		for (int i = 0; i < entries.size(); i++) {
			DefinedName e = (DefinedName) entries.get(i);
			String eName = e.getDisplayName().toLowerCase();
			// Only entries that are not loaded and belong to the given sheet scope match.
			if (e.isLoaded() == false && e.getSheetIndexValue() == sheetIndex) {
				if (eName.equals(entryName.toLowerCase())) {
					return (DefinedName) entries.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the entry at the given entry index if the link referenced by the
	 * sheet index is locked, otherwise null.
	 */
	public DefinedName getEntryForSheet(int sheetIndex, int entryIndex) {
		// The sheet list item must be an ExternBookRef and its book index must select an
		// ExportRange, otherwise the casts throw.
		ExternBookRef externRef = (ExternBookRef) workbook.getSheetList().getItem(
				sheetIndex);
		ExportRange link = (ExportRange) workbook.getNameTable().getItem(externRef.getBookIndex());

		DefinedName entry = null;
		if (link.isLocked()) {
			// entryIndex must be a valid index, since entries.get throws otherwise.
			entry = (DefinedName) entries.get(entryIndex);
		}
		return entry;
	}

	/**
	 * Returns the index of the first loaded entry with data and the given name,
	 * or -1.
	 */
	public final int indexOfGlobalName(String label) {
		for (int i = 0; i < entries.size(); i++) {
			if (((DefinedName) entries.get(i)).getData() != null
					&& ((DefinedName) entries.get(i)).getDisplayName()
							.equalsIgnoreCase(label)
					&& ((DefinedName) entries.get(i)).isLoaded()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first entry with data, the given scope and the
	 * given name, or -1.
	 */
	public final int indexOfSheetName(String label, int scopeIndex) {
		for (int i = 0; i < entries.size(); i++) {
			DefinedName e = (DefinedName) entries.get(i);
			if (e.getData() != null && e.getSheetIndexValue() == scopeIndex
					&& e.getDisplayName().equalsIgnoreCase(label)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the list of defined names.
	 */
	public void setEntries(List list) {
		// The given list is kept, not copied, and every entry is evaluated and attached in list
		// order.
		entries = list;
		for (int i = 0; i < list.size(); i++) {
			attachEntry(i, (DefinedName) list.get(i));

		}
	}

	/**
	 * At first, find out whether there is or not the same defined name in the
	 * list of defined names. If there is, replacing the name. If there is not,
	 * adding the new defined name.
	 * 
	 */
	public int addOrReplace(DefinedName newEntry) {
		int idx;
		// find out whether there is or not the same defined name in the list of
		// defined names. If there is, replacing the name.
		if (newEntry.isLoaded()) {
			idx = indexOfName(newEntry.getDisplayName());
		} else {
			idx = indexOfEntry(newEntry.getDisplayName(), newEntry.getSheetIndexValue());
		}

		// The old entry is unlinked before it is overwritten, so its print titles are removed
		// under its old region. attachEntry then evaluates and applies the new one.
		if (idx > -1) {
			unlinkEntry((DefinedName) entries.get(idx));
			entries.set(idx, newEntry);
		} else {
			// If the same defined name is not exists, add the new defined name.
			entries.add(newEntry);
			idx = entries.size() - 1;
		}
		attachEntry(idx, newEntry);
		return idx;
	}

	/**
	 * Returns index of named entry or -1.
	 */
	public final int indexOfEntry(String entryName, int sheetIndex) {
		for (int i = 0; i < entries.size(); i++) {
			if (((DefinedName) entries.get(i)).getDisplayName()
					.equalsIgnoreCase(entryName)
					&& ((DefinedName) entries.get(i)).getSheetIndexValue() == sheetIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Stores entry data compiled from a compare operation. New entries get
	 * flags 0.
	 */
	public int storeEntry(String entryName, int scopeIndex, Region ref,
			boolean loaded) {
		int index;
		if (loaded) {
			index = indexOfName(entryName);
		} else {
			index = indexOfEntry(entryName, scopeIndex);
		}
		ref.setItemsFlag(true);
		byte[] formulaData = workbook.getFormulaEngine().getCompiler().compile(ref);

		// An existing entry only takes the new data when its data is null, as after removeEntry.
		// An entry that still has data is left as is and its index is returned.
		if (index != -1) {
			DefinedName e = getEntry(index);
			if (e.getData() == null) {
				unlinkEntry(e);
				e.setData(formulaData);
				attachEntry(index, e);
			}
			return index;
		} else {
			return storeEntryData(entryName, formulaData, scopeIndex, (short) 0,
					loaded);
		}
	}

	/**
	 * Stores whole entry data.
	 */
	public int storeEntryData(String entryName, byte[] formulaData,
			int scopeIndex, short flags, boolean loaded) {
		int index;
		if (loaded) {
			index = indexOfName(entryName);
		} else {
			index = indexOfEntry(entryName, scopeIndex);
		}

		DefinedName e = null;
		if (index > -1) {
			// If the same defined name exists in list, update that entry.
			e = getEntry(index);
			// Unlinking comes before setData and setIndex, so print titles are removed while the
			// entry still holds its old data and scope.
			unlinkEntry(e);
			e.setData(formulaData);
			e.setIndex(scopeIndex);
			e.setFlags(flags);
		} else {
			// If the same defined name is not exists, add the new defined name.
			e = createEntry(workbook, entryName, formulaData, scopeIndex, flags,
					loaded);
			entries.add(e);
			index = entries.size() - 1;
		}
		attachEntry(index, e);
		return index;
	}

	protected DefinedName createEntry(Workbook wb, String entryName,
			byte[] formulaData, int scopeIndex, short flags, boolean loaded) {
		return new DefinedName(wb, entryName, formulaData, scopeIndex, flags,
				loaded);
	}

	/**
	 * Remove the specified entry.
	 */
	public boolean removeEntry(int index) {
		return removeEntryItem(getEntry(index));
	}

	public boolean removeEntryItem(DefinedName item)
	{
		// Removed entries stay in the list with null data, so the indexes of other entries do not
		// move. A null item, or one already removed, gives false.
		if (item != null && item.getData() != null) {
			unlinkEntry(item);
			item.setData(null);
			item.setValue(null);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unreference the specified entry.
	 */
	protected void unlinkEntry(DefinedName entry) {
		if (!entry.isLoaded()) {
			CVSheet data = workbook.getSheet(entry.getSheetIndexValue());
			if (data != null) {
				data.removePrintTitles(entry, entry.asRegion());
			}
		}
	}

	/**
	 * Reference the specified entry.
	 */
	protected void attachEntry(int index, DefinedName e) {
		refreshEntry(e);
		if (!e.isLoaded()) {
			CVSheet data = workbook.getSheet(e.getSheetIndexValue());
			if (data != null) {
				data.applyPrintTitles(e, e.asRegion());

			}
		}
	}

	protected void refreshEntry(DefinedName e) {
		// loaded entries are decoded with -1 instead of a sheet index
		int refPage = e.isLoaded() ? -1 : e.getSheetIndexValue();
		// If evaluation throws, the previous value is kept.
		try {
			Object decodedData = workbook.getFormulaEngine().getEvaluator().evaluate(e.getData(), refPage);
			e.setValue(decodedData);
		}
		catch (Exception ex) {
			// Keep data
		}
	}

	/**
	 * Sets entry data for the specified entry.
	 */
	public void setEntryData(int index, byte[] data) {
		DefinedName e = getEntry(index);
		if (e != null) {
			unlinkEntry(e);
			e.setData(data);
			attachEntry(index, e);
		}
	}

	protected void setBytes(DefinedName e, byte[] data) {
		e.setData(data);
	}

	public void setEntryBytes(DefinedName e, byte[] data) {

		// If e is not in the list, indexOf gives -1 and nothing changes.
		setEntryData(indexOf(e), data);
	}

	/**
	 * Returns formula bytes.
	 * 
	 * @param name
	 *            Entry name.
	 * 
	 * @return Formula bytes of the entry, otherwise <code>null</code>.
	 */
	public byte[] getFormulaBytes(String name, int scopeIndex) {
		DefinedName e = findEntry(name, scopeIndex);
		return (e != null) ? e.getData() : null;
	}

	public byte[] getFormulaBytesByName(String label) {
		DefinedName e = findName(label);
		return (e != null) ? e.getData() : null;
	}

	/**
	 * Returns a sorted SortableVector of the names of the entries with data;
	 * sheet-level names are prefixed with their sheet name.
	 */
	public final SortableVector buildReferenceList() {
		SortableVector list = new SortableVector(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			// Removed entries (null data) and entries with flag sixteen are left out of the list.
			if (((DefinedName) entries.get(i)).getData() == null) {
				continue;
			}
			if (((DefinedName) entries.get(i)).isFlagSixteen()) {
				continue;
			}
			if (((DefinedName) entries.get(i)).isLoaded()) {
				list
						.addElement(((DefinedName) entries.get(i))
								.getDisplayName());
			}
			else if (isBuiltinName(((DefinedName) entries.get(i))
					.getDisplayName()) == false) {
				// Sheet-scoped names that are not builtin are listed as sheet!name. The sheet name
				// is put in single quotes when FileUtil finds a special character in it.
				String sheetName = workbook.getSheet(((DefinedName) entries
						.get(i)).getSheetIndexValue()).getName();
				if (FileUtil.containsSpecialChar(sheetName)) {
					sheetName = ("'" + sheetName + "'");
				}
				list.addElement(sheetName + '!'
						+ ((DefinedName) entries.get(i)).getDisplayName());
			}
		}
		list.sort();
		return (list);
	}

	/**
	 * Returns a list containing DefineName objects for the given sheet index.
	 */
	public List getEntriesForSheet(int sheetIndex) {
		List defNameList = new LinkedList();

		for (int i = 0; i < entries.size(); i++) {
			DefinedName defName = (DefinedName) entries.get(i);
			if (defName.isLoaded() == false
					&& defName.getSheetIndexValue() == sheetIndex) {
				defNameList.add(defName);
			}
		}

		return defNameList;
	}

	/**
	 * Returns the number of entries.
	 */
	public int count() {
		return entries.size();
	}

	/**
	 * Returns index of entry.
	 */
	public final int indexOf(DefinedName e) {
		if (e.isLoaded()) {
			return indexOfName(e.getDisplayName());
		} else {
			return indexOfEntry(e.getDisplayName(), e.getSheetIndexValue());
		}
	}

	/**
	 * Returns the index of the first entry whose ranges all equal the given
	 * range (on the given sheet for area references), or -1.
	 */
	public final int findRangeOwner(int sheetIndex, CellRange range) {
		for (int i = 0; i < entries.size(); i++) {
			DefinedName definedName = (DefinedName) entries.get(i);
			Region op = definedName.asRegion();
			// An entry owns the range only when every one of its ranges matches. Entries without a
			// region or with no ranges are skipped.
			if (op != null && op.getSize() > 0) {
				int j = 0;
				while (true) {
					if (j >= op.getSize()) {
						return i;
					}
					CellRange e = op.getRange(j);
					// Because && binds before ||, a range fails if it is an AreaReference on
					// another sheet or if it does not equal range.
					if (e instanceof AreaReference
							&& ((AreaReference) op.getRange(j)).getStart() != sheetIndex
							|| !e.equals(range)) {
						break;
					}
					j++;
				}
			}
		}
		return -1;
	}

	/**
	 * Gets the code for a builtin name.
	 */
	public static final String builtinNameCode(String getter) {
		for (int i = 0; i < builtinNames.length; i++) {
			if (getter.equals(builtinNames[i])) {
				// The code is the table index as one char. For example, "Auto_Open" at index 1
				// gives a string holding char 1.
				return String.valueOf((char) i);
			}
		}
		return null;
	}

	/**
	 * Gets the builtin name for a code.
	 */
	public static final String builtinNameFromCode(String binary) {
		if (binary != null && binary.length() > 0) {
			char code = binary.charAt(0);
			// char is unsigned, so only the upper bound limits the lookup. Null, empty or unknown
			// codes give an empty string.
			if (code > -1 && code < builtinNames.length) {
				return builtinNames[code];
			}
		}
		return "";
	}

	/**
	 * Returns whether a name is a build-in name, or not.
	 */
	public static final boolean isBuiltinName(String embed) {
		for (int i = 0; i < builtinNames.length; i++) {
			if (embed.equals(builtinNames[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches for a "name" or "sheetname!name" pattern in the given string.
	 */
	public final String[] parseReference(Workbook wbook, String str) {
		// These words are rejected before scanning, so they are never taken as names.
		if (str.equalsIgnoreCase("TRUE") || str.equalsIgnoreCase("FALSE")
				|| str.equalsIgnoreCase("c") || str.equalsIgnoreCase("r")) {
			return null;
		}

		try {
			// look for a "name" or "sheetname!name" case.
			char b[] = str.toCharArray();
			int i = 0;
			String result[] = null;
			while (i < b.length) {
				if (b[i] == ' ') {
					i = skipSpaces(b, i + 1);
					// Spaces that run to the end of the text give null.
					if (i == -1) {
						return null;
					}
					continue;
				}
				if (b[i] == '\'') {
					// A quoted sheet name must be followed at once by '!'. A missing closing quote
					// gives null, and a closing quote at the very end makes b[i2 + 1] throw, which
					// the outer catch turns into null.
					int i2 = indexOfChar(b, i + 1, '\'');
					if (i2 == -1) {
						return null;
					}

					if (b[i2 + 1] == '!') {
						result = new String[2];
						result[0] = new String(b, i + 1, i2 - i - 1);
						i = i2 + 2;
						continue;
					} else {
						return null;
					}
				}
				if (result == null) {
					int i2 = NameScanner.findNameEnd(wbook, b, i, b.length - 1);
					// A result of 0 is reported as an invalid first character.
					if (i2 == 0) {
						result = new String[1];
						result[0] = "INVALID_FIRST_CHAR";
						return result;
					} else if (i2 == -1) {
						try {
							RangeParser.parseChars(wbook, parseBuffer, b, i, b.length - i);
							return null;
						} catch (NumberFormatException ex) {
							result = new String[1];
							result[0] = str;
							return result;
						}
					} else if (b[i2] == '!') {
						result = new String[2];
						result[0] = new String(b, i, i2 - i);
						i = i2 + 1;
						continue;
					} else {
						return null;
					}
				}
				// After a sheet prefix, the rest must again fail range parsing to count as a name,
				// and it goes into result[1].
				int i2 = NameScanner.findNameEnd(wbook, b, i, b.length - 1);
				if (i2 != -1) {
					return null;
				} else {
					try {
						RangeParser.parseChars(wbook, parseBuffer, b, i, b.length - i);
						return null;
					} catch (NumberFormatException ex) {
						result[1] = new String(b, i, b.length - i);
						return result;
					}
				}
			}
			// Empty text gives null. Text ending right after a sheet prefix gives a two-element
			// array whose name slot is null.
			return result;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns the first index at or after startIndex that is not a space, or -1 when the spaces
	 * run to the end of the array.
	 */
	private int skipSpaces(char subject[], int startIndex) {
		try {
			int i = startIndex;
			while (subject[i] == ' ') {
				i++;
			}
			return i;
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Returns the index of the first occurrence of what at or after startIndex, or -1 when there
	 * is none.
	 */
	private int indexOfChar(char subject[], int startIndex, char what) {
		try {
			int i = startIndex;
			while (subject[i] != what) {
				i++;
			}
			return i;
		} catch (Exception ex) {
			return -1;
		}
	}
}
