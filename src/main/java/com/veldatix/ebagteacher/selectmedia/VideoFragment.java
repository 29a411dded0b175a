/*
 * Shows every mp4, flv or f4v video from MediaStore as a thumbnail grid that the user can select
 * from. Once the activity exists, getVideo shows a progress dialog and starts a background thread
 * that queries the videos, builds a VideoBean with a thumbnail for each, and then sends message
 * 768. The main-thread handler answers that message by dismissing the dialog and attaching a
 * VideoAdapter that receives the loaded list, the selection list and the handler itself. Message
 * 769 adds or subtracts a video's size from the activity's Long total on tv_info and refreshes the
 * label.
 */
package com.veldatix.ebagteacher.selectmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.veldatix.ebagteacher.R;
import com.veldatix.ebagteacher.selectmedia.util.CommUtils;
import com.veldatix.ebagteacher.selectmedia.util.VideoAdapter;
import com.veldatix.ebagteacher.selectmedia.util.VideoBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 展现所有的视频
 */
public class VideoFragment extends Fragment {

	private GridView gv_videos;

	/**
	 * Filled only by the loader thread; the adapter receives it after message 768, which is sent
	 * once the loop has ended.
	 */
	private List<VideoBean> mVideos = new ArrayList<VideoBean>();
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private ArrayList<VideoBean> mSelectedVideoList;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, the main
	 * thread here, so the view updates below run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 768:
				mProgressDialog.dismiss();
				//当数据获取完成后启用适配器
				gv_videos.setAdapter(new VideoAdapter(mActivity,
						mActivity.getApplicationContext(), mVideos,mSelectedVideoList,handler));

				break;
			case 769:
				// The message data must carry "videoSize" and "increment"; a true increment adds
				// the size and false subtracts it.
				long videoSize = msg.getData().getLong("videoSize");
				Boolean recyclerViewItemChecked = msg.getData().getBoolean("increment");
				TextView tv_tatol= getActivity().findViewById(R.id.tv_info);

				// The cast needs the Long tag that SelectMediaActivity places on tv_info at
				// start-up.
				long sizeTemp= (long) tv_tatol.getTag(R.id.tv_info);
				if(recyclerViewItemChecked){
					sizeTemp+=videoSize;
				}else{
					sizeTemp-=videoSize;
				}
				tv_tatol.setTag(R.id.tv_info,sizeTemp);
				String sizeString = Formatter.formatFileSize(mActivity.getApplicationContext(), sizeTemp);//字节换需要的单位
				tv_tatol.setText("已选:"+sizeString);
				break;
			}
		}
	};


	/**
	 * Holding the caller's list, not a copy, is what lets the activity read this fragment's
	 * selections.
	 */
	public VideoFragment(ArrayList<VideoBean> mSelectedVideoList) {
		this.mSelectedVideoList=mSelectedVideoList;
	}

	/**
	 * With this constructor the fragment gets its own empty list, so its selections are not shared
	 * with the activity.
	 */
	public VideoFragment() {
		this.mSelectedVideoList=new ArrayList<VideoBean>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_layout, container, false);// 参数意义：布局资源，父容器，是否由父容器管理
		return view;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the loader thread and the handler, which use it for the content resolver and
		// adapter contexts.
		this.mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The grid is looked up through the activity, so it must already be in the window by this
		// point.
		gv_videos = getActivity().findViewById(R.id.gv_gridview);
		//部分视频没有mp4结尾
		//一般mp4视频有:mp4,flv,f4v视频
		getVideo();

	}

	/**
	 * 获取视频功能
	 */
	private void getVideo() {
		mProgressDialog= ProgressDialog.show(mActivity,null,"正在加载");
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				// 按时间升序排序
				Cursor cursor = mActivity.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {
								MediaStore.Video.Media.SIZE,
								MediaStore.Video.Media.DATA,
								MediaStore.Video.Media.MIME_TYPE,
								MediaStore.Video.Media.DURATION
						},
						MediaStore.Video.Media.MIME_TYPE + "=? or "+ MediaStore.Video.Media.MIME_TYPE + "=? or "+ MediaStore.Video.Media.MIME_TYPE + "=?",
						new String[]{
								"video/mp4","video/flv","video/f4v"
						},  MediaStore.Images.Media.DATE_MODIFIED );
				// Thumbnail side for four columns with three gaps; e.g. a 1080 px screen with 16
				// px spacing gives (1080 - 48) / 4 = 258.
				int width = (CommUtils.getWidthPixels(mActivity) - getResources().getDimensionPixelSize(R.dimen.sticky_item_horizontalSpacing) * 3) / 4;
				while (cursor != null && cursor.moveToNext()) {
					// 获取视频的路径
					String path = cursor.getString(1);
					File file = new File(path);
					long size=file.length();
					String folderPath = file.getParent();
					String mime_type=cursor.getString(2);
					long videoLength=cursor.getLong(3);
					//通过 createVideoThumbnail 方法创建缩略图，这个方法内部通过getFrameAtTime获取第一帧图片，
					// 所以很耗时。使用卡顿优化时需要先把它放到子线程，或者做一个缓存，不要每次都调用此方法。
					//ThumbnailUtils.extractThumbnail  画质好一点
					Bitmap bitmap = ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND), width, width, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
					VideoBean video = new VideoBean();
					video.setFullPath(path);
					video.setVideoSize(size);
					video.setFolderPath(folderPath);
					video.setBitmap(bitmap);
					video.setMime_type(mime_type);
					video.setVideoLength(videoLength);
					mVideos.add(video);
				}
				if (cursor != null) cursor.close();
				handler.sendEmptyMessage(768);
			}
		}).start();
	}

	/**
	 * The lifecycle overrides from here to the end only delegate to the superclass.
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
