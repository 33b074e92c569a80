/*
 * Builds a read-only screen with two text reports, one summing time card durations and one summing
 * expense amounts, each grouped by customer and then by month. refresh rebuilds both items through
 * calculateCards and calculateExpenses. These open the "TimeCard" and "ExpenseCard" record stores,
 * enumerate the records in sorted order, and walk them once while carrying the current customer,
 * month key and running sums. The form itself is the comparator and filter for time cards, while
 * expenses use an ExpenseRecordFilter for both. Back returns to the midlet's main menu.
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

import unnamed.TimeCardRecord;
import unnamed.DateUtil;
import unnamed.ExpenseRecord;
import unnamed.ExpenseRecordFilter;
import unnamed.Logger;
import unnamed.Strings;

public final class ReportForm extends Form implements CommandListener,
        RecordComparator,
        RecordFilter {

    private TimeCardMIDlet midlet;
    private Command backCommand;
    /**
     * Read by compare: 1 sorts ascending by customer id and then by date, and any other value
     * reverses both. Both report methods set it to 1 before enumerating.
     */
    private int sortOrder;
    private StringItem timeCardItem;
    private StringItem expensesItem;
    /**
     * One monospace font is used for both reports, so the padded columns of the text line up.
     */
    private Font font;

    public ReportForm(TimeCardMIDlet mainMidLet) {
        super(Strings.get("Reports"));
        this.midlet = mainMidLet;

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        // refresh runs before the Back command is added, so both reports are computed once during
        // construction.
        refresh();

        backCommand = new Command(Strings.get("Back"),
                Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
        }
    }

    /**
     * Replaces everything on the form. Calling it again recomputes both reports from the record
     * stores.
     */
    public final void refresh() {
        deleteAll();
        timeCardItem = new StringItem(Strings.get("TimeCard"), calculateCards());
        timeCardItem.setFont(font);
        append(timeCardItem);
        append(new Spacer(20, 20));
        expensesItem = new StringItem(Strings.get("Expenses"), calculateExpenses());
        expensesItem.setFont(font);
        append(expensesItem);
    }

    /**
     * Builds a text report per customer, with one line per month and a total. nCurCustomerId holds
     * the customer id of the current group, and 0 means no group has started yet.
     */
    private String calculateCards() {
        // The report is a single string. Each customer adds a name line, a column header, one line
        // per month and a totals line.
        String sReport = "";

        RecordStore aRecordStore = null;
        RecordEnumeration aRecordEnum = null;
        TimeCardRecord card = new TimeCardRecord();
        int nCurCustomerId;
        long nMinutesMonth, nMinutesTotals;
        String sLastMonth;

        Logger.debug("calculateCards.entrata");
        try {
            aRecordStore = RecordStore.openRecordStore("TimeCard",
                    true); // create if necessary
            try {
                sortOrder = 1;
                // Records come back filtered by matches and ordered by compare, so each customer's
                // cards are contiguous and in date order. The single pass below depends on this to
                // print each customer and each month once.
                aRecordEnum = aRecordStore.enumerateRecords(this, this, false);
                nCurCustomerId = 0;
                nMinutesMonth = 0;
                nMinutesTotals = 0;
                Logger.debug("String lastMonth");
                sLastMonth = "";
                Logger.debug("lastMonth");
                while (aRecordEnum.hasNextElement()) {
                    int recId = aRecordEnum.nextRecordId();

                    byte[] recData = aRecordStore.getRecord(recId);
                    Logger.debug("nextRecordId" + recId);
                    card = new TimeCardRecord(recId, recData);
                    Logger.debug("cardId" + card.recordId + " totalTime=" + card.getDuration());
                    // A change of customer first closes the previous group, if there is one, with
                    // its last month line and totals. It then prints the new name and header and
                    // resets both sums.
                    if (nCurCustomerId != card.customerId) {
                        if (nCurCustomerId != 0) {
                            // The month number is read from the two characters at offset 4 of
                            // sLastMonth, so "03" looks up "MonthName3". The four characters at
                            // offset 0 follow as the year. The line ends with the formatted
                            // minutes and those minutes divided by 60 and by hoursPerDay: 480
                            // minutes with hoursPerDay 8 gives 480 / 60 / 8 = 1.0.
                            sReport += Strings.get("MonthName" +
                                    Integer.parseInt(DateUtil.sub(sLastMonth, 4, 2))) +
                                    "-" +
                                    DateUtil.sub(sLastMonth, 0, 4) + " " +
                                    DateUtil.formatMinutes(nMinutesMonth) + " " +
                                    "(" + DateUtil.formatDecimal((nMinutesMonth /
                                    60.0f /
                                    midlet.parameters.hoursPerDay), 1) +
                                    ")" + "\n";
                            sReport += DateUtil.pad(Strings.get("Totals"), 8,
                                    " ") + " " + DateUtil.formatMinutes(nMinutesTotals) + " " +
                                    "(" + DateUtil.formatDecimal((nMinutesTotals /
                                    60.0f /
                                    midlet.parameters.hoursPerDay), 1) +
                                    ")" + "\n";
                        }

                        sReport += midlet.customerTable.getName(card.customerId) + "\n";
                        sReport += Strings.get("Month") + "      " +
                                Strings.get("Hours") + "\n";
                        nMinutesTotals = 0;
                        nCurCustomerId = card.customerId;
                        nMinutesMonth = 0;
                        Logger.debug("prima sub" + card.date);
                        // sLastMonth keeps the first six characters of the formatted date, year
                        // then month, as the month key.
                        sLastMonth = DateUtil.sub(DateUtil.formatDate(card.date), 0,
                                6);
                        Logger.debug("lastMonth = util.sub" +
                                DateUtil.formatDate(card.date));

                    }
                    int compare = (new Integer(sLastMonth.compareTo(DateUtil.sub(DateUtil.formatDate(card.date),
                            0, 4)))).
                            intValue();
                    Logger.debug("compare" + compare);
                    // Comparing month keys detects a new month within the same customer. Right
                    // after a customer change the key was just set from this card, so no month
                    // line is printed there.
                    if (sLastMonth.compareTo(DateUtil.sub(DateUtil.formatDate(card.date), 0,
                            6)) != 0) {
                        if (nCurCustomerId != 0) {
                            sReport += Strings.get("MonthName" +
                                    Integer.parseInt(DateUtil.sub(sLastMonth, 4, 2))) +
                                    "-" +
                                    DateUtil.sub(sLastMonth, 0, 4) + " " +
                                    DateUtil.formatMinutes(nMinutesMonth) + " " +
                                    "(" + DateUtil.formatDecimal((nMinutesMonth /
                                    60.0f /
                                    midlet.parameters.hoursPerDay), 1) +
                                    ")" + "\n";
                        }
                        nMinutesMonth = 0;
                        sLastMonth = DateUtil.sub(DateUtil.formatDate(card.date), 0, 6);
                    }
                    // The duration string is read as two hour digits at offset 0 and two minute
                    // digits at offset 3. For example, "02:30" adds 2 * 60 + 30 = 150 minutes to
                    // both sums.
                    nMinutesTotals += (Integer.parseInt(DateUtil.sub(card.getDuration(), 0, 2)) *
                            60) +
                            Integer.parseInt(DateUtil.sub(card.getDuration(), 3, 2));
                    nMinutesMonth += (Integer.parseInt(DateUtil.sub(card.getDuration(), 0, 2)) *
                            60) +
                            Integer.parseInt(DateUtil.sub(card.getDuration(), 3, 2));
                    Logger.debug("nMinutesMonth=" + nMinutesMonth);
                }
                Logger.debug("if (lastPrj,prima");
                // After the loop the last group is still open, so its month line and totals are
                // printed here. With no records nCurCustomerId stays 0 and the report stays empty.
                if (nCurCustomerId != 0) {
                    sReport += Strings.get("MonthName" +
                            Integer.parseInt(DateUtil.sub(sLastMonth, 4, 2))) +
                            "-" +
                            DateUtil.sub(sLastMonth, 0, 4) + " " +
                            DateUtil.formatMinutes(nMinutesMonth) + " " +
                            "(" + DateUtil.formatDecimal((nMinutesMonth /
                            60.0f /
                            midlet.parameters.hoursPerDay), 1) +
                            ")" + "\n";
                    sReport += DateUtil.pad(Strings.get("Totals"), 8, " ") +
                            " " + DateUtil.formatMinutes(nMinutesTotals) + " " +
                            "(" + DateUtil.formatDecimal((nMinutesTotals /
                            60.0f /
                            midlet.parameters.hoursPerDay), 1) +
                            ")" + "\n";
                }
                Logger.debug("if (lastPrj.dopo");
            } catch (RecordStoreException ex) {
                // A read error replaces any report built so far with the error text.
                sReport = "recordstore read error " + ex.toString();
                Logger.error("recordstore read error", ex);
            }
        } catch (RecordStoreNotFoundException ex) {
            Logger.error("TextBoxReport.calculateCards.RecordStoreNotFoundException recordstore open error", ex);
            sReport = "recordstore open error " + ex.toString();
        } catch (RecordStoreException ex) {
            Logger.error("TextBoxReport.calculateCards.RecordStoreException recordstore generic open error", ex);
            sReport = "recordstore generic open error " + ex.toString();
        } catch (Exception ex) {
            Logger.error("TextBoxReport.calculateCards.Exception error:", ex);
            sReport = "Exception " + ex.toString();
        } finally {
            Logger.debug("calculateCards.uscita");
            // The enumeration is destroyed and the store closed on every path. Errors while
            // closing are ignored, so they cannot change the returned report.
            try {
                if (aRecordEnum != null) aRecordEnum.destroy();
                if (aRecordStore != null) aRecordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }
        return sReport;
    }

    /**
     * Both arrays are parsed into TimeCardRecord objects. Customer ids are compared first; when
     * they are equal, the formatted date strings are compared as text. With sortOrder 1, a card
     * for customer 2 precedes one for customer 5 whatever their dates, and two cards with the same
     * customer and date are EQUIVALENT.
     */
    public final int compare(byte[] rec1, byte[] rec2) {
        TimeCardRecord card1,
                card2;
        String sCard1,
                sCard2;
        card1 = new TimeCardRecord( -1, rec1);
        card2 = new TimeCardRecord( -1, rec2);
        sCard1 = DateUtil.formatDate(card1.date);
        sCard2 = DateUtil.formatDate(card2.date);

        if (card1.customerId < card2.customerId) {
            if (sortOrder == 1) {
                return RecordComparator.PRECEDES;
            } else {
                return RecordComparator.FOLLOWS;
            }
        } else {
            if (card1.customerId > card2.customerId) {
                if (sortOrder == 1) {
                    return RecordComparator.FOLLOWS;
                } else {
                    return RecordComparator.PRECEDES;
                }
            } else {
                int iCompare = sCard1.compareTo(sCard2);
                if (sortOrder == 1) {
                    if (iCompare < 0) {
                        return RecordComparator.PRECEDES;
                    } else if (iCompare > 0) {
                        return RecordComparator.FOLLOWS;
                    } else {
                        return RecordComparator.EQUIVALENT;
                    }
                } else {
                    if (iCompare < 0) {
                        return RecordComparator.FOLLOWS;
                    } else if (iCompare > 0) {
                        return RecordComparator.PRECEDES;
                    } else {
                        return RecordComparator.EQUIVALENT;
                    }
                }
            }
        }
    }

    /**
     * Makes the same customer-then-month pass as calculateCards but sums amounts instead of
     * minutes. nMinutesMonth and nMinutesTotals hold amount sums as longs, and
     * DateUtil.formatAmount turns each back into text. Unlike calculateCards, open errors return
     * early with an error text, and the finally block still runs before the return.
     */
    private String calculateExpenses() {
        String sReport = "";

        RecordStore aRecordStore = null;
        RecordEnumeration aRecordEnum = null;
        // One ExpenseRecord is reused, and parseRecord overwrites its fields for each record.
        ExpenseRecord oExpense = new ExpenseRecord();

        long nMinutesMonth, nMinutesTotals;
        int nCurCustomerId;
        String sLastMonth;
        Logger.debug("calculateExpenses.entrata");
        try {
            aRecordStore = RecordStore.openRecordStore("ExpenseCard", true); // create if necessary
            try {
                ExpenseRecordFilter oFilter = new ExpenseRecordFilter();
                // sortOrder affects only this form's compare, which this enumeration does not use.
                sortOrder = 1;
                // Filtered by ExpenseRecordFilter, not by this form's matches.
                aRecordEnum = aRecordStore.enumerateRecords(oFilter, oFilter, false);
                nCurCustomerId = 0;
                nMinutesMonth = 0;
                nMinutesTotals = 0;
                Logger.debug("String lastMonth");
                sLastMonth = "";
                Logger.debug("lastMonth");
                while (aRecordEnum.hasNextElement()) {
                    int recId = aRecordEnum.nextRecordId();
                    byte[] recData = aRecordStore.getRecord(recId);

                    oExpense.parseRecord(recData);
                    // As in calculateCards, a change of customer closes the previous group before
                    // starting the new one. The grouping relies on each customer's records
                    // arriving together.
                    if (nCurCustomerId != oExpense.customerId) {
                        if (nCurCustomerId != 0) {
                            sReport += Strings.get("MonthName" +
                                    Integer.parseInt(DateUtil.sub(sLastMonth, 4, 2))) +
                                    "-" +
                                    DateUtil.sub(sLastMonth, 0, 4) +
                                    " " +
                                    DateUtil.formatAmount(new Long(nMinutesMonth).toString()) + "\n";

                            sReport += DateUtil.pad(Strings.get("Totals"), 8,
                                    " ") + " " + DateUtil.formatAmount(new Long(nMinutesTotals).toString()) + "\n";
                                    Logger.debug("sReport");
                        }

                        sReport += midlet.customerTable.getName(oExpense.customerId) + "\n";
                        sReport += DateUtil.pad(Strings.get("Month"), 8, " ") + " " +
                                Strings.get("TotalExpenses") +
                                "\n";
                        nMinutesTotals = 0;
                        nCurCustomerId = oExpense.customerId;
                        nMinutesMonth = 0;
                        Logger.debug("prima sub" + oExpense.date);
                        sLastMonth = DateUtil.sub(DateUtil.formatDate(oExpense.date), 0,
                                6);
                        Logger.debug("lastMonth = util.sub" +
                                DateUtil.formatDate(oExpense.date));
                    }

                    if (sLastMonth.compareTo(DateUtil.sub(DateUtil.formatDate(oExpense.date), 0, 6)) != 0) {
                        if (nCurCustomerId != 0) {
                            sReport += Strings.get("MonthName" +
                                    Integer.parseInt(DateUtil.sub(sLastMonth, 4, 2))) +
                                    "-" + DateUtil.sub(sLastMonth, 0, 4) + " " +
                                    DateUtil.formatAmount(new Long(nMinutesMonth).toString()) + "\n";
                        }
                        nMinutesMonth = 0;
                        sLastMonth = DateUtil.sub(DateUtil.formatDate(oExpense.date), 0, 6);
                    }
                    // Each amount goes through DateUtil.parseAmount into a string that
                    // Long.parseLong must read. If it cannot, the exception reaches the outer
                    // catch, and the method returns "Exception" followed by its message.
                    nMinutesTotals += Long.parseLong(DateUtil.parseAmount(oExpense.amount));
                    nMinutesMonth += Long.parseLong(DateUtil.parseAmount(oExpense.amount));
                    Logger.debug("nMinutesMonth");
                }
                if (nCurCustomerId != 0) {
                    sReport += Strings.get("MonthName" +
                            Integer.parseInt(DateUtil.sub(sLastMonth, 4, 2))) +
                            "-" + DateUtil.sub(sLastMonth, 0, 4) + " " +
                            DateUtil.formatAmount(new Long(nMinutesMonth).toString()) +
                            "\n";
                    sReport += DateUtil.pad(Strings.get("Totals"), 8, " ") + " " +
                            DateUtil.formatAmount(new Long(nMinutesTotals).toString()) +
                            "\n";
                }
            } catch (RecordStoreException ex) {
                // A read error is only logged here, so the method returns whatever report was
                // built before it.
                Logger.error("recordstore read error", ex);
            }
        } catch (RecordStoreNotFoundException ex) {
            Logger.error("recordstore open error", ex);
            return "recordstore open error" + ex.getMessage();
        } catch (RecordStoreException ex) {
            Logger.error("recordstore generic open error", ex);
            return "recordstore generic open error" + ex.getMessage();
        } catch (Exception ex) {
            Logger.error("error:", ex);
            return "Exception" + ex.getMessage();
        } finally {
            try {
                if (aRecordEnum != null) aRecordEnum.destroy();
                if (aRecordStore != null) aRecordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        }
        Logger.debug("calculateExpenses.uscita");
        return sReport;
    }
    /**
     * Accepts every record that DateUtil.isDeleted does not mark as deleted, so deleted time cards
     * are left out of the report.
     */
    public final boolean matches(byte[] data) {
        if (!DateUtil.isDeleted(data)) {
            return true;
        }
        return false;
    }
}
