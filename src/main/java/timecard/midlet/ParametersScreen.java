/*
 * Edits the application parameters in one form. The constructor builds a field for each setting
 * from timeCard.parameters. The Save command copies every field back, persists them with
 * saveParameters, applies the new log level and language, and relabels the main menu. Choice
 * groups save their selected index directly, so the order of each list is part of the stored
 * value. When the app is not registered, a license field with its own item command can load a key
 * from TimeCard.lic under the import/export path, and Save checks a non-empty key before anything
 * is written; Back returns to the main menu and writes nothing.
 */
package timecard.midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import unnamed.Logger;
import unnamed.Messages;
import unnamed.Parameters;
import unnamed.TextUtil;

final public class ParametersScreen extends Form implements CommandListener, ItemCommandListener {
    
    private TimeCardMIDlet midlet;
    
    private ChoiceGroup languageChoice;
    
    private ChoiceGroup optionsChoice;
    
    ChoiceGroup logLevelChoice;
    
    private DateField   defaultStartTime1Field;
    
    private DateField   defaultEndTime1Field;
    
    private DateField   defaultStartTime2Field;
    
    private DateField   defaultEndTime2Field;
    
    private TextField   smtpServerField;
    
    private TextField   mailToField;
    
    private TextField   mailFromField;
    
    private ChoiceGroup sentWayChoice;
    
    private TextField   webUserField;
    
    private TextField   webPasswordField;
    
    private ChoiceGroup exportFormatChoice;
    
    private TextField   smtpUserField;
    
    private TextField   smtpPasswordField;
    
    private TextField   importExportPathField;
    
    private ChoiceGroup insertTotalTimeModeChoice;
    
    private ChoiceGroup taskInputModeChoice;
    
    private TextField   hoursPerDayField;
    
    private Command     backCommand;
    
    private Command     saveCommand;
    
    private Command     getLicenseCommand;

    /**
     * Created only when the app is not registered; otherwise it stays null, and that is how Save
     * and the item command tell the two cases apart.
     */
    private TextField licenseKeyField;

