/*
 * Runs the service in stubs/WebService.java as a separate java process and sends the program's
 * HTTP traffic to it through the http.proxyHost and http.proxyPort properties. Get Tables, Send
 * and Check for updates are then checked through the screens. The process writes a line per
 * request and per stored record into a temporary file, which served() reads so tests can see what
 * was posted. The tests run in name order: the first two set the web-service login, the download
 * brings the customers and task list used by the send test, and the last test restarts the process
 * with other versions and finally stops it.
 */
package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Get Tables, Send and Check for update through the program's screens against the stand-in
 * stubs/WebService.java, reached through the HTTP proxy setting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WebServiceTest {
    /**
     * The running service; the update test replaces it twice and stops it.
     */
    private static Process service;
    /**
     * The output file of the latest process; each start creates a new one.
     */
    private static File output;

    @BeforeClass
    public static void startServiceAndMidlet() throws Exception {
        service = startService();
        Phone.menu();
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    @Test
    public void a_getTablesNeedsTheWebServiceSettingAndShowsARefusedLogin() throws Exception {
        // The web service has not been chosen in Settings yet.
        assertTrue(getTables().startsWith("To download the tables, choose the web service"));
        settings("tester", "wrong");
        // The service refuses this password.
        assertEquals("Wrong user or password", getTables());
    }

    @Test
    public void b_getTablesPutsTheServiceTablesInTheProgramsLists() throws Exception {
        settings("tester", "test123");
        assertEquals("Import completed", getTables());
        Phone.choose("Tables", "Ok");
        Phone.waitFor("Tables");
        // One downloaded row expected in each table list, paired with that list's title.
        String[][] expected = {{"Projects", "Website redesign"}, {"Tasks", "Development"}, {"Expenses", "Parking & tolls"}};
        for (String[] e : expected) {
            Phone.choose(e[0], "Ok");
            String list = Phone.describe(Phone.waitFor(e[0]));
            assertTrue(list, list.indexOf("[" + e[1] + "]") != -1);
            Phone.press("Back", "Tables");
        }
        Phone.press("Back", "TimeCard");
        Phone.choose("Customers", "Ok");
        String customers = Phone.describe(Phone.waitFor("Customers"));
        // The list ends with the three downloaded customers, including names with characters that
        // need escaping.
        assertTrue(customers, customers.endsWith("[Blue Lake Hotel] [Northwind Traders] [Smith & Sons <Ltd>]"));
    }

    @Test
    public void c_sendPostsEachCardItsTasksAndEachUnsentExpenseOnce() throws Exception {
        // Northwind exists only because the download test fetched it.
        Phone.choose("Northwind", "New time card");
        Phone.waitFor("New time card");
        Phone.press("Tasks", "Tasks");
        Phone.press("Add task", "Add Task");
        Phone.select("Task", "Design & review");
        Phone.press("Save", "Tasks"); // a task for one hour
        Phone.press("Back", "New time card");
        // One hour of tasks against an eight-hour card brings up an alert saying the hours differ;
        // it is dismissed back to Customers.
        Phone.press("Save", "differ"); // one hour of tasks on an eight-hour card
        Phone.dismiss("Customers");
        Phone.choose("Northwind", "New expense");
        Phone.waitFor("New expense");
        Phone.type("Amount", "7.20");
        Phone.press("Save", "Customers");
        Phone.press("Back", "TimeCard");
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The first send posts the card, its task and the expense.
        String first = send();
        assertTrue(first, first.indexOf("Sent TimeCard(0)=Northwind Traders " + today) != -1);
        assertTrue(first, first.indexOf("Sent Task(0)=Northwind Traders " + today + " Design & review") != -1);
        assertTrue(first, first.indexOf("Sent Expense(0)=Northwind Traders " + today) != -1);
        String second = send();
        // Nothing already sent is posted again.
        assertTrue(second, second.indexOf("Expense") == -1 && second.indexOf("TimeCard(") == -1);
        String served = served();
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The service logs dates as yyyyMMdd; 09:00 is the card's default entrance time.
        assertTrue(served, served.indexOf("CustomerId=2, Date=" + date + ", Entrance1=09:00") != -1);
        assertTrue(served, served.indexOf("DateTimeSheet=" + date + ", Deleted=0") != -1);
        assertTrue(served, served.indexOf("TaskDescription=Design & review, TaskId=104") != -1);
        // Splitting on the marker yields 2 parts only when it occurs exactly once.
        assertEquals(served, 2, served.split("NewTimeSheet user=tester").length);
        // The service shows the amount zero-padded, so 7.20 appears as 0007.20.
        assertTrue(served, served.indexOf("{Amount=0007.20, CustomerDescription=Northwind Traders, CustomerId=2") != -1);
        assertEquals(served, 2, served.split("NewExpense user=tester").length);
    }

    @Test
    public void d_checkForUpdateTellsANewerVersionWithItsTextOrTheLastVersionOrItsErrorAndTheMenuGoesOn() throws Exception {
        // The default process reports version 2.1, which is newer than the program's 2.0.
        assertTrue(checkForUpdate().startsWith("A new version of TimeCard is available: 2.1;A newer version is available"));
        service.destroy();
        service = startService("-Dwebservice.version=10.0");
        assertTrue(checkForUpdate().startsWith("A new version of TimeCard is available: 10.0;"));
        service.destroy();
        service = startService("-Dwebservice.version=2.0");
        // A service reporting 2.0, the program's own version, means there is nothing newer.
        assertEquals("You have the latest version of TimeCard", checkForUpdate());
        service.destroy();
        // Waiting for the process to end ensures the next request finds nothing listening.
        service.waitFor();
        String error = checkForUpdate();
        assertTrue(error, error.startsWith("checkUpdateCommand.Exception"));
        // After the error the main menu must still work.
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
    }

    /** Starts the stand-in on a free port, its output going to a file, and sends the program's HTTP requests to it. */
    private static Process startService(String... properties) throws Exception {
        int port = Phone.freePort();
        output = File.createTempFile("webservice", ".txt");
        output.deleteOnExit();
        // The JDK's java launcher runs the source file directly. The properties come before the
        // file so they become the service's system properties.
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(Arrays.asList(properties));
        command.add("stubs/WebService.java");
        command.add(String.valueOf(port));
        // stderr is merged into the same file, so startup failures show in served().
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        long end = System.currentTimeMillis() + 30000;
        // Waits up to 30 s for the start line, and fails early if the process dies.
        while (served().indexOf("WebService on port") == -1) {
            assertTrue(served(), p.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // Set only once the service is ready, so the program's HTTP requests reach it on this
        // port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return p;
    }

    /** What the stand-in has printed: a line for each request and each record it stored. */
    private static String served() throws Exception {
        return new String(Files.readAllBytes(output.toPath()), "UTF-8");
    }

    private static void settings(String user, String password) throws Exception {
        Phone.choose("Settings", "Ok");
        Form f = (Form) Phone.waitFor("Settings");
        ((ChoiceGroup) f.get(1)).setSelectedIndex(1, true);
        Phone.type("Web service user (optional)", user);
        Phone.type("Web service password (optional)", password);
        Phone.press("Save", "TimeCard");
    }

    /** Main menu -> Tables -> Download tables; gives the text of the alert that ends it. */
    private static String getTables() throws Exception {
        Phone.choose("Tables", "Ok");
        Phone.waitFor("Tables");
        // The command sits on the Tables screen, not on the main menu.
        Phone.press("Download tables");
        return alertText();
    }

    private static String checkForUpdate() throws Exception {
        // Pressed on the main menu, where alertText() leaves each test.
        Phone.press("Check for updates");
        return alertText();
    }

    /** The text of the alert showing once the screen changes settle; dismissed back to the main menu. */
    private static String alertText() throws Exception {
        // Lets the request finish and its alert appear before the alert is read.
        Phone.settle();
        Alert alert = (Alert) Phone.current();
        String text = alert.getString();
        Phone.dismiss();
        Phone.settle();
        // A download alert returns to Tables, which needs one more Back; the update check returns
        // straight to the menu.
        if (Phone.current().getTitle().equals("Tables")) {
            Phone.press("Back");
        }
        Phone.waitFor("TimeCard");
        return text;
    }

    /** Main menu -> Send -> Ok; gives the form's text, back on the main menu. */
    private static String send() throws Exception {
        Phone.choose("Send", "Ok");
        Form f = (Form) Phone.waitFor("Send");
        Phone.press("Ok");
        // The form keeps its result items after Back, so its text is read once the main menu
        // shows.
        Phone.settle();
        Phone.press("Back", "TimeCard");
        return Phone.text(f);
    }
}
