/*
 * Builds two text reports on one form: worked hours read from the "TimeCard" store and amounts
 * read from the "ExpenseCard" store. Each report groups records by customer, writes one line per
 * month and ends each customer with a total. The class is itself the filter and comparator for the
 * time records. The shared sortOrder field steers compare, so each builder sets it before it
 * enumerates. The constructor builds both texts once, and reload rebuilds them from the current
 * store contents.
 */
package timecard.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ExpenseRecordFilter;
import unnamed.ExpenseRecord;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.TextUtil;
import unnamed.TimeCardRecord;

/**
 * Implements the record comparator and filter so that one object can be passed twice to
 * enumerateRecords for the time store.
 */
public final class ReportScreen extends Form implements CommandListener, RecordComparator, RecordFilter
{
  /** MIDlet di riferimento */
  private TimeCardMIDlet midlet;
  /** Comandi */
  private Command backCommand;
  /** Verso di ordinamento dei dati elaborati dal ReportScreen (1 = crescente) */
  private int sortOrder;
  /** StringItem contenente il timecard */
  private StringItem timeCardItem;
  /** StringItem contenente expense */
  private StringItem expenseItem;

  /** Inizializza la form */
  public ReportScreen(TimeCardMIDlet aMidlet)
  {
    super(Messages.get("Reports"));
    midlet = aMidlet;

    // The report text is computed in the constructor, so the stores are read before the form is
    // first shown.
    timeCardItem = new StringItem(Messages.get("TimeCard"), buildTimeCardReport());
    // Both items share a monospace font, so the labels padded to eight characters line up in
    // columns.
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    timeCardItem.setFont(font);
    append(timeCardItem);

    // An empty spacer separates the time report from the expense report.
    Spacer spacer = new Spacer(20, 20);
    append(spacer);

    expenseItem = new StringItem(Messages.get("Expenses"), buildExpenseReport());
    expenseItem.setFont(font);
    append(expenseItem);

    backCommand = new Command(Messages.get("Back"), Command.BACK, 1);

    addCommand(backCommand);
    setCommandListener(this);
  }

