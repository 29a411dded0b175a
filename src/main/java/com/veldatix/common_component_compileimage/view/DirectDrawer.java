/*
 * Draws a full-screen quad sampled from an external OES texture on each draw call. The constructor
 * compiles both shaders and links them into one program, so it needs a current GL context. draw
 * binds the texture to unit 0 and feeds the quad's corners and texture coordinates from direct
 * buffers. The vertex shader then applies the passed 4x4 matrix to the texture coordinates.
 */
package com.veldatix.common_component_compileimage.view;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external (OES) texture over the whole GL surface, with the SurfaceTexture's
 * transform matrix. Made and used on the GL thread.
 */
public class DirectDrawer {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    /**
     * Corners of clip space as a triangle strip, two values each: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates in the same corner order, so the whole texture maps onto the whole
     * surface before uTexMatrix adjusts it.
     */
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final int textureId;
    private final int program;
    private final FloatBuffer vertexBuffer = buffer(VERTICES);
    private final FloatBuffer texBuffer = buffer(TEX_COORDS);

    public DirectDrawer(int textureId) {
        this.textureId = textureId;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
    }

    public void draw(float[] mtx) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 8 is two four-byte floats per vertex, which matches the packed buffers.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        // No transpose is applied, so mtx is used column-major as given and needs 16 floats from
        // offset 0.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, mtx, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer buffer(float[] data) {
        // GL reads vertex data from native memory, so the buffer is direct, in the device's byte
        // order, and sized at 4 bytes per float.
        FloatBuffer b = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds after put, so GL reads from the first value.
        b.put(data).position(0);
        return b;
    }
}
