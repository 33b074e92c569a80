/*
 * Loads one language's key/value table from a class-path resource and answers lookups from it.
 * setLanguage replaces the whole static table only when a file could be read, so a failed load
 * keeps the previous language; get loads English on first use when nothing has been loaded yet.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The string table of the current language, read from /res/messages_<code>.properties: one
 * key=value a line, '#' starts a comment, values may hold \\uXXXX escapes. A language with no
 * table of its own falls back to English.
 */
public final class Messages {
    private static Hashtable texts = new Hashtable();
    private static boolean loaded = false;

    private Messages() {
    }

    public static void setLanguage(String code) {
        Hashtable table = read("/res/messages_" + code + ".properties");
        if (table == null) {
            table = read("/res/messages_en.properties");
        }
        if (table != null) {
            texts = table;
            loaded = true;
        }
    }

    /**
     * The text of key, or "???key???" when the table has none.
     */
    public static String get(String key) {
        if (!loaded) {
            // While no table has loaded, every call tries English again.
            setLanguage("en");
        }
        String text = (String) texts.get(key);
        return text == null ? "???" + key + "???" : text;
    }

    public static String getText(String key) {
        return get(key);
    }

    public static String getMessage(String key) {
        return get(key);
    }

    private static Hashtable read(String resource) {
        InputStream in = Messages.class.getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        Hashtable table = new Hashtable();
        try {
            StringBuffer content = new StringBuffer();
            int c;
            // Each byte becomes one char with no charset decoding, so text beyond single bytes has
            // to be written as escapes.
            while ((c = in.read()) != -1) {
                content.append((char) c);
            }
            in.close();
            String all = content.toString();
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                // trim also removes a CR left over from CRLF line ends.
                String line = all.substring(start, end).trim();
                start = end + 1;
                int equals = line.indexOf('=');
                // Skips blank lines, comments, lines with no '=' and lines with an empty key; the
                // split is at the first '=', so a value may contain '=', and a later duplicate key
                // replaces an earlier one.
                if (line.length() == 0 || line.charAt(0) == '#' || equals <= 0) {
                    continue;
                }
                table.put(line.substring(0, equals).trim(), Unescaper.unescape(line.substring(equals + 1).trim()));
            }
        } catch (Exception e) {
            // A read error gives null, so setLanguage falls back to English just as for a missing
            // file.
            Logger.error("Messages.read " + resource + " " + e.toString());
            return null;
        }
        return table;
    }
}