    public ParametersScreen(TimeCardMIDlet timeCard) {
        super(Messages.get ("Parameters") );
        midlet = timeCard;
        
        // An exception while building is only logged, leaving the form partly filled; if it
        // happens before the end, Save and Back are never added.
        try {
            getLicenseCommand = new Command(Messages.get("GetLicenseFromFile"), Command.SCREEN, 1);
            // Save uses the selected index directly on Parameters.languages, so this order must
            // line up with that array; the stored languageIndex must be between 0 and 10, or
            // setSelectedIndex throws and construction stops here.
            languageChoice = new ChoiceGroup(Messages.get("Language"), ChoiceGroup.POPUP);
            languageChoice.append("Italiano", null);
            languageChoice.append("English",  null);
            languageChoice.append("Français", null);
            languageChoice.append("Deutsch",  null);
            languageChoice.append("Español",  null);
            languageChoice.append("Polski", null);
            languageChoice.append("Nederlands", null);
            languageChoice.append("Suomi",  null);
            languageChoice.append ("Romanian",  null);
            languageChoice.append ("Português",  null);
            languageChoice.append ("Norsk",  null);
            languageChoice.setSelectedIndex (timeCard.parameters.languageIndex,
                                             true);
            append (languageChoice);
            
            // Index 0 is email and index 1 is the web service. The index is stored as sentWay.
            sentWayChoice = new ChoiceGroup(Messages.get("SentWay"), ChoiceGroup.POPUP);
            sentWayChoice.append (Messages.get ("Email"),  null);
            sentWayChoice.append ("TimeCardWeb (web service)",  null);
            sentWayChoice.setSelectedIndex (timeCard.parameters.sentWay,
                                             true);
            append (sentWayChoice);

            // The web user and password are marked optional; the password field holds at most 15
            // characters, while the SMTP password below allows 50.
            webUserField = new TextField(Messages.get ("WebUser") +
                                    " (" +
                                    Messages.get ("Optional") + ")",
                                    timeCard.parameters.userName, 50,
                                    TextField.NON_PREDICTIVE);
            append (webUserField);
            
            webPasswordField = new TextField(Messages.get ("WebPassword") +
                                     " (" + Messages.get ("Optional") + ")",
                                     timeCard.parameters.webPassword, 15,
                                     TextField.PASSWORD);
            append (webPasswordField);

            smtpServerField = new TextField(Messages.get ("SmtpServer"),
                                timeCard.parameters.mailSmtpServer, 50,
                                TextField.URL);
            append (smtpServerField);
            mailFromField = new TextField(Messages.get ("MailFrom"),
                                timeCard.parameters.mailFrom, 50,
                                TextField.EMAILADDR);
            append (mailFromField);
            mailToField = new TextField(Messages.get ("MailTo"),
                                timeCard.parameters.mailTo, 50,
                                TextField.EMAILADDR);
            append (mailToField);
            // The SMTP user and password are kept in smtpUser and smtpPassword.
            smtpUserField = new TextField(Messages.get ("SmtpUser") +
                                " (" + Messages.get ("Optional") + ")",
                                timeCard.parameters.smtpUser, 50,
                                TextField.NON_PREDICTIVE);
            append (smtpUserField);
            smtpPasswordField = new TextField(Messages.get ("SmtpPassword") +
                                " (" + Messages.get ("Optional") + ")",
                                timeCard.parameters.smtpPassword, 50,
                                TextField.PASSWORD);
            append (smtpPasswordField);

            importExportPathField = new TextField(
                                 Messages.get ("PercorsoImpExp"),
                                                  timeCard.parameters.exportPath.trim(), 50,
                                                  TextField.NON_PREDICTIVE);
            append (importExportPathField);
            
            // Stored as exportFileFormat: 0 is HTML and 1 is CSV.
            exportFormatChoice = new ChoiceGroup(Messages.get("ExportFileFormat"), ChoiceGroup.POPUP);
            exportFormatChoice.append ("HTML",  null);
            exportFormatChoice.append ("CSV",  null);
            exportFormatChoice.setSelectedIndex (timeCard.parameters.exportFileFormat, true);
            append (exportFormatChoice);

            // Stored as inputTotalTime: 0 selects total-time entry and 1 selects start/end time
            // entry.
            insertTotalTimeModeChoice = new ChoiceGroup(Messages.get("InsertTotalTimeMode"),
                                                        ChoiceGroup.EXCLUSIVE);
            insertTotalTimeModeChoice.append (Messages.get ("TotalTimeMode"),  null);
            insertTotalTimeModeChoice.append (Messages.get ("StartEndTimeMode"),  null);
            insertTotalTimeModeChoice.setSelectedIndex (
                timeCard.parameters.inputTotalTime, true);
            append (insertTotalTimeModeChoice);

            // This is stored as taskInputMode. CustomerListScreen adds its Start/Stop task commands only
            // when taskInputMode is 1 (start/end time mode), and only when that screen is built.
            taskInputModeChoice = new ChoiceGroup(Messages.get ("TaskInputMode"),
                                                        ChoiceGroup.EXCLUSIVE);
            taskInputModeChoice.append (Messages.get ("TotalTimeMode"),  null);
            taskInputModeChoice.append (Messages.get ("StartEndTimeMode"),  null);
            taskInputModeChoice.setSelectedIndex (timeCard.parameters.taskInputMode,
                                          true);
            append (taskInputModeChoice);
            
            Calendar cal = Calendar.getInstance();
            cal.set (Calendar.YEAR, 1970);
            cal.set (Calendar.MONTH, Calendar.JANUARY);
            cal.set (Calendar.DATE,  1);
            cal.set (Calendar.HOUR,  9);
            cal.set (Calendar.MINUTE, 0);
            defaultStartTime1Field = new DateField("Default " +
                                        Messages.get ("StartTime1"),
                                                  DateField.TIME);
            // Each default time field takes its Date from the matching DateField held in
            // parameters, and Save writes back into those same DateField objects.
            defaultStartTime1Field.setDate (timeCard.parameters.startTime1Field.getDate());
            append (defaultStartTime1Field);
            cal.set (Calendar.HOUR, 1);
            cal.set (Calendar.MINUTE, 0);
            cal.set (Calendar.AM_PM, Calendar.PM);
            defaultEndTime1Field = new DateField("Default " +
                                        Messages.get ("EndTime1"),
                                                  DateField.TIME);
            defaultEndTime1Field.setDate (timeCard.parameters.endTime1Field.getDate());
            append (defaultEndTime1Field);
            cal.set (Calendar.HOUR, 2);
            cal.set (Calendar.MINUTE, 0);
            cal.set (Calendar.AM_PM, Calendar.PM);
            defaultStartTime2Field = new DateField("Default " +
                                        Messages.get ("StartTime2"),
                                                  DateField.TIME);
            defaultStartTime2Field.setDate (timeCard.parameters.startTime2Field.getDate());
            append (defaultStartTime2Field);

            cal.set (Calendar.HOUR, 6);
            cal.set (Calendar.MINUTE, 0);
            cal.set (Calendar.AM_PM, Calendar.PM);
            defaultEndTime2Field = new DateField("Default " +
                                        Messages.get ("EndTime2"),
                                                  DateField.TIME);
            defaultEndTime2Field.setDate (timeCard.parameters.endTime2Field.getDate());
            append (defaultEndTime2Field);
            
            // The numeric field allows at most two digits, so hoursPerDay ranges from 0 to 99.
            hoursPerDayField = new TextField (Messages.get ("HoursPerDay"),
                                Integer.toString (timeCard.parameters.hoursPerDay),
                                2, TextField.NUMERIC);
            append (hoursPerDayField);
            // Flag 0 maps to rapidAccess (1 or 0) and flag 1 maps to automaticHoursAdjust. Save reads the flags
            // back by these same positions.
            String[] optionValues = { Messages.get ("RapidAccess"),
                                Messages.get ("AutomaticTimesheetHoursAdjust")};
            optionsChoice = new ChoiceGroup(Messages.get("Options"), ChoiceGroup.MULTIPLE,
                                            optionValues, null);
            // rapidAccess is an int: only 1 shows the first option checked, and Save writes back 1
            // or 0.
            if (timeCard.parameters.rapidAccess == 1)
                optionsChoice.setSelectedIndex (0, true);
            else optionsChoice.setSelectedIndex(0, false);
            optionsChoice.setSelectedIndex(1, timeCard.parameters.automaticHoursAdjust);
            append (optionsChoice);

            // The stored logLevel is an index from 0 to 4 in this order, OFF to DEBUG, and Save
            // passes it unchanged to Logger.setLevel.
            logLevelChoice = new ChoiceGroup(Messages.get("LogLevel"), ChoiceGroup.POPUP);
            logLevelChoice.append ("OFF",  null);
            logLevelChoice.append ("ERROR",  null);
            logLevelChoice.append ("WARN",  null);
            logLevelChoice.append ("INFO",  null);
            logLevelChoice.append ("DEBUG",  null);
            logLevelChoice.setSelectedIndex (midlet.parameters.logLevel,
                                         true);
            append (logLevelChoice);
            Logger.debug ("FormParameters.prima isRegistered");
            // An unregistered app shows the register code and an editable license key that carries
            // the "get license from file" item command; a registered app shows the key as
            // read-only text.
            if (! timeCard.parameters.isRegistered() ) {
                append (new StringItem(Messages.get ("RegisterKey"),
                        new String(timeCard.parameters.registerCode) ));
                licenseKeyField = new TextField(Messages.get ("LicenseKey"),
                                   timeCard.parameters.license, 50,
                                   TextField.NON_PREDICTIVE);
                licenseKeyField.addCommand (getLicenseCommand);
                licenseKeyField.setItemCommandListener (this);
                append (licenseKeyField);
            }
            else  append (new StringItem(Messages.get ("LicenseKey"),
                          timeCard.parameters.license));

            saveCommand  = new Command(Messages.get("Save"), Command.SCREEN, 1);
            addCommand (saveCommand);
            backCommand = new Command(Messages.get("Back"), Command.BACK, 1);
            addCommand (backCommand);
            setCommandListener (this);

        }
        catch (Exception e) {
            Logger.logException ("FormParameter.Exception", e);
        }
    }



    
    /**
     * Back and Save are separate commands, so at most one of the two branches runs; any exception
     * is logged under "FormParameters.commandAction.Exception".
     */
    public final void commandAction (Command c, Displayable d) {
        try {
            if (c == backCommand) {
                Display.getDisplay (midlet).setCurrent (midlet.mainMenu);
            }
            if (c == saveCommand) {
                // A key is verified only when the license field exists and is not empty; an empty
                // field skips the check and is saved as an empty license.
                if (licenseKeyField != null) {
                    if (licenseKeyField.getString().length() > 0) {
                        try {
                            
                            // A rejected key shows an alert that stays until dismissed, then
                            // returns to this form; the return comes before any field is copied,
                            // so nothing is saved.
                            if (! midlet.parameters.verifyLicense (licenseKeyField.getString())) {
                                
                                //mostra el messaggio di errore
                                Alert alert = new Alert (Messages.get ("Error"),
                                              Messages.get ("WrongLicense"),
                                              TextUtil.loadImage ("/res/error.png"),
                                                       AlertType.ERROR);
                                alert.setTimeout (Alert.FOREVER);
                                Display.getDisplay (midlet).setCurrent (alert, this);
                                return;
                            }
                        }
                        catch (Throwable t) {
                            
                            //mostra la stringa di errore
                            Logger.showError ("Errore in verifica licenza" + t.toString());
                            return;
                        }
                        
                    }
                }

                // Fields are copied into midlet.parameters one by one, in place; saveParameters
                // runs only after all of them have been copied.
                midlet.parameters.languageIndex = languageChoice.getSelectedIndex();
                midlet.parameters.startTime1Field.setDate (defaultStartTime1Field.getDate());
                midlet.parameters.endTime1Field.setDate (defaultEndTime1Field.getDate());
                midlet.parameters.startTime2Field.setDate (defaultStartTime2Field.getDate());
                midlet.parameters.endTime2Field.setDate (defaultEndTime2Field.getDate());
                midlet.parameters.mailSmtpServer = smtpServerField.getString();
                midlet.parameters.mailFrom = mailFromField.getString();
                midlet.parameters.mailTo = mailToField.getString();
                midlet.parameters.inputTotalTime = insertTotalTimeModeChoice.getSelectedIndex();
                midlet.parameters.taskInputMode = taskInputModeChoice.getSelectedIndex();
                midlet.parameters.smtpUser = smtpUserField.getString();
                midlet.parameters.smtpPassword = smtpPasswordField.getString();
                midlet.parameters.exportPath = importExportPathField.getString();
                if (licenseKeyField != null)
                    midlet.parameters.license = licenseKeyField.getString();
                midlet.parameters.logLevel = this.logLevelChoice.getSelectedIndex();
                midlet.parameters.exportFileFormat = exportFormatChoice.getSelectedIndex();
                // An empty or non-numeric hours field makes parseInt throw; the fields copied
                // above stay in memory, but the outer catch skips saveParameters, the new log
                // level and language, and the menu refresh.
                midlet.parameters.hoursPerDay = Integer.parseInt (hoursPerDayField.getString());
                // The flags are read by position, the same order as optionValues: flag 0 becomes
                // rapidAccess as 1 or 0, and flag 1 becomes automaticHoursAdjust.
                boolean[] optionFlags = new boolean[optionsChoice.size()];
                optionsChoice.getSelectedFlags(optionFlags);
                if (optionFlags[0] == true)
                    midlet.parameters.rapidAccess = 1;
                else midlet.parameters.rapidAccess = 0;
                midlet.parameters.automaticHoursAdjust = optionFlags[1];
                
                midlet.parameters.sentWay = sentWayChoice.getSelectedIndex();
                midlet.parameters.userName = webUserField.getString();
                midlet.parameters.webPassword = webPasswordField.getString();
                                    
                // Saves first, then applies the log level and language, so the running app matches
                // the stored parameters.
                midlet.parameters.saveParameters();
                Logger.setLevel(midlet.parameters.logLevel);
                
                // Switches the message language before the menu labels are rebuilt, so every
                // Messages.get below returns text in the new language.
                Messages.setLanguage (Parameters.languages[midlet.parameters.languageIndex]);
                // Relabels main menu entries 0 to 7 with their icons, so the menu shows the new
                // language at once; the menu must already hold at least eight entries.
                TimeCardMenu menu = midlet.mainMenu;
                menu.set (0, Messages.get ("Customers"),
                        TextUtil.loadImage ("/res/customers.png") );
                menu.set (1,
                        Messages.get ("Tables"),
                        TextUtil.loadImage ("/res/tables.png") );
                menu.set (2,
                        Messages.get ("Reports"),
                        TextUtil.loadImage ("/res/report.png") );
                menu.set (3, Messages.get ("Parameters"),
                        TextUtil.loadImage ("/res/config.png") );
                menu.set (4, Messages.get ("Send"),
                        TextUtil.loadImage ("/res/send.png") );
                menu.set (5, Messages.get ("Export"),
                        TextUtil.loadImage ("/res/export.png") );
                menu.set (6, Messages.get ("Reset"),
                        TextUtil.loadImage ("/res/rubber.png") );
                menu.set (7,
                          Messages.get ("Information"),
                          TextUtil.loadImage ("/res/info.png") );
                Display.getDisplay (midlet).setCurrent (midlet.mainMenu);
            }
        }
        catch (Exception e) {
            Logger.logException ("FormParameters.commandAction.Exception", e);
        }
    } // fine di commandAction

