/*
 * Loads an image from the "url" extra with Glide, lets the user crop it in a ClipImageLayout, and
 * returns the crop to the caller as a JPEG path plus a question-type code. onCreate reads the
 * extras, picks one of two layouts, wires the views, and starts an uncached load. The load
 * callback sizes the crop options from the screen and hands the bitmap to the layout. Touches on
 * the overlay hide the toolbar and, in toolbar mode, a Timer posts to the Handler to show it
 * again. Send writes the crop to clip.jpg and Cancel returns RESULT_CANCELED.
 */
package com.veldatix.clipimage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.veldatix.common_component_clipimage.R;
import com.veldatix.utils.BitmapUtil;
import com.veldatix.utils.FileUtil;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ClipImageActivity extends Activity {
	private ProgressBar loading;
	private ClipImageLayout layout_2;
	private ViewGroup toolbar;
	private ViewGroup touchArea; // 点击切换是否显示toolbar
	private RadioGroup mChooses;

	private String url; // 截屏地址

	private String filePath = null;

	private Timer mTimer;
	private TimerTask mTimerTask;
	private WeakReference<ClipImageActivity> clipImageActivityWeakReference;
	private final static int MSG_TIMER_DONE = 1;
	private final static int AUTO_SHOW_TIME = 1000;

	private Toast mToast;

	private boolean showToolBar = true; // 是否显示toolbar
	private boolean isSquare = false; // 是否是正方形
	private boolean isAnswers = false; // 是否是答案

	/**
	 * 获取可用内存并且作为内存缓存的大小 8分之1
	 */
	private static int getMemoryCacheSize(Context context) {
		// Divides before scaling, so the result is whole megabytes of an eighth of the memory
		// class: a class of 64 gives 8 MB, and 20 gives 2 MB.
		int memoryCacheSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			final ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			final int memClass = am.getMemoryClass();
			memoryCacheSize = memClass / 8 * 1024 * 1024;
		} else { // 默认2M
			memoryCacheSize = 2 * 1024 * 1024;
		}
		return memoryCacheSize;
	}

	/**
	 * TimerTask runs on the Timer's own thread, so it posts here and the toolbar is shown on the
	 * main thread, where views may be changed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TIMER_DONE) {
				showToolbar();
			}
		}
	};

	/**
	 * Reuses the Timer and task only when they are non-null. Callers run stopTimer first because a
	 * cancelled TimerTask cannot be scheduled again and rescheduling a pending one throws.
	 */
	private void startTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}

		if (mTimerTask == null) {
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					Log.e("Gon", "TimerTask");
					mHandler.sendMessage(mHandler.obtainMessage(MSG_TIMER_DONE));
				}
			};
		}

		if (mTimer != null && mTimerTask != null)
			mTimer.schedule(mTimerTask, AUTO_SHOW_TIME);
	}

	/**
	 * Cancels and nulls both objects so the next startTimer builds fresh ones. This also drops a
	 * pending show that has not fired yet.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A missing intent or an empty "url" ends the activity before any layout is set, so no
		// view fields are used on that path.
		if (null == intent) {
			showToast("参数为空，无法启动");
			finish();
			return;
		} else {
			url = intent.getStringExtra("url");
			if (url == null || url.equals("")) {
				showToast("参数为空，无法启动");
				finish();
				return;
			}
			showToolBar = intent.getBooleanExtra("showToolBar", true);
			isSquare = intent.getBooleanExtra("isSquare", false);
			isAnswers = intent.getBooleanExtra("isAnswers", false);
		}

		// Must run before initView, since the two layouts carry different toolbar and back-button
		// ids.
		if (showToolBar) {
			setContentView(R.layout.activity_clipimage_toolbar);
		} else {
			setContentView(R.layout.activity_clipimage);
		}
		initView();

		clipImageActivityWeakReference = new WeakReference<>(this);

		filePath = FileUtil.getTempDirectoryPath(this) + File.separator
				+ "clip.jpg";

		// Removes a clip left by an earlier run. If Send finds nothing to crop, the returned path
		// then names no file instead of an old image.
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}

		// Consumes clicks on the progress overlay so they do not reach the views beneath it while
		// loading.
		loading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// NO-op, 阻止点击穿透
			}
		});

		// In answers mode the extra holds only a host. It is wrapped into a capture-screen request
		// whose JSON query is percent-encoded.
		if (isAnswers) {
			url = "http://" + url + "/capturescreen/?info="
					+ "{%22cap_wnd%22:false,%22fmt%22:%22%22,%22save%22:false}";
		}

		BitmapRequestBuilder<?, Bitmap> dataTypeRequestBuilder = null;
		// Strings containing "http:" load as plain URLs, and anything else is parsed as a Uri,
		// such as a file or content address.
		if (url.contains("http:")) {
			dataTypeRequestBuilder = Glide.with(getApplication()).load(url)
					.asBitmap();
		} else {
			dataTypeRequestBuilder = Glide
					.with(getApplication())
					.load(Uri.parse(url))
					.asBitmap();
		}
		// Memory and disk caching are both off, so each launch fetches a new capture instead of a
		// stale one.
		dataTypeRequestBuilder.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new SimpleTarget<Bitmap>() {
			@Override
			public void onResourceReady(Bitmap loadedImage, GlideAnimation glideAnimation) {
				Log.e("Gon", "onLoadingComplete");
				if (clipImageActivityWeakReference.get() != null) {
					loading.setVisibility(View.GONE);
					int width = (int) loadedImage.getWidth();
					int height = (int) loadedImage.getHeight();

					Display display = getWindowManager().getDefaultDisplay();
					DisplayMetrics dm = new DisplayMetrics();
					display.getMetrics(dm);
					int mScreenWidth = dm.widthPixels;
					int mScreenHeight = dm.heightPixels;

					Options options = new Options(getBaseContext());

					//根据图片实际大小和显示的大小，计算缩放比例
					int new_w = (int) (width * 0.5f);
					int new_h = (int) (height * 0.5f);
					if (new_w > options.min_width) {
						options.max_width = new_w;
					}
					if (new_h > options.min_height) {
						options.max_height = new_h;
					}

					// The final limits are four fifths of the screen. A 1080×1920 screen gives 864
					// wide and 1536 high.
					options.max_height = mScreenHeight / 5 * 4;
					options.max_width = mScreenWidth / 5 * 4;
					layout_2.setImageBitmap(loadedImage);
					layout_2.setOptions(options);
					layout_2.setSquare(isSquare);
				}
			}

			@Override
			public void onLoadStarted(Drawable placeholder) {
				super.onLoadStarted(placeholder);
				if (clipImageActivityWeakReference.get() != null) {
					loading.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onLoadFailed(Exception e, Drawable errorDrawable) {
				super.onLoadFailed(e, errorDrawable);
				Log.e("Gon", "onLoadingFailed");
				if (clipImageActivityWeakReference.get() != null) {
					loading.setVisibility(View.GONE);
					showToast("获取截屏失败，请稍候重试");
					finish();
				}
			}
		});

		// Every touch hides the toolbar. On release in toolbar mode the timer restarts, so the
		// toolbar returns 1000 ms after the last lift. Returning true keeps the later MOVE and UP
		// events coming to this listener.
		touchArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideToolbar();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (showToolBar) {
						stopTimer();
						startTimer();
					}
				}
				layout_2.onClipImageLayoutTouch(event);
				return true;
			}
		});

		if (showToolBar) {
			showToolbar();
		} else {
			hideToolbar();
		}
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		loading = (ProgressBar) findViewById(R.id.progressBar1);
		layout_2 = (ClipImageLayout) findViewById(R.id.clipimage_layout);

		touchArea = (ViewGroup) findViewById(R.id.clipimage_q);
		// In toolbar mode, toolbar names the top bar with Cancel. Otherwise it names the choose
		// bar with Back. Both buttons lead to onCancelClick.
		if (showToolBar) {
			toolbar = (ViewGroup) findViewById(R.id.clipimage_toolbar);
			findViewById(R.id.clipimage_cancel).setOnClickListener(new View.OnClickListener() { // 取消
						@Override
						public void onClick(View v) {
							onCancelClick(v);
						}
					});
		} else {
			toolbar = (ViewGroup) findViewById(R.id.clipimage_choose_bar);
			findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() { // 返回
						@Override
						public void onClick(View v) {
							onCancelClick(v);
						}
					});
		}

		mChooses = (RadioGroup) findViewById(R.id.clipimage_chooses);

		findViewById(R.id.clipimage_send).setOnClickListener(new View.OnClickListener() { // 发送
					@Override
					public void onClick(View v) {
						onSendClick(v);
					}
				});
	}

	private void showToolbar() {
		toolbar.setVisibility(View.VISIBLE);
	}

	private void hideToolbar() {
		toolbar.setVisibility(View.GONE);
	}

	/**
	 * qtype stays 0 when no radio button is checked or when clipBitmap returns null. The result is
	 * still RESULT_OK with filePath, even if nothing was written.
	 */
	public void onSendClick(View v) {
		Bitmap bitmap = layout_2.clipBitmap();
		int qtype = 0;

		if (null != bitmap) {
			int choose = mChooses.getCheckedRadioButtonId();
			if (choose == R.id.clipimage_sq) {
				qtype = 1;
			} else if (choose == R.id.clipimage_mq) {
				qtype = 2;
			} else if (choose == R.id.clipimage_hdtb) {
				qtype = 3;
			} else if (choose == R.id.clipimage_tfq) {
				qtype = 4;
			} else if (choose == R.id.clipimage_aq) {
				qtype = 5;
			}

			BitmapUtil.bitmapToFile(bitmap, filePath); // 存至磁盘
		}

		Intent intent = new Intent();
		intent.putExtra("qtype", qtype);
		intent.putExtra("filePath", filePath);

		this.setResult(RESULT_OK, intent);
		this.finish();
	}

	public void onCancelClick(View v) {
		this.setResult(RESULT_CANCELED);
		this.finish();
	}

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing behind it.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.show();
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
		}
	}
}
