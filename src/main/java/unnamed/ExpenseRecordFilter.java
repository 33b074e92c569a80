/*
 * Loads expense records from the "ExpenseCard" store, either all of them or one customer's,
 * ordered by customer id and then by date. The class serves as both filter and comparator for the
 * store's enumeration. loadExpenses records the requested id in filterId before enumerating, and
 * matches reads it while the enumeration is built. Store errors are shown through Logger and do
 * not propagate, so the caller gets whatever was read before the failure, possibly an empty
 * Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ExpenseRecordFilter implements RecordComparator, RecordFilter {
    /**
     * -1 means no filtering; set by each loadExpenses call and kept afterwards.
     */
    private int filterId = -1;
    /**
     * ascending and descending are only compared against sortOrder. sortOrder starts as descending
     * and nothing in this class changes it, so compare always takes its reversed branches.
     */
    private int ascending = 1;
    private int descending = 2;
    private int sortOrder = descending;

    public final Vector loadExpenses(int filterId) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        Vector expenseEntries = new Vector();
        // Must be set before enumerateRecords, because the enumeration calls matches with this
        // value.
        this.filterId = filterId;
        
        try {
            recordStore = RecordStore.openRecordStore("ExpenseCard", true);            

            try {
                // This object is passed as filter and as comparator; with keepUpdated false, the
                // enumeration does not track later store changes.
                recordEnumeration = recordStore.enumerateRecords(this, this, false);
                int recordId = 0;
                byte[] data = null;
                
                while (recordEnumeration.hasNextElement()) {
                    recordId = recordEnumeration.nextRecordId();
                    data = recordStore.getRecord(recordId);
                    // Each entry keeps the store record id it was read under.
                    expenseEntries.addElement(new ExpenseRecord(recordId, data));
                }
            } catch (RecordStoreException e) {
                // A failure while reading records leaves the entries collected so far in the
                // result.
                Logger.showError("record store read error");
            }
            
        } catch (RecordStoreNotFoundException e) {
            Logger.showError("record store not opened");
        } catch (RecordStoreException e) {
            Logger.showError("record store generic error");
        } finally {
            try {
                // Closing happens on every path; a failure to close is only printed and does not
                // change the result.
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        
        return expenseEntries;
    }

    /**
     * The larger customer id comes first, then the normalized date in reverse order. For example,
     * customer ids 3 and 5 give 1, so the customer-3 record follows.
     */
    public final int compare(byte[] entry1Data, byte[] entry2Data) {
        String entry1Date = null;
        String entry2Date = null;
        
        ExpenseRecord e1 = new ExpenseRecord(entry1Data);
        ExpenseRecord e2 = new ExpenseRecord(entry2Data);
        // Dates are compared as the strings TextUtil.sortKey returns, using String.compareTo.
        entry1Date = TextUtil.sortKey(e1.date);
        entry2Date = TextUtil.sortKey(e2.date);
        
        /*
         * This compares customerId, and then date.
         */
        if (e1.customerId < e2.customerId) {
            if (this.sortOrder == this.ascending) {
                return -1;
            }
            return 1;
        }
        
        if (e1.customerId > e2.customerId) {
            if (this.sortOrder == this.ascending) {
                return 1;
            }
            return -1;
        }
        
        // Reached only when both customer ids are equal.
        int dates = entry1Date.compareTo(entry2Date);

        if (this.sortOrder == this.ascending) {
            if (dates < 0) {
                return -1;
            } else if (dates > 0) {
                return 1;
            }
        } else {
            if (dates < 0) {
                return 1;
            } else if (dates > 0) {
                return -1;
            }
        }
        
        // Same customer and equal date keys: the records tie.
        return 0;
    }

    public final boolean matches(byte[] candidateData) {
        ExpenseRecord candidate = null;
        
        try {
            // Empty data is rejected before any parse is attempted.
            if (TextUtil.isEmpty(candidateData)) {
                return false;
            }
            
            candidate = new ExpenseRecord(candidateData);
            // With filterId -1, every nonempty record is accepted.
            if (this.filterId == -1 || candidate.customerId == this.filterId) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logException("Expenses.matches.Expection", e);
            // A record that fails to parse is logged and still accepted, so it stays in the
            // enumeration.
            return true;
        }
    }
}
