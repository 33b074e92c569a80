/*
 * Drives the time card screens through the Phone helper, mostly from the Customers list. Private
 * helpers switch the card and task input modes in Settings, add customers or lookup table rows,
 * and read or write DateField values as HH:mm or dd/MM/yyyy text. Each helper expects a given
 * starting screen. settings begins from the main menu and leaves Customers open, while customer
 * and table begin and end on Customers. Lookup table rows, settings and the sent flag outlive a
 * test, and most tests add their own customer so their card lists stay apart. Name order puts
 * aEmptyCustomerList before aNewCard, since upper-case E sorts before N.
 */
package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Time cards, their tasks and the task start/stop, with the card checks. Each test starts and ends on the main menu
 * and sets the input modes it needs in the parameters; by name order, the first test meets an empty Tasks table.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardJobsTest {
    /** Sets the card input (0 total hours, 1 start/end), the task input and the automatic hours adjust, then opens the customers. */
    private static void settings(int cardMode, int taskMode, boolean adjust) throws Exception {
        // Settings is only reached from the main menu, so a caller sitting on Customers must go
        // Back first, as the adjust test does before calling this again.
        Phone.menu();
        Phone.choose("Settings", "Ok");
        Phone.waitFor("Settings");
        ((ChoiceGroup) Phone.item("Time card input")).setSelectedIndex(cardMode, true);
        ((ChoiceGroup) Phone.item("Task input")).setSelectedIndex(taskMode, true);
        ((ChoiceGroup) Phone.item("Options")).setSelectedIndex(1, adjust);
        // Save goes back to the main menu, and the helper continues to Customers, where every card
        // test starts its work.
        Phone.press("Save", "TimeCard");
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
    }

    /**
     * The caller must already be on Customers; the new name is entered in the Add customer box and
     * the helper waits for the list to show again.
     */
    private static void customer(String name) throws Exception {
        Phone.enter("Add customer", name, "Customers");
    }

    /**
     * Lookup tables hang off the main menu, not off Customers. The helper goes Back to the menu,
     * opens Tables and the named table, adds the row, and then comes back the same way, so the
     * caller ends on Customers as before.
     */
    private static void table(String name, String command, String row) throws Exception {
        Phone.press("Back", "TimeCard");
        Phone.choose("Tables", "Ok");
        Phone.waitFor("Tables");
        Phone.choose(name, "Ok");
        Phone.waitFor(name);
        Phone.enter(command, row, name);
        Phone.press("Back", "Tables");
        Phone.press("Back", "TimeCard");
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
    }

    /**
     * The pattern has only hours and minutes, so the parsed Date falls on SimpleDateFormat's
     * default day, 1 January 1970 local time, and only its time of day matters to the field.
     */
    private static void set(String label, String hhmm) throws Exception {
        ((DateField) Phone.item(label)).setDate(new SimpleDateFormat("HH:mm").parse(hhmm));
    }

    /**
     * The field labelled Date is read as dd/MM/yyyy and every other label as HH:mm; an unset field
     * gives null rather than a formatted time.
     */
    private static String get(String label) throws Exception {
        Date date = ((DateField) Phone.item(label)).getDate();
        return date == null ? null : new SimpleDateFormat(label.equals("Date") ? "dd/MM/yyyy" : "HH:mm").format(date);
    }

    private static void date(String ddmmyyyy) throws Exception {
        ((DateField) Phone.item("Date")).setDate(new SimpleDateFormat("dd/MM/yyyy").parse(ddmmyyyy));
    }

    /**
     * Fills the four fields of start/end card input, morning pair first and then afternoon pair,
     * the order the ordering rules check.
     */
    private static void times(String start1, String end1, String start2, String end2) throws Exception {
        set("Morning start", start1);
        set("Morning end", end1);
        set("Afternoon start", start2);
        set("Afternoon end", end2);
    }

    @Test
    public void aEmptyCustomerListStartsNoTask() throws Exception {
        // Start/end input for both cards and tasks; this run must still see no customers, so with
        // no row to act on, Start task leaves the Customers list on screen.
        settings(1, 1, false);
        Phone.press("Start task");
        // Waits for any reaction to the key before the current screen is described.
        Phone.settle();
        assertEquals("CustomerList 'Customers'", Phone.describe(Phone.current()));
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void aNewCardInTotalHoursModeIsStoredWithItsValuesAndMarksTheDataUnsent() throws Exception {
        // Exporting first sets the sent flag to Y, so the N asserted after saving shows that the
        // save itself marked the data unsent.
        Phone.menu();
        Phone.choose("Export", "Ok");
        Phone.waitFor("exported");
        Phone.dismiss("TimeCard");
        assertEquals("Y", Phone.sent());
        // Mode 0 is total hours for both the card and its tasks, so the card form offers a single
        // Hours field.
        settings(0, 0, false);
        customer("Alpha");
        Phone.choose("Alpha", "New time card");
        Phone.waitFor("New time card");
        date("03/02/2026");
        set("Hours", "07:30");
        Phone.type("Contact (optional)", "Bob");
        Phone.type("Place (optional)", "Rome");
        Phone.type("Note (optional)", "kick-off");
        Phone.press("Save", "Customers");
        assertEquals("N", Phone.sent());
        Phone.choose("Alpha", "Time cards");
        Phone.waitFor("Time cards");
        // List rows show the date as dd-MMM, so the card for 03/02/2026 is found under 03-Feb.
        Phone.choose("03-Feb", "Details");
        String form = Phone.text((Form) Phone.waitFor("Edit time card"));
        assertEquals("03/02/2026 07:30", get("Date") + " " + get("Hours"));
        // The form text ends with the three optional fields as label=value lines, in form order.
        assertTrue(form, form.endsWith("Contact (optional)=Bob\nPlace (optional)=Rome\nNote (optional)=kick-off\n"));
        Phone.press("Back", "Time cards");
        Phone.press("Back", "Customers");
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void cardListShowsAHeaderAndARowPerCardWithDetailsDeleteAndNew() throws Exception {
        settings(0, 0, false);
        customer("Bravo");
        Phone.choose("Bravo", "Time cards");
        Phone.waitFor("Time cards");
        Phone.display().keyPressed(-5); // select on the empty list opens a new card
        Phone.waitFor("New time card");
        date("01/04/2026");
        set("Hours", "06:00");
        Phone.press("Save", "Time cards");
        Phone.display().keyPressed(-5); // and, once the list holds a card, that card's details
        Phone.waitFor("Edit time card");
        Phone.press("Back", "Time cards");
        // The list now holds a card, so the New time card command is the only way to add another
        // one.
        Phone.press("New time card", "New time card");
        date("02/05/2026");
        set("Hours", "04:15");
        // The list has a header row and puts the newer card first: 02-May above 01-Apr.
        assertEquals("CardListScreen 'Bravo\nTime cards' [Date   Hours] [02-May 04:15] [01-Apr 06:00]", Phone.press("Save", "Time cards"));
        Phone.choose("01-Apr", "Details");
        Phone.waitFor("Edit time card");
        assertEquals("01/04/2026 06:00", get("Date") + " " + get("Hours"));
        Phone.press("Back", "Time cards");
        Phone.choose("01-Apr", "Delete");
        Phone.press("Back", "Customers");
        Phone.choose("Bravo", "Time cards");
        assertEquals("CardListScreen 'Bravo\nTime cards' [Date   Hours] [02-May 04:15]", Phone.describe(Phone.waitFor("Time cards")));
        Phone.press("New time card", "New time card");
        date("01/04/2026");
        // The 01/04 date is free again after its card was deleted; with Hours left untouched, the
        // row shows 00:00.
        assertTrue(Phone.press("Save", "Time cards").endsWith("[02-May 04:15] [01-Apr 00:00]"));
        Phone.press("Back", "Customers");
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void cardTasksAreAddedEditedDeletedTotalledAndSavedWithTheCard() throws Exception {
        settings(0, 0, false);
        customer("Golf");
        Phone.choose("Golf", "New time card");
        Phone.waitFor("New time card");
        date("05/02/2026");
        Phone.press("Tasks", "Tasks");
        Phone.press("Add task", "Add Task");
        // With no task chosen, Save is refused with a Mandatory alert naming the Task field.
        assertEquals("Alert '': Mandatory field:Task", Phone.press("Save", "Mandatory"));
        Phone.dismiss("Add Task");
        Phone.press("Back", "Tasks");
        Phone.press("Back", "New time card");
        Phone.press("Back", "Customers");
        // The card is left unsaved so Design and Build can be added to the Tasks table; the Task
        // choice can then offer them when the card is re-entered.
        table("Tasks", "Add task", "Design");
        table("Tasks", "Add task", "Build");
        Phone.choose("Golf", "New time card");
        Phone.waitFor("New time card");
        date("05/02/2026");
        Phone.press("Tasks", "Tasks");
        Phone.press("Add task", "Add Task");
        Phone.select("Task", "Design");
        set("Hours", "02:00");
        Phone.press("Save", "Tasks");
        Phone.press("Add task", "Add Task");
        Phone.select("Task", "Build");
        set("Hours", "03:00");
        // The header shows the sum of the task hours: 02:00 + 03:00 = 05:00.
        assertEquals("TaskListScreen 'Tasks\n05/02/2026' [Hours   Task (05:00)] [02:00 Design] [03:00 Build]", Phone.press("Save", "Tasks"));
        Phone.choose("03:00", "Details");
        Phone.waitFor("Edit Task");
        set("Hours", "01:30");
        // Editing Build down to 01:30 makes the total 02:00 + 01:30 = 03:30.
        assertEquals("TaskListScreen 'Tasks\n05/02/2026' [Hours   Task (03:30)] [02:00 Design] [01:30 Build]", Phone.press("Save", "Tasks"));
        Phone.press("Back", "New time card");
        // Going Back from Tasks copies the task total into the card's Hours field.
        assertEquals("03:30", get("Hours"));
        Phone.press("Save", "Customers");
        Phone.choose("Golf", "Time cards");
        Phone.waitFor("Time cards");
        Phone.choose("05-Feb", "Details");
        Phone.waitFor("Edit time card");
        Phone.press("Tasks", "Tasks");
        Phone.choose("01:30", "Delete");
        // A delete updates the list and its total at once: 03:30 − 01:30 = 02:00.
        assertTrue(Phone.describe(Phone.current()).endsWith("[Hours   Task (02:00)] [02:00 Design]"));
        Phone.press("Back", "Edit time card");
        Phone.press("Save", "Time cards");
        Phone.choose("05-Feb", "Details");
        Phone.waitFor("Edit time card");
        assertEquals("02:00", get("Hours"));
        assertEquals("TaskListScreen 'Tasks\n05/02/2026' [Hours   Task (02:00)] [02:00 Design]", Phone.press("Tasks", "Tasks"));
        Phone.choose("02:00", "Delete");
        Phone.press("Back", "Edit time card");
        // With the last task deleted, the card's Hours drop to 00:00. The card is then left with
        // Back, not Save.
        assertEquals("00:00", get("Hours"));
        Phone.press("Back", "Time cards");
        Phone.press("Back", "Customers");
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void cardTimesOutOfOrderAndASecondCardForTheSameDateAreRefused() throws Exception {
        settings(1, 0, false);
        customer("India");
        Phone.choose("India", "New time card");
        Phone.waitFor("New time card");
        date("10/03/2026");
        // Each row holds four times (morning start and end, afternoon start and end) and the alert
        // expected for them. Each row breaks one ordering rule.
        String[][] wrong = {{"08:00", "07:00", "13:00", "17:00", "The end of the morning is before its start"},
            {"08:00", "12:00", "13:00", "12:30", "The end of the afternoon is before its start"},
            {"08:00", "12:00", "11:00", "17:00", "The afternoon starts before the end of the morning"}};
        for (int i = 0; i < wrong.length; i++) {
            times(wrong[i][0], wrong[i][1], wrong[i][2], wrong[i][3]);
            assertEquals("Alert '': " + wrong[i][4], Phone.press("Save", wrong[i][4]));
            // Dismissing returns to the same unsaved form, so the next row overwrites the four
            // times in place.
            Phone.dismiss("New time card");
        }
        // Valid times give (12:00 − 08:00) + (17:30 − 13:00) = 4:00 + 4:30, which the list shows
        // as 08:30.
        times("08:00", "12:00", "13:00", "17:30");
        Phone.press("Save", "Customers");
        Phone.choose("India", "New time card");
        Phone.waitFor("New time card");
        date("10/03/2026");
        // A second card for the same customer and date is refused on Save.
        assertEquals("Alert 'Information': A time card for this customer and date already exists", Phone.press("Save", "already exists"));
        Phone.dismiss("New time card");
        Phone.press("Back", "Customers");
        Phone.choose("India", "Time cards");
        assertEquals("CardListScreen 'India\nTime cards' [Date   Hours] [10-Mar 08:30]", Phone.describe(Phone.waitFor("Time cards")));
        Phone.choose("10-Mar", "Details");
        Phone.waitFor("Edit time card");
        assertEquals("08:00 12:00 13:00 17:30", get("Morning start") + " " + get("Morning end") + " " + get("Afternoon start") + " " + get("Afternoon end"));
        Phone.press("Back", "Time cards");
        Phone.press("Back", "Customers");
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void startAndStopATaskFromTheCustomerListOnTodaysCard() throws Exception {
        // Task start/end input gives the task form Start time and End time fields, which Start
        // task and Stop task fill in.
        settings(1, 1, false);
        table("Tasks", "Add task", "Relay");
        customer("Juliet");
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        // The clock is read before and after the command. If a minute boundary passes in between,
        // either value is accepted.
        String before = hhmm.format(new Date());
        Phone.choose("Juliet", "Start task");
        Phone.waitFor("Add Task");
        String start = get("Start time");
        assertTrue(start, start.equals(before) || start.equals(hhmm.format(new Date())));
        Phone.select("Task", "Relay");
        Phone.press("Save", "Customers");
        Phone.choose("Juliet", "Start task");
        // Starting again while a task is open gives an error and no new task form.
        assertEquals("Alert 'Error': Save the task in progress before starting a new one", Phone.describe(Phone.waitFor("in progress")));
        Phone.dismiss("Customers");
        before = hhmm.format(new Date());
        Phone.choose("Juliet", "Stop task");
        Phone.waitFor("Add Task");
        String stop = get("End time");
        assertTrue(stop, stop.equals(before) || stop.equals(hhmm.format(new Date())));
        Phone.press("Save", "Customers");
        // Once the task is stopped a new start is accepted; Back drops that form without saving
        // it.
        Phone.choose("Juliet", "Start task");
        Phone.waitFor("Add Task");
        Phone.press("Back", "Customers");
        Phone.choose("Juliet", "Time cards");
        String today = new SimpleDateFormat("dd-MMM", Locale.ENGLISH).format(new Date());
        // Start task put the card on today's date, and the card's own hours stay 00:00.
        assertEquals("CardListScreen 'Juliet\nTime cards' [Date   Hours] [" + today + " 00:00]", Phone.describe(Phone.waitFor("Time cards")));
        Phone.choose(today, "Details");
        Phone.waitFor("Edit time card");
        String tasks = Phone.press("Tasks", "Tasks");
        // (?s) lets .* cross line breaks; the last row must be Relay with a duration of the form
        // 0H:MM.
        assertTrue(tasks, tasks.matches("(?s).*\\] \\[0[0-9]:[0-9][0-9] Relay\\]"));
        Phone.press("Back", "Edit time card");
        Phone.press("Back", "Time cards");
        Phone.press("Back", "Customers");
        Phone.press("Back", "TimeCard");
    }

    @Test
    public void taskHoursDifferingFromTheCardAreReportedOrTakenByTheCardWithAutomaticAdjust() throws Exception {
        // Start/end card input with total hours tasks and the automatic adjust off.
        settings(1, 0, false);
        table("Tasks", "Add task", "Sierra");
        customer("Lima");
        Phone.choose("Lima", "New time card");
        Phone.waitFor("New time card");
        date("12/03/2026");
        // Card hours come to (13:00 − 09:00) + (18:00 − 14:00) = 08:00, while the single task will
        // hold 02:00.
        times("09:00", "13:00", "14:00", "18:00");
        Phone.press("Tasks", "Tasks");
        Phone.press("Add task", "Add Task");
        Phone.select("Task", "Sierra");
        set("Hours", "02:00");
        Phone.press("Save", "Tasks");
        Phone.press("Back", "New time card");
        // With adjust off, Save reports the mismatch with both totals. Dismissing returns to
        // Customers and the card is kept, as the later search for 12-Mar shows.
        assertEquals("Alert 'Information': The task hours differ from the time card hours. TimeCard:08:00 Tasks:02:00", Phone.press("Save", "differ"));
        Phone.dismiss("Customers");
        Phone.press("Back", "TimeCard");
        // The main menu must be on screen before settings is called, hence the Back just above.
        settings(1, 0, true);
        Phone.choose("Lima", "Time cards");
        Phone.waitFor("Time cards");
        Phone.choose("12-Mar", "Details");
        Phone.waitFor("Edit time card");
        Phone.press("Tasks", "Tasks");
        Phone.press("Back", "Edit time card");
        // With adjust on, passing through Tasks and saving gives the card the task total, 02:00,
        // in place of its 08:00.
        assertEquals("CardListScreen 'Lima\nTime cards' [Date   Hours] [12-Mar 02:00]", Phone.press("Save", "Time cards"));
        Phone.press("Back", "Customers");
        Phone.press("Back", "TimeCard");
    }
}
