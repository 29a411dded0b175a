/*
 * Stand-in for the school platform's server (sign-in tokens, uploads, updates, statistics, micro-lessons,
 * correction pictures, launcher pictures, start page) and the classroom PC's server (move-pen whiteboard
 * commands, screen capture, camera-live command). One small program on the JDK's com.sun.net.httpserver,
 * bound to 127.0.0.1; everything it is sent is kept under its data folder (or in memory for the PC's queues).
 * Start: java -cp target/classes:<gson jar> stubserver.StubServer [port] [dataDir]
 * This file: life cycle, routing and the HTTP helpers (query/form/multipart, JSON, files with Range, PNG).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Starts a JDK HttpServer on a free loopback port behind a plain ServerSocket on the requested
 * port. acceptLoop hands each accepted connection to relay, which percent-encodes the request line
 * through safeRequestLine and then pipes bytes both ways on pooled threads. Each exchange becomes
 * a Req, which parses query, url-encoded and multipart parameters up front. It then goes to the
 * classroom-PC handler and, if that declines, the platform handler, else it gets a 404. An
 * exception gives a JSON 500 unless an answer was already sent, and the exchange is closed in a
 * finally block. stop closes the PC side, the front socket, every tracked socket, the HttpServer
 * and the pool, in that order.
 */
public class StubServer {
    static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final ServerSocket front;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
    private final ExecutorService pool;
    final File dataDir;
    private final Platform platform;
    private final ClassroomPc pc;

