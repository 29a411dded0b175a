package org.apache.cordova.veldatix.compileimage;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.activity.BrowseImageActivity;
import com.veldatix.common_component_compileimage.config.UpConfig;
import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import me.alnerix.imaging.IMGEditActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompileImageHandlerTest {

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static File picture(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Draws a stroke on the editor's picture and presses Done; answers the editor's result code. */
    static int drawAndSave(Intent edit) {
        IMGEditActivity editor = Robolectric.buildActivity(IMGEditActivity.class, edit).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        View pen = root.getChildAt(0);
        pen.layout(0, 0, 640, 480);
        long t = SystemClock.uptimeMillis();
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 80, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 540, 400, 0));
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        return shadowOf(editor).getResultCode();
    }

    @Test
    public void showPhotoEditsOnePictureAndAnswersTheList() throws Exception {
        UpConfig.JWT = null;
        File a = picture("a.jpg", Color.BLUE);
        File b = picture("b.jpg", Color.WHITE);
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "CompileImageHandler", "showPhoto",
                "[\"[\\\"file://" + a + "\\\",\\\"" + b + "\\\"]\", 1, 1]");
        Intent show = shadowOf(host).getNextStartedActivity();
        BrowseImageActivity browse = Robolectric.buildActivity(BrowseImageActivity.class, show).setup().get();

        browse.findViewById(R.id.tv_edit).performClick();
        Intent edit = shadowOf(browse).getNextStartedActivity();
        shadowOf(browse).receiveResult(edit, drawAndSave(edit), null);
        browse.findViewById(R.id.tv_ok).performClick();
        shadowOf(host).receiveResult(show.setComponent(null), shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());

        PluginCalls.await(answers, 2, 5000);
        JSONArray list = new JSONArray(answers.get(1).getMessage());
        assertEquals(2, list.length());
        assertEquals(a.getPath(), list.getJSONObject(0).getString("localPath"));
        String edited = list.getJSONObject(1).getString("localPath");
        assertEquals(edit.getStringExtra("IMAGE_SAVE_PATH"), edited);
        int centre = BitmapFactory.decodeFile(edited).getPixel(32, 24);
        assertTrue(Color.red(centre) > 150 && Color.green(centre) < 100);
    }

    @Test
    public void choosePhotoWithoutAPickerAnswersItsError() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "CompileImageHandler", "choosePhoto",
                "[\"1\", \"jwt\", \"http://127.0.0.1:1/auth\", 9]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
        assertEquals("open error", answers.get(0).getStrMessage());
    }
}
