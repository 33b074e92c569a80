/*
 * Changes every setting, saves, exits and restarts the MIDlet in the same JVM to check that the
 * settings are kept. It then restarts twice with the installation date in Parameters3 moved 11 and
 * then 16 days back, to check the trial warning and the expiry. Each restart rewrites that record
 * first and then has the emulator start the MIDlet again, so the new start reads the edited date.
 */
package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Exit, then start-up checks: the emulator keeps its record stores when the MIDlet is started again
 * in the same JVM, so each start reads what the one before saved, with the installation date set back.
 */
public class TrialTest {
    @Test
    public void settingsHoldAfterExitAndRestartThenTrialWarningThenExpiry() throws Exception {
        Phone.menu();
        Phone.choose("Settings", "Ok");
        Form form = (Form) Phone.waitFor("Settings");
        Thread.sleep(200);
        change(form);
        // After change(), the language is still set to a known option, Norsk.
        Phone.select("Language", "Norsk");
        // Taken before Save, so it is the form as the user left it.
        String saved = values(form);
        Phone.press("Save");
        exit();

        // No days back: the date is reset to now, so no trial alert comes up.
        restart(0);
        Phone.waitFor("Customers");
        Phone.press("Back", "TimeCard");
        Phone.choose("Settings", "Ok");
        // Texts, choice selections and dates must all come back as saved.
        assertEquals(saved, values((Form) Phone.waitFor("Settings")));
        Phone.press("Back");
        exit();

        // From 15 trial days, 11 days back leaves 15 - 11 = 4.
        restart(11);
        Phone.waitFor("Days left: 4");
        Phone.dismiss("TimeCard");
        exit();

        // Sixteen days back passes the 15-day trial.
        restart(16);
        Phone.waitFor("The evaluation period has expired");
        Phone.press("Back");
        // Polls up to 100 × 50 ms = 5 s for the alert to give way to Settings.
        for (int i = 0; i < 100 && Phone.current() instanceof Alert; i++) {
            Thread.sleep(50);
        }
        assertEquals("Settings", Phone.current().getTitle());
        Phone.press("Back", "TimeCard");
        Phone.choose("Customers", "Ok");
        // Customers is refused with the same alert after expiry.
        Phone.waitFor("The evaluation period has expired");
        Phone.press("Back", "TimeCard");
    }

    /** Exit asks first: Back keeps the MIDlet, Yes ends it. */
    private static void exit() throws Exception {
        Phone.waitFor("TimeCard");
        Phone.press("Exit");
        // The confirmation form's single item has an empty label, hence the leading "=".
        assertEquals("=Do you want to exit TimeCard?\n", Phone.text((Form) Phone.waitFor("Info")));
        Phone.press("Back", "TimeCard");
        Phone.press("Exit", "Info");
        // Yes ends the MIDlet and the emulator shows its launcher.
        Phone.press("Yes", "Launcher");
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("timecard"));
    }

    /** Sets the stored installation date daysAgo days back, then starts the MIDlet again. */
    private static void restart(int daysAgo) throws Exception {
        // Opens without creating; the earlier saves made the record.
        RecordStore store = RecordStore.openRecordStore("Parameters3", false);
        String record = new String(store.getRecord(1));
        // A 13-digit millisecond count plus the 37 zeros is exactly 50 characters. The last 50 are
        // kept, which zero-pads the time to the width of the field at 304..354. The L keeps the
        // day product in long.
        String date = "0000000000000000000000000000000000000" + (System.currentTimeMillis() - daysAgo * 86400000L);
        record = record.substring(0, 304) + date.substring(date.length() - 50) + record.substring(354);
        store.setRecord(1, record.getBytes(), 0, record.length());
        store.closeRecordStore();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }

    /** Gives every setting but the licence key a value other than the one shown. */
    private static void change(Form form) {
        // Numeric fields get "6" and other text fields get "2" appended. An exclusive choice group
        // moves to the next option, wrapping from last to first. Date fields move 1,800,000 ms,
        // which is 30 minutes.
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && !"License key".equals(item.getLabel())) {
                TextField field = (TextField) item;
                field.setString(field.getConstraints() == TextField.NUMERIC ? "6" : field.getString() + "2");
            } else if (item instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) item;
                if (group.getSelectedIndex() != -1) {
                    group.setSelectedIndex((group.getSelectedIndex() + 1) % group.size(), true);
                }
                // In MIDP, getSelectedIndex is -1 for a multiple-choice group, so this loop flips
                // each of its options. An exclusive group already has a selection and skips the
                // loop.
                for (int j = 0; group.getSelectedIndex() == -1 && j < group.size(); j++) {
                    group.setSelectedIndex(j, !group.isSelected(j));
                }
            } else if (item instanceof DateField) {
                ((DateField) item).setDate(new Date(((DateField) item).getDate().getTime() + 1800000L));
            }
        }
    }

    /**
     * Phone.text alone omits choice and date values, so this adds one digit per option, for
     * example "010" when the second of three is selected, and each date in whole minutes.
     */
    private static String values(Form form) {
        StringBuffer sb = new StringBuffer(Phone.text(form));
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup) {
                ChoiceGroup group = (ChoiceGroup) form.get(i);
                for (int j = 0; j < group.size(); j++) {
                    sb.append(group.isSelected(j) ? '1' : '0');
                }
            } else if (form.get(i) instanceof DateField) {
                sb.append(' ').append(((DateField) form.get(i)).getDate().getTime() / 60000);
            }
        }
        return sb.toString();
    }
}
