/*
 * Lets the user pick images, videos and audio in three tabs, each backed by a fragment that is
 * handed a selection list owned by this activity. Nothing is built until write-storage permission
 * is granted, either through the PermissionsUtils callback or the 1025 result, and then startInit
 * creates the views, drops any restored fragments and opens the image tab. The running byte total
 * lives as a Long tag on tv_info and is updated by the fragments and by the 2333 result. Confirm
 * serializes all three lists into a "json" extra and returns RESULT_OK unless there are too many
 * files.
 */
package com.veldatix.ebagteacher.selectmedia;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.veldatix.ebagteacher.MainActivity;
import com.veldatix.ebagteacher.R;
import com.veldatix.ebagteacher.selectmedia.util.AudioBean;
import com.veldatix.ebagteacher.selectmedia.util.CommUtils;
import com.veldatix.ebagteacher.selectmedia.util.ImageBean;
import com.veldatix.ebagteacher.selectmedia.util.JSONUtils;
import com.veldatix.ebagteacher.selectmedia.util.VideoBean;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;

/**
 * 通过fragment选择图片、视频和音频
 */
public class SelectMediaActivity extends FragmentActivity implements View.OnClickListener{

	private LinearLayout rl_title;
	private FrameLayout sm_bottom;
	private Button btn_ok;
	private TextView tv_info,tv_title;

	private TextView tv_image,tv_video,tv_audio;
	/**
	 * Set in startInit before the first setTabSelection, which needs it to open transactions.
	 */
	private FragmentManager fragmentManager;
	/**
	 * The three fragment fields stay null until their tab is first shown, so hideFragment and
	 * setTabSelection null-check them.
	 */
	private ImageFragment imageFragment;
	private VideoFragment videoFragment;
	private AudioFragment audioFragment;
	// 已选中的图片、音频和视频
	private ArrayList<ImageBean> mSelectedImages=new ArrayList<>();
	/**
	 * These list instances are passed by reference to the fragments, so fragment edits are what
	 * the confirm button serializes.
	 */
	private ArrayList<AudioBean> mSelectedAudios=new ArrayList<>();
	private ArrayList<VideoBean> mSelectedVideoList=new ArrayList<>();

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent is not called, so getIntent still returns the intent that first started the
		// activity.
		Log.i("haha", "new Intent");
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features requested after content is set.
		setContentView(R.layout.activity_selectmedia);

