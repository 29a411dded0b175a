package com.veldatix.movepen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldatix.ebagteacher.R;
import com.veldatix.librarycorrectwork.constants.Constants;
import com.veldatix.librarycorrectwork.constants.UrlConfig;
import com.veldatix.librarycorrectwork.entity.PcEntiy;
import com.veldatix.librarycorrectwork.entity.PcEntiy.ContentBean;
import com.veldatix.librarycorrectwork.utils.BitmapUtil;
import com.veldatix.librarycorrectwork.utils.HttpManager;
import com.veldatix.librarycorrectwork.utils.HttpManager.ICallback;
import com.veldatix.librarycorrectwork.utils.LogUtils;
import com.veldatix.librarycorrectwork.utils.PopuWindowUtil;
import com.veldatix.librarycorrectwork.utils.PopuWindowUtil.PopCallBack;
import com.veldatix.common_component_compileimage.utils.ToastUtils;
import com.veldatix.librarycorrectwork.view.LoadingGifDialog;
import com.veldatix.librarycorrectwork.view.YesNoDialog;
import com.veldatix.librarycorrectwork.view.YesNoDialog.IYesNoClickCallback;
import com.veldatix.librarycorrectwork.whiteboard.ActionTypeEnum;
import com.veldatix.librarycorrectwork.whiteboard.DoodleView;
import com.veldatix.librarycorrectwork.whiteboard.TransactionCenter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovePenActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * View references bound in initView; they are null until then.
	 */
	LinearLayout ll_pen, ll_eraser, ll_zoom;
	ImageView iv_pen, iv_penStoken, iv_zoom, iv_back, iv_eraser, iv_clear,
			iv_save_back;
	DoodleView dv_white;
	private Context mContext;
	/**
	 * Shown while connecting and dismissed by enterSucWindow or enterFailWindow, whichever the
	 * request chain reaches first.
	 */
	private LoadingGifDialog loadingGifDialog = new LoadingGifDialog();
	/**
	 * Stays 0 until enterSucWindow sets 2 * Constants.RATIO; the size popup later replaces it with
	 * size * RATIO.
	 */
	private float paintSize = 0;
	private int paintColor = Color.WHITE;

	private String outStr = "确定退出界面？", outAndSaveStr = "确定保存并退出界面？", clearStr = "确定要清空？";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movepen);
		mContext = this;
		// initView must run before startView, because startView's network callbacks touch dv_white
		// and the buttons.
		initView();
		startView(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent reruns the connection chain with the new address, even if a session is
		// already open.
		startView(intent);
	}

	private void startView(Intent intent) {

		if (intent != null) {
			String url = intent.getStringExtra("ip");
			if (url != null && url.startsWith("movepen://")) {
				String ip = url.replace("movepen://", "http://");
				if (ip.contains(".") && ip.length() > 8) {
					// Static and shared: every later URL in this class is built from this domain.
					UrlConfig.domain = ip;
					loadingGifDialog.show(mContext, null, true,
							false);
					sendClearTransation();
				} else
					ToastUtils.showToast(mContext, "请输入正确的IP地址");
			}
		} else {
			loadingGifDialog.show(mContext, null, true, false);
			requestInfo();
		}
	}

	private void initView() {
		destoryed = false;
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_penStoken = (ImageView) findViewById(R.id.iv_penStoken);
		iv_pen = (ImageView) findViewById(R.id.iv_pen);
		ll_pen = (LinearLayout) findViewById(R.id.ll_pen);
		ll_eraser = (LinearLayout) findViewById(R.id.ll_eraser);
		ll_zoom = (LinearLayout) findViewById(R.id.ll_zoom);
		iv_clear = (ImageView) findViewById(R.id.iv_clear);
		dv_white = (DoodleView) findViewById(R.id.dv_white);
		iv_eraser = (ImageView) findViewById(R.id.iv_eraser);
		iv_zoom = (ImageView) findViewById(R.id.iv_zoom);
		iv_save_back = (ImageView) findViewById(R.id.iv_save_back);
		iv_back.setOnClickListener(this);
		iv_penStoken.setOnClickListener(this);
		iv_pen.setOnClickListener(this);
		iv_clear.setOnClickListener(this);
		iv_eraser.setOnClickListener(this);
		iv_zoom.setOnClickListener(this);
		iv_save_back.setOnClickListener(this);

		// The runnable runs after layout, so getWidth/getHeight return measured sizes; in onCreate
		// they would still be 0.
		dv_white.post(new Runnable() {
			
			@Override
			public void run() {
				dv_white.setWidth(dv_white.getWidth());
				dv_white.setHeigth(dv_white.getHeight());

			}
		});
	}

	/**
	 * 获取PC信息
	 */
	private void requestInfo() {
		HttpManager.getInstance().doGetPullInfo(new ICallback() {

			@Override
			public void onResponse(int resultCode, String msg, String respData) {
				// On success, if the first content entry's type is not 10 (the type
				// sendOpenTransation sends), the request repeats at once with no delay. A null
				// body or an empty list goes straight to loading the desktop.
				if (resultCode == 1) {

					if (respData != null) {
						ContentBean date;
						List<ContentBean> contentBeens;
						Gson gson = new Gson();
						PcEntiy mEntity = gson.fromJson(respData,
								PcEntiy.class);
						contentBeens = mEntity != null ? mEntity
								.getContent() : null;
						if (contentBeens != null && contentBeens.size() > 0) {
							date = contentBeens.get(0);
							if (date.getType() != 10) {
								requestInfo();
								return;
							}
						}
					}
					// Base desktop with both flags true: on load, enterSucWindow runs and the sync
					// image is requested.
					requestPCDestTop(UrlConfig.domain + UrlConfig.GET_BASE_DESKTOP,
							true, true);
				} else {
					// On a failed pull, the PC desktop is loaded without the sync image, and a
					// separate send with argument 1 closes the activity if it returns -1.
					requestPCDestTop(UrlConfig.domain + UrlConfig.GET_PC_DESKTOP,
							true, false);
					HttpManager.getInstance().doGetSendInfo2(1,
							new ICallback() {
								@Override
								public void onResponse(int resultCode,
										String msg, String respData) {
									if (resultCode == -1) {
										enterFailWindow();
									}
								}
							});
				}
			}
		});
	}

	/**
	 * 获取pc当前页面
	 */
	private void requestPCDestTop(String picUrl, final boolean dimiss,
			final boolean flag) {
		// Memory and disk caching are both off, so each call fetches the current image.
		// SIZE_ORIGINAL keeps the real pixel size, which is recorded below in
		// Constants.IMG_WIDTH/IMG_HEIGHT.
		Glide.with(mContext).load(picUrl).skipMemoryCache(true)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.diskCacheStrategy(DiskCacheStrategy.NONE).into(new SimpleTarget<GlideDrawable>() {
					@Override
					public void onResourceReady(GlideDrawable resource,
							GlideAnimation<? super GlideDrawable> glideAnimation) {
						Bitmap bitmap = BitmapUtil.drawableToBitmap(resource);
						Constants.IMG_WIDTH = bitmap.getWidth();
						Constants.IMG_HEIGHT = bitmap.getHeight();
						// enterSucWindow runs before the bitmap is handed to the canvas, so init
						// and measure happen on the empty view first.
						if (dimiss)
							enterSucWindow();

						dv_white.setImageView(bitmap);

						if (flag)
							requestPCSync(UrlConfig.domain + UrlConfig.GET_PC_SYNC);
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						super.onLoadFailed(e, errorDrawable);
						// Any failure to load the desktop closes the activity.
						enterFailWindow();
					}
				});
	}

	/**
	 * initMeasue runs before init. The defaults are black ink and size 2 * RATIO, so with RATIO
	 * 1.5 the size is 3. Polling starts only after the loading dialog is dismissed.
	 */
	private void enterSucWindow() {
		dv_white.initMeasue();
		paintColor = mContext.getResources().getColor(
				R.color.color_balck_000000);
		paintSize = 2 * Constants.RATIO;
		dv_white.init(DoodleView.Mode.BOTH, Color.WHITE, paintColor, paintSize,
				mContext);
		initControlView(true);
		loadingGifDialog.dismiss();
		getInfo();
	}

	private void enterFailWindow() {
		ToastUtils.showToast(mContext, "创建窗口失败");
		loadingGifDialog.dismiss();
		finish();
	}

	/**
	 * The close message (type 11) is sent without waiting for its reply; finish follows at once.
	 */
	private void exitWindow(String message) {
		YesNoDialog.getInstance().show(mContext, message, true,
				new IYesNoClickCallback() {

					@Override
					public void onClickYes() {
						sendCloseTransation(false);
						finish();
					}

					@Override
					public void onClickNo() {

					}
				});
	}

	/**
	 * Same as exitWindow but sends type 12.
	 */
	private void saveAndExitWindow(String message) {
		YesNoDialog.getInstance().show(mContext, message, true,
				new IYesNoClickCallback() {

					@Override
					public void onClickYes() {
						sendCloseTransation(true);
						finish();
					}

					@Override
					public void onClickNo() {

					}
				});
	}

	private void clearAll(String message) {
		// Clears only the local canvas; no message goes to the PC.
		YesNoDialog.getInstance().show(this, message, false,
				new IYesNoClickCallback() {
					@Override
					public void onClickYes() {
						dv_white.clear();
					}

					@Override
					public void onClickNo() {

					}
				});
	}

	/**
	 * TYPE and STYLE are reset to 0 whether enable is true or false.
	 */
	private void initControlView(boolean enable) {
		dv_white.setEnableView(enable);
		iv_penStoken.setEnabled(enable);
		iv_pen.setEnabled(enable);
		iv_eraser.setEnabled(enable);
		iv_clear.setEnabled(enable);
		if (enable) {
			dv_white.setPaintType(ActionTypeEnum.Path.getValue());// 画笔
			dv_white.setPaintSize(paintSize);
			initButtonLayout();
		}
		Constants.TYPE = 0;
		Constants.STYLE = 0;
	}

	/**
	 * Tag 0 on iv_zoom marks the pen-open state; the iv_zoom click branch reads it to choose the
	 * next mode.
	 */
	private void initButtonLayout() {
		iv_zoom.setImageResource(R.drawable.move_pen_open);
		iv_eraser.setImageResource(R.drawable.move_eraser_close);
		iv_zoom.setTag(0);
	}

	@Override
	public void onBackPressed() {
		exitWindow(outStr);
	}

	@Override
	protected void onResume() {
		super.onResume();
		dv_white.onResume();
	}

	/**
	 * Poll loop: each reply, good or bad, schedules the next call 1000 ms later on the main looper
	 * unless the activity is destroyed. Entry types: 11 exits, 0 is a stroke (style 1 erase, style
	 * 0 pen), 1 clears the canvas.
	 */
	private void getInfo() {

		HttpManager.getInstance().doGetPullInfo(new ICallback() {

			@Override
			public void onResponse(int resultCode, String msg, String respData) {
				if (resultCode == 1) {
					Gson gson = new Gson();
					// A null or empty body makes mEntity null, which counts as no content.
					PcEntiy mEntity = gson.fromJson(respData, PcEntiy.class);
					LogUtils.e("respData", respData);
					List<ContentBean> contentBeens = mEntity != null ? mEntity
							.getContent() : null;

					if (contentBeens != null && contentBeens.size() > 0) {
						LogUtils.e("getInfo", "" + contentBeens.size());
						// Entries are applied in list order; a type 11 entry stops the rest and
						// also ends polling, since return skips the reschedule.
						for (ContentBean date : contentBeens) {
							if (date.getType() == 11) {
								ToastUtils.showToast(MovePenActivity.this.mContext,
										"退出画笔绘制");
								finish();
								return;
							}
							if (date.getType() == 0) {
								if (date.getStyle() == 1) {
									dv_white.setSyncEraser(true);
									ContentBean.AppDataBean param = date.getApp_data();
									TransactionCenter.getInstance().onReceive(
											param);
								} else if (date.getStyle() == 0) {

									dv_white.setSyncEraser(false);
									// The remote width is scaled to this screen, e.g. width 4 with
									// RATIO 1.5 gives 6.
									dv_white.setSyncStrokeWidth(date
											.getStrokeWidth()
											* Constants.RATIO);
									LogUtils.e("Stroke", date.getStrokeWidth() + "");
									LogUtils.e("Rgb", date.getRgb() + "");
									dv_white.setSyncColor(date.getRgb());
									ContentBean.AppDataBean param = date.getApp_data();
									LogUtils.e("data.move", param.getMove());
									TransactionCenter.getInstance().onReceive(
											param);

								}
							} else if (date.getType() == 1) {
								dv_white.clear();
							}
						}
					}
				} else {
					LogUtils.e("Main", "无法连接到服务器！");
				}
				// Also reached on a failed request, so an unreachable server is retried every
				// second.
				if (!destoryed)
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							LogUtils.e("Looper.getMainLooper()", "getInfo");
							getInfo();
						}
					}, 1000);
			}
		});

	}

	/**
	 * Set in onDestroy to stop rescheduling; a request already in flight still runs its callback
	 * once.
	 */
	boolean destoryed = false;

	@Override
	protected void onDestroy() {
		// The canvas is ended before super.onDestroy while the view still exists.
		if (dv_white != null) {
			dv_white.end();
		}
		destoryed = true;
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				// Unlike the system back key, this button exits with no confirmation dialog.
				sendCloseTransation(false);
				finish();
			break;

			case R.id.iv_save_back:
				sendCloseTransation(true);
				finish();
			break;

			case R.id.iv_zoom:
				Constants.STYLE = 0;
				iv_eraser.setImageResource(R.drawable.move_eraser_close);
				// The tag toggles the canvas: tag 0 switches to mode 17 with the pen-closed icon
				// and tag 1; tag 1 switches back to mode 16 and tag 0.
				if (((Integer) iv_zoom.getTag()) == 0) {
					iv_zoom.setImageResource(R.drawable.move_pen_close);
					dv_white.setPaintType(ActionTypeEnum.Path.getValue());// 画笔
					dv_white.setMode(17);
					iv_zoom.setTag(1);
				} else {
					dv_white.setPaintType(ActionTypeEnum.Path.getValue());
					dv_white.setMode(16);
					iv_zoom.setTag(0);
					iv_zoom.setImageResource(R.drawable.move_pen_open);
				}
			break;

			case R.id.iv_penStoken:
				Constants.STYLE = 0;
				dv_white.setMode(16);
				dv_white.setPaintType(ActionTypeEnum.Path.getValue());
				// The popup passes the chosen size: 2 and 8 get their own icons, any other value
				// gets the third. The stored size is size * RATIO, e.g. 8 with RATIO 2 gives 16.
				PopuWindowUtil.showSizePopuWindow(mContext, iv_penStoken,
						new PopCallBack() {

							@Override
							public void callMethod(int size) {
								if (size == 2) {
									iv_penStoken
											.setImageResource(R.drawable.move_point1);
								} else if (size == 8) {
									iv_penStoken
											.setImageResource(R.drawable.move_point2);
								} else {
									iv_penStoken
											.setImageResource(R.drawable.move_point3);
								}
								paintSize = size * Constants.RATIO;
								dv_white.setPaintSize(paintSize);
							}
						});
				initButtonLayout();
				break;

			// 画笔
			case R.id.iv_pen:
				dv_white.setMode(16);
				Constants.STYLE = 0;
				dv_white.setPaintType(ActionTypeEnum.Path.getValue());
				dv_white.setPaintSize(paintSize);
				PopuWindowUtil.showColorPopuWindow(mContext, iv_pen,
						new PopCallBack() {

							@Override
							public void callMethod(final int size) {
								// The callback's int is a colour resource id, resolved to a colour
								// value here.
								dv_white.setPaintColor(mContext.getResources()
										.getColor(size));
								LogUtils.e("Color", mContext.getResources().getColor(size) + "");
							}
						});
				initButtonLayout();
				break;

			// 橡皮擦
			case R.id.iv_eraser:
				dv_white.setMode(16);
				Constants.TYPE = 0;
				Constants.STYLE = 1;
				// When not erasing, the eraser width is set to 25 * RATIO and the zoom tag to 1,
				// so the next zoom click takes the mode 16 branch. When erasing, pen drawing is
				// restored in mode 17.
				if (!dv_white.isErase()) {
					dv_white.setEraseType(25 * Constants.RATIO);
					initButtonLayout();
					iv_zoom.setTag(1);
					iv_zoom.setImageResource(R.drawable.move_pen_close);
					iv_eraser.setImageResource(R.drawable.move_eraser_open);
				} else {
					dv_white.setPaintType(ActionTypeEnum.Path.getValue());
					iv_eraser.setImageResource(R.drawable.move_eraser_close);
					iv_zoom.setImageResource(R.drawable.move_pen_close);
					dv_white.setMode(17);
					iv_zoom.setTag(1);
				}
			break;

			case R.id.iv_clear:
				clearAll(clearStr);
				break;
		}
	}

	/**
	 * 发送退出交互数据
	 */
	private void sendCloseTransation(boolean isSave) {
		// The payload is a one-element array, [{"type":11}] or [{"type":12}]. A put failure is
		// only printed, which would send an empty object.
		JSONObject obj = new JSONObject();

		try {
			if (isSave) {
				obj.put("type", 12);
			} else {
				obj.put("type", 11);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONArray jsonArr = new JSONArray();
		jsonArr.put(obj);
		String data = jsonArr.toString();
		HttpManager.getInstance().doGetSendInfo(data, 0, new ICallback() {

			@Override
			public void onResponse(int resultCode, String msg, String respData) {
				if (resultCode == -1) {
					ToastUtils.showToast(mContext, "发送数据失败！");
				}
			}
		});
	}

	private void requestPCSync(String picUrl) {

		// The sync image is loaded uncached at original size and becomes the eraser's destination
		// bitmap; a failure only shows a toast and keeps the session open.
		Glide.with(mContext).load(picUrl).skipMemoryCache(true)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.diskCacheStrategy(DiskCacheStrategy.NONE).into(new SimpleTarget<GlideDrawable>() {
					@Override
					public void onResourceReady(GlideDrawable resource,
							GlideAnimation<? super GlideDrawable> glideAnimation) {
						// 覆盖橡皮擦
						Bitmap bitmap = BitmapUtil.drawableToBitmap(resource);
						dv_white.setErasaDstBmp(bitmap);
					}

					@Override
					public void onLoadFailed(Exception e, Drawable errorDrawable) {
						super.onLoadFailed(e, errorDrawable);
						ToastUtils.showToast(mContext, "同步画笔失败！");
					}
				});

	}

	private void sendClearTransation() {
		// First step of the connect chain: -1 aborts through enterFailWindow, and any other code
		// moves on to sendOpenTransation.
		HttpManager.getInstance().doGetSendInfo3(
				UrlConfig.domain + UrlConfig.SEND_CLEAR,
				new ICallback() {

					@Override
					public void onResponse(int resultCode, String msg, String respData) {
						if (resultCode == -1) {
							enterFailWindow();
						} else {
							sendOpenTransation();
						}
					}
				});
	}

	private void sendOpenTransation() {
		// Sends [{"type":10}]; requestInfo then waits until a pulled first entry has this type.
		JSONObject obj = new JSONObject();

		try {
			obj.put("type", 10);
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONArray jsonArr = new JSONArray();
		jsonArr.put(obj);
		String data = jsonArr.toString();
		HttpManager.getInstance().doGetSendInfo(data, 0, new ICallback() {

			@Override
			public void onResponse(int resultCode, String msg, String respData) {
				if (resultCode == -1) {
					enterFailWindow();
				} else {
					requestInfo();
				}
			}
		});
	}
}
