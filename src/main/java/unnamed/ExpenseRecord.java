package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * One expense in the "ExpenseCard" record store, kept as a fixed-width text line read by
 * parseRecord and written by toString.
 */
public final class ExpenseRecord {
    public int recordId;
    public int date;
    public int time;
    public int amount;
    public String code;
    public String description;
    public String note;
    public String category;
    public boolean paid;

    public ExpenseRecord() {
        resetFields();
    }

    /**
     * Reads record recId from an existing store; the store is not created. On any store error the
     * fields keep Java defaults, with null strings, since resetFields is not called.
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
            e.printStackTrace();
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreNotOpenException e) {
            try {
                if (in != null) {
                    in.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException ignored) {
            } catch (RecordStoreException ignored) {
            }
        } catch (RecordStoreException e) {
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
            throw th;
        }
    }

    public ExpenseRecord(byte[] data) {
        resetFields();
        parseRecord(data);
    }

    /**
     * Skips resetFields, so fields parseRecord does not reach keep Java defaults.
     */
    ExpenseRecord(int recordId, byte[] data) {
        this.recordId = recordId;
        parseRecord(data);
    }

    private void resetFields() {
        this.date = 0;
        this.time = 0;
        this.amount = 0;
        this.code = "";
        this.category = "";
        this.description = "";
        this.note = "";
        this.paid = false;
    }

    /**
     * Layout by character offset: date 0-5, time 6-11, code 12-21, category 22-28, description
     * 29-78, note 79-103, paid flag 104, amount 105-110. Text fields are trimmed. Returns 1 on
     * NullPointerException; a non-numeric date, time or amount throws NumberFormatException to the
     * caller.
     */
    public final int parseRecord(byte[] data) {
        try {
            String s = new String(data);
            this.date = Integer.parseInt(TextUtil.substring(s, 0, 6));
            this.time = Integer.parseInt(TextUtil.substring(s, 6, 6));
            this.code = TextUtil.substring(s, 12, 10).trim();
            this.category = TextUtil.substring(s, 22, 7).trim();
            this.description = TextUtil.substring(s, 29, 50).trim();
            this.note = TextUtil.substring(s, 79, 25).trim();
            // Shorter records without the flag and amount read as unpaid and leave amount as it
            // was.
            if (s.length() > 104 && TextUtil.substring(s, 104, 1).equals("1")) {
                this.paid = true;
            } else {
                this.paid = false;
            }
            if (s.length() > 105) {
                this.amount = Integer.parseInt(TextUtil.substring(s, 105, 6));
            }
            return 0;
        } catch (NullPointerException e) {
            return 1;
        }
    }

    /**
     * Numbers are padded with "0" to 6 characters and text with spaces; category goes through
     * TextUtil.fit instead of pad.
     */
    public final String toString() {
        String ret = TextUtil.pad(this.date, 6, "0");
        String ret2 = new StringBuffer().append(ret).append(TextUtil.pad(this.time, 6, "0")).toString();
        String ret3 = new StringBuffer().append(ret2).append(TextUtil.pad(this.code, 10, " ")).toString();
        String ret4 = new StringBuffer().append(ret3).append(TextUtil.fit(this.category, 4, 2)).toString();
        String ret5 = new StringBuffer().append(ret4).append(TextUtil.pad(this.description, 50, " ")).toString();
        String ret6 = new StringBuffer().append(ret5).append(TextUtil.pad(this.note, 25, " ")).toString();
        if (this.paid) {
            ret6 = new StringBuffer().append(ret6).append("1").toString();
        } else {
            ret6 = new StringBuffer().append(ret6).append("0").toString();
        }
        return new StringBuffer().append(ret6).append(TextUtil.pad(this.amount, 6, "0")).toString();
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
        return this.recordId;
    }
}
