/*
 * Builds an MIDP form for entering one expense of a customer and, on Save, copies the fields into
 * an ExpenseRecord and saves it. The constructor fills the type and project popups from the
 * midlet's expense and project tables and, when editing, prefills every field from the record
 * built with the given id. commandAction then reads those same widgets back. After a save the
 * shared parameters' sent flag is set to "N", and the customer screen's expenses view, if it
 * exists, is reloaded and shown.
 */
package timecard.midlet;

import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.ListItem;
import unnamed.DateUtil;
import unnamed.ExpenseRecord;
import unnamed.Logger;
import unnamed.Strings;

/**
 * Adds or edits one expense of a card. An expenseId of 0 means a new expense; any other value is the
 * id of the stored expense to load.
 */
public final class ExpenseForm extends Form implements CommandListener {
    private TimeCardMIDlet midlet;
    private Command saveCommand;
    private Command backCommand;
    private DateField dateField;
    private StringItem customerItem;
    private TextField moneyField;
    private TextField noteField;
    private TextField placeField;
    private ChoiceGroup typeGroup;
    private ChoiceGroup projectGroup;
    private ExpenseRecord expense = null;
    /**
     * True only when a non-zero expenseId was passed; it chooses prefilled widgets and whether
     * save reuses expenseId as the record id.
     */
    private boolean editing;
    private int expenseId; // expense Id from the database
    private int customerId; 

