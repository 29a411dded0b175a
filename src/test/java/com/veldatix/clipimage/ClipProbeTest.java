package com.veldatix.clipimage;

import android.content.Intent;
import com.veldatix.common_component_clipimage.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipProbeTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File f = File.createTempFile("pic", ".png");
        Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        Intent i = new Intent("com.veldatix.clipimage").putExtra("url", "file://" + f.getAbsolutePath()).putExtra("showToolBar", true).putExtra("isSquare", false);
        ActivityController<ClipImageActivity> c = Robolectric.buildActivity(ClipImageActivity.class, i).setup();
        ClipImageActivity a = c.get();
        ClipImageLayout l = a.findViewById(R.id.clipimage_layout);
        for (int k = 0; k < 300 && l.getClipRect() == null; k++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        System.out.println("rect " + l.getClipRect() + " size " + l.getWidth() + "x" + l.getHeight());
        Bitmap screen = Bitmap.createBitmap(l.getWidth(), l.getHeight(), Bitmap.Config.ARGB_8888);
        l.draw(new Canvas(screen));
        android.graphics.RectF r = l.getClipRect();
        long t = SystemClock.uptimeMillis();
        float x = r.right + 12, y = r.bottom + 12;
        View q = a.findViewById(R.id.clipimage_q);
        q.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        q.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - 30, y - 20, 0));
        q.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 30, y - 20, 0));
        System.out.println("rect2 " + l.getClipRect());
        a.findViewById(R.id.clipimage_send).performClick();
        Intent res = shadowOf(a).getResultIntent();
        System.out.println("res " + shadowOf(a).getResultCode() + " " + res.getExtras());
        BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(res.getStringExtra("filePath"), o);
        System.out.println("clip " + o.outWidth + "x" + o.outHeight);
    }
}
