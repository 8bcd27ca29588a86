/*
 * Runs as a foreground service that does two separate audio jobs on request: it records the
 * microphone to a raw PCM file on its own thread, and it runs a live shout path that reads the mic
 * at 16 kHz, filters it and plays it on the vehicle's external-speaker stream. onStartCommand
 * dispatches the four start and stop actions. Each start checks and sets a volatile flag under
 * recordingLock, and its worker loop polls that flag. Each stop clears the flag, waits up to a
 * second for the worker, then releases resources. The shout path opens the external channel before
 * choosing a microphone and closes it again on both the failure and the stop paths. While
 * shouting, each block's level is broadcast within the app package for a meter.
 */
package com.raldedex.gcszs.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.raldedex.gcszs.audio.AvasPlayer;
import com.raldedex.gcszs.audio.BydAutoBridge;
import com.raldedex.gcszs.audio.CarPlatform;
import com.raldedex.gcszs.audio.ChannelManager;
import com.raldedex.gcszs.audio.HighPassBiquad;
import com.raldedex.gcszs.audio.LowPassBiquad;
import com.raldedex.gcszs.audio.NoiseGate;
import com.raldedex.gcszs.audio.ProfileManager;
import com.raldedex.gcszs.audio.SquealNotch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 音频录制服务
 */
public class AudioRecordService extends Service {

    private static final String TAG = "AudioRecordService";
    // 比亚迪内置麦克风设备名称
    private static final String BYD_MIC_ADDRESS = "COM_BYD_AUDIO_BUILTIN_MIC_ECNR";
    /**
     * onStartCommand acts only on these four actions; any other action, or a missing one, is
     * ignored.
     */
    public static final String ACTION_START_REAL_TIME = "com.raldedex.gcszs.START_REAL_TIME";
    public static final String ACTION_STOP_REAL_TIME = "com.raldedex.gcszs.STOP_REAL_TIME";
    public static final String ACTION_START_RECORDING = "com.raldedex.gcszs.START_RECORDING";
    public static final String ACTION_STOP_RECORDING = "com.raldedex.gcszs.STOP_RECORDING";
    /** 实时麦克风电平广播，extra "amp" = 本块平均振幅×3 */
    public static final String ACTION_MIC_LEVEL = "com.raldedex.gcszs.MIC_LEVEL";
    public static final String EXTRA_AMP = "amp";
    /** 噪声门处理返回的电平（dB），噪声门未启用时为 -90 */
    public static final String EXTRA_GATE_DB = "gate_db";
    /**
     * Read only with ACTION_START_RECORDING; when it is absent, the file gets a timestamped name
     * in a writable recordings directory.
     */
    public static final String EXTRA_SAVE_PATH = "save_path";

    private static final String CHANNEL_ID = "audio_record_channel";
    private static final int NOTIFICATION_ID = 1001;

    // 车外通道的占用者标识
    private static final String OWNER_HAIL = "实时喊话";

    /**
     * Recorder of the shout path only. startRealTimeVoice writes it, the playback thread reads it,
     * and stopRealTimeVoice releases and nulls it after joining that thread.
     */
    private AudioRecord audioRecord;
    /**
     * Output track of the shout path. rebuildAudioTrack may replace it from the playback thread,
     * and the playback loop stops once it is null.
     */
    private AudioTrack audioTrack;
    /**
     * Both flags are set under recordingLock to reject a second start. The worker loops read them
     * without the lock, so volatile is what lets a running loop see a stop.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isRealTimeMode = false;
    /** AudioTrack 输出缓冲字节数（underrun 时自动加大） */
    private int trackBufBytes = 2048;
    /** 上次见到的输出 underrun 计数，负数=未初始化。 */
    private int lastUnderrunCount = -1;
    private LowPassBiquad lowPass;
    private HighPassBiquad highPass;
    /** 噪声门（阈值取自 noise_gate_db）。 */
    private NoiseGate noiseGate;
    /** 啸叫陷波（自适应窄带陷波）。 */
    private SquealNotch squealNotch;
    private AvasPlayer avas;
    private Thread recordingThread;
    private Thread playbackThread;
    /**
     * Guards only the check-and-set of the two mode flags; the workers and the resource fields are
     * not accessed under it.
     */
    private final Object recordingLock = new Object();
    /**
     * Overwritten from the intent at every recording start, so a start without the extra gets a
     * freshly generated name rather than the previous path.
     */
    private String saveFilePath;

    /** 麦克风优先级（用户偏好）："auto" 自动、"mic" 普通麦/MIC1、"voice" 通话麦/VOICE_COMMUNICATION、"camcorder" 录像麦。 */
    public static final String PREF_MIC_SOURCE = "hail_mic_source";

