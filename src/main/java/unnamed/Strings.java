package unnamed;

/**
 * The screens' name for the string table: each member hands on to Messages.
 */
public final class Strings {
    private Strings() {
    }

    public static String get(String key) {
        return Messages.get(key);
    }

    public static void setLocale(String code) {
        Messages.setLanguage(code);
    }
}