    /**
     * Item command handler; it acts only for the get-license command on the item labelled with the
     * current "LicenseKey" text, and only the license field carries that command.
     */
    public final void commandAction(Command c, Item item) {
        if ( (item.getLabel().equals (Messages.get ("LicenseKey"))) &&
             (c == getLicenseCommand)) {

            FileConnection aFile  = null;
            String aPath = null;
            try {
                Logger.debug ("Cerco il file di licenza");
                // Opens "<trimmed path>/TimeCard.lic" read-only; a missing file is not an error,
                // and the field is simply left unchanged.
                aFile = (FileConnection)Connector.open (aPath =
                        importExportPathField.getString().trim() +
                                      "/TimeCard.lic", Connector.READ);
                if (aFile.exists()) {
                    Logger.debug ("file di licenza trovato");
                    DataInputStream dis = aFile.openDataInputStream();
                    // A single read of at most 50 bytes fills the buffer; any unused bytes stay
                    // zero, and trim removes them together with surrounding whitespace, since it
                    // strips every char at or below space.
                    byte[] bdata = new byte[50];
                    dis.read (bdata);
                    dis.close();
                    Logger.debug ("licenza letta");
                    licenseKeyField.setString (
                        new String(bdata).trim());
                    Logger.debug ("licenza impostata");
                }
                // Reached only when no IOException was thrown; an IOException from open or read is
                // logged and leaves the license field unchanged.
                aFile.close();
            }
            catch (IOException ex) {
                Logger.logException ("getLicenseFromFile", ex);
            }
        }
    } // fine di commandAction

} // fine della classe
