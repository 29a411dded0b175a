/*
 * Opens ImgViewActivity on two PNG files served by a StubServer from a temporary folder, with the
 * intent TeacherUtil.imgView sends, and waits until the first picture is loaded. The tests then
 * press the activity's buttons and read the result intent. Its "json" holds only the pictures that
 * changed: a delete marks id 7 with flag "2", a right rotation marks it with flag "3". Native
 * graphics mode makes Bitmap compress and decode work on real pixels.
 */
package com.veldatix.ebagteacher.handpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.veldatix.ebag.ui.hw.ScaleView;
import com.veldatix.ebagteacher.Idle;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ImgViewActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void stop() {
        // server is assigned inside open(), which every test calls, and stopped after each.
        server.stop();
    }

    /** Opens the viewer on two pictures of the stub server, as TeacherUtil.imgView does, and waits for the first. */
    private Activity open() throws Exception {
        File data = tmp.newFolder();
        for (String name : new String[]{"a.png", "b.png"}) {
            // The folder is the server root, so "files/hw/a.png" is what the relative url
            // "/files/hw/a.png" fetches.
            File f = new File(data, "files/hw/" + name);
            f.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(f);
            // A blank 120 by 90 ARGB picture, enough for a real PNG to decode.
            Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // a first decode on this thread: the download thread's decode aborts the JVM when it is the first
            BitmapFactory.decodeFile(f.getPath());
        }
        server = StubServer.start(0, data);
        // as TeacherUtil.imgView sends it: relative urls and the domain they belong to
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImgViewActivity.class)
                .putExtra("json", "[{\"id\":\"7\",\"url\":\"/files/hw/a.png\"},{\"id\":\"8\",\"url\":\"/files/hw/b.png\"}]")
                .putExtra("domain", server.getBaseUrl())
                .putExtra("showDelButton", true);
        // visible() attaches the window, so the pager lays out its pages and findViewById can
        // reach them.
        final Activity a = Robolectric.buildActivity(ImgViewActivity.class, intent).setup().visible().get();
        final View page = a.findViewById(id(a, "pv_img_pager"));
        // ScaleView keeps the loaded file in a private field; a non-null value shows a picture has
        // arrived.
        final Field shownFile = ScaleView.class.getDeclaredField("imgFileName");
        shownFile.setAccessible(true);
        // The download runs on another thread, so this polls until the pager holds a ScaleView
        // with a file.
        Idle.waitFor(() -> {
            ScaleView v = (ScaleView) page.findViewById(id(a, "hpa_iv_img_view"));
            return v != null && shownFile.get(v) != null;
        });
        return a;
    }

    @Test
    public void showsBothPicturesAndAnswersTheDeletedOne() throws Exception {
        Activity a = open();
        // "1/2" is the first of two pictures.
        assertEquals("1/2", ((TextView) a.findViewById(id(a, "hpa_num"))).getText().toString());

        a.findViewById(id(a, "hpa_bt_del")).performClick();
        // The delete only takes effect on confirmation; the counter then reads "1/1".
        a.findViewById(id(a, "hpa_bt_del_ok")).performClick();
        assertEquals("1/1", ((TextView) a.findViewById(id(a, "hpa_num"))).getText().toString());
        // Quitting sets RESULT_OK and the changed list before the activity finishes.
        a.findViewById(id(a, "hpa_bt_quit")).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONArray changed = new JSONArray(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals(1, changed.length());
        assertEquals("7", changed.getJSONObject(0).getString("id"));
        assertEquals("2", changed.getJSONObject(0).getString("flag"));
    }

    @Test
    public void aRotatedPictureIsAnsweredAsChanged() throws Exception {
        Activity a = open();
        a.findViewById(id(a, "hpa_bt_r_right")).performClick();
        a.findViewById(id(a, "hpa_bt_quit")).performClick();

        JSONArray changed = new JSONArray(shadowOf(a).getResultIntent().getStringExtra("json"));
        assertEquals(1, changed.length());
        assertEquals("7", changed.getJSONObject(0).getString("id"));
        assertEquals("3", changed.getJSONObject(0).getString("flag"));
    }

    /**
     * Looks an id up by its resource name at run time; getIdentifier returns 0 for an unknown
     * name.
     */
    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }
}
