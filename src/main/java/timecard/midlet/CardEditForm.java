/*
 * Shows one time card for creation or editing, saves it and opens its task list. The constructor
 * fills the fields from the stored record when idCard is nonzero, otherwise from today's date and
 * the default times in midlet.parameters. inputTotalTime picks the layout: 0 shows a single
 * total-hours field, any other value the four start and end times. commandAction handles Back,
 * Save and Tasks. Save writes the card, then the tasks of a TaskListScreen that Tasks creates
 * lazily, and returns to the card list or the customer screen. After the first save the form keeps
 * the new id, so later saves and the task list refer to the stored card.
 */
package timecard.midlet;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.TimeCardRecord;
import unnamed.CardException;
import unnamed.DateUtil;
import unnamed.Logger;
import unnamed.Strings;

public final class CardEditForm extends Form implements CommandListener
{

    private TimeCardMIDlet midlet;
    /** Date of TimeCard */
    private DateField date;
    /** time range 1- starting hour*/
    private DateField startTime1;
    /** time range 1- ending  hour */
    private DateField endTime1;
    /** time range 2- starting hour*/
    private DateField startTime2;
    /** time range 2- ending  hour */
    private DateField endTime2;
    /** customer selected */
    private StringItem customerItem;
    /** contact field */
    private TextField contactField;
    /** TimeCard note */
    private TextField noteField;
    /** TimeCard place */
    private TextField placeField;
    /** TimeCard total hours */
    private DateField hours;
    /** customer index associated with this TimeCard */
    private int customerId;
    /** save button */
    private Command saveCommand;
    /** back button */
    private Command backCommand;
    /**
     * Opens the task list for this card. The list is created on first use and reused afterwards.
     */
    private Command tasksCommand;
    /** current edited card */
    private TimeCardRecord card;
    /** True if this card is being edited otherwise it's a new card */
    private boolean editing;
    /** id of this card if editing = true */
    private int idCard;
    /** task list screen reference */
    private TaskListScreen listTasks = null;
    /** Boolean indicating if the alert for modified tasks has been shown */
    private boolean alertTaskModificationOccurredShow = false;

    /** Constructor
     * @param midlet main application
     * @param customerId index of containing customer in the record store
     * @param customerName name of the customer shown on the form
     * @param idCard id of this card if editing, otherwise 0
     */
    public CardEditForm(TimeCardMIDlet midlet, int customerId, String customerName, int idCard)
    {
        // The title depends only on idCard: 0 gives the new-card title, anything else the edit
        // title.
        super(idCard == 0 ? Strings.get("NewCard") : Strings.get("EditTimeCard"));



        this.midlet = midlet;
        this.idCard = idCard;
        Date now = new Date();
        // idCard 0 means a new card. Any other value loads that record into card before the fields
        // are filled, because every field below reads from it.
        if (idCard != 0)
            editing = true;
        if (editing)
            card = new TimeCardRecord(idCard);
        this.customerId = customerId;
        customerItem = new StringItem(Strings.get("Customer"), customerName);
        append(customerItem);
        date = new DateField(Strings.get("Date"), DateField.DATE);
        if (!editing)
            date.setDate(now);
        else
            date.setDate(DateUtil.parseDate(card.date));
        append(date);

        // The four time fields are always created, even in total-hours mode, where they are never
        // appended or read.
        startTime1 = new DateField(Strings.get("StartTime1"), DateField.TIME);
        if (!editing)
            startTime1.setDate(midlet.parameters.startTime1Field.getDate());
        else
            startTime1.setDate(DateUtil.parseTime(card.clockIn));

        endTime1 = new DateField(Strings.get("EndTime1"), DateField.TIME);
        if (!editing)
            endTime1.setDate(midlet.parameters.endTime1Field.getDate());
        else
            endTime1.setDate(DateUtil.parseTime(card.breakStart));

        startTime2 = new DateField(Strings.get("StartTime2"), DateField.TIME);
        if (!editing)
            startTime2.setDate(midlet.parameters.startTime2Field.getDate());
        else
            startTime2.setDate(DateUtil.parseTime(card.breakEnd));

        endTime2 = new DateField(Strings.get("EndTime2"), DateField.TIME);
        if (!editing)
            endTime2.setDate(midlet.parameters.endTime2Field.getDate());
        else
            endTime2.setDate(DateUtil.parseTime(card.clockOut));

        // total hours mode
        if (midlet.parameters.inputTotalTime == 0)
        {
            // In total-hours mode a new card starts at 00:00, and an edited card shows the
            // duration the record reports.
            hours = new DateField(Strings.get("Hours"), DateField.TIME);

            if (!editing)
                hours.setDate(DateUtil.parseTime("00:00"));
            else
                hours.setDate(DateUtil.parseTime(card.getDuration()));
            append(hours);
        }
        else
        {
            append(startTime1);
            append(endTime1);
            append(startTime2);
            append(endTime2);
        }

        // Optional text fields hold at most 15 characters for the contact and 25 for place and
        // note. A new card starts them empty.
        if (!editing)
            contactField = new TextField(Strings.get("Contact") + " (" + Strings.get("Optional") + ")", null, 15, TextField.ANY);
        else
            contactField = new TextField(Strings.get("Contact") + " (" + Strings.get("Optional") + ")", card.contact, 15, TextField.ANY);
        append(contactField);

        if (!editing)
            placeField = new TextField(Strings.get("Place") + " (" + Strings.get("Optional") + ")", null, 25, TextField.ANY);
        else
            placeField = new TextField(Strings.get("Place") + " (" + Strings.get("Optional") + ")", card.location, 25, TextField.ANY);
        append(placeField);

        if (!editing)
            noteField = new TextField(Strings.get("Note") + " (" + Strings.get("Optional") + ")", null, 25, TextField.ANY);
        else
            noteField = new TextField(Strings.get("Note") + " (" + Strings.get("Optional") + ")", card.remarks, 25, TextField.ANY);
        append(noteField);

        // commands menu
        saveCommand = new Command(Strings.get("Save"), Command.SCREEN, 1);
        addCommand(saveCommand);

        tasksCommand = new Command(Strings.get("Tasks"), Command.SCREEN, 1);
        addCommand(tasksCommand);

        backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
        addCommand(backCommand);

        setCommandListener(this);
    }
    /** Set hours field of card
     * @param _hours hours in form HH:MM
     */
    public void setHours(String _hours)
    {
        // Only total-hours mode has an hours field. In start/end mode hours stays null, and the
        // call does nothing.
        if (this.midlet.parameters.inputTotalTime == 0)
            hours.setDate(DateUtil.parseTime(_hours));
    }

