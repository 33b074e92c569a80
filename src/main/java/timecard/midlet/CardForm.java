/*
 * Builds the screen for creating or editing one customer's time card and turns its Back, Save and
 * Tasks commands into navigation and storage. The constructor fills the fields from defaults in
 * midlet.parameters when cardId is 0, or from a TimeCardRecord built from cardId otherwise. The
 * inputTotalTime setting picks the layout: 0 shows a single hours field, any other value shows
 * four clock times. Save builds a record from the fields, stores it, then stores the task list's
 * deletions and tasks, marks the data as unsent and returns to the previous screen. The task list
 * is created on the first Tasks command and kept, so its edits last until Save or Back.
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

import unnamed.CardException;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.TextUtil;
import unnamed.TimeCardRecord;

/* ************************************************************************************ */
/*                           CLASS CardForm (Form Card)                                 */
/* ************************************************************************************ */

public final class CardForm extends Form implements CommandListener {

	private TimeCardMIDlet midlet;

	private DateField date;
	private DateField startTime1;
	private DateField endTime1;
	private DateField startTime2;
	private DateField endTime2;
	private StringItem customer;
	private TextField contact;
	private TextField note;
	private TextField place;
	private DateField hours;
	/**
	 * Given by the caller and copied into every record that Save builds.
	 */
	private int customerId;

	private Command saveCommand,  backCommand, tasksCommand;
	private TimeCardRecord card;
	/**
	 * True exactly when the constructor receives a nonzero cardId; it selects between stored
	 * values and defaults and between updating and inserting on Save.
	 */
	private boolean editing;
	private int cardId;
	/**
	 * Stays null until the Tasks command is used; Back and Save skip all task handling while it is
	 * null.
	 */
	private CardTaskList taskForm = null;
	/**
	 * Lets the unsaved-tasks warning appear only once per form, so a second Back leaves even
	 * though the task edits are still unsaved.
	 */
	private boolean alertShown = false;

	/**
	 *  Creates a new instance.
	 */
	public CardForm(TimeCardMIDlet midlet, int customerId, String customerName, int cardId) {
		// A cardId of 0 means a new card, which gives the title as well as the editing flag.
		super( (cardId == 0) ? Messages.get("NewCard") : Messages.get("EditTimeCard"));
		this.midlet = midlet;

        Date today = new Date();
		this.cardId = cardId;
		if (cardId != 0)
			editing = true;
		// The stored date, times and text of the card being edited are read from this record's
		// fields below.
		if (editing)
			card = new TimeCardRecord(cardId);

		this.customerId = customerId;
		customer = new StringItem(Messages.get("Customer"), customerName);
		append(customer);

		// Immette la data
		date = new DateField(Messages.get("Date"), DateField.DATE);
		if (!editing)
			date.setDate(today);
                else
                    date.setDate(TextUtil.parseDate(card.date));
		append(date);

		// Immette lo starttime 1
		startTime1 = new DateField(Messages.get("StartTime1"), DateField.TIME);
		// New cards start from the default times held in the parameter screen's fields.
		if (!editing)
			startTime1.setDate(midlet.parameters.startTime1Field.getDate());
		else
			startTime1.setDate(TextUtil.parseTime(card.clockIn));

		// Immette la fine 1 (endtime1)
		endTime1 = new DateField(Messages.get("EndTime1"), DateField.TIME);
		if (!editing)
			endTime1.setDate(midlet.parameters.endTime1Field.getDate());
		else
			endTime1.setDate(TextUtil.parseTime(card.breakStart));

		// Immette lo starttime2
		startTime2 = new DateField(Messages.get("StartTime2"), DateField.TIME);
		if (!editing)
			startTime2.setDate(midlet.parameters.startTime2Field.getDate());
		else
			startTime2.setDate(TextUtil.parseTime(card.breakEnd));

		// Immette la fine 2 (endtime22)
		endTime2 = new DateField(Messages.get("EndTime2"), DateField.TIME);
		if (!editing)
			endTime2.setDate(midlet.parameters.endTime2Field.getDate());
		else
			endTime2.setDate(TextUtil.parseTime(card.clockOut));

		// Campi inseriti in ogni caso (anche nel caso di totale inserito
		if (midlet.parameters.inputTotalTime == 0) {
			hours = new DateField(Messages.get("Hours"), DateField.TIME);
			if (!editing)
				hours.setDate(TextUtil.parseTime("00:00"));
			else
				hours.setDate(TextUtil.parseTime(card.getDuration()));
			append(hours);
		} else {
			append(startTime1);
			append(endTime1);
			append(startTime2);
			append(endTime2);
		}

		// Immette il campo contatto
		if (!editing)
			contact = new TextField(Messages.get("Contact") + " (" + Messages.get("Optional") + ")", null, 15, TextField.ANY);
		else
			contact = new TextField(Messages.get("Contact") + " (" + Messages.get("Optional") + ")", card.contact, 15, TextField.ANY);
		append(contact);

		// Immette il campo Localita
		if (!editing)
			place = new TextField(Messages.get("Place") + " (" + Messages.get("Optional") + ")", null, 25, TextField.ANY);
		else
			place = new TextField(Messages.get("Place") + " (" + Messages.get("Optional") + ")", card.location, 25, TextField.ANY);
		append(place);

		// Immette il campo Note
		if (!editing)
			note = new TextField(Messages.get("Note") + " (" + Messages.get("Optional") + ")", null, 25, TextField.ANY);
		else
			note = new TextField(Messages.get("Note") + " (" + Messages.get("Optional") + ")", card.remarks, 25, TextField.ANY);
		append(note);

		saveCommand = new Command(Messages.get("Save"), Command.SCREEN, 1);
		addCommand(saveCommand);

		tasksCommand = new Command(Messages.get("Tasks"), Command.SCREEN, 1);
		addCommand(tasksCommand);

		backCommand = new Command(Messages.get("Back"), Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);

	}

