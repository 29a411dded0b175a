package com.veldatix.stoneax.glec;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.veldatix.base.utils.log.Log;
import com.veldatix.screenshot.ResourceReader;
import com.veldatix.gles.util.ShaderHelper;
import com.veldatix.gles.util.TextureHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Same textured-quad drawing as BitmapRenderer, but into an offscreen pbuffer whose pixels are
 * read back with readPixels.
 */
public class LoggingBitmapRenderer extends EglPbufferRenderer {

    private final Context context3;
    private int program;
    private int mvpMatrixLocation;
    private int mvMatrixLocation;
    private int textureLocation;
    private int positionLocation;
    private int texCoordLocation;

    private final int drawMode = GLES20.GL_TRIANGLES;
    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private final int positionSize = 3;
    private final int texCoordSize = 2;

    /**
     * -12345 marks "no texture". setBitmap deletes only ids above zero.
     */
    private int textureId = -12345;
    private float scaleX = 1;
    private float rotationDegrees = 0;

    private float[] modelMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] projectionMatrix = new float[16];
    private float[] mvpMatrix = new float[16];


    public LoggingBitmapRenderer(Context context, Surface surface) {
        super(surface);

        this.context3 = context;

        // X, Y, Z
        final float[] PositionData = {
                -1.0f, 1.0f, -1.0f,
                -1.0f, -1.0f, -1.0f,
                1.0f, 1.0f, -1.0f,

                -1.0f, -1.0f, -1.0f,
                1.0f, -1.0f, -1.0f,
                1.0f, 1.0f, -1.0f
        };
        // Two counter-clockwise triangles covering -1..1 in X and Y on the near plane (z = -1,
        // near = 1). Culling keeps them only with this winding. 18 floats take 72 bytes, native
        // order.
        vertexBuffer = ByteBuffer.allocateDirect(PositionData.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(PositionData).position(0);

        // S, T (or X, Y)
        // Texture coordinate data.
        final float[] TextureCoordinateData = {
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,

                0.0f, 0.0f,
                1.0f, 0.0f,
                1.0f, 1.0f
        };
        // T is not flipped here as it is in BitmapRenderer, so the image is drawn vertically
        // mirrored. glReadPixels returns rows bottom-first, which puts the read-back bytes in the
        // same row order BitmapRenderer shows on screen.
        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoordinateData.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(TextureCoordinateData).position(0);

    }

    /**
     * Uses the program and locations set by drawFrame immediately before.
     */
    private void drawQuad() {
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, positionSize, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        // 加载纹理坐标
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLocation, texCoordSize, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        // mvp matrix.
        Matrix.multiplyMM(mvpMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        // Upload view*model before the next line overwrites mvpMatrix with the full
        // projection*view*model.
        GLES20.glUniformMatrix4fv(mvMatrixLocation, 1, false, mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

        // Draw all of the triangles at once
        GLES20.glDrawArrays(drawMode, 0, 6);

        // Disabled again so the arrays do not stay enabled for later draws on this context.
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
    }

    protected String loadVertexShader() {
        return ResourceReader.readRawResource(context3, com.veldatix.anoahsc.pushstream.R.raw.normal_per_pixel_vertex_shader);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        // The horizontal extent is ±ratio, so X and Y units cover equal pixels. A 1280x720 pbuffer
        // gives ratio ≈ 1.78.
        float ratio = (float) width / height;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 1, 4);
    }

    public void setBitmap(Bitmap bitmap, int rotation) {
        // Frees the previous texture before loading the next one, so textures do not accumulate.
        if (textureId > 0) {
            TextureHelper.deleteTexture(textureId);
            textureId = -12345;
        }
        textureId = TextureHelper.loadTexture(bitmap);
        // Negated because rotateM is counter-clockwise for positive angles. The result turns
        // clockwise by rotation degrees.
        rotationDegrees = -1 * rotation;
        int w = 1;
        int h = 1;
        // At 90 or 270 degrees the sides swap. A 1920x1080 bitmap at 270 gives scaleX = 1080/1920
        // = 0.5625.
        if (rotation % 180 == 0) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        } else {
            w = bitmap.getHeight();
            h = bitmap.getWidth();
        }
        scaleX = w / (float) h;
    }

    protected String loadFragmentShader() {
        return ResourceReader.readRawResource(context3, com.veldatix.anoahsc.pushstream.R.raw.normal_per_pixel_fragment_shader);
    }

    /**
     * Runs from initialize once the pbuffer exists and the context is current. The empty log lines
     * mark progress through setup.
     */
    @Override
    public void onSurfaceCreated() {

        // Set the background clear color to black.
        Log.i("BitmapRendererPB", "");
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);


        // Use culling to remove back faces.
        Log.i("BitmapRendererPB", "");
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // Enable depth testing
        Log.i("BitmapRendererPB", "");
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Enable texture mapping
        Log.i("BitmapRendererPB", "");
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        Log.i("BitmapRendererPB", "");

        // Position the eye at the origin.
        final float eyeX = 0.0f;
        final float eyeY = 0.0f;
        final float eyeZ = 0.0f;

        // We are looking toward the distance
        final float lookX = 0.0f;
        final float lookY = 0.0f;
        final float lookZ = -1.0f;

        // Set our up vector. This is where our head would be pointing were we holding the camera.
        final float upX = 0.0f;
        final float upY = 1.0f;
        final float upZ = 0.0f;

        // Set the view matrix. This matrix can be said to represent the camera position.
        // NOTE: In OpenGL 1, a ModelView matrix is used, which is a combination of a model and
        // view matrix. In OpenGL 2, we can keep track of these matrices separately if we choose.
        Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

        final String vertexShaderRxHw = loadVertexShader();
        final String fragmentShaderRxHw = loadFragmentShader();

        final int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderRxHw);
        final int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderRxHw);

        Log.i("BitmapRendererPB", "");
        program = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle, new String[]{"a_Position", "a_TexCoordinate"});
        Log.i("BitmapRendererPB", "");

    }

    /**
     * Requires initialize to have run. Output is read with readPixels after drawing.
     */
    public void drawFrame() {
        // don't set glViewport, we use the default from onSurfaceChanged().

        // Clear the rendering surface.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Use the texture program.
        GLES20.glUseProgram(program);

        // Set program handles for quad drawing.
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        mvMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "u_Texture");
        positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "a_TexCoordinate");

        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(textureLocation, 0);

        // matrix in Matrix is column major.
        Matrix.setIdentityM(modelMatrix, 0);
        // Scaling after the rotation stretches the already-turned quad in X to the on-screen
        // aspect ratio from setBitmap.
        Matrix.scaleM(modelMatrix, 0, scaleX, 1, 1);
        Matrix.rotateM(modelMatrix, 0, rotationDegrees, 0, 0, 1.0f);
        Matrix.translateM(modelMatrix, 0, 0, 0, 0);

        drawQuad();

        // Unset
        GLES20.glUseProgram(0);
    }

}
