/*
 * Shares one native preview session among all mirror views by reference count, under a single
 * lock. acquire opens the session lazily, trying the high source and then the low one, attaches
 * the caller's texture to slot 0, and starts streaming only for the first user. release detaches
 * the texture and, when the count for the current session reaches zero, stops and closes it. Each
 * successful acquire must be paired with a release carrying the lease's session, or the stream is
 * never stopped.
 */
package com.raldedex.gcszs.mirror;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;

/**
 * 镜片预览专用的共享流。
 *
 * <p>所有镜的预览共用同一路 {@link EmAvmBridge} 会话，各自把 SurfaceTexture 挂到该会话上；
 * 按使用者计数，首个使用者启动预览，最后一个释放时停流并关闭会话。</p>
 */
final class MirrorFeed {

    private static final String TAG = "EmAvm";
    /** 预览槽号，统一用首槽。 */
    private static final int INDEX = 0;

    static final MirrorFeed INSTANCE = new MirrorFeed();

    /** 一个挂好槽的预览租约。 */
    static final class Lease {
        final int session;
        final int slot;
        final int w;
        final int h;

        Lease(int session, int slot, int w, int h) {
            this.session = session;
            this.slot = slot;
            this.w = w;
            this.h = h;
        }
    }

    private final Object lock = new Object();
    /**
     * -1 means no session is open. Width and height below are refreshed only when a session is
     * opened, and fall back to 1024x256 when the camera reports no positive size.
     */
    private int session = -1;
    /** 当前挂在会话上的使用者数。 */
    private int users = 0;
    private int width = 1024;
    private int height = 256;

    private MirrorFeed() {}

    /**
     * 取得一路预览：开流（若尚未开）→ 挂纹理到槽 INDEX → 启动预览（仅首个使用者）。失败返回 null。
     */
    Lease acquire(Context context, SurfaceTexture textureIn) {
        if (textureIn == null) return null;
        synchronized (lock) {
            if (session < 0) {
                int opened = EmAvmBridge.INSTANCE.openByName(context, "pano_h");
                if (opened < 0) opened = EmAvmBridge.INSTANCE.openByName(context, "pano_l");
                if (opened < 0) {
                    Log.w(TAG, "共享流打开失败：" + EmAvmBridge.INSTANCE.getLastError());
                    return null;
                }
                session = opened;
                users = 0;
                int camera = EmAvmBridge.INSTANCE.cameraOf(session);
                int w = EmAvmBridge.INSTANCE.defaultWidth(camera);
                int h = EmAvmBridge.INSTANCE.defaultHeight(camera);
                width = w > 0 ? w : 1024;
                height = h > 0 ? h : 256;
            }
            // Any failure resizing the buffer is swallowed, so attaching goes ahead at whatever
            // size the texture already has.
            try {
                textureIn.setDefaultBufferSize(width, height);
            } catch (Throwable ignore) {
            }
            if (!EmAvmBridge.INSTANCE.attachTexture(session, textureIn, INDEX)) {
                Log.w(TAG, "共享流挂纹理失败 " + EmAvmBridge.INSTANCE.getLastError());
                // A session is torn down here only when it has no other users; otherwise existing
                // leases keep streaming.
                if (users == 0) closeSession();
                return null;
            }
            // Streaming is started once per session, and later users only attach. On failure the
            // texture is detached before closing, so the session keeps no reference to it.
            if (users == 0 && !EmAvmBridge.INSTANCE.start(session, INDEX)) {
                Log.w(TAG, "共享流启动预览失败");
                EmAvmBridge.INSTANCE.detachTexture(session, textureIn, INDEX);
                closeSession();
                return null;
            }
            users++;
            Log.i(TAG, "共享流 +1 users=" + users + " session=" + session);
            return new Lease(session, INDEX, width, height);
        }
    }

    /** 释放一路预览：解挂纹理；若属于当前会话则计数减一，归零时停流。 */
    void release(int leaseSession, SurfaceTexture surface, int slot) {
        synchronized (lock) {
            if (leaseSession < 0) return;
            // The texture is detached even for a stale lease whose session was already closed and
            // replaced; only a lease for the current session lowers the count.
            EmAvmBridge.INSTANCE.detachTexture(leaseSession, surface, INDEX);
            if (leaseSession != session) return;
            if (users > 0) users--;
            if (users == 0) {
                Log.i(TAG, "共享流 0 用户，停流 session=" + session);
                closeSession();
            } else {
                Log.i(TAG, "共享流 -1 users=" + users + "（继续保持）");
            }
        }
    }

    private void closeSession() {
        // The fields are reset before stop and close run, so the instance already reads as closed
        // while the native calls proceed.
        int closingSession = session;
        session = -1;
        users = 0;
        if (closingSession >= 0) {
            EmAvmBridge.INSTANCE.stop(closingSession);
            EmAvmBridge.INSTANCE.close(closingSession);
        }
    }
}
