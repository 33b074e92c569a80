/*
 * Holds one expense entry and converts it to and from a fixed-width text record in the
 * "ExpenseCard" record store. Constructors either reset the fields, read and parse a stored record
 * by id, or parse bytes they are given. parseRecord fills the public fields from character
 * offsets, and toString builds the same layout back. save writes that string, adding a new record
 * or overwriting the one named by recordId. recordId ties the object to its store record and is
 * set by the id constructors or by save.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class ExpenseRecord {
    /**
     * Record store id of this entry; the no-arg and byte[] constructors leave it at 0, and -1
     * makes save add a new record.
     */
    public int recordId;
    public int customerId;
    public int expenseId;
    public int projectId;
    /**
     * Text fields are trimmed when parsed and padded back to their fixed widths by toString.
     */
    public String date;
    public String place;
    public String note;
    public String amount;
    /**
     * Stored as the single character "1" or "0" at offset 104.
     */
    public boolean sent;

    public ExpenseRecord() {
        resetFields();
    }

    /**
     * Opens the store without creating it, then reads and parses record recId; each path closes
     * the store again. resetFields is not called, so when the read fails the fields stay at Java
     * defaults (0, null, false) while recordId is still recId.
     */
    public ExpenseRecord(int recId) {
        RecordStore in = null;
        this.recordId = recId;
        try {
            in = RecordStore.openRecordStore("ExpenseCard", false);
            parseRecord(in.getRecord(recId));
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreNotFoundException e) {
            // A missing store only prints the trace; an unknown record id is a
            // RecordStoreException and reaches the showError branch below.
            e.printStackTrace();
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreNotOpenException e) {
            // Closes silently, with no trace or message.
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreException e) {
            // Shows an error alert through Logger, which also logs at ERROR level.
            Logger.showError("RecordStore : read error");
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (Throwable th) {
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
            // Anything else, such as a NumberFormatException from parseRecord, is rethrown after
            // the store is closed.
            throw th;
        }
    }

    /**
     * Resetting first keeps projectId at 0 and the strings empty when data is shorter than 106
     * characters or when parseRecord returns 1 on null data.
     */
    public ExpenseRecord(byte[] data) {
        resetFields();
        parseRecord(data);
    }

    /**
     * Does not reset, so fields not present in short data keep their Java defaults.
     */
    ExpenseRecord(int recordId, byte[] data) {
        this.recordId = recordId;
        parseRecord(data);
    }

    private void resetFields() {
        this.customerId = 0;
        this.expenseId = 0;
        this.projectId = 0;
        this.date = "";
        this.amount = "";
        this.place = "";
        this.note = "";
        this.sent = false;
    }

    /**
     * Layout by character offset: customerId 0-5, expenseId 6-11, date 12-21, amount 22-28, place
     * 29-78, note 79-103, sent flag 104, projectId 105-110. Text fields are trimmed. Returns 1 on
     * NullPointerException; a non-numeric customerId, expenseId or projectId throws
     * NumberFormatException to the caller.
     */
    public final int parseRecord(byte[] data) {
        try {
            String s = new String(data);
            // "000012" parses to 12; leading zeros written by toString are accepted by parseInt.
            this.customerId = Integer.parseInt(TextUtil.substring(s, 0, 6));
            this.expenseId = Integer.parseInt(TextUtil.substring(s, 6, 6));
            this.date = TextUtil.substring(s, 12, 10).trim();
            this.amount = TextUtil.substring(s, 22, 7).trim();
            this.place = TextUtil.substring(s, 29, 50).trim();
            this.note = TextUtil.substring(s, 79, 25).trim();
            // Shorter records without the flag and projectId read as unsent and leave projectId as it
            // was.
            if (s.length() > 104 && TextUtil.substring(s, 104, 1).equals("1")) {
                this.sent = true;
            } else {
                this.sent = false;
            }
            // More than 105 characters means at least one projectId character follows the flag.
            if (s.length() > 105) {
                this.projectId = Integer.parseInt(TextUtil.substring(s, 105, 6));
            }
            // 0 means the record was parsed; only a NullPointerException gives 1.
            return 0;
        } catch (NullPointerException e) {
            return 1;
        }
    }

    /**
     * Numbers are padded with "0" to 6 characters and text with spaces; amount goes through
     * TextUtil.fit instead of pad.
     */
    public final String toString() {
        String record = TextUtil.pad(this.customerId, 6, "0");
        record += TextUtil.pad(this.expenseId, 6, "0");
        record += TextUtil.pad(this.date, 10, " ");
        // The result must be 7 characters wide for place, note, flag and projectId to line up with
        // the offsets parseRecord reads.
        record += TextUtil.fit(this.amount, 4, 2);
        record += TextUtil.pad(this.place, 50, " ");
        record += TextUtil.pad(this.note, 25, " ");
        if (this.sent) {
            record += "1";
        } else {
            record += "0";
        }
        // With 6+6+10+7+50+25+1+6 characters, a full record is 111 characters long.
        return record + TextUtil.pad(this.projectId, 6, "0");
    }

    /**
     * A recordId of -1 adds a new record and keeps the id addRecord returns; any other value
     * overwrites that record, so an object from the no-arg constructor, whose id is 0, needs
     * recordId set to -1 first. The store is created when missing. Store errors are rethrown as a plain
     * Exception carrying the original's text.
     */
    public final int save() throws Exception {
        RecordStore out = null;
        try {
            out = RecordStore.openRecordStore("ExpenseCard", true);
            if (this.recordId != -1) {
                out.setRecord(this.recordId, toString().getBytes(), 0, toString().getBytes().length);
            } else {
                // Keeping the new id means a later save overwrites this record instead of adding
                // another one.
                this.recordId = out.addRecord(toString().getBytes(), 0, toString().getBytes().length);
            }
            out.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            throw new Exception(e.toString());
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
            throw new Exception(e.toString());
        } catch (RecordStoreException e) {
            e.printStackTrace();
            throw new Exception(e.toString());
        }
        // Returns the id of the record written, which is the new one after an add.
        return this.recordId;
    }
}
