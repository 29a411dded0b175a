/*
 * Turns a list of files into ViewPager pages, one inflated item_viewpager view per file, with the
 * image loaded by Glide. instantiateItem returns the page view itself as the key object. That is
 * why isViewFromObject compares by identity and destroyItem removes it with a cast. On the last
 * page of a multi-page list, a start button launches the main screen and finishes the hosting
 * activity.
 */
package com.veldatix.common_component_laucher.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.veldatix.common_component_laucher.R;
import com.veldatix.common_component_laucher.utils.BuildHelper;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

public class SecondViewPagerAdapter extends PagerAdapter {
    /**
     * Held as an Activity rather than a plain Context because the start button calls finish and
     * overridePendingTransition on it.
     */
    private Activity mContext;
    private LayoutInflater mInflater;
    private List<File> files;

    public SecondViewPagerAdapter(Activity context, List<File> files) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mInflater.inflate(R.layout.item_viewpager, container, false);
        ImageView iv_icom = (ImageView) view.findViewById(R.id.iv_icom);
        File fileitem = files.get(position);
        // A null entry still yields a page, with the image view left unloaded.
        if (fileitem != null) {
            Glide.with(mContext).load(fileitem).into(iv_icom);
        }

        // 如果是最后一页且不止一页 展示开始按钮
        if (position == getCount() - 1 && position != 0) {
            Button oneToLast = (Button) view.findViewById(R.id.btn_start);
            oneToLast.setVisibility(View.VISIBLE);
            oneToLast.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction("com.veldatix.main");
                    intent.addCategory((String) BuildHelper.getBuildConfigValue(mContext, "APPLICATION_ID"));
                    if (mContext.getPackageManager().resolveActivity(intent, 0) != null) {
                        mContext.startActivity(intent);
                        // finish comes before overridePendingTransition, and both run only when
                        // the intent resolved.
                        mContext.finish();
                        mContext.overridePendingTransition(0,0);
                    }
                }
            });
        }

        // The tag records the page index on the view.
        view.setTag(position);
        container.addView(view);
        return view;
    }

}
