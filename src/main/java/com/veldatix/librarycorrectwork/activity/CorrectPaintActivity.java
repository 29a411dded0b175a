/*
 * Shows a pager of pictures that the user marks with pen, palette, eraser and zoom tools, then
 * uploads the marked pictures. startView reads the launch intent, checks the JSON payload and
 * builds the pager, and the checkbox listener applies tool settings to every attached
 * CorrectDoodleView. Saving runs MyAsyncTask: savePic writes each attached page to image files,
 * uploadPic and postPic send those files and collect the returned URLs into picEntity, and the
 * task then posts the whole uploadUrlEntity as JSON. Progress reaches the loading dialog through
 * MyHandler messages, and the outcome goes back to the caller through setResult.
 */
package com.veldatix.librarycorrectwork.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatix.libraryburiedpoint.utils.BuriedPoint;
import com.veldatix.librarycorrectwork.R;
import com.veldatix.librarycorrectwork.adapter.CorrectAdapter;
import com.veldatix.librarycorrectwork.adapter.ViewPagerScroller;
import com.veldatix.librarycorrectwork.constants.Constants;
import com.veldatix.librarycorrectwork.constants.UrlConfig;
import com.veldatix.librarycorrectwork.entity.CorrectInfoEntity;
import com.veldatix.librarycorrectwork.entity.UploadUrlEntity;
import com.veldatix.librarycorrectwork.utils.FileUtils;
import com.veldatix.librarycorrectwork.utils.HttpManager;
import com.veldatix.librarycorrectwork.utils.LogUtils;
import com.veldatix.librarycorrectwork.utils.PopuWindowUtil;
import com.veldatix.librarycorrectwork.utils.ScreenUtil;
import com.veldatix.common_component_compileimage.utils.ToastUtils;
import com.veldatix.librarycorrectwork.view.CorrectDoodleView;
import com.veldatix.librarycorrectwork.view.CustomViewPager;
import com.veldatix.movepen.view.LoadingCircleProgressDialog;
import com.veldatix.librarycorrectwork.whiteboard.ActionTypeEnum;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;


/**
 * Acts as the click listener for the back, save, rotate and clear controls and as the
 * checked-change listener for the four tool checkboxes, so both callbacks below dispatch on view
 * ids.
 */
