package unnamed;

/**
 * Gives the text shown for an id of a table.
 */
public interface NameLookup {
    String getName(int id);
}
