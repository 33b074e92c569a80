package timecard.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.CardTask;
import unnamed.Logger;
import unnamed.Messages;
import unnamed.TaskStore;
import unnamed.TextUtil;

/**
 * Gestione dell'Immisisione/Modifica/Visualizzazione tasks di un timecard
 */
public final class CardTaskList extends List implements CommandListener
{
    /** riferimento al MIDlet che ha creato la form */
    private TimeCardMIDlet midlet;

    /** Comandi */
    private Command detailsCommand;
    private Command backCommand;
    private Command deleteCommand;
    private Command addTaskCommand;

    /** store dei cardTask attivi */
    private TaskStore cardTasks;
    /** store dei cardTask eliminati */
    private TaskStore deletedCardTasks;
    /** oggetto da richiamare nel comando back */
    private Displayable back;
    /** descrizione delle ore totali del timecard */
    private String hoursTotal = "";

    private String cardDate;
    
    /**
     * Inizializza la form
     */
    public CardTaskList(int cardId, String cardDate, TimeCardMIDlet aMidlet, Displayable backForm)
    {
        // The title carries the card date on a second line under the localized "Tasks" heading.
        super(Messages.get("Tasks") + "\n" + cardDate, Choice.IMPLICIT);

        try
        {
            Logger.debug("ListCardTasks costruttore");
            midlet = aMidlet;
            this.cardDate = cardDate;
            back = backForm;
            Logger.debug("ListCardTasks prima dei CardTasks");
            cardTasks = new TaskStore(cardId);
            deletedCardTasks = new TaskStore();
            Logger.debug("ListCardTasks dopo i CardTasks");
            detailsCommand = new Command(Messages.get("Details"), Command.SCREEN, 1);
            backCommand = new Command(Messages.get("Back"), Command.BACK, 1);
            addTaskCommand = new Command(Messages.get("AddTask"), Command.SCREEN, 1);
            deleteCommand = new Command(Messages.get("Delete"), Command.SCREEN, 1);

            addCommand(detailsCommand);
            addCommand(addTaskCommand);
            addCommand(deleteCommand);
            addCommand(backCommand);
            Logger.debug("ListCardTasks prima della readTasks");

            // With no tasks the select action opens an empty task form; with tasks it opens the
            // selected row's details.
            int nReaded = readTasks();
            if (nReaded == 0)
            {
                setSelectCommand(addTaskCommand);
            }
            else
            {
                setSelectCommand(detailsCommand);
            }
            setCommandListener(this);
            Logger.debug("ListCardTasks costruttore uscita");
        }
        catch (Exception e)
        {
            Logger.logException("ListCardTasks.Exception", e);
        }
    }

    /**
     * Gestisce gli eventi provenienti dai comandi
     * @param command il comando generante l'evento
     * @param displayable la form generante l'evento
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        try
        {
            if (command == detailsCommand)
            {
                try
                {
                    // Row 0 is the header with the total, so list row i holds task i-1. The header
                    // is never opened or deleted.
                    if (getSelectedIndex() > 0)
                    {
                        TaskForm taskForm = new TaskForm
                                (midlet, cardDate, (CardTask) cardTasks.getTasks().elementAt(getSelectedIndex() - 1), cardTasks, this, -1);
                        Display.getDisplay(midlet).setCurrent(taskForm);
                    }
                }
                catch (Exception e)
                {
                    Logger.showError("Error : " + e.getMessage());
                }
            }
            if (command == addTaskCommand)
            {
                TaskForm taskForm = new TaskForm(midlet, cardDate, null, cardTasks, this, -1);
                Display.getDisplay(midlet).setCurrent(taskForm);
            }
            if (command == backCommand)
            {
                // A size above 1 means at least one task row besides the header. Only then, or once
                // tasks were deleted, is the total handed back to the previous form.
                if (size() > 1 || deletedCardTasks.getTasks().size() > 0)
                {
                    ((CardForm) back).setHours(hoursTotal);
                }
                Display.getDisplay(midlet).setCurrent(back);
            }
            if (command == deleteCommand)
            {
                if (getSelectedIndex() > 0)
                {
                    int idx = getSelectedIndex() - 1;
                    // The task goes into deletedCardTasks before it leaves the active vector, so
                    // getDeletedTasks still returns it. The list is then rebuilt from the
                    // shortened vector.
                    deletedCardTasks.addTask((CardTask) cardTasks.getTasks().elementAt(idx));
                    cardTasks.getTasks().removeElementAt(idx);
                    readTasks();
                }
            }
        }
        catch (Exception e)
        {
            Logger.logException("ListCardTasks.commandAction.Exception", e);
        }
    }

    /**
     * Legge tutti i Tasks collegati alla scheda
     * @return numero dei tasks
     */
    public final int readTasks()
    {
        Logger.debug("ListCardTasks.readTasks.ingresso");
        Vector cardTaskVector = cardTasks.getTasks();
        int nReaded = 0;
        long nMinutesHours = 0;

        // The selection is read before deleteAll clears it. The header (0) or no selection (-1)
        // falls back to row 1, the first task.
        int s = getSelectedIndex();
        if (s <= 0)
        {
            s = 1;
        }

        deleteAll();
        // The header goes in first so task rows start at index 1. Its text is replaced once the
        // total is known.
        append(Messages.get("HeaderListTasks"), null);

        for (int i = 0; i < cardTaskVector.size(); i++)
        {
            CardTask t = (CardTask) cardTaskVector.elementAt(i);
            append(TextUtil.pad(t.getHours(), 2, "0") + " " + t.getTaskName(), null);
            nMinutesHours += TextUtil.parseMinutes(t.getHours());
            nReaded++;
        }

        // This total is what getTotalText returns and what the back command passes on.
        hoursTotal = TextUtil.formatMinutes(nMinutesHours);
        set(0, Messages.get("HeaderListTasks") + " (" + hoursTotal + ")", null);

        // The old selection is restored only if it is still a valid row. After deleting the last
        // of three tasks, s is 3 but size() is 3, so no row is selected.
        if (s > -1 && s < size())
        {
            setSelectedIndex(s, true);
        }
        setSelectCommand(nReaded == 0 ? addTaskCommand : detailsCommand);
        Logger.debug("ListCardTasks.readTasks.uscita");
        return nReaded;
    }

    /**
     * Restituisce il vattore di Tasks
     * @return il vattore di Tasks
     */
    public final TaskStore getTasks()
    {
        return cardTasks;
    }

    /**
     * Restituisce il vattore di Tasks cancellati
     * @return il vattore di Tasks
     */
    public final TaskStore getDeletedTasks()
    {
        return deletedCardTasks;
    }

    public final String getTotalText()
    {
        return hoursTotal;
    }
}
