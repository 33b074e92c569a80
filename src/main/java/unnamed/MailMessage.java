/*
 * Builds a MIME message from one instance's sender, recipient, subject, text and attachments, and
 * delivers it in a single SMTP dialogue per send call. Server address and login are static, so
 * setSmtpServer and setAuth apply to every instance and must run before send. send opens the
 * socket into the in and out fields; each step then goes through expect, command and readReply,
 * which share those streams and keep the last server reply in reply. build assembles headers and
 * parts, dotStuff normalises line ends, and base64 and encodeWord carry non-ASCII text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The program's own SMTP client: sends one plain-text message, with optional text attachments
 * encoded in base64, over a plain socket. AUTH LOGIN is used when a user is set; there is no TLS.
 */
public final class MailMessage {
    private static final String CRLF = "\r\n";
    /**
     * Standard base64 alphabet; a 6-bit value from 0 to 63 indexes it directly.
     */
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * Static server and login settings, shared by every instance and read when send runs.
     */
    private static String host = "";
    private static int port = 25;
    private static String user = "";
    private static String password = "";

    private final String from;
    private final String to;
    private final String subject;
    private final String text;
    /**
     * Empty by default, so build takes the single-part path unless addAttachments supplies both
     * arrays.
     */
    private String[] names = new String[0];
    private String[] contents = new String[0];
    /**
     * Open only during send and set back to null in its finally block; command and readReply need
     * them open.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Last server reply text; command reads it to mask credentials in the log, and expect puts it
     * into its exception.
     */
    private String reply = "";

