/*
 * Stand-in for the school platform's server (API, uploads, updates, statistics, micro-lessons, token refresh)
 * and the classroom PC's server (move-pen whiteboard commands, screen capture, camera-live command).
 * A small replacement on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, keeping its data under a data folder.
 * Start: java -cp target/classes stubserver.StubServer [port] [dataDir]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.concurrent.Executors;

public class StubServer {
    static final Charset UTF8 = Charset.forName("UTF-8");

    private final HttpServer server;
    private final File dataDir;

    private StubServer(HttpServer server, File dataDir) {
        this.server = server;
        this.dataDir = dataDir;
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        dataDir.mkdirs();
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer s = new StubServer(hs, dataDir);
        hs.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.startPage(ex);
            }
        });
        hs.setExecutor(Executors.newCachedThreadPool());
        hs.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void startPage(HttpExchange ex) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Start</title></head>"
                + "<body><h1>Teacher start page</h1><p>Served by the replacement server at " + getBaseUrl() + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "stubdata");
        StubServer s = start(port, dir);
        System.out.println("StubServer at " + s.getBaseUrl() + " data " + dir.getAbsolutePath());
    }
}
