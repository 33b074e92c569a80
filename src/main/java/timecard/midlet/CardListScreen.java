/*
 * Shows one customer's timecards as an implicit list whose row 0 is a header, so list row n stands
 * for element n-1 of the cards vector that reloadCards fills from TimeCardRecords. The commands
 * open CardEditForm for the selected card or for a new one, return to the midlet's customer
 * screen, or rewrite the selected record in the "TimeCard" record store with a deleted marker and
 * then reload. buildHtml builds an HTML table and, as a side effect, the csvText field. Through
 * appendTaskRows it also fills taskHtml and taskCsv with a second table for cards that have tasks.
 * getCsv, getTaskCsv and getTaskHtml only read those fields, so buildHtml must run before the task
 * getters return anything but empty text.
 */
package timecard.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.TimeCardRecord;
import unnamed.TimeCardRecords;
import unnamed.Logger;
import unnamed.Strings;
import unnamed.CardTask;
import unnamed.TaskStore;

/**
 * Lista delle timecard di un cliente
 *
 */
public final class CardListScreen extends List implements CommandListener {

    /**
     * Used for Display lookups and for the shared customerScreen, customerTable and parameters
     * fields.
     */
    private TimeCardMIDlet midlet;
    /**
     * Opened and closed only inside buildHtml.
     */
    private RecordStore recordStore = null;
    private Command detailsCommand;
    private Command backCommand;
    private Command deleteCommand;
    private Command newCardCommand;
    /**
     * Overwritten by each loop pass in reloadCards and buildHtml, so it holds the last card
     * iterated rather than the selected one.
     */
    private TimeCardRecord currentCard = new TimeCardRecord();
    private int customerId;
    private String customerName;
    /**
     * Starts empty so that the first getCsv call triggers buildHtml; each buildHtml call replaces
     * it starting from the header line.
     */
    private String csvText = "";
    // riferimento al form dei dettagli
    private CardEditForm cardForm;
    /**
     * Stays empty until appendTaskRows meets a card with tasks; its zero length is the signal for
     * appendTaskRows to write the table header once.
     */
    private String taskHtml = "";
    private String taskCsv = "";
    /**
     * Set by each reloadCards call; element i is shown at list row i+1 because row 0 is the
     * header.
     */
    private java.util.Vector cards = null;

    /**
     * Costruttore
     * @param m midlet
     */
    public CardListScreen(TimeCardMIDlet m) {
        // Delegates with an empty customer name and customerId 0.
        this("", m, 0);
    }

