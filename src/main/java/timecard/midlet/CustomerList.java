/*
 * Shows the customer table as a selectable list and sends each chosen customer on to card, expense
 * and task screens. The constructor fills the list from midlet.customerTable through reload(),
 * orders the menu commands by whether that list came back empty, and makes itself the current
 * screen. commandAction works in two modes taken from the inherited state field. In mode 1 it acts
 * on the selected customer, and in mode 2 it handles the add or edit text box and saves through
 * saveItem. Task commands exist only when taskInputMode is 1, and stop depends on a task form kept
 * from an earlier start on this same screen.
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

import unnamed.TimeCardRecords;
import unnamed.TimeCardRecord;
import unnamed.ListItem;
import unnamed.DateUtil;
import unnamed.Logger;
import unnamed.Strings;
import unnamed.TaskStore;

/**
 * Keeps the last task form and its task store across commands, so the stop command can reach the
 * form that the start command opened.
 */
public final class CustomerList extends ListTable implements CommandListener {

   private Command newCardCommand;
   private Command newExpenseCommand;
   private Command listCardsCommand;
   private Command listExpensesCommand;
   private Command addCustomerCommand;
   private Command editCustomerCommand;
   private Command backCommand2;
   private Command deleteCommand2;
   private Command startTaskCommand;
   private Command stopTaskCommand;
   private CardEditForm cardForm = null;
   private ExpenseForm expenseForm = null;
   /**
    * Replaced on each list command and set to null when a new card or expense form is opened from
    * this list.
    */
   public CardListScreen cardsView = null;
   public ExpenseListScreen expensesView = null;
   /**
    * Created fresh on each start. Stop checks it together with taskForm, so both stay null until
    * the first start.
    */
   private TaskStore taskList;
   private TaskForm taskForm = null;

   /**
    * Calls the no-argument ListTable constructor only, so no commands are built and no command
    * listener is set.
    */
   public CustomerList() {

   }

   public CustomerList(TimeCardMIDlet midlet) {
      super(Strings.get("Customers"), List.IMPLICIT);

      this.midlet = midlet;

      listName = "Customers";
      store = midlet.customerTable;
      returnScreen = midlet.mainMenu;
      // Drops the last letter of the list name, so Customers gives Customer.
      itemName = listName.substring(0, listName.length() - 1);

      newCardCommand = new Command(Strings.get("NewCard"), Command.SCREEN, 1);
      newExpenseCommand = new Command(Strings.get("NewExpense"), Command.SCREEN, 1);
      listCardsCommand = new Command(Strings.get("ListCards"), Command.SCREEN, 1);
      listExpensesCommand = new Command(Strings.get("ListExpenses"), Command.SCREEN, 1);
      addCustomerCommand = new Command(Strings.get("AddCustomer"), Command.SCREEN, 1);
      editCustomerCommand = new Command(Strings.get("EditCustomer"), Command.SCREEN, 1);
      backCommand2 = new Command(Strings.get("Back"), Command.BACK, 1);
      deleteCommand2 = new Command(Strings.get("Delete"), Command.SCREEN, 1);
      // With any other mode the two task commands stay null. Only commands added here reach
      // commandAction, so the comparisons with them below never match.
      if (midlet.parameters.taskInputMode == 1) {
         startTaskCommand = new Command(Strings.get("StartTask"), Command.SCREEN, 1);
         stopTaskCommand = new Command(Strings.get("StopTask"), Command.SCREEN, 1); 
         this.addCommand(startTaskCommand);
         this.addCommand(stopTaskCommand);
      }

      // with an empty list, adding a customer comes first
      if (reload() == 0) {
         this.addCommand(addCustomerCommand);
         this.addCommand(newCardCommand);
         this.addCommand(newExpenseCommand);
         this.addCommand(listCardsCommand);
         this.addCommand(listExpensesCommand);
      } else {
         this.addCommand(newCardCommand);
         this.addCommand(newExpenseCommand);
         this.addCommand(listCardsCommand);
         this.addCommand(listExpensesCommand);
         this.addCommand(addCustomerCommand);
      }
      // Selecting an item in the implicit list fires listCardsCommand, so the default action opens
      // that customer's cards.
      this.setSelectCommand(listCardsCommand);
      this.addCommand(editCustomerCommand);
      this.addCommand(deleteCommand2);
      this.addCommand(backCommand2);

      if (midlet != null) {
         Display.getDisplay(midlet).setCurrent(this);
         this.setCommandListener(this);
      }

   }

