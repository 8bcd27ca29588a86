/*
 * Drives a screen that sends live cabin speech outside by starting and stopping
 * AudioRecordService, and that records a 16 kHz mono 16-bit PCM clip to a file and plays it back
 * on the hail stream, once or in a loop. Shouting works either as a tap toggle with a 60-second
 * auto-stop countdown or as press-and-hold; starting a recording or playback first stops the other
 * activities, and starting a shout stops playback. The volatile isRecording and isPlayingRecord
 * flags are the stop signals for worker threads that own the AudioRecord and AudioTrack and
 * release them when their loops end. Seek bars store mic gain and noise-gate dB in the
 * "vehicle_hailer_prefs" preferences, and playback reads "global_gain" from the same file for
 * every chunk.
 */
package com.raldedex.gcszs.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raldedex.gcszs.R;
import com.raldedex.gcszs.audio.CarPlatform;
import com.raldedex.gcszs.service.AudioRecordService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * 喊话界面：实时说话喊到车外 + 录音回放循环功能
 */
public class MicTalkFragment extends Fragment {

    /**
     * Set only by this fragment when it sends the START or STOP intent, so it tracks what was
     * requested rather than what the service reports.
     */
    private boolean isShouting = false;
    /**
     * Chooses which shout-button listener acts: the touch listener only works in hold mode, and
     * the click listener only works in tap mode.
     */
    private boolean holdMode = false; // false=点击模式(默认), true=长按模式
    private View shoutButton;
    private TextView shoutText;
    private TextView statusText;

    private View talkCountdownView;
    private TextView talkCountdownNum;
    /**
     * Non-null only while a countdown is running; both cancelTalkCountdown and onFinish set it
     * back to null.
     */
    private CountDownTimer talkTimer;

    // 长按/点击模式切换
    private TextView modeToggleBtn;
    private TextView modeHoldBtn;

    // 录音回放
    private TextView btnRecord;
    private TextView btnPlayRecord;
    private View btnLoopRecord;
    private TextView btnLoopText;
    private ImageView ivLoopIcon;
    private WaveformView waveform;

    /**
     * The clip that playback reads. A new recording always points it at my_voice.pcm, and
     * onViewCreated may point it at a .pcm file that already exists.
     */
    private File recordFile;
    private AudioRecord audioRecorder;
    private AudioTrack recordPlayer;
    /**
     * Volatile because the recording and playback threads poll these flags; setting a flag to
     * false is the only signal that makes a worker loop exit.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isPlayingRecord = false;
    /**
     * The playback thread reads this after each full pass through the file, so toggling it during
     * playback decides whether another pass starts.
     */
    private boolean loopRecord = false;
    private Thread recordThread;
    private Thread playThread;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mic_talk, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Edge-to-edge insets
        SliderEdge.insetAll(view);

        shoutButton = view.findViewById(R.id.btn_mic_talk);
        shoutText = view.findViewById(R.id.btn_mic_talk_text);
        statusText = view.findViewById(R.id.mic_talk_status);
        talkCountdownView = view.findViewById(R.id.talk_countdown);
        talkCountdownNum = view.findViewById(R.id.talk_countdown_num);
        // Tapping the countdown while shouting in tap mode restarts the timer at 60 seconds. In
        // hold mode, or when not shouting, a tap does nothing.
        talkCountdownView.setOnClickListener(v -> {
            if (isShouting && !holdMode) {
                startTalkCountdown();
                Toast.makeText(requireContext(), "倒计时已刷新，剩余 60 秒", Toast.LENGTH_SHORT).show();
            }
        });

        // 长按/点击模式切换
        modeToggleBtn = view.findViewById(R.id.btn_mode_toggle);
        modeHoldBtn = view.findViewById(R.id.btn_mode_hold);
        updateModeButtons();
        modeToggleBtn.setOnClickListener(v -> { holdMode = false; updateModeButtons(); });
        modeHoldBtn.setOnClickListener(v -> { holdMode = true; updateModeButtons(); });

        View btnSupportMic = view.findViewById(R.id.btn_support_mic);
        if (btnSupportMic != null) {
            btnSupportMic.setOnClickListener(v -> showSupportDialog());
        }

