package timecard.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;

/**
 * Listener che torna allo schermo indicato o chiude il midlet
 *
 */
public final class BackCommandListener implements CommandListener {

    private TimeCardMIDlet midlet;
    private Screen targetScreen;

    /**
     * Costruttore
     * @param m midlet
     * @param s schermo di sotto
     */
    public BackCommandListener(TimeCardMIDlet m, Screen s) {
        midlet = m;
        targetScreen = s;
    }

    /**
     * Azione
     * @param c comando
     * @param d schermo
     */
    public final void commandAction(Command c, Displayable d) {
        // A null target means Back leaves the application instead of changing screens. The command
        // itself is never checked.
        if (targetScreen == null) {
            midlet.shutdown();
            return;
        }else {
            Display.getDisplay(midlet).setCurrent(targetScreen);
        }
    }
}
