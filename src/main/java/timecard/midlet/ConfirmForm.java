/*
 * Asks the user to confirm one of two actions chosen by the type given to the constructor: 1
 * resets the stored cards, 2 exits the application. The constructor builds the message and the Yes
 * and Back commands. commandAction then runs the chosen action on Yes, or returns to the midlet's
 * main menu on Back. Any other type gives a form with no message, and its Yes does nothing.
 */
package timecard.midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import unnamed.Strings;

public final class ConfirmForm extends Form implements CommandListener {

    private TimeCardMIDlet midlet;
    private StringItem message;
    /**
     * Selects both the message built in the constructor and the action run on Yes. Nothing changes
     * it after construction.
     */
    private int type;

    private Command yesCommand;
    private Command backCommand;

    public ConfirmForm(TimeCardMIDlet midlet, int type) {
        super("Info");
        this.midlet = midlet;
        this.type = type;

        switch (type) {
            case 1:
                // The "not sent" warning appears only when sent is "N".
                message = new StringItem(Strings.get("ResetConfirm"), ((midlet.parameters.sent.equals("N")) ? Strings.get("CardNotSended") : ""));
                append(message);
                break;
            case 2:
                message = new StringItem("", Strings.get("ExitConfirm"));
                append(message);
                break;
            default:
        }
        yesCommand = new Command(Strings.get("Yes"), Command.SCREEN, 1);
        addCommand(yesCommand);
        backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == yesCommand) {
            switch (type) {
                case 1:
                    try {
                        // Each store is deleted in its own try, so a missing or failing store does
                        // not stop the others from being deleted.
                        RecordStore.deleteRecordStore("TimeCard");
                    } catch (Exception e) {
                    }
                    try {
                        RecordStore.deleteRecordStore("ExpenseCard");
                    } catch (Exception e) {
                    }
                    try {
                        RecordStore.deleteRecordStore("CardTasks");
                    } catch (Exception e) {
                    }
                    // After the reset, sent is set to "Y" and saved, so a later reset confirmation
                    // shows no not-sent warning.
                    midlet.parameters.sent = "Y";
                    midlet.parameters.saveParameters();
                    Alert alert = new Alert(null, // String title
                            Strings.get("ResetConfirmed"), // txt to show in body
                            null, // image
                            AlertType.INFO// AlertType type
                            );
                    alert.setTimeout(Alert.FOREVER);
                    // The alert has no timeout, so it stays until the user dismisses it. The
                    // display then moves to the main menu.
                    Display.getDisplay(midlet).setCurrent(alert, midlet.mainMenu);

                    break;
                case 2:
                    midlet.shutdown();
                    break;
                default:
            }

        }
        // Back behaves the same for every type, including the exit confirmation.
        if (command == backCommand) {
            Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
        }
    }
}
