/*
 * Stand-in for the app's HTTP servers (CubeCoreConsole, CubeHRTAdminConsole, the reconciliation
 * server, the repayment server and the other hosts the code names). One in-process HTTP server on
 * a free loopback port: the JVM's http.proxyHost/http.proxyPort point every URL of the app at it,
 * and it routes by path alone. State lives in memory, seeded from seed.json beside this file.
 * Each area's endpoints are registered by its own class (see the list in the constructor).
 * Images the stand-in hands out are answered under their folder (see onFolder and plainImage).
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Backend {

    /**
     * One endpoint: returns a JsonElement, a String or any object that Gson writes; or an image's
     * bytes (byte[]), or null when there is no such file (404).
     */
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    /** One request: the form, query, JSON and multipart fields all land in {@link #params}. */
    public static class Req {
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public JsonObject json;
        public String body = "";
        public String setCookie;

        Req(String path) {
            this.path = path;
        }

        /** The field, or "" when it is absent. */
        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        public String cookie() {
            String c = headers.get("cookie");
            return c == null ? "" : c;
        }
    }

    public final JsonObject store;
    public final List<Req> log = new ArrayList<>();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> folders = new HashMap<>();
    private final HttpServer server;
    private final ServerSocket front;

    public Backend() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            store = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        StartApi.register(this);
        HomeApi.register(this);
        StatsApi.register(this);
        CouponApi.register(this);
        ValueCardApi.register(this);
        SettingsApi.register(this);
        MposApi.register(this);
        ReconApi.register(this);
        RepayApi.register(this);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        front = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread relay = new Thread(this::relay, "backend-front");
        relay.setDaemon(true);
        relay.start();
    }

    public int port() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
    }

    /** Registers a handler for a path (the URL's path alone, any host). */
    public void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Registers a handler for the files directly in a folder ("/images/"), any host. */
    public void onFolder(String folder, Handler handler) {
        folders.put(folder, handler);
    }

    /** A small plain image made now (JPEG, 64x32), one solid colour taken from the name. */
    public static byte[] plainImage(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 32; i++) {
            img.setRGB(i % 64, i / 64, name.hashCode() & 0xFFFFFF);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    /** The store's array under this name, made empty when absent. */
    public JsonArray list(String name) {
        if (!store.has(name)) {
            store.add(name, new JsonArray());
        }
        return store.getAsJsonArray(name);
    }

    /** The first object of the list whose field equals the value, or null. */
    public JsonObject find(String list, String field, String value) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** A JSON object of alternating names and values. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) {
                o.add((String) kv[i], (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty((String) kv[i], (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty((String) kv[i], (Boolean) v);
            } else {
                o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
            }
        }
        return o;
    }

    /** Counter for new ids, kept in the store. */
    public synchronized String nextId(String kind) {
        JsonObject ids = store.has("ids") ? store.getAsJsonObject("ids") : new JsonObject();
        store.add("ids", ids);
        int n = ids.has(kind) ? ids.get(kind).getAsInt() + 1 : 1000;
        ids.addProperty(kind, n);
        return String.valueOf(n);
    }

    /**
     * The port that the proxy setting names: passes each connection on to the HTTP server, one
     * request per connection. A request line whose URL has no path ("POST http://10.51.30.146:9491
     * HTTP/1.1", the repayment server's URL) gets the "/" that the HTTP server needs to route it.
     */
    private void relay() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                Thread t = new Thread(() -> pass(client), "backend-front-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void pass(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            for (int b, tail = 0; tail != 0x0D0A0D0A && (b = in.read()) != -1; tail = (tail << 8) | b) {
                head.write(b);
            }
            String h = head.toString(StandardCharsets.ISO_8859_1);
            if (!h.endsWith("\r\n\r\n")) {
                return;
            }
            int eol = h.indexOf("\r\n");
            String line = h.substring(0, eol).replaceFirst("^(\\S+ [a-zA-Z]+://[^/ ]+) ", "$1/ ");
            String headers = h.substring(eol + 2, h.length() - 2).replaceAll("(?im)^(proxy-)?connection:[^\r]*\r\n", "");
            OutputStream up = s.getOutputStream();
            up.write((line + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            up.flush();
            Thread body = new Thread(() -> copy(in, up), "backend-front-body");
            body.setDaemon(true);
            body.start();
            copy(s.getInputStream(), c.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Req req = new Req(path);
        ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
        byte[] raw = readAll(ex.getRequestBody());
        req.body = new String(raw, StandardCharsets.UTF_8);
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        String type = req.headers.getOrDefault("content-type", "");
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(raw, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), req);
        } else if (req.body.trim().startsWith("{")) {
            req.json = JsonParser.parseString(req.body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : req.json.entrySet()) {
                JsonElement v = e.getValue();
                req.params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else {
            parseForm(req.body, req.params);
        }
        int status = 200;
        String reply = null;
        byte[] image = null;
        synchronized (this) {
            log.add(req);
            Handler h = routes.get(path);
            if (h == null) {
                h = folders.get(path.substring(0, path.lastIndexOf('/') + 1));
            }
            try {
                Object out = h == null ? null : h.handle(req);
                if (out == null) {
                    status = 404;
                    reply = "{\"status\":\"0\",\"message\":\"no such path " + path + "\"}";
                } else if (out instanceof byte[]) {
                    image = (byte[]) out;
                } else {
                    reply = out instanceof String ? (String) out : new Gson().toJson(out);
                }
            } catch (Exception e) {
                status = 500;
                reply = "{\"status\":\"0\",\"message\":\"" + e + "\"}";
            }
        }
        if (req.setCookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", req.setCookie);
        }
        byte[] out = image != null ? image : reply.getBytes(StandardCharsets.UTF_8);
        String guessed = image == null ? null : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
        ex.getResponseHeaders().add("Content-Type", image == null ? "application/json; charset=utf-8"
                : guessed != null ? guessed : "image/jpeg");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseMultipart(byte[] raw, String boundary, Req req) {
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attr(headers, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attr(headers, "filename") != null) {
                req.files.put(name, bytes);
            } else {
                req.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf(" " + key + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + key + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }
}
