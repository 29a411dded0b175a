/*
 * Builds one ViewPager page per image entry, each holding a doodle view drawn over a background
 * image and an optional overlay layer. The background comes from the entry's base URL, or, when
 * that is empty and text exists, from a bitmap rendered from the text. The overlay is read from a
 * local eraser file when one exists with content, and otherwise from the entry's remote mix URL.
 * When a page is destroyed, its doodle is saved and the local paths are written back into the
 * entry, so rebuilding that page prefers the saved file. Drawing settings come from the hosting
 * activity.
 */
package com.veldatix.movepen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.ebagteacher.R;
import com.veldatix.movepen.activity.CorrectPaintActivity;
import com.veldatix.movepen.constants.Constants;
import com.veldatix.movepen.entity.CorrectInfoEntity;
import com.veldatix.movepen.utils.BitmapUtil;
import com.veldatix.movepen.utils.ScreenUtil;
import com.veldatix.movepen.view.CorrectDoodleView;
import com.veldatix.movepen.view.LoadingGifDialog;
import com.veldatix.movepen.whiteboard.ActionTypeEnum;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Doodle views receive this adapter in init and report per-id drawn state back through haveDrawed.
 */
public class CorrectAdapter extends PagerAdapter implements CorrectDoodleView.HaveDrawCallBack {

	/**
	 * Set by setPrimaryItem to the page view the pager currently treats as primary, and exposed by
	 * getmCurrentView.
	 */
	private View mCurrentView;
	/**
	 * Held by reference; destroyItem updates the native URL fields of its elements in place.
	 */
	private List<CorrectInfoEntity.ImgInfo> entities;
	private LayoutInflater mInflater;
	/**
	 * These start at 600 but are overwritten with screen dimensions by drawTextBitmap before the
	 * text bitmap is created.
	 */
	private float BACK_BITMAP_WIDTH=600;
	private float BACK_BITMAP_HEIGHT=600;
	private CorrectPaintActivity mContext;
	/**
	 * Drawn flags keyed by the id a doodle view reports; a later report for the same id replaces
	 * the earlier one.
	 */
	private Map<String, Boolean> haveDraweds = new HashMap<>();