    @Override
    public void onCreate() {
        super.onCreate();
        avas = new AvasPlayer(this);
        createNotificationChannel();
        // The channel created on the line above must exist before this notification refers to it.
        // The service is foreground from creation onward, and nothing in this class calls
        // stopForeground.
        startForeground(NOTIFICATION_ID, createNotification("录音服务运行中"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart by the system delivers a null intent, so after a restart nothing runs
        // until a new action arrives.
        if (intent == null) return START_STICKY;
        String action = intent.getAction();
        if (action == null) return START_STICKY;

        switch (action) {
            case ACTION_START_RECORDING:
                // getStringExtra gives null when the extra is missing, and startRecording then
                // generates a path.
                saveFilePath = intent.getStringExtra(EXTRA_SAVE_PATH);
                startRecording();
                break;
            case ACTION_STOP_RECORDING:
                stopRecording();
                break;
            case ACTION_START_REAL_TIME:
                // 每次开始喊话前都从磁盘重新同步路由与配置
                try { BydAutoBridge.syncRouteFromFile(this); } catch (Throwable ignored) {}
                try { ProfileManager.get().syncProfileIdFromDisk(this); } catch (Throwable ignored) {}
                try { ProfileManager.get().reloadProfilesFromDisk(this); } catch (Throwable ignored) {}
                startRealTimeVoice();
                break;
            case ACTION_STOP_REAL_TIME:
                stopRealTimeVoice();
                break;
        }

        return START_STICKY;
    }

    /**
     * 开始录音（保存到文件）
     */
    private void startRecording() {
        // The check and the set share the lock, so two quick starts cannot both pass; the second
        // one returns here.
        synchronized (recordingLock) {
            if (isRecording) return;
            isRecording = true;
        }

        // Minimum buffer for 44.1 kHz mono 16-bit. The same size is used for the recorder and for
        // each read, so every file write is at most this many bytes.
        int bufferSize = AudioRecord.getMinBufferSize(
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        // File recording keeps its recorder to itself; the audioRecord field is the shout's.
        final AudioRecord fileRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                44100,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );
        // Without the record permission, or with the mic taken, the recorder is not initialized;
        // the start then ends here, so a later start can try again.
        if (fileRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            fileRecord.release();
            isRecording = false;
            return;
        }

        if (saveFilePath == null) {
            // The file holds raw 44.1 kHz mono 16-bit samples with no header, so a player must be
            // given those parameters separately.
            saveFilePath = new File(
                    com.raldedex.gcszs.util.StorageUtil.writableDir(this, "recordings"),
                    "voice_" + System.currentTimeMillis() + ".pcm"
            ).getAbsolutePath();
        }

        final File saveFile = new File(saveFilePath);
        saveFile.getParentFile().mkdirs();

        // The thread owns fileRecord from start to release. stopRecording only clears the flag and
        // waits, so the recorder is stopped and released here once the loop ends.
        recordingThread = new Thread(() -> {
            fileRecord.startRecording();

            // FileOutputStream truncates any existing file at this path.
            try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                byte[] buffer = new byte[bufferSize];

                // The flag is polled after each read, so a stop takes effect within about one
                // buffer of audio. Reads that return zero or a negative error code write nothing.
                while (isRecording) {
                    int bytesRead = fileRecord.read(buffer, 0, bufferSize);
                    if (bytesRead > 0) {
                        fos.write(buffer, 0, bytesRead);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "录音写入失败", e);
            }

            fileRecord.stop();
            fileRecord.release();
        });

        recordingThread.start();
        Log.d(TAG, "录音已开始，保存至: " + saveFile.getAbsolutePath());
    }

    /**
     * 停止录音
     */
    private void stopRecording() {
        synchronized (recordingLock) {
            isRecording = false;
        }

        if (recordingThread != null) {
            try {
                // Waits at most one second. If the thread is still running, the field is dropped
                // anyway, and the thread later stops and releases its own recorder.
                recordingThread.join(1000);
            } catch (InterruptedException ignored) {}
            recordingThread = null;
        }

        Log.d(TAG, "录音已停止");
    }

    /**
     * 开始实时语音输出（在比亚迪车外喇叭播放）
     */
    private void startRealTimeVoice() {
        // The busy flag is set under the same lock as the mode flag, and both paths that clear
        // isRealTimeMode also clear the busy flag.
        synchronized (recordingLock) {
            if (isRealTimeMode) return;
            isRealTimeMode = true;
            // 置喊话标记
            com.raldedex.gcszs.audio.AudioBusyFlag.setShouting(this, true);
        }

        // 1) 打开车外通道
        {
            // The channel is opened before any mic is tried, so the failure path below must close
            // it again with the same owner tag.
            String openRes = com.raldedex.gcszs.audio.ChannelManager.get().open(this, OWNER_HAIL);
            com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-打开车外通道",
                    com.raldedex.gcszs.audio.ChannelManager.actionDesc(this, true) + "  " + openRes);
            Log.d(TAG, "车外通道已开（" + CarPlatform.getPlatformLabel(this) + "）");
        }

        // 2) 采音：优先用用户设置的麦克风设备，否则按偏好构建的音源链逐条尝试，初始化失败自动换下一条。
        int sampleRate = 16000;
        // 帧大小：SharedPreferences "hail_frame_bytes"（read/write 共用，默认 2048≈64ms），限幅 1024~4096 字节。
        int frameBytes = 2048;
        try {
            frameBytes = getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                    .getInt("hail_frame_bytes", 2048);
        } catch (Throwable ignored) {}
        // Clamp example: a stored 512 becomes 1024 and 8000 becomes 4096. At 16 kHz mono 16-bit
        // one millisecond is 32 bytes, so the default 2048 is 64 ms.
        frameBytes = Math.max(1024, Math.min(4096, frameBytes));
        int minRecordBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The record buffer holds at least two frames and at least 4096 bytes, unless the platform
        // minimum is larger. The default 2048-byte frame gives 4096, a 4096-byte frame gives 8192,
        // and a non-positive minimum (an error code) is replaced by the frame size.
        int recordBufferSize = Math.max(4096, Math.max(minRecordBytes > 0 ? minRecordBytes : frameBytes, frameBytes * 2));
        AudioRecord record = null;
        String micName;
        // 用户设置的指定麦优先；创建失败才回退到下面的自动链。
        org.json.JSONObject userPref = com.raldedex.gcszs.ui.MicSetupDialog.readPref(this);
        if (userPref != null) {
            record = createRecordWithDevice(sampleRate, recordBufferSize, userPref);
        }
        if (record == null) {
            micName = "";
            // The chain starts with the preferred source and lists each other source once. The
            // first recorder that reaches STATE_INITIALIZED is kept in the field and ends the
            // loop.
            int[] mics = buildMicSourceChain();
            for (int i = 0; i < mics.length; i++) {
                int m = mics[i];
                AudioRecord r = null;
                // Construction can throw instead of returning an uninitialized recorder, so both
                // outcomes count as a failed source.
                try { r = new AudioRecord(m, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize); }
                catch (Throwable ignored) { r = null; }
                if (r != null && r.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord = r;
                    micName = micSourceName(m);
                    break;
                }
                // Each failed recorder is released before the next attempt, so it does not keep
                // holding the input.
                if (r != null) { try { r.release(); } catch (Throwable ignored) {} }
                if (i + 1 < mics.length) {
                    com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-初始化麦克风",
                            micSourceName(m) + " 初始化不可用，自动换 " + micSourceName(mics[i + 1]));
                }
            }
            // Reaching here means every source in the chain failed. The mode and busy flags are
            // reset and the channel is closed, so a later start can try again.
            if (audioRecord == null) {
                com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-初始化麦克风",
                        "三条采音线路都初始化失败（可能无录音权限、或输入源全部不可用，buffer=" + recordBufferSize + "）");
                Log.e(TAG, "三条采音线路都初始化失败");
                // 初始化失败：复位喊话标记并关回车外通道
                {
                    isRealTimeMode = false;
                    com.raldedex.gcszs.audio.AudioBusyFlag.setShouting(this, false);
                    String rollback = com.raldedex.gcszs.audio.ChannelManager.get().close(this, OWNER_HAIL);
                    // An empty close result is not logged.
                    if (!rollback.isEmpty()) {
                        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-关闭车外通道",
                                com.raldedex.gcszs.audio.ChannelManager.actionDesc(this, false) + "  " + rollback + " 初始化失败回滚关闭");
                    }
                }
                return;
            }
            Log.d(TAG, "采音线路=" + micName + "（用户偏好=" + getMicSourceMode(this) + "）");
            // With a null address only the fixed built-in device address is searched. This runs
            // only for the automatic chain, because a user-chosen device already has its preferred
            // device set.
            trySetMicPreference(audioRecord, null);
        } else {
            audioRecord = record;
            // Example: a pref with id 12 and address x is described as id=12/x; a missing id or an
            // empty address drops that part.
            String deviceDesc = (userPref.has("id") ? "id=" + userPref.optInt("id") : "")
                    + (userPref.optString("address", "").isEmpty() ? "" : "/" + userPref.optString("address"));
            micName = "用户设置线路(" + deviceDesc + ")";
            com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-初始化麦克风",
                    "已按用户设置使用麦克风设备 " + deviceDesc);
        }

        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-初始化麦克风",
                "AudioRecord(" + micName + ", " + sampleRate + "Hz, MONO, PCM16, buffer="
                        + recordBufferSize + ") 初始化成功");

        // 软件处理链：高通、低通、噪声门与啸叫陷波。
        float cutoff = getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                .getFloat("highpass_cutoff_hz", 120f);
        // Clamp example: a stored 50 Hz becomes 100 Hz and 800 Hz becomes 400 Hz; the default is
        // 120 Hz.
        cutoff = Math.max(100f, Math.min(400f, cutoff));
        // A filter that fails to build leaves its field null, and the playback loop then skips
        // that stage instead of failing.
        try { highPass = new com.raldedex.gcszs.audio.HighPassBiquad(sampleRate, cutoff); }
        catch (Throwable ignored) { highPass = null; }
        // 人声低通
        float lowCut = getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                .getFloat("lowpass_cutoff_hz", 6000f);
        lowCut = Math.max(3000f, Math.min(7000f, lowCut));   // 截止频率限幅 3000~7000Hz
        try { lowPass = new com.raldedex.gcszs.audio.LowPassBiquad(sampleRate, lowCut); }
        catch (Throwable ignored) { lowPass = null; }
        // 噪声门阈值：≤ -79.5 时噪声门/陷波全不上（原声直通），否则强度 = (阈值+80)/60。
        float gateDb = getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                .getFloat("noise_gate_db", -62f);
        // Strength example: the default -62 dB gives (−62+80)/60 = 0.3, shown as 30%. -20 dB gives
        // 100%, and -79.5 or lower turns everything off.
        boolean gateActive = gateDb > -79.5f;   // 强度>0 才启用 噪声门/陷波/啸叫抑制，0%=原声
        // The gate and notch objects exist only if the threshold was active at start. Raising the
        // threshold during a shout cannot create them, so it has no effect until the next start.
        if (gateActive) {
            try { noiseGate = new com.raldedex.gcszs.audio.NoiseGate(sampleRate); noiseGate.setThresholdDb(gateDb); noiseGate.setEnabled(true); }
            catch (Throwable ignored) { noiseGate = null; }
            try { squealNotch = new com.raldedex.gcszs.audio.SquealNotch(sampleRate); }
            catch (Throwable ignored) { squealNotch = null; }
        } else {
            noiseGate = null; squealNotch = null;
        }
        Log.d(TAG, "回音治理=" + (gateActive
                ? Math.round((gateDb + 80f) / 60f * 100f) + "%（门限="
                        + String.format(java.util.Locale.US, "%.0f dBFS", gateDb) + "，噪声门/陷波/啸叫抑制都开）"
                : "关闭（噪声门/陷波/啸叫抑制全不上，原声直通）"));
        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-回声消除",
                "带通=" + (int) cutoff + "~" + (int) lowCut + "Hz（只留人声频段）"
                        + "  回音去除强度=" + (gateActive ? (Math.round((gateDb + 80f) / 60f * 100f) + "%") : "关闭")
                        + "  噪声门=" + (noiseGate != null ? String.format(java.util.Locale.US, "%.0f dBFS", noiseGate.getThresholdDb()) : "关")
                        + "  啸叫陷波=" + (squealNotch != null ? "自适应(400~3600Hz)" : "关")
                        + "  啸叫抑制=" + (gateActive ? "开(按强度兜底)" : "关")
                        + "  （系统 AEC/AGC 已移除：无参考信号，实测 ec_opened=1 但 out_snd_device=0）");

        // 输出：按车型取喊话输出流。
        int hailStream = CarPlatform.getHailStream(this);
        // A non-positive minimum is an error code and is replaced by 4096; the result is never
        // below 4096 bytes, which is 128 ms.
        int minTrackBytes = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        trackBufBytes = Math.max(minTrackBytes > 0 ? minTrackBytes : 4096, 4096);
        audioTrack = new AudioTrack(
                hailStream,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                trackBufBytes,
                AudioTrack.MODE_STREAM
        );

        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-初始化输出",
                "AudioTrack(stream=" + hailStream + ", contentType=SPEECH, " + sampleRate + "Hz, MONO, MODE_STREAM"
                        + ", 帧=" + frameBytes + "字节/" + (frameBytes / 32) + "ms"
                        + ", 输出缓冲=" + trackBufBytes + "字节/" + (trackBufBytes / 32) + "ms)");

        audioRecord.startRecording();
        audioTrack.play();
        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-开始实时转发",
                "audioRecord.startRecording() + audioTrack.play()：麦克风数据实时写入 stream " + CarPlatform.getHailStream(this));

        // Copied to a final local because the lambda cannot capture the reassigned frameBytes.
        final int readFrameBytes = frameBytes;
        // For each block until the mode flag clears, the thread reads one frame, filters it,
        // applies gain with soft limiting, adjusts the squeal volume, writes to the track, checks
        // for underruns and broadcasts the level.
        playbackThread = new Thread(() -> {
            byte[] buffer = new byte[readFrameBytes];
            // 每次开始喊话复位 underrun 基准
            lastUnderrunCount = -1;
            // 啸叫抑制状态：输出音量、陷波连续命中块数、首次日志标记、剩余静音块数
            final float[] volRef = { 1f };
            final int[] sqStreak = { 0 };
            final boolean[] sqOnce = { true };                 // 首检啸叫打一次日志
            final int[] sqZero = { 0 };                        // 剩余静音块数
            int underStreak = 0;                               // 连续出现新增 underrun 的次数
            // A failed output rebuild leaves no track; the relay then ends, and STOP releases the rest.
            while (isRealTimeMode && audioTrack != null) {
                // A non-positive read is skipped without a write, so the track gets no data on
                // that pass.
                int read = audioRecord.read(buffer, 0, readFrameBytes);
                if (read > 0) {
                    // 处理链：高通 → 低通 → 啸叫陷波 → 噪声门 → 增益。
                    if (highPass != null) highPass.process(buffer, read);
                    if (lowPass != null) lowPass.process(buffer, read);
                    // 每块重读阈值（允许中途调节）；门限 > -79.5 才启用陷波/噪声门/啸叫抑制。
                    float curGateDb = getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                            .getFloat("noise_gate_db", -62f);
                    boolean gateOn = curGateDb > -79.5f;
                    float sFactor = gateOn ? Math.min(1f, Math.max(0f, (curGateDb + 80f) / 60f)) : 0f;
                    int notchHit = 0;
                    if (gateOn && squealNotch != null) {
                        // A notch that throws is dropped for the rest of the shout, and that block
                        // counts as no hit.
                        try { notchHit = squealNotch.process(buffer, read); }
                        catch (Throwable ignored) { squealNotch = null; notchHit = 0; }
                    }
                    // The level broadcast reports -90 when the gate does not run for this block.
                    float gateDbNow = -90f;
                    if (gateOn && noiseGate != null) {
                        noiseGate.setThresholdDb(curGateDb);
                        gateDbNow = noiseGate.process(buffer, read);
                    }
                    // Gain is mic_gain times global_gain, read every block; the defaults give 4.0.
                    // A product within 0.001 of 1 skips the loop, since it would change nothing.
                    float gain = getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                            .getFloat("mic_gain", 4.0f)
                            * getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                            .getFloat("global_gain", 1.0f);
                    if (gain > 1.001f || gain < 0.999f) {
                        // 增益含软限幅：超过 26000 后按指数软拐点压缩，再硬限幅到 16 位。
                        final double KNEE = 26000.0, KNEE_RANGE = 3000.0;
                        for (int i = 0; i < read - 1; i += 2) {
                            // Samples are decoded little-endian, low byte first. The i < read - 1
                            // bound leaves a trailing odd byte untouched.
                            short s = (short) (((buffer[i + 1] & 0xFF) << 8) | (buffer[i] & 0xFF));
                            int o = (int) (s * gain);
                            // Knee example: a sample of 7500 at gain 4 becomes 30000, which is
                            // pressed to 26000 + 3000 × (1 − e^(−4000/3000)) ≈ 28209. The curve
                            // approaches 29000 in magnitude but never reaches it.
                            if (o > KNEE) {
                                o = (int) (KNEE + KNEE_RANGE
                                        * (1.0 - Math.exp(-(o - KNEE) / KNEE_RANGE)));
                            } else if (o < -KNEE) {
                                o = -(int) (KNEE + KNEE_RANGE
                                        * (1.0 - Math.exp(-(-o - KNEE) / KNEE_RANGE)));
                            }
                            if (o > Short.MAX_VALUE) o = Short.MAX_VALUE;
                            else if (o < Short.MIN_VALUE) o = Short.MIN_VALUE;
                            // Re-encoded low byte first, matching the decode order.
                            buffer[i] = (byte) (o & 0xFF);
                            buffer[i + 1] = (byte) ((o >> 8) & 0xFF);
                        }
                    }
                    // 整块平均振幅（用于电平广播）
                    int n = read / 2;
                    long sum = 0;
                    for (int i = 0; i < read - 1; i += 2) {
                        sum += Math.abs((short) (((buffer[i + 1] & 0xFF) << 8) | (buffer[i] & 0xFF)));
                    }
                    // amp is the mean absolute sample as a fraction of full scale. A mean of 3277
                    // gives about 0.1, which is broadcast as 0.3 after the ×3 below.
                    float amp = n > 0 ? (float) sum / n / 32768f : 0f;
                    // 按 1024 字节分段更新啸叫连续命中计数与输出音量
                    int blockHit = 0;
                    // Streak and volume steps run once per 1024-byte segment, not once per block.
                    // A 2048-byte frame gives two steps, and a 1500-byte read also gives two (1024
                    // and 476 bytes). notchHit is per block, so a block with a notch hit advances
                    // the streak once for every segment in it.
                    for (int off = 0; off + 1 < read; off += 1024) {
                      // from and to bound this segment; the last segment may be shorter than 1024
                      // bytes.
                      int from = off, to = Math.min(read, off + 1024);
                      int wn = (to - from) / 2;
                      long wsum = 0;
                      for (int i = from; i + 1 < to; i += 2) {
                          wsum += Math.abs((short) (((buffer[i + 1] & 0xFF) << 8) | (buffer[i] & 0xFF)));
                      }
                    // 啸叫抑制按强度：只有门开着才生效
                    float squealFactor = gateOn ? sFactor : 0f;
                    // The streak counts only while the gate is on. Because notchHit is per block, a
                    // block without a hit resets it at its first segment.
                    if (gateOn && notchHit > 0) sqStreak[0]++; else sqStreak[0] = 0;   // 陷波连续命中才当啸叫
                    // With the default 2048-byte frame, each hit block adds two to the streak. A
                    // streak of 4 is reached on the second consecutive hit block, and 8 on the
                    // fourth.
                    if (sqStreak[0] >= 4) {
                        if (sqOnce[0]) {
                            sqOnce[0] = false;
                            com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-啸叫抑制",
                                    "检出窄带自激，陷波已介入，输出音量轻微下调兜底（强度" + Math.round(100f * squealFactor) + "%）");
                        }
                        // At strength 0.6 or more, a streak of 8 zeroes the volume and arms one
                        // muted block. Below 0.6 the volume only steps down, never below 0.55; for
                        // example, strength 0.3 lowers it by 0.02 + 0.024 = 0.044 per segment.
                        if (sqStreak[0] >= 8 && squealFactor >= 0.6f) {
                            // 仅强度≥60% 时才整块静音。
                            volRef[0] = 0f; sqZero[0] = 1;
                        }
                        else volRef[0] = Math.max(0.55f, volRef[0] - (0.02f + 0.08f * squealFactor)); // 最低下调到 0.55
                        // blockHit records that this block reached the squeal level, which holds
                        // back the slow volume recovery below.
                        blockHit = 1;
                    }
                    }   // for off
                    // With no hit, the volume rises by 0.0015 per block: from 0.55 back to 1 takes
                    // 300 blocks, about 19 s at 64 ms per block. After a mute it climbs from 0,
                    // unless a later streak of 4 lifts it straight to the 0.55 floor.
                    if (!gateOn) { sqStreak[0] = 0; sqZero[0] = 0; volRef[0] = 1f; }  // 门关闭时复位抑制状态
                    else if (sqZero[0] > 0) { sqZero[0]--; volRef[0] = 0f; }          // 只在强度≥60% 时整块静音兜底
                    else if (blockHit == 0 && sqStreak[0] == 0) volRef[0] = Math.min(1f, volRef[0] + 0.0015f);
                    audioTrack.setVolume(volRef[0]);
                    // In stream mode this write blocks until the block fits in the track buffer,
                    // so together with the blocking read it paces the loop to real time.
                    audioTrack.write(buffer, 0, read);
                    // 检测输出欠载（underrun）：连续 3 次出现新增则输出缓冲翻倍（封顶 8192 字节）并重建 AudioTrack。
                    try {
                        // The underrun count is cumulative for a track, so only growth since the
                        // last check counts. The baseline goes back to -1 after a rebuild because
                        // the new track has its own count.
                        int under = audioTrack.getUnderrunCount();
                        if (lastUnderrunCount < 0) {
                            lastUnderrunCount = under;   // 首次见到：仅记基准
                        } else if (under > lastUnderrunCount) {
                            lastUnderrunCount = under;
                            underStreak++;
                            // Example: starting from 4096 bytes (128 ms), three consecutive blocks
                            // with new underruns double the buffer to 8192 bytes (256 ms). At 8192
                            // no further rebuild happens.
                            if (underStreak >= 3 && trackBufBytes < 8192) {
                                trackBufBytes = Math.min(8192, trackBufBytes * 2);
                                try {
                                    if (rebuildAudioTrack(sampleRate, trackBufBytes)) {
                                        lastUnderrunCount = -1;
                                        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-输出缓冲放大",
                                                "检测到输出 underrun，自动加缓冲到 " + trackBufBytes + " 字节/" + (trackBufBytes / 32) + "ms");
                                    }
                                } catch (Throwable ignored) {}
                                // The streak restarts after every rebuild attempt, whether or not
                                // it succeeded.
                                underStreak = 0;
                            }
                        } else {
                            underStreak = 0;   // 无新增：清零连续计数
                        }
                    } catch (Throwable ignored) {}
                    // 广播本块电平与噪声门电平
                    float ui = amp * 3.0f;
                    Intent lv = new Intent(ACTION_MIC_LEVEL);
                    lv.setPackage(getPackageName());
                    lv.putExtra(EXTRA_AMP, ui);
                    lv.putExtra(EXTRA_GATE_DB, gateDbNow);
                    sendBroadcast(lv);
                }
            }
        });

        playbackThread.start();
        Log.d(TAG, "实时喊话已开始（" + CarPlatform.getPlatformLabel(this) + "）");
    }

    /**
     * 停止实时语音输出
     */
    private void stopRealTimeVoice() {
        // Clearing the flag lets the playback loop exit at its next check; the join below then
        // waits up to one second before anything is released.
        synchronized (recordingLock) {
            isRealTimeMode = false;
            com.raldedex.gcszs.audio.AudioBusyFlag.setShouting(this, false);
        }

        if (playbackThread != null) {
            try {
                playbackThread.join(1000);
            } catch (InterruptedException ignored) {}
            playbackThread = null;
        }

        // The recorder and track are stopped only after the join, and each is nulled so a repeated
        // stop skips it.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }

        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        // Filters are reset and dropped, so the next shout builds new ones from the current
        // preferences.
        if (highPass != null) { highPass.reset(); highPass = null; }
        if (lowPass != null) { lowPass.reset(); lowPass = null; }
        if (noiseGate != null) { noiseGate.reset(); noiseGate = null; }
        squealNotch = null;

        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-停止",
                "释放 AudioRecord + AudioTrack，实时转发已结束");
        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}   // 等待 1 秒再关闭通道
        // 关闭车外通道
        {
            // Closes with the same owner tag that the open used.
            String closeRes = com.raldedex.gcszs.audio.ChannelManager.get().close(this, OWNER_HAIL);
            if (!closeRes.isEmpty()) {
                com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-关闭车外通道",
                        com.raldedex.gcszs.audio.ChannelManager.actionDesc(this, false) + "  " + closeRes);
            }
        }
        Log.d(TAG, "车外通道已关");
        // 喊话结束后联动引擎音脉冲
        boolean engineOk = ChannelManager.stopEngineAfterChannelClose(this);
        String pulseDesc = "联动引擎音脉冲(关→500ms→开)" + (engineOk ? "" : " 执行异常");
        com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-关闭引擎音", pulseDesc);
        Log.d(TAG, "实时喊话已停止");
    }

    // ===================== 麦克风优先级 =====================
    /**
     * 取/存麦克风优先级偏好（SharedPreferences，持久化）。
     * "auto"=自动（找比亚迪内置麦，找不到用普通麦）、"mic"=普通麦(MIC 1)、"voice"=通话麦(VOICE_COMMUNICATION)、"camcorder"=录像麦。
     */
    public static String getMicSourceMode(Context ctx) {
        // A failed read or a stored null gives "auto". Any other stored string is returned
        // unchanged, and an unknown one acts as automatic in buildMicSourceChain and
        // micSourceModeLabel.
        String mode = "auto";
        try {
            String stored = ctx.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                    .getString(PREF_MIC_SOURCE, "auto");
            if (stored != null) mode = stored;
        } catch (Throwable ignored) {}
        return mode;
    }

    /**
     * apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
     * once, so an immediate getMicSourceMode already sees the new mode.
     */
    public static void setMicSourceMode(Context ctx, String mode) {
        try {
            ctx.getSharedPreferences("vehicle_hailer_prefs", Context.MODE_PRIVATE)
                    .edit().putString(PREF_MIC_SOURCE, mode).apply();
        } catch (Throwable ignored) {}
    }

    /** 麦克风模式的中文显示名。 */
    public static String micSourceModeLabel(String mode) {
        // Any other value, including null, gets the automatic label.
        if ("mic".equals(mode)) return "普通麦";
        if ("voice".equals(mode)) return "通话麦";
        if ("camcorder".equals(mode)) return "录像麦";
        return "自动";
    }

    /** 给 AudioSource 常量起中文名（仅调试上报用）。 */
    private static String micSourceName(int source) {
        // Sources other than these three are shown by their number.
        switch (source) {
            case MediaRecorder.AudioSource.MIC: return "普通麦(MIC 1)";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "通话麦(7)";
            case MediaRecorder.AudioSource.CAMCORDER: return "录像麦(5)";
            default: return "源" + source;
        }
    }

    /**
     * 按当前偏好构建音源降级链。
     * 第一条=偏好源，其后按"普通麦(MIC)→通话麦(VOICE_COMMUNICATION)→录像麦(CAMCORDER)"补足
     * 其余不重复的音源——偏好源初始化失败时自动试下一条。
     */
    private int[] buildMicSourceChain() {
        String mode = getMicSourceMode(this);
        int primary;
        if ("mic".equals(mode)) {
            primary = MediaRecorder.AudioSource.MIC;
        } else if ("voice".equals(mode)) {
            primary = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        } else if ("camcorder".equals(mode)) {
            primary = MediaRecorder.AudioSource.CAMCORDER;
        } else {
            // 自动：按探测到的比亚迪内置麦选音源，探测不到则用普通麦。
            int bydMic = findBydMicSource();
            // In auto mode the chain starts with whatever source the device probe returns; -1
            // means no matching device was found.
            if (bydMic >= 0) primary = bydMic;
            else {
                primary = MediaRecorder.AudioSource.MIC;   // 探测不到内置麦 → 退普通麦
                com.raldedex.gcszs.util.DebugEvents.emit(this, "喊话-初始化麦克风",
                        "未找到比亚迪内置麦克风设备，自动模式回退普通麦");
            }
        }
        // 偏好源优先，其后按 普通麦→通话麦→录像麦 补齐其余音源。
        int[] fallbacks = {
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.CAMCORDER
        };
        int[] full = new int[3];
        int n = 0;
        // Example: mode "voice" gives VOICE_COMMUNICATION, MIC, CAMCORDER, while mode "mic" or a
        // failed auto probe gives MIC, VOICE_COMMUNICATION, CAMCORDER.
        full[n++] = primary;
        for (int f : fallbacks) {
            // Skipping the primary keeps each source in the chain at most once, so a source that
            // failed is not tried again.
            if (f != primary && n < full.length) full[n++] = f;
        }
        // 不足 3 条时截短
        if (n == full.length) return full;
        int[] trimmed = new int[n];
        System.arraycopy(full, 0, trimmed, 0, n);
        return trimmed;
    }

    /**
     * 查找比亚迪自定义的内置麦克风设备
     * @return 设备类型为内置麦时返回 MIC(1)，否则返回 VOICE_COMMUNICATION(7)；未找到返回 -1
     */
    private int findBydMicSource() {
        try {
            // Devices are queried only from Android P up; on older versions the probe returns -1.
            // The first input whose address contains the marker decides the result, and later
            // matches are ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am == null) return -1;
                AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
                for (AudioDeviceInfo device : devices) {
                    String address = device.getAddress();
                    if (address != null && address.contains("COM_BYD")) {
                        Log.d(TAG, "找到比亚迪输入设备: " + address + " type=" + device.getType());
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                            return MediaRecorder.AudioSource.MIC;
                        }
                        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "查找比亚迪麦克风异常: " + e.getMessage());
        }
        return -1;
    }

    /**
     * 用新的缓冲大小重建 AudioTrack 并开始播放；创建失败时放大缓冲再试一次。
     * @return 是否重建成功
     */
    private boolean rebuildAudioTrack(int sampleRate, int bufferSize) {
        // Each teardown step has its own try, so a failure in pause or flush still lets release
        // run.
        AudioTrack old = audioTrack;
        audioTrack = null;
        if (old != null) {
            try { old.pause(); } catch (Throwable ignored) {}
            try { old.flush(); } catch (Throwable ignored) {}
            try { old.stop(); } catch (Throwable ignored) {}
            try { old.release(); } catch (Throwable ignored) {}
        }
        // Two attempts: if one fails, the size is doubled (at least 4096) for the next, so a
        // failed 8192 is retried at 16384.
        for (int retry = 0; retry < 2; retry++) {
            try {
                AudioTrack nt = new AudioTrack(
                        CarPlatform.getHailStream(this),
                        sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize,
                        AudioTrack.MODE_STREAM
                );
                // A track that does not initialize is released at once rather than kept.
                if (nt.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack = nt;
                    nt.play();
                    return true;
                }
                nt.release();
            } catch (Throwable ignored) {}
            bufferSize = Math.max(bufferSize * 2, 4096);
        }
        return false;
    }

    /**
     * 按用户设置的麦克风设备（MicSetupDialog 保存的偏好）创建指向该设备的 AudioRecord。
     * 返回 null 表示没读到/找不到/创建失败 → 调用方回退自动链。
     * （任何异常都吞掉返回 null。）
     */
    @SuppressWarnings("deprecation")
    private AudioRecord createRecordWithDevice(int sampleRate, int bufferSize, org.json.JSONObject pref) {
        try {
            // 偏好形如 { "id": <int>, "address": "..." }
            if (!pref.has("id") && !pref.has("address")) return null;
            int wantId = pref.optInt("id", -1);
            String wantAddr = pref.optString("address", "");
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return null;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                // An id match wins. The address is compared only when the id does not match, and
                // the comparison ignores case.
                boolean idMatch = wantId >= 0 && d.getId() == wantId;
                boolean addrMatch = !idMatch && !wantAddr.isEmpty() && d.getAddress() != null
                        && d.getAddress().equalsIgnoreCase(wantAddr);
                // The first matching device ends the search: if its recorder fails, null is
                // returned without trying any other device.
                if (!idMatch && !addrMatch) continue;
                // 找到设备 → 建 AudioRecord 并把首选设备指向它
                android.media.AudioRecord.Builder b = new android.media.AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.MIC)
                        .setAudioFormat(new android.media.AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                .build())
                        .setBufferSizeInBytes(Math.max(bufferSize, 4096));
                // The builder always asks for the MIC source and at least 4096 bytes. The device
                // is chosen through setPreferredDevice after the recorder is built.
                AudioRecord r = b.build();
                r.setPreferredDevice(d);
                if (r.getState() == AudioRecord.STATE_INITIALIZED) {
                    Log.d(TAG, "已按用户设置创建录音设备 id=" + d.getId() + " addr=" + d.getAddress());
                    return r;
                }
                r.release();
                return null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "创建用户设置麦克风异常: " + t.getMessage());
        }
        return null;
    }

    /**
     * 设置麦克风设备偏好
     * @param record 已创建的 AudioRecord 实例
     * @param userSetAddress 用户设置的麦克风设备地址（如 "COM_BYD_AUDIO_BUILTIN_MIC_ECNR"），为空时使用默认
     */
    private void trySetMicPreference(AudioRecord record, String userSetAddress) {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (am == null) return;
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);

            // 1. 优先使用用户设置的麦克风设备地址
            if (userSetAddress != null && !userSetAddress.isEmpty()) {
                AudioDeviceInfo userDevice = null;
                for (AudioDeviceInfo device : devices) {
                    String addr = device.getAddress();
                    if (addr != null && addr.equalsIgnoreCase(userSetAddress)) {
                        userDevice = device;
                        break;
                    }
                }
                if (userDevice != null) {
                    record.setPreferredDevice(userDevice);
                    Log.d(TAG, "已指定用户设置麦克风设备 " + userDevice.getAddress());
                    return;  // 用户设置优先，成功则直接返回
                } else {
                    Log.d(TAG, "未找到用户设置的麦克风设备地址 " + userSetAddress + "，回退比亚迪内置麦克风");
                }
            }

            // 2. 回退：使用比亚迪内置麦克风
            for (AudioDeviceInfo device : devices) {
                String addr = device.getAddress();
                if (addr != null && addr.equalsIgnoreCase(BYD_MIC_ADDRESS)) {
                    record.setPreferredDevice(device);
                    Log.d(TAG, "已指定比亚迪内置麦克风设备 " + addr);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "设置麦克风设备异常: " + e.getMessage());
        }
    }

    /**
     * IMPORTANCE_LOW shows the ongoing notification without sound. Creating a channel again with
     * an existing id has no further effect.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "录音服务",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    private Notification createNotification(String text) {
        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("攻城狮助手")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Both stops run on destroy, whether or not their job is active; each clears its flag and
        // waits for its worker before resources are released.
        stopRecording();
        stopRealTimeVoice();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start
        // intents.
        return null;
    }
}
