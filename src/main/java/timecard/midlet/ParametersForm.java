/*
 * Edits the application settings held in midlet.parameters and applies them on Save. The
 * constructor copies each stored value into a control, and choice groups take stored integers as
 * their selected indexes. The licence area depends on registration: an unregistered copy gets an
 * editable key field with a load-from-file item command, a registered one a read-only label. Save
 * checks the licence key and hours per day, copies every control back, persists the parameters,
 * then applies the log level and language and relabels the main menu. The item command listener
 * fills the key field from a file in the import/export path.
 */
package timecard.midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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

import unnamed.Parameters;
import unnamed.DateUtil;
import unnamed.Logger;
import unnamed.Strings;

public final class ParametersForm extends Form implements CommandListener,ItemCommandListener
{
    private TimeCardMIDlet midlet;

    /** languages choice group */
    private ChoiceGroup languageGroup;

    /** Start Time 1 (default) */
    private DateField defaultStartTime1;
    /** End Time 1 (default) */
    private DateField defaultEndTime1;
    /** Start Time 2 (default) */
    private DateField defaultStartTime2;
    /** End Time 2 (default) */
    private DateField defaultEndTime2;
    /** Smtp server */
    private TextField smtpServerField;
    /** email address to send reports to */
    private TextField mailToField;
    /** from email address */
    private TextField mailFromField;
    /** SMTP user */
    private TextField smtpUserField;
    /** SMTP password */
    private TextField smtpPasswordField;
    
    
    /** Web user name for use of the web service */
    private TextField webUserField;
    /** Web user password for use of the web service */
    private TextField webPasswordField;
    /** Import/Export path */
    private TextField importExportPathField;
     /** Export Card Format */
    private ChoiceGroup exportFormatGroup;
    /** Input Time Mode choice of user */
    private ChoiceGroup insertTotalTimeModeGroup;
    /** Save button */
    private Command saveCommand;
    /** Back button */
    private Command backCommand;
    /** License Key - For registered versions only */
    private TextField licenseKeyField;
    /** log level group */
    private ChoiceGroup logLevelGroup;
    /** number of hours per day */
    private TextField hoursPerDayField;
    /** options */
    private ChoiceGroup optionsGroup;
    /** task input mode group */
    private ChoiceGroup taskInputModeGroup;
    /** ChoiceGroup To Select sentWay **/
    private ChoiceGroup sentWayGroup;
    /**
     * Item command attached to the licence key field and handled by commandAction(Command, Item).
     */
    private Command getLicenseFromFileCommand;

