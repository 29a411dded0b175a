/*
 * Keeps one recorder for the whole process. It wraps a RecordToMp3 MP3 encoder and forwards its
 * state changes to a single RecordListener. startRecord creates the encoder and registers this
 * object as its listener. StateChanged then starts a one-thread scheduler on state 0 that reports
 * elapsed milliseconds each second, reports the file path on state 1, and turns states 2–8 into
 * error strings. A non-null recorder marks a recording in progress; stopRecord and the error path
 * both clear it and shut the scheduler down.
 */
package org.apache.cordova.media;

import com.veldatix.lame.RecordToMp3;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioRecorder implements RecordToMp3.RecordToMp3Listener {
    private RecordToMp3 recorder;
    private String filePath;
    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
    private static AudioRecorder instance;
    private AudioRecorder() {
    }

    /**
     * Created lazily on first use; reset() clears the static field, so the next call builds a
     * fresh instance.
     */
    public static AudioRecorder getInstance() {
        if (instance == null) {
            synchronized (AudioRecorder.class) {
                if (instance == null) {
                    instance = new AudioRecorder();
                }
            }
        }
        return instance;
    }

    private RecordListener recordListener;

    public boolean canRecordAudio() {
        // True only while no encoder is held: before the first start, or after stopRecord or an
        // error has cleared it.
        return recorder == null;
    }

    public void startRecord(String filePath, RecordListener listener) {
        if (recorder != null) {
            listener.onError("上一个录音未完成，无法同时启动两个录音");
            return;
        }
        recordListener = listener;
        this.filePath = filePath;
        recorder = new RecordToMp3(filePath, 22050);
        recorder.addListener(this);
        recorder.start();
    }

    /**
     * Leaves filePath and recordListener in place, because the encoder's later state 1 still needs
     * them to report the finished file.
     */
    public void stopRecord() {
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }

        if (scheduledThreadPoolExecutor != null) {
            scheduledThreadPoolExecutor.shutdownNow();//销毁线程
            scheduledThreadPoolExecutor = null;
        }
    }

    public void reset() {
        stopRecord();
        // Dropping the static reference means the next getInstance starts from an empty recorder
        // and no listener.
        instance = null;
    }


    private void notifyJsError(String msg) {
        // Clearing the encoder here lets canRecordAudio return true again, so a new recording can
        // start after a failure.
        recorder = null;
        if (scheduledThreadPoolExecutor != null) {
            scheduledThreadPoolExecutor.shutdownNow();//销毁线程
            scheduledThreadPoolExecutor = null;
        }


        if (recordListener == null) {return;}
        recordListener.onError(msg);
    }

    private void notifyJsSuccess(String url) {
        if (recordListener == null) {return;}
        recordListener.onSuccess(url);
    }

    private void notifyJsUpdateTime(String timeStamp) {
        if (recordListener == null) {return;}
        recordListener.updateTime(timeStamp);
    }


    /**
     * Start time of the current recording in milliseconds; the ticker subtracts it, so ticks
     * report about 1000, 2000, 3000 ms and so on.
     */
    private long previousTime = 0;

    @Override
    public void StateChanged(int status) {
        switch (status) {
            case 0:
                //录音开始，每秒通知一次已录制时长
                previousTime = System.currentTimeMillis();
                scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
                // The first tick comes one second after the start and then once a second. It runs
                // on the scheduler's own thread, so updateTime reaches the listener off the main
                // thread.
                scheduledThreadPoolExecutor.scheduleAtFixedRate(runnable, 1, 1, TimeUnit.SECONDS);//安排运行周期性任务。
                break;
            case 1:
                //录音结束
                notifyJsSuccess(filePath);
                break;
            case 2:
                notifyJsError("MSG_ERROR_GET_MIN_BUFFERSIZE");
                break;
            case 3:
                notifyJsError("MSG_ERROR_CREATE_FILE");
                break;
            case 4:
                notifyJsError("MSG_ERROR_REC_START");
                break;
            case 5:
                notifyJsError("MSG_ERROR_AUDIO_RECORD");
                break;
            case 6:
                notifyJsError("MSG_ERROR_AUDIO_ENCODE");
                break;
            case 7:
                notifyJsError("MSG_ERROR_WRITE_FILE");
                break;
            case 8:
                notifyJsError("MSG_ERROR_CLOSE_FILE");
                break;
        }
    }


    //每秒执行一次执行的方法
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long currentTimeLong1 = System.currentTimeMillis();
            notifyJsUpdateTime(String.valueOf(currentTimeLong1 - previousTime));
        }
    };


    interface RecordListener {
        void onSuccess(String url);
        void onError(String msg);
        void updateTime(String timeStamp);
    }
}