    /**
     * Costruttore
     * inserisce il nome del cliente nel titolo della schermata
     * @param customerName nome del cliente
     * @param m riferimento al midlet 
     * @param customerId identificativo
     */
    public CardListScreen(String customerName, TimeCardMIDlet m, int customerId) {
        // The title puts the customer name and the localized label on two lines; IMPLICIT makes
        // selecting a row fire the select command that reloadCards sets.
        super(customerName + "\n" + Strings.get("ListCards"), List.IMPLICIT);
        midlet = m;
        this.customerId = customerId;
        this.customerName = customerName; // salva il nome del cliente
        // comando di dettaglio
        detailsCommand = new Command(Strings.get("Details"), Command.SCREEN, 1);
        backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
        newCardCommand = new Command(Strings.get("NewCard"), Command.SCREEN, 1);
        deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 1);
        this.addCommand(detailsCommand);
        this.addCommand(newCardCommand);
        this.addCommand(deleteCommand);
        this.addCommand(backCommand);
        // Each reload sets the select action: with no cards it opens a new card instead of details.
        reloadCards();

    }

    /**
     * Attiva il form dei dettagli della timecard
     * @param c comando
     * @param d schermo sottostante
     */
    public final void commandAction(Command c, Displayable d) {
        try { //  comando dettagli
            if (c == detailsCommand) {
                try {
                    // Row 0 is the header, so only rows above 0 map to a card; for example,
                    // selecting row 3 opens the card at cards index 2.
                    if (getSelectedIndex() > 0) {
                        cardForm = new CardEditForm(midlet, customerId, customerName, ((TimeCardRecord) cards.elementAt(getSelectedIndex() - 1)).recordId);
                        Display.getDisplay(midlet).setCurrent(cardForm);
                    }
                } catch (Exception e) {
                    Logger.error("Error : " + e.getMessage());
                }
            }
            // comando nuova scheda
            if (c == newCardCommand && this.getSelectedIndex() >= 0) {
                cardForm = new CardEditForm(midlet, customerId, customerName, 0);
                Display.getDisplay(midlet).setCurrent(cardForm);
            }
            // comando indietro
            if (c == backCommand) {
                // Goes to the customer screen kept by the midlet rather than to the Displayable
                // passed in.
                Display.getDisplay(midlet).setCurrent(midlet.customerScreen);
            }
            // comando cancella
            if (c == deleteCommand) {
                if (getSelectedIndex() > 0) {
                    // Uses the same row-to-index shift as the details command to find the record
                    // id in the store.
                    int id = ((TimeCardRecord) cards.elementAt(getSelectedIndex() - 1)).recordId;
                    RecordStore store = null;
                    try {
                        // The store is opened with create set to true, so a missing store is
                        // created instead of raising RecordStoreNotFoundException.
                        store = RecordStore.openRecordStore("TimeCard", true);
                        String cardString = new String(store.getRecord(id));
                        // marca il record come cancellato
                        cardString = unnamed.DateUtil.deletedMarker + cardString;
                        store.setRecord(id, cardString.getBytes(), 0, cardString.getBytes().length);
                    } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
                        Logger.exception("record store not opened", e);
                    } catch (javax.microedition.rms.RecordStoreException e) {
                        Logger.exception("record store generic error", e);
                    } finally {
                        try {
                            // Runs whether the update succeeded or not; close errors are ignored.
                            store.closeRecordStore();
                        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
                        } catch (javax.microedition.rms.RecordStoreException e) {
                        }
                    }
                    // Rebuilds the rows and the cards vector so that row indexes line up again
                    // after the change.
                    reloadCards();
                }
            }
        } catch (Exception e) {
            Logger.exception("ListCard.commandAction.Exception", e);
        }
    }

    /**
     * Visualizza un elenco di timecard esistenti
     * sul device
     * @return numero di elementi
     */
    public final int reloadCards() {

        int cardCount = 0;
        // Remembers the selection across the rebuild; the header row or no selection (-1) becomes
        // 1, the first card row.
        int saveIndex = this.getSelectedIndex();
        if (saveIndex <= 0) {
            saveIndex = 1;
        }

        // Clears every row before the header is appended again at index 0.
        this.deleteAll();
        // costruisci un objectStore
        TimeCardRecords cardStore = new TimeCardRecords();
        cards = cardStore.loadTimeCards(customerId);
        this.append(Strings.get("HeaderListCard"), null);
        for (int i = 0; i < cards.size(); i++) {
            currentCard = (TimeCardRecord) cards.elementAt(i);
            // The second date substring is parsed as an int and appended to "MonthName" to pick a
            // localized key, so a value of 7 looks up MonthName7. A non-numeric part makes
            // Integer.parseInt throw NumberFormatException, which reloadCards does not catch.
            this.append(unnamed.DateUtil.substring(currentCard.date, 0, 2) + "-" + Strings.get("MonthName" + Integer.parseInt(unnamed.DateUtil.substring(currentCard.date, 3, 2))) + " " + currentCard.getDuration(), null);
            cardCount++;
        }
        // Each reload makes this list current and registers it as its own listener, so the
        // constructor and the delete command both leave it showing.
        Display.getDisplay(midlet).setCurrent(this);
        this.setCommandListener(this);

        // Clamps the saved row to the last row. For example, with 5 cards size() is 6; deleting
        // the card on row 5 leaves size() 5, so saveIndex 5 becomes 4. With no cards size() is 1
        // and no row is selected.
        if (saveIndex >= 0 && size() > 1) {
            if (saveIndex >= size() - 1) {
                saveIndex = size() - 1;
            }
            this.setSelectedIndex(saveIndex, true);
        }
        // With an empty list, selecting a row opens a new card instead of details.
        setSelectCommand(cardCount == 0 ? newCardCommand : detailsCommand);
        return cardCount;
    }

    /**
     * Restitusce l'elenco sotto forma di codice html
     * @return html
     */
    public final String buildHtml() {
        // Built by plain string concatenation; the same pass also writes csvText.
        String html = "";
        try {
            html = "<TABLE  bgColor=lightskyblue border=1  bordercolor=gray cellSpacing=0 cellPadding=1>\n";
            html += "<CAPTION><font face=\"Verdana\" color=\"blue\" size=3><b>TimeCard </b></font> </CAPTION>\n";
            // aggiungi l'header
            html += "<TR><TH>" + Strings.get("Customer") + " Id</TH>\n";
            html += "<TH>" + Strings.get("Customer") + "</TH>\n";
            html += "<TH>" + Strings.get("Date") + " (dd/mm/yyyy)</TH>\n";
            html += "<TH>" + Strings.get("StartTime1") + "</TH>\n";
            html += "<TH>" + Strings.get("EndTime1") + "</TH>\n";
            html += "<TH>" + Strings.get("StartTime2") + "</TH>\n";
            html += "<TH>" + Strings.get("EndTime2") + "</TH>\n";
            html += "<TH>" + Strings.get("Hours") + "</TH>\n";
            html += "<TH>&nbsp;" + Strings.get("Place") + "</TH>\n";
            html += "<TH>&nbsp;" + Strings.get("Contact") + "</TH>\n";
            html += "<TH>&nbsp;" + Strings.get("Note") + "</TH></TR>\n";
            // header del testo
            csvText = Strings.get("Customer") + " Id;" + Strings.get("Customer") + ";" + Strings.get("Date") + " (dd/mm/yyyy);" + Strings.get("StartTime1") + ";" + Strings.get("EndTime1") + ";" + Strings.get("StartTime2") + ";" + Strings.get("EndTime2") + ";" + Strings.get("Hours") + ";" + Strings.get("Place") + ";" + Strings.get("Contact") + ";" + Strings.get("Note") + "\r\n";
            // The task rows are rebuilt by every call.
            taskHtml = "";
            // Reset together with taskHtml so that appendTaskRows writes fresh headers on this
            // call.
            taskCsv = "";
            try {
                // If opening fails, the returned HTML holds only the caption and header row with
                // no closing tag, and csvText holds only its header line.
                recordStore = RecordStore.openRecordStore("TimeCard", true);
            } catch (RecordStoreNotFoundException e) {
                Logger.error("ListCard.generateHTML.RecordStoreNotFoundException" + " " + "recordstore open error");
                return html;
            } catch (RecordStoreException e) {
                Logger.error("ListCard.generateHTML.RecordStoreException" + " " + "recordstore open generic error ");
                return html;
            }

            try {
                // costruisci un objectStore
                append(Strings.get("HeaderListCard"), null);
                // Each card is read through TimeCardRecords; recordStore itself is only opened and
                // closed here.
                TimeCardRecords cardStore;
                cardStore = new TimeCardRecords();
                // Passes -1 instead of this screen's customerId. The result is local, so the cards
                // field that the details and delete commands index into stays as listed.
                Vector cards = cardStore.loadTimeCards(-1);
                for (int i = 0; i < cards.size(); i++) {
                    currentCard = (TimeCardRecord) cards.elementAt(i);
                    // Local too: this screen's customerName still goes to CardEditForm.
                    String customerName = midlet.customerTable.getName(currentCard.customerId);
                    // Each card gives one HTML row and one CSV line with the same eleven fields in
                    // the same order as the headers.
                    html += "<TR>\n";
                    html += "<TD>" + currentCard.customerId + "</TD>\n";
                    html += "<TD>" + customerName + "</TD>\n";
                    html += "<TD>" + currentCard.date.trim() + "</TD>\n";
                    html += "<TD align=\"right\">" + currentCard.clockIn.trim() + "</TD>\n";
                    html += "<TD align=\"right\">" + currentCard.breakStart.trim() + "</TD>\n";
                    html += "<TD align=\"right\">" + currentCard.breakEnd.trim() + "</TD>\n";
                    html += "<TD align=\"right\">" + currentCard.clockOut.trim() + "</TD>\n";
                    html += "<TD align=\"right\">" + currentCard.getDuration().trim() + "</TD>\n";
                    html += "<TD>" + currentCard.location.trim() + "&nbsp;</TD>\n";
                    html += "<TD>" + currentCard.contact.trim() + "&nbsp;</TD>\n";
                    html += "<TD>" + currentCard.remarks.trim() + "&nbsp;</TD>\n";
                    html += "</TR>\n";
                    // aggiungi la linea del testo
                    csvText += currentCard.customerId + ";" + midlet.customerTable.getName(currentCard.customerId) + ";" + currentCard.date.trim() + ";" + currentCard.clockIn.trim() + ";" + currentCard.breakStart.trim() + ";" + currentCard.breakEnd.trim() + ";" + currentCard.clockOut.trim() + ";" + currentCard.getDuration().trim() + ";" + currentCard.location.trim() + ";" + currentCard.contact.trim() + ";" + currentCard.remarks.trim() + "\r\n";
                    // Builds a TaskStore for this card's recordId; only cards with at least one
                    // task reach appendTaskRows.
                    TaskStore tasks = new TaskStore(currentCard.recordId);
                    if (tasks.getTasks().size() > 0) {
                        appendTaskRows(currentCard.customerId, customerName, currentCard.date.trim(), tasks);
                    }

                }
                // The table is closed only when the whole loop finishes.
                html += "</TABLE>\n";
            } catch (RuntimeException e) {
                Logger.exception("recordstore read error", e);
                // On a read failure an error message is returned instead of HTML, and csvText
                // keeps whatever rows were already added.
                return "generateHTML() : recordstore read error";
            } catch (Exception e) {
                Logger.exception("Exception", e);
                return "generateHTML() : recordstore read error";
            }
            try {
                // Close errors are ignored; the HTML built so far is still returned.
                recordStore.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
            } catch (RecordStoreException e) {
            }
        } catch (Exception e) {
            Logger.exception("ListCards.generateHTML.Exception", e);
        }
        return html;
    }

    /**
     * Restituisce il testo csv
     * @return .
     */
    public final String getCsv() {
        // Calls buildHtml only for its effect on csvText; the returned HTML is discarded.
        if (csvText == null || csvText.length() == 0) {
            buildHtml();
        }
        return csvText;
    }

    /**
     * Aggiunge all'html un elenco di attività relative a una timecard
     * @param idCustomer identificativo del cliente
     * @param customerName nome
     * @param date data
     * @param tasks oggetti task
     */
    private void appendTaskRows(int idCustomer, String customerName, String date, TaskStore tasks) {
        // The headers are written only by the first call after buildHtml resets taskHtml; later
        // calls add rows only.
        if (taskHtml.length() == 0) {
            // inizializza il testo di tasks
            taskHtml = "<TABLE  bgColor=lightskyblue border=1  bordercolor=gray cellSpacing=0 cellPadding=1>\n";
            taskHtml += "<CAPTION><font face=\"Verdana\" color=\"blue\" size=3><b>" + Strings.get("Tasks") + "</b></font> </CAPTION>\n";
            taskHtml += "<TR><TH>" + Strings.get("Customer") + " Id</TH>\n";
            taskHtml += "<TH>" + Strings.get("Customer") + "</TH>\n";
            taskHtml += "<TH>" + Strings.get("Date") + " (dd/mm/yyyy)</TH>\n";
            taskHtml += "<TH>" + Strings.get("Project") + " Id</TH>\n";
            taskHtml += "<TH>" + Strings.get("Project") + "</TH>\n";
            taskHtml += "<TH>" + Strings.get("Task") + " Id</TH>\n";
            taskHtml += "<TH>" + Strings.get("Task") + "</TH>\n";
            // taskInputMode 0 gives one Hours column, and any other value gives Start and Stop columns.
            // The header, HTML rows and CSV rows all test the same flag, so they must change
            // together.
            if (midlet.parameters.taskInputMode == 0) {
                taskHtml += "<TH>&nbsp;" + Strings.get("Hours") + "</TH></TR>\n";
            } else {
                taskHtml += "<TH>&nbsp;" + Strings.get("StartTime") + "</TH>\n";
                taskHtml += "<TH>&nbsp;" + Strings.get("StopTime") + "</TH></TR>\n";
            }
            // The column names are separated by semicolons, and the time columns are added below
            // according to taskInputMode.
            taskCsv = Strings.get("Customer") + " Id;" + Strings.get("Customer") + ";" + Strings.get("Date") + " (dd/mm/yyyy);" + Strings.get("Project") + " Id;" + Strings.get("Project") + ";" + Strings.get("Task") + " Id;" + Strings.get("Task") + ";";
            if (midlet.parameters.taskInputMode == 0) {
                taskCsv += Strings.get("Hours") + "\r\n";
            } else {
                taskCsv += Strings.get("StartTime") + ";";
                taskCsv += Strings.get("StopTime") + "\r\n";
            }
        }
        // Writes one HTML row and one CSV line for each task, repeating the card's customer id,
        // name and date on every row.
        for (int i = 0; i < tasks.getTasks().size(); i++) {
            CardTask task = (CardTask) tasks.getTasks().elementAt(i);

            taskHtml += "<TR>\n";
            taskHtml += "<TD>" + idCustomer + "</TD>\n";
            taskHtml += "<TD>" + customerName + "</TD>\n";
            taskHtml += "<TD>" + date + "</TD>\n";
            taskHtml += "<TD>" + task.getProjectId() + "</TD>\n";
            taskHtml += "<TD>" + task.getProjectName() + "</TD>\n";
            taskHtml += "<TD>" + task.getTaskId() + "</TD>\n";
            taskHtml += "<TD>" + task.getTaskName() + "</TD>\n";
            if (midlet.parameters.taskInputMode == 0) {
                taskHtml += "<TD align=\"right\">" + task.getHours() + "</TD>\n";
            } else {
                taskHtml += "<TD align=\"right\">" + task.getStartTime() + "</TD>\n";
                taskHtml += "<TD align=\"right\">" + task.getEndTime() + "</TD>\n";
            }
            taskHtml += "</TR>\n";
            taskCsv += idCustomer + ";" + customerName + ";" + date + ";" + task.getProjectId() + ";" + task.getProjectName() + ";" + task.getTaskId() + ";" + task.getTaskName() + ";";
            if (midlet.parameters.taskInputMode == 0) {
                taskCsv += task.getHours() + "\r\n";
            } else {
                taskCsv += task.getStartTime() + ";";
                taskCsv += task.getEndTime() + "\r\n";
            }
        }
    }

    /**
     * Restituisce il testo completo
     * @return csv
     */
    public final String getTaskCsv() {
        // Empty until buildHtml meets a card with tasks; unlike getTaskHtml, nothing is added when
        // it is returned.
        return taskCsv;
    }

    /**
     * Restituisce l'html delle task
     * @return html
     */
    public final String getTaskHtml() {
        // The table opened in appendTaskRows is closed here, once all its rows are in.
        return taskHtml.length() == 0 ? taskHtml : taskHtml + "</TABLE>\n";
    }
}
