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
 * Draws one bitmap on an EGL window surface as a textured quad. The quad matches the bitmap's
 * aspect ratio and is rotated about the view axis.
 */
public class BitmapRenderer extends EglWindowRenderer {

    private final Context context2;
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


    public BitmapRenderer(Context context, Surface surface) {
        super(surface);

        this.context2 = context;

        // X, Y, Z
        final float[] PositionData = {
                -1.0f, 1.0f, -1.0f,
                -1.0f, -1.0f, -1.0f,
                1.0f, 1.0f, -1.0f,

                -1.0f, -1.0f, -1.0f,
                1.0f, -1.0f, -1.0f,
                1.0f, 1.0f, -1.0f
        };
        // Two counter-clockwise triangles covering -1..1 in X and Y. GL_CULL_FACE would drop them
        // if the winding were reversed. z = -1 puts them exactly on the frustum's near plane (near
        // = 1). 18 floats take 72 bytes in a direct buffer in native order.
        vertexBuffer = ByteBuffer.allocateDirect(PositionData.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(PositionData).position(0);

        // S, T (or X, Y)
        // Texture coordinate data.
        // Because images have a Y axis pointing downward (values increase as you move down the image) while
        // OpenGL has a Y axis pointing upward, we adjust for that here by flipping the Y axis.
        final float[] TextureCoordinateData = {
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 0.0f,

                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f,
        };
        // One S,T pair per vertex, in the same order as the positions: 12 floats, 48 bytes.
        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoordinateData.length * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(TextureCoordinateData).position(0);

    }

    /**
     * Relies on drawFrame having bound the program and fetched the locations just before.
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
        // The view*model product must be uploaded as u_MVMatrix before the next line replaces it
        // with projection*view*model.
        GLES20.glUniformMatrix4fv(mvMatrixLocation, 1, false, mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);

        // Draw all of the triangles at once
        GLES20.glDrawArrays(drawMode, 0, 6);

        // Disabled after the draw so these arrays do not stay enabled for other draws on this
        // context.
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        GLES20.glDisableVertexAttribArray(positionLocation);
    }

    protected String loadVertexShader() {
        return ResourceReader.readRawResource(context2, com.veldatix.anoahsc.pushstream.R.raw.normal_per_pixel_vertex_shader);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        // The frustum spans -ratio..ratio by -1..1, so one unit in X is as many pixels as one unit
        // in Y. On 1280x720, ratio ≈ 1.78. A quad with scaleX 1 fills 1/1.78 ≈ 56% of the width
        // and the full height.
        float ratio = (float) width / height;
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 1, 4);
    }

    public void setBitmap(Bitmap bitmap, int rotation) {
        // Frees the previous texture so repeated calls do not pile up GL textures.
        if (textureId > 0) {
            TextureHelper.deleteTexture(textureId);
            textureId = -12345;
        }
        textureId = TextureHelper.loadTexture(bitmap);
        // rotateM turns positive angles counter-clockwise, so the negation turns the image
        // clockwise by rotation degrees.
        rotationDegrees = -1 * rotation;
        int w = 1;
        int h = 1;
        // At 90 or 270 degrees the bitmap's sides swap on screen. A 1920x1080 bitmap at 90 gives
        // scaleX = 1080/1920 = 0.5625.
        if (rotation % 180 == 0) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        } else {
            w = bitmap.getHeight();
            h = bitmap.getWidth();
        }
        scaleX = w / (float) h;

        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Log.w(e);
        }
    }

    protected String loadFragmentShader() {
        return ResourceReader.readRawResource(context2, com.veldatix.anoahsc.pushstream.R.raw.normal_per_pixel_fragment_shader);
    }

    /**
     * Runs from initialize after makeCurrent, so every GL call here lands on this renderer's
     * context.
     */
    @Override
    public void onSurfaceCreated() {

        // Set the background clear color to black.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

        // Use culling to remove back faces.
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // Enable depth testing
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Enable texture mapping
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);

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

        program = ShaderHelper.linkProgram(vertexShaderHandle, fragmentShaderHandle, new String[]{"a_Position", "a_TexCoordinate"});

    }

    /**
     * Needs initialize to have run. Locations are re-read every frame, and the frame becomes
     * visible only after swapBuffers.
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
        // Scale is applied after the rotation, in that order. The square quad is turned first,
        // then stretched in X to the on-screen width/height ratio computed in setBitmap.
        Matrix.scaleM(modelMatrix, 0, scaleX, 1, 1);
        Matrix.rotateM(modelMatrix, 0, rotationDegrees, 0, 0, 1.0f);
        Matrix.translateM(modelMatrix, 0, 0, 0, 0);

        drawQuad();

        // Unset
        GLES20.glUseProgram(0);
    }

}
