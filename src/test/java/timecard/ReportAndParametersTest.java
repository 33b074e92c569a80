/*
 * Drives the MIDlet through the Phone helpers to check the monthly reports, the settings form and
 * the licence key field, and reads the stored parameters record directly to see what Save wrote.
 * The tests run in name order and share one MIDlet and its in-memory record stores. The ACME cards
 * and expenses entered by the first test are what the second test's report recalculates. The
 * second test switches the menu language and then switches it back, so the third test finds
 * English labels again. Each test starts from the main menu and ends back on it.
 */
package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in name order: the settings test reads the cards that the report test entered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportAndParametersTest {
    @Test
    public void a_reportSumsHoursAndDaysAndExpensesPerMonthAndShowsLaterData() throws Exception {
        Phone.menu();
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
        // The new customer becomes the row that entry() later picks by its "ACME" prefix.
        Phone.enter("Add customer", "ACME", "Customers");
        entry("New time card", 5, 3, 2024, null);
        entry("New time card", 2, 4, 2024, null);
        entry("New expense", 7, 3, 2024, "12.50");
        entry("New expense", 7, 4, 2024, "3");
        // Back leaves the customer list, and report() then waits for the main menu before choosing
        // its row.
        Phone.press("Back");
        // Each card is one day at the default of 8 hours, so March and April each show 08:00 (1.0)
        // and the total is 16:00 (2.0). The expenses add up as 12.50 + 3 = 15.50, with April
        // listed above March.
        assertEquals("ACME\nMonth      Hours\nMar-2024 08:00 (1.0)\nApr-2024 08:00 (1.0)\nTotal    16:00 (2.0)\n"
                + "ACME\nMonth    Total expenses\nApr-2024 3.00\nMar-2024 12.50\nTotal    15.50\n", report("Reports"));
        Phone.press("Back", "TimeCard");
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
        // A card added after the first report has to appear in a fresh one: April grows to 16:00
        // (2.0) and the total to 24:00 (3.0).
        entry("New time card", 3, 4, 2024, null);
        Phone.press("Back");
        // Only the start is checked, because the expenses part is the same as before.
        assertTrue(report("Reports").startsWith("ACME\nMonth      Hours\nMar-2024 08:00 (1.0)\nApr-2024 16:00 (2.0)\nTotal    24:00 (3.0)\n"));
        Phone.press("Back");
    }

    @Test
    public void b_settingsSaveRelabelsTheMenuAppliesLogLevelAndHoursPerDayAndBackDiscards() throws Exception {
        Phone.menu();
        Form form = settings("Settings");
        // The field must be restricted to digits.
        assertEquals("Hours per day is numeric", TextField.NUMERIC, ((TextField) Phone.item("Working hours per day")).getConstraints());
        // These are the values shown before anything has been saved.
        assertTrue(Phone.text(form).indexOf("SMTP server=smtp.myoperator.com\n") != -1);
        assertTrue(Phone.text(form).indexOf("Working hours per day=8\n") != -1);
        Phone.type("SMTP server", "mail.example.org");
        Phone.type("Working hours per day", "4");
        ((ChoiceGroup) Phone.item("Log level")).setSelectedIndex(4, true);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        // Save goes back to the main menu, now relabelled in the language picked in the form's
        // first choice group, so its first row reads "Clienti".
        Phone.press("Save", "TimeCard");
        assertEquals("Clienti", ((javax.microedition.lcdui.List) Phone.current()).getString(0));
        // The record is fixed-width. Character 0 matches the chosen index 0, the SMTP server is
        // padded within 21..71, hours per day sits at 303, and log level index 4 is stored as "04"
        // at 455..457.
        String stored = record();
        assertEquals("0", stored.substring(0, 1));
        assertEquals("mail.example.org", stored.substring(21, 71).trim());
        assertEquals("4", stored.substring(303, 304));
        assertEquals("04", stored.substring(455, 457));
        // With 4 hours per day, the three 8-hour cards still total 24:00 but now count as 24 / 4 =
        // 6.0 days.
        assertTrue(report("Report").indexOf("24:00 (6.0)\n") != -1);
        Phone.press("Back", "TimeCard");
        Phone.choose("Informazioni", "Ok");
        Phone.waitFor("Info");
        // Log level index 4 lets calculateCards, which the report just ran, write DEBUG lines to
        // the log.
        Phone.press("View Log");
        assertTrue(Phone.text((Form) Phone.waitFor("View Log")).indexOf("DEBUG:calculateCards") != -1);
        Phone.press("Back");
        // The SMTP field is set directly and hours per day is emptied. Save refuses with a
        // required-field alert, and Back then leaves without saving.
        form = settings("Impostazioni");
        ((TextField) form.get(4)).setString("discarded.example.org");
        Phone.type("Ore lavorative al giorno", "");
        Phone.press("Salva", "Campo obbligatorio");
        Phone.dismiss("Impostazioni");
        Phone.press("Indietro");
        form = settings("Impostazioni");
        // The discarded edit left the saved server in place.
        assertEquals("mail.example.org", ((TextField) form.get(4)).getString());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        // Index 1 of the first choice group restores English for the tests that follow.
        Phone.press("Salva", "TimeCard");
        assertEquals("Customers", ((javax.microedition.lcdui.List) Phone.current()).getString(0));
    }

    @Test
    public void c_unregisteredCopyShowsItsKeyAndAWrongLicenceFromTheFileIsRefused() throws Exception {
        Phone.menu();
        Form form = settings("Settings");
        String stored = record();
        // The registration code shown on the form is the 30 characters stored at 173..203.
        assertTrue(Phone.text(form).indexOf("Registration code=" + stored.substring(173, 203).trim() + "\n") != -1);
        // This file is written into the emulator's root c before the License key field's command
        // is fired, and the field then shows the file's text.
        File lic = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/TimeCard.lic");
        FileOutputStream out = new FileOutputStream(lic);
        out.write("ABCDEF00000000000000000000000000000000GH\n".getBytes());
        out.close();
        Item key = Phone.item("License key");
        // MIDP has no public getter for an item's command listener or its commands, so reflection
        // reaches the emulator's private members to fire the field's first command as a key press
        // would.
        Method listener = Item.class.getDeclaredMethod("getItemCommandListener");
        listener.setAccessible(true);
        Field commands = Item.class.getDeclaredField("commands");
        commands.setAccessible(true);
        ((ItemCommandListener) listener.invoke(key)).commandAction((Command) ((Vector) commands.get(key)).elementAt(0), key);
        lic.delete();
        assertEquals("ABCDEF00000000000000000000000000000000GH", ((TextField) key).getString());
        // Save rejects the key with an alert and stays on Settings.
        Phone.press("Save", "The license key is not valid");
        Phone.dismiss("Settings");
        Phone.press("Back", "TimeCard");
        // An unchanged record shows that the refused Save wrote nothing.
        assertEquals(stored, record());
    }

    /** Enters a card or an expense for the selected customer on the given date. */
    private static void entry(String command, int d, int m, int y, String amount) throws Exception {
        // Phone.dated waits for the customer list, opens the form on the ACME row and sets its
        // date item.
        Phone.dated("ACME", command, d, m, y);
        // Only expenses take an amount; cards keep their default values.
        if (amount != null) {
            Phone.type("Amount", amount);
        }
        Phone.press("Save", "Customers");
    }

    /**
     * Returns the texts of form items 0 and 2, the hours part and the expenses part, one after the
     * other; item 1 is skipped.
     */
    private static String report(String title) throws Exception {
        Phone.waitFor("TimeCard");
        Phone.choose(title, "Ok");
        Form form = (Form) Phone.waitFor(title);
        return ((StringItem) form.get(0)).getText() + ((StringItem) form.get(2)).getText();
    }

    private static Form settings(String title) throws Exception {
        Phone.waitFor("TimeCard");
        Phone.choose(title, "Ok");
        Form form = (Form) Phone.waitFor(title);
        // A short pause after the form appears, like the one in Phone.dated, before its items are
        // read or set.
        Thread.sleep(200);
        return form;
    }

    /** The stored parameters record, as the program reads it at start. */
    private static String record() throws Exception {
        // With false the store is not created, so the call throws if the program has never saved
        // its parameters.
        RecordStore store = RecordStore.openRecordStore("Parameters3", false);
        try {
            return new String(store.getRecord(1));
        } finally {
            // The store is closed even when getRecord throws.
            store.closeRecordStore();
        }
    }
}
