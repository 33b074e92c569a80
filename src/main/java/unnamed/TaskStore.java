package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

//*******************************************************************************
// Datastore per le attività della scheda
//*******************************************************************************
public final class TaskStore implements RecordFilter {

    // Costruttore
    public TaskStore (int cardId) {
        // Runs the no-argument constructor first to create the vector and clear the flag, then
        // cardId is overwritten.
        this();

        Logger.debug ("CardTasks.Costruttore.ingresso");

        // Must be set before enumerateRecords, because matches compares each record's index with
        // it.
        this.cardId = cardId;

        RecordStore rs = null;

        // carico i task dal db
        try {
            Logger.debug ("CardTasks.read.ingresso");
            // lettura RMS
            rs = RecordStore.openRecordStore ("CardTasks", true);
            // This object is the filter, so only records whose task index equals cardId are
            // enumerated, in no particular order.
            RecordEnumeration re = rs.enumerateRecords (this, null, false);

            tasks.removeAllElements();

            int id = 0;
            while (re.hasNextElement()) {
                id = re.nextRecordId();

                //skip records marked as deleted
                if (TextUtil.isDeleted (rs, id)) {
                    continue;
                }

                // costruisce una nuov tasktask
                CardTask task = new CardTask (id, rs.getRecord (id));

                // aggiunge il task
                tasks.addElement (task);
            }
            // riduce spazio
            tasks.trimToSize();

            Logger.debug ("CardTasks.read.uscita");
        }
        catch (javax.microedition.rms.RecordStoreFullException RSFE) {
            // Failures are only logged. The object is still built, with tasks empty or holding the
            // records read before the error.
            Logger.logException ("readCardTasks.RecordStoreFullException", RSFE);
        }
        catch (javax.microedition.rms.RecordStoreNotFoundException RSNFE) {
            Logger.logException ("readCardTasks.RecordStoreNotFoundException", RSNFE);
        }
        catch (javax.microedition.rms.RecordStoreException RSE) {
            Logger.logException ("readCardTasks.RecordStoreException", RSE);
        }
        catch (Exception e) {
            Logger.logException ("readCardTasks.Exception", e);
        }
        finally { // Chiudiamo il datastore
            if (rs != null) {
              try {
                rs.closeRecordStore();
              } catch(RecordStoreNotOpenException e) {
                e.printStackTrace();
              } catch(RecordStoreException e) {
                e.printStackTrace();
              }
            }
        }
        Logger.debug ("CardTasks.Costruttore.uscita");
    }

    // Costruttore
    public TaskStore() {

        // Leaves cardId at -1, so matches accepts only tasks whose index is -1.
        Logger.debug ("CardTasks.costruttore semplice.ingresso");

        // istanzio il vector dei task
        tasks = new Vector();

        Logger.debug ("prima del modified");

        // tasks modificati
        modified = false;

        // card id not set
        cardId = -1;

        Logger.debug ("CardTasks.costruttore semplice.uscita");
    }

    // Indica se i task sono stati modificati
    public final boolean getModified() {
        return modified;
    }

    // Aggiunge un nuovo task
    public final void addTask (CardTask task) {

        // aggiunge task nel vector
        tasks.addElement (task);

        // task modificati = tru
        modified = true;
    }

    // Rimpiazza un task con uno nuovo
    public final void replaceTask (int recIndex, CardTask task) {

        // ciclo per tutti i task
        for (int i = 0 ; i < tasks.size() ; i++) {
            // verifico se il task corrisponde al task da rimpiazzare e rimpiazzo
            if (tasks.elementAt (i) == task || (recIndex != -1 && ((CardTask)tasks.elementAt (i)).getRecordId() == recIndex)) {
                // Matches the task itself or, once stored, its record id. Only the first match is replaced, and
                // modified is set even when nothing matched.
                tasks.setElementAt (task, i);
                break;
            }
        }

        // flag modificato a true
        modified = true;
    }

    // Getter dell'array dei task
    public final Vector getTasks() {
        // Returns the stored vector itself; changes made through it leave the modified flag
        // untouched.
        return tasks;
    }

    // Tells if the tasks cardId equals the cardId passed
    public final boolean matches (byte [] taskData) {

        // se non vi è task ritorno falso
        if (TextUtil.isEmpty (taskData)) {
            // Empty record data never matches.
            return false;
        }

        // costruisco il nuovo task
        CardTask task = new CardTask (taskData);

        // tasks id is equal to card filter
        if (task.getIndex() == cardId) {
            return true;
        }

        // the tasks doesn't fit the filter
        return false;
    }

