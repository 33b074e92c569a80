/*
 * Command listener that, for any command, shows the screen given at construction, or calls
 * midlet.shutdown when that screen is null.
 */
package timecard.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;

final public class ScreenNavigationListener implements CommandListener {

  private Screen     screen;

  private TimeCardMIDlet midlet;

  public ScreenNavigationListener (TimeCardMIDlet mid, Screen s) {
    midlet = mid;
    screen = s;
  }

  /**
   * The command and its source are ignored, so every command on the screen takes the same route.
   */
  public final void commandAction (Command c, Displayable d) {
    // senza schermo di ritorno si esce dall'applicazione
    if (screen == null) {
      midlet.shutdown();
    }
    else {
      Display.getDisplay (midlet).setCurrent (screen);
    }
  }
}

//fine del file
