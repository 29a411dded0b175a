/*
 * Runs one worker thread that builds, restarts and tears down a screen and audio push pipeline
 * from commands that other threads post to a queue. The pipeline is a PushTask, a video capture
 * chosen by the config's video mode, and an AudioCapture. Request methods and the capture send
 * callbacks put ActionMessage objects on a queue guarded by lock. run loops through three steps:
 * handleMessage, a start pass that builds the pipeline from openMessage, and pollMessages, which
 * blocks until an open, close or retry message ends the running state. Status goes to
 * StatusListener as a code plus JSON built from the open message's payload array, and toasts are
 * posted through a Handler made in the constructor.
 */
package com.veldatix.anoahsc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.veldatix.anoahsc.internal.AbstractMediaCapture;
import com.veldatix.anoahsc.internal.AudioCapture;
import com.veldatix.anoahsc.internal.SoftCapHardEncCapture;
import com.veldatix.anoahsc.internal.SoftCapSoftEncCapture;
import com.veldatix.anoahsc.internal.SoftScreenCapture;
import com.veldatix.anoahsc.internal.WatermarkCapture;
import com.veldatix.base.utils.log.Log;
import com.veldatix.streampublisher.CodecManager;
import com.veldatix.streampublisher.Configure;
import com.veldatix.streampublisher.ConfigureManager;
import com.veldatix.streampublisher.PushTask;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class PushThread extends Thread implements AbstractMediaCapture.Callback {
    /**
     * Monitor that takeMessage waits on; every queue change, including swapping messageQueue for a
     * rebuilt queue, happens under it and notifies it.
     */
    private final Object lock = new Object();
    /**
     * Checked at the top of the run and pollMessages loops; once set, run clears the queue and
     * stops the pipeline before the thread ends.
     */
    private boolean stopped;
    /**
     * Start attempts for stream URLs: 0 means a first start, 1 to 19 mean a retry, and reaching 20
     * gives up the session.
     */
    private int retryCount = 0;
    /**
     * Recomputed on every start pass from the open URL; gates requestRetry and warning toasts, so
     * non-stream targets never queue retries.
     */
    private boolean isStreamUrl;
    /**
     * The queue object itself is replaced by removeAction, removeActions and requeueFirst, so code
     * must read the field under lock rather than keep a reference.
     */
    private ConcurrentLinkedQueue<ActionMessage> messageQueue;
    private Handler handler;
    private Context context;
    private StatusListener listener;
    private ConfigureManager configManager;
    /**
     * The wanted session: while it is non-null, run keeps starting the pipeline. Its payload array
     * is also edited in place with the audio and watermark modes, so later status reports and
     * restarts use them.
     */
    private ActionMessage openMessage;
    /**
     * Last code passed to reportStatus; pollMessages sends it again each time a two-second wait
     * ends with no message.
     */
    private int currentStatus;
    private Toast toast;
    private String waterIconName;
    private String thirdPackageName;
    private PushTask pushTask;
    private AbstractMediaCapture videoCapture;
    private AbstractMediaCapture audioCapture;
    /**
     * Set on the caller's thread by requestOpen; only startAudioCapture reads this field, while
     * startPipeline uses the copy in the message payload.
     */
    private Configure config;


    public interface StatusListener {
        void onStatus(int status, String str);
    }

    /**
     * new Handler() binds to the constructing thread's Looper, so that thread must have one; every
     * toast runs there.
     */
    public PushThread(Context context, StatusListener statusListener) {
        this.context = context;
        messageQueue = new ConcurrentLinkedQueue<>();
        configManager = new ConfigureManager(context);
        stopped = false;
        openMessage = null;
        isStreamUrl = false;
        handler = new Handler();
        listener = statusListener;
        setName("CapMain");
    }

    /**
     * Action codes match describeAction: 1 open, 2 close, 3 retry, 4 pause, 5 resume, 6 audio
     * mode, 7 watermark mode, 100 warning toast. requeued marks a pause or resume that
     * handleMessage has already put back once.
     */
    private class ActionMessage {
        int action;
        Object payload;
        boolean requeued;

        ActionMessage() {
        }
    }


    /**
     * Builds the config on the caller's thread. startPipeline, reportStatus and pollMessages read
     * the payload slots by index, so the eight-slot order must not change.
     */
    public void requestOpen(String str, int dpi, int audioMode, int showWarterMode, int captureMode, String invokerName,
                            int invokerPid) {
        Configure configure = configManager.getConfig(dpi, captureMode);
        config = configure;
        // payload layout: config, url, dpi, audio mode, watermark mode, capture mode, invoker name, invoker pid
        Object[] objArr = {configure, str, Integer.valueOf(dpi), Integer.valueOf(audioMode), Integer.valueOf(showWarterMode),
                Integer.valueOf(captureMode), invokerName, Integer.valueOf(invokerPid)};
        ActionMessage actionMsg = new ActionMessage();
        actionMsg.action = 1;
        actionMsg.payload = objArr;
        enqueue(actionMsg);
    }

    /**
     * Not queued; it takes effect at the next start with video mode 3 and in the next status JSON.
     */
    public void setWatermarkInfo(String packageName, String iconName) {
        this.thirdPackageName = packageName;
        this.waterIconName = iconName;
    }

    public void requestClose() {
        ActionMessage actionMsg = new ActionMessage();
        actionMsg.action = 2;
        enqueue(actionMsg);
    }

    public void requestPause() {
        ActionMessage actionMsg = new ActionMessage();
        actionMsg.action = 4;
        enqueue(actionMsg);
    }

    public void requestResume() {
        ActionMessage actionMsg = new ActionMessage();
        actionMsg.action = 5;
        enqueue(actionMsg);
    }

    public void requestAudioMode(int audioMode) {
        ActionMessage actionMsg = new ActionMessage();
        actionMsg.action = 6;
        actionMsg.payload = audioMode;
        enqueue(actionMsg);

    }

    public void requestWatermarkMode(int showWarterMode) {
        ActionMessage actionMsg = new ActionMessage();
        actionMsg.action = 7;
        actionMsg.payload = showWarterMode;
        enqueue(actionMsg);
    }

    /**
     * Only sets the flag and notifies nothing, so a thread blocked in takeMessage sees it when its
     * wait times out, after up to 2000 ms.
     */
    public void quit() {
        stopped = true;
    }

    /**
     * Reports whether a session is wanted, not whether the pipeline is currently running.
     */
    public boolean isOpen() {
        if (openMessage != null)
            return true;
        return false;
    }

    /**
     * Checks only the head of the queue for a pending retry before adding one. It notifies even
     * when it adds nothing, which wakes a waiting worker.
     */
    public void requestRetry() {
        if (!isStreamUrl)
            return;
        synchronized (lock) {
            ActionMessage last = messageQueue.peek();
            if (last == null || last.action != 3) {
                ActionMessage msg = new ActionMessage();
                msg.action = 3;
                messageQueue.add(msg);
            }
            lock.notifyAll();
        }
    }

    /**
     * Called from capture threads; any send error becomes a retry request.
     */
    @Override
    public void onSendError(int error_code) {
        Log.e("MainThread", "error:" + error_code + " ," + Thread.currentThread().getName());
        requestRetry();
    }

    /**
     * Only warn code 1 on a stream URL becomes a toast message; other codes are dropped.
     */
    @Override
    public void onSendWarn(int warn_code, String str) {
        if (warn_code != 1)
            return;
        if (!isStreamUrl)
            return;
        ActionMessage actionMsg = new ActionMessage();
        actionMsg.action = 100;
        actionMsg.payload = str;
        enqueue(actionMsg);

    }

    /**
     * Each pass handles at most one quick message, makes one start attempt if a session is open,
     * then blocks in pollMessages.
     */
    @Override
    public void run() {
        while (true) {
            if (stopped)
                break;
            handleMessage();
            // A local snapshot, so the whole pass works on one session even if openMessage
            // changes.
            ActionMessage msg = openMessage;
            if (msg != null) {
                String url = (String) ((Object[]) msg.payload)[1];
                if (url != null && (url.startsWith("rtmp://") || url.startsWith("tcp://"))) {
                    isStreamUrl = true;
                } else {
                    isStreamUrl = false;
                }
                try {
                    if (isStreamUrl) {
                        // Example: the first pass sees 0, shows the start toast and attempts with
                        // the count at 1. Later, a retry stops the pipeline, and the next pass
                        // sees 1, reports status 3 and retries with the count at 2. Repeated
                        // throws push it to 20, and then the session is dropped.
                        if (retryCount < 20) {
                            if (retryCount == 0) {
                                showToast("正在启动投屏，请稍候");
                                Log.i("MainThread", "正在启动投屏，请稍候:" + currentStatus);
                            } else {
                                reportStatus(3, msg);
                                showToast("正在重新尝试连接，请稍候");
                                Log.i("MainThread", "正在重新尝试连接，请稍候：" + retryCount);
                            }
                            // Retry and warning messages queued before this attempt refer to the
                            // old pipeline. Removing them again after the start drops any that the
                            // start itself raised, so one failure does not cause a second restart
                            // at once.
                            removeActions(3, 100);
                            retryCount++;
                            startPipeline(msg);
                            removeActions(3, 100);
                            // Reset to 1 rather than 0, so a session that ran and then failed
                            // shows the retry toast and gets 19 fresh attempts.
                            retryCount = 1;
                            cancelToast();
                        } else {
                            // Gives up: reports stopped, forgets the session and discards every
                            // queued command.
                            stopPipeline(true);
                            openMessage = null;
                            retryCount = 0;
                            clearQueue();
                        }
                    } else {
                        // Non-stream targets have no attempt limit; a failure goes to the catch
                        // and is tried again after the pause.
                        startPipeline(msg);
                    }
                } catch (Exception e) {
                    Log.w(e);
                    stopPipeline(false);
                    try {
                        sleep(3000);
                    } catch (InterruptedException e2) {
                    }
                    continue;
                }
            }
            // Reached after a successful start or when no session is open.
            pollMessages();
        }
        // Runs only after quit; reports stopped for any open session.
        clearQueue();
        stopPipeline(true);
        Log.i("MainThread", "exit main thread ...");
    }

    /**
     * Returns only after open, close or retry, or when stopped; pause, resume, mode changes and
     * warnings are applied in place and waiting continues.
     */
    private void pollMessages() {
        while (true) {
            if (stopped)
                return;
            ActionMessage msg = takeMessage(2000);
            if (msg == null) {
                // Idle tick: re-sends the last status and, when an invoker name was given, checks
                // that its process is still the one recorded.
                if (openMessage != null) {
                    reportStatus(currentStatus, openMessage);
                    String packageName = (String) ((Object[]) openMessage.payload)[6];
                    int pid = (int) ((Object[]) openMessage.payload)[7];
                    if (packageName != null) {
                        restartIfProcessChanged(packageName, pid);
                    }
                }
                continue;
            } else if (msg.action == 1) {
                Log.w("MainThread", "ACTION_OPEN");
                // Commands queued behind an open are discarded. The same URL restarts quietly; a
                // different URL first reports stopped for the old session.
                clearQueue();
                String oldUrl = "";
                if (openMessage != null)
                    oldUrl = (String) ((Object[]) openMessage.payload)[1];
                String newUrl = (String) ((Object[]) msg.payload)[1];
                if (oldUrl.equals(newUrl)) {
                    stopPipeline(false);
                } else {
                    stopPipeline(true);
                }
                openMessage = msg;
                retryCount = 0;
            } else if (msg.action == 2) {
                Log.w("MainThread", "ACTION_CLOSE");
                clearQueue();
                stopPipeline(true);
                openMessage = null;
                retryCount = 0;
            } else if (msg.action == 4) {
                Log.w("MainThread", "ACTION_PAUSE");
                pauseAll();
                continue;
            } else if (msg.action == 5) {
                Log.w("MainThread", "ACTION_RESUME");
                resumeAll();
                continue;
            } else if (msg.action == 6) {
                int audioMode = (int) msg.payload;
                Log.w("MainThread", "ACTION_AUDIO_MODE " + audioMode);
                switchAudioMode(audioMode);
                // Audio-mode requests still queued behind this one are discarded, so only the
                // earliest pending mode is applied.
                removeAction(6);
                continue;
            } else if (msg.action == 100) {
                showToast((String) msg.payload);
                continue;
            } else if (msg.action == 3) {
                Log.w("MainThread", "ACTION_RETRY");
                // Stops quietly; the next run pass rebuilds the pipeline and counts the attempt.
                stopPipeline(false);
            } else if (msg.action == 7) {
                int showWater = (int) msg.payload;
                Log.w("MainThread", "ACTION_SHOWWATERMARK_MODE " + showWater);
                applyWatermarkMode(showWater);
                continue;
            } else {
                continue;
            }
            // Shared tail for open, close and retry, so stale retry and warning messages do not
            // act on the next pipeline.
            removeActions(3, 100);
            break;
        }
    }

    /**
     * Takes one message with a 10 ms wait at the start of each pass. Open and close fall through
     * to the tail, which sets openMessage, null after a close, and resets the attempt count; every
     * other action returns early.
     */
    private void handleMessage() {
        ActionMessage msg = takeMessage(10);
        Log.i("MainThread", "msg=" + describeAction(msg) + ", mOpenMsg=" + describeAction(openMessage));
        if (msg == null)
            return;
        if (msg.action == 1) {
            Log.w("MainThread", "ACTION_OPEN");
            clearQueue();
            String oldUrl = "";
            if (openMessage != null)
                oldUrl = (String) ((Object[]) openMessage.payload)[1];
            String newUrl = (String) ((Object[]) msg.payload)[1];
            if (oldUrl.equals(newUrl)) {
                stopPipeline(false);
            } else {
                stopPipeline(true);
            }
        } else if (msg.action == 2) {
            Log.w("MainThread", "ACTION_CLOSE");
            clearQueue();
            stopPipeline(true);
            // Making msg null lets the shared tail clear openMessage.
            msg = null;
        } else if (msg.action == 100) {
            String str = (String) msg.payload;
            Log.w("MainThread", "ACTION_SHOW_WARN " + str);
            showToast(str);
            return;
        } else if (msg.action == 3) {
            Log.w("MainThread", "ACTION_RETRY");
            // The pass about to run starts the pipeline anyway, so this retry and any others
            // queued are redundant.
            removeAction(3);
            return;
        } else if (msg.action == 6) {
            int audioMode = (int) msg.payload;
            Log.w("MainThread", "ACTION_AUDIO_MODE " + audioMode);
            switchAudioMode(audioMode);
            removeAction(6);
            return;
        } else if (msg.action == 7) {
            int showWater = (int) msg.payload;
            Log.w("MainThread", "ACTION_SHOWWATERMARK_MODE " + showWater);
            applyWatermarkMode(showWater);
            return;
        } else if ((msg.action == 4 || msg.action == 5) && !msg.requeued) {
            // Pause and resume are put back once at the head of the queue for pollMessages, so
            // they act on the pipeline that the next start pass builds; after a failed start the
            // next pass drops them, so an open or close behind them is still taken.
            msg.requeued = true;
            requeueFirst(msg);
            return;
        } else {
            return;
        }
        // Reached only for open or close.
        openMessage = msg;
        retryCount = 0;
        removeActions(3, 100);
    }

    /**
     * Pauses audio, then video, then the push task; resume runs in reverse order. Status 4 is
     * paused and 2 is running.
     */
    private void pauseAll() {
        if (audioCapture != null)
            audioCapture.pause();
        if (videoCapture != null)
            videoCapture.pause();
        if (pushTask != null)
            pushTask.pause();
        if (openMessage != null)
            reportStatus(4, openMessage);
    }

    private void resumeAll() {
        if (pushTask != null)
            pushTask.resume();
        if (videoCapture != null)
            videoCapture.resume();
        if (audioCapture != null)
            audioCapture.resume();
        if (openMessage != null)
            reportStatus(2, openMessage);
    }

    /**
     * Only a WatermarkCapture, built for video mode 3, acts on the mode. The value is still
     * written to payload slot 4, so the next start and every status report use it.
     */
    private void applyWatermarkMode(int showWarterMode) {
        if (videoCapture != null && videoCapture instanceof WatermarkCapture)
            ((WatermarkCapture) videoCapture).setWatermarkMode(showWarterMode);
        if (openMessage != null) {
            ((Object[]) openMessage.payload)[4] = showWarterMode;
            reportStatus(2, openMessage);
        }
    }

    /**
     * Reports status 1 before building and 2 after. Any exception escapes to run's catch, which
     * stops whatever parts were built.
     */
    private void startPipeline(ActionMessage msg) throws Exception {
        Log.i("MainThread", "------- doStart 0 -------" + Thread.currentThread().getName());
        Object[] args = (Object[]) msg.payload;
        Configure config = (Configure) args[0];
        String url = (String) args[1];
        int audioMode = (int) args[3];
        int showWarterMode = (int) args[4];
        reportStatus(1, msg);
        byte[] ppsSpsBuffer = new byte[]{0};
        // For modes 3 and 2 the buffer comes from CodecManager and is shared by PushTask and the
        // video capture; otherwise it stays a single zero byte.
        if (config.getVideoMode() == 3 || config.getVideoMode() == 2) {
            ppsSpsBuffer = CodecManager.getPPSAndSPSData(config);
        }

        pushTask = new PushTask(config, ppsSpsBuffer, url, audioMode);
        pushTask.start();
        // No video capture is created for modes other than 3, 2, 1 and 14.
        if (config.getVideoMode() == 3) {
            videoCapture = new WatermarkCapture(config, ppsSpsBuffer, pushTask);
            ((WatermarkCapture) videoCapture).setWatermarkInfo(thirdPackageName, waterIconName);
        } else if (config.getVideoMode() == 2) {
            videoCapture = new SoftCapHardEncCapture(config, ppsSpsBuffer, pushTask);
        } else if (config.getVideoMode() == 1) {
            videoCapture = new SoftCapSoftEncCapture(config, pushTask);
        } else if (config.getVideoMode() == 14) {
            videoCapture = new SoftScreenCapture(config, pushTask);
        }
        if (videoCapture != null) {
            videoCapture.setCallback(this);
            videoCapture.start();
        }
        // Audio capture uses the config field from requestOpen, not args[0].
        startAudioCapture(audioMode);
        // Applies the stored watermark mode, which also reports running, before the final running
        // report.
        applyWatermarkMode(showWarterMode);
        reportStatus(2, msg);
        Log.i("MainThread", "------- doStart 1 -------" + Thread.currentThread().getName());
    }

    /**
     * Waits only when the queue is empty. A notify or a timeout both lead to one poll, so the
     * result may be null; the timeout is in milliseconds.
     */
    private ActionMessage takeMessage(int timeout) {
        ActionMessage actionMsg;
        synchronized (lock) {
            if (messageQueue.isEmpty()) {
                try {
                    lock.wait((long) timeout);
                } catch (InterruptedException e) {
                    Log.w(e);
                }
            }
            actionMsg = messageQueue.poll();
        }
        return actionMsg;
    }

    private String describeAction(ActionMessage msg) {
        if (msg == null)
            return "null";
        switch (msg.action) {
            case 1:
                return "ACTION_OPEN";
            case 2:
                return "ACTION_CLOSE";
            case 3:
                return "ACTION_RETRY";
            case 4:
                return "ACTION_PAUSE";
            case 5:
                return "ACTION_RESUME";
            case 6:
                return "ACTION_AUDIO_MODE";
            case 7:
                return "ACTION_SHOWWATERMARK_MODE";
            case 100:
                return "ACTION_SHOW_WARN";
            default:
                return "UNKNOWN";
        }
    }

    private void enqueue(ActionMessage msg) {
        synchronized (lock) {
            messageQueue.add(msg);
            lock.notifyAll();
        }
    }

    /**
     * Builds a new queue with msg first followed by the existing messages in order, then swaps it
     * in under lock.
     */
    private void requeueFirst(ActionMessage msg) {
        ConcurrentLinkedQueue<ActionMessage> queue = new ConcurrentLinkedQueue<>();
        synchronized (lock) {
            queue.add(msg);
            queue.addAll(messageQueue);
            messageQueue = queue;
            lock.notifyAll();
        }
    }

    private void clearQueue() {
        synchronized (lock) {
            messageQueue.clear();
            lock.notifyAll();
        }
    }

    /**
     * Rebuilds the queue in order without any message carrying the given code.
     */
    private void removeAction(int action) {
        ConcurrentLinkedQueue<ActionMessage> queue = new ConcurrentLinkedQueue<>();
        synchronized (lock) {
            while (true) {
                ActionMessage actionMsg = messageQueue.poll();
                if (actionMsg != null) {
                    if (actionMsg.action != action) {
                        queue.add(actionMsg);
                    }
                } else {
                    messageQueue = queue;
                    lock.notifyAll();
                    return;
                }
            }
        }
    }

    /**
     * Same as removeAction, but drops both given codes in one pass.
     */
    private void removeActions(int i, int i2) {
        ConcurrentLinkedQueue<ActionMessage> queue = new ConcurrentLinkedQueue<>();
        synchronized (this.lock) {
            while (true) {
                ActionMessage actionMessage = this.messageQueue.poll();
                if (actionMessage != null) {
                    if (!(actionMessage.action == i || actionMessage.action == i2)) {
                        queue.add(actionMessage);
                    }
                } else {
                    this.messageQueue = queue;
                    this.lock.notifyAll();
                    return;
                }
            }
        }
    }

    /**
     * Runs on the worker thread, so the listener is called there. Payload slot 0 (the config) is
     * not part of the report.
     */
    private void reportStatus(int statusCode, ActionMessage msg) {
        currentStatus = statusCode;
        Object[] args = (Object[]) msg.payload;
        String statusStr = buildStatusJson((String) args[1], (int) args[2], (int) args[3], (int) args[4],
                (int) args[5], (String) args[6], (int) args[7], statusCode);
        Log.i("MainThread", "statusCode=" + statusCode + ", statusStr=" + statusStr);
        listener.onStatus(statusCode, statusStr);
    }

    /**
     * A code outside 0 to 4 gets no status key. A JSONException yields an empty string, which is
     * still passed to the listener.
     */
    private String buildStatusJson(String url, int dpi, int audioMode, int showWarterMode, int captureMode, String invokerAppName,
                                   int invokerPid, int statusCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("address", url);
            json.put("level", dpi);
            json.put("audioMode", audioMode);
            json.put("waterMode", showWarterMode);
            json.put("screenMode", captureMode);
            json.put("thirdPackageName", thirdPackageName);
            json.put("waterIconName", waterIconName);
            json.put("invokerName", invokerAppName);
            json.put("invokerPid", invokerPid);
            json.put("statusCode", statusCode);
            // Code 3 maps to retrying and 4 to paused.
            switch (statusCode) {
                case 0:
                    json.put("status", "ST_STOPED");
                    break;
                case 1:
                    json.put("status", "ST_STARTED");
                    break;
                case 2:
                    json.put("status", "ST_RUNNING");
                    break;
                case 4:
                    json.put("status", "ST_PAUSED");
                    break;
                case 3:
                    json.put("status", "ST_RETRYING");
                    break;
            }
            return json.toString();
        } catch (JSONException e) {
            Log.w(e);
            return "";
        }
    }

    /**
     * Ignored entirely with no open session. With a session but no audio capture, the mode is only
     * stored in slot 3 and used at the next start.
     */
    private void switchAudioMode(int audioMode) {
        if (openMessage != null) {
            if (audioCapture != null) {
                audioCapture.stop();
                audioCapture = null;
                startAudioCapture(audioMode);
            }
            ((Object[]) openMessage.payload)[3] = audioMode;
            reportStatus(2, openMessage);
        }
    }

    private boolean isSystemProcess() {
        // UIDs below 10000 belong to Android system processes rather than installed apps.
        if (android.os.Process.myUid() < 10000) {
            return true;
        }
        return false;
    }

    /**
     * Only in a system process: finds the first running process whose first package is the invoker
     * and compares its pid with the recorded one. Example: recorded pid 1234 and the invoker
     * restarted as 1500, or is gone and the pid is 0, so a close is queued.
     */
    private void restartIfProcessChanged(String packageName, int pid) {
        Log.i("MainThread", "");
        if (isSystemProcess()) {
            List<ActivityManager.RunningAppProcessInfo> procList = ((ActivityManager) context.getSystemService("activity")).
                    getRunningAppProcesses();
            if (procList != null) {
                if (procList.size() > 0) {
                    int tmpPid = 0;
                    Iterator<ActivityManager.RunningAppProcessInfo> iterator = procList.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        ActivityManager.RunningAppProcessInfo info = iterator.next();
                        if (info.pkgList[0].equals(packageName)) {
                            tmpPid = info.pid;
                            break;
                        }
                    }
                    if (tmpPid != pid) {
                        requestClose();
                    }
                }
            }
        }
    }

    /**
     * Posted to the handler's thread. The previous toast is cancelled so only the newest shows; 1
     * is Toast.LENGTH_LONG.
     */
    private void showToast(final String str) {
        handler.post(new Runnable() {
            public void run() {
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(context, str, 1);
                toast.show();
            }
        });
    }

    private void cancelToast() {
        handler.post(new Runnable() {
            public void run() {
                if (toast != null)
                    toast.cancel();
            }
        });
    }

    /**
     * Stops any running audio capture before replacing it, and starts one only while a session is
     * open, recording the mode in payload slot 3.
     */
    private void startAudioCapture(int audioMode) {
        if (audioCapture != null) {
            audioCapture.stop();
        }
        if (openMessage != null) {
            audioCapture = new AudioCapture(config, pushTask, audioMode);
            audioCapture.setCallback(this);
            audioCapture.start();
            ((Object[]) openMessage.payload)[3] = audioMode;
        }
    }

    /**
     * Stops audio, then video, then the push task, the reverse of build order. Nulling each field
     * makes repeated calls harmless; the flag decides whether a stopped status is reported for the
     * open session.
     */
    private void stopPipeline(boolean reportStatus) {
        Log.i("MainThread", "------- doStop 0 -------" + Thread.currentThread().getName());
        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture = null;
        }
        if (videoCapture != null) {
            videoCapture.stop();
            videoCapture = null;
        }
        if (pushTask != null) {
            pushTask.stop();
            pushTask = null;
        }
        if (reportStatus && openMessage != null) {
            reportStatus(0, openMessage);
        }
        Log.i("MainThread", "------- doStop 1 -------" + Thread.currentThread().getName());
    }
}