    /** "host" or "host:port"; the port is 25 when missing or not a number. */
    public static void setSmtpServer(String server) {
        // For example "host:587" gives host "host" and port 587; "host:x" keeps port 25; null
        // gives an empty host.
        String s = server == null ? "" : server.trim();
        int colon = s.indexOf(':');
        host = colon < 0 ? s : s.substring(0, colon).trim();
        // Reset first so an earlier port does not survive a later call that has no colon.
        port = 25;
        if (colon >= 0) {
            try {
                port = Integer.parseInt(s.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                port = 25;
            }
        }
    }

    /** An empty or null user means no login. */
    public static void setAuth(String user, String password) {
        // The user is trimmed but the password is not, so spaces inside a password are sent as
        // typed.
        MailMessage.user = user == null ? "" : user.trim();
        MailMessage.password = password == null ? "" : password;
    }

    public MailMessage(String from, String to, String subject, String text) {
        this.from = from == null ? "" : from;
        this.to = to == null ? "" : to;
        this.subject = subject == null ? "" : subject;
        this.text = text == null ? "" : text;
    }

    /** names[i] is the file name of contents[i]; a null content is sent as an empty file. */
    public void addAttachments(String[] names, String[] contents) {
        // The arrays are kept by reference, not copied; a null for either leaves the earlier
        // arrays in place.
        if (names != null && contents != null) {
            this.names = names;
            this.contents = contents;
        }
    }

    /**
     * Sends the message. Any reply code other than the expected one ends the dialogue with an
     * exception that carries the server's reply; the connection is always closed.
     */
    public void send() throws Exception {
        StreamConnection conn = null;
        try {
            Logger.debug("SMTP connect " + host + ":" + port);
            // The third argument asks the connection to raise timeout exceptions rather than block
            // forever.
            conn = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
            in = conn.openInputStream();
            out = conn.openOutputStream();
            // A null line sends nothing and only reads the server's 220 greeting.
            expect(null, 220, 220);
            // Any code other than 250 for EHLO leads to a HELO retry, which must then succeed.
            if (command("EHLO localhost") != 250) {
                expect("HELO localhost", 250, 250);
            }
            if (user.length() > 0) {
                // AUTH LOGIN: each 334 prompt is answered with the base64 of the UTF-8 user, then
                // the password, unwrapped so each stays on one command line; 235 means the login
                // was accepted.
                expect("AUTH LOGIN", 334, 334);
                expect(base64(utf8(user), false), 334, 334);
                expect(base64(utf8(password), false), 235, 235);
            }
            expect("MAIL FROM:<" + address(from) + ">", 250, 250);
            // 251, where the server forwards to a non-local user, is also accepted for the
            // recipient.
            expect("RCPT TO:<" + address(to) + ">", 250, 251);
            expect("DATA", 354, 354);
            // Written without a flush; the next expect sends "." and flushes, and because dotStuff
            // ends the data with CRLF, that dot stands on its own line and closes DATA.
            out.write(utf8(dotStuff(build())));
            expect(".", 250, 250);
            try {
                // The QUIT reply code is not checked.
                command("QUIT");
            } catch (IOException e) {
                // the message is already accepted; a server that just hangs up is fine
            }
            Logger.debug("SMTP message sent to " + to);
        } finally {
            // Each close has its own try, so one failure does not skip the others; nulling the
            // streams lets the instance send again.
            try { if (in != null) in.close(); } catch (IOException e) { }
            try { if (out != null) out.close(); } catch (IOException e) { }
            try { if (conn != null) conn.close(); } catch (IOException e) { }
            in = null;
            out = null;
        }
    }

    /** Headers and body, CRLF line ends, ending with CRLF; not yet dot-stuffed. */
    private String build() {
        StringBuffer m = new StringBuffer();
        m.append("From: ").append(oneLine(from)).append(CRLF);
        m.append("To: ").append(oneLine(to)).append(CRLF);
        m.append("Subject: ").append(encodeWord(oneLine(subject))).append(CRLF);
        m.append("Date: ").append(date()).append(CRLF);
        m.append("MIME-Version: 1.0").append(CRLF);
        if (names.length == 0) {
            m.append(textPart(text));
            return m.toString();
        }
        // The boundary comes from the clock, so it changes from one message to the next.
        String boundary = "=_part_" + System.currentTimeMillis();
        m.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append('"').append(CRLF).append(CRLF);
        m.append("--").append(boundary).append(CRLF).append(textPart(text));
        // Stops at the shorter of the two arrays, so unmatched names or contents are left out.
        for (int i = 0; i < names.length && i < contents.length; i++) {
            // oneLine keeps a name with line breaks from splitting a header; a null name becomes
            // "attachment0", "attachment1" and so on.
            String name = oneLine(names[i] == null ? "attachment" + i : names[i]);
            String lower = name.toLowerCase();
            // Picked by extension, ignoring case: "Report.CSV" gives text/csv, "a.txt" or anything
            // else text/plain.
            String type = lower.endsWith(".html") ? "text/html" : lower.endsWith(".csv") ? "text/csv" : "text/plain";
            m.append("--").append(boundary).append(CRLF);
            m.append("Content-Type: ").append(type).append("; charset=UTF-8; name=\"").append(name).append('"').append(CRLF);
            m.append("Content-Disposition: attachment; filename=\"").append(name).append('"').append(CRLF);
            m.append("Content-Transfer-Encoding: base64").append(CRLF).append(CRLF);
            // Wrapped base64 keeps body lines at 76 characters.
            m.append(base64(utf8(contents[i] == null ? "" : contents[i]), true)).append(CRLF);
        }
        // The boundary followed by "--" closes the multipart body.
        m.append("--").append(boundary).append("--").append(CRLF);
        return m.toString();
    }

    /** Part headers plus body: 7bit when the text is plain ASCII, otherwise base64 of UTF-8. */
    private static String textPart(String s) {
        // For example "Hello" is sent as 7bit; text holding a character above 126 is sent as
        // wrapped base64 of its UTF-8 bytes.
        boolean ascii = isAscii(s);
        String body = ascii ? s : base64(utf8(s), true);
        return "Content-Type: text/plain; charset=UTF-8" + CRLF + "Content-Transfer-Encoding: "
            + (ascii ? "7bit" : "base64") + CRLF + CRLF + body + CRLF;
    }

    /** Writes line and CRLF (nothing when null), then reads the reply and returns its code. */
    private int command(String line) throws IOException {
        if (line != null) {
            // While the previous reply starts with 334, meaning an AUTH prompt, the line sent is
            // logged as "****" so the user and password stay out of the log.
            Logger.debug("SMTP > " + (reply.startsWith("334") ? "****" : line));
            out.write(utf8(line + CRLF));
            out.flush();
        }
        return readReply();
    }

    private void expect(String line, int ok1, int ok2) throws Exception {
        int code = command(line);
        // Two codes let steps such as RCPT accept either of two success replies; -1 from readReply
        // always fails here.
        if (code != ok1 && code != ok2) {
            throw new Exception("SMTP error: " + reply);
        }
    }

    /** Reads a (multi-line) reply into reply and returns its code, or -1 when it has none. */
    private int readReply() throws IOException {
        // For example the lines "250-first" and "250 OK" give the reply "250-first | 250 OK" and
        // the code 250.
        StringBuffer all = new StringBuffer();
        String line;
        do {
            StringBuffer sb = new StringBuffer();
            int b;
            // Reads byte by byte and keeps each byte as one char, dropping CR; end of stream
            // before LF raises an IOException carrying the text read so far.
            while ((b = in.read()) != '\n') {
                if (b < 0) {
                    throw new IOException("SMTP connection closed " + all.toString());
                }
                if (b != '\r') {
                    sb.append((char) b);
                }
            }
            line = sb.toString();
            all.append(all.length() > 0 ? " | " : "").append(line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        reply = all.toString();
        Logger.debug("SMTP < " + reply);
        try {
            // The code comes from the last line; a line shorter than three characters or starting
            // with non-digits gives -1.
            return Integer.parseInt(line.substring(0, 3));
        } catch (Exception e) {
            return -1;
        }
    }

    /** Makes every line end CRLF and doubles a '.' that begins a line. */
    private static String dotStuff(String s) {
        // For example "a\n.b" becomes "a\r\n..b\r\n"; a lone CR, a lone LF and CRLF each become
        // one CRLF.
        StringBuffer sb = new StringBuffer(s.length() + 64);
        boolean lineStart = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\r' || c == '\n') {
                if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                    i++;
                }
                sb.append(CRLF);
                lineStart = true;
            } else {
                sb.append(lineStart && c == '.' ? ".." : String.valueOf(c));
                lineStart = false;
            }
        }
        // Guarantees a final CRLF so the "." terminator that follows starts its own line.
        if (!lineStart) {
            sb.append(CRLF);
        }
        return sb.toString();
    }

