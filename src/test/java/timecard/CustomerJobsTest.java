package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Customers, the lookup tables and expenses, with the duplicate and in-use refusals; each test starts and ends on the main menu. */
public class CustomerJobsTest {
    private static boolean helped;

    private static void menu() throws Exception {
        Phone.start();
        if (!helped) {
            Phone.waitFor("Help");
            Phone.press("OK");
            helped = true;
        }
        Phone.waitFor("TimeCard");
    }

    /** Presses label and returns what the screen titled (or alert saying) next shows. */
    private static String press(String label, String next) throws Exception {
        Phone.press(label);
        return Phone.describe(Phone.waitFor(next));
    }

    /** Opens the add (or edit) text box with command, types text, saves and returns the screen titled next. */
    private static String enter(String command, String text, String next) throws Exception {
        Phone.press(command);
        Phone.waitFor(command);
        Phone.type(null, text);
        return press("Save", next);
    }

    private static void dismiss(String next) throws Exception {
        Phone.dismiss();
        Phone.waitFor(next);
    }

    private static void customers() throws Exception {
        menu();
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
    }

    private static void table(String name) throws Exception {
        menu();
        Phone.choose("Tables", "Ok");
        Phone.waitFor("Tables");
        Phone.choose(name, "Ok");
        Phone.waitFor(name);
    }

    @Test
    public void customersAreAddedRenamedAndDeletedAndAnEmptyNameChangesNothing() throws Exception {
        customers();
        String rows = enter("Add customer", "Acme", "Customers");
        assertTrue(rows, rows.contains(" [Acme]"));
        assertEquals(rows, enter("Add customer", "", "Customers"));
        Phone.choose("Acme", "Edit customer");
        Phone.waitFor("Edit customer");
        Phone.type(null, "Acme Ltd");
        press("Save", "Customers");
        press("Back", "TimeCard");
        customers();
        assertEquals(rows.replace("[Acme]", "[Acme Ltd]"), Phone.describe(Phone.current()));
        Phone.choose("Acme Ltd", "Delete");
        press("Back", "TimeCard");
        customers();
        assertEquals(rows.replace(" [Acme]", ""), Phone.describe(Phone.current()));
        press("Back", "TimeCard");
    }

    @Test
    public void rowsOfEachTableAreAddedRenamedAndDeletedAndBackReturnsToTheTables() throws Exception {
        String[][] tables = {{"Projects", "project"}, {"Tasks", "task"}, {"Expenses", "expense type"}};
        for (int i = 0; i < tables.length; i++) {
            table(tables[i][0]);
            String rows = enter("Add " + tables[i][1], "Zeta", tables[i][0]);
            Phone.choose("Zeta", "Edit " + tables[i][1].replace(" type", ""));
            Phone.waitFor("Edit");
            Phone.type(null, "Zulu");
            assertEquals(rows.replace("[Zeta]", "[Zulu]"), press("Save", tables[i][0]));
            press("Back", "Tables");
            Phone.choose(tables[i][0], "Ok");
            Phone.waitFor(tables[i][0]);
            Phone.choose("Zulu", "Delete");
            assertEquals(rows.replace(" [Zeta]", ""), Phone.describe(Phone.waitFor(tables[i][0])));
            assertEquals("List 'Tables' [Projects] [Tasks] [Expenses]", press("Back", "Tables"));
            press("Back", "TimeCard");
        }
    }

    @Test
    public void aNameAlreadyInTheListIsRefusedAndTheTextBoxStaysForAnother() throws Exception {
        customers();
        enter("Add customer", "Bravo", "Customers");
        enter("Add customer", "Charlie", "Customers");
        assertEquals("Alert '': Bravo already exists", enter("Add customer", "Bravo", "exists"));
        dismiss("Add customer");
        Phone.type(null, "Delta");
        String rows = press("Save", "Customers");
        assertTrue(rows, rows.contains(" [Bravo] [Charlie] [Delta]"));
        Phone.choose("Charlie", "Edit customer");
        Phone.waitFor("Edit customer");
        Phone.type(null, "Delta");
        assertEquals("Alert '': Delta already exists", press("Save", "exists"));
        dismiss("Edit customer");
        assertEquals(rows, press("Back", "Customers"));
        press("Back", "TimeCard");
        table("Projects");
        enter("Add project", "Orion", "Projects");
        assertEquals("Alert '': Orion already exists", enter("Add project", "Orion", "exists"));
        dismiss("Add project");
        assertEquals(1, press("Back", "Projects").split("Orion").length - 1);
        press("Back", "Tables");
        press("Back", "TimeCard");
    }

