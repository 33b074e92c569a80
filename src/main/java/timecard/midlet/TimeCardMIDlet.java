/*
 * Acts as the MIDlet that wires the application together. Its constructor sets up logging, the
 * parameters and the four record-backed lists shared by the screens, seeds defaults on first run
 * and shows the main menu. Screens reach this object for its public tables, parameters and cached
 * screens, so these are created before the main menu is. startApp shows a splash canvas unless
 * state is active, and shutdown closes the logs before ending the MIDlet.
 */
package timecard.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import unnamed.CardTask;
import unnamed.Logger;
import unnamed.Parameters;
import unnamed.Strings;

public class TimeCardMIDlet extends MIDlet {
        public TimeCardMenu mainMenu = null;
        public Parameters parameters = null;
        /**
         * Read once from the application descriptor when the object is built.
         */
        private String version = getAppProperty("MIDlet-Version");
        public AboutForm aboutScreen = null;
        public CustomerList customerScreen = null;
        public ParametersForm parametersScreen = null;
        public SendForm sendScreen = null;
        public ReportForm reportScreen = null;
        private int state;
        private static final int StateActive = 1;
        private static final int StatePaused = 2;
        private Form helpForm;
        /**
         * The four tables are unnamed.ListTable stores, while the picker fields below are this
         * package's ListTable screens, which forms build lazily.
         */
        public unnamed.ListTable projectTable = null;
        public unnamed.ListTable taskTable = null;
        public unnamed.ListTable expenseTable = null;
        public unnamed.ListTable customerTable = null;
        public ListTable projectPicker;
        public ListTable taskPicker;
        public ListTable expensePicker = null;
        public boolean initialized = false;
        public List menuList = null;
    
    public TimeCardMIDlet() {
        // inizializzo il logging
        Logger.setMidlet(this);
        // The Logger is given this MIDlet before the try so that every failure below can be
        // logged; any Throwable ends the MIDlet through shutdown.
        try {
           // imposto il livello di log, se specificato
           if ((getAppProperty("LogLevel") != null)&&(getAppProperty("LogLevel").length() > 0)) {
               // A non-numeric LogLevel makes valueOf throw, which the outer catch treats like any
               // other startup failure and shuts down.
               Logger.setLevel(Integer.valueOf(getAppProperty("LogLevel")).intValue());
           }
           //***** CONSTANT
           Logger.debug("Prima di new Parameters");
           parameters = new Parameters(this);
           if (parameters==null ) Logger.debug("Parameters=null");
           //**** TABELLE
           Logger.debug("prima di Table Projects");
           projectTable = new unnamed.ListTable("Projects");
           Logger.debug("prima di Table Tasks");
           taskTable = new unnamed.ListTable("Tasks");
           Logger.debug("prima di Table Expenses"); 
           expenseTable = new unnamed.ListTable("Expenses");
           Logger.debug("prima di Table Customers");
           customerTable = new unnamed.ListTable("Customers");
           // imposto lo stato
           state = StatePaused;
           // definisco le tabelle
           Logger.debug("prima di setProjectTable");
           // CardTask keeps the project and task tables statically; they are set here before any
           // screen is created.
           CardTask.setProjectTable(projectTable);
           Logger.debug("prima di setTaskTable");
           CardTask.setTaskTable(taskTable);
           //****** Carico le liste e tipi di compito/ progetto/ rimborso
           // solo al primo avvio salvo "Nessuno" nella lista progetti
           if (parameters.isFirstRun())
             try {
                Logger.debug("dentro parameters.isFirstRun()");
                // On first run a None project is stored, then expense types are read from the keys
                // ExpenseTypeList0, ExpenseTypeList1 and so on until a returned text contains ???;
                // each is added with -1 as its first argument.
                projectTable.add(-1,Strings.get("None"));
                int i=0;
                // salvo i tipi di rimborso predefiniti
                while (Strings.get("ExpenseTypeList"+i).indexOf("???")==-1) {
                    expenseTable.add(-1,Strings.get("ExpenseTypeList"+i));
                    i++;
                }
             } catch (Exception e) {
               // A failure while seeding is only logged; startup continues with whatever was
               // stored.
               Logger.error("TimeCardMIDlet.Costruttore.RecordStoreException",e);
             }
           //**** visualizzo l'oggetto principale della MIDlet
           Logger.debug("prima ListMainMenu");
           mainMenu = new TimeCardMenu(this);
           Logger.debug("prima Display.getDisplay");
           Display.getDisplay(this).setCurrent(mainMenu);
        } catch (Throwable e) {
           Logger.error("TimeCardMIDlet.Costruttore.Throwable",e);
           shutdown();
        }
    }
    
    protected void startApp() {
      try {
        //***** splash screen
        if (this.state != StateActive) {
           // Unless state is StateActive, a splash canvas is shown and started; otherwise the main
           // menu is shown again.
           Logger.debug("prima new SplashScreen");
           SplashCanvas c = new SplashCanvas(this);
           Display.getDisplay(this).setCurrent(c);
           Logger.debug("prima SplashScreen.start");
           c.start();
           Logger.debug("dopo SplashScreen.start");
        } else Display.getDisplay(this).setCurrent(mainMenu);
      } catch (Throwable e) {
         Logger.error("TimeCardMIDlet.startApp.Throwable",e);
         shutdown();
      }
    }
        
    public final String getVersion() { return version; }
    protected void pauseApp() { }
    protected void destroyApp(boolean unconditional) { } 
    /**
     * Logs are closed first, then destroyApp runs and notifyDestroyed ends the MIDlet.
     */
    public final void shutdown() { Logger.closeLogs(); destroyApp(true); notifyDestroyed(); }
    public final void showHelp(String header, String text, Screen returnTo) {
        // One help form is created once and reused: each call clears its content and replaces its
        // listener, so OK returns to the screen given.
        if (helpForm == null) {
            helpForm = new Form(Strings.get("Help"));
            helpForm.addCommand(new Command(Strings.get("Ok"),Command.OK,1));
        }
        helpForm.deleteAll();
        helpForm.append(new StringItem(header, text, Item.PLAIN));
        helpForm.setCommandListener(new BackCommandListener(this, returnTo));
        Display.getDisplay(this).setCurrent(helpForm);            
    }
}
