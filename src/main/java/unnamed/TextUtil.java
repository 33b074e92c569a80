package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Text, date, time, number, HTTP and XML helpers. Dates are kept as dd/mm/yyyy and turned into
 * yyyymmdd (sortKey) where they are sorted, summed by month or sent; times and durations are HH:MM;
 * amounts are kept as fixed-width text such as "0012.50".
 */
public final class TextUtil {
    /** Put in front of a stored record or table text to mark it deleted. */
    public static final String deletedPrefix = "*";

    private static final Random random = new Random();

    private TextUtil() {
    }

    /**
     * s followed by fill until it is len long; a longer s is never cut. A null s counts as empty.
     */
    public static String pad(String s, int len, String fill) {
        String text = s == null ? "" : s;
        StringBuffer sb = new StringBuffer(text);
        while (sb.length() < len) {
            sb.append(fill);
        }
        // a fill of several characters stops at len
        if (text.length() < len) {
            sb.setLength(len);
        }
        return sb.toString();
    }

    /**
     * The number with fill in front until it is len long, e.g. pad(5, 2, "0") gives "05".
     */
    public static String pad(long n, int len, String fill) {
        return padLeft(String.valueOf(n), len, fill);
    }

    public static String padLeft(String s, int len, String fill) {
        String text = s == null ? "" : s;
        String padded = text;
        while (padded.length() < len) {
            padded = fill + padded;
        }
        // a fill of several characters stops at len
        return text.length() < len ? padded.substring(padded.length() - len) : padded;
    }

    public static String padLeft(long n, int len, String fill) {
        return padLeft(String.valueOf(n), len, fill);
    }

    /**
     * Up to len characters of s from start; what lies past the end of s is left out.
     */
    public static String substring(String s, int start, int len) {
        if (s == null || start >= s.length()) {
            return "";
        }
        return s.substring(start, Math.min(start + len, s.length()));
    }

    public static String sub(String s, int start, int len) {
        return substring(s, start, len);
    }

    public static String field(String s, int start, int len) {
        return substring(s, start, len);
    }

    public static boolean isDeleted(byte[] data) {
        return data != null && new String(data).startsWith(deletedPrefix);
    }

    public static boolean isDeleted(RecordStore rs, int id) throws Exception {
        return isDeleted(rs.getRecord(id));
    }

    /**
     * True when data holds no live record: null, no bytes, or marked deleted.
     */
    public static boolean isEmpty(byte[] data) {
        return data == null || data.length == 0 || isDeleted(data);
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            Logger.debug("loadImage " + path + " " + e.toString());
            return null;
        }
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /** "HH:MM" of date; "00:00" for no date. */
    public static String formatTime(Date date) {
        if (date == null) {
            return "00:00";
        }
        Calendar c = calendar(date);
        return pad(c.get(Calendar.HOUR_OF_DAY), 2, "0") + ":" + pad(c.get(Calendar.MINUTE), 2, "0");
    }

