/*
 * Shows one customer's expenses as a selectable list and acts on the chosen row. Row 0 is always a
 * header, so a selected index i maps to element i-1 of the expenses vector that reload fills from
 * ExpenseRecordFilter. The commands open ExpenseForm for an existing record or a new one, return
 * to the customer screen, or mark a record deleted in the "ExpenseCard" record store and then
 * reload. toHtml builds an HTML table of every customer's expenses and fills exportData with the
 * same rows as semicolon-separated text, which getExportData builds on first use.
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

import unnamed.ExpenseRecord;
import unnamed.ExpenseRecordFilter;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.TextUtil;

public final class ExpenseList extends List implements CommandListener
{
    private TimeCardMIDlet m;
    private Command detailsCommand;
    private Command backCommand;
    private Command newCommand;
    private ExpenseRecord rpe = new ExpenseRecord();
    private int customerId;
    private String customerName;
    /**
     * Empty until toHtml runs; each toHtml call rebuilds it from its column-title line.
     */
    private String exportData="";
    private Command deleteCommand;
    /**
     * Parallel to the list rows shifted by one for the header; replaced on each reload or toHtml.
     */
    private Vector expenses=null;

	public ExpenseList(TimeCardMIDlet midlet)
	{
		// Empty title and customer 0.
		this("",midlet,0);
    }
    
	public ExpenseList(final String s, final TimeCardMIDlet m, final int customerId)
	{
		super(s + "\n" + Messages.getMessage("ListExpenses"), List.IMPLICIT);
		this.m = m;
		this.customerId = customerId;
		this.customerName = s;
		detailsCommand = new Command(Messages.getMessage("Details"), Command.SCREEN, 1);
		backCommand = new Command(Messages.getMessage("Back"), Command.BACK, 1);
		newCommand = new Command(Messages.getMessage("NewExpense"), Command.SCREEN, 1);
		deleteCommand = new Command(Messages.getMessage("Delete"), Command.SCREEN, 1);
		addCommand(detailsCommand);
		addCommand(newCommand);
		addCommand(deleteCommand);
		addCommand(backCommand);
		// reload also makes this list the current screen and registers the listener, so
		// constructing it displays it; with no expenses the select action creates one instead of
		// opening details.
		if (reload() == 0)
		    this.setSelectCommand(newCommand);
		else 
			this.setSelectCommand(detailsCommand);
    } 
	
	// Refills the list and returns the number of expenses shown
	public final int reload()
	{
	   int t = 0;
	   // Read before deleteAll so the cursor can be restored; -1 when nothing is selected.
	   int oldIndex = this.getSelectedIndex();  
       this.deleteAll();
	   // Values of 0 or -1 become 1, the first expense row, so the cursor does not land on the
	   // header.
	   if (oldIndex <= 0)
           oldIndex = 1;
	   String header = Messages.getMessage("HeaderListExpense");
	   append(header,null);
	   ExpenseRecordFilter ERF = new ExpenseRecordFilter();
	   expenses = ERF.loadExpenses(customerId);
	   for (int i = 0; i < expenses.size(); i++) {
   	      rpe = (ExpenseRecord)expenses.elementAt(i);
   	      // Parses the two-character month field, so "03" gives key "MonthName3"; a non-numeric
   	      // month throws NumberFormatException out of reload.
   	      append(TextUtil.substring(rpe.date,0,2)+"-"+Messages.getMessage("MonthName"+Integer.parseInt(TextUtil.substring(rpe.date,3,2)))+" "+rpe.amount+" "+m.expenseTable.getName(rpe.expenseId),null);   	         
   	      t++;
	   }
  	   Display.getDisplay(m).setCurrent(this);
   	   this.setCommandListener(this);
   	   // Only when at least one expense exists; the index is clamped to the last row, e.g. 3
   	   // expenses (size 4) and old index 5 give 3.
   	   if (oldIndex > -1 && this.size() > 1) {
          if(oldIndex >= (this.size() - 1))
              oldIndex = this.size() - 1;
          this.setSelectedIndex(oldIndex,true);
       }
       return t;
    }

	public final void commandAction(Command c, Displayable d)
	{
	   try
	   {
		  if (c==detailsCommand)
		  {
			  try {
				  if (this.getSelectedIndex() > 0) {
   	                  // Index 0 is the header, hence the -1; record id selects the expense to
   	                  // edit.
   	                  ExpenseForm CF = new ExpenseForm(m,customerId,customerName,((ExpenseRecord)expenses.elementAt(this.getSelectedIndex()-1)).recordId);
   	                  Display.getDisplay(m).setCurrent(CF);
				  }
			  }
			  catch(Exception ex) {
				  Logger.showError("Error : "+ex.getMessage());
			  }
		  }
		  if (c==newCommand && this.getSelectedIndex() >= 0)
		  {
			 // Record id 0 opens the form for a new expense.
			 ExpenseForm CF = new ExpenseForm(m,customerId,this.customerName,0);
			 Display.getDisplay(m).setCurrent(CF);
          }
		  if (c==backCommand)	  	  
	         Display.getDisplay(m).setCurrent(m.customerScreen);
		  if (c==deleteCommand){
			 // Deleting the header row does nothing.
			 if (this.getSelectedIndex() > 0){
 				 ExpenseRecordFilter ERF = new ExpenseRecordFilter();
  				 int id = ((ExpenseRecord)expenses.elementAt(this.getSelectedIndex()-1)).recordId;
				 RecordStore rs = null; 
				 try
	   	         {		      
		            // Record ids come from the same store, so the vector's recordId addresses it
		            // directly.
		            rs = RecordStore.openRecordStore("ExpenseCard", true );
					String record_data = new String(rs.getRecord(id));
					// records are not removed, only prefixed with the deletion mark
					String to_be_deleted = TextUtil.deletedPrefix + record_data;
					// The record keeps its id and content behind the prefix; reload after this
					// step drops it from the list only if ExpenseRecordFilter skips prefixed
					// records.
					rs.setRecord(id,to_be_deleted.getBytes(),0,to_be_deleted.getBytes().length);
                 }
				 catch (RecordStoreNotFoundException ex)
			     {
	   	             try
				     {
	   	                // Close failures are ignored here so the error message below still shows.
	   	                rs.closeRecordStore();
				     } catch (RecordStoreNotOpenException ex1){
				     } catch (RecordStoreException ex1){
				     }
		             Logger.showError("record store not opened");
			     }
   	             catch (RecordStoreException ex)
			     {
	   	            try
			        { 
	   	               rs.closeRecordStore();
			        } catch (RecordStoreNotOpenException ex1){
    			    } catch (RecordStoreException ex1){
    			    }
	   	            Logger.showError("record store generic error");
			     }
	   	         finally {
	   	        	try
			        {
		               // Runs on success and failure; close exceptions are swallowed.
		               rs.closeRecordStore();
			        } catch (RecordStoreNotOpenException ex){
    			    } catch (RecordStoreException ex){
    			    }
		         }
	             // Rebuilds rows and vector so indices match the store again.
	             this.reload();
            }
	      }
	   }
	   catch (Exception ex)
	   {
    	   // Any other exception, such as a bad cast or index, is logged and the screen stays as
    	   // is.
    	   Logger.logException("ListExpense.commandAction.Exception", ex);
       }
    }

    public final String toHtml() {
        String t = "<br><br><TABLE  bgColor=lightskyblue border=1  bordercolor=gray cellSpacing=0 cellPadding=1>\n";
        t = t + "<CAPTION><font face=\"Verdana\" color=\"blue\" size=3><b>"+Messages.getMessage("Expenses")+"</b></font> </CAPTION>\n";
        t = t + "<TR><TH>"+Messages.getMessage("Customer")+" Id</TH>\n";
        t = t + "<TH>"+Messages.getMessage("Customer")+"</TH>\n";
        t = t + "<TH>"+Messages.getMessage("Date")+"</TH>\n";
        t = t + "<TH>"+Messages.getMessage("ExpenseType")+" Id</TH>\n";
        t = t + "<TH>"+Messages.getMessage("ExpenseType")+"</TH>\n";
        t = t + "<TH>"+Messages.getMessage("Money")+"</TH>\n";
        t = t + "<TH>"+Messages.getMessage("Project")+" Id</TH>\n";
        t = t + "<TH>"+Messages.getMessage("Project")+"</TH>\n";
        t = t + "<TH>&nbsp;"+Messages.getMessage("Note")+"</TH>\n";
        t = t + "<TH>&nbsp;"+Messages.getMessage("Place")+"</TH></TR>\n";
	    // Same ten columns as the HTML header, separated by semicolons, rows ending in CRLF.
	    exportData=Messages.getMessage("Customer")+" Id;"+Messages.getMessage("Customer")+";"+Messages.getMessage("Date")+";"+Messages.getMessage("ExpenseType")+" Id;"+Messages.getMessage("ExpenseType")+";"+Messages.getMessage("Money")+";"+Messages.getMessage("Project")+" Id;"+Messages.getMessage("Project")+";"+Messages.getMessage("Note")+";"+Messages.getMessage("Place")+"\r\n";
        try {
        	// Opening with create true makes sure the store exists before records are loaded.
        	RecordStore.openRecordStore("ExpenseCard", true ).closeRecordStore();
            String header = Messages.getMessage("HeaderListExpense");
            // Also appends a header row to this on-screen list.
            append(header,null);
            ExpenseRecordFilter ERF = new ExpenseRecordFilter();
            // -1 loads expenses of all customers rather than the current one.
            expenses = ERF.loadExpenses(-1);
            for (int i = 0; i < expenses.size(); i++) {
            	rpe = (ExpenseRecord)expenses.elementAt(i);
                t = t + "<TR>\n";
                t = t + "<TD>"+rpe.customerId+"</TD>\n";
                t = t + "<TD>"+m.customerTable.getName(rpe.customerId)+"</TD>\n";
                t = t + "<TD>"+rpe.date.trim()+"</TD>\n";
                t = t + "<TD>"+rpe.expenseId+"</TD>\n";
                t = t + "<TD>"+m.expenseTable.getName(rpe.expenseId)+"</TD>\n";
                t = t + "<TD align=\"right\">"+rpe.amount.trim()+"</TD>\n";
                t = t + "<TD>"+rpe.projectId+"</TD>\n";
                t = t + "<TD>"+m.projectTable.getName(rpe.projectId)+"</TD>\n";
                t = t + "<TD>"+rpe.note.trim()+"&nbsp;</TD>\n";
                t = t + "<TD>"+rpe.place.trim()+"&nbsp;</TD>\n";
                t = t + "</TR>\n";
                // Field values are joined as they stand, so a semicolon inside a note or place
                // adds a column.
                exportData = exportData + rpe.customerId + ";" + m.customerTable.getName(rpe.customerId) + ";" + rpe.date.trim() + ";" + rpe.expenseId + ";" + m.expenseTable.getName(rpe.expenseId) + ";" + rpe.amount.trim() + ";" + rpe.projectId + ";" + m.projectTable.getName(rpe.projectId) + ";" + rpe.note.trim() + ";" + rpe.place.trim() + "\r\n";
            }
            t = t + "</TABLE>\n";
        }
        catch (Exception ex) {
            // On failure the HTML built so far is returned without the closing table tag.
            ex.printStackTrace();
        }
        return t;
    }
    
    public final String getExportData(){
        // Builds the export only when it has not been built yet; the HTML result is discarded.
        if (exportData==null||exportData.length()==0)
        	this.toHtml();
    	return exportData;
    }

}
