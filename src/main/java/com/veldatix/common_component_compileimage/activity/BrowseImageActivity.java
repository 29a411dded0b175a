/*
 * Shows a full-screen, swipeable gallery of images and lets the user edit the one on screen or
 * submit the whole set. Intent extras supply either a plain path list ("fileList") or parcelable
 * ImageEntity items ("imgUrls"), plus a start index. initData turns these into imgUrls, initImgs
 * binds them to a PhotoAdapter on the pager, and the page listener keeps the shared position field
 * current. Editing opens IMGEditActivity with a fresh target path, and onActivityResult swaps that
 * path into the entity. Submitting either compresses the images locally or uploads them through
 * UpLoadAsyncTask, and onTaskDone returns the results and closes the screen.
 */
package com.veldatix.common_component_compileimage.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.adapter.PhotoAdapter;
import com.veldatix.common_component_compileimage.config.UpConfig;
import com.veldatix.common_component_compileimage.entity.ImageEntity;
import com.veldatix.common_component_compileimage.utils.BitmapUtil;
import com.veldatix.common_component_compileimage.utils.FileUtil;
import com.veldatix.common_component_compileimage.utils.ToastUtils;
import com.veldatix.common_component_compileimage.utils.UpLoadAsyncTask;
import com.veldatix.common_component_compileimage.view.MyViewPager;
import com.veldatix.common_component_compileimage.view.ZoomImageView;
import com.veldatix.common_library_aliupload.entity.ResultEntity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.IMGEditActivity;

