/*
 * Decodes the intent's picture, scaled down when large, and shows it in a PenView under a bar of
 * two buttons. PenView keeps each finger stroke as a Path in picture pixels, mapping touches back
 * through the inverse of its fit-to-view matrix. The same paths are drawn on screen and, in
 * render, on a full-size copy that onDone compresses to the save path. A missing picture, a
 * missing save path or Back gives RESULT_CANCELED.
 */
package me.alnerix.imaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.core.file.IMGFileDecoder;
import me.alnerix.imaging.core.util.IMGUtils;

/**
 * Picture editor: shows the picture of IMAGE_URI, draws with a red pen on it; Done writes the
 * drawn picture as JPEG to IMAGE_SAVE_PATH and answers RESULT_OK, Back answers RESULT_CANCELED.
 */
public class IMGEditActivity extends Activity {
    public static final String EXTRA_IMAGE_URI = "IMAGE_URI";
    public static final String EXTRA_IMAGE_SAVE_PATH = "IMAGE_SAVE_PATH";
    /**
     * Target for the longer side when decode picks a sample size; the decoded side can stay close
     * to twice this, e.g. 4000 px gives a sample size of 1 and stays 4000.
     */
    private static final int MAX_SIZE = 2048;

    PenView mPenView;
    Button mBackButton;
    Button mDoneButton;
    private String mSavePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        mSavePath = getIntent().getStringExtra(EXTRA_IMAGE_SAVE_PATH);
        Bitmap bitmap = uri == null ? null : decode(uri);
        // A missing picture or a missing save path ends the screen here, before any view is built.
        if (bitmap == null || TextUtils.isEmpty(mSavePath)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mPenView = new PenView(this, bitmap);
        mBackButton = button("返回");
        mDoneButton = button("完成");
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(0xCC000000);
        bar.addView(mBackButton, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(mDoneButton, new LinearLayout.LayoutParams(0, -2, 1));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.addView(mPenView, new FrameLayout.LayoutParams(-1, -1));
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
    }

    private Button button(String text) {
        Button button = new Button(this);
        button.setText(text);
        return button;
    }

    private static Bitmap decode(Uri uri) {
        IMGFileDecoder decoder = new IMGFileDecoder(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the size; a missing file leaves outWidth at 0, so a missing
        // or unreadable file ends in null.
        decoder.decode(options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // The longer side divided by MAX_SIZE, rounded down to a power of two: 5000 px gives 2,
        // 9000 px gives 4, and anything under 4096 gives 1.
        options.inSampleSize = IMGUtils.inSampleSize(Math.max(options.outWidth, options.outHeight) / MAX_SIZE);
        options.inJustDecodeBounds = false;
        return decoder.decode(options);
    }

    private void onDone() {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mSavePath);
            // render draws onto a copy, so the picture on screen is left as it was; an exception
            // while opening or compressing gives RESULT_CANCELED instead.
            mPenView.render().compress(Bitmap.CompressFormat.JPEG, 95, out);
            setResult(RESULT_OK);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The picture fitted to the view; finger strokes are kept in picture coordinates. */
    static class PenView extends View {
        private final Bitmap mBitmap;
        private final List<Path> mPaths = new ArrayList<>();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix mMatrix = new Matrix();
        private final Matrix mInverse = new Matrix();
        private Path mPath;

        PenView(Context context, Bitmap bitmap) {
            super(context);
            mBitmap = bitmap;
            mPaint.setColor(Color.RED);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            // Stroke width is in picture pixels: one 150th of the longer side, but at least 4. A
            // 3000 px picture gets 20 and a 300 px one gets 4.
            mPaint.setStrokeWidth(Math.max(4, Math.max(bitmap.getWidth(), bitmap.getHeight()) / 150f));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Fits the whole picture inside the view, keeping its shape and centring it; a 2000 x
            // 1000 picture in a 1000 x 1000 view is halved and moved 250 px down.
            mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            // The inverse turns touch points back into picture pixels: with the matrix above, a
            // touch at 500, 500 lands at 1000, 500 in the picture.
            mMatrix.invert(mInverse);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.concat(mMatrix);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            for (Path path : mPaths) {
                canvas.drawPath(path, mPaint);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] p = {event.getX(), event.getY()};
            mInverse.mapPoints(p);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Each touch-down starts a new stroke; moves and the lift extend the current
                    // one, and a move before any touch-down is ignored because mPath is still
                    // null.
                    mPath = new Path();
                    mPath.moveTo(p[0], p[1]);
                    mPaths.add(mPath);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    if (mPath != null) {
                        mPath.lineTo(p[0], p[1]);
                    }
                    break;
            }
            invalidate();
            return true;
        }

        /** The picture with the strokes drawn on it, at the picture's size. */
        Bitmap render() {
            // A mutable ARGB_8888 copy is needed because a Canvas draws only into a mutable
            // bitmap; no matrix is applied, since the paths are already in picture pixels.
            Bitmap result = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(result);
            for (Path path : mPaths) {
                canvas.drawPath(path, mPaint);
            }
            return result;
        }
    }
}
