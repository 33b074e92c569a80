/*
 * Timer task that, when run, calls SplashCanvas.leaveFor on its canvas, but only while
 * SplashCanvas.timerOf still returns a timer for that canvas.
 */
package timecard.midlet;

import java.util.TimerTask;

final class CheckTimerTask extends TimerTask {

        private final SplashCanvas canvas;
        CheckTimerTask(final SplashCanvas canvas) {
            super();
            this.canvas = canvas;
        }
       
        public final void run() {
            if (SplashCanvas.timerOf(this.canvas) != null) {
              SplashCanvas.leaveFor(this.canvas);
            }
        }
}