    /** "Name <a@b>" gives a@b; anything else is trimmed. */
    private static String address(String s) {
        // When no '<' is found, lt is -1 and the whole string is trimmed; "Name <a@b>" gives
        // "a@b".
        int lt = s.indexOf('<');
        int gt = s.indexOf('>', lt + 1);
        return (lt >= 0 && gt > lt ? s.substring(lt + 1, gt) : s).trim();
    }

    private static String oneLine(String s) {
        return s.replace('\r', ' ').replace('\n', ' ');
    }

    private static String encodeWord(String s) {
        // An RFC 2047 encoded word, base64 without wrapping, since a CRLF would break the header
        // line.
        return isAscii(s) ? s : "=?UTF-8?B?" + base64(utf8(s), false) + "?=";
    }

    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            // Any character above 126 counts as non-ASCII; everything at or below it passes.
            if (s.charAt(i) > 126) {
                return false;
            }
        }
        return true;
    }

    /** e.g. "Tue, 03 Feb 2026 14:05:09 +0000". */
    private static String date() {
        // A GMT calendar, so the fixed "+0000" offset always matches the fields read from it.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date());
        // DAY_OF_WEEK counts Sunday as 1, so subtracting 1 picks "Sun" at offset 0; MONTH is
        // already zero-based.
        int d = c.get(Calendar.DAY_OF_WEEK) - 1;
        int m = c.get(Calendar.MONTH);
        return "SunMonTueWedThuFriSat".substring(d * 3, d * 3 + 3) + ", " + two(c.get(Calendar.DAY_OF_MONTH)) + " "
            + "JanFebMarAprMayJunJulAugSepOctNovDec".substring(m * 3, m * 3 + 3) + " " + c.get(Calendar.YEAR) + " "
            + two(c.get(Calendar.HOUR_OF_DAY)) + ":" + two(c.get(Calendar.MINUTE)) + ":" + two(c.get(Calendar.SECOND)) + " +0000";
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static byte[] utf8(String s) {
        try {
            // UnsupportedEncodingException is an IOException, so a platform without UTF-8 falls
            // back to its default encoding.
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            return s.getBytes();
        }
    }

    /** Base64 of data; with wrap, lines of 76 characters separated by CRLF. */
    private static String base64(byte[] data, boolean wrap) {
        // Capacity is 4 characters for each started group of 3 bytes, plus 2 for each possible
        // CRLF.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4 + data.length / 57 * 2);
        for (int i = 0; i < data.length; i += 3) {
            // 57 bytes make exactly 76 characters, so a CRLF goes before each new 57-byte group
            // except the first.
            if (wrap && i > 0 && i % 57 == 0) {
                sb.append(CRLF);
            }
            // Three bytes are packed into 24 bits with missing bytes as zero; positions without
            // data become '='. For example "Ma" gives 0x4D6100 and the text "TWE=".
            int n = (data[i] & 0xff) << 16;
            n |= i + 1 < data.length ? (data[i + 1] & 0xff) << 8 : 0;
            n |= i + 2 < data.length ? data[i + 2] & 0xff : 0;
            sb.append(BASE64.charAt(n >> 18 & 63)).append(BASE64.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? BASE64.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? BASE64.charAt(n & 63) : '=');
        }
        return sb.toString();
    }
}
