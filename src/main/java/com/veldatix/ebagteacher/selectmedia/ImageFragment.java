/*
 * Lists JPEG, PNG and GIF images from external media storage in a grid and keeps a running total
 * of the selected image sizes. onCreate prepares the shared ImageLoader once. onActivityCreated
 * finds the grid and starts a background MediaStore query that fills mImages with one ImageBean
 * per row. Message 256 then dismisses the progress dialog and binds an ImageAdapter that shares
 * the selection list, handler and loader. Selection changes arrive as SELECT_IMG messages, whose
 * imgSize and increment values adjust the total stored as tv_info's tag.
 */
package com.veldatix.ebagteacher.selectmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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
import com.veldatix.ebagteacher.selectmedia.util.ImageAdapter;
import com.veldatix.ebagteacher.selectmedia.util.ImageBean;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageFragment extends Fragment {
	private GridView gv_images;
	
	// 存放所有的图片
	private List<ImageBean> mImages = new ArrayList<ImageBean>();

	/**
	 * Message code for a selection change; it is distinct from the load-finished code 256.
	 */
	protected static final int SELECT_IMG = 0x101;

	private ProgressDialog mProgressDialog;

	private Activity mActivity;

	private ArrayList<ImageBean> mSelectedImages;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 256:
					// ==========隐藏进度条==========
					mProgressDialog.dismiss();
					
					// The adapter gets this fragment's handler, so its SELECT_IMG messages come
					// back to the case below. It also gets the ImageLoader prepared in onCreate
					// and the value from CommUtils.getWidthPixels.
					ImageAdapter imageAdapter = new ImageAdapter(mActivity, mActivity.getApplicationContext(), CommUtils.getWidthPixels(mActivity), mImages, mSelectedImages, handler, imageLoader);
					gv_images.setAdapter(imageAdapter);
					break;
				case SELECT_IMG:
					int count = msg.getData().getInt("count");
					
					long imgSize = msg.getData().getLong("imgSize");
					Boolean increment = msg.getData().getBoolean("increment");
					TextView tv_info = (TextView) getActivity().findViewById(
							R.id.tv_info);
					// This needs a Long tag already set on tv_info under R.id.tv_info. Example: a
					// total of 5000, imgSize 2000 and increment true gives 7000.
					long totalSize = (Long) tv_info.getTag(R.id.tv_info);
					
					if (increment) {
						totalSize += imgSize;
					} else {
						totalSize -= imgSize;
					}
					
					tv_info.setTag(R.id.tv_info, totalSize);
					
					tv_info.setText("已选:"
							+ Formatter.formatFileSize(
									mActivity.getApplicationContext(), totalSize));
					break;
			}
		}
	};
	private ImageLoader imageLoader;

	public ImageFragment() {
		mSelectedImages = new ArrayList<ImageBean>();
	}

	public ImageFragment(ArrayList<ImageBean> selectedImages) {
		mSelectedImages = selectedImages;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.image_layout, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
		

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 初始化ImageLoader
		initImageLoader();
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 准备界面
		gv_images = (GridView) getActivity().findViewById(R.id.gv_image_gridview);
		
		// Relies on mActivity from onAttach and on gv_images from the line above.
		getImage();// 获取图片数据和大小
	}

	
	/**
	 * Builds a configuration with a 20 MB memory cache (20*1024*1024 bytes) and 8 loader threads.
	 * It is applied only if the process-wide singleton is not yet initialised; otherwise the
	 * existing configuration stays in force.
	 */
	private void initImageLoader() {
		ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(mActivity.getApplicationContext())
		.memoryCacheSize(20 * 1024 * 1024)
		.threadPoolSize(8)
		.build();
		
		imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited()) {
			// 初始化ImageLoader
			imageLoader.init(configuration);
		}
	}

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

	/**
	 * 获取所有图片...
	 */
	private void getImage() {
		// 显示进度条
		mProgressDialog = ProgressDialog.show(mActivity,
				null, "正在加载");
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> imgs = new ArrayList<String>();
				ContentResolver resolver = mActivity.getContentResolver();
				// Uses placeholders, so the three MIME types are bound from the selection-argument
				// array below.
				String sql = MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?";
				// Sorted by DATE_MODIFIED with no DESC, so the oldest images come first.
				Cursor cursor = resolver
						.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] {
										MediaStore.Images.Media._ID,
										MediaStore.Images.Media.DATA,
										MediaStore.Images.Media.MIME_TYPE },
								sql, new String[] { "image/jpeg", "image/png",
										"image/gif" },
								MediaStore.Images.Media.DATE_MODIFIED);

				while (cursor != null && cursor.moveToNext()) {
					// 全路径
					String fullPath = cursor.getString(1);
					
					// 大小
					File file = new File(fullPath);
					// The size is read from disk instead of a MediaStore column; File.length
					// returns 0 when the file does not exist.
					long length = file.length();
					
					String folderPath = file.getParent();
					
					// 将图片全路径添加到图片集合中
					ImageBean imagebean = new ImageBean();
					imagebean.setFullPath(fullPath);
					imagebean.setPicSize(length);
					imagebean.setFolderPath(folderPath);
					// mImages is filled on the worker thread and handed to the adapter only after
					// message 256.
					mImages.add(imagebean);
				}
				if (cursor != null) cursor.close();
				// Sent even when the query returned null, so the dialog is dismissed and an empty
				// grid is bound.
				handler.sendEmptyMessage(256);
			}
		}).start();
	}
}
