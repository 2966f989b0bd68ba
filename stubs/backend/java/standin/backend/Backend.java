// Stand-in for the app's own content server, which can't be had: a small working replacement
// on loopback that answers every request the app makes from the JSON files in stubs/backend/data.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

/**
 * Start it alone with {@code java -cp <gson.jar>:<classes> standin.backend.Backend}, or in-process
 * with {@link #start(int)} and {@link #stop()}. The port comes from the system property
 * {@code backend.port}, else the environment variable {@code BACKEND_PORT}, else 8791 (the port of
 * the plists); the data folder from {@code backend.data} / {@code BACKEND_DATA}, else
 * {@code stubs/backend/data}.
 */
public final class Backend {

    public static final int DEFAULT_PORT = 8791;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Logger LOG = Logger.getLogger("backend");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Store store;
    private final Api api;
    private final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private Backend(int port, Path dataDir) throws IOException {
        store = new Store(dataDir);
        api = new Api(store, this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        LOG.info("content server stand-in listening on http://127.0.0.1:" + port());
    }

    public static Backend start() throws IOException {
        return start(configuredPort());
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port, dataDir());
    }

    public static Backend start(int port, Path dataDir) throws IOException {
        return new Backend(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : configuredPort());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Every event the app has reported (views, ad events, likes, reports…), oldest first. */
    public List<Map<String, String>> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The latest request of a kind the app has sent, or null. */
    public Map<String, String> lastEvent(String request) {
        List<Map<String, String>> sent = events();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (request.equals(sent.get(i).get("request"))) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** How many view counts the app has sent for one content id. */
    public int views(String id) {
        synchronized (store) {
            return store.views.getOrDefault(id, 0);
        }
    }

    static int configuredPort() {
        String p = System.getProperty("backend.port", System.getenv("BACKEND_PORT"));
        return p == null || p.isEmpty() ? DEFAULT_PORT : Integer.parseInt(p);
    }

    private static Path dataDir() {
        String d = System.getProperty("backend.data", System.getenv("BACKEND_DATA"));
        return Paths.get(d == null || d.isEmpty() ? "stubs/backend/data" : d);
    }

    void record(String requestId, Map<String, String> params) {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("request", requestId);
        params.forEach((k, v) -> {
            if (!Api.DEFAULT_PARAMS.contains(k)) {
                event.put(k, v);
            }
        });
        events.add(event);
        LOG.info("event " + event);
    }

    // ---- HTTP

    static final class Req {
        String path;
        String method;
        String base;
        final Map<String, String> p = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        String get(String key) {
            String v = p.get(key);
            return v == null || v.equals("null") ? null : v;
        }

        String get(String key, String fallback) {
            String v = get(key);
            return v == null || v.isEmpty() ? fallback : v;
        }

        int num(String key, int fallback) {
            try {
                return Integer.parseInt(get(key, String.valueOf(fallback)).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static final class Part {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement e) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            error.addProperty("status", status);
            JsonObject o = new JsonObject();
            o.add("error", error);
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String title, String text) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                    + "<body style=\"font-family:sans-serif;background:#111;color:#eee\"><h1>" + title + "</h1><p>"
                    + text + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            Reply reply;
            try {
                reply = route(r);
            } catch (RuntimeException e) {
                LOG.warning("failed " + r.path + ": " + e);
                reply = Reply.error(500, "General Error");
            }
            send(ex, reply, ex.getRequestHeaders().getFirst("Range"));
        } finally {
            ex.close();
        }
    }

    private Reply route(Req r) {
        String path = r.path;
        LOG.fine(r.method + " " + path + " " + r.p);
        if (path.equals("/getconfiguration") || path.startsWith("/api/")) {
            synchronized (store) {
                return api.handle(path.equals("/getconfiguration") ? "getconfiguration" : path.substring(5), r);
            }
        }
        String[] seg = path.substring(1).split("/");
        switch (seg[0]) {
            case "getmedia":
                return seg.length > 1 ? media(seg[1], r) : Reply.error(404, "Not found");
            case "media":
                return path.equals("/media/ad.mp4") ? file("ad", () -> Media.mp4Frames(7, 2, 7), "video/mp4")
                        : seg.length > 2 && seg[1].equals("radio") ? radioFile(seg[2]) : Reply.error(404, "Not found");
            case "img":
                return image(seg.length > 1 ? seg[1] : "x", r.num("w", 300), r.num("h", 300));
            case "static":
                String page = seg.length > 1 ? seg[1].replace(".html", "") : "";
                JsonObject pages = store.extras.getAsJsonObject("pages");
                return pages.has(page) ? Reply.html(page, pages.get(page).getAsString()) : Reply.error(404, "Not found");
            case "files":
                return file("zip", Backend::emptyZip, "application/zip");
            case "games":
                return Reply.html("Star Hopper", "<canvas id=\"c\" width=\"640\" height=\"360\"></canvas><script>"
                        + "var x=20,c=document.getElementById('c').getContext('2d');function d(){c.fillStyle='#113';"
                        + "c.fillRect(0,0,640,360);c.fillStyle='#ff0';c.fillRect(x,170,20,20);}"
                        + "document.onkeydown=function(){x=(x+60)%620;d();};d();</script>");
            case "vast":
                return vast(seg.length > 1 ? seg[1] : "", r);
            case "uploads":
                synchronized (store) {
                    byte[] data = seg.length > 1 ? store.uploads.get(seg[1]) : null;
                    return data == null ? Reply.error(404, "Not found") : new Reply(200, "application/octet-stream", data);
                }
            default:
                return Reply.error(404, "Unknown request " + path);
        }
    }

    /** Content media; premium items are refused since nobody here is premium. */
    private Reply media(String id, Req r) {
        JsonObject item;
        synchronized (store) {
            item = store.catalogue.get(id);
            if (item == null) {
                return Reply.error(404, "Unknown media " + id);
            }
            if (Store.isPremium(item) && !Store.hasPermission(api.user(r), "PR")) {
                LOG.info("refused premium media " + id);
                return Reply.error(403, "Premium content requires a subscription");
            }
        }
        int seconds = item.has("duration") ? Math.max(1, Math.min(60, item.get("duration").getAsInt())) : 10;
        if (Store.str(item, "_media").equals("audio")) {
            return file("audio-" + seconds, () -> Media.wav(seconds, 440), "audio/wav");
        }
        int hue = Math.abs(id.hashCode()) % 97;
        return file("video-" + id, () -> Media.mp4(seconds, 2, hue), "video/mp4");
    }

    /** An ad server's VAST tags (from the data's "vast"), and the tracking pixels they name, which are recorded. */
    private Reply vast(String name, Req r) {
        if (name.equals("track")) {
            record("vast_tracking", r.p);
            return new Reply(200, "image/gif", new byte[0]);
        }
        JsonObject tags = store.extras.getAsJsonObject("vast");
        String tag = name.replace(".xml", "");
        return tags.has(tag) ? new Reply(200, "application/xml; charset=utf-8",
                tags.get(tag).getAsString().replace("{base}", r.base).getBytes(StandardCharsets.UTF_8)) : Reply.error(404, "Not found");
    }

    private Reply radioFile(String name) {
        String trackId = name.replace(".wav", "");
        synchronized (store) {
            for (Map.Entry<String, JsonElement> station : store.extras.getAsJsonObject("radio").entrySet()) {
                for (JsonElement t : station.getValue().getAsJsonArray()) {
                    JsonObject track = t.getAsJsonObject();
                    if (Store.str(track, "track_id").equals(trackId)) {
                        int seconds = track.get("duration").getAsInt();
                        int hz = track.has("hz") ? track.get("hz").getAsInt() : 440;
                        return file("track-" + trackId, () -> Media.wav(seconds, hz), "audio/wav");
                    }
                }
            }
        }
        return Reply.error(404, "Unknown track " + trackId);
    }

    private Reply file(String key, java.util.function.Supplier<byte[]> maker, String type) {
        return new Reply(200, type, files.computeIfAbsent(key, k -> maker.get()));
    }

    private static byte[] emptyZip() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.setComment("book");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A flat two-tone placeholder picture, coloured by its name. */
    private Reply image(String name, int w, int h) {
        int width = Math.max(16, Math.min(w, 640));
        int height = Math.max(16, Math.min(h, 640));
        int hue = Math.abs(name.replace(".png", "").hashCode()) % 360;
        return file(name + "@" + width + "x" + height,
                () -> Media.png(width, height, hsv(hue, 0.55, 0.75), hsv(hue, 0.65, 0.45)), "image/png");
    }

    private static int hsv(int hue, double s, double v) {
        double c = v * s;
        double x = c * (1 - Math.abs((hue / 60.0) % 2 - 1));
        double[] rgb = hue < 60 ? new double[]{c, x, 0} : hue < 120 ? new double[]{x, c, 0} : hue < 180 ? new double[]{0, c, x}
                : hue < 240 ? new double[]{0, x, c} : hue < 300 ? new double[]{x, 0, c} : new double[]{c, 0, x};
        int r = (int) ((rgb[0] + v - c) * 255);
        int g = (int) ((rgb[1] + v - c) * 255);
        int b = (int) ((rgb[2] + v - c) * 255);
        return (r << 16) | (g << 8) | b;
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + port());
        form(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && type != null) {
            if (type.startsWith("multipart/")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            } else {
                form(new String(body, StandardCharsets.UTF_8), r.p);
            }
        }
        return r;
    }

    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                r.p.put(name, new String(data, StandardCharsets.UTF_8));
            } else {
                String ct = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        ct = line.substring(13).trim();
                    }
                }
                r.files.add(new Part(name, fileName, ct, data));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + name + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, Reply reply, String range) throws IOException {
        byte[] body = reply.body;
        int status = reply.status;
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if (status == 200 && !reply.contentType.startsWith("application/json") && !reply.contentType.startsWith("text/")) {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null && range.startsWith("bytes=")) {
                String[] ends = range.substring(6).split("-", -1);
                int from = ends[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(ends[1])) : Integer.parseInt(ends[0]);
                int to = ends[0].isEmpty() || ends[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(ends[1]));
                if (from >= body.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                body = java.util.Arrays.copyOfRange(body, from, to + 1);
                status = 206;
            }
        }
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
