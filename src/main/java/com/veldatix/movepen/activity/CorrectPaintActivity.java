/*
 * Lets a teacher mark up a series of answer images on doodle pages in a pager, then saves and
 * uploads the marks. startView parses a JSON extra into CorrectInfoEntity, checks it, and builds
 * the CorrectAdapter on the requested page. The checkbox handlers push the tool mode, color and
 * size to each doodle view attached to the pager. Saving runs in an AsyncTask: savePic writes each
 * attached page's layers to files and records their paths on the ImgInfo entries, uploadPic posts
 * those files and gathers the returned urls into picEntity, and a final JSON post sends
 * uploadUrlEntity. Progress reaches the loading dialog through handler messages.
 */
package com.veldatix.movepen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldatix.App;
import com.veldatix.ebagteacher.Config;
import com.veldatix.ebagteacher.R;
import com.veldatix.movepen.adapter.CorrectAdapter;
import com.veldatix.movepen.adapter.ViewPagerScroller;
import com.veldatix.movepen.constants.Constants;
import com.veldatix.movepen.constants.UrlConfig;
import com.veldatix.movepen.entity.CorrectInfoEntity;
import com.veldatix.movepen.entity.UploadUrlEntity;
import com.veldatix.movepen.utils.HttpManager;
import com.veldatix.movepen.utils.LogUtils;
import com.veldatix.movepen.utils.PopuWindowUtil;
import com.veldatix.movepen.utils.ToastUtils;
import com.veldatix.movepen.view.CorrectDoodleView;
import com.veldatix.movepen.view.CustomViewPager;
import com.veldatix.movepen.view.LoadingCircleProgressDialog;
import com.veldatix.movepen.whiteboard.ActionTypeEnum;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CorrectPaintActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    //default
    private int PAINT_COLOR = 0;// 默认颜色
    private float PAINT_SIZE = 0; // 默认大小
    private boolean ENABLE_DRAW = true;// 默认可以画画
    /**
     * Read through getCurrentViewtype; it is assigned inside the per-child loops, so it keeps its
     * old value when the pager has no attached children.
     */
    private int currentViewtype = 0;//当前使用画笔;画笔:0, 橡皮:1, 移动:2;
    //ui
    private ImageView iv_back;
    private TextView tv_size;
    private TextView tv_save;
    private CheckBox ck_palette;
    private CheckBox ck_eraser;
    private CheckBox ck_zoom;
    private CheckBox ck_paint;
    private TextView tv_round;
    private TextView tv_clear;
    private CustomViewPager viewpager;
    private Context mContext;
    private CorrectAdapter mCorrectAdapter;
    //data
    private int position = 0;
    private int totalSize = 0;
    private CorrectInfoEntity correctInfoEntity;
    /**
     * Shared with the adapter; savePic writes the local file paths onto these entries and
     * uploadPic reads them back, so both steps must work on the same list.
     */
    private List<CorrectInfoEntity.ImgInfo> entiInfos;
    private String uploadUrl;//上传URL
    private String callBack;

    private UploadUrlEntity uploadUrlEntity = new UploadUrlEntity();
    /**
     * Maps an image's position, as a string, to the urls returned for its uploaded files; upload()
     * replaces it at the start of each run and onPostExecute clears it when the run fails.
     */
    private Map<String, List<String>> picEntity = new HashMap<String, List<String>>();
    private PowerManager.WakeLock mWakeLock; //电源锁
    /**
     * Holds indices into entiInfos, not ImgInfo positions, of the images whose upload failed in
     * the last run; an empty set is what allows the final report to be posted.
     */
    private Set<Integer> errorPositions;//用于保存图片保存失败的位置;
    /**
     * Created with the activity on the UI thread, so messages sent from doInBackground are handled
     * there; what 1 carries a progress value in arg1, for example 1 at upload start and 100 on
     * success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    LoadingCircleProgressDialog.getInstance().setProgress(msg.arg1);
                    LogUtils.e("handleMessage", msg.arg1 + "");
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correctpaint);
        mContext = this;
        initView();
        startView(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch with a new intent goes through the same path as onCreate, so temporary files
        // are cleared and the pages are rebuilt from the new extras.
        startView(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the temporary image folders when the screen is destroyed, whether or not the
        // marks were uploaded.
        deleteImg();
    }

    private void initView() {
        //default
        PAINT_COLOR = mContext.getResources().getColor(R.color.color_red_d1021c);
        PAINT_SIZE = 2;
        //ui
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
        // The pen is checked before any listener is attached, so onCheckedChanged does not run for
        // this starting state.
        ck_paint.setChecked(true);
        viewpager.setPagingEnabled(true);//设置滑动
        iv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_round.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        ck_paint.setOnCheckedChangeListener(this);
        ck_palette.setOnCheckedChangeListener(this);
        ck_eraser.setOnCheckedChangeListener(this);
        ck_zoom.setOnCheckedChangeListener(this);
    }

    private void startView(Intent intent) {
        // Empties the temporary folders before new pages are loaded.
        deleteImg();
        if (intent != null) {
            String entity = null;
            // In test mode a built-in sample payload takes the place of the entity extra;
            // position, uploadUrl and callBack are still read from the intent.
            if (!Config.bTestMode) {
                entity = intent.getStringExtra("entity"); //获取参数
            } else {
                entity = "{\"Info\":{\"course_hour_publish_id\":\"af3403bede8570d8ed706b54550a77a1\",\"course_resource_id\":\"9002511501468100001\",\"dcom_entity_id\":0,\"qti_question_id\":\"9002511501468100001\",\"studentid\":\"33517\",\"teacher_id\":\"32731\"}," +
                        "\"ImgInfo\":[{\"position\":-1,\"mixUrl\":\"\",\"text\":\"你是中国人我的你是老师啊nisahdiah oasj da d;a asd asd ad a das das dsa da da das\",\"baserUrl\":\"\"}," +
                        "{\"position\":0,\"text\":\"\",\"mixUrl\":\"http://u.dev.files.example/uploads/dcom/qti/ca6a8fd2-0f45-2cfd-b78d-6d3eb35e16d7.png\",\"baserUrl\":\"http://u.dev.files.example/uploads/dcom/qti/116ef139-19c7-6143-50f0-f2d6940c5408.png\"}," +
                        "{\"position\":1,\"text\":\"\",\"mixUrl\":\"http://u.dev.files.example/uploads/dcom/qti/cff338ab-6bd7-1568-b611-10669ad78dfb.png\",\"baserUrl\":\"http://e.dev.files.example/uploads/image/42/42051e22ece9c1249055c38400336143.jpg\"}," +
                        "{\"position\":2,\"text\":\"\",\"mixUrl\":\"http://u.dev.files.example/uploads/dcom/qti/f62ebbe5-91d0-a749-a9fc-bfc7937b4b72.png\",\"baserUrl\":\"http://e.dev.files.example/uploads/image/87/87c52394464af4ba284f91b62b86447a.jpg\"}]" +
                        "}";
            }
            position = intent.getIntExtra("position", 0); //获取参数
            if (position == -1) {
                position = 0;
            }
            uploadUrl = intent.getStringExtra("uploadUrl"); //获取参数
            callBack = intent.getStringExtra("callBack"); //获取参数
            // All three extras are required; if any one is missing the screen closes with an error
            // toast before anything is parsed.
            if (entity == null || TextUtils.isEmpty(uploadUrl) || TextUtils.isEmpty(callBack)) {
                ToastUtils.showToast(mContext, "数据错误！");
                finish();
                return;
            }
            try {
                // A Gson parse error or a missing Info block closes the screen the same way;
                // otherwise Info is copied into uploadUrlEntity so the final report carries it.
                Gson gson = new Gson();
                correctInfoEntity = gson.fromJson(entity, CorrectInfoEntity.class);
                if (correctInfoEntity.getInfo() == null) {
                    ToastUtils.showToast(mContext, "数据错误！");
                    finish();
                    return;
                }
                uploadUrlEntity.setInfo(correctInfoEntity.getInfo());
            } catch (Exception e) {
                ToastUtils.showToast(mContext, "数据错误！");
                finish();
                return;
            }
            if (correctInfoEntity != null) {
                entiInfos = correctInfoEntity.getImgInfo();
                // The requested page must exist: with three images, position 3 fails this check
                // and closes the screen.
                if (entiInfos == null || entiInfos.size() == 0 || position > entiInfos.size() - 1) {
                    ToastUtils.showToast(mContext, "数据错误！");
                    finish();
                    return;
                }
            } else {
                ToastUtils.showToast(mContext, "数据错误！");
                finish();
                return;
            }
            totalSize = entiInfos.size();
            mCorrectAdapter = new CorrectAdapter((CorrectPaintActivity) mContext, entiInfos);
            viewpager.setCurrentItem(position);
            viewpager.setAdapter(mCorrectAdapter);
            ViewPagerScroller scroller = new ViewPagerScroller(mContext);
            scroller.initViewPagerScroll(viewpager);
            // Keeps up to two pages on each side attached, which matters because tool changes and
            // savePic only touch attached children.
            viewpager.setOffscreenPageLimit(2);
            // Selecting the page again after the adapter and scroller are set makes the requested
            // page the one shown.
            viewpager.setCurrentItem(position);
            // Counter is one-based, so position 0 of four images shows 1/4.
            tv_size.setText((position + 1) + "/" + totalSize);
            viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int arg0) {

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                    LogUtils.e("onPageScrollStateChanged", arg0 + "");
                    if (arg0 == 1) {
                        tv_round.setClickable(false);
                        tv_clear.setClickable(false);
                    } else if (arg0 == 0) {
                        tv_round.setClickable(true);
                        tv_clear.setClickable(true);
                    }
                    if (arg0 == 2) {
                        // When the pager settles on a page other than the stored one, the current
                        // doodle view is passed to the adapter's initCorrectDoodleView before
                        // position is updated.
                        if (position != viewpager.getCurrentItem()) {
                            mCorrectAdapter.initCorrectDoodleView(getView());
                        }
                    }
                    position = viewpager.getCurrentItem();
                    tv_size.setText((position + 1) + "/" + totalSize);

                }
            });

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_save:
                upload();
                break;
            case R.id.tv_clear:
                CorrectDoodleView doodleView = getView();
                // Clear acts only on the page returned by getView, not on the other attached
                // pages.
                if (doodleView != null && doodleView != null) {
                    doodleView.clear();
                }
                break;
            case R.id.tv_round:
                CorrectDoodleView roundView = getView();
                if (roundView != null)
                    try {
                        roundView.setRound();
                    } catch (Exception e) {
                    }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking one tool unchecks the others, and each setChecked call that changes a box
        // re-enters this method; those nested unchecks do nothing here because the tool being
        // handled stays checked, so the all-unchecked branch is not reached.
        if (isChecked) {
            ENABLE_DRAW = true;
            switch (buttonView.getId()) {
                case R.id.ck_paint:
                    ck_eraser.setChecked(false);
                    ck_palette.setChecked(false);
                    ck_zoom.setChecked(false);
                    for (int i = 0; i < viewpager.getChildCount(); i++) {
                        View view = viewpager.getChildAt(i);
                        CorrectDoodleView correctDoodle = (CorrectDoodleView) view.findViewById(R.id.dv_white);
                        correctDoodle.setEnableView(ENABLE_DRAW);
                        correctDoodle.setPaintType(ActionTypeEnum.Path.getValue());
                        // Mode 16 is set for both pen and eraser, and 17 when no tool is checked.
                        correctDoodle.setMode(16);
                        currentViewtype = 0;
                    }

                    break;
                case R.id.ck_palette:
                    ck_eraser.setChecked(false);
                    // If the pen was not already checked, this nested call runs the pen case,
                    // which unchecks the palette before the popup opens.
                    ck_paint.setChecked(true);
                    ck_zoom.setChecked(false);
                    for (int i = 0; i < viewpager.getChildCount(); i++) {
                        View view = viewpager.getChildAt(i);
                        CorrectDoodleView correctDoodle = (CorrectDoodleView) view.findViewById(R.id.dv_white);
                        correctDoodle.setEnableView(ENABLE_DRAW);
                        correctDoodle.setPaintType(ActionTypeEnum.Path.getValue());
                        correctDoodle.setMode(16);
                        currentViewtype = 0;
                    }

                    PopuWindowUtil.showSizeAndColorPopuWindow(mContext, ck_palette, PAINT_COLOR,
                            (int) PAINT_SIZE, new PopuWindowUtil.PopCallBack1() {
                                @Override
                                public void callMethod(int value, boolean color) {
                                    ck_palette.setChecked(false);
                                    ck_paint.setChecked(true);
                                    for (int i = 0; i < viewpager.getChildCount(); i++) {
                                        View view = viewpager.getChildAt(i);
                                        CorrectDoodleView correctDoodle = (CorrectDoodleView) view.findViewById(R.id.dv_white);
                                        if (color) {
                                            PAINT_COLOR = mContext.getResources().getColor(value);
                                            correctDoodle.setPaintColor(PAINT_COLOR);
                                        } else {
                                            PAINT_SIZE = value;
                                            correctDoodle.setPaintSize(PAINT_SIZE);
                                        }
                                    }
                                }
                            });
                    break;
                case R.id.ck_eraser:
                    ck_paint.setChecked(false);
                    ck_palette.setChecked(false);
                    ck_zoom.setChecked(false);
                    for (int i = 0; i < viewpager.getChildCount(); i++) {
                        View view = viewpager.getChildAt(i);
                        CorrectDoodleView correctDoodle = (CorrectDoodleView) view.findViewById(R.id.dv_white);
                        correctDoodle.setMode(16);
                        correctDoodle.setEnableView(ENABLE_DRAW);
                        currentViewtype = 1;
                        // The erase type is set only on views not already erasing, so a view that
                        // is already erasing keeps its current type.
                        if (!correctDoodle.isErase()) {
                            correctDoodle.setEraseType(25);
                        }
                    }
                    break;

                default:
                    break;
            }
        } else {
            // Only when all four boxes are unchecked do the pages switch to mode 17 with view type
            // 2; drawing stays enabled.
            if (!ck_paint.isChecked() && !ck_palette.isChecked() && !ck_eraser.isChecked()
                    && !ck_zoom.isChecked()) {
                ENABLE_DRAW = true;
                for (int i = 0; i < viewpager.getChildCount(); i++) {
                    View view = viewpager.getChildAt(i);
                    CorrectDoodleView correctDoodle = (CorrectDoodleView) view.findViewById(R.id.dv_white);
                    correctDoodle.setEnableView(ENABLE_DRAW);
                    currentViewtype = 2;
                    correctDoodle.setPaintType(ActionTypeEnum.Path.getValue());
                    correctDoodle.setMode(17);
                }
            }
        }
    }

    /**
     * 保存之前删除之前保存的图片
     */
    private void deleteImg() {
        // Each of the three folders comes from App and is emptied file by file; a folder that does
        // not exist or is not a directory is skipped.
        File fileParentMix = new File(App.mixParentPath);
        File fileParentEraser = new File(App.eraserParentPath);
        File fileParentMD5 = new File(App.md5ParentPath);
        if (fileParentMix.exists() && fileParentMix.isDirectory()) {
            File[] imgs = fileParentMix.listFiles();
            for (File img : imgs) {
                img.delete();
            }
        }
        if (fileParentEraser.exists() && fileParentEraser.isDirectory()) {
            File[] imgs = fileParentEraser.listFiles();
            for (File img : imgs) {
                img.delete();
            }
        }
        if (fileParentMD5.exists() && fileParentMD5.isDirectory()) {
            File[] imgs = fileParentMD5.listFiles();
            for (File img : imgs) {
                img.delete();
            }
        }

    }

    /**
     * 拿到当前的操作view
     */
    private CorrectDoodleView getView() {
        // Returns null when the adapter reports no current page view or that view has no doodle
        // child, so callers must check for null.
        View view = mCorrectAdapter.getmCurrentView();
        CorrectDoodleView correctDoodleView = null;
        if (view != null) {
            correctDoodleView = (CorrectDoodleView) view.findViewById(R.id.dv_white);
        }
        return correctDoodleView;
    }

    /**
     * 上传
     */
    private void upload() {
        picEntity = new HashMap<String, List<String>>();// 这里重置entity

        new AsyncTask<Void, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A partial wake lock keeps the CPU running through the save and upload;
                // onPostExecute releases it for both outcomes.
                PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                mWakeLock.acquire();
                LoadingCircleProgressDialog.getInstance().show(mContext);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                //保存
                boolean saveResult = savePic();
                if (!saveResult) {
                    return saveResult;
                }
                {
                    //上传
                    Message message = new Message();
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                    //计算平均每个上传多少进度
                    File father = new File(App.eraserParentPath);
                    int eraserSize = father.list().length;
                    errorPositions=	uploadPic(saveResult, eraserSize);
                    // The final report is posted only when no image failed; the url map is
                    // attached to uploadUrlEntity and sent as JSON.
                    if(errorPositions.size()==0){
                        uploadUrlEntity.setPic(picEntity);
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(uploadUrlEntity);
                        HttpManager.getInstance().doMainPost(uploadUrl + UrlConfig.UPLOAD_PIC_URL, jsonStr, new HttpManager.ICallback() {
                            @Override
                            public void onResponse(int result, String errorMsg, String data) {
                                //上传结束
                                if (result == 1) {
                                    // Success needs both a result of 1 and the message OK; the
                                    // dialog then shows 100 and doInBackground returns the
                                    // isSuccess field after this post call.
                                    if (errorMsg.equals("OK")) {
                                        Message message = new Message();
                                        message.what = 1;
                                        message.arg1 = 100;
                                        handler.sendMessage(message);
                                        isSuccess = true;
                                    } else {
                                        isSuccess = false;
                                    }
                                } else {
                                    isSuccess = false;
                                }
                            }
                        });
                        return isSuccess;
                    }else{
                        return false;
                    }

                }

            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // On success the callBack extra goes back with RESULT_OK and the screen closes; on
                // failure the url map is cleared and the user stays on the pages to retry.
                if (result) {
                    Intent intent = new Intent();
                    intent.putExtra("callBack", callBack);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    picEntity.clear();
                    ToastUtils.showToast(mContext, "保存失败");
                }
                mWakeLock.release();
                LoadingCircleProgressDialog.getInstance().dismiss();
            }

        }.execute();
    }


    /**
     * 保存方法
     * 如果保存失败，则弹出提示。并清空 picEntity 内的数据，避免上传。
     */
    private boolean savePic() {
        // Only pages currently attached to the pager are saved; an untouched page that produces no
        // files is skipped, while a drawn page without two files fails the whole save.
        int childCount = viewpager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewpager.getChildAt(i);
            if (view != null) {
                // Each page view must carry its entiInfos index as an Integer tag; a missing tag
                // would throw during unboxing.
                int p = (Integer) view.getTag();
                CorrectDoodleView correctDoodleView = (CorrectDoodleView) view.findViewById(R.id.dv_white);
                if (correctDoodleView != null) {
                    CorrectInfoEntity.ImgInfo info = entiInfos.get(p);
                    // The file name comes from the image's own position, so position 2 gives
                    // FILE_NAME followed by 2.
                    List<String> paths = correctDoodleView.saveToPic(Constants.FILE_NAME
                            + info.getPosition());
                    // Path 0 is the mix image and path 1 the eraser layer; any other count counts
                    // as no output.
                    if (paths != null && paths.size() == 2) {
                        info.setNativeEraserUrl(paths.get(1));
                        info.setNativeMixUrl(paths.get(0));
                    } else {
                        if (correctDoodleView.isHaveDrawed()) {
                            return false;
                        }
                    }
                }

            }
        }
        return true;
    }

    /**
     * These fields persist across saves. upSucess is set true at the start of each upload run;
     * once it becomes false, the remaining uploads of that run are skipped.
     */
    private boolean isSuccess = true;
    private boolean upSucess = true;

    /**
     * 上传图片
     *
     * @return 上传失败的位置
     */
    private Set<Integer> uploadPic(boolean upEraser, final int eraserSize) {
        // component is the progress share per image: three eraser files give 100 / 3 = 33 each,
        // and zero files keep 100.
        final Set<Integer> errorPositions = new HashSet<Integer> ();
        upSucess = true;
        int component = 100;
        if (eraserSize > 0) {
            component = 100 / eraserSize;
        }
        int count = 0;
        // When upEraser is false nothing is posted and the empty set is returned.
        if (upEraser) {
            Map<String, Boolean> maps = mCorrectAdapter.getHaveDraweds();
            for (int j = 0; j < entiInfos.size(); j++) {
                final int position =j;
                CorrectInfoEntity.ImgInfo imgInfo = entiInfos.get(j);
                final List<String> picUrl = new ArrayList<String>();
                // Only images that the adapter flags as drawn, keyed by FILE_NAME plus the list
                // index, are uploaded; a null or false flag skips the image without recording an
                // error.
                if (maps.get(Constants.FILE_NAME + position) != null && maps.get(Constants.FILE_NAME + position)) {
                    if (!TextUtils.isEmpty(imgInfo.getNativeEraserUrl())
                            && !TextUtils.isEmpty(imgInfo.getNativeMixUrl())) {
                        final File mixFile = new File(imgInfo.getNativeMixUrl());
                        final File eraserFile = new File(imgInfo.getNativeEraserUrl());
                        // For an entry whose position is -1 the mix file is posted here in place
                        // of the eraser file; the post below then sends the mix file for every
                        // entry.
                        if (imgInfo.getPosition() != -1) {
                            // A post is made only for a non-empty file and only while no earlier
                            // post in this run has set upSucess to false.
                            if (eraserFile.isFile() && eraserFile.length() > 0 && upSucess) {
                                HttpManager.getInstance().doMainPost(uploadUrl + UrlConfig.UPLOAD_PIC,
                                        new File(eraserFile.getPath()), new HttpManager.ICallback() {
                                            @Override
                                            public void onResponse(int result, String errorMsg, String data) {
                                                if (result == 1) {
                                                    try {
                                                        JSONObject json = new JSONObject(data);
                                                        // The url the server returns under src is added to
                                                        // this image's list; a response that fails to parse
                                                        // is recorded as an error just like a failed result.
                                                        String upUrl = json.getString("src");
                                                        picUrl.add(upUrl);
                                                        upSucess = true;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        errorPositions.add(position);
                                                        upSucess = false;
                                                    }
                                                } else {
                                                    errorPositions.add(position);
                                                    upSucess = false;
                                                }
                                            }
                                        });
                            }
                        } else {
                            if (mixFile.isFile() && mixFile.length() > 0 && upSucess) {
                                HttpManager.getInstance().doMainPost(uploadUrl + UrlConfig.UPLOAD_PIC,
                                        new File(mixFile.getPath()), new HttpManager.ICallback() {
                                            @Override
                                            public void onResponse(int result, String errorMsg, String data) {
                                                if (result == 1) {
                                                    try {
                                                        JSONObject json = new JSONObject(data);
                                                        String upUrl = json.getString("src");
                                                        picUrl.add(upUrl);
                                                        upSucess = true;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        errorPositions.add(position);
                                                        upSucess = false;
                                                    }
                                                } else {
                                                    errorPositions.add(position);
                                                    upSucess = false;
                                                }
                                            }
                                        });
                            }
                        }

                        if (mixFile.isFile() && mixFile.length() > 0 && upSucess) {
                            HttpManager.getInstance().doMainPost(uploadUrl + UrlConfig.UPLOAD_PIC,
                                    new File(mixFile.getPath()), new HttpManager.ICallback() {
                                        @Override
                                        public void onResponse(int result, String errorMsg, String data) {
                                            if (result == 1) {
                                                try {
                                                    JSONObject json = new JSONObject(data);
                                                    String upUrl = json.getString("src");
                                                    picUrl.add(upUrl);
                                                    upSucess = true;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    errorPositions.add(position);
                                                    upSucess = false;
                                                }
                                            } else {
                                                errorPositions.add(position);
                                                upSucess = false;
                                            }
                                        }
                                    });
                        }
                        // Progress grows with each success: with component 25 the dialog shows 25,
                        // 50, 75, and the url list is stored under the image's position as a
                        // string.
                        if (upSucess) {//如果一个图片上传完成 则更新进度
                            Message message = new Message();
                            message.what = 1;//进度条
                            message.arg1 =component*((++count));
                            handler.sendMessage(message);
                            picEntity.put(imgInfo.getPosition() + "", picUrl);
                        }
                    } else {
                        // A flagged image with no saved file paths is recorded as failed and stops
                        // the remaining posts of this run.
                        errorPositions.add(position);
                        upSucess = false;
                    }
                }
            }
            return errorPositions;
        }
        return errorPositions;
    }

    public int getPAINT_COLOR() {
        return PAINT_COLOR;
    }

    /**
     * The setters only store the value; unlike the palette callback they do not push it to the
     * attached doodle views.
     */
    public void setPAINT_COLOR(int pAINT_COLOR) {
        this.PAINT_COLOR = pAINT_COLOR;
    }

    public float getPAINT_SIZE() {
        return PAINT_SIZE;
    }

    public void setPAINT_SIZE(float pAINT_SIZE) {
        this.PAINT_SIZE = pAINT_SIZE;
    }

    /**
     * Every path in onCheckedChanged sets the flag to true, so setENABLE_DRAW is the only way it
     * becomes false.
     */
    public boolean isENABLE_DRAW() {
        return ENABLE_DRAW;
    }

    public void setENABLE_DRAW(boolean eNABLE_DRAW) {
        this.ENABLE_DRAW = eNABLE_DRAW;
    }

    /**
     * Returns 0 for pen, 1 for eraser and 2 when no tool is checked.
     */
    public int getCurrentViewtype() {
        return currentViewtype;
    }
}
