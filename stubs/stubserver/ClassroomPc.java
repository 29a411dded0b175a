/*
 * Stand-in for the classroom PC's server, which the move-pen whiteboard, the correction screen, the clip-image
 * screen and the camera live talk to: command queues (/sendopcmd, /pullopcmd), the PC screen capture
 * (/capturescreen, /getSaveCap) and the PC's paint layer (/www/paint.png). The PC itself (its desktop and its
 * drawing) is not rebuilt: its screen is dataDir/pc/screen.png when a run puts one there, else a plain white
 * 1280x720 picture; its paint layer is dataDir/pc/paint.png, else a transparent picture of the screen's size.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ClassroomPc {
    /** Receiver type of the pad's queue (the PC sends to it); the pad sends to the PC under type 5. */
    static final int PAD = 16, PC = 5;
    /** Content type the pad sends to open the whiteboard; the PC answers it with the same type. */
    static final int OPEN = 10;

    private final StubServer server;
    private final Map<Integer, List<JsonElement>> queues = new HashMap<Integer, List<JsonElement>>();
    private boolean stopped;

    ClassroomPc(StubServer server) {
        this.server = server;
    }

    boolean handle(StubServer.Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/sendopcmd")) {
            send(r);
        } else if (p.startsWith("/pullopcmd")) {
            pull(r);
        } else if (p.startsWith("/capturescreen")) {
            byte[] screen = screen();
            if (r.json("info").has("save") && r.json("info").get("save").getAsBoolean()) {
                StubServer.write(new File(server.dataDir, "pc/saved.png"), screen);
            }
            r.send(200, "image/png", screen);
        } else if (p.startsWith("/getSaveCap")) {
            File saved = new File(server.dataDir, "pc/saved.png");
            r.send(200, "image/png", saved.isFile() ? StubServer.read(saved) : screen());
        } else if (p.equals("/www/paint.png")) {
            File paint = new File(server.dataDir, "pc/paint.png");
            int[] size = StubServer.pngSize(screen());
            r.send(200, "image/png", paint.isFile() ? StubServer.read(paint) : StubServer.png(size[0], size[1], 0));
        } else {
            return false;
        }
        return true;
    }

    /** sendopcmd?type=T&info={cmd_id,source,content} queues the content for receiver T; clear=1 empties T. */
    private void send(StubServer.Req r) throws IOException {
        int type = Integer.parseInt(r.param("type") == null ? "0" : r.param("type"));
        if ("1".equals(r.param("clear"))) {
            synchronized (this) {
                queues.remove(type);
            }
            r.json(StubServer.obj("status", 1, "msg", "ok", "info", StubServer.obj("type", type, "queued", 0)));
            return;
        }
        JsonObject info = r.json("info");
        if (!info.has("cmd_id")) {
            r.json(StubServer.obj("status", 0, "msg", "info needs cmd_id", "info", new JsonObject()));
            return;
        }
        List<JsonElement> items = new ArrayList<JsonElement>();
        JsonElement content = info.get("content");
        if (content != null && content.isJsonPrimitive()) {
            JsonElement parsed = StubServer.parse(content.getAsString());
            content = parsed != null ? parsed : content;
        }
        if (content != null && content.isJsonArray()) {
            for (JsonElement e : content.getAsJsonArray()) items.add(e);
        } else if (content != null && !content.isJsonNull()) {
            items.add(content);
        }
        int queued;
        synchronized (this) {
            queue(type).addAll(items);
            queued = queue(type).size();
            if (type == PC) {
                for (JsonElement e : items) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("type") && e.getAsJsonObject().get("type").getAsInt() == OPEN) {
                        queue(PAD).add(StubServer.obj("type", OPEN));
                    }
                }
            }
            notifyAll();
        }
        r.json(StubServer.obj("status", 1, "msg", "ok", "info", StubServer.obj("type", type, "cmd_id", info.get("cmd_id"), "queued", queued)));
    }

    /** pullopcmd?type=T&timeout=S answers and removes what is queued for T, waiting up to S seconds for it. */
    private void pull(StubServer.Req r) throws IOException {
        int type = Integer.parseInt(r.param("type") == null ? "0" : r.param("type"));
        long timeout = r.param("timeout") == null ? 0 : Math.min(30, Long.parseLong(r.param("timeout")));
        long until = System.currentTimeMillis() + timeout * 1000;
        JsonArray content = new JsonArray();
        synchronized (this) {
            try {
                while (queue(type).isEmpty() && !stopped && System.currentTimeMillis() < until) {
                    wait(Math.max(1, until - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            for (JsonElement e : queue(type)) content.add(e);
            queue(type).clear();
        }
        r.json(StubServer.obj("status", 1, "msg", "ok", "type", type, "content", content));
    }

    private List<JsonElement> queue(int type) {
        List<JsonElement> q = queues.get(type);
        if (q == null) {
            q = new ArrayList<JsonElement>();
            queues.put(type, q);
        }
        return q;
    }

    private byte[] screen() throws IOException {
        File f = new File(server.dataDir, "pc/screen.png");
        return f.isFile() ? StubServer.read(f) : StubServer.png(1280, 720, 0xffffffff);
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }
}