    public void commandAction(Command c, Displayable d)
    {

        try
        {
            if (c == backCommand)
            {
                // The first Back after the task list reports changes shows a warning and stays on
                // this form. The flag is never cleared, so a second Back leaves without saving
                // those tasks.
                if (!alertTaskModificationOccurredShow && listTasks != null && listTasks.getTasks().getModified())
                {
                    Alert alertTaskModificationOccurred = new Alert(Strings.get("Information"), Strings.get("AlertTaskModified"), null, AlertType.WARNING);
                    alertTaskModificationOccurred.setTimeout(Alert.FOREVER);
                    Display.getDisplay(midlet).setCurrent(alertTaskModificationOccurred, this);
                    alertTaskModificationOccurredShow = true;
                }
                else if (midlet.customerScreen.cardsView != null)
                {

                    Display.getDisplay(midlet).setCurrent(midlet.customerScreen.cardsView);
                }
                else
                    Display.getDisplay(midlet).setCurrent(midlet.customerScreen);
            }
            if (c == saveCommand)
            {

                // Save always builds a fresh record from the fields and fixes serial at 1. For an
                // edited card the stored id is set just before saving, so the save targets that
                // record.
                card = new TimeCardRecord();
                card.date = DateUtil.formatDate(date.getDate());

                card.customerId = customerId;
                card.serial = 1;
                // Only the fields of the active mode are filled: hours in total mode, the four
                // clock strings otherwise.
                if (midlet.parameters.inputTotalTime == 0)
                {
                    card.hours = DateUtil.formatTime(hours.getDate());
                }
                else
                {
                    card.clockIn = DateUtil.formatTime(startTime1.getDate());
                    card.breakStart = DateUtil.formatTime(endTime1.getDate());
                    card.breakEnd = DateUtil.formatTime(startTime2.getDate());
                    card.clockOut = DateUtil.formatTime(endTime2.getDate());
                }
                card.contact = contactField.getString();
                card.remarks = noteField.getString();
                card.location = placeField.getString();
                int errorCode = 0;
                // Validation runs only in start/end mode, so a total-hours card is never checked
                // here. Its codes 1 to 3 map to the messages in the switch below.
                if (midlet.parameters.inputTotalTime == 1)
                {
                    errorCode = card.validate();
                }
                if (errorCode == 0)
                {
                    if (editing)
                    {
                        card.recordId = idCard;
                        card.save();
                    }
                    else
                    {
                        // A new card takes the id returned by save(). Keeping it in idCard lets
                        // the task save below and a task list opened later attach to the stored
                        // card instead of id 0, and a second Save updates that card.
                        idCard = card.recordId = card.save();
                        editing = true;
                    }
                }
                // Task changes are written only after the card saves. Deleted tasks are processed
                // first, then the remaining tasks are stored under idCard with
                // automaticHoursAdjust passed on. Any nonzero code skips the return and falls into
                // the error branch.
                if (errorCode == 0 && listTasks != null)
                {
                    errorCode = listTasks.getDeletedTasks().prefixRecords();
                    if (errorCode == 0)
                        errorCode = listTasks.getTasks().saveTasks(idCard, midlet.parameters.automaticHoursAdjust);
                }

                if (errorCode == 0)
                {
                    // A successful save marks the data as not yet sent. Parameters are written
                    // only when that flag actually changes.
                    if (!midlet.parameters.sent.equals("N"))
                    {
                        midlet.parameters.sent = "N";
                        midlet.parameters.saveParameters();
                    }

                    List returnScreen = midlet.customerScreen;
                    // return to calling screen and advice in case of forced total hours modification in time card to adjust difference with tasks
                    if (midlet.customerScreen.cardsView != null)
                    {

                        // The open card list is reloaded so the saved card appears in it.
                        midlet.customerScreen.cardsView.reloadCards();
                        returnScreen = midlet.customerScreen.cardsView;
                    }
                    // Verify if the total hours of the tasks differ from the card hours. If so, display a message.
                    if (midlet.parameters.automaticHoursAdjust == false && listTasks != null && listTasks.getTotalHours().length() > 0 && !listTasks.getTotalHours().equals(card.getDuration()))
                    {
                        // Example: a card of 08:00 with tasks totalling 07:30 shows both values,
                        // then goes to returnScreen once dismissed. An empty task total skips this
                        // check.
                        Alert information = new Alert(Strings.get("Information"), Strings.get("TasksTimeDifference") + " " + Strings.get("TimeCard") + ":" + card.getDuration() + " " + Strings.get("Tasks") + ":" + listTasks.getTotalHours(), null, AlertType.WARNING);
                        information.setTimeout(Alert.FOREVER);
                        Display.getDisplay(midlet).setCurrent(information, returnScreen);
                    }
                    else
                    {

                        Display.getDisplay(midlet).setCurrent(returnScreen);
                    }
                }
                else
                {
                    // A negative code is reported as a system error with its number and matches no
                    // case below, so only that one message appears. Positive codes other than 1 to
                    // 3 show nothing.
                    if (errorCode < 0)
                    {
                        // report error
                        Logger.showMessage("saveCard.System Error " + errorCode, this);
                    }
                    switch (errorCode)
                    {
                        case 1:
                            Logger.showMessage(Strings.get("ErrorEndHourOne"), this);
                            break;
                        case 2:
                            Logger.showMessage(Strings.get("ErrorEndHourTwo"), this);
                            break;
                        case 3:
                            Logger.showMessage(Strings.get("ErrorStartHourTwo"), this);
                            break;
                    }
                }

            }

            if (c == tasksCommand)
            {
                Logger.debug("Richiesta Lista Tasks");
                // The list is built once, with the id and formatted date current at this moment.
                // Saving its tasks later still uses this form's current idCard.
                if (listTasks == null)
                {

                    Logger.debug("Creazione listTasks");
                    Logger.debug("idCard:" + idCard);
                    Logger.debug("ItemDate:" + DateUtil.formatDate(date.getDate()));
                    Logger.debug("midlet version " + midlet.getVersion());
                    Logger.debug("this:" + this.getTitle());
                    listTasks = new TaskListScreen(idCard, DateUtil.formatDate(date.getDate()), midlet, this);
                }
                Logger.debug("Prima della Display");
                Display.getDisplay(midlet).setCurrent(listTasks);
                Logger.debug("Richiesta Lista Tasks.fine");
            }
        }
        catch (CardException e)
        {
            // A CardException raised anywhere in handling a command is shown as a
            // card-already-exists warning, which returns to this form.
            Alert cardExistsAlert = new Alert(Strings.get("Information"), Strings.get("CardJustExist"), null, AlertType.WARNING);
            cardExistsAlert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(cardExistsAlert, this);

        }
        catch (Exception e)
        {
            // Other exceptions are only logged, and the current screen stays.
            Logger.logException("FormCard.commandAction.Exception ", e);
        }
    }
}
