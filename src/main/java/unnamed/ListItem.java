/*
 * Parses one stored table row into a numeric id and display text, and rebuilds the stored form
 * with toString.
 */
package unnamed;

/**
 * One row of a table, stored as "<id>;<text>", for example "1007;Lunch".
 */
public final class ListItem {
    public int recordId;
    public int id;
    public String text;

    public ListItem(String stored) {
        // -1 marks a row that did not come from a record store.
        this(-1, stored);
    }

    public ListItem(int recordId, String stored) {
        this.recordId = recordId;
        // Splits at the first ';', so the text may itself contain ';'; a row with no ';' makes
        // substring throw.
        int separator = stored.indexOf(';');
        this.id = Integer.parseInt(stored.substring(0, separator).trim());
        this.text = stored.substring(separator + 1);
    }

    public final int getId() {
        return id;
    }

    public final String getName() {
        return text;
    }

    public final int getRecordId() {
        return recordId;
    }

    public final String toString() {
        return id + ";" + text;
    }
}
