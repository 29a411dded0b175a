/*
 * Runs a custom camera screen that captures a photo, opens it in IMGEditActivity, and hands the
 * result back to the caller. onCreate picks one of two preview views by device product name and
 * drives it through the ViewFactory interface. It also creates a CAMERA temp folder and copies the
 * caller's credentials into the static UpConfig fields. Captures go through the CameraUtils
 * singleton; on success the editor opens with picPath as source and compilePath as target. After
 * an edit, or when the user confirms, upFile compresses the image and either returns it locally or
 * uploads it, and onTaskDone packs paths, server addresses and MD5 values into the result.
 */
package com.veldatix.common_component_compileimage.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldatix.common_component_compileimage.R;
import com.veldatix.common_component_compileimage.config.UpConfig;
import com.veldatix.common_component_compileimage.utils.BitmapUtil;
import com.veldatix.common_component_compileimage.utils.FileUtil;
import com.veldatix.common_component_compileimage.utils.ToastUtils;
import com.veldatix.common_component_compileimage.utils.UpLoadAsyncTask;
import com.veldatix.common_component_compileimage.utils.camera.CameraUtils;
import com.veldatix.common_component_compileimage.view.CameraSurfaceView;
import com.veldatix.common_component_compileimage.view.CameraTextureView;
import com.veldatix.common_component_compileimage.view.ViewFactory;
import com.veldatix.common_library_aliupload.entity.ResultEntity;
import com.veldatix.commonlibrary.base.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.IMGEditActivity;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener {

    private FrameLayout fr_camera;
    private View cameraTextureView;
    private ImageView iv_switch_camera;
    private ImageView iv_flash;
    /**
     * Torch state toggled by the flash button; the button's selected state mirrors it.
     */
    private boolean flash = false;
    private ImageView iv_takePhoto;
    private TextView tv_back;
    private ImageView iv_ok;
    private ImageView iv_exit;
    private FrameLayout fr_compile;
    private ImageView iv_photo;
    private ImageView iv_endPhoto;
    private ImageView iv_compile;
    /**
     * Capture folder path ending in a separator, so file names can be appended directly.
     */
    private String basePath;
    /**
     * Latest raw capture; it stays null until the first shot, which the compile and ok buttons
     * check.
     */
    private String picPath;
    /**
     * Where the editor saves its edited copy of picPath.
     */
    private String compilePath;

    /**
     * Request code used for every editor launch and matched in onActivityResult.
     */
    public static final int EIDT_PIC_CODE = 25;
    /**
     * The chosen preview view, used through ViewFactory for switching cameras, flash and refresh.
     */
    private ViewFactory viewFactory;
    private UpLoadAsyncTask mUpLoadAsyncTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_layout);
        // When the product name equals "s16", ignoring case, surface_view2 is used as a
        // CameraSurfaceView; any other device uses surface_view1 as a CameraTextureView. The view
        // not chosen is hidden.
        if (DeviceInfo.getProductName(this).equalsIgnoreCase("s16")) {
            cameraTextureView = findViewById(R.id.surface_view2);
            View surface_view1 = findViewById(R.id.surface_view1);
            surface_view1.setVisibility(View.GONE);
            viewFactory = (CameraSurfaceView) cameraTextureView;
        } else {
            cameraTextureView = findViewById(R.id.surface_view1);
            View surface_view2 = findViewById(R.id.surface_view2);
            surface_view2.setVisibility(View.GONE);
            viewFactory = (CameraTextureView) cameraTextureView;
        }
        fr_camera = findViewById(R.id.fr_camera);
        iv_switch_camera = findViewById(R.id.iv_switch_camera);
        iv_flash = findViewById(R.id.iv_flash);
        iv_takePhoto = findViewById(R.id.iv_takePhoto);
        tv_back = findViewById(R.id.tv_back);
        fr_compile = findViewById(R.id.fr_compile);
        iv_photo = findViewById(R.id.iv_photo);
        iv_endPhoto = findViewById(R.id.iv_endPhoto);
        iv_compile = findViewById(R.id.iv_compile);
        iv_ok = findViewById(R.id.iv_ok);
        iv_exit = findViewById(R.id.iv_exit);
        iv_flash.setSelected(flash);
        iv_takePhoto.setOnClickListener(this);
        tv_back.setOnClickListener(this);
        iv_switch_camera.setOnClickListener(this);
        iv_flash.setOnClickListener(this);
        iv_compile.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
        iv_exit.setOnClickListener(this);

        // Captures go to a CAMERA folder in the temp directory, which is created here if missing.
        basePath = FileUtil.getTempDirectoryPath(getApplicationContext()) + File.separator + "CAMERA" + File.separator;
        File resultFile = new File(basePath);
        if (!resultFile.exists()) {
            resultFile.mkdirs();
        }

        // Caller credentials are written into the static UpConfig fields that BrowseImageActivity
        // also reads. A missing extra stores null, which TextUtils.isEmpty treats as empty in
        // upFile.
        UpConfig.userId = getIntent().getStringExtra("userId");
        UpConfig.JWT = getIntent().getStringExtra("jwt");
        UpConfig.mAuthUrl = getIntent().getStringExtra("mAuthUrl");
        UpConfig.mUserToken = getIntent().getStringExtra("userToken");
        UpConfig.mModule = getIntent().getStringExtra("module");

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void checkFlash() {
        //只有后置摄像头显示闪光灯按钮
        if (CameraUtils.getInstance().getCameraId() == CameraUtils.findBackFacingCamera()) {
            iv_flash.setVisibility(View.VISIBLE);
        } else {
            iv_flash.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_switch_camera) {
            // checkFlash runs after the switch so the flash button follows the new camera.
            viewFactory.switchCamera();
            checkFlash();
        } else if (v.getId() == R.id.tv_back) {
            // The preview is stopped before finishing with a "status" extra of "cancel".
            CameraUtils.getInstance().stopPreview(this);
            Intent intent = new Intent();
            intent.putExtra("status", "cancel");
            setResult(RESULT_CANCELED, intent);
            finish();
        } else if (v.getId() == R.id.iv_flash) {
            flash = !flash;
            viewFactory.openFLash(flash);
            iv_flash.setSelected(flash);
        } else if (v.getId() == R.id.iv_takePhoto) {
            try {
                // Names are built from the current millisecond time, e.g. 12345temp.jpg and
                // 12345compileTemp.jpg, so each capture writes new files in basePath.
                picPath = basePath + System.currentTimeMillis() + "temp.jpg";
                compilePath = basePath + System.currentTimeMillis() + "compileTemp.jpg";
                CameraUtils.getInstance().takePhoto(this, picPath, false, new CameraUtils.TakePhotoCallBack() {
                    @Override
                    public void startPhoto() {
                        // A texture preview is dimmed to 0.7 alpha while the shot is taken and
                        // restored to 1.0 in endPhoto; a CameraSurfaceView is left untouched.
                        if (!(cameraTextureView instanceof CameraSurfaceView)) {
                            cameraTextureView.setAlpha(0.7f);
                        }
                    }

                    @Override
                    public void endPhoto(Bitmap bitmap, boolean compileSuccess) {
                        if (!(cameraTextureView instanceof CameraSurfaceView)) {
                            cameraTextureView.setAlpha(1.0f);
                        }
                        // On success the captured bitmap is shown and the editor opens at once on
                        // picPath, saving to compilePath; on failure a toast appears and the
                        // preview stays.
                        if (compileSuccess) {
                            iv_endPhoto.setVisibility(View.VISIBLE);
                            iv_endPhoto.setImageBitmap(bitmap);
                            Intent intent = new Intent(CameraActivity.this, IMGEditActivity.class);
                            intent.putExtra("IMAGE_URI", Uri.fromFile(new File(picPath)));
                            intent.putExtra("IMAGE_SAVE_PATH", compilePath);
                            startActivityForResult(intent, EIDT_PIC_CODE);
                        } else {
                            Toast.makeText(CameraActivity.this, "失败!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
            } catch (Exception e) {
                // Any exception thrown while starting the capture is logged and reported with a
                // toast.
                e.printStackTrace();
                Toast.makeText(this, "失败!", Toast.LENGTH_SHORT).show();
            }


        } else if (v.getId() == R.id.iv_compile) {
            // This reopens the editor on the latest capture; before the first capture there is
            // nothing to edit.
            if (picPath == null) {
                return;
            }
            Intent intent = new Intent(CameraActivity.this, IMGEditActivity.class);
            //编辑最新截图
            intent.putExtra("IMAGE_URI", Uri.fromFile(new File(picPath)));
            //将编辑图片保存到指定位置
            intent.putExtra("IMAGE_SAVE_PATH", compilePath);
            startActivityForResult(intent, EIDT_PIC_CODE);

        } else if (v.getId() == R.id.iv_ok) {
            // Confirming without editing sends the raw capture; before the first shot nothing
            // happens.
            if (picPath == null) {
                return;
            }
            upFile(picPath);
        } else if (v.getId() == R.id.iv_exit) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved edit is shown and passed straight to upFile, so no separate confirm is needed
        // after the editor.
        if (requestCode == EIDT_PIC_CODE && resultCode == RESULT_OK) {
            iv_endPhoto.setImageBitmap(BitmapFactory.decodeFile(compilePath));
            upFile(compilePath);
        } else if (requestCode == EIDT_PIC_CODE && resultCode != RESULT_OK) {
            iv_endPhoto.setVisibility(View.INVISIBLE);
            viewFactory.refreshCamera();
        }
    }

    /**
     * Both branches compress the image to fit 1920x1920 and fall back to the original path when
     * compression returns an empty result. Only the JWT, auth URL and user id decide between a
     * local result and an upload.
     */
    private void upFile(String path) {
        if (TextUtils.isEmpty(UpConfig.JWT)
                || TextUtils.isEmpty(UpConfig.mAuthUrl)
                || TextUtils.isEmpty(UpConfig.userId)
                ) {
            //压缩后文件路径
            String compressPath = BitmapUtil.compressPic(path, 1920, 1920);
            if (!TextUtils.isEmpty(compressPath)) {//如果压缩完成，改成压缩后图片
                path = compressPath;
            }
            List<ResultEntity> entities = new ArrayList<>();
            ResultEntity resultEntity = new ResultEntity();
            resultEntity.setLocalFilePath(path);
            entities.add(resultEntity);
            // The local branch skips the network and builds a single ResultEntity that holds only
            // the file path.
            onTaskDone(entities);
        } else {
            //压缩后文件路径
            String compressPath = BitmapUtil.compressPic(path, 1920, 1920);
            if (!TextUtils.isEmpty(compressPath)) {//如果压缩完成，改成压缩后图片
                path = compressPath;
            }
            mUpLoadAsyncTask = new UpLoadAsyncTask(this, UpConfig.mAuthUrl, UpConfig.JWT, UpConfig.mUserToken, UpConfig.mModule, UpConfig.userId, new UpLoadAsyncTask.CallBack() {
                @Override
                public void onDone(List<ResultEntity> resultEntities) {
                    onTaskDone(resultEntities);
                }
            });
            // The upload runs on the AsyncTask thread pool with the compressed path and reports
            // back through onDone into onTaskDone.
            mUpLoadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        }
    }

    private void onTaskDone(List<ResultEntity> resultEntities) {
        // Null or empty results show a toast and keep the camera open.
        if (resultEntities == null || resultEntities.size() == 0) {
            ToastUtils.showToast(this, "保存失败");
        } else {
            // A single result flagged isLogout finishes with RESULT_CANCELED and an isLogout extra
            // instead of file data.
            if (resultEntities.size() == 1 && resultEntities.get(0).isLogout()) {//登陆失效
                Intent intent = new Intent();
                intent.putExtra("isLogout", true);
                setResult(RESULT_CANCELED, intent);
                ToastUtils.showToast(this, "登录失效");
                finish();
            } else {
                Intent intent = new Intent();
                if (resultEntities != null) {
                    ArrayList<String> filePaths = new ArrayList<>();
                    ArrayList<String> servers = new ArrayList<>();
                    ArrayList<String> fileMd5s = new ArrayList<>();
                    // Three parallel lists are built in result order, so entries at the same index
                    // describe the same file: the local path, the server address formed by joining
                    // host_oss and path_physical (host "H/" and path "p.jpg" give "H/p.jpg"), and
                    // the MD5.
                    for (int i = 0; i < resultEntities.size(); i++) {
                        ResultEntity resultEntity = resultEntities.get(i);
                        filePaths.add(resultEntity.getLocalFilePath());
                        servers.add(resultEntity.getHost_oss() + resultEntity.getPath_physical());
                        fileMd5s.add(resultEntity.getMd5());
                    }
                    intent.putStringArrayListExtra("filePaths", filePaths);
                    intent.putStringArrayListExtra("servers", servers);
                    intent.putStringArrayListExtra("fileMd5", fileMd5s);
                }
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an upload still running when the screen is destroyed.
        if (mUpLoadAsyncTask != null) {
            mUpLoadAsyncTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back stops the preview and returns RESULT_CANCELED with no data, unlike tv_back, which
        // adds a status extra.
        CameraUtils.getInstance().stopPreview(this);
        setResult(RESULT_CANCELED);
        finish();
    }
}
