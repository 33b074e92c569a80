package timecard.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.Logger;
import unnamed.Strings;
import unnamed.CardTask;
import unnamed.TaskStore;

/**
 * classe che implementa una form simile a lista 
 * di attività 
 */
public final class TaskListScreen extends List implements CommandListener {

    private TimeCardMIDlet midlet;
    private Command detailsCommand;
    private Command backCommand;
    private Command deleteCommand;
    private Command addTaskCommand;
    // identificativo della timecard a cui si riferiscono le attività
    private int cardId;
    private TaskStore tasks;
    private TaskStore deletedTasks;
    /**
     * When the list has tasks, Back casts this to CardEditForm, so callers must pass one here.
     */
    private Displayable previousScreen;
    private String totalHours = "";
    private String cardDate;  // info mostrata nel titolo

    /**
     * Costruttore
     * @param id identificativo della scheda
     * @param cardDate data della scheda
     * @param m midlet
     * @param p schermo sottostante
     */
    public TaskListScreen(int id, String cardDate, TimeCardMIDlet m, Displayable p) {
        // titolo della form
        super(Strings.get("Tasks") + "\n" + cardDate, List.IMPLICIT);
        // Any failure is only logged, so the screen may be shown with commands or tasks missing.
        try {
            Logger.debug("ListCardTasks costruttore");
            midlet = m;
            this.cardDate = cardDate; // trasferisce la data della scheda
            cardId = id;
            previousScreen = p; // trasferisce il riferimento allo schermo sopra
            Logger.debug("ListCardTasks prima dei CardTasks");
            tasks = new TaskStore(id);
            deletedTasks = new TaskStore();
            Logger.debug("ListCardTasks dopo i CardTasks");
            detailsCommand = new Command(Strings.get("Details"), Command.SCREEN, 1);
            backCommand = new Command(Strings.get("Back"), Command.BACK, 1);
            addTaskCommand = new Command(Strings.get("AddTask"), Command.SCREEN, 1);
            deleteCommand = new Command(Strings.get("Delete"), Command.SCREEN, 1);

            this.addCommand(detailsCommand);
            this.addCommand(addTaskCommand);
            this.addCommand(deleteCommand);
            this.addCommand(backCommand);
            Logger.debug("ListCardTasks prima della readTasks");
            if (reloadTasks() == 0) {
                setSelectCommand(addTaskCommand);
            } else {
                setSelectCommand(detailsCommand);
            }
            this.setCommandListener(this);
            Logger.debug("ListCardTasks costruttore uscita");
        } catch (Exception e) {
            Logger.exception("ListCardTasks.Exception", e);
        }

    }

    /**
     * Apre una form che consente di modificare
     * una task esistente
     *
     * @param c comando
     * @param d schermo sottostantes
     */
    public final void commandAction(Command c, Displayable d) {
        try { //  comando dettagli
            if (c == detailsCommand) {
                try {
                    // Row 0 is the header with the total, so list row n is tasks element n-1.
                    if (getSelectedIndex() > 0) {
                        // costruisce l'oggetto card tasks
                        TaskForm taskForm = new TaskForm(midlet, this.cardDate, (CardTask) tasks.getTasks().elementAt(getSelectedIndex() - 1), tasks, this, this.cardId);
                        Display.getDisplay(midlet).setCurrent(taskForm);
                    }
                } catch (Exception e) {
                    Logger.error("Error : " + e.getMessage());
                }
            }
            if (c == addTaskCommand) {
                TaskForm taskForm = new TaskForm(midlet, this.cardDate, null, tasks, this, this.cardId);
                Display.getDisplay(midlet).setCurrent(taskForm);
            }
            // comando indietro
            if (c == backCommand) {
                // size() > 1 means at least one task row; once every task was deleted, the form's
                // hours become the zero total.
                if (size() > 1 || deletedTasks.getTasks().size() > 0) {
                    ((CardEditForm) previousScreen).setHours(totalHours);
                }
                Display.getDisplay(midlet).setCurrent(previousScreen);
            }
            // Deletion only changes the in-memory list. The task is kept in deletedTasks so the
            // owner of getDeletedTasks can remove it from storage.
            if (c == deleteCommand) {
                if (getSelectedIndex() > 0) {
                    int idx = getSelectedIndex() - 1;
                    // aggiungi l'oggetto alla lista degli oggetti cancellati
                    deletedTasks.addTask((CardTask) tasks.getTasks().elementAt(idx));
                    // elimina l'oggetto dall'elenco degli elementi
                    tasks.getTasks().removeElementAt(idx);
                    reloadTasks();
                }
            }
        } catch (Exception e) {
            Logger.exception("ListCardTasks.commandAction.Exception", e);
        }
    }

    /**
     * Riempie la lista dei compiti con le attivita della scheda
     * @return numero di compiti
     */
    public final int reloadTasks() {
        Logger.debug("ListCardTasks.readTasks.ingresso");
        Vector v = tasks.getTasks();
        int index = 0;
        // Sum of the minutes from DateUtil.parseMinutes, formatted back with formatMinutes for the
        // header and for getTotalHours.
        long sumMinutes = 0;
        int saveIndex = getSelectedIndex();
        // Nothing or the header selected falls back to row 1.
        if (saveIndex <= 0) {
            saveIndex = 1;
        }
        this.deleteAll();
        this.append(Strings.get("HeaderListTasks"), null);
        for (int i = 0; i < v.size(); i++) {
            CardTask task = (CardTask) v.elementAt(i);
            this.append(unnamed.DateUtil.padLeft(task.getHours(), 2, "0") + " " + task.getTaskName(), null);
            sumMinutes += unnamed.DateUtil.parseMinutes(task.getHours());
            index++;
        }
        totalHours = unnamed.DateUtil.formatMinutes(sumMinutes);
        set(0, Strings.get("HeaderListTasks") + " (" + totalHours + ")", null);
        // Unlike the card list there is no clamping. After deleting the last of 3 tasks, size() is
        // 3 and saved row 3 is out of range, so the selection is left to the platform.
        if (saveIndex >= 0 && saveIndex < size()) {
            this.setSelectedIndex(saveIndex, true);
        }
        setSelectCommand(index == 0 ? addTaskCommand : detailsCommand);
        Logger.debug("ListCardTasks.readTasks.uscita");
        // The count excludes the header row.
        return index;
    }

    /**
     * Restituisce la lista delle attività
     * @return tasks
     */
    public final TaskStore getTasks() {
        return tasks;
    }

    /**
     * Restituisce la lista delle attività cancellate
     * @return tasks
     */
    public final TaskStore getDeletedTasks() {
        return deletedTasks;
    }

    /**
     * Restituisce il totale ore
     * @return totalHours (hh:mm)
     */
    public final String getTotalHours() {
        return totalHours;
    }

}
