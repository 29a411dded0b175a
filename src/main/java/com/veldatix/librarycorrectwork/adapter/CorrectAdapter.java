/*
 * Pages a list of image entries into a ViewPager, each page holding a CorrectDoodleView on which
 * the user marks up a background picture. instantiateItem inflates a page, and loadImg, once the
 * view has a size, builds the background from plain text, a base64 string or a URL. It then sizes
 * the doodle view to that background, applies the host activity's current pen settings and
 * overlays an eraser bitmap taken from a saved local file or a remote mix URL. destroyItem saves
 * the drawing to files and records their paths on the entry, so a later visit to the page reads
 * the local file instead of the remote one. One loading dialog is shown when a page starts loading
 * and dismissed when the loading chain finishes or fails.
 */
package com.veldatix.librarycorrectwork.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.librarycorrectwork.R;
import com.veldatix.librarycorrectwork.activity.CorrectPaintActivity;
import com.veldatix.librarycorrectwork.constants.Constants;
import com.veldatix.librarycorrectwork.entity.CorrectInfoEntity;
import com.veldatix.librarycorrectwork.utils.BitmapUtil;
import com.veldatix.librarycorrectwork.utils.ScreenUtil;
import com.veldatix.librarycorrectwork.view.CorrectDoodleView;
import com.veldatix.librarycorrectwork.view.LoadingGifDialog;
import com.veldatix.librarycorrectwork.whiteboard.ActionTypeEnum;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CorrectAdapter extends PagerAdapter implements CorrectDoodleView.HaveDrawCallBack {
    /**
     * Starting size of the text page bitmap; drawTextBitmap replaces both values with screen
     * dimensions each time it runs.
     */
    private float BACK_BITMAP_WIDTH = 600;
    private float BACK_BITMAP_HEIGHT = 600;
    //默认最大分辨率
    private float maxDrawBitmapSize = 1440;

    private LayoutInflater mInflater;
    private CorrectPaintActivity mContext;
    /**
     * Set by setPrimaryItem, so it stays null until the ViewPager first picks a primary page.
     */
    private View mCurrentView; //当前显示view
    private List<CorrectInfoEntity.ImgInfo> entities;

    /**
     * Keyed by the path a doodle view passes to haveDrawed; a repeated key keeps only the latest
     * flag.
     */
    private Map<String, Boolean> haveDraweds = new HashMap<>();

    private LoadingGifDialog loadingGifDialog;

    public CorrectAdapter(CorrectPaintActivity context, List<CorrectInfoEntity.ImgInfo> entities) {
        this.mContext = context;
        loadingGifDialog = new LoadingGifDialog();
        this.entities = entities;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (View) object;
    }

    /**
     * Returns the page the ViewPager last reported as primary, which lets the activity reach the
     * doodle view currently on screen.
     */
    public View getmCurrentView() {
        return mCurrentView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, Object object) {
        // Only View objects are handled, because instantiateItem returns the inflated page itself
        // as the key.
        if (object instanceof View) {
            final View view = (View) object;
            final CorrectDoodleView correctDoodleView = (CorrectDoodleView) view.findViewById(R.id.dv_white);
            // The drawing is saved on the UI thread before the page goes away. The view is removed
            // only after saveToPic and end() have finished with it.
            new Runnable() {
                @Override
                public void run() {
                    if (correctDoodleView != null) {
                        // The file name comes from the entry's own position value, while init is
                        // given the adapter position, so the two names match only when those
                        // numbers agree.
                        CorrectInfoEntity.ImgInfo entity = entities.get(position);
                        List<String> path = correctDoodleView.saveToPic(Constants.FILE_NAME + entity.getPosition());
                        //销毁绘图区域
                        correctDoodleView.end();
                        // A result of exactly two paths is read as mix image first and eraser
                        // image second; any other result leaves the entry's saved paths unchanged.
                        if (path != null && path.size() == 2) {
                            entity.setNativeMixUrl(path.get(0));
                            // Storing the eraser path here is what lets loadImg find an existing
                            // local file when this page is instantiated again.
                            entity.setNativeEraserUrl(path.get(1));
                        }
                    }

                    //移除view需回到主线程执行
                    Handler handler = new Handler(mContext.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            container.removeView(view);
                        }
                    });
                }
            }.run();

        }
    }


    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The inflated page is its own key, so identity comparison is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mInflater.inflate(R.layout.layout_correct_viewpager, container, false);
        CorrectInfoEntity.ImgInfo correctInfoEntity = entities.get(position);
        if (correctInfoEntity != null) {
            loadImg(view, correctInfoEntity, position);
        }
        // The position tag lets callers find a page by index among the ViewPager's children.
        view.setTag(position);
        container.addView(view);
        return view;
    }


    private void loadImg(final View view, final CorrectInfoEntity.ImgInfo correctInfoEntity, final int position) {
        final CorrectDoodleView correctDoodleView = (CorrectDoodleView) view.findViewById(R.id.dv_white);
        // The dialog is shared by all pages, so one page that finishes loading dismisses it even
        // while a neighbouring page is still loading.
        loadingGifDialog.show(mContext, null, true, false);
        // Posting delays the size read until a later turn of the UI message queue, when the newly
        // added page has normally been laid out; read right after inflation, width and height
        // would be 0.
        correctDoodleView.post(new Runnable() {
            @Override
            public void run() {
                int width = correctDoodleView.getWidth();
                int height = correctDoodleView.getHeight();
                correctDoodleView.setWidth(width);
                correctDoodleView.setHeigth(height);
                // Drawing stays off until a background has been set; initCorrectDoodleView later
                // applies the activity's enable flag, and the failure paths leave it off.
                correctDoodleView.setEnableView(false);
                boolean needLoadMixFile = true;
                File mixFile = null;
                String eraserPath = correctInfoEntity.getNativeEraserUrl();
                // The local eraser file is used only if it exists and is non-empty; otherwise
                // loadEraserBitmap falls back to the remote mix URL.
                if(!TextUtils.isEmpty(eraserPath)) {
                    mixFile = new File(eraserPath);
                    if(!mixFile.exists() || mixFile.length()<=0){
                        needLoadMixFile = true;
                    }else{
                        needLoadMixFile = false;
                    }
                }
                // The sources are tried in this order: text when there is no URL, then base64 when
                // there is no URL, then the URL. An entry with a URL always loads the URL, even if
                // text or base64 is also set.
                if (TextUtils.isEmpty(correctInfoEntity.getBaserUrl()) && !TextUtils.isEmpty(correctInfoEntity.getText())) {
                    drawTextBitmap(correctInfoEntity.getText(),needLoadMixFile,mixFile,correctInfoEntity, correctDoodleView, position);
                } else if (TextUtils.isEmpty(correctInfoEntity.getBaserUrl()) && !TextUtils.isEmpty(correctInfoEntity.getBase64())){
                    drawBase64Bitmap(correctInfoEntity.getBase64(),needLoadMixFile,mixFile,correctInfoEntity, correctDoodleView, position);
                }else if(!TextUtils.isEmpty(correctInfoEntity.getBaserUrl())){
                    final File finalMixFile = mixFile;
                    final boolean finalNeedLoadMixFile = needLoadMixFile;
                    Glide.with(mContext).load(correctInfoEntity.getBaserUrl()).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                            int bitmapWidth = resource.getWidth();
                            int bitmapHeight = resource.getHeight();

                            //超过了最大的分辨率，进行精度压缩
                            int max = Math.max(bitmapWidth, bitmapHeight);
                            float scaleValue = 1;

                            // Only larger images are shrunk. For example, 2880x1920 gives max
                            // 2880, scale 1440/2880 = 0.5 and a 1440x960 bitmap, while 1200x800
                            // keeps scale 1.
                            if (max > maxDrawBitmapSize) {
                                scaleValue = maxDrawBitmapSize / max;
                                Matrix matrix = new Matrix();
                                matrix.postScale(scaleValue, scaleValue);
                                Bitmap bitmap = Bitmap.createBitmap(resource, 0,
                                        0, bitmapWidth, bitmapHeight, matrix, false);

                                bitmapWidth = bitmap.getWidth();
                                bitmapHeight = bitmap.getHeight();
                                resource = bitmap;

                                // The scale is stored on the view so loadEraserBitmap can shrink
                                // the overlay by the same factor and keep it aligned with the
                                // background.
                                correctDoodleView.setOriginalScale(scaleValue);

                            }else{
                                correctDoodleView.setOriginalScale(scaleValue);
                            }
                            Log.e("BitmapSizeB", bitmapWidth + "," + bitmapHeight);
                            //计算白板的尺寸
                            correctDoodleView.initMeasue(bitmapWidth, bitmapHeight);

                            int paintColor = mContext.getPaintColor();
                            float paintSize = mContext.getPaintSize() * correctDoodleView.getRadio();
                            //传入最新的笔触大小
                            correctDoodleView.init(CorrectDoodleView.Mode.BOTH, Color.GRAY, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);

                            // Pen colour, size, mode and enable state are copied from the
                            // activity, so a page created later matches the tool the user
                            // currently has selected.
                            initCorrectDoodleView(correctDoodleView);

                            correctDoodleView.setImageView(resource);
                            loadEraserBitmap(finalNeedLoadMixFile, finalMixFile, correctInfoEntity, correctDoodleView, position);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                            int paintColor = mContext.getPaintColor();
                            float paintSize = mContext.getPaintSize() * correctDoodleView.getRadio();
                            //传入最新的笔触大小
                            correctDoodleView.init(CorrectDoodleView.Mode.BOTH, Color.GRAY, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);
                            correctDoodleView.setEnableView(false);
                            loadingGifDialog.dismiss();
                        }
                    });
                }

            }
        });

    }


    private void drawTextBitmap(String text, boolean needLoadMixFile, File mixFile, CorrectInfoEntity.ImgInfo correctInfoEntity,
                                CorrectDoodleView correctDoodleView, int position) {
        // The page takes the screen height as its width and the screen width as its height.
        BACK_BITMAP_WIDTH = ScreenUtil.screenHeight;
        BACK_BITMAP_HEIGHT = ScreenUtil.screenWidth;
        Bitmap bitmap = Bitmap.createBitmap((int) BACK_BITMAP_WIDTH, (int) BACK_BITMAP_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setAntiAlias(true);

        textPaint.setTextSize(ScreenUtil.dip2px(25));

        // The text wraps at the canvas width and is drawn from the top; text taller than the
        // bitmap is cut off at the bottom edge.
        StaticLayout sl = new StaticLayout(text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        sl.draw(canvas);

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        correctDoodleView.initMeasue(bitmapWidth, bitmapHeight);

        int paintColor = mContext.getPaintColor();
        float paintSize = mContext.getPaintSize() * correctDoodleView.getRadio();
        //传入最新的笔触大小
        correctDoodleView.init(CorrectDoodleView.Mode.BOTH, Color.GRAY, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);

        correctDoodleView.setImageView(bitmap);
        // Text pages are not rescaled, so any overlay is used at its loaded size.
        correctDoodleView.setOriginalScale(1);
        initCorrectDoodleView(correctDoodleView);
        Log.e("BitmapSizeT", bitmapWidth + "," + bitmapHeight);
        loadEraserBitmap(needLoadMixFile, mixFile, correctInfoEntity, correctDoodleView, position);
    }

    private void drawBase64Bitmap(String base64,boolean needLoadMixFile, File mixFile, CorrectInfoEntity.ImgInfo correctInfoEntity,
                                CorrectDoodleView correctDoodleView, int position){
        Bitmap base64Bitmap = BitmapUtil.base64ToBitmap(base64);
        int bitmapWidth = base64Bitmap.getWidth();
        int bitmapHeight = base64Bitmap.getHeight();

        //按最大分辨率缩放
        int max = Math.max(bitmapWidth, bitmapHeight);
        // Unlike the URL path, the image is always scaled so its longer side becomes 1440, which
        // enlarges small images. For example, 720x480 gives scale 2 and a 1440x960 bitmap.
        float scaleValue = maxDrawBitmapSize / max;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleValue, scaleValue);
        Bitmap bitmap = Bitmap.createBitmap(base64Bitmap, 0,
                0, bitmapWidth, bitmapHeight, matrix, false);

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        correctDoodleView.setOriginalScale(scaleValue);
        //计算白板的尺寸
        correctDoodleView.initMeasue(bitmapWidth, bitmapHeight);

        int paintColor = mContext.getPaintColor();
        float paintSize = mContext.getPaintSize() * correctDoodleView.getRadio();
        //传入最新的笔触大小
        correctDoodleView.init(CorrectDoodleView.Mode.BOTH, Color.GRAY, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);

        correctDoodleView.setImageView(bitmap);

        initCorrectDoodleView(correctDoodleView);
        Log.e("BitmapSizeT", bitmapWidth + "," + bitmapHeight);
        loadEraserBitmap(needLoadMixFile, mixFile, correctInfoEntity, correctDoodleView, position);
    }


    private void loadEraserBitmap(boolean needLoadMixFile, File mixFile, CorrectInfoEntity.ImgInfo correctInfoEntity, final CorrectDoodleView correctDoodleView, final int position) {
        DrawableTypeRequest drawableTypeRequest;
        if(needLoadMixFile){
            // With no local file and no remote mix URL there is nothing to overlay, so loading
            // ends here with the background alone.
            if(TextUtils.isEmpty(correctInfoEntity.getMixUrl())){
                loadingGifDialog.dismiss();
                return;
            }else{
                drawableTypeRequest = Glide.with(mContext).load(correctInfoEntity.getMixUrl());
            }
        }else {
            // Memory and disk caching are skipped so that a file rewritten by destroyItem at the
            // same path is read fresh rather than served from the cache.
            drawableTypeRequest = (DrawableTypeRequest) Glide.with(mContext).load(mixFile).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);
        }
        drawableTypeRequest.asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                int mixWidth = resource.getWidth();
                int mixHeight = resource.getHeight();
                Matrix matrix = new Matrix();
                float scale = correctDoodleView.getOriginalScale();
                // The overlay is scaled by the background's factor. For example, with scale 0.5 a
                // 2880x1920 mix becomes 1440x960, matching the shrunk background. The same factor
                // is applied to a local file read back from disk.
                matrix.postScale(scale, scale);
                Bitmap createBitmap = Bitmap.createBitmap(resource, 0,
                        0, mixWidth, mixHeight, matrix, false);
                Log.e("BitmapSizeE", createBitmap.getWidth() + "," + createBitmap.getHeight());
                correctDoodleView.setErasaDstBmp(createBitmap);
                loadingGifDialog.dismiss();
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                super.onLoadFailed(e, errorDrawable);
                int paintColor = mContext.getPaintColor();
                float paintSize = mContext.getPaintSize() * correctDoodleView.getRadio();
                //传入最新的笔触大小
                correctDoodleView.init(CorrectDoodleView.Mode.BOTH, Color.GRAY, paintColor, paintSize, mContext, Constants.FILE_NAME + position, CorrectAdapter.this);
                correctDoodleView.setEnableView(false);
                loadingGifDialog.dismiss();
            }
        });
    }

    /**
     * Public so the activity can push a changed tool or colour onto an already loaded page, as
     * well as during page setup.
     */
    public void initCorrectDoodleView(CorrectDoodleView correctDoodleView) {
        if (correctDoodleView != null) {
            correctDoodleView.setEnableView(mContext.isEnableDraw());

            correctDoodleView.setPaintColor(mContext.getPaintColor());

            correctDoodleView.setPaintSize(mContext.getPaintSize());

            // 16、17 为白板的模式值
            if (mContext.getCurrentViewType() == 0) {
                correctDoodleView.setPaintType(ActionTypeEnum.Path.getValue());
                correctDoodleView.setMode(16);
            } else if (mContext.getCurrentViewType() == 1) {
                correctDoodleView.setMode(16);
                // The erase type is set only when the view is not already erasing, so a current
                // erase setting is kept.
                if (!correctDoodleView.isErase()) {
                    correctDoodleView.setEraseType(25);
                }
            } else if (mContext.getCurrentViewType() == 2) {
                correctDoodleView.setPaintType(ActionTypeEnum.Path.getValue());
                correctDoodleView.setMode(17);
            }
        }
    }

    public Map<String, Boolean> getHaveDraweds() {
        return haveDraweds;
    }

    @Override
    public void haveDrawed(String path, boolean haveDrawed) {
        // Called by each doodle view's drawn-state callback, which is registered through the
        // CorrectAdapter.this argument passed to init.
        haveDraweds.put(path, haveDrawed);
    }
}