public class CorrectPaintActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LoadingCircleProgressDialog loadingCircleProgressDialog;
    private Context mContext;
    private Handler handler;
    private BuriedPoint buriedPoint;
    /**
     * Action codes recorded through addAction; each one is passed unchanged to
     * buriedPoint.addAction together with the current userid.
     */
    private final String ACCESS_PAGE = "00107000";
    private final String SAVE_PEN = "00107001";
    private final String OPENORCLOSE_PEN = "00107002";
    private final String ROTATE_PIC = "00107003";
    private final String USE_PALLET = "00107004";
    private final String USE_ERASER = "00107005";
    private final String CHANGE_PIC = "00107006";

    /**
     * Name of the SharedPreferences file that keeps pen colour and size between launches.
     */
    private static final String SP_FILE_CONFIG = "config_paint";
    /**
     * Static temp directories set by createPath and emptied by deleteImg; doInBackground counts
     * the entries of eraserParentPath to split upload progress.
     */
    public static String mixParentPath;
    public static String eraserParentPath;
    public static String md5ParentPath;
    /**
     * Stays 0 until initView loads the saved colour; readPaintColor explains how a stored 0 is
     * treated.
     */
    private int mPaintColor = 0;
    private float mPaintSize = 0;
    private boolean enableDraw = true;
    /**
     * Tool code set in onCheckedChanged: 0 for pen, 1 for eraser, 2 once every tool box is
     * unchecked.
     */
    private int currentViewType = 0;

    private TextView tv_size;
    private ImageView iv_back;
    private TextView tv_save;
    private CustomViewPager viewpager;
    private CorrectAdapter mCorrectAdapter;
    private TextView tv_round;
    private CheckBox ck_paint;
    private CheckBox ck_palette;
    private CheckBox ck_eraser;
    private CheckBox ck_zoom;

    private CorrectInfoEntity correctInfoEntity;
    private List<CorrectInfoEntity.ImgInfo> entiInfos;
    /**
     * Index of the page on screen; it comes from the intent and is refreshed on every pager
     * scroll-state change.
     */
    private int position = 0;
    private String uploadUrl;
    private String callBack;
    private int totalSize = 0;
    private TextView tv_clear;
    private UploadUrlEntity uploadUrlEntity = new UploadUrlEntity();
    /**
     * Maps each uploaded picture's position, as a string, to the URLs returned for its files;
     * upload() replaces it on every save.
     */
    private Map<String, List<String>> picEntity = new HashMap<>();
    private PowerManager.WakeLock mWakeLock;
    /**
     * Remains -1 when the intent carries no userid.
     */
    private long userid = -1;
    /**
     * isSuccess is written by the final JSON post callback and returned by doInBackground.
     */
    private boolean isSuccess = true;
    /**
     * Indices of pictures that failed to upload, filled by uploadPic and postPic; a non-empty set
     * fails the save.
     */
    private Set<Integer> errorPositions;
    /**
     * Shared by uploadPic and the postPic callbacks; once it is false, uploadPic posts no further
     * files and stores no further URL lists.
     */
    private boolean upSucess = true;
    /**
     * Running upload percentage, advanced by onRequestProgress each time a file finishes.
     */
    private int totalRatio = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correctpaint);
        ScreenUtil.init(this);
        mContext = this;
        // Must run before startView, because deleteImg builds File objects from these static paths
        // and new File(null) throws.
        createPath();
        loadingCircleProgressDialog = LoadingCircleProgressDialog.getInstance();
        // MyHandler holds the activity weakly and turns background progress messages into dialog
        // updates.
        handler = new MyHandler(this);
        buriedPoint = BuriedPoint.getInstans(getApplication());
        buriedPoint.setUploadWidthIntervalTime(60000);
        initView();
        startView(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        startView(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temp images written by savePic when the screen is destroyed.
        deleteImg();
    }

    private void initView() {

        // readPaintColor uses mContext, which onCreate sets before calling initView.
        mPaintColor = readPaintColor();
        mPaintSize = readPaintSize();

        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_size = (TextView) findViewById(R.id.tv_size);
        tv_save = (TextView) findViewById(R.id.tv_save);
        viewpager = (CustomViewPager) findViewById(R.id.viewpager);
        tv_round = (TextView) findViewById(R.id.tv_round);
        ck_paint = (CheckBox) findViewById(R.id.ck_paint);
        ck_palette = (CheckBox) findViewById(R.id.ck_palette);
        ck_eraser = (CheckBox) findViewById(R.id.ck_eraser);
        ck_zoom = (CheckBox) findViewById(R.id.ck_zoom);
        tv_clear = (TextView) findViewById(R.id.tv_clear);

        // setChecked runs before the listeners are attached, so starting with the pen checked
        // neither records an action nor changes any doodle view.
        ck_paint.setChecked(true);
        viewpager.setPagingEnabled(true);

        iv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_round.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        ck_paint.setOnCheckedChangeListener(this);
        ck_palette.setOnCheckedChangeListener(this);
        ck_eraser.setOnCheckedChangeListener(this);
        ck_zoom.setOnCheckedChangeListener(this);

    }

    /**
     * Every failure path below shows the same error toast, returns RESULT_CANCELED and finishes.
     * The required extras are a non-empty entity JSON and uploadUrl. A position of -1 is read as
     * 0, and any position past the last picture is rejected; for example, 3 pictures allow 0 to 2.
     */
    private void startView(Intent intent) {

        addAction(ACCESS_PAGE);

        // Clears images left by a previous launch, so savePic and the progress count only see
        // files from this session.
        deleteImg();

        if (intent != null) {
            String json = intent.getStringExtra("entity");
            // The int extra is widened into the long field, and a missing extra keeps -1.
            userid = intent.getIntExtra("userid", -1);
            position = intent.getIntExtra("position", 0);
            if (position == -1)
                position = 0;
            uploadUrl = intent.getStringExtra("uploadUrl");
            callBack = intent.getStringExtra("callBack");
            if (TextUtils.isEmpty(json) || TextUtils.isEmpty(uploadUrl)) {
                ToastUtils.showToast(mContext, "数据错误！");
                setResult(RESULT_CANCELED);
                finish();
                return;

            } else {
                try {
                    // Gson throws on malformed JSON, and the catch below sends that into the same
                    // cancel path.
                    correctInfoEntity = new Gson().fromJson(json, CorrectInfoEntity.class);
                    if (correctInfoEntity.getInfo() == null) {
                        ToastUtils.showToast(mContext, "数据错误！");
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    // Copies the info block into the upload payload now, so the final post carries
                    // it unchanged.
                    uploadUrlEntity.setInfo(correctInfoEntity.getInfo());

                } catch (Exception e) {
                    ToastUtils.showToast(mContext, "数据错误！");
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
            }
            if (correctInfoEntity == null) {
                ToastUtils.showToast(mContext, "数据错误！");
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            entiInfos = correctInfoEntity.getImgInfo();
            if (entiInfos == null || entiInfos.size() == 0 || position > entiInfos.size() - 1) {
                ToastUtils.showToast(mContext, "数据错误！");
                setResult(RESULT_CANCELED);
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            totalSize = entiInfos.size();
            // The adapter shares entiInfos, so paths that savePic stores on an ImgInfo are the
            // ones uploadPic later reads.
            mCorrectAdapter = new CorrectAdapter(((CorrectPaintActivity) mContext), entiInfos);

            viewpager.setCurrentItem(position);
            viewpager.setAdapter(mCorrectAdapter);
            ViewPagerScroller scroller = new ViewPagerScroller(mContext);
            scroller.initViewPagerScroll(viewpager);
            // Keeps at most the current page and one neighbour on each side attached. That is the
            // set of children that savePic and the tool loops walk through.
            viewpager.setOffscreenPageLimit(1);
            viewpager.setCurrentItem(position);
            tv_size.setText((position + 1) + "/" + totalSize);

            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    LogUtils.e("onPageScrollStateChanged", state + "");
                    // Follows ViewPager scroll states: 1 is dragging, 2 is settling and 0 is idle.
                    // Rotate and clear act on the adapter's current view, so they are disabled
                    // during a drag and enabled again when the pager is idle.
                    if (state == 1) {
                        tv_round.setClickable(false);
                        tv_clear.setClickable(false);
                    } else if (state == 0) {
                        tv_round.setClickable(true);
                        tv_clear.setClickable(true);
                    }
                    // When settling begins on a page other than the stored one, that page's doodle
                    // view is re-initialised and a page change is recorded. With a stored 0 and a
                    // current item of 1 this fires, but a drag that snaps back to 0 does not.
                    if (state == 2) {
                        if (CorrectPaintActivity.this.position != viewpager.getCurrentItem()) {
                            mCorrectAdapter.initCorrectDoodleView(getView());
                            addAction(CHANGE_PIC);
                        }
                    }
                    // Updated on every state change, so the counter reads, for example, 2/5 once
                    // index 1 is shown.
                    CorrectPaintActivity.this.position = viewpager.getCurrentItem();
                    tv_size.setText((position + 1) + "/" + totalSize);
                }
            });

        } else {
            ToastUtils.showToast(mContext, "数据错误！");
            setResult(RESULT_CANCELED);
            finish();
        }

    }




    @Override
    public void onClick(View view) {
        // Every click is tracked first with b set to true; only save and rotate map to an action
        // code here.
        addActionByViewId(view, true);
        int id = view.getId();
        if (id == R.id.iv_back) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.tv_save) {
            upload();
        } else if (id == R.id.tv_round) {
            CorrectDoodleView doodleView = getView();
            // Any exception from setRound is swallowed, so the tap simply has no effect.
            try {
                if (doodleView != null)
                    doodleView.setRound();
            } catch (Exception e) {

            }
        } else if (id == R.id.tv_clear) {
            CorrectDoodleView doodleView1 = getView();
            // Returns quietly when the adapter has no current view yet.
            if (doodleView1 == null)
                return;
            doodleView1.clear();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
        // Pen changes are tracked on both check and uncheck; palette and eraser are tracked only
        // when checked.
        addActionByViewId(compoundButton, b);

        if (!b) {
            // With all four boxes unchecked, drawing stays enabled with the path paint type and
            // mode 17, and currentViewType becomes 2.
            if (!ck_paint.isChecked() && !ck_palette.isChecked() && !ck_eraser.isChecked() && !ck_zoom.isChecked()) {
                enableDraw = true;
                for (int i = 0; i < viewpager.getChildCount(); i++) {
                    View currentView = viewpager.getChildAt(i);
                    final CorrectDoodleView doodleView = (CorrectDoodleView) (currentView.findViewById(R.id.dv_white));
                    doodleView.setEnableView(enableDraw);
                    currentViewType = 2;
                    doodleView.setPaintType(ActionTypeEnum.Path.getValue());
                    doodleView.setMode(17);
                }
            }
        } else {
            // Checking any box enables drawing; ck_zoom has no branch of its own below, so
            // checking it changes nothing else.
            enableDraw = true;
            int id = compoundButton.getId();
            // Pen sets path paint type, mode 16 and currentViewType 0.
            if (id == R.id.ck_paint) {

                ck_eraser.setChecked(false);
                ck_palette.setChecked(false);
                ck_zoom.setChecked(false);
                for (int i = 0; i < viewpager.getChildCount(); i++) {
                    View currentView = viewpager.getChildAt(i);
                    final CorrectDoodleView doodleView = (CorrectDoodleView) (currentView.findViewById(R.id.dv_white));
                    doodleView.setEnableView(enableDraw);
                    doodleView.setPaintType(ActionTypeEnum.Path.getValue());
                    doodleView.setMode(16);
                    currentViewType = 0;
                }
            } else if (id == R.id.ck_palette) {

                // Palette keeps ck_paint checked so the pen stays active underneath, applies the
                // same pen settings, then opens the size and colour popup anchored on the palette
                // box.
                ck_eraser.setChecked(false);
                ck_paint.setChecked(true);
                ck_zoom.setChecked(false);
                for (int i = 0; i < viewpager.getChildCount(); i++) {
                    View currentView = viewpager.getChildAt(i);
                    final CorrectDoodleView doodleView = (CorrectDoodleView) (currentView.findViewById(R.id.dv_white));
                    doodleView.setEnableView(enableDraw);
                    doodleView.setPaintType(ActionTypeEnum.Path.getValue());
                    doodleView.setMode(16);
                    currentViewType = 0;
                }

                PopuWindowUtil.showSizeAndColorPopuWindow(mContext, ck_palette, mPaintColor, (int) mPaintSize, new PopuWindowUtil.PopCallBack1() {
                    @Override
                    public void callMethod(int position, boolean isColor) {

                        ck_palette.setChecked(false);
                        ck_paint.setChecked(true);
                        for (int i = 0; i < viewpager.getChildCount(); i++) {
                            View currentView = viewpager.getChildAt(i);
                            CorrectDoodleView doodleView = (CorrectDoodleView) (currentView.findViewById(R.id.dv_white));


                            if (isColor) {
                                // Here position is a colour resource id, resolved to an ARGB int
                                // before it is stored.
                                mPaintColor = mContext.getResources().getColor(position);
                                doodleView.setPaintColor(mPaintColor);
                                savePaintColor(
                                        mPaintColor
                                );
                            } else {
                                // For sizes the value itself becomes the stroke width; for
                                // example, 5 gives 5f.
                                mPaintSize = position;
                                doodleView.setPaintSize(mPaintSize);
                                savePainSize(
                                        mPaintSize
                                );
                            }


                        }
                    }
                });

            } else if (id == R.id.ck_eraser) {
                // Eraser sets mode 16 and currentViewType 1, and sets an erase width of 25 only
                // when the page is not already erasing, so an existing erase setting is kept.
                ck_paint.setChecked(false);
                ck_palette.setChecked(false);
                ck_zoom.setChecked(false);
                for (int i = 0; i < viewpager.getChildCount(); i++) {
                    View currentView = viewpager.getChildAt(i);
                    final CorrectDoodleView doodleView = (CorrectDoodleView) (currentView.findViewById(R.id.dv_white));
                    doodleView.setMode(16);
                    doodleView.setEnableView(enableDraw);
                    currentViewType = 1;

                    if (!doodleView.isErase())
                        doodleView.setEraseType(25.0F);
                }
            }
        }

    }


    /**
     * Returns the doodle view of the page that the adapter reports as current, or null before one
     * exists.
     */
    private CorrectDoodleView getView() {

        View currentView = mCorrectAdapter.getmCurrentView();
        if (currentView != null) {
            return (CorrectDoodleView) currentView.findViewById(R.id.dv_white);
        }
        return null;
    }

    private void upload() {
        // Resets the URL map and the upload flag for this attempt; doInBackground replaces
        // errorPositions itself.
        picEntity = new HashMap<>();
        upSucess = true;
        new MyAsyncTask(this).execute();

    }

    /**
     * Runs the save and upload off the main thread. It reaches the activity through a
     * WeakReference, but as an inner class it still reads and writes the activity's fields
     * directly.
     */
    class MyAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        WeakReference<CorrectPaintActivity> correctPaintActivityWeakReference;

        public MyAsyncTask(CorrectPaintActivity mainActivity) {
            correctPaintActivityWeakReference = new WeakReference<>(mainActivity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Takes a partial wake lock so the CPU keeps running while files are written and sent,
            // and shows the loading dialog; onPostExecute undoes both.
            PowerManager powerManager = (PowerManager) correctPaintActivityWeakReference.
                    get().getSystemService(Context.POWER_SERVICE);
            if (correctPaintActivityWeakReference.get() != null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        getClass().getName());
                mWakeLock.acquire();
                loadingCircleProgressDialog.show(correctPaintActivityWeakReference.get());
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Returns false before any upload if the activity has been collected, or if a page
            // with drawing could not be saved.
            boolean be = correctPaintActivityWeakReference.get() == null ? false : savePic();
            if (!be)
                return be;
            // The number of files in the eraser directory sets each picture's share of the
            // progress bar.
            File file = new File(eraserParentPath);
            int size = file.list().length;
            // Any failed picture index fails the whole save, and the JSON post is then skipped.
            errorPositions = uploadPic(be, size);
            if (errorPositions.size() != 0)
                return false;

            // The final request carries the info block plus the position-to-URLs map as JSON.
            uploadUrlEntity.setPic(picEntity);
            String json = new Gson().toJson(uploadUrlEntity);
            HttpManager.getInstance().doMainPost(uploadUrl + UrlConfig.UPLOAD_PIC_URL, json, new HttpManager.ICallback() {
                @Override
                public void onResponse(int resultCode, String message, String response) {
                    // Only result code 1 with message OK counts as success, and only then is the
                    // dialog moved to 100.
                    if (resultCode == 1) {
                        if (message.equals("OK")) {
                            Message message1 = new Message();
                            message1.what = 2;
                            message1.arg1 = 100;
                            handler.sendMessage(message1);
                            isSuccess = true;
                        } else {
                            isSuccess = false;
                        }

                    } else {
                        isSuccess = false;
                    }
                }
            });
            // Returns whatever isSuccess holds when doMainPost returns.
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (correctPaintActivityWeakReference.get() != null) {
                if (aBoolean) {
                    // TeacherUtil.openCorrectPaint's caller runs the callBack it passed in.
                    Intent intent = new Intent().putExtra("callBack", callBack);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    picEntity.clear();
                    ToastUtils.showToast(mContext, "保存失败");
                }

                // Releases the wake lock and hides the dialog in both outcomes.
                mWakeLock.release();
                correctPaintActivityWeakReference.
                        get().loadingCircleProgressDialog.dismiss();
            }
        }
    }

    /**
     * Writes each attached page to image files and records the resulting paths on its ImgInfo.
     * Each child's tag is its index in entiInfos, and the file name is FILE_NAME plus the entry's
     * position.
     */
    private boolean savePic() {
        boolean b = true;
        int count = viewpager.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewpager.getChildAt(i);
            if (view == null)
                continue;
            int positionData = (int) view.getTag();
            CorrectDoodleView itemView = (CorrectDoodleView) view.findViewById(R.id.dv_white);
            if (itemView == null)
                continue;
            CorrectInfoEntity.ImgInfo info = entiInfos.get(positionData);
            List<String> paths = itemView.saveToPic(Constants.FILE_NAME + info.getPosition());
            // The first returned path is stored as the mix image and the second as the eraser
            // image. If saving does not give two paths, the whole save fails only when that page
            // has drawing; an undrawn page just moves on.
            if (paths != null && paths.size() == 2) {
                info.setNativeEraserUrl(paths.get(1));
                info.setNativeMixUrl(paths.get(0));
            } else {
                if (itemView.isHaveDrawed())
                    b = false;
                if (!b)
                    break;
            }
            // Message 0 carries pages done and the page count; for example, the second of three
            // attached pages sends 2 and 3.
            Message message = new Message();
            message.what = 0;
            message.arg1 = i + 1;
            message.arg2 = count;
            handler.sendMessage(message);
        }
        return b;
    }

    /**
     * Uploads the files of each picture that the adapter marks as drawn, looked up by FILE_NAME
     * plus the picture index; pictures with no entry, or marked false, are skipped. ratio2 is each
     * picture's share of 100, for example 33 for three eraser files, and stays 100 when the
     * directory is empty.
     */
    private Set<Integer> uploadPic(boolean be, int size) {
        Set<Integer> list = new HashSet<>();
        int ratio2 = 100;
        if (size > 0)
            ratio2 = 100 / size;
        if (be) {
            Map<String, Boolean> haveDraweds = mCorrectAdapter.getHaveDraweds();
            int index = 0;
            for (int i = 0; i < entiInfos.size(); i++) {
                CorrectInfoEntity.ImgInfo info = entiInfos.get(i);
                List<String> itemList = new ArrayList<>();
                if (haveDraweds.get(Constants.FILE_NAME + i) != null) {
                    boolean isDraw = haveDraweds.get(Constants.FILE_NAME + i);
                    if (isDraw) {
                        // A drawn picture that lacks either saved path goes into the error set and
                        // clears upSucess, which stops later posts.
                        if (TextUtils.isEmpty(info.getNativeEraserUrl()) || TextUtils.isEmpty(info.getNativeMixUrl())) {
                            list.add(i);
                            upSucess = false;
                            continue;
                        } else {
                            final File file = new File(info.getNativeMixUrl());
                            final File file1 = new File(info.getNativeEraserUrl());
                            // The first file sent is the eraser image, or the mix image when the
                            // entry's position is -1; the block after this sends the mix image, so
                            // its URL follows in itemList.
                            if (info.getPosition() != -1) {
                                if (file1.isFile() && file1.length() > 0 && upSucess) {
                                    postPic(file1.getPath(), list, itemList, index, ratio2);
                                    LogUtils.e("message.arg1", index + "");
                                }
                            } else {
                                if (file.isFile() && file.length() > 0 && upSucess) {
                                    postPic(file.getPath(), list, itemList, index, ratio2);
                                }
                            }
                            if (file.isFile() && file.length() > 0 && upSucess) {
                                postPic(file.getPath(), list, itemList, index, ratio2);
                            }
                            // The URL list is stored under the entry's position only while every
                            // post so far has succeeded; index counts stored pictures and appears
                            // only in progress logs.
                            if (upSucess) {
                                picEntity.put(info.getPosition() + "", itemList);
                                index++;
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Posts one file and appends the src field of the JSON reply to picUrl. A reply that cannot be
     * parsed adds the activity's position field to errorPositions and clears upSucess; a result
     * code other than 1 only adds that position.
     */
    private void postPic(String path, final Set<Integer> errorPositions, final List<String> picUrl, final int upNum, final int ratio2) {
        HttpManager.getInstance().doMainPost(uploadUrl + UrlConfig.UPLOAD_PIC, new File(path), new HttpManager.ICallback2() {
            @Override
            public void onResponse(int resultCode, String message, String response) {
                if (resultCode == 1) {
                    try {
                        String url = new JSONObject(response).getString("src");
                        picUrl.add(url);
                        upSucess = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorPositions.add(position);
                        upSucess = false;
                    }
                } else {
                    errorPositions.add(position);
                }
            }

            @Override
            public void onRequestProgress(long current, long total, long contentLength) {
                Message message = new Message();
                message.what = 1;
                // each file accounts for half of its picture's share of the progress
                if ((current / (double) total) == 1) {
                    totalRatio = totalRatio + ratio2 / 2;
                    message.arg1 = totalRatio;
                } else {
                    message.arg1 = (int) (totalRatio + ratio2 / 2 * (current / ((double) total)));
                }
                LogUtils.e("message.arg22", totalRatio + "   " + (current / (double) total) + "     " + upNum + "   " + message.arg1);
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Created in onCreate, so its messages are handled on the main thread's looper. Message 0 is
     * page-save progress, 1 is upload progress clamped to 0..99, and 2 is the final 100 after the
     * JSON post succeeds.
     */
    class MyHandler extends Handler {

        WeakReference<CorrectPaintActivity> correctPaintActivityWeakReference;

        public MyHandler(CorrectPaintActivity mainActivity) {
            correctPaintActivityWeakReference = new WeakReference<>(mainActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (correctPaintActivityWeakReference.get() == null)
                return;
            switch (msg.what) {

                case 0:
                    // arg1 is the number of pages saved so far, used as the progress value as-is.
                    correctPaintActivityWeakReference.get().loadingCircleProgressDialog.setProgress(msg.arg1);
                    int allPic = msg.arg2;
                    LogUtils.e("handleMessage", msg.arg1 + "");
                    break;

                case 1:

                    // Capped at 99 so that only the final message 2 shows 100.
                    if (msg.arg1 > 99)
                        correctPaintActivityWeakReference.get().loadingCircleProgressDialog.setProgress(99);
                    else if (msg.arg1 < 0)
                        correctPaintActivityWeakReference.get().loadingCircleProgressDialog.setProgress(0);
                    else
                        correctPaintActivityWeakReference.get().loadingCircleProgressDialog.setProgress(msg.arg1);
                    LogUtils.e("handleMessage", msg.arg1 + "");
                    break;


                case 2:
                    correctPaintActivityWeakReference.get().loadingCircleProgressDialog.setProgress(msg.arg1);
                    LogUtils.e("handleMessage", msg.arg1 + "");
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Deletes the files directly inside the three temp directories and keeps the directories
     * themselves; a directory that does not exist is skipped.
     */
    private void deleteImg() {
        File file = new File(mixParentPath);
        File file2 = new File(eraserParentPath);
        File file3 = new File(md5ParentPath);
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File item : files) {
                item.delete();
            }

        }

        if (file2.exists() && file2.isDirectory()) {
            File[] files = file2.listFiles();
            for (File item : files) {
                item.delete();
            }
        }

        if (file3.exists() && file3.isDirectory()) {
            File[] files = file3.listFiles();
            for (File item : files) {
                item.delete();
            }
        }
    }


    /**
     * Maps a view id to its action code; palette and eraser are recorded only when b is true, and
     * other ids record nothing.
     */
    private void addActionByViewId(View view, boolean b) {

        int id = view.getId();
        if (id == R.id.tv_save) {
            addAction(SAVE_PEN);
        } else if (id == R.id.ck_paint) {
            addAction(OPENORCLOSE_PEN);
        } else if (id == R.id.tv_round) {
            addAction(ROTATE_PIC);
        } else if (id == R.id.ck_palette) {
            if (b)
                addAction(USE_PALLET);
        } else if (id == R.id.ck_eraser) {
            if (b)
                addAction(USE_ERASER);
        }

    }

    private void addAction(String id) {
        // Skips tracking while buriedPoint is not yet set.
        if (buriedPoint != null)
            buriedPoint.addAction(userid, id);

    }

    /**
     * Public accessors for the shared pen state; the setters also persist the value, so a change
     * survives the next launch.
     */
    public int getPaintColor() {
        return mPaintColor;
    }

    public void setPaintColor(int paintColor) {
        this.mPaintColor = paintColor;
        savePaintColor(
                mPaintColor
        );
    }

    public float getPaintSize() {
        return mPaintSize;
    }

    public void setPaintSize(float paintSize) {
        this.mPaintSize = paintSize;
        savePainSize(
                mPaintSize
        );
    }

    public boolean isEnableDraw() {
        return enableDraw;
    }

    public void setEnableDraw(boolean enableDraw) {
        this.enableDraw = enableDraw;
    }

    /**
     * Returns the tool code that onCheckedChanged last set: 0 pen, 1 eraser, 2 none checked.
     */
    public int getCurrentViewType() {
        return currentViewType;
    }

    /**
     * Builds the three temp directory paths from the app temp directory and creates, with parents,
     * any that are missing.
     */
    private void createPath() {

        mixParentPath = FileUtils.getTempDirectoryPath(getApplicationContext()) + File.separator + "paint";
        eraserParentPath = FileUtils.getTempDirectoryPath(getApplicationContext()) + "eraser";
        md5ParentPath = FileUtils.getTempDirectoryPath(getApplicationContext()) + "md5";
        File file = new File(mixParentPath);
        File file2 = new File(eraserParentPath);
        File file3 = new File(md5ParentPath);
        if (!file.exists())
            file.mkdirs();

        if (!file2.exists())
            file2.mkdirs();

        if (!file3.exists())
            file3.mkdirs();
    }

    private void savePaintColor(int color) {
        // apply writes asynchronously, so the call returns before the value reaches disk.
        getSharedPreferences(SP_FILE_CONFIG, Context.MODE_PRIVATE)
                .edit()
                .putInt("paintColor", color)
                .apply();

    }

    private int readPaintColor() {
        int color = getSharedPreferences(SP_FILE_CONFIG, Context.MODE_PRIVATE)
                .getInt("paintColor", 0);
        // A stored 0, which is also what is read when nothing has been saved, is replaced by the
        // red colour resource.
        if (color == 0)
            color = mContext.getResources().getColor(R.color.color_red_d1021c);
        return color;
    }

    private void savePainSize(float size) {
        getSharedPreferences(SP_FILE_CONFIG, Context.MODE_PRIVATE)
                .edit()
                .putFloat("paintSize", size)
                .apply();

    }

    private float readPaintSize() {
        // Falls back to a size of 3 when nothing has been saved.
        return getSharedPreferences(SP_FILE_CONFIG, Context.MODE_PRIVATE)
                .getFloat("paintSize", 3);
    }

}
