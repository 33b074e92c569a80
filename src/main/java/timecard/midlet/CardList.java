/*
 * Shows one customer's time cards as an implicit list and exports every card as HTML and CSV.
 * reloadCards fills the shown list from TimeCardRecords.loadTimeCards(customerId) and keeps the
 * cards Vector aligned with the rows. The commands use that Vector to open a CardForm, mark a
 * record deleted, or return to midlet.customerScreen. generateHtml loads cards with -1 instead,
 * builds the card table and csvText, and hands each card's tasks to appendTaskRows, which fills
 * tasksHtml and tasksCsv. getCsvTasks and getTasksHtml return only what the last generateHtml
 * left, so generateHtml must run first.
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

import unnamed.CardTask;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.TaskStore;
import unnamed.TextUtil;
import unnamed.TimeCardRecord;
import unnamed.TimeCardRecords;

/**
 * List of time cards loaded for one customer. Row 0 is always a header, so the card at cards index i
 * sits at list index i+1.
 */
public final class CardList extends List implements CommandListener
 {
    /**
     * Set once by the constructor and used for the Display, the customer screen, the customer
     * table and the task input mode.
     */
    private TimeCardMIDlet midlet;
    /**
     * Opened and closed inside generateHtml only; the delete command opens its own local store.
     */
    private RecordStore store;                      // La RecordStore
    private Command detailsCommand,
                    backCommand,deleteCommand,newCommand ;
    /**
     * Reused as the loop variable by reloadCards and generateHtml, so after either it holds the
     * last card processed.
     */
    private TimeCardRecord currentCard;
    private int customerId;
    private String customer="";
    /**
     * Empty until generateHtml runs; getCsv uses that emptiness to decide whether to build it.
     */
    private String csvText = "";
	private CardForm cardForm;
	private String tasksHtml = "";
	private String tasksCsv = "";

    /**
     * Filled by reloadCards; element i belongs to list row i+1.
     */
    private Vector cards;

  public CardList(TimeCardMIDlet midlet)
  {
    this("",midlet,0);
  }

  public CardList(String customer,TimeCardMIDlet midlet,int customerId)
   {
    // The title is the customer text, a line break, then the localized list caption.
    super(customer+"\n"+Messages.getText("ListCards"), List.IMPLICIT);

    currentCard=new TimeCardRecord();
    store=null;
    cards=null;
    
    this.midlet = midlet;
    this.customerId=customerId;
    this.customer = customer;
    detailsCommand = new Command(Messages.getText("Details"), Command.SCREEN, 1);
    backCommand = new Command(Messages.getText("Back"), Command.BACK, 1);
    newCommand = new Command(Messages.getText("NewCard"), Command.SCREEN, 1);
    deleteCommand = new Command(Messages.getText("Delete"), Command.SCREEN, 1);

    this.addCommand(detailsCommand);
    this.addCommand(newCommand);
    this.addCommand(deleteCommand);
    this.addCommand(backCommand);

    // reloadCards also makes this list the current screen and sets its command listener.
    int numItems = reloadCards();

	// The select command is chosen only here, so it is not switched if later reloads change the
	// card count.
	if (numItems == 0) 
		this.setSelectCommand(newCommand);
	else 
		this.setSelectCommand(detailsCommand);


   }

  public final void commandAction(Command c, Displayable s)
   {
    try{
	if(c == detailsCommand)
	{
	  try{
	    // Index 0 is the header row and -1 means no selection, so only card rows open a form.
	    if ( this.getSelectedIndex() > 0) {
	      cardForm = new CardForm(midlet,customerId,customer,((TimeCardRecord)cards.elementAt(this.getSelectedIndex()-1)).recordId );
	      Display.getDisplay(midlet).setCurrent(cardForm);
	    }
	  } catch (Exception e)
	   {
		Logger.showError( "Error : "+ e.getMessage());
	   }
	}
	if(c == newCommand)
    {
		// A card row need not be selected, but something must be, since -1 leaves the command
		// without effect.
		if ( this.getSelectedIndex() < 0 ) return;
        // Record id 0 is passed here, where details passes the selected card's recordId.
        cardForm = new CardForm(midlet,customerId, customer,0 );
 		Display.getDisplay(midlet).setCurrent(cardForm);
    }
	if(c == backCommand)
	{
		Display.getDisplay(midlet).setCurrent( midlet.customerScreen );
	}
	if(c == deleteCommand)
	{
		// The record is not removed: its stored text is rewritten with TextUtil.deletedPrefix in front,
		// then the list is reloaded. The header row and no selection are ignored.
		if ( this.getSelectedIndex() <= 0) return;
		int id = ((TimeCardRecord)cards.elementAt(this.getSelectedIndex()-1)).recordId; 
		RecordStore recordStore = null;
		try {
			// Opens the "TimeCard" store, creating it if it does not exist.
			recordStore = RecordStore.openRecordStore("TimeCard", true );
			String record = new String(recordStore.getRecord(id));
			record = TextUtil.deletedPrefix + record; 
			// The whole record is written back under the same id, now longer by the prefix.
			recordStore.setRecord( id, record.getBytes(), 0, record.getBytes().length );
		} catch (RecordStoreNotFoundException ex) {
			Logger.logException( "record store not opened", ex );
		} catch (RecordStoreException ex) {
			Logger.logException( "record store generic error", ex );
		} finally {
			try { recordStore.closeRecordStore();} catch (RecordStoreNotOpenException ex) {} catch (RecordStoreException ex) {}
		}
	   	// Runs even when the rewrite failed, so the list and selection are refreshed either way.
	   	this.reloadCards();
    }
    } catch (Exception exc) {
		// Any other exception from the handlers is logged and the current screen is left as it
		// was.
		Logger.logException("ListCard.commandAction.Exception", exc);
	}
  }

  /**
   * Rebuilds the list from the store for this customer and returns the number of cards, not counting
   * the header row.
   */
  public final int reloadCards() {
    int numItem = 0;
    int last = this.getSelectedIndex();
    if (last <= 0) last = 1;
    this.deleteAll();
    TimeCardRecords rbel = new TimeCardRecords();
    cards = rbel.loadTimeCards(customerId);
    this.append(Messages.getText("HeaderListCard"), null );
    for(int i=0 ; i<cards.size(); i++) {
	currentCard = (TimeCardRecord)cards.elementAt(i);
		// Builds the row text from the date's first two characters, a dash, and the month name
		// under key "MonthName" plus the parsed month. For "07/03/2024", "03" parses to 3, giving
		// key "MonthName3". A non-numeric month makes parseInt throw out of this method.
		this.append( (TextUtil.substring (currentCard.date,0,2) ) + "-"+
			Messages.getText ("MonthName"+ 
			Integer.parseInt( TextUtil.substring (currentCard.date,3,2)))+ 
			" " + currentCard.getDuration(), null );
		numItem++;
	}               
	// Every reload brings this list to the front, including after a delete.
	Display.getDisplay(midlet).setCurrent(this);
    this.setCommandListener(this);

	if (last > -1) {
		// With only the header row there is nothing to select.
		if (this.size() > 1) {
			if (last >= this.size()-1) last = this.size()-1;
			this.setSelectedIndex( last, true );
		}
	}
	return numItem;
  }

  /** Generates HTML output for the time cards. */
  public final String generateHtml() {
    // Also rebuilds csvText as a header line plus one semicolon-separated, CRLF-ended row per
    // card, and appends each card's task rows to the task HTML and CSV.
    String html = "";
 	// If something unexpected is thrown, the HTML built so far is returned.
 	try {
     	html = "<TABLE "+
	   		" bgColor=lightskyblue border=1 "+
           	" bordercolor=gray cellSpacing=0 cellPadding=1>\n";
     	html += "<CAPTION>" +
	    "<font face=\"Verdana\" color=\"blue\" size=3><b>TimeCard "+
	    "</b></font> </CAPTION>\n"; 		
		html += "<TR><TH>"+Messages.getText("Customer")+" Id</TH>\n";
 		html += "<TH>"+Messages.getText("Customer")+"</TH>\n";
 		html += "<TH>"+Messages.getText("Date")+" (dd/mm/yyyy)</TH>\n";
		html += "<TH>"+Messages.getText("StartTime1")+"</TH>\n";
		html += "<TH>"+Messages.getText("EndTime1")+"</TH>\n";
		html += "<TH>"+Messages.getText("StartTime2")+"</TH>\n";
		html += "<TH>"+Messages.getText("EndTime2")+"</TH>\n";
		html += "<TH>"+Messages.getText("Hours")+"</TH>\n";
		html += "<TH>&nbsp;"+Messages.getText("Place")+"</TH>\n";
		html += "<TH>&nbsp;"+Messages.getText("Contact")+"</TH>\n";
		html += "<TH>&nbsp;"+Messages.getText("Note")+"</TH></TR>\n";
		csvText = Messages.getText("Customer")+" Id"+";"+
					Messages.getText("Customer")+";"+
					Messages.getText("Date")+" (dd/mm/yyyy)"+";"+
		 			Messages.getText("StartTime1")+";"+
					Messages.getText("EndTime1")+";"+
					Messages.getText("StartTime2")+";"+
					Messages.getText("EndTime2")+";"+
					Messages.getText("Hours")+";"+
					Messages.getText("Place")+";"+
					Messages.getText("Contact")+";"+
					Messages.getText("Note")+"\r\n";
		// The task rows are rebuilt by every call.
		tasksHtml = "";
		tasksCsv = "";

		try{
			store = RecordStore.openRecordStore( "TimeCard", true );
			try{
				// Adds a header row to this list itself, apart from the HTML.
				this.append(Messages.getText("HeaderListCard"), null );
				TimeCardRecords rbel = new TimeCardRecords();
				// Local, so the listed cards and customer that the commands use stay as shown.
				Vector cards = rbel.loadTimeCards(-1);

				for(int i=0 ; i<cards.size(); i++) {
					currentCard = (TimeCardRecord)cards.elementAt(i);
					// This local name shadows the customer field and is also passed to
					// appendTaskRows.
					String customer = midlet.customerTable.findTextById(currentCard.customerId);
					html += "<TR>\n"; 
					html += "<TD>" + currentCard.customerId + "</TD>\n";
					html += "<TD>" + customer + "</TD>\n";
					html += "<TD>" + currentCard.date.trim() + "</TD>\n";
					html += "<TD align=\"right\">" + currentCard.clockIn.trim() + "</TD>\n";
					html += "<TD align=\"right\">" + currentCard.breakStart.trim() + "</TD>\n";
					html += "<TD align=\"right\">" + currentCard.breakEnd.trim() + "</TD>\n";
					html += "<TD align=\"right\">" + currentCard.clockOut.trim() + "</TD>\n";
					html += "<TD align=\"right\">" + currentCard.getDuration().trim() + "</TD>\n";
					html += "<TD>" + currentCard.location.trim() + "&nbsp;</TD>\n";
					html += "<TD>" + currentCard.contact.trim() + "&nbsp;</TD>\n";
					html += "<TD>" + currentCard.remarks.trim() + "&nbsp;</TD>\n";

					html += "</TR>\n"; 

					csvText += currentCard.customerId
						+ ";" + midlet.customerTable.findTextById(currentCard.customerId)
						+ ";" + currentCard.date.trim()
						+ ";" + currentCard.clockIn.trim()
						+ ";" + currentCard.breakStart.trim()
						+ ";" + currentCard.breakEnd.trim()
						+ ";" + currentCard.clockOut.trim()
						+ ";" + currentCard.getDuration().trim()
						+ ";" + currentCard.location.trim()
						+ ";" + currentCard.contact.trim()
						+ ";" + currentCard.remarks.trim()
						+ "\r\n";
					// A TaskStore is built per card from its recordId. Only cards with tasks reach
					// appendTaskRows, so the task header is written for the first card that has
					// any.
					TaskStore taskStore = new TaskStore(currentCard.recordId);
					if ( taskStore.getTasks().size() > 0 )
						this.appendTaskRows( currentCard.customerId, customer, 
							currentCard.date.trim(), taskStore	);
				}               
				
				// The table is closed only when the loop ends normally; the catches below return a
				// message string instead of HTML.
				html += "</TABLE>\n";
			} catch (RuntimeException ex) {
				Logger.logException( "recordstore read error", ex );
				return "generateHTML() : recordstore read error";
			} catch (Exception ex) {
				Logger.logException( "Exception", ex );
				return "generateHTML() : recordstore read error";
			}
			// Close failures are ignored, since the output is already built.
			try { store.closeRecordStore();	} catch (RecordStoreNotOpenException ex) {} catch (RecordStoreException ex) {}
		} catch (RecordStoreNotFoundException ex) {
			// When the store cannot be opened, html keeps only the table start and header row, and
			// that is what is returned.
			Logger.showError( "ListCard.generateHTML.RecordStoreNotFoundException recordstore open error" );
		} catch (RecordStoreException ex) {
			Logger.showError( "ListCard.generateHTML.RecordStoreException recordstore open generic error " );
		}
	} catch (Exception ex) {
		Logger.logException( "ListCards.generateHTML.Exception", ex );
		return html;
	}

	return html;
  } 

  public final String getCsv() {
	// After one generateHtml, csvText always holds at least its header line, so later calls return
	// the stored text and do not see card changes until generateHtml runs again.
	if ( csvText == null || csvText.length() == 0) this.generateHtml();	
  	return csvText;
  }

  private void appendTaskRows( int customerId, String customerName, 
						String date, TaskStore taskStore ) {
    // tasksHtml is empty only on the first call after generateHtml resets it, so the header is
    // written once per export.
    if (tasksHtml.length() == 0) {
     	tasksHtml = "<TABLE "+
	   		" bgColor=lightskyblue border=1 "+
           	" bordercolor=gray cellSpacing=0 cellPadding=1>\n";
     	tasksHtml += "<CAPTION>" +
	    "<font face=\"Verdana\" color=\"blue\" size=3><b>"+
	    Messages.getText("Tasks")+"</b></font> </CAPTION>\n"; 		
		tasksHtml += "<TR><TH>"+Messages.getText("Customer")+" Id</TH>\n";
 		tasksHtml += "<TH>"+Messages.getText("Customer")+"</TH>\n";
 		tasksHtml += "<TH>"+Messages.getText("Date")+" (dd/mm/yyyy)</TH>\n";
 		tasksHtml += "<TH>"+Messages.getText("Project")+" Id</TH>\n";
 		tasksHtml += "<TH>"+Messages.getText("Project")+"</TH>\n";
 		tasksHtml += "<TH>"+Messages.getText("Task")+" Id</TH>\n";
 		tasksHtml += "<TH>"+Messages.getText("Task")+"</TH>\n";
		// taskInputMode selects the time columns: 0 gives a single Hours column filled from getHours, and
		// any other value gives start and stop columns.
		if (midlet.parameters.taskInputMode == 0) {
		tasksHtml += "<TH>&nbsp;"+Messages.getText("Hours")+"</TH></TR>\n";
		} else {
		tasksHtml += "<TH>&nbsp;"+Messages.getText("StartTime")+"</TH>\n";
		tasksHtml += "<TH>&nbsp;"+Messages.getText("StopTime")+"</TH></TR>\n";
		}
		tasksCsv = Messages.getText("Customer")+" Id"+";"+
					Messages.getText("Customer")+";"+
					Messages.getText("Date")+" (dd/mm/yyyy)"+";"+
					Messages.getText("Project")+" Id"+";"+
					Messages.getText("Project")+";"+
					Messages.getText("Task")+" Id"+";"+
					Messages.getText("Task")+";";
		// The CSV header uses the same mode test as the HTML header, so its columns line up with
		// the rows written below.
		if (midlet.parameters.taskInputMode == 0) {
			tasksCsv += Messages.getText("Hours")+"\r\n";
		} else {
			tasksCsv += Messages.getText("StartTime")+";";
			tasksCsv += Messages.getText("StopTime")+"\r\n";
		}
	}

	// The task Vector is fetched from the TaskStore on each pass rather than held in a local.
	for( int it=0; it < taskStore.getTasks().size(); it++ ) {
		CardTask item = (CardTask)taskStore.getTasks().elementAt(it);
		tasksHtml += "<TR>\n"; 
		tasksHtml += "<TD>" + customerId + "</TD>\n";
		tasksHtml += "<TD>" + customerName + "</TD>\n";
		tasksHtml += "<TD>" + date + "</TD>\n";
		tasksHtml += "<TD>" + item.getProjectId() + "</TD>\n";
		tasksHtml += "<TD>" + item.getProjectName() + "</TD>\n";
		tasksHtml += "<TD>" + item.getTaskId() + "</TD>\n";
		tasksHtml += "<TD>" + item.getTaskName() + "</TD>\n";

		if (midlet.parameters.taskInputMode == 0) {
			tasksHtml += "<TD align=\"right\">" + item.getHours() + "</TD>\n";
		} else {
			tasksHtml += "<TD align=\"right\">" + item.getStartTime() + "</TD>\n";
			tasksHtml += "<TD align=\"right\">" + item.getEndTime() + "</TD>\n";
		}
		tasksHtml += "</TR>\n"; 

		tasksCsv += customerId
			+ ";" + customerName
			+ ";" + date
			+ ";" + item.getProjectId()
			+ ";" + item.getProjectName()
			+ ";" + item.getTaskId()
			+ ";" + item.getTaskName()
			+ ";";
		// Each CSV row ends with CRLF in either mode, matching the header line.
		if (midlet.parameters.taskInputMode == 0) {
			tasksCsv +=	item.getHours();
			tasksCsv += "\r\n";
		} else {
			tasksCsv += item.getStartTime()+";";
			tasksCsv += item.getEndTime() + "\r\n";
		}
	}
  }

  /**
   * Empty until a generateHtml call has found at least one card with tasks.
   */
  public final String getCsvTasks() {
	return tasksCsv;
  }

  public final String getTasksHtml() {
	// The task table is closed here, once all its rows are in.
	return tasksHtml.length() == 0 ? tasksHtml : tasksHtml + "</TABLE>\n";
  }

}
