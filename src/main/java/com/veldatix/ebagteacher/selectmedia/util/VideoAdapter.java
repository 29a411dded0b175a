/*
 * Shows the caller's videos as a four-column grid of square thumbnails and lets the user toggle
 * each one in the caller's selected list. The constructor sizes the cells from the screen width,
 * and getView binds a thumbnail and a tick icon to each cell. It also installs a click listener on
 * each cell. The listener refuses oversized files and applies CommUtils.COUNT_MAX only when
 * adding. It then changes the shared list in place, writes the new count back to the OK button's
 * tag and posts a message so the handler can update its totals.
 */
package com.veldatix.ebagteacher.selectmedia.util;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.veldatix.ebagteacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for videos, four per row, showing each video's thumbnail. A tap on the corner
 * button toggles selection and sends what = 769 with "videoSize" and "increment"; the running
 * count rides on the OK button's Integer tag as in ImageAdapter and AudioAdapter.
 */
public class VideoAdapter extends BaseAdapter {

    private Activity mActivity;

    private Context mContext;

    private List<VideoBean> mVideos;

    /**
     * Owned by the caller and changed in place. VideoBean defines no equals, so contains and
     * remove compare by identity, and this list must hold the same objects as mVideos.
     */
    private ArrayList<VideoBean> mSelectedVideos;

    private Handler mUIHandler;

    private AbsListView.LayoutParams itemLayoutParams;

    public VideoAdapter(Activity activity, Context context, List<VideoBean> videos,
            ArrayList<VideoBean> selectedVideos, Handler UIHandler) {
        mActivity = activity;
        mContext = context;
        mVideos = videos;
        mSelectedVideos = selectedVideos;
        mUIHandler = UIHandler;
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.sticky_item_horizontalSpacing);
        // Four columns have three gaps between them, plus 8 px. On a 1080 px screen with 8 px
        // spacing, each cell is (1080 - 24 - 8) / 4 = 262 px square.
        int itemWidth = (CommUtils.getWidthPixels(activity) - spacing * 3 - 8) / 4;
        itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
    }

    @Override
    public int getCount() {
        return mVideos.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is the file path, not the VideoBean.
        return mVideos.get(position).getFullPath();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A reused cell keeps its views, so everything below is rebound on each call,
            // including a fresh click listener for this position.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image, null);
        }
        convertView.setLayoutParams(itemLayoutParams);
        final VideoBean bean = mVideos.get(position);
        final ImageView select = (ImageView) convertView.findViewById(R.id.cb_image_select);
        ((ImageView) convertView.findViewById(R.id.iv_image)).setImageBitmap(bean.getBitmap());
        select.setImageResource(mSelectedVideos.contains(bean) ? R.drawable.pictures_selected : R.drawable.picture_unselected);
        select.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 10485760 bytes is 10 MB. A larger file is refused with a dialog before the count
                // or the list changes.
                if (bean.getVideoSize() > 10485760L) {
                    new Builder(mActivity).setTitle(null).setMessage("\u6587\u4ef6\u5927\u4e8e10M\u4e86\uff0c\u65e0\u6cd5\u4e0a\u4f20")
                            .setPositiveButton("OK", null).show().setCancelable(false);
                    return;
                }
                Button btn_ok = (Button) mActivity.findViewById(R.id.btn_ok);
                // The tag must already hold an Integer, or the unboxing fails.
                int count = (Integer) btn_ok.getTag();
                boolean increment = !mSelectedVideos.contains(bean);
                // The limit only blocks additions; a selected video can always be removed.
                if (increment && count == CommUtils.COUNT_MAX) {
                    new Builder(mActivity).setTitle(null).setMessage("\u6700\u591a\u53ea\u80fd\u9009\u62e9" + CommUtils.COUNT_MAX + "\u4e2a\u6587\u4ef6")
                            .setPositiveButton("\u6211\u77e5\u9053\u4e86", null).show().setCancelable(false);
                    return;
                }
                if (increment) {
                    mSelectedVideos.add(bean);
                    count++;
                } else {
                    mSelectedVideos.remove(bean);
                    count--;
                }
                select.setImageResource(increment ? R.drawable.pictures_selected : R.drawable.picture_unselected);
                btn_ok.setTag(count);
                // The message carries the size and the direction, so the handler can add or
                // subtract this video's bytes.
                Message msg = mUIHandler.obtainMessage(769);
                Bundle bundle = new Bundle();
                bundle.putLong("videoSize", bean.getVideoSize());
                bundle.putBoolean("increment", increment);
                msg.setData(bundle);
                mUIHandler.sendMessage(msg);
            }
        });
        return convertView;
    }
}
