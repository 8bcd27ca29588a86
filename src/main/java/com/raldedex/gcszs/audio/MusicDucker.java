/*
 * Pauses in-car music while an outside channel is in use and resumes it afterwards, as a
 * per-process singleton gated by a saved preference. Open and close calls keep a reference count.
 * Only the first open with nothing already paused checks for music and pauses it, and only the
 * last close schedules the resume check. Detection first asks the reflected head-unit multimedia
 * device, then counts started media players from the audio manager, and the resume is sent along
 * whichever path did the pause. Delayed checks run on a main-thread handler and take the instance
 * lock, sharing pausedByUs, pausePath, pausedBaseline and the single pendingResume slot with the
 * open and close calls.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * 车外通道「暂停/恢复音乐」。开关打开时，车外通道一打开就检测车内是否有音乐在播，
 * 有则先暂停；车外通道全部关闭 {@link #RESUME_DELAY_MS} 毫秒后再判定是否恢复。
 *
 * <p>检测分两路：</p>
 * <ul>
 *   <li>车机自带播放器：反射 BYDAutoMultimediaDevice 读播放状态（0=正在播），
 *       暂停/恢复走官方 controlMedia；</li>
 *   <li>第三方播放器：统计 {@code AudioManager.getActivePlaybackConfigurations()} 里
 *       媒体用途且处于 started(2) 的播放器数，暂停/恢复发媒体键。</li>
 * </ul>
 * 恢复走暂停时的同一路径；关闭后若判定音乐仍在播放（暂停未生效），则不发恢复指令。
 */
public final class MusicDucker {

    private static final String TAG = "MusicDucker";

    public static final String PREF_FILE = "vehicle_hailer_prefs";
    public static final String KEY_ENABLED = "pause_music_while_outside";
    /** 用户是否手动动过该开关（迁移判定用）。 */
    private static final String KEY_TOUCHED = "pause_music_user_touched";
    /** 是否已完成“默认改为关闭”的一次性迁移。 */
    private static final String KEY_MIGRATED = "pause_music_default_off_migrated";
    /** 关闭后多久再判定恢复（毫秒）。 */
    private static final long RESUME_DELAY_MS = 1200L;
    /** 恢复后延时校验的间隔（毫秒）。 */
    private static final long RESUME_VERIFY_MS = 500L;
    /** 暂停后延时复查的间隔（毫秒）。 */
    private static final long PAUSE_VERIFY_MS = 500L;
    /** 结束判定时音乐仍在播、再次判定的间隔（毫秒）。 */
    private static final long RESUME_RETRY_MS = 900L;

    /** 本次暂停路径：官方（车机自带）。 */
    private static final int PATH_OFFICIAL = 1;
    /** 本次暂停路径：媒体键（第三方）。 */
    private static final int PATH_MEDIA_KEY = 2;
    /** 没碰过音乐（路径未定）。 */
    private static final int PATH_NONE = 0;
    /** 官方多媒体：MODE_MUSIC。 */
    private static final int MODE_MUSIC = 1;
    /**
     * Action codes passed as the second argument to the reflected controlMedia, with MODE_MUSIC as
     * the first.
     */
    private static final int ACTION_PAUSE = 2;
    private static final int ACTION_PLAY = 1;

    // 官方多媒体反射。
    private static final String BYD_MULTIMEDIA_CLS =
            "android.hardware.bydauto.multimedia.BYDAutoMultimediaDevice";

    /**
     * Volatile so the double-checked locking in get() sees a fully constructed instance from any
     * thread.
     */
    private static volatile MusicDucker sInstance;

    private final Context appCtx;
    private final AudioManager audioManager;
    /**
     * Bound to the main looper, so every delayed pause check, resume check, retry and resume
     * verify runs on the main thread and then takes the instance lock.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 当前在途的「车外通道」数量；归零才算真正关闭。 */
    private int openRefs = 0;
    /** 本次是否经我们暂停过音乐并等待关闭后恢复。 */
    private boolean pausedByUs = false;
    /** 恢复应走的路径（见 PATH_*）。打开时判定，官方优先。 */
    private int pausePath = PATH_NONE;
    /** 暂停那一刻第三方在播播放器数（至少 1），作为恢复判定的基线。 */
    private int pausedBaseline = 1;

    /**
     * The single queued resume check, retry or post-resume verify. A reopen cancels it before it
     * runs, so the music stays paused across a quick close and reopen.
     */
    private Runnable pendingResume;