    public ParametersForm(TimeCardMIDlet midlet)
    {
        super(Strings.get("Parameters"));

        this.midlet = midlet;
        try
        {
        // Created first because the licence field, built near the end, attaches it.
        getLicenseFromFileCommand = new Command(Strings.get("GetLicenseFromFile"), Command.SCREEN,	1);
        // Language
        languageGroup = new ChoiceGroup(Strings.get("Language"), Choice.POPUP);
            // The order of these entries must match Parameters.languages, because the selected
            // index is stored as languageIndex and used to pick the locale on save.
            languageGroup.append("Italiano", null);
            languageGroup.append("English", null);
            languageGroup.append("Français", null);
            languageGroup.append("Deutsch", null);
            languageGroup.append("Español", null);
            languageGroup.append("Polski", null);
            languageGroup.append("Nederlands", null);
            languageGroup.append("Suomi", null);
            languageGroup.append("Romanian", null);
            languageGroup.append("Português", null);
            languageGroup.append("Norsk", null);
            // languageGroup.append("Čech", null); has no code in Parameters.languages

        // languageIndex must lie within the 11 entries above, or setSelectedIndex throws and the
        // rest of the form is not built. The same rule applies to the other stored indexes below.
        languageGroup.setSelectedIndex(midlet.parameters.languageIndex, true);

        append(languageGroup);

        // Index 0 is e-mail and 1 the web service, so the stored sentWay must be 0 or 1.
        sentWayGroup = new ChoiceGroup(Strings.get("SentWay"), Choice.POPUP);
        sentWayGroup.append(Strings.get("Email"),null);
        sentWayGroup.append("TimeCardWeb (web service)",null);
        sentWayGroup.setSelectedIndex(midlet.parameters.sentWay, true);
        append(sentWayGroup);
        // The web credentials are optional. The password field masks its input and holds up to 15
        // characters.
        webUserField = new TextField(Strings.get("WebUser")+" ("+Strings.get("Optional")+")",midlet.parameters.userName,50,TextField.NON_PREDICTIVE);
        append(webUserField);
        
        webPasswordField = new TextField(Strings.get("WebPassword")+" ("+Strings.get("Optional")+")",midlet.parameters.webPassword,15,TextField.PASSWORD);
        append(webPasswordField);
        
        // Mail settings. The SMTP server, sender, user and password are also what AboutForm uses
        // to mail the log.
        smtpServerField = new TextField(Strings.get("SmtpServer"), midlet.parameters.mailSmtpServer, 50, TextField.URL);
        append(smtpServerField);
        mailFromField = new TextField(Strings.get("MailFrom"), midlet.parameters.mailFrom, 50, TextField.EMAILADDR);
        append(mailFromField);
        mailToField = new TextField(Strings.get("MailTo"), midlet.parameters.mailTo, 50, TextField.EMAILADDR);
        append(mailToField);
        smtpUserField = new TextField(Strings.get("SmtpUser")+" ("+Strings.get("Optional")+")",midlet.parameters.smtpUser,50, TextField.NON_PREDICTIVE);
        append(smtpUserField);
        smtpPasswordField = new TextField(Strings.get("SmtpPassword")+" ("+Strings.get("Optional")+")",midlet.parameters.smtpPassword,50, TextField.PASSWORD);
        append(smtpPasswordField);
        // The stored path is trimmed for display. The licence-file command reads this same field
        // and appends /TimeCard.lic.
        importExportPathField = new TextField(Strings.get("PercorsoImpExp"), midlet.parameters.exportPath.trim(), 50, TextField.NON_PREDICTIVE);
        append(importExportPathField);
        // exportFileFormat stores 0 for HTML and 1 for CSV.
        exportFormatGroup = new ChoiceGroup(Strings.get("ExportFileFormat"), Choice.POPUP);
        exportFormatGroup.append("HTML", null);
        exportFormatGroup.append("CSV", null);
        exportFormatGroup.setSelectedIndex(midlet.parameters.exportFileFormat, true);
        append(exportFormatGroup);
        // input mode for time card and task
        insertTotalTimeModeGroup = new ChoiceGroup(Strings.get("InsertTotalTimeMode"), Choice.EXCLUSIVE);
        insertTotalTimeModeGroup.append(Strings.get("TotalTimeMode"), null);
        insertTotalTimeModeGroup.append(Strings.get("StartEndTimeMode"), null);
        insertTotalTimeModeGroup.setSelectedIndex(midlet.parameters.inputTotalTime, true);
        append(insertTotalTimeModeGroup);
        // input mode for time card and task
        taskInputModeGroup = new ChoiceGroup(Strings.get("TaskInputMode"), Choice.EXCLUSIVE);
        taskInputModeGroup.append(Strings.get("TotalTimeMode"), null);
        taskInputModeGroup.append(Strings.get("StartEndTimeMode"), null);
        taskInputModeGroup.setSelectedIndex(midlet.parameters.taskInputMode, true);
        append(taskInputModeGroup);





        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1970);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DATE, 1);


        cal.set(Calendar.HOUR, 9);
        cal.set(Calendar.MINUTE, 0);

