/*
 * Confirms and then sends the stored time cards and expenses, either as an email or by posting
 * them to a web service, and reports each outcome as text items appended to this form. The
 * constructor only shows a confirmation whose wording follows parameters.sentWay, and pressing Ok
 * runs the whole transfer inside commandAction. With sentWay 0, one mail is built from the card
 * and expense list screens. Any other value picks a row of Parameters.serviceUrls, and columns 2,
 * 4 and 3 of that row receive cards, tasks and expenses. Cards and expenses the service accepts
 * are flagged sent and saved so later runs skip them, and parameters.sent is set to Y and saved at
 * the end of either path.
 */
package timecard.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.TimeCardRecord;
import unnamed.TimeCardRecords;
import unnamed.Parameters;
import unnamed.DateUtil;
import unnamed.ExpenseRecord;
import unnamed.ExpenseRecordFilter;
import unnamed.Logger;
import unnamed.MailMessage;
import unnamed.Response;
import unnamed.Strings;
import unnamed.CardTask;
import unnamed.TaskStore;

public final class SendForm extends Form implements CommandListener {
   private TimeCardMIDlet      midlet;
   private StringItem          cardItem;
   private StringItem          sendingItem;
   private Command             sendCommand;
   private Command             backCommand;

   public SendForm(TimeCardMIDlet midlet) {
      super(Strings.get("Send"));

      this.midlet = midlet;

      // sentWay 0 means mail, and the same test picks the path in commandAction.
      if (midlet.parameters.sentWay == 0) {
         cardItem = new StringItem(Strings.get("SendCard"), 
                                   Strings.get("AreYouSure"));
      } else {
         cardItem = new StringItem(Strings.get("SendWebService"),
                                          Strings.get("AreYouSure"));       
      }
      
      this.append(cardItem);
      sendCommand = new Command("Ok", Command.OK, 1);
      this.addCommand(sendCommand);
      backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
      this.addCommand(backCommand);
      this.setCommandListener(this);

   }