    private MusicDucker(Context ctx) {
        // Keeps only the application context, so the singleton does not hold on to whichever
        // context the first caller passed.
        appCtx = ctx.getApplicationContext();
        audioManager = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static MusicDucker get(Context ctx) {
        if (sInstance == null) {
            synchronized (MusicDucker.class) {
                if (sInstance == null) sInstance = new MusicDucker(ctx);
            }
        }
        return sInstance;
    }

    // ── 偏好 ────────────────────────────────────────────────────

    /**
     * 默认改为【关闭】时的一次性迁移：用户从没手动动过开关、却存着开启 → 改为关闭；
     * 手动动过则保留用户的选择。每个进程只检查一次。
     */
    private static volatile boolean migratedChecked = false;

    /**
     * After one successful pass, migratedChecked skips even the preference reads for the rest of
     * the process. The stored migrated flag makes the rewrite happen only once for these
     * preferences. If an exception is thrown, migratedChecked stays false and the next isEnabled
     * tries again.
     */
    private static void ensureDefaultOff(Context ctx) {
        if (migratedChecked) return;
        try {
            SharedPreferences sp = prefs(ctx);
            if (!sp.getBoolean(KEY_MIGRATED, false)) {
                // Example: enabled true and touched false is rewritten to false; enabled true and
                // touched true is kept; enabled false needs no change.
                if (!sp.getBoolean(KEY_TOUCHED, false) && sp.getBoolean(KEY_ENABLED, false)) {
                    sp.edit().putBoolean(KEY_ENABLED, false).apply();   // 从没主动开过 → 关
                }
                sp.edit().putBoolean(KEY_MIGRATED, true).apply();
            }
            migratedChecked = true;
        } catch (Throwable ignored) {
        }
    }

    /** 默认关闭；用户手动设置后记住。 */
    public static boolean isEnabled(Context ctx) {
        try {
            ensureDefaultOff(ctx);
            return prefs(ctx).getBoolean(KEY_ENABLED, false);
        } catch (Throwable t) {
            return false;
        }
    }

    /** 用户手动设置开关（同时标记为已手动动过）。 */
    public static void setEnabled(Context ctx, boolean on) {
        try {
            // Writes the value and the touched flag in one edit, so a later migration pass never
            // reverts a choice set here.
            prefs(ctx).edit().putBoolean(KEY_ENABLED, on).putBoolean(KEY_TOUCHED, true).apply();
        } catch (Throwable ignored) {
        }
    }

    // ── 车外通道开关 ────────────────────────────────────────────

    /** 车外通道开始占用。 */
    public void onOutsideChannelOpened(Context ctx) {
        synchronized (this) {
            // Counted before the enabled check, because every close decrements unconditionally;
            // this keeps the count balanced even while the feature is off.
            openRefs++;
            if (!isEnabled(appCtx)) return;
            // Also drops a queued post-resume verify, so a reopen shortly after a resume sends no
            // extra play command.
            cancelPendingResumeLocked();  // 关闭后重新打开：取消已排队的恢复
            if (pausedByUs) {
                return;
            }
            // Reached only when nothing is paused; an overlapping session does not re-detect,
            // since the first session already found no music to pause.
            if (openRefs > 1) {
                Log.d(TAG, "车外通道已在用（叠加会话），不重复判定音乐");
                return;
            }
            // Example: head-unit state 0 gives PATH_OFFICIAL even if third-party players are also
            // started; head-unit state unreadable with two started media players gives
            // PATH_MEDIA_KEY.
            int path = detectPlaying();   // 有音乐在播才动
            if (path == PATH_NONE) {
                Log.d(TAG, "打开车外通道时没有音乐在播，不处理");
                return;
            }
            pausedByUs = true;
            pausePath = path;             // 恢复走同一路径
            // 记下暂停时第三方在播播放器数（至少 1），关闭后据此判定暂停是否生效。
            pausedBaseline = Math.max(1, countStartedMediaPlayers());
            Log.d(TAG, "车外通道打开：检测到音乐在播（"
                    + (path == PATH_OFFICIAL ? "车机自带播放器" : "第三方播放器")
                    + "，基线播放器数=" + pausedBaseline + "），先暂停");
            pauseMusic(path);
        }
    }

    /** 车外通道关闭；归零后 {@link #RESUME_DELAY_MS} 毫秒再判定是否恢复音乐。 */
    public void onOutsideChannelClosed(Context ctx) {
        synchronized (this) {
            // Floored at zero so an unmatched close cannot drive the count negative and swallow a
            // later open.
            if (openRefs > 0) openRefs--;
            if (openRefs > 0) {
                Log.d(TAG, "车外通道仍有会话在用，先不恢复音乐");
                return;
            }
            if (!pausedByUs) return;   // 本就没暂停 → 无音乐可恢复
            cancelPendingResumeLocked();
            // Path and baseline are copied into finals so the queued check uses the values of this
            // particular pause.
            final int path = pausePath;
            final int baseline = pausedBaseline;
            pendingResume = new Runnable() {
                @Override public void run() {
                    synchronized (MusicDucker.this) {
                        pendingResume = null;
                        tryResumeLocked(path, baseline, 3);
                    }
                }
            };
            // The delay gives a reopen within 1200 ms the chance to cancel this check before any
            // command is sent.
            handler.postDelayed(pendingResume, RESUME_DELAY_MS);
            Log.d(TAG, "车外通道关闭：" + RESUME_DELAY_MS + "ms 后判定是否恢复音乐");
        }
    }

    /**
     * Called only with the instance lock held; removing the callback and clearing the field
     * together leaves no stale reference to a cancelled runnable.
     */
    private void cancelPendingResumeLocked() {
        if (pendingResume != null) {
            handler.removeCallbacks(pendingResume);
            pendingResume = null;
        }
    }

    /** 结束时收口：音乐已停则按原路径恢复；仍在播则隔一会再判，次数用完仍在播就不发恢复指令。 */
    private void tryResumeLocked(final int path, final int baseline, final int attemptsLeft) {
        // Returns without acting if an earlier decision already cleared pausedByUs.
        if (!pausedByUs) return;
        boolean stillPlaying;
        if (path == PATH_OFFICIAL) {
            // An unreadable official state (-1) counts as not playing, so the resume is sent.
            stillPlaying = officialPlayState() == 0;
        } else {
            // 计数读不到（-1）或低于基线 → 视为已暂停。
            int startedNow = countStartedMediaPlayers();
            // Example with baseline 2: 2 or 3 started means still playing and a retry; 1 started
            // means paused and a resume; -1 is treated as paused and resumes.
            stillPlaying = startedNow >= 0 && startedNow >= baseline;
        }
        if (!stillPlaying) {
            pausedByUs = false;
            pausePath = PATH_NONE;
            resumeMusic(path);
            return;
        }
        // Starting from 3 attempts, checks run about 1200, 2100, 3000 and 3900 ms after the last
        // close. After the fourth still-playing result, no play command is sent.
        if (attemptsLeft > 0) {
            // The retry is stored in pendingResume so a reopen during the wait cancels it as well.
            handler.postDelayed(pendingResume = new Runnable() {
                @Override public void run() {
                    synchronized (MusicDucker.this) {
                        pendingResume = null;
                        tryResumeLocked(path, baseline, attemptsLeft - 1);
                    }
                }
            }, RESUME_RETRY_MS);
            return;
        }
        Log.d(TAG, "结束判定：音乐仍在播放（暂停未生效），不发恢复指令");
        // State is cleared so the next open starts with a fresh detection.
        pausedByUs = false;
        pausePath = PATH_NONE;
    }

    /** 官方有音乐在播用车机自带；否则读第三方在播播放器数；没有就不动。 */
    private int detectPlaying() {
        if (officialPlayState() == 0) return PATH_OFFICIAL;
        int started = countStartedMediaPlayers();
        if (started > 0) return PATH_MEDIA_KEY;
        // -1 means no media-usage player had a readable state, which includes an empty
        // configuration list.
        if (started < 0) {
            Log.d(TAG, "第三方播放器状态不可读，仅处理车机自带播放器");
        }
        return PATH_NONE;
    }

    /**
     * 数在播放的媒体播放器数：读 {@code AudioManager.getActivePlaybackConfigurations()} 里
     * 媒体/未知用途且 {@code AudioPlaybackConfiguration.getPlayerState()} == PLAYER_STATE_STARTED(2)
     * 的数量（反射，读不到 → 返回 -1）。-1 时关闭后按已暂停处理并恢复。
     */
    private int countStartedMediaPlayers() {
        try {
            if (audioManager == null) return -1;
            List<AudioPlaybackConfiguration> configs = audioManager.getActivePlaybackConfigurations();
            if (configs == null) return -1;
            int started = 0;
            boolean anyReadable = false;
            for (AudioPlaybackConfiguration c : configs) {
                if (c == null) continue;
                AudioAttributes aa = c.getAudioAttributes();
                // A player without attributes is treated as media usage.
                int usage = aa != null ? aa.getUsage() : AudioAttributes.USAGE_MEDIA;
                if (usage != AudioAttributes.USAGE_MEDIA && usage != AudioAttributes.USAGE_UNKNOWN) continue;
                int state = playerStateOf(c);
                // Players whose state cannot be read are skipped and do not make the result
                // readable.
                if (state < 0) continue;
                anyReadable = true;
                if (state == 2) started++;   // PLAYER_STATE_STARTED
            }
            // An empty list, or one where no media player's state is readable, gives -1 rather
            // than 0, so callers can tell unreadable from idle.
            return anyReadable ? started : -1;
        } catch (Throwable t) {
            Log.d(TAG, "读取播放器状态失败: " + t.getClass().getSimpleName());
            return -1;
        }
    }

    /** AudioPlaybackConfiguration.getPlayerState()（反射，缺失→-1）。 */
    private static java.lang.reflect.Method sGetPlayerState;
    private static boolean sGetPlayerStateInited;
    /**
     * The method lookup happens once per process under the class lock. If it fails, every later
     * call returns -1 without retrying the lookup.
     */
    private int playerStateOf(AudioPlaybackConfiguration c) {
        try {
            if (!sGetPlayerStateInited) {
                synchronized (MusicDucker.class) {
                    if (!sGetPlayerStateInited) {
                        try {
                            sGetPlayerState = AudioPlaybackConfiguration.class.getMethod("getPlayerState");
                        } catch (Throwable ignored) {
                            sGetPlayerState = null;
                        }
                        sGetPlayerStateInited = true;
                    }
                }
            }
            java.lang.reflect.Method m = sGetPlayerState;
            if (m == null) return -1;
            Object r = m.invoke(c);
            // -1 doubles as the unreadable marker, so countStartedMediaPlayers skips such players.
            return r instanceof Integer ? (Integer) r : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ── 发送暂停/恢复（按指定路径）──────────────────────────────

    /** 发送暂停指令：车机自带走官方通道，否则发媒体暂停键；随后延时复查并记日志。 */
    private void pauseMusic(final int path) {
        if (path == PATH_OFFICIAL) {
            bydControlMedia(ACTION_PAUSE);
        } else {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
        // This delayed check only logs; it changes no state and sends no command. It is not stored
        // in pendingResume, so a reopen does not cancel it. It is skipped if the pause has since
        // been resolved or replaced by one on another path.
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                synchronized (MusicDucker.this) {
                    if (!pausedByUs || pausePath != path) return;
                    boolean stillPlaying = path == PATH_OFFICIAL
                            ? officialPlayState() == 0
                            : countStartedMediaPlayers() >= pausedBaseline;
                    Log.d(TAG, "暂停后复查（" + (path == PATH_OFFICIAL ? "官方通道" : "媒体键")
                            + "）：" + (stillPlaying
                            ? "仍有播放器在跑（可能是我们自己的音效，结束时再判）" : "已暂停"));
                }
            }
        }, PAUSE_VERIFY_MS);
    }

    /** 按暂停时的同一路径发起播放 → 延时校验，未在播则补发一次。 */
    private void resumeMusic(int path) {
        Log.d(TAG, "恢复音乐（方式=" + (path == PATH_OFFICIAL ? "官方通道" : "媒体键") + "）");
        if (path == PATH_OFFICIAL) {
            bydControlMedia(ACTION_PLAY);
        } else {
            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        }
        // verifyResume stores its runnable in pendingResume, so a reopen within 500 ms cancels the
        // re-send.
        verifyResume(path);
    }

    private void verifyResume(final int path) {
        handler.postDelayed(pendingResume = new Runnable() {
            @Override public void run() {
                synchronized (MusicDucker.this) {
                    pendingResume = null;
                    // 官方看车机自带是否在播；第三方看是否有播放器在播。未播才补发。
                    boolean nowPlaying = path == PATH_OFFICIAL
                            ? officialPlayState() == 0
                            : countStartedMediaPlayers() > 0;
                    if (!nowPlaying) {
                        Log.d(TAG, "恢复后仍未检测到播放，同路径补发一次（"
                                + (path == PATH_OFFICIAL ? "官方通道" : "媒体键") + "）");
                        if (path == PATH_OFFICIAL) {
                            bydControlMedia(ACTION_PLAY);
                        } else {
                            dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
                        }
                    }
                }
            }
        }, RESUME_VERIFY_MS);
    }

    /** 发送媒体键（按下+抬起，对第三方播放器生效）。 */
    private void dispatchMediaKey(int keyCode) {
        try {
            if (audioManager == null) return;
            // Sends a down event then an up event, so receivers see one full key press.
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        } catch (Throwable t) {
            Log.w(TAG, "发送媒体键失败 key=" + keyCode, t);
        }
    }
    // ── 官方多媒体（BYDAutoMultimediaDevice 反射，缺失则不参与）-

    private static boolean bydInited = false;
    private static Object bydDevice;
    private static Method bydControlMedia;
    private static Method bydGetPlayState;
    private static Class<?> bydParamCls;
    private static Constructor<?> bydParamCtor;

    /** 当前播放状态（BYDAutoMultimediaDevice.getPlayState）：0=正在播；读不到返回 -1。 */
    private int officialPlayState() {
        try {
            initByd();
            if (bydDevice == null || bydGetPlayState == null) return -1;
            Object r = bydGetPlayState.invoke(bydDevice);
            return r instanceof Integer ? (Integer) r : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    private void initByd() {
        // The reflection runs once per process. The flag is set even when the class or device is
        // missing, so later calls return at once and the official path stays inert.
        if (bydInited) return;
        synchronized (MusicDucker.class) {
            if (bydInited) return;
            try {
                Class<?> cls = Class.forName(BYD_MULTIMEDIA_CLS);
                Method getInstance = cls.getMethod("getInstance", Context.class);
                Object dev = getInstance.invoke(null, appCtx);
                if (dev != null) {
                    // The parameter type is a nested class of the device class, looked up by its
                    // binary name with a dollar sign.
                    bydParamCls = Class.forName(cls.getName() + "$MediaControlParam");
                    bydControlMedia = cls.getMethod("controlMedia", int.class, int.class, bydParamCls);
                    try {
                        bydGetPlayState = cls.getMethod("getPlayState");
                    } catch (Throwable ignored) {
                        bydGetPlayState = null;
                    }
                    Constructor<?> c = null;
                    try {
                        // First tries a constructor taking the device's own class, as an inner
                        // class's constructor would, then one taking a HashMap. If neither exists,
                        // the parameter constructor stays null and control calls return false.
                        c = bydParamCls.getDeclaredConstructor(dev.getClass());
                        c.setAccessible(true);
                    } catch (Throwable ignored) {
                        try {
                            c = bydParamCls.getDeclaredConstructor(HashMap.class);
                            c.setAccessible(true);
                        } catch (Throwable ignored2) {
                        }
                    }
                    bydParamCtor = c;
                    // The device is published last, so a non-null device means the control method
                    // and parameter class were found; the play-state method may still be null.
                    bydDevice = dev;
                }
            } catch (Throwable t) {
                Log.d(TAG, "官方多媒体接口不可用: " + t.getClass().getSimpleName());
            }
            bydInited = true;
        }
    }

    /** 用官方音乐子指令控制多媒体。成功返回 true，失败返回 false。 */
    private boolean bydControlMedia(int action) {
        try {
            initByd();
            if (bydDevice == null || bydControlMedia == null || bydParamCtor == null) return false;
            Object param;
            try {
                // Matches whichever constructor initByd found: the device-argument form first,
                // then a fresh empty HashMap if that call throws.
                param = bydParamCtor.newInstance(bydDevice);
            } catch (Throwable t) {
                param = bydParamCtor.newInstance(new HashMap<String, Object>());
            }
            bydControlMedia.invoke(bydDevice, MODE_MUSIC, action, param);
            return true;
        } catch (Throwable t) {
            Log.d(TAG, "官方多媒体接口不可用: " + t.getClass().getSimpleName());
            return false;
        }
    }

    // ── 状态访问 ────────────────────────────────────────────────

    /** 是否因车外通道而暂停过音乐（等待恢复）。 */
    public boolean isPausedByUs() {
        synchronized (this) {
            return pausedByUs;
        }
    }

    /** 翻转开关并持久化，返回翻转后的状态。 */
    public static boolean toggle(Context ctx) {
        // Reading through isEnabled runs the migration first, and setEnabled marks the switch as
        // touched, so the toggled value survives later migration checks.
        boolean next = !isEnabled(ctx);
        setEnabled(ctx, next);
        return next;
    }

    /** 本功能使用的偏好文件。 */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }
}
