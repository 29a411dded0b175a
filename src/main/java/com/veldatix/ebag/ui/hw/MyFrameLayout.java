/*
 * Shows one downloadable image inside a frame, loading it while the frame is attached to a window
 * and cancelling the load when it is detached. setImgInfo supplies the ImgInfo and ImgManager and
 * prepares the ScaleView; onAttachedToWindow then calls startLoad, which runs an HttpImageGet
 * task. The task reports back through one shared listener. That listener switches the progress
 * bar, status text and retry button, and gives the downloaded file to the ScaleView. recycle stops
 * any running task and resets those views, and it runs before each new load and on detach.
 */
package com.veldatix.ebag.ui.hw;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldatix.libs.http.HttpImageGet;
import com.veldatix.libs.http.ImgInfo;
import com.veldatix.libs.http.ImgManager;

import org.json.JSONException;

public class MyFrameLayout extends FrameLayout {
	private HttpImageGet httpImageGet;
	private ImgInfo imgInfo;
	private Context mContext;
	/**
	 * Id of the ScaleView, resolved once in init and reused by the callbacks, setImgInfo and
	 * recycle.
	 */
	private int id_hpa_iv_img_view;
	private ImgManager imgManager;
	private String packageName;
	private Resources resource;
	private HttpImageGet.OnGetResultListener onGetlistener;
	public MyFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	public MyFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public MyFrameLayout(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Ids are looked up by name in the app's own package at runtime, so the inflated layout must
	 * use these exact names; getIdentifier returns 0 for a name it cannot find.
	 */
	private int rid(String key){
		int id = resource.getIdentifier(key, "id", packageName);
		return id;
	}
	
	private void init(Context context){
		mContext = context;
		packageName = mContext.getPackageName();
		resource = mContext.getResources();
		id_hpa_iv_img_view = rid("hpa_iv_img_view");
		// Built once and handed to every HttpImageGet that startLoad creates; each callback looks
		// the child views up again in the view it is given and skips any that are missing.
		onGetlistener = new HttpImageGet.OnGetResultListener() {
			@Override
			public void onSuccess(View v, ImgInfo info) {
				try {
					Debug.i(info.toJSON().toString(1));
				} catch (JSONException e) {
				}
				// A finished load hides the progress bar and status text before passing the
				// downloaded file name to the ScaleView.
				ProgressBar pb = (ProgressBar) v.findViewById(rid("hpa_pb_get_progress"));
				if(pb != null)
					pb.setVisibility(View.GONE);
				TextView status = (TextView) v.findViewById(rid("hpa_tv_get_status"));
				if(status != null)
					status.setVisibility(View.GONE);
				
				ScaleView iv = (ScaleView) v.findViewById(id_hpa_iv_img_view);
				if(iv != null){
					// 显示从网络上获得的图片
					iv.setImageFileName(info.fileName, 0, true);
				}
			}
			
			@Override
			public void onProgress(View v, Integer totalLen, Integer lastLoadLen,
					Integer BlockSize, Integer BlockIndex) {
				// Progress only keeps the bar visible; the length and block values are not shown.
				ProgressBar pb = (ProgressBar) v.findViewById(rid("hpa_pb_get_progress"));
				if(pb != null)pb.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onPreExec(View v) {
				// 显示出加载的提示进度
				Button bt = (Button) v.findViewById(rid("hpa_bt_reget"));
				if(bt != null)bt.setVisibility(View.GONE);
				ProgressBar pb = (ProgressBar) v.findViewById(rid("hpa_pb_get_progress"));
				if(pb != null)pb.setVisibility(View.VISIBLE);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onError(View v, String error) {
				ProgressBar pb = (ProgressBar) v.findViewById(rid("hpa_pb_get_progress"));
				if(pb != null)pb.setVisibility(View.GONE);
				// On error the bar is hidden and the retry button shown; its click calls
				// startLoad, which recycles the failed task before starting a new one.
				Button bt = (Button) v.findViewById(rid("hpa_bt_reget"));
				if(bt != null){
					bt.setVisibility(View.VISIBLE);
					bt.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							startLoad();
						}
					});
				}
			}

			@Override
			public void onBackgroundPreExec() {
			}
		
		};
	}

	public void setImgInfo(ImgInfo imgInfo, ImgManager imgManager) {
		this.imgInfo = imgInfo;
		this.imgManager = imgManager;
		// The download starts only on attachment, so this must be called before the frame is
		// attached for startLoad to have an ImgInfo and a manager.
		ScaleView iv = (ScaleView) this.findViewById(id_hpa_iv_img_view);
		if (iv != null) {
			iv.fillScreenWidth(false);
			iv.fillScreenHeight(false);
			iv.antiAlias(false);
			iv.setScalePolicy(2);
			iv.setCanvasColor(0xff252525);
			iv.setScrollbarFadingEnabled(false);
			iv.setImageFileName(null);
		}
	}
	
	public ImgInfo getImgInfo() {
		return imgInfo;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Logs every touch with imgInfo.url, so imgInfo must be set before the frame receives
		// touch events.
		Debug.i("mmm this="+this.hashCode()+", url="+imgInfo.url);
		return super.onTouchEvent(event);
	}

	private boolean bOnAttachedToWindow = false;
	public boolean isOnAttachedToWindow(){
		return bOnAttachedToWindow;
	}
	
	/**
	 * The listener is cleared before cancel(true) so the stopped task reports nothing into this
	 * frame's views; dropping the reference makes a second call skip this block.
	 */
	public void recycle() {
		if (this.httpImageGet != null) {
			httpImageGet.clearOnGetListener();
			httpImageGet.cancel(true);
			httpImageGet.stop();
			Debug.i("httpGet="+httpImageGet.hashCode()+", cancel!!!");
			this.httpImageGet = null;
		}
		ProgressBar pb = (ProgressBar) this.findViewById(rid("hpa_pb_get_progress"));
		if(pb != null)pb.setVisibility(View.GONE);
		TextView status = (TextView) this.findViewById(rid("hpa_tv_get_status"));
		if(status != null){
			status.setVisibility(View.GONE);
			status.setText("");
		}
		ScaleView iv = (ScaleView) this.findViewById(id_hpa_iv_img_view);
		if(iv != null){
			iv.recycle();
		}
	}

	/**
	 * Each load begins with recycle, so a frame has at most one task alive and a retry or reattach
	 * never overlaps an older download.
	 */
	private void startLoad() {
		recycle();
		httpImageGet = new HttpImageGet(mContext, imgManager, imgInfo, 10, 560, this);
		httpImageGet.setOnGetListener(onGetlistener);
		// From API 11 AsyncTask.execute runs tasks one at a time, so the thread pool executor lets
		// several frames download in parallel; older versions already run execute in parallel.
		if (Build.VERSION.SDK_INT < 11) {
			httpImageGet.execute();
		} else {
			httpImageGet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		Debug.i();
		super.onAttachedToWindow();
		// Attachment starts the load and detachment cancels it, so a pager that detaches
		// off-screen pages stops their downloads.
		bOnAttachedToWindow = true;
		startLoad();
	}
	@Override
	protected void onDetachedFromWindow() {
		Debug.i();
		super.onDetachedFromWindow();
		bOnAttachedToWindow = false;
		recycle();
	}

}
