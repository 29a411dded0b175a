/*
 * Checks a remote update service for a newer build of the running app and, when one exists, takes
 * the user through a version dialog and an APK download. checkUpdate and checkNewVersion both post
 * the package name and installed versionCode as a JSON form field. Each then parses the reply on
 * the main-thread handler and compares the server's version with the installed versionCode.
 * checkNewVersion stops at reporting the result through VersionListener. checkUpdate continues
 * into versionDialog, which either hands a DownEntity to DownloadApkService for an ordinary
 * upgrade or runs DownloadApkTask in the foreground with a progress dialog for a forced one.
 * Dialogs, the running task and the service intent are kept in fields so that cancel can stop
 * whichever was started.
 */
package com.veldatix.common_library_subpackage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.veldatix.commonlibrary.base.DeviceInfo;
import com.veldatix.commonlibrary.base.utils.DisplayUtil;
import com.veldatix.commonlibrary.base.utils.DomainUtil;
import com.veldatix.commonlibrary.base.utils.ToastUtil;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.io.Serializable;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckUpdateUtils {
    /**
     * Bound to the main looper; network and download callbacks post their dialog, toast and
     * listener work through it so views are touched on the UI thread.
     */
    private Handler handler;
    /**
     * Created together with progressTextView by showDownloadDialog and set back to null when the
     * download dialog is dismissed, so the next progress update rebuilds the whole dialog.
     */
    private RoundCornerProgressBar downloadProgressBar;
    private TextView progressTextView;
    private AlertDialog mVersionDialog;
    private AlertDialog mDownloadDialog;
    /**
     * The foreground download currently running, if any; downloadFile cancels the previous one
     * before replacing it, and cancel stops it.
     */
    private DownloadApkTask mDownloadApkTask;
    private Context context;
    private ToastUtil mToastUtil;
    /**
     * Shown when a forced download begins and dismissed by onDownloadStart; checkUpdate also
     * dismisses it when a reply arrives.
     */
    private LoadingDialog mLoadingDialog = new LoadingDialog();
    /**
     * Set only when startServiceDownloadApk launches the background service; while it stays null,
     * stopServiceDownloadApk does nothing.
     */
    private Intent serviceIntent;

    public CheckUpdateUtils(Context context) {
        this.context = context;
        // Uses the main looper rather than the caller's, so runnables posted from network threads
        // still run where views may be changed.
        handler = new Handler(Looper.getMainLooper());
        mToastUtil = new ToastUtil(context);
    }

    /**
     * Interrupts the foreground task if one exists and stops the background service if one was
     * started; either step is skipped when nothing of that kind was begun.
     */
    public void cancel() {
        if (mDownloadApkTask != null) {
            mDownloadApkTask.cancel(true);
        }
        stopServiceDownloadApk();
    }

    /**
     * Reads versionCode for this app's own package; returns 0 if the lookup throws, which would
     * make any positive server version count as newer.
     */
    public int getVersionCode(Context ctx) {
        int versionCode = 0;
        PackageManager manager = ctx.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup throws.
     */
    public String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    /**
     * success receives the installed code and name plus whether the server offers a newer build;
     * error covers transport, parse and server-side failures alike.
     */
    public interface VersionListener {
        void success(int code, String verName, boolean is);

        void error();
    }

    /**
     * Sends the same request as checkUpdate but only reports whether a newer version exists: it
     * clears no files and shows no toast or dialog.
     */
    public void checkNewVersion(UpdateParam updateParam, final VersionListener versionListener) {
        FormBody formBody = null;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();
            // packageData is an array holding a single object with this package's name and
            // installed versionCode.
            obj.put("package", context.getPackageName());
            obj.put("version", getVersionCode(context));
            jsonArray.put(obj);
            jsonObject.put("packageData", jsonArray);
            // Ids are sent as JSON numbers, so each non-empty field must be a decimal integer
            // string; Long.valueOf throws NumberFormatException otherwise, and only JSONException
            // is caught here.
            if (!TextUtils.isEmpty(updateParam.user_id)) {
                jsonObject.put("user_id", Long.valueOf(updateParam.user_id));
            }
            if (!TextUtils.isEmpty(updateParam.school_id)) {
                jsonObject.put("school_id", Long.valueOf(updateParam.school_id));
            }
            if (!TextUtils.isEmpty(updateParam.target)) {
                jsonObject.put("target", Long.valueOf(updateParam.target));
            }
            jsonObject.put("device", DeviceInfo.getProductName(context));
            // The Android ID is sent as product_id only when the settings lookup yields a
            // non-empty value.
            String android_id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(android_id)) {
                jsonObject.put("product_id", android_id);
            }
            // The whole JSON is serialized into one form field named "info"; if building it threw,
            // formBody stays null and the else branch reports an error.
            formBody = new FormBody.Builder().add("info", jsonObject.toString()).build();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (formBody != null && !TextUtils.isEmpty(updateParam.domian)) {
            String update = DomainUtil.getModuleSchema(updateParam.domian.replaceFirst("http://",""), "update") +
                    DomainUtil.getModuleDomain(updateParam.domian.replaceFirst("http://",""), "update");
            OkGo.<String>post(update + "/api/?q=json/app/getNewPackage/getPackage")
                    .upRequestBody(formBody)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(final Response<String> response) {
                            // Parsing is moved onto the main thread so that the listener is called
                            // there.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DownEntity entity = new DownEntity();
                                        JSONObject jsonObject = new JSONObject(response.body());
                                        // "recordset" is read before the status check, so a reply
                                        // without that key throws and reaches the catch, which
                                        // also calls error.
                                        int status = jsonObject.getInt("status");
                                        jsonObject.getString("msg").trim();
                                        String recordset = jsonObject.get("recordset").toString();
                                        // A status of -1 is the server's failure signal and is
                                        // reported as an error without reading the records.
                                        if (status == -1) {
                                            versionListener.error();
                                            return;
                                        }
                                        JSONArray recordsetJson = new JSONArray(recordset);
                                        // An empty recordset means the server has nothing newer,
                                        // so success is reported with false and the installed code
                                        // and name.
                                        if (recordsetJson.length() == 0) {//当前版本和服务器的一致
                                            versionListener.success(getVersionCode(context), getVerName(context), false);
                                            return;
                                        }
                                        // Only the first record is used, matching the single
                                        // package sent in packageData.
                                        JSONObject dataObj = recordsetJson.getJSONObject(0);
                                        try {
                                            dataObj.getJSONObject("package_info_diff");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    // Always parsed as VersionEntity here, so the diff package
                                    // fields in the entity keep their empty defaults.
                                    Gson gson = new Gson();
                                    entity.setDownEntity(gson.fromJson(dataObj.toString(), VersionEntity.class));
                                     PackageManager manager = context.getPackageManager();
                                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                                        int versionCode = info.versionCode;
                                        // The server version is a string parsed as an int; for
                                        // example, installed 41 and server "42" gives true, while
                                        // a non-numeric version throws into the catch and becomes
                                        // an error.
                                        if (versionCode < Integer.valueOf(entity.version)) {
                                            versionListener.success(getVersionCode(context), getVerName(context), true);
                                        } else {
                                            versionListener.success(getVersionCode(context), getVerName(context), false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (versionListener != null) {
                                            versionListener.error();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            if (versionListener != null) {
                                versionListener.error();
                            }
                        }
                    });

        } else {
            // Reached when the JSON body could not be built or no domain was given.
            if (versionListener != null) {
                versionListener.error();
            }
        }
    }

    /**
     * Request parameters for both checks: domian is required, and each id is sent only when
     * non-empty, as a number.
     */
    public static class UpdateParam {
        public String domian;
        public String school_id;
        public String user_id;
        public String target;
    }


    /**
     * Toasts are shown only when toast is true. For an ordinary upgrade, willDialog true shows the
     * version dialog even when the stored preference would suppress it. Every path ends in exactly
     * one UpdateListener call, or in a dialog whose buttons make that call later.
     */
    public void checkUpdate(UpdateParam param, final boolean toast, final boolean willDialog, final UpdateListener updateListener) {
        //清空文件
        String tempDirectoryPath = FileUtil.getTempDirectoryPath(context);
        // Empties the pkg temp directory before checking, so packages left over from an earlier
        // download are removed; any exception here, including listFiles returning null, is only
        // logged.
        File file = new File(tempDirectoryPath + "/pkg/");
        try {
            if (!file.exists()) {
                file.mkdirs();
            } else {
                File[] files = file.listFiles();
                for (File f : files) {
                    f.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject jsonObject = new JSONObject();
        FormBody formBody = null;
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("package", context.getPackageName());
            obj.put("version", getVersionCode(context));
            jsonArray.put(obj);
            jsonObject.put("packageData", jsonArray);
            if (!TextUtils.isEmpty(param.user_id)) {
                jsonObject.put("user_id", Long.valueOf(param.user_id));
            }
            if (!TextUtils.isEmpty(param.school_id)) {
                jsonObject.put("school_id", Long.valueOf(param.school_id));
            }
            if (!TextUtils.isEmpty(param.target)) {
                jsonObject.put("target", Long.valueOf(param.target));
            }
            jsonObject.put("device", DeviceInfo.getProductName(context));
            String android_id = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(android_id)) {
                jsonObject.put("product_id", android_id);
            }
            formBody = new FormBody.Builder().add("info", jsonObject.toString()).build();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (formBody != null && !TextUtils.isEmpty(param.domian)) {
            String update = DomainUtil.getModuleSchema(param.domian.replaceFirst("http://",""), "update") +
                    DomainUtil.getModuleDomain(param.domian.replaceFirst("http://",""), "update");
            OkGo.<String>post(update + "/api/?q=json/app/getNewPackage/getPackage")
                    .upRequestBody(formBody)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(final Response<String> response) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Dismissed first so the loading dialog goes away on every
                                    // outcome of the reply.
                                    mLoadingDialog.dismiss();
                                    DownEntity entity = new DownEntity();
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body());
                                        int status = jsonObject.getInt("status");
                                        jsonObject.getString("msg").trim();
                                        String recordset = jsonObject.get("recordset").toString();
                                        // A server status of -1 is reported through error with the
                                        // failure message, plus a toast if requested.
                                        if (status == -1) {
                                            if (toast) {
                                                mToastUtil.showToast("检查更新失败!");
                                            }
                                            updateListener.error("检查更新失败!");
                                            return;
                                        }
                                        JSONArray recordsetJson = new JSONArray(recordset);
                                        // No newer record means the app is current: success is
                                        // called with an empty path and false.
                                        if (recordsetJson.length() == 0) {//当前版本和服务器的一致
                                            if (toast) {
                                                mToastUtil.showToast("已经是最新版本!");
                                            }
                                            updateListener.success("", false);
                                            return;
                                        }
                                        JSONObject dataObj = recordsetJson.getJSONObject(0);
                                        // The presence of a package_info_diff object decides the
                                        // parse target; getJSONObject throws when the key is
                                        // missing or is not an object, which marks the record as
                                        // full-package only.
                                        boolean hasDiffInfo = true;
                                        try {
                                            dataObj.getJSONObject("package_info_diff");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            hasDiffInfo = false;
                                        }
                                        // Without diff info the record maps to VersionEntity,
                                        // leaving the diff fields of DownEntity at their empty
                                        // defaults; with it, VersionDiffEntity fills them too.
                                        if (!hasDiffInfo) {//没有升级差分升级包
                                            Gson gson = new Gson();
                                            entity.setDownEntity(gson.fromJson(dataObj.toString(), VersionEntity.class));
                                        } else {
                                            Gson gson = new Gson();
                                            entity.setDownEntity(gson.fromJson(dataObj.toString(), VersionDiffEntity.class));
                                        }
                                        PackageManager manager = context.getPackageManager();
                                        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                                        int versionCode = info.versionCode;
                                        // The dialog is shown only when the server version is
                                        // strictly greater; the same entity is passed both as the
                                        // dialog's data and as the payload to download.
                                        if (versionCode < Integer.valueOf(entity.version)) {
                                            versionDialog(entity, willDialog, updateListener, entity);
                                        } else {
                                            if (toast) {
                                                mToastUtil.showToast("已经是最新版本!");
                                            }
                                            updateListener.success("", false);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (toast) {
                                            mToastUtil.showToast("检查更新失败!");
                                        }
                                        updateListener.error("检查更新失败!");
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Response<String> response) {
                            // error is called directly on the callback thread, while the toast is
                            // posted to the main thread.
                            super.onError(response);
                            updateListener.error("检查更新失败!");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (toast) {
                                        mToastUtil.showToast("检查更新失败!");
                                    }
                                }
                            });
                        }
                    });

        } else {
            // Missing domain or failed body building is reported without sending any request.
            updateListener.error("检查更新失败!");
        }
    }

    /**
     * success gets the APK path and true for a forced upgrade, or an empty path and false when
     * nothing is newer. error gets a message, or an empty string when the user declines or closes
     * an ordinary upgrade. exit is called when a forced upgrade is refused or the download dialog
     * is dismissed.
     */
    public interface UpdateListener {
        void success(String path, boolean upgradedDialog);

        void error(String error);

        void exit();
    }

    /**
     * entity and entityDown are the same object as called from checkUpdate; the first drives the
     * dialog text and buttons, and the second is what gets downloaded.
     */
    private void versionDialog(final DownEntity entity, boolean willDialog, final UpdateListener updateListener, final DownEntity entityDown) {
        // An ordinary upgrade is skipped with error("") when the stored preference says not to
        // show the dialog and the caller did not ask for it; a forced upgrade always reaches the
        // dialog.
        if (entity.upgradetype == 0) {//upgradetype为0是非强制升级的（0代表普通升级，1代表强制升级）
            if (!UpdatePreferenceUtils.needShowUpdateDialog(context)) {
                if (!willDialog) {
                    updateListener.error("");
                    return;
                }
            }
        }
        //有新版本 显示对话框
        if (entity != null) {
            final View mView = LayoutInflater.from(context).inflate(R.layout.dialog_versioninfo, null);
            TextView tv_version = (TextView) mView.findViewById(R.id.tv_version);
            TextView tv_info = (TextView) mView.findViewById(R.id.tv_info);
            TextView tvYes = (TextView) mView.findViewById(R.id.tvYes);
            TextView tvNo = (TextView) mView.findViewById(R.id.tvNo);
            View divide = (View) mView.findViewById(R.id.divide);
            ImageView close = (ImageView) mView.findViewById(R.id.close);
            // Closing acts as a refusal: a forced upgrade exits, an ordinary one reports error("")
            // without saving the decline preference, unlike the No button.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mVersionDialog.dismiss();
                    if (entity.upgradetype == 1) {//1代表强制升级
                        updateListener.exit();
                    } else {
                        updateListener.error("");
                    }
                }
            });
            // Not cancelable, so back presses and outside taps cannot dismiss it; only the buttons
            // decide the outcome.
            mVersionDialog = new AlertDialog.Builder(context).setCancelable(false).create();
            mVersionDialog.setView(mView);
            mVersionDialog.show();
            // The window is sized after show() to the dimension resources, and the background is
            // set fully transparent so only the inflated layout's own drawing is visible.
            Window window = mVersionDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) context.getResources().getDimension(R.dimen.dialog_width);
                params.height = (int) context.getResources().getDimension(R.dimen.dialog_height);
                window.setAttributes(params);
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
            // The heading shows the server's version_name and the body shows the upgrade text sent
            // by the server.
            tv_version.setText("最新版本:" + entity.version_name);
            tv_info.setText(entity.upgradec);
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting an ordinary upgrade downloads in the background service, while a
                    // forced one downloads in the foreground with a progress dialog; any other
                    // upgradetype only dismisses the dialog.
                    mVersionDialog.dismiss();
                    if (entity.upgradetype == 0) {//0代表普通升级
                        startServiceDownloadApk(updateListener, entityDown);
                    } else if (entity.upgradetype == 1) {//1代表强制升级
                        downloadFile(updateListener, entityDown);
                    }
                }
            });
            // For a forced upgrade, the No button and divider are hidden and Yes takes a drawable
            // meant to fill the row alone.
            if (entity.upgradetype == 0) {//0代表普通升级
                tvNo.setVisibility(View.VISIBLE);
            } else if (entity.upgradetype == 1) {//1代表强制升级
                tvNo.setVisibility(View.GONE);
                tvYes.setBackgroundResource(R.drawable.shape_update_dialog_yes_ext);
                divide.setVisibility(View.GONE);
            }
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining an ordinary upgrade saves the flag that needShowUpdateDialog
                    // reads, so later checks can skip the dialog unless willDialog is set.
                    if (entity.upgradetype == 0) {//0代表普通升级
                        UpdatePreferenceUtils.saveShowUpdateDialogFlag(context);
                        mVersionDialog.dismiss();
                        updateListener.error("");
                    } else if (entity.upgradetype == 1) {//1代表强制升级
                        // The forced branch exits without dismissing the dialog.
                        updateListener.exit();
                    }
                }
            });
        }
    }

    /**
     * The entity travels to DownloadApkService as a Parcelable extra under the key "DownEntity";
     * startService returns null when the service cannot be found, which is reported as an error.
     */
    private void startServiceDownloadApk(final UpdateListener updateListener, DownEntity entity) {
        mToastUtil.showToast("后台开始下载安装包");
        serviceIntent = new Intent(context, DownloadApkService.class);
        serviceIntent.putExtra("DownEntity", entity);
        if (context.startService(serviceIntent) == null) {
            if (updateListener != null) {
                updateListener.error("检查更新失败!");
            }
        }
    }

    /**
     * Stops the service started by the most recent startServiceDownloadApk, identified by the
     * stored intent.
     */
    private void stopServiceDownloadApk() {
        if (serviceIntent != null) {
            context.stopService(serviceIntent);
        }
    }

    /**
     * A flat copy of either server record, so the dialog, download task and service all read the
     * same fields; it is Parcelable so that it can ride in the service intent.
     */
    public static class DownEntity implements Parcelable {
        String app_name;
        String version;
        String version_name;
        String upgradec;
        int packagetype;
        int upgradetype;
        int has_diff;
        //完整包地址
        String full_file_path = "";
        String full_file_size = "";
        String full_file_code = "";
        //差分包地址
        String diff_file_path = "";
        String diff_file_size = "";
        String diff_file_code = "";
        String diff_code = "";

        /**
         * The read order must match writeToParcel exactly, since Parcel fields have no names;
         * reordering either side would shift every later value.
         */
        protected DownEntity(Parcel in) {
            app_name = in.readString();
            version = in.readString();
            version_name = in.readString();
            upgradec = in.readString();
            packagetype = in.readInt();
            upgradetype = in.readInt();
            has_diff = in.readInt();
            full_file_path = in.readString();
            full_file_size = in.readString();
            full_file_code = in.readString();
            diff_file_path = in.readString();
            diff_file_size = in.readString();
            diff_file_code = in.readString();
            diff_code = in.readString();
        }

        public static final Creator<DownEntity> CREATOR = new Creator<DownEntity>() {
            @Override
            public DownEntity createFromParcel(Parcel in) {
                return new DownEntity(in);
            }

            @Override
            public DownEntity[] newArray(int size) {
                return new DownEntity[size];
            }
        };

        public DownEntity() {

        }

        /**
         * package_info_full must be present in the JSON; if it is null this throws, and in
         * checkUpdate that ends in the generic failure path.
         */
        void setDownEntity(VersionEntity versionEntity) {
            this.app_name = versionEntity.app_name;
            this.version = versionEntity.version;
            this.version_name = versionEntity.version_name;
            this.upgradec = versionEntity.upgradec;
            this.packagetype = versionEntity.packagetype;
            this.upgradetype = versionEntity.upgradetype;
            this.has_diff = versionEntity.has_diff;
            full_file_path = versionEntity.package_info_full.file_path;
            full_file_size = versionEntity.package_info_full.file_size;
            full_file_code = versionEntity.package_info_full.file_code;
        }

        /**
         * Needs both package_info_full and package_info_diff to be non-null; the diff values are
         * then copied along with the full ones.
         */
        void setDownEntity(VersionDiffEntity versionDiffEntity) {
            this.app_name = versionDiffEntity.app_name;
            this.version = versionDiffEntity.version;
            this.version_name = versionDiffEntity.version_name;
            this.upgradec = versionDiffEntity.upgradec;
            this.packagetype = versionDiffEntity.packagetype;
            this.upgradetype = versionDiffEntity.upgradetype;
            this.has_diff = versionDiffEntity.has_diff;
            full_file_path = versionDiffEntity.package_info_full.file_path;
            full_file_size = versionDiffEntity.package_info_full.file_size;
            full_file_code = versionDiffEntity.package_info_full.file_code;
            diff_file_path = versionDiffEntity.package_info_diff.file_path;
            diff_file_size = versionDiffEntity.package_info_diff.file_size;
            diff_file_code = versionDiffEntity.package_info_diff.file_code;
            diff_code = versionDiffEntity.package_info_diff.diff_code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(app_name);
            dest.writeString(version);
            dest.writeString(version_name);
            dest.writeString(upgradec);
            dest.writeInt(packagetype);
            dest.writeInt(upgradetype);
            dest.writeInt(has_diff);
            dest.writeString(full_file_path);
            dest.writeString(full_file_size);
            dest.writeString(full_file_code);
            dest.writeString(diff_file_path);
            dest.writeString(diff_file_size);
            dest.writeString(diff_file_code);
            dest.writeString(diff_code);
        }
    }

    /**
     * Gson target for a record without diff info; field names must equal the JSON keys, since no
     * naming annotations are used.
     */
    public class VersionEntity implements Serializable {
        private static final long serialVersionUID = -5826175214190933508L;
        String app_name;
        String version;
        String version_name;
        String upgradec;
        int packagetype;
        int upgradetype;
        int has_diff;
        FullPkg package_info_full;

        class FullPkg implements Serializable {
            private static final long serialVersionUID = -8552981857208907463L;
            String file_path;
            String file_size;
            String file_code;
        }
    }

    /**
     * Gson target used only when the record contains a package_info_diff object, adding the diff
     * package details to the full ones.
     */
    public class VersionDiffEntity implements Serializable {
        private static final long serialVersionUID = -408283401733333193L;
        String app_name;
        String version;
        String version_name;
        String upgradec;
        int packagetype;
        int upgradetype;
        int has_diff;
        FullPkg package_info_full;
        DiffPkg package_info_diff;

        class FullPkg implements Serializable {
            private static final long serialVersionUID = 8656718240581313996L;
            String file_path;
            String file_size;
            String file_code;
        }

        class DiffPkg implements Serializable {
            private static final long serialVersionUID = -8050907910298184459L;
            String file_path;
            String file_size;
            String file_code;
            String diff_code;
        }
    }

    /**
     * Foreground download used for forced upgrades: it shows a loading dialog, prepares the target
     * file, then runs DownloadApkTask, whose callbacks drive the progress dialog and the listener.
     */
    private void downloadFile(final UpdateListener updateListener, final DownEntity entity) {
        //开始下载
        mLoadingDialog.show(context);
        String fileUrl = entity.full_file_path;
        // The file name is the text after the last slash in the URL; for example
        // ".../pkg/app-42.apk" gives "app-42.apk", and a URL with no slash is used whole.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
        String tempDirectoryPath = FileUtil.getTempDirectoryPath(context);
        File file = new File(tempDirectoryPath, "/pkg/" + fileName);
        // The pkg directory is created if missing, or otherwise emptied again, so the new APK is
        // the only file in it.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        } else {
            File[] files = file.getParentFile().listFiles();
            for (File f : files) {
                f.delete();
            }
        }
        // Only one foreground download runs at a time; an earlier task is interrupted before the
        // new one replaces the field.
        if (mDownloadApkTask != null) {
            mDownloadApkTask.cancel(true);
        }
        mDownloadApkTask = new DownloadApkTask(context, file.getAbsolutePath(), new DownloadApkTask.DownloadApkListener() {
            @Override
            public void onDownloadStart() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgressUpdate(final int i) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDownloadDialog(i, updateListener);
                    }
                });
            }

            @Override
            public void onApkReady(String apkPath) {
                // Only forced upgrades reach this task from versionDialog, so the flag is normally
                // true; an ordinary upgradetype of 0 would report false.
                if (entity.upgradetype == 0) {//0代表普通升级
                    updateListener.success(apkPath, false);
                } else {
                    updateListener.success(apkPath, true);
                }
            }

            @Override
            public void onDownloadError() {
                updateListener.error("检查更新失败!");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mToastUtil.showToast("检查更新失败!");
                    }
                });
            }

            @Override
            public void onMD5NotMatch() {
                updateListener.error("md5校验失败，请重新下载");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mToastUtil.showToast("md5校验失败，请重新下载");
                    }
                });
            }
        });
        //并行执行
        mDownloadApkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entity);
    }

    /**
     * 当前活动调用此方法显示下载进度对话框
     *
     * @param progress //下载进度
     */
    private void showDownloadDialog(int progress, UpdateListener updateListener) {
        // Rebuilds the dialog whenever any of the three references is null; the dismiss listener
        // clears all three, so a later update starts a fresh dialog.
        if (mDownloadDialog == null || downloadProgressBar == null || progressTextView == null) {
            final View mView = LayoutInflater.from(context).inflate(R.layout.dialog_apk_download, null);
            downloadProgressBar = (RoundCornerProgressBar) mView.findViewById(R.id.progress_ui);
            TextView cancelTextView = (TextView) mView.findViewById(R.id.cancel);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel interrupts the task and dismisses the dialog; the dismiss listener
                    // then clears the fields and calls exit.
                    if (mDownloadApkTask != null) {
                        mDownloadApkTask.cancel(true);
                        mDownloadDialog.dismiss();
                    }
                }
            });
            progressTextView = (TextView) mView.findViewById(R.id.progress_text);
            mDownloadDialog = new AlertDialog.Builder(context).setCancelable(false).create();
            // Any dismissal, whether from cancel or otherwise, clears the widget fields and calls
            // exit on the listener captured when the dialog was first built.
            mDownloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mDownloadDialog = null;
                    downloadProgressBar = null;
                    progressTextView = null;
                    updateListener.exit();
                }
            });
            mDownloadDialog.setView(mView);
            mDownloadDialog.show();
            Window window = mDownloadDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = (int) context.getResources().getDimension(R.dimen.progress_dialog_width);
                params.height = (int) context.getResources().getDimension(R.dimen.progress_dialog_height);
                window.setAttributes(params);
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
        //计算进度条偏移距离
        int textLength = DisplayUtil.dip2px(context, 15f);
        // Moves the percent label along with the bar: progress 50 on a bar 600 px wide gives 300
        // px, plus a 15 dp offset, as the label's left margin. Before the bar is laid out its
        // width is 0, so the label sits at just the offset.
        double profress = ((double) progress / 100) * downloadProgressBar.getWidth();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int) profress + textLength, 0, 0, 0);
        progressTextView.setLayoutParams(params);
        // The bar is given the raw 0 to 100 value, matching the division by 100 used for the label
        // offset.
        progressTextView.setText(String.valueOf(progress) + "%");
        downloadProgressBar.setProgress(progress);
    }

    /**
     * Builds an ACTION_VIEW intent typed as an APK; from API 24 a content URI from FileProvider
     * with read permission is used instead of a file URI.
     */
    private void installApk(File apkFile) {
        // 通过Intent安装APK文件
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            //参数2:清单文件中provider节点里面的authorities ; 参数3:共享的文件,即apk包的file类
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The context must be able to start activities; a non-activity context without
        // FLAG_ACTIVITY_NEW_TASK makes startActivity throw.
        context.startActivity(intent);
    }
}
