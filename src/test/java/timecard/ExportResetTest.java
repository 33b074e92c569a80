package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in name order: the reset test deletes what the export test entered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExportResetTest {
    /** What the emulator serves as file:///c/, the default import/export path. */
    private static final File ROOT = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

    @Test
    public void a_exportWritesOneHtmlFileThenCardTaskAndExpenseCsvFiles() throws Exception {
        Phone.menu();
        Phone.choose("Tables", "Ok");
        Phone.waitFor("Tables");
        Phone.choose("Tasks", "Ok");
        Phone.waitFor("Tasks");
        Phone.enter("Add task", "Design", "Tasks");
        Phone.press("Back", "Tables");
        Phone.press("Back", "TimeCard");
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
        Phone.enter("Add customer", "ACME", "Customers");
        Phone.dated("ACME", "New time card", 5, 3, 2024);
        Phone.press("Tasks", "Tasks");
        Phone.press("Add task", "Add Task");
        // The task is saved without picking a task, and the CSV below shows it stored as Design
        // with 01:00.
        Phone.press("Save", "Tasks");
        Phone.press("Back", "New time card");
        // The card keeps its default times, 08:00 in all, while the task has 01:00, so Save brings
        // up the differ notice.
        Phone.press("Save", "The task hours differ");
        Phone.dismiss();
        Phone.dated("ACME", "New expense", 7, 3, 2024);
        Phone.type("Amount", "12.50");
        Phone.press("Save", "Customers");
        Phone.press("Back");

        // Export with the default settings writes one HTML file holding the card date, the task
        // and the padded amount.
        String html = read(export()[0]);
        assertTrue(html, html.indexOf("<TD>05/03/2024</TD>") != -1 && html.indexOf("<TD>Design</TD>") != -1 && html.indexOf("0012.50") != -1);
        Phone.choose("Settings", "Ok");
        Form settings = (Form) Phone.waitFor("Settings");
        Thread.sleep(200);
        ((ChoiceGroup) settings.get(10)).setSelectedIndex(1, true);
        // Saving the changed choice makes the next export write three CSV files in place of HTML.
        Phone.press("Save");
        File[] csv = export();
        assertEquals(3, csv.length);
        // Files are taken in name order; [1] is the second line of each file, the first data row.
        assertEquals("1001;ACME;05/03/2024;09:00;13:00;14:00;18:00;08:00;;;", read(csv[0]).split("\n")[1].trim());
        assertEquals("1001;ACME;07/03/2024;1001;Travel;0012.50;1001;None;;", read(csv[1]).split("\n")[1].trim());
        assertEquals("1001;ACME;05/03/2024;1001;None;1001;Design;01:00", read(csv[2]).split("\n")[1].trim());
    }

    @Test
    public void b_resetAsksFirstThenBackKeepsAndYesDeletesCardsTasksAndExpenses() throws Exception {
        Phone.menu();
        Phone.choose("Customers", "Ok");
        // A new expense marks the data unsent again, so Reset must warn before asking.
        Phone.dated("ACME", "New expense", 8, 3, 2024);
        Phone.type("Amount", "3");
        Phone.press("Save", "Customers");
        Phone.press("Back", "TimeCard");
        Phone.choose("Reset", "Ok");
        Form confirm = (Form) Phone.waitFor("Info");
        assertEquals("Warning: some data has not been sent yet.", ((StringItem) confirm.get(0)).getText());
        // Back from the confirmation keeps all three record stores.
        Phone.press("Back", "TimeCard");
        List stores = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(stores.toString(), stores.containsAll(Arrays.asList("TimeCard", "CardTasks", "ExpenseCard")));
        Phone.choose("Reset", "Ok");
        Phone.waitFor("Info");
        Phone.press("Yes", "have been deleted");
        Phone.dismiss("TimeCard");
        stores = Arrays.asList(RecordStore.listRecordStores());
        // Yes deletes the card, task and expense stores, but the Customers store remains.
        assertTrue(stores.toString(), stores.contains("Customers") && !stores.contains("TimeCard") && !stores.contains("CardTasks") && !stores.contains("ExpenseCard"));
    }

    @Test
    public void c_informationViewsTheLogAndSavesItToTheExportPath() throws Exception {
        Phone.menu();
        File log = new File(ROOT, "TimeCard.log");
        // Any earlier log is deleted first, so the file compared below can only come from this
        // save.
        log.delete();
        Phone.choose("Information", "Ok");
        Phone.waitFor("Info");
        Phone.press("View Log");
        String shown = ((StringItem) ((Form) Phone.waitFor("View Log")).get(0)).getText();
        assertTrue(shown, shown.indexOf("INFO:Registration Key:") != -1);
        Phone.press("Save Log", "Log Saved in file:///c");
        // The saved file holds exactly the text shown in View Log; read also deletes it.
        assertEquals(shown, read(log));
        Phone.dismiss("Info");
        Phone.press("Back", "TimeCard");
        Phone.choose("Settings", "Ok");
        Phone.waitFor("Settings");
        // With the folder changed to a path that does not exist, the next Save Log must report Log
        // not saved.
        Phone.type("Import/export folder", "file:///c/missing");
        Phone.press("Save", "TimeCard");
        Phone.choose("Information", "Ok");
        Phone.waitFor("Info");
        Phone.press("View Log");
        Phone.waitFor("View Log");
        Phone.press("Save Log", "Log not saved");
        Phone.dismiss("Info");
        Phone.press("Back", "TimeCard");
    }

    /** Exports from the main menu and returns the new files, sorted by name. */
    private static File[] export() throws Exception {
        Phone.waitFor("TimeCard");
        // Files already in ROOT are noted first, so only files written by this export are
        // returned.
        List before = Arrays.asList(ROOT.list());
        Phone.choose("Export", "Ok");
        Phone.waitFor("Data exported to file:///c");
        Phone.dismiss("TimeCard");
        List made = new ArrayList();
        String[] now = ROOT.list();
        // Sorting by name lets callers index the CSV files in a fixed order.
        Arrays.sort(now);
        for (int i = 0; i < now.length; i++) {
            if (!before.contains(now[i])) {
                made.add(new File(ROOT, now[i]));
            }
        }
        return (File[]) made.toArray(new File[0]);
    }

    private static String read(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()));
        file.delete();
        return text;
    }
}