        // Default Start Time 1
        defaultStartTime1 = new DateField("Default " + Strings.get("StartTime1"), DateField.TIME);
        // Each default time shows the value in the matching parameters DateField. Save writes the
        // edited value back there, and CardEditForm reads it to prefill new cards.
        defaultStartTime1.setDate(midlet.parameters.startTime1Field.getDate());
        append(defaultStartTime1);
        // Default End Time 1
        cal.set(Calendar.HOUR, 1);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.AM_PM, Calendar.PM);
        defaultEndTime1 = new DateField("Default " + Strings.get("EndTime1"), DateField.TIME);
        defaultEndTime1.setDate(midlet.parameters.endTime1Field.getDate());
        append(defaultEndTime1);
        // Default Start Time 2
        cal.set(Calendar.HOUR, 2);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.AM_PM, Calendar.PM);
        defaultStartTime2 = new DateField("Default " + Strings.get("StartTime2"), DateField.TIME);
        defaultStartTime2.setDate(midlet.parameters.startTime2Field.getDate());
        append(defaultStartTime2);
        // Default End Time 2
        cal.set(Calendar.HOUR, 6);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.AM_PM, Calendar.PM);
        defaultEndTime2 = new DateField("Default " + Strings.get("EndTime2"), DateField.TIME);
        defaultEndTime2.setDate(midlet.parameters.endTime2Field.getDate());
        append(defaultEndTime2);

        // A two-character numeric field, so at most 99 hours can be entered.
        hoursPerDayField = new TextField(Strings.get("HoursPerDay"), Integer.toString(midlet.parameters.hoursPerDay), 2, TextField.NUMERIC);
        append(hoursPerDayField);

        // options
        String[] options =
        {
            Strings.get("RapidAccess"), Strings.get("AutomaticTimesheetHoursAdjust")
        };
        // Multiple choice: entry 0 maps to rapidAccess (1 or 0) and entry 1 to the
        // automaticHoursAdjust boolean.
        optionsGroup = new ChoiceGroup(Strings.get("Options"), Choice.MULTIPLE, options, null);
        // set options

        if (midlet.parameters.rapidAccess == 1)
        {
            optionsGroup.setSelectedIndex(0, true);
        }
        else
        {
            optionsGroup.setSelectedIndex(0, false);
        }
        optionsGroup.setSelectedIndex(1, (midlet.parameters.automaticHoursAdjust));
        append(optionsGroup);
        // log levels
        logLevelGroup = new ChoiceGroup(Strings.get("LogLevel"), Choice.POPUP);
        logLevelGroup.append("OFF", null);
        logLevelGroup.append("ERROR", null);
        logLevelGroup.append("WARN", null);
        logLevelGroup.append("INFO", null);
        logLevelGroup.append("DEBUG", null);
        // logLevel indexes OFF to DEBUG as 0 to 4 and is passed to Logger.setLevel on save.
        logLevelGroup.setSelectedIndex(midlet.parameters.logLevel, true);
        append(logLevelGroup);
        // registration key

        Logger.debug("FormParameters.prima isRegistered");
        // Unregistered copies show the register code and an editable key field. Registered ones
        // show the key read-only, so licenseKeyField stays null and Save keeps the stored licence.
        if (!midlet.parameters.isRegistered())
        {
            append(new StringItem(Strings.get("RegisterKey"), new String(midlet.parameters.registerCode)));
            licenseKeyField = new TextField(Strings.get("LicenseKey"), midlet.parameters.license, 50, TextField.NON_PREDICTIVE);
            licenseKeyField.addCommand(getLicenseFromFileCommand);
            licenseKeyField.setItemCommandListener(this);
            append(licenseKeyField);
        }
        else
        {
            StringItem t = new StringItem(Strings.get("LicenseKey"),  midlet.parameters.license);
            append(t);
        }
        // commands menu
        saveCommand = new Command(Strings.get("Save"), Command.SCREEN, 1);
        addCommand(saveCommand);
        backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
        addCommand(backCommand);

        setCommandListener(this);
        }
        catch (Exception e)
        {
                    // A failure while building is only logged. Controls appended so far remain,
                    // and anything after the failing step, including the commands, is missing.
                    Logger.logException("FormParameter.Exception",e);
        }
    }
    /** Menu command handler */

    public void commandAction(Command c, Displayable d)
    {
        try
        {
            // Back leaves without saving. Control still reaches the save check, which does not
            // match.
            if (c == backCommand)
                Display.getDisplay(midlet).setCurrent(midlet.mainMenu);

            if (c == saveCommand)
            {
                // check license key

                if (licenseKeyField != null && licenseKeyField.getString().length()>0)
                {
                    // A non-empty key must pass verifyLicense; otherwise an error alert returns to
                    // this form and nothing is saved. An exception thrown by the check itself is
                    // logged, and saving continues.
                    try
                    {
                    if (!midlet.parameters.verifyLicense(licenseKeyField.getString()))
                    {
                            Alert wrongKey = new Alert(Strings.get("Error"), Strings.get("WrongLicense"), DateUtil.loadImage("/res/error.png"), AlertType.ERROR);
                            wrongKey.setTimeout(Alert.FOREVER);
                            Display.getDisplay(midlet).setCurrent(wrongKey, this);
                            return;
                    }
                }
                    catch (Throwable e)
                    {
                        Logger.warn("Errore in verifica licenza"+e.toString());
                    }
                }
                // An empty hours-per-day field is refused before any value changes, and the form
                // stays open to fill it in.
                if (hoursPerDayField.getString().length() == 0)
                {
                    Logger.showAlert(Strings.get("MandatoryField") + ":" + Strings.get("HoursPerDay"), this);
                    return;
                }
                // From here on every control is copied into parameters. Nothing reaches storage
                // until saveParameters is called.
                midlet.parameters.languageIndex = languageGroup.getSelectedIndex();
                
                midlet.parameters.startTime1Field.setDate(defaultStartTime1.getDate());
                midlet.parameters.endTime1Field.setDate(defaultEndTime1.getDate());
                midlet.parameters.startTime2Field.setDate(defaultStartTime2.getDate());
                midlet.parameters.endTime2Field.setDate(defaultEndTime2.getDate());
                
                midlet.parameters.mailSmtpServer=smtpServerField.getString();
                midlet.parameters.mailFrom=mailFromField.getString();
                
                midlet.parameters.mailTo=mailToField.getString();
                midlet.parameters.inputTotalTime = insertTotalTimeModeGroup.getSelectedIndex();
                midlet.parameters.taskInputMode = taskInputModeGroup.getSelectedIndex();
                midlet.parameters.smtpUser = smtpUserField.getString();
                midlet.parameters.smtpPassword = smtpPasswordField.getString();
                midlet.parameters.exportPath=importExportPathField.getString();
                // Only an unregistered form has the key field, so a registered licence is left as
                // it is.
                if (licenseKeyField!=null)
                midlet.parameters.license = licenseKeyField.getString();
                midlet.parameters.logLevel = logLevelGroup.getSelectedIndex();
                midlet.parameters.exportFileFormat = exportFormatGroup.getSelectedIndex();
                // The field is numeric and was checked for emptiness above.
                midlet.parameters.hoursPerDay = Integer.parseInt(hoursPerDayField.getString());
                // options
                boolean[] options = new boolean[optionsGroup.size()];
                optionsGroup.getSelectedFlags(options);

                if (options[0])
                {
                    midlet.parameters.rapidAccess = 1;
                }
                else
                {
                    midlet.parameters.rapidAccess = 0;
                }
                midlet.parameters.automaticHoursAdjust = (options[1]);

                midlet.parameters.sentWay=sentWayGroup.getSelectedIndex();
                midlet.parameters.userName = webUserField.getString();
                midlet.parameters.webPassword = webPasswordField.getString();

                midlet.parameters.saveParameters();

                // Applied after saving so the running logger and string tables follow the new
                // values at once.
                Logger.setLevel(midlet.parameters.logLevel);

                // languageIndex picks the locale code from Parameters.languages, which is why the
                // language list order matters.
                Strings.setLocale(Parameters.languages[midlet.parameters.languageIndex]);
                TimeCardMenu menu = midlet.mainMenu;

                // Main menu entries 0 to 7 are relabelled in the new locale and their icons
                // reloaded. These indexes must match the menu's entry order.
                menu.set(0, Strings.get("Customers"), DateUtil.loadImage("/res/customers.png"));
                menu.set(1, Strings.get("Tables"), DateUtil.loadImage("/res/tables.png"));
                menu.set(2, Strings.get("Reports"), DateUtil.loadImage("/res/report.png"));
                menu.set(3, Strings.get("Parameters"), DateUtil.loadImage("/res/config.png"));
                menu.set(4, Strings.get("Send"), DateUtil.loadImage("/res/send.png"));
                menu.set(5, Strings.get("Export"), DateUtil.loadImage("/res/export.png"));
                menu.set(6, Strings.get("Reset"), DateUtil.loadImage("/res/rubber.png"));
                menu.set(7, Strings.get("Information"), DateUtil.loadImage("/res/info.png"));

                Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
            }

        }
        catch (Exception e)
        {
                    Logger.logException("FormParameters.commandAction.Exception",e);
        }
    }

    /**
     * Acts only on the licence field, found by comparing its label to the localised LicenseKey
     * text.
     */
    public void commandAction(Command c, Item item)
    {
        if (item.getLabel().equals(Strings.get("LicenseKey")))
        {
            if (c == getLicenseFromFileCommand)
           try{
               Logger.debug("Cerco il file di licenza");
                // se esiste il file TimeCard.lic nella directory di Import/Export
                // imposto come valore del campo licenzakey il contenuto del file
                String fn = importExportPathField.getString().trim()+"/TimeCard.lic";

                FileConnection fc = (FileConnection) Connector.open(fn, Connector.READ);
                
                // A missing file leaves the key field untouched.
                if (fc.exists()){
                    Logger.debug("file di licenza trovato");
                    DataInputStream dis = fc.openDataInputStream();
                    // A single read of up to 50 bytes, the key field's size. The bytes are decoded
                    // with the platform default encoding, and trim strips unused zero bytes and
                    // surrounding spaces.
                    byte buffer[] = new byte[50];
                    dis.read(buffer);

                    dis.close();
                    Logger.debug("licenza letta");
                    licenseKeyField.setString(new String(buffer).trim());
                   Logger.debug("licenza impostata");
                }
                fc.close();
                
            } catch (IOException e) { Logger.logException("getLicenseFromFile", e); }
        }





    }
}
