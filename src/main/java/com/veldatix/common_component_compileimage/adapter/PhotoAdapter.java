/*
 * Pages through a list of ImageEntity files in a ViewPager, and Glide loads each page's image from
 * the entity's file path. Each page's view is also its key object. POSITION_NONE makes the pager
 * rebuild every page on notifyDataSetChanged. setPrimaryItem records the page in view, which
 * getmCurrentView then returns.
 */
package com.veldatix.common_component_compileimage.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.entity.ImageEntity;

import java.io.File;
import java.util.List;

/**
 * One full-screen picture per page (item_photo, its ZoomImageView iv_photo).
 */
public class PhotoAdapter extends PagerAdapter {
    private final Context mContext;
    private final List<ImageEntity> mImages;
    /**
     * Null until the pager first calls setPrimaryItem; after that, the view of the page currently
     * shown.
     */
    private View mCurrentView;

    public PhotoAdapter(Context context, List<ImageEntity> images) {
        mContext = context;
        mImages = images;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's view as its key, so the key and the view are the same
        // object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_photo, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_photo);
        // An edited picture keeps no cached copy, so the edit shows at once.
        Glide.with(mContext).load(new File(mImages.get(position).getFilePath()))
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so it can be cast and removed directly.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentView = (View) object;
    }

    /** Pages are made again on notifyDataSetChanged, so an edited picture is shown. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public View getmCurrentView() {
        return mCurrentView;
    }
}
