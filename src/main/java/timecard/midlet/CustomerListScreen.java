/*
 * Shows the customer list and routes its commands: from the selected customer it opens a new card
 * or expense form, the card or expense list, the add or edit box, delete, and, when taskInputMode
 * is 1, a start/stop task timer. The constructor fills the list through reload, adds the commands
 * in an order that depends on reload's result, then makes itself current and registers itself as
 * listener. commandAction branches on the inherited state: 1 while the list is shown, and 2 for an
 * open text box whose Save goes through saveItem. The last TaskForm and TaskStore stay in fields,
 * so Stop can reach the running task and Start can refuse while it is unfinished.
 */
package timecard.midlet;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.ListItem;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.TaskStore;
import unnamed.TextUtil;
import unnamed.TimeCardRecord;
import unnamed.TimeCardRecords;

final public class CustomerListScreen extends ItemListScreen
    implements CommandListener {

    /**
     * Last card form, expense form and lists opened from this screen; each matching command builds
     * a fresh one and replaces the reference.
     */
    private CardForm newCardForm = null;
    private ExpenseForm newExpenseForm = null;
    public CardList cardList = null;
    public ExpenseList expenseList = null;

    private Command newCardCommand;

    private Command newExpenseCommand;

    private Command listCardsCommand;

    private Command listExpensesCommand;

    private Command addCustomerCommand;

    private Command editCustomerCommand;

    private Command backCommand2;

    private Command deleteCustomerCommand;

    private Command startTaskCommand;

    private Command stopTaskCommand;

    /**
     * Created again on each successful Start; it stays null until the first Start, and while it is
     * null Stop does nothing.
     */
    private TaskStore task;

    /**
     * Last task form shown; it is kept so Start can refuse a new task while this one is
     * incomplete, and so Stop can set its stop time.
     */
    private TaskForm taskForm = null;

    
    public CustomerListScreen (TimeCardMIDlet timeCard) {

        super (Messages.get ("Customers"),List.IMPLICIT);

        midlet = timeCard;
        // These are inherited ItemListScreen fields: the list name, the customer table as store,
        // and the main menu as the screen to return to.
        listName = "Customers";
        store = timeCard.customerTable;
        returnTo = midlet.mainMenu;
        // Drops the last character of listName, so "Customers" gives the item name "Customer".
        itemName = listName.substring (0, listName.length() - 1);
        newCardCommand  = new Command(Messages.get("NewCard"),    Command.SCREEN, 1);
        newExpenseCommand = new Command(Messages.get("NewExpense"), Command.SCREEN, 1);
        listCardsCommand  = new Command(Messages.get("ListCards"),    Command.SCREEN, 1);
        listExpensesCommand  = new Command(Messages.get("ListExpenses"),Command.SCREEN, 1);
        addCustomerCommand  = new Command(Messages.get("AddCustomer"),Command.SCREEN, 1);
        editCustomerCommand  = new Command(Messages.get("EditCustomer"),Command.SCREEN, 1);
        backCommand2 = new Command(Messages.get("Back"), Command.BACK, 1);
        deleteCustomerCommand = new Command(Messages.get("Delete"), Command.SCREEN, 1);
        
        // The Start/Stop task commands exist only when taskInputMode is 1. Otherwise they stay null and
        // can never match a command in commandAction.
        if (midlet.parameters.taskInputMode == 1) {
            
            startTaskCommand = new Command (Messages.get ("StartTask"), Command.SCREEN, 1);
            stopTaskCommand = new Command (Messages.get ("StopTask"), Command.SCREEN, 1);
            addCommand (startTaskCommand);
            addCommand (stopTaskCommand);
        }
        // reload fills the list before any command is added; when it returns 0, Add customer is
        // added ahead of the card and expense commands, otherwise it is added after them.
        if (reload () == 0) {
            
            addCommand (addCustomerCommand);
            addCommand(newCardCommand);
            addCommand(newExpenseCommand);
            addCommand(listCardsCommand);
            addCommand(listExpensesCommand);
        } else {
            
            addCommand(newCardCommand);
            addCommand(newExpenseCommand);
            addCommand(listCardsCommand);
            addCommand(listExpensesCommand);
            addCommand(addCustomerCommand);
        }
        // Choosing an entry in this IMPLICIT list fires listCardsCommand, so selecting a customer
        // opens that customer's card list.
        setSelectCommand (listCardsCommand);
        addCommand(editCustomerCommand);
        addCommand(deleteCustomerCommand);
        addCommand(backCommand2);
        // Shows this screen and registers the listener; without setCommandListener none of the
        // commands above would reach commandAction.
        if (midlet != null) {
            Display.getDisplay (midlet).setCurrent (this); //visualizzo lo screen
            setCommandListener (this); //setto il command listener
        }
    }

    
    /**
     * Leaves every field null; no commands are added, no listener is set and nothing is shown.
     */
    public CustomerListScreen () {}


    /**
     * Any exception from a branch is logged under "ListCustomers.Exception", and the screen that
     * was current stays current.
     */
    public final void commandAction(Command c, Displayable d) {
        try {
            switch (state) {
                
                // modifica di un elemento
                case 2:
                    // Only Save with an open text box writes; reload runs only when saveItem
                    // returns 0, and a reload failure is printed without stopping the return to
                    // the list.
                    if (c == saveCommand) {
                        if (textBox != null) {
                            if (saveItem (editItem, textBox.getString()) == 0)
                                try {
                                    reload();
                                }
                                catch (Exception e) {
                                    e.printStackTrace ();
                                }
                        }
                    }
                    // Whatever the command, the list is shown again and the state goes back to 1.
                    Display.getDisplay (midlet).setCurrent (this);
                    state = 1;
                    break;
                
                //se vero, l'utente si trova nel form di lista
                case 1:
                    if (c == backCommand2) {
                        //torna al mainmenu
                        Display.getDisplay (midlet).setCurrent (midlet.mainMenu);
                        break;
                    }
                    else { //si trova nel form di list
                        // customerId stays -1 when nothing is selected; each command below that
                        // uses the selection or customerId also checks getSelectedIndex() >= 0, so
                        // with no selection it falls through to the default break.
                        int customerId  = -1;
                        if (getSelectedIndex () >= 0)
                            customerId  = ((ListItem) items.elementAt (getSelectedIndex())).getId();
                        if (c == newCardCommand && getSelectedIndex() >= 0) {
                            // The form receives the customer's id, the customer's display text and
                            // 0; the expense form below receives the same values.
                            newCardForm = new CardForm (midlet,
                                                       ( (ListItem) items.elementAt (getSelectedIndex())).getId(),
                                                         getString (getSelectedIndex()), 
                                                           0);
                            Display.getDisplay (midlet).setCurrent (newCardForm);
                            break;
                        }
                        else if (c == newExpenseCommand && getSelectedIndex() >= 0) {
                            newExpenseForm = new ExpenseForm (midlet,
                                                       ( (ListItem) items.elementAt (getSelectedIndex())).getId(),
                                                         getString (getSelectedIndex()), 0);
                            Display.getDisplay (midlet).setCurrent (newExpenseForm);
                            break;
                        }
                        else if (c == listCardsCommand && getSelectedIndex() >= 0) {
                            cardList = new CardList (getString (getSelectedIndex()),
                                                 midlet,
                                                 customerId);
                            Display.getDisplay (midlet).setCurrent (cardList);
                            break;
                        }
                        else if (c == listExpensesCommand && getSelectedIndex() >= 0) {
                            expenseList = new ExpenseList (getString (getSelectedIndex()),
                                                 midlet,
                                                 customerId);
                            Display.getDisplay (midlet).setCurrent (expenseList);
                            break;
                        }
                        else if (c == addCustomerCommand) {
                            showAddBox();
                            break;
                        }
                        else if (c == editCustomerCommand) {
                            showEditBox();
                            break;
                        }
                        else if (c == deleteCustomerCommand && getSelectedIndex() >= 0) {
                            // A customer with any time card found by findTimeCard (called with a
                            // null date) is not deleted; an error alert stays up until dismissed
                            // and then returns to this list.
                            TimeCardRecord timeCardRcd = null;
                            TimeCardRecords timeCards = new TimeCardRecords ();
                            if ( (timeCardRcd =
                                timeCards.findTimeCard (((ListItem) items.elementAt (getSelectedIndex())).getId(), null))
                              != null) {
                                Alert alert = new Alert (Messages.get ("Error"),
                                           Messages.get ( "CustomerUsed"),
                                           TextUtil.loadImage ("/res/error.png"), AlertType.ERROR);
                                alert.setTimeout (Alert.FOREVER);
                                Display.getDisplay (midlet).setCurrent (alert, CustomerListScreen.this);
                                return;
                            }
                            else {
                                deleteSelected();
                                break;
                            }
                        }
                        else if (c == startTaskCommand && getSelectedIndex() >= 0) {
                            // Only one task form at a time: while the previous form reports it is
                            // not complete, Start shows an error alert and opens nothing.
                            if ((taskForm != null) &&
                                (! taskForm.isComplete()) ) {
                                Alert alert = new Alert (Messages.get ("Error"),
                                           Messages.get("CompleteTask"),
                                           TextUtil.loadImage ("/res/error.png"), AlertType.ERROR);
                                alert.setTimeout (Alert.FOREVER);
                                Display.getDisplay (midlet).setCurrent (alert, this);
                                break;
                            }
                            else {
                                task = new TaskStore();

                                TimeCardRecord timeCardRcd = null;
                                int recordId = 0;
                                TimeCardRecords timeCards = new TimeCardRecords ();
                                // Today's time card for this customer is looked up by the
                                // formatted current date, and its record id is reused when one
                                // exists.
                                if ( (timeCardRcd =
                                    timeCards.findTimeCard (customerId, TextUtil.formatDate(new Date())))
                                        != null) {
                                    recordId = timeCardRcd.recordId;
                                }
                                else {
                                    // With no card for today, a new record with zeroed "00:00"
                                    // times is created and saved first, so the task form always
                                    // receives the id of a stored record.
                                    timeCardRcd =
                                      new TimeCardRecord (customerId, 0,
                                      TextUtil.formatDate(new Date()), "00:00", "00:00", "00:00", "00:00",
                                        "", "", "", false);
                                      recordId = timeCardRcd.save();
                                }

                                // visualizzare form TaskForm
                                taskForm = new TaskForm( midlet, TextUtil.today(),
                                       null, task, this, recordId);
                                Display.getDisplay (midlet).setCurrent (taskForm);
                            }
                            break;
                        }
                        else if (c == stopTaskCommand) {
                            // Stop does nothing until a Start on this screen has created both task
                            // and taskForm.
                            if (task == null || taskForm == null) {
                                break;
                            }
                            // Sets the form's stop time to the current time, then shows the form
                            // with focus on that field so the user can correct it before saving.
                            taskForm.stopTimeField.setDate(
                              TextUtil.parseTime(TextUtil.currentTime()));
                            Display.getDisplay (midlet).setCurrent (taskForm);
                            Display.getDisplay (midlet).setCurrentItem (taskForm.stopTimeField);
                            break;
                        }
                    }
                // Reached by case 1 falling through when no branch matched, and by any other state
                // value; nothing happens.
                default:
                    break;
            } //fine dello switch
        }
        catch (Exception e) {
            Logger.logException("ListCustomers.Exception", e);
        }
    } //fine del command action
    
} //fine del customer list screen

//fine del file
