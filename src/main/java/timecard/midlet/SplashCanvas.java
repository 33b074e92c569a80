/*
 * Shows a splash screen with a centered image, a version line and a vendor line. It leaves for the
 * main menu on any key press, and start schedules a CheckTimerTask built with this canvas. start
 * places that task on a fresh Timer. timerOf and leaveFor give code in the package access to that
 * timer and to leave.
 */
package timecard.midlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Strings;

public final class SplashCanvas extends Canvas {

    private final TimeCardMIDlet midlet;
    private Image splashImage;

    private Timer timer = new Timer();
    
    public SplashCanvas(TimeCardMIDlet midlet) {

        this.midlet = midlet;
        try {
            splashImage = Image.createImage("/res/TimeCardSplash.png");
        } catch (Exception e) {
            splashImage = null;
        }
    }

    public final void start() {
        addCommand(new Command(Strings.get("Back"),
                Command.BACK, 1));
        //se c'e' un timer in corso lo cancello
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so the old one is stopped and replaced. The
            // delay is 2000 ms when the splash is enabled and 200 ms otherwise.
            timer.cancel();
        }

        timer = new Timer();
        CheckTimerTask checkTimerTask = new CheckTimerTask(this);
        if (midlet.parameters.isSplashEnabled()) {
            timer.schedule(checkTimerTask, 2000);
        } else {
            timer.schedule(checkTimerTask, 200);
        }
        
    }

    private void leave() {
        // Cancelling discards the pending task if it has not run yet.
        timer.cancel();
        try {
            midlet.mainMenu.showMainMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Timer timerOf(SplashCanvas canvas) {
        return canvas.timer;
    }

    static void leaveFor(SplashCanvas canvas) {
        canvas.leave();
    }

   public final void paint(Graphics graphics) {
        int y,imageHeight;

        // Stays 0 when the image could not be loaded.
        imageHeight = splashImage == null ? 0 : splashImage.getHeight();


        int width = getWidth();
        int height = getHeight();

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);


        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, width, height);

        // Example with a height of 100, an image 60 high and a font 12 high: heightExtra is 40,
        // cut to 24 because 100 >= 76. The image then starts at y 12 and the version line at 76.
        // The vendor line at 92 is skipped, since 92 + 12 exceeds 100.
        int heightExtra = height - imageHeight;

        if (height >= imageHeight + 4 + font.getHeight()) {
            heightExtra -= 4 + font.getHeight();
        }

        y = heightExtra / 2;
        if (splashImage != null) graphics.drawImage(splashImage, width / 2, y, Graphics.HCENTER | Graphics.TOP);
        y += imageHeight + 4;

        if (height >= y + font.getHeight()) {
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString("TimeCard V. " + midlet.getVersion(), width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }

        y += 4 + font.getHeight();

        if (height >= y + font.getHeight()) {
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.drawString(midlet.getAppProperty("MIDlet-Vendor"), width / 2, y, Graphics.HCENTER | Graphics.TOP);
        }

       
    }

    public final void keyPressed(int keyCode) {
        leave();
    }
}
