/*
 * Tests MicTalkFragment and AudioRecordService end to end on Robolectric's audio shadows. A
 * scripted mic fills each read with seeded noise, or with a 440 Hz tone of peak 1000, as
 * little-endian 16-bit samples, and it remembers the audio source each AudioRecord asked for. A
 * speaker listener records every AudioTrack write's byte count, peak and attributes, and whether
 * the car's outside channel was open at that moment. Page clicks only queue service intents, so
 * the tests take each one with nextService, feed it to a ServiceController by hand, and wait for
 * the audio threads with waitFor.
 */
package com.raldedex.gcszs.ui;

import static com.raldedex.gcszs.ui.MirrorPageTest.idle;
import static com.raldedex.gcszs.ui.MirrorPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.audio.AudioBusyFlag;
import com.raldedex.gcszs.audio.CarPlatform;
import com.raldedex.gcszs.audio.ChannelManager;
import com.raldedex.gcszs.service.AudioRecordService;
import com.raldedex.gcszs.util.StorageUtil;

import java.io.File;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.car.CarState;

/** The shout page (MicTalkFragment) with AudioRecordService, the car stand-in, and Robolectric's mic and speaker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class ShoutPageJobsTest {

    private Application app;
    private AppCompatActivity activity;
    private MicTalkFragment fragment;
    private View page;
    /** The mic hears noise (speech-like) or a 440 Hz tone of this peak; the source the last AudioRecord was built with. */
    private static final int MIC_PEAK = 1000;
    /**
     * These fields are volatile because the audio thread reads them or writes them while the test
     * thread sets or checks them.
     */
    private volatile boolean micTone = false;
    private volatile int micSource = -1;
    /**
     * This mic source is handed to every AudioRecord, and it is read on the recording thread.
     */
    private final ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
        // The fixed seed gives the same noise on every run.
        private final Random noise = new Random(6);
        // n counts samples across reads, so the tone's phase carries on from one buffer to the
        // next.
        private long n;

        @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
            sleep(10);   // a mic blocks until a frame is there; 10 ms keeps the test short
            // The loop steps 2 bytes at a time and skips a trailing odd byte. At 16 kHz a 440 Hz
            // cycle spans about 36 samples.
            for (int i = off; i + 1 < off + len; i += 2, n++) {
                // For noise, nextInt(2001) minus 1000 spans -1000 to 1000 inclusive.
                int v = micTone ? (int) (MIC_PEAK * Math.sin(2 * Math.PI * 440 * n / 16000.0))
                        : noise.nextInt(2 * MIC_PEAK + 1) - MIC_PEAK;
                // The low byte is written first and then the high byte, giving little-endian
                // 16-bit PCM.
                b[i] = (byte) v;
                b[i + 1] = (byte) (v >> 8);
            }
            // The whole request is reported as read, so the reader never sees a short read.
            return len;
        }
    };
    private ServiceController<AudioRecordService> service;
    /**
     * Bytes are counted across all tracks, and tests reset the count with set(0).
     */
    private final AtomicInteger written = new AtomicInteger();
    private volatile int lastPeak;
    private volatile AudioAttributes lastAttributes;
    private volatile boolean writtenWithChannelOpen;
    /**
     * Called for each AudioTrack write on the audio thread, which is why the fields it sets are
     * volatile or atomic.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        lastAttributes = track.getAudioAttributes();
        // The value is OR-ed, so a single write made while the channel was open keeps it true for
        // the rest of the test.
        writtenWithChannelOpen |= channelOpen();
        int max = 0;
        // Each sample is rebuilt from two bytes, with the low byte masked to stop sign extension.
        // For bytes 0x10 and 0x27 the sample is 10000.
        for (int i = 0; i + 1 < data.length; i += 2) max = Math.max(max, Math.abs((short) ((data[i + 1] << 8) | (data[i] & 0xFF))));
        lastPeak = max;
        written.addAndGet(data.length);
    };

    @Before
    public void openPage() {
        app = RuntimeEnvironment.getApplication();
        CarState.clear();
        CarState.registerAutoService();
        ReflectionHelpers.setStaticField(ChannelManager.class, "sInstance", null);   // it keeps the first test's Context
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // StorageUtil keeps the folder it picked for the process; each Robolectric test has fresh storage
        StorageUtil.writableDir(app, "recordings").mkdirs();
        // Every AudioRecord built from now on gets the same mic and records its audio source.
        ShadowAudioRecord.setSourceProvider(record -> {
            micSource = record.getAudioSource();
            return mic;
        });
        // The listener is registered on the shadow class, so closePage removes it again.
        ShadowAudioTrack.addAudioDataListener(speaker);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new MicTalkFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        page = fragment.requireView();
    }

    @After
    public void closePage() {
        if (service != null) service.destroy();   // a failed test still stops the audio thread
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private Intent nextService(String action) {
        // Takes the oldest started-service intent not yet taken. When a click started nothing, i
        // is null and the test fails.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(action, i.getAction());
        return i;
    }

    /** The hail stream is a car stream type; the track's attributes are what that legacy stream maps to. */
    private AudioAttributes hailAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(CarPlatform.getHailStream(app)).build();
    }

    private boolean channelOpen() {
        // True only when CarState holds exactly the Integer 1. A null or any other value counts as
        // closed.
        return Integer.valueOf(1).equals(CarState.get(CarPlatform.getOutsideDevice(app), CarPlatform.getOutsideFeatureId(app)));
    }

    private void touch(View v, int action) {
        // A single event at (1, 1) with zero times is enough for the button's touch listener.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void shoutTapAndHoldRunTheMicThroughTheCarsOutsideChannel() {
        View button = page.findViewById(R.id.btn_mic_talk);
        // In tap mode one click queues the start and shows the countdown.
        button.performClick();
        Intent start = nextService(AudioRecordService.ACTION_START_REAL_TIME);
        assertEquals(View.VISIBLE, page.findViewById(R.id.talk_countdown).getVisibility());
        // 10 s of looper time takes the countdown from 60 to 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("50", text(R.id.talk_countdown_num));
        page.findViewById(R.id.talk_countdown).performClick();   // tap the countdown: back to 60 s
        idle();
        assertEquals("60", text(R.id.talk_countdown_num));

        // The service runs only once it is built from the queued intent. Only then are the outside
        // channel and the busy text checked.
        service = Robolectric.buildService(AudioRecordService.class, start).create().startCommand(0, 1);
        assertTrue(channelOpen());
        assertTrue(AudioBusyFlag.describe(app).startsWith("正在喊话"));
        // More than 8192 bytes must reach the speaker first, so lastPeak and lastAttributes come
        // from actual playback.
        waitFor(() -> written.get() > 8192);
        assertEquals(hailAttributes(), lastAttributes);
        assertTrue(lastPeak > 2000);   // default gain 4 on a 1000 peak

        WaveformView wave = page.findViewById(R.id.mic_waveform);
        assertEquals(View.VISIBLE, wave.getVisibility());
        // The waveform is laid out and drawn onto a 400 by 100 bitmap so the shadow canvas records
        // its text. The first text drawn is the level in dB.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        wave.layout(0, 0, 400, 100);
        wave.draw(canvas);
        assertTrue(shadowOf(canvas).getDrawnTextEvent(0).text.matches("电平: -\\d+\\.\\d dB.*"));

        button.performClick();
        // The second click queues the stop. service is then set to null so closePage does not
        // destroy it again.
        service.withIntent(nextService(AudioRecordService.ACTION_STOP_REAL_TIME)).startCommand(0, 2);
        service = null;
        assertFalse(channelOpen());
        assertEquals("未在喊话", AudioBusyFlag.describe(app));
        assertEquals(View.INVISIBLE, wave.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.talk_countdown).getVisibility());

        // In hold mode a press starts and a release stops, and no countdown is shown.
        page.findViewById(R.id.btn_mode_hold).performClick();
        touch(button, MotionEvent.ACTION_DOWN);
        nextService(AudioRecordService.ACTION_START_REAL_TIME);
        assertEquals(View.GONE, page.findViewById(R.id.talk_countdown).getVisibility());
        touch(button, MotionEvent.ACTION_UP);
        nextService(AudioRecordService.ACTION_STOP_REAL_TIME);
    }

    @Test
    public void leavingThePageMidShoutEndsTheShoutAndItsCountdown() {
        page.findViewById(R.id.btn_mic_talk).performClick();
        service = Robolectric.buildService(AudioRecordService.class,
                nextService(AudioRecordService.ACTION_START_REAL_TIME)).create().startCommand(0, 1);
        waitFor(() -> written.get() > 8192);
        // Removing the fragment, as a tab change does, must itself queue the stop intent.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();   // another tab
        service.withIntent(nextService(AudioRecordService.ACTION_STOP_REAL_TIME)).startCommand(0, 2);
        service = null;
        assertEquals("未在喊话", AudioBusyFlag.describe(app));
        assertFalse(channelOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));   // the 60 s limit finds no page
    }

    @Test
    public void myVoiceIsRecordedAndPlayedBackOnceOrLoopingOnTheHailStream() {
        page.findViewById(R.id.btn_record).performClick();
        assertEquals("■ 停止录音", text(R.id.btn_record));
        // 200 ms of real time lets the recording thread write samples before the stop.
        sleep(200);
        page.findViewById(R.id.btn_record).performClick();
        idle();
        File mine = new File(StorageUtil.writableDir(app, "recordings"), "my_voice.pcm");
        long size = mine.length();
        assertTrue(size > 0);

        page.findViewById(R.id.btn_play_record).performClick();
        // Playback runs on another thread, and the label returns to play when it ends.
        waitFor(() -> text(R.id.btn_play_record).equals("▶ 播放录音"));
        assertTrue(writtenWithChannelOpen);   // played while the outside channel was open
        // A single playback writes exactly the file's bytes, so the speaker count equals the file
        // size.
        assertEquals(size, written.get());
        assertEquals(hailAttributes(), lastAttributes);
        assertFalse(channelOpen());

        page.findViewById(R.id.btn_loop_record).performClick();
        assertEquals("循环中", text(R.id.btn_loop_text));
        written.set(0);
        page.findViewById(R.id.btn_play_record).performClick();
        // More than three times the file size shows that playback kept looping past three passes.
        waitFor(() -> written.get() > 3 * size);
        // A second click stops the loop, and the channel closes with it.
        page.findViewById(R.id.btn_play_record).performClick();
        assertEquals("▶ 播放录音", text(R.id.btn_play_record));
        assertFalse(channelOpen());
    }

    @Test
    public void micSettingsAreKeptAndUsedByTheNextShout() {
        micTone = true;
        SeekBar gain = page.findViewById(R.id.mic_gain_seek);
        // The listener is called directly with fromUser true, and progress 90 is shown as 10.0x.
        shadowOf(gain).getOnSeekBarChangeListener().onProgressChanged(gain, 90, true);   // dragged to 10x
        assertEquals("10.0x", text(R.id.mic_gain_text));
        SeekBar gate = page.findViewById(R.id.noise_gate_seek);
        shadowOf(gate).getOnSeekBarChangeListener().onProgressChanged(gate, 0, true);    // echo removal off
        assertEquals("关闭", text(R.id.noise_gate_text));
        page.findViewById(R.id.btn_mic_source).performClick();                              // auto -> 普通麦
        page.findViewById(R.id.btn_mic_source).performClick();                              // -> 通话麦
        assertEquals("通话麦", text(R.id.mic_source_text));
        assertEquals("voice", AudioRecordService.getMicSourceMode(app));

        page.findViewById(R.id.btn_mic_talk).performClick();
        service = Robolectric.buildService(AudioRecordService.class,
                nextService(AudioRecordService.ACTION_START_REAL_TIME)).create().startCommand(0, 1);
        waitFor(() -> written.get() > 8192);
        // The mode saved by the page reaches the next AudioRecord as VOICE_COMMUNICATION.
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, micSource);
        // With the tone on, the output peak must lie within 600 of 10000.
        assertEquals(10000, lastPeak, 600);   // 1000 × 10, gate and notch off
        page.findViewById(R.id.btn_mic_talk).performClick();
        service.withIntent(nextService(AudioRecordService.ACTION_STOP_REAL_TIME)).startCommand(0, 2);
        service = null;
    }

    @Test
    public void supportDialogOpensFromItsButton() {
        page.findViewById(R.id.btn_support_mic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    private Intent recording(String action, File to) {
        return new Intent(action).putExtra(AudioRecordService.EXTRA_SAVE_PATH, to.getPath());
    }

    @Test
    public void aRecordingMadeDuringAShoutLeavesTheShoutRunning() {
        // The service is started directly from an intent, with no page click involved.
        service = Robolectric.buildService(AudioRecordService.class,
                new Intent(AudioRecordService.ACTION_START_REAL_TIME)).create().startCommand(0, 1);
        waitFor(() -> written.get() > 8192);
        File to = new File(StorageUtil.writableDir(app, "recordings"), "during_shout.pcm");
        // Recording start and stop go to the same running service while the shout goes on.
        service.withIntent(recording(AudioRecordService.ACTION_START_RECORDING, to)).startCommand(0, 2);
        sleep(200);
        service.withIntent(recording(AudioRecordService.ACTION_STOP_RECORDING, to)).startCommand(0, 3);
        assertTrue(to.length() > 0);
        int before = written.get();
        // The speaker receives 8192 more bytes after the recording stops, showing the shout still
        // runs.
        waitFor(() -> written.get() > before + 8192);
    }

    /** A mic the system will not open (no record permission, or another app holds it) until {@code refuse} clears. */
    @org.robolectric.annotation.Implements(android.media.AudioRecord.class)
    public static class ShadowRefusingMic {
        static volatile boolean refuse;
        @org.robolectric.annotation.Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) { return 4096; }
        @org.robolectric.annotation.Implementation
        protected int native_setup(Object a, Object b, int[] rate, int c, int d, int e, int f, int[] session,
                android.os.Parcel source, long g, int h, int i) { return refuse ? -1 : 0; }
    }

    @Test
    @Config(shadows = ShadowRefusingMic.class)
    public void aRecordingTheMicRefusesLetsTheNextStartRecord() {
        // The first start meets a refused mic and must leave no file. Clearing refuse before the
        // second start shows that the service can record again.
        ShadowRefusingMic.refuse = true;
        File first = new File(StorageUtil.writableDir(app, "recordings"), "refused.pcm");
        File second = new File(StorageUtil.writableDir(app, "recordings"), "allowed.pcm");
        service = Robolectric.buildService(AudioRecordService.class,
                recording(AudioRecordService.ACTION_START_RECORDING, first)).create().startCommand(0, 1);
        ShadowRefusingMic.refuse = false;
        service.withIntent(recording(AudioRecordService.ACTION_START_RECORDING, second)).startCommand(0, 2);
        // The test waits for the second file to appear, then checks that the refused one was never
        // created.
        waitFor(second::exists);
        assertFalse(first.exists());
    }
}
