/*
 * Feeds a list view with rows that show one upload each: a thumbnail, a progress bar and a retry
 * button. setData takes a copy of the items and fixes the row count. getView inflates a row layout
 * only when no recycled view is given, and decodes each bitmap once, caching it on the ImgInfo.
 * Retry clicks read the row's ImgInfo from the button tag and pass it to the OnRetryCallback.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;

import com.veldatix.libs.http.Debug;
import com.veldatix.libs.http.ImgInfo;
import com.veldatix.libs.http.ImgManager;

import java.util.ArrayList;

public class UploagImgAdapter extends BaseAdapter implements View.OnClickListener {
	
	private ArrayList<ImgInfo> list = new ArrayList<ImgInfo>();
	private Context mContext;
	/**
	 * Row count fixed by the last setData, so changes to the caller's list appear only after
	 * setData is called again.
	 */
	private int count = 0;
	private Resources resource;
	private String packageName;
	private int id_iv_upload_img;
	private int id_bt_upload_retry;
	private int id_pb_upload_progress;

	private int rlayout(String key) {
		int id = resource.getIdentifier(key, "layout", packageName);
		return id;
	}

	private int rid(String key) {
		int id = resource.getIdentifier(key, "id", packageName);
		return id;
	}

	public UploagImgAdapter(Context ctx, ImgManager imgManager) {
		mContext = ctx;
		resource = mContext.getResources();
		packageName = mContext.getPackageName();
		id_iv_upload_img = rid("iv_upload_img");
		id_bt_upload_retry = rid("bt_upload_retry");
		id_pb_upload_progress = rid("pb_upload_progress");
	}

	public void setData(ArrayList<ImgInfo> list) {
		// Shallow copy: the list is separate but the ImgInfo objects are shared, so their progress
		// and upload state changes show on the next redraw.
		this.list = (ArrayList<ImgInfo>) list.clone();
		this.count = list.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	// 初始数据给每个子类
	public View getView(int i, View convertView, ViewGroup parent) {
		ImgInfo info = list.get(i);
		View v = convertView;
		// Only a newly inflated row is configured and given the click listener; recycled rows keep
		// both.
		if (convertView == null) {
			v = View.inflate(mContext, rlayout("layout_upload_img_item"), null);
			ScaleView iv = (ScaleView) v.findViewById(id_iv_upload_img);
			iv.fillScreenWidth(false);
			iv.fillScreenHeight(false);
			iv.setScalePolicy(2);
			iv.setCanvasColor(0);
			Button bt = (Button) v.findViewById(id_bt_upload_retry);
			bt.setOnClickListener(this);
		}
		Button bt = (Button) v.findViewById(id_bt_upload_retry);
		ScaleView iv = (ScaleView) v.findViewById(id_iv_upload_img);
		ProgressBar pb = (ProgressBar) v.findViewById(id_pb_upload_progress);
		// Decoded once and cached on the ImgInfo, so later binds of the same item reuse it.
		if (info.img == null) {
			info.img = BitmapFactory.decodeFile(info.fileName);
			Debug.i("ooo create bmp="+info.img);
		}
		// The tag is reset on each bind so a recycled row's retry button refers to the item now
		// shown.
		bt.setTag(info);
		// uploaded below 0 shows retry; 0, 1 and 2 hide it. Other values leave the button as the
		// recycled row had it.
		if (info.uploaded == 1) {
			bt.setVisibility(View.GONE);
		}else if (info.uploaded < 0) {
			bt.setVisibility(View.VISIBLE);
		}else if (info.uploaded == 2 || info.uploaded == 0) {
			bt.setVisibility(View.GONE);
		}  
		iv.setImage(info.img, info.degree, true);
		// Progress is measured against 1100, so info.progress 550 fills half the bar.
		pb.setMax(100 * 11);
		pb.setProgress(info.progress);
		return v;
	}
	
	public static interface OnRetryCallback{
		void retry(ImgInfo info);
	}
	
	private OnRetryCallback retryCallback;
	public void setOnRetryCallback(OnRetryCallback retryCallback){
		this.retryCallback = retryCallback;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Passes the tagged item to the callback; with no callback set the click is ignored.
		if(id == id_bt_upload_retry){
			if(retryCallback != null){
				ImgInfo info = (ImgInfo) v.getTag();
				retryCallback.retry(info);
			}
		}
	}
}
