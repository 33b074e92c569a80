/*
 * Runs GreenMail as an SMTP server on a free loopback port with one login, enters one card and one
 * expense for Acme, and then drives the Send and Send Log screens against that server. The tests
 * run in name order. The first test's failed sends leave the data unsent and put the connection
 * error in the log that the last test mails. The successful send becomes received message 0 and
 * the log message becomes message 1.
 */
package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Send by e-mail and Send Log through the program's SMTP client, against GreenMail on a free loopback port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendMailTest {
    /**
     * Shared by all tests, started once before them and stopped once after.
     */
    private static GreenMail mail;
    /**
     * The port GreenMail listens on; the first test also takes a second free port where nothing
     * listens.
     */
    private static int port;

    @BeforeClass
    public static void startMailAndEnterData() throws Exception {
        port = Phone.freePort();
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        // Login "tc"/"secret" is the only credential the server accepts.
        mail.withConfiguration(GreenMailConfiguration.aConfig().withUser("boss@example.test", "tc", "secret"));
        mail.start();
        Phone.menu();
        Phone.choose("Customers", "Ok");
        Phone.waitFor("Customers");
        Phone.enter("Add customer", "Acme", "Customers");
        Phone.choose("Acme", "New time card");
        Phone.waitFor("New time card");
        // The card is saved with the form's default values.
        Phone.press("Save", "Customers");
        Phone.choose("Acme", "New expense");
        Phone.waitFor("New expense");
        Phone.type("Amount", "12.50");
        Phone.press("Save", "Customers");
        Phone.press("Back", "TimeCard");
    }

    @AfterClass
    public static void stopMail() {
        mail.stop();
    }

    @Test
    public void a_unreachableServerOrRefusedLoginLeavesTheErrorOnTheFormAndTheDataUnsent() throws Exception {
        // Nothing listens on a freshly freed port, so the connection is refused before any login
        // is tried.
        settings(Phone.freePort(), "", "");
        String text = send();
        assertTrue(text, text.indexOf("Connection refused") != -1);
        // The server answers the wrong password with SMTP code 535.
        settings(port, "tc", "wrong");
        text = send();
        assertTrue(text, text.indexOf("SMTP error: 535") != -1);
        // Neither failure marks the data sent, and nothing reached the server.
        assertEquals("N", Phone.sent());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    public void b_sendMailsTheCardsAndExpensesWithLoginAndMarksThemSent() throws Exception {
        settings(port, "tc", "secret");
        String text = send();
        assertTrue(text, text.indexOf("Message sent") != -1);
        assertEquals("Y", Phone.sent());
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("me@example.test", m.getFrom()[0].toString());
        assertEquals("boss@example.test", m.getAllRecipients()[0].toString());
        // The subject carries today's date as dd/MM/yyyy, so the expected value is built from the
        // clock.
        assertEquals("TimeCard data of " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), m.getSubject());
        Multipart parts = (Multipart) m.getContent();
        // The message has a text body followed by three attachments.
        assertEquals(4, parts.getCount());
        assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).startsWith("Attached are the time cards"));
        String[] names = {"timecard.html", "timecard-cards.csv", "timecard-expenses.csv"};
        for (int i = 0; i < 3; i++) {
            Part part = parts.getBodyPart(i + 1);
            assertEquals(names[i], part.getFileName());
            assertTrue(names[i], content(part).indexOf("Acme") != -1);
        }
        // Part 3 is the expenses CSV, which must hold the 12.50 entered at start.
        assertTrue(content(parts.getBodyPart(3)).indexOf("12.50") != -1);
    }

    @Test
    public void c_sendLogMailsTheLogToTheHelpdesk() throws Exception {
        Phone.choose("Information", "Ok");
        Phone.waitFor("Info");
        Phone.press("View Log", "View Log");
        // Send Log goes straight back to the main menu once it is done.
        Phone.press("Send Log", "TimeCard");
        MimeMessage m = mail.getReceivedMessages()[1];
        assertEquals("helpdesk@vendor.example", m.getAllRecipients()[0].toString());
        Part log = ((Multipart) m.getContent()).getBodyPart(1);
        assertEquals("timecard.log", log.getFileName());
        // The log still holds the error from the first test's refused connection.
        assertTrue(content(log).indexOf("ERROR:Send data java.net.ConnectException") != -1);
    }

    private static void settings(int smtpPort, String user, String password) throws Exception {
        Phone.choose("Settings", "Ok");
        Form f = (Form) Phone.waitFor("Settings");
        ((ChoiceGroup) f.get(1)).setSelectedIndex(0, true);
        // Host and port go together in the server field.
        Phone.type("SMTP server", "127.0.0.1:" + smtpPort);
        Phone.type("Sender e-mail", "me@example.test");
        Phone.type("Recipient e-mail", "boss@example.test");
        Phone.type("SMTP user (optional)", user);
        Phone.type("SMTP password (optional)", password);
        Phone.press("Save", "TimeCard");
    }

    /** Main menu -> Send -> Ok; gives the form's text once the send (which shows the card and expense lists on the way) has ended, back on the main menu. */
    private static String send() throws Exception {
        Phone.choose("Send", "Ok");
        Form f = (Form) Phone.waitFor("Send");
        Phone.press("Ok");
        // Waits until the screen changes queued by the send have been made.
        Phone.settle();
        // The form's text is read before any alert is dismissed.
        String text = Phone.text(f);
        if (Phone.current() instanceof Alert) {
            Phone.dismiss(); // a failure also shows its error in an alert, which leads back to the form
            Phone.settle();
        }
        // Whether the send worked or failed, the form must be showing again.
        assertTrue(Phone.current() == f);
        Phone.press("Back", "TimeCard");
        return text;
    }

    private static String content(Part part) throws Exception {
        // Attachments are decoded as UTF-8.
        return new String(part.getInputStream().readAllBytes(), "UTF-8");
    }
}
