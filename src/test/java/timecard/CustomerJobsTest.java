/*
 * Exercises customers, the three lookup tables and expenses through the Phone helper; each test
 * starts from the main menu through customers() or table(name) and presses Back to it at the end.
 * Expected lists come from a list description saved earlier, rewritten with String.replace after a
 * rename or delete, so the checks hold whatever rows other tests left behind. The last test links
 * a project, a task and an expense type to a card and an expense, and then checks that each delete
 * is refused until the records using them are gone.
 */
package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Customers, the lookup tables and expenses, with the duplicate and in-use refusals; each test starts and ends on the main menu. */
public class CustomerJobsTest {
    private static void customers() throws Exception {
        Phone.menu();
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
    }

    private static void table(String name) throws Exception {
        Phone.menu();
        Phone.choose("Tables", "Ok");
        Phone.waitFor("Tables");
        Phone.choose(name, "Ok");
        Phone.waitFor(name);
    }

    @Test
    public void customersAreAddedRenamedAndDeletedAndAnEmptyNameChangesNothing() throws Exception {
        customers();
        // rows is the whole list description after the add, the base for every later expected list
        // in this test.
        String rows = Phone.enter("Add customer", "Acme", "Customers");
        assertTrue(rows, rows.contains(" [Acme]"));
        // Saving an empty name leaves the list description exactly as it was.
        assertEquals(rows, Phone.enter("Add customer", "", "Customers"));
        Phone.choose("Acme", "Edit customer");
        Phone.waitFor("Edit customer");
        Phone.type(null, "Acme Ltd");
        Phone.press("Save", "Customers");
        Phone.press("Back", "TimeCard");
        customers();
        // After the rename only that row differs, so replacing [Acme] with [Acme Ltd] in the saved
        // description gives the expected list.
        assertEquals(rows.replace("[Acme]", "[Acme Ltd]"), Phone.describe(Phone.current()));
        Phone.choose("Acme Ltd", "Delete");
        Phone.press("Back", "TimeCard");
        customers();
        // Replacing " [Acme]" along with its leading space gives the list with the row removed.
        assertEquals(rows.replace(" [Acme]", ""), Phone.describe(Phone.current()));
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void rowsOfEachTableAreAddedRenamedAndDeletedAndBackReturnsToTheTables() throws Exception {
        // Each pair is a table name and the noun used in its Add command. The Expenses table adds
        // an "expense type" but edits an "expense", hence the replace in the Edit command.
        String[][] tables = {{"Projects", "project"}, {"Tasks", "task"}, {"Expenses", "expense type"}};
        for (int i = 0; i < tables.length; i++) {
            table(tables[i][0]);
            String rows = Phone.enter("Add " + tables[i][1], "Zeta", tables[i][0]);
            Phone.choose("Zeta", "Edit " + tables[i][1].replace(" type", ""));
            // "Edit" matches the edit screen title of all three tables.
            Phone.waitFor("Edit");
            Phone.type(null, "Zulu");
            assertEquals(rows.replace("[Zeta]", "[Zulu]"), Phone.press("Save", tables[i][0]));
            // Back to Tables and in again, so the delete runs on a freshly opened list.
            Phone.press("Back", "Tables");
            Phone.choose(tables[i][0], "Ok");
            Phone.waitFor(tables[i][0]);
            Phone.choose("Zulu", "Delete");
            assertEquals(rows.replace(" [Zeta]", ""), Phone.describe(Phone.waitFor(tables[i][0])));
            // Back from any table shows the Tables list with its three entries in this order.
            assertEquals("List 'Tables' [Projects] [Tasks] [Expenses]", Phone.press("Back", "Tables"));
            Phone.press("Back", "TimeCard");
        }
    }

    @Test
    public void aNameAlreadyInTheListIsRefusedAndTheTextBoxStaysForAnother() throws Exception {
        customers();
        Phone.enter("Add customer", "Bravo", "Customers");
        Phone.enter("Add customer", "Charlie", "Customers");
        // A duplicate name is refused with an alert. Dismissing returns to the same Add customer
        // box, so another name can be typed and saved there.
        assertEquals("Alert '': Bravo already exists", Phone.enter("Add customer", "Bravo", "exists"));
        Phone.dismiss("Add customer");
        Phone.type(null, "Delta");
        String rows = Phone.press("Save", "Customers");
        // The three names must appear next to each other in this order.
        assertTrue(rows, rows.contains(" [Bravo] [Charlie] [Delta]"));
        Phone.choose("Charlie", "Edit customer");
        Phone.waitFor("Edit customer");
        Phone.type(null, "Delta");
        // Renaming Charlie to an existing name is refused too; Back after the alert leaves the
        // list unchanged.
        assertEquals("Alert '': Delta already exists", Phone.press("Save", "exists"));
        Phone.dismiss("Edit customer");
        assertEquals(rows, Phone.press("Back", "Customers"));
        Phone.press("Back", "TimeCard");
        table("Projects");
        Phone.enter("Add project", "Orion", "Projects");
        assertEquals("Alert '': Orion already exists", Phone.enter("Add project", "Orion", "exists"));
        Phone.dismiss("Add project");
        // Counts occurrences by splitting on the name: a description holding Orion once splits
        // into 2 parts, giving 1, so the duplicate was not added.
        assertEquals(1, Phone.press("Back", "Projects").split("Orion").length - 1);
        Phone.press("Back", "Tables");
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void expensesAreAddedListedEditedAndDeletedAndTheAmountIsMandatory() throws Exception {
        customers();
        Phone.enter("Add customer", "Echo", "Customers");
        Phone.choose("Echo", "New expense");
        Phone.waitFor("New expense");
        // Save with no amount is refused with a Mandatory alert naming Amount.
        assertEquals("Alert '': Mandatory field:Amount", Phone.press("Save", "Mandatory"));
        Phone.dismiss("New expense");
        // Hotel, Taxi and later Parking are selected without being added here, so the Expenses
        // table must already offer them.
        Phone.select("Expense type", "Hotel");
        Phone.type("Amount", "80.5");
        Phone.type("Note", "one night");
        Phone.type("Place", "Turin");
        Phone.press("Save", "Customers");
        Phone.choose("Echo", "Expenses list");
        String today = new java.text.SimpleDateFormat("dd-MMM", java.util.Locale.ENGLISH).format(new java.util.Date());
        // The amount is listed padded to four integer digits with two decimals: 80.5 shows as
        // 0080.50.
        assertEquals("ExpenseListScreen 'Echo\nExpenses list' [Date   Amount   Type] [" + today + " 0080.50 Hotel]", Phone.describe(Phone.waitFor("Expenses list")));
        Phone.choose(today, "Details");
        String form = Phone.text((Form) Phone.waitFor("Edit expense"));
        // No project was chosen, so the Project line is empty.
        assertTrue(form, form.endsWith("Amount=0080.50\nProject=\nNote=one night\nPlace=Turin\n"));
        Phone.type("Amount", "95");
        assertTrue(Phone.press("Save", "Expenses list").endsWith("[" + today + " 0095.00 Hotel]"));
        Phone.press("New expense", "New expense");
        Phone.select("Expense type", "Taxi");
        Phone.type("Amount", "4");
        String rows = Phone.press("Save", "Expenses list");
        assertTrue(rows, rows.indexOf("[" + today + " 0004.00 Taxi]") != -1 && rows.indexOf("[" + today + " 0095.00 Hotel]") != -1);
        // Both rows carry today's date, so the amount is added to the label to pick the Hotel row.
        Phone.choose(today + " 0095.00", "Delete");
        Phone.press("Back", "Customers");
        Phone.choose("Echo", "Expenses list");
        assertTrue(Phone.describe(Phone.waitFor("Expenses list")).endsWith("Type] [" + today + " 0004.00 Taxi]"));
        Phone.press("Back", "Customers");
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void rowsInUseCannotBeDeletedUntilWhatUsesThemIsDeleted() throws Exception {
        table("Projects");
        Phone.enter("Add project", "Lima", "Projects");
        Phone.enter("Add project", "Mike", "Projects");
        Phone.press("Back", "Tables");
        Phone.choose("Tasks", "Ok");
        Phone.waitFor("Tasks");
        Phone.enter("Add task", "Kilo", "Tasks");
        Phone.press("Back", "Tables");
        Phone.press("Back", "TimeCard");
        customers();
        Phone.enter("Add customer", "Foxtrot", "Customers");
        Phone.choose("Foxtrot", "New time card");
        Phone.waitFor("New time card");
        Phone.press("Tasks", "Tasks");
        Phone.press("Add task", "Add Task");
        Phone.select("Task", "Kilo");
        Phone.select("Project", "Lima");
        Phone.press("Save", "Tasks");
        Phone.press("Back", "New time card");
        // Task hours differ from the card's, so Save shows the mismatch notice, and the card is
        // still stored.
        Phone.press("Save", "differ");
        Phone.dismiss("Customers");
        Phone.choose("Foxtrot", "New expense");
        Phone.waitFor("New expense");
        Phone.select("Expense type", "Parking");
        Phone.select("Project", "Mike");
        Phone.type("Amount", "2");
        Phone.press("Save", "Customers");
        Phone.choose("Foxtrot", "Delete");
        // A customer with time cards cannot be deleted, even though it also has an expense.
        assertEquals("Alert 'Error': This customer has time cards and cannot be deleted", Phone.describe(Phone.waitFor("cannot")));
        Phone.dismiss("Customers");
        Phone.press("Back", "TimeCard");
        // Each pair is a table and a row that the card's task or the expense refers to.
        String[][] used = {{"Projects", "Lima"}, {"Projects", "Mike"}, {"Tasks", "Kilo"}, {"Expenses", "Parking"}};
        for (int i = 0; i < used.length; i++) {
            table(used[i][0]);
            Phone.choose(used[i][1], "Delete");
            assertEquals("Alert 'Error': This item is in use and cannot be deleted", Phone.describe(Phone.waitFor("in use")));
            Phone.dismiss(used[i][0]);
            Phone.press("Back", "Tables");
            Phone.press("Back", "TimeCard");
        }
        customers();
        Phone.choose("Foxtrot", "Expenses list");
        Phone.waitFor("Expenses list");
        // Rows start with today's day of month and a dash; the dd- prefix avoids depending on the
        // month name's locale.
        Phone.choose(new java.text.SimpleDateFormat("dd-").format(new java.util.Date()), "Delete");
        Phone.press("Back", "Customers");
        Phone.choose("Foxtrot", "Time cards");
        Phone.waitFor("Time cards");
        Phone.choose(new java.text.SimpleDateFormat("dd-").format(new java.util.Date()), "Delete");
        Phone.press("Back", "Customers");
        Phone.choose("Foxtrot", "Delete");
        // With the expense and card gone, the delete goes through and the main menu shows with no
        // Error in it.
        assertEquals(-1, Phone.press("Back", "TimeCard").indexOf("Error"));
        customers();
        assertEquals(-1, Phone.describe(Phone.current()).indexOf("Foxtrot"));
        Phone.press("Back", "TimeCard");
        table("Expenses");
        // Parking was used only by the deleted expense, so it can now be deleted.
        Phone.choose("Parking", "Delete");
        assertEquals(-1, Phone.describe(Phone.waitFor("Expenses")).indexOf("Parking"));
        Phone.press("Back", "Tables");
        Phone.press("Back", "TimeCard");
    }
}
