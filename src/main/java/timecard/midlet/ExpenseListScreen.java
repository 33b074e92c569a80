/*
 * Shows one customer's expenses as a selectable list, opens an expense form for a chosen row or
 * for a new entry, and marks a chosen record deleted in the "ExpenseCard" record store. It also
 * exports expenses as an HTML table and as semicolon-separated text. loadExpenses fills the
 * expenses vector, which commandAction reads as list row minus one, because row 0 is a header.
 * buildHtmlTable replaces that vector and fills csvText, which getCsv builds only when it is still
 * empty.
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

import unnamed.DateUtil;
import unnamed.ExpenseRecordFilter;
import unnamed.ExpenseRecord;
import unnamed.Logger;
import unnamed.Strings;

public final class ExpenseListScreen extends List implements CommandListener {
	private TimeCardMIDlet midlet;
	
	private Command detailsCommand;
	private Command backCommand;
	private Command newCommand;
	/**
	 * Loop cursor reused by loadExpenses and buildHtmlTable; after either runs it holds the last
	 * record read.
	 */
	private ExpenseRecord expense = new ExpenseRecord();
	private int customerId;
	private String customerName;
	/**
	 * Empty until buildHtmlTable runs, so the first getCsv call builds it.
	 */
	private String csvText = "";
	private Command deleteCommand;
	/**
	 * Element r - 1 backs list row r; replaced on every load.
	 */
	private Vector expenses = null;

	public ExpenseListScreen(TimeCardMIDlet m) {
		// Uses an empty title and customer id 0.
		this("", m, 0);
	}

	/**
	 * The title shows headerTitle on its own line above the localized label, and headerTitle is
	 * kept as customerName to pass on to the forms.
	 */
	public ExpenseListScreen(String headerTitle, TimeCardMIDlet m, int customerId) {
		super(headerTitle + "\n" + Strings.get("ListExpenses"), List.IMPLICIT);
		midlet = m;
		this.customerId = customerId;
		customerName = headerTitle;
		detailsCommand = new Command(Strings.get("Details"), Command.SCREEN, 1);
		backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
		newCommand = new Command(Strings.get("NewExpense"), Command.SCREEN, 1);
		deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 1);
		addCommand(detailsCommand);
		addCommand(newCommand);
		addCommand(deleteCommand);
		addCommand(backCommand);
		// With no expenses the select action opens a new form; otherwise it opens the details
		// form.
		if (loadExpenses() == 0)
			setSelectCommand(newCommand);
		else
			setSelectCommand(detailsCommand);
	}	
	
	/**
	 * Rebuilds the list from the store for customerId, shows this screen and keeps the old selection
	 * where it can. Row 0 is always a header, so data row r maps to expenses element r - 1.
	 * Returns the number of expenses listed.
	 */
	public int loadExpenses() {
		int row = 0;
		// Read before deleteAll, since clearing the list drops the selection.
		int currentIndex = getSelectedIndex();
		deleteAll();
		// No selection (-1) or the header row (0) moves to the first data row.
		if (currentIndex <= 0)
			currentIndex = 1;
		append(Strings.get("HeaderListExpense"), null);
		ExpenseRecordFilter es = new ExpenseRecordFilter();
		expenses = es.loadExpenses(customerId);
		for (int i = 0; i < expenses.size(); i++) {
			expense = (ExpenseRecord) expenses.elementAt(i);
			// The second date piece goes through Integer.parseInt to pick a "MonthName" key, so a
			// non-numeric piece throws NumberFormatException.
			append(DateUtil.substring(expense.date, 0, 2) + "-"
							+ Strings.get("MonthName" + Integer.parseInt(DateUtil.substring(expense.date, 3, 2))) + " " + expense.amount+" "+midlet.expenseTable.getName(expense.expenseId), null);
			row++;
		}
		Display.getDisplay(midlet).setCurrent(this);
		setCommandListener(this);
		// Restores the selection only when at least one data row exists, clamped to the last row;
		// e.g. old index 5 with header plus 3 rows (size 4) becomes 3.
		if (currentIndex >= 0 && size() > 1) {
			if (currentIndex >= size() - 1)
				currentIndex = size() - 1;
			setSelectedIndex(currentIndex, true);
		}
		return row;
	}

	public void commandAction(Command c, Displayable d) {
		try {
			if (c == detailsCommand) {
				try {
					// Row 0 is the header, so only data rows open a form.
					if (getSelectedIndex() > 0) {
						Display.getDisplay(midlet).setCurrent(new ExpenseForm(midlet, customerId, customerName, ((ExpenseRecord) expenses
								.elementAt(getSelectedIndex() - 1)).recordId));
					}
				} catch (Exception e) {
					Logger.showError("Error : " + e.getMessage());
				}
			}

			if (c == newCommand && getSelectedIndex() >= 0) {
				// Record id 0 opens the form for a new expense.
				Display.getDisplay(midlet).setCurrent(new ExpenseForm(midlet,customerId, customerName, 0));
			}

			if (c == backCommand) {
				Display.getDisplay(midlet).setCurrent(midlet.customerScreen);
			}
			
			// Deletion rewrites the record with DateUtil.deletedMarker in front instead of
			// removing it, so the record id stays in use.
			if (c == deleteCommand && getSelectedIndex() > 0) {
				ExpenseRecord selectedExpense = (ExpenseRecord) expenses
				.elementAt(getSelectedIndex() - 1);
				RecordStore store = null;
				int id = selectedExpense.recordId;
				try {
					// Open the record store
				 	store = RecordStore.openRecordStore("ExpenseCard", true);
			        // Mark the record as deleted
				    String srec = new String(store.getRecord(id));
				    srec = DateUtil.deletedMarker + srec;
				    byte[] recArr = srec.getBytes();
				    store.setRecord(id, recArr, 0, recArr.length);
				} catch (RecordStoreNotFoundException e) {
				    // Open exception handling
					try {
						store.closeRecordStore();
					} catch (RecordStoreNotOpenException e1) {
						// No op
					} catch (RecordStoreException e1) {
						// No op
					}
					Logger.showError("record store not opened");
				} catch (RecordStoreException e) {
				    // Close or Delete exception handling
					try {
						store.closeRecordStore();
					} catch (RecordStoreNotOpenException e1) {
						// No op
					} catch (RecordStoreException e1) {
						// No op
					}
					Logger.showError("record store generic error");
				}
				finally {
				    // Runs on every path, so the store is closed even after a catch branch has
				    // already closed it; the second close's exception is swallowed.
				    try {
						store.closeRecordStore();
					} catch (RecordStoreNotOpenException e) {
						// No op
					} catch (RecordStoreException e) {
						// No op
					}
				}					
				// Rebuilds the list from the store and keeps the selection clamped to the new
				// size.
				loadExpenses();
			}
		} catch (Exception e) {
			Logger.error("ListExpense.commandAction.Exception", e);			
		}
	}

	/**
	 * Builds the HTML table of expenses from loadExpenses(-1), and rebuilds csvText with the same
	 * columns in the same order.
	 */
	public String buildHtmlTable() {
		// The table is built by string concatenation, and each section adds its own newline.
		String a = "<br><br><TABLE  bgColor=lightskyblue border=1  bordercolor=gray cellSpacing=0 cellPadding=1>\n";
		a += "<CAPTION><font face=\"Verdana\" color=\"blue\" size=3><b>"
			+ Strings.get("Expenses") + "</b></font> </CAPTION>\n";
		a += "<TR><TH>" + Strings.get("Customer") + " Id</TH>\n";
		a += "<TH>" + Strings.get("Customer") + "</TH>\n";
		a += "<TH>" + Strings.get("Date") + "</TH>\n";
		a += "<TH>" + Strings.get("ExpenseType") + " Id</TH>\n";
		a += "<TH>" + Strings.get("ExpenseType") + "</TH>\n";
		a += "<TH>" + Strings.get("Money") + "</TH>\n";
		a += "<TH>" + Strings.get("Project") + " Id</TH>\n";
		a += "<TH>" + Strings.get("Project") + "</TH>\n";
		a += "<TH>&nbsp;" + Strings.get("Note") + "</TH>\n";
		a += "<TH>&nbsp;" + Strings.get("Place") + "</TH></TR>\n";
		// Rebuilt on every call with the same column order as the table header, ';' separators and
		// CRLF line ends.
		csvText = Strings.get("Customer")
				+ " Id;" + Strings.get("Customer") + ";" + Strings.get("Date") + ";" + Strings.get("ExpenseType") + " Id;"
				+ Strings.get("ExpenseType") + ";" + Strings.get("Money") + ";" + Strings.get("Project") + " Id;"
				+ Strings.get("Project") + ";" + Strings.get("Note") + ";"
				+ Strings.get("Place") + "\r\n";
		try {
			// Opening with create set to true and closing at once makes sure the store exists
			// before the filter reads it.
			RecordStore.openRecordStore("ExpenseCard", true).closeRecordStore(); // creates the record store if necessary
			// This also appends a header row to the list shown on screen.
			append(Strings.get("HeaderListExpense"), null);
			ExpenseRecordFilter expStore = new ExpenseRecordFilter();
			// Customer id -1 is passed and the result replaces the expenses vector that
			// commandAction indexes, until loadExpenses runs again.
			expenses = expStore.loadExpenses(-1);
			for (int i = 0; i < expenses.size(); i++) {
				expense = (ExpenseRecord) expenses.elementAt(i);
				a += "<TR>\n";
				a += "<TD>" + expense.customerId + "</TD>\n";
				a += "<TD>" + midlet.customerTable.getName(expense.customerId) + "</TD>\n";
				a += "<TD>" + expense.date.trim() + "</TD>\n";
				a += "<TD>" + expense.expenseId + "</TD>\n";
				a += "<TD>" + midlet.expenseTable.getName(expense.expenseId) + "</TD>\n";
				a += "<TD align=\"right\">" + expense.amount.trim() + "</TD>\n";
				a += "<TD>" + expense.projectId + "</TD>\n";
				a += "<TD>" + midlet.projectTable.getName(expense.projectId) + "</TD>\n";
				// The trailing &nbsp; keeps empty note and place cells visible in the table.
				a += "<TD>" + expense.note.trim() + "&nbsp;</TD>\n";
				a += "<TD>" + expense.place.trim() + "&nbsp;</TD>\n";
				a += "</TR>\n";
				// The CSV line repeats the table row's fields in the same order.
				csvText += expense.customerId
						+ ";" + midlet.customerTable.getName(expense.customerId) + ";" + expense.date.trim() + ";" + expense.expenseId
						+ ";" + midlet.expenseTable.getName(expense.expenseId) + ";" + expense.amount.trim() + ";" + expense.projectId + ";"
						+ midlet.projectTable.getName(expense.projectId) + ";" + expense.note.trim() + ";"
						+ expense.place.trim() + "\r\n";
			}
			a += "</TABLE>\n";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return a;
	}

	/**
	 * @return the csvText
	 */
	public String getCsv() {
		// Only the csvText side effect is used here; the returned HTML is discarded.
		if (csvText == null || csvText.length() == 0)
			buildHtmlTable();
		return csvText;
	}	
}
