/*
 * Connects local drawing with a remote peer for the whiteboard. sendToRemoteGroup turns each list
 * of Transactions into an AppDataEntity whose app_data holds down, move and up point strings,
 * serializes them with Gson and sends them through HttpManager. sendClearToRemoteGroup sends a
 * single type-1 record the same way. onReceive parses incoming point strings back into
 * Transactions and hands them to the single TransactionObserver set by registerObserver. Network
 * changes are routed by session id to OnlineStatusObserver instances.
 */
package com.veldatix.movepen.whiteboard;

import android.content.Context;
import android.text.TextUtils;

import com.veldatix.ebagteacher.R;
import com.veldatix.movepen.entity.AppDataEntity;
import com.veldatix.movepen.entity.PcEntiy;
import com.veldatix.movepen.utils.ColorUtils;
import com.veldatix.movepen.utils.HttpManager;
import com.veldatix.movepen.utils.LogUtils;
import com.veldatix.movepen.utils.ToastUtils;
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


    /**
     * The holder class creates the instance on first access, and class initialization makes that
     * creation thread-safe without locking.
     */
    public static TransactionCenter getInstance() {
        return TransactionCenterHolder.instance;
    }

    private int index = 0;

    private final String TAG = TransactionCenter.class.getSimpleName();

    private Map<String, TransactionObserver> observers = new HashMap<>(2);

    private Map<String, OnlineStatusObserver> onlineStatusObservers = new HashMap<>(2);


    /**
     * Keeps a single observer; a later call replaces it, and null stops delivery in onReceive.
     */
    public void registerObserver(TransactionObserver o) {
        observer = o;
    }

    /**
     * Keeps one observer per session id; registering again under the same id replaces the earlier
     * one.
     */
    public void registerOnlineStatusObserver(String sessionId, OnlineStatusObserver o) {
        onlineStatusObservers.put(sessionId, o);
    }

    /**
     * Returns the session observer's result, or false when no observer is registered for that id.
     */
    public boolean onNetWorkChange(String sessionId, boolean isOnline) {
        if (onlineStatusObservers.containsKey(sessionId)) {
            return onlineStatusObservers.get(sessionId).onNetWorkChange(isOnline);
        }
        return false;
    }

    /**
     * 外部绘制数据往remote发送
     */

    public void sendToRemoteGroup(final Context context, Map<Long, List<Transaction>> transactions) {
        List<AppDataEntity> appDataEntities = new ArrayList<>();
        // A null or empty map sends nothing, but a map whose lists are all empty still sends an
        // empty JSON array.
        if (transactions == null || transactions.isEmpty())
            return;
        for (Map.Entry<Long, List<Transaction>> entry : transactions.entrySet()) {
            List<Transaction> lists = entry.getValue();
            if (lists != null && lists.size() > 0) {
                StringBuffer downBuff = new StringBuffer();
                StringBuffer moveBuff = new StringBuffer();
                StringBuffer upBuff = new StringBuffer();
                AppDataEntity appDataEntity = new AppDataEntity();
                // The first event supplies type, style, width and color for the whole list.
                Transaction transatction = lists.get(0);
                appDataEntity.type = transatction.getType();
                appDataEntity.style = transatction.getStyle();
                LogUtils.e("appDataEntity.style", transatction.getStyle() + "");
                // Width is truncated, so 3.7 becomes 3. Below, each palette color goes through
                // ColorUtils.convertRGBToARGB before it is compared with the event's rgb, and a
                // match sets a fixed remote value; a color matching none of the six leaves
                // appDataEntity.rgb unassigned here.
                appDataEntity.strokeWidth = (int) transatction.getStrokeWidth();
                // 本地画笔颜色转换为远端使用的颜色值
                if (transatction.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_red_d1021c))) {
                    appDataEntity.rgb = 16646400;
                } else if (transatction.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_yellow_fddc01))) {
                    appDataEntity.rgb = 16776960;
                } else if (transatction.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_green_7dd21f))) {
                    appDataEntity.rgb = 39424;
                } else if (transatction.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_blue_228bf7))) {
                    appDataEntity.rgb = 47867;
                } else if (transatction.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_purple_9b0df5))) {
                    appDataEntity.rgb = 13304318;
                } else if (transatction.getRgb() == ColorUtils.convertRGBToARGB(context.getResources().getColor(R.color.color_balck_000000))) {
                    appDataEntity.rgb = 0;
                }

                // Events are split by step into three buffers, keeping their order within each
                // step; events with any other step are dropped.
                for (Transaction transaction : lists) {
                    if (transaction.getStep().equals(Transaction.ActionStep.START)) {
                        downBuff.append(Transaction.pack(transaction));
                    } else if (transaction.getStep().equals(Transaction.ActionStep.MOVE)) {
                        moveBuff.append(Transaction.pack(transaction));
                    } else if (transaction.getStep().equals(Transaction.ActionStep.END)) {
                        upBuff.append(Transaction.pack(transaction));
                    }
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    // Each buffer ends with the ';' written by Transaction.pack, so the last
                    // character is cut. Down (1,2), moves (3,4) and (5,6), and up (7,8) give down
                    // "1.000000,2.000000", move "3.000000,4.000000;5.000000,6.000000" and up
                    // "7.000000,8.000000".
                    if (downBuff.length() > 0)
                        jsonObject.put("down", new String(downBuff).substring(0, downBuff.length() - 1));
                    if (moveBuff.length() > 0)
                        jsonObject.put("move", new String(moveBuff).substring(0, moveBuff.length() - 1));
                    if (upBuff.length() > 0)
                        jsonObject.put("up", new String(upBuff).substring(0, upBuff.length() - 1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The JSON object is stored as a string, so it appears as nested text in the Gson
                // output; a step with no events has no key at all.
                appDataEntity.app_data = jsonObject.toString();
                appDataEntities.add(appDataEntity);
            }
        }

        // Only the list values are sent; the Long map keys are not part of the output.
        String data = new Gson().toJson(appDataEntities);
        HttpManager.getInstance().doGetSendInfo(data, 0, new HttpManager.ICallback() {

            @Override
            public void onResponse(int resultCode, String msg, String respData) {
                // Only result code -1 shows the failure toast; other codes pass silently.
                if (resultCode == -1) {
                    ToastUtils.showToast(context, "发送数据失败！");
                }

            }
        });
    }

    public void sendClearToRemoteGroup(final Context context){
        // The payload is always the one-element array [{"type":1}], sent through the same request
        // as stroke data.
        JSONObject object = new JSONObject();
        try {
            object.put("type",1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(object);
        String data = jsonArray.toString();
        HttpManager.getInstance().doGetSendInfo(data, 0, new HttpManager.ICallback() {
            @Override
            public void onResponse(int resultCode, String msg, String respData) {
                if (resultCode == -1) {
                    ToastUtils.showToast(context, "发送数据失败！");
                }
            }
        });
    }

    private String pack(List<Transaction> transactions) {
        StringBuilder sb = new StringBuilder();
        // Iterates a copy, so the result reflects the list as it was when copied; each point keeps
        // its trailing ';'.
        List<Transaction> tempList = new ArrayList<>();
        tempList.addAll(transactions);
        for (Transaction t : tempList) {
            sb.append(Transaction.pack(t));
        }
        return sb.toString();
    }


    /**
     * Created in the constructor and appended to only by saveCacheData; getSyncDataMap returns
     * this same list, not a copy.
     */
    private List<Transaction> syncCache;

    /**
     * 接收到远程笔画数据后解析并分发
     */
    public void onReceive(PcEntiy.ContentBean.AppDataBean data) {
        List<Transaction> transactions = new ArrayList<>();
        // Lists are appended in down, move, up order, so the observer gets the start, the moves
        // and the end in that sequence.
        if (!TextUtils.isEmpty(data.getDown()))
            transactions.addAll(unpack("down", data.getDown()));
        if (!TextUtils.isEmpty(data.getMove()))
            transactions.addAll(unpack("move", data.getMove()));
        if (!TextUtils.isEmpty(data.getUp()))
            transactions.addAll(unpack("up", data.getUp()));

        int size = transactions != null ? transactions.size() : 0;

        // The observer is called only when at least one point parsed, so records with only empty
        // or malformed strings are dropped silently.
        if (size > 0) {
            if (observer != null) {
                observer.onTransaction(transactions);
            }
        }
    }


    TransactionObserver observer;

    private void saveCacheData(List<Transaction> transactions) {
        // Expects a non-empty list, since get(0) throws IndexOutOfBoundsException on an empty one.
        Transaction transaction = transactions.get(0);
        LogUtils.e("transactions", transactions.size() + "");
        syncCache.addAll(transactions);
    }

    private List<Transaction> unpack(String step, String data) {
        if (TextUtils.isEmpty(data))
            return null;
        List<Transaction> transactions = new ArrayList<>();
        // Down and up keep only the first ';'-separated point. Move parses every piece, so
        // "3,4;5,6" gives two MOVE events, and empty or malformed pieces are skipped. Any other
        // step returns an empty list.
        if (step.equals("down")) {
            Transaction t = Transaction.unpack(Transaction.ActionStep.START, data.split(";")[0]);
            if (t != null)
                transactions.add(t);
        } else if (step.equals("move")) {
            String[] pieces = data.split(";");
            for (String p : pieces) {
                Transaction t = Transaction.unpack(Transaction.ActionStep.MOVE, p);
                if (t != null)
                    transactions.add(t);
            }
        } else if (step.equals("up")) {
            Transaction t = Transaction.unpack(Transaction.ActionStep.END, data.split(";")[0]);
            if (t != null)
                transactions.add(t);
        }
        return transactions;
    }

    public interface CustomCallBack {
        void success();

        void error();
    }

    private static class TransactionCenterHolder {
        public static final TransactionCenter instance = new TransactionCenter();

    }


    public List<Transaction> getSyncDataMap() {
        return syncCache;
    }

    /**
     * A plain flag that callers set and read; it starts false.
     */
    private boolean isDoodleViewInited = false;

    public boolean isDoodleViewInited() {
        return isDoodleViewInited;
    }

    public void setDoodleViewInited(boolean doodleViewInited) {
        isDoodleViewInited = doodleViewInited;
    }


    public TransactionCenter() {
        syncCache = new ArrayList<>();
    }

    private int syncSize = -1;
    private LinkedList<Transaction> allSyncTransaction = new LinkedList<>();

    private Map<Integer, List<Transaction>> maps = new TreeMap<>();



}
