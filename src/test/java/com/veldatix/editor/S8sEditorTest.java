/*
 * Runs S8sEditor in Robolectric against a StubServer on port 9999, where its "ip" mode sends
 * requests for host 127.0.0.1. Recording is fed by a shadow audio source making a sine tone at
 * real-time pace. The first two tests draw, finish and confirm, then wait for the editor to upload
 * and finish with a result, and query the server for the saved lesson. The playback test builds a
 * lesson directly through the server API (an mp3 made with SimpleLame, then s8s/add and s8s/play)
 * and opens it in play mode. It steps the looper clock to show strokes appear only once the audio
 * position passes their times. The helpers send touches, idle the looper, make HTTP calls and
 * count dark pixels.
 */
package com.veldatix.editor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.veldatix.ebagteacher.Idle;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.lame.SimpleLame;
import com.veldatix.s8seditor.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S8sEditor started with the intent TeacherHandler/TeacherUtil send, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class S8sEditorTest {
    // the editor's "ip" mode talks to port 9999 of the host it is given
    private static final String API = "http://127.0.0.1:9999";
    private StubServer server;
    private File data;

    @Before
    public void setUp() throws Exception {
        // Recording needs RECORD_AUDIO granted, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // createTempFile followed by delete leaves a unique path that no file holds yet; the stub
        // is given it as its data root.
        data = File.createTempFile("s8s", "");
        data.delete();
        server = StubServer.start(9999, data);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // sin(PI * i / 16) repeats every 32 samples, so at 16 kHz this is a 500 Hz tone at
                // amplitude 8000.
                for (int i = 0; i < size; i++) buf[off + i] = (short) (8000 * Math.sin(Math.PI * i / 16));
                // Sleeping size * 1000 / 16000 ms paces reads like a 16 kHz device: 1600 samples
                // take 100 ms. An interrupt returns 0 samples read.
                try { Thread.sleep(size * 1000L / 16000); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowAudioRecord.clearSource();
    }

    private Intent intent(String type, String images, int s8sId) {
        return new Intent(RuntimeEnvironment.getApplication(), S8sEditor.class).putExtra("userid", 3)
                .putExtra("type", type).putExtra("images", images).putExtra("s8s_id", s8sId)
                .putExtra("api_upload", "").putExtra("api_s8s", "").putExtra("host", "127.0.0.1");
    }

    private static void touch(View v, int action, float x, float y) throws InterruptedException {
        // Down time 0 and meta state 0; the 200 ms sleep gives each event its own recorded time.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        Thread.sleep(200);
    }

    /**
     * Idles the main looper every 20 ms until the activity is finishing or the time runs out, and
     * returns whether it finished.
     */
    private static boolean idleUntil(Activity a, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!a.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return a.isFinishing();
    }

    /**
     * With a body, setDoOutput makes the call a POST with the given content type; without one it
     * is a GET. The whole response is read as UTF-8.
     */
    private static String http(String url, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            c.getOutputStream().write(body);
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Samples every second pixel in both directions (a 100 by 100 view gives 2500 samples) and
     * counts those whose red and green are both below 64.
     */
    private static int darkPixels(View canvasView) {
        Bitmap b = Bitmap.createBitmap(canvasView.getWidth(), canvasView.getHeight(), Bitmap.Config.ARGB_8888);
        canvasView.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (Color.red(b.getPixel(x, y)) < 64 && Color.green(b.getPixel(x, y)) < 64) n++;
        return n;
    }

    @Test
    public void aLessonRecordedOnAPictureUploadsAndAnswersItsData() throws Exception {
        // Under the server root, so the url API + "/files/pic/page.png" in images serves this
        // file.
        File picture = new File(data, "files/pic/page.png");
        picture.getParentFile().mkdirs();
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // A yellow page counts no dark pixels, so only strokes would.
        bmp.eraseColor(Color.YELLOW);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        OutputStream file = new FileOutputStream(picture);
        png.writeTo(file);
        file.close();
        String images = "[{\"name\":\"" + API + "/files/pic/page.png\",\"width\":64,\"height\":48}]";
        S8sEditor editor = Robolectric.buildActivity(S8sEditor.class, intent("editor", images, -1)).setup().get();

        editor.findViewById(R.id.s8seditor_coverview).performClick();
        View canvas = editor.findViewById(R.id.s8seditor_canvas);
        // The stroke's first and last points, (20,20) and (100,60), are the coordinates the saved
        // content is matched against below.
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 20);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 40);
        touch(canvas, MotionEvent.ACTION_UP, 100, 60);
        // Three touches at 200 ms plus 600 ms give over a second of recording, which time_length
        // >= 1000 relies on.
        Thread.sleep(600);
        editor.findViewById(R.id.s8seditor_finishtext).performClick();
        editor.findViewById(R.id.s8seditor_comfirmtext).performClick();
        // Upload and finish happen off the main thread, so up to 20 s are allowed.
        assertTrue(idleUntil(editor, 20000));

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        JSONObject answer = new JSONObject(shadowOf(editor).getResultIntent().getStringExtra("s8s_data"));
        assertTrue(answer.getLong("time_length") >= 1000);
        // s8s/play takes a URL-encoded JSON info with the id the editor answered, and returns the
        // lesson in recordset.
        JSONObject lesson = new JSONObject(http(API + "/api/?q=json/s8s/play&info="
                + URLEncoder.encode("{\"s8s_id\":" + answer.getInt("s8s_id") + "}", "UTF-8"), null, null)).getJSONObject("recordset");
        String content = lesson.getString("content");
        // (?s) lets .* cross newlines; the touch lines must keep x and y at 20,20 and 100,60,
        // whatever their times and event words.
        assertTrue(content, content.matches("(?s).*\n1,\\d+,0,\\w+,20,20,0,0\n.*\n1,\\d+,0,\\w+,100,60,0,0\n.*"));
        assertEquals(API + "/files/pic/page.png", lesson.getJSONArray("images").getJSONObject(0).getString("name"));
        // The mp3 the lesson points to must really be served, and more than 1000 characters long.
        assertTrue(http(lesson.getString("mp3_url"), null, null).length() > 1000);
    }

    @Test
    public void aLessonFinishedWhileItsPhotoStillUploadsCanBeConfirmed() throws Exception {
        // An empty image list and s8s_id -1 start a new lesson with no page picture.
        S8sEditor editor = Robolectric.buildActivity(S8sEditor.class, intent("editor", "[]", -1)).setup().get();
        editor.findViewById(R.id.s8seditor_coverview).performClick();
        // a photo placed on the page; without its small copy it cannot upload yet when the lesson is finished
        String photo = UtilTool.getCacheDir(editor) + "photo";
        OutputStream jpg = new FileOutputStream(photo + ".jpg");
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        jpg.close();
        // Stands in for the crop screen returning for request code 3, pointing at "-old.jpg" with
        // the picture's size.
        editor.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("crop", true)
                .putExtra("image-path", photo + "-old.jpg").putExtra("width", 64).putExtra("height", 48));
        // Places the photo on the page; the sleep lets some recording time pass before finishing.
        editor.findViewById(R.id.s8s_touchimage_enterbtn).performClick();
        Thread.sleep(600);
        View finish = editor.findViewById(R.id.s8seditor_finishtext);
        finish.performClick();
        // The small copy appears only after finish is pressed; the finish button must then go away
        // by itself once the photo can upload.
        Files.copy(new File(photo + ".jpg").toPath(), new File(photo + "-small.jpg").toPath());
        Idle.waitFor(() -> finish.getVisibility() == View.GONE);
        editor.findViewById(R.id.s8seditor_comfirmtext).performClick();
        assertTrue(idleUntil(editor, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void playingByIdReplaysTheStrokesInTimeWithTheAudio() throws Exception {
        // a lesson on the platform: two seconds of voice, and a stroke drawn from 600 to 800 ms
        short[] pcm = new short[32000];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (8000 * Math.sin(Math.PI * i / 16));
        byte[] mp3 = new byte[80000], last = new byte[8000];
        SimpleLame.init(16000, 1, 16000, 32);
        // encode and flush return the byte counts written, and only those bytes go into the
        // request body.
        int n = SimpleLame.encode(pcm, pcm, pcm.length, mp3);
        int m = SimpleLame.flush(last);
        SimpleLame.close();
        String boundary = "b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand with one part named "mp3"; the same boundary goes in
        // the Content-Type.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"mp3\"; filename=\"v.mp3\"\r\n\r\n").getBytes());
        body.write(mp3, 0, n);
        body.write(last, 0, m);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes());
        int mp3Id = new JSONObject(http(API + "/api/?q=json/common/android_upload&info=" + URLEncoder.encode("{\"userid\":3}", "UTF-8"),
                "multipart/form-data; boundary=" + boundary, body.toByteArray())).getJSONObject("recordset").getInt("attachment_id");
        // One type-2 line, then type-1 touch lines at 600, 700 and 800 ms going from (20,20) to
        // (200,120), and a type-0 line at 2000 ms. ts, tm and te are placeholders swapped for the
        // encoded event names.
        String content = "2,xp|0|canvas[@id=\"phcanvas\"]|{\"x\":0,\"y\":0,\"w\":0,\"h\":0}\n"
                + "1,600,0,ts,20,20,0,0\n1,700,0,tm,120,80,0,0\n1,800,0,te,200,120,0,0\n0,2000,0,0,0,0,0,0";
        JSONObject info = new JSONObject().put("userid", 3).put("content", content.replace("ts", ev("touchstart"))
                .replace("tm", ev("touchmove")).replace("te", ev("touchend"))).put("mp3", mp3Id).put("platform", 1)
                .put("timelength", 2000).put("images", new JSONArray());
        // s8s/add is a form POST with the info JSON URL-encoded in one field; it answers the new
        // s8s_id.
        int s8sId = new JSONObject(http(API + "/api/?q=json/s8s/add", "application/x-www-form-urlencoded",
                ("info=" + URLEncoder.encode(info.toString(), "UTF-8")).getBytes())).getJSONObject("recordset").getInt("s8s_id");
        String mp3Url = new JSONObject(http(API + "/api/?q=json/s8s/play&info=" + URLEncoder.encode("{\"s8s_id\":" + s8sId + "}", "UTF-8"),
                null, null)).getJSONObject("recordset").getString("mp3_url");
        // ShadowMediaPlayer can only play sources it knows; this declares the mp3 url with a 2000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3Url), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // Saved here so the end of the test can check leaving play mode restores it.
        String workMode = UtilTool.WORK_MODE;
        ActivityController<S8sEditor> controller = Robolectric.buildActivity(S8sEditor.class, intent("play", "[]", s8sId)).setup();
        S8sEditor player = controller.get();
        View canvas = player.findViewById(R.id.s8seditor_canvas);
        View pause = player.findViewById(R.id.s8seditor_play_pausebtn);
        long end = System.currentTimeMillis() + 10000;
        // Polls in real time, up to 10 s, until the pause button shows, which is when playback is
        // running.
        while (pause.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // the audio clock, not the wall clock: a second of real time passes while the audio is still
        // before 600 ms, and nothing is drawn; once the audio is past 800 ms the stroke is
        advance(400, 130);
        assertEquals(0, darkPixels(canvas));
        // 16 more steps take the audio near 1200 ms, past the 800 ms end of the stroke.
        advance(800, 40);
        // Up to 20 extra 50 ms steps give drawing time to catch up; more than 20 dark samples
        // count as the stroke being drawn.
        for (int i = 0; i < 20 && darkPixels(canvas) <= 20; i++) advance(50, 100);
        assertTrue(darkPixels(canvas) > 20);
        // leaving gives the app back the server it had before the host of this lesson
        controller.pause().stop().destroy();
        assertEquals(workMode, UtilTool.WORK_MODE);
    }

    /** Moves the device clock (and so the audio position) on in 50 ms steps, letting real time pass too. */
    private static void advance(int millis, int realMillisPerStep) throws InterruptedException {
        // A length that is not a multiple of 50 rounds up: 120 makes three steps, 150 ms.
        for (int t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(realMillisPerStep);
        }
        // A final idle runs anything that came due at the last step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String ev(String name) {
        // eventEncode gives the name as it is stored in content lines, so the test's lesson uses
        // the same encoding the player reads.
        return new com.veldatix.editor.s8s.S8sEvent().eventEncode(name);
    }
}
