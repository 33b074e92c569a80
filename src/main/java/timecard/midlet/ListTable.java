/*
 * Shows the names held by a store as an implicit list and lets the user add, rename and delete
 * entries through a text box. The four-argument constructor loads the list. commandAction switches
 * between two states: 1 while the list is shown, 2 while the text box is open. Saving goes through
 * saveItem to store.update. An accepted save calls reload, which refills both the displayed
 * strings and the items vector from store.getItems in one order, so a list index also indexes
 * items. Deletion is refused when TimeCardRecords reports the id as in use.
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

import unnamed.TimeCardRecords;
import unnamed.ListItem;
import unnamed.DateUtil;
import unnamed.Logger;
import unnamed.Strings;

public class ListTable  extends List implements CommandListener {

    protected TimeCardMIDlet midlet;

    /**
     * Holds the ListItem for each row. reload keeps each one at the same index as its list entry.
     */
    protected Vector items = new Vector(1,1);

    private Command addItemCommand;
    private Command editItemCommand;
    private Command backCommand;
    private Command deleteCommand;

    protected TextBox textBox;

    /**
     * 1 means the list is on screen and 2 means the text box is. commandAction reads it to decide
     * which commands it handles.
     */
    protected int state = 1;

    protected Command saveCommand;

    protected String listName;
    protected String itemName;
    protected unnamed.ListTable store;

    protected Displayable returnScreen;
    protected ListItem selectedItem;
    
/**
 * Sets only the title and leaves commands, store and midlet unset.
 */
public ListTable() {
        super(Strings.get("customers"), List.IMPLICIT);
    }
     
    /**
     * The list type is ignored: the list is always implicit.
     *
     * @param title String object to be the title of the list
     * @param listType ignored
     */
public ListTable(String title, int listType) {
        super(title, List.IMPLICIT);
        saveCommand = new Command(Strings.get("Save"), Command.SCREEN, 1);
        backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
        state = 1;
    }

/**
 * Clearing selectedItem makes the later save pass null rather than an existing ListItem to
 * store.update.
 */