    // Prefixa i records
    public final int prefixRecords() {

        // riferimento al datastore
        RecordStore rs = null;

        // Marks every stored task as deleted by prefixing its record. Tasks with record id -1 were
        // never written and are skipped. Returns 0, or -1 for store full, -2 for store not found,
        // -3 for any other error.
        try {
            //apro Datastore
            rs = RecordStore.openRecordStore ("CardTasks", true);
            for (int i = 0 ; i < tasks.size() ; i++) {
                CardTask task = (CardTask)tasks.elementAt (i);

                // marco il task già salvato
                if (task.getRecordId() != -1) {
                    // Records updated before a failure keep their prefix, and the tasks keep their
                    // record ids.
                    String data = new String (rs.getRecord (task.getRecordId()));
                    // mark as deleted
                    data = TextUtil.deletedPrefix + data;
                    // cancello il record
                    rs.setRecord (task.getRecordId(), data.getBytes(), 0, data.getBytes().length);
                }
            }
        }
        catch (javax.microedition.rms.RecordStoreFullException RSFE) {
            Logger.logException ("readCardTasks.RecordStoreFullException", RSFE);
            return -1;
        }
        catch (javax.microedition.rms.RecordStoreNotFoundException RSNFE) {
            Logger.logException ("readCardTasks.RecordStoreNotFoundException", RSNFE);
            return -2;
        }
        catch (javax.microedition.rms.RecordStoreException RSE) {
            Logger.logException ("readCardTasks.RecordStoreException", RSE);
            return -3;
        }
        catch (Exception e) {
            Logger.logException ("readCardTasks.Exception", e);
            return -3;
        }
        finally { // chiudo il datastore
            if (rs != null) {
              try {
                rs.closeRecordStore();
              } catch(RecordStoreNotOpenException e) {
              } catch(RecordStoreException e) {
              }
            }
        }
        return 0;
    }

    // Salva tutti i task
    public final int saveTasks (int idCard, boolean update) throws Exception {

        //riferimento al datastore
        RecordStore rs = null;

        //totale minuti
        long totMinutes = 0;

        // orario da usare come start
        String start    = "23:59";
        // Sentinels: start only moves earlier and end only later. Times compare as strings, which
        // orders zero-padded HH:MM values, so 08:30 precedes 12:00. A start of exactly 23:59 or an
        // end of exactly 00:00 counts as no time.
        String end      = "00:00";

        // id card deve essere specificato
        if (idCard == 0) {
            // Only 0 is rejected; any other id, including -1, is accepted.
            throw new Exception ("Error saving tasks.Id card not specified.");
        }

        // Records written before a failure stay in the store. Every failure is logged and rethrown
        // as an Exception.
        try {
            //apro Datastore
            rs = RecordStore.openRecordStore ("CardTasks", true);

            // istanzio un nuova scheda
            TimeCardRecord card = new TimeCardRecord (idCard);

            // salvo in rms ogni singolo task della scheda
            for (int i = 0 ; i < tasks.size() ; i++) {

                // prendo il task
                CardTask task = (CardTask) tasks.elementAt (i);

                // imposto l'id della scheda
                task.setIndex (idCard);

                //converte il task in byte[]
                byte [] taskRecord = task.toString().getBytes();

                // aggiorno il task se già salvato, altrimenti lo aggiungo
                if (task.getRecordId() != -1) {

                    // aggiornp il task
                    rs.setRecord (task.getRecordId(), taskRecord, 0, taskRecord.length);
                } else {

                    // Storing the new record id makes a later save update this record instead of
                    // adding another.
                    task.setRecordId (rs.addRecord (taskRecord, 0 , taskRecord.length));
                }

                // calcolo i minuti totali della scheda to time
                totMinutes += TextUtil.parseMinutes (task.getHours());

                // calcolo da che ora parte il primo task task oppure il più piccolo
                if ((task.getStartTime() != null) && (task.getStartTime().trim().length() > 0) && (task.getStartTime().compareTo (start) < 0)) {
                    start = task.getStartTime();
                }

                // calcolo la fine te ultimo task og il più grande
                if ((task.getEndTime() != null) && (task.getEndTime().trim().length() > 0) && (task.getEndTime().compareTo (end) > 0)) {
                    end = task.getEndTime();
                }
            }

            // update della scheda se il flag update è true
            if (update) {

                // salvo la scheda presente to tempo
                if (!start.equals ("23:59")) {

                    // inizializzo a start me clockin
                    card.clockIn    = start;

                    // resetto la pausa
                    card.breakEnd   = "";
                }

                // salvo la scheda corrente fino alla fine
                if (!end.equals ("00:00")) {
                    // The latest end time goes into breakStart and clockOut is cleared. The card
                    // is saved whether or not update is set.
                    card.breakStart = end;
                    card.clockOut   = "";
                }

                // aggiorno l'assenza
                card.hours = TextUtil.formatMinutes (totMinutes);

                // salvo il timecard
                card.save();
            }
            else {
                // salvo il timecard
                card.save();
            }

        }
        catch (javax.microedition.rms.RecordStoreFullException RSFE) {
            Logger.logException ("readCardTasks.RecordStoreFullException", RSFE);
            throw new Exception (RSFE.toString());
        }
        catch (javax.microedition.rms.RecordStoreNotFoundException RSNFE) {
            Logger.logException ("readCardTasks.RecordStoreNotFoundException", RSNFE);
            throw new Exception (RSNFE.toString());
        }
        catch (javax.microedition.rms.RecordStoreException RSE) {
            Logger.logException ("readCardTasks.RecordStoreException", RSE);
            throw new Exception (RSE.toString());
        }
        catch (Exception e) {
            Logger.logException ("readCardTasks.Exception", e);
            throw e;
        }
        finally {
            // chiudo il datastore
            if (rs != null) {
              try {
                rs.closeRecordStore();
              } catch(RecordStoreNotOpenException e) {
              } catch(RecordStoreException e) {
              }
            }
        }
        // Success always returns 0; failures surface only as exceptions.
        return 0;
    }

    //*******************************************************************************
    //  DATA
    //*******************************************************************************
    // id della scheda
    private int cardId;

    // array dei task
    private Vector tasks;

    // usato per sapere se sono stati inseriti dei task
    private boolean modified;
}
