// A small working replacement for the maker's backend (which can't be had here): a plain JDK HTTP
// server that the app reaches as its HTTP proxy (http.proxyHost/Port), so requests arrive in
// absolute form and are routed on the URI's path only. It decodes what each call sends and does the
// work in memory; files it serves (update/<name>.apk) live in its folder.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final Gson GSON = new Gson();

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private boolean log;

    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Map<String, String[]> devices = new HashMap<>();
    private final Set<String> adRemoval = new HashSet<>();
    private final Map<String, String> members = new HashMap<>();
    private final Map<String, List<Comment>> comments = new HashMap<>();
    private int lastCommentId;
    private final Map<String, JsonObject> purchases = new HashMap<>();

    private static class Comment {
        transient String token;
        String id, page, user, comment, replyto, category, status, tag;
    }

    /** An answer: HTTP status, content type and body. */
    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply response(String response) {
            return json(Collections.singletonMap("response", response));
        }

        static Reply error(int code) {
            return new Reply(code, "text/plain; charset=utf-8", String.valueOf(code).getBytes(StandardCharsets.UTF_8));
        }
    }

    private BackendServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port); folder holds the files it serves. */
    public static BackendServer start(int port, File folder) throws IOException {
        return new BackendServer(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The form fields of each request to path, in arrival order; "data" shown Base64-decoded. */
    public List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = received.get(path);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** Ad removal is an entitlement that only a test's own set-up grants to a device. */
    public synchronized void grantAdRemoval(String uid) {
        adRemoval.add(uid);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String form = exchange.getRequestMethod().equals("POST")
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestURI().getRawQuery();
            Map<String, String> fields = parseForm(form);
            String data = fields.containsKey("data") ? decode(fields.get("data")) : null;
            Map<String, String> shown = new LinkedHashMap<>(fields);
            if (data != null) {
                shown.put("data", data);
            }
            received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>())).add(shown);
            if (log) {
                System.out.println(exchange.getRequestMethod() + " " + path + " " + shown);
            }
            synchronized (this) {
                reply = route(path, fields, data);
            }
        } catch (RuntimeException e) {
            reply = Reply.error(400);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, Map<String, String> fields, String data) throws IOException {
        switch (path) {
            case "/newspapers/insertnpdbfcmPageHomeUTFDesc.php":
                return data == null ? Reply.error(400) : Reply.text("OK");
            case "/brokenlink/report_homepage_rss.php":
                return fields.containsKey("app") && fields.containsKey("link") ? Reply.text("OK") : Reply.error(400);
            case "/brokenlink/custom_rss_page.php":
                return fields.containsKey("app") && fields.containsKey("link") && fields.containsKey("rss")
                        ? Reply.text("OK") : Reply.error(400);
            case "/deprem/idwriterbver.php": {
                String[] f = split(data, 5);
                devices.put(f[0], f);
                String granted = adRemoval.contains(f[0]) ? "OK" : "NO";
                Map<String, String> answer = new LinkedHashMap<>();
                answer.put("response", granted);
                answer.put("b", granted);
                return Reply.json(answer);
            }
            case "/newspapers/news_uyelik_writer.php": {
                String[] f = split(data, 2);
                if (f[0].isEmpty() || members.containsKey(f[0])) {
                    return Reply.response("TAKEN");
                }
                members.put(f[0], f[1]);
                return Reply.response("OK");
            }
            case "/comment/comment_writer.php": {
                String[] f = split(data, 8);
                Comment c = new Comment();
                c.token = f[0];
                c.page = f[1];
                c.user = f[2];
                c.comment = f[3];
                c.replyto = f[4];
                c.category = f[5];
                c.status = f[6];
                c.tag = f[7];
                c.id = String.valueOf(++lastCommentId);
                comments.computeIfAbsent(c.page, p -> new ArrayList<>()).add(c);
                return Reply.response("OK|" + c.id);
            }
            case "/comment/comment_selector.php": {
                String[] f = split(data, 2);
                return Reply.json(comments.getOrDefault(f[1], new ArrayList<>()));
            }
            case "/comment/comment_deleter.php":
            case "/comment/comment_group_deleter.php": {
                // token|owner|id: only the writer's token deletes; a group is the comment and its replies.
                String[] f = split(data, 3);
                List<Comment> list = comments.getOrDefault(f[1], new ArrayList<>());
                Comment head = list.stream().filter(c -> c.id.equals(f[2])).findFirst().orElse(null);
                if (head == null) {
                    return Reply.response("NOTFOUND");
                }
                if (!head.token.equals(f[0])) {
                    return Reply.response("DENIED");
                }
                boolean group = path.endsWith("group_deleter.php");
                list.removeIf(c -> c == head || (group && f[2].equals(c.replyto)));
                return Reply.response("OK");
            }
            case "/purchase/purchase_writer.php": {
                JsonObject request = JsonParser.parseString(data).getAsJsonObject();
                for (JsonElement item : request.getAsJsonArray("items")) {
                    JsonObject record = item.getAsJsonObject().deepCopy();
                    record.add("uuid", request.get("uuid"));
                    record.add("package", request.get("package"));
                    purchases.put(record.get("token").getAsString(), record);
                }
                return Reply.text("OK");
            }
            case "/purchase/purchase_expire_selector.php": {
                JsonObject request = JsonParser.parseString(data).getAsJsonObject();
                JsonArray statuses = new JsonArray();
                for (JsonElement item : request.getAsJsonArray("items")) {
                    String token = item.getAsJsonObject().get("token").getAsString();
                    JsonObject record = purchases.get(token);
                    if (record == null || !record.get("package").equals(request.get("package"))) {
                        continue;
                    }
                    JsonObject status = new JsonObject();
                    status.addProperty("t", token);
                    // The records tell of no cancellation or refund.
                    status.addProperty("c", 0);
                    status.addProperty("r", 0);
                    status.addProperty("e", expiry(record));
                    statuses.add(status);
                }
                return Reply.json(statuses);
            }
            default:
                if (path.matches("/update/[^/]+\\.apk")) {
                    File apk = new File(new File(folder, "update"), path.substring("/update/".length()));
                    if (apk.isFile()) {
                        return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                    }
                }
                return Reply.error(404);
        }
    }

    /** The expiry the app wrote ("dd.MM.yyyy HH:mm:ss", local time), else the purchase time. */
    private static long expiry(JsonObject record) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(record.get("expiretime").getAsString()).getTime();
        } catch (Exception e) {
            return record.get("purchasetime").getAsLong();
        }
    }

    /** Splits "|"-joined fields; any other count is a bad request. */
    private static String[] split(String data, int count) {
        String[] f = data.split("\\|", -1);
        if (f.length != count) {
            throw new IllegalArgumentException("expected " + count + " fields: " + data);
        }
        return f;
    }

    private static String decode(String base64) {
        try {
            return new String(Base64.getUrlDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return base64;
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Runs the server: args [port (8080)] [folder (backend-data)]; prints each request it gets. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "backend-data");
        BackendServer backend = start(port, folder);
        backend.log = true;
        System.out.println("BackendServer on 127.0.0.1:" + backend.port() + ", folder " + folder.getAbsolutePath());
    }
}