    public ExpenseForm(TimeCardMIDlet m,int customerId,String customer,int expenseId) {
        super( (expenseId==0) ? Strings.get("NewExpense") : Strings.get("EditExpense"));
        midlet = m;
        Date date = new Date();
        this.expenseId = expenseId;
        this.customerId=customerId;
        if (expenseId!=0) editing=true;
        // The record is built from the id only when editing; a new expense starts from an empty
        // ExpenseRecord whose fields are all filled at save time.
        if (editing) expense = new ExpenseRecord(expenseId); else expense = new ExpenseRecord();
        customerItem= new StringItem(Strings.get("Customer"),customer);
        append(customerItem);
        dateField = new DateField(Strings.get("Date"),DateField.DATE);
        // New expenses default to today; edits parse the stored date string that save writes with
        // DateUtil.formatDate.
        if (editing==false) dateField.setDate(date);
        else dateField.setDate(DateUtil.parseDate(expense.date));
        append(dateField);
        typeGroup = new ChoiceGroup(Strings.get("ExpenseType"),Choice.POPUP);
        // Each expense type name is appended in table order. When editing, the entry whose id
        // equals the stored type id (kept in expense.expenseId) is selected; a stored id of 0 or
        // below selects nothing explicitly, so the popup keeps its first entry selected.
        for (int i=0; i<midlet.expenseTable.getItems().size(); i++)   { 
           try {
              int selectedIndex = typeGroup.append(((ListItem)midlet.expenseTable.getItems().elementAt(i)).getName(), null);
              if ((editing)&&(expense.expenseId > 0)&&(((ListItem)midlet.expenseTable.getItems().elementAt(i)).getId()== expense.expenseId))
                 typeGroup.setSelectedIndex(selectedIndex,true);
            } catch (Exception e) {
               // A failure while filling the popup is printed and rethrown, so construction does
               // not complete.
               e.printStackTrace();
               throw e;
            }
        }   
        append(typeGroup);
        // The amount is kept as text, at most 7 characters under the DECIMAL constraint, e.g.
        // 123.45.
        if (editing==false) moneyField = new TextField(Strings.get("Money"),null,7,TextField.DECIMAL);
        else moneyField = new TextField(Strings.get("Money"),expense.amount,7,TextField.DECIMAL);
        append(moneyField);  
        projectGroup = new ChoiceGroup(Strings.get("Project"),Choice.POPUP);
        // Project entries are appended in table order, so the loop index i is also the ChoiceGroup
        // index used for selection.
        for (int i=0; i<midlet.projectTable.getItems().size(); i++) {
           projectGroup.append(((ListItem)midlet.projectTable.getItems().elementAt(i)).getName(), null);
           if ((editing)&&(expense.projectId==((ListItem)midlet.projectTable.getItems().elementAt(i)).getId()))
              projectGroup.setSelectedIndex(i,true);
        }
        append(projectGroup);
        // Note and place are free text of at most 25 characters each, empty for a new expense.
        if (editing==false) noteField = new TextField(Strings.get("Note"),null,25,TextField.ANY);
        else noteField = new TextField(Strings.get("Note"),expense.note,25,TextField.ANY);
        append(noteField);
        if (editing==false) placeField = new TextField(Strings.get("Place"),null,25,TextField.ANY);
        else placeField = new TextField(Strings.get("Place"),expense.place,25,TextField.ANY);
        append(placeField);
        // comandi
        saveCommand= new Command(Strings.get("Save"),Command.SCREEN,1);
        addCommand(saveCommand);
        backCommand= new Command(Strings.get("Back"),Command.BACK,1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c,Displayable d){
      try {  
        if (c==backCommand) {
           // torno alla vista spese, se esiste
           if (midlet.customerScreen.expensesView != null)
              Display.getDisplay(midlet).setCurrent(midlet.customerScreen.expensesView);
           else Display.getDisplay(midlet).setCurrent(midlet.customerScreen);
        }
        // Money is the only required field; an empty amount sets error -6 and nothing is saved.
        if (c==saveCommand) { 
           int error = 0;
           if (moneyField.getString().length()==0)
              error = -6;
           else  {
             // A record id of -1 marks a new record; an edit reuses the id the form was opened
             // with, so save writes over that expense.
             if (editing) expense.recordId = expenseId; else expense.recordId = -1;
             expense.date = DateUtil.formatDate(dateField.getDate());
             expense.customerId = customerId;
             // Type and project ids are recovered by looking up the selected entry's text in their
             // tables, not by index. With an empty popup getSelectedIndex is -1 and getString
             // throws, which the outer catch only logs.
             expense.expenseId = midlet.expenseTable.findIdByText(typeGroup.getString(typeGroup.getSelectedIndex()));
             expense.amount = moneyField.getString();
             expense.projectId = midlet.projectTable.findIdByText(projectGroup.getString(projectGroup.getSelectedIndex()));
             expense.note = noteField.getString();
             expense.place = placeField.getString();
             // Every saved expense is marked as not yet sent.
             expense.sent = false;
             expense.save(); 
             error = 0;
           }
           if (error == 0) {
              // The global sent flag is written only when it changes, so repeated saves do not
              // rewrite the parameters.
              if (midlet.parameters.sent.equals("N")==false) {
                 midlet.parameters.sent= "N";
                 midlet.parameters.saveParameters();
              }
              // se è in modifica
              if (editing) {
                 // An edit always returns to the expenses view, reloaded so the changed row shows.
                 midlet.customerScreen.expensesView.loadExpenses();
                 Display.getDisplay(midlet).setCurrent(midlet.customerScreen.expensesView);
              } else 
                 if (midlet.customerScreen.expensesView!= null) {
                  midlet.customerScreen.expensesView.loadExpenses();
                  Display.getDisplay(midlet).setCurrent(midlet.customerScreen.expensesView);
                 } else Display.getDisplay(midlet).setCurrent(midlet.customerScreen);
           } else {
           switch (error) {
              case -6 :
                 // The alert names the missing field and returns to this form so the user can fill
                 // it.
                 Logger.showAlert(Strings.get("MandatoryField")+":"+Strings.get("Money"),this); 
                 break;
              case -3 :
                 Logger.showAlert(Strings.get("ErrorStartHourTwo"),this); 
                 break;
              case -2 :
                 Logger.showAlert(Strings.get("ErrorEndHourTwo"),this);
                 break;
              case -1 :
                 Logger.showAlert(Strings.get("ErrorEndHourOne"),this);
                 break;
              }
           }       
        }
      } catch (Exception e) {
         // Any failure, including one inside save, is logged and this form stays shown.
         Logger.error("FormExpense.commandAction.Exception",e); 
      }  
    } 
}