		// No view is touched before startInit, so a denied permission closes the activity without
		// ever reading the layout.
		PermissionsUtils.requestPerissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
			@Override
			public void onError(boolean flag) {
				// When flag is false a toast is shown first; in both branches the activity closes.
				if(!flag) {
					Toast.makeText(SelectMediaActivity.this, "申请权限失败", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					finish();
				}
			}

			@Override
			public void onSuccess() {
				startInit();
			}
		});


	}

	private void startInit(){
		// 初始化布局元素
		initViews();
		fragmentManager = getSupportFragmentManager();
		// 移除重建时恢复的旧Fragment，重新创建以共享已选列表
		FragmentTransaction restored = fragmentManager.beginTransaction();
		// On a fresh instance the fragment fields are null, so setTabSelection adds new fragments
		// under these same tags; removing the restored copies keeps only one per tag and ties each
		// to the current lists.
		for (String tag : new String[]{"image_fragment", "video_fragment", "audio_fragment"}) {
			Fragment old = fragmentManager.findFragmentByTag(tag);
			if (old != null) {
				restored.remove(old);
			}
		}
		// Committed before setTabSelection opens its own transaction, so the removals are applied
		// ahead of the new add.
		restored.commit();
		// 设置第一个页面为选中状态
		setTabSelection(0);
	}


	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
			case R.id.tv_image:
				setTabSelection(0);
				break;
			case R.id.tv_video:
				setTabSelection(1);
				break;
			case R.id.tv_audio:
				setTabSelection(2);
				break;
			case R.id.sm_bt_quit:
				// Quits without setResult, unlike the back key and the confirm button.
				finish();
				break;
			default:
				break;
		}
	}
	/**
	 * 动态为标题图片设置大小
	 * 动态为确定和显示设置大小
	 */
	private void initViews(){
		findViewById(R.id.sm_bt_quit).setOnClickListener(this);
		rl_title=findViewById(R.id.rl_title);
		tv_title=findViewById(R.id.sm_title_text);
		rl_title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing the listener makes the sizing run once, on the first layout pass.
				rl_title.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				//140x59
				int titleHeight=rl_title.getMeasuredHeight()-20;
				int titleWidth=(int)((titleHeight/59f)*140);
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(titleWidth,titleHeight);
				// tv_image and the other tabs are assigned further down, which works because this
				// callback only runs after layout.
				tv_image.setLayoutParams(params);
				tv_video.setLayoutParams(params);
				tv_audio.setLayoutParams(params);

				tv_title.setTextSize((titleHeight/12)*3);

			}
		});
		tv_image=findViewById(R.id.tv_image);
		tv_audio=findViewById(R.id.tv_audio);
		tv_video=findViewById(R.id.tv_video);
		tv_info=findViewById(R.id.tv_info);
		sm_bottom=findViewById(R.id.sm_bottom);
		sm_bottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				sm_bottom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				//参照高度比例 121x81
				//根据底部高度,获取大小
				int frameLayoutHeight=sm_bottom.getMeasuredHeight();

				// btn_ok is assigned below, before any layout pass can fire this listener.
				btn_ok.setHeight(frameLayoutHeight-8);
				btn_ok.setWidth((int)(((frameLayoutHeight-8)/81f)*121));

				tv_info.setTextSize((frameLayoutHeight/15)*2);

			}
		});
		btn_ok=findViewById(R.id.btn_ok);
		tv_image.setOnClickListener(this);
		tv_audio.setOnClickListener(this);
		tv_video.setOnClickListener(this);

		// tv_info's tag under key R.id.tv_info holds the selected byte total as a Long starting at
		// 0; the casts in onActivityResult and VideoFragment depend on that type.
		tv_info.setTag(R.id.tv_info,0L);
		btn_ok.setTag(0);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a total strictly above COUNT_MAX is refused; exactly COUNT_MAX files may
				// still be returned.
				if (mSelectedAudios.size()+mSelectedImages.size()+mSelectedVideoList.size()>CommUtils.COUNT_MAX) {
					new AlertDialog.Builder(SelectMediaActivity.this)
							.setTitle(null)
							.setMessage("文件超过"+CommUtils.COUNT_MAX+"个了，无法上传")
							.setPositiveButton("OK", null)
							.show()
							.setCancelable(false);
				}else{
					Intent intent=new Intent(SelectMediaActivity.this,MainActivity.class);
					// All three lists are serialized together into the one "json" extra for the
					// caller.
					String json= JSONUtils.getJSON(mSelectedImages,mSelectedVideoList,mSelectedAudios);
					intent.putExtra("json",json);

					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});
	}
	/**
	 * 根据传入的index参数来设置选中的tab页。
	 * 
	 * @param index
	 *            每个tab页对应的下标。0表示image，1表示video，2表示audio。
	 */
	private void setTabSelection(int index) {
		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragment(transaction);
		// An index outside 0 to 2 leaves every fragment hidden and still commits.
		switch (index) {
		case 0:
			// 当点击了image tab时，改变控件的图片和文字颜色
			tv_image
					.setTextColor(Color.parseColor("#3B9CFA"));
			tv_image.setBackgroundResource(R.drawable.pressed_left);
			// Created lazily and given the shared list; later visits only show the fragment, so
			// its loaded state is kept.
			if (imageFragment == null) {
				// 如果imageFragment为空，则创建一个并添加到界面上
				imageFragment = new ImageFragment(mSelectedImages);
				transaction.add(R.id.content, imageFragment, "image_fragment");
			} else {
				// 如果imageFragment不为空，则直接将它显示出来
				transaction.show(imageFragment);
			}
			Log.i("Fragment", "Fragment:" + index);
			break;
		case 1:
			// 当点击了video tab时，改变控件的图片和文字颜色
			tv_video
					.setTextColor(Color.parseColor("#3B9CFA"));
			tv_video.setBackgroundResource(R.drawable.pressed_center);
			if (videoFragment == null) {
				videoFragment = new VideoFragment(mSelectedVideoList);
				transaction.add(R.id.content, videoFragment, "video_fragment");//增加容器
			} else {
				transaction.show(videoFragment);
			}
			Log.i("Fragment", "Fragment:" + index);
			break;
		case 2:
			// 当点击了audio tab时，改变控件的图片和文字颜色
			tv_audio
					.setTextColor(Color.parseColor("#3B9CFA"));
			tv_audio.setBackgroundResource(R.drawable.pressed_right);
			if (audioFragment == null) {
				audioFragment = new AudioFragment(mSelectedAudios);
				transaction.add(R.id.content, audioFragment, "audio_fragment");
			} else {
				transaction.show(audioFragment);
			}
			Log.i("Fragment", "Fragment:" + index);
			break;
		}
		// The hides from hideFragment and the add or show above are applied in one commit, so two
		// tabs never appear at once.
		transaction.commit();
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragment(FragmentTransaction transaction) {
		if (imageFragment != null) {
			transaction.hide(imageFragment);
		}
		if (videoFragment != null) {
			transaction.hide(videoFragment);
		}
		if (audioFragment != null) {
			transaction.hide(audioFragment);
		}
	}

	/**
	 * 清除掉所有的选中状态。初始化顶部三个tv
	 * 
	 */
	private void clearSelection() {
		tv_image
				.setTextColor(Color.parseColor("#000000"));
		tv_image.setBackgroundResource(R.drawable.normal_left);

		tv_video
				.setTextColor(Color.parseColor("#000000"));
		tv_video.setBackgroundResource(R.drawable.normal_center);
		tv_audio
				.setTextColor(Color.parseColor("#000000"));
		tv_audio.setBackgroundResource(R.drawable.normal_right);

	}


	/**
	 * 返回按钮返回主页
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns RESULT_OK with only the "upload" extra, so selections are not sent back.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent=new Intent(this,MainActivity.class);
			intent.putExtra("upload","按了返回\u9289");
			setResult(RESULT_OK,intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 1025 允许访问外部存储
	 * 2333 滑动视图返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==1025){
            // Rechecks the permission through XXPermissions after returning from system settings,
            // then proceeds exactly as the grant callback would.
            if (XXPermissions.isGrantedPermission(SelectMediaActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				startInit();
            }
			else{
				Toast.makeText(SelectMediaActivity.this,"申请权限失败",Toast.LENGTH_SHORT).show();
				finish();
			}
		}else if(requestCode==2333) {
			if (resultCode == RESULT_OK) {
				// The ImageView comes from btn_ok's tag under key R.id.tv_info and the ImageBean
				// from tv_info's tag under key R.id.btn_ok; whoever launches request 2333 must
				// have stored them under these exact keys.
				ImageView imageView= (ImageView) btn_ok.getTag(R.id.tv_info);
				ImageBean imageBean= (ImageBean) tv_info.getTag(R.id.btn_ok);
				// The returned intent must carry a "bundle" extra with selected, count, oldCount
				// and size.
				Bundle bundle=data.getBundleExtra("bundle");
				boolean selected=bundle.getBoolean("selected");
				int count=bundle.getInt("count");
				int oldCount=bundle.getInt("oldCount");
				long size=bundle.getLong("size");
				long infoSize= (long) tv_info.getTag(R.id.tv_info);//上一次的大小
				if(selected){
					imageView.setImageResource(R.drawable.pictures_selected);
				}else{
					imageView.setImageResource(R.drawable.picture_unselected);
				}

				// Only a change in count changes the total and list; e.g. total 5000, size 1200,
				// count 3 against oldCount 2 gives 6200 and adds the bean, while equal counts
				// leave both unchanged.
				if(count!=oldCount){
					if(count<oldCount){
						infoSize=infoSize-size;
						mSelectedImages.remove(imageBean);
					}else if(count>oldCount){
						infoSize=infoSize+size;
						mSelectedImages.add(imageBean);
					}

				}
				tv_info.setTag(R.id.tv_info,infoSize);
				btn_ok.setTag(count);
				// Formats the byte count into a readable unit for the label.
				String sizeString = Formatter.formatFileSize(this, infoSize);//字节换需要的单位
				tv_info.setText("已选:"+sizeString);


			}
		}else{
			// Any other request code is passed on to the superclass, which lets fragment-started
			// results reach their fragments.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
