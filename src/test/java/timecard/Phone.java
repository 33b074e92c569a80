package timecard;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet from the built JAD in MicroEmulator's headless mode (in-memory record stores)
 * and works its screens the way the emulator's soft keys do. One MIDlet per test JVM.
 */
public final class Phone {
    private static boolean started;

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

    /** Dismisses the alert showing now. */
    public static void dismiss() throws Exception {
        Displayable d = current();
        if (!(d instanceof Alert)) {
            throw new AssertionError("no alert; showing " + describe(d));
        }
        display().commandAction(Alert.DISMISS_COMMAND, d);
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
}
