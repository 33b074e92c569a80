/*
 * Builds the information screen reached from the main menu, plus a log viewer with save and send
 * actions driven by a two-state command handler. The constructor stacks the splash image, the
 * version, one licence line, the vendor lines, a second logo and the about text, then registers
 * View Log and Back. Both forms share this listener, so commandAction branches on viewingLog: 0
 * means this form is showing, and 1 means the log form it created is showing. Every path out of
 * the log form resets viewingLog to 0.
 */
package timecard.midlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import unnamed.Logger;
import unnamed.MailMessage;
import unnamed.Strings;

public final class AboutForm extends Form implements CommandListener
{
	private TimeCardMIDlet midlet;
	/** logo item */
	private ImageItem logoItem;
        private ImageItem splashItem;
	/** about text */
	private StringItem logText;
	private Command backCommand;
        private Command viewLogCommand;
        private Command saveLogCommand;        
        private Command sendLogCommand;
        /**
         * 0 while this form has the focus, 1 after the log form is shown; commandAction reads it
         * to tell which screen a command came from.
         */
        private int viewingLog = 0;
	
	public AboutForm(TimeCardMIDlet midlet)
	{
		super("Info");		
		this.midlet = midlet;
                viewingLog = 0;
                // loadImage may return null, and the ImageItem is then built with no picture.
                splashItem = new ImageItem("",loadImage("/res/TimeCardSplash.png"),ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_AFTER,"Logo TimeCard");
                append(splashItem);
                append(new StringItem("", "TimeCard Gold Edition v."+midlet.getVersion()));
                // Exactly one licence line is appended: registered, days left in the trial, or
                // expired. Registration is checked before the trial.
                if (midlet.parameters.isRegistered())
                    append("Licensed");
                else
                    if (midlet.parameters.isTrialValid())
		         append(new StringItem("",(" "+Strings.get("GiorniMancanti")+" "+String.valueOf(midlet.parameters.getTimeBombDaysLeft()))));
                    else
                        append(Strings.get("ExpiredEvaluatedTime"));
                append(new StringItem("","\nby Vendor Software"));
                append(new StringItem("","http://www.vendor.example", Item.HYPERLINK));
		logoItem = new ImageItem("",loadImage("/res/Aldea.png"),ImageItem.LAYOUT_CENTER|ImageItem.LAYOUT_NEWLINE_AFTER,"Logo TimeCard");
		append(logoItem);

                // Monospace medium font, the same one the log view uses below.
                logText = new StringItem("", Strings.get("TimeCardAbout"));
                Font textFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
                logText.setFont(textFont);
		append(logText);
                // commands menu
                 viewLogCommand =   new Command( "View Log", Command.SCREEN, 1 );
                addCommand( viewLogCommand );
                
		backCommand = new Command(Strings.get("Back"),Command.BACK, 1);
		addCommand(backCommand);
		setCommandListener(this);
	}
	
	/**
	 * Returns null when the resource cannot be read, so a missing image leaves an empty item
	 * instead of making the constructor fail.
	 */
	private static Image loadImage(String name)
        {
            Image img = null;
            try
            {
                img = Image.createImage(name);
            }
            catch (IOException e)
            {
            	img = null;
            }

            return img;
        }
	
	/** Menu command handler */
	public void commandAction(Command c,Displayable d)
	{
             // In state 0, any command other than Back can only be View Log, the one other command
             // on this form.
             if (viewingLog == 0)
             {
		if (c == backCommand)
		{
                    
                    
			Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
			return;
		}
                // A new log form is built on each request, so it shows the log buffer as it is at
                // that moment. The save and send command fields are replaced each time, which
                // keeps the identity checks in state 1 matching the form now shown.
                Form viewLogForm = new Form("View Log");
                // Reassigns logText, so from here on the field refers to the log item, not the
                // about text.
                logText = new StringItem("", Logger.getLogBuffer());
                Font textFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
                logText.setFont(textFont);
                viewLogForm.append(logText);
                saveLogCommand = new Command( "Save Log", Command.SCREEN, 1 );
                viewLogForm.addCommand( saveLogCommand );
                sendLogCommand = new Command( "Send Log", Command.SCREEN, 1 );
                viewLogForm.addCommand( sendLogCommand );
                // This Back belongs to the log form only. It matches neither save nor send, so in
                // state 1 it falls through to the main menu.
                Command back = new Command( "Back", Command.EXIT, 1 );
                viewLogForm.addCommand( back);
                viewLogForm.setCommandListener(this);
                viewingLog = 1;
                Display.getDisplay(midlet).setCurrent(viewLogForm);
                return;
            }
             else
             {
                 if (c == saveLogCommand)
                 {
                     Alert viewLogAlert;
                     try
                     {
                    
                    // Success and failure both end in one confirmation alert that stays until
                    // dismissed and then returns to this form.
                    Logger.saveTo(midlet.parameters.exportPath);
                     viewLogAlert = new Alert( null, "Log Saved in " + midlet.parameters.exportPath, null, null );
                     
                     }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                        viewLogAlert = new Alert( null, "Log not saved: " + e.getMessage(), null, null );
                    }
           
                    viewLogAlert.setTimeout( Alert.FOREVER );
                    viewLogAlert.setType( AlertType.CONFIRMATION );
                    Display.getDisplay(midlet).setCurrent( viewLogAlert, this );

                }
                 else
                 {
                 if (c == sendLogCommand)
                 {
                   
                  // Mail failures are only printed. Either way the user is taken to the main menu
                  // with no message.
                  try
                    {
                        // email credentials
                        MailMessage.setSmtpServer(midlet.parameters.mailSmtpServer);
                        MailMessage.setAuth(midlet.parameters.smtpUser,midlet.parameters.smtpPassword);                        
                        MailMessage m = new MailMessage(midlet.parameters.mailFrom,"helpdesk@vendor.example","TimeCard "+midlet.getVersion()+" - Log","");
                        // One attachment, named timecard.log, holding the whole current log buffer
                        // as text.
                        String attachmentNames[] = new String[1];
                        String attachmentData[] = new String[1];
                        attachmentNames[0] ="timecard.log";
                        attachmentData[0] = Logger.getLogBuffer();
                        m.addAttachments(attachmentNames,attachmentData);
                        m.send();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                 }
                 Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
                 }
             }
             // Reached from every log-form path, so the next command is read as coming from this
             // form again.
             viewingLog = 0;
	}		
}
