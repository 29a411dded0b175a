/*
 * Shows a back-camera preview, takes a photo when the user taps, long-presses, presses the camera
 * or search key, or after motion settles, saves it as a rotated JPEG and returns it to the caller
 * or sends it to EditImageActivity. When the editor returns a crop, OCR may run on it before the
 * result goes back. onCreate asks for permissions and then calls initView and doResume. setupViews
 * posts SHOW_CAMERA, whose handler attaches surfaceCallback; that callback opens the camera,
 * configures it, starts the preview and marks it ready after 500 ms. A capture runs autoFocus,
 * then autoFocusCallback, takePic, pictureJpegCallback and SavePictureTask, sharing the camera,
 * bStartPreview, bAutoFocus, bCameraReady and the lock-guarded exit flag.
 */
package com.veldatix.editor.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.veldatix.editor.tool.DDebug;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.editor.view.UploadDialog;
import com.veldatix.s8seditor.R;
import com.hanvon.OcrOnline;
import com.hanvon.ocrnew;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("HandlerLeak")
@SuppressWarnings("deprecation")
public class CameraActivity extends FragmentActivity implements OnClickListener {
	/**
	 * Turns the focus indicator from 0 to -60 degrees over one second while a focus runs; stop
	 * only resets the image and the flag and leaves any running animator to finish on its own.
	 */
	class AnimationRotate {
		private ImageView mImageView;
		private boolean bRun = false;
		
		public AnimationRotate(ImageView imageView){
			mImageView = imageView;
		}
		
		public void start(){
			ObjectAnimator animator = ObjectAnimator.ofFloat(mImageView, "rotation", new float[]{0.0F, -60.0F});
			animator.setDuration(1000);
			animator.start();
		}
		
		public void stop(){
			new ObjectAnimator();
			mImageView.setImageResource(R.drawable.s8s_focused);
			bRun = false;
		}
	}
	
	/*
	 * 显示相机预览
	 */
	private static final int SHOW_CAMERA = 0;
	
	/*
	 * Toast
	 */
	private static final int SHOW_TOAST = 1;
	
	/**
	 * Opens the "recognising" progress dialog; showTips posts it from the OCR worker thread so
	 * that the dialog is built on the UI thread.
	 */
	private static final int SHOW_TIPS = 2;
	
	/**
	 * Request codes for startActivityForResult: MODE_PICS for the gallery picker and MODE_EDIT for
	 * EditImageActivity, both handled in onActivityResult.
	 */
	private static final int MODE_PICS = 100;
	private static final int MODE_EDIT = 101;
	
	/**
	 * Extras key under which callers pass the output file path; without it, SavePictureTask builds
	 * a timestamped name in the cache directory.
	 */
	public static String CAMERA_PATH = "filepath";
	
	private SurfaceView surfaceView;
	private ImageView btnCamera;
	private ImageView btnCancel;
	private ImageView btnPhoto;
	private ImageView btnCheck;
	private ImageView mFlashLedView;
	
	private AnimationRotate mAnimationRotate;
	
	private ImageView mFocusImageView;
	
	private Context mContext;
	
	/**
	 * Makes doResume do its work once per pause. If onResume runs before the permission callback
	 * has built the views, the null focus view throws inside doResume's try, the flag stays true,
	 * and the later onSuccess call registers the sensors instead.
	 */
	boolean needDoResume = true;
	
