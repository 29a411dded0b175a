/*
 * Moves whiteboard strokes between this device and a remote group over HTTP. sendToRemoteGroup
 * turns each list of points into one record that carries the pen attributes of its first point and
 * the coordinates grouped by step, then posts all records as a JSON array; sendClearToRemoteGroup
 * posts a single clear record. onReceive parses incoming down, move and up strings back into
 * points and hands them to the one registered observer. Network online changes are forwarded to
 * observers registered by key, and a cached point list and a doodle-view-ready flag are kept for
 * callers to read.
 */
package com.veldatix.librarycorrectwork.whiteboard;

import android.content.Context;
import android.text.TextUtils;

import com.veldatix.librarycorrectwork.R;
import com.veldatix.librarycorrectwork.entity.AppDataEntity;
import com.veldatix.librarycorrectwork.entity.PcEntiy;
import com.veldatix.librarycorrectwork.utils.ColorUtils;
import com.veldatix.librarycorrectwork.utils.HttpManager;
import com.veldatix.librarycorrectwork.utils.LogUtils;
import com.veldatix.common_component_compileimage.utils.ToastUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionCenter {

    private final String TAG = "TransactionCenter";

    private int index = 0;
    // 交换监听
    TransactionObserver observer;

    private Map<String, TransactionObserver> observers = new HashMap<>(2);

    // 网络状态监听
    private Map<String, OnlineStatusObserver> onlineStatusObservers = new HashMap<>(2);

    private List<Transaction> syncCache = new ArrayList<>();
    // 标记涂鸦视图是否已初始化
    private boolean isDoodleViewInited = false;
    private LinkedList<Transaction> allSyncTransaction = new LinkedList<>();
    private Map<Integer, List<Transaction>> maps = new TreeMap<>();
    private int syncSize = -1;


    /**
     * Public although getInstance returns a holder-created shared instance; objects made here have
     * their own separate state.
     */
    public TransactionCenter() {
    }


    public static TransactionCenter getInstance() {
        return TransactionCenterHolder.instance;
    }


    /**
     * Holds just one observer; a new registration replaces the previous one.
     */
    public void registerObserver(TransactionObserver observer) {
        this.observer = observer;
    }

    /**
     * A second registration under the same key replaces the first.
     */
    public void registerOnlineStatusObserver(String key, OnlineStatusObserver onlineStatusObserver) {
        onlineStatusObservers.put(key, onlineStatusObserver);
    }

    /**
     * Returns what the observer registered under the key reports, or false when no observer is
     * registered for it.
     */
    public boolean onNetWorkChange(String key, final boolean online) {
        if (onlineStatusObservers.containsKey(key)) {
            return onlineStatusObservers.get(key).onNetWorkChange(online);
        }
        return false;
    }

    /**
     * 发送轨迹数据
     */
    public void sendToRemoteGroup(final Context context, Map<Long, List<Transaction>> map) {

        List<AppDataEntity> appDataList = new ArrayList<>();
        // A null or empty map sends nothing; if every list in it is null or empty, an empty JSON
        // array is still sent.
        if (map == null || map.isEmpty()) return;
        for (Map.Entry<Long, List<Transaction>> entry : map.entrySet()) {
            List<Transaction> transactions = entry.getValue();
            if (transactions != null && transactions.size() > 0) {

                StringBuffer sb = new StringBuffer();
                StringBuffer sb2 = new StringBuffer();
                StringBuffer sb3 = new StringBuffer();
                // 按步骤分组拼接坐标点
                Transaction first = transactions.get(0);
                // Points whose step is none of the three constants are left out of every group.
                for (Transaction transaction : transactions) {
                    if (transaction.getStep().equals(Transaction.ActionStep.START)) {
                        sb.append(Transaction.pack(transaction));
                    } else if (transaction.getStep().equals(Transaction.ActionStep.MOVE)) {
                        sb2.append(Transaction.pack(transaction));
                    } else if (transaction.getStep().equals(Transaction.ActionStep.END)) {
                        sb3.append(Transaction.pack(transaction));
                    }
                }

                AppDataEntity appDataEntity = new AppDataEntity();
                // Pen attributes come only from the first point of the list; stroke width is
                // truncated, so 4.7 becomes 4.
                appDataEntity.type = first.getType();
                appDataEntity.style = first.getStyle();
                LogUtils.e("appDataEntity.style", first.getStyle() + "");
                appDataEntity.strokeWidth = (int) first.getStrokeWidth();
                // The color is compared with six palette resources after the same ARGB conversion
                // and mapped to a fixed code; a color that matches none leaves rgb untouched by
                // this code.
                if (first.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_red_d1021c))) {
                    appDataEntity.rgb = 16646400;
                } else if (first.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_yellow_fddc01))) {
                    appDataEntity.rgb = 16776960;
                } else if (first.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_green_7dd21f))) {
                    appDataEntity.rgb = 39424;
                } else if (first.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_blue_228bf7))) {
                    appDataEntity.rgb = 47867;
                } else if (first.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_purple_9b0df5))) {
                    appDataEntity.rgb = 13304318;
                } else if (first.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_balck_000000))) {
                    appDataEntity.rgb = 0;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    // Each substring drops the trailing semicolon; two move points give
                    // "1.000000,2.000000;3.000000,4.000000" as the move value.
                    if (sb.length() > 0)
                        jsonObject.put("down", new String(sb).substring(0, sb.length() - 1));
                    if (sb2.length() > 0)
                        jsonObject.put("move", new String(sb2).substring(0, sb2.length() - 1));
                    if (sb3.length() > 0) {
                        jsonObject.put("up", new String(sb3).substring(0, sb3.length() - 1));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                appDataEntity.app_data = jsonObject.toString();

                appDataList.add(appDataEntity);

            }
        }
        // app_data carries the coordinate object as an embedded JSON string, not as a nested
        // object.
        String json = new Gson().toJson(appDataList);
        // Only errcode -1 shows the failure toast; other codes pass silently.
        HttpManager.getInstance().doGetSendInfo(json, 0, new HttpManager.ICallback() {
            @Override
            public void onResponse(int errcode, String errmsg, String data) {
                if (errcode == -1)
                    ToastUtils.showToast(context, "发送数据失败！");
            }
        });


    }

    /**
     * 发送清屏消息
     */
    public void sendClearToRemoteGroup(final Context context) {

        JSONObject jsonObject = new JSONObject();
        try {
            // The clear message is a JSON array holding one object whose type is 1.
            jsonObject.put("type", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        String json = jsonArray.toString();
        HttpManager.getInstance().doGetSendInfo(json, 0, new HttpManager.ICallback() {
            @Override
            public void onResponse(int errcode, String errmsg, String data) {
                if (errcode == -1)
                    ToastUtils.showToast(context, "发送数据失败！");
            }
        });


    }


    private String pack(List<Transaction> transactions) {
        StringBuilder pack = new StringBuilder();
        List<Transaction> t = new ArrayList<>();
        t.addAll(transactions);
        for (Transaction trans : t) {
            pack.append(Transaction.pack(trans));
        }
        return pack.toString();
    }


    /**
     * Parses down, move and up in that order so the observer receives points in stroke order;
     * nothing is delivered when no point parses or no observer is registered.
     */
    public void onReceive(PcEntiy.ContentBean.AppDataBean data) {
        List<Transaction> transactions = new ArrayList<>();
        if (!TextUtils.isEmpty(data.getDown())) transactions.addAll(unpack("down", data.getDown()));
        if (!TextUtils.isEmpty(data.getMove())) transactions.addAll(unpack("move", data.getMove()));
        if (!TextUtils.isEmpty(data.getUp())) transactions.addAll(unpack("up", data.getUp()));
        if (transactions.size() <= 0) {
            return;
        }

        if (observer != null) {
            observer.onTransaction(transactions);
        }

    }


    private void saveCacheData(List<Transaction> transactions) {
        Transaction transaction = transactions.get(0);
        LogUtils.e("transactions", transactions.size() + "");
        syncCache.addAll(transactions);
    }

    /**
     * Down and up keep only the first semicolon-separated point, while move keeps all of them;
     * unparsable fragments are dropped. Returns null for empty input, which onReceive never passes
     * because it checks first.
     */
    private List<Transaction> unpack(String step, String pack) {
        if (TextUtils.isEmpty(pack)) return null;
        List<Transaction> transactions = new ArrayList<>();
        if (step.equals(Transaction.ActionStep.START)) {
            Transaction t = Transaction.unpack(Transaction.ActionStep.START, pack.split(";")[0]);
            if (t != null)
                transactions.add(t);
        } else if (step.equals(Transaction.ActionStep.MOVE)) {
            // split drops trailing empty strings, so "1,2;3,4;" yields two fragments and no empty
            // one.
            for (String p : pack.split(";")) {
                Transaction t = Transaction.unpack(Transaction.ActionStep.MOVE, p);
                if (t != null) transactions.add(t);
            }
        } else if (step.equals(Transaction.ActionStep.END)) {
            Transaction t = Transaction.unpack(Transaction.ActionStep.END, pack.split(";")[0]);
            if (t != null)
                transactions.add(t);
        }
        return transactions;
    }

    /**
     * The holder class is loaded on the first getInstance call, so the JVM's class initialization
     * creates the shared instance lazily and once.
     */
    private static class TransactionCenterHolder {
        public static final TransactionCenter instance = new TransactionCenter();
    }

    /**
     * Returns the live cache list itself, so changes made by the caller affect the cache.
     */
    public List<Transaction> getSyncDataMap() {
        return syncCache;
    }

    public boolean isDoodleViewInited() {
        return isDoodleViewInited;
    }

    public void setDoodleViewInited(boolean doodleViewInited) {
        isDoodleViewInited = doodleViewInited;
    }


    public interface CustomCallBack {
        void success();

        void error();
    }
}
