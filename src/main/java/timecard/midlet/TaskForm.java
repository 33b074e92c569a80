/*
 * Shows a form for adding or editing one task of a time card and stores it in the TaskStore it was
 * given. The constructor reads the card's customer and fills task and project popups from the
 * midlet's tables. parameters.taskInputMode decides whether a single duration field or start and
 * stop time fields are built, and save() later tells which set exists by testing those fields for
 * null. commandAction maps save()'s numeric result to an alert or, on success, reloads a
 * TaskListScreen caller and returns to the screen passed in; two more commands open cached pickers
 * for the task and project lists.
 */
package timecard.midlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import unnamed.TimeCardRecord;
import unnamed.ListItem;
import unnamed.DateUtil;
import unnamed.Logger;
import unnamed.Strings;
import unnamed.CardTask;
import unnamed.TaskStore;

public final class TaskForm extends javax.microedition.lcdui.Form implements CommandListener {
    private TimeCardMIDlet midlet;
    private Command saveCommand;
    private Command backCommand;
    private DateField hoursField;
    private DateField startTimeField;
    public DateField stopTimeField;
    private ChoiceGroup taskGroup;
    private ChoiceGroup projectGroup;
    private TaskStore taskList;
    private CardTask task;
    /**
     * Set when a task was passed in; a null task means a new CardTask is created on save.
     */
    private boolean editing;
    // elenco progetti
    private Command manageProjectCommand;
    // elenco compiti
    private Command manageTaskCommand;
    private Displayable previousScreen;  
    /**
     * Index of the card's stored record: it is used to read the customer, stamped on the task,
     * and, when above 0, passed to saveTasks.
     */
    private int cardIndex=-1;
    /**
     * Becomes true after a save in start/stop mode where both times are non-zero; nothing in this
     * form clears it again.
     */
    private boolean complete;
    
    public TaskForm(TimeCardMIDlet m,String cardDate,CardTask tsk,TaskStore tl,Displayable ritorno, int indice) {   
        super((tsk==null) ? Strings.get("Add")+" "+Strings.get("Task")+" "+cardDate :Strings.get("Edit")+" "+Strings.get("Task")+" "+cardDate  );
        Logger.debug("FormCardTask.Costruttore");
        midlet = m;
        task = tsk;
        taskList = tl;
        previousScreen = ritorno;
        cardIndex = indice;
        complete = false;
        try {
          if (task!=null) editing=true; else editing=false;
          // The customer shown is resolved from the card record built from indice and its
          // customerId, not passed in.
          StringItem customerItem= new StringItem(Strings.get("Customer"),midlet.customerTable.getName(new TimeCardRecord(indice).customerId));
          append(customerItem);
          taskGroup = new ChoiceGroup(Strings.get("Task"),Choice.POPUP);
          for (int i=0; i<midlet.taskTable.getItems().size(); i++) { 
              taskGroup.append(((ListItem)midlet.taskTable.getItems().elementAt(i)).getName(), null);
              // When editing, the entry whose id matches the task's id is selected; the loop index
              // equals the ChoiceGroup index because entries are appended in table order.
              if ((editing)&&(task.getTaskId() == (((ListItem)midlet.taskTable.getItems().elementAt(i)).getId())))
                  taskGroup.setSelectedIndex(i,true);
          }   
          append(taskGroup);
          projectGroup = new ChoiceGroup(Strings.get("Project"),Choice.POPUP);
          for (int i=0; i<midlet.projectTable.getItems().size(); i++) {
              projectGroup.append(((ListItem)midlet.projectTable.getItems().elementAt(i)).getName(), null);
              if ((editing)&&(task.getProjectId() ==(((ListItem)midlet.projectTable.getItems().elementAt(i)).getId()))) 
                  projectGroup.setSelectedIndex(i,true);
          }
          append(projectGroup);          
          // con la modalità 1 si inseriscono ora di inizio e di fine, altrimenti la durata
          if (midlet.parameters.taskInputMode != 1) {
              // Duration mode: a new task defaults to 01:00, while an edit shows its stored hours.
              hoursField = new DateField(Strings.get("Hours"),DateField.TIME);
              if (editing) hoursField.setDate(DateUtil.parseTime(task.getHours()));
              else hoursField.setDate(DateUtil.parseTime("01:00"));
              append(hoursField);
        } else {
               // New tasks start at the current time; for a new task the stop field is left unset.
               startTimeField= new DateField(Strings.get("StartTime"),DateField.TIME);
               if (editing) startTimeField.setDate(DateUtil.parseTime(task.getStartTime()));
               else startTimeField.setDate(DateUtil.parseTime(DateUtil.currentTime()));
               append(startTimeField); 
               stopTimeField= new DateField(Strings.get("StopTime"),DateField.TIME);
               if (editing) stopTimeField.setDate(DateUtil.parseTime(task.getEndTime()));
               append(stopTimeField);
        }
        // Commands are attached inside the same try, so they are added only if building the fields
        // succeeded.
        saveCommand= new Command(Strings.get("Save"),Command.SCREEN,1);
        addCommand(saveCommand);
        manageTaskCommand= new Command(Strings.get("ManageTask"),Command.SCREEN,1);
        addCommand(manageTaskCommand);
        manageProjectCommand= new Command(Strings.get("ManageProject"),Command.SCREEN,1);
        addCommand(manageProjectCommand);
        backCommand= new Command(Strings.get("Back"),Command.BACK,1);
        addCommand(backCommand);
        setCommandListener(this);
      } catch (Exception e) {
         Logger.error("FormCardTask.Exception",e); 
      }
    }

