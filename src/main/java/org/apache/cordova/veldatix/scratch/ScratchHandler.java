/*
 * Bridges JavaScript to an in-app scratch component that opens, uploads and deletes files tied to
 * a user, topic and cover. execute copies positional arguments into instance fields and records
 * the action. prepareScratch then requests storage permission, and on success startScratch reads
 * those fields back to either launch an activity for a result or call a helper class loaded by
 * reflection. Because the arguments, action and callbackContext are shared fields, a second
 * execute before the first finishes overwrites them, and the result goes to the latest callback.
 * Activity outcomes return through onActivityResult, which maps result code and extras onto that
 * kept callback.
 */
package org.apache.cordova.veldatix.scratch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.veldatix.commonlibrary.base.utils.PermissionsUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScratchHandler extends CordovaPlugin {
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to decide
     * how to answer.
     */
    public static int REQUST_SCRATCH = 35;

    public static int REQUST_DELETE = 36;

    public static int REQUST_SCRATCH_UP = 38;

    public static int REQUST_WRITE = 18;

    public static final int PERMISSION_DENIED_ERROR = 20;

    //申请外部写权限
    public static String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * The auth URL, upload URL and JWT are filled only by scratchModeWithUp and upScratchFile;
     * other actions leave whatever an earlier call stored.
     */
    private String mAuthUrl = null;

    private String mUpUrl;

    private String JWT = null;

    private CallbackContext callbackContext;

    /**
     * Action of the latest execute call; startScratch branches on it after the asynchronous
     * permission grant, so it must be set before prepareScratch runs.
     */
    private String action;

    /**
     * Where execute sets qit_question it copies topicId, so both carry the same value;
     * deleteAllFile updates topicId without touching qit_question.
     */
    private String userId, topicId, coverId, qit_question, publish_id, couse_source_id, dcom_entity_id, userToken, module;

    /**
     * Requests the storage permissions through Cordova's PermissionHelper under the given request
     * code; the answer would arrive in onRequestPermissionResult, whose body is empty here.
     */
    protected void getWritePermission(int requestCode) {
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.action = action;
        // Arguments are positional: 0 userId, 1 topicId, 2 coverId, 3 publish_id, 4
        // couse_source_id, 5 dcom_entity_id, 6 auth URL, 7 upload URL, 8 JWT. getString throws
        // JSONException when any of these is missing, which ends execute before permission is
        // asked. Positions 9 and 10 use optString, so a call with only nine arguments stores empty
        // strings for userToken and module.
        if (action.equals("scratchModeWithUp")) {
            userId = args.getString(0);
            topicId = args.getString(1);
            coverId = args.getString(2);
            qit_question = topicId;
            publish_id = args.getString(3);
            couse_source_id = args.getString(4);
            dcom_entity_id = args.getString(5);
            mAuthUrl = args.getString(6);
            mUpUrl = args.getString(7);
            JWT = args.getString(8);
            userToken = args.optString(9);
            module = args.optString(10);
            prepareScratch();
            // NO_RESULT with keepCallback keeps the JavaScript callback open for the answer sent
            // later by the permission callback, the reflective call or onActivityResult.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return true;
        } else if (action.equals("upScratchFile")) {
            userId = args.getString(0);
            topicId = args.getString(1);
            coverId = args.getString(2);
            qit_question = topicId;
            publish_id = args.getString(3);
            couse_source_id = args.getString(4);
            dcom_entity_id = args.getString(5);
            mAuthUrl = args.getString(6);
            mUpUrl = args.getString(7);
            JWT = args.getString(8);
            userToken = args.optString(9);
            module = args.optString(10);
            prepareScratch();
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return true;
        } else if (action.equals("scratchMode")) {
            userId = args.getString(0);
            topicId = args.getString(1);
            coverId = args.getString(2);
            qit_question = topicId;
            publish_id = args.getString(3);
            couse_source_id = args.getString(4);
            dcom_entity_id = args.getString(5);
            prepareScratch();
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return true;
        } else if (action.equals("deleteAllFile")) {
            // Needs only userId, topicId and coverId, which are the three strings passed to the
            // reflective delete call.
            userId = args.getString(0);
            topicId = args.getString(1);
            coverId = args.getString(2);
            prepareScratch();
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            return true;
        }
        return false;
    }

    private void prepareScratch() {
        PermissionsUtils.requestPerissions(cordova.getActivity(), permissions, "为保证正常使用该功能，请前往系统设置开启存储权限", new PermissionsUtils.CallBack() {
            @Override
            public void onError(boolean ever) {
                // ever false sends code PERMISSION_DENIED_ERROR (20); ever true sends a bare
                // error.
                if (!ever) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                } else {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                }
            }

            @Override
            public void onSuccess() {
                startScratch();
            }
        });
    }

    private void startScratch() {
        Intent intent = new Intent();
        intent.setAction("com.veldatix.scratch");
        intent.addCategory((String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID"));
        // This activity lookup gates every action. upScratchFile and deleteAllFile also answer
        // "open error" when no activity with this action and the app's APPLICATION_ID category
        // resolves, even though they never launch it.
        if (cordova.getActivity().getPackageManager().resolveActivity(intent, 0) != null) {
            if (action.equals("scratchModeWithUp")) {
                intent.putExtra("userId", userId);
                intent.putExtra("topicId", topicId);
                // coverId is added only when non-null and non-empty, so a call that passed ""
                // leaves the extra absent instead of sending an empty string.
                if (!TextUtils.isEmpty(coverId)) {
                    intent.putExtra("coverId", coverId);
                }
                intent.putExtra("authUrl", mAuthUrl);
                intent.putExtra("upUrl", mUpUrl);
                intent.putExtra("jwt", JWT);
                intent.putExtra("qit_question", qit_question);
                intent.putExtra("dcom_entity_id", dcom_entity_id);
                intent.putExtra("publish_id", publish_id);
                intent.putExtra("couse_source_id", couse_source_id);
                intent.putExtra("userToken", userToken);
                intent.putExtra("module", module);
                // The result arrives in onActivityResult under REQUST_SCRATCH_UP: RESULT_OK
                // answers "refreshUI", and RESULT_CANCELED answers an error.
                cordova.startActivityForResult(this, intent, REQUST_SCRATCH_UP);
            } else if (action.equals("scratchMode")) {
                intent.putExtra("userId", userId);
                intent.putExtra("topicId", topicId);
                if (!TextUtils.isEmpty(coverId)) {
                    intent.putExtra("coverId", coverId);
                }
                intent.putExtra("qit_question", qit_question);
                intent.putExtra("dcom_entity_id", dcom_entity_id);
                intent.putExtra("publish_id", publish_id);
                intent.putExtra("couse_source_id", couse_source_id);
                // The result arrives under REQUST_SCRATCH, where RESULT_OK returns the activity's
                // filePaths list to JavaScript.
                cordova.startActivityForResult(this, intent, REQUST_SCRATCH);
            } else if (action.equals("upScratchFile")) {
                try {
                    // ScratchUtils is looked up by name at run time, so there is no compile-time
                    // reference to it; if the class is absent, the ClassNotFoundException branch
                    // answers "open error".
                    Class<?> aClass = Class.forName("com.veldatix.common_component_scratch.util.ScratchUtils");
                    // newInstance needs an accessible no-argument constructor; otherwise
                    // InstantiationException or IllegalAccessException is caught below.
                    final Object o = aClass.newInstance();
                    final Method upScratchFile = aClass.getMethod("upScratchFile", Context.class, JSONObject.class);
                    upScratchFile.setAccessible(true);
                    // The helper gets the fields as one JSONObject, keyed by field names such as
                    // mAuthUrl, mUpUrl and JWT instead of the extra names the activity uses;
                    // dcom_entity_id is not included.
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userId", userId);
                    jsonObject.put("coverId", coverId);
                    jsonObject.put("topicId", topicId);
                    jsonObject.put("mAuthUrl", mAuthUrl);
                    jsonObject.put("mUpUrl", mUpUrl);
                    jsonObject.put("JWT", JWT);
                    jsonObject.put("userToken", userToken);
                    jsonObject.put("module", module);
                    jsonObject.put("couse_source_id", couse_source_id);
                    jsonObject.put("qit_question", qit_question);
                    jsonObject.put("publish_id", publish_id);
                    // The upload runs on Cordova's thread pool, so the calling thread is not
                    // blocked. Its returned String becomes the success message, and any exception
                    // the helper throws arrives wrapped in InvocationTargetException and answers
                    // "open error".
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String message = (String) upScratchFile.invoke(o, cordova.getContext(), jsonObject);
                                callbackContext.success(message);
                            } catch (IllegalAccessException e1) {
                                e1.printStackTrace();
                                callbackContext.error("open error");
                            } catch (InvocationTargetException e1) {
                                e1.printStackTrace();
                                callbackContext.error("open error");
                            }
                        }
                    });
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                }
            } else if (action.equals("deleteAllFile")) {
                try {
                    // Unlike the upload, the delete is invoked directly on the thread that
                    // delivered the permission callback, with arguments in the order userId,
                    // coverId, topicId.
                    Class<?> aClass = Class.forName("com.veldatix.common_component_scratch.util.ScratchUtils");
                    Object o = aClass.newInstance();
                    Method deleteAllFile = aClass.getMethod("deleteAllFile", Context.class, String.class, String.class, String.class);
                    deleteAllFile.setAccessible(true);
                    // After a successful delete the kept callback receives success.
                    deleteAllFile.invoke(o, cordova.getContext(), userId, coverId, topicId);
                    callbackContext.success("success");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    callbackContext.error("open error");
                }
            }

        } else {
            callbackContext.error("open error");
        }
    }

    //权限申请回调
    @Override
    public void onRequestPermissionResult(int req, String[] permissions,
                                          int[] grantResults) throws JSONException {
        //这个方法我并没有使用到
    }

    /**
     * startActivityForResult之后的返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a stored callback there is nowhere to report, so the result is dropped.
        if (null == this.callbackContext) {
            return;
        }
        if (null != callbackContext) {
            // RESULT_OK and RESULT_CANCELED are Activity constants, read here through the activity
            // instance.
            if (requestCode == REQUST_SCRATCH_UP && resultCode == cordova.getActivity().RESULT_OK) {
                callbackContext.success("refreshUI");
                return;
            } else if (requestCode == REQUST_SCRATCH && resultCode == cordova.getActivity().RESULT_OK) {
                // Example: an extra of ["p1.png", "p2.png"] is copied in order into a JSONArray
                // and sent as the success value; a missing extra answers "error".
                ArrayList<String> filePaths = data.getStringArrayListExtra("filePaths");
                if (filePaths != null) {
                    JSONArray arr = new JSONArray();
                    Iterator<String> it = filePaths.iterator();
                    while (it.hasNext()) {
                        arr.put(it.next());
                    }
                    callbackContext.success(arr);
                } else {
                    callbackContext.error("error");
                }
                return;
            } else if (requestCode == REQUST_DELETE && resultCode == cordova.getActivity().RESULT_OK) {
                callbackContext.success("success");
                return;
            } else if (requestCode == REQUST_SCRATCH_UP && resultCode == cordova.getActivity().RESULT_CANCELED) {
                // A canceled upload-mode activity may set the boolean extra isLogout; true answers
                // "isLogout", while a missing data Intent or a false flag answers "error".
                if (data != null && data.getBooleanExtra("isLogout", false)) {
                    callbackContext.error("isLogout");
                } else {
                    callbackContext.error("error");
                }
                return;
            }
            // Any other pairing, such as a canceled plain scratch or an unknown request code,
            // answers "error".
            callbackContext.error("error");
        }
    }
}
