/*
 * Shows one image full screen and lets the user toggle whether it is selected, returning the
 * updated counts to the caller. The caller supplies a "bundle" extra with the path, the selected
 * and overSize flags, the current selected count and a size. onCreate reads these, and the image
 * is loaded asynchronously from a file URI by ImageLoader. Toggling changes count and selected,
 * but it is blocked when the file is flagged oversize or when count already equals
 * CommUtils.COUNT_MAX for an unselected image. Both the back button and the hardware back key
 * return count, oldCount, selected and size in a "bundle" extra with RESULT_OK.
 */
package com.veldatix.ebagteacher.selectmedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.veldatix.ebagteacher.R;
import com.veldatix.ebagteacher.selectmedia.util.CommUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class GallaryActivity extends Activity {
	/**
	 * 标题栏
	 */
	private RelativeLayout rl_title;
	/**
	 * 返回键和选择按钮
	 */
	private ImageView btn_back, ib_select;
	/**
	 * 包裹大图View
	 */
	private ImageView iv_photo;

	private ProgressBar pbLoading;

	private Intent intent;
	// 是否被选中
	private boolean selected;

	// 选中个数
	private int count;
	// 原有个数
	private int oldCount;
	// 原有文件大小
	private long size;
	private String path;
	// 是否超大标识
	private boolean overSize;

	/**
	 * Message 0 redisplays the image and refreshes the select icon through showImg.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0:
					// 显示图片
					showImg();
					break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gallary);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		pbLoading  = (ProgressBar) findViewById(R.id.pb_loading_vpp);
		btn_back = (ImageView) findViewById(R.id.g_bt_quit);
		ib_select = (ImageView) findViewById(R.id.ib_select2);
		rl_title = (RelativeLayout ) findViewById(R.id.rl_top);
		ViewTreeObserver vto = rl_title.getViewTreeObserver();
		//让题目等比例缩放
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Removed on its first call, so the sizing runs once, after the title bar has a
				// measured height.
				rl_title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
					int height = rl_title.getMeasuredHeight();
					// The back button becomes a square whose side equals the bar height.
					btn_back.setMinimumWidth(height);
					btn_back.setMinimumHeight(height);
					
					// The select icon gets 52/72 of the bar height: a 72 px bar gives 52 px, a 144
					// px bar gives 104 px.
					ib_select.setMinimumWidth((int)(height/72f*52));
					ib_select.setMinimumHeight((int)(height/72f*52));
			}
		});
		
		intent = getIntent();
		// getBundleExtra returns null when no "bundle" extra was sent, and the reads below would
		// then throw.
		Bundle extra = intent.getBundleExtra("bundle");

		selected = extra.getBoolean("selected", false);
		overSize = extra.getBoolean("overSize", false);
		count = extra.getInt("count", 0);
		path = extra.getString("path");
		// Never changed in this activity; it is only passed back in the result.
		size = extra.getLong("size");// 所有已选图片大小

		// Kept unchanged, so the result holds both the count before and after. For example,
		// oldCount 3 and count 4 mean this image was newly selected.
		oldCount = count;// 备份

		// 显示图片
		showImg();

		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent(GallaryActivity.this,
						SelectMediaActivity.class);
				Bundle extras = new Bundle();
				extras.putInt("count", count);
				extras.putInt("oldCount", oldCount);
				extras.putBoolean("selected", selected);
				extras.putLong("size", size);
				data.putExtra("bundle", extras);
				// RESULT_OK is returned whether or not the selection changed.
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		ib_select.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked first, so an oversize image can never be toggled, not even to deselect
				// it.
				if (overSize) {
					new AlertDialog.Builder(GallaryActivity.this)
							.setTitle(null).setMessage("文件大于10M了，无法上传")
							.setPositiveButton("OK", null).show()
							.setCancelable(false);
				} else {
					// The limit blocks only adding; when count equals COUNT_MAX, an already
					// selected image can still be deselected, which lowers count by one.
					if (count == CommUtils.COUNT_MAX && !selected) {
						new AlertDialog.Builder(GallaryActivity.this)
								.setTitle(null)
								.setMessage("文件个数超过" + CommUtils.COUNT_MAX + "个了，无法上传")
								.setPositiveButton("OK", null).show()
								.setCancelable(false);
					} else {
						if (selected) {
							selected = false;
							count--;
							ib_select
									.setImageResource(R.drawable.picture_unselected);
						} else {
							selected = true;
							count++;
							ib_select
									.setImageResource(R.drawable.pictures_selected);
						}
					}
				}

			}
		});
	}

	/**
	 * 显示图片
	 */
	protected void showImg() {
		// Uses the process-wide ImageLoader singleton, which ImageFragment initialises before the
		// grid is shown.
		ImageLoader.getInstance().loadImage("file://" + path, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				iv_photo.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_loadfailed));
				pbLoading.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				iv_photo.setImageBitmap(loadedImage);
				pbLoading.setVisibility(View.GONE);
			}
		});
		// Sets the select icon from the incoming flag before any click.
		if (selected) {
			ib_select.setImageResource(R.drawable.pictures_selected);
		} else {
			ib_select.setImageResource(R.drawable.picture_unselected);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returns the same result as the back button. Other keys return false without calling
		// super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent(this, SelectMediaActivity.class);
			Bundle extras = new Bundle();
			extras.putInt("count", count);
			extras.putInt("oldCount", oldCount);
			extras.putBoolean("selected", selected);
			extras.putLong("size", size);
			data.putExtra("bundle", extras);
			setResult(Activity.RESULT_OK, data);
			finish();
			return true;
		}

		return false;
	}
}
