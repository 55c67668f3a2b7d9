/*
 * Stores rich-text runs in an inherited item table and returns them as typed runs or as plain
 * text. Index -1 means "no string": get returns null for it and getStringAt returns an empty
 * string.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.util.ItemTable;
import com.tf.cvcalc.base.util.TableItem;

public class SharedStringTable extends ItemTable {
    public final boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * Copies the first size() items into a new array; any item that is not a RichTextRun throws
     * ClassCastException.
     */
    public final RichTextRun[] getEntries() {
        int count = this.size();
        TableItem[] items = this.getItems();
        RichTextRun[] entries = new RichTextRun[count];

        for(int index = 0; index < count; ++index) {
            entries[index] = (RichTextRun)items[index];
        }

        return entries;
    }

    public final String[] getStringValues() {
        int count = this.size();
        TableItem[] items = this.getItems();
        String[] strings = new String[count];

        for(int index = 0; index < count; ++index) {
            strings[index] = ((RichTextRun)items[index]).getText();
        }

        return strings;
    }

    @Override
    public final TableItem get(int index) {
        // -1 returns before the inherited lookup is ever called.
        return index == -1 ? null : super.get(index);
    }

    public final String getStringAt(int index) {
        if (index == -1) {
            return "";
        } else {
            RichTextRun run = (RichTextRun)this.get(index);
            // A stored null run gives null here, unlike index -1, which gives "".
            return run == null ? null : run.getText();
        }
    }

    public final void dump() {
        System.out.println(">> CVSharedStringTable ---");
        TableItem[] items = this.getItems();

        // Prints one line per slot, labelling null slots instead of skipping them.
        for(int index = 0; index < this.size(); ++index) {
            if (items[index] != null) {
                System.out.println(index + " > " + items[index]);
            } else {
                System.out.println(index + " > null ");
            }
        }

        System.out.println("----------------------- <<");
    }
}