    private StubServer(HttpServer server, ServerSocket front, File dataDir) {
        this.server = server;
        this.front = front;
        this.dataDir = dataDir;
        this.pool = Executors.newCachedThreadPool();
        this.platform = new Platform(this);
        this.pc = new ClassroomPc(this);
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ServerSocket front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(new InetSocketAddress("127.0.0.1", port));
        final StubServer s = new StubServer(hs, front, dataDir);
        hs.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.handle(new Req(ex));
            }
        });
        hs.setExecutor(s.pool);
        hs.start();
        s.pool.execute(new Runnable() {
            @Override
            public void run() {
                s.acceptLoop();
            }
        });
        return s;
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        pc.stop();
        close(front);
        for (Socket c : open.toArray(new Socket[0])) close(c);
        server.stop(0);
        pool.shutdownNow();
    }

    /*
     * The app puts raw JSON in its URLs ("info={...}"), which the JDK server refuses (400) before any handler
     * runs. So the port the app is given is a small front: it percent-encodes the request line's unsafe bytes
     * and passes the connection on to the HttpServer; every answer closes its connection ("Connection: close"),
     * so each connection carries one request.
     */
    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                final Socket c = front.accept();
                open.add(c);
                pool.execute(new Runnable() {
                    @Override
                    public void run() {
                        relay(c);
                    }
                });
            } catch (IOException | RuntimeException stopped) {
                return;
            }
        }
    }

    private void relay(final Socket c) {
        Socket b = null;
        try {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) >= 0 && ch != '\n') line.write(ch);
            b = new Socket("127.0.0.1", server.getAddress().getPort());
            open.add(b);
            final OutputStream toBack = b.getOutputStream();
            toBack.write(safeRequestLine(line.toByteArray()));
            final Socket back = b;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        copy(c.getInputStream(), toBack);
                        back.shutdownOutput();
                    } catch (IOException | RuntimeException closed) {
                        // the answer has been sent and the connection closed
                    }
                }
            });
            copy(b.getInputStream(), c.getOutputStream());
        } catch (IOException | RuntimeException closed) {
            // client or server hung up
        } finally {
            close(c);
            close(b);
        }
    }

    static byte[] safeRequestLine(byte[] line) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int first = -1, last = -1;
        for (int i = 0; i < line.length; i++) {
            if (line[i] == ' ') {
                if (first < 0) first = i;
                last = i;
            }
        }
        for (int i = 0; i < line.length; i++) {
            int c = line[i] & 0xff;
            boolean target = i > first && i < last;
            boolean escape = c == '%' && i + 2 < line.length && isHex(line[i + 1]) && isHex(line[i + 2]);
            if (!target || escape || (c < 128 && (Character.isLetterOrDigit(c) || "-_.!~*'();/?:@&=+$,".indexOf(c) >= 0))) {
                out.write(c);
            } else {
                out.write('%');
                out.write(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                out.write(Character.toUpperCase(Character.forDigit(c & 15, 16)));
            }
        }
        out.write('\n');
        return out.toByteArray();
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private void close(Closeable c) {
        if (c == null) return;
        if (c instanceof Socket) open.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void handle(Req r) throws IOException {
        try {
            r.ex.getResponseHeaders().set("Connection", "close");
            if (!pc.handle(r) && !platform.handle(r)) {
                r.send(404, "text/plain", ("no such page: " + r.path).getBytes(UTF8));
            }
        } catch (Exception e) {
            if (!r.answered) {
                JsonObject o = obj("status", -1, "msg", String.valueOf(e));
                r.send(500, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
            }
        } finally {
            r.ex.close();
        }
    }

    /** One request: path, parameters from the query and (url-encoded or multipart) body, answers. */
    static class Req {
        final HttpExchange ex;
        final String path;
        final String method;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, List<Part>> parts = new LinkedHashMap<String, List<Part>>();
        byte[] body = new byte[0];
        boolean answered;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.path = ex.getRequestURI().getRawPath();
            this.method = ex.getRequestMethod();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(method) || "PUT".equals(method)) {
                body = readAll(ex.getRequestBody());
                String type = header("Content-Type");
                type = type == null ? "" : type;
                if (type.startsWith("application/x-www-form-urlencoded")) {
                    parseForm(new String(body, UTF8), params);
                } else if (type.startsWith("multipart/")) {
                    parseMultipart(body, type, params, parts);
                }
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        /** The "info" (or other) parameter read as a JSON object; empty when absent or not JSON. */
        JsonObject json(String name) {
            JsonElement e = parse(params.get(name));
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        /** The address the client used to reach this server (keeps the port the app was given). */
        String base() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1" : host);
        }

        Part file(String name) {
            List<Part> l = parts.get(name);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        void json(JsonObject o) throws IOException {
            send(200, "application/json; charset=utf-8", o.toString().getBytes(UTF8));
        }

        void send(int code, String type, byte[] data) throws IOException {
            answered = true;
            ex.getResponseHeaders().set("Content-Type", type);
            boolean noBody = data.length == 0 || "HEAD".equals(method);
            ex.sendResponseHeaders(code, noBody ? -1 : data.length);
            if (!noBody) {
                OutputStream os = ex.getResponseBody();
                os.write(data);
                os.close();
            }
        }

        /** Serves a file; honours "Range: bytes=a-" / "bytes=a-b" for resumed downloads. */
        void sendFile(File f) throws IOException {
            if (!f.isFile()) {
                send(404, "text/plain", ("no such file: " + path).getBytes(UTF8));
                return;
            }
            answered = true;
            long len = f.length(), start = 0, end = len - 1;
            int code = 200;
            String range = header("Range");
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
            if (range != null && range.trim().startsWith("bytes=")) {
                String[] se = range.trim().substring(6).split("-", 2);
                start = se[0].trim().isEmpty() ? Math.max(0, len - Long.parseLong(se[1].trim())) : Long.parseLong(se[0].trim());
                if (!se[0].trim().isEmpty() && se.length > 1 && !se[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(se[1].trim()));
                }
                if (start >= len || start > end) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
            }
            long count = end - start + 1;
            if ("HEAD".equals(method)) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, count == 0 ? -1 : count);
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                OutputStream os = ex.getResponseBody();
                raf.seek(start);
                byte[] buf = new byte[8192];
                while (count > 0) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, count));
                    if (n < 0) break;
                    os.write(buf, 0, n);
                    count -= n;
                }
                os.close();
            } catch (IOException closedByClient) {
                // the first GET of the update downloader only reads the length and hangs up
            } finally {
                raf.close();
            }
        }
    }

    /** One multipart field: a file (filename set) or a plain value. */
    static class Part {
        String name, filename;
        byte[] data;
    }

    static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            if (!k.isEmpty()) out.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, List<Part>> parts) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = type.substring(b + 9).split(";")[0].trim();
        if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int headStart = pos + delim.length;
            if (headStart + 1 < body.length && body[headStart] == '-' && body[headStart + 1] == '-') break;
            headStart += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), headStart);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(UTF8), headEnd < 0 ? headStart : headEnd);
            if (headEnd < 0 || next < 0) break;
            Part p = new Part();
            for (String h : new String(body, headStart, headEnd - headStart, UTF8).split("\r\n")) {
                if (h.toLowerCase().startsWith("content-disposition")) {
                    p.name = attr(h, "name");
                    p.filename = attr(h, "filename");
                }
            }
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            if (p.name != null) {
                if (p.filename == null) {
                    params.put(p.name, new String(p.data, UTF8));
                } else {
                    if (!parts.containsKey(p.name)) parts.put(p.name, new ArrayList<Part>());
                    parts.get(p.name).add(p);
                }
            }
            pos = next + 2;
        }
    }

    private static String attr(String header, String name) {
        for (String piece : header.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(name + "=")) {
                String v = piece.substring(name.length() + 1);
                return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        in.close();
        return bos.toByteArray();
    }

    static void write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    static byte[] read(File f) throws IOException {
        return readAll(new FileInputStream(f));
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(File f) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            return hex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static JsonElement parse(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return new JsonParser().parse(s);
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    /** A JSON object from key/value pairs (values: String, Number, Boolean or JsonElement). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e = v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v == null ? null : new JsonPrimitive(String.valueOf(v));
            o.add((String) kv[i], e);
        }
        return o;
    }

    /** A list of JSON records kept in dataDir/NAME.json. */
    synchronized JsonArray load(String name) throws IOException {
        File f = new File(dataDir, name + ".json");
        JsonElement e = f.isFile() ? parse(new String(read(f), UTF8)) : null;
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** Appends a record, giving it the next "id"; returns that id. */
    synchronized int append(String name, JsonObject record) throws IOException {
        JsonArray all = load(name);
        int id = all.size() + 1;
        record.addProperty("record_id", id);
        all.add(record);
        write(new File(dataDir, name + ".json"), all.toString().getBytes(UTF8));
        return id;
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript";
        if (n.endsWith(".css")) return "text/css";
        if (n.endsWith(".json")) return "application/json";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    /** A PNG of one colour (ARGB), written without AWT. */
    static byte[] png(int width, int height, int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        byte[] row = new byte[1 + width * 4];
        for (int x = 0; x < width; x++) {
            row[1 + x * 4] = (byte) (argb >> 16);
            row[2 + x * 4] = (byte) (argb >> 8);
            row[3 + x * 4] = (byte) argb;
            row[4 + x * 4] = (byte) (argb >>> 24);
        }
        for (int y = 0; y < height; y++) z.write(row);
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = new byte[13];
        int2(ihdr, 0, width);
        int2(ihdr, 4, height);
        ihdr[8] = 8;  // bit depth
        ihdr[9] = 6;  // RGBA
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** Width and height from a PNG's header. */
    static int[] pngSize(byte[] png) {
        return new int[]{int2(png, 16), int2(png, 20)};
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        int2(len, 0, data.length);
        out.write(len);
        byte[] td = new byte[4 + data.length];
        System.arraycopy(type.getBytes(UTF8), 0, td, 0, 4);
        System.arraycopy(data, 0, td, 4, data.length);
        out.write(td);
        CRC32 crc = new CRC32();
        crc.update(td);
        byte[] c = new byte[4];
        int2(c, 0, (int) crc.getValue());
        out.write(c);
    }

    private static void int2(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static int int2(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubdata");
        StubServer s = start(port, dir);
        System.out.println("StubServer at " + s.getBaseUrl() + " data " + dir.getAbsolutePath());
    }
}