  /** Gestisce gli eventi provenienti dai comandi */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == backCommand)
    {
      Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
    }
  }

  /** Rebuilds the text of the report items */
  public void reload()
  {
    // Reuses the two existing items and only replaces their text, so the form layout and the
    // commands stay as they are.
    timeCardItem.setText(buildTimeCardReport());
    expenseItem.setText(buildExpenseReport());
  }

  /**
   * Walks the sorted records once and keeps running minute sums per month and per customer. A line
   * is written only when a break is detected, so each group is flushed when the next one starts or
   * after the loop. If the store fails to open or a value fails to parse, the returned string is
   * just the error text.
   */
  private String buildTimeCardReport()
  {
    String sReport = "";
    TimeCardRecord currentRecord = new TimeCardRecord();
    RecordStore recordStore = null;
    try
    {
      // Zero means that no group is open yet, so a record whose customerId is 0 opens no header of
      // its own.
      int lastCustomerId = 0;
      long total = 0;
      long nMinutesMonth = 0;
      String lastMonth = "";

      try
      {
        // Passing true creates the store when it is absent, so a device with no data gets an empty
        // report instead of the not-found error.
        recordStore = RecordStore.openRecordStore("TimeCard", true);
        try
        {
          // l'ordine e' crescente
          sortOrder = 1;

          // Records arrive ordered by customerId, then by the sort key of date. A group break
          // happens whenever customerId changes, and a month break when the first six key
          // characters change. Records with empty data are filtered out by matches.
          RecordEnumeration recordEnumeration = recordStore.enumerateRecords(this, this, false);
          Logger.debug("String lastMonth");
          Logger.debug("lastMonth");
          while (recordEnumeration.hasNextElement())
          {
            currentRecord = new TimeCardRecord(-1, recordEnumeration.nextRecord());
            Logger.debug("slipBytesRecord");
            // A lastCustomerId of 0 means no group is open yet. Otherwise the previous group's last month
            // line and its total are written before the new header.
            if (lastCustomerId != currentRecord.customerId)
            {
              if (lastCustomerId != 0)
              {
                // Characters 4 and 5 of the month key, parsed as an int, select the message
                // MonthName<n>, so "03" selects MonthName3. The figure in brackets is minutes / 60
                // / hoursPerDay with one decimal, so 480 minutes at 8 hours per day gives 1.0.
                sReport = sReport + Messages.get("MonthName" + Integer.parseInt(TextUtil.sub(lastMonth, 4, 2)))
                + "-" + TextUtil.sub(lastMonth, 0, 4) +
                " " + TextUtil.formatMinutes(nMinutesMonth) + " (" +
                TextUtil.formatDecimal(nMinutesMonth / 60f / midlet.parameters.hoursPerDay, 1) + ")" + "\n";
                // The customer total uses the same hours and days format as the month lines, with
                // the Totals label padded to eight characters.
                sReport = sReport + TextUtil.pad(Messages.get("Totals"), 8, " ") + " " + TextUtil.formatMinutes(total) +
                " (" + TextUtil.formatDecimal(total / 60f / midlet.parameters.hoursPerDay, 1) + ")" + "\n";
              }
              // Each group starts with the customer name, followed by the column headings.
              sReport = sReport + midlet.customerTable.getName(currentRecord.customerId) + "\n";
              sReport = sReport + Messages.get("Month") + "      " + Messages.get("Hours") + "\n";
              total = 0;
              lastCustomerId = currentRecord.customerId;
              nMinutesMonth = 0;
              Logger.debug("prima sub" + currentRecord.date);
              // The new group starts from this record's month, so the month check below finds no
              // break for its first record.
              lastMonth = TextUtil.sub(TextUtil.sortKey(currentRecord.date), 0, 6);
              Logger.debug("lastMonth = util.sub" + TextUtil.sortKey(currentRecord.date));
            }
            // toCompare is only used in the debug line that follows.
            String toCompare = TextUtil.sub(TextUtil.sortKey(currentRecord.date), 0, 4);
            Logger.debug("compare" + new Integer(lastMonth.compareTo(toCompare)).toString());

            // A month change inside the same customer writes the finished month and restarts its
            // sum, while the customer total keeps growing.
            if (!(lastMonth.compareTo(TextUtil.sub(TextUtil.sortKey(currentRecord.date), 0, 6)) == 0))
            {
              if (lastCustomerId != 0)
              {
                sReport = sReport + Messages.get("MonthName" +
                Integer.parseInt(TextUtil.sub(lastMonth, 4, 2))) +
                "-" + TextUtil.sub(lastMonth, 0, 4) + " " + TextUtil.formatMinutes(nMinutesMonth) + " (" +
                TextUtil.formatDecimal(nMinutesMonth / 60f / midlet.parameters.hoursPerDay, 1) + ")" + "\n";
              }
              nMinutesMonth = 0;
              lastMonth = TextUtil.sub(TextUtil.sortKey(currentRecord.date), 0, 6);
            }
            // The duration is read as two hour digits at positions 0 and 1 and two minute digits
            // at positions 3 and 4, so 02:30 adds 2*60+30 = 150 minutes. A non-numeric value
            // throws NumberFormatException, which the general catch turns into the whole report
            // text.
            total +=
                (Integer.parseInt(TextUtil.sub(currentRecord.getDuration(), 0, 2)) * 60) +
                Integer.parseInt(TextUtil.sub(currentRecord.getDuration(), 3, 2));
            nMinutesMonth +=
                (Integer.parseInt(TextUtil.sub(currentRecord.getDuration(), 0, 2)) * 60) +
                Integer.parseInt(TextUtil.sub(currentRecord.getDuration(), 3, 2));

          } //fine del while sul recordset

          // The loop writes a group only when the next one begins, so the last open group is
          // written here. With no records nothing is added and the report stays empty.
          if (lastCustomerId != 0)
          {
            sReport = sReport + Messages.get("MonthName" + Integer.parseInt(TextUtil.sub(lastMonth, 4, 2)))
            + "-" + TextUtil.sub(lastMonth, 0, 4) + " " +
            TextUtil.formatMinutes(nMinutesMonth) + " (" +
            TextUtil.formatDecimal(nMinutesMonth / 60f / midlet.parameters.hoursPerDay, 1) + ")" + "\n";
            sReport = sReport + TextUtil.pad(Messages.get("Totals"), 8, " ") + " " + TextUtil.formatMinutes(total) +
            " (" + TextUtil.formatDecimal(total / 60f / midlet.parameters.hoursPerDay, 1) + ")" + "\n";
          }
          Logger.debug("if (lastPrj");
        }
        catch (RecordStoreException e)
        {
          Logger.showError("recordstore read error");
        }
      }
      catch (RecordStoreNotFoundException e1)
      {
        Logger.logException("TextBoxReport.calculateCards.RecordStoreNotFoundException recordstore open error", e1);
        sReport = "recordstore open error" + e1.getMessage();
      }
      catch (RecordStoreException e1)
      {
        Logger.logException("TextBoxReport.calculateCards.RecordStoreException recordstore generic open error", e1);
        sReport = "recordstore generic open error" + e1.getMessage();
      }
      catch (Exception ex)
      {
        Logger.logException("TextBoxReport.calculateCards.Exception error:", ex);
        sReport = "Exception" + ex.getMessage();
      }

    }
    finally
    {
      try
      {
        // The store is closed whether or not building failed, and errors while closing are
        // ignored.
        if (recordStore != null) recordStore.closeRecordStore();
      }
      catch (RecordStoreNotOpenException ex1)
      {}
      catch (RecordStoreException ex1)
      {}
    }

    return sReport;
  }

  /**
   * Compara due TimeCardRecord.
   * @param midletBytes1 primo TimeCardRecord da confrontare
   * @param midletBytes2 secondo TimeCardRecord da confrontare
   * @return il codice del confronto
   */
  public int compare(byte[] midletBytes1, byte[] midletBytes2)
  {
    int result = 0;
    TimeCardRecord record1 = null;
    TimeCardRecord record2 = null;

    // Every comparison decodes both byte arrays into full records, so sorting parses each record
    // many times.
    record1 = new TimeCardRecord(-1, midletBytes1);
    record2 = new TimeCardRecord(-1, midletBytes2);

    // Records are ordered by customerId first, then by the sort key of date. A sortOrder other
    // than 1 reverses both levels, and sortOrder must be set before enumerateRecords.
    String s1 = TextUtil.sortKey(record1.date);
    String s2 = TextUtil.sortKey(record2.date);

    // Customers are ordered by ascending id when sortOrder is 1; only when the ids are equal does
    // the date key decide.
    if (record1.customerId < record2.customerId)
    {
      if (sortOrder == 1)
      {
        return RecordComparator.PRECEDES;
      }
      else
      {
        return RecordComparator.FOLLOWS;
      }
    }

    if (record1.customerId > record2.customerId)
    {
      if (sortOrder == 1)
      {
        return RecordComparator.FOLLOWS;
      }
      else
      {
        return RecordComparator.PRECEDES;
      }
    }

    // The date keys are compared as strings, character by character.
    result = s1.compareTo(s2);
    if (sortOrder == 1)
    {
      if (result < 0)
      {
        return RecordComparator.PRECEDES;
      }
      else if (result > 0)
      {
        return RecordComparator.FOLLOWS;
      }
    }
    else
    {
      if (result < 0)
      {
        return RecordComparator.FOLLOWS;
      }
      else if (result > 0)
      {
        return RecordComparator.PRECEDES;
      }
    }
    // Equal customerId and equal key compare as equivalent, so their relative order is not fixed.
    return RecordComparator.EQUIVALENT;
  }

  /**
   * Works like the time report but sums amounts instead of minutes. Here nMinutesMonth holds the
   * month's amount sum, and both sums are printed through formatMoney from their decimal string.
   * Open failures and other exceptions replace the text with an error message. A read error is
   * only logged, so the text built up to that point is kept.
   */
  private String buildExpenseReport()
  {
    String sReport = "";
    int lastCustomerId = 0;
    long total = 0;
    long nMinutesMonth = 0;
    String lastMonth = "";
    // One ExpenseRecord is filled by parseRecord on each pass instead of creating a new object per
    // record.
    ExpenseRecord expenseRecord = new ExpenseRecord();
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("ExpenseCard", true);
      try
      {
        ExpenseRecordFilter filter = new ExpenseRecordFilter();

        // l'ordine e' crescente
        sortOrder = 1;

        // This report has the same structure as the time report. Groups are keyed on customerId and
        // labelled with the customer name, and months come from the sort key of date. The expense
        // filter also orders the expense records.
        RecordEnumeration slipRecordEnumeration = recordStore.enumerateRecords(filter, filter, false);
        Logger.debug("String lastMonth");
        Logger.debug("lastMonth");
        while (slipRecordEnumeration.hasNextElement())
        {
          expenseRecord.parseRecord(slipRecordEnumeration.nextRecord());
          Logger.debug("slipBytesRecord");
          // A change of customer writes the previous customer's last month and total before the
          // new header, just as the time report does.
          if (lastCustomerId != expenseRecord.customerId)
          {
            if (lastCustomerId != 0)
            {
              sReport = sReport + Messages.get("MonthName" +
              Integer.parseInt(TextUtil.sub(lastMonth, 4, 2))) +
              "-" + TextUtil.sub(lastMonth, 0, 4) + " " + TextUtil.formatMoney(new Long(nMinutesMonth).toString()) +
              "\n";
              sReport = sReport + TextUtil.pad(Messages.get("Totals"), 8, " ") + " " +
              TextUtil.formatMoney(new Long(total).toString()) +
              "\n";
              Logger.debug("sReport");
            }
            sReport = sReport + midlet.customerTable.getName(expenseRecord.customerId) + "\n";
            sReport = sReport + TextUtil.pad(Messages.get("Month"), 8, " ") + " " + Messages.get("TotalExpenses") + "\n";
            total = 0;
            lastCustomerId = expenseRecord.customerId;
            nMinutesMonth = 0;
            Logger.debug("prima sub" + expenseRecord.date);
            lastMonth = TextUtil.sub(TextUtil.sortKey(expenseRecord.date), 0, 6);
            Logger.debug("lastMonth = util.sub" + TextUtil.sortKey(expenseRecord.date));

          }
          // A month change within the same customer writes the finished month's amount and
          // restarts the monthly sum.
          if (!(lastMonth.compareTo(TextUtil.sub(TextUtil.sortKey(expenseRecord.date), 0, 6)) == 0))
          {
            if (lastCustomerId != 0)
            {
              sReport = sReport + Messages.get("MonthName" + Integer.parseInt(TextUtil.sub(lastMonth, 4, 2))) +
              "-" + TextUtil.sub(lastMonth, 0, 4) + " " + TextUtil.formatMoney(new Long(nMinutesMonth).toString()) +
              "\n";
            }

            nMinutesMonth = 0;
            lastMonth = TextUtil.sub(TextUtil.sortKey(expenseRecord.date), 0, 6);
          }
          // normalizeAmount must yield text that Long.parseLong accepts. Otherwise the
          // NumberFormatException reaches the general catch and the report becomes "Exception"
          // plus the message.
          total += Long.parseLong(TextUtil.normalizeAmount(expenseRecord.amount));
          nMinutesMonth += Long.parseLong(TextUtil.normalizeAmount(expenseRecord.amount));
          Logger.debug("nMinutesMonth");

        } //fine del while sul recordset
        // The last customer's final month and total are written after the loop, because breaks
        // only flush the previous group.
        if (lastCustomerId != 0)
        {
          sReport = sReport + Messages.get("MonthName" +
          Integer.parseInt(TextUtil.sub(lastMonth, 4, 2))) +
          "-" + TextUtil.sub(lastMonth, 0, 4) + " " + TextUtil.formatMoney(new Long(nMinutesMonth).toString()) +
          "\n";
          sReport = sReport + TextUtil.pad(Messages.get("Totals"), 8, " ") + " " +
          TextUtil.formatMoney(new Long(total).toString()) +
          "\n";
        }
        Logger.debug("if (lastPrj");
      }
      catch (RecordStoreException e)
      {
        // Unlike the time report, a read error here shows nothing to the user and keeps the
        // partial text.
        Logger.logException("recordstore read error", e);
      }
    }
    catch (RecordStoreNotFoundException e1)
    {
      Logger.logException("recordstore open error", e1);
      sReport = "recordstore open error" + e1.getMessage();
    }
    catch (RecordStoreException e1)
    {
      Logger.logException("recordstore generic open error", e1);
      sReport = "recordstore generic open error" + e1.getMessage();
    }
    catch (Exception ex)
    {
      Logger.logException("error:", ex);
      sReport = "Exception" + ex.getMessage();
    }
    finally
    {
      try
      {
        // The store is closed on every path, and close failures are ignored.
        if (recordStore != null) recordStore.closeRecordStore();
      }
      catch (RecordStoreNotOpenException ex1)
      {}
      catch (RecordStoreException ex1)
      {}
    }
    return sReport;
  }

  /**
   * Only records with non-empty data are enumerated in the time report; empty ones are skipped
   * before parsing or sorting.
   */
  public boolean matches(byte[] data)
  {
    if (!TextUtil.isEmpty(data))
    {
      return true;
    }
    return false;
  }
}
