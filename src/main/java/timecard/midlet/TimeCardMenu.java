/*
 * Main menu list of the MIDlet, which also routes commands from the Tables submenu and the update
 * alert it creates. showMainMenu picks the first screen from the parameters: an expiry alert, the
 * first-run help, the customer list or this menu. commandAction dispatches on the state field (0
 * this menu, 3 update alert, 4 Tables submenu), so every branch that shows one of those screens
 * sets the state first. Screens are cached in the midlet's fields, and some are nulled so they get
 * rebuilt. Get Tables posts credentials to a web service and feeds the XML reply through
 * parseTables into the midlet's in-memory tables.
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

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.DateUtil;
import unnamed.ExpenseRecord;
import unnamed.Logger;
import unnamed.Parameters;
import unnamed.Strings;
import unnamed.TimeCardRecord;
import unnamed.UpdateChecker;

public final class TimeCardMenu extends List implements CommandListener  {

	private TimeCardMIDlet midlet;
	/**
	 * Selects which branch of commandAction handles the next command. Only 0, 3 and 4 have cases,
	 * so any other value makes commands do nothing.
	 */
	private int state= 0;
	private Command backCommand;
	private Command okCommand;
	private Command exitCommand;
	private Command getTablesCommand;
	private Command checkUpdateCommand;
	/**
	 * Created anew for each update alert, but the state 3 branch never compares against it: any
	 * command from that alert returns to this menu.
	 */
	private Command alertOkCommand;


	/**
	 * The order of the appended entries fixes the indices commandAction switches on, from 0 for
	 * Customers to 7 for Information.
	 */
	public TimeCardMenu(TimeCardMIDlet app) {
		super("TimeCard Gold Edition", List.IMPLICIT);
		this.midlet= app;
		this.state= 0;
		this.append(Strings.get("Customers"), DateUtil.loadImage("/res/customers.png"));
        this.append(Strings.get("Tables"), DateUtil.loadImage("/res/tables.png"));
        this.append(Strings.get("Reports"), DateUtil.loadImage("/res/report.png"));
        this.append(Strings.get("Parameters"), DateUtil.loadImage("/res/config.png"));
        this.append(Strings.get("Send"), DateUtil.loadImage("/res/send.png"));
        this.append(Strings.get("Export"), DateUtil.loadImage("/res/export.png"));
        this.append(Strings.get("Reset"), DateUtil.loadImage("/res/rubber.png"));
        this.append(Strings.get("Information"), DateUtil.loadImage("/res/info.png"));

		// okCommand is also the list's select command, so choosing an item arrives as okCommand.
		// commandAction still accepts List.SELECT_COMMAND as well.
		this.okCommand		= new Command("Ok", Command.OK, 1);
		this.exitCommand	= new Command(Strings.get("Exit"), Command.EXIT, 1);
		this.backCommand 	= new Command(Strings.get("Back"), Command.BACK, 1);
		this.checkUpdateCommand = new Command(Strings.get("CheckForUpdate"), Command.OK, 3);
		// Not added to this list; it is added only to the Tables submenu when that submenu is
		// first built.
		this.getTablesCommand = new Command(Strings.get("GetTables"), Command.OK, 1);

		this.addCommand(this.okCommand);
		this.addCommand(this.checkUpdateCommand);
		this.addCommand(this.exitCommand);
		this.setSelectCommand(this.okCommand);
		this.setCommandListener(this);
	}

	/**
	 * visualizza il menu principale dopo i controlli sul periodo di prova
	 */
	public final void showMainMenu() {
		//verifico la validità del parametro ore di prova altrimenti non deve proseguire
		if (!this.midlet.parameters.isRegistered() && !this.midlet.parameters.isTrialValid() ) {
			// Neither registered nor inside the trial: the alert stays until dismissed. Its Back
			// command is handled by a BackCommandListener holding the parameters screen, which is
			// built here if none exists yet.
			Alert errorAlert = new Alert(Strings.get("Error"), Strings.get("ExpiredEvaluatedTime"), null, AlertType.ERROR);	     	
	    	errorAlert.setTimeout(Alert.FOREVER);
	    	errorAlert.addCommand(new Command(Strings.get("Back"), Command.EXIT, 1));
	    	if (this.midlet.parametersScreen == null) {
	    		this.midlet.parametersScreen = new ParametersForm(this.midlet);
	    	}
			errorAlert.setCommandListener(new BackCommandListener(this.midlet, this.midlet.parametersScreen));
	    	Display.getDisplay(this.midlet).setCurrent(errorAlert);
	    	return;
		}
		//verifico la durata di evaluatedTime
		if (this.midlet.parameters.isTrialValid() && this.midlet.parameters.getTimeBombDaysLeft() <=5) {
			// With five days or fewer left (5 warns, 6 does not), the warning returns to this menu
			// when dismissed. The return means the first-run help and the rapid-access choice are
			// skipped on this call.
			Alert errorAlert = new Alert(Strings.get("Information"), Strings.get("ExpiringEvaluatedTime") + " " +  this.midlet.parameters.getTimeBombDaysLeft(), null, AlertType.WARNING);	     	
			errorAlert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this.midlet).setCurrent(errorAlert, this);
			return;
		}
		
		// visualizza le note importanti di benvenuto
		if (this.midlet.parameters.isFirstRun()) {
			// The help screen is given this menu as its third argument, and the return skips the
			// rapid-access choice for this call.
			this.midlet.showHelp(Strings.get("Importat_Notes"), Strings.get("Help_Welcome"), this);
		    return;
		}

		Logger.debug("Visualizzazione Menu");

		//lo stato qui è ancora a 0
		if (this.midlet.parameters.rapidAccess == 1) {
			// rapidAccess 1 skips this menu and opens the customer list, built only if not cached.
			// Any other value shows this menu.
			if ( this.midlet.customerScreen == null) this.midlet.customerScreen = new CustomerList(midlet);
			Display.getDisplay(this.midlet).setCurrent(this.midlet.customerScreen);
		} else {
			Display.getDisplay(this.midlet).setCurrent(this);  //lo visualizzo anche nel caso di visualizzazione del menu principale
		}
		return;
	}

	/**
	 * Called when action should be handled
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui
	 *      .Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command c, Displayable d) {
		// Any exception escaping a branch is only logged. The current screen stays as it is, and
		// state keeps whatever value it was given before the failure.
		try {
	        switch (this.state) {
			  case 0: //schermata iniziale
				// Item selection is handled only for commands coming from this list; the update
				// and exit checks below run for any displayable in state 0.
				if (d == this) {
					if ((c == this.okCommand) || (c == List.SELECT_COMMAND)) {
						int pos=this.getSelectedIndex();
						switch (pos) {
							case 0: //go to customer screen
								// The same expiry check as showMainMenu, but its
								// BackCommandListener is given this menu instead of the parameters
								// screen.
								if (!this.midlet.parameters.isRegistered() && !this.midlet.parameters.isTrialValid() ) {
									Alert errorAlert = new Alert(Strings.get("Error"), Strings.get("ExpiredEvaluatedTime"), null, AlertType.ERROR);
									errorAlert.setTimeout(Alert.FOREVER);
									errorAlert.addCommand(new Command(Strings.get("Back"), Command.EXIT, 1));
									errorAlert.setCommandListener(new BackCommandListener(this.midlet, this));							
									Display.getDisplay(this.midlet).setCurrent(errorAlert);
									return;
								}
								if (this.midlet.customerScreen == null) this.midlet.customerScreen = new CustomerList(this.midlet);
								Display.getDisplay(this.midlet).setCurrent(this.midlet.customerScreen);
							    break;
							case 1: //translations tables
								// State 4 is set before the submenu is shown so its commands reach
								// the case 4 branch. The submenu is built once, cached in
								// menuList, and uses this object as its listener.
								this.state=4;
								if (this.midlet.menuList == null) {
									this.midlet.menuList = new List(Strings.get("Tables"), List.IMPLICIT);
									this.midlet.menuList.append(Strings.get("Projects"), DateUtil.loadImage("/res/project.png"));
									this.midlet.menuList.append(Strings.get("Tasks"), DateUtil.loadImage("/res/task.png"));
									this.midlet.menuList.append(Strings.get("Expenses"), DateUtil.loadImage("/res/expense.png"));									
									this.midlet.menuList.addCommand(this.okCommand);
									this.midlet.menuList.addCommand(this.getTablesCommand);
									this.midlet.menuList.addCommand(this.backCommand);
									this.midlet.menuList.setSelectCommand(this.okCommand);
									this.midlet.menuList.setCommandListener(this);
								}
								Display.getDisplay(this.midlet).setCurrent(this.midlet.menuList);
							    break;
							case 2: // reportScreen
								// An existing report screen is reused and refreshed rather than
								// rebuilt.
								if (this.midlet.reportScreen == null) {
									this.midlet.reportScreen =  new ReportForm(this.midlet);
								} else {
									this.midlet.reportScreen.refresh();
								}
								Display.getDisplay(this.midlet).setCurrent(this.midlet.reportScreen);
								break;
							case 3: //editParameters
								// The parameters form is rebuilt on every visit, and the cached
								// customer list is dropped so the next Customers choice constructs
								// a new one.
								this.midlet.parametersScreen = new ParametersForm(this.midlet);
								this.midlet.customerScreen=null;
								Display.getDisplay(this.midlet).setCurrent(this.midlet.parametersScreen);
								break;
							case 4: // send
								this.midlet.sendScreen = new SendForm(this.midlet);
								Display.getDisplay(this.midlet).setCurrent(this.midlet.sendScreen);
							    break;
							case 5: //export
							    try {
									CardListScreen cs = new CardListScreen(this.midlet);
									ExpenseListScreen es = new ExpenseListScreen(this.midlet);

									// exportFileFormat 0 writes one HTML file. Any other value writes up
									// to three CSV files, skipping each one whose content is
									// empty.
									if (this.midlet.parameters.exportFileFormat == 0) { //crea  HTML
										// HTML order is the cards HTML, then the expenses table,
										// then the task HTML after two line breaks, but only when
										// the task HTML is non-empty.
										String content = cs.buildHtml() + es.buildHtmlTable();

										if (cs.getTaskHtml().length() != 0) { 
										  content += "<br><br>" + cs.getTaskHtml();
										}
	
										// The path is exportPath plus "/TimeCard",
										// DateUtil.timestamp() and ".html". The file is created
										// only when missing, and the content is written with the
										// platform default encoding.
										FileConnection fc  = (FileConnection) Connector.open(this.midlet.parameters.exportPath + "/TimeCard" + DateUtil.timestamp() + ".html");
										if (!fc.exists()) fc.create();
										DataOutputStream dos = fc.openDataOutputStream();
										dos.write(content.getBytes());
										dos.close();
										fc.close();
									} else { // crea  CSV
										String content = cs.getCsv();
										if (content.length() > 0) {
											// Each CSV name calls DateUtil.timestamp separately,
											// and an empty CSV produces no file at all.
											FileConnection fc  = (FileConnection) Connector.open(this.midlet.parameters.exportPath + "/TimeCard-Cards" + DateUtil.timestamp() + ".csv");
											if (!fc.exists()) fc.create();
											DataOutputStream dos = fc.openDataOutputStream();
											dos.write(content.getBytes());
											dos.close();
											fc.close();
										}
	
										content = cs.getTaskCsv();
										if (content.length() > 0) {
											FileConnection fc  = (FileConnection) Connector.open(this.midlet.parameters.exportPath + "/TimeCard-Tasks" + DateUtil.timestamp() + ".csv");
											if (!fc.exists()) fc.create();
											DataOutputStream dos = fc.openDataOutputStream();
											dos.write(content.getBytes());
											dos.close();
											fc.close();
										}
	
										content = es.getCsv();
										if (content.length() > 0) {
											FileConnection fc  = (FileConnection) Connector.open(this.midlet.parameters.exportPath + "/TimeCard-Expenses" + DateUtil.timestamp() + ".csv");
											if (!fc.exists()) fc.create();
											DataOutputStream dos = fc.openDataOutputStream();
											dos.write(content.getBytes());
											dos.close();
											fc.close();
										}
									}
									// Reached only when every write above succeeded. Any exception
									// skips the sent flag and the save, and shows the error over
									// this menu instead.
									this.midlet.parameters.sent = "Y";
									this.midlet.parameters.saveParameters();
									Alert exportAlert = new Alert(null, Strings.get("ExportDone")+ " " + this.midlet.parameters.exportPath, null, AlertType.CONFIRMATION);
									exportAlert.setTimeout(Alert.FOREVER);
									Display.getDisplay(this.midlet ).setCurrent(exportAlert,this);
								} catch (Exception ex) {
									Logger.showException("export.Exception", ex, this);
								}
							    break;
							case 6: //resetTables
								// Reset only opens a ConfirmForm built with 1; exit below uses the
								// same form with 2.
								Display.getDisplay(this.midlet).setCurrent(new ConfirmForm(midlet, 1));
								break;
							case 7: //information
								this.midlet.aboutScreen = new AboutForm(this.midlet);
								Display.getDisplay(this.midlet).setCurrent(this.midlet.aboutScreen);
								break;
							case 8: //debug - fillupStores
								// Erases TimeCard and adds 29 records for month "05", then adds 29
								// more for "06" without erasing, then rebuilds ExpenseCard. The
								// status codes returned are ignored.
								fillTimeCardStore(true,"05");
								fillTimeCardStore(false,"06");
								fillExpenseCardStore();
								break;
							case 9: //debug - print stores projectsStore e taskStore
								Logger.info(this.midlet.projectTable.toString());
								Logger.info(this.midlet.taskTable.toString());
								break;
							case 10: //debug - cancella Customers
								try {
									RecordStore.deleteRecordStore("Customers");
								} catch (RecordStoreException ex) {
									ex.printStackTrace();
								}
								break;
							default:
								break;
						}
					}
				}
					
				// Checked outside the d == this test. State becomes 3 before the alert appears, so
				// the alert's Ok, sent to this listener, goes through case 3 back to this menu. A
				// true result from checkForUpdate shows the up-to-date message. On an exception
				// the state is reset to 0 and no alert is shown.
				if (c == this.checkUpdateCommand) {
					try {
						this.state=3;
						UpdateChecker uc = new UpdateChecker(this.midlet);
						Alert notAlert;
						if (uc.checkForUpdate()) {
							notAlert = new Alert(null, Strings.get("YouhaveLastVersion"), null, AlertType.INFO);
						} else {
							notAlert = new Alert(null, Strings.get("YouHaveNotLastVersion") + " " + uc.toString(), null, AlertType.INFO);	
						}
						notAlert.setTimeout(Alert.FOREVER);
						this.alertOkCommand=new Command(Strings.get("Ok"), Command.OK, 1);
						notAlert.addCommand(this.alertOkCommand);
						notAlert.setCommandListener(this);
						Display.getDisplay(this.midlet).setCurrent(notAlert, this);
						return;
					} catch (Exception ioex) {
						Logger.error("checkUpdateCommand.Exception ", ioex);
						this.state=0;
					}						
				}
					
				if (c == this.exitCommand) {
					Display.getDisplay(this.midlet).setCurrent(new ConfirmForm(midlet, 2));
				}
		    	return;
			  //fine case 0 schermata base
			  case 3:
				// Any command while in state 3 shows this menu again and re-enters state 0.
				Display.getDisplay(this.midlet).setCurrent(this);
				this.state=0;
				return;
		
			  //fine case 3 : UpdateAlert
		
			  case 4: //gestione menu tabelle
				// Pickers are built only once and receive menuList as their last argument. Cached
				// pickers are cleared after a table import so they are rebuilt.
				if (c == this.okCommand) {
					switch (this.midlet.menuList.getSelectedIndex()) {
						case 0:
							if ( this.midlet.projectPicker == null) this.midlet.projectPicker =  new ListTable(midlet, "Projects", this.midlet.projectTable, this.midlet.menuList);
							Display.getDisplay(this.midlet).setCurrent(this.midlet.projectPicker);
						    break;
						case 1:
							if ( this.midlet.taskPicker == null) this.midlet.taskPicker =  new ListTable(midlet, "Tasks", this.midlet.taskTable, this.midlet.menuList);
							Display.getDisplay(this.midlet).setCurrent(this.midlet.taskPicker);
							break;
						case 2:
							if ( this.midlet.expensePicker == null) this.midlet.expensePicker =  new ListTable(midlet, "Expenses", this.midlet.expenseTable, this.midlet.menuList);
							Display.getDisplay(this.midlet).setCurrent(this.midlet.expensePicker);
						    break;
						default:
							break;
					}
				} else if (c ==  this.getTablesCommand) {
					//stampa info o comando di abilitare servizio internet			
					if (this.midlet.parameters.sentWay == 0){
						Alert errorAlert = new Alert(Strings.get("Information"), Strings.get("SetWebServiceParameters"), null, AlertType.WARNING);
						errorAlert.setTimeout(Alert.FOREVER);
						Display.getDisplay(this.midlet).setCurrent(errorAlert, this.midlet.menuList);
						return;
					}
					//richiesta delle tabelle al servizio web
					String post="UserId="+DateUtil.encode(this.midlet.parameters.userName)+"&Password="+DateUtil.encode(this.midlet.parameters.webPassword);
					// Column 1 of the row chosen by sentWay is the address posted to.
					String response=DateUtil.post(Parameters.serviceUrls[this.midlet.parameters.sentWay][1],post).trim();
					if (!response.startsWith("<")) {
						Alert errorAlert = new Alert(Strings.get("Error"), response, null, AlertType.WARNING);
						errorAlert.setTimeout(Alert.FOREVER);
						Display.getDisplay(this.midlet).setCurrent(errorAlert, this.midlet.menuList);
						Logger.info(response);
					}  else { //response begin with "<"
						// The one-second wait alert is replaced by whichever result alert is set
						// later in this same call.
						Alert waitAlert = new Alert(Strings.get("Information"), Strings.get("WaitImport"), null, AlertType.INFO);
						waitAlert.setTimeout(1000);
						Display.getDisplay(this.midlet).setCurrent(waitAlert);
						String result = null;
						try {
							Logger.debug("lettura ByteArrayInputStream.prima byte: " + response.getBytes().length);
							// The reply string is turned back into bytes and read through an
							// InputStreamReader, both using the platform default encoding.
							ByteArrayInputStream tableStream = new ByteArrayInputStream(response.getBytes());
							Logger.debug("lettura ByteArrayInputStream.dopo ");
							result = this.parseTables(tableStream); //lettura dati tabelle dalla risposta del servizio
						} catch (XmlPullParserException ex) {
							Logger.showException("XmlPullParserException:Errore nell'interpretazione della stringa", ex, this.midlet.menuList);
						} catch (Exception ex) {
							Logger.showException("IOException:Errore nell'interpretazione della stringa", ex, this.midlet.menuList);
						}
						//il valore ritornato e l'errore. se non ritorna nulla e' andato bene.
						// It stays null after a parse error, whose alert is already showing.
						if (result != null && result.length() == 0) {
							Alert importDoneAlert = new Alert(Strings.get("Information"), Strings.get("ImportComplete"), null, AlertType.INFO);
							importDoneAlert.setTimeout(Alert.FOREVER);
							Display.getDisplay(this.midlet).setCurrent(importDoneAlert, this.midlet.menuList);
						} else if (result != null) {
							Logger.warn(result);
							Alert errorAlert = new Alert(Strings.get("Information"), result, null, AlertType.WARNING);
							errorAlert.setTimeout(Alert.FOREVER);
							Display.getDisplay(this.midlet).setCurrent(errorAlert, this.midlet.menuList);
						}
						//forza la ricostruzione degli schermi con i dati aggiornati
						this.midlet.customerScreen=null;
						// Cleared even after a parse error, because parseTables adds items as it
						// reads them and may have stored some before failing.
						this.midlet.projectPicker = null;
						this.midlet.taskPicker = null;
						this.midlet.expensePicker = null;
					}
				} else if (c == this.backCommand ) {
					// Back leaves the submenu cached in menuList and returns to state 0 on this
					// menu.
					this.state=0;
					Display.getDisplay(this.midlet).setCurrent(this);		
				}
				return;
		}//fine switch(this.state) delle schermate
	    } catch (Exception ex) {
	      // Log tag only; nothing is shown to the user here.
	      Logger.error("ListMainMenu.commandAction.Exception", ex);
	    }
	  }

	//metodi ausiliari per riempimento tabelle di debug

	private static int fillTimeCardStore(boolean erase, String month)  {
		// Returns 0 on success. -1 or -2 mean opening failed; -3, -4 and -5 mean an add failed
		// (store full, not open, or other), after which the store is closed and the loop stops. -6
		// and -7 mean the final close failed.
		RecordStore database = null;
		TimeCardRecord timeCardRecord = new TimeCardRecord();
		// A missing store is ignored, so the erase also works on a first run.
		if (erase) {
			try {
				RecordStore.deleteRecordStore("TimeCard");
			} catch (RecordStoreNotFoundException ex) {
			} catch (RecordStoreException ex1) {
			}
		}
		int status= 0;
		try {
			database = RecordStore.openRecordStore("TimeCard", true); //crea nel caso non esista
		} catch (RecordStoreNotFoundException ex2) {
			status = -1;
		} catch (RecordStoreException ex1) {
			status = -2;
		}

		// Days 1 to 29, each padded by DateUtil.pad and followed by the given month. Every record
		// has the same customer, serial, times and location.
		for (int ind = 1; (ind < 30); ind++)	{
			timeCardRecord.date = DateUtil.pad(ind, 2, "0")+"/"+month+"/2003";
			timeCardRecord.customerId = 1; timeCardRecord.serial = 1;
			timeCardRecord.clockIn = "09:01";
			timeCardRecord.breakStart = "13:01";
			timeCardRecord.breakEnd = "14:01";
			timeCardRecord.clockOut = "18:01";
			timeCardRecord.contact = "";
			timeCardRecord.remarks = "";
			timeCardRecord.location = "Roma";
			// validate's result replaces status on every pass, and a record is added only when it
			// returns 0.
			status = timeCardRecord.validate();

			if (status == 0) {
				// Records are stored as the bytes of the record's toString.
				byte[] bytes = timeCardRecord.toString().getBytes();
				try {
					database.addRecord(bytes, 0, bytes.length);
				} catch (RecordStoreFullException ex3) {
					status = -3;

					try {
						database.closeRecordStore();
					} catch (RecordStoreNotOpenException ex4) {
					} catch (RecordStoreException ex2) {
					}
					Logger.warning("no room left for more data");
					break;
				} catch (RecordStoreNotOpenException ex5) {
					status = -4;

					try {
						database.closeRecordStore();
					} catch (RecordStoreNotOpenException ex4) {
					} catch (RecordStoreException ex2) {
					}
					Logger.warning("store has been closed");
					break;
				} catch (RecordStoreException ex2) {
					status = -5;
					try {
						database.closeRecordStore();
					} catch (RecordStoreNotOpenException ex4) {
					} catch (RecordStoreException ex2b) {
					}
					Logger.warning("record store general error");
					break;
				}
			}
		}

		try {
			database.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
			status = -6;
		} catch (RecordStoreException ex1) {
			status = -7;
		}

		return status;

	}

	private static int fillExpenseCardStore() {

		// Always deletes ExpenseCard first, then adds nine identical records for days 1 to 9. It
		// uses the same status codes as fillTimeCardStore.
		RecordStore database = null;
		ExpenseRecord expenseRecord = new ExpenseRecord();
		try {
			RecordStore.deleteRecordStore("ExpenseCard");
		} catch (RecordStoreNotFoundException ex4) {
		} catch (RecordStoreException ex5) {
		}
		int status = 0;
		try {
			database = RecordStore.openRecordStore("ExpenseCard", true); //crea nel caso non esista
		} catch (RecordStoreNotFoundException ex1) {
			status = -1;
		} catch (RecordStoreException ex2) {
			status = -2;
		}

		for (int ind = 1; (ind < 10); ind++)	{
			expenseRecord.date = DateUtil.pad(ind, 2, "0")+"/05/2003";
			expenseRecord.customerId = 1; expenseRecord.expenseId = 1;
			expenseRecord.amount = "10";
			expenseRecord.place = "";
			expenseRecord.note = "";

			// There is no validation step here, so status stays 0 unless the open failed; in that
			// case no record is added.
			if (status == 0) {
				byte[] bytes = expenseRecord.toString().getBytes();
				try {
					database.addRecord(bytes, 0, bytes.length);
				} catch (RecordStoreFullException ex7) {
					status = -3;

					try {
						database.closeRecordStore();
					} catch (RecordStoreNotOpenException ex13) {

					} catch (RecordStoreException ex14) {
					}
					Logger.warning("no room left for more data");
					break;

				} catch (RecordStoreNotOpenException ex8) {
					status = -4;

					try {
						database.closeRecordStore();
					} catch (RecordStoreNotOpenException ex13) {}
					catch (RecordStoreException ex14) {
					}
					Logger.warning("store has been closed");
					break;
				} catch (RecordStoreException ex2) {
					status = -5;
					try {
						database.closeRecordStore();
					} catch (RecordStoreNotOpenException ex13) {}
					catch (RecordStoreException ex15) {
					}
					Logger.warning("record store general error");
					break;
				}
			}
		}

		try {
			database.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
			status = -6;
		} catch (RecordStoreException ex1) {
			status = -7;
		}
		return status;

	}


	/**
	 * Interpreta il testo xml con i valori delle tabelle e li aggiunge alle tabelle in memoria
	 *
	 * @param inputStream da cui leggere l'xml delle tabelle.
	 * @return stringa vuota
	 */
	private String parseTables(final InputStream inputStream)
	throws IOException, XmlPullParserException {
		// Never changed below, so the method returns the empty string or throws.
		String status="";
		Logger.debug("KXmlParserTables.start");

		String tableName= null;
		String tableValue= null;
		String tableDesc= "";

		// kXML pull parser reading the stream through a default-encoding InputStreamReader.
		KXmlParser xpp = new KXmlParser();

		Logger.debug("prima di InputStreamReader");
		InputStreamReader tableReader=new InputStreamReader(inputStream);
		Logger.debug("dopo di InputStreamReader");
		xpp.setInput(tableReader);

		// eventi: 0 inizio documento, 1 fine documento, 2 tag di apertura, 3 tag di chiusura
		int eventType = xpp.getEventType();
		String name=null;
		// For example, a Table with name "projects" holding an Item with id "3" and a Description
		// "X" ends with projectTable.add(3, "X") when the Item closes.
		do {
			if (eventType == XmlPullParser.START_DOCUMENT) {
				Logger.debug("Start document");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				Logger.debug("End document");
			} else if (eventType == XmlPullParser.START_TAG) {
				name = xpp.getName();
				//Determino se e'una tabella
				if (name.equalsIgnoreCase("Table")) {
					Logger.debug("Table Nome : "+DateUtil.attribute(xpp, "name"));
					// The name attribute is unescaped and kept until the Table closes. It decides
					// which in-memory table receives each item.
					tableName = DateUtil.unescapeXml(DateUtil.attribute(xpp, "name"));
				//Determino se e' un item della tabella
				} else
				if (name.equalsIgnoreCase("Item")) {
					tableValue =DateUtil.unescapeXml( DateUtil.attribute(xpp, "id"));
				//Determino se e' una descrizione dell'item della tabella
				} else
				if (name.equalsIgnoreCase("Description")) {
					//trattamento specifico per le descrizioni
					tableDesc =DateUtil.unescapeXml(xpp.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				name = xpp.getName();
				//Determino se e'una tabella
				if (name.equalsIgnoreCase("Table")) {
					Logger.debug("End table "+tableName);
					// After a table closes, tableName is "", which starts with none of the
					// prefixes, so stray items are dropped.
					tableName = "";
				//Determino se e' un item della tabella
				} else
				if (name.equalsIgnoreCase("Item")) {
					Logger.debug("New Item "+tableName+"."+tableValue+"."+tableDesc);
					// The prefixes are tested independently, not with else-if. A non-numeric id
					// makes Integer.parseInt throw, which ends the import in the caller's catch.
					if (tableName.startsWith("customer")) {
						this.midlet.customerTable.add(Integer.parseInt(tableValue), tableDesc);
					}
					if (tableName.startsWith("project")) {
						this.midlet.projectTable.add(Integer.parseInt(tableValue), tableDesc);
					}
					if (tableName.startsWith("task")) {
						this.midlet.taskTable.add(Integer.parseInt(tableValue), tableDesc);
					}
					if (tableName.startsWith("expense")) {
						this.midlet.expenseTable.add(Integer.parseInt(tableValue), tableDesc);
					}
					// Cleared so that an Item with no Description is stored with an empty
					// description.
					tableValue ="";
					tableDesc ="";
				}
			}
			try {
				eventType = xpp.next();
			} catch (Throwable ex) {
				// Logged and passed on, so a broken document ends the import instead of looping.
				Logger.debug("ERROR in xpp.next()");
				throw ex;
			}
		} while (eventType != XmlPullParser.END_DOCUMENT);
		Logger.debug("KXmlParserTables.end");
		return status;
	}
}
