/*
 * Static pass-through layer for the screens: every method calls one TextUtil method with the same
 * arguments and returns its result unchanged, so formats, rounding, null handling and exceptions
 * are all TextUtil's. Several names lead to the same target, so changing a TextUtil helper changes
 * each of its aliases here at once.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

/**
 * The screens' name for the helpers: each member hands on to TextUtil.
 */
public final class DateUtil {
    /**
     * Same text as TextUtil.deletedPrefix, so records marked through either name are recognised by
     * isDeleted.
     */
    public static final String deletedMarker = TextUtil.deletedPrefix;

    private DateUtil() {
    }

    /**
     * sub and substring behave identically; a start past the end or a null string gives "".
     */
    public static String sub(String s, int start, int len) {
        return TextUtil.substring(s, start, len);
    }

    public static String substring(String s, int start, int len) {
        return TextUtil.substring(s, start, len);
    }

    public static String pad(String s, int len, String fill) {
        return TextUtil.pad(s, len, fill);
    }

    public static String pad(long n, int len, String fill) {
        return TextUtil.pad(n, len, fill);
    }

    public static String padLeft(String s, int len, String fill) {
        return TextUtil.padLeft(s, len, fill);
    }

    public static Image loadImage(String path) {
        return TextUtil.loadImage(path);
    }

    /**
     * Identical to loadImage: null, with a debug log line, when the resource cannot be read.
     */
    public static Image loadIcon(String path) {
        return TextUtil.loadImage(path);
    }

    public static String formatDate(Date date) {
        return TextUtil.formatDate(date);
    }

    /** "dd/mm/yyyy" as "yyyymmdd". */
    public static String formatDate(String date) {
        // Text not in that exact ten-character shape, including null, comes back unchanged.
        return TextUtil.sortKey(date);
    }

    /**
     * Gives the full "dd/mm/yyyy", exactly as formatDate(Date) does, not the day alone.
     */
    public static String formatDay(Date date) {
        return TextUtil.formatDate(date);
    }

    public static Date parseDate(String date) {
        // Midnight of that day in the default time zone; text shorter than ten characters throws.
        return TextUtil.parseDate(date);
    }

    public static String today() {
        return TextUtil.today();
    }

    public static String formatTime(Date date) {
        return TextUtil.formatTime(date);
    }

    public static Date parseTime(String time) {
        // A time on 1 January 1970, as a TIME field holds it; text shorter than five characters
        // counts as 00:00.
        return TextUtil.parseTime(time);
    }

    public static String currentTime() {
        return TextUtil.currentTime();
    }

    public static String timestamp() {
        return TextUtil.timestamp();
    }

    public static long parseMinutes(String time) {
        // For example "01:30" gives 90; blank or null text gives 0.
        return TextUtil.parseMinutes(time);
    }

    public static String formatMinutes(long minutes) {
        // For example 90 gives "01:30" and 150 gives "02:30".
        return TextUtil.formatMinutes(minutes);
    }

    public static String difference(String start, String end) {
        // For example start "08:00" and end "17:30" give 570 - 480 = 90 minutes, "01:30".
        return TextUtil.difference(start, end);
    }

    public static String formatDecimal(float value, int decimals) {
        return TextUtil.formatDecimal(value, decimals);
    }

    public static String formatHours(float hours, int decimals) {
        // Same rounding as formatDecimal: formatHours(7.25f, 1) gives "7.3".
        return TextUtil.formatDecimal(hours, decimals);
    }

    public static String formatAmount(String cents) {
        // Takes whole cents: "1250" gives "12.50" and "-5" gives "-0.05".
        return TextUtil.formatMoney(cents);
    }

    public static String parseAmount(String amount) {
        // For example "12.5" is fitted to "12.50", the point is removed and parsing gives "1250";
        // "0012.50" also gives "1250".
        return TextUtil.normalizeAmount(amount);
    }

    public static boolean isDeleted(byte[] data) {
        // True only for non-null bytes whose text starts with the deleted marker.
        return TextUtil.isDeleted(data);
    }

    public static String encode(String text) {
        return TextUtil.encode(text);
    }

    public static String post(String url, String params) throws Exception {
        // Any connection or I/O failure reaches the caller as an exception.
        return TextUtil.post(url, params);
    }

    public static Response parseResponse(String xml) throws Exception {
        // Missing Code or Message elements give empty strings in the Response.
        return TextUtil.parseResponse(xml);
    }

    public static String attribute(XmlPullParser parser, String name) {
        return TextUtil.attribute(parser, name);
    }

    public static String unescapeXml(String text) {
        return TextUtil.unescape(text);
    }
}