	/**
	 *  Handles user commands.
	 */
	public final void commandAction(Command c, Displayable s) {
		int err;
		try {
			if (c == backCommand) {
				// The first Back while tasks have unsaved changes shows a warning that returns to
				// this form instead of leaving.
				if (!alertShown && taskForm != null && taskForm.getTasks().getModified()) {
					Alert showMess;
                                    showMess = new Alert(Messages.get("Information"), Messages.get("AlertTaskModified"), null, AlertType.WARNING);
                                    showMess.setTimeout(Alert.FOREVER);
					Display.getDisplay(midlet).setCurrent(showMess, this);
                                    alertShown = true;
				} else {
					// Goes back to the card list if one has been opened, otherwise to the customer
					// screen.
					if (midlet.customerScreen.cardsView != null)
						Display.getDisplay(midlet).setCurrent(midlet.customerScreen.cardsView);
					else
						Display.getDisplay(midlet).setCurrent(midlet.customerScreen);
				}
			}

			if (c == saveCommand) {
				// salvataggio scheda
				err = 0;
				// Each Save builds a new record from the fields, so a value on the loaded card
				// that is not set here is not carried over; recordId is added back before saving.
				card = new TimeCardRecord();
				card.date = TextUtil.formatDate(date.getDate());
				card.customerId = customerId;
				card.serial = 1;
				if (midlet.parameters.inputTotalTime == 0) {
					card.hours = TextUtil.formatTime(hours.getDate());
				} else {
					card.clockIn = TextUtil.formatTime(startTime1.getDate());
					card.breakStart = TextUtil.formatTime(endTime1.getDate());
					card.breakEnd = TextUtil.formatTime(startTime2.getDate());
					card.clockOut = TextUtil.formatTime(endTime2.getDate());
				}
				card.contact = contact.getString();
				card.remarks = note.getString();
				card.location = place.getString();
                // Only the four-times layout is validated; codes 1 to 3 select the messages in the
                // switch below.
                if (midlet.parameters.inputTotalTime == 1) {
                    err = card.validate();
                }
				if (err == 0) {
					if (editing) {
						card.recordId = cardId;
						card.save();
					} else {
						// For a new card, save returns the new record id, which is kept so the
						// tasks below are stored under it.
						cardId = card.save();
						card.recordId = cardId;
					}
				}
				if (err == 0 && taskForm != null) {
					// Pending task deletions are processed first, and the task list is saved only
					// if that returned 0; any nonzero code skips the return to the list.
					if ((err = taskForm.getDeletedTasks().prefixRecords()) == 0) {
						err = taskForm.getTasks().saveTasks(cardId, midlet.parameters.automaticHoursAdjust);
					}
				}
				if (err == 0) {
					// Any successful save marks the data as not yet sent, writing the parameters
					// only when the flag actually changes.
					if (!midlet.parameters.sent.equals("N")) {
						midlet.parameters.sent = "N";
						midlet.parameters.saveParameters();
					}
					List displayForm;
					if (midlet.customerScreen.cardsView != null) {
						// Reloads the card list so it shows the card just saved.
						midlet.customerScreen.cardsView.reloadCards();
						displayForm = midlet.customerScreen.cardsView;
					} else {
						displayForm = midlet.customerScreen;
					}
					// verifica differenza tra tempo tasks e tempo scheda
					// Solo se non invio immediato e rilevo differenze scrivo il messaggio+
					if (!midlet.parameters.automaticHoursAdjust && taskForm != null && taskForm.getTotalText().length()>0 && !taskForm.getTotalText().equals(card.getDuration())) {
                                            Alert showMess;
                                            showMess = new Alert(Messages.get("Information"), Messages.get("TasksTimeDifference") + " " + Messages.get("TimeCard") + ":" + card.getDuration() + " " + Messages.get("Tasks") + ":" + taskForm.getTotalText(), null, AlertType.WARNING);
                                            showMess.setTimeout(Alert.FOREVER);
                                            Display.getDisplay(midlet).setCurrent(showMess, displayForm);
					} else {
						Display.getDisplay(midlet).setCurrent(displayForm);
					}
				} else {
					// A negative code is reported as a system error; codes 1 to 3 get their own
					// messages; any other positive code shows nothing and the form stays open.
					if (err < 0)
						Logger.showMessage("saveCard.System Error " + err, this);
					switch (err) {
						case 1 :
							Logger.showMessage(Messages.get("ErrorEndHourOne"), this);
							break;
						case 2 :
							Logger.showMessage(Messages.get("ErrorEndHourTwo"), this);
							break;
						case 3 :
							Logger.showMessage(Messages.get("ErrorStartHourTwo"), this);
							break;
					}
				}
			}

			if (c == tasksCommand) {
				// Visualizzo la videata dei tasks
				Logger.debug("Richiesta Lista Tasks");
				// The task list takes the cardId and date current at first use, so a new unsaved
				// card passes 0, and later date edits do not reach an existing list.
				if (taskForm == null) {
					Logger.debug("Creazione listTasks");
					Logger.debug("idCard:" + cardId);
					Logger.debug("ItemDate:" + TextUtil.formatDate(date.getDate()));
					Logger.debug("midlet version " + midlet.getVersion());
					Logger.debug("this:" + getTitle());
					taskForm = new CardTaskList(cardId, TextUtil.formatDate(date.getDate()), midlet, this);
				}
				Logger.debug("Prima della Display");
				Display.getDisplay(midlet).setCurrent(taskForm);
				Logger.debug("Richiesta Lista Tasks.fine");
			}
		} catch (CardException ce) {
                        Alert showMess;
                        showMess = new Alert(Messages.get("Information"), Messages.get("CardJustExist"), null, AlertType.WARNING);
                        showMess.setTimeout(Alert.FOREVER);
                        Display.getDisplay(midlet).setCurrent(showMess, this);
                        return;
		} catch (Exception e) {
			Logger.logException("FormCard.commandAction.Exception ", e);
		}
	}

	/**
	 * @param time  The time to set.
	 */
	public final void setHours(String time) {
		// Ignored in the four-times layout, where hours is never created.
		if (midlet.parameters.inputTotalTime == 0)
			hours.setDate(TextUtil.parseTime(time));
	}

}
