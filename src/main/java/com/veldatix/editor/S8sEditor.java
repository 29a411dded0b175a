/*
 * Runs a full-screen drawing board that records handwriting with audio and plays such recordings
 * back. In edit mode, canvas strokes, tool, colour, width, page changes and inserted photos go to
 * S8sRecorder's DataManager, each stamped with the current record time. Finishing saves a cover,
 * waits for page images to upload, hands the event buffer to AskUtil and switches to preview. In
 * play, preview and view modes, S8sPlayer replays the data through the UiControl/EventControl
 * send* methods; each posts a Message to one Handler that applies it to the views on the main
 * thread. Nothing is built until the microphone permission is granted, then startInit builds
 * helpers and views before parseIntent picks the mode from the "type" extra.
 */
package com.veldatix.editor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;
import com.veldatix.editor.activity.CameraActivity;
import com.veldatix.editor.activity.EditImageActivity;
import com.veldatix.editor.database.DBHelper;
import com.veldatix.editor.s8s.DataManager;
import com.veldatix.editor.s8s.ImageInfo;
import com.veldatix.editor.s8s.ImageInfoNet;
import com.veldatix.editor.s8s.ImageInfoShow;
import com.veldatix.editor.s8s.ImageLocal;
import com.veldatix.editor.s8s.LoadManager;
import com.veldatix.editor.s8s.PageInfo;
import com.veldatix.editor.s8s.PageManager;
import com.veldatix.editor.s8s.QAapi;
import com.veldatix.editor.s8s.RecordData;
import com.veldatix.editor.s8s.S8sPlayer;
import com.veldatix.editor.s8s.S8sRecorder;
import com.veldatix.editor.s8s.XPathManager;
import com.veldatix.editor.tool.AskUtil;
import com.veldatix.editor.tool.DDebug;
import com.veldatix.editor.tool.HttpRequest;
import com.veldatix.editor.tool.PlayerUtil;
import com.veldatix.editor.tool.RecordUtil;
import com.veldatix.editor.tool.UtilTool;
import com.veldatix.editor.view.UploadDialog;
import com.veldatix.editor.view.WeikeSaveDialog;
import com.veldatix.editor.view.WeikeSuccessDialog;
import com.veldatix.s8seditor.R;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class S8sEditor extends FragmentActivity implements View.OnClickListener,UiControl, EventControl {
	/**
	 * Modes passed to ColorListener: COLOR_PAINT changes the pen colour, and any other value
	 * changes the canvas background.
	 */
	private final static int COLOR_PAINT = 0;
	private final static int COLOR_BACK = 1;
	private final static int DEF_LINE_COLOR = Color.BLACK;
	private final static int DEF_LINE_WIDTH = 2;
	
	/**
	 * Values held in opt_mode. editor, play, preview and view each set one, and many toolbar and
	 * record methods return early unless it is MODE_EDIT.
	 */
	public final static int MODE_EDIT = 0;
	public final static int MODE_PLAY = 1;
	public final static int MODE_PREVIEW = 2;
	public final static int MODE_VIEW = 3;
	public final static int MODE_ERROR = -1;
	
	/**
	 * Request codes for the camera screen and the photo editor screen; onActivityResult routes on
	 * them.
	 */
	private final static int REQ_CODE_CAMERA = 1;
	private final static int REQ_CODE_CROP = 3;
	
	/**
	 * Message codes for mHandler. Each send* method packs its arguments into msg.obj, and the
	 * matching case in handleMessage unpacks them in the same order.
	 */
	private final static int MSG_CANVAS_CLEAR = 0;
	private final static int MSG_CANVAS_RESTORE = 1;
	private final static int MSG_SHOW_IMAGE = 2;
	private final static int MSG_SHOW_PLAYTIME = 3;
	private final static int MSG_SHOW_RECORDTIME = 4;
	private final static int MSG_RECORD = 5;
	private final static int MSG_TOAST = 6;
	private final static int MSG_TOUCH_EVENT = 7;
	private final static int MSG_PLAY_END = 8;
	private final static int MSG_PLAY_STATUS = 9;
	private final static int MSG_PLAY_START = 10;
	private final static int MSG_PAGE_INIT = 11;
	private final static int MSG_SHOW_TOTALTIME = 12;
	
	/**
	 * Codes used by the replay path; several carry a JSON string that a show or restore method
	 * parses and applies as if the user had acted.
	 */
	private final static int MSG_SHOW_INNERIMAGE = 100;
	private final static int MSG_CANVAS_BGCOLOR = 101;
	private final static int MSG_CANVAS_LINEWIDTH = 102;
	private final static int MSG_CANVAS_DRAW = 103;
	private final static int MSG_CANVAS_ADDPAGE = 104;
	private final static int MSG_SHOW_PENTOOLS = 105;
	private final static int MSG_SHOW_ELECPEN = 106;
	private final static int MSG_CANVAS_LINECOLOR = 107;
	private final static int MSG_SHOW_PENTOOLS_NEW = 108;
	private final static int MSG_CANVAS_PAGEACTION = 109;
	private final static int MSG_SHOW_ELECPEN_OLD = 110;
	private final static int MSG_QUIT_S8SEDITOR = 111;
	private final static int MSG_SHOW_WEIKESAVE = 112;
	private final static int MSG_SHOW_SAVEFINISH = 113;
	private final static int MSG_SAVE_FINISHCB = 114;
	
	/**
	 * Page actions stored in the "action" field by savePageStatus and dispatched back to the same
	 * click methods by restorePageActionStatus.
	 */
	private final static int PAGE_ADD = 0;
	private final static int PAGE_UP = 1;
	private final static int PAGE_DOWN = 2;
	
	/**
	 * Values of paint_mode. changeLineWidth and clickColorBtn read it to rebuild mPaint for the
	 * active tool after a width or colour change.
	 */
	private final static int PAINT_PEN = 0;
	private final static int PAINT_HIGH = 1;
	private final static int PAINT_PEN_BACK = 2;
	
	/**
	 * Starts true so the first doResume after setup calls resume_auto; doPause sets it again so
	 * each pause is matched by one resume.
	 */
	boolean needDoResume= true;
	private Paint mPaint;
	private CoverLayout mCoverLayout;
	private ImageView mEscView;
	private ImageView mRecordView;
	private ImageView mPauseView;
	private TextView mPlayView;
	private TextView mRerecordView;
	private TextView mRecordTimeView;
	private TextView mFinishView;
	private TextView mConfirmView;
	private View lastPenColorView;
	private ImageView mCareamView;
	private LinearLayout mColorBlackView;
	private LinearLayout mColorRedView;
	private LinearLayout mColorGreenView;
	private LinearLayout mColorBlueView;
	private LinearLayout mColorMoreView;
	private View mGroundColorView;
	private ImageView mAddPageView;
	private ImageView mUpPageView;
	private ImageView mDownPageView;
	private TextView mCurrPageView;
	private ImageView mPenToolsBoxView;
	private ImageView mLinesBoxView;
	
	//录制工具
	private LinearLayout mRecordMainLayout;
	//播放工具
	private LinearLayout mPlayMainLayout;
	private ImageView mPlayBtnView;
	private ImageView mPausePlayView;
	private SeekBar mPlayProgressView;
	
	private LinearLayout mStartRecordLayout;
	private LinearLayout mPauseRecordlayout;
	private TouchImageView mTouchImageView;
	private RelativeLayout mTouchImageLayout;
	private Button mTouchImageButton;
	private Button mTouchCancalButton;
	private TextView mPlayTotalTimeView;
	private TextView mPlayCurrTimeView;
	
	//图形工具栏弹出界面
	private LinearLayout mToolBoxMainLayout;
	private LinearLayout mToolBoxParentLayout;
	private ImageView mToolBoxPen;//普通笔
	private ImageView mToolBoxLightPen;//荧光笔
	private ImageView mToolBoxEraser;//橡皮擦
	private ImageView mToolBoxSelect;
	private ArrayList<ImageView> mToolsArrayList = new ArrayList<ImageView>();
	
	//线型选择
	private LinearLayout mLinesMainLayout;
	private LinearLayout mLinesParentLayout;
	private ImageView mLine3View;
	private ImageView mLine7View;
	private ImageView mLine11View;
	private ImageView mLine15View;
	private ImageView mLineSelView;
	private ImageView mLineLastView;
	//电子笔
	private LinearLayout mElecPenLayout;
	private ImageView mElecPenView;
	
	/**
	 * Colour and base width that every setPaint*Mode method reads; the highlighter doubles the
	 * width and the eraser ignores it.
	 */
	private int lastPenColor = DEF_LINE_COLOR;
	private int lastPenWidth = DEF_LINE_WIDTH;
	
	//笔、橡皮擦
	private int paint_mode = PAINT_PEN;
	

	/**
	 * Registry of the canvas and toolbar views under fixed id strings with their screen
	 * rectangles. initXPath fills it, and readyPlayData receives it together with the record data.
	 */
	private XPathManager mXPathManager = new XPathManager();//xpath
	/**
	 * Defaults only; initView replaces them with the display width and the display height minus
	 * 120dp before any page is shown.
	 */
	private int canvas_width = 1280;
	private int canvas_height = 752;
	
	
	//S8s
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mBroadcastReceiver;
	private Context mContext;
	private String mUserfrom;//组件数据来源
	private String mIcomData;//开放平台相关
	private String mStartPlayTime;//开始学习时间
	/**
	 * Both come from intent extras and are -1 when the extra is missing.
	 */
	private int userid;
	private long school_id;
	/**
	 * Built in parseIntent once userid is known; editor hands it to AskUtil, and cacheS8sUpload
	 * passes it with each save.
	 */
	private String upload_file_url;
	
	
	private RecordUtil mRecordUtil;
	private PlayerUtil mPlayUtil;
	private S8sRecorder mS8sRecorderManager;
	private S8sPlayer mS8sPlayerManager;
	private PageManager mPageManager;
	private CanvasView mCanvasView;
	private LoadManager mLoadManager;
	private DBHelper mDbHelper;
	
	/**
	 * One of the MODE_ constants; it starts as MODE_EDIT until editor, play, preview or view sets
	 * it.
	 */
	private int opt_mode = 0;//模式
	/**
	 * Set true in onDestroy; the upload wait loop in clickFinishBtn checks it so the thread stops
	 * once the screen is gone.
	 */
	private boolean bQuitEditor = false;//是否需要退出s8s
	//编辑界面的变更状态
	private boolean bImageEdit = false;
	/**
	 * Copy of the flag given to quit, which chooses between asking for confirmation and leaving at
	 * once.
	 */
	private boolean bQuitFlag = true;
	/**
	 * Record length captured in cacheS8sUpload; it is later sent to the weike save dialog or
	 * written as time_length in the result JSON.
	 */
	private long s8s_time_len = 0;
	/**
	 * Images JSON given when editing started; preview and re-record reuse it to rebuild the same
	 * pages.
	 */
	private String editorimages_bak = "";
	private UiControl mUiControl;//s8s控制句柄
	/**
	 * Guards clickFinishBtn against a second tap while a save is in progress; cacheS8sUpload and
	 * hideUploadView clear it.
	 */
	private boolean bClickFinish = false;
	private UploadDialog mUploadDialog = null;
	private AskUtil mAskUtil = null;
	/**
	 * Set in clickOpenCamera: true means the recorder was running and got paused there, so
	 * showTouchImage resumes it once the photo is placed or dropped.
	 */
	private boolean opencamera_record = true;//true 表示照相片之前录制的，false表示照相片之前没有录制
	/**
	 * Guards clickConfirmBtn against repeat taps while the server status is polled.
	 */
	private boolean bClickConfirm = false;//确定上传
	/**
	 * UUID returned by AskUtil.addS8SData for the saved recording; preview and confirm look up its
	 * status, id and thumbnail with it.
	 */
	private String view_s8s_uuid = "";//预览的uuid;
	private Toast mToast;
	/**
	 * Makes initXPath_Tools register the tool popup views only once per init.
	 */
	private boolean bInitToolsXPath = false;
	/**
	 * Both start at 6, the value of TOOL_TYPE_PEN, which matches the pen tool selected in
	 * initView.
	 */
	private int lastToolNum = 6;
	private int nowToolNum = 6;
	
	
	
	/**
	 * Created with the no-argument constructor while the activity is built, so it runs on the main
	 * thread; player, recorder and worker threads reach the views only through these messages.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CANVAS_CLEAR:
				mCanvasView.clearCanvas();
				break;
			case MSG_CANVAS_RESTORE:
				// Restores a saved canvas snapshot string produced earlier by saveCanvas.
				if(msg.obj instanceof String)mCanvasView.restoreCanvas((String)msg.obj);
				
				break;
			case MSG_SHOW_IMAGE:
				if (msg.obj instanceof PageInfo) {
					PageInfo pageInfo = (PageInfo)msg.obj;
					mCanvasView.setPageInfo(pageInfo, canvas_width, canvas_height);
				}
				break;
			case MSG_SHOW_PLAYTIME:
				// The list holds the time text at index 0 and the progress integer at index 1, as
				// packed by sendPlayTime.
				if (msg.obj instanceof ArrayList<?>) {
					ArrayList<Object> arraylist = (ArrayList<Object>)msg.obj;
					if(arraylist.size() < 2) return;
					String timeTxt = (String)arraylist.get(0);
					int progress = (Integer)arraylist.get(1);
					mPlayCurrTimeView.setText(timeTxt);
					mPlayProgressView.setProgress(progress);
				}
				break;
			case MSG_SHOW_TOTALTIME:
				if(msg.obj instanceof String) {
					mPlayTotalTimeView.setText((String)msg.obj);
				}
				break;
			case MSG_SHOW_RECORDTIME:
				if (msg.obj instanceof String) {
					mRecordTimeView.setText((String)msg.obj);
				}
				
				break;
			case MSG_TOAST:
				if(msg.obj instanceof String) {
					// One Toast is kept and its text replaced, so quick successive messages update
					// the visible toast instead of queuing a new one each time.
					if(mToast == null) {
						mToast = Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT);
						mToast.show();
					} else {
						mToast.setText((String)msg.obj);
						mToast.setDuration(Toast.LENGTH_SHORT);
						mToast.show();
					}
				}
				break;
			case MSG_TOUCH_EVENT:
				// The list holds the target view at index 0 and the MotionEvent at index 1; the
				// event is replayed by dispatching it to that view.
				if (msg.obj instanceof ArrayList<?>) {
					ArrayList<Object> arraylist = (ArrayList<Object>)msg.obj;
					MotionEvent event = (MotionEvent)arraylist.get(1);
					((View)arraylist.get(0)).dispatchTouchEvent(event);
				}
				break;
			case MSG_PLAY_END:
				playFinish();
				break;
			case MSG_PLAY_STATUS:
				if(msg.obj instanceof Integer) {
					int status = (Integer)msg.obj;
					// Player status 2 or -1 stops playback, with -1 also showing an audio error;
					// status 1 marks the recording as loaded, but only in play mode.
					if (status == 2) {
						mS8sPlayerManager.stop();
					} else if (status == 1) {
						if(opt_mode == MODE_PLAY) {
							mLoadManager.setLoadedS8s(true);
							
						}
					} else if (status == -1) {
						mS8sPlayerManager.stop();
						showToast("声音播放错误。");
					}
				}
				break;
			case MSG_PLAY_START:
				// Starts playback through clickPlayBtn unless the player already reports status 1,
				// so a repeated ready signal does not toggle playback into pause.
				int status_play = mS8sPlayerManager.getPlayStatus();
				if(status_play != 1) clickPlayBtn();
				break;
			case MSG_PAGE_INIT:
				// Resets the page indicator to page 1 and shows either the next-page or the
				// add-page button depending on whether more pages exist.
				mCurrPageView.setText("1");
				mUpPageView.setEnabled(false);
				if (!mPageManager.hasNextPage()) {
					mDownPageView.setVisibility(View.GONE);
					mAddPageView.setVisibility(View.VISIBLE);
				} else {
					mDownPageView.setVisibility(View.VISIBLE);
					mAddPageView.setVisibility(View.GONE);
				}
				
				
				mCanvasView.clearCanvas();//清除上一次的资料
				break;
			case MSG_SHOW_INNERIMAGE:
				if(msg.obj instanceof String) {
					showInnerImage((String)msg.obj);
				}
				break;
			case MSG_CANVAS_BGCOLOR:
				if(msg.obj instanceof String) {
					showCanvasBgColor((String)msg.obj);
				}
				break;
			case MSG_CANVAS_LINEWIDTH:
				if(msg.obj instanceof String) {
					showCanvasLineWidth((String)msg.obj);
				}
				break;
			case MSG_CANVAS_DRAW:
				if(msg.obj instanceof ArrayList<?>) {
					ArrayList<Object> arraylist = (ArrayList<Object>)msg.obj;
					// The list holds the touch phase name, then x, then y; lists shorter than
					// three are ignored.
					if (arraylist.size() < 3) return;
					String flag  = (String)arraylist.get(0);
					int x = (Integer)arraylist.get(1);
					int y = (Integer)arraylist.get(2);
					if(flag.equals("touchstart")) {
						mCanvasView.touch_start(x, y);
					} else if (flag.equals("touchmove")) {
						mCanvasView.touch_move(x, y);
					} else if(flag.equals("touchend")) {
						mCanvasView.touch_up(x, y);
					}
				}
				break;
			case MSG_CANVAS_ADDPAGE:
				clickAddPage();
				break;
			case MSG_SHOW_PENTOOLS:
				if(msg.obj instanceof String) {
					restoreToolBarStatus((String)msg.obj);
				}
				break;
			case MSG_SHOW_PENTOOLS_NEW:
				if(msg.obj instanceof String) {
					restoreToolBarStatusNew((String)msg.obj);
				}
				break;
			case MSG_SHOW_ELECPEN_OLD:
				if(msg.obj instanceof String) {
					showElecPenOld((String)msg.obj);
				}
				break;
			case MSG_SHOW_ELECPEN:
				if(msg.obj instanceof String) {
					showElecPen((String)msg.obj);
				}
				break;
			case MSG_CANVAS_LINECOLOR:
				if(msg.obj instanceof String) {
					showCanvasLineColor((String)msg.obj);
				}
				break;
			case MSG_CANVAS_PAGEACTION:
				if(msg.obj instanceof String) {
					restorePageActionStatus((String)msg.obj);
				}
				break;
			case MSG_SHOW_WEIKESAVE:
				if(msg.obj instanceof ArrayList<?>) {
					ArrayList<Object> dataList = (ArrayList<Object>)msg.obj;
					// The list holds the recording id as a string and the thumbnail URL; the id is
					// parsed back to an int for the dialog.
					if(dataList.size() < 2) return;
					int s8s_id = Integer.parseInt((String)dataList.get(0));
					String thumb_url = (String)dataList.get(1);
					WeikeSaveDialog mShowDialog = new WeikeSaveDialog(S8sEditor.this, R.style.custom_dialog, R.layout.s8s_weikesave_dailog);
					mShowDialog.setData(userid, s8s_id, s8s_time_len, school_id, mUiControl,thumb_url);
					mShowDialog.show();
				}
				break;
			case MSG_SHOW_SAVEFINISH:
				saveWeikeSuccessInner();
				break;
			case MSG_SAVE_FINISHCB:
				clickFinishSuccess();
				break;
			case MSG_QUIT_S8SEDITOR:
				//广播退出
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};

	/**
	 * reset() first clears any xfermode and alpha left by the highlighter or eraser, then the
	 * stroke is rebuilt from lastPenColor and lastPenWidth at full opacity.
	 */
	private void setPaintPenMode(){
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(lastPenColor);
		mPaint.setStyle(Paint.Style.STROKE); // 设置画笔风格
		mPaint.setStrokeJoin(Paint.Join.ROUND);// 设置图形连接处的样式
		mPaint.setStrokeCap(Paint.Cap.ROUND);// 设置笔刷的图形样式
		mPaint.setStrokeWidth(lastPenWidth);
		mPaint.setAlpha(255);
	}
	/**
	 * Draws twice as wide as the pen in semi-transparent colour with DARKEN blending, so marks
	 * over dark strokes do not lighten them; for example lastPenWidth 3 gives a stroke of 6.
	 */
	private void setPaintHighPenMode(){
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(lastPenColor);
		mPaint.setStyle(Paint.Style.STROKE); // 设置画笔风格
		mPaint.setStrokeJoin(Paint.Join.ROUND);// 设置图形连接处的样式
		mPaint.setStrokeCap(Paint.Cap.ROUND);// 设置笔刷的图形样式
		mPaint.setStrokeWidth(lastPenWidth * 2);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
		mPaint.setAlpha(136);
	}
	/**
	 * With DST_IN the result keeps the destination scaled by the source alpha; alpha 0 therefore
	 * clears whatever the 24-pixel stroke covers, whatever colour or width is chosen.
	 */
	private void setPaintEreaseMode(){
		mPaint.reset();
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(false);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(24);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setAlpha(0);
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mPaint.setDither(true);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s8seditor);
		mContext = S8sEditor.this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// All setup waits for the microphone permission. On success startInit builds everything
		// and doResume runs; on failure the activity closes, with a toast only when the user was
		// not sent to the settings screen.
		PermissionsUtils.requestPerissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, "为保证正常使用该功能，请前往系统设置开启麦克风权限", new PermissionsUtils.CallBack(){
			@Override
			public void onError(boolean isJump) {
				if (!isJump) {
					Toast.makeText(mContext, "申请权限失败", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					finish();
				}
			}

			@Override
			public void onSuccess() {
				startInit();
				doResume();
			}
		});

	}
	
	/**
	 * init and initView must both run before parseIntent, which uses the managers, the canvas and
	 * the toolbar views; an unknown or bad type closes the screen.
	 */
	private void startInit() {
		
		init();
		initView();
		
		setFinishOnTouchOutside(false);
		if (!parseIntent(getIntent())) {
			showToast("参数错误。");
			finish();
			return;
		}
			
	}
	
	/**
	 * Stops recording and playback, closes the database, lets the upload wait thread exit through
	 * bQuitEditor, drops the broadcast receiver and puts back the server mode changed by
	 * changeDomain. The try block also covers the case where the permission was refused and the
	 * managers were never built.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			DDebug.debugError("onDestroy fdgfdgfdg");
			mS8sRecorderManager.stop();
			mS8sPlayerManager.stop();
			
			mDbHelper.close(); 
			
			bQuitEditor = true;
			
			unregisterReceiver();
			
			restoreDomain();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		clickBackBtn();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		doPause();
	}
	
	/**
	 * Pauses both managers and marks that the next doResume should resume them.
	 */
	private void doPause() {
		try {
			mS8sRecorderManager.pause_auto();
			mS8sPlayerManager.pause_auto();
			needDoResume = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		doResume();
	}
	
	/**
	 * If onResume runs before startInit has built the managers, the call throws inside the try and
	 * needDoResume stays true, so the doResume from the permission callback still resumes them.
	 */
	private void doResume() {
		try {
			if(needDoResume) {
				mS8sRecorderManager.resume_auto();
				mS8sPlayerManager.resume_auto();
				needDoResume = false;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles three returns: the permission settings screen, the camera, and the photo editor. A
	 * failed or cancelled camera or editor result drops the pending image insertion through
	 * getPicErrorCB.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DDebug.debugError("fdgdgfdg requestCode = " + requestCode + "......resultCode = " + resultCode);
		// Results with request code 1025 re-check the microphone permission directly and either
		// start the editor or close it.
		if(requestCode == 1025) {
			if (XXPermissions.isGrantedPermission(this, Manifest.permission.RECORD_AUDIO)) {
				startInit();
				doResume();
			} else {
				Toast.makeText(mContext, "申请权限失败", Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		}
		// -1 is RESULT_OK; any other result for the camera or editor request cancels image
		// insertion, which also resumes recording if the camera paused it.
		if (resultCode != -1) {
			//操作失败
			if (requestCode == REQ_CODE_CAMERA || requestCode == REQ_CODE_CROP) {
				getPicErrorCB();
			}
			return;
		}
		switch (requestCode) {
		case REQ_CODE_CAMERA:
			DDebug.debugError("skkjfjdsafjs 000 " + data);
			if (resultCode != RESULT_OK || data == null) {
				DDebug.debugError("skkjfjdsafjs 004");
				getPicErrorCB();
			} else {
				DDebug.debugError("skkjfjdsafjs 002");
				// A captured photo goes straight to the editor screen, whose result comes back
				// under REQ_CODE_CROP.
				startEditPhoto(data.getStringExtra("image-path"),0);
			}
			break;
		case REQ_CODE_CROP:
			if(resultCode == 0) {
				getPicErrorCB();
			} else {
				// The editor must report crop=true. Its "-old.jpg" suffix is removed, so
				// ".../abc-old.jpg" becomes ".../abc", and setPicToView later loads ".../abc.jpg".
				if(data != null && data.getBooleanExtra("crop", false)) {
					String newPath =  data.getStringExtra("image-path").replace("-old.jpg", "");
					setPicToView(newPath, data.getIntExtra("width", 0),data.getIntExtra("height", 0), data.getIntExtra("swidth", 0),data.getIntExtra("sheight", 0));
					DDebug.debugLog("edit finish 01");
				} else {
					getPicErrorCB();
				}
			}
			break;
		}
		
	}
	
	/**
	 * Opens the image editor in landscape with a fresh cache path named by a new UUID as the crop
	 * target; the result returns to onActivityResult as REQ_CODE_CROP.
	 */
	private void startEditPhoto(String path,int key_editor_fromFlag) {
		String guid = UtilTool.createUUID();
		String croppath = UtilTool.getCacheDir(mContext) + guid;
		Intent intent_edit = new Intent(this,EditImageActivity.class);
		intent_edit.putExtra("picturePath", path);
		intent_edit.putExtra("croppath", croppath);
		intent_edit.putExtra("more", false);
		intent_edit.putExtra("show_info",0);
		intent_edit.putExtra("from", key_editor_fromFlag);
		intent_edit.putExtra("extern", true);
		intent_edit.putExtra("orient", "land");
		intent_edit.putExtra("bAskS8s", true);
		startActivityForResult(intent_edit, REQ_CODE_CROP);
	}
	
	/**
	 * Order matters: AskUtil and DBHelper must exist before PageManager and S8sPlayer, which
	 * receive them, and RecordUtil and PlayerUtil before the recorder and player that wrap them.
	 */
	private void init() {
		mContext = S8sEditor.this;
		mUiControl = this;
		
		getAskUtil();
		mDbHelper = new DBHelper(mContext);
		mRecordUtil = new RecordUtil(mContext);
		mPlayUtil = new PlayerUtil(this,this);
		mPageManager = new PageManager(mAskUtil,this,this,mDbHelper);

		mLoadManager = new LoadManager(this);
		mS8sRecorderManager = new S8sRecorder(this,mRecordUtil);
		mS8sPlayerManager = new S8sPlayer(mPlayUtil,this,this,mContext,mDbHelper);

		bInitToolsXPath = false;

	}
	
	
	private void initView() {
		mCanvasView = (CanvasView)findViewById(R.id.s8seditor_canvas);
		// This one Paint is handed to the canvas; the setPaint*Mode methods reset and reconfigure
		// this same object later.
		mPaint = new Paint();
		setPaintPenMode();
		mCanvasView.setPaint(mPaint);
		
		WindowManager manger = getWindowManager();
		// Canvas height leaves 120dp for the toolbars; for example an 800px-high display at
		// density 1.5 gives 800 - 180 = 620.
		canvas_width = manger.getDefaultDisplay().getWidth();
		canvas_height = manger.getDefaultDisplay().getHeight() - UtilTool.dip2px(mContext, 120);
		DDebug.debugError("fsfdfdsfd canvas_height = " + canvas_height);
		DDebug.debugError("fsfdfdsfd canvas_height = " + manger.getDefaultDisplay().getHeight());
		
		
		//电子笔
		mElecPenLayout = (LinearLayout)findViewById(R.id.s8seditor_elecpen_layout);
		mElecPenView = (ImageView)findViewById(R.id.s8seditor_elec_redpoint);
		
		////////////////上半部分///////////////
		mEscView = (ImageView)findViewById(R.id.s8seditor_goback);
		mEscView.setOnClickListener(this);
		mRecordView = (ImageView)findViewById(R.id.s8seditor_record);
		mRecordView.setOnClickListener(this);
		mPauseView = (ImageView)findViewById(R.id.s8seditor_pause);
		mPauseView.setOnClickListener(this);
		mPlayView = (TextView)findViewById(R.id.s8seditor_playtext);
		mRerecordView = (TextView)findViewById(R.id.s8seditor_rerecordtext);
		mRerecordView.setOnClickListener(this);
		mRecordTimeView = (TextView)findViewById(R.id.s8seditor_recordtime);
		mFinishView = (TextView)findViewById(R.id.s8seditor_finishtext);
		mFinishView.setOnClickListener(this);
		mConfirmView = (TextView)findViewById(R.id.s8seditor_comfirmtext);
		mConfirmView.setOnClickListener(this);
		
		/******************录制工具******************/
		mRecordMainLayout = (LinearLayout)findViewById(R.id.s8seditor_record_tools);
		mPenToolsBoxView = (ImageView)findViewById(R.id.s8seditor_toolsbox);
		mPenToolsBoxView.setOnClickListener(this);
		// Initial selections match the starting state: pen tool, black colour and width 3
		// highlighted.
		mPenToolsBoxView.setSelected(true);
		mLinesBoxView = (ImageView)findViewById(R.id.s8seditor_linewidthbox);
		mLinesBoxView.setOnClickListener(this);
		mLinesBoxView.setSelected(true);
		mCareamView = (ImageView)findViewById(R.id.s8seditor_camera);
		mCareamView.setOnClickListener(this);
		mColorBlackView = (LinearLayout)findViewById(R.id.s8seditor_color_black);
		mColorBlackView.setOnClickListener(this);
		mColorBlackView.setSelected(true);
		lastPenColorView = mColorBlackView;
		mColorRedView = (LinearLayout)findViewById(R.id.s8seditor_color_red);
		mColorRedView.setOnClickListener(this);
		mColorGreenView = (LinearLayout)findViewById(R.id.s8seditor_color_green);
		mColorGreenView.setOnClickListener(this);
		mColorBlueView = (LinearLayout)findViewById(R.id.s8seditor_color_blue);
		mColorBlueView.setOnClickListener(this);
		mColorMoreView = (LinearLayout)findViewById(R.id.s8seditor_morecolor);
		mColorMoreView.setOnClickListener(this);
		mGroundColorView = findViewById(R.id.s8seditor_canvas_bgcolor);
		mGroundColorView.setOnClickListener(this);
		
		mAddPageView = (ImageView)findViewById(R.id.s8seditor_addpage);
		mAddPageView.setOnClickListener(this);
		mUpPageView = (ImageView)findViewById(R.id.s8seditor_uppage);
		mUpPageView.setOnClickListener(this);
		mUpPageView.setEnabled(false);
		mDownPageView = (ImageView)findViewById(R.id.s8seditor_downpage);
		mDownPageView.setOnClickListener(this);
		mCurrPageView = (TextView)findViewById(R.id.s8seditor_cuurpage);
		
		mCoverLayout = (CoverLayout)findViewById(R.id.s8seditor_coverview);
		mCoverLayout.setOnClickListener(this);
		mStartRecordLayout = (LinearLayout)findViewById(R.id.s8seditor_recordlayout);
		mPauseRecordlayout = (LinearLayout)findViewById(R.id.s8seditor_pauselayout);
		
		//图形工具栏弹出界面
		mToolBoxMainLayout = (LinearLayout)findViewById(R.id.s8seditor_popmenu_toolbox);
		mToolBoxMainLayout.setOnClickListener(this);
		mToolBoxParentLayout = (LinearLayout)findViewById(R.id.s8seditor_toolboxlayout);
		mToolBoxPen = (ImageView)findViewById(R.id.s8seditor_tools_pen);
		mToolBoxPen.setOnClickListener(this);
		mToolsArrayList.add(mToolBoxPen);
		mToolBoxPen.setSelected(true);
		mToolBoxLightPen = (ImageView)findViewById(R.id.s8seditor_tools_lightpen);
		mToolBoxLightPen.setOnClickListener(this);
		mToolsArrayList.add(mToolBoxLightPen);
		mToolBoxEraser = (ImageView)findViewById(R.id.s8seditor_tools_eraser);
		mToolBoxEraser.setOnClickListener(this);
		mToolsArrayList.add(mToolBoxEraser);
		mToolBoxSelect = (ImageView)findViewById(R.id.s8seditor_tools_selected);
		mToolBoxSelect.setSelected(true);
		
		//线型选择
		mLinesMainLayout = (LinearLayout)findViewById(R.id.s8seditor_popmenu_linewidth);
		mLinesMainLayout.setOnClickListener(this);
		mLinesParentLayout = (LinearLayout)findViewById(R.id.s8seditor_linewidthlayout);
		mLine3View = (ImageView)findViewById(R.id.s8seditor_linewidth_3);
		mLine3View.setOnClickListener(this);
		mLine3View.setSelected(true);
		mLineLastView = mLine3View;
		mLine7View = (ImageView)findViewById(R.id.s8seditor_linewidth_7);
		mLine7View.setOnClickListener(this);
		mLine11View = (ImageView)findViewById(R.id.s8seditor_linewidth_11);
		mLine11View.setOnClickListener(this);
		mLine15View = (ImageView)findViewById(R.id.s8seditor_linewidth_15);
		mLine15View.setOnClickListener(this);
		mLineSelView = (ImageView)findViewById(R.id.s8seditor_linewidth_selected);
		mLineSelView.setSelected(true);
		
		/******************播放工具******************/
		mPlayMainLayout = (LinearLayout)findViewById(R.id.s8seditor_play_tools);
		mPlayBtnView = (ImageView)findViewById(R.id.s8seditor_play_playbtn);
		mPlayBtnView.setOnClickListener(this);
		mPausePlayView = (ImageView)findViewById(R.id.s8seditor_play_pausebtn);
		mPausePlayView.setOnClickListener(this);
		mPlayCurrTimeView = (TextView)findViewById(R.id.s8seditor_play_currTime);
		mPlayProgressView = (SeekBar)findViewById(R.id.s8seditor_play_progressbar);
		mPlayProgressView.setEnabled(false);
		// Dragging pauses playback on touch and restarts it from the released position; plain
		// progress changes are ignored.
		mPlayProgressView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar progress) {
				stopDragSeekBak(progress.getProgress());
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar progress) {
				startDragSeekBak(progress.getProgress());
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				
			}
		});
		
		mPlayTotalTimeView = (TextView)findViewById(R.id.s8seditor_play_totalTime);
		
		//插入图片
		mTouchImageLayout = (RelativeLayout)findViewById(R.id.s8s_touchimage_layout);
		mTouchImageView = (TouchImageView)findViewById(R.id.s8s_touchimage_view);
		mTouchImageButton = (Button)findViewById(R.id.s8s_touchimage_enterbtn);
		mTouchImageButton.setOnClickListener(this);
		mTouchCancalButton = (Button)findViewById(R.id.s8s_touchimage_cancelbtn);
		mTouchCancalButton.setOnClickListener(this);
	}
	
	/**
	 * Reads the launch extras, may switch the server mode, registers the quit receiver when
	 * needed, and dispatches on "type". It returns false only for an unknown type.
	 */
	private boolean parseIntent(Intent intent) {
		//模拟测试代码--S
		if(intent == null || intent.getStringExtra("type") == null) {
			intent.putExtra("type", "editor");
			intent.putExtra("userid", 3235611);
			intent.putExtra("images", "[]");
		}
		//模拟测试代码--E
		//动态适应开放平台地址
		String domain = intent.getStringExtra("domain");
		if(domain == null)
			domain = intent.getStringExtra("host");
		DDebug.debugError("fdfdfdsfds domain = " + domain);
		if(domain != null) changeDomain(domain);
		
		userid = intent.getIntExtra("userid", -1);
		school_id = intent.getLongExtra("school_id", -1);
		// The user id is embedded in an info JSON inside the query, so userid 42 gives
		// ...&info={"userid":42}.
		upload_file_url = UtilTool.getApiUrl() + "/api/?q=json/common/android_upload&info={\"userid\":" + userid + "}";
		DDebug.debugError("fdfdfdsfds upload_file_url = " + upload_file_url);
		mUserfrom = intent.getStringExtra("from");
		mIcomData = intent.getStringExtra("icomdata");
		// The quit broadcast receiver is needed only when both the caller source and its platform
		// data are supplied.
		if(mUserfrom != null && mIcomData != null) registerReceiver();
		//记录开始时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mStartPlayTime = sdf.format(new Date());
		
		String type = intent.getStringExtra("type");
		String images = intent.getStringExtra("images");
		
		// editor and play load their own data, view loads local data from AskUtil, and preview
		// only sets the mode here because its data comes later from cacheS8sUpload.
		if (type.equals("editor")) {
			editor(images);
		} else if (type.equals("play")) {
			int s8s_id = intent.getIntExtra("s8s_id", -1);
			String host = intent.getStringExtra("host");
			// For play, an explicit host wins; otherwise the server domain is read from icomdata's
			// config.recordset[0].server_domain, and a parse failure keeps the current mode.
			if (host != null) {
				changeDomain(host);
			} else if(mIcomData != null) {
				try {
					JSONObject dataJson = new JSONObject(mIcomData);
					JSONObject configJson = new JSONObject(dataJson.getString("config"));
					JSONArray recordsetJson = configJson.getJSONArray("recordset");
					String server_domain = recordsetJson.getJSONObject(0).getString("server_domain");
					changeDomain(server_domain);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			play(images,s8s_id);
		} else if (type.equals("preview")) {
			opt_mode = MODE_PREVIEW;
		} else if (type.equals("view")) {
			view(intent.getStringExtra("s8s_uuid"));
		} else {
			return false;
		}
		//显示第一页
		mCanvasView.setPageInfo(mPageManager.getPage(0), canvas_width, canvas_height);
		return true;
	}

	/**
	 * Dispatches every toolbar click. While a photo is being placed, only its confirm and cancel
	 * buttons are allowed through.
	 */
	@Override
	public void onClick(View view) {
		if(bImageEdit && view.getId() != R.id.s8s_touchimage_enterbtn && view.getId() != R.id.s8s_touchimage_cancelbtn) {
			showToast("请先确定图片位置。");
			return;
		}
		int id = view.getId();
		if (id == R.id.s8seditor_goback) {
			clickBackBtn();
		} else if (id == R.id.s8seditor_record) {
			clickContinueRecordBtn();
		} else if (id == R.id.s8seditor_pause) {
			DDebug.debugError("gfdfgfdg 00");
			if(mS8sRecorderManager.hasWorking()) {
				clickPauseBtn();
				DDebug.debugError("gfdfgfdg 99");
			} else showToast("还没有开始录制");
		} else if (id == R.id.s8seditor_rerecordtext) {
			clickRerecordBtn();
		} else if (id == R.id.s8seditor_finishtext) {
			if(mS8sRecorderManager.hasWorking()) clickFinishBtn();
			else showToast("还没有开始录制");
		} else if (id == R.id.s8seditor_comfirmtext) {
			clickConfirmBtn();
		} else if (id == R.id.s8seditor_camera) {
			clickOpenCamera();
		} else if (id == R.id.s8seditor_color_black) {
			clickColorBtn(Color.BLACK);
		} else if (id == R.id.s8seditor_color_red) {
			clickColorBtn(Color.RED);
		} else if (id == R.id.s8seditor_color_green) {
			clickColorBtn(Color.GREEN);
		} else if (id == R.id.s8seditor_color_blue) {
			clickColorBtn(Color.BLUE);
		} else if (id == R.id.s8seditor_morecolor) {
			clickOpenMoreColors();
		} else if (id == R.id.s8seditor_canvas_bgcolor) {
			clickOpenBgColors();
		} else if (id == R.id.s8seditor_addpage) {
			clickAddPage();
		} else if (id == R.id.s8seditor_uppage) {
			clickUpPage();
		} else if (id == R.id.s8seditor_downpage) {
			clickNextPage();
		} else if (id == R.id.s8seditor_coverview) {
			// The cover view works as a big start button: in edit mode it starts or continues
			// recording, in other modes it toggles playback.
			if(opt_mode == MODE_EDIT) { 
				if(mS8sRecorderManager.isWorking()) clickContinueRecordBtn();
				else startRecord();
			} else {
				clickPlayBtn();
			}
		} else if (id == R.id.s8seditor_play_pausebtn || id == R.id.s8seditor_play_playbtn) {
			clickPlayBtn();
		} else if (id == R.id.s8seditor_toolsbox) {
			clickOpenToolBox();
		} else if (id == R.id.s8seditor_linewidthbox) {
			clickOpenLineBox();
		} else if (id == R.id.s8seditor_popmenu_toolbox) {
			closeToolBoxMenu();
		} else if (id == R.id.s8seditor_tools_pen) {
			// Pen and highlighter use draw mode 10 and the eraser 11; changeToolsBtn also records
			// the tool switch when in edit mode.
			paint_mode = PAINT_PEN;
			setPaintPenMode();
			mCanvasView.setDrawMode(10);
			changeToolsBtn(lastToolNum,TOOL_TYPE_PEN);
			mToolBoxSelect.setImageResource(R.drawable.s8s_pen_cof);
			mPenToolsBoxView.setImageResource(R.drawable.s8s_pen_cof);
			closeToolBoxMenu();
		} else if (id == R.id.s8seditor_tools_lightpen) {
			paint_mode = PAINT_HIGH;
			setPaintHighPenMode();
			mCanvasView.setDrawMode(10);
			changeToolsBtn(lastToolNum,TOOL_TYPE_HIGHTPEN);
			mToolBoxSelect.setImageResource(R.drawable.s8s_highlighter_cof);
			mPenToolsBoxView.setImageResource(R.drawable.s8s_highlighter_cof);
			closeToolBoxMenu();
		} else if (id == R.id.s8seditor_tools_eraser) {
			paint_mode = PAINT_PEN_BACK;
			setPaintEreaseMode();
			mCanvasView.setDrawMode(11);
			changeToolsBtn(lastToolNum,TOOL_TYPE_ERASER);
			mToolBoxSelect.setImageResource(R.drawable.s8s_eraser_cof);
			mPenToolsBoxView.setImageResource(R.drawable.s8s_eraser_cof);
			closeToolBoxMenu();
		} else if (id == R.id.s8seditor_popmenu_linewidth) {
			closeLineBoxMenu();
		} else if (id == R.id.s8seditor_linewidth_3) {
			changeLineWidth(3);
			mLineLastView.setSelected(false);
			mLineLastView = mLine3View;
			mLineLastView.setSelected(true);
			mLineSelView.setImageResource(R.drawable.s8s_line3_cof);
			mLinesBoxView.setImageResource(R.drawable.s8s_line3_cof);
		} else if (id == R.id.s8seditor_linewidth_7) {
			changeLineWidth(7);
			mLineLastView.setSelected(false);
			mLineLastView = mLine7View;
			mLineLastView.setSelected(true);
			mLineSelView.setImageResource(R.drawable.s8s_line7_cof);
			mLinesBoxView.setImageResource(R.drawable.s8s_line7_cof);
		} else if (id == R.id.s8seditor_linewidth_11) {
			changeLineWidth(11);
			mLineLastView.setSelected(false);
			mLineLastView = mLine11View;
			mLineLastView.setSelected(true);
			mLineSelView.setImageResource(R.drawable.s8s_line11_cof);
			mLinesBoxView.setImageResource(R.drawable.s8s_line11_cof);
		} else if (id == R.id.s8seditor_linewidth_15) {
			changeLineWidth(15);
			mLineLastView.setSelected(false);
			mLineLastView = mLine15View;
			mLineLastView.setSelected(true);
			mLineSelView.setImageResource(R.drawable.s8s_line15_cof);
			mLinesBoxView.setImageResource(R.drawable.s8s_line15_cof);
		} else if (id == R.id.s8s_touchimage_enterbtn) {
			// Confirming places the image at the position and size chosen in TouchImageView;
			// cancelling passes nulls so nothing is added.
			showTouchImage(mTouchImageView.getmImageLocal(),mTouchImageView.getmImageShow());
		} else if (id == R.id.s8s_touchimage_cancelbtn) {
			showTouchImage(null,null);
		}
		
	}
	
	/**
	 * Hides the start cover, resets the recorder, registers view positions, binds the canvas to
	 * the recorder, starts it, and then records the starting tool, colour and width 2, so replay
	 * begins from a known toolbar state.
	 */
	private void startRecord() {
		 DDebug.debugError("fdgfg startRecord ");
		 hideStartRecordView();
		 mS8sRecorderManager.init();
		 initXPath();
		 mCanvasView.startRecord(mS8sRecorderManager,1);
		 mS8sRecorderManager.start();
		 saveToolbarPenStatus();
		 savePenColorStatus();
		 saveLineWidth(2);
	}
	
	@Override
	public void sendTouchEvent(View view, MotionEvent event) {
		ArrayList<Object> arraylist = new ArrayList<Object>();
		arraylist.add(view);arraylist.add(event);
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_TOUCH_EVENT;
		msg.obj = arraylist;
		mHandler.sendMessage(msg);
	}

	/**
	 * The progress is boxed into the list as an Integer, matching the cast in MSG_SHOW_PLAYTIME.
	 */
	@Override
	public void sendPlayTime(String timeTxt,int progress) {
		ArrayList<Object> arraylist = new ArrayList<Object>();
		arraylist.add(timeTxt);arraylist.add(progress);
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_PLAYTIME;
		msg.obj = arraylist;
		mHandler.sendMessage(msg);
	}
	@Override
	public void sendPlayTotalTime(String totalTime) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_TOTALTIME;
		msg.obj = totalTime;
		mHandler.sendMessage(msg);
	}

	@Override
	public void sendRecordTime(String recTime) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_RECORDTIME;
		msg.obj = recTime;
		mHandler.sendMessage(msg);
	}

	/**
	 * The status goes to MSG_PLAY_STATUS, where 2 and -1 stop the player and 1 marks play data as
	 * loaded.
	 */
	@Override
	public void sendMp3PlayStatus(int status) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_PLAY_STATUS;
		msg.obj = status;
		mHandler.sendMessage(msg);
	}

	@Override
	public void sendPlayEnd() {
		mHandler.sendEmptyMessage(MSG_PLAY_END);
	}

	/**
	 * Arrives when the player has data ready; MSG_PLAY_START then starts playback unless it is
	 * already playing.
	 */
	@Override
	public void sendReadyPlay() {
		mHandler.sendEmptyMessage(MSG_PLAY_START);
		
	}
	
	@Override
	public void sendPageInit() {
		mHandler.sendEmptyMessage(MSG_PAGE_INIT);
	}

	@Override
	public int getCanvasWidth() {
		return this.canvas_width;
	}

	@Override
	public int getCanvasHeight() {
		return this.canvas_height;
	}

	@Override
	public void sendShowCanvasImage(PageInfo pageInfo) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_IMAGE;
		msg.obj = pageInfo;
		mHandler.sendMessage(msg);
	}

	@Override
	public void sendClearCanvas() {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_CANVAS_CLEAR;
		mHandler.sendMessage(msg);
	}
	

	/**
	 * Runs on the caller's thread rather than through the handler, because the caller needs the
	 * returned path at once.
	 */
	@Override
	public String saveCanvas() {
		return mCanvasView.saveCanvas();
	}

	@Override
	public void restoreCanvas(String canvas_data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_CANVAS_RESTORE;
		msg.obj = canvas_data;
		mHandler.sendMessage(msg);
	}

	/**
	 * Passes upload results for an image to the recorder's DataManager; it does nothing before the
	 * recorder exists.
	 */
	@Override
	public void updateImageInfo(String image_id, String data,ImageInfoNet info) {
		if(mS8sRecorderManager != null) mS8sRecorderManager.getDataManager().updateImageInfo(image_id, data, info);
	}
	
	
	@Override
	public void sendToolType(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_PENTOOLS_NEW;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	@Override
	public void sendElecPen(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_ELECPEN;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void sendElecPenOld(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_ELECPEN_OLD;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void sendShowInnerImage(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_INNERIMAGE;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	@Override
	public void sendCanvasBgColor(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_CANVAS_BGCOLOR;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void sendLineWidth(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_CANVAS_LINEWIDTH;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	@Override
	public void sendLineColor(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_CANVAS_LINECOLOR;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	@Override
	public void sendPageAction(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_CANVAS_PAGEACTION;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}

	@Override
	public void sendPenToolChange(String data) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_PENTOOLS;
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
	/**
	 * Only events from the canvas are queued for drawing; returning true tells the caller the
	 * event was taken, false lets it handle other views.
	 */
	@Override
	public boolean sendCancasEvent(View view,String flag, int x, int y) {
		if(view.equals(mCanvasView)) {
			ArrayList<Object> touchList = new ArrayList<Object>();
			touchList.add(flag);touchList.add(x);touchList.add(y);
			android.os.Message msg = new android.os.Message();
			msg.what = MSG_CANVAS_DRAW;
			msg.obj = touchList;
			mHandler.sendMessage(msg);
			return true;
		}
		return false;
	}
	/**
	 * A lift on the next-page button when no next page exists is replayed as adding a page; other
	 * phases and views return false.
	 */
	@Override
	public boolean sendAddPageEvent(View view,String flag, int x, int y) {
		if (view.equals(mDownPageView) && !mPageManager.hasNextPage()) {
			if (flag.equals("touchend")) {
				android.os.Message msg = new android.os.Message();
				msg.what = MSG_CANVAS_ADDPAGE;
				mHandler.sendMessage(msg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Called from the upload wait thread so clickFinishSuccess runs on the main thread.
	 */
	public void sendFinishSuccessCallback() {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SAVE_FINISHCB;
		mHandler.sendMessage(msg);
	}

	/**
	 * Asks before leaving; confirming returns RESULT_CANCELED to the caller.
	 */
	public void showQuitAlert() {
		
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.s8s_opt_title).setMessage(R.string.s8s_opt_quit)
			.setNegativeButton(R.string.s8s_alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton(R.string.s8s_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					S8sEditor.this.setResult(RESULT_CANCELED);
					S8sEditor.this.finish();
				}
			}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Unparsable or missing images JSON is treated as an empty array, which gives a single blank
	 * page; otherwise one page is built per image entry.
	 */
	private void editor(String images) {
		DDebug.debugLog("editor params = " + images);
		opt_mode = MODE_EDIT;
		
		initEditor();
		this.editorimages_bak = images;
		if(mAskUtil != null) mAskUtil.initImagePostUrl(upload_file_url);
		JSONArray imageArray = null;
		if (images != null) {
			try {
				imageArray = new JSONArray(images);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (imageArray == null) imageArray = new JSONArray();
		if(imageArray.length() == 0) mPageManager.init();
		else mPageManager.initMorePage(imageArray);
		showStratRecordView();
	}
	/**
	 * Requires a network connection and a positive s8s_id. The record is fetched by an AsyncTask
	 * whose result is applied on the main thread.
	 */
	private void play(String images,int s8s_id) {
			if (!UtilTool.isConnected(mContext)) {
				showToast("没有网络，不能播放，请先打开网络。");
				quit(false);
				return;
			}
			DDebug.debugError("hfaskcjfhdjhfjdhf play 001");
			opt_mode = MODE_PLAY;
			initEditor();
			DDebug.debugError("hfaskcjfhdjhfjdhf play 002");
			
			if(s8s_id <= 0) {
				showToast("播放信息错误");
				quit(false);
				return;
			}

			mLoadManager.setLoadedImage(true);
			DDebug.debugError("hfaskcjfhdjhfjdhf play 004");
			final int s8sId = s8s_id;
			AsyncTask<Object, Integer, RecordData> asyncTask = new AsyncTask<Object, Integer, RecordData>() {
						@Override
						protected RecordData doInBackground(Object... params) {
							return QAapi.s8s_play(s8sId, userid,mDbHelper);
						}
						
						@Override
						protected void onPostExecute(RecordData s8s_obj) {
							// A null result means the fetch failed, and the screen closes.
							if (s8s_obj == null) {
								showToast("加载数据错误");
								quit(false);
								DDebug.debugError("hfaskcjfhdjhfjdhf play error quit");
								return;
							}
							DDebug.debugError("hfaskcjfhdjhfjdhf play 005");
							if(opt_mode == MODE_ERROR) return;
							if (s8s_obj.getImages() == null || s8s_obj.getImages().length() == 0) {
								mPageManager.init();
							} else {
								mPageManager.initMorePage(s8s_obj.getImages());
							}
							mLoadManager.setLoadedImage(true);
							DDebug.debugError("hfaskcjfhdjhfjdhf play 006");
							//初始化音频
							String mp3_url = s8s_obj.getMp3();
							DDebug.debugDebug("s8s_obj.mp3_url = " + s8s_obj.getMp3());
							if(mp3_url != null) {
								if(mp3_url.indexOf("http://") != 0) {
									if(mp3_url.indexOf("preset") >= 0) {
										mp3_url = S8sConst.getPresetPath(mContext,mp3_url);
									} else {
										mp3_url = "null";
									}
								}
							} else {
								mp3_url = "null";
							}
							DDebug.debugError("hfaskcjfhdjhfjdhf play 008");
							s8s_obj.setMp3(mp3_url);
							DDebug.debugError("hfaskcjfhdjhfjdhf play 009");
							mS8sPlayerManager.readyPlayData(s8s_obj,mXPathManager);
							mLoadManager.setLoadedS8s(true);
							DDebug.debugError("hfaskcjfhdjhfjdhf play 010");
					}
			}; 
			asyncTask.execute();
			DDebug.debugError("hfaskcjfhdjhfjdhf play success end");
	}
	
	/**
	 * Builds pages from the editor's images and feeds the just-saved JSON, plus the mp3 path
	 * AskUtil reports for the uuid, to the player; a null JSON shows an error and closes the
	 * screen.
	 */
	private void preview(String s8s_uuid,String images,JSONObject jsonobj) {
		opt_mode = MODE_PREVIEW;
		initEditor();
		this.view_s8s_uuid = s8s_uuid;
		JSONArray imageArray = null;
		if (images != null) {
			try {
				imageArray = new JSONArray(images);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (imageArray == null) imageArray = new JSONArray();
		if(imageArray.length() == 0) mPageManager.init();
		else mPageManager.initMorePage(imageArray);
		mLoadManager.setLoadedImage(true);
		if(jsonobj != null) {
			if(mAskUtil != null) {
				try { jsonobj.put("mp3_url", mAskUtil.getS8sMp3Path(view_s8s_uuid));} catch(Exception e) {}
			}
			mS8sPlayerManager.readyPlayData(new RecordData(jsonobj),mXPathManager);
			mLoadManager.setLoadedS8s(true);
		} else {
			showToast("预览信息错误");
			quit(false);
			return;
		}
		
	}
	private void view(String uuid) {
		if (!UtilTool.isConnected(mContext)) {
			showToast("没有网络，不能播放，请先打开网络。");
			quit(false);
			return;
		}
		opt_mode = MODE_VIEW;
		if(mAskUtil == null) {
			quit(false);
			return;
		}
		RecordData mRecordData = new RecordData(mAskUtil.getS8sContent(uuid));
		mRecordData.setMp3("file://" + mAskUtil.getS8sMp3Local(uuid));
		initEditor();

		if (mRecordData.getImages().length() == 0) mPageManager.init();
		else mPageManager.initMorePage(mRecordData.getImages());
		mLoadManager.setLoadedImage(true);

		//初始化数据
		mS8sPlayerManager.readyPlayData(mRecordData,mXPathManager);
	}
	/**
	 * Resets load flags and shows the add-page button, then switches toolbars: recording tools for
	 * edit mode, play controls otherwise, with the re-record button only in preview and view.
	 */
	private void initEditor() {
		mLoadManager.init();
		mDownPageView.setVisibility(View.GONE);
		mAddPageView.setVisibility(View.VISIBLE);
		if (opt_mode == MODE_EDIT) {
			mFinishView.setVisibility(View.VISIBLE);
			mPauseView.setVisibility(View.VISIBLE);
			mRecordTimeView.setVisibility(View.VISIBLE);
			mRecordTimeView.setText("00:00");
			mRecordMainLayout.setVisibility(View.VISIBLE);
			mPlayMainLayout.setVisibility(View.GONE);
			mS8sRecorderManager.resetWorkMode();
		} else if(opt_mode == MODE_PLAY) {
			mCoverLayout.setVisibility(View.GONE);
			mPlayView.setVisibility(View.VISIBLE);
			mFinishView.setVisibility(View.GONE);
			mCanvasView.setPlayMode();
			mRecordMainLayout.setVisibility(View.GONE);
			mPlayMainLayout.setVisibility(View.VISIBLE);
			mPlayBtnView.setVisibility(View.VISIBLE);
			mPausePlayView.setVisibility(View.GONE);
			
		} else { // 预览 查看
			
			mCoverLayout.setVisibility(View.GONE);
			mRerecordView.setVisibility(View.VISIBLE);
			mFinishView.setVisibility(View.GONE);
			mCanvasView.setPlayMode();
			mRecordMainLayout.setVisibility(View.GONE);
			mPlayMainLayout.setVisibility(View.VISIBLE);
			mPlayBtnView.setVisibility(View.VISIBLE);
			mPausePlayView.setVisibility(View.GONE);
		}
		mCanvasView.resetTouchStart();
	}
	/**
	 * Returns the top bar to its recording layout, whites the background swatch, closes popups and
	 * resets page state.
	 */
	private void resetStatusInRecord() {
		mRecordView.setVisibility(View.GONE);
		mPauseView.setVisibility(View.VISIBLE);
		mRecordTimeView.setVisibility(View.VISIBLE);
		mPlayView.setVisibility(View.GONE);
		mRerecordView.setVisibility(View.GONE);
		mFinishView.setVisibility(View.VISIBLE);
		mConfirmView.setVisibility(View.GONE);
		resetStatusInPlay();
		mGroundColorView.setBackgroundColor(Color.WHITE);
		mPageManager.reset();
	}
	/**
	 * In edit mode pages are not reset here; callers in edit flow reset them separately.
	 */
	private void resetStatusInPlay() {
		if (opt_mode != MODE_EDIT) mPageManager.reset();
		closeToolBoxMenu();
		closeLineBoxMenu();
	}
	private void showStratRecordView() {
		mCoverLayout.setVisibility(View.VISIBLE);
		mStartRecordLayout.setVisibility(View.VISIBLE);
	}
	private void hideStartRecordView() {
		mCoverLayout.setVisibility(View.GONE);
		mStartRecordLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Restores the play button, hides the pen pointer and, when the caller source is "ebag",
	 * reports a learning record.
	 */
	private void playFinish() {
		mPlayBtnView.setVisibility(View.VISIBLE);
		mPausePlayView.setVisibility(View.GONE);
		mElecPenLayout.setVisibility(View.GONE);
		
		//播放结束上传闯关记录
		DDebug.debugError("mUserfrom = " + mUserfrom);
		if(mUserfrom != null && mUserfrom.equals("ebag")) {
			uploadLearnRecord();
		}
	}
	

	//点击完成上传
	private void clickFinishBtn() {
		// Saves the recording. Page 0's image becomes the cover, and a snapshot is taken when it
		// has none or when page 1 is on screen, so the latest drawing is used. When all page
		// images are uploaded it saves at once; otherwise a worker polls every 400 ms up to 500
		// times, about 200 seconds.
		if(!UtilTool.isConnected(mContext)) {
			showNetSet();
			return;
		}
		// A second tap during a save only shows a toast.
		if(bClickFinish) {
			showToast("保存数据中...");
			return;
		}
		bClickFinish = true;
		
		mS8sRecorderManager.stop();
		String path = null;
		DDebug.debugError("hdfjaskljfkldsfjj ");
		PageInfo pageInfo = mPageManager.getPage(0);
		if (pageInfo != null) {
			path = pageInfo.getPagePath();
			if (path == null) {
				pageInfo.setPagePath(saveCanvas());
				path = pageInfo.getPagePath();
				DDebug.debugError("fdsfdsfdf image_path = " + path);
			} else {
				// For example, finishing on page 2 keeps page 1's stored image, while finishing on
				// page 1 snapshots it again.
				if (mPageManager.getPageNo() == 1) {
					pageInfo.setPagePath(saveCanvas());
					path = pageInfo.getPagePath();
				}
			}
		}
		if (mPageManager.checkPageImage()) {
			DDebug.debugError("hdfjaskljfkldsfjj 00");
			bClickFinish = false;
			//成功
			cacheS8sUpload(path);
			clickFinishSuccess();
			DDebug.debugError("hdfjaskljfkldsfjj 00 99");
		} else {
			// Page images are still uploading, so an upload dialog is shown while a worker thread
			// waits for them.
			DDebug.debugError("hdfjaskljfkldsfjj 01");
			showUploadView();
			final String image_path = path;
			bClickFinish = false;
			new Thread(null, new Runnable() {
				@Override
				public void run() {

					// The loop ends early once onDestroy sets bQuitEditor, and then no failure
					// toast is shown.
					for (int time_out = 0 ; time_out < 500 && !bQuitEditor ; ++time_out) {
						try { Thread.sleep(400); } catch(Exception e) { }
						//检查是否上传完成
						if (mPageManager.checkPageImage()) {
							// cacheS8sUpload is posted before the finish message, and both run on
							// the same handler queue in that order, so preview is entered before
							// the finish layout is applied.
							bClickFinish = false;
							hideUploadView();
							//成功，确定上传
							mHandler.post(new Runnable() {
								public void run() {
									cacheS8sUpload(image_path);
								}
							});
							// Hands clickFinishSuccess to the main thread through
							// MSG_SAVE_FINISHCB.
							sendFinishSuccessCallback();
							return;
						} 
					}
					if(!bQuitEditor) {
						showToast("网络不给力，保存数据失败");
						bClickFinish = false;
					}

				}
			}, "").start();

		}
	}
	/**
	 * Switches the top bar to confirm and re-record, covers the canvas and clears it.
	 */
	private void clickFinishSuccess() {
		resetStatusInRecord();
		mFinishView.setVisibility(View.GONE);
		mConfirmView.setVisibility(View.VISIBLE);
		mRerecordView.setVisibility(View.VISIBLE);
		mPauseView.setVisibility(View.GONE);
		mRecordTimeView.setVisibility(View.GONE);
		mCoverLayout.setVisibility(View.VISIBLE);
		sendClearCanvas();
	}
	
	/**
	 * Packs the user, recorded event buffer, length and page image list into JSON and queues it
	 * with AskUtil, together with the upload URLs and the cover image.
	 */
	private void cacheS8sUpload(String cover_path) {
		bClickFinish = false;
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("userid", userid);
			jsonobj.put("content", mS8sRecorderManager.getEventBuffer());
			// The audio field is sent as "0"; AskUtil is given the JSON, both URLs and the cover
			// path.
			jsonobj.put("mp3", "0");
			jsonobj.put("platform", 1);
			jsonobj.put("timelength", mS8sRecorderManager.getRecordTime());
			jsonobj.put("images", mPageManager.getImageInfoList());
			s8s_time_len = mS8sRecorderManager.getRecordTime();


			String uuid = mAskUtil.addS8SData(jsonobj.toString(), upload_file_url, UtilTool.getApiUrl() + "/api/?q=json/s8s/add", cover_path);
			DDebug.debugLog("uuid = " + uuid);
			// A non-empty uuid means AskUtil accepted the data; the same JSON then drives preview
			// playback.
			if (!uuid.equals("")) {
				//进入预览模式
				resetStatusInPlay();
				preview(uuid, editorimages_bak, jsonobj);
			} else {
				showToast("保存数据失败,请再试一次");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each call creates a new dialog; hideUploadView dismisses the current one and clears both tap
	 * guards.
	 */
	private void showUploadView() {
		mUploadDialog = new UploadDialog(mContext, R.style.custom_dialog);
		mUploadDialog.show();
	}
	private void hideUploadView() {
		if (mUploadDialog != null) {
			mUploadDialog.dismiss();
			mUploadDialog = null;
			bClickConfirm = bClickFinish = false;
		}
	}
	/**
	 * Applies a recorded image insertion. The image data comes from "info" or, if absent,
	 * "image_info"; pageno defaults to 0 when missing, and "name" is the local path.
	 */
	private void showInnerImage(String image_data) {
		try {
			DDebug.debugError("showInnerImage data = " + image_data);
			JSONObject dataJson = new JSONObject(image_data);
			JSONObject image_info;
			if(dataJson.has("info")) {
				image_info = dataJson.getJSONObject("info");
			} else {
				image_info = dataJson.getJSONObject("image_info");
			}
			int pageno = dataJson.optInt("pageno");
			String localpath = dataJson.getString("name");
			String image_id = image_info.optString("attachment_id");
			ImageInfo imageInfo = new ImageInfo();
			imageInfo.setImage_type(1);
			imageInfo.setImage_url(localpath);
			imageInfo.setAttachment_id(image_id);
			imageInfo.setmImageInfo(new ImageInfoShow(image_info));

			mPageManager.setImage(pageno, localpath, imageInfo);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The colour is stored as an int, and a missing field yields 0.
	 */
	private void showCanvasBgColor(String bg_data) {
		try {
			DDebug.debugError("showCanvasBgColor data = " + bg_data);
			JSONObject bgJson = new JSONObject(bg_data);
			int bg_color = bgJson.optInt("color");
			mCanvasView.setBackgoudcolor(bg_color);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A missing width yields 0; the value goes through changeLineWidth, which also closes the
	 * width menu.
	 */
	private void showCanvasLineWidth(String width_data) {
		try {
			JSONObject bgJson = new JSONObject(width_data);
			int width = bgJson.optInt("width");
			changeLineWidth(width);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The colour text such as "(255,0,0)" is turned into an int by toColor and applied as if the
	 * swatch were tapped.
	 */
	private void showCanvasLineColor(String color_data) {
		try {
			JSONObject bgJson = new JSONObject(color_data);
			String colorTxt = bgJson.optString("color");
			int color = toColor(colorTxt);
			clickColorBtn(color);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The recorder's work mode 2 is handled as paused: the button then resumes recording,
	 * otherwise it pauses. The icon and canvas mode follow.
	 */
	private void clickPauseBtn() {
		if (opt_mode != MODE_EDIT) {
			DDebug.debugLog("click Pause record opt_mode = " + opt_mode);
			return;
		}
		if(mS8sRecorderManager.getWorkMode() == 2) {
			mS8sRecorderManager.resume();
			mPauseView.setImageResource(R.drawable.s8s_pause);
			mCanvasView.setRecordMode();
		} else {
			mS8sRecorderManager.pause();
			mPauseView.setImageResource(R.drawable.s8s_record);
			mCanvasView.setIdleMode();
		}
	}
	//暂停后继续
	private void clickContinueRecordBtn() {
		DDebug.debugError("fdgfg clickContinueRecordBtn ");
		// Only acts when the recorder reports paused; it then hides the cover and the pause
		// overlay.
		if(mS8sRecorderManager.isPause()) {
			mS8sRecorderManager.resume();
			mCoverLayout.setVisibility(View.GONE);
			mPauseRecordlayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Edit mode with no recording yet, and play and view modes, close at once; preview, and edit
	 * after recording has started, ask first.
	 */
	private void clickBackBtn() {
		try {
			DDebug.debugError("dfdsfdsfd clickBackBtn");
			if(opt_mode == MODE_EDIT) {
				if(mS8sRecorderManager == null || !mS8sRecorderManager.hasWorking()) {
					finish();
					return;
				}
			} else if(opt_mode == MODE_PLAY || opt_mode == MODE_VIEW) {
				finish();
				return;
			}
			showQuitAlert();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Adding a page always makes "previous" available; the page number shown comes from
	 * PageManager after the change.
	 */
	private void clickAddPage() {
		mPageManager.showAddPage();
		mUpPageView.setEnabled(true);
		mCurrPageView.setText(String.valueOf(mPageManager.getPageNo()));
		savePageStatus(PAGE_ADD);
	}
	/**
	 * Moving back always leaves a next page, so the next-page button replaces the add button; the
	 * previous button is disabled on page 1.
	 */
	private void clickUpPage() {
		if(mPageManager.hasPrePage()) {
			mPageManager.showPrePage();
			mCurrPageView.setText(String.valueOf(mPageManager.getPageNo()));
			if(!mPageManager.hasPrePage()) mUpPageView.setEnabled(false);
			else mUpPageView.setEnabled(true);
			mDownPageView.setVisibility(View.VISIBLE);
			mAddPageView.setVisibility(View.GONE);
			savePageStatus(PAGE_UP);
		}
	}
	/**
	 * When the last page is reached, the add-page button replaces the next-page button.
	 */
	private void clickNextPage() {
		mPageManager.showNextPage();
		if(!mPageManager.hasNextPage()) {
			mDownPageView.setVisibility(View.GONE);
			mAddPageView.setVisibility(View.VISIBLE);
		}
		mUpPageView.setEnabled(true);
		mCurrPageView.setText(String.valueOf(mPageManager.getPageNo()));
		savePageStatus(PAGE_DOWN);
	}
	/**
	 * Only edit mode records page actions. During replay the same click methods run with another
	 * mode, so nothing is recorded twice.
	 */
	private void savePageStatus(int doWhat) {
		if(opt_mode != MODE_EDIT) return;
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("action", doWhat);
			mS8sRecorderManager.getDataManager().addPageActionData(jsonobj.toString(),(int)mS8sRecorderManager.getRecordTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Replays a recorded action by calling the same click method the user pressed, which keeps the
	 * page buttons in step.
	 */
	private void restorePageActionStatus(String data) {
		try {
			JSONObject jsonobj = new JSONObject(data);
			int action = jsonobj.getInt("action");
			if(action == PAGE_ADD) {
				clickAddPage();
			} else if(action == PAGE_UP) {
				clickUpPage();
			} else if(action == PAGE_DOWN) {
				clickNextPage();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void clickOpenToolBox() {
		// Tool button positions are registered on the first open, even outside edit mode, before
		// the mode check below.
		if(!bInitToolsXPath) {
			initXPath_Tools();
		}
		if(opt_mode != MODE_EDIT) return;
		mToolBoxMainLayout.setVisibility(View.VISIBLE);
		
		int[] location = new int[2];
		mPenToolsBoxView.getLocationOnScreen(location);
		
		int left = 0;
		int top = 0;
		
		left = location[0];
		// The popup is aligned with the tool button horizontally and placed from the canvas
		// height; for canvas_height 620, top is 620 + 60 - 216 = 464.
		top = canvas_height + 60 - 216;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mToolBoxParentLayout.getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		mToolBoxParentLayout.setLayoutParams(lp);
	}
	private void closeToolBoxMenu() {
		mToolBoxMainLayout.setVisibility(View.GONE);
	}
	
	private void clickOpenLineBox() {
		if(opt_mode != MODE_EDIT) return;
		mLinesMainLayout.setVisibility(View.VISIBLE);
		
		int[] location = new int[2];
		mLinesBoxView.getLocationOnScreen(location);
		
		int left = 0;
		int top = 0;
		
		left = location[0];
		// Same placement rule as the tool popup with a different offset; for canvas_height 620,
		// top is 620 + 60 - 266 = 414.
		top = canvas_height + 60 - 266;
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mLinesParentLayout.getLayoutParams();
		lp.leftMargin = left;
		lp.topMargin = top;
		mLinesParentLayout.setLayoutParams(lp);
		DDebug.debugError("fasdfdsfds left = " + left + ",,, top=" + top);
	}
	
	private void closeLineBoxMenu() {
		mLinesMainLayout.setVisibility(View.GONE);
	}
	/**
	 * Rebuilds the paint for the active tool so the width applies, records it in edit mode, and
	 * closes the width menu. Replayed widths use the same path.
	 */
	private void changeLineWidth(int width) {
		lastPenWidth = width;
		if(paint_mode == PAINT_PEN_BACK) setPaintEreaseMode();
		else if(paint_mode == PAINT_HIGH) setPaintHighPenMode();
		else setPaintPenMode();
		saveLineWidth(width);
		closeLineBoxMenu();
	}
	
	/**
	 * Recorded as JSON {"width":n} at the current record time, which showCanvasLineWidth reads
	 * back.
	 */
	private void saveLineWidth(int width) {
		if(opt_mode != MODE_EDIT) return;
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("width", width);
			mS8sRecorderManager.getDataManager().addLineWidthData(jsonobj.toString(),(int)mS8sRecorderManager.getRecordTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the paint with the new colour, records it, and moves the swatch highlight. A colour
	 * that matches none of the four swatches, such as one replayed from the picker, highlights
	 * black.
	 */
	private void clickColorBtn(int color) {
		lastPenColor = color;
		if(paint_mode == PAINT_PEN_BACK) setPaintEreaseMode();
		else if(paint_mode == PAINT_HIGH) setPaintHighPenMode();
		else setPaintPenMode();
		savePenColorStatus();
		View colorView = mColorBlackView;
		if(color == Color.BLACK) {
			colorView = mColorBlackView;
		} else if(color == Color.RED) {
			colorView = mColorRedView;
		} else if(color == Color.GREEN) {
			colorView = mColorGreenView;
		} else if(color == Color.BLUE) {
			colorView = mColorBlueView;
		}
		lastPenColorView.setSelected(false);
		lastPenColorView = colorView;
		lastPenColorView.setSelected(true);
	}
	/**
	 * The "more" swatch is highlighted before the mode check, so the highlight moves even when no
	 * picker opens.
	 */
	private void clickOpenMoreColors() {
		lastPenColorView.setSelected(false);
		lastPenColorView = mColorMoreView;
		lastPenColorView.setSelected(true);
		if(opt_mode != MODE_EDIT) return;
		ColorPickerDialog.OnColorChangedListener mListener = new ColorListener(COLOR_PAINT);
		ColorPickerDialog dialog = new ColorPickerDialog(this, 0xFF3F7F78);
		dialog.setOnColorChangedListener(mListener);
		dialog.show();
	}
	
	
	/**
	 * Opens a picker whose choice sets both the canvas and the swatch background and is recorded.
	 */
	private void clickOpenBgColors() {
		if(opt_mode != MODE_EDIT) return;
		ColorPickerDialog.OnColorChangedListener mListener = new ColorListener(COLOR_BACK);
		ColorPickerDialog dialog = new ColorPickerDialog(this, 0xFFFF0000);
		dialog.setOnColorChangedListener(mListener);
		dialog.show();
	}
	
	/**
	 * Uses the shared AskUtil instance and keeps the first one obtained.
	 */
	private void getAskUtil() {
		if (mAskUtil == null) mAskUtil = AskUtil.getInstance(this);
	}

	

	/**
	 * Pauses a running recording before the camera opens and remembers whether it did, so the same
	 * state is restored afterwards.
	 */
	private void clickOpenCamera() {
		if(mS8sRecorderManager.getWorkMode() != 2) {
			mS8sRecorderManager.pause();
			opencamera_record = true;
		} else {
			opencamera_record = false;
		}
		bImageEdit = true;
		openCamera_Editor();
	}

	private void openCamera_Editor() {
		String cameraPath = UtilTool.getCacheDir(mContext) + "s8s_camera.jpg";
		Intent intent = new Intent();
		intent.setClass(mContext, CameraActivity.class);
		DDebug.debugLog(cameraPath);
		File path = new File(cameraPath);
		// Any earlier capture is deleted so the camera result cannot return a stale photo.
		if (path.exists()) path.delete();

		intent.putExtra(CameraActivity.CAMERA_PATH, cameraPath);
		intent.putExtra("extern", false);
		intent.putExtra("asks8s", true);
		intent.putExtra("ocr", false);

		try {
			startActivityForResult(intent, REQ_CODE_CAMERA);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The image id is the path with the cache directory removed; for example cache "/c/" and path
	 * "/c/abc" give "abc". The image is registered for upload, then shown in the placement layer.
	 */
	private void setPicToView(String path,int img_width,int img_height,int show_width,int show_height) {
		String image_id = path.replace(UtilTool.getCacheDir(mContext), "");
		//添加资源
		mAskUtil.addImageTask(image_id, img_width, img_height,false);
		
		mTouchImageLayout.setVisibility(View.VISIBLE);
		//保存图片所在的位置
		ImageLocal mImageLocal = new ImageLocal();
		mImageLocal.setUuid(image_id);
		mImageLocal.setWidth(img_width);
		mImageLocal.setHeight(img_height);
		
		// The bitmap file is the path plus ".jpg"; without it the placement view is not
		// initialised.
		Bitmap bmp = SbsUtil.getLoacalBitmap(path + ".jpg");
		if(bmp == null) return;
		mTouchImageView.init(bmp,canvas_width,canvas_height,mImageLocal,mPageManager.getLocolImageInfo(mImageLocal));
		
	}
	
	/**
	 * Used by every failed or cancelled camera or editor result.
	 */
	private void getPicErrorCB() {
		showTouchImage(null,null);
	}
	/**
	 * Hides the placement layer, resumes recording if the camera paused it, and clears bImageEdit.
	 * With a non-null image it also shows it on the current page and records it with that page
	 * number.
	 */
	private void showTouchImage(ImageLocal mImageLocal,ImageInfoShow mImageInfoShow) {
		mTouchImageLayout.setVisibility(View.GONE);
		if(opencamera_record) mS8sRecorderManager.resume();
		bImageEdit = false;
		if(mImageLocal != null) {
			mAskUtil.addImageTask(mImageLocal.getUuid(), mImageLocal.getWidth(), mImageLocal.getHeight(), false);
			mPageManager.showLocalImage(mImageLocal,mImageInfoShow);
			mS8sRecorderManager.saveImageData(mImageLocal,mPageManager.getPageNo());
		}
	}
	//播放S8s
	private void clickPlayBtn() {
		// Status 0 starts from the beginning, 1 pauses and 2 resumes. It needs a connection and
		// fully loaded data.
		DDebug.debugDebug("fdsjfkldsjfkdsjf clickPlayBtn ");
		if(!UtilTool.isConnected(mContext)) {
			showToast("没有网络，不能播放，请先打开网络。");
			return;
		}
		if(!mLoadManager.loaded()) {
			showToast("数据还没有加载完毕");
			return;
		}
		int st = mS8sPlayerManager.getPlayStatus();
		DDebug.debugDebug("fdsjfkldsjfkdsjf st = " + st);
		// A fresh start registers view positions, clears the canvas, resets pages and progress,
		// then starts the player.
		if(st == 0) {
			mPlayBtnView.setVisibility(View.GONE);
			mPausePlayView.setVisibility(View.VISIBLE);
			//初始化XPath值
			initXPath();
			sendClearCanvas();
			resetStatusInPlay();
			mPageManager.reset();
			mPlayProgressView.setProgress(0);
			mS8sPlayerManager.start();
			DDebug.debugLog("------dddddddd clickPlayBtn 00");
		} else {
			if(st == 1) {
				mPlayBtnView.setVisibility(View.VISIBLE);
				mPausePlayView.setVisibility(View.GONE);
				mS8sPlayerManager.pause();
			} else if(st == 2) {
				mPlayBtnView.setVisibility(View.GONE);
				mPausePlayView.setVisibility(View.VISIBLE);
				mS8sPlayerManager.resume();
			}
		}
	}
	
	/**
	 * Playback is paused while the dialog is shown. Cancel resumes it only if this method paused
	 * it; OK stops playback and restarts the editor with the original images.
	 */
	private void clickRerecordBtn() {
		final boolean ispause = mS8sPlayerManager.isPausePlayer();
		if(!ispause) mS8sPlayerManager.pause();
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.s8s_opt_title).setMessage(R.string.s8s_drop_record)
				.setNegativeButton(R.string.s8s_alert_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!ispause) mS8sPlayerManager.resume();
					}
				})
				.setPositiveButton(R.string.s8s_alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mS8sPlayerManager.stop();
						resetStatusInRecord();
						editor(editorimages_bak);
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	
	/**
	 * Goes through the handler, so worker threads such as the upload pollers can show toasts.
	 */
	@Override
	public void showToast(String message) {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_TOAST;
		msg.obj = message;
		mHandler.sendMessage(msg);
	}
	
	//确定上传
	private void clickConfirmBtn() {
		// Stops playback and checks the upload status of the saved uuid: 2 is done, a negative
		// value is a failure, and anything else is polled every 400 ms up to 6000 times, about 40
		// minutes.
		if(bClickConfirm) {
			showToast("上传数据中...");
			return;
		}
		bClickConfirm = true;
		mS8sPlayerManager.stop();
		
		if(mAskUtil == null) return;
		
		int status = mAskUtil.getS8sStatus(view_s8s_uuid);
		// Already uploaded, so the server id and thumbnail are used at once.
		if (status == 2) {
			enterShowPreView(mAskUtil.getS8sID(view_s8s_uuid), UtilTool.getFileUrl() + mAskUtil.getThumbUrl(view_s8s_uuid));
		} else {
			if (status < 0) {
				showToast("数据提交失败,请再试一次");
				bClickConfirm = false;
			} else {
				showUploadView();
				new Thread(null, new Runnable() {
					int time_out = 0;
					@Override
					public void run() {
						// Each pass sleeps first, then re-reads the status; only status 2 ends the
						// loop early.
						do {
							try { Thread.sleep(400); } catch(Exception e) { }
							++time_out;
							int status = mAskUtil.getS8sStatus(view_s8s_uuid);
							if (status == 2) {
								bClickConfirm = false;
								hideUploadView();
								int s8s_id = mAskUtil.getS8sID(view_s8s_uuid);
								String thumb_url = UtilTool.getFileUrl() + mAskUtil.getThumbUrl(view_s8s_uuid);
								enterShowPreView(s8s_id,thumb_url);
								return;
							}
						} while (time_out < 6000);
						bClickConfirm = false;
						hideUploadView();
						showToast("数据提交失败，请再提交一次。");
					}

				}, "").start();
			}
		}
		
	}
	
	/**
	 * For the "weike" source a save dialog is shown through the handler. Otherwise the id, length
	 * and thumbnail become a JSON string returned to the caller via quit.
	 */
	private void enterShowPreView(int s8s_id,String thumb_url) {
		bClickConfirm = false;
		if(mUserfrom != null && mUserfrom.equals("weike")) {
			ArrayList<Object> dataList = new ArrayList<Object>();
			dataList.add(s8s_id + "");
			dataList.add(thumb_url);
			android.os.Message msg = new android.os.Message();
			msg.what = MSG_SHOW_WEIKESAVE;
			msg.obj = dataList;
			mHandler.sendMessage(msg);
		} else {
			// For example {"s8s_id":7,"time_length":30,"thumb_url":"..."} is returned as the
			// s8s_data extra with RESULT_OK.
			JSONObject jsonobj = new JSONObject();
			try {
				jsonobj.put("s8s_id", s8s_id);
				jsonobj.put("time_length",s8s_time_len);
				jsonobj.put("thumb_url",thumb_url);
			} catch(Exception e) {
				e.printStackTrace();
			}
			DDebug.debugError("dsfdsfdfd s8s_id = " + s8s_id);
			quit(false,jsonobj.toString());
		}
	}

	//只有在录制模式下才调用
	private void quitInRecord() {
		// Cancel resumes recording; OK stops it and returns RESULT_CANCELED.
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.s8s_opt_title).setMessage(R.string.s8s_opt_quit)
			.setNegativeButton(R.string.s8s_alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mS8sRecorderManager.resume();
				}
			})
			.setPositiveButton(R.string.s8s_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mS8sRecorderManager.stop();
					S8sEditor.this.setResult(RESULT_CANCELED);
					S8sEditor.this.finish();
				}
			}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	
	/**
	 * OK resumes and then stops the player before closing with RESULT_CANCELED.
	 */
	private void quitInPreview() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.s8s_opt_title).setMessage(R.string.s8s_opt_quit)
			.setNegativeButton(R.string.s8s_alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mS8sPlayerManager.pause();
				}
			})
			.setPositiveButton(R.string.s8s_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mS8sPlayerManager.resume();
					mS8sPlayerManager.stop();
					S8sEditor.this.setResult(RESULT_CANCELED);
					S8sEditor.this.finish();
				}
			}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	
	
	
	/**
	 * Leaves without result data.
	 */
	private void quit(boolean bQuit) {
		this.quit(bQuit, null);
	}
	/**
	 * Pauses the active manager first. Outside edit mode, with bQuit false or in play mode, it
	 * closes directly and returns RESULT_OK with s8s_data when key_value is given, else
	 * RESULT_CANCELED. In edit mode bQuit true asks first and false stops and closes. Preview with
	 * bQuit true asks first.
	 */
	private void quit(boolean bQuit,String key_value) {
		DDebug.debugError("dfdsfdsfd quit");
		bQuitFlag = bQuit;
		if(opt_mode == MODE_EDIT) mS8sRecorderManager.pause();
		else mS8sPlayerManager.pause();
		
		if(opt_mode != MODE_EDIT && (!bQuitFlag || opt_mode == MODE_PLAY)) {
			if(opt_mode == MODE_PLAY) mS8sPlayerManager.stop();
			if (key_value != null) { 
				Intent intent = new Intent();
				intent.putExtra("s8s_data",key_value);
				this.setResult(RESULT_OK,intent);
			}
			else this.setResult(RESULT_CANCELED);
			finish();
		} else {
			if(opt_mode == MODE_EDIT) {
				if (bQuitFlag) {
					mS8sRecorderManager.pause();
					quitInRecord();
				} else {
					mS8sRecorderManager.stop();
					this.setResult(RESULT_CANCELED);
					finish();
				}
			} else if (opt_mode == MODE_PREVIEW) {
				//预览
				if (!mS8sPlayerManager.isPausePlayer()) mS8sPlayerManager.pause();
				quitInPreview();
			}
		}
	}

	/**
	 * Reads each view's current screen position, so it must run after layout; it runs when
	 * recording or playback starts. Each view is added to mXPathManager under a fixed id, and the
	 * same rectangle is stored in the DataManager with the value the add returns.
	 */
	private void initXPath() {
		DataManager mDataManager = mS8sRecorderManager.getDataManager();
		int[] location = new int[2];
		
		String id = "";
		
		//笔记主体
		mCanvasView.getLocationOnScreen(location);
		// The canvas origin is also given to the canvas as its start point, so touch coordinates
		// are taken relative to it.
		id = "canvas[@id=\"phcanvas\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mCanvasView, 
						location[0], 
						location[1], 
						mCanvasView.getWidth(), 
						mCanvasView.getHeight()),
				id,
				location[0],
				location[1],
				mCanvasView.getWidth(),
				mCanvasView.getHeight());
		//重置XPath位置
		mCanvasView.setStartXY(location[0],location[1]);
		//线性颜色
		mColorBlackView.getLocationOnScreen(location);
		// The same location array is reused; each getLocationOnScreen call overwrites it before it
		// is read.
		id = "div[@id=\"s8s_toolbar_colors_1\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mColorBlackView, 
				location[0], 
				location[1], 
				mColorBlackView.getWidth(), 
				mColorBlackView.getHeight()),
				id,
				location[0],
				location[1],
				mColorBlackView.getWidth(),
				mColorBlackView.getHeight());
		
		mColorRedView.getLocationOnScreen(location);
		id = "div[@id=\"s8s_toolbar_colors_2\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mColorRedView, 
				location[0], 
				location[1], 
				mColorRedView.getWidth(), 
				mColorRedView.getHeight()),
				id,
				location[0],
				location[1],
				mColorRedView.getWidth(),
				mColorRedView.getHeight());
		
		mColorGreenView.getLocationOnScreen(location);
		id = "div[@id=\"s8s_toolbar_colors_3\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mColorGreenView, 
				location[0], 
				location[1], 
				mColorGreenView.getWidth(), 
				mColorGreenView.getHeight()),
				id,
				location[0],
				location[1],
				mColorGreenView.getWidth(),
				mColorGreenView.getHeight());
		
		mColorBlueView.getLocationOnScreen(location);
		id = "div[@id=\"s8s_toolbar_colors_4\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mColorBlueView, 
				location[0], 
				location[1], 
				mColorBlueView.getWidth(), 
				mColorBlueView.getHeight()),
				id,
				location[0],
				location[1],
				mColorBlueView.getWidth(),
				mColorBlueView.getHeight());
		mColorMoreView.getLocationOnScreen(location);
		id = "div[@id=\"s8s_toolbar_colors_more\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mColorMoreView, 
				location[0], 
				location[1], 
				mColorMoreView.getWidth(), 
				mColorMoreView.getHeight()),
				id,
				location[0],
				location[1],
				mColorMoreView.getWidth(),
				mColorMoreView.getHeight());
		
		//笔工具
		mPenToolsBoxView.getLocationOnScreen(location);
		id = "div[@id=\"s8s_toolbar_tool\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mPenToolsBoxView, 
				location[0], 
				location[1], 
				mPenToolsBoxView.getWidth(), 
				mPenToolsBoxView.getHeight()),
				id,
				location[0],
				location[1],
				mPenToolsBoxView.getWidth(),
				mPenToolsBoxView.getHeight());
		
		//上一页
		mUpPageView.getLocationOnScreen(location);
		id = "div[@id=\"s8s_toolbar_uppage\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mUpPageView, 
				location[0], 
				location[1], 
				mUpPageView.getWidth(), 
				mUpPageView.getHeight()),
				id,
				location[0],
				location[1],
				mUpPageView.getWidth(),
				mUpPageView.getHeight());
		//下一页
		mDownPageView.getLocationOnScreen(location);
		id = "div[@id=\"s8s_toolbar_nextpage\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mDownPageView, 
				location[0], 
				location[1], 
				mDownPageView.getWidth(), 
				mDownPageView.getHeight()),
				id,
				location[0],
				location[1],
				mDownPageView.getWidth(),
				mDownPageView.getHeight());
	}
	
	/**
	 * Registers the three tool popup buttons once per init, in the same way as initXPath.
	 */
	private void initXPath_Tools() {
		if(bInitToolsXPath == true) return;
		bInitToolsXPath = true;
		DataManager mDataManager = mS8sRecorderManager.getDataManager();
		int[] location = new int[2];
		
		String id = "";
		
		//普通笔
		mToolBoxPen.getLocationOnScreen(location);
		id="a[@id=\"phthinpen\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mToolBoxPen, 
				location[0], 
				location[1], 
				mToolBoxPen.getWidth(), 
				mToolBoxPen.getHeight()),
				id,
				location[0],
				location[1],
				mToolBoxPen.getWidth(),
				mToolBoxPen.getHeight());
		//荧光笔
		mToolBoxLightPen.getLocationOnScreen(location);
		id="a[@id=\"phwidepen\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mToolBoxLightPen, 
				location[0], 
				location[1], 
				mToolBoxLightPen.getWidth(), 
				mToolBoxLightPen.getHeight()),
				id,
				location[0],
				location[1],
				mToolBoxLightPen.getWidth(),
				mToolBoxLightPen.getHeight());
		//橡皮擦
		mToolBoxEraser.getLocationOnScreen(location);
		id="a[@id=\"pheraserbna\"]";
		mDataManager.addXpathData(mXPathManager.add(id, mToolBoxEraser, 
				location[0], 
				location[1], 
				mToolBoxEraser.getWidth(), 
				mToolBoxEraser.getHeight()),
				id,
				location[0],
				location[1],
				mToolBoxEraser.getWidth(),
				mToolBoxEraser.getHeight());
	}
	
	/**
	 * Replays the combined format {"tool":{"nownum","lastnum"},"color":"(r,g,b)"}: it moves the
	 * tool highlight and applies the colour, but leaves paint_mode as it is.
	 */
	private void restoreToolBarStatus(String data) {
		DDebug.debugError("dfdfdfdfd restoreToolBarStatus data = " + data);
		try {
			JSONObject toolJson = new JSONObject(data);
			JSONObject jsonobj = toolJson.getJSONObject("tool");
			int nowToolNum = jsonobj.getInt("nownum");
			int lastToolNum = jsonobj.getInt("lastnum");
			
			changeToolsBtn(lastToolNum,nowToolNum);
			
			int color = toColor(toolJson.getString("color"));
			clickColorBtn(color);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replays {"nownum","lastnum"} by switching paint mode, draw mode and highlight as the
	 * matching tool button does; an unknown nownum changes nothing.
	 */
	private void restoreToolBarStatusNew(String data) {
		try {
			JSONObject jsonobj = new JSONObject(data);
			int nowToolNum = jsonobj.getInt("nownum");
			int lastToolNum = jsonobj.getInt("lastnum");

			// Outside edit mode the changeToolsBtn calls below do not record anything again.
			if(nowToolNum == TOOL_TYPE_PEN) {
				paint_mode = PAINT_PEN;
				setPaintPenMode();
				mCanvasView.setDrawMode(10);
				changeToolsBtn(lastToolNum,TOOL_TYPE_PEN);
			} else if(nowToolNum == TOOL_TYPE_HIGHTPEN) {
				paint_mode = PAINT_HIGH;
				setPaintHighPenMode();
				mCanvasView.setDrawMode(10);
				changeToolsBtn(lastToolNum,TOOL_TYPE_HIGHTPEN);
			} else if(nowToolNum == TOOL_TYPE_ERASER) {
				paint_mode = PAINT_PEN_BACK;
				setPaintEreaseMode();
				mCanvasView.setDrawMode(11);
				changeToolsBtn(lastToolNum,TOOL_TYPE_ERASER);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	//保存钢笔状态
	private void saveToolbarPenStatus() {
		// Recorded as {"nownum":x,"lastnum":y} at the current record time, which
		// restoreToolBarStatusNew reads back.
		if(opt_mode != MODE_EDIT) return;
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("nownum", nowToolNum);
			jsonobj.put("lastnum", lastToolNum);
			
			mS8sRecorderManager.getDataManager().addToolPenData(jsonobj.toString(),(int)mS8sRecorderManager.getRecordTime());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	//保存颜色
	private void savePenColorStatus() {
		// The colour is stored as "(r,g,b)" text, which toColor parses on replay.
		if(opt_mode != MODE_EDIT) return;
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("color", toRGB(lastPenColor));
			mS8sRecorderManager.getDataManager().addPenColorData(jsonobj.toString(),(int)mS8sRecorderManager.getRecordTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the pen colour, the background is stored as a raw int, which showCanvasBgColor reads
	 * with optInt.
	 */
	private void saveCanvasBackColor(int color) {
		if(opt_mode != MODE_EDIT) return;
		try {
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("color", color);
			mS8sRecorderManager.getDataManager().addBackColorData(jsonobj.toString(),(int)mS8sRecorderManager.getRecordTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Alpha is dropped: Color.RED gives "(255,0,0)".
	 */
	private String toRGB(int color) {
		return String.format("(%d,%d,%d)",Color.red(color),Color.green(color),Color.blue(color));
	}
	/**
	 * Inverse of toRGB: "(0,0,255)" gives opaque blue. Text without exactly three parts gives
	 * black; non-numeric parts throw, and the callers' try blocks catch that.
	 */
	private int toColor(String rgb) {
		rgb = rgb.replace("(", "").replace(")", "");
		String[] d = rgb.split(",");
		if(d.length != 3) return Color.BLACK;
		return Color.rgb(Integer.valueOf(d[0]), Integer.valueOf(d[1]), Integer.valueOf(d[2]));
	}
	
	/**
	 * Tool ids stored in records, mapped by getToolImageView to list entries 0, 1 and 2 in the
	 * order initView added them.
	 */
	private final static int TOOL_TYPE_PEN = 6;
	private final static int TOOL_TYPE_HIGHTPEN = 7;
	private final static int TOOL_TYPE_ERASER = 5;
	
	/**
	 * Any unknown id falls back to the pen button.
	 */
	private ImageView getToolImageView(int tyoe) {
		ImageView mImageView = mToolsArrayList.get(0);
		if(tyoe == TOOL_TYPE_PEN) mImageView = mToolsArrayList.get(0);
		else if(tyoe == TOOL_TYPE_HIGHTPEN) mImageView = mToolsArrayList.get(1);
		else if(tyoe == TOOL_TYPE_ERASER) mImageView = mToolsArrayList.get(2);
		return mImageView;
	}
	/**
	 * Moves the highlight and records the switch with the previous tool. lastToolNum is then set
	 * to the new tool, so the next call sees it as previous. For example pen (6) to eraser (5)
	 * records {"nownum":5,"lastnum":6} and leaves lastToolNum at 5; the same tool twice does
	 * nothing.
	 */
	private void changeToolsBtn(int lastType,int type) {
		if(lastType == type) return;
		getToolImageView(lastType).setSelected(false);
		getToolImageView(type).setSelected(true);
		lastToolNum = lastType;
		nowToolNum = type;
		saveToolbarPenStatus();
		lastToolNum = type;
	}
	
	/**
	 * Records the electronic pen pointer. A "show" point is kept only inside the canvas area below
	 * the 60dp top bar and is stored relative to the canvas; any other status is stored with zero
	 * coordinates. Both carry the canvas size so replay can scale.
	 */
	@Override
	public void saveElecPen(int x, int y,String status) {
		DDebug.debugError("fsfdsfdsf x = " + x + ",,, y=" + y);
		if(status.equals("show")) {
			int top_h = UtilTool.dip2px(mContext, 60);
			int top_b = 0;
			int ele_width = this.canvas_width;
			int ele_height = this.canvas_height;
			
			int down = ele_width + top_b;
			int foot = ele_height + top_h;
			
			// The accepted range is x from 0 to canvas_width and y from 60dp to canvas_height +
			// 60dp; at density 2, y = 500 is stored as 500 - 120 = 380.
			if(x < top_b || y < top_h || x > down || y > foot) {
				return;
			}
			
			try {
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("x", x - top_b);
				jsonobj.put("y", y - top_h);
				jsonobj.put("w", ele_width);
				jsonobj.put("h", ele_height);
				jsonobj.put("type",status);
				mS8sRecorderManager.getDataManager().addElecPenData(jsonobj.toString(),(int)mS8sRecorderManager.getRecordTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject jsonobj = new JSONObject();
				jsonobj.put("x", 0);
				jsonobj.put("y", 0);
				jsonobj.put("w", this.canvas_width);
				jsonobj.put("h", this.canvas_height);
				jsonobj.put("type",status);
				mS8sRecorderManager.getDataManager().addElecPenData(jsonobj.toString(),(int)mS8sRecorderManager.getRecordTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Places the pointer for the older record format: x is shifted and scaled by integer
	 * arithmetic to this canvas width, and y gets a correction, is scaled to the full screen
	 * height and then moved up by 60dp.
	 */
	private void showElecPenOld(String data) {
		try {
			JSONObject eleJson = new JSONObject(data);
			int base_width = eleJson.getInt("w");
			int base_height = eleJson.getInt("h");
			int ele_x = eleJson.getInt("x");
			int ele_y = eleJson.optInt("y");
			
			// For example w = 940, x = 100 and canvas_width = 1280: 3*940/47 = 60, (100 - 60 + 5)
			// = 45, and 45*1280/940 = 61.
			int left = (ele_x - 3 * base_width / 47 + 5) * this.canvas_width / base_width;
			int top = ele_y + getElecPenRevisePos(base_width,base_height);
			top = (int)((top * (this.canvas_height + UtilTool.dip2px(mContext, 120))) * 0.9 / base_height);
			top = top - UtilTool.dip2px(mContext, 60);
			if(eleJson.getString("type").equals("show")) {
				mElecPenLayout.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lpp = (LinearLayout.LayoutParams) mElecPenView.getLayoutParams();
				lpp.leftMargin = left;
				lpp.topMargin = top;
				mElecPenView.setLayoutParams(lpp);
			} else {
				mElecPenLayout.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	//电子笔位移点修正
	private int getElecPenRevisePos(int width,int height) {
		// Picks one of two divisors by checking whether height/0.9 is within 3 of 720, then scales
		// the width. For example width 1024 and height 648: 648/0.9 = 720, so floor(1024/512*64.4)
		// = 128.
		int param = 0;
		int fy = 720;
		int fb = 640;
		int fs = 512;
		
		if(Math.abs((int)(height / 0.9) - fy) < 3) {
			param = (int)Math.floor((width * 1.0) / (fs * 1.0) * 64.39999999999999);
		} else {
			param = (int)Math.floor((width * 1.0) / (fb * 1.0) * 64.39999999999999);
		}
		return param;
		
	}
	
	
	
	
	
	/**
	 * Newer format: the recorded point is scaled by the ratio between this canvas and the recorded
	 * canvas size.
	 */
	private void showElecPen(String data) {
		try {
			JSONObject eleJson = new JSONObject(data);
			int base_width = eleJson.getInt("w");
			int base_height = eleJson.getInt("h");
			
			//屏幕适配比例
			int left = (eleJson.getInt("x") * this.canvas_width) / base_width;
			// For example x = 320 on a recorded width of 640 with canvas_width 1280 gives left
			// 640; y scales by height in the same way.
			int top = (eleJson.getInt("y") * this.canvas_height) / base_height;
			
			if(eleJson.getString("type").equals("show")) {
				mElecPenLayout.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams lpp = (LinearLayout.LayoutParams) mElecPenView.getLayoutParams();
				lpp.leftMargin = left;
				lpp.topMargin = top;
				mElecPenView.setLayoutParams(lpp);
			} else {
				mElecPenLayout.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	
	}
	
	
	
	/**
	 * Progress at the moment a drag starts; the release compares against it to tell a real seek
	 * from a plain tap.
	 */
	private int progress_bak = 0;
	/**
	 * Only a playing player (status 1) is stopped for the seek; a paused or idle one is left
	 * alone.
	 */
	private void startDragSeekBak(int progress) {
		//拖放的时候播放暂停
		progress_bak = progress;
		int st = mS8sPlayerManager.getPlayStatus();
		if(st == 1) {
			mPlayBtnView.setVisibility(View.VISIBLE);
			mPausePlayView.setVisibility(View.GONE);
			mS8sPlayerManager.stop_forseek();
			
		}
	}
	
	/**
	 * The buttons switch to the playing look first. An unchanged position returns there; otherwise
	 * positions are re-registered, the canvas and pages are reset, and playback restarts from the
	 * new progress.
	 */
	private void stopDragSeekBak(int progress) {
		mPlayBtnView.setVisibility(View.GONE);
		mPausePlayView.setVisibility(View.VISIBLE);
		if(progress_bak == progress) return;
		//更新播放器
		initXPath();
		sendClearCanvas();
		resetStatusInPlay();
		mPageManager.reset();
		mS8sPlayerManager.start((int)progress);
		
	}
	
	
	//开放平台结束交互
	private void uploadLearnRecord() {
		// Builds one learning record entry with fixed values and start and end times, wraps it
		// with ids from icomdata, and posts it on a DThread to the server domain named in the
		// config. A missing required field throws and nothing is sent.
		try {
		JSONObject jsonobjb = new JSONObject();
		jsonobjb.put("should_entity", new JSONArray().toString());
		jsonobjb.put("guid", "0");
		jsonobjb.put("fact_entity", new JSONArray().toString());
		jsonobjb.put("fact","0" );
		jsonobjb.put("name", "组件学习源");
		jsonobjb.put("rule_code", "0");
		jsonobjb.put("quota_var", "weike");
		jsonobjb.put("quota_name", "组件学习源");
		
		jsonobjb.put("should", "100");
		jsonobjb.put("kind", "0");
		jsonobjb.put("mode", "");

		JSONObject jsonobjc = new JSONObject();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		jsonobjc.put("ke_time", sdf.format(new Date()));
		jsonobjc.put("export", jsonobjb);
		jsonobjc.put("ke_id", "");
		jsonobjc.put("rule_code", "0");
		
		JSONArray mJSONArray = new JSONArray();
		mJSONArray.put(0, jsonobjc);
		

			// icomdata must hold icomId, userId, a dcomInfo JSON string with gid, and a config
			// JSON string; contentItemId is optional.
			JSONObject config__json =  new JSONObject(mIcomData);
			String icom_id = config__json.getString("icomId");
			int user_id = config__json.getInt("userId");
			JSONObject dcomInfoJson =  new JSONObject(config__json.getString("dcomInfo"));
			String dcom_id = dcomInfoJson.getString("gid");
			String record_data = URLDecoder.decode(config__json.optString("contentItemId"));
			String config_data = config__json.optString("config");
			
			JSONObject jsonobjd = new JSONObject();
			jsonobjd.put("ke_record", mJSONArray);
			jsonobjd.put("dcom_id", dcom_id);
			jsonobjd.put("start_time", mStartPlayTime);
			jsonobjd.put("end_time",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			
			// An empty or missing content item id becomes "{}" so it still parses as JSON.
			if(record_data == null || record_data.equals("")) record_data = "{}";
			JSONObject jsonobje = new JSONObject();
			jsonobje.put("icom_id", icom_id);
			jsonobje.put("content_item_id", new JSONObject(record_data).toString());
			jsonobje.put("user_id", user_id);
			jsonobje.put("record_data", jsonobjd);
			
			String[] msgs = new String[1];
			
			JSONObject configJson = new JSONObject(config_data);
			JSONArray recordsetJson = configJson.getJSONArray("recordset");
			String server_domain = recordsetJson.getJSONObject(0).getString("server_domain");
			
			JSONObject dataJson = new JSONObject();
			dataJson.put("info", jsonobje);
			String post_data = dataJson.toString();
			// The info JSON is URL-encoded into the query, and the same info wrapped in
			// {"info":...} is passed as the thread's data.
			new DThread(mContext,"http://" + server_domain + API_UPLOAD_RECORD + URLEncoder.encode(jsonobje.toString()),post_data,msgs).start();
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private static final String API_UPLOAD_RECORD = "/api_router/?q=json/icom/AppInstance/saveRecord&info=";
	/**
	 * Posts one learning record on its own thread and stores any failure message in msgs[0].
	 */
	class DThread extends Thread {
		private String url;
		private String[] msgs;
		private Context context;
		private String key_value;

		public DThread(Context context, String url,String key_value, String[] msgs) {
			this.url = url;
			this.msgs = msgs;
			this.context = context;
			this.key_value = key_value;
		}

		/**
		 * Adds the URL-encoded content_item_id as an args parameter when the data holds an info
		 * object, then posts with a value of 10 and checks the reply's status.
		 */
		@Override
		public void run() {
			try {
				JSONObject dataJson = new JSONObject(key_value);
				JSONObject infoJson = dataJson.optJSONObject("info");
				if(infoJson != null) {
					String url_data = infoJson.optString("content_item_id");
					url += "&args=" + URLEncoder.encode(url_data,"utf-8");
				}
				
				String json = HttpRequest.postRecord(url, 10);
				DDebug.debugLog("json=" + json);
				JSONObject jsonobj = new JSONObject(json);
				int status = jsonobj.getInt("status");
				// A status of 0 or below counts as a failure, and the server's msg becomes the
				// stored error.
				if (status <= 0) {
					String msg = jsonobj.getString("msg");
					throw new Exception(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Falls back to the exception's toString when it has no message.
				this.msgs[0] = e.getMessage();
				if (this.msgs[0] == null)
					this.msgs[0] = e.toString();
			}
		}
	}
	
	/**
	 * Receives picker results; the mode chosen at creation decides whether the pen or the
	 * background changes.
	 */
	class ColorListener implements ColorPickerDialog.OnColorChangedListener {
		private int mode = 0;
		
		public ColorListener(int color_mode) {
			mode = color_mode;
		}
		
		@Override
		public void onColorChanged(int color) {
			// The new colour is set directly on the current paint, so the active tool keeps its
			// other settings; the swatch highlight was already moved by clickOpenMoreColors.
			if(mode == COLOR_PAINT) {
				mPaint.setColor(color);
				lastPenColor = color;
				savePenColorStatus();
			} else {
				mCanvasView.setBackgoudcolor(color);
				mGroundColorView.setBackgroundColor(color);
				saveCanvasBackColor(color);
			}
		}
		
	}
	
	/**
	 * Listens for the task action; a "quit" message finishes the activity after 2000 ms through
	 * the handler.
	 */
	private void registerReceiver() {
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.veldatix.ebag.action.task");
		
		mBroadcastReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action.equals("com.veldatix.ebag.action.task")) {
					String str = intent.getStringExtra("message");
					DDebug.debugDebug( "-------- QTI RCV ACT, msg="+str);
					// Messages other than "quit", and missing messages, are ignored.
					if(str != null) {
						if (str.equals("quit")) {
							mHandler.sendEmptyMessageDelayed(MSG_QUIT_S8SEDITOR,2000);
						}
					}
				}
			}
		};
		if (android.os.Build.VERSION.SDK_INT >= 33) { // the task broadcast comes from another app: Android 14 wants it said
			registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
		} else {
			registerReceiver(mBroadcastReceiver, mIntentFilter);
		}
	}
	
	/**
	 * Runs only if registerReceiver ran, that is when both from and icomdata were supplied.
	 */
	private void unregisterReceiver() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}
	
	
	/**
	 * WORK_MODE as it was before the first changeDomain call, so restoreDomain can put it back.
	 */
	private String mainServerBak = null;
	/**
	 * Sets the global UtilTool.WORK_MODE from a host string: four dot-separated numbers from 0 to
	 * 255 select "ip" mode and store the address; otherwise ".dev.", ".t." and ".test." are
	 * checked in that order and any other host means "release". Empty or null input changes
	 * nothing.
	 */
	private void changeDomain(String domain) {
		if(mainServerBak == null) mainServerBak = UtilTool.WORK_MODE;
		if(domain != null && !domain.equals("")) {
			String regEx="^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
			Pattern pattern = Pattern.compile(regEx);
			Matcher m = pattern.matcher(domain);
			if(m.matches()) {
				DDebug.debugError("server_domain = " + domain);
				UtilTool.WORK_MODE = "ip";
				UtilTool.setIpAddress(domain);
			} else {
				// For example "a.dev.b" gives "dev", "a.test.b" gives "test", and "a.b" gives
				// "release".
				if(domain.contains(".dev.")) {
					UtilTool.WORK_MODE = "dev";
				} else if(domain.contains(".t.")) {
					UtilTool.WORK_MODE = "t";
				} else if(domain.contains(".test.")) {
					UtilTool.WORK_MODE = "test";
				} else {
					UtilTool.WORK_MODE = "release";
				}
			}
		}
	}
	
	/**
	 * Restores only a non-empty saved value.
	 */
	private void restoreDomain() {
		if(mainServerBak != null && !mainServerBak.equals("")) UtilTool.WORK_MODE = mainServerBak;
	}

	/**
	 * Called from the weike save dialog; the success dialog is shown on the main thread.
	 */
	@Override
	public void saveWeikeSuccess() {
		android.os.Message msg = new android.os.Message();
		msg.what = MSG_SHOW_SAVEFINISH;
		mHandler.sendMessage(msg);
	}

	public void saveWeikeSuccessInner() {
		WeikeSuccessDialog mShowDialog = new WeikeSuccessDialog(S8sEditor.this, R.style.custom_dialog,this);
		mShowDialog.show();
	}

	/**
	 * Same result as confirming re-record: playback stops and the editor restarts with the
	 * original images.
	 */
	@Override
	public void rerecordWeike() {
		mS8sPlayerManager.stop();
		resetStatusInRecord();
		editor(editorimages_bak);
	}

	/**
	 * Returns RESULT_OK without data.
	 */
	@Override
	public void returnWeike() {
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Offers to open the system Wi-Fi settings when saving is tried without a connection.
	 */
	private void showNetSet() {
		AlertDialog.Builder builder = new AlertDialog.Builder(S8sEditor.this);
			 builder.setMessage("无网络连接，无法下载相关内容！")
			        .setCancelable(true)
			        .setTitle("提示")
			        .setPositiveButton("设置网络",new DialogInterface.OnClickListener(){
		    	 		public void onClick(DialogInterface dialog, int id) {
		    	 			Intent intent = new Intent();
		    	 			intent.putExtra("PassWordDialogTypeExtra",21);
		    	 			intent.setAction("android.settings.WIFI_SETTINGS");
		    	 			startActivity(intent);
		    	 		}})
		    	 	.setNegativeButton("我知道了", null);
		    AlertDialog dialog = builder.create();
		    dialog.show();
	}
}
