/*
 * Decodes the picture at a bounded size and shows it in a ClipImageLayout, with a bottom bar
 * holding the Back and Done buttons. On Done it writes the three JPEG files from the clipped
 * bitmap and answers the caller. The orient extra locks the screen to sensor portrait or sensor
 * landscape; any other value keeps the default.
 */
package com.veldatix.editor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldatix.clipimage.ClipImageLayout;
import com.veldatix.clipimage.Options;
import com.veldatix.s8seditor.R;
import com.veldatix.utils.BitmapUtil;

import java.io.File;

/**
 * The crop screen of the camera and the editor: the picture of the extra picturePath under a clip frame that
 * first covers all of it. Done writes croppath+"-old.jpg" (the cut at full size, which OCR reads),
 * croppath+".jpg" (the cut, at most 1600 px a side) and croppath+"-small.jpg" (at most 320 px), the two
 * that are uploaded, and answers RESULT_OK with crop=true, image-path=croppath, width/height of the .jpg and
 * swidth/sheight of the frame as shown. Back, or a picture that can't be read, answers RESULT_CANCELED.
 */
public class EditImageActivity extends Activity {
	private static final int MAX_SIDE = 1600, SMALL_SIDE = 320;
	private ClipImageLayout clipLayout;
	private String cropPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String orient = getIntent().getStringExtra("orient");
		if ("port".equals(orient)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if ("land".equals(orient)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		cropPath = getIntent().getStringExtra("croppath");
		Bitmap picture = decode(getIntent().getStringExtra("picturePath"));
		// Without a readable picture or a croppath there is nothing to crop or nowhere to write,
		// so the screen closes right after a toast.
		if (picture == null || cropPath == null) {
			Toast.makeText(this, "图片无法打开", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		FrameLayout root = new FrameLayout(this);
		clipLayout = new ClipImageLayout(this);
		Options options = new Options(this);
		options.clipWidth = options.clipHeight = Integer.MAX_VALUE;
		clipLayout.setOptions(options);
		clipLayout.setImageBitmap(picture);
		clipLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the layout is routed to onClipImageLayoutTouch, whose answer
				// decides whether the touch is consumed.
				return clipLayout.onClipImageLayoutTouch(event);
			}
		});
		root.addView(clipLayout);
		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER);
		bar.addView(button(R.string.edit_image_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}));
		bar.addView(button(R.string.edit_image_done, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		}));
		root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
	}

	private Button button(int text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	/** The picture, read at most twice MAX_SIDE a side. */
	private static Bitmap decode(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This first pass reads only the size. If the file can't be decoded, the second decodeFile
		// returns null and onCreate cancels.
		BitmapFactory.decodeFile(path, options);
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Doubles the sample size until the longest side fits in 3200 px. A 5000 px side is 5000
		// at a sample size of 1 and 2500 at 2, so the picture is read at half size.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2 * MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	private static Bitmap fit(Bitmap bitmap, int side) {
		// Never enlarges. A 3200x1600 cut fitted to 1600 becomes 1600x800, while an 800 px cut
		// comes back as the same bitmap.
		float scale = Math.min(1f, (float) side / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		// Rounding can reach 0 for a very thin picture, so each side is kept at least 1 px.
		return scale == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	private void done() {
		Bitmap cut = clipLayout.clipBitmap();
		// The folder of croppath is created first so the three writes have a place to go.
		File parent = new File(cropPath).getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// fit returns null only when the cut is null, so image is null exactly when clipping gave
		// nothing.
		Bitmap image = cut == null ? null : fit(cut, MAX_SIDE);
		// The writes run in order (full-size cut, then the .jpg, then the small copy) and stop at
		// the first failure. Files already written stay on disk.
		if (image == null || !BitmapUtil.bitmapToFile(cut, cropPath + "-old.jpg") || !BitmapUtil.bitmapToFile(image, cropPath + ".jpg")
				|| !BitmapUtil.bitmapToFile(fit(cut, SMALL_SIDE), cropPath + "-small.jpg")) {
			Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		RectF frame = clipLayout.getClipRect();
		Intent data = new Intent();
		data.putExtra("crop", true);
		data.putExtra("image-path", cropPath);
		// width and height are those of the .jpg, not of the full-size cut.
		data.putExtra("width", image.getWidth());
		data.putExtra("height", image.getHeight());
		data.putExtra("swidth", Math.round(frame.width()));
		data.putExtra("sheight", Math.round(frame.height()));
		setResult(RESULT_OK, data);
		finish();
	}
}
