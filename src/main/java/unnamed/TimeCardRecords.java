/*
 * Reads the "TimeCard" store to list cards or to find one card. It also scans the "CardTasks" and
 * "ExpenseCard" stores to tell whether a project, task or expense id is still referenced. The
 * class is the RecordComparator for all of these enumerations; loadTimeCards also uses it as the
 * RecordFilter, after setting filterId for that call. Each method opens its store with creation
 * allowed and closes it in a finally block. The listing and lookup methods show store errors
 * through Logger and return partial or null results, while the id checks log errors and rethrow
 * them unchecked.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TimeCardRecords implements RecordComparator, RecordFilter {
    /**
     * -1 means no filtering. Only loadTimeCards sets it, and the value stays afterwards; the other
     * enumerations pass no filter, so it does not affect them.
     */
    private int filterId = -1;
    /**
     * sortOrder is never changed from descending, so compare always takes its reversed branches.
     */
    private int ascending = 1;
    private int descending = 2;
    private int sortOrder = descending;
    
    
    /**
     * Returns the first record in sort order whose customer id matches and, when date is not
     * null, whose date equals it. Returns null if none matches or reading fails. With a null
     * date and several cards for one customer id, the card with the greatest normalized date is
     * returned, since dates sort in reverse order.
     */
    public final TimeCardRecord findTimeCard(int customerId, String date) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        TimeCardRecord timecardRecord = null;
        
        try {
            recordStore = RecordStore.openRecordStore("TimeCard", true);            

            try {
                // No filter is passed; the customer and date test is done in the loop, so the
                // first hit in comparator order wins.
                recordEnumeration = recordStore.enumerateRecords(this, null, false);
                int recordId = 0;
                byte[] data = null;
                TimeCardRecord current = null;
                
                while (recordEnumeration.hasNextElement()) {
                    recordId = recordEnumeration.nextRecordId();
                    data = recordStore.getRecord(recordId);
                    current = new TimeCardRecord(recordId, data);
                    
                    if (current.customerId == customerId) {
                        // The date is matched with equals on the stored string, not on its sort
                        // key, so the caller must pass it in the stored form.
                        if ((date == null) || (current.date.equals(date))) {
                            timecardRecord = current;
                            // Stopping here keeps the first hit and skips reading the rest of the
                            // store.
                            break;
                        }
                    }
                }
            } catch (RecordStoreException e) {
                // On a read error, timecardRecord is still null, because it is assigned only right
                // before the break.
                Logger.showError("record store read error");
            }
            
        } catch (RecordStoreNotFoundException e) {
            Logger.showError("record store not opened");
        } catch (RecordStoreException e) {
            Logger.showError("record store generic error");
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        
        return timecardRecord;
    }
    
    public final boolean matches(byte[] candidateData) {
        TimeCardRecord candidate = null;
        
        try {
            if (TextUtil.isEmpty(candidateData)) {
                return false;
            }
            
            // The record id is irrelevant here; only customerId is tested.
            candidate = new TimeCardRecord(-1, candidateData);
            if (this.filterId == -1 || candidate.customerId == this.filterId) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            // Unlike the other checks, a record that fails to parse is accepted silently, with no
            // logging.
            return true;
        }
    }
    
    public final boolean isProjectIdUsed(int projectId) {
        // -1 turns off the task check, so only project ids are compared. For example,
        // isProjectIdUsed(7) calls isIdUsedInCardTask(7, -1).
        return this.isIdUsedInCardTask(projectId, -1);
    }
    
    public final boolean isTaskIdUsed(int taskId) {
        // For example, isTaskIdUsed(12) calls isIdUsedInCardTask(-1, 12), which skips the project
        // comparison.
        return this.isIdUsedInCardTask(-1, taskId);
    }
    
    /**
     * Returns true as soon as any CardTasks record has the given task id or project id; -1 turns
     * off that comparison. An empty or newly created store gives false.
     */
    private boolean isIdUsedInCardTask(int projectId, int taskId) {
        try {
            boolean result = false;
            RecordStore recordStore = null;
            RecordEnumeration recordEnumeration = null;
            byte[] data = null;
            
            try {
                recordStore = RecordStore.openRecordStore("CardTasks", true);
                int recordId = 0;
                recordEnumeration = recordStore.enumerateRecords(this, null, false);
                CardTask current = null;
                
                while (recordEnumeration.hasNextElement()) {
                    recordId = recordEnumeration.nextRecordId();
                    data = recordStore.getRecord(recordId);
                    // Each record is parsed with the CardTask fixed-width layout, so a malformed
                    // record throws and is handled by the catch clauses below.
                    current = new CardTask(recordId, data);
                    
                    // Within each record, the task id is tested before the project id; a hit on
                    // either ends the scan.
                    if (taskId != -1 && current.getTaskId() == taskId) {
                        result = true;
                        break;
                    }
                    
                    if (projectId != -1 && current.getProjectId() == projectId) {
                        result = true;
                        break;
                    }   
                }
            } catch (RecordStoreFullException rsfe) {
                // Store exceptions are logged under a method-specific tag and wrapped in a plain
                // Exception carrying their toString, so callers cannot see the original exception
                // type.
                Logger.logException("isIdUsedInCardTask.RecordStoreFullException", rsfe);
                throw new Exception(rsfe.toString());
            } catch (RecordStoreNotFoundException rsnfe) {
                Logger.logException("isIdUsedInCardTask.RecordStoreNotFoundException", rsnfe);
                throw new Exception(rsnfe.toString());
            } catch (RecordStoreException rse) {
                Logger.logException("isIdUsedInCardTask.RecordStoreException", rse);
                throw new Exception(rse.toString());
            } catch (Exception e) {
                // Any other exception is logged and rethrown unchanged.
                Logger.logException("isIdUsedInCardTask.Exception", e);
                throw e;
            } finally {
                // This close runs even when an exception is being rethrown; a failure to close is
                // only printed.
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException rse) {
                    rse.printStackTrace();
                }
            }
            
            return result;
        } catch (Throwable t) {
            // Rethrows whatever the try threw without a throws clause, so callers get the
            // Exception built above as an unchecked throw.
            throw sneakyThrow(t);
        }
    }
    
    public final boolean isProjectIdUsedByExpense(int projectId) {
        // -1 turns off the expense-id check, so only projectId is compared.
        return this.isIdUsedInExpenses(projectId, -1);
    }
    
    public final boolean isExpenseIdUsed(int expenseId) {
        return this.isIdUsedInExpenses(-1, expenseId);
    }   
    
    
    /**
     * Same -1 convention as isIdUsedInCardTask. An expense id is matched against each expense's
     * expenseId, and a project id against its projectId.
     */
    private boolean isIdUsedInExpenses(int projectId, int expenseId) {
        try {
            boolean result = false;
            RecordStore recordStore = null;
            RecordEnumeration recordEnumeration = null;
            byte[] data = null;
            
            try {
                recordStore = RecordStore.openRecordStore("ExpenseCard", true);
                recordEnumeration = recordStore.enumerateRecords(this, null, false);
                ExpenseRecord current = null;
                
                while (recordEnumeration.hasNextElement()) {
                    data = recordStore.getRecord(recordEnumeration.nextRecordId());
                    // The record id is not kept; only the parsed field values are compared.
                    current = new ExpenseRecord(data);
                    
                    // The expense id is tested before the project id; a hit on either ends the
                    // scan.
                    if (expenseId != -1 && current.expenseId == expenseId) {
                        result = true;
                        break;
                    }
                    
                    if (projectId != -1 && current.projectId == projectId) {
                        result = true;
                        break;
                    }   
                }
            } catch (RecordStoreFullException rsfe) {
                Logger.logException("isIdUsedInExpenses.RecordStoreFullException", rsfe);
                throw new Exception(rsfe.toString());
            } catch (RecordStoreNotFoundException rsnfe) {
                Logger.logException("isIdUsedInExpenses.RecordStoreNotFoundException", rsnfe);
                throw new Exception(rsnfe.toString());
            } catch (RecordStoreException rse) {
                Logger.logException("isIdUsedInExpenses.RecordStoreException", rse);
                throw new Exception(rse.toString());
            } catch (Exception e) {
                Logger.logException("isIdUsedInExpenses.Exception", e);
                throw e;
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException rse) {
                    rse.printStackTrace();
                }
            }
            
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    
    /**
     * A higher customer id comes first, then the normalized date in reverse order. For example,
     * ids 3 and 5 return 1, so the record with id 3 follows.
     */
    public final int compare(byte[] entry1Data, byte[] entry2Data) {
        String entry1Date = null;
        String entry2Date = null;
        
        // -1 record ids are used because ordering depends only on record contents.
        TimeCardRecord e1 = new TimeCardRecord(-1, entry1Data);
        TimeCardRecord e2 = new TimeCardRecord(-1, entry2Data);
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
        
        // Reached only when both customer ids are equal; the sortKey strings decide the order.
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
        
        // Equal customer ids and equal date keys tie.
        return 0;
    }
    
    public final Vector loadTimeCards(int filterId) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        Vector timeCardEntries = new Vector();
        // Set before enumerating, because matches reads it while the filtered enumeration is
        // built. -1 returns every nonempty card.
        this.filterId = filterId;
        
        try {
            recordStore = RecordStore.openRecordStore("TimeCard", true);            

            try {
                // Filtering and ordering both go through this object, and keepUpdated is false.
                recordEnumeration = recordStore.enumerateRecords(this, this, false);
                int recordId = 0;
                byte[] data = null;
                
                while (recordEnumeration.hasNextElement()) {
                    recordId = recordEnumeration.nextRecordId();
                    data = recordStore.getRecord(recordId);
                    timeCardEntries.addElement(new TimeCardRecord(recordId, data));
                }
                
            } catch (RecordStoreException e) {
                // A read failure returns the cards collected so far.
                Logger.showError("record store read error");
            }
            
        } catch (RecordStoreNotFoundException e) {
            Logger.showError("record store not opened");
        } catch (RecordStoreException e) {
            Logger.showError("record store generic error");
        } finally {
            try {
                if (recordStore != null) recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
  
        // Empty when the store has no matching cards or fails before any card is read.
        return timeCardEntries;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is unchecked and the throwable leaves unchanged. The
        // RuntimeException return type exists only so callers can write "throw sneakyThrow(t)"; no
        // value is ever returned.
        throw (T) thrown;
    }

}
