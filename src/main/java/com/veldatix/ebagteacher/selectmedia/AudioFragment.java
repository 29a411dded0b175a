/*
 * Lists every audio file in external media storage and keeps a running total of the selected
 * files' sizes. Once the activity is created, it shows a progress dialog and queries MediaStore on
 * a background thread, filling mAudios with one AudioBean per row. Message 512 then dismisses the
 * dialog and binds an AudioAdapter on the main thread. The adapter gets this fragment's handler,
 * and message 513 carries an audio size and an increment flag. These adjust the total stored as
 * the tv_info view's tag, which is shown as formatted text.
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
import android.widget.ListView;
import android.widget.TextView;

import com.veldatix.ebagteacher.R;
import com.veldatix.ebagteacher.selectmedia.util.AudioAdapter;
import com.veldatix.ebagteacher.selectmedia.util.AudioBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioFragment extends Fragment {
	private Activity mActivity;
	private static final String TAG = "AudioFragment";

	private List<AudioBean> mAudios = new ArrayList<AudioBean>();
	private ListView lv_audio;
	/**
	 * Shared with AudioAdapter; the one-argument constructor reuses the caller's selection list,
	 * while the no-argument one starts with an empty list.
	 */
	private ArrayList<AudioBean> mSelectedAudios;

	/**
	 * Created in a field initialiser with no Looper argument, so it handles messages on the thread
	 * that built the fragment.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
					case 512:
						mProgressDialog.dismiss();
						lv_audio.setAdapter(new AudioAdapter(mActivity, mActivity,
								mAudios, mSelectedAudios, handler));
						break;
					case 513:
						long audioSize = msg.getData().getLong("audioSize");
						Boolean increment = msg.getData().getBoolean("increment");
						TextView tv_info = (TextView) getActivity().findViewById(
								R.id.tv_info);
						// The activity must already have tagged tv_info with a Long under
						// R.id.tv_info, or the unboxing fails. Example: a total of 3000, audioSize
						// 1000 and increment false gives 2000.
						long totalSize = (Long) tv_info.getTag(R.id.tv_info);
						if (increment) {
							totalSize += audioSize;
						} else {
							totalSize -= audioSize;
						}

						tv_info.setTag(R.id.tv_info, totalSize);
						tv_info.setText("已选:"
								+ Formatter.formatFileSize(
										mActivity.getApplicationContext(), totalSize));
						break;
			}
		}
	};
	private ProgressDialog mProgressDialog;

	public AudioFragment(ArrayList<AudioBean> selectedAudios) {
		mSelectedAudios = selectedAudios;
	}

	public AudioFragment() {
		mSelectedAudios = new ArrayList<AudioBean>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.audio_layout, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 准备界面
		lv_audio = (ListView) mActivity.findViewById(R.id.lv_listview);
		// Runs after lv_audio is looked up, because the handler sets that list's adapter when
		// loading ends.
		getAudio();// 获取音频数据和大小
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
	 * 获取所有音频文件...
	 */
	private void getAudio() {
		mProgressDialog = ProgressDialog.show(mActivity,
				null, "正在加载");
		// The MediaStore query runs on a worker thread; results reach the list only through the
		// handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ContentResolver resolver = mActivity.getContentResolver();
				// 只查询音频文件
				Cursor cursor = resolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] {
								MediaStore.Audio.Media.DATA,
								MediaStore.Audio.Media.DISPLAY_NAME,
								MediaStore.Audio.Media.SIZE,
								MediaStore.Audio.Media.DURATION }, null, null, null);
				// If query returns null the loop is skipped, and the dialog is still dismissed.
				while (cursor != null && cursor.moveToNext()) {
					// 全路径
					String fullPath = cursor.getString(0);

					// 父文件夹路径
					File file = new File(fullPath);
					// Stored as the bean's folder path; it is null when the path has no parent.
					String parent = file.getParent();

					// 获取音频名称
					String name = cursor.getString(1);

					// 大小
					long size = cursor.getLong(2);

					// 时长
					long length = cursor.getLong(3);

					AudioBean audiobean = new AudioBean();
					audiobean.setFullPath(fullPath);
					audiobean.setFolderPath(parent);
					audiobean.setAudioName(name);
					audiobean.setAudioLength(length);
					audiobean.setAudioSize(size);

					// mAudios is filled on the worker thread and handed to the adapter only after
					// message 512 arrives.
					mAudios.add(audiobean);
				}
				if (cursor != null) cursor.close();
				// Message 512 is the only place the list adapter is built.
				handler.sendEmptyMessage(512);
			}
		}).start();
	}
}
