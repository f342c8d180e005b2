/*
 * Stand-in for the app's server (which can't be had here): a small HTTP server on 127.0.0.1 with a
 * free port, built on the JDK's HttpServer and Gson. It answers the endpoints that the app's Retrofit
 * services in network/ declare, in the JSON shape of network/Result.kt ({returnValue, error, data};
 * returnValue 1 is success), keeping its state in memory (Store, seeded from seed.json). Each area of
 * endpoints is a class of its own that registers its routes (and what it does on reset) here. Every
 * path outside /api/ is a file: PUT stores it (the OSS uploads of the app come here: see
 * serveFile), GET serves it back. Tests and the start run it in-process and point the app at
 * it through the system properties "babamu.api" and "babamu.oss" (and the hosts of its files through
 * "babamu.commodity", "babamu.media" and "babamu.bucket").
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** A route's work: returns the Result's data, or throws ApiError for a failed Result. */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /**
     * A failed Result: returnValue code (not 1) with the error text. The app reads 0 as "empty" in
     * one of its handlers and 7 as "no data", so a plain failure is 2.
     */
    public static final class ApiError extends RuntimeException {
        public final int code;

        public ApiError(int code, String error) {
            super(error);
            this.code = code;
        }

        public ApiError(String error) {
            this(2, error);
        }
    }

    /** One call: its query parameters and its JSON body. */
    public final class Req {
        public final Map<String, String> query;
        public final JsonObject body;

        Req(Map<String, String> query, JsonObject body) {
            this.query = query;
            this.body = body;
        }

        /** A parameter from the query, else from the body; null when absent. */
        public String param(String name) {
            if (query.containsKey(name)) return query.get(name);
            JsonElement e = body == null ? null : body.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public String need(String name) {
            String v = param(name);
            if (v == null || v.isEmpty()) throw new ApiError("缺少参数" + name);
            return v;
        }

        public int needInt(String name) {
            try {
                return Integer.parseInt(need(name));
            } catch (NumberFormatException e) {
                throw new ApiError("参数错误" + name);
            }
        }

        /** The caller, or null for a guest (no token, an empty one, or one nobody holds). */
        public Store.User optUser() {
            return store.userByToken(param("token"));
        }

        /** The user whose token the call carries; a token that no user holds fails. */
        public Store.User user() {
            Store.User u = optUser();
            if (u == null) throw new ApiError("用户不存在或账号被封停");
            return u;
        }
    }

    private static StandInServer shared;

    public final Gson gson = new GsonBuilder().serializeNulls().create();
    public final Store store = new Store();
    /** The paths of the calls answered, in order, for tests to read. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** Stored files by path (without the leading "/"). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** API paths that answer 500, as a server that is down does, for tests of the app's failures ("PUT": every upload); reset() empties it. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    /** The files the route classes make at start (their seeds' media), which reset() puts back. */
    private final Map<String, byte[]> seedFiles = new HashMap<>();
    private final Map<String, Handler> routes = new HashMap<>();
    /** Routes whose data goes out as it is, without the Result around it. */
    private final Set<String> bare = new HashSet<>();
    private final List<Runnable> resets = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    /**
     * The one server of this class loader, started on first use; the app's API setting points at
     * it. Each Robolectric sandbox (another graphics mode, say) loads its own, so every call points
     * the JVM-wide settings back at the caller's.
     */
    public static synchronized StandInServer shared() {
        if (shared == null) {
            try {
                shared = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("babamu.api", shared.apiBase());
        // by name: to an IP endpoint the OSS SDK sends a Host header that the app doesn't configure
        System.setProperty("babamu.oss", shared.base().replace("127.0.0.1", "localhost"));
        // any key signs: the stand-in reads no signature, but the OSS SDK signs no upload without one
        System.setProperty("babamu.oss.keyId", "standin");
        System.setProperty("babamu.oss.keySecret", "standin");
        System.setProperty("babamu.im", shared.apiBase());
        // the hosts of the files the app loads: the commodity pictures and the OSS bucket's objects
        System.setProperty("babamu.commodity", shared.base());
        System.setProperty("babamu.media", shared.base());
        System.setProperty("babamu.bucket", shared.fileUrl("babamu/"));
        return shared;
    }

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        new AccountRoutes(this).register();
        new ImRoutes(this).register();
        new SocialRoutes(this).register();
        new MoErDuoRoutes(this).register();
        new ReadingRoutes(this).register();
        seedFiles.putAll(files);
        http.start();
        log("listening on " + base());
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String apiBase() {
        return base() + "api/";
    }

    /** Where a stored file is served. */
    public String fileUrl(String path) {
        return base() + path;
    }

    /** Back to the seed data, for a test that wants a fresh server. */
    public void reset() {
        store.reset();
        files.clear();
        files.putAll(seedFiles);
        calls.clear();
        down.clear();
        for (Runnable r : resets) r.run();
    }

    /** Work that reset() does for an area of routes (after the Store and files are back to the seed). */
    public void onReset(Runnable r) {
        resets.add(r);
        r.run();
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** A route that the app reads without the Result around its data. */
    public void routeBare(String path, Handler handler) {
        routes.put(path, handler);
        bare.add(path);
    }

    /**
     * The stored file that a path (without the leading "/") names: the path itself, else the same key
     * in the "babamu" bucket; null when neither is stored.
     */
    public String storedPath(String path) {
        if (files.containsKey(path)) return path;
        return files.containsKey("babamu/" + path) ? "babamu/" + path : null;
    }

    /** A seed file beside these classes (seed.json, reading.json, ...) read into a class of its own. */
    static <T> T seed(String name, Class<T> type) {
        return new Gson().fromJson(new InputStreamReader(
                StandInServer.class.getResourceAsStream(name), StandardCharsets.UTF_8), type);
    }

    /** For the fields the app holds as non-null strings. */
    static String text(String s) {
        return s == null ? "" : s;
    }

    public static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] in = readAll(ex.getRequestBody());
            if (!path.startsWith("/api/")) {
                serveFile(ex, path.substring(1), in);
                return;
            }
            String name = path.substring(5);
            Handler h = routes.get(name);
            if (h == null) {
                send(ex, 404, "text/plain", ("no route " + name).getBytes(StandardCharsets.UTF_8));
                return;
            }
            calls.add(name);
            if (down.contains(name)) {
                send(ex, 500, "text/plain", new byte[0]);
                return;
            }
            JsonObject body = null;
            String text = new String(in, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) body = new JsonParser().parse(text).getAsJsonObject();
            Map<String, Object> result = new LinkedHashMap<>();
            try {
                Object data;
                synchronized (store) {
                    data = h.handle(new Req(query(ex.getRequestURI().getRawQuery()), body));
                }
                result.put("returnValue", 1);
                result.put("error", "");
                result.put("data", data);
            } catch (ApiError e) {
                result.put("returnValue", e.code);
                result.put("error", e.getMessage());
                result.put("data", null);
            }
            Object out = bare.contains(name) && result.get("data") != null ? result.get("data") : result;
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String path, byte[] in) throws IOException {
        if (ex.getRequestMethod().equals("PUT") || ex.getRequestMethod().equals("POST")) {
            // the OSS SDK takes the endpoint for the bucket's own domain: the upload of a key comes
            // as PUT /<key>, and is kept as babamu/<key>
            String stored = path.startsWith("babamu/") ? path : "babamu/" + path;
            if (down.contains("PUT")) {
                send(ex, 500, "text/plain", new byte[0]);
                return;
            }
            files.put(stored, in);
            calls.add("PUT " + stored);
            send(ex, 200, "text/plain", new byte[0]);
            return;
        }
        // the URLs that the OSS SDK makes for the bucket's files are /<key>
        String stored = storedPath(path);
        byte[] data = stored == null ? null : files.get(stored);
        if (data == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", data);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