	PictureCallback pictureRawCallback = new PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};
	
	ShutterCallback shutterCallback = new ShutterCallback(){
		@Override
		public void onShutter() {
			DDebug.debugLog("ttttttttttttt 00200");
		}
	};
	
	private Camera camera = null;
	
	PreviewCallback previewCallback = new PreviewCallback(){
		long time = 0l;
		int old_degree = 0;
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if(CameraActivity.this.camera != null){
				try{
					int degree = getCameraDegree();
					long curtime = System.currentTimeMillis();
					if(curtime - time > 500 && old_degree != degree){
						old_degree = degree;
						CameraActivity.this.camera.setDisplayOrientation(degree);
						time = curtime;
					}
				}catch (Exception e){
				}
			}
		}
	};
	
	/**
	 * Output path, taken from the CAMERA_PATH extra or generated on the first save and then kept,
	 * so a later capture in the same instance deletes and overwrites the same file.
	 */
	private String finename = null;
	
	/**
	 * Set on touch down and consumed on touch up, so only a full tap starts focus and capture.
	 */
	private boolean autofocus = false;
	/**
	 * Routing flags read from the extras. bExternUse sends captures to the editor; bAskS8s alone
	 * returns the path directly; with neither, a plain RESULT_OK is returned. bOcr, true by
	 * default, enables recognition of an edited crop.
	 */
	private boolean bExternUse = false;
	private boolean bAskS8s = false;
	private boolean bOcr = true;
	
	/**
	 * "port" selects sensor portrait; any other value, including null, selects sensor landscape.
	 * It is also passed to the grid view and the editor.
	 */
	private String orient;
	
	/**
	 * Records whether startPreview has run, so startPreview and stopPreview do not repeat camera
	 * calls. doPause and doResume call the camera directly and leave this flag as it is.
	 */
	private boolean bStartPreview = false;
	
	/**
	 * Hands the JPEG bytes to a background save and stops the preview, which stays frozen until
	 * the activity resumes or finishes.
	 */
	PictureCallback pictureJpegCallback = new PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			new SavePictureTask().execute(data);//data是照片数据
			stopPreview();
		}
	};
	
	/**
	 * Takes the picture whether or not focusing succeeded; the success flag is not read.
	 */
	AutoFocusCallback autoFocusCallback = new AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			mAnimationRotate.stop();
			takePic();
		}
	};
	
	/**
	 * Stops CameraDeamonThread when set under lock. surfaceCreated clears it before starting the
	 * thread, and surfaceDestroyed and onDestroy set it again.
	 */
	private boolean exit = true;
	private String lock = "camera_lock";
	/**
	 * Set when a focus with a callback starts. It is reset only in doResume and by a "redo" result
	 * from the editor, so once a capture has begun, further focus requests are ignored until then.
	 */
	private boolean bAutoFocus = false;
	/**
	 * Written by a helper thread 500 ms after the preview starts and read on the UI thread, hence
	 * volatile; no shown code sets it back to false.
	 */
	private volatile boolean bCameraReady = false;
	
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback(){
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Opens the first back-facing camera and then stops searching; camera stays null if
			// there is none or the device reports no cameras.
			CameraInfo info = new CameraInfo();
			int count = Camera.getNumberOfCameras();
			camera = null;
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing != CameraInfo.CAMERA_FACING_BACK) {
					continue;
				}
				camera = Camera.open(i);
				
				String machineMode = UtilTool.getMachineMode();
				// For these machine modes, chooses the first supported picture size under 1.2
				// million pixels, in the order the driver reports them. For example, 1280x960
				// (1,228,800) is skipped and 1024x768 (786,432) is taken.
				if(machineMode.contains("22") || machineMode.equals("U16") || machineMode.contains("E10Q")){
					Parameters parameters = camera.getParameters();
					List<Size> sizes = parameters.getSupportedPictureSizes();
					for(int j = 0; j < sizes.size(); ++j){
						Size size = sizes.get(j);
						if(size.width * size.height < 1200000){//小于120万像素
							parameters.setPictureSize(size.width, size.height);
							camera.setParameters(parameters);
							break;
						}
					}
				}
				break;
			}
			
			// With no back camera, the activity cancels, notifies through the broadcast and closes
			// before any preview work.
			if(camera == null){
				Toast.makeText(mContext, "无法连接到相机", Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_CANCELED);
				sendBoardcastToAs();
				finish();
				return;
			}
			
			// If attaching the preview surface fails, the camera is released and nulled, so
			// surfaceChanged skips all configuration and no daemon thread starts.
			try {
				camera.setPreviewDisplay(holder);
				synchronized(lock){
					exit = false;
				}
				new CameraDeamonThread().start();
			}catch(IOException exception) {
				if(CameraActivity.this.camera != null) {
					CameraActivity.this.camera.release();
					CameraActivity.this.camera = null;
				}
			}
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			DDebug.debugLog();
			// Each setting is applied in its own try, so a mode the driver rejects, such as an
			// unsupported flash mode, does not stop the others from being applied.
			if(CameraActivity.this.camera != null){
				DDebug.debugLog();
				int degree = getCameraDegree();
				CameraActivity.this.camera.setDisplayOrientation(degree);
				
				try {
					Camera.Parameters parameters = CameraActivity.this.camera.getParameters();
					parameters.setPictureFormat(PixelFormat.JPEG);
					CameraActivity.this.camera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					Camera.Parameters parameters = CameraActivity.this.camera.getParameters();
					parameters.setFlashMode(getCameraFlashModeStr());
					CameraActivity.this.camera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					Camera.Parameters parameters = CameraActivity.this.camera.getParameters();
					parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
					CameraActivity.this.camera.setParameters(parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				String machineMode = UtilTool.getMachineMode();
				// These machine modes apply format, flash and focus again in one setParameters
				// call; any mode containing "50" also gets a fixed 2560x1920 picture and 2048x1536
				// preview size.
				if(machineMode.contains("28") || machineMode.contains("U20")
						|| machineMode.contains("E10") || machineMode.contains("30") 
						|| machineMode.contains("S10") || machineMode.contains("50")
						|| machineMode.contains("22") || machineMode.contains("16")
						|| machineMode.contains("23") || machineMode.contains("32")
						|| machineMode.contains("E20")|| machineMode.contains("E10Q")
						|| machineMode.contains("26")|| machineMode.contains("S8")
						|| machineMode.contains("S12")|| machineMode.contains("51")
						|| machineMode.contains("UMIX1")){
					try {
						Camera.Parameters parameters = CameraActivity.this.camera.getParameters();
						parameters.setPictureFormat(PixelFormat.JPEG);
						parameters.setFlashMode(getCameraFlashModeStr());
						parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
						DDebug.debugError("pre size = " + parameters.getPreviewSize().width + ",,, h=" + parameters.getPreviewSize().height);
						DDebug.debugError("pic size = " + parameters.getPictureSize().width + ",,, h=" + parameters.getPictureSize().height);
						if(machineMode.contains("50")){
							parameters.setPictureSize(2560, 1920);
							parameters.setPreviewSize(2048, 1536);
						}
						CameraActivity.this.camera.setParameters(parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// autoFocus refuses to run until bCameraReady is set, which happens on a separate
				// thread 500 ms after the preview starts, so the UI thread is not held up by the
				// wait.
				startPreview();
				new Thread(null, new Runnable(){
					@Override
					public void run(){
						try{
							Thread.sleep(500);
						}catch (Exception e){
							
						}
						bCameraReady = true;
					}
				}, "").start();
			}
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops the daemon thread first, then shuts the camera down; onDestroy releases it as
			// well if this path did not run.
			DDebug.debugLog();
			if(CameraActivity.this.camera != null) {
				synchronized(lock){
					exit = true;
				}
				
				String machineMode = UtilTool.getMachineMode();
				// On U20 but not U20S, the flash is switched off on the camera and the stored
				// preference is reset to 0, so the next session starts with the torch off.
				if(machineMode.contains("U20") && !machineMode.contains("U20S")){
					try {
						Camera.Parameters parameters = CameraActivity.this.camera.getParameters();
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						CameraActivity.this.camera.setParameters(parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					setFlashMode(0);
				}
				stopPreview();
				CameraActivity.this.camera.release();
				CameraActivity.this.camera = null;
			}
		}
	};
	
	private boolean prompt_status = false;

	private View camera_prompt;
	private File promptFlagFile;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this;
		
		bStartPreview = false;
		
		orient = getIntent().getStringExtra("orient");
		if(orient != null && orient.equals("port")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
		setContentView(R.layout.s8s_activity_camera);

		// View setup and sensor registration wait for both permissions. Both error branches close
		// the activity; only the case where isUserNoPermission is false shows a toast.
		PermissionsUtils.requestPerissions(this, new String[] { Permission.WRITE_EXTERNAL_STORAGE, Permission.CAMERA },  
				"为保证正常使用该功能，请前往系统设置开启相机权限", new PermissionsUtils.CallBack() {
			
			@Override
			public void onSuccess() {
				initView();
				doResume();
			}
			
			@Override
			public void onError(boolean isUserNoPermission) {
				if(!isUserNoPermission){
					Toast.makeText(mContext, "申请权限失败", Toast.LENGTH_SHORT).show();
					finish();
				}else {
					finish();
				}
			}
		});
	}
	
	/**
	 * Builds the views, then reads the routing extras. finename stays null without a CAMERA_PATH
	 * extra, and bOcr defaults to true.
	 */
	private void initView(){
		setupViews();
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
		    String path = bundle.getString(CAMERA_PATH);
		    finename = path;
		    bExternUse = bundle.getBoolean("extern", false);
		    bAskS8s = bundle.getBoolean("asks8s", false);
		    bOcr = bundle.getBoolean("ocr", true);
		    DDebug.debugError("bExternUse = " + bExternUse);
		}
		
		initAutofocus();
	}
	
	/**
	 * Last accelerometer sample and last orientation angles, compared with each new sample to
	 * detect movement.
	 */
	private float mX = 0, mY = 0, mZ = 0;		//重力
	private float mOrX = 0, mOrY = 0, mOrZ = 0;	//方向
	private long lastTime = 0, curTime = 0;
	private SensorManager mSensorManager;
	private SensorEventListener mSensorListener;
	/**
	 * Only creates the listener; doResume registers it for three sensor types and doPause
	 * unregisters it.
	 */
	private void initAutofocus(){
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mSensorListener = new SensorEventListener(){
			@Override
			public void onSensorChanged(SensorEvent event) {
				if(event.sensor == null)
					return;
				
				curTime = System.currentTimeMillis();
				// One 350 ms throttle is shared by every sensor type, because lastTime is updated
				// for whatever event passes this check.
				if(curTime - lastTime > 350){
					if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
						float x = event.values[0];
					    float y = event.values[1];
					    float z = event.values[2];
					    
					    float dx = Math.abs(mX - x);
					    float dy = Math.abs(mY - y);
					    float dz = Math.abs(mZ - z);
					    mX = x;
					    mY = y;
					    mZ = z;
					    
					    float max = (float)Math.max(Math.max(dx, dy), dz);
					    float d_g = (float)Math.abs(z - 9.81);
					    
					    // Movement is an axis change over 2 or z more than 0.6 away from gravity
					    // while changing by over 0.8. For example, z falling from 9.81 to 8.9
					    // gives d_g 0.91 and dz 0.91 and marks movement; the next calm sample then
					    // refocuses.
					    if (max > 2 || (d_g > 0.6F && dz > 0.8F)) {
					        if (camera != null){
					           isMove = true;
					        }
					    } else {
							if (camera != null && isMove) {
					            isMove = false;
					            if(camera != null && !bAutoFocus && bCameraReady){
					            	// The refocus passes no callback, so it neither takes a
					            	// picture nor sets bAutoFocus, and a later capture can still
					            	// start.
					            	autoFocus(null);
					            }
					        }
					    }
					}
					
					if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
						float x = event.values[0];
					    float y = event.values[1];
					    float z = event.values[2];
					    
					    float dx = Math.abs(mOrX - x);
					    float dy = Math.abs(mOrY - y);
					    float dz = Math.abs(mOrZ - z);
					    mOrX = x;
					    mOrY = y;
					    mOrZ = z;
					    
					    float max = (float)Math.max(Math.max(dx, dy), dz);
					    // Any orientation angle jumping more than 30 degrees between throttled
					    // samples counts as movement; for example, an azimuth going from 10 to 50
					    // gives dx 40. The refocus itself waits for a calm accelerometer sample.
					    if (max > 30 && camera != null) {
					     	
					     	isMove = true;
					    }
					}
				    lastTime = curTime;
				}
			}
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		
	}
	
	/**
	 * Created on the main thread, so its messages run on the UI thread even when posted from
	 * worker threads.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case SHOW_CAMERA:
					// Attaches the surface callbacks and stretches the preview to fill its parent;
					// the camera is opened by the surface callbacks that follow.
					surfaceView.getHolder().addCallback(surfaceCallback);
					FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT);
					surfaceView.setLayoutParams(layout);
					break;
				case SHOW_TIPS:{
						// The OCR thread may post this after the activity has started finishing,
						// so the dialog is shown only while the activity is still alive.
						if(CameraActivity.this != null && !CameraActivity.this.isFinishing() &&
								!CameraActivity.this.isDestroyed()){
							mUploadDialog = new UploadDialog(CameraActivity.this, R.style.custom_dialog, "图片识别中...");
							mUploadDialog.show();
						}
					}
					break;
				case SHOW_TOAST:{
						// A single Toast is reused, so a new message replaces the text of the one
						// on screen.
						if(mToast == null){
							mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
						}
						mToast.setText(((String)msg.obj));
						mToast.show();
					}
					break;
				default:
					break;
			}
		}
	};
	
	private Toast mToast;
	private UploadDialog mUploadDialog;
	private boolean isMove = false;
	@Override
	public void onClick(View view) {
		// While the first-run prompt is visible, only its OK button and the "don't show again"
		// checkbox respond.
		if(prompt_status){
			if(view.getId() != R.id.s8seditor_camera_ok
					&& view.getId() != R.id.s8seditor_camera_checkbtn){
				return;
			}
		}
		int id = view.getId();
		if (id == R.id.s8seditor_camera_cancelbtn) {	//取消
			Intent localIntent = new Intent();
			localIntent.putExtra("skip", true);
			setResult(Activity.RESULT_CANCELED, localIntent);
			sendBoardcastToAs();
			finish();
		} else if (id == R.id.s8seditor_camera_checkbtn) {
			try {
				// The flag file's existence is the stored choice: when present, setupViews hides
				// the prompt on later launches.
				if(promptFlagFile.exists()){
					promptFlagFile.delete();
					btnCheck.setImageResource(R.drawable.s8s_camera_check);
				}else {
					promptFlagFile.createNewFile();
					btnCheck.setImageResource(R.drawable.s8s_camera_check_select);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.s8seditor_camera_enterbtn) {	//拍照
			// Blocks the UI thread in 50 ms steps until the 500 ms ready delay has passed; it does
			// not wait when no preview was started, since then nothing sets the flag.
			if(!bCameraReady){
				while(!bCameraReady && bStartPreview){
					try{
						Thread.sleep(50);
					}catch (Exception e){
						
					}
				}
			}
			// If the camera is still not ready after the wait, or a focus is already running, this
			// call does nothing.
			autoFocus(autoFocusCallback);
		} else if (id == R.id.s8seditor_camera_photobtn) {	//选择相册
			// Only extern or asks8s callers get the system picker; otherwise the activity cancels
			// with a "photo" extra so that the caller handles gallery selection itself.
			if(bExternUse || bAskS8s){
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,null);
				photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(photoPickerIntent, MODE_PICS);
			}else {
				sendBroadcast(new Intent("com.noahedu.onlineanswer.action.EDITIMAGE"));
				Intent intent = new Intent();
				intent.putExtra("photo", true);
				setResult(RESULT_CANCELED, intent);
				sendBoardcastToAs();
				finish();
			}
		} else if (id == R.id.s8seditor_camera_ledbtn) {
			// Toggles the stored mode between off and torch: (0+1)%2 is 1 and (1+1)%2 is 0.
			setFlashMode((getCameraFlashMode() + 1) % 2);
		} else if (id == R.id.s8seditor_camera_ok) {
			prompt_status = false;
			camera_prompt.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sends the TO_AS broadcast; the overload below adds the result path as the "path" extra.
	 */
	private void sendBoardcastToAs(){
		Intent message = new Intent("com.veldatix.yxb.TO_AS");
		if(mContext != null)
			mContext.sendBroadcast(message);
	}
	private void sendBoardcastToAs(String path){
		Intent message = new Intent("com.veldatix.yxb.TO_AS");
		message.putExtra("path", path);
		if(mContext != null)
			mContext.sendBroadcast(message);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		DDebug.debugError("dasdadfgffgf requestCode = " + requestCode
				+ "..... resultCode = " + resultCode);
		
		switch (requestCode) {
			case MODE_PICS:
				// Resolves the picked content Uri to a file path through the DATA column. Any
				// failure, such as null data or an empty cursor, is only logged and the activity
				// stays open.
				if(resultCode == RESULT_OK){
					String imgPath = null;
					try{
						Uri dataUri = data.getData();
						String[] proj = {MediaStore.Images.Media.DATA};
						Cursor mCursor = managedQuery(dataUri, proj, null, null, null);
						int column_index = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						mCursor.moveToFirst();
						imgPath = mCursor.getString(column_index);
						
						// The picker is opened only when bExternUse or bAskS8s is set, so this
						// branch is taken when bExternUse is set; bAskS8s alone returns the path
						// with from set to 1.
						if(bExternUse || !bAskS8s){
							startEditPhoto(imgPath, 1);
						}else {
							Intent intent = new Intent();
							intent.putExtra("image-path", imgPath);
							intent.putExtra("from", 1);
							setResult(RESULT_OK, intent);
							finish();
						}
	                }catch (Exception e) {
						e.printStackTrace();
					}
                }else {
					DDebug.debugError("dasdadfgffgf MODE_PICS error ");
                }
				break;
			case MODE_EDIT:
				if (data != null){
					// A "redo" without crop clears bAutoFocus and returns, keeping the camera open
					// for another shot; a redo with crop goes on to the crop handling.
					if (data.getBooleanExtra("redo", false)) {
	                    bAutoFocus = false;
	                    if (!data.getBooleanExtra("crop", false)) {
	                        return;
	                    }
	                }
					
					if (data.getBooleanExtra("crop", false)){
						// Recognition reads the editor's image-path with "-old.jpg" appended;
						// missing dimensions default to 0.
						final String path = data.getStringExtra("image-path") + "-old.jpg";
						final int width = data.getIntExtra("width", 0);
						final int height = data.getIntExtra("height", 0);
						final int swidth = data.getIntExtra("swidth", 0);
						final int sheight = data.getIntExtra("sheight", 0);
						
						DDebug.debugError("dasdadfgffgf path = " + path);
						
						File file = new File(path);
						if(file.exists()){
							DDebug.debugError("dasdadfgffgf path ggghgh ");
							// OCR may be slow, so it runs off the UI thread; the return skips the
							// cancel-and-finish steps below, which apply to the other branches
							// except a redo without crop.
							new Thread(null, new Runnable(){
								@Override
								public void run() {
									try{
										Intent intent = new Intent();
										// asks8s callers get the original image-path and crop
										// geometry without OCR; other callers get the "-old.jpg"
										// path, the geometry and, when bOcr is set, the OCR text.
										if(bAskS8s){
											intent.putExtra("image-path", data.getStringExtra("image-path"));
											
											intent.putExtra("width", width);
											intent.putExtra("height", height);
											intent.putExtra("swidth", swidth);
											intent.putExtra("sheight", sheight);
											
											intent.putExtra("crop", true);
											
											DDebug.debugError("dasdadfgffgf path 01 ");
										}else {
											DDebug.debugError("dasdadfgffgf path 02 ");
											if(bOcr){
												showTips();
												String result = null;
												long timeMillis = System.currentTimeMillis();
												
												if(OcrOnline.bUseOnlineOcr){
													result = OcrOnline.execOcr(mContext, path);
												}else {
													Log.e("Gon","CameraActivity judgeImageClarity:" + 1);
													DDebug.debugError("result image clarity time = " +
															(System.currentTimeMillis() - timeMillis));
													timeMillis = System.currentTimeMillis();
													
													// ocrnew writes UCS-2 text into the 1 MB buffer and
													// its byte length into cnlen[0]; a length of 0 gives
													// processOCRText an empty string. The listed models,
													// matched on the upper-cased Build.MODEL, use the
													// overload with one more trailing argument.
													int[] cnlen = new int [1];
													byte []blockData = new byte[1024 * 1024];
													String modelName = Build.MODEL.toUpperCase(Locale.CHINA);
													if(modelName.contains("U50")|| modelName.contains("U22")
															|| modelName.contains("E10Q") || modelName.equals("U16")
															|| modelName.contains("U32") || modelName.contains("E20")
															|| modelName.contains("U51") || modelName.equals("UMIX1")){
														ocrnew.rcgTextBlock(ocrnew.dealOcrData(mContext), path, 0, blockData, cnlen, 0, 0, 0, 0, 1, 1);
													}else{
														ocrnew.rcgTextBlock(ocrnew.dealOcrData(mContext), path, 0, blockData, cnlen, 0, 0, 0, 0, 1);
													}
													
													result = ocrnew.processOCRText(cnlen[0] > 0 ? 
															new String(blockData, 0, cnlen[0], "ucs-2")	: "");
												}
												
												DDebug.debugError("result ocr time = " +
														(System.currentTimeMillis() - timeMillis));
												
												intent.putExtra("ocr", result);
											}
											intent.putExtra("path", path);
											intent.putExtra("width", width);
											intent.putExtra("height", height);
											intent.putExtra("swidth", swidth);
											intent.putExtra("sheight", sheight);
										}
										DDebug.debugError("dasdadfgffgf path 03 ");
										
										setResult(Activity.RESULT_OK, intent);
										sendBoardcastToAs(path);
										finish();
									}catch (Exception e){
										// Any failure during recognition or result building ends
										// the activity with RESULT_CANCELED.
										e.printStackTrace();
										setResult(Activity.RESULT_CANCELED);
										sendBoardcastToAs();
										finish();
									}
								}
							}, "camera_deal_return").start();
							return;
						}else {
							DDebug.debugLog("识别的图片对象不存在");
							DDebug.debugError("dasdadfgffgf path ggg666 ");
						}
					}
				}else {
					DDebug.debugError("dasdadfgffgf MODE_EDIT error ");
				}
				// Reached for null data, a result without crop, or a missing crop file; each of
				// these cancels and closes the activity.
				setResult(Activity.RESULT_CANCELED);
				sendBoardcastToAs();
				finish();
				break;
			case 1025:{
					// Checks both permissions again for this request code; with both granted it
					// runs the same setup as the permission callback in onCreate.
					if(XXPermissions.isGrantedPermission(this, Permission.WRITE_EXTERNAL_STORAGE)
							&& XXPermissions.isGrantedPermission(this, Permission.CAMERA)){
						initView();
						doResume();
					}else {
						Toast.makeText(mContext, "申请权限失败", Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				break;
		}
	}
	
	
	/**
	 * The crop target is a new UUID-named path in the cache directory. "extern" is always true for
	 * the editor, and its result comes back under MODE_EDIT.
	 */
	private void startEditPhoto(String imgPath, int from){
		String editCropPath = UtilTool.createUUID();
		String editCachePath = UtilTool.getCacheDir(mContext) + editCropPath;
		
		Intent intent = new Intent(this, EditImageActivity.class);
		intent.putExtra("picturePath",imgPath);
		intent.putExtra("croppath", editCachePath);
		intent.putExtra("more", false);
		intent.putExtra("show_info", 0);
		intent.putExtra("from", from);
		
		intent.putExtra("extern", true);
		
		intent.putExtra("orient", orient);
		intent.putExtra("bAskS8s", bAskS8s);
		
		startActivityForResult(intent, MODE_EDIT);
	}
	
	@Override
	protected void onPause() {
		DDebug.debugLog("fdfdfdgf onPause 001");
		super.onPause();
		doPause();
	}
	
	/**
	 * Stops the preview directly instead of through stopPreview, so bStartPreview stays true, and
	 * arms needDoResume for the next resume.
	 */
	private void doPause(){
		try{
			mSensorManager.unregisterListener(mSensorListener);
			if(camera != null){
				camera.stopPreview();
			}
			DDebug.debugLog("fdfdfdgf onPause 002");
			
			needDoResume = true;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		DDebug.debugLog("fdfdfdgf onResume 001");
		super.onResume();
		doResume();
	}

	/**
	 * Registers the single listener for accelerometer, gravity and orientation events, restarts
	 * the preview and clears bAutoFocus so that a new capture can start.
	 */
	private void doResume(){
		try{
			if(needDoResume){
				DDebug.debugLog("fdfdfdgf onResume 002");
				mFocusImageView.setVisibility(View.GONE);
				mSensorManager.registerListener(mSensorListener, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) , SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(mSensorListener, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) , SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(mSensorListener, 
					mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) , SensorManager.SENSOR_DELAY_NORMAL);
				
				DDebug.debugLog("fdfdfdgf onResume 003");
				
				if(camera != null){
					camera.startPreview();
				}
				bAutoFocus = false;
				
				DDebug.debugLog("fdfdfdgf onResume 004");

				needDoResume = false;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the recognition dialog, stops the daemon thread and releases the camera if
		// surfaceDestroyed has not already done so.
		try{
			if (mUploadDialog != null && mUploadDialog.isShowing()) {
				mUploadDialog.dismiss();
			}
			synchronized(lock){
				exit = true;
			}
			if(camera != null) {//退出相机要释放
				camera.release();
				camera = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void setupViews(){
		surfaceView = (SurfaceView)findViewById(R.id.s8seditor_camera_preview);
		// The surface callbacks are attached 200 ms later by the handler, so the camera opens only
		// after that delay.
		mHandler.sendEmptyMessageDelayed(SHOW_CAMERA, 200);
		
		mFlashLedView = (ImageView)findViewById(R.id.s8seditor_camera_ledbtn);
		mFlashLedView.setOnClickListener(this);
		mFlashLedView.setImageResource(getImageFlashMode());
		
		// The flash button is hidden for these machine modes; the stored flash mode is still
		// applied in surfaceChanged.
		if(UtilTool.getMachineMode().contains("18") || UtilTool.getMachineMode().contains("U12") 
				|| UtilTool.getMachineMode().contains("U7") || UtilTool.getMachineMode().contains("U6")
				|| UtilTool.getMachineMode().contains("21") || UtilTool.getMachineMode().contains("19")
				|| UtilTool.getMachineMode().contains("E6") || UtilTool.getMachineMode().contains("V1")
				|| UtilTool.getMachineMode().contains("22") || UtilTool.getMachineMode().contains("E10Q")
				|| UtilTool.getMachineMode().equals("U16S") || UtilTool.getMachineMode().contains("S8")){
			mFlashLedView.setVisibility(View.GONE);
		}
		
		CameraGridView gridView = (CameraGridView)findViewById(R.id.s8seditor_camera_gridview);
		gridView.setPortFlag(orient != null && orient.equals("port"));
		
		// The camera is still null here, so this only re-stores the saved mode; the LED icon was
		// already set from getImageFlashMode.
		setFlashMode(getCameraFlashMode());
		mFocusImageView = (ImageView)findViewById(R.id.s8seditor_camera_focus_img);
		mAnimationRotate = new AnimationRotate(mFocusImageView);
		
		btnCancel = (ImageView)findViewById(R.id.s8seditor_camera_cancelbtn);
		btnCancel.setOnClickListener(this);
		
		btnCamera = (ImageView)findViewById(R.id.s8seditor_camera_enterbtn);
		btnCamera.setOnClickListener(this);
		btnCamera.setLongClickable(true);
		btnCamera.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DDebug.debugLog("long click");
				if(camera != null && !prompt_status){
					autoFocus(autoFocusCallback);
				}
				return true;
			}
		});
		
		btnPhoto = (ImageView)findViewById(R.id.s8seditor_camera_photobtn);
		btnPhoto.setOnClickListener(this);
		
		btnCheck = (ImageView)findViewById(R.id.s8seditor_camera_checkbtn);
		btnCheck.setOnClickListener(this);
		
		camera_prompt = findViewById(R.id.s8seditor_camera_prompt);
		findViewById(R.id.s8seditor_camera_ok).setOnClickListener(this);
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The flag file name ends in the app's version name plus ".vert". When it is missing,
			// the prompt shows and all older ".vert" files are deleted, so each new version shows
			// the prompt until the user ticks the box.
			promptFlagFile = new File(UtilTool.getMainDir(getApplication()) + info.versionName + ".vert");
			if(!promptFlagFile.exists()){
				camera_prompt.setVisibility(View.VISIBLE);
				prompt_status = true;
				btnCheck.setImageResource(R.drawable.s8s_camera_check);
				deleteTipsTile();
			}else {
				camera_prompt.setVisibility(View.GONE);
				prompt_status = false;
				btnCheck.setImageResource(R.drawable.s8s_camera_check_select);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	/**
	 * Deletes only regular files ending in ".vert" directly inside the main directory.
	 */
	private void deleteTipsTile(){
		File file = new File(UtilTool.getMainDir(getApplication()));
		if(file.isDirectory()){
			File[] files = file.listFiles();
			for(int i=0,len = files.length;i < len;++i){
				File f = files[i];
				if(f.isFile()){
					if(f.getName().endsWith(".vert")){
						f.delete();
					}
				}
			}
		}
	}
	

	private void showToast(String text){
		Message msg = new Message();
		msg.what = SHOW_TOAST;
		msg.obj = text;
		mHandler.sendMessage(msg);
	}
	
	private void showTips(){
		Message msg = new Message();
		msg.what = SHOW_TIPS;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Stores the mode before the null check, so the choice persists even when no camera is open. A
	 * value of 1 means torch and any other value means off, and the preview is started again
	 * afterwards.
	 */
	private void setFlashMode(int flashMode){
		SharedPreferences.Editor preferences = getSharedPreferences("ask_camera",Activity.MODE_PRIVATE).edit();
		preferences.putInt("flashmode", flashMode);
		preferences.commit();
		
		if(camera == null){
			return;
		}
		
		Camera.Parameters parameters = camera.getParameters();
		if(flashMode == 1){
			parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
			mFlashLedView.setImageResource(R.drawable.s8s_camera_led_open);
		}else{
			parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
			mFlashLedView.setImageResource(R.drawable.s8s_camera_led_close);
		}
		try{
			camera.setParameters(parameters);
		}catch (Exception e){
			e.printStackTrace();
		}
		
		startPreview();
	}
	
	private int getCameraFlashMode(){
		SharedPreferences prefs  = getSharedPreferences("ask_camera",Activity.MODE_PRIVATE);
		int flashMode = prefs.getInt("flashmode", 0);
		return flashMode;
	}
	
	/**
	 * Maps the stored mode to a camera flash value, with torch for 1 and off for anything else,
	 * including the default 0.
	 */
	private String getCameraFlashModeStr(){
		int mode = getCameraFlashMode();
		if(mode == 1){
			return Parameters.FLASH_MODE_TORCH;
		}else{
			return Parameters.FLASH_MODE_OFF;
		}
	}
	
	private int getImageFlashMode(){
		SharedPreferences prefs  = getSharedPreferences("ask_camera",Activity.MODE_PRIVATE);
		int flashMode = prefs.getInt("flashmode", 0);
		return flashMode == 1 ? R.drawable.s8s_camera_led_open:R.drawable.s8s_camera_led_close;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Hardware camera and search keys shoot at once, without focusing or waiting for
			// bCameraReady.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_SEARCH:
				takePic();
				return true;
			default:
		    	break;
	    }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch. During the prompt touches are swallowed, and otherwise a down
		// followed by an up runs focus and capture.
		if(prompt_status){
			return true;
		}
		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			autofocus = true;
		if(event.getAction() == MotionEvent.ACTION_UP) {
			if(autofocus) {
				try {
					autoFocus(autoFocusCallback);
				}catch(Exception e) {
					e.printStackTrace();
				}
				autofocus = false;
			}
		}
		return true;
	}

	/**
	 * Both helpers use bStartPreview, so repeated calls reach the camera only on a state change.
	 */
	private void startPreview(){
		DDebug.debugLog();
		if(camera != null && !bStartPreview){
			DDebug.debugLog();
			camera.startPreview();
			bStartPreview = true;
		}
	}
	
	private void stopPreview(){
		DDebug.debugLog();
		if(camera != null && bStartPreview){
			DDebug.debugLog();
			camera.stopPreview();
			bStartPreview = false;
		}
	}
	
	private void autoFocus(AutoFocusCallback callback){
		if(camera != null && !bAutoFocus && bCameraReady){
			DDebug.debugLog();
			String machineMode = UtilTool.getMachineMode();
			// For these machine modes, any running focus is cancelled and one focus area is set:
			// the rectangle (-200,-200,200,200) in the camera's -1000 to 1000 space covers the
			// central fifth of each axis, with weight 1000.
			if(machineMode.contains("22") || machineMode.equals("U16") || machineMode.contains("E10Q")){
				camera.cancelAutoFocus();
				Camera.Parameters parameters = camera.getParameters();    
				parameters.setFocusMode (Parameters.FOCUS_MODE_AUTO);
				List<Camera.Area> areas = new ArrayList<Camera.Area> ();
				Rect rect = new Rect (-200, -200, 200, 200);
				areas.add (new Camera.Area (rect, 1000));
				parameters.setFocusAreas (areas);
				camera.setParameters(parameters);
			}
			// A callback focus shows the indicator, starts its animation and sets bAutoFocus, so
			// later taps are ignored. The motion refocus passes null and leaves the flag unset.
			if(callback != null){
				mFocusImageView.setVisibility(View.VISIBLE);
				camera.autoFocus(callback);
				mAnimationRotate.start();
				bAutoFocus = true;
			}else {
				camera.autoFocus(callback);
			}
			DDebug.debugLog();
		}
	}
	
	private void takePic(){
		try{
			DDebug.debugLog("ttttttttttttttt 0001");
			if(camera != null){
				// No raw callback is passed; the JPEG data goes to pictureJpegCallback, and
				// failures are only logged.
				camera.takePicture(shutterCallback, null, pictureJpegCallback);	
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts display rotation into the preview rotation for camera 0. Back camera with
	 * orientation 90: rotation 0 gives 90, and rotation 90 gives (90-90+360)%360 = 0. Front camera
	 * with orientation 270 and rotation 90: (270+90)%360 = 0, mirrored to (360-0)%360 = 0.
	 */
	private int getCameraDegree() {		
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(0, info);

		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result;
		if(info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		}else{
			result = (info.orientation - degrees + 360) % 360;
		}
		
		return result;
	}
	
	/**
	 * Polls every 500 ms while exit is false and updates the display orientation when it changes.
	 * Because exit is checked before sleeping, the thread may run one more pass after being told
	 * to stop.
	 */
	class CameraDeamonThread extends Thread {
		long time = 0l;
		/**
		 * Starts at 0, so an unchanged 0 is never applied again; surfaceChanged has already set
		 * the initial orientation.
		 */
		int old_degree = 0;
		@Override
		public void run() {
			while(true) {
				synchronized(lock){
					if(exit){
						break;
					}
				}
				try {
					sleep(500);
					if(CameraActivity.this.camera != null){
						int degree = getCameraDegree();
						long curtime = System.currentTimeMillis();
						if(curtime - time > 500 && old_degree != degree){
							old_degree = degree;
							CameraActivity.this.camera.setDisplayOrientation(degree);
							time = curtime;
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
    class SavePictureTask extends AsyncTask<byte[], String, String>{
        @Override
        protected String doInBackground(byte[]... params) {
        	byte[] data = null;
        	if(params[0] instanceof byte[]) {
        		data = (byte[])params[0];
        	}
        	
        	// A null camera means the surface was torn down after the shot, so nothing is saved.
        	if(data == null || CameraActivity.this.camera == null) {
        		return null;
        	}
        	
        	int degree = getCameraDegree();
			Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Undecodable JPEG data shows a toast on the UI thread and ends the activity
			// cancelled.
			if(original == null) {
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(mContext, "照片解析失败", Toast.LENGTH_SHORT).show();
					}
				});
				
				setResult(Activity.RESULT_CANCELED);
				sendBoardcastToAs();
				finish();
				DDebug.debugError("ddddddddddfasdfdsaf Bitmap decodeByteArray return null");
				return null;
			}
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			// Rotates by the current display-based degree. With degree 0, createBitmap may return
			// the original itself, which is why the original is recycled only when the two differ.
			Bitmap rotateBitmap = Bitmap.createBitmap(original,0,0,original.getWidth(),original.getHeight(),matrix,true);
			
			if(finename == null){
			    finename = DateFormat.format("yyyyMMddhhmmss",
			    		new Date()).toString();
			    finename += ".jpg";
			    finename = UtilTool.getCacheDir(mContext) + finename;
			}
			
			DDebug.debugError("filename = " + finename);
			
			File file = new File(finename);
			if(file.exists())
				file.delete();
			
			File parentFile = file.getParentFile();
			DDebug.debugError("parentFile = " + parentFile);
			// Saving is refused when the target directory has under 10 MB free (10,485,760 bytes).
			if(parentFile != null && parentFile.getFreeSpace() < 10 * 1024 * 1024){ //剩余空间小于10M，则不保存
				runOnUiThread(new Runnable(){
					@Override
					public void run(){
						Toast.makeText(mContext, "本地磁盘空间不足，无法保存照片", Toast.LENGTH_SHORT).show();
					}
				});
				
				setResult(Activity.RESULT_CANCELED);
				sendBoardcastToAs();
				finish();
				DDebug.debugError("fgfhfhgjdssssssssss  001 ");
				return null;
			}
			
			FileOutputStream fos = null;
			try{
				fos = new FileOutputStream(file);
				rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				
				if(original != rotateBitmap)
					original.recycle();
				
				rotateBitmap.recycle();
				// Routes the saved file: bExternUse opens the editor, bAskS8s returns the path
				// with from set to 1, and otherwise a plain RESULT_OK plus the broadcast is sent.
				if(bExternUse){
					DDebug.debugError("fgfhfhgjdssssssssss  002 ");
					startEditPhoto(finename, 0);
				}else{
					DDebug.debugError("fgfhfhgjdssssssssss  003 ");
					if(bAskS8s){
						Intent intent = new Intent();
						intent.putExtra("image-path", finename);
						intent.putExtra("from", 1);
						setResult(RESULT_OK, intent);
						finish();
					}else {
						setResult(Activity.RESULT_OK);
						sendBoardcastToAs();
						finish();
					}
				}
			}catch (IOException e){
				e.printStackTrace();
				setResult(Activity.RESULT_CANCELED);
				sendBoardcastToAs();
				finish();
			}
			DDebug.debugError("fgfhfhgjdssssssssss  004 ");
			return null;
        }
    }
    
}
