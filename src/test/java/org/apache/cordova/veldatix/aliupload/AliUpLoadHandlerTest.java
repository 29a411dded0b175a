/*
 * Runs AliUpLoadHandler's upload action against a stub server that hands out upload authorisation
 * under /upload/auth/ and serves back what was stored. upload builds the argument array (the id 7,
 * the JWT, the auth URL, the JSON-encoded list of local paths, and the strings user7 and EBAG),
 * waits for answers, and returns the first one that isn't NO_RESULT. The tests check three things:
 * the uploaded bytes can be fetched back and match their MD5, content the server already holds is
 * answered with the stored record, and an empty token ends in a logout answer plus a broadcast.
 */
package org.apache.cordova.veldatix.aliupload;

import android.Manifest;
import android.content.Intent;

import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AliUpLoadHandlerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void start() throws Exception {
        // Each test gets its own server over its own temp folder, plus the storage permissions
        // needed to read the files being uploaded.
        server = StubServer.start(0, tmp.newFolder("server"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Hex MD5 of the bytes, as the server keys files. */
    public static String md5(byte[] data) throws Exception {
        // A signum of 1 keeps BigInteger positive, and %032x pads leading zeros, so a digest whose
        // first byte is 0x0a still yields 32 hex characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The bytes the server serves at the URL. */
    public static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies the stream in 8 KiB chunks until read returns -1.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /** Runs the page's upload call and answers its final result. */
    private PluginResult upload(String jwt, String authPath, File... files) throws Exception {
        JSONArray paths = new JSONArray();
        for (File f : files) {
            paths.put(f.getPath());
        }
        // The argument order is positional. The paths travel as one JSON string inside the array,
        // not as a nested array.
        JSONArray args = new JSONArray(Arrays.asList("7", jwt, server.getBaseUrl() + authPath, paths.toString(), "user7", "EBAG"));
        List<PluginResult> answers = PluginCalls.exec(PluginCalls.startHost(), "AliUpLoadHandler", "upload", args.toString());
        // Waits up to 20 s for two answers, because earlier answers may carry NO_RESULT.
        PluginCalls.await(answers, 2, 20000);
        for (PluginResult r : answers) {
            // The first answer with a real status is the result; if every answer is NO_RESULT, the
            // helper throws.
            if (r.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) return r;
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void uploadSendsTwoFilesAndNotOneTheServerHolds() throws Exception {
        File a = file("a.txt", "first file"), b = file("b.txt", "second file");
        JSONArray sent = new JSONArray(upload("jwt.page", "/upload/auth/1", a, b).getStrMessage());
        for (int i = 0; i < 2; i++) {
            JSONObject r = sent.getJSONObject(i);
            byte[] local = Files.readAllBytes((i == 0 ? a : b).toPath());
            // Each record's md5 must match the local bytes, and the URL formed by host_oss plus
            // path_physical must serve the same bytes back.
            assertEquals(md5(local), r.getString("md5"));
            assertArrayEquals(local, fetch(r.getString("host_oss") + r.getString("path_physical")));
        }
        // the same content again under another name: the server answers the copy it holds
        File copy = file("c.txt", "first file");
        // The record names a.txt, the file that first carried these bytes, and gives the same md5
        // as the new copy.
        JSONObject known = new JSONArray(upload("jwt.page", "/upload/auth/2", copy).getStrMessage()).getJSONObject(0);
        assertEquals("a.txt", known.getString("file_name"));
        assertEquals(md5(Files.readAllBytes(copy.toPath())), known.getString("md5"));
    }

    @Test
    public void aRefusedTokenThatCantBeRenewedBroadcastsTheLogout() throws Exception {
        // An empty JWT is refused. The final answer must be the string isLogout, and an
        // action.jwt_login_expired broadcast must appear among the app's broadcasts.
        PluginResult answer = upload("", "/upload/auth/3", file("a.txt", "x"));
        assertEquals("isLogout", answer.getStrMessage());
        boolean sent = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent |= "action.jwt_login_expired".equals(i.getAction());
        }
        assertTrue(sent);
    }
}