        // In hold mode, pressing starts a shout and releasing or cancelling stops it. Returning
        // false in tap mode lets the normal click handling run.
        shoutButton.setOnTouchListener((v, event) -> {
            if (!holdMode) return false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isPlayingRecord) stopPlayRecord();
                    // A press without permission launches the request and does not shout. The
                    // launcher's callback also skips starting in hold mode, so the user has to
                    // press again.
                    if (ContextCompat.checkSelfPermission(requireContext(),
                            android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // Without permission, it is asked for; once granted, the next press
                        // shouts.
                        recordPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                    } else if (!isShouting) {
                        startRealTimeShout();
                    }
                    // Consuming DOWN, UP and CANCEL means no click is produced in hold mode, so
                    // the click listener never toggles at the same time.
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isShouting) stopRealTimeShout();
                    return true;
            }
            return false;
        });

        // In tap mode each click toggles the shout, and playback is stopped before a shout starts.
        // An ongoing file recording is left running.
        shoutButton.setOnClickListener(v -> {
            if (holdMode) return;
            if (isShouting) {
                stopRealTimeShout();
            } else {
                if (isPlayingRecord) stopPlayRecord();
                if (ContextCompat.checkSelfPermission(requireContext(),
                        android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    recordPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                } else {
                    startRealTimeShout();
                }
            }
        });

        // ========== 录音回放功能 ==========
        btnRecord = view.findViewById(R.id.btn_record);
        btnPlayRecord = view.findViewById(R.id.btn_play_record);
        btnLoopRecord = view.findViewById(R.id.btn_loop_record);
        btnLoopText = view.findViewById(R.id.btn_loop_text);
        ivLoopIcon = view.findViewById(R.id.iv_loop_icon);
        waveform = view.findViewById(R.id.mic_waveform);

        // 初始化循环按钮状态
        updateRecordButtons();

        // 麦克风增益调节
        SeekBar gainSeek = view.findViewById(R.id.mic_gain_seek);
        TextView gainText = view.findViewById(R.id.mic_gain_text);
        if (gainSeek != null && gainText != null) {
            // The slider stores gain as progress = (gain − 1) × 10, clamped to 0..150. The default
            // 4.0 gives round(30) = 30, and the largest progress, 150, gives 16.0x.
            SharedPreferences gp = requireContext().getSharedPreferences("vehicle_hailer_prefs", android.content.Context.MODE_PRIVATE);
            float gain = gp.getFloat("mic_gain", 4f);
            int p = Math.round((gain - 1f) * 10);
            if (p < 0) p = 0;
            gainSeek.setProgress(p > 150 ? 150 : p);
            gainText.setText(String.format(Locale.US, "%.1fx", gain));
            gainSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int pr, boolean u) {
                    // Only user drags are saved. Progress 25 gives 1 + 2.5 = 3.5, shown as "3.5x"
                    // and stored as mic_gain.
                    if (u) { float g = 1f + pr / 10f; gainText.setText(String.format(Locale.US, "%.1fx", g)); gp.edit().putFloat("mic_gain", g).apply(); }
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
        }

        // 回音强度调节滚动条：范围[-80, -20]，默认-62，调整不触发通道切换
        SeekBar echoSeek = view.findViewById(R.id.noise_gate_seek);
        TextView echoText = view.findViewById(R.id.noise_gate_text);
        if (echoSeek != null && echoText != null) {
            SharedPreferences np = requireContext().getSharedPreferences("vehicle_hailer_prefs", android.content.Context.MODE_PRIVATE);
            float ngThreshold = np.getFloat("noise_gate_db", -62f);
            // 将dB值映射到SeekBar进度：progress = dB + 80（范围0~60）
            int ngProgress = Math.round(ngThreshold + 80f);
            if (ngProgress < 0) ngProgress = 0;
            if (ngProgress > 60) ngProgress = 60;
            echoSeek.setProgress(ngProgress);
            echoText.setText(formatEchoStrength(ngProgress + -80f));
            echoSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int pr, boolean u) {
                    // The value is saved under noise_gate_db on every user change. Progress 40
                    // stores −40 dB and shows 67%.
                    if (u) {
                        float db = pr + -80f;
                        // 仅更新显示和参数，不触发通道切换
                        echoText.setText(formatEchoStrength(db));
                        np.edit().putFloat("noise_gate_db", db).apply();
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
        }

        // 采音线路设置：录音源模式切换（auto → mic → voice → camcorder 循环）
        View btnMicSource = view.findViewById(R.id.btn_mic_source);
        TextView micSourceText = view.findViewById(R.id.mic_source_text);
        refreshMicSourceText(micSourceText);
        if (btnMicSource != null) {
            btnMicSource.setOnClickListener(v -> cycleMicSource(micSourceText));
        }

        // Registered as not exported, so only broadcasts from inside the app arrive. onDestroyView
        // unregisters it.
        IntentFilter filter = new IntentFilter("com.raldedex.gcszs.MIC_LEVEL");
        ContextCompat.registerReceiver(requireContext(), micLevelReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Starting a recording stops any shout and playback first. Without permission, the second
        // launcher starts the recording as soon as access is granted.
        btnRecord.setOnClickListener(v -> {
            if (isRecording) {
                stopRecordingFile();
            } else {
                if (isShouting) stopRealTimeShout();
                if (isPlayingRecord) stopPlayRecord();
                if (ContextCompat.checkSelfPermission(requireContext(),
                        android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    recordFilePermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                } else {
                    startRecordingFile();
                }
            }
        });

        btnPlayRecord.setOnClickListener(v -> {
            if (isPlayingRecord) {
                stopPlayRecord();
            } else {
                if (isShouting) stopRealTimeShout();
                if (isRecording) stopRecordingFile();
                // startPlayRecord shows a toast and returns when no usable clip exists, so this
                // click can leave everything stopped.
                startPlayRecord();
            }
        });

        btnLoopRecord.setOnClickListener(v -> {
            loopRecord = !loopRecord;
            updateRecordButtons();
        });

        // Takes the last entry that listFiles returns among the .pcm files. That order comes from
        // the file system, so with several files the pick is not chosen by name or date.
        File recDir = com.raldedex.gcszs.util.StorageUtil.writableDir(requireContext(), "recordings");
        if (recDir.exists()) {
            File[] files = recDir.listFiles((d, n) -> n.endsWith(".pcm"));
            if (files != null && files.length > 0) recordFile = files[files.length - 1];
        }
    }

    /**
     * Declared as a field initializer so it is registered while the fragment is being constructed,
     * which registerForActivityResult requires to happen before the fragment starts.
     */
    private final ActivityResultLauncher<String> recordPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                // In hold mode the button was released while asking, so the next press shouts.
                if (isGranted) { if (!holdMode) startRealTimeShout(); }
                else Toast.makeText(requireContext(), R.string.permission_record_needed, Toast.LENGTH_LONG).show();
            });

    private final ActivityResultLauncher<String> recordFilePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), isGranted -> {
                // Once granted, recording starts at once, since the user already pressed the
                // button once.
                if (isGranted) startRecordingFile();
                else Toast.makeText(requireContext(), R.string.permission_record_needed, Toast.LENGTH_LONG).show();
            });

    @SuppressLint("MissingPermission")
    private void startRecordingFile() {
        int sampleRate = 16000;
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The minimum buffer size sets both the AudioRecord's internal buffer and the length of
        // each read in the loop below.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // 麦克风通道：用默认参数创建
        audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                audioFormat, bufferSize);
        // Logs the recorder state, so a failed initialisation shows up in the debug events.
        // Recording still goes ahead either way.
        com.raldedex.gcszs.util.DebugEvents.emit(requireContext(), "录音-开始", "AudioRecord(MIC, " + sampleRate + "Hz, MONO, PCM16, buffer=" + bufferSize + ")" + (audioRecorder.getState()==AudioRecord.STATE_INITIALIZED?" 初始化成功":" 初始化失败 state="+audioRecorder.getState()));

        File dir = com.raldedex.gcszs.util.StorageUtil.writableDir(requireContext(), "recordings");
        // The file name is fixed, so each recording overwrites the previous clip.
        recordFile = new File(dir, "my_voice.pcm");
        // The flag is set before the thread starts, because the loop exits on its first check if
        // the flag is false.
        isRecording = true;
        audioRecorder.startRecording();
        if (waveform != null) { waveform.setVisibility(View.VISIBLE); waveform.startLoop(); }

        // The thread owns the recorder. It writes raw PCM to the file until the flag clears, and
        // then it stops and releases the recorder itself.
        recordThread = new Thread(() -> {
            try (FileOutputStream fos = new FileOutputStream(recordFile)) {
                byte[] buffer = new byte[bufferSize];
                while (isRecording) {
                    int read = audioRecorder.read(buffer, 0, bufferSize);
                    if (read > 0) {
                        fos.write(buffer, 0, read);
                        // 计算振幅：每2字节为一个16位带符号采样，累加绝对值求平均
                        int sampleCount = read / 2;
                        int sum = 0;
                        for (int i = 0; i < read - 1; i += 2) {
                            // Samples are little-endian. The high byte keeps its sign through the
                            // shift, and the low byte is masked to 0..255; bytes 0x34, 0x12 give
                            // 0x1234 = 4660.
                            int s = (buffer[i + 1] << 8) | (buffer[i] & 0xFF);
                            sum += Math.abs((short) s);
                        }
                        // The mean absolute sample is scaled to 0..3. For example, 320 samples
                        // averaging 8192 give 8192 / 32768 × 3 = 0.75.
                        float amp = sampleCount > 0 ? (float) sum / sampleCount / 32768f * 3f : 0f;
                        // Waveform updates are posted to the UI thread, because this loop runs on
                        // the recording thread.
                        if (waveform != null) requireActivity().runOnUiThread(() -> waveform.setAmplitude(amp));
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Runs after the stream closes, so the recorder is released on the same thread that
            // was reading from it.
            if (audioRecorder != null) { audioRecorder.stop(); audioRecorder.release(); audioRecorder = null; }
        });
        recordThread.start();
        updateRecordButtons();
    }

    private void stopRecordingFile() {
        // Clearing the flag ends the read loop. The join waits at most one second for the thread
        // to flush and release the recorder before the UI and the log are updated.
        isRecording = false;
        if (recordThread != null) {
            try { recordThread.join(1000); } catch (InterruptedException ignored) {}
            recordThread = null;
        }
        if (waveform != null) { waveform.stopPlayback(); waveform.setVisibility(View.INVISIBLE); }
        // Logs the saved path and its size in whole KB, which is rounded down, so a clip under 1
        // KB is reported as 0 KB.
        com.raldedex.gcszs.util.DebugEvents.emit(requireContext(), "录音-停止", recordFile!=null? "已保存: "+recordFile.getAbsolutePath()+" ("+(recordFile.length()/1024)+" KB)":"文件为空");
        updateRecordButtons();
    }

    @SuppressLint("MissingPermission")
    private void startPlayRecord() {
        // Playback needs an existing, non-empty clip; otherwise only a toast is shown.
        if (recordFile == null || !recordFile.exists() || recordFile.length() == 0) {
            Toast.makeText(requireContext(), "请先录一段音", Toast.LENGTH_SHORT).show();
            return;
        }
        int sampleRate = 16000;
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // The player's buffer is four times this size, and each file read fills up to this size,
        // with a floor of 8192 bytes.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), 8192);

        // 使用喊话输出流
        recordPlayer = new AudioTrack(CarPlatform.getHailStream(requireContext()), sampleRate,
                channelConfig, audioFormat, bufferSize * 4, AudioTrack.MODE_STREAM);
        // 打开录音回放车外通道
        openRecChannel();
        com.raldedex.gcszs.util.DebugEvents.emit(requireContext(), "播放录音-输出", "AudioTrack(stream=" + CarPlatform.getHailStream(requireContext()) + ", contentType=SPEECH, " + sampleRate + "Hz, MONO, MODE_STREAM) 播放文件: " + (recordFile!=null?recordFile.getAbsolutePath():"null"));
        // The flag must be true before the thread starts, because its outer loop checks the flag
        // on entry.
        isPlayingRecord = true;
        recordPlayer.play();

        // The outer loop makes one pass per iteration and reopens the file each time. A pass ends
        // at end of file or when the flag clears, and the loop continues only while looping is on.
        playThread = new Thread(() -> {
            byte[] buffer = new byte[bufferSize];
            while (isPlayingRecord) {
                try (FileInputStream fis = new FileInputStream(recordFile)) {
                    int read;
                    while (isPlayingRecord && (read = fis.read(buffer)) > 0) {
                        // 播放音量增益（实时读取）
                        float gain = requireContext().getSharedPreferences("vehicle_hailer_prefs", android.content.Context.MODE_PRIVATE).getFloat("global_gain", 1f);
                        if (gain > 1.001f || gain < 0.999f) {
                            for (int i = 0; i < read - 1; i += 2) {
                                int s = (short)((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
                                // Scaled samples are clamped to the 16-bit range; for example,
                                // 20000 × 2 = 40000 becomes 32767.
                                int a = (int)(s * gain); if (a > 32767) a = 32767; else if (a < -32768) a = -32768;
                                // The low byte is written first, to match the little-endian layout
                                // that was read.
                                buffer[i] = (byte)(a & 0xFF); buffer[i + 1] = (byte)((a >> 8) & 0xFF);
                            }
                        }
                        recordPlayer.write(buffer, 0, read);
                    }
                } catch (Exception e) { e.printStackTrace(); }
                if (!loopRecord) break;
            }
            // When it finishes, the thread releases the player, clears the flag so a natural end
            // looks like a stop, closes the channel, and refreshes the buttons only if the
            // fragment is still attached.
            if (recordPlayer != null) { recordPlayer.stop(); recordPlayer.release(); recordPlayer = null; }
            isPlayingRecord = false;
            closeRecChannel();
            if (isAdded()) requireActivity().runOnUiThread(this::updateRecordButtons);
        });
        playThread.start();
        updateRecordButtons();
    }

    private void stopPlayRecord() {
        // Clearing the flag makes the thread exit after its current chunk. It then releases the
        // player and also calls closeRecChannel, so the channel can be closed from both places.
        isPlayingRecord = false;
        if (playThread != null) {
            try { playThread.join(1000); } catch (InterruptedException ignored) {}
            playThread = null;
        }
        closeRecChannel();
        updateRecordButtons();
    }

    /** 打开录音回放车外通道 */
    private void openRecChannel() {
        // Opens the channel under REC_OWNER and logs the result string that the channel manager
        // returns.
        String r = com.raldedex.gcszs.audio.ChannelManager.get().open(requireContext(), REC_OWNER);
        com.raldedex.gcszs.util.DebugEvents.emit(requireContext(), "播放录音-打开车外通道", com.raldedex.gcszs.audio.ChannelManager.actionDesc(requireContext(), true) + "  " + r);
    }

    /** 关闭录音回放通道：切断 + 联动引擎音脉冲 */
    private void closeRecChannel() {
        // Uses getContext instead of requireContext because the playback thread can call this
        // after the fragment has detached. Without a context it returns and does nothing.
        android.content.Context ctx = getContext();
        if (ctx == null) return;
        String r = com.raldedex.gcszs.audio.ChannelManager.get().close(ctx, REC_OWNER);
        // An empty close result skips both the log and the engine-sound pulse.
        if (r.isEmpty()) return;
        com.raldedex.gcszs.util.DebugEvents.emit(ctx, "播放录音-关闭车外通道", com.raldedex.gcszs.audio.ChannelManager.actionDesc(ctx, false) + "  " + r);
        // The engine-sound pulse runs on its own thread, so its wait does not block the caller,
        // which may be the UI thread.
        new Thread(() -> {
            boolean ok = com.raldedex.gcszs.audio.ChannelManager.stopEngineAfterChannelClose(ctx);
            com.raldedex.gcszs.util.DebugEvents.emit(ctx, "播放录音-关闭引擎音", "联动引擎音脉冲(关→500ms→开)" + (ok ? "" : " 执行异常"));
        }).start();
    }

    /**
     * The same owner key is passed to both open and close, so the two calls refer to the same
     * claim on the channel.
     */
    private static final String REC_OWNER = "录音回放";

    /** 回音强度百分比格式：-80dB→关闭, -60dB→33%, -40dB→67%, -20dB 及以上→100% */
    private String formatEchoStrength(float dbValue) {
        // 将dB值映射到0-100%，-80dB=0%, -20dB=100%
        int pct = Math.round((dbValue + 80f) / 60f * 100f);
        // For example, −62 dB gives round(18 / 60 × 100) = 30%. −80 dB or below shows as "关闭", and
        // values above −20 dB are capped at 100%.
        if (pct <= 0) return "关闭";
        if (pct > 100) pct = 100;
        return pct + "%";
    }

    /** 刷新录音源按钮文字为当前模式名称 */
    private void refreshMicSourceText(TextView tv) {
        if (tv == null) return;
        String mode = com.raldedex.gcszs.service.AudioRecordService.getMicSourceMode(requireContext());
        tv.setText(com.raldedex.gcszs.service.AudioRecordService.micSourceModeLabel(mode));
    }

    /** 循环切换录音源模式：auto → mic → voice → camcorder → auto */
    private void cycleMicSource(TextView tv) {
        String mode = com.raldedex.gcszs.service.AudioRecordService.getMicSourceMode(requireContext());
        String next;
        // Any mode outside the three known ones, including camcorder, moves to auto.
        if ("auto".equals(mode)) next = "mic";
        else if ("mic".equals(mode)) next = "voice";
        else if ("voice".equals(mode)) next = "camcorder";
        else next = "auto";
        com.raldedex.gcszs.service.AudioRecordService.setMicSourceMode(requireContext(), next);
        refreshMicSourceText(tv);
        // The toast says the new source only takes effect the next time a shout starts; a shout
        // already running is not restarted here.
        Toast.makeText(requireContext(), "采音线路：已切换为「" + com.raldedex.gcszs.service.AudioRecordService.micSourceModeLabel(next) + "」，下次开始喊话生效", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the labels and colours from the current flags. The playback thread calls it through the
     * UI thread when playback ends on its own.
     */
    private void updateRecordButtons() {
        if (btnRecord != null) {
            btnRecord.setText(isRecording ? "■ 停止录音" : "● 录音");
            btnRecord.setTextColor(isRecording ? 0xFFFF6B6B :
                ContextCompat.getColor(requireContext(), R.color.text_primary));
        }
        if (btnPlayRecord != null) {
            btnPlayRecord.setText(isPlayingRecord ? "■ 停止播放" : "▶ 播放录音");
            btnPlayRecord.setTextColor(isPlayingRecord ? 
                ContextCompat.getColor(requireContext(), R.color.primary_light) : 
                ContextCompat.getColor(requireContext(), R.color.text_primary));
        }
        if (btnLoopRecord != null) {
            btnLoopText.setText(loopRecord ? "循环中" : "循环");
            int tc = loopRecord ? ContextCompat.getColor(requireContext(), R.color.primary_light) :
                ContextCompat.getColor(requireContext(), R.color.text_secondary);
            btnLoopText.setTextColor(tc);
            ivLoopIcon.setColorFilter(tc);
        }
    }

    private final BroadcastReceiver micLevelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float amp = intent.getFloatExtra("amp", 0f);
            // Service levels reach the waveform only while shouting, so they do not overwrite
            // amplitudes from the recording thread.
            if (waveform != null && isShouting) {
                waveform.setAmplitude(amp);
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The exception is swallowed so the teardown continues even if the receiver is not
        // registered.
        try { requireContext().unregisterReceiver(micLevelReceiver); } catch (Exception ignored) {}
        // Stopping the shout, recording and playback here ends the service's stream, the countdown
        // and both worker loops.
        if (isShouting) stopRealTimeShout();
        // Stopping recording and playback unconditionally ends both worker threads before the
        // views go away; each stop also refreshes the buttons and closes the channel.
        stopRecordingFile();
        stopPlayRecord();
    }

    private void startRealTimeShout() { startRealTimeShout(true); }
    /**
     * When countTalkInterval is false, no countdown is started. In hold mode there is never a
     * countdown, because releasing the button ends the shout.
     */
    private void startRealTimeShout(boolean countTalkInterval) {
        Intent intent = new Intent(requireContext(), AudioRecordService.class);
        intent.setAction("com.raldedex.gcszs.START_REAL_TIME");
        // Started as a foreground service, while the stop below uses a plain startService with the
        // STOP action.
        ContextCompat.startForegroundService(requireContext(), intent);
        isShouting = true;
        updateShoutButton();
        // The countdown begins only after isShouting is set, because onFinish checks that flag
        // before stopping.
        if (!holdMode && countTalkInterval) startTalkCountdown();
        Toast.makeText(requireContext(), R.string.real_time_voice_on, Toast.LENGTH_SHORT).show();
    }

    private void stopRealTimeShout() { stopRealTimeShout(true); }
    private void stopRealTimeShout(boolean countTalkInterval) {
        // When countTalkInterval is false, any running countdown is left alone.
        if (countTalkInterval) cancelTalkCountdown();
        Intent intent = new Intent(requireContext(), AudioRecordService.class);
        intent.setAction("com.raldedex.gcszs.STOP_REAL_TIME");
        requireContext().startService(intent);
        isShouting = false;
        updateShoutButton();
        Toast.makeText(requireContext(), R.string.all_stopped, Toast.LENGTH_SHORT).show();
    }

    /** 开始60秒发言倒计时，归零后自动停止喊话 */
    private void startTalkCountdown() {
        // Cancelling first ensures that only one timer is ever active, so a refresh does not leave
        // a second one running.
        cancelTalkCountdown();
        if (talkCountdownView != null) talkCountdownView.setVisibility(View.VISIBLE);
        talkTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so 59400 ms remaining shows as (59400 + 999) / 1000 = 60 and 400 ms
                // shows as 1.
                long sec = (millisUntilFinished + 999) / 1000;
                if (talkCountdownNum != null) talkCountdownNum.setText(String.valueOf(sec));
            }
            @Override
            public void onFinish() {
                // Cleared before stopRealTimeShout runs, so its cancel call finds no timer to
                // cancel.
                talkTimer = null;
                if (talkCountdownView != null) talkCountdownView.setVisibility(View.GONE);
                // If the shout was already stopped, the timer only hides the countdown.
                if (isShouting) {
                    Toast.makeText(requireContext(), "喊话已满 60 秒，自动关闭", Toast.LENGTH_SHORT).show();
                    stopRealTimeShout();
                }
            }
        }.start();
    }

    private void cancelTalkCountdown() {
        if (talkTimer != null) {
            talkTimer.cancel();
            talkTimer = null;
        }
        if (talkCountdownView != null) talkCountdownView.setVisibility(View.GONE);
    }

    private void updateShoutButton() {
        if (shoutText != null) shoutText.setText(isShouting ? "停止喊话" : "开始喊话");

        if (statusText != null) {
            statusText.setText(isShouting
                    ? "正在喊话：车内说话将实时传到车外"
                    : "点击上方按钮开始喊话，车内说话实时传到车外");
        }

        if (shoutButton != null) {
            shoutButton.setBackgroundResource(isShouting
                    ? R.drawable.bg_circle_shout_stop
                    : R.drawable.bg_circle_shout);
        }

        // 波形控制：喊话或录音时显示
        if (waveform != null) {
            // While shouting, the waveform is always shown. It is hidden only when neither a shout
            // nor a recording is running, so a recording keeps its waveform visible.
            if (isShouting) {
                waveform.setVisibility(View.VISIBLE);
                waveform.startLoop();
            } else if (!isRecording) {
                waveform.stopPlayback();
                waveform.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateModeButtons() {
        if (modeToggleBtn != null) {
            // The selected mode tab gets the highlighted background and the primary_light colour;
            // the other tab is transparent with secondary text.
            modeToggleBtn.setBackgroundResource(holdMode ? android.R.color.transparent : R.drawable.tab_selected_bg);
            modeToggleBtn.setTextColor(ContextCompat.getColor(requireContext(),
                    holdMode ? R.color.text_secondary : R.color.primary_light));
        }
        if (modeHoldBtn != null) {
            modeHoldBtn.setBackgroundResource(holdMode ? R.drawable.tab_selected_bg : android.R.color.transparent);
            modeHoldBtn.setTextColor(ContextCompat.getColor(requireContext(),
                    holdMode ? R.color.primary_light : R.color.text_secondary));
        }
    }

    private void showSupportDialog() {
        android.view.View dialogView = getLayoutInflater().inflate(R.layout.dialog_support, null);
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(getContext())
                .setView(dialogView).create();
        if (dialog.getWindow() != null) {
            // A transparent window background lets the layout draw its own shape, and the width is
            // stretched to the full screen.
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
            dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
