/*
 * Shows the entries of a ListTable as an implicit list and lets the user add, rename and delete
 * them, with the screen acting as its own command listener. It switches between two states held in
 * state: 1 while the list is on screen and 2 while a text box for a new or edited name is shown.
 * reload rebuilds the visible list and the items vector together from the store, so a selected
 * index also indexes items. Saving goes through saveItem to store.update, and TimeCardRecords
 * decides whether a deletion is refused because the item is in use.
 */
package timecard.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.ListItem;
import unnamed.ListTable;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.TextUtil;
import unnamed.TimeCardRecords;

public class ItemListScreen
extends List implements CommandListener {

    /**
     * Holds the ListItem objects in the same order as the visible entries, so a selected index can
     * be turned back into the item with its id and record id.
     */
    protected Vector items = new Vector(1, 1);
    
    /**
     * 1 means the list is shown and its commands are handled; 2 means a text box is shown and only
     * Save and other commands from it are handled.
     */
    protected int state = 1;

    /* Command objects */
    private Command addCommand,
        editCommand,
        deleteCommand,
        backCommand;

    protected Command saveCommand;

    protected ListTable store;
    protected TextBox textBox;
    /**
     * The item whose name the text box is changing, or null when the box adds a new entry; it is
     * passed to store.update on save.
     */
    protected ListItem editItem;

    protected TimeCardMIDlet midlet;

    protected String listName;
    protected String itemName;

    /**
     * Screen shown on Back; when it is null the midlet's main menu is shown instead.
     */
    protected Displayable returnTo;


    public ItemListScreen() {
        // Lista predefinita
        super(Messages.get("customers"), List.IMPLICIT);
    }

    public ItemListScreen(String title,
                          int listType) {
        super(title, List.IMPLICIT);

        saveCommand =
            new Command(Messages.get("Save"), Command.SCREEN, 1);
        backCommand =
            new Command(Messages.get("Back"), Command.BACK, 1);

        this.state = 1;
    }

    public ItemListScreen(TimeCardMIDlet mymidlet,
                          String name, ListTable entries,
                          Displayable returnTo) {
        this(Messages.get(name), List.IMPLICIT);

        this.midlet = mymidlet;
        this.listName = name;
        this.store = entries;
        this.returnTo = returnTo;
        // Drops the last character of the list name, so "Projects" gives "Project", which is
        // joined to "Add" and "Edit" to look up the command labels.
        this.itemName = name.substring(0, name.length() - 1);

        addCommand =
            new Command(Messages.get("Add" + itemName), Command.SCREEN, 1);
        editCommand =
            new Command(Messages.get("Edit" + itemName), Command.SCREEN, 1);
        deleteCommand =
            new Command(Messages.get("Delete"), Command.SCREEN, 1);
        // Carica i dati nella lista visuale
        if (this.reload()==0) {
            // reload fills the list and returns its entry count; only a non-empty list makes
            // selecting an entry fire editCommand, while an empty one keeps the default select
            // command, which matches no branch in commandAction.
            this.addCommand(addCommand);
        }
        else {
            this.addCommand(addCommand);
            this.setSelectCommand(editCommand);
        }
        this.addCommand(editCommand);
        this.addCommand(deleteCommand);
        this.addCommand(backCommand);
    }

    public final int reload() {
        try {
            // The list and the vector are both cleared before loading so their indices stay
            // aligned.
            this.deleteAll();
            this.items.removeAllElements();
	    store.load();
            for (int i = 0; i < store.getItems().size(); i++) {
                try {
                    // The vector element is added only after its name is appended, keeping both
                    // sequences the same length.
                    this.append(
                        ((ListItem)store.getItems().elementAt(i)).getName(),
                        null);
                    items.addElement(store.getItems().elementAt(i));
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    throw exc;
                }
            }

            if (midlet != null) {
                // Every reload also makes this list the current screen, which is how a delete or
                // an accepted save brings the user back to it.
                Display.getDisplay(midlet).setCurrent(this);
            }
            this.setCommandListener(this);

            return store.getItems().size();
        }
        catch (Throwable undeclared) {
            // Any failure, checked or not, propagates unchanged through sneakyThrow, so reload
            // declares no exceptions.
            throw sneakyThrow(undeclared);
        }
    }


    protected final void showAddBox() {
        this.state = 2;
        // A blank box of at most 50 characters; clearing editItem makes saveItem pass null to
        // store.update for a new entry.
        textBox =
            new TextBox(Messages.get("Add" + itemName), "", 50, TextField.NON_PREDICTIVE);
        editItem = null;
        textBox.addCommand(saveCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
    }

    protected final void showEditBox() {
        // Does nothing when no entry is selected.
        if (this.getSelectedIndex() > -1) {
            this.state = 2;
            textBox = new TextBox(Messages.get("Edit" + itemName),
                                  this.getString(this.getSelectedIndex()),
                                  50,
                                  TextField.NON_PREDICTIVE);
            // The same index into items gives the ListItem behind the selected text.
            editItem = (ListItem) items.elementAt(this.getSelectedIndex());
            textBox.addCommand(saveCommand);
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(textBox);
        }
    }

    protected final void deleteSelected() {
        // Uses the record id of the selected entry, then reload refreshes and redisplays the list;
        // a reload failure is only printed.
        store.deleteItem(
            ((ListItem) items.elementAt(this.getSelectedIndex())).getRecordId());
        try {
            this.reload();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }


    public void commandAction(Command c,
                              Displayable d) {
        boolean used = false;
        try {
            switch (this.state) {
            case 1:
                if (c == addCommand) {
                    showAddBox();
                }
                if (c == editCommand) {
                    showEditBox();
                }
                if (c == deleteCommand) {
                    // Only Projects, Tasks and Expenses are checked; a Projects entry counts as
                    // used if either time records or expenses refer to its id, and any other list
                    // name is treated as used, so its entries cannot be deleted here.
                    TimeCardRecords ccf =
                        new TimeCardRecords();
                    if (this.listName.equals("Projects")) {
                        // Verifica se è in uso
                        used =
                            ccf.isProjectIdUsed(((ListItem) items.
                                                     elementAt(getSelectedIndex())).getId())
                            ||
                            ccf.isProjectIdUsedByExpense(((ListItem) items.
                                     elementAt(getSelectedIndex())).getId());
                    }
                    else {
                        if (this.listName.equals("Tasks")) {
                            used =
                                ccf.isTaskIdUsed(((ListItem) items.
                                        elementAt(getSelectedIndex())).getId());
                        }
                        else {
                            if (this.listName.equals("Expenses")) {
                                used =
                                    ccf.isExpenseIdUsed(((ListItem) items.
                                            elementAt(getSelectedIndex())).getId());
                            }
                            else {
                                used = true;
                            }
                        }
                    }
                    if (used) {
                        Alert alert;

                        alert = new Alert(
                            Messages.get("Error"),
                            Messages.get("ItemUsed"), 
                            TextUtil.loadImage(
                                "/res/error.png"),
                            AlertType.ERROR);
                        // The alert stays until dismissed, after which the display returns to this
                        // list.
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(this.midlet).setCurrent(alert, this);
                    }
                    else {
                        this.deleteSelected();
                    }
                }
                if (c == backCommand) {
                    try {
                        // The store is reloaded before leaving, and a failure is only printed so
                        // Back still navigates.
                        store.load();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (returnTo != null) {
                        Display.getDisplay(midlet).setCurrent(returnTo);
                    }
                    else {
                        Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
                    }
                }
                break;
            case 2:
                if (c == saveCommand && textBox != null) {
                    // A result of 0 reloads the list, which also redisplays it. Any other result
                    // leaves the text box on screen, still in text box state.
                    if (saveItem(editItem, textBox.getString())==0) {
                        try {
                            this.reload();
                            Display.getDisplay(midlet).setCurrent(this);
                        }
                        catch (Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                    else break;
                }
                else Display.getDisplay(midlet).setCurrent(this);
                // Back or an accepted save returns the screen to list state.
                state = 1;
                break;
            }
        }
        catch (Exception e) {
            // Exceptions from any branch are logged rather than rethrown, so the listener returns
            // normally.
            Logger.logException("ListTable.commandAction.Exception ", e);
        }
    }


    /**
     * Salva i dati nello store.
     */
    public final int saveItem(ListItem item, String name) {
        // An empty name returns 0 without calling store.update, so commandAction treats it like an
        // accepted save and goes back to the list.
        int result = 0;

        if (name.length() == 0) {
            return result;
        }

        result = store.update(item, name);

        // A -1 from store.update is reported as an existing name over the text box and turned into
        // 3, so the box stays open for another try.
        if (result == -1) {
            Logger.showMessage(
              name + " " + Messages.get("ItemJustExist"), textBox);
            result = 3;
        }

        return result;
    }

    /* Rethrows a checked exception without declaring it */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no cast check happens and the original throwable
        // is thrown as is; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