protected final void showAddForm() {
        state = 2;
        textBox = new TextBox(Strings.get("Add" + itemName), "", 50, TextField.NON_PREDICTIVE);
        selectedItem = null;
        textBox.addCommand(saveCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
    }

/**
 * With no selected row nothing happens and state stays 1. Otherwise the box is prefilled with the
 * selected name and limited to 50 characters.
 */
protected final void showEditForm() {
        if (getSelectedIndex() < 0) {
        } else {
            state = 2;
            textBox = new TextBox(Strings.get("Edit" + itemName), getString(getSelectedIndex()), 50, TextField.NON_PREDICTIVE);
            selectedItem = (ListItem) items.elementAt(getSelectedIndex());
            textBox.addCommand(saveCommand);
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(textBox);
        }
    }

    /**
     * Deletes by the record id of the ListItem at the selected index, then reload rebuilds the
     * list so the row disappears.
     */
    protected final void deleteSelected() {
        store.deleteItem(((ListItem) items.elementAt(getSelectedIndex())).getRecordId());

        try {
            reload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

public void commandAction(Command command, Displayable displayable) {
        //current main state
        try {
            if (state == 1) {
                if (command == addItemCommand) {
                    showAddForm();
                }
                if (command == editItemCommand) {
                    showEditForm();
                }
                if (command == deleteCommand) {
                    boolean bUsed;
                    // lists without a usage check are treated as in use
                    bUsed = true;
                    TimeCardRecords cStore = new TimeCardRecords();
                    if (listName.equals("Projects")) {
                        // A project counts as used when either time cards or expenses refer to its
                        // id.
                        bUsed = cStore.isProjectIdUsed(((ListItem) items.elementAt(getSelectedIndex())).getId()) || cStore.isProjectIdUsedByExpense(((ListItem) items.elementAt(getSelectedIndex())).getId());
                    } else if (listName.equals("Tasks")) {
                        bUsed = cStore.isTaskIdUsed(((ListItem) items.elementAt(getSelectedIndex())).getId());
                    } else if (listName.equals("Expenses")) {
                        bUsed = cStore.isExpenseIdUsed(((ListItem) items.elementAt(getSelectedIndex())).getId());
                    }
                    if (bUsed) {
                        Alert alert = new Alert(Strings.get("Error"), // String title
                                Strings.get("ItemUsed"), // txt to show in body
                                DateUtil.loadImage("/res/error.png"), // image
                                AlertType.ERROR// AlertType type
                                );
                        alert.setTimeout(Alert.FOREVER);
                        Display.getDisplay(midlet).setCurrent(alert, this);
                    } else {
                        deleteSelected();
                    }

                }

                if (command == backCommand) {
                    try {
                        store.load();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (returnScreen != null) {
                        Display.getDisplay(midlet).setCurrent(returnScreen);
                    } else {
                        Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
                    }
                }

            }
            else if (state == 2) {
                if (command == saveCommand) {
                    
                    // Only a result of 0 from saveItem counts as accepted; the list is then
                    // reloaded and shown again. Any other result returns before state is reset,
                    // which leaves the text box open for another try.
                    if (textBox != null&&(0==saveItem(selectedItem,textBox.getString()))) {
                        try {
                            reload();
                            Display.getDisplay(midlet).setCurrent(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else return;
                    
                } else Display.getDisplay(midlet).setCurrent(this);
                // State goes back to 1 after Back or an accepted save; a refused save keeps the text box.
                state = 1;
            }
        } catch (Exception e) {
            Logger.error("ListTable.commandAction.Exception ",e);
        }
    }

    /**
     * Returns 0 for an empty name without calling store.update, so saving "" just closes the box
     * and reloads the unchanged list. Otherwise it returns what store.update gives, except that -1
     * is reported over the text box as an existing name and turned into 3.
     */
    public final int saveItem(ListItem item, String name) {
        int aReturn = 0;
        
        if (name.length() == 0) {
        } else {
            if ((aReturn = store.update(item, name)) == -1) {
                Logger.showMessage(name + " " +
                        Strings.get("ItemJustExist"),textBox);
                aReturn = 3;
            }
        }
        return aReturn;
    }

    /**
     * Clears both the List entries and items, then refills them in one loop so index i of each
     * refers to the same ListItem. It shows this list when midlet is set and returns the number of
     * items loaded.
     */
    public final int reload() {
        //rilegge gli items e li inserisce nella lista
        deleteAll();
        items.removeAllElements();
        store.load();
        try {
            for (int i = 0; i <
                    store.getItems().size(); i++) {

                append(((ListItem) store.getItems().elementAt(i)).getName(), null);
                items.addElement(store.getItems().elementAt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        if (midlet != null) {
            Display.getDisplay(midlet).setCurrent(this);
        }
        this.setCommandListener(this);
        return store.getItems().size();
    }

/**
 * itemName drops the last character of listName. For example, "Projects" gives "Project", so the
 * commands look up "AddProject" and "EditProject" in Strings.
 */
public ListTable(TimeCardMIDlet midlet, String listName, unnamed.ListTable store, Displayable returnScreen) throws Exception {
        this(Strings.get(listName), List.IMPLICIT);
        this.midlet = midlet;
        this.listName = listName;
        this.store = store;
        this.returnScreen = returnScreen;

        this.itemName = listName.substring(0, listName.length() - 1);
        addItemCommand = new Command(Strings.get("Add" + itemName), Command.SCREEN, 1);
        editItemCommand = new Command(Strings.get("Edit" + itemName), Command.SCREEN, 1);
        deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 1);

        // reload runs before any command is added. With at least one item, the edit command
        // becomes the select command, so choosing a row opens it for editing; an empty list gets
        // no select command.
        if (reload() == 0) {
            addCommand(addItemCommand);
        } else {
            addCommand(addItemCommand);
            setSelectCommand(editItemCommand);
        }
        addCommand(editItemCommand);
        addCommand(deleteCommand);
        addCommand(backCommand);

    }
}
