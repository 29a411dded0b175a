/*
 * Tests the AskUtil image task queue against a stub HTTP server started once per class. Before
 * each test, the static singleton is cleared by reflection, so getInstance builds a fresh queue
 * for the current application. croppedPicture writes one JPEG of a printed line under the three
 * suffixes, keyed by a new UUID. One test queues an upload and polls the status until it reaches
 * 2, then checks URL, id, OCR text, local path and size. The other test checks refused and unknown
 * ids and an empty post URL.
 */
package com.veldatix.editor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AskUtilTest {
    /**
     * Shared by all tests of the class; it is started and stopped once.
     */
    private static StubServer server;
    private AskUtil askUtil;
    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and getBaseUrl reports the address the server
        // actually got.
        server = StubServer.start(0, Files.createTempDirectory("askutil").toFile());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The queue is one per process; each test gets it for its own application. */
    @Before
    public void freshQueue() throws Exception {
        Field instance = AskUtil.class.getDeclaredField("mAskUtil");
        instance.setAccessible(true);
        // The field is static, so both the target and the new value are null.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        askUtil = AskUtil.getInstance(app);
    }

    /** The three files the crop screen leaves for an image id, showing a printed line. */
    private String croppedPicture() throws Exception {
        // The UUID serves as the image id. Files are named getCacheDir + uuid + suffix with no
        // separator added, so the cache directory string must end with one, as the local-path
        // assertion below expects.
        String uuid = UtilTool.createUUID();
        Bitmap page = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setTextSize(64);
        new Canvas(page).drawText("TASK 4711", 40, 150, ink);
        for (String suffix : new String[]{".jpg", "-small.jpg", "-old.jpg"}) {
            // try-with-resources closes each stream, so every file is complete before a task reads
            // it.
            try (FileOutputStream out = new FileOutputStream(UtilTool.getCacheDir(app) + uuid + suffix)) {
                page.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        return uuid;
    }

    @Test
    public void imageTaskUploadsThePictureAndReadsItsText() throws Exception {
        String uuid = croppedPicture();
        // The post URL is the server base, then the upload path constant, then a JSON object
        // appended as text.
        askUtil.initImagePostUrl(server.getBaseUrl() + UtilTool.API_UPLOAD_PHOTO + "{\"userid\":7}");
        assertTrue(askUtil.addImageTask(uuid, 640, 240, true));
        // Waits up to 600 × 50 ms, about 30 seconds, for status 2, the value this test treats as
        // finished.
        for (int i = 0; i < 600 && askUtil.getImageStatus(uuid) != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, askUtil.getImageStatus(uuid));
        assertTrue(askUtil.getImageUrl(uuid).startsWith(server.getBaseUrl() + "/"));
        assertTrue(Integer.parseInt(askUtil.getImageID(uuid)) > 0);
        assertTrue(askUtil.getImageOcr(uuid), askUtil.getImageOcr(uuid).contains("4711"));
        assertEquals(UtilTool.getCacheDir(app) + uuid + ".jpg", askUtil.getImageLocalPath(uuid));
        // The exact text, including the space after the opening brace, is the format getImageWH
        // returns.
        assertEquals("{ \"width\":640,\"height\":240}", askUtil.getImageWH(uuid));
    }

    @Test
    public void wrongImageTasksAnswerErrors() throws Exception {
        // An id containing "../" path segments is refused before any task is queued.
        assertFalse(askUtil.addImageTask("../../outside", 1, 1, false));
        assertEquals(-1, askUtil.getImageStatus("unknown"));
        // Unknown ids answer -1 for status and an empty string for URL.
        assertEquals("", askUtil.getImageUrl("unknown"));

        String uuid = croppedPicture();
        askUtil.initImagePostUrl("");
        // Even with an empty post URL the first add is accepted. Adding the same id a second time
        // is refused.
        assertTrue(askUtil.addImageTask(uuid, 640, 240, false));
        assertFalse(askUtil.addImageTask(uuid, 640, 240, false));
        // With no URL to post to, the task ends with status -1 and no server id.
        assertEquals(-1, askUtil.getImageStatus(uuid));
        assertEquals("", askUtil.getImageID(uuid));
    }
}
