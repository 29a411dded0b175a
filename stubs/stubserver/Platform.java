/*
 * Stand-in for the school platform's server: sign-in tokens (/yxp_jwt/get/, /api/user/jwt/refresh), file uploads
 * (the aliupload flow under /upload/..., the plugin upload /file/upload/..., the editor's android_upload, the
 * correction bit_upload) stored under dataDir/files/<md5>/ and served back, update checks answered from the
 * packages in dataDir/update/<package>/ (<versionCode>.apk, optional <versionCode>.json, bsdiff patches
 * <fromVersion>-<toVersion>.patch), statistics, micro-lessons, correction pictures and app records kept in
 * dataDir/*.json, launcher pictures listed from dataDir/launcher/, the editor's catalogue read from
 * dataDir/catalog/*.json, and the start page (dataDir/www/, else a plain page).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Platform {
    /** The package the app's own update check (iclassUpdate) is about; that request names none. */
    static final String APP_ID = "com.veldatix.ebagteacher";
    static final long JWT_TTL_MS = Long.getLong("stubserver.jwtTtl", 7200) * 1000;

    private final StubServer server;
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[20];
    /** Tokens this server issued: jwt -> owner (sign-in session), owner -> its current jwt, jwt -> issue time. */
    private final Map<String, String> jwtOwner = new HashMap<String, String>();
    private final Map<String, String> currentJwt = new HashMap<String, String>();
    private final Map<String, Long> issuedAt = new HashMap<String, Long>();
    private final Map<String, String> refreshOwner = new HashMap<String, String>();
    private final Set<String> retiredRefresh = new HashSet<String>();
    private final Set<String> moTokens = new HashSet<String>();

    Platform(StubServer server) {
        this.server = server;
        this.dataDir = server.dataDir;
        random.nextBytes(secret);
    }

    boolean handle(StubServer.Req r) throws IOException {
        String p = r.path;
        if (p.startsWith("/yxp_jwt/get")) {
            signIn(r);
        } else if (p.startsWith("/api/user/jwt/refresh")) {
            refresh(r);
        } else if (p.startsWith("/upload/")) {
            upload(r);
        } else if (p.startsWith("/file/upload")) {
            pluginUpload(r);
        } else if (p.startsWith("/ad/getAd")) {
            launcher(r);
        } else if (p.startsWith("/files/") || (p.startsWith("/update/") && !p.startsWith("/update/api")) || p.startsWith("/launcher/")) {
            r.sendFile(local(p));
        } else if ((p.startsWith("/api") || p.startsWith("/update/api")) && (r.param("q") != null || r.param("r") != null)) {
            // "/update/api": CheckUpdateUtils puts the module name "update" after the domain it is given
            return api(r, r.param("q") != null ? r.param("q") : r.param("r"));
        } else if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
            startPage(r);
        } else {
            return false;
        }
        return true;
    }

    // ---- sign-in tokens ----

    private synchronized String issueJwt(String owner) {
        String jwt = "jwt." + token();
        jwtOwner.put(jwt, owner);
        currentJwt.put(owner, jwt);
        issuedAt.put(jwt, System.currentTimeMillis());
        return jwt;
    }

    /** A token this server issued is valid while it is its session's newest and not expired; others are taken as valid. */
    private synchronized boolean authorized(StubServer.Req r) {
        String jwt = r.header("Authorization");
        if (jwt == null || jwt.trim().isEmpty()) return false;
        String owner = jwtOwner.get(jwt);
        return owner == null || (jwt.equals(currentJwt.get(owner))
                && System.currentTimeMillis() - issuedAt.get(jwt) < JWT_TTL_MS);
    }

    /** POST /yxp_jwt/get/: jwtUserToken renews a session; username+password or accesstoken opens one. */
    private void signIn(StubServer.Req r) throws IOException {
        String userToken = r.param("jwtUserToken");
        String owner;
        if (userToken != null && !userToken.isEmpty() && !"true".equals(userToken)) {
            owner = userToken;
        } else if (notEmpty(r.param("username")) && notEmpty(r.param("password"))) {
            owner = "ut." + token();
        } else if (notEmpty(r.param("accesstoken"))) {
            owner = "ut." + token();
        } else {
            r.json(StubServer.obj("status", -1, "msg", "no credentials", "recordset", new JsonObject()));
            return;
        }
        String jwt = issueJwt(owner);
        r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", StubServer.obj("jwt", jwt, "jwtUserToken", owner,
                "module", r.param("module"), "expire", (System.currentTimeMillis() + JWT_TTL_MS) / 1000)));
    }

    /** GET /api/user/jwt/refresh?jwtRefresh=T: a new jwt and a new refresh token; T is used up. */
    private void refresh(StubServer.Req r) throws IOException {
        String t = r.param("jwtRefresh");
        String owner;
        synchronized (this) {
            if (!notEmpty(t) || retiredRefresh.contains(t)) {
                r.json(StubServer.obj("errcode", 4010, "msg", notEmpty(t) ? "refresh token used up" : "no refresh token"));
                return;
            }
            retiredRefresh.add(t);
            owner = refreshOwner.containsKey(t) ? refreshOwner.get(t) : t;
        }
        String jwt = issueJwt(owner);
        String next = "rt." + token();
        synchronized (this) {
            refreshOwner.put(next, owner);
        }
        r.json(StubServer.obj("errcode", 0, "msg", "ok", "data", StubServer.obj("jwt", jwt, "jwtRefresh", next)));
    }

    // ---- uploads ----

    /** The aliupload flow: auth[/type] -> md5 (instant or signatures) -> oss + finish | direct; or app. */
    private void upload(StubServer.Req r) throws IOException {
        String step = r.path.substring("/upload/".length());
        String base = r.base();
        if (step.startsWith("oss")) {
            ossPost(r);
            return;
        }
        if (!authorized(r)) {
            r.json(StubServer.obj("status", -100, "msg", "jwt expired"));
            return;
        }
        if (step.startsWith("auth")) {
            Matcher m = Pattern.compile("auth/(\\d)").matcher(step);
            int type = m.find() ? Integer.parseInt(m.group(1)) : 3;
            String mo = "mo." + token();
            synchronized (this) {
                moTokens.add(mo);
            }
            r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", StubServer.obj("mo_authority_token", mo,
                    "upload_type", type, "md5_url", base + "/upload/md5", "up2app_url", base + "/upload/app")));
            return;
        }
        if (!knownMo(r.param("mo_authority_token"))) {
            r.json(StubServer.obj("status", -1, "msg", "unknown mo_authority_token"));
        } else if (step.startsWith("md5")) {
            String md5 = String.valueOf(r.param("file_md5")).toLowerCase(), name = safeName(r.param("file_name"));
            File f = new File(dataDir, "files/" + md5 + "/" + name);
            File[] same = new File(dataDir, "files/" + md5).listFiles();
            if (same != null && same.length > 0) {
                f = f.isFile() ? f : same[0];
                r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", StubServer.obj("file_info", fileInfo(base, f))));
                return;
            }
            String object = "files/" + md5 + "/" + name;
            String policy = java.util.Base64.getEncoder().encodeToString(StubServer.obj("expiration",
                    System.currentTimeMillis() + 3600000, "key", object).toString().getBytes(StubServer.UTF8));
            r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", StubServer.obj(
                    "signature_info_ali", StubServer.obj("host", base + "/upload/oss", "object_full", object,
                            "policy", policy, "accessid", "stub", "signature", sign(policy)),
                    "signature_info_veldatix", StubServer.obj("host", base + "/upload/direct"),
                    "ali_finish_url", base + "/upload/finish",
                    "signature_info_token", sign(md5 + ":" + name))));
        } else if (step.startsWith("finish")) {
            String md5 = String.valueOf(r.param("file_md5")).toLowerCase(), name = safeName(r.param("file_name"));
            File f = new File(dataDir, "files/" + md5 + "/" + name);
            if (!sign(md5 + ":" + name).equals(r.param("signature_info_token")) || !f.isFile() || !md5.equals(StubServer.md5(f))) {
                r.json(StubServer.obj("status", -1, "msg", "file not uploaded"));
            } else {
                r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", fileInfo(base, f)));
            }
        } else if (step.startsWith("direct") || step.startsWith("app")) {
            StubServer.Part part = r.file("file");
            if (part == null) {
                r.json(StubServer.obj("status", -1, "msg", "no file"));
            } else {
                r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", fileInfo(base, store(part.data, part.filename))));
            }
        } else {
            r.send(404, "text/plain", new byte[0]);
        }
    }

    /** The object store's form post: the signed policy names the key the file is stored under. */
    private void ossPost(StubServer.Req r) throws IOException {
        String policy = r.param("policy");
        StubServer.Part part = r.file("file");
        JsonElement p = policy == null ? null : StubServer.parse(new String(java.util.Base64.getDecoder().decode(policy), StubServer.UTF8));
        String key = r.param("key");
        if (part == null || p == null || !sign(policy).equals(r.param("signature")) || key == null
                || !key.equals(p.getAsJsonObject().get("key").getAsString())
                || p.getAsJsonObject().get("expiration").getAsLong() < System.currentTimeMillis()) {
            r.send(403, "text/plain", "signature does not match".getBytes(StubServer.UTF8));
            return;
        }
        StubServer.write(new File(dataDir, key), part.data);
        String status = r.param("success_action_status");
        r.send(status == null ? 204 : Integer.parseInt(status), "text/plain", new byte[0]);
    }

    /** FileUpLoadPlugin: multipart "file" to /file/upload/<type>/<id>, jwt in Authorization. */
    private void pluginUpload(StubServer.Req r) throws IOException {
        if (!authorized(r)) {
            r.json(StubServer.obj("errcode", 4001, "msg", "jwt expired"));
            return;
        }
        StubServer.Part part = r.file("file");
        if (part == null) {
            r.json(StubServer.obj("errcode", 1, "msg", "no file"));
            return;
        }
        File f = store(part.data, part.filename);
        String[] seg = r.path.split("/");
        r.json(StubServer.obj("errcode", 0, "msg", "ok", "data", StubServer.obj("type", seg.length > 3 ? seg[3] : "",
                "fileId", seg.length > 4 ? seg[4] : "", "name", f.getName(), "size", f.length(),
                "md5", f.getParentFile().getName(), "url", r.base() + "/" + rel(f), "multimedia", r.header("multimedia"))));
    }

    private File store(byte[] data, String name) throws IOException {
        String md5 = StubServer.md5(data);
        File f = new File(dataDir, "files/" + md5 + "/" + safeName(name == null || name.isEmpty() ? md5 : name));
        StubServer.write(f, data);
        return f;
    }

    private JsonObject fileInfo(String base, File f) throws IOException {
        String path = "/" + rel(f);
        return StubServer.obj("file_name", f.getName(), "file_size", f.length(), "md5", StubServer.md5(f),
                "host_oss", base, "host_static", base, "path_physical", path, "path_virtual", path);
    }

    // ---- /api/?q=... ----

    private boolean api(StubServer.Req r, String q) throws IOException {
        String base = r.base();
        JsonObject info = r.json("info");
        if (q.endsWith("app/getNewPackage/getPackage")) {
            if (!info.has("packageData")) {
                r.json(StubServer.obj("status", -1, "msg", "info needs packageData", "recordset", new JsonArray()));
                return true;
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : info.getAsJsonArray("packageData")) {
                JsonObject pkg = e.getAsJsonObject();
                JsonObject rec = newPackage(base, pkg.get("package").getAsString(), pkg.get("version").getAsInt());
                if (rec != null) out.add(rec);
            }
            r.json(StubServer.obj("status", 1, "msg", "", "recordset", out));
        } else if (q.endsWith("update/iclassUpdate/version")) {
            int have = num(info, "version_code");
            JsonObject rec = newPackage(base, APP_ID, have);
            JsonObject out = StubServer.obj("is_force", rec == null ? 0 : rec.get("is_force").getAsInt());
            if (rec != null) {
                JsonObject full = rec.getAsJsonObject("package_info_full");
                out.add("apk_info", StubServer.obj("apk_path", full.get("file_path"), "version_name", rec.get("version_name"),
                        "version_code", rec.get("version"), "update_content", rec.get("upgradec"), "file_md5", full.get("file_code")));
            }
            r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", out));
        } else if (q.endsWith("Statistic/saveStatistics")) {
            saved(r, "statistics", r.param("data"), "logs");
        } else if (q.endsWith("HomeworkCorrecting/setPic")) {
            saved(r, "correct", r.param("info"), null);
        } else if (q.endsWith("ebag/Upload/bit_upload")) {
            String ext = info.has("file_ext") ? info.get("file_ext").getAsString() : "png";
            if (r.body.length == 0) {
                r.json(StubServer.obj("status", -1, "message", "empty body"));
                return true;
            }
            File f = store(r.body, StubServer.md5(r.body) + "." + safeName(ext));
            r.json(StubServer.obj("status", 1, "message", "ok", "data",
                    StubServer.obj("src", base + "/" + rel(f), "md5", f.getParentFile().getName(), "size", f.length())));
        } else if (q.endsWith("common/android_upload")) {
            for (java.util.List<StubServer.Part> list : r.parts.values()) {
                StubServer.Part part = list.get(0);
                File f = store(part.data, part.filename);
                String url = base + "/" + rel(f);
                int id = server.append("attachments", StubServer.obj("url", url, "field", part.name,
                        "md5", f.getParentFile().getName(), "size", f.length(), "info", info));
                r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", StubServer.obj("url", url, "attachment_id", id)));
                return true;
            }
            r.json(StubServer.obj("status", -1, "msg", "no file"));
        } else if (q.endsWith("s8s/add")) {
            JsonObject mp3 = find("attachments", num(info, "mp3"));
            if (mp3 == null) {
                r.json(StubServer.obj("status", -1, "msg", "unknown mp3 attachment", "recordset", new JsonObject()));
                return true;
            }
            info.add("mp3_url", mp3.get("url"));
            JsonObject thumb = find("attachments", num(info, "thumb_id"));
            if (thumb != null) info.add("thumb_url", thumb.get("url"));
            int id = server.append("s8s", info);
            r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", StubServer.obj("s8s_id", id)));
        } else if (q.endsWith("s8s/play")) {
            JsonObject rec = find("s8s", num(info, "s8s_id"));
            r.json(rec == null ? StubServer.obj("status", 0, "msg", "no such s8s")
                    : StubServer.obj("status", 1, "msg", "ok", "recordset", rec));
        } else if (q.endsWith("apps/Weike/save")) {
            if (find("s8s", num(info, "s8s_id")) == null) {
                r.json(StubServer.obj("status", -1, "msg", "no such s8s"));
                return true;
            }
            int id = server.append("weike_dcom", info);
            r.json(StubServer.obj("status", 1, "msg", "OK", "recordset", StubServer.obj("dcom_id", String.valueOf(id))));
        } else if (q.endsWith("classroom/weike/add")) {
            if (find("weike_dcom", num(info, "dcom_id")) == null) {
                r.json(StubServer.obj("status", -1, "msg", "no such dcom_id"));
                return true;
            }
            int id = server.append("weike", info);
            r.json(StubServer.obj("status", 1, "msg", "OK", "recordset", StubServer.obj("topic_id", id)));
        } else if (q.endsWith("icom/AppInstance/saveRecord")) {
            info.addProperty("args", r.param("args"));
            int id = server.append("records", info);
            r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", StubServer.obj("id", id)));
        } else if (q.endsWith("category/ResourceTitle") || q.endsWith("Weike/schoolsubject")) {
            r.json(StubServer.obj("status", 1, "msg", "OK", "recordset", server.load("catalog/" + q.substring(q.lastIndexOf('/') + 1))));
        } else if (q.endsWith("Weike/kpoint")) {
            r.json(StubServer.obj("status", 1, "msg", "OK", "recordset", kpoints(info)));
        } else {
            return false;
        }
        return true;
    }

    /** POST stores the JSON (which must hold the array named need); GET answers what was stored. */
    private void saved(StubServer.Req r, String store, String json, String need) throws IOException {
        if (json == null && "GET".equals(r.method)) {
            r.json(StubServer.obj("status", 1, "msg", "OK", "recordset", server.load(store)));
            return;
        }
        JsonElement e = StubServer.parse(json);
        if (e == null || !e.isJsonObject() || (need != null && !(e.getAsJsonObject().get(need) instanceof JsonArray))) {
            r.json(StubServer.obj("status", -1, "msg", "bad data", "recordset", new JsonObject()));
            return;
        }
        e.getAsJsonObject().addProperty("received", System.currentTimeMillis());
        int id = server.append(store, e.getAsJsonObject());
        r.json(StubServer.obj("status", 1, "msg", "OK", "recordset", StubServer.obj("id", id)));
    }

    private JsonObject find(String store, int id) throws IOException {
        JsonArray all = server.load(store);
        return id >= 1 && id <= all.size() ? all.get(id - 1).getAsJsonObject() : null;
    }

    /** The newest package of pkg above version have, with its bsdiff patch from have when there is one. */
    private JsonObject newPackage(String base, String pkg, int have) throws IOException {
        File dir = new File(dataDir, "update/" + safeName(pkg));
        TreeMap<Integer, File> apks = new TreeMap<Integer, File>();
        String[] names = dir.list();
        for (String n : names == null ? new String[0] : names) {
            if (n.matches("\\d+\\.apk")) apks.put(Integer.valueOf(n.substring(0, n.length() - 4)), new File(dir, n));
        }
        if (apks.isEmpty() || apks.lastKey() <= have) return null;
        int v = apks.lastKey();
        File meta = new File(dir, v + ".json");
        JsonElement m = meta.isFile() ? StubServer.parse(new String(StubServer.read(meta), StubServer.UTF8)) : null;
        JsonObject mo = m != null && m.isJsonObject() ? m.getAsJsonObject() : new JsonObject();
        File full = apks.get(v), patch = new File(dir, have + "-" + v + ".patch");
        JsonObject rec = StubServer.obj("app_name", str(mo, "app_name", pkg), "version", String.valueOf(v),
                "version_name", str(mo, "version_name", String.valueOf(v)), "upgradec", str(mo, "upgradec", ""),
                "packagetype", num(mo, "packagetype"), "upgradetype", num(mo, "upgradetype"),
                "is_force", num(mo, mo.has("is_force") ? "is_force" : "upgradetype"), "has_diff", patch.isFile() ? 1 : 0,
                "package_info_full", StubServer.obj("file_path", base + "/" + rel(full), "file_size", String.valueOf(full.length()),
                        "file_code", StubServer.md5(full)));
        if (patch.isFile()) {
            File old = apks.get(have);
            rec.add("package_info_diff", StubServer.obj("file_path", base + "/" + rel(patch), "file_size", String.valueOf(patch.length()),
                    "file_code", StubServer.md5(patch), "diff_code", old == null ? "" : StubServer.md5(old)));
        }
        return rec;
    }

    private static int num(JsonObject o, String key) {
        String v = str(o, key, "0");
        return v.matches("-?\\d+") ? Integer.parseInt(v) : 0;
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    /** Knowledge points: children of cateLogid, else the top rows of phase_id/subject_id; has_child counted. */
    private JsonArray kpoints(JsonObject info) throws IOException {
        JsonArray all = server.load("catalog/kpoint"), out = new JsonArray();
        int parent = num(info, "cateLogid");
        for (JsonElement e : all) {
            JsonObject k = e.getAsJsonObject();
            if (num(k, "parent") != parent) continue;
            if (parent == 0 && ((k.has("phase_id") && !k.get("phase_id").equals(info.get("phase_id")))
                    || (k.has("subject_id") && !k.get("subject_id").equals(info.get("subject_id"))))) continue;
            int children = 0;
            for (JsonElement c : all) {
                if (str(c.getAsJsonObject(), "parent", "0").equals(str(k, "ID", ""))) children++;
            }
            JsonObject row = k.deepCopy();
            row.addProperty("has_child", children);
            out.add(row);
        }
        return out;
    }

    // ---- launcher pictures, start page ----

    private void launcher(StubServer.Req r) throws IOException {
        String[] names = new File(dataDir, "launcher").list();
        names = names == null ? new String[0] : names;
        Arrays.sort(names);
        JsonArray list = new JsonArray();
        int desc = 0;
        for (String n : names) {
            File f = new File(dataDir, "launcher/" + n);
            if (!f.isFile()) continue;
            list.add(StubServer.obj("desc", ++desc, "adMd5", StubServer.md5(f), "adUrl", r.base() + "/" + rel(f)));
        }
        r.json(StubServer.obj("status", 1, "msg", "ok", "recordset", list));
    }

    /** Files of dataDir/www (the web app when a run puts one there); "/" without one is a plain start page. */
    private void startPage(StubServer.Req r) throws IOException {
        File f = local("/www" + r.path);
        if (f.isDirectory()) f = new File(f, "index.html");
        if (f.isFile()) {
            r.sendFile(f);
        } else if (r.path.equals("/") || r.path.equals("/index.html")) {
            JsonObject info = r.json("info");
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Teacher</title></head><body>"
                    + "<h1>Teacher start page</h1><p>Served by the replacement server at " + r.base() + "</p>"
                    + (info.has("token") ? "<p>Signed in with a token.</p>" : "") + "</body></html>";
            r.send(200, "text/html; charset=utf-8", html.getBytes(StubServer.UTF8));
        } else {
            r.send(404, "text/plain", ("no such page: " + r.path).getBytes(StubServer.UTF8));
        }
    }

    // ---- helpers ----

    private File local(String path) {
        return new File(dataDir, StubServer.decode(path).replace("..", "_"));
    }

    private String rel(File f) {
        return dataDir.toURI().relativize(f.toURI()).getRawPath();
    }

    private static String safeName(String name) {
        if (name == null) return "file";
        name = name.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).replace("..", "_");
        return name.isEmpty() ? "file" : name;
    }

    private synchronized boolean knownMo(String mo) {
        return mo != null && moTokens.contains(mo);
    }

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return StubServer.hex(b);
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            return java.util.Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StubServer.UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
