/*
 * Robolectric tests drive the CompileImageHandler Cordova plugin from end to end. Each test starts
 * a plugin host, runs an action with JSON arguments, builds the activity the host launched, drives
 * it with clicks and touches, and hands that activity's result back to the host so the plugin's
 * answers can be checked. Camera shots come from the PhotoCamera shadow, source pictures from
 * small JPEGs written by picture, and the image editor is worked by drawAndSave. Native graphics
 * mode makes bitmaps really encode and decode, so the pixel and size assertions test real image
 * data.
 */
package org.apache.cordova.veldatix.compileimage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.activity.BrowseImageActivity;
import com.veldatix.common_component_compileimage.activity.CameraActivity;
import com.veldatix.common_component_compileimage.utils.camera.CameraUtils;
import com.veldatix.common_component_compileimage.view.CameraTextureView;
import com.veldatix.common_component_compileimage.config.UpConfig;
import com.veldatix.ebagteacher.PluginCalls;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.apache.cordova.veldatix.aliupload.AliUpLoadHandlerTest;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.util.List;

import me.alnerix.imaging.IMGEditActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompileImageHandlerTest {
    /**
     * Gives the upload test's stub server a fresh directory that is removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The device's camera: a shot is a green 2400x1800 JPEG. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Skips the shutter and raw callbacks and calls only the jpeg callback, synchronously on
         * the calling thread. The 2400x1800 size is larger than 1920 on purpose, so the upload
         * test can see the shot being scaled down.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap shot = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.GREEN);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void grant() {
        // Granted before every test so each screen runs as if the user had already allowed camera
        // and storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes a solid 64x48 JPEG of the given colour into the app's files directory, replacing any
     * file with that name. Its centre pixel is (32, 24), which
     * showPhotoEditsOnePictureAndAnswersTheList reads back after editing.
     */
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
        // Depends on the editor's view tree: the root's child 0 is the drawing view, and child 1
        // is a bar whose second child is the Done button.
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        View pen = root.getChildAt(0);
        // A fixed 640x480 size makes the touch coordinates below land inside the picture.
        pen.layout(0, 0, 640, 480);
        long t = SystemClock.uptimeMillis();
        // Only a down and an up event are sent, so the stroke runs straight from (100, 80) to
        // (540, 400) with no moves in between.
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 80, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 540, 400, 0));
        ((ViewGroup) root.getChildAt(1)).getChildAt(1).performClick();
        return shadowOf(editor).getResultCode();
    }

    /** Presses the shutter and answers the editor the camera screen opens with the shot. */
    static Intent shoot(CameraActivity camera) throws Exception {
        camera.findViewById(R.id.iv_takePhoto).performClick();
        // Picture handling may finish on another thread and post back to the main thread. The loop
        // therefore idles the main looper every 20 ms, for up to 200 rounds (about 4 s), until the
        // editor launch appears. peek leaves that launch queued for getNextStartedActivity below.
        for (int i = 0; i < 200 && shadowOf(camera).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100); // the camera frees itself for the next shot
        return shadowOf(camera).getNextStartedActivity();
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void takePhotoShootsEditsUploadsAndAnswersPathUrlAndMd5() throws Exception {
        // Port 0 lets the server pick any free port, and getBaseUrl then reports it.
        StubServer server = StubServer.start(0, tmp.newFolder());
        try {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            // Registers camera id 0 as a back camera so the camera screen has one to open.
            ShadowCamera.addCameraInfo(0, back);
            PluginCalls.Host host = PluginCalls.startHost();
            List<PluginResult> answers = PluginCalls.exec(host, "CompileImageHandler", "takePhoto",
                    "[\"7\", \"jwt.page\", \"" + server.getBaseUrl() + "/upload/auth/2\", \"user7\", \"EBAG\"]");
            Intent take = shadowOf(host).getNextStartedActivity();
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, take).setup().get();
            CameraTextureView preview = camera.findViewById(R.id.surface_view1);
            // Robolectric never creates a surface on its own, so the camera is opened by reporting
            // a 720x1280 surface directly.
            preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);

            Intent first = shoot(camera); // edited, then dropped: the camera comes back
            // A cancelled edit must return to the camera screen, still usable for the second shot
            // below.
            shadowOf(camera).receiveResult(first, Activity.RESULT_CANCELED, null);
            Intent second = shoot(camera);
            shadowOf(camera).receiveResult(second, drawAndSave(second), null);
            // Waits up to 500 rounds of 20 ms (about 10 s) for the camera screen to finish after
            // the edited shot is saved.
            for (int i = 0; i < 500 && !camera.isFinishing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(host).receiveResult(take.setComponent(null), shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

            // Waits up to 5000 ms for two answers. Only the second one carries the JSON array of
            // photos.
            PluginCalls.await(answers, 2, 5000);
            JSONObject photo = new JSONArray(answers.get(1).getMessage()).getJSONObject(0);
            byte[] local = Files.readAllBytes(new File(photo.getString("localPath")).toPath());
            assertEquals(AliUpLoadHandlerTest.md5(local), photo.getString("fileMd5"));
            // The server copy must match the local file byte for byte, and the MD5 check above
            // ties fileMd5 to the same bytes.
            assertArrayEquals(local, AliUpLoadHandlerTest.fetch(photo.getString("server")));
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getString("localPath"), size);
            // Only the longer side is checked: the 2400-pixel side of the 2400x1800 shot must come
            // back as 1920.
            assertEquals(1920, Math.max(size.outWidth, size.outHeight)); // sent at most 1920 px
        } finally {
            server.stop();
        }
    }

    @Test
    public void showPhotoEditsOnePictureAndAnswersTheList() throws Exception {
        // UpConfig.JWT is static, so it is reset here to keep this test from depending on tests
        // run earlier in the same process.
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
        // The editor's own result code is passed back to the browse screen, as if the editor had
        // returned normally.
        shadowOf(browse).receiveResult(edit, drawAndSave(edit), null);
        browse.findViewById(R.id.tv_ok).performClick();
        shadowOf(host).receiveResult(show.setComponent(null), shadowOf(browse).getResultCode(), shadowOf(browse).getResultIntent());

        PluginCalls.await(answers, 2, 5000);
        JSONArray list = new JSONArray(answers.get(1).getMessage());
        assertEquals(2, list.length());
        assertEquals(a.getPath(), list.getJSONObject(0).getString("localPath"));
        String edited = list.getJSONObject(1).getString("localPath");
        // The second entry now points to the file the editor was told to save to, so the edit
        // replaced picture b in the list.
        assertEquals(edit.getStringExtra("IMAGE_SAVE_PATH"), edited);
        int centre = BitmapFactory.decodeFile(edited).getPixel(32, 24);
        // The white picture fills the 640x480 view, so its centre (32, 24) sits at (320, 240) in
        // view coordinates. The stroke passes through that point: at x = 320, y = 80 + 220 * 320 /
        // 440 = 240. The stroke's colour must therefore show there: strong red, little green,
        // unlike plain white.
        assertTrue(Color.red(centre) > 150 && Color.green(centre) < 100);
    }

    @Test
    public void choosePhotoWithoutAPickerAnswersItsError() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        List<PluginResult> answers = PluginCalls.exec(host, "CompileImageHandler", "choosePhoto",
                "[\"1\", \"jwt\", \"http://127.0.0.1:1/auth\", 9]");
        // With no app in Robolectric to handle the pick request, the very first answer is already
        // the error.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answers.get(0).getStatus());
        assertEquals("open error", answers.get(0).getStrMessage());
    }

    @Test
    public void confirmBeforeAnyShotKeepsTheCameraOpen() throws Exception {
        PluginCalls.Host host = PluginCalls.startHost();
        PluginCalls.exec(host, "CompileImageHandler", "takePhoto",
                "[\"7\", \"jwt.page\", \"http://127.0.0.1:1/upload/auth/2\", \"user7\", \"EBAG\"]");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Pressing confirm before any photo is taken must not close the screen. The upload URL
        // points at port 1, where nothing listens.
        camera.findViewById(R.id.iv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.isFinishing());
    }

    @Test
    public void theFrontCameraIsTurnedByItsOwnSensorOrientation() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Both sensors report 90 degrees, so any difference in the asserted orientation comes from
        // the mirroring of the front camera.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        ShadowCamera.addCameraInfo(1, front);
        // Declares a camera feature so switching between cameras is available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        PluginCalls.Host host = PluginCalls.startHost();
        PluginCalls.exec(host, "CompileImageHandler", "takePhoto",
                "[\"7\", \"jwt.page\", \"http://127.0.0.1:1/upload/auth/2\", \"user7\", \"EBAG\"]");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((CameraTextureView) camera.findViewById(R.id.surface_view1)).onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        camera.findViewById(R.id.iv_switch_camera).performClick();
        assertEquals(1, CameraUtils.getInstance().getCameraId());
        // Reads CameraUtils' private camera field to get the camera that is actually open after
        // the switch.
        Camera open = ReflectionHelpers.getField(CameraUtils.getInstance(), "camera");
        assertEquals(270, shadowOf(open).getDisplayOrientation()); // mirrored front: (360 - 90) % 360
    }
}
