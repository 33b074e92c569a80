/*
 * Static logging: each message is filtered by a numeric level, printed to the console, appended to
 * an in-memory buffer and, when fileLogging is set, written to the open logStream. Levels index
 * levelNames from 0 (OFF) to 4 (DEBUG), and a message is kept when the current level is at least
 * its own. saveTo and writeErrorToFile write the buffer out to a file, sharing the logFile and
 * logStream fields. showError and showException also raise a modal Alert on the display of the
 * midlet passed to setMidlet, and showException needs that midlet to be set first.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import timecard.midlet.TimeCardMIDlet;

public final class Logger {
    private static FileConnection logFile = null;
    private static FileConnection backupFile = null;
    private static DataOutputStream logStream = null;
    /**
     * When true, log also writes each kept message to logStream, so the stream must be open by
     * then.
     */
    private static boolean fileLogging = false;
    private static String logBuffer = "";
    /**
     * Starts at 0 (OFF), so no message is kept until setLevel or setLogLevel raises it.
     */
    private static int level = 0;
    public static String[] levelNames = new String[]{"OFF", "ERROR", "WARN", "INFO", "DEBUG"};
    private static TimeCardMIDlet midlet;
    private static boolean traceEnabled = false;
    private static boolean debugEnabled = false;
    private static boolean consoleOutput = true;

    /**
     * Accepts a message and drops it.
     */
    public static void discard(String msg) {
    }

    public static void setMidlet(TimeCardMIDlet midlet) {
        Logger.midlet = midlet;
    }

    public static void setLevel(int levelVal) {
        level = levelVal;
    }

    public static String getLogBuffer() {
        return logBuffer;
    }

    /**
     * Replaces path + "/TimeCard.log" with the current buffer; an IOException is printed and
     * rethrown to the caller.
     */
    public static void saveTo(String path) throws IOException {
        try {
            String fileName = path + "/TimeCard.log";
            // An existing log is deleted and recreated, so the file holds only the current buffer.
            logFile = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
            if (logFile.exists()) {
                logFile.delete();
                logFile = (FileConnection) Connector.open(fileName);
            }
            logFile.create();
            logStream = logFile.openDataOutputStream();
            logStream.write(logBuffer.getBytes());
            logStream.close();
            logFile.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes the buffer, msg, a newline and ex.toString() to TimeCard.log in the directory named
     * by the fileconn.dir.photos system property, replacing any earlier file. I/O errors are only
     * printed. ex must not be null.
     */
    public static void writeErrorToFile(String msg, Throwable ex) {
        try {
            String fileName = System.getProperty("fileconn.dir.photos") + "TimeCard.log";
            logFile = (FileConnection) Connector.open(fileName);
            if (logFile.exists()) {
                logFile.delete();
                logFile = (FileConnection) Connector.open(fileName);
            }
            logFile.create();
            if (logBuffer != null) {
                msg = logBuffer + msg;
            }
            msg = msg + "\n" + ex.toString();
            logStream = logFile.openDataOutputStream();
            logStream.write(msg.getBytes());
            logStream.flush();
            logStream.close();
            logFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setLogLevel(int levelVal) {
        level = levelVal;
    }

    private static void log(int levelVal, String msg) {
        // At level 3 this gives "<timestamp> INFO:msg" with a newline; -1 selects the TUNING label
        // instead of indexing levelNames.
        String logMsg = levelVal == -1 ? TextUtil.timestamp() + " TUNING:" + msg + "\n" : TextUtil.timestamp() + " " + levelNames[levelVal] + ":" + msg + "\n";
        try {
            // With level 3, debug messages (4) are dropped while info (3), warn (2) and error (1)
            // are kept.
            if (level >= levelVal) {
                if (consoleOutput) {
                    System.out.print(logMsg);
                    System.out.flush();
                }
                // keep the in-memory log bounded by dropping its oldest part
                if (logBuffer.length() >= 30000) {
                    // Once the buffer reaches 30000 characters, its first 20000 are dropped,
                    // leaving about 10000 plus the new message.
                    logBuffer = logBuffer.substring(20000, logBuffer.length());
                }
                logBuffer = logBuffer + logMsg;
                if (fileLogging) {
                    logStream.write(logMsg.getBytes());
                    logStream.flush();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public static void info(String msg) {
        log(3, msg);
    }

    public static void warn(String msg) {
        log(2, msg);
    }

    public static void debug(String msg) {
        log(4, msg);
    }

    public static void error(String msg) {
        log(1, msg);
    }

    public static void error(String msg, Throwable ex) {
        logException(msg, ex);
    }

    public static void exception(String msg, Exception ex) {
        logException(msg, ex);
    }

    public static void warning(String msg) {
        warn(msg);
    }

    public static void showAlert(String msg, Displayable currentDisplayable) {
        showMessage(msg, currentDisplayable);
    }

    /**
     * Prints the stack trace and then goes through showError, so the message is logged at ERROR
     * level and an alert is raised when the midlet allows it.
     */
    public static void logException(String msg, Throwable ex) {
        ex.printStackTrace();
        showError(msg + " " + ex.toString());
    }

    /**
     * The alert is raised only when a midlet and its mainMenu are known. Alert.FOREVER keeps it up
     * until the user dismisses it, after which mainMenu is shown.
     */
    public static void showError(String msg) {
        log(1, msg);
        if (midlet != null && midlet.mainMenu != null) {
            Alert alert = new Alert(null, msg, null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            Display.getDisplay(midlet).setCurrent(alert, midlet.mainMenu);
        }
    }

    public static void showMessage(String msg, Displayable currentDisplayable) {
        showException(msg, null, currentDisplayable);
    }

    /**
     * ex may be null; otherwise its text is appended. After the alert is dismissed, the display
     * returns to currentDisplayable.
     */
    public static void showException(String msg, Exception ex, Displayable currentDisplayable) {
        if (ex != null) {
            ex.printStackTrace();
            msg = msg + " " + ex.toString();
        }
        log(1, msg);
        Alert alert = new Alert("", msg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert, currentDisplayable);
    }

    /**
     * The log file is closed only when fileLogging is set; close errors are ignored.
     */
    public static void closeLogs() {
        try {
            if (fileLogging) {
                logFile.close();
            }
            if (backupFile != null) {
                backupFile.close();
            }
        } catch (IOException e1) {
        }
    }
}