	/**
	 * <p>Description: 构造方法</p>
	 * @param context 上下文
	 * @param entiInfos 批改图片信息列表
	 */
	public CorrectAdapter(final CorrectPaintActivity context, List<CorrectInfoEntity.ImgInfo> entiInfos) {
		this.mContext = context;
		this.entities = entiInfos;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		// The object is the view returned by instantiateItem, because isViewFromObject compares by
		// identity.
		this.mCurrentView = (View) object;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, Object object) {
		if (object instanceof View) {
			final View view = (View) object;
			final CorrectDoodleView correctDoodleView = (CorrectDoodleView) view.findViewById(R.id.dv_white);

			final int itemPosition = position;
			// The save runs synchronously on the UI thread, so the entity paths and doodle files
			// are complete before this page can be rebuilt; the view is removed from the container
			// only afterwards, posted back to the main looper.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(correctDoodleView != null){
						CorrectInfoEntity.ImgInfo info = entities.get(itemPosition);
						// The save name uses the entry's own getPosition value, while loadImg
						// initialises the view with the adapter position.
						List<String> paths = correctDoodleView.saveToPic(Constants.FILE_NAME + info.getPosition());
						correctDoodleView.end();
						// Paths are applied only when exactly two come back: the first is the
						// mixed image and the second is the eraser layer, which loadImg checks on
						// the next build.
						if(paths != null && paths.size() == 2){
							info.setNativeMixUrl(paths.get(0));
							info.setNativeEraserUrl(paths.get(1));
						}
					}
					// The removal is queued on the main looper, so it runs on a later loop turn
					// rather than inside this call.
					Handler handler = new Handler(mContext.getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							container.removeView(view);
						}
					});
				}
			});
			thread.run();
		}
	}

	@Override
	public int getCount() {
		return entities.size() ;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching so the view can be tagged first and then added explicitly.
		View view = mInflater.inflate(R.layout.layout_correct_viewpager, container, false);
		CorrectInfoEntity.ImgInfo correctInfoEntity = entities.get(position);
		if(correctInfoEntity != null){
			// A null entry still produces an empty page so the page count stays equal to the list
			// size.
			loadImg(view, correctInfoEntity, position);
		}
		view.setTag(position);
		container.addView(view);
		return view;
	}

	/**
	 * 加载涂鸦图片
	 * @param view
	 * @param correctInfoEntity
	 * @param position
	 */
	private  void  loadImg(final View view, final CorrectInfoEntity.ImgInfo correctInfoEntity, final int position){
		final CorrectDoodleView correctDoodleView = (CorrectDoodleView) view.findViewById(R.id.dv_white);

		// The dialog stays up until a load chain ends, either in loadEraserBitmap or in a failure
		// callback.
		LoadingGifDialog.getInstance().show(mContext, null, true, false);
		//设置图片主题显示
		correctDoodleView.post(new Runnable() {
			@Override
			public void run() {
				int width = correctDoodleView.getWidth();
				correctDoodleView.setWidth(width);
				int heigth = correctDoodleView.getHeight();
				correctDoodleView.setHeigth(heigth);
				correctDoodleView.setEnableView(false);
				// load stays true unless a saved eraser file exists and is non-empty. For example,
				// a 0-byte saved file leaves load true, so the remote mix URL is used instead.
				boolean load = true;
				File file = null;
				String eraserPath = correctInfoEntity.getNativeEraserUrl();
				if(!TextUtils.isEmpty(eraserPath)){
					file = new File(eraserPath);
					if(file.exists() && file.length() > 0) {
						load = false;
					}
				}
				// Text is rendered only when there is no base URL; if both are empty, neither
				// branch runs.
				if(TextUtils.isEmpty(correctInfoEntity.getBaserUrl()) && !TextUtils.isEmpty(correctInfoEntity.getText())){
					drawTextBitmap(correctInfoEntity.getText(), load, file, correctInfoEntity, correctDoodleView, position);
				}else if(!TextUtils.isEmpty(correctInfoEntity.getBaserUrl())){
					final boolean finalLoad = load;
					final File finalFile = file;
					Glide.with(mContext).load(correctInfoEntity.getBaserUrl())
					.into(new SimpleTarget<GlideDrawable>() {
						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
							Bitmap resourceBitmap = BitmapUtil.drawableToBitmap(resource);
							int width = resourceBitmap.getWidth();
							int height = resourceBitmap.getHeight();
							// The view is measured from the image size before init, so getRadio
							// can then scale the paint size.
							correctDoodleView.initMeasue(width, height);
							int paintColor = mContext.getPAINT_COLOR();
							float paintSize = mContext.getPAINT_SIZE() * correctDoodleView.getRadio();
							correctDoodleView.init(CorrectDoodleView.Mode.BOTH, 0xFF888888, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);
							// Activity settings are applied after init, replacing the colour and
							// size passed to init and setting the current mode.
							initCorrectDoodleView(correctDoodleView);
							correctDoodleView.setImageView(resourceBitmap);
							loadEraserBitmap(finalLoad, finalFile, correctInfoEntity, correctDoodleView, position);
						}

						@Override
						public void onLoadFailed(Exception e, Drawable errorDrawable) {
							super.onLoadFailed(e, errorDrawable);
							int paintColor = mContext.getPAINT_COLOR();
							float paintSize = mContext.getPAINT_SIZE() * correctDoodleView.getRadio();
							correctDoodleView.init(CorrectDoodleView.Mode.BOTH, 0xFF888888, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);
							correctDoodleView.setEnableView(false);
							LoadingGifDialog.getInstance().dismiss();
						}
					});
				}
			}
		});
	}

	/**
	 * 生成文本bitmap
	 **/
	private void drawTextBitmap(String text, final boolean load, final File eraserFile,
									 final CorrectInfoEntity.ImgInfo correctInfoEntity, final CorrectDoodleView correctDoodleView,
									 final int position) {
		// Width takes the screen height and height the screen width; with a 1080×1920 screen the
		// bitmap is 1920×1080.
		BACK_BITMAP_WIDTH = ScreenUtil.screenHeight;
		BACK_BITMAP_HEIGHT = ScreenUtil.screenWidth;

		Bitmap bitmap = Bitmap.createBitmap((int)BACK_BITMAP_WIDTH, (int)BACK_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		TextPaint tp = new TextPaint();
		tp.setColor(Color.BLACK);
		tp.setStyle(Paint.Style.FILL_AND_STROKE);
		tp.setAntiAlias(true);
		float fontSize = 35;
		tp.setTextSize(fontSize);
		// Text wraps to the bitmap width at 35 px with single line spacing; lines that go past the
		// bitmap height fall outside it.
		StaticLayout myStaticLayout = new StaticLayout(text, tp, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
		myStaticLayout.draw(canvas);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		correctDoodleView.initMeasue(width, height);
		int paintColor = mContext.getPAINT_COLOR();
		float paintSize = mContext.getPAINT_SIZE() * correctDoodleView.getRadio();
		correctDoodleView.init(CorrectDoodleView.Mode.BOTH, 0xFF888888, paintColor, paintSize, mContext, Constants.FILE_NAME + position, this);
		correctDoodleView.setImageView(bitmap);
		initCorrectDoodleView(correctDoodleView);
		loadEraserBitmap(load, eraserFile, correctInfoEntity, correctDoodleView, position);
	}

	private void loadEraserBitmap(boolean load, File file, final CorrectInfoEntity.ImgInfo correctInfoEntity, final CorrectDoodleView correctDoodleView, final int position){
		DrawableTypeRequest<?> requestManager;
		// A remote overlay is wanted, but if there is no mix URL there is nothing to load, so the
		// dialog is closed here.
		if(load){
			if(TextUtils.isEmpty(correctInfoEntity.getMixUrl())){
				LoadingGifDialog.getInstance().dismiss();
				return;
			}
			requestManager = Glide.with(mContext).load(correctInfoEntity.getMixUrl());
		}else{
			// Skipping both caches makes each load read the file's current bytes rather than a
			// cached earlier copy; SIZE_ORIGINAL keeps its full resolution.
			requestManager = (DrawableTypeRequest<?>) Glide.with(mContext).load(file).skipMemoryCache(true).override(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL).diskCacheStrategy(DiskCacheStrategy.NONE);
		}
		requestManager.into(new SimpleTarget<GlideDrawable>() {
			@Override
			public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
				Bitmap resourceBitmap = BitmapUtil.drawableToBitmap(resource);
				// The loaded layer becomes the destination bitmap that erasing works against.
				correctDoodleView.setErasaDstBmp(resourceBitmap);
				LoadingGifDialog.getInstance().dismiss();
			}

			@Override
			public void onLoadFailed(Exception e, Drawable errorDrawable) {
				super.onLoadFailed(e, errorDrawable);
				// On failure the view is reinitialised with drawing disabled, matching the
				// base-image failure path.
				int paintColor = mContext.getPAINT_COLOR();
				float paintSize = mContext.getPAINT_SIZE() * correctDoodleView.getRadio();
				correctDoodleView.init(CorrectDoodleView.Mode.BOTH, 0xFF888888, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);
				correctDoodleView.setEnableView(false);
				LoadingGifDialog.getInstance().dismiss();
			}
		});
	}
	/**
	 * Copies enable state, colour and size from the activity. View type 0 selects path paint with
	 * mode 16, type 1 selects mode 16 for erasing, and type 2 selects path paint with mode 17; any
	 * other type leaves the mode unchanged.
	 */
	public void initCorrectDoodleView(CorrectDoodleView correctDoodleView){
		if(correctDoodleView != null) {
			correctDoodleView.setEnableView(mContext.isENABLE_DRAW());
			correctDoodleView.setPaintColor(mContext.getPAINT_COLOR());
			correctDoodleView.setPaintSize(mContext.getPAINT_SIZE());
			if (mContext.getCurrentViewtype() == 0) {
				correctDoodleView.setPaintType(ActionTypeEnum.Path.getValue());
				correctDoodleView.setMode(16);
			} else if(mContext.getCurrentViewtype() == 1){
				correctDoodleView.setMode(16);
				// The erase type is set only when the view is not already erasing, so an active
				// erase setting is kept.
				if(!correctDoodleView.isErase()) {
					correctDoodleView.setEraseType(25);
				}
			}else if(mContext.getCurrentViewtype() == 2){
				correctDoodleView.setPaintType(ActionTypeEnum.Path.getValue());
				correctDoodleView.setMode(17);
			}
		}
	}

	public View getmCurrentView() {
		return mCurrentView;
	}

	/**
	 * Returns the live map, so callers see later haveDrawed updates.
	 */
	public Map<String, Boolean> getHaveDraweds() {
		return haveDraweds;
	}

	@Override
	public void haveDrawed(String id, boolean isDrawed) {
		haveDraweds.put(id, isDrawed);
	}
}
