/*
 * Records 16-bit mono PCM from the microphone on a background thread and streams it through
 * SimpleLame into an MP3 file at mFilePath. start() launches the thread that runs record(). That
 * loop reads half a second of samples at a time, encodes them unless paused, and writes the
 * encoded bytes. It ends when mIsRecording turns false or an error code is set. stop() clears the
 * flag and joins the thread, so the flush and close are done when it returns. Listeners hear
 * MSG_REC_STARTED once recording begins, and then either MSG_REC_STOPPED or the first error code.
 */
package com.veldatix.lame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the microphone through AudioRecord and encodes it to an MP3 file with SimpleLame (mono,
 * 32 kbit/s). Listeners get the state codes below; the file is complete when stop() returns.
 */
public class RecordToMp3 {
    /**
     * Codes passed to StateChanged. 0 marks the start; every path through record() ends by sending
     * exactly one of the others, either 1 for a normal stop or the code of the first failure.
     */
    public static final int MSG_REC_STARTED = 0;
    public static final int MSG_REC_STOPPED = 1;
    public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = 2;
    public static final int MSG_ERROR_CREATE_FILE = 3;
    public static final int MSG_ERROR_REC_START = 4;
    public static final int MSG_ERROR_AUDIO_RECORD = 5;
    public static final int MSG_ERROR_AUDIO_ENCODE = 6;
    public static final int MSG_ERROR_WRITE_FILE = 7;
    public static final int MSG_ERROR_CLOSE_FILE = 8;

    public interface RecordToMp3Listener {
        void StateChanged(int status);
    }

    private final String mFilePath;
    private final int mSampleRate;
    private final List<RecordToMp3Listener> mListeners = new ArrayList<RecordToMp3Listener>();
    /**
     * Volatile because start and stop write it on the caller's thread while the recording thread
     * reads it on every loop pass.
     */
    private volatile boolean mIsRecording = false;
    /**
     * While paused, reads still drain AudioRecord, but their samples are dropped instead of
     * encoded.
     */
    private volatile boolean mIsPaused = false;
    private Thread mThread;

    public RecordToMp3(String filePath, int sampleRate) {
        mFilePath = filePath;
        mSampleRate = sampleRate;
    }

    public void addListener(RecordToMp3Listener listener) {
        mListeners.add(listener);
    }

    public String getFileName() {
        return mFilePath;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    public void pause() {
        mIsPaused = true;
    }

    public void resume() {
        mIsPaused = false;
    }

    /**
     * Shares this lock with stop's block, so a second start cannot launch a second thread while
     * one is recording. It clears the pause so a new recording doesn't begin muted.
     */
    public synchronized void start() {
        if (mIsRecording) {
            return;
        }
        mIsRecording = true;
        mIsPaused = false;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
                // Runs after failures too, so isRecording() turns false and start() can be called
                // again.
                mIsRecording = false;
            }
        });
        mThread.start();
    }

    /** Ends the recording and waits until the file is written and closed. */
    public void stop() {
        Thread thread;
        synchronized (this) {
            mIsRecording = false;
            thread = mThread;
            mThread = null;
        }
        // Skips the join when stop is called on the recording thread itself, for example from a
        // listener, since joining itself would wait forever.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; stop then returns without waiting for the file to
                // be finished.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void notifyState(int status) {
        // Iterates a copy, so a listener added during a callback (callbacks run on the recording
        // thread) doesn't break the loop.
        for (RecordToMp3Listener listener : new ArrayList<RecordToMp3Listener>(mListeners)) {
            listener.StateChanged(status);
        }
    }

    private void record() {
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize < 0) {
            notifyState(MSG_ERROR_GET_MIN_BUFFERSIZE);
            return;
        }
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
        short[] buffer = new short[mSampleRate / 2];
        // Room for one read's encoder output: 7200 + 1.25 × samples, e.g. 7200 + 27562.5 = 34762
        // bytes for the 22050 samples read at 44100 Hz.
        byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 1.25)];
        FileOutputStream output;
        try {
            output = new FileOutputStream(mFilePath);
        } catch (IOException e) {
            audioRecord.release();
            notifyState(MSG_ERROR_CREATE_FILE);
            return;
        }
        SimpleLame.init(mSampleRate, 1, mSampleRate, 32);
        // -1 means no error. Any code set below ends the loop and is reported instead of
        // MSG_REC_STOPPED.
        int error = -1;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            error = MSG_ERROR_REC_START;
        }
        if (error < 0) {
            notifyState(MSG_REC_STARTED);
        }
        while (error < 0 && mIsRecording) {
            int readSize = audioRecord.read(buffer, 0, buffer.length);
            // A negative count is an AudioRecord error; a read of zero just loops again.
            if (readSize < 0) {
                error = MSG_ERROR_AUDIO_RECORD;
            } else if (readSize > 0 && !mIsPaused) {
                int encResult = SimpleLame.encode(buffer, buffer, readSize, mp3buffer);
                if (encResult < 0) {
                    error = MSG_ERROR_AUDIO_ENCODE;
                } else if (!write(output, mp3buffer, encResult)) {
                    error = MSG_ERROR_WRITE_FILE;
                }
            }
        }
        // Flushes the encoder's last frames only when nothing has failed.
        if (error < 0 && !write(output, mp3buffer, SimpleLame.flush(mp3buffer))) {
            error = MSG_ERROR_WRITE_FILE;
        }
        try {
            output.close();
        } catch (IOException e) {
            if (error < 0) {
                error = MSG_ERROR_CLOSE_FILE;
            }
        }
        SimpleLame.close();
        // Stops only if startRecording took effect; release follows on every path.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        audioRecord.release();
        notifyState(error < 0 ? MSG_REC_STOPPED : error);
    }

    private static boolean write(FileOutputStream output, byte[] data, int length) {
        try {
            if (length > 0) {
                output.write(data, 0, length);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
