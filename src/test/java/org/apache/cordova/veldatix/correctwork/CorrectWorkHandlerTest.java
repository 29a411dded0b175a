/*
 * Drives the studentWork plugin action end to end on a Robolectric host. The call starts
 * CorrectPaintActivity for a result, and the test opens that screen from the intent it was sent.
 * It can then draw a stroke on the first page and tap save. Last, it hands the screen's result
 * code and intent back to the host so the plugin can send its final answer. A StubServer rooted in
 * a temporary folder takes the uploads, and the test reads the posted record back from
 * correct.json in that folder.
 */
package org.apache.cordova.veldatix.correctwork;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.veldatix.ebagteacher.PluginCalls;
import com.veldatix.ebagteacher.R;
import com.veldatix.librarycorrectwork.activity.CorrectPaintActivity;
import com.veldatix.librarycorrectwork.view.CorrectDoodleView;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CorrectWorkHandlerTest {
    /**
     * Entity with a student id and two pages; the drawing path expects the pager to show exactly
     * the two ImgInfo pages.
     */
    static final String TWO_PAGES = "{\"Info\":{\"studentid\":\"7\",\"teacher_id\":\"3\"},"
            + "\"ImgInfo\":[{\"position\":0,\"text\":\"1+1=3\"},{\"position\":1,\"text\":\"2+2=4\"}]}";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StubServer server;

    @After
    public void stop() {
        // Null when a test failed before starting a server.
        if (server != null) server.stop();
    }

    private static void idleUntil(Activity screen, long millis) throws InterruptedException {
        // Runs the main looper every 20 ms until the screen starts finishing or the time runs out;
        // a timeout returns quietly, so callers check isFinishing themselves.
        for (long end = System.currentTimeMillis() + millis; !screen.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the screen with the intent the caller sent and lets the pages load. */
    private static CorrectPaintActivity open(Intent sent) throws InterruptedException {
        // setup() takes the activity through create, start and resume; the intent is copied so
        // that sent itself is what receiveResult gets later.
        CorrectPaintActivity screen = Robolectric.buildActivity(CorrectPaintActivity.class, new Intent(sent)).setup().get();
        idleUntil(screen, 300);
        return screen;
    }

    /** Runs studentWork and hands the screen's answer back to the plugin, as the web page's activity does. */
    private List<PluginResult> studentWork(String entity, String uploadUrl, boolean drawAndSave) throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "CorrectWorkHandler", "studentWork",
                "[" + JSONObject.quote(entity) + "," + JSONObject.quote(uploadUrl) + ",5,0]");
        Intent sent = shadowOf(host).getNextStartedActivityForResult().intent;
        CorrectPaintActivity screen = open(sent);
        if (drawAndSave) {
            android.support.v4.view.ViewPager pager = screen.findViewById(R.id.viewpager);
            assertEquals(2, pager.getAdapter().getCount());
            CorrectDoodleView page = pager.getChildAt(0).findViewById(R.id.dv_white);
            // One draw pass into an offscreen ARGB bitmap, so the page has been drawn once before
            // the stroke arrives.
            page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
            long t = SystemClock.uptimeMillis();
            // A stroke from (50,50) through (90,90) to (120,130), every event sharing the down
            // time t.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 90, 90, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 130, 0));
            screen.findViewById(R.id.tv_save).performClick();
            // Saving includes the uploads, so the screen gets up to 20 seconds to finish.
            idleUntil(screen, 20000);
        }
        assertTrue(screen.isFinishing());
        // Without this step the plugin never sees the screen's answer and the second answer
        // awaited below never comes.
        shadowOf(host).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The callers read index 1 as the final answer, so two answers are awaited.
        return PluginCalls.await(answers, 2, 1000);
    }

    @Test
    public void studentWorkUploadsTheDrawnPageAndAnswersRefreshUI() throws Exception {
        server = StubServer.start(0, dir.getRoot());
        List<PluginResult> answers = studentWork(TWO_PAGES, server.getBaseUrl(), true);
        assertEquals("refreshUI", answers.get(1).getStrMessage());

        // the drawn page's picture and its stroke layer are uploaded and their addresses posted with the record
        JSONObject record = new JSONArray(new String(Files.readAllBytes(new File(dir.getRoot(), "correct.json").toPath()), "UTF-8")).getJSONObject(0);
        assertEquals("7", record.getString("studentid"));
        // Addresses are keyed by page position, "0" being the first page, the only one drawn.
        JSONArray urls = record.getJSONObject("pic").getJSONArray("0");
        assertEquals(2, urls.length());
        assertTrue(urls.getString(0).startsWith(server.getBaseUrl()) && !urls.getString(0).equals(urls.getString(1)));
    }

    @Test
    public void studentWorkWithoutInfoOrWithTooFewArgumentsAnswersError() throws Exception {
        // Three arguments instead of four, so the parameter error is the first answer.
        List<PluginResult> wrong = PluginCalls.exec(PluginCalls.startHost(), "CorrectWorkHandler", "studentWork", "[\"{}\",\"u\",5]");
        assertEquals("parameter error", wrong.get(0).getStrMessage());
        // No Info object, an unreachable loopback port and no drawing: the screen must still
        // finish by itself, and the plugin's second answer must be an error.
        List<PluginResult> answers = studentWork("{\"ImgInfo\":[{\"position\":0,\"text\":\"x\"}]}", "http://127.0.0.1:9", false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(1).getStatus());
        assertEquals("error", answers.get(1).getStrMessage());
    }
}
