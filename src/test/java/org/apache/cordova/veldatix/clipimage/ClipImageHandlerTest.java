/*
 * Tests the clip-image plugin and ClipImageActivity with native graphics, so bitmaps are really
 * drawn and encoded. clip writes a 200x150 blue PNG, calls clipImage, builds the activity from the
 * captured intent, waits for the frame, drags its lower-right corner, picks multiple choice and
 * sends. It then feeds the activity's result back into the host and checks that the saved picture
 * matches the frame. The other tests load a screen from a stub server standing in for the
 * classroom PC, and check the error answers for an empty source and for too few arguments.
 */
package org.apache.cordova.veldatix.clipimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.veldatix.clipimage.ClipImageActivity;
import com.veldatix.clipimage.ClipImageLayout;
import com.veldatix.common_component_clipimage.R;
import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import stubserver.StubServer;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipImageHandlerTest {

    /** clipImage on a 200x150 picture, drags the frame's lower right corner by (-30,-20), picks multiple choice, sends. */
    private static BitmapFactory.Options clip(boolean square) throws Exception {
        File picture = File.createTempFile("pic", ".png");
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "ClipImageHandler", "clipImage",
                "[\"file://" + picture.getAbsolutePath() + "\", 1, " + (square ? 1 : 0) + "]");
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ClipImageActivity screen = Robolectric.buildActivity(ClipImageActivity.class, started.intent).setup().get();
        ClipImageLayout layout = screen.findViewById(R.id.clipimage_layout);
        // The frame exists only after layout, so the main looper is idled up to 500 times, 10 ms
        // apart, until getClipRect is non-null.
        for (int i = 0; i < 500 && layout.getClipRect() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Draws the layout once onto an off-screen canvas of its own size before the frame is read
        // for the touch coordinates.
        layout.draw(new Canvas(Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF frame = layout.getClipRect();
        // The touch starts 12 px beyond the frame's lower-right corner. Moving it by (-30, -20)
        // shrinks the frame by those amounts.
        float x = frame.right + 12, y = frame.bottom + 12;
        View touchArea = screen.findViewById(R.id.clipimage_q);
        touchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        touchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 30, y - 20, 0));
        touchArea.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 30, y - 20, 0));
        // After this choice and the send, the answer's first element must be 2.
        screen.findViewById(R.id.clipimage_mq).performClick();
        screen.findViewById(R.id.clipimage_send).performClick();

        // The test hands the activity's result code and intent to the host by hand, and this
        // produces the plugin's second answer.
        shadowOf(host).callOnActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        PluginCalls.await(answers, 2, 2000);
        JSONArray answer = new JSONArray(answers.get(1).getMessage());
        assertEquals(2, answer.getInt(0));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(answer.getString(1), size);
        // The saved picture's width and height equal the frame's, rounded.
        assertEquals(Math.round(frame.width()), size.outWidth);
        assertEquals(Math.round(frame.height()), size.outHeight);
        return size;
    }

    @Test
    public void clipImageAnswersTheFreeFrame() throws Exception {
        BitmapFactory.Options size = clip(false);
        // The free frame ends 120 by 130. Since the drag was -30 and -20, the frame started as 150
        // by 150, the picture's shorter side.
        assertEquals(150 - 30, size.outWidth);
        assertEquals(150 - 20, size.outHeight);
    }

    @Test
    public void clipImageKeepsTheFrameSquare() throws Exception {
        BitmapFactory.Options size = clip(true);
        // In square mode both sides stay equal, and still end below the starting 150.
        assertEquals(size.outWidth, size.outHeight);
        assertTrue(size.outWidth < 150);
    }

    /** TeacherUtil.openClipImage's intent: in answer mode the url is the classroom PC, whose screen is clipped. */
    @Test
    public void answerModeClipsThePcScreen() throws Exception {
        StubServer pc = StubServer.start(0, Files.createTempDirectory("pc").toFile());
        try {
            // The url is host:port with no scheme. With isAnswers true, the picture comes from the
            // stub server rather than from a file.
            Intent intent = new Intent("com.veldatix.clipimage").putExtra("url", "127.0.0.1:" + pc.getPort())
                    .putExtra("showToolBar", true).putExtra("isSquare", false).putExtra("isAnswers", true);
            ClipImageActivity screen = Robolectric.buildActivity(ClipImageActivity.class, intent).setup().get();
            ClipImageLayout layout = screen.findViewById(R.id.clipimage_layout);
            for (int i = 0; i < 500 && layout.getClipRect() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            screen.findViewById(R.id.clipimage_send).performClick();
            Bitmap clip = BitmapFactory.decodeFile(shadowOf(screen).getResultIntent().getStringExtra("filePath"));
            // The clip is scaled from the layout's width to 1280 px. For example, a 640 px wide
            // layout gives a scale of 2, so a 300 px wide frame must produce a 600 px wide bitmap.
            float scale = 1280f / layout.getWidth();
            assertEquals(Math.round(layout.getClipRect().width() * scale), clip.getWidth());
        } finally {
            pc.stop();
        }
    }

    @Test
    public void missingSourceAndWrongArgumentsAnswerErrors() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        // With an empty source, the activity is already finishing after setup with
        // RESULT_CANCELED, and passing that back makes the plugin's last answer "error".
        List<PluginResult> answers = PluginCalls.exec(host, "ClipImageHandler", "clipImage", "[\"\", 1, 0]");
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        ClipImageActivity screen = Robolectric.buildActivity(ClipImageActivity.class, started.intent).setup().get();
        assertTrue(screen.isFinishing());
        shadowOf(host).callOnActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("error", answers.get(answers.size() - 1).getStrMessage());

        // With one argument instead of three, the first answer is "param error".
        answers = PluginCalls.exec(host, "ClipImageHandler", "clipImage", "[\"x.png\"]");
        assertEquals("param error", answers.get(0).getStrMessage());
    }
}