    @Test
    public void expensesAreAddedListedEditedAndDeletedAndTheAmountIsMandatory() throws Exception {
        customers();
        enter("Add customer", "Echo", "Customers");
        Phone.choose("Echo", "New expense");
        Phone.waitFor("New expense");
        assertEquals("Alert '': Mandatory field:Amount", press("Save", "Mandatory"));
        dismiss("New expense");
        choose("Expense type", "Hotel");
        Phone.type("Amount", "80.5");
        Phone.type("Note", "one night");
        Phone.type("Place", "Turin");
        press("Save", "Customers");
        Phone.choose("Echo", "Expenses list");
        String today = new java.text.SimpleDateFormat("dd-MMM", java.util.Locale.ENGLISH).format(new java.util.Date());
        assertEquals("ExpenseListScreen 'Echo\nExpenses list' [Date   Amount   Type] [" + today + " 0080.50 Hotel]", Phone.describe(Phone.waitFor("Expenses list")));
        Phone.choose(today, "Details");
        String form = Phone.text((Form) Phone.waitFor("Edit expense"));
        assertTrue(form, form.endsWith("Amount=0080.50\nProject=\nNote=one night\nPlace=Turin\n"));
        Phone.type("Amount", "95");
        assertTrue(press("Save", "Expenses list").endsWith("[" + today + " 0095.00 Hotel]"));
        press("New expense", "New expense");
        choose("Expense type", "Taxi");
        Phone.type("Amount", "4");
        String rows = press("Save", "Expenses list");
        assertTrue(rows, rows.indexOf("[" + today + " 0004.00 Taxi]") != -1 && rows.indexOf("[" + today + " 0095.00 Hotel]") != -1);
        Phone.choose(today + " 0095.00", "Delete");
        press("Back", "Customers");
        Phone.choose("Echo", "Expenses list");
        assertTrue(Phone.describe(Phone.waitFor("Expenses list")).endsWith("Type] [" + today + " 0004.00 Taxi]"));
        press("Back", "Customers");
        press("Back", "TimeCard");
    }

    @Test
    public void rowsInUseCannotBeDeletedUntilWhatUsesThemIsDeleted() throws Exception {
        table("Projects");
        enter("Add project", "Lima", "Projects");
        enter("Add project", "Mike", "Projects");
        press("Back", "Tables");
        Phone.choose("Tasks", "Ok");
        Phone.waitFor("Tasks");
        enter("Add task", "Kilo", "Tasks");
        press("Back", "Tables");
        press("Back", "TimeCard");
        customers();
        enter("Add customer", "Foxtrot", "Customers");
        Phone.choose("Foxtrot", "New time card");
        Phone.waitFor("New time card");
        press("Tasks", "Tasks");
        press("Add task", "Add Task");
        choose("Task", "Kilo");
        choose("Project", "Lima");
        press("Save", "Tasks");
        press("Back", "New time card");
        press("Save", "differ");
        dismiss("Customers");
        Phone.choose("Foxtrot", "New expense");
        Phone.waitFor("New expense");
        choose("Expense type", "Parking");
        choose("Project", "Mike");
        Phone.type("Amount", "2");
        press("Save", "Customers");
        Phone.choose("Foxtrot", "Delete");
        assertEquals("Alert 'Error': This customer has time cards and cannot be deleted", Phone.describe(Phone.waitFor("cannot")));
        dismiss("Customers");
        press("Back", "TimeCard");
        String[][] used = {{"Projects", "Lima"}, {"Projects", "Mike"}, {"Tasks", "Kilo"}, {"Expenses", "Parking"}};
        for (int i = 0; i < used.length; i++) {
            table(used[i][0]);
            Phone.choose(used[i][1], "Delete");
            assertEquals("Alert 'Error': This item is in use and cannot be deleted", Phone.describe(Phone.waitFor("in use")));
            dismiss(used[i][0]);
            press("Back", "Tables");
            press("Back", "TimeCard");
        }
        customers();
        Phone.choose("Foxtrot", "Expenses list");
        Phone.waitFor("Expenses list");
        Phone.choose(new java.text.SimpleDateFormat("dd-").format(new java.util.Date()), "Delete");
        press("Back", "Customers");
        Phone.choose("Foxtrot", "Time cards");
        Phone.waitFor("Time cards");
        Phone.choose(new java.text.SimpleDateFormat("dd-").format(new java.util.Date()), "Delete");
        press("Back", "Customers");
        Phone.choose("Foxtrot", "Delete");
        assertEquals(-1, press("Back", "TimeCard").indexOf("Error"));
        customers();
        assertEquals(-1, Phone.describe(Phone.current()).indexOf("Foxtrot"));
        press("Back", "TimeCard");
        table("Expenses");
        Phone.choose("Parking", "Delete");
        assertEquals(-1, Phone.describe(Phone.waitFor("Expenses")).indexOf("Parking"));
        press("Back", "Tables");
        press("Back", "TimeCard");
    }

    private static void choose(String label, String text) throws Exception {
        Form form = (Form) Phone.current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(text)) {
                        group.setSelectedIndex(j, true);
                        return;
                    }
                }
            }
        }
        throw new AssertionError(label + "=" + text + " not in " + Phone.describe(form));
    }
}
