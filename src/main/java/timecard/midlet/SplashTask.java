package timecard.midlet;

import java.util.TimerTask;

/** Timer task that lets the splash screen proceed. */
final class SplashTask extends TimerTask {

    /** Splash screen served by this task. */
    private final SplashCanvas parent;
    
    /**
     * Public constructor.
     * @param parent splash screen served by this task.
     */
    SplashTask(SplashCanvas parent) {
        this.parent = parent;
    }
    
    /** Called on timer event. */
    public void run() {
        // Proceeds only while SplashCanvas.timerOf still returns a timer for the parent;
        // otherwise this tick does nothing.
        if (SplashCanvas.timerOf(this.parent) != null) {
            SplashCanvas.leaveFor(this.parent);
        }
    }
}
