package timecard;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet from the built JAD in MicroEmulator's headless mode (in-memory record stores)
 * and works its screens the way the emulator's soft keys do. One MIDlet per test JVM.
 */
public final class Phone {
    private static boolean started;
    private static boolean helped;

    private Phone() {
    }

    /** Starts the MIDlet once and waits for the main menu, passing the start-up alerts. */
    public static synchronized void start() throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {new File(System.getProperty("timecard.jad", "target/TimeCard.jad")).getAbsolutePath()});
            started = true;
            // The splash leaves by itself after 2 s; should the host's timer miss that, a key
            // press leaves it as it would for a user.
            long end = System.currentTimeMillis() + 6000;
            while (current() == null || current() instanceof javax.microedition.lcdui.Canvas) {
                if (System.currentTimeMillis() > end) {
                    display().keyPressed(-5);
                    break;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Starts the MIDlet once, passes the first-run Help form once and waits for the main menu. */
    public static synchronized Displayable menu() throws Exception {
        start();
        if (!helped) {
            waitFor("Help");
            press("OK");
            helped = true;
        }
        return waitFor("TimeCard");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 10 s for a screen whose title (or alert text) holds text. */
    public static Displayable waitFor(String text) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && (contains(d.getTitle(), text) || (d instanceof Alert && contains(((Alert) d).getString(), text)))) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen with \"" + text + "\"; showing " + describe(current()));
    }

    private static boolean contains(String s, String text) {
        return s != null && s.indexOf(text) != -1;
    }

    public static String describe(Displayable d) {
        if (d == null) {
            return "nothing";
        }
        StringBuffer sb = new StringBuffer(d.getClass().getSimpleName() + " '" + d.getTitle() + "'");
        if (d instanceof Alert) {
            sb.append(": ").append(((Alert) d).getString());
        }
        if (d instanceof List) {
            for (int i = 0; i < ((List) d).size(); i++) {
                sb.append(" [").append(((List) d).getString(i)).append("]");
            }
        }
        if (d instanceof Form) {
            sb.append(" ").append(text((Form) d));
        }
        return sb.toString();
    }

    /** The labels and texts of a form's items. */
    public static String text(Form form) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            sb.append(item.getLabel()).append('=');
            if (item instanceof StringItem) {
                sb.append(((StringItem) item).getText());
            } else if (item instanceof TextField) {
                sb.append(((TextField) item).getString());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public static Command command(Displayable d, String label) throws Exception {
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        throw new AssertionError("no command " + label + " on " + describe(d));
    }

    /** Presses the soft key labelled label on the current screen. */
    public static void press(String label) throws Exception {
        Displayable d = current();
        display().commandAction(command(d, label), d);
    }

    /** Presses label and returns what the screen titled (or alert saying) next shows. */
    public static String press(String label, String next) throws Exception {
        press(label);
        return describe(waitFor(next));
    }

    /** Dismisses the alert showing now. */
    public static void dismiss() throws Exception {
        Displayable d = current();
        if (!(d instanceof Alert)) {
            throw new AssertionError("no alert; showing " + describe(d));
        }
        display().commandAction(Alert.DISMISS_COMMAND, d);
    }

    /** Dismisses the alert showing now and waits for the screen titled next. */
    public static void dismiss(String next) throws Exception {
        dismiss();
        waitFor(next);
    }

    /** Selects the row starting with text on the current list and presses its select key. */
    public static void choose(String text, String selectLabel) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(text)) {
                list.setSelectedIndex(i, true);
                press(selectLabel);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + describe(list));
    }

    /** Types text into the current text box, or into the form's text field labelled label. */
    public static void type(String label, String text) throws Exception {
        Screen s = (Screen) current();
        if (s instanceof TextBox) {
            ((TextBox) s).setString(text);
            return;
        }
        Form form = (Form) s;
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label + " in " + describe(form));
    }

    /** Opens the text box with command, types text, saves and returns what the screen titled (or alert saying) next shows. */
    public static String enter(String command, String text, String next) throws Exception {
        press(command, command);
        type(null, text);
        return press("Save", next);
    }

    /** Opens the form command on the customer row starting with customer and dates it d/m/y. */
    public static void dated(String customer, String command, int d, int m, int y) throws Exception {
        waitFor("Customers");
        Thread.sleep(200);
        choose(customer, command);
        Form form = (Form) waitFor(command);
        Thread.sleep(200);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d);
        ((DateField) form.get(1)).setDate(c.getTime());
    }

    /** The current form's item labelled label (DateField keeps its label in a field of its own). */
    public static Item item(String label) throws Exception {
        Form form = (Form) current();
        Field name = DateField.class.getDeclaredField("label");
        name.setAccessible(true);
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (label.equals(item instanceof DateField ? name.get(item) : item.getLabel())) {
                return item;
            }
        }
        throw new AssertionError(label + " not in " + describe(form));
    }

    /** Selects the option text in the current form's choice group labelled label. */
    public static void select(String label, String text) throws Exception {
        ChoiceGroup group = (ChoiceGroup) item(label);
        for (int i = 0; i < group.size(); i++) {
            if (group.getString(i).equals(text)) {
                group.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError(label + "=" + text + " not in " + describe(current()));
    }

    /** Waits until the screen changes queued so far have been made. */
    public static void settle() throws Exception {
        final Object done = new Object();
        synchronized (done) {
            Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(10000);
        }
    }

    /** The MIDlet's parameters.sent: "N" while some data has not been sent or exported. */
    public static String sent() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object parameters = midlet.getClass().getField("parameters").get(midlet);
        return (String) parameters.getClass().getField("sent").get(parameters);
    }

    /** A loopback port that is free now, for a server a test starts. */
    public static int freePort() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        s.close();
        return s.getLocalPort();
    }
}
