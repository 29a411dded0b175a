/*
 * Sets up an OpenGL ES 2 context that renders into an Android Surface through an EGL window
 * surface, and stamps each swapped frame with a presentation time spaced for 20 frames per second.
 * The constructor creates the display, context and window surface on the given Surface.
 * initialize(w, h) makes them current and runs the subclass callbacks onSurfaceCreated then
 * onSurfaceChanged, which BitmapRenderer implements. The subclass then draws frames, swapBuffers
 * pushes each one, and release frees the surface and context.
 */
package com.veldatix.stoneax.glec;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.veldatix.base.utils.log.Log;

import java.nio.IntBuffer;

public abstract class EglWindowRenderer {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLConfig[] configs;
    private EGLConfig recordConfig[];


    int frameCount = 0;
    protected IntBuffer pixelBuffer;
    protected int width;
    protected int height;


    /**
     * Multiplying before dividing keeps full precision, and the long literal keeps the product
     * from overflowing int. For example, frame 1 gives 1,000,000,000 / 20 = 50,000,000 ns and
     * frame 3 gives 150,000,000 ns.
     */
    private long frameTimeNanos(int frameCount) {
        return 1000000000l * frameCount / 20;
    }

    public EglWindowRenderer(Surface window) {
        initEgl(window);

    }

    private void initEgl(Surface window) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = null;
            throw new RuntimeException("unable to initialize EGL14");
        }
        Log.i("XXX", String.format("EGL init with version %d.%d", version[0], version[1]));
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 8,
                EGL14.EGL_STENCIL_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // This pbuffer-capable config is stored in configs, but the context and the window surface
        // below are built from recordConfig.
        if (!EGL14.eglChooseConfig(display, attribList, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        // Config used for the context and the window surface.
        int[] recordAttribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 8,
                EGL14.EGL_STENCIL_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        // EGL stops reading an attribute list at its first EGL_NONE, so the entries after it have
        // no effect. This config asks for 8-bit RGBA with depth, stencil and ES2, and leaves the
        // surface type at its EGL default of window support.
        recordConfig = new EGLConfig[1];
        int[] numRecordConfigs = new int[1];
        if (!EGL14.eglChooseConfig(display, recordAttribList, 0, recordConfig, 0, recordConfig.length,
                numRecordConfigs, 0)) {
            throw new RuntimeException("unable to find RGB8888 / " + version + " EGLConfig");
        }

        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // The context and the window surface share recordConfig, which eglMakeCurrent needs in
        // order to bind them together.
        context = EGL14.eglCreateContext(display, recordConfig[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
        checkEglError("eglCreateContext");
        if (context == null) {
            throw new RuntimeException("null context2");
        }

        // Create a window surface.
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // The surface size comes from the Surface itself; the w and h later passed to initialize
        // only reach the callbacks and the pixel buffer.
        surface = EGL14.eglCreateWindowSurface(display, recordConfig[0], window, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (surface == null) {
            throw new RuntimeException("surface was null");
        }


    }

    protected void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Must run on the thread that will draw, because makeCurrent binds the context to the calling
     * thread. Unlike EglPbufferRenderer, it creates no new surface, so calling it again does not
     * resize the window.
     */
    public void initialize(int w, int h) {
        this.width = w;
        this.height = h;
        // One int per pixel, so w * h entries.
        pixelBuffer = IntBuffer.allocate(w * h);
        makeCurrent();
        onSurfaceCreated();
        onSurfaceChanged(w, h);
    }

    abstract public void onSurfaceChanged(int w, int h);

    abstract public void onSurfaceCreated();


    protected void makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void swapBuffers() {
        // The timestamp uses frameCount before the increment, so the first swap is stamped 0 and
        // each later one 50 ms after the previous.
        EGLExt.eglPresentationTimeANDROID(display, surface, frameTimeNanos(frameCount++));
        checkEglError("eglPresentationTimeANDROID");
        if (!EGL14.eglSwapBuffers(display, surface)) {
            throw new RuntimeException("eglSwapBuffers failed");
        }
    }

    /**
     * Destroys the window surface and the context. Call once rendering into the Surface is done.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            // eglReleaseThread frees EGL's per-thread state for the calling thread; the display
            // itself stays initialized.
            EGL14.eglReleaseThread();
        }
        // The fields are reset so the renderer no longer refers to the destroyed surface and
        // context.
        surface = EGL14.EGL_NO_SURFACE;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
