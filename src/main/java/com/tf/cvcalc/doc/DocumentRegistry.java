/*
 * Keeps a shared static list of named groups, each holding its own window list, a property map, a
 * locale name and an optional callback for when its window list empties. getOrCreate searches that
 * list by name and appends a new group when none matches, while setCurrent and getDefaultInstance
 * replace the static current group. Adding a window makes it active, and removing the active one
 * clears it. findWindow and findDocument search a group's windows by workbook reference or by file
 * name, and one collation comparator is created lazily and shared by all groups.
 */
package com.tf.cvcalc.doc;

import com.tf.common.i18n.LocaleInfo;
import com.tf.common.i18n.LocaleSettings;
import com.tf.cvcalc.doc.util.CharOrderComparator;
import com.tf.cvcalc.doc.util.FileUtil;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Instances of this class comprise a group of spreadsheets that share common
 * properties: for example, the same set of keyboard shortcuts.
 */
public class DocumentRegistry implements java.beans.PropertyChangeListener {

    /**
     * Shared by all groups; holds each group made by getOrCreate or passed to setCurrent, and is
     * searched linearly.
     */
    protected static ArrayList openDocuments = new ArrayList();

    /**
     * Windows in the order they were added; getWindowCount and getDocumentCount both report its
     * size.
     */
    protected ArrayList windows = new ArrayList();

    private String name;

    /**
     * Hashtable rejects null values, which is why putProperty drops them.
     */
    private Map properties = new Hashtable();

    /** Callback run when the last window is removed */

    protected Runnable onEmpty = null;

    /**
     * Null after the active window is removed; setActiveWindow accepts a window that is not in the
     * list.
     */
    protected DocumentProperties2 activeWindow;

    /**
     * Taken from the locale settings when the group is constructed; later changes to those
     * settings do not update it, only setLocaleName does.
     */
    private String localeId;

    /**
     * The current group, replaced by getDefaultInstance and setCurrent.
     */
    protected static DocumentRegistry instance;

    /**
     * Built once, on the first getResources call, for the collation locale at that moment.
     */
    private static CharOrderComparator resources;

    public static final String RECENT_DIRECTORY = "RecentDirectory";

    public static DocumentRegistry getDefaultInstance() {
        // Every call makes the group named "CMCalc" current again, creating it with no accelerator
        // map the first time.
        instance = getOrCreate("CMCalc", null);
        return instance;
    }

    /** Set the given spreadsheet group as current */

    public static synchronized void setCurrent(DocumentRegistry group) {
        // When the group is already current nothing changes; otherwise list membership is tested
        // with equals, which this class does not override.
        if (group != instance) {
            boolean done = false;
            for (int i = 0; i < openDocuments.size(); i++) {
                if (((DocumentRegistry) openDocuments.get(i)).equals(group)) {
                    done = true;
                    break;
                }
            }
            if (!done) {
                openDocuments.add(group);
            }
            // The group becomes current whether it was already listed or just appended.
            instance = group;
        }
    }

    public static CharOrderComparator getResources() {
        if (resources == null) {
            resources = CharOrderComparator.getInstance(LocaleSettings.getCollationLocale());
        }
        return resources;
    }

    /** @return the active spreadsheet group */

    public static DocumentRegistry getCurrent() {
        return instance;
    }

    /**
     * For each (spreadsheet) document, there is a map of keyboard
     * accelerators, and these maps may be shared.
     * 
     * @return the DocumentRegistry identified by @param name; if none exists,
     *         one is created with the map of keyboard accelerators @param accelerators.
     */
    public static synchronized DocumentRegistry getOrCreate(String name, Map accelerators) {
        DocumentRegistry result;
        int nbofDocuments = openDocuments.size();
        for (int i = 0; i < nbofDocuments; i++) {
            result = (DocumentRegistry) openDocuments.get(i);
            // A name that is already present returns the existing group and ignores accelerators,
            // so getOrCreate("CMCalc", map) after getDefaultInstance leaves that group without the
            // map.
            if (result.getName().equals(name)) return result;
        }
        result = new DocumentRegistry(name, accelerators);
        openDocuments.add(result);
        return result;
    }

    protected DocumentRegistry(String name, Map accelerators) {
        this.name = name;
        // The map is stored under "AcceleratorMap", the key getAcceleratorMap reads; a null map
        // leaves no entry.
        if (accelerators != null) {
            putProperty("AcceleratorMap", accelerators);
        }
        this.localeId = LocaleInfo.forLocale(LocaleSettings.getLocale()).getName();
    }

    public String getName() {
        return name;
    }

    public void putProperty(Object name, Object property) {
        // A null value is ignored, so it cannot be used to remove an earlier value.
        if (property != null) {
            properties.put(name, property);
        }
    }

    public Object getProperty(Object name) {
        return properties.get(name);
    }

    /** Sets the callback run when the last window is removed */

    public void setOnEmpty(Runnable value) {
        onEmpty = value;
    }

    /** Set the active window */

    public void setActiveWindow(DocumentProperties2 value) {
        activeWindow = value;
    }

    public DocumentProperties2 getActiveWindowValue() {
        return activeWindow;
    }

    public void addWindow(DocumentProperties2 newWindow) {
        // There is no duplicate check, so a window added twice is listed twice; it becomes active
        // either way.
        windows.add(newWindow);
        setActiveWindow(newWindow);
    }

    public void removeWindow(DocumentProperties2 chuck) {
        windows.remove(chuck);
        if (chuck == activeWindow) activeWindow = null;
        // The callback runs whenever the list is empty after the removal.
        if (windows.size() == 0 && onEmpty != null) onEmpty.run();
    }

    public void removeActiveWindow() {
        if (activeWindow != null) removeWindow(activeWindow);
    }

    public int getWindowCount() {
        return windows.size();
    }

    public DocumentProperties2 getWindow(int index) {
        return (DocumentProperties2) windows.get(index);
    }

    public DocumentProperties2 findWindow(Workbook search) {
        for (int i = 0; i < windows.size(); i++) {
            DocumentProperties2 testSheet = (DocumentProperties2) windows.get(i);
            // The workbook is matched by reference, not by equals.
            if (testSheet.getBookInfo().getBook() == search) return testSheet;
        }
        return null;
    }

    public int getDocumentCount() {
        return windows.size();
    }

    public boolean hasDocument(String fileName) {
        return findDocument(fileName) != null;
    }

    public Workbook findDocument(String fileName) {
        DocumentProperties props = null;
        int max = windows.size();
        for (int i = 0; i < max; i++) {
            props = (((DocumentProperties2) windows.get(i)).getBookInfo());
            if (props != null) {
                // The path comes from the "String Path" property; only its file-name part is
                // compared, ignoring case, so "Book1.xls" matches "BOOK1.XLS".
                String bookPath = props.getStringProperty("String Path", null);
                String bookName = FileUtil.getFileName(bookPath);
                if (bookName.equalsIgnoreCase(fileName)) return props.getBook();
            }
        }
        return null;
    }

    /**
     * @return the map of accelerators, that is, the set of keyboard shortcuts.
     */
    public Map getAcceleratorMap() {
        return (Map) getProperty("AcceleratorMap");
    }

    /**
     * Events are accepted and ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
    }

    public String getLocaleName() {
        return localeId;
    }

    public void setLocaleName(String localeName) {
        localeId = localeName;
    }
}
