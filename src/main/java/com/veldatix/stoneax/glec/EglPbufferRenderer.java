/*
 * Sets up an off-screen OpenGL ES 2 context with a pbuffer surface, lets a subclass render into
 * it, and reads the result back as RGBA bytes. The constructor creates the display, config and
 * context. initialize(w, h) then creates a pbuffer of that size, makes it current, and calls
 * onSurfaceCreated followed by onSurfaceChanged. release tears down the surface and context.
 */
package com.veldatix.stoneax.glec;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import com.veldatix.base.utils.log.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public abstract class EglPbufferRenderer {
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLConfig[] configs;

    int frameCount = 0;
    protected ByteBuffer pixelBuffer;
    protected int width;
    protected int height;

    public EglPbufferRenderer(Surface window) {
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
        Log.i("XXX", String.format(Locale.ENGLISH, "EGL init with version %d.%d", version[0], version[1]));
        int[] attrib_list = {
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
        // Asks for 8 bits per colour channel plus depth and stencil, ES2 rendering and pbuffer
        // support, and keeps only the first matching config.
        if (!EGL14.eglChooseConfig(display, attrib_list, 0, configs, 0, configs.length,
                numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }
        int[] contextList = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // The context uses the same config that initialize later uses for the pbuffer, which keeps
        // the two compatible for eglMakeCurrent.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextList, 0);
        checkEglError("eglCreateContext");
        if (context == null) {
            throw new RuntimeException("null context");
        }

    }

    /**
     * eglGetError reports the error of the latest EGL call on this thread, so this must follow the
     * call it checks with no EGL call in between.
     */
    protected void checkEglError(String msg) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * May be called again to resize: the old pbuffer is destroyed, a new one is made, and both
     * callbacks run again on the existing context.
     */
    public void initialize(int w, int h) {
        this.width = w;
        this.height = h;
        // Four bytes per RGBA pixel; for example, 640 x 480 gives 1,228,800 bytes.
        pixelBuffer = ByteBuffer.allocate(w * h * 4);
        pixelBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int[] wattribList = {
                EGL14.EGL_WIDTH, w,
                EGL14.EGL_HEIGHT, h,
                EGL14.EGL_NONE
        };
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, surface);
        }
        surface = EGL14.eglCreatePbufferSurface(display, configs[0], wattribList, 0);
        checkEglError("eglCreatePbufferSurface");
        if (surface == null) {
            throw new RuntimeException("surface was null");
        }
        // The surface must be current before the callbacks run, because their GL calls act on the
        // current context.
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
        if (!EGL14.eglSwapBuffers(display, surface)) {
            throw new RuntimeException("eglSwapBuffers failed");
        }
    }

    /**
     * Requires initialize to have run first. It reads the whole w x h area of the current surface
     * into the buffer from position 0 and returns the buffer's own backing array, so the next call
     * overwrites what was returned.
     */
    public byte[] readPixels() {
        pixelBuffer.rewind();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        return pixelBuffer.array();
    }

    public void release() {
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and context be destroyed at once instead of
            // lingering while current.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
        }
        // The display is not terminated, and after the reset a second release skips both destroy
        // calls.
        surface = EGL14.EGL_NO_SURFACE;
        context = EGL14.EGL_NO_CONTEXT;
    }
}
