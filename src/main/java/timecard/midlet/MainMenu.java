/*
 * Main menu of the time-card MIDlet. It shows an implicit list of eight entries and handles their
 * selections, together with the check-update and exit commands, in commandAction. showMenu picks
 * the first screen at startup: the parameters form after an expiry alert, an expiry warning, the
 * help text, the customer list, or this menu. A single state field tells commandAction which
 * screen a command came from: 0 is the main list, 4 is the shared tables list and 3 is the update
 * alert. The tables list can download tables by an HTTP post and parse the XML reply with
 * importXml. Screens are kept in fields of the midlet and built lazily; clearing a field forces a
 * rebuild on the next visit.
 */
package timecard.midlet;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.ExpenseRecord;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.Parameters;
import unnamed.TextUtil;
import unnamed.TimeCardRecord;
import unnamed.UpdateChecker;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParser;
import org.kxml2.io.KXmlParser;

/**
 * Listens to its own commands, to those of the tables list and to those of the update alert, so
 * the state field is the only thing that tells those sources apart.
 */
public final class MainMenu extends List implements
		CommandListener {
	
	private TimeCardMIDlet midlet;

	/**
	 * Replaced by a new instance each time the update check runs; case 3 does not compare against
	 * it, so any command on that alert returns to the menu.
	 */
	private Command alertOkCommand;
	private Command selectCommand;
	private Command exitCommand;
	/**
	 * Constructed here but added only to the tables list, so it can arrive only while state is 4.
	 */
	private Command getTablesCommand;
	private Command checkUpdateCommand;
	/**
	 * Holds 0 for the main list, 3 while the update alert is showing and 4 while the tables list
	 * is showing. commandAction has no case for any other value, so under such a value every
	 * command is ignored.
	 */
	private int state = 0;
	private Command backCommand;

	public MainMenu(TimeCardMIDlet midlet) {
		super("TimeCard Gold Edition",  List.IMPLICIT);
		this.midlet = midlet;

		state = 0;
		// The order of these appends fixes the indices 0 to 7 that commandAction switches on, so
		// inserting or reordering an entry shifts every case below it.
		append(Messages.get("Customers"), TextUtil.loadImage("/res/customers.png"));
		append(Messages.get("Tables"), TextUtil.loadImage("/res/tables.png"));
		append(Messages.get("Reports"), TextUtil.loadImage("/res/report.png"));		
		append(Messages.get("Parameters"), TextUtil.loadImage("/res/config.png"));
		append(Messages.get("Send"), TextUtil.loadImage("/res/send.png"));
		append(Messages.get("Export"), TextUtil.loadImage("/res/export.png"));
		append(Messages.get("Reset"), TextUtil.loadImage("/res/rubber.png"));
		append(Messages.get("Information"), TextUtil.loadImage("/res/info.png"));

		// Reused as the select command of the tables list. In state 4 it is the only selection the
		// code accepts, so that list must keep it as its select command.
		selectCommand = new Command("Ok", Command.SCREEN, 1);
		exitCommand = new Command(Messages.get("Exit"), Command.EXIT, 1);
		backCommand = new Command(Messages.get("Back"), Command.BACK, 1);
		checkUpdateCommand = new Command(Messages.get("CheckForUpdate"), Command.SCREEN, 3);
		getTablesCommand = new Command(Messages.get("GetTables"), Command.SCREEN, 1);
		this.addCommand(this.selectCommand);		
		this.addCommand(this.checkUpdateCommand);
		this.addCommand(this.exitCommand);
		// Making selectCommand the list's select command means an implicit selection arrives as
		// selectCommand; state 0 still accepts List.SELECT_COMMAND as well.
		this.setSelectCommand(selectCommand);
		this.setCommandListener(this);
	}

	/**
	 * Checks run in a fixed order. An expired, unregistered copy goes to the parameters screen. A
	 * trial with 5 or fewer days left shows a warning, then this menu. A first run shows the help
	 * text. Only then does rapidAccess == 1 skip the menu and open the customer list.
	 */
	public final void showMenu(){
		//verifica registrazione software
		if (!midlet.parameters.isRegistered() && !midlet.parameters.isTrialValid() ){
			Alert al = new Alert(Messages.get("Error"),Messages.get("ExpiredEvaluatedTime"), null, AlertType.ERROR);
			al.setTimeout(Alert.FOREVER);
			al.addCommand(new Command(Messages.get("Back"), Command.EXIT, 1));
			// The parameters form is built once and kept on the midlet. The alert's listener
			// receives it as its target, and Back is the only command added to the alert.
			if (midlet.parametersScreen==null)midlet.parametersScreen = new ParametersForm(midlet);
			al.setCommandListener(new ScreenNavigationListener(midlet,midlet.parametersScreen));
			Display.getDisplay(midlet).setCurrent (al);			
		}else{
			//Avviso su scadenza prova
			if (midlet.parameters.isTrialValid() && midlet.parameters.getTimeBombDaysLeft()<=5){
				// The remaining day count is appended to the message, so with 3 days left the text
				// ends in " 3".
				Alert al = new Alert(Messages.get("Information"), Messages.get("ExpiringEvaluatedTime") + " " + Long.toString(midlet.parameters.getTimeBombDaysLeft()), null, AlertType.WARNING);
				al.setTimeout(Alert.FOREVER);
				// After the expiry warning this menu is shown, even when rapidAccess would have opened
				// the customer list.
				Display.getDisplay(midlet).setCurrent (al,  this);
			} else {
				// verifica se è il primo avvio
				if ( midlet.parameters.isFirstRun() ) {
					midlet.showHelp(Messages.get("Importat_Notes"),Messages.get("Help_Welcome"),this);
				} else {
					Logger.debug("Visualizzazione Menu");
					if (midlet.parameters.rapidAccess==1){
						// Created only when the midlet field is null; other code in this class
						// clears that field so that a new list is built here.
						if (midlet.customerScreen==null)midlet.customerScreen = new CustomerList(midlet);							
						Display.getDisplay(midlet).setCurrent (midlet.customerScreen);
					} else {
						Display.getDisplay(midlet).setCurrent (this);
					}
				}
			}
		}
	}


	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command c, Displayable d) {
		// Any exception from the branches below is only logged, so the listener never throws and
		// the display stays on whatever screen was last set.
		try {
			// diversifica in base allo stato di visualizzazione
			switch (state ){
			case 0: //evento de menu principale
				// The d == this test limits item selection to the main list; the update and exit
				// checks below do not test the source.
				if (d == this && (c == selectCommand || c == List.SELECT_COMMAND)){
					switch (getSelectedIndex()){							
					case 0: //customers
						// Same test as in showMenu, but here the alert's Back leads to this menu
						// instead of the parameters form.
						if (!midlet.parameters.isRegistered() && !midlet.parameters.isTrialValid() ){ 
							Alert al = new Alert(Messages.get("Error"),Messages.get("ExpiredEvaluatedTime"), null, AlertType.ERROR);
							al.setTimeout(Alert.FOREVER);
							al.addCommand(new Command(Messages.get("Back"), Command.EXIT, 1));
							al.setCommandListener(new ScreenNavigationListener(midlet,this));
							Display.getDisplay(midlet).setCurrent (al);			
						} else {
							if(midlet.customerScreen==null)midlet.customerScreen = new CustomerList(midlet);	
							Display.getDisplay(midlet).setCurrent (midlet.customerScreen);
						}
						break;
					case 1: //tables
						// Set before the tables list appears, because that list shares this
						// listener and its commands must reach case 4.
						state = 4;
						if (midlet.menuList==null){
							midlet.menuList = new List(Messages.get("Tables"),List.IMPLICIT);														

							midlet.menuList.append(Messages.get("Projects"), TextUtil.loadImage("/res/project.png"));
							midlet.menuList.append(Messages.get("Tasks"), TextUtil.loadImage("/res/task.png"));
							midlet.menuList.append(Messages.get("Expenses"), TextUtil.loadImage("/res/expense.png"));		
							midlet.menuList.addCommand(selectCommand);
							midlet.menuList.addCommand(this.getTablesCommand);
							midlet.menuList.addCommand(backCommand);
							midlet.menuList.setSelectCommand(selectCommand);

							midlet.menuList.setCommandListener(this);
						}
						Display.getDisplay(midlet).setCurrent (midlet.menuList);
						break;

					case 2: //reports
						// A cached report form is refreshed rather than rebuilt, so it shows
						// current data each time it is opened.
						if (midlet.reportScreen == null){
							midlet.reportScreen = new ReportForm(midlet);
						}
						else{
							midlet.reportScreen.refresh();
						}
						Display.getDisplay(midlet).setCurrent (midlet.reportScreen);
						break;
					case 3: //parameters/customers
						if (midlet.parametersScreen==null)midlet.parametersScreen = new ParametersForm(midlet);
						// Clearing the cached customer list makes the next customer or
						// rapid-access visit construct a new one.
						midlet.customerScreen = null;
						Display.getDisplay(midlet).setCurrent (midlet.parametersScreen);
						break;
					case 4: //send data
						// A new send form is built on every visit instead of reusing the cached
						// field.
						midlet.sendScreen = new SendForm(midlet);
						Display.getDisplay(midlet).setCurrent (midlet.sendScreen);							
						break;
					case 5: //export data
						try {
							// Genera i file di esportazione (html o csv)
							CardList cardList = new CardList(midlet);
							ExpenseList expenseList = new ExpenseList(midlet);
							FileConnection fc = null;
							DataOutputStream fileOutputStream = null;
							String exportData = "";
							// 0 = html, altrimenti csv
							if (midlet.parameters.exportFileFormat==0){
								exportData = cardList.generateHtml();
								exportData = exportData + expenseList.toHtml();
								// The task section follows the card and expense HTML after two
								// line breaks, and only when it has content.
								if (cardList.getTasksHtml().length()!=0){
									exportData = exportData + "<br><br>"; 
									exportData = exportData + cardList.getTasksHtml();
								}
								// The URL is exportPath followed by "/TimeCard", the timestamp
								// text and ".html". exportPath must therefore be a location
								// Connector.open accepts as a FileConnection.
								String fileUrl = midlet.parameters.exportPath + "/TimeCard" + TextUtil.timestamp() + ".html";
								fc = (FileConnection)Connector.open(fileUrl);
								if (!fc.exists())fc.create();
								//apre lo stream di output sul file
								fileOutputStream = fc.openDataOutputStream();
								//write
								fileOutputStream.write(exportData.getBytes());									
								//chiude lo stream
								fileOutputStream.close();																		
								fc.close();
							} else {
								exportData = cardList.getCsv();
								String fileUrl;
								// Each CSV file is written only when its text is non-empty, so
								// there are zero to three files. The data is still marked sent
								// even when none are written.
								if (exportData.length() > 0){
									fileUrl = midlet.parameters.exportPath + "/TimeCard-Cards" + TextUtil.timestamp() + ".csv";
									fc = (FileConnection)Connector.open(fileUrl);
									if (!fc.exists())fc.create();
									//apre lo stream di output sul file
									fileOutputStream = fc.openDataOutputStream();
									//write
									fileOutputStream.write(exportData.getBytes());									
									//chiude lo stream e la connessione
									fileOutputStream.close();
									fc.close();
								}
								exportData = cardList.getCsvTasks();
								if (exportData.length() > 0){
									fileUrl = midlet.parameters.exportPath + "/TimeCard-Tasks" + TextUtil.timestamp() + ".csv";
									fc = (FileConnection)Connector.open(fileUrl);
									if (!fc.exists())fc.create();
									//apre lo stream di output sul file
									fileOutputStream = fc.openDataOutputStream();
									//write
									fileOutputStream.write(exportData.getBytes());									
									//chiude lo stream e la connessione
									fileOutputStream.close();		
									fc.close();
								}
								
								exportData = expenseList.getExportData();
								if (exportData.length() >0){
									fileUrl = midlet.parameters.exportPath + "/TimeCard-Expenses" + TextUtil.timestamp() + ".csv";
									fc = (FileConnection)Connector.open(fileUrl);
									if (!fc.exists())fc.create();
									//apre lo stream di output sul file
									fileOutputStream = fc.openDataOutputStream();
									//write
									fileOutputStream.write(exportData.getBytes());									
									//chiude lo stream e la connessione
									fileOutputStream.close();	
									fc.close();
								}
							}
							//segna i dati come inviati
							midlet.parameters.sent = "Y";
							midlet.parameters.saveParameters();

							Alert al = new Alert(null,Messages.get("ExportDone") + " " + midlet.parameters.exportPath, null, AlertType.CONFIRMATION);
							al.setTimeout(Alert.FOREVER);
							Display.getDisplay(midlet).setCurrent (al,  this);							

						} catch (Exception e) {
							Logger.showException("export.Exception",e,this);
						}							
						break;
					case 6: //reset
						Display.getDisplay(midlet).setCurrent (new ConfirmScreen(midlet,1));							
						break;
					case 7: //about
						midlet.aboutScreen= new AboutForm(midlet);
						Display.getDisplay(midlet).setCurrent(midlet.aboutScreen);
						break;
					case 8: //dati di prova
						// The first call deletes the TimeCard store and fills month "05"; the
						// second call reopens the store without deleting it and appends month
						// "06".
						initTimeCardStore(true,"05");
						initTimeCardStore(false,"06");
						initExpenseCardStore();
						break;

					case 9:// debug
						Logger.info(midlet.projectTable.toString());
						Logger.info(midlet.taskTable.toString());
						break;
					case 10: //cancella lo store Customers
						try {
							RecordStore.deleteRecordStore("Customers");
						} catch (RecordStoreException e) {
							e.printStackTrace();
						}							
						break;
					}
				}

				//ricerca aggiornamenti
				if (c == this.checkUpdateCommand){
					//verifico esistenza aggiornamenti
					try {
						// The state is set before the alert is built so that the OK command on
						// that alert lands in case 3. If the check throws, the state is reset to 0
						// and the menu stays in charge.
						state = 3;
						Alert al;
						UpdateChecker upCheck = new UpdateChecker(midlet);
						// A true result from checkForUpdate is treated as already having the
						// latest version; otherwise the checker's text is appended to the message.
						if (upCheck.checkForUpdate()){
							al = new Alert(null, Messages.get("YouhaveLastVersion"), null, AlertType.INFO);
						} else{
							al = new Alert(null, Messages.get("YouHaveNotLastVersion") + " " + upCheck.toString(), null, AlertType.INFO);
						}
						al.setTimeout(Alert.FOREVER);
						alertOkCommand = new Command(Messages.get("Ok"), Command.SCREEN, 1);
						al.addCommand(alertOkCommand);
						al.setCommandListener(this);
						// The timeout is FOREVER and the alert has its own listener, so it stays
						// up until a command is pressed; case 3 then shows the menu.
						Display.getDisplay(midlet).setCurrent (al,  this);
					} catch (Exception e) {
						Logger.logException("checkUpdateCommand.Exception ", e);
						state = 0;
					}
				}
				//Comando uscita
				if (c == exitCommand ){
					Display.getDisplay(midlet).setCurrent (new ConfirmScreen(midlet,2));							
				} 
				break;
			// Any command from any source in this state brings back the main menu and returns to
			// state 0.
			case 3:
				Display.getDisplay(midlet).setCurrent(this);
				state = 0;	
				break;
			case 4: //tablesList
				if (c == selectCommand){
					switch (midlet.menuList.getSelectedIndex()){
					case 0:
						// Each picker is built once with the tables list as its argument and then
						// reused until the import below clears it.
						if ( midlet.projectPicker == null ) midlet.projectPicker = new ListTable( midlet, "Projects", midlet.projectTable, midlet.menuList);
						Display.getDisplay(midlet).setCurrent (midlet.projectPicker);
						break;
					case 1:
						if ( midlet.taskPicker == null) midlet.taskPicker =	new ListTable(midlet,"Tasks" , midlet.taskTable, midlet.menuList);
						Display.getDisplay(midlet).setCurrent (midlet.taskPicker);
						break;
					case 2:
						if ( midlet.expensePicker == null) midlet.expensePicker= new ListTable(midlet,"Expenses" , midlet.expenseTable, midlet.menuList);
						Display.getDisplay(midlet).setCurrent (midlet.expensePicker);
					}
				}
				else if (c == getTablesCommand ){						
					// check parameters
					if (midlet.parameters.sentWay==0){
						Alert al = new Alert(Messages.get("Information"), Messages.get("SetWebServiceParameters"), null, AlertType.WARNING);
						al.setTimeout(Alert.FOREVER);
						Display.getDisplay(midlet).setCurrent (al,  midlet.menuList);
						return;
					}
					// preparazione parametri
					String post = "UserId=" + TextUtil.encode(midlet.parameters.userName) + "&Password=" + TextUtil.encode(midlet.parameters.webPassword);					
					// richiesta XML delle tabelle
					String response = TextUtil.post(Parameters.serviceUrls[midlet.parameters.sentWay][1],post).trim();
					// verifico risposta
					if (!response.startsWith("<")){
						//la risposta non è XML: errore
						Alert al = new Alert(Messages.get("Error"), response, null, AlertType.WARNING);
						al.setTimeout(Alert.FOREVER);
						Display.getDisplay(midlet).setCurrent (al,  midlet.menuList);
						Logger.error(response);
						return;
					}
					//messagio di attesa
					Alert al = new Alert(Messages.get("Information"), Messages.get("WaitImport"), null, AlertType.INFO);
					// The import below runs inside this listener call, after the wait alert has
					// been set with a one-second timeout.
					al.setTimeout(1000);
					Display.getDisplay(midlet).setCurrent (al);
					String appoggio = null;
					try {
						Logger.debug("lettura ByteArrayInputStream.prima byte: " + response.getBytes().length );
						// The reply is turned back into bytes and read by an InputStreamReader,
						// both using the default encoding.
						ByteArrayInputStream stream =  new ByteArrayInputStream(response.getBytes());
						Logger.debug("lettura ByteArrayInputStream.dopo ");
						appoggio = importXml(stream);
					} catch (XmlPullParserException e) {
						Logger.showException("XmlPullParserException:Errore nell'interpretazione della stringa",e,midlet.menuList);	
					} catch (Exception e) {
						Logger.showException("IOException:Errore nell'interpretazione della stringa",e,midlet.menuList);	
					} 
					//gestione risultato
					// It stays null after a parse error, whose alert is already showing.
					if (appoggio != null && appoggio.length()==0){
						// An empty string from importXml counts as success; any other text is
						// shown as a warning.
						al = new Alert(Messages.get("Information"), Messages.get("ImportComplete"), null, AlertType.INFO);
						al.setTimeout(Alert.FOREVER);
						Display.getDisplay(midlet).setCurrent (al,  midlet.menuList );
					} else if (appoggio != null) {
						Logger.warn(appoggio);
						al = new Alert(Messages.get("Information"), appoggio, null, AlertType.WARNING);
						al.setTimeout(Alert.FOREVER);
						Display.getDisplay(midlet).setCurrent (al,  midlet.menuList);
					}
					// force list rebuilding
					midlet.customerScreen = null;
					midlet.projectPicker = null;
					midlet.taskPicker = null;
					midlet.expensePicker = null;
				}
				else if (c == backCommand){
					state = 0;
					Display.getDisplay(midlet).setCurrent (this);
				}
				break;
			}
		} catch (Exception e) {
			Logger.logException("ListMainMenu.commandAction.Exception",e);
		}				
	}

	/**
	 * Fills the TimeCard store with sample cards for one month, deleting it first when firstTime
	 * is true. The method returns 0 or a negative code: -1 and -2 come from opening, -3 to -5 from
	 * adding, -6 and -7 from the final close.
	 */
	private static int initTimeCardStore(boolean firstTime, String month) {		
		RecordStore recordStore = null;
		TimeCardRecord timeCard = new TimeCardRecord();
		String record;
		byte[] recData;
		int retCode = 0;

		// Delete dello store
		if (firstTime) {
			try {
				RecordStore.deleteRecordStore("TimeCard");
			} catch (RecordStoreNotFoundException ignored) {
			} catch (RecordStoreException ignored) {
			}
		}
		//apre lo store o lo crea se non esiste
		try {
			recordStore = RecordStore.openRecordStore("TimeCard",	true);				
		} catch (RecordStoreNotFoundException rec) {
			retCode = -1;	
		} catch (RecordStoreException rec) {
			retCode = -2;
		}
		//scrittura records
		int numRecords = 30;
		// The loop runs for i from 1 through 29 only, giving dates "01/05/2003" to "29/05/2003"
		// when month is "05".
		int i = 1;

		while (i < numRecords) {
			
			timeCard.date = TextUtil.padLeft(i,2, "0") + "/"+ month + "/2003";
			timeCard.customerId = 1;
			timeCard.serial = 1;
			timeCard.clockIn = "09:01"; 
			timeCard.breakStart = "13:01";
			timeCard.breakEnd = "14:01";
			timeCard.clockOut = "18:01";			
			timeCard.contact = "";
			timeCard.remarks = "";
			
			timeCard.location = "Roma";
			// Each pass replaces retCode with the result of validate. A nonzero result skips only
			// that day, and the next day is still tried.
			retCode = timeCard.validate();
			
			if (retCode == 0) {
				record = timeCard.toString();
				recData = record.getBytes();
				try {		
					// On any add failure the store is closed, an error is shown and the loop
					// stops; the close after the loop then runs on that store again.
					recordStore.addRecord(recData, 0, recData.length);				
				} catch (RecordStoreFullException exception) {
					retCode = -3;
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreNotOpenException rec) {
					} catch (RecordStoreException rec) {
					}
					Logger.showError("no room left for more data");
					break;
				} catch (RecordStoreNotOpenException exception) {
					retCode = -4;
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreNotOpenException rec) {
					} catch (RecordStoreException rec) {
					}
					Logger.showError("store has been closed");
					break;
				} catch (RecordStoreException exception) {
					retCode = -5;
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreNotOpenException rec) {
					} catch (RecordStoreException rec) {
					}
					Logger.showError("record store general error");
					break;
				}
			}
			i++;
		}
		//chiusura record store
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException rec) {
			retCode = -6;
		} catch (RecordStoreException rec) {
			retCode = -7;
		}
		return retCode;
	}
	
	/**
	 * Deletes the ExpenseCard store and refills it with one 10-unit expense per day, for days 1
	 * through 9 of month 05 of 2003. The return codes follow the same scheme as initTimeCardStore.
	 */
	private static int initExpenseCardStore(){		
		RecordStore recordStore = null;
		ExpenseRecord expenseCard = new ExpenseRecord();
		String record;
		byte[] recData;
		int retCode = 0;

		// Delete dello store
		try {
			RecordStore.deleteRecordStore("ExpenseCard");
		} catch (RecordStoreNotFoundException ignored) {
		} catch (RecordStoreException ignored) {
		}
		//apre lo store o lo crea se non esiste
		try {
			recordStore = RecordStore.openRecordStore("ExpenseCard",	true);				
		} catch (RecordStoreNotFoundException rec) {
			retCode = -1;	
		} catch (RecordStoreException rec) {
			retCode = -2;
		}
		//scrittura records
		int numRecords = 10;
		int i = 1;

		// Testing retCode here ends the loop after any failure, in place of a break. If opening
		// failed with -1 or -2, no record is attempted.
		while (i < numRecords && retCode == 0) {
			
			expenseCard.date = TextUtil.padLeft(i,2, "0") + "/05/2003";
			expenseCard.customerId = 1;
			expenseCard.expenseId = 1;
			expenseCard.amount = "10"; 
			expenseCard.place = "";
			expenseCard.note = "";
	
			record = expenseCard.toString();
			if (retCode == 0) {
				recData = record.getBytes();
				try {		
					recordStore.addRecord(recData, 0, recData.length);				
				} catch (RecordStoreFullException exception) {
					retCode = -3;
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreNotOpenException rec) {
					} catch (RecordStoreException rec) {
					}
					Logger.showError("no room left for more data");
				} catch (RecordStoreNotOpenException exception) {
					retCode = -4;
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreNotOpenException rec) {
					} catch (RecordStoreException rec) {
					}
					Logger.showError("store has been closed");
				} catch (RecordStoreException exception) {
					retCode = -5;
					try {
						recordStore.closeRecordStore();
					} catch (RecordStoreNotOpenException rec) {
					} catch (RecordStoreException rec) {
					}
					Logger.showError("record store general error");
				}
			}
			i++;
		}
		//chiusura record store
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreNotOpenException rec) {
			retCode = -6;
		} catch (RecordStoreException rec) {
			retCode = -7;
		}
		
		return retCode;
	}

	/**
	 * importa le tabelle (clienti, progetti, attività, spese) da un flusso XML
	 * @param stream flusso XML da cui vengono importate le tabelle
	 * @return stringa vuota
	 * @throws IOException,XmlPullParserException un'eccezione rilanciata dal metodo 
	 */
	private String importXml(InputStream stream) throws java.io.IOException, XmlPullParserException {
		// Nothing changes this value, so a document parsed through to its end returns the empty
		// string that the caller reads as success.
		String appoggio = "";

		KXmlParser xpp; 

		// These values carry across events. An Item end tag uses the most recent table name, id
		// and description, and the end of a Table sets the name to empty, so a later Item matches
		// no prefix.
		String tableName=null;
		String tableValue=null;
		String tableDesc="";
		int eventType;
		Logger.debug("KXmlParserTables.start");
		xpp = new KXmlParser();
		Logger.debug("prima di InputStreamReader");
		InputStreamReader reader = new InputStreamReader(stream);
		Logger.debug("dopo di InputStreamReader");
		xpp.setInput(reader);
		// A new parser starts at START_DOCUMENT; the do-while handles that event first and then
		// advances.
		eventType = xpp.getEventType();
		// tipi di evento: 0 inizio documento, 1 fine documento, 2 tag di apertura, 3 tag di chiusura
		do {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				Logger.debug("Start document");
			} else if(eventType == XmlPullParser.END_DOCUMENT) {
				Logger.debug("End document");
			} else if(eventType == XmlPullParser.START_TAG) {
				String s = xpp.getName();
				// Tag names are compared without regard to case, so "table", "TABLE" and "Table"
				// are all accepted.
				if (s.equalsIgnoreCase("Table")){
					Logger.debug("Table Nome : " + TextUtil.attribute(xpp, "name"));
					tableName = TextUtil.unescape(TextUtil.attribute(xpp, "name"));					
				}
				else if (s.equalsIgnoreCase("Item")){
					tableValue = TextUtil.unescape(TextUtil.attribute(xpp, "id"));
				}
				else if (s.equalsIgnoreCase("Description")){
					// nextText consumes the text and leaves the parser on the Description end tag,
					// which the next call to next() steps past.
					tableDesc = TextUtil.unescape(xpp.nextText());

				}
			} else if(eventType == XmlPullParser.END_TAG) {
				String s = xpp.getName();
				if (s.equalsIgnoreCase("Table")){
					Logger.debug("End table " + tableName);	
					tableName = "";
				}
				else if (s.equalsIgnoreCase("Item")){
					Logger.debug("New Item " + tableName + "." + tableValue + "." + tableDesc);
					// The table name is matched by prefix, so a table named "customers" feeds
					// customerTable with key parseInt of the id. For example, id "12" gives 12. A
					// non-numeric id throws NumberFormatException, which reaches the caller's
					// generic catch.
					if (tableName.startsWith("customer")){midlet.customerTable.add(Integer.parseInt(tableValue),tableDesc);}
					if (tableName.startsWith("project")){midlet.projectTable.add(Integer.parseInt(tableValue),tableDesc);}
					if (tableName.startsWith("task")){midlet.taskTable.add(Integer.parseInt(tableValue),tableDesc);}
					if (tableName.startsWith("expense")){midlet.expenseTable.add(Integer.parseInt(tableValue),tableDesc);}					
					// Cleared after every item so that an Item without a Description is stored
					// with an empty description rather than the previous one.
					tableValue = "";
					tableDesc = "";					
				}

			}
			// A failure in next() is logged and ends the import, reaching the caller.
			try {
				eventType = xpp.next();
			} catch (Throwable e) {
				Logger.debug("ERROR in xpp.next()");		
				throw e;
			}
		} while (eventType != XmlPullParser.END_DOCUMENT);
		Logger.debug("KXmlParserTables.end");
		return appoggio;
	}

}
