/*
 * Robolectric tests of the camera screen, in which a shadow replaces android.hardware.Camera. The
 * shadow's autofocus succeeds at once, and taking a picture delivers a JPEG of a white 640×240
 * page with a printed line. The @Before step registers one back-facing camera and grants
 * permissions. open builds the screen, runs its main-looper work, then drives the fake preview
 * surface by hand. shoot also dismisses the tips and presses the shutter. The tests follow two
 * result paths: a photo path followed by the crop screen, and an external OCR flow in which the
 * camera's crop result is fed back by hand. They also cover a device without a back camera and a
 * shutter tap before the preview.
 */
package com.veldatix.editor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldatix.editor.tool.MD5;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.s8seditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes Bitmap, Canvas and JPEG compression produce real pixels. The crop
 * sizes and the OCR text asserted below depend on that. The shadows entry puts PhotoCamera in
 * place for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.PhotoCamera.class)
public class CameraActivityTest {

    /** A camera that focuses at once and takes a JPEG of a printed line. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // A null callback is ignored. Otherwise success is reported at once, with no Camera
            // object passed.
            if (callback != null) {
                callback.onAutoFocus(true, null);
            }
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // These 640×240 dimensions are what the crop screen later reports as its width and
            // height.
            Bitmap page = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
            ink.setTextSize(64);
            // With size 64 text drawn at baseline 150, the line sits well inside the 240-pixel
            // height, so OCR can find it.
            new Canvas(page).drawText("PAGE 2026", 40, 150, ink);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 95, out);
            // Only the JPEG callback is invoked; the shutter and raw callbacks are ignored. A null
            // jpeg argument would throw a NullPointerException here.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void backCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is registered as back-facing. noBackCameraCancels clears this registration
        // to reach the cancel path.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Opens the camera screen with the intent and its preview surface. */
    private static CameraActivity open(Intent intent) {
        CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Advancing the main looper by 300 ms runs the tasks the screen posted or delayed during
        // setup, before the surface arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SurfaceView preview = screen.findViewById(R.id.s8seditor_camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself. The test calls surfaceCreated and
        // then surfaceChanged at 640×480, the order a real surface reports in.
        // shutterBeforeThePreviewReturns calls only surfaceCreated.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        return screen;
    }

    /** Dismisses the first-run tips and takes a picture. */
    private static CameraActivity shoot(Intent intent) {
        CameraActivity screen = open(intent);
        screen.findViewById(R.id.s8seditor_camera_ok).performClick();
        screen.findViewById(R.id.s8seditor_camera_enterbtn).performClick();
        return screen;
    }