    public final void commandAction(Command c,Displayable d) {
      try {  
         if (c==backCommand) Display.getDisplay(midlet).setCurrent(previousScreen);
         if (c==saveCommand) { 
            int ret = save();
            // salvataggio riuscito: aggiorno la lista e ritorno
            if (ret==0) { 
                // Only a TaskListScreen caller is reloaded; any other previous screen is shown as
                // it was.
                if (previousScreen instanceof TaskListScreen)
                    ((TaskListScreen)previousScreen).reloadTasks();
                Display.getDisplay(midlet).setCurrent(previousScreen);
            } else  {
            // save returns 0 on success, 1 when no task is selected, 2 for an empty or 00:00
            // duration, and 3 for an empty start time.
            switch (ret) {
            case 1 :
                Logger.showAlert(Strings.get("MandatoryField")+":"+Strings.get("Task"),this); 
                break;
            case 2 :
                Logger.showAlert(Strings.get("MandatoryField")+":"+Strings.get("Hours"),this); 
                break;            
            case 3 :
                Logger.showAlert(Strings.get("MandatoryField")+":"+Strings.get("StartTime"),this); 
                break;
            case 4 :
                Logger.showAlert(Strings.get("MandatoryField")+":"+Strings.get("StopTime"),this); 
                break;            
            case 5 :
                Logger.showAlert("SystemError :"+ret,this);
                break;
            }
            }
         }  
         if (c==manageTaskCommand) {
             // Each picker is built once and cached on the midlet, so it keeps the return screen
             // passed by the form that first created it.
             if (midlet.taskPicker== null) {
                 midlet.taskPicker = new ListTable(midlet,"Tasks",midlet.taskTable,previousScreen);
             }
             Display.getDisplay(midlet).setCurrent(midlet.taskPicker);
         }
         if (c==manageProjectCommand) {
             if (midlet.projectPicker== null) {
                 midlet.projectPicker = new ListTable(midlet,"Projects",midlet.projectTable,previousScreen);
             }
             Display.getDisplay(midlet).setCurrent(midlet.projectPicker);
         }
      } catch (Exception e) {
         Logger.error("FormCardTask.command_action.Excection",e); 
      }  
    } 

    /**
     * Validates the form and stores its values, returning 0 on success or the code of the first
     * missing field. It writes the task into taskList and, for a stored card, persists the card's
     * tasks.
     */
    private int save() throws Exception { // codice di uscita
        try {
        // è obbligatorio selezionare un compito
        if (taskGroup.getSelectedIndex() < 0) return 1;
        else {
            // The task id is taken from the task table at the popup's index, which matches because
            // entries were appended in table order.
            int task_id = ((ListItem)midlet.taskTable.getItems().elementAt(taskGroup.getSelectedIndex())).getId(); 
            String hours;
            if (midlet.parameters.taskInputMode != 1) {
                // la durata è obbligatoria
                if ((hoursField.getDate()== null)||
                        (DateUtil.formatTime(hoursField.getDate()).equals("00:00"))) 
                    return 2;
                hours = DateUtil.formatTime(hoursField.getDate());
            } else {
                // In start/stop mode a missing start time returns 3 before any hours are computed.
                if ((startTimeField.getDate()==null)||
                        (DateUtil.formatTime(startTimeField.getDate()).equals("  :  "))) 
                    return 3;
                // In start/stop mode the stored hours are derived from the two times, not entered; 00:00 until stopped.
                hours=DateUtil.formatTime(stopTimeField.getDate()).equals("00:00") ? "00:00" : DateUtil.difference(DateUtil.formatTime(startTimeField.getDate()), DateUtil.formatTime(stopTimeField.getDate()));
            }
            // questa è una selezione facoltativa
            int project_id = -1;
            // Project is optional; with nothing selected, -1 is stored.
            if (projectGroup.getSelectedIndex() >= 0)
                project_id = ((ListItem)midlet.projectTable.getItems().elementAt(projectGroup.getSelectedIndex())).getId(); 
            // A new task is created and appended; its times are null in duration mode because the
            // start and stop fields were never built.
            if (task==null) {
                task = new CardTask(cardIndex,
                        task_id,
                        project_id,
                        hours,
                        (startTimeField==null) ? null : DateUtil.formatTime(startTimeField.getDate()),
                        (stopTimeField==null) ? null : DateUtil.formatTime(stopTimeField.getDate())
                        );
                taskList.addTask(task);
            } else {
             // An edit overwrites every field on the same CardTask and replaces it in the store
             // under its existing record id.
             task.setIndex(cardIndex);
             task.setTaskId(task_id);
             task.setProjectId(project_id);
             task.setHours(hours);
             task.setStartTime((startTimeField==null) ? null : DateUtil.formatTime(startTimeField.getDate()));
             task.setEndTime((stopTimeField==null) ? null : DateUtil.formatTime(stopTimeField.getDate()));
             taskList.replaceTask(task.getRecordId(),task);
            }
            // complete needs start/stop mode and both times other than 00:00; e.g. 09:00 to 10:30
            // sets it, but 09:00 with stop 00:00 does not.
            if (startTimeField != null)
                if ((!DateUtil.formatTime(startTimeField.getDate()).equals("00:00"))&&
                        (stopTimeField !=null)&&
                        (!DateUtil.formatTime(stopTimeField.getDate()).equals("00:00"))) 
                    complete = true;
                
            // The card is updated only when this form was opened for a stored card (cardIndex above 0).
            if (cardIndex > 0)
                taskList.saveTasks(cardIndex,midlet.parameters.automaticHoursAdjust);
            return 0;
            }
        } catch (Exception e){
         Logger.error("FormCardTask.save.Exception",e); 
         // The error is logged here and rethrown, so commandAction's catch logs it once more and
         // no alert is shown.
         throw e; 
        }
    }
    
    /**
     * Reports the flag that save() sets.
     */
    public final boolean isComplete() { return complete; }
}