   public void commandAction(Command cmd, Displayable source) {
      try {
         // Stays -1 when nothing is selected. Every branch that uses it also checks the selection.
         int customerId = -1;
         // State 1 is the customer list itself, and state 2 is the text box opened by the add or
         // edit form.
         switch (state) {
            case 1:
               if (cmd == backCommand2) {
                  Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
                  return;
               }

               if (getSelectedIndex() >= 0) {
                  customerId = ((ListItem) items.elementAt(
                     getSelectedIndex())).getId();
               }

               if (cmd == newCardCommand && getSelectedIndex() >= 0) {
                  // Clears the card list reference kept from an earlier list command before the
                  // card form opens.
                  cardsView = null;
                  cardForm = new CardEditForm(midlet, ((ListItem) items.elementAt(getSelectedIndex())).getId(), getString(getSelectedIndex()), 0);
                  Display.getDisplay(midlet).setCurrent(cardForm);
                  return;
               }


               if (cmd == newExpenseCommand && getSelectedIndex() >= 0) {
                  expensesView = null;
                  expenseForm = new ExpenseForm(midlet, ((ListItem) items.elementAt(getSelectedIndex())).getId(), getString(getSelectedIndex()), 0);
                  Display.getDisplay(midlet).setCurrent(expenseForm);
                  return;
               }


               if (cmd == listCardsCommand && getSelectedIndex() >= 0) {
                  cardsView = new CardListScreen(getString(getSelectedIndex()), midlet, customerId);
                  Display.getDisplay(midlet).setCurrent(cardsView);
                  return;
               }


               if (cmd == listExpensesCommand && getSelectedIndex() >= 0) {
                  expensesView = new ExpenseListScreen(getString(getSelectedIndex()), midlet, customerId);
                  Display.getDisplay(midlet).setCurrent(expensesView);
                  return;
               }

               // Add and edit are passed on without the selection check that the customer commands
               // above use.
               if (cmd == addCustomerCommand) {
                  showAddForm();
                  return;
               }


               if (cmd == editCustomerCommand) {
                  showEditForm();
                  return;
               }

               // A customer referred to by any card cannot be deleted. The null date makes
               // findTimeCard search by customer only.
               if (cmd == deleteCommand2 && getSelectedIndex() >= 0) {
                  TimeCardRecords cardStore = new TimeCardRecords();
                  if (cardStore.findTimeCard((((ListItem) items.elementAt(getSelectedIndex())).getId()), null) != null) {
                     Alert alert = new Alert(Strings.get("Error"), Strings.get("CustomerUsed"), DateUtil.loadIcon("/res/error.png"), AlertType.ERROR);
                     alert.setTimeout(Alert.FOREVER);
                     Display.getDisplay(midlet).setCurrent(alert, this);
                     return;
                  } else {
                     deleteSelected();
                     return;
                  }
               }

               if (cmd == startTaskCommand && getSelectedIndex() >= 0) {
                  // checks if there are unstopped tasks
                  if (taskForm != null && !taskForm.isComplete()) {
                     Alert alert = new Alert(Strings.get("Error"), Strings.get("CompleteTask"), DateUtil.loadIcon("/res/error.png"), AlertType.ERROR);
                     alert.setTimeout(Alert.FOREVER);
                     Display.getDisplay(midlet).setCurrent(alert, this);
                     return;
                  }                 
                  taskList = new TaskStore();
                  // Today's card for this customer is reused if one exists, so all tasks of a day
                  // go to one card. Otherwise a blank card with zeroed times is saved first and
                  // its new record id is used.
                  TimeCardRecord card = (new TimeCardRecords()).findTimeCard(customerId, DateUtil.formatDay(new Date()));
                  int cardId  = -1;
                  if (card != null) {
                     cardId = card.recordId;                     
                  } else {
                     TimeCardRecord currentCard = new TimeCardRecord (customerId, 0, DateUtil.formatDay(new Date()), "00:00", "00:00", "00:00", "00:00", "", "", "", false);
                     cardId = currentCard.save();
                  }                  
                  // The form is given this screen, the new task store and the id of the card the
                  // task belongs to.
                  taskForm = new TaskForm(midlet, DateUtil.today(), null, taskList, this, cardId);                     
               	  Display.getDisplay(midlet).setCurrent(taskForm);                        
                  return;
               }
               
               // Stopping reopens the running task form with its stop time set to now and focus
               // on that field. It does nothing if no task was started from this screen.
               if (cmd == stopTaskCommand) {                  
                  if (taskList != null && taskForm != null) {
                     taskForm.stopTimeField.setDate(DateUtil.parseTime(DateUtil.currentTime()));
               	  	 Display.getDisplay(midlet).setCurrent(taskForm);
               	  	 Display.getDisplay(midlet).setCurrentItem(taskForm.stopTimeField);
                  }
                  return;
               }
               break;               

            case 2:
               // A non-zero result from saveItem skips the reload, so the list keeps its old
               // entries.
               int saved = 0;
               if (cmd == saveCommand) {
                  if (this.textBox != null) {
                     if ((saved = saveItem(selectedItem, this.textBox.getString())) == 0){
                        try {
                           // A failed reload is only printed, and the list is still shown with
                           // what it held.
                           reload();
                        }
                        catch (Exception e){
                           e.printStackTrace();
                        }
                     }
                  }

               }
               // The list is shown again and state goes back to 1, unless a refused save left its alert over the text box.
               if (saved == 0) Display.getDisplay(midlet).setCurrent(this);
               if (saved == 0) state = 1;
         }
      }

      catch (Exception e) {
         // Any exception thrown while handling a command is logged under this tag and not
         // rethrown.
         Logger.exception("ListCustomers.Exception", e);
      }
   }
}
