/*
 * Plays one sound at a time through a MediaPlayer, on the music stream inside the car or on the
 * outside stream with the outside channel opened through ChannelManager. play prepares the new
 * player before taking the lock. Under the lock it releases the old player and opens, keeps or
 * closes the channel according to where the old and new sounds play. stop and the completion and
 * error callbacks release the player and close the channel the same way. When the channel closes,
 * channel-closed listeners run outside the lock, then the engine-stop step runs on its own thread
 * unless it has been suppressed once; playback listeners hear only natural completion.
 */
package com.raldedex.gcszs.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;

import com.raldedex.gcszs.audio.CarPlatform;
import com.raldedex.gcszs.audio.ChannelManager;
import com.raldedex.gcszs.model.VoiceItem;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 音效播放器（进程内一个，VehicleHailerApp.getVoicePlayer()）。
 *
 * 一次只放一条音效，新的顶掉正在放的。文件取音效的本地路径，没有则按文件名找 voices/ 目录
 * （外部私有目录优先，再内部目录）。
 *   - 车内：普通媒体流。
 *   - 车外：打开车外通道(ChannelManager) → 在车外音效流上播放 → 关闭通道 → 通知通道关闭监听
 *     → 联动关引擎音（可用 suppressBuiltinEngineStopOnce 跳过一次，由调用方自己收尾）。
 * 播放自然结束时通知播放监听器；stop() 与出错不算播完。
 */
public class VoicePlayer {

    private static final String TAG = "VoicePlayer";
    /** 车外通道的 owner 标记，open/close 成对。 */
    private static final String OWNER = "音效播放";
    private static final String PREFS = "vehicle_hailer_prefs";
    /** getPlayingVoiceId() 在没有播放时的返回值。 */
    private static final int NONE = -1;

    public interface OnPlaybackListener {
        void onPlaybackCompleted(int voiceId);
    }

    public interface OnOutsideChannelClosedListener {
        void onOutsideChannelClosed();
    }

    private final Context ctx;
    /**
     * Copy-on-write lists let callbacks iterate outside the lock while listeners are added or
     * removed.
     */
    private final List<OnPlaybackListener> playbackListeners = new CopyOnWriteArrayList<>();
    private final List<OnOutsideChannelClosedListener> channelClosedListeners = new CopyOnWriteArrayList<>();

    // 当前播放（受 this 锁保护）
    private MediaPlayer mp;
    private VoiceItem current;
    private boolean currentOutside;
    /**
     * volatile so getPlayingVoiceId can read it without taking the lock.
     */
    private volatile int playingId = NONE;
    /**
     * Set by suppressBuiltinEngineStopOnce and cleared by the next afterChannelClosed that finds
     * it set.
     */
    private volatile boolean suppressEngineStop;

