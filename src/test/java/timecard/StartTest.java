/*
 * Checks the first start: after the splash and the Help form, the main menu has eight rows, and
 * the Info form shows v.2.0 with 15 trial days left.
 */
package timecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenWelcomeThenMainMenuWithTheTrialDaysLeft() throws Exception {
        List menu = (List) Phone.menu();
        assertEquals(8, menu.size());
        Phone.choose("Information", "Ok");
        Form about = (Form) Phone.waitFor("Info");
        String text = Phone.text(about);
        assertTrue(text, text.indexOf("v.2.0") != -1);
        assertTrue(text, text.indexOf("left: 15") != -1);
    }
}
