/*
 * Robolectric tests of the camera live screen against a StubServer that plays the PC. The activity
 * gets the PC's address from its server_ip and server_port extras. Starting the live is checked
 * through the PC's type-1 command queue and through a log file named by the anoahstpub.log
 * property, where the push side writes lines such as url=, send frames=1 and free. The tests cover
 * a full start, frame and close by broadcast, a resume that must not add a second preview, and a
 * PC that does not answer.
 */
package com.veldatix.ebag.ui.live;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.veldatix.ebagteacher.Idle;
import com.veldatix.ebagteacher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraLiveActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer pc;
    private File pushLog;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port, which the tests read back with getPort.
        pc = StubServer.start(0, tmp.newFolder());
        pushLog = tmp.newFile();
        // Points the property at a fresh, empty file that pushed() reads and whose length the
        // no-push test checks.
        System.setProperty("anoahstpub.log", pushLog.getPath());
        // Registers a back-facing camera at id 0 mounted at 90 degrees; together with the granted
        // CAMERA permission, this lets the preview open it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        pc.stop();
    }

    /** What the PC received for the camera live (its command queue of type 1). */
    private String pcCommands() throws Exception {
        try (InputStream in = new URL(pc.getBaseUrl() + "/pullopcmd?type=1").openStream()) {
            // The \A delimiter makes next() return the whole response body as one token; an empty
            // body would throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private String pushed() throws Exception {
        return new String(Files.readAllBytes(pushLog.toPath()), "UTF-8");
    }

    @Test
    public void pushesTheCameraToThePcUntilClosed() throws Exception {
        // as TeacherHandler "openCameraLive" sends it (no stream_port)
        Intent intent = new Intent(app, CameraLiveActivity.class)
                .putExtra("server_ip", "127.0.0.1").putExtra("server_port", String.valueOf(pc.getPort()));
        final Activity a = Robolectric.buildActivity(CameraLiveActivity.class, intent).setup().get();
        final CameraPreview preview = (CameraPreview) ((FrameLayout) a.findViewById(R.id.camera_preview)).getChildAt(0);
        // A fake surface holder never creates a surface on its own, so surfaceCreated is called by
        // hand on each registered callback before the preview is checked.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        // The preview's camera is held only in the private field camera, so it is read here by
        // reflection.
        Field field = CameraPreview.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(preview);
        assertTrue(shadowOf(camera).isPreviewing());

        a.findViewById(R.id.cameralive_btn_control).performClick();
        // The start runs in the background; once pushStatus is true, the PC should hold a cmd 0
        // command whose stream_url is rtmp on port 61935 of the given server_ip.
        Idle.waitFor(() -> preview.pushStatus);
        String start = pcCommands();
        assertTrue(start, start.contains("\"cmd\":0") && start.contains("\"stream_url\":\"rtmp://127.0.0.1:61935/live/stream\""));
        assertTrue(pushed().contains("url=rtmp://127.0.0.1:61935/live/stream"));

        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 preview frame such as NV21 takes width*height*3/2 bytes, for example 460800
        // for 640x480; handing one to the callback should log one frame sent.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        Idle.waitFor(() -> pushed().contains("send frames=1"));

        // TeacherHandler "closeCameraLive"
        app.sendBroadcast(new Intent("com.veldatix.ebagteacher.closecameralive"));
        // Closing is asynchronous: the test waits until the activity finishes and free is logged,
        // after which pushStatus must be false and the camera released.
        Idle.waitFor(() -> a.isFinishing() && pushed().contains("free"));
        assertFalse(preview.pushStatus);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void aSecondResumeKeepsTheOnePreview() throws Exception {
        Intent intent = new Intent(app, CameraLiveActivity.class)
                .putExtra("server_ip", "127.0.0.1").putExtra("server_port", String.valueOf(pc.getPort()));
        ActivityController<CameraLiveActivity> c = Robolectric.buildActivity(CameraLiveActivity.class, intent).setup();
        // Pause and resume run onResume a second time, and the preview frame must still hold
        // exactly one child rather than one per resume.
        c.pause().resume();
        assertEquals(1, ((FrameLayout) c.get().findViewById(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void noPushWhenThePcDoesNotAnswer() throws Exception {
        // With the stub stopped, its port is closed, so starting fails: the failure toast appears,
        // pushStatus stays false and nothing is written to the push log.
        pc.stop();
        Intent intent = new Intent(app, CameraLiveActivity.class)
                .putExtra("server_ip", "127.0.0.1").putExtra("server_port", String.valueOf(pc.getPort()));
        final Activity a = Robolectric.buildActivity(CameraLiveActivity.class, intent).setup().get();
        a.findViewById(R.id.cameralive_btn_control).performClick();
        Idle.waitFor(() -> "启动直播失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((CameraPreview) ((FrameLayout) a.findViewById(R.id.camera_preview)).getChildAt(0)).pushStatus);
        assertEquals(0, pushLog.length());
    }
}