public class BrowseImageActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView iv_close;
    private TextView tv_image_size;
    private MyViewPager viewPager;
    private Context mContext;
    private PhotoAdapter photoAdapter;
    /**
     * Index of the image on screen. It starts at -1, initImgs sets it from the intent's position
     * extra, and the pager listener updates it; editing and onActivityResult read it to pick the
     * entity.
     */
    private int position = -1;
    private ArrayList<ImageEntity> imgUrls;
    private TextView tv_image_totalsize;
    private LinearLayout ll_num;
    /**
     * Defaults to true, so the edit and confirm controls stay visible unless the caller passes
     * isEdit=false.
     */
    private boolean isEdit = true;
    private View bottom;
    private TextView tv_edit;
    /**
     * Held in a field so both scanner callbacks reach the same connection, first to scan and then
     * to disconnect.
     */
    private MediaScannerConnection connection;
    /**
     * Request code for IMGEditActivity, matched in onActivityResult.
     */
    private static final int REQUSET_EDIT = 25;


    /**
     * Kept so onDestroy can cancel an upload that is still running.
     */
    private UpLoadAsyncTask mUpLoadAsyncTask;
    private TextView tv_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //设置窗口特征
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置Activity全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // The window feature request above must come before setContentView, otherwise Android
        // throws when the feature is requested after content exists.
        setContentView(R.layout.layout_photo);
        mContext = this;
        initView();
        // Binds data from the launching intent; onNewIntent repeats this when the running instance
        // is reused.
        initData(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //处理browse image activity 复用的时候绑定数据
        initData(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initView() {
        iv_close = findViewById(R.id.iv_close);
        tv_image_size = findViewById(R.id.tv_image_size);
        tv_image_totalsize = findViewById(R.id.tv_image_totalsize);
        tv_edit = findViewById(R.id.tv_edit);
        tv_ok = findViewById(R.id.tv_ok);
        bottom = findViewById(R.id.fr_bottom);
        // All three buttons go to onClick, which dispatches on the view id.
        iv_close.setOnClickListener(this);
        tv_edit.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        viewPager = findViewById(R.id.viewpager);
        ll_num = findViewById(R.id.ll_num);
    }

    private void initData(Intent intent) {
        // A "fileList" of plain paths takes priority; each path becomes an ImageEntity whose
        // positon is its list index, e.g. paths [a, b] give entities at 0 and 1.
        List<String> fileList_ = intent.getStringArrayListExtra("fileList");
        if (fileList_ != null) {
            ArrayList<ImageEntity> imageEntities = new ArrayList<>();
            for (int i = 0;i<fileList_.size();i++) {
                ImageEntity imageEntity = new ImageEntity();
                imageEntity.setPositon(i);
                imageEntity.setFilePath(fileList_.get(i));
                imageEntities.add(imageEntity);
            }
            imgUrls = imageEntities;
        } else {
            // Otherwise ready-made ImageEntity parcelables are read from "imgUrls", which may be
            // absent.
            imgUrls = intent.getParcelableArrayListExtra("imgUrls");
        }
        // With no list or no position extra the screen closes at once; -1 is the default that
        // means no position was passed.
        if (intent == null || imgUrls == null || intent.getIntExtra("position", -1) == -1) {
            finish();
            return;
        }
        initImgs(imgUrls, intent.getIntExtra("position", -1));
        isEdit = intent.getBooleanExtra("isEdit",true);
        if (!isEdit){//如果不可编辑
            // In landscape the two buttons become INVISIBLE and keep their space, while in
            // portrait the whole bottom bar is removed with GONE.
            if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE){//横屏
                tv_edit.setVisibility(View.INVISIBLE);
                tv_ok.setVisibility(View.INVISIBLE);
            }else {
                bottom.setVisibility(View.GONE);
            }
        }

    }

    private void initImgs(List<ImageEntity> imgUrls, int positon) {
        position = positon;
        // The counter is 1-based: position 0 shows "1", and a list of 4 shows "/4".
        tv_image_size.setText("" + (position + 1));
        tv_image_totalsize.setText("/" + imgUrls.size());
        photoAdapter = new PhotoAdapter(mContext, imgUrls);
        viewPager.setAdapter(photoAdapter);
        //刷新数据
        photoAdapter.notifyDataSetChanged();
        // Passing false jumps straight to the start page with no scroll animation.
        viewPager.setCurrentItem(positon, false);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Position and the counter are refreshed only when scrolling enters SETTLING, by
                // reading getCurrentItem; the other two callbacks are left empty.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    position = viewPager.getCurrentItem();
                    tv_image_size.setText("" + (position + 1));
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        //返回
        if (v.getId() == R.id.iv_close) {
            // Closing returns the current list, including any edited paths, with RESULT_CANCELED;
            // onBackPressed does the same.
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("ImageEntity", imgUrls);
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if (v.getId() == R.id.tv_edit) {
            ImageEntity imageEntity = imgUrls.get(position);
            if (imageEntity != null) {
                // Entities with modelType 2 are not sent to the editor; a toast is shown instead.
                if (imageEntity.getModelType() == 2) {
                    ToastUtils.showToast(this, "视频不支持编辑");
                } else {
                    String strPicPath = imageEntity.getFilePath();
                    File tempGzFile = new File(strPicPath);
                    String unzipFileName = tempGzFile.getName();
                    // The edited copy goes to an EDIT folder under the temp directory, named with
                    // the current millisecond time placed before the original file name, e.g.
                    // 12345photo.jpg.
                    String localSavePath = FileUtil.getTempDirectoryPath(getApplicationContext()) + File.separator + "EDIT" + File.separator;
                    String newPath = localSavePath + System.currentTimeMillis() + unzipFileName;
                    File fileTemp = new File(newPath);
                    File parentFile = fileTemp.getParentFile();
                    // The EDIT directory is created first so the editor can write to newPath.
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    // The planned path is stored now; onActivityResult adopts it on success or
                    // clears it on cancel.
                    imageEntity.setEditFilePath(newPath);
                    Intent intent = new Intent(BrowseImageActivity.this, IMGEditActivity.class);
                    intent.putExtra("IMAGE_URI", Uri.fromFile(new File(strPicPath)));
                    intent.putExtra("IMAGE_SAVE_PATH", newPath);
                    startActivityForResult(intent, REQUSET_EDIT);
                }
            }
        } else if (v.getId() == R.id.tv_ok) {
            // Collects each entity's current path, so edited images are submitted in their edited
            // form.
            int size = imgUrls.size();
            String[] strings = new String[size];
            for (int i = 0; i < size; i++) {
                strings[i] = imgUrls.get(i).getFilePath();
            }
            // If any one of the five UpConfig values is empty or null, no upload runs: each image
            // is compressed to fit 1920x1920 and returned as a local-only ResultEntity.
            if (TextUtils.isEmpty(UpConfig.JWT)
                    || TextUtils.isEmpty(UpConfig.mAuthUrl)
                    || TextUtils.isEmpty(UpConfig.userId)
                    || TextUtils.isEmpty(UpConfig.mUserToken)
                    || TextUtils.isEmpty(UpConfig.mModule)) {
                List<ResultEntity> entities = new ArrayList<>();
                for (int i = 0; i < strings.length; i++) {
                    String path = strings[i];
                    ResultEntity resultEntity = new ResultEntity();
                    //压缩后文件路径
                    String compressPath = BitmapUtil.compressPic(path, 1920, 1920);
                    // When compression yields no path, the original file is returned as is.
                    if (!TextUtils.isEmpty(compressPath)) {//如果压缩完成，改成压缩后图片
                        path = compressPath;
                    }
                    resultEntity.setLocalFilePath(path);
                    entities.add(resultEntity);
                }
                onTaskDone(entities);
            } else {
                // Otherwise all paths are uploaded on the AsyncTask thread pool, and the task
                // reports back through onDone into onTaskDone.
                mUpLoadAsyncTask = new UpLoadAsyncTask(this, UpConfig.mAuthUrl, UpConfig.JWT, UpConfig.mUserToken, UpConfig.mModule, UpConfig.userId, new UpLoadAsyncTask.CallBack() {
                    @Override
                    public void onDone(List<ResultEntity> resultEntities) {
                        onTaskDone(resultEntities);
                    }
                });
                mUpLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strings);
            }


        }
    }

    private void onTaskDone(List<ResultEntity> resultEntities) {
        // Null or empty results count as a failure: a toast is shown and the screen stays open.
        if (resultEntities == null || resultEntities.size() == 0) {
            ToastUtils.showToast(mContext, "保存失败");
        } else {
            // A single result flagged isLogout closes the screen with RESULT_CANCELED and an
            // isLogout=true extra instead of returning results.
            if (resultEntities.size() == 1 && resultEntities.get(0).isLogout()) {//登陆失效
                Intent intent = new Intent();
                intent.putExtra("isLogout", true);
                setResult(RESULT_CANCELED, intent);
                ToastUtils.showToast(this, "登录失效");
                finish();
            } else {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("resultEntitys", (ArrayList<? extends Parcelable>) resultEntities);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }


    private ZoomImageView getZoomImageView() {
        View view = photoAdapter.getmCurrentView();
        ZoomImageView ob = null;
        if (view != null) {
            ob = (ZoomImageView) view.findViewById(R.id.iv_photo);
        }
        return ob;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUSET_EDIT:
                if (resultCode == RESULT_OK) {
                    // Clears Glide's in-memory cache before the adapter redraws with the edited
                    // file.
                    Glide.get(this).clearMemory();
                    ImageEntity imageEntity = imgUrls.get(position);
                    if (imageEntity != null) {
                        // The edited file is registered with the media scanner and then becomes
                        // the entity's path, so the refreshed page and any later submission use
                        // it.
                        mediaScanner(imageEntity.getEditFilePath());
                        imageEntity.setFilePath(imageEntity.getEditFilePath());
                        photoAdapter.notifyDataSetChanged();
                    }
                } else {
                    ImageEntity imageEntity = imgUrls.get(position);
                    if (imageEntity != null) {
                        // On cancel the planned edit path is reset to an empty string, and
                        // filePath is left unchanged.
                        imageEntity.setEditFilePath("");
                    }
                }
                break;
        }
    }

    /**
     * Connects to the media scanner, scans filePath as an image once connected, and disconnects
     * when the scan completes; each call replaces the connection field.
     */
    private void mediaScanner(final String filePath) {
        connection = new MediaScannerConnection(BrowseImageActivity.this, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                connection.scanFile(filePath, "image/*");
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                connection.disconnect();
            }
        });
        connection.connect();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("ImageEntity", imgUrls);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mUpLoadAsyncTask != null) {
            // Cancels any upload still running, interrupting its thread, when the screen is
            // destroyed.
            mUpLoadAsyncTask.cancel(true);
        }
    }
}
