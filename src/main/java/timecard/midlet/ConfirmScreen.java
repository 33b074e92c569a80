/*
 * Asks the user to confirm one of two actions, picked by the mode given to the constructor: mode 1
 * erases the stored card data and mode 2 closes the application. The constructor builds the form
 * body from the mode, and commandAction reads the same mode to decide what Yes does. Back always
 * returns to the main menu. Any other mode shows an empty form whose Yes does nothing.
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

import unnamed.Messages;

public final class ConfirmScreen extends Form implements CommandListener
{
    private TimeCardMIDlet midlet;
    private StringItem message;
    private int mode;

    private Command yesCommand;
    private Command backCommand;

    public ConfirmScreen(TimeCardMIDlet aMIDlet, int aMode)
    {
        super("Info");
        midlet = aMIDlet;
        mode = aMode;

        //Il corpo della form dipende dalla modalita'
        switch (mode)
        {
        // Mode 1 is the reset: the item label asks for confirmation, and the text warns that the
        // current card was not sent.
        case 1:
            // The warning appears only when sent is "N"; otherwise the item text is empty.
            message = new StringItem(Messages.get("ResetConfirm"), midlet.parameters.sent.equals("N") ? Messages.get("CardNotSended") : "");
            append(message);
            break;
        case 2:
            message = new StringItem("", Messages.get("ExitConfirm"));
            append(message);
            break;
        default:
            break;
        }

        //Comandi comuni alle diverse modalita'
        yesCommand = new Command(Messages.get("Yes"), Command.SCREEN, 1);
        addCommand(yesCommand);
        backCommand = new Command(Messages.get("Back"), Command.BACK, 1);
        addCommand(backCommand);
        this.setCommandListener(this);
    }

    /**
     * Gestisce gli eventi provenienti dai comandi
     * @param command il comando generante l'evento
     * @param displayable la form generante l'evento
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == yesCommand)
        {
            switch (mode)
            {
            case 1:
                try
                {
                    // Each store is deleted in its own try, so a store that is absent or fails to
                    // delete does not stop the deletion of the others.
                    RecordStore.deleteRecordStore("TimeCard");
                }
                catch (Exception ex)
                {}
                try
                {
                    RecordStore.deleteRecordStore("ExpenseCard");
                }
                catch (Exception ex)
                {}
                try
                {
                    RecordStore.deleteRecordStore("CardTasks");
                }
                catch (Exception ex)
                {}
                // Marking the card as sent and saving it means that a later reset screen no longer
                // shows the not-sent warning, since the constructor shows it only for "N".
                midlet.parameters.sent = "Y";
                midlet.parameters.saveParameters();
                Alert alert = new Alert(null, Messages.get("ResetConfirmed"), null,
                                        AlertType.INFO);
                alert.setTimeout(Alert.FOREVER);
                // The alert stays until the user dismisses it, and the display then moves to the
                // main menu.
                Display.getDisplay(midlet).setCurrent(alert, midlet.mainMenu);
                break;
            case 2:
                // Mode 2 hands the exit over to the MIDlet.
                midlet.shutdown();
                break;
            default:
                break;
            }
        }
        if (command == backCommand)
        {
            // Back leaves in every mode without changing anything.
            Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
        }
    }
}