   public void commandAction(Command cmd, Displayable source) {
      if (cmd == sendCommand) {
         try {
            // The progress line is appended and Ok is removed before any work, so Ok is no longer
            // on the form during the transfer. Back stays available.
            sendingItem = new StringItem(Strings.get("SendEmail"), Strings.get("SendingEmail"));
            this.append(sendingItem);
            this.removeCommand(sendCommand);
            if (midlet.parameters.sentWay == 0) {
               // Both screens are built only to produce the HTML and CSV text used below.
               CardListScreen cards = new CardListScreen(midlet);
               ExpenseListScreen expenses = new ExpenseListScreen(midlet);

               // The SMTP server and login are set statically on MailMessage before the message is
               // created.
               MailMessage.setSmtpServer(midlet.parameters.mailSmtpServer);
               MailMessage.setAuth(midlet.parameters.smtpUser, midlet.parameters.smtpPassword);
               String htmlMessage = "<HTML><HEAD><TITLE>TimeCard Gold Edition - Example Software</TITLE></HEAD><BODY>\n";
               htmlMessage += cards.buildHtml() + "<BR>";
               htmlMessage += expenses.buildHtmlTable();
               htmlMessage += "</BODY></HTML>\n";
               MailMessage message = new MailMessage(
                  midlet.parameters.mailFrom,
                  midlet.parameters.mailTo,
                  Strings.get("MailSubject") + " " + DateUtil.today(),
                  Strings.get("MailText"));
               // The two arrays are parallel. The name at each index labels the content at the
               // same index, giving one HTML attachment and two CSV attachments.
               String[] attachmentsName = new String[3];
               String[] attachmentsContent = new String[3];
               attachmentsName[0] = "timecard.html";
               attachmentsContent[0] = htmlMessage;
               attachmentsName[1] = "timecard-cards.csv";
               attachmentsContent[1] = cards.getCsv();
               attachmentsName[2] = "timecard-expenses.csv";
               attachmentsContent[2] = expenses.getCsv();
               message.addAttachments(attachmentsName, attachmentsContent);
               message.send();
               // Only reached when send returns normally. An exception jumps to the catch and
               // leaves parameters.sent unchanged.
               midlet.parameters.sent = "Y";
               midlet.parameters.saveParameters();
               sendingItem.setText(Strings.get("MessageSended"));
               Display.getDisplay(midlet).setCurrent(this);
            } else {
               TimeCardRecords cards = new TimeCardRecords();
               // Only unsent cards are posted, with their tasks, as in the expense loop below.
               Vector cardsList = cards.loadTimeCards(-1);
               for (int i = 0; i < cardsList.size(); i++) {
                  TimeCardRecord card = (TimeCardRecord) cardsList.elementAt(i);
                  if (card.sent) continue;
                  Logger.debug("Customer:" + card.customerId + " Date:" + card.date + " StartTime:" + card.clockIn);
                  // Values are joined into a query string; only the free-text fields go through
                  // DateUtil.encode, with the login.
                  String params = "UserId=" + DateUtil.encode(midlet.parameters.userName) + "&Password=" +  DateUtil.encode(midlet.parameters.webPassword);
                  params += "&Service=NewTimeSheet";
                  params += "&Date=" + DateUtil.formatDate(card.date);
                  // The four times map to two entrance and exit pairs: clock-in to break start,
                  // then break end to clock-out.
                  params += "&Entrance1=" + card.clockIn;
                  params += "&Exit1=" + card.breakStart;
                  params += "&Entrance2=" + card.breakEnd;
                  params += "&Exit2=" + card.clockOut;
                  params += "&WorkHours=" + card.hours;
                  params += "&CustomerId=" + card.customerId;
                  params += "&CustomerDescription=" + DateUtil.encode(midlet.customerTable.getName(card.customerId));
                  params += "&ContactName=" + DateUtil.encode(card.contact);
                  params += "&Place=" + DateUtil.encode(card.location);
                  params += "&Note=" + DateUtil.encode(card.remarks);
                  params += "&Origin=M";
                  String response;
                  // The trimmed reply must begin with an XML declaration. Anything else is shown
                  // raw as an error, the card stays unsent, and the task loop below still runs for
                  // that card.
                  if (!(response = DateUtil.post(
                     Parameters.serviceUrls[midlet.parameters.sentWay][2], params).trim()).startsWith("<?xml")) {
                     this.append(new StringItem(Strings.get("Error").toUpperCase(), response));
                     Logger.error(response);
                  } else {
                     Response res = DateUtil.parseResponse(response);
                     String message = midlet.customerTable.getName(card.customerId) + " ";
                     message += card.date + " ";
                     message += card.clockIn;

                              

                     String messageTitle = "";
                     // Code 0 marks the card sent. The counter i is the card's position in the
                     // whole loaded list, sent cards included, so titles can skip numbers: with
                     // card 0 already sent, the first one posted shows (1).
                     if (res.getCode().equals("0")){
                        messageTitle += Strings.get("Sent") + " " + Strings.get("TimeCard") + "(" + i + ")";                     
                        this.append(new StringItem(messageTitle, message));
                        card.sent = true;
                        card.save();
                     } else {
                        messageTitle += Strings.get("Error").toUpperCase() + " " + Strings.get("TimeCard") + "(" + i + ")";
                        message += res.getMessage();
                        this.append(new StringItem(messageTitle, message));
                        // A -2 reply is shown and logged as an error but still flags the card
                        // sent, so it is not posted again. Any other code leaves the card for the
                        // next run.
                        if (res.getCode().equals("-2")) {
                           card.sent = true;
                           card.save();
                        }

                        Logger.error(messageTitle + message);
                     }
                  } // end else if response starts with <?xml

                  // Insert all tasks related to card
                  TaskStore taskList = new TaskStore(card.recordId);
                  Vector taskVector = taskList.getTasks();
                  for (int j = 0; j < taskVector.size(); j++) {
                     CardTask task = (CardTask) taskVector.elementAt(j);
                     params = "UserId=" + DateUtil.encode(midlet.parameters.userName) + "&Password=" +  DateUtil.encode(midlet.parameters.webPassword);
                     params += "&Service=SaveTimeSheetTask";
                     params += "&ProjectId=" + task.getProjectId();
                     params += "&ProjectDescription=" + DateUtil.encode(task.getProjectName());
                     params += "&TaskId=" + task.getTaskId();
                     params += "&TaskDescription=" + DateUtil.encode(task.getTaskName());
                     params += "&StartTime=" + task.getStartTime();
                     params += "&EndTime=" + task.getEndTime();
                     // Task hours are parsed to minutes and divided by 60f to get decimal hours,
                     // so 90 minutes become 1.5 before formatting.
                     params += "&Hours=" + DateUtil.formatHours(DateUtil.parseMinutes(task.getHours()) / 60f, 1);
                     params += "&Deleted=0";
                     params += "&CustomerId=" + card.customerId;
                     params += "&CustomerDescription=" + DateUtil.encode(midlet.customerTable.getName(card.customerId));
                     params += "&DateTimeSheet=" + DateUtil.formatDate(card.date); 
                     params += "&Origin=M";                     
                     if (!(response = DateUtil.post(
                        Parameters.serviceUrls[midlet.parameters.sentWay][4], params).trim()).startsWith("<?xml")) {
                        this.append(new StringItem(Strings.get("Error").toUpperCase(), response));
                        Logger.error(response);
                     } else {
                        Response res = DateUtil.parseResponse(response);
                        String message = midlet.customerTable.getName(card.customerId) + " ";
                        message += card.date + " ";
                        message += task.getTaskName();
                        String messageTitle = "";
                        // A task accepted with code 0 sets and saves the card's sent flag again.
                        // Tasks have no sent flag of their own here, so a task is posted only
                        // while its card is unsent.
                        if (res.getCode().equals("0")){
                           messageTitle += Strings.get("Sent") + " " + Strings.get("Task") + "(" + j + ")";                     
                           this.append(new StringItem(messageTitle, message));
                           card.sent = true;
                           card.save();
                        } else {
                           messageTitle += Strings.get("Error").toUpperCase() + " " + Strings.get("Task") + "(" + j + ")";
                           message += res.getMessage();
                           this.append(new StringItem(messageTitle, message));
                           Logger.error(messageTitle + message);
                        }
                     }
                  }
               } // end for cardsList
               // Expenses follow the same pattern against column 3 of the URL row, but only code 0
               // flags an expense sent; there is no -2 case here.
               ExpenseRecordFilter expenses = new ExpenseRecordFilter();
               Vector expensesList = expenses.loadExpenses(-1);
               ExpenseRecord expense;
               for (int i = 0; i < expensesList.size(); i++) {
                  expense = (ExpenseRecord) expensesList.elementAt(i);
                  if (expense.sent == false) {
                     Logger.debug(expense.customerId + " " + expense.expenseId + " " + expense.amount);
                     String params = "UserId=" + DateUtil.encode(midlet.parameters.userName) + "&Password=" +  DateUtil.encode(midlet.parameters.webPassword);
                     params += "&Service=NewExpense";
                     params += "&Date=" + DateUtil.formatDate(expense.date);
                     params += "&CustomerId=" + expense.customerId;
                     params += "&CustomerDescription=" + DateUtil.encode(midlet.customerTable.getName(expense.customerId));
                     params += "&ExpenseId=" + expense.expenseId;
                     // The expense type and project names are looked up in their own tables and
                     // encoded, like the customer name.
                     params += "&ExpenseDescription=" + DateUtil.encode(midlet.expenseTable.getName(expense.expenseId));
                     params += "&ProjectId=" + expense.projectId;
                     params += "&ProjectDescription=" + DateUtil.encode(midlet.projectTable.getName(expense.projectId));
                     params += "&Amount=" + expense.amount;
                     params += "&Place=" + DateUtil.encode(expense.place);
                     params += "&Note=" + DateUtil.encode(expense.note);
                     params += "&Origin=M";
                     String response;
                     if (!(response = DateUtil.post(
                        Parameters.serviceUrls[midlet.parameters.sentWay][3], params).trim()).startsWith("<?xml")) {
                        this.append(new StringItem(Strings.get("Error").toUpperCase(), response));
                        Logger.error(response);
                     } else {
                        Response res = DateUtil.parseResponse(response);
                        String message = midlet.customerTable.getName(expense.customerId) + " ";
                        message += expense.date + " ";
                        message += midlet.expenseTable.getName(expense.expenseId);                        
                        String messageTitle = "";
                        if (res.getCode().equals("0")) {                        
                           messageTitle += Strings.get("Sent")+ " " + Strings.get("Expense") + "(" + i + ")";                        
                           this.append(new StringItem(messageTitle, message));
                           Logger.info(messageTitle + " " + message);
                           expense.sent = true;
                           expense.save();
                        } else {                        
                           messageTitle += Strings.get("Error").toUpperCase() + " " + Strings.get("Expense") + "(" + i + ")";
                           message += res.getMessage();
                           this.append(new StringItem(messageTitle, message));
                           Logger.error(messageTitle + message);
                        }
                     }
                  } // expense.sent == false
               } //for expenseList
               // Set and saved after both loops whatever the individual results were. Failures for
               // single records only appear as items on the form.
               midlet.parameters.sent = "Y";
            midlet.parameters.saveParameters();
            }
            // Shown again so that the appended result items are displayed.
            Display.getDisplay(midlet).setCurrent(this);
         } catch (Exception e) {
            this.append(e.toString());
            Logger.showException("Send data", e, this);
         }
      }

      // Back is checked separately from Ok, so it returns to the main menu at any point, including
      // after a transfer.
      if (cmd == backCommand) {
         Display.getDisplay(midlet).setCurrent(midlet.mainMenu);
      } 
   }

}
