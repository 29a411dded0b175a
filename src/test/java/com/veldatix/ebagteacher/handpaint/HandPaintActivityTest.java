/*
 * Robolectric tests of the hand-paint screen, which takes a picture path or URL in orig_img and
 * finishes with RESULT_OK and a JSON string in the json extra. A stroke drawn on a white picture,
 * followed by done, must give is_done 1 and a saved file with dark pixels. Deleting the picture
 * must answer without edit_file_name. A URL that answers 404 must be requested exactly four times
 * before the progress bar is hidden.
 */
package com.veldatix.ebagteacher.handpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.veldatix.ebag.ui.hw.ScaleView;
import com.veldatix.ebagteacher.Idle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class HandPaintActivityTest {

    /**
     * Each event gets the same down time and event time and a meta state of 0, and is recycled
     * back to the pool once dispatched.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void drawnStrokeIsSavedAndAnswered() throws Exception {
        File orig = new File(RuntimeEnvironment.getApplication().getCacheDir(), "hpaOrig.png");
        // A plain white 400x300 picture, so any dark pixel later found in the saved file comes
        // from the stroke.
        Bitmap white = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        FileOutputStream out = new FileOutputStream(orig);
        white.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandPaintActivity.class)
                .putExtra("orig_img", orig.getAbsolutePath());
        // visible() attaches the window so the view is laid out and has a real width and height
        // for the touch coordinates.
        ActivityController<HandPaintActivity> c = Robolectric.buildActivity(HandPaintActivity.class, intent).setup().visible();
        final Activity a = c.get();
        final View paper = a.findViewById(a.getResources().getIdentifier("pv_lineView", "id", a.getPackageName()));

        final java.lang.reflect.Field loaded = ScaleView.class.getDeclaredField("touchImg");
        loaded.setAccessible(true);
        // Waiting until ScaleView's private touchImg is set makes sure the stroke is drawn after
        // the picture has loaded.
        Idle.waitFor(() -> loaded.get(paper) != null); // the picture is on the paper
        // The stroke crosses the view's centre from cx-60 to cx+60 while y rises a quarter as
        // fast; for example, the move at i=40 goes to (cx+40, cy+10), and the up ends at (cx+60,
        // cy+15).
        float cx = paper.getWidth() / 2f, cy = paper.getHeight() / 2f;
        touch(paper, MotionEvent.ACTION_DOWN, cx - 60, cy);
        for (int i = -50; i <= 60; i += 10) {
            touch(paper, MotionEvent.ACTION_MOVE, cx + i, cy + i / 4f);
        }
        touch(paper, MotionEvent.ACTION_UP, cx + 60, cy + 15);
        // The result is read only after isFinishing turns true, once done has finished the screen.
        a.findViewById(a.getResources().getIdentifier("hpa_bt_done", "id", a.getPackageName())).performClick();
        Idle.waitFor(() -> a.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals(1, json.getInt("is_done"));
        Bitmap saved = BitmapFactory.decodeFile(json.getString("edit_file_name"));
        // Counts pixels whose red channel is below 80; the white background is 255 in every
        // channel and never qualifies, so more than 20 shows that the line reached the saved file.
        int dark = 0;
        for (int x = 0; x < saved.getWidth(); x++) {
            for (int y = 0; y < saved.getHeight(); y++) {
                if (Color.red(saved.getPixel(x, y)) < 80) {
                    dark++;
                }
            }
        }
        assertTrue("the stroke is in the saved picture: " + dark, dark > 20);
    }

    @Test
    public void deletingThePictureAnswersNoEdit() throws Exception {
        // The path names a file that was never written, so the screen has no picture; deleting and
        // confirming must still answer RESULT_OK.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandPaintActivity.class)
                .putExtra("orig_img", new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.png").getPath());
        Activity a = Robolectric.buildActivity(HandPaintActivity.class, intent).setup().get();
        a.findViewById(a.getResources().getIdentifier("hpa_bt_del_img", "id", a.getPackageName())).performClick();
        a.findViewById(a.getResources().getIdentifier("hpa_bt_del_ok", "id", a.getPackageName())).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject json = new JSONObject(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals(false, json.has("edit_file_name")); // TeacherHandler answers an empty phimage
    }

    @Test
    public void aPictureAddressThatFailsIsTriedFourTimesThenTheProgressHides() throws Exception {
        // The local server counts every request and answers each with 404 and no body, which is
        // what the length -1 means.
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HandPaintActivity.class)
                    .putExtra("orig_img", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
            Activity a = Robolectric.buildActivity(HandPaintActivity.class, intent).setup().get();
            View progress = a.findViewById(a.getResources().getIdentifier("hpa_pb_get_progress", "id", a.getPackageName()));
            // The wait ends once the progress bar is GONE or more than four requests have come in;
            // half a second more and another idle then give a fifth request time to appear before
            // exactly four is asserted.
            Idle.waitFor(() -> asked.get() > 4 || progress.getVisibility() == View.GONE);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(4, asked.get());
            assertEquals(View.GONE, progress.getVisibility());
        } finally {
            server.stop(0);
        }
    }
}
