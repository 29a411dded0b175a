/*
 * Backs a grid of image thumbnails with four columns. Each cell has a square thumbnail loaded from
 * the local file and a toggle icon. The toggle adds or removes the ImageBean in the caller's
 * shared selection list, adjusts the Integer count tag on the activity's btn_ok, and sends message
 * 257 with "increment", "count" and "imgSize" extras to the UI handler. Tapping the thumbnail
 * starts GallaryActivity for result with request code 2333 and passes it the count, selection
 * state, path and size. Before starting, it stores the cell's toggle view and bean as keyed tags
 * on btn_ok and tv_info.
 */
package com.veldatix.ebagteacher.selectmedia.util;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import com.veldatix.ebagteacher.R;
import com.veldatix.ebagteacher.selectmedia.GallaryActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private Bitmap bmp;

    private Context mContext;

    private Button btn_ok;

    private Activity mActivity;

    private ImageLoader mImageLoaer;

    private List<ImageBean> mImages;

    private ArrayList<ImageBean> mSelectedImages;

    private Handler mUIHandler;

    /**
     * Side length in pixels of each square cell, computed once from the screen width.
     */
    private int itemWidth;

    /**
     * Column count; used by setItemWidth, which the constructor calls, so it must be initialised
     * before that call.
     */
    private int horizentalNum = 4;

    private AbsListView.LayoutParams itemLayoutParams;

    private long imageSize;

    private TextView tv_info;

    /**
     * Shows placeholder images while loading and on failure, caches in memory, and decodes as
     * RGB_565.
     */
    DisplayImageOptions defaultDisplayImageOptions;

    public ImageAdapter(Activity activtiy, Context context, int screenWidth, List<ImageBean> aImages,
            ArrayList<ImageBean> selectedImages, Handler UIHandler, ImageLoader imageLoaer) {
        this.mContext = context;
        mImages = aImages;
        this.mUIHandler = UIHandler;
        this.mSelectedImages = selectedImages;
        // Needs mContext, which is set above, to read the spacing dimension.
        setItemWidth(screenWidth);
        mActivity = activtiy;

        this.mImageLoaer = imageLoaer;
        defaultDisplayImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_picture_loading)
                .showImageOnFail(R.drawable.ic_picture_loadfailed).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Subtracts the gaps between columns plus 8 px, then splits the rest evenly. For a 1080 px
     * screen with 8 px spacing: (1080 − 24 − 8) / 4 = 262.
     */
    private void setItemWidth(int screeenWidth) {
        int horizentalSpacing = mContext.getResources().getDimensionPixelSize(R.dimen.sticky_item_horizontalSpacing);
        itemWidth = (screeenWidth - horizentalSpacing * (horizentalNum - 1) - 8) / horizentalNum;
        itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public Object getItem(int position) {
        return mImages.get(position).getFullPath();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_image, null);
            holder = new ViewHolder();
            holder.mImageView = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.mImageView.setMaxWidth(itemWidth);
            holder.mImageView.setMaxHeight(itemWidth);
            holder.mImageButton = (ImageView) convertView.findViewById(R.id.cb_image_select);
            // Scales the toggle icon to 52/177 of the cell width; a 262 px cell gives 76 px after
            // truncation.
            int size = (int) (itemWidth / 177.0f * 52.0f);
            holder.mImageButton.setMinimumWidth(size);
            holder.mImageButton.setMinimumHeight(size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Applied on every bind so recycled cells also stay square.
        convertView.setLayoutParams(itemLayoutParams);

        btn_ok = (Button) mActivity.findViewById(R.id.btn_ok);
        tv_info = (TextView) mActivity.findViewById(R.id.tv_info);
        final ImageBean tmpBean = mImages.get(position);
        final ViewHolder tmpHolder = holder;
        holder.mImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, GallaryActivity.class);

                // Brings an existing GallaryActivity instance forward instead of stacking a new
                // one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                Bundle bundle = new Bundle();
                // Unboxes the count tag, so btn_ok must already carry an Integer.
                bundle.putInt("count", (Integer) btn_ok.getTag());
                bundle.putBoolean("selected", mSelectedImages.contains(tmpBean));

                bundle.putString("path", mImages.get(position).getFullPath());
                bundle.putBoolean("overSize", tmpBean.getPicSize() > 10485760L);
                bundle.putLong("size", tmpBean.getPicSize());
                intent.putExtra("bundle", bundle);
                // Keyed tags live apart from the plain tag that holds the count, so that tag is
                // left intact.
                btn_ok.setTag(R.id.tv_info, tmpHolder.mImageButton);
                tv_info.setTag(R.id.btn_ok, tmpBean);
                mActivity.startActivityForResult(intent, 2333);
            }
        });

        holder.mImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // files over 10 MB cannot be uploaded
                if (tmpBean.getPicSize() > 10485760L) {
                    new Builder(mActivity).setTitle(null).setMessage("\u6587\u4ef6\u5927\u4e8e10M\u4e86\uff0c\u65e0\u6cd5\u4e0a\u4f20")
                            .setPositiveButton("OK", null).show().setCancelable(false);
                    return;
                }
                int count = (Integer) btn_ok.getTag();
                // Selection membership, not icon state, decides whether this tap adds; the cap
                // only blocks adding.
                if (count == CommUtils.COUNT_MAX && !mSelectedImages.contains(tmpBean)) {
                    new Builder(mActivity).setTitle(null).setMessage("\u6700\u591a\u53ea\u80fd\u9009\u62e9" + CommUtils.COUNT_MAX + "\u4e2a\u6587\u4ef6")
                            .setPositiveButton("\u6211\u77e5\u9053\u4e86", null).show().setCancelable(false);
                    return;
                }
                Message msg = mUIHandler.obtainMessage();

                Bundle bundle = new Bundle();
                // The icon is switched at once; the list and tag counter change in the same step.
                if (!mSelectedImages.contains(tmpBean)) {
                    tmpHolder.mImageButton.setImageResource(R.drawable.pictures_selected);
                    mSelectedImages.add(tmpBean);
                    imageSize = tmpBean.getPicSize();
                    bundle.putBoolean("increment", true);
                    count++;
                } else {
                    tmpHolder.mImageButton.setImageResource(R.drawable.picture_unselected);
                    mSelectedImages.remove(tmpBean);
                    imageSize = tmpBean.getPicSize();
                    bundle.putBoolean("increment", false);
                    count--;
                }
                btn_ok.setTag(count);
                // The "count" extra is taken from the list size, while the tag moves by one.
                bundle.putInt("count", mSelectedImages.size());
                bundle.putLong("imgSize", imageSize);
                msg.setData(bundle);
                msg.what = 257;
                mUIHandler.sendMessage(msg);
            }
        });

        // The icon is reset from the selection on every bind, since recycled cells keep the old
        // image.
        if (mSelectedImages.contains(tmpBean)) {
            holder.mImageButton.setImageResource(R.drawable.pictures_selected);
        } else {
            holder.mImageButton.setImageResource(R.drawable.picture_unselected);
        }
        ImageSize imageSize = new ImageSize(282, 141);
        mImageLoaer.displayImage("file://" + mImages.get(position).getFullPath(), holder.mImageView,
                defaultDisplayImageOptions);
        return convertView;
    }

    private final class ViewHolder {
        ImageView mImageView;
        ImageView mImageButton;
    }
}
