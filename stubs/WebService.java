// A stand-in for the vendor's time-sheet web service and its update check, for local testing
// while the vendor's servers cannot be reached. The program keeps its fixed vendor addresses: run
// its JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099 and its requests arrive here as
// proxy requests with absolute URIs, e.g.
//   POST http://www.timesheet-service.example/services/TimeSheetDBService.php?Service=TablesList
//   POST http://www.vendor.example/CheckForUpdate.php
// com.sun.net.httpserver routes such requests by the URI's path, whatever the host.
// Run: java stubs/WebService.java [port] [data file]      (port 8099 by default)
// System properties: -Dwebservice.data=FILE  data file (default: webservice-data.txt beside this file)
//                    -Dwebservice.version=V  overrides the latest version from the data file
//                    -Dwebservice.log=FILE   appends every stored record to FILE
// Data file lines are kind|key|value: user|UserId|Password, customer|id|text, project|id|text,
// task|id|text, expense|id|text, version|latest|text ('#' starts a comment line).
// Services (Service= in the URL query, else in the form body; UserId and Password always needed):
//   TablesList         -> <Tables> XML of customers, projects, tasks, expenses; wrong login: plain text
//   NewTimeSheet       needs Date, CustomerId                    (duplicate key: user + these)
//   SaveTimeSheetTask  needs DateTimeSheet, CustomerId, TaskId   (duplicate key: user + these)
//   NewExpense         needs Date, CustomerId, ExpenseId, Amount (duplicate key: user + these)
//   Replies: <?xml ...?><Response><Code>C</Code><Message>M</Message></Response> with code 0 Stored,
//   -1 wrong login, -2 Already stored, -3 missing parameter. Unknown service or path: 404.
// CheckForUpdate.php answers "<latest version>;<text>". Stored records live in memory only.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WebService {
    static final Map<String, String> users = new LinkedHashMap<>();
    static final Map<String, Map<Integer, String>> tables = new LinkedHashMap<>();
    static String version = "", versionText = "";
    static final Set<String> storedKeys = new HashSet<>();
    static final List<Map<String, String>> stored = new ArrayList<>();
    static Path log;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path source = Paths.get(System.getProperty("jdk.launcher.sourcefile", "WebService.java"));
        Path data = Paths.get(args.length > 1 ? args[1] : System.getProperty("webservice.data",
                source.toAbsolutePath().resolveSibling("webservice-data.txt").toString()));
        for (String t : new String[] {"customer", "project", "task", "expense"}) {
            tables.put(t, new TreeMap<>());
        }
        load(data);
        version = System.getProperty("webservice.version", version);
        if (System.getProperty("webservice.log") != null) {
            log = Paths.get(System.getProperty("webservice.log"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/services/TimeSheetDBService.php", WebService::service);
        server.createContext("/CheckForUpdate.php", WebService::update);
        server.createContext("/", ex -> reply(ex, 404, "text/plain", "Not found: " + ex.getRequestURI()));
        server.start();
        System.out.println("WebService on port " + port + ", data " + data + ": " + users.size() + " users, "
                + tables.values().stream().mapToInt(Map::size).sum() + " table items, latest version " + version);
    }

    static void load(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", 3);
            if (f.length < 3) {
                throw new IllegalArgumentException(data + ": not kind|key|value: " + line);
            }
            String kind = f[0].strip(), key = f[1].strip(), value = f[2].strip();
            if (kind.equals("user")) {
                users.put(key, value);
            } else if (kind.equals("version")) {
                version = key;
                versionText = value;
            } else if (tables.containsKey(kind)) {
                tables.get(kind).put(Integer.valueOf(key), value);
            } else {
                throw new IllegalArgumentException(data + ": unknown kind: " + line);
            }
        }
    }

    static synchronized void service(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath())) {
            reply(ex, 404, "text/plain", "Not found: " + ex.getRequestURI());
            return;
        }
        Map<String, String> p = params(ex);
        String service = p.getOrDefault("Service", "");
        String user = p.get("UserId");
        boolean login = user != null && users.containsKey(user) && users.get(user).equals(p.get("Password"));
        System.out.println(LocalDateTime.now() + " " + service + " user=" + user + (login ? "" : " (wrong login)"));
        switch (service) {
            case "TablesList" -> {
                if (login) {
                    reply(ex, 200, "text/xml", tablesXml());
                } else {
                    reply(ex, 200, "text/plain", "Wrong user or password");
                }
            }
            case "NewTimeSheet" -> store(ex, p, login, "Date", "CustomerId");
            case "SaveTimeSheetTask" -> store(ex, p, login, "DateTimeSheet", "CustomerId", "TaskId");
            case "NewExpense" -> store(ex, p, login, "Date", "CustomerId", "ExpenseId", "Amount");
            default -> reply(ex, 404, "text/plain", "Unknown service: " + service);
        }
    }

    static void store(HttpExchange ex, Map<String, String> p, boolean login, String... keys) throws IOException {
        if (!login) {
            reply(ex, 200, "text/xml", response(-1, "Wrong user or password"));
            return;
        }
        StringBuilder key = new StringBuilder(p.get("Service")).append('|').append(p.get("UserId"));
        for (String k : keys) {
            String v = p.getOrDefault(k, "").strip();
            if (v.isEmpty()) {
                reply(ex, 200, "text/xml", response(-3, "Missing parameter " + k));
                return;
            }
            key.append('|').append(v);
        }
        if (!storedKeys.add(key.toString())) {
            reply(ex, 200, "text/xml", response(-2, "Already stored"));
            return;
        }
        Map<String, String> record = new TreeMap<>(p);
        record.remove("Password");
        stored.add(record);
        if (log != null) {
            Files.writeString(log, LocalDateTime.now() + " " + record + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.println("  stored #" + stored.size() + " " + record);
        reply(ex, 200, "text/xml", response(0, "Stored"));
    }

    static void update(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        System.out.println(LocalDateTime.now() + " CheckForUpdate " + p.get("ApplicationName") + " "
                + p.get("ApplicationVersion") + " -> " + version);
        reply(ex, 200, "text/plain", version + ";" + versionText);
    }

    static String tablesXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Tables>\n");
        tables.forEach((name, items) -> {
            xml.append("<Table name=\"").append(name).append("s\">\n");
            items.forEach((id, text) -> xml.append("<Item id=\"").append(id).append("\"><Description>")
                    .append(escape(text)).append("</Description></Item>\n"));
            xml.append("</Table>\n");
        });
        return xml.append("</Tables>\n").toString();
    }

    static String response(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Code>" + code + "</Code><Message>"
                + escape(message) + "</Message></Response>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // Query parameters first, then the form body; the first value of a name wins.
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            if (part == null) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    p.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // the program sends some values unencoded
            return s;
        }
    }

    static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