    public VoicePlayer(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    /** 单次播放，gain 作音量（0..1，超出按边界）。 */
    public void play(VoiceItem item, boolean outside, float gain) {
        play(item, outside, gain, false);
    }

    /**
     * 播放一条音效。文件找不到或播放器准备失败时抛 IllegalStateException，此时不碰车外通道。
     */
    public void play(VoiceItem item, boolean outside, float volume, boolean loop) {
        // Path resolution and prepare happen before the lock, so a failure throws without stopping
        // the current sound or touching the channel.
        String path = resolvePath(item);
        if (path == null) throw new IllegalStateException("音效文件不存在: " + item);
        final MediaPlayer next = newPlayer();
        try {
            next.setAudioStreamType(outside ? CarPlatform.getOutsideStream(ctx) : AudioManager.STREAM_MUSIC);
            next.setDataSource(path);
            next.prepare();
        } catch (Exception e) {
            next.release();
            throw new IllegalStateException("音效准备失败: " + path, e);
        }
        // Example: a volume of 1.4 becomes 1.0, and -0.2 becomes 0.
        float v = Math.max(0f, Math.min(1f, volume));
        next.setVolume(v, v);
        next.setLooping(loop);
        // Both callbacks pass the player itself to finish, which lets finish ignore a player that
        // has since been replaced.
        next.setOnCompletionListener(m -> finish(m, true));
        next.setOnErrorListener((m, what, extra) -> {
            Log.w(TAG, "播放出错 what=" + what + " extra=" + extra + ": " + item);
            finish(m, false);
            return true;
        });
        boolean closed;
        synchronized (this) {
            // channelOpen must be read before releaseCurrent clears currentOutside.
            boolean channelOpen = mp != null && currentOutside;
            releaseCurrent();
            // 车外 → 车外：通道直接交接，不关了再开
            closed = channelOpen && !outside;
            // Outside to inside closes the channel, inside to outside opens it, outside to outside
            // keeps it open, and inside to inside leaves it alone.
            if (closed) closeChannel();
            if (outside && !channelOpen) {
                String r = ChannelManager.get().open(ctx, OWNER);
                Log.d(TAG, "车外通道已打开: " + r);
            }
            mp = next;
            current = item;
            currentOutside = outside;
            playingId = item.getId();
            // Started while the lock is held, so a callback for this player waits in finish until
            // the fields above are set.
            next.start();
        }
        Log.d(TAG, "播放: " + item + (outside ? " 车外" : " 车内") + " 音量=" + v + (loop ? " 循环" : "") + " ← " + path);
        // Listeners and the engine-stop step run after the lock is released, so a listener that
        // calls back into play or stop does not run while this lock is held.
        if (closed) afterChannelClosed();
    }

    /** 停止这条音效（只在它是当前播放时）；不算播完。 */
    public void stop(VoiceItem item) {
        boolean closed;
        synchronized (this) {
            // Matching is by id, so a different VoiceItem object with the same id also stops the
            // current sound.
            if (mp == null || current == null || current.getId() != item.getId()) return;
            closed = currentOutside;
            releaseCurrent();
            if (closed) closeChannel();
        }
        Log.d(TAG, "已停止: " + item);
        if (closed) afterChannelClosed();
    }

    /** 预先定位音效文件：还没有可用本地路径时按文件名去 voices/ 下找并记到音效上。 */
    public void preloadVoice(VoiceItem item) {
        // Does nothing when neither the stored path nor the voices directory has a non-empty file.
        String found = resolvePath(item);
        if (found != null) item.setLocalPath(found);
    }

    /** 正在播放的音效 id；没有播放时为 -1。 */
    public int getPlayingVoiceId() {
        return playingId;
    }

    /** 锁车音效音量：取全局播放音量（vehicle_hailer_prefs 的 global_gain，缺省 1）。 */
    public float getLockGain() {
        try {
            // Any failure reading preferences falls back to full volume, 1.
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat("global_gain", 1f);
        } catch (Throwable t) {
            return 1f;
        }
    }

    /** 下一次车外通道关闭后不做内置的关引擎音（调用方自己收尾）。 */
    public void suppressBuiltinEngineStopOnce() {
        suppressEngineStop = true;
    }

    public void addPlaybackListener(OnPlaybackListener l) {
        // Adding the same listener twice keeps a single entry; the same applies to channel-closed
        // listeners.
        if (l != null && !playbackListeners.contains(l)) playbackListeners.add(l);
    }

    public void removePlaybackListener(OnPlaybackListener l) {
        playbackListeners.remove(l);
    }

    public void addOutsideChannelClosedListener(OnOutsideChannelClosedListener l) {
        if (l != null && !channelClosedListeners.contains(l)) channelClosedListeners.add(l);
    }

    public void removeOutsideChannelClosedListener(OnOutsideChannelClosedListener l) {
        channelClosedListeners.remove(l);
    }

    // ---- 内部 ----

    /** 播放器回调：自然播完(completed=true)或出错。已被顶掉/停止的旧播放器只释放。 */
    private void finish(MediaPlayer m, boolean completed) {
        int id;
        boolean closed;
        synchronized (this) {
            // A callback from a player that is no longer current leaves the current state alone
            // and notifies nobody.
            if (m != mp) {
                m.release();
                return;
            }
            // current is non-null whenever mp is, because play sets both together and
            // releaseCurrent clears both together.
            id = current.getId();
            closed = currentOutside;
            releaseCurrent();
            if (closed) closeChannel();
        }
        if (closed) afterChannelClosed();
        // An error still releases the player and closes the channel but never reaches the playback
        // listeners.
        if (!completed) return;
        Log.d(TAG, "播放完成: id=" + id);
        for (OnPlaybackListener l : playbackListeners) {
            try { l.onPlaybackCompleted(id); } catch (Throwable t) { Log.w(TAG, "播放完成回调异常", t); }
        }
    }

    /** 调用时持有 this 锁。 */
    private void releaseCurrent() {
        if (mp != null) {
            // stop can throw when the player is in a state that does not allow it; the exception
            // is ignored so that release still runs.
            try { mp.stop(); } catch (Throwable ignored) {}
            mp.release();
        }
        mp = null;
        current = null;
        currentOutside = false;
        playingId = NONE;
    }

    /** 调用时持有 this 锁；之后由调用方在锁外做 afterChannelClosed。 */
    private void closeChannel() {
        String r = ChannelManager.get().close(ctx, OWNER);
        Log.d(TAG, "车外通道已关闭: " + r);
    }

    private void afterChannelClosed() {
        for (OnOutsideChannelClosedListener l : channelClosedListeners) {
            try { l.onOutsideChannelClosed(); } catch (Throwable t) { Log.w(TAG, "通道关闭回调异常", t); }
        }
        // The flag is consumed by the first channel close after it is set, whether that close came
        // from play, stop or finish.
        if (suppressEngineStop) {
            suppressEngineStop = false;
            Log.d(TAG, "本次跳过内置关引擎音（调用方自行收尾）");
            return;
        }
        // 与喊话/录音回放一致：通道关后联动关引擎音，单独线程，不阻塞调用方
        new Thread(() -> ChannelManager.stopEngineAfterChannelClose(ctx), "voice-engine-stop").start();
    }

    /**
     * 播放器的播完/出错投到建它的线程的 Looper，那个线程没有 Looper 时投到主线程。调用方线程的 Looper
     * 可能随后退出（锁车轮询线程），所以在有 Looper 的非主线程上改由一个没有 Looper 的线程来建。
     */
    private static MediaPlayer newPlayer() {
        Looper own = Looper.myLooper();
        // With no Looper, or on the main thread, the callbacks already go to the main thread, so
        // the player is built directly.
        if (own == null || own == Looper.getMainLooper()) return new MediaPlayer();
        MediaPlayer[] made = new MediaPlayer[1];
        // The helper thread has no Looper, so the player's callbacks post to the main thread; join
        // makes this call wait until the player exists.
        Thread t = new Thread(() -> made[0] = new MediaPlayer(), "voice-player-new");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException("音效播放器创建被中断", e);
        }
        return made[0];
    }

    private String resolvePath(VoiceItem item) {
        String local = item.getLocalPath();
        // A stored path that points to a missing or empty file falls through to the lookup by file
        // name in the voices directory.
        if (local != null && isUsable(new File(local))) return local;
        return RemoteVoiceManager.findVoiceFile(ctx, item.getFileName());
    }

    private static boolean isUsable(File f) {
        return f.exists() && f.length() > 0;
    }
}