    /** The time "HH:MM" on 1 January 1970, as a TIME DateField holds it; blank text is 00:00. */
    public static Date parseTime(String time) {
        if (time == null || time.trim().length() < 5) {
            time = "00:00";
        }
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(0));
        c.set(Calendar.YEAR, 1970);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2).trim()));
        c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5).trim()));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** "dd/mm/yyyy" of date. */
    public static String formatDate(Date date) {
        Calendar c = calendar(date);
        return pad(c.get(Calendar.DAY_OF_MONTH), 2, "0") + "/" + pad(c.get(Calendar.MONTH) + 1, 2, "0") + "/"
                + pad(c.get(Calendar.YEAR), 4, "0");
    }

    /** Midnight of the day "dd/mm/yyyy". */
    public static Date parseDate(String date) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.set(Calendar.YEAR, Integer.parseInt(date.substring(6, 10)));
        c.set(Calendar.MONTH, Integer.parseInt(date.substring(3, 5)) - 1);
        c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date.substring(0, 2)));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** "dd/mm/yyyy" becomes "yyyymmdd"; any other text stays as it is. */
    public static String sortKey(String date) {
        if (date == null || date.length() != 10 || date.charAt(2) != '/' || date.charAt(5) != '/') {
            return date;
        }
        return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2);
    }

    public static String today() {
        return formatDate(new Date());
    }

    public static String currentTime() {
        return formatTime(new Date());
    }

    /** yyyymmddHHMMSS of now, for file names and log lines. */
    public static String timestamp() {
        Calendar c = calendar(new Date());
        return sortKey(formatDate(c.getTime())) + pad(c.get(Calendar.HOUR_OF_DAY), 2, "0")
                + pad(c.get(Calendar.MINUTE), 2, "0") + pad(c.get(Calendar.SECOND), 2, "0");
    }

    /** Minutes in "HH:MM"; blank text counts as none. */
    public static long parseMinutes(String time) {
        if (time == null || time.trim().length() == 0) {
            return 0;
        }
        int colon = time.indexOf(':');
        return Long.parseLong(time.substring(0, colon).trim()) * 60 + Long.parseLong(time.substring(colon + 1).trim());
    }

    /** "HH:MM" of a number of minutes, with more hour digits when needed. */
    public static String formatMinutes(long minutes) {
        return pad(minutes / 60, 2, "0") + ":" + pad(minutes % 60, 2, "0");
    }

    /** The time from start to end, both "HH:MM", as "HH:MM". */
    public static String difference(String start, String end) {
        return formatMinutes(parseMinutes(end) - parseMinutes(start));
    }

    /** value with the given number of decimals, e.g. formatDecimal(1.25f, 1) gives "1.3". */
    public static String formatDecimal(float value, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        long scaled = (long) Math.floor(Math.abs(value) * scale + 0.5f);
        String text = String.valueOf(scaled / scale);
        if (decimals > 0) {
            text += "." + pad(scaled % scale, decimals, "0");
        }
        return value < 0 && scaled != 0 ? "-" + text : text;
    }

    /**
     * An amount typed as text ("12.5", "3") in a fixed width: integer digits, a point and decimals,
     * e.g. fit("12.5", 4, 2) gives "0012.50". A longer integer part is never cut.
     */
    public static String fit(String amount, int digits, int decimals) {
        String text = amount == null ? "" : amount.trim().replace(',', '.');
        int point = text.indexOf('.');
        String whole = point == -1 ? text : text.substring(0, point);
        String fraction = point == -1 ? "" : text.substring(point + 1);
        if (fraction.length() > decimals) {
            fraction = fraction.substring(0, decimals);
        }
        return padLeft(whole, digits, "0") + "." + pad(fraction, decimals, "0");
    }

    /** A stored amount such as "0012.50" as a whole number of cents, "1250". */
    public static String normalizeAmount(String amount) {
        String fitted = fit(amount, 1, 2);
        String cents = fitted.substring(0, fitted.indexOf('.')) + fitted.substring(fitted.indexOf('.') + 1);
        return String.valueOf(Long.parseLong(cents));
    }

    /** Cents such as "1250" as "12.50". */
    public static String formatMoney(String cents) {
        long value = Long.parseLong(cents.trim());
        String sign = value < 0 ? "-" : "";
        value = Math.abs(value);
        return sign + (value / 100) + "." + pad(value % 100, 2, "0");
    }

    /** URL-encodes text as UTF-8; null gives "". */
    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_'
                    || b == '.' || b == '*') {
                sb.append((char) b);
            } else if (b == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append(Integer.toHexString(b >> 4).toUpperCase()).append(Integer.toHexString(b & 15).toUpperCase());
            }
        }
        return sb.toString();
    }

    /**
     * Posts the form-encoded params to url and gives back the reply's body.
     */
    public static String post(String url, String params) throws Exception {
        HttpConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] body = params.getBytes();
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            out = connection.openOutputStream();
            out.write(body);
            out.flush();
            in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                reply.write(c);
            }
            return new String(reply.toByteArray(), "UTF-8");
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Reads a web-service reply, &lt;Response&gt;&lt;Code&gt;0&lt;/Code&gt;&lt;Message&gt;…&lt;/Message&gt;&lt;/Response&gt;.
     */
    public static Response parseResponse(String xml) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setInput(new java.io.InputStreamReader(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
        String code = "";
        String message = "";
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("Code")) {
                    code = parser.nextText().trim();
                } else if (parser.getName().equalsIgnoreCase("Message")) {
                    message = unescape(parser.nextText());
                }
            }
            event = parser.next();
        }
        return new Response(code, message);
    }

    /** The attribute's value at the parser's start tag, or "" when it has none. */
    public static String attribute(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? "" : value;
    }

    /** Turns the XML entities &amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos; back into characters. */
    public static String unescape(String text) {
        if (text == null) {
            return "";
        }
        String[] entities = {"&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&"};
        for (int i = 0; i < entities.length; i += 2) {
            int at;
            while ((at = text.indexOf(entities[i])) != -1) {
                text = text.substring(0, at) + entities[i + 1] + text.substring(at + entities[i].length());
            }
        }
        return text;
    }

    /** The folder for files: the phone's photos folder, else the first file root. */
    public static String getPhotosDirectory() {
        String photos = System.getProperty("fileconn.dir.photos");
        if (photos != null && photos.length() > 0) {
            return photos;
        }
        Enumeration roots = FileSystemRegistry.listRoots();
        if (roots.hasMoreElements()) {
            return "file:///" + (String) roots.nextElement();
        }
        return "file:///";
    }

    /** The phone's IMEI where the platform tells it, else null. */
    public static String getImei() {
        String[] names = {"com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.motorola.IMEI",
                "com.samsung.imei", "com.siemens.imei", "IMEI", "phone.imei"};
        for (int i = 0; i < names.length; i++) {
            String imei = System.getProperty(names[i]);
            if (imei != null && imei.length() > 0) {
                return imei;
            }
        }
        return null;
    }

    public static String randomDigits(int count) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < count; i++) {
            digits.append((char) ('0' + Math.abs(random.nextInt() % 10)));
        }
        return digits.toString();
    }

    /** Sum of the bytes' values, kept to 16 bits. */
    public static int checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) {
            sum = (sum + (data[i] & 0xff)) & 0xffff;
        }
        return sum;
    }

    /** A whole number of days, from a count of days. */
    public static long toDays(long days) {
        return days;
    }
}
