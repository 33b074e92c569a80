/*
 * Holds one time-card entry and keeps it in the RMS record store "TimeCard" as a fixed-width text
 * line. toString() writes that layout, and parseRecord() reads it back through the loading
 * constructors, which call reset() first. getDuration() works out the worked time from the four
 * HH:MM times unless hours is set, and toString() stores that result. save() refuses to clash with
 * another card for the same customer and date. It then overwrites the record at recordId, or adds
 * a new record and keeps the returned id.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class TimeCardRecord {
  /**
   * Id of this card in the store. reset() sets it to -1, meaning not yet stored, and save()
   * replaces that with the id addRecord returns.
   */
  public int recordId;

  /**
   * Written as six characters at offset 0, padded with "0".
   */
  public int customerId;

  public int serial;

  public String date;

  public String clockIn;

  public String breakStart;

  public String breakEnd;

  public String clockOut;

  public String contact;

  public String remarks;

  public String location;

  /**
   * Stored as the last character: "1" when true, "0" otherwise.
   */
  public boolean sent;

  public String hours;

  public TimeCardRecord() {
    reset();
  }

  public TimeCardRecord(int recordId) {
    RecordStore recordStore = null;
    try {
      // Passing false means the store is not created here, so a missing store throws
      // RecordStoreNotFoundException. If opening or reading fails, loadRecord() is never reached
      // and the fields keep Java defaults (recordId 0, null strings) rather than reset() values.
      recordStore = RecordStore.openRecordStore("TimeCard", false);
      loadRecord(recordId, recordStore.getRecord(recordId));
    } catch (RecordStoreFullException e) {
      e.printStackTrace();
    } catch (RecordStoreNotFoundException e) {
      e.printStackTrace();
    } catch (RecordStoreException e) {
      e.printStackTrace();
    } finally {
      // The finally block closes the store whether or not the read succeeded. The null check
      // covers a failed open.
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
          e.printStackTrace();
        } catch (RecordStoreException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Builds a card from bytes the caller has already read, without opening the store.
   */
  public TimeCardRecord(int recordId, byte[] record) {
    loadRecord(recordId, record);
  }

  /**
   * recordId stays at -1, so the first save() adds a new record.
   */
  public TimeCardRecord(int customerId, int serial, String date, String clockIn,
      String breakStart, String breakEnd, String clockOut, String contact,
      String remarks, String location, boolean sent) {
    reset();
    this.customerId = customerId;
    this.serial = serial;
    this.date = date;
    this.clockIn = clockIn;
    this.breakStart = breakStart;
    this.breakEnd = breakEnd;
    this.clockOut = clockOut;
    this.contact = contact;
    this.remarks = remarks;
    this.location = location;
    this.sent = sent;
  }

  private void loadRecord(int recordId, byte[] record) {
    // reset() runs first so that a failed parse leaves defaults, not values from an earlier state.
    reset();
    this.recordId = recordId;
    parseRecord(record);
  }

  private void reset() {
    recordId = -1;
    customerId = 0;
    serial = 0;
    date = "";
    clockIn = "00:00";
    breakStart = "00:00";
    breakEnd = "00:00";
    clockOut = "00:00";
    contact = "";
    remarks = "";
    location = "";
    // A null hours value means the duration is worked out from the four times.
    hours = null;
    sent = false;
  }

  // Reads the fixed-width layout written by toString().
  private int parseRecord(byte[] record) {
    try {
      String entry = new String(record);
      // Each offset is the sum of the widths toString() writes: 6+2+10+5*4+25+50+25 = 138 for the
      // duration and 143 for the flag. A non-numeric id or serial throws NumberFormatException,
      // which is not caught here.
      customerId = Integer.parseInt(TextUtil.field(entry, 0, 6));
      serial = Integer.parseInt(TextUtil.field(entry, 6, 2));
      date = TextUtil.field(entry, 8, 10).trim();
      clockIn = TextUtil.field(entry, 18, 5).trim();
      breakStart = TextUtil.field(entry, 23, 5).trim();
      breakEnd = TextUtil.field(entry, 28, 5).trim();
      clockOut = TextUtil.field(entry, 33, 5).trim();
      contact = TextUtil.field(entry, 38, 25).trim();
      remarks = TextUtil.field(entry, 63, 50).trim();
      location = TextUtil.field(entry, 113, 25).trim();
      // toString() writes getDuration() output into this slot. A reloaded record therefore always
      // has non-null hours, possibly empty.
      hours = TextUtil.field(entry, 138, 5).trim();
      // Shorter entries carry no flag and load as not sent.
      if ((entry.length() > 143)
          && (TextUtil.field(entry, 143, 1).trim().equals("1"))) {
        sent = true;
      } else {
        sent = false;
      }
      return 0;
    } catch (NullPointerException e) {
    }
    // Reached when record is null, because new String(null) throws NullPointerException before any
    // field is set.
    return 1;
  }

  /**
   * Times are "HH:MM", with hours at 0-1 and minutes at 3-4. Returns 1 if the break starts before
   * clock-in, 2 if clock-out is before break end, 3 if break end is before break start, else 0.
   * Any hours value skips the checks.
   */
  public final int validate() {
    if (hours != null) {
      return 0;
    }

    // Counts minutes from clock-in to break start. For example, clocking in at 09:00 with the
    // break at 08:30 gives 510 - 540 = -30, so 1 is returned.
    int breakTime = Integer.parseInt(breakStart.substring(0, 2)) * 60
        + Integer.parseInt(breakStart.substring(3, 5))
        - (Integer.parseInt(clockIn.substring(0, 2)) * 60 + Integer
            .parseInt(clockIn.substring(3, 5)));

    if (breakTime < 0) {
      return 1;
    }
    int workTime = Integer.parseInt(clockOut.substring(0, 2)) * 60
        + Integer.parseInt(clockOut.substring(3, 5))
        - (Integer.parseInt(breakEnd.substring(0, 2)) * 60 + Integer
            .parseInt(breakEnd.substring(3, 5)));

    if (workTime < 0) {
      return 2;
    }

    // Computes the break length. The variable is reused because its earlier value is no longer
    // needed.
    workTime = Integer.parseInt(breakEnd.substring(0, 2)) * 60
        + Integer.parseInt(breakEnd.substring(3, 5))
        - (Integer.parseInt(breakStart.substring(0, 2)) * 60 + Integer
            .parseInt(breakStart.substring(3, 5)));

    if (workTime < 0) {
      return 3;
    }

    return 0;
  }

  public final String getDuration() {
    if (hours != null) {
      return hours;
    }
    try {
      // Worked minutes are the span before the break plus the span after it. For example, 08:30,
      // 12:00, 12:45 and 17:15 give 210 + 270 = 480, formatted from 480/60 = 8 and 480%60 = 0.
      int worked = Integer.parseInt(breakStart.substring(0, 2)) * 60
          + Integer.parseInt(breakStart.substring(3, 5))
          - (Integer.parseInt(clockIn.substring(0, 2)) * 60 + Integer
              .parseInt(clockIn.substring(3, 5)));

      worked += Integer.parseInt(clockOut.substring(0, 2)) * 60
          + Integer.parseInt(clockOut.substring(3, 5))
          - (Integer.parseInt(breakEnd.substring(0, 2)) * 60 + Integer
              .parseInt(breakEnd.substring(3, 5)));

      return TextUtil.pad(worked / 60, 2, "0") + ":"
          + TextUtil.pad(worked % 60, 2, "0");
    } catch (NullPointerException e) {
    }
    // Reached when any of the four time fields is null.
    return "00:00";
  }

  public final String toString() {
    // Each field is padded to a fixed width so that parseRecord() can cut it out by offset. The
    // line is 144 characters when every value fits its width.
    String entry = TextUtil.pad(customerId, 6, "0");

    entry = entry + TextUtil.pad(serial, 2, "0");

    entry = entry + TextUtil.pad(date, 10, " ");

    entry = entry + TextUtil.pad(clockIn, 5, " ");

    entry = entry + TextUtil.pad(breakStart, 5, " ");

    entry = entry + TextUtil.pad(breakEnd, 5, " ");

    entry = entry + TextUtil.pad(clockOut, 5, " ");

    entry = entry + TextUtil.pad(contact, 25, " ");

    entry = entry + TextUtil.pad(remarks, 50, " ");

    entry = entry + TextUtil.pad(location, 25, " ");

    // The computed duration is stored here, so after a reload hours is fixed and later edits to
    // the times no longer change getDuration().
    entry = entry + TextUtil.pad(getDuration(), 5, " ");
    if (this.sent)
      entry = entry + "1";
    else {
      entry = entry + "0";
    }

    return entry;
  }

  public final int save() throws Exception {
    TimeCardRecord record;
    // Another stored card with the same customerId and date blocks the save. Finding this card
    // itself is allowed.
    if ((record = new TimeCardRecords().findTimeCard(customerId, date)) != null) {
      if (record.recordId != recordId) {
        throw new CardException(Messages.getMessage("CardJustExist"));
      }
    }

    RecordStore recordStore = null;
    try {
      // The store is opened without being created, so it must already exist.
      recordStore = RecordStore.openRecordStore("TimeCard", false);
      // A stored card is overwritten in place. A new card is appended and its assigned id is kept
      // in recordId, so later saves update that record.
      if (recordId != -1)
        recordStore.setRecord(recordId, toString().getBytes(), 0, toString()
            .getBytes().length);
      else {
        recordId = recordStore.addRecord(toString().getBytes(), 0, toString()
            .getBytes().length);
      }
      recordStore.closeRecordStore();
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
    return recordId;
  }
}