    private static void awaitFinish(Activity screen) throws InterruptedException {
        // This allows up to 1500 rounds of about 10 ms each. Sleeping lets work on other threads
        // move on, while idle() runs whatever that work posts to the main looper. The loop stops
        // as soon as the screen is finishing.
        for (int i = 0; i < 1500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen.isFinishing());
        // Runs the finished screen's onDestroy through the instrumentation before the test
        // continues.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    /** TeacherHandler/TeacherUtil openCamera: the photo's path, then the crop screen as MainActivity opens it. */
    @Test
    public void openCameraAnswersThePhotoAndTheCropScreenWritesItsFiles() throws Exception {
        String cacheDir = UtilTool.getCacheDir(RuntimeEnvironment.getApplication());
        // The CAMERA_PATH extra names the target file; the answered image-path must equal it
        // exactly.
        Intent intent = new Intent().putExtra("extern", false).putExtra("asks8s", true)
                .putExtra(CameraActivity.CAMERA_PATH, cacheDir + "s8s_camera.jpg");
        CameraActivity camera = shoot(intent);
        awaitFinish(camera);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        String photo = shadowOf(camera).getResultIntent().getStringExtra("image-path");
        assertEquals(cacheDir + "s8s_camera.jpg", photo);

        // The crop path is an MD5 of a random UUID inside the cache directory, so every run gets a
        // fresh base name. The crop screen adds suffixes such as "-small.jpg" and "-old.jpg" to
        // it.
        String cropPath = cacheDir + MD5.getMD5String(UUID.randomUUID().toString());
        Intent edit = new Intent().putExtra("picturePath", photo).putExtra("croppath", cropPath)
                .putExtra("more", false).putExtra("show_info", 0).putExtra("from", 0);
        EditImageActivity crop = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        // Pressing done without changing anything keeps the whole picture. That is why width and
        // height below equal the shadow's 640×240.
        clickText(crop, R.string.edit_image_done);
        Intent answer = shadowOf(crop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(answer.getBooleanExtra("crop", false));
        assertEquals(cropPath, answer.getStringExtra("image-path"));
        assertEquals(640, answer.getIntExtra("width", 0));
        assertEquals(240, answer.getIntExtra("height", 0));
        // The small copy is checked at 320 pixels wide, half of the 640-pixel original.
        assertEquals(320, BitmapFactory.decodeFile(cropPath + "-small.jpg").getWidth());
        assertTrue(new File(cropPath + "-old.jpg").isFile());
    }

    /** An outside caller with OCR: the camera hands the photo to the crop screen, then answers the text read in it. */
    @Test
    public void externalCameraCropsAndReadsTheText() throws Exception {
        CameraActivity camera = shoot(new Intent().putExtra("extern", true).putExtra("ocr", true));
        ShadowActivity.IntentForResult edit = null;
        // Polls up to 500 rounds for the crop request that the camera starts for a result. If none
        // appears, edit stays null and the next line fails.
        for (int i = 0; i < 500 && edit == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            edit = shadowOf(camera).getNextStartedActivityForResult();
        }
        // The crop screen is built from the very intent the camera sent, so it gets exactly the
        // extras the camera chose.
        EditImageActivity crop = Robolectric.buildActivity(EditImageActivity.class, edit.intent).setup().get();
        clickText(crop, R.string.edit_image_done);
        // The camera and crop activities were built separately, so the crop's result code and
        // intent are handed back to the camera by hand. Only then can the camera read the text and
        // finish.
        shadowOf(camera).receiveResult(edit.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        awaitFinish(camera);
        Intent answer = shadowOf(camera).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertTrue(answer.getStringExtra("path").endsWith("-old.jpg"));
        // The OCR text must contain the digits the shadow camera printed. The text itself is the
        // failure message, so a misread shows in the report.
        assertTrue(answer.getStringExtra("ocr"), answer.getStringExtra("ocr").contains("2026"));
    }

    /** A device without a back camera: the screen answers RESULT_CANCELED at once. */
    @Test
    public void noBackCameraCancels() {
        // Removes the back camera registered in @Before, leaving no camera info at all.
        ShadowCamera.clearCameraInfo();
        CameraActivity camera = open(new Intent().putExtra("extern", false).putExtra("asks8s", true));
        // The screen is already finishing when open returns, so no shutter press is needed.
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    /** The shutter tapped before the preview has started: the tap returns and the screen stays. */
    @Test
    public void shutterBeforeThePreviewReturns() throws Exception {
        // Built like open(), except that below only surfaceCreated is called. Without
        // surfaceChanged the preview has not started.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, new Intent().putExtra("extern", false).putExtra("asks8s", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        SurfaceView preview = camera.findViewById(R.id.s8seditor_camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        camera.findViewById(R.id.s8seditor_camera_ok).performClick();
        // The tap runs on its own daemon thread. If the click blocks, the test can still give up
        // after 5 seconds, and a stuck thread will not keep the JVM alive.
        Thread tap = new Thread(() -> camera.findViewById(R.id.s8seditor_camera_enterbtn).performClick());
        tap.setDaemon(true);
        tap.start();
        tap.join(5000);
        // A thread still alive after join(5000) means the click did not return within 5 seconds.
        assertFalse("the tap still waits", tap.isAlive());
        assertFalse(camera.isFinishing());
    }

    private static void clickText(Activity screen, int text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. The
        // first match is clicked, and an empty list throws IndexOutOfBoundsException.
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
