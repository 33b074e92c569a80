/*
 * Keeps a list of id/text items in a named record store and caches them in a Vector for lookups in
 * both directions. getItems loads the cache on first use while it is empty. load reads every
 * record through an enumeration sorted by text via compare and skips records whose text starts
 * with TextUtil.deletedPrefix. add and update refuse text that is already listed, write to the
 * store and keep the cache in step. deleteItem only prefixes the stored text and leaves the cache
 * as it is until the next load. Record store errors are logged and shown through Logger instead of
 * being thrown; other throwables are rethrown after the store is closed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ListTable implements RecordComparator, NameLookup {
    /**
     * Cache of ListItem objects; an empty vector counts as not loaded, so a store with no visible
     * items is read again on every getItems call.
     */
    private Vector items;
    private String recordStoreName;

    public ListTable(String recordStoreName) {
        this.items = new Vector();
        this.recordStoreName = recordStoreName;
    }

    public final Vector getItems() {
        if (this.items.size() == 0) {
            load();
        }
        return this.items;
    }

    public final String toString() {
        // Builds a header line followed by one line per item: a space, the id padded to 3
        // characters, a space and the text. Any exception while listing is printed, and the text
        // built so far is returned.
        String table = "Tabella : " + this.recordStoreName + "\n";
        try {
            for (int i = 0; i < getItems().size(); i++) {
                ListItem li = (ListItem) getItems().elementAt(i);
                String id = TextUtil.pad(li.id, 3, " ");
                table = table + " " + id + " " + li.text + "\n";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    public final void load() {
        RecordStore in = null;
        try {
            in = RecordStore.openRecordStore(this.recordStoreName, true);
            // No filter, this class as the comparator and no tracking, so the enumeration returns
            // records ordered by their text.
            RecordEnumeration re = in.enumerateRecords(null, this, false);
            // The cache is cleared only after the enumeration is built, so a reload replaces the
            // old items instead of adding to them.
            this.items.removeAllElements();
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                // The stored string, written by add as "<id>;<text>", supplies the item's id and
                // text.
                ListItem tableItem = new ListItem(recordId, new String(in.getRecord(recordId)));
                // items marked as deleted are not listed
                if (!tableItem.text.startsWith(TextUtil.deletedPrefix)) {
                    this.items.addElement(tableItem);
                }
            }
            try {
                in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreFullException e) {
            Logger.logException("table.read.RecordStoreFullException", e);
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreNotFoundException e) {
            Logger.logException("table.read.RecordStoreNotFoundException", e);
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreException e) {
            Logger.logException("table.read.RecordStoreException", e);
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (Throwable th) {
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            throw th;
        }
    }

    /**
     * A null item is added under a generated id. It returns -1 when any listed item already has
     * the new text; this includes renaming an item to its own current text, because findIdByText
     * finds the item itself. Otherwise it returns 0, also after a logged store error.
     */
    public final int update(ListItem valueChange, String nameChanges) {
        if (valueChange == null) {
            return add(-1, nameChanges);
        }
        if (findIdByText(nameChanges) != -1) {
            return -1;
        }
        // The text is changed on the object itself before the write, so an item taken from
        // getItems shows the new text in the cache even if the write then fails.
        valueChange.text = nameChanges;
        RecordStore in = null;
        try {
            in = RecordStore.openRecordStore(this.recordStoreName, true);
            // Overwrites the item's own record, keeping its record id.
            in.setRecord(valueChange.recordId, valueChange.toString().getBytes(), 0, valueChange.toString().getBytes().length);
            try {
                in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (RecordStoreFullException e) {
            Logger.logException("table.save.RecordStoreFullException " + valueChange.toString() + " " + nameChanges, e);
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (RecordStoreNotFoundException e) {
            Logger.logException("table.save.RecordStoreNotFoundException" + valueChange.toString() + " " + nameChanges, e);
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (RecordStoreException e) {
            Logger.logException("table.save.RecordStoreException" + valueChange.toString() + " " + nameChanges, e);
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (Throwable th) {
            try {
                if (in != null) in.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            throw th;
        }
    }

    /**
     * Adds text under item id id, or under an id derived from the next record id when id is
     * -1. Returns -1 for duplicate text, otherwise 0, also after a logged store error.
     */
    public final int add(int id, String text) {
        // The duplicate check may trigger load through getItems, so the cache is filled before the
        // new item is appended.
        if (findIdByText(text) != -1) {
            return -1;
        }
        RecordStore out = null;
        try {
            out = RecordStore.openRecordStore(this.recordStoreName, true);
            // Read before addRecord, so the new ListItem carries the record id that addRecord then
            // assigns.
            int newRecordId = out.getNextRecordID();
            if (id == -1) {
                // Next record id 7 gives id 1007.
                id = newRecordId + 1000;
            }
            // Stored form is "<id>;<text>", e.g. "1007;Lunch".
            text = id + ";" + text;
            ListItem tableItem = new ListItem(newRecordId, text);
            out.addRecord(tableItem.toString().getBytes(), 0, tableItem.toString().getBytes().length);
            // Appended at the end of the cache rather than in sorted position; the text order
            // returns at the next load.
            this.items.addElement(tableItem);
            try {
                out.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (RecordStoreFullException e) {
            Logger.logException("table.add.RecordStoreFullException " + text, e);
            try {
                if (out != null) out.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (RecordStoreNotFoundException e) {
            Logger.logException("table.add.RecordStoreNotFoundException" + text, e);
            try {
                if (out != null) out.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (RecordStoreException e) {
            Logger.logException("table.add.RecordStoreException" + text, e);
            try {
                if (out != null) out.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            return 0;
        } catch (Throwable ex) {
            try {
                if (out != null) out.closeRecordStore();
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            throw ex;
        }
    }

    /**
     * Reduces String.compareTo to the RecordComparator values -1, 0 and 1 (PRECEDES, EQUIVALENT,
     * FOLLOWS). A record that fails to parse compares as equal.
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        int result = 0;
        try {
            ListItem listItemA = new ListItem(new String(rec1));
            ListItem listItemB = new ListItem(new String(rec2));
            result = listItemA.text.compareTo(listItemB.text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == 0) {
            return 0;
        }
        if (result < 0) {
            return -1;
        }
        return 1;
    }

    public final String findTextById(int id) {
        // Linear scan of the cache, which getItems may load first; returns null when no item has
        // the id.
        for (int i = 0; i < getItems().size(); i++) {
            if (((ListItem) getItems().elementAt(i)).id == id) {
                return ((ListItem) getItems().elementAt(i)).text;
            }
        }
        return null;
    }

    /**
     * Implements NameLookup by looking the id up among the cached items.
     */
    public final String getName(int id) {
        return findTextById(id);
    }

    /**
     * Returns -1 when no item has the text, which add and update take to mean the text is free.
     * Deleted items are left out of the cache by load, so after a reload their text can be added
     * again.
     */
    public final int findIdByText(String text) {
        for (int i = 0; i < getItems().size(); i++) {
            if (((ListItem) getItems().elementAt(i)).text.equals(text)) {
                return ((ListItem) getItems().elementAt(i)).id;
            }
        }
        return -1;
    }

    /**
     * Takes a record store id, not an item id. An unknown record id is ignored, and the cache is
     * not changed.
     */
    public final void deleteItem(int recordId) {
        Logger.debug("ListTable.deleteItem " + this.recordStoreName + " start");
        RecordStore out = null;
        try {
            out = RecordStore.openRecordStore(this.recordStoreName, true);
            try {
                // the record is kept and only marked as deleted by prefixing its text
                ListItem li = new ListItem(new String(out.getRecord(recordId)));
                li.text = TextUtil.deletedPrefix + li.text;
                out.setRecord(recordId, li.toString().getBytes(), 0, li.toString().getBytes().length);
            } catch (InvalidRecordIDException e) {
            }
            try {
                out.closeRecordStore();
            } catch (RecordStoreNotOpenException closeError) {
                closeError.printStackTrace();
            } catch (RecordStoreException closeError) {
                closeError.printStackTrace();
            }
        } catch (RecordStoreException e) {
            // Any other record store error shows an alert and closes the store.
            Logger.showError("recordstore read error");
            try {
                if (out != null) out.closeRecordStore();
            } catch (RecordStoreNotOpenException closeError) {
                closeError.printStackTrace();
            } catch (RecordStoreException closeError) {
                closeError.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                if (out != null) out.closeRecordStore();
            } catch (RecordStoreNotOpenException closeError) {
                closeError.printStackTrace();
            } catch (RecordStoreException closeError) {
                closeError.printStackTrace();
            }
            throw th;
        }
        Logger.debug("ListTable.deleteItem " + this.recordStoreName + " end");
    }
}
