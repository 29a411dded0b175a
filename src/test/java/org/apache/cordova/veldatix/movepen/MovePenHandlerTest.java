package org.apache.cordova.veldatix.movepen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.veldatix.ebagteacher.PluginCalls;
import com.veldatix.ebagteacher.R;
import com.veldatix.librarycorrectwork.whiteboard.DoodleView;
import com.veldatix.movepen.activity.MovePenActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovePenHandlerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private StubServer pc;

    @After
    public void stop() {
        if (pc != null) pc.stop();
    }

    private String get(String path) throws Exception {
        try (InputStream in = new URL(pc.getBaseUrl() + path).openStream()) {
            // The \A delimiter makes the whole response body a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Draws one frame as the board's surface thread does (Robolectric's surface gives that thread no canvas). */
    private Bitmap frame(DoodleView board) throws Exception {
        Bitmap shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        // The method is private, so it is looked up and made accessible by reflection; renaming it
        // breaks this helper at run time.
        Method draw = DoodleView.class.getDeclaredMethod("drawHistoryActions", Canvas.class);
        draw.setAccessible(true);
        draw.invoke(board, new Canvas(shot));
        return shot;
    }

    /** Pulls what the tablet sent to the PC until an item with the key arrives (the open command has type 10). */
    private JSONObject pcReceives(String key) throws Exception {
        // Up to 50 rounds, each 100 ms of idling and one pull with timeout 0, about five seconds
        // before failing.
        for (int i = 0; i < 50; i++) {
            idle(100);
            JSONArray got = new JSONObject(get("/pullopcmd?type=5&timeout=0")).getJSONArray("content");
            // Items with no type count as 0 through optInt and are accepted.
            for (int j = 0; j < got.length(); j++)
                if (got.getJSONObject(j).has(key) && got.getJSONObject(j).optInt("type") != 10) return got.getJSONObject(j);
        }
        throw new AssertionError("the PC receives nothing with " + key);
    }

    private static int reds(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                // Counts only pixels with red above 200 and green and blue below 120.
                if (Color.red(c) > 200 && Color.green(c) < 120 && Color.blue(c) < 120) n++;
            }
        return n;
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startMovePenDrawsThePcStrokeAndSendsTheTabletStroke() throws Exception {
        pc = StubServer.start(0, dir.getRoot());
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "MovePenHandler", "startMovePen", "[\"" + pc.getBaseUrl() + "\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(0).getStatus());
        Intent sent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("movepen://127.0.0.1:" + pc.getPort(), sent.getStringExtra("ip"));

        ActivityController<MovePenActivity> controller = Robolectric.buildActivity(MovePenActivity.class, sent).setup();
        MovePenActivity screen = controller.get();
        DoodleView board = screen.findViewById(R.id.dv_white);
        // Waits up to 300 rounds for the board to get a width, then 1.5 s more before the PC sends
        // anything.
        for (int i = 0; i < 300 && board.getViewWidth() == 0; i++) idle(20);
        idle(1500);

        // the PC draws a red stroke (PC colour 16646400) for the tablet
        String stroke = "[{\"type\":0,\"style\":0,\"strokeWidth\":6,\"rgb\":16646400,"
                + "\"app_data\":{\"down\":\"20,20\",\"move\":\"60,60;100,100\",\"up\":\"100,100\"}}]";
        get("/sendopcmd?type=16&info=" + URLEncoder.encode("{\"cmd_id\":54,\"source\":5,\"content\":" + stroke + "}", "UTF-8"));
        int red = 0;
        // Redraws up to 100 times, 50 ms apart, until at least one red pixel appears.
        for (int i = 0; i < 100 && red == 0; i++) {
            idle(50);
            red = reds(frame(board));
        }
        assertTrue("the PC's stroke is drawn", red > 0);

        // the teacher draws on the tablet; the PC pulls the stroke
        long t = SystemClock.uptimeMillis();
        // Six points moving right and down, each move event 10 ms after the last.
        float[][] points = {{30, 150}, {60, 160}, {90, 170}, {120, 180}, {150, 190}, {180, 200}};
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0][0], points[0][1], 0));
        for (int i = 1; i < points.length; i++)
            board.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, points[i][0], points[i][1], 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 180, 200, 0));
        JSONObject drawn = pcReceives("app_data");
        // in the PC screen's pixels: the board shows the 1280x720 screen at a quarter of its size
        assertTrue(drawn.getString("app_data"), drawn.getString("app_data").contains("\"down\":\"120.000000,600.000000\""));

        // save and exit: the PC is told to keep the drawing (type 12)
        screen.findViewById(R.id.iv_save_back).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(12, pcReceives("type").getInt("type"));
        // Takes the activity through its destroy steps before stop() shuts the server.
        controller.destroy();
    }

    @Test
    public void startMovePenTakesAHostWithoutSchemeAndOneArgumentOnly() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        PluginCalls.exec(host, "MovePenHandler", "startMovePen", "[\"127.0.0.1:8080\"]");
        assertEquals("movepen://127.0.0.1:8080", shadowOf(host).getNextStartedActivityForResult().intent.getStringExtra("ip"));
        // No argument at all is answered with a parameter error.
        List<PluginResult> answers = PluginCalls.exec(host, "MovePenHandler", "startMovePen", "[]");
        assertEquals("param error", answers.get(0).getStrMessage());
    }
}
