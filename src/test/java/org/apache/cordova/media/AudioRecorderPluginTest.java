/*
 * Drives AudioRecorderPlugin through PluginCalls with Robolectric's AudioRecord shadow fed by a
 * synthetic source, then decodes the resulting MP3 with JLayer to check its format, length and
 * loudness. setUp grants the recording and storage permissions, installs a 440 Hz sine source
 * paced like real capture, and starts a host. tearDown resets the AudioRecorder singleton and
 * clears the source so that recording state doesn't carry into the next test. finalAnswer waits
 * for the first answer without keepCallback, because the start answer and the periodic time
 * answers are kept open and only the last answer closes the call.
 */
package org.apache.cordova.media;

import android.Manifest;
import android.app.Application;
import android.media.AudioRecord;
import android.net.Uri;

import com.veldatix.ebagteacher.Idle;
import com.veldatix.ebagteacher.PluginCalls;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the JNI encoder binds to one class loader per JVM: same sandbox (graphics mode) as S8sEditorTest
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioRecorderPluginTest {
    private PluginCalls.Host host;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the microphone: a 440 Hz tone delivered at the pace of a real one (22050 samples a second)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter persists across reads so the sine wave continues smoothly from
            // one buffer into the next.
            long n = 0;

            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // The amplitude of 8000 is what the later peak check (between 4000 and 12000)
                // expects. For example, n = 0 gives 0, and n near 12.5, a quarter period of 440 Hz
                // at 22050 samples a second, gives close to 8000.
                for (int i = 0; i < size; i++, n++) buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 22050.0));
                // Sleeping size/22050 seconds (100 ms for 2205 samples) ties the recorded length
                // to wall-clock time. An interrupted read returns 0 samples.
                try { Thread.sleep(size * 1000L / 22050); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        host = PluginCalls.startHost();
    }

    @After
    public void tearDown() {
        // Resets the shared instance so that a recording left running or failed can't block the
        // next test's start.
        AudioRecorder.getInstance().reset();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startAndStopLeaveAnMp3WhosePathsAreAnswered() throws Exception {
        List<PluginResult> start = PluginCalls.exec(host, "AudioRecorderPlugin", "startRecord", "[0]");
        assertEquals("{\"type\":\"startRecord\",\"value\":\"success\"}", start.get(0).getStrMessage());
        // Records about 1.5 s of tone at real pace; the duration check below requires more than 1
        // s and less than 3 s.
        Thread.sleep(1500);
        // a second start while recording is refused
        List<PluginResult> again = PluginCalls.exec(host, "AudioRecorderPlugin", "startRecord", "[0]");
        // The refusal is read from the last answer of the second call.
        assertEquals(PluginResult.Status.ERROR.ordinal(), again.get(again.size() - 1).getStatus());
        JSONObject answer = finalAnswer(PluginCalls.exec(host, "AudioRecorderPlugin", "stopRecord", "[]"));
        // localPath is a URI whose path part names the MP3 on disk. That file name must equal
        // resourceName and must end the cdvfile cordovaPath under recordtemp.
        File mp3 = new File(Uri.parse(answer.getString("localPath")).getPath());
        assertEquals(mp3.getName(), answer.getString("resourceName"));
        assertTrue(answer.getString("cordovaPath").matches("cdvfile://localhost/.*/recordtemp/" + mp3.getName()));
        // The answer to stopRecord has no type field, unlike the final answer of a recording that
        // ends without a stop call.
        assertTrue(!answer.has("type"));

        // its frames decode: mono 22050 Hz, over a second of the tone
        Bitstream bitstream = new Bitstream(new FileInputStream(mp3));
        Decoder decoder = new Decoder();
        float ms = 0;
        int peak = 0;
        // Reads frames until readFrame returns null, and calls closeFrame after each decoded frame
        // so the bitstream moves on.
        for (Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
            assertEquals(22050, out.getSampleFrequency());
            assertEquals(1, out.getChannelCount());
            for (int i = 0; i < out.getBufferLength(); i++) peak = Math.max(peak, Math.abs(out.getBuffer()[i]));
            // Adding up each frame's duration gives the stream's total length in milliseconds.
            ms += h.ms_per_frame();
        }
        assertTrue("duration " + ms, ms > 1000 && ms < 3000);
        assertTrue("peak " + peak, peak > 4000 && peak < 12000);
        // asked for a duration without a path, MediaPlayerHandler answers its error
        PluginResult noPath = PluginCalls.exec(host, "MediaPlayerHandler", "getAudioDuration", "[]").get(0);
        assertEquals("error", noPath.getStrMessage());
    }

    @Test
    public void theLimitStopsTheRecordingByItself() throws Exception {
        // With argument 1, the call ends without any stopRecord call. Its final answer has the
        // type stopRecord and points at a non-empty file.
        JSONObject last = finalAnswer(PluginCalls.exec(host, "AudioRecorderPlugin", "startRecord", "[1]"));
        assertEquals("stopRecord", last.getString("type"));
        assertTrue(new File(Uri.parse(last.getString("localPath")).getPath()).length() > 0);
    }

    @Test
    public void aRecordingThatFailedLetsTheNextOneStart() throws Exception {
        // Replaces the tone installed in setUp with a source whose every read fails with
        // ERROR_INVALID_OPERATION.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        List<PluginResult> failed = PluginCalls.exec(host, "AudioRecorderPlugin", "startRecord", "[0]");
        // Waits until the last answer no longer keeps the callback, meaning the call has ended.
        Idle.waitFor(() -> !failed.isEmpty() && !failed.get(failed.size() - 1).getKeepCallback());
        assertEquals("MSG_ERROR_AUDIO_RECORD", failed.get(failed.size() - 1).getStrMessage());
        // Once the failing source is cleared, the next start's first answer must be the success
        // message, showing the failure left nothing that blocks a new recording.
        ShadowAudioRecord.clearSource();
        List<PluginResult> next = PluginCalls.exec(host, "AudioRecorderPlugin", "startRecord", "[0]");
        assertEquals("{\"type\":\"startRecord\",\"value\":\"success\"}", next.get(0).getStrMessage());
    }

    /** The answer that ends the call, after the kept ones (start, time ticks). */
    private static JSONObject finalAnswer(List<PluginResult> answers) throws Exception {
        // Allows six seconds overall. Each round waits up to 100 ms for one more answer, then
        // checks whether the newest answer still keeps the callback. On timeout the last answer is
        // parsed anyway, and an empty list throws.
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end && (answers.isEmpty() || answers.get(answers.size() - 1).getKeepCallback())) {
            PluginCalls.await(answers, answers.size() + 1, 100);
        }
        return new JSONObject(answers.get(answers.size() - 1).getStrMessage());
    }
}
