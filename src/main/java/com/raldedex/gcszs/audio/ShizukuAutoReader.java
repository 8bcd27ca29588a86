/*
 * Wraps raw binder transactions against the system service registered as "autoservice", reading
 * and writing integer or float values addressed by a device id and an fId. The Shizuku-based
 * methods need the Shizuku binder to be alive and permission granted. available checks the binder,
 * ensureBinder asks for it at most once every three seconds, and requestPermissionIfNeeded prompts
 * only when it is alive but not granted. The Direct variants fetch the service from ServiceManager
 * by reflection and transact without the Shizuku wrapper. Every call catches all throwables and
 * reports failure through a sentinel (Long.MIN_VALUE or NaN) rather than throwing.
 */
package com.raldedex.gcszs.audio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.Arrays;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuBinderWrapper;
import rikka.shizuku.ShizukuProvider;
import rikka.shizuku.SystemServiceHelper;

public final class ShizukuAutoReader {

    private static final String TAG = "ShizukuAuto";
    /**
     * Written as the interface token at the head of every request parcel built here, before the
     * device id.
     */
    private static final String IFACE = "android.gui.BYDAutoServer";

    private static final boolean VERBOSE = false;

    private ShizukuAutoReader() {}

    /**
     * True only when the Shizuku binder answers a ping; a throw is logged and treated as
     * unavailable.
     */
    public static boolean available() {
        try {
            return Shizuku.pingBinder();
        } catch (Throwable t) {
            Log.e(TAG, "available FAIL: " + t);
            return false;
        }
    }

    public static boolean granted() {
        try {
            return Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Asks only when the binder is alive and permission is missing. The answer arrives later
     * through Shizuku's permission-result listener, tagged with request code 20001.
     */
    public static void requestPermissionIfNeeded() {
        try {
            if (Shizuku.pingBinder()
                    && Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "requesting Shizuku permission");
                Shizuku.requestPermission(20001);
            }
        } catch (Throwable t) {
            Log.e(TAG, "requestPermissionIfNeeded FAIL: " + t);
        }
    }

    /**
     * Wall-clock time of the last binder request made by ensureBinder; 0 means none has been made
     * yet.
     */
    private static volatile long lastEnsureReq = 0;

    public static void ensureBinder(Context ctx) {
        try {
            if (available()) return;
            // Throttle binder requests to one every 3 seconds.
            long now = System.currentTimeMillis();
            // With lastEnsureReq at 10000 ms, a call at 12500 returns here (2500 < 3000), while a
            // call at 13000 sends a new request.
            if (now - lastEnsureReq < 3000L) return;
            lastEnsureReq = now;
            ShizukuProvider.requestBinderForNonProviderProcess(ctx);
        } catch (Throwable t) {
            Log.e(TAG, "ensureBinder FAIL: " + t);
        }
    }

    /**
     * Sends txCode with devId and fId through the Shizuku wrapper, so the call runs under
     * Shizuku's identity. The reply is read as a status int followed by a value int. A null
     * service, a non-zero status or any throw gives Long.MIN_VALUE. On success the int is widened
     * as unsigned, so a value of -1 returns 4294967295 and no real result can equal the sentinel.
     */
    public static long readFid(int devId, int fId, int txCode) {
        try {
            IBinder rawSys = SystemServiceHelper.getSystemService("autoservice");
            if (rawSys == null) {
                Log.e(TAG, "autoservice binder null");
                return Long.MIN_VALUE;
            }
            IBinder sys = new ShizukuBinderWrapper(rawSys);

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(IFACE);
                data.writeInt(devId);
                data.writeInt(fId);

                sys.transact(txCode, data, reply, 0);
                // Reads start from the beginning of the reply parcel.
                reply.setDataPosition(0);

                // Reply layout: status int followed by the value int.
                int status = reply.readInt();
                int value = reply.readInt();

                if (status != 0) {
                    Log.w(TAG, "readFid dev=" + devId + " fid=" + fId
                            + " tx=" + txCode
                            + " status=" + status + " value=" + value);
                    return Long.MIN_VALUE;
                }
                return value & 0xFFFFFFFFL;
            } finally {
                // Both parcels go back to the pool even when transact throws; the outer catch
                // still logs and returns the sentinel afterwards.
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable t) {
            Log.e(TAG, "readFid FAIL dev=" + devId + " fid=" + fId + " tx=" + txCode
                    + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Long.MIN_VALUE;
        }
    }

    /**
     * Reads several fIds in one transaction (code 11). The request carries devId, the count and
     * each id; the reply carries a status, a count avail and that many floats. Only min(avail,
     * fIds.length) floats are read, in request order, so asking for 5 with avail 3 fills out[0..2]
     * and leaves out[3] and out[4] as NaN. Any failure returns the array all NaN, so callers test
     * each slot with Float.isNaN.
     */
    public static float[] batchReadFloats(int devId, int[] fIds) {
        float[] out = new float[fIds.length];
        Arrays.fill(out, Float.NaN);
        // An empty request skips the binder entirely and returns a zero-length array.
        if (fIds.length == 0) return out;
        try {
            IBinder rawSys = SystemServiceHelper.getSystemService("autoservice");
            if (rawSys == null) {
                Log.e(TAG, "autoservice binder null");
                return out;
            }
            IBinder sys = new ShizukuBinderWrapper(rawSys);
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(IFACE);
                data.writeInt(devId);
                data.writeInt(fIds.length);
                for (int f : fIds) data.writeInt(f);
                sys.transact(11, data, reply, 0);
                reply.setDataPosition(0);
                int status = reply.readInt();
                if (status != 0) {
                    Log.w(TAG, "batchReadFloats dev=" + devId + " n=" + fIds.length
                            + " status=" + status);
                    return out;
                }
                int want = fIds.length;
                int avail = reply.readInt();
                int got = Math.min(avail, want);
                for (int i = 0; i < got; i++) out[i] = reply.readFloat();
                return out;
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable t) {
            Log.e(TAG, "batchReadFloats FAIL dev=" + devId + " n=" + fIds.length
                    + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return out;
        }
    }

    /**
     * Writes value to fId on devId with transaction 6 through Shizuku. It returns the reply's
     * first int widened as unsigned. A non-zero status is not treated as failure, so callers must
     * interpret the raw status themselves. Long.MIN_VALUE comes back only when the service is
     * missing or a call throws.
     */
    public static long writeFid(int devId, int fId, int value) {
        try {
            IBinder rawSys = SystemServiceHelper.getSystemService("autoservice");
            if (rawSys == null) {
                Log.e(TAG, "autoservice binder null");
                return Long.MIN_VALUE;
            }
            IBinder sys = new ShizukuBinderWrapper(rawSys);

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(IFACE);
                data.writeInt(devId);
                data.writeInt(fId);
                data.writeInt(value);

                sys.transact(6, data, reply, 0);
                reply.setDataPosition(0);

                int status = reply.readInt();
                return status & 0xFFFFFFFFL;
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable t) {
            Log.e(TAG, "writeFid FAIL dev=" + devId + " fid=" + fId + " val=" + value
                    + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Long.MIN_VALUE;
        }
    }

    /**
     * Sends the same request as writeFid, but the binder comes from
     * android.os.ServiceManager.getService by reflection and is not wrapped, so the transaction
     * carries the app's own uid. If the class or method cannot be reached, the throw lands in the
     * catch and returns Long.MIN_VALUE.
     */
    public static long writeFidDirect(int devId, int fId, int value) {
        try {
            // Bypasses Shizuku and talks to the service through the hidden ServiceManager.
            Class<?> smCls = Class.forName("android.os.ServiceManager");
            IBinder sys = (IBinder) smCls.getMethod("getService", String.class)
                    .invoke(null, "autoservice");
            if (sys == null) {
                Log.e(TAG, "writeFidDirect: autoservice binder null");
                return Long.MIN_VALUE;
            }

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(IFACE);
                data.writeInt(devId);
                data.writeInt(fId);
                data.writeInt(value);

                sys.transact(6, data, reply, 0);
                reply.setDataPosition(0);

                int status = reply.readInt();
                return status & 0xFFFFFFFFL;
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable t) {
            Log.e(TAG, "writeFidDirect FAIL dev=" + devId + " fid=" + fId + " val=" + value
                    + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Long.MIN_VALUE;
        }
    }

    /**
     * Direct counterpart of readFid with the same request and reply layout. On success the value
     * is sign-extended rather than widened as unsigned, so -1 comes back as -1 here but as
     * 4294967295 from readFid. On a non-zero status only the status is logged.
     */
    public static long readFidDirect(int devId, int fId, int txCode) {
        try {
            Class<?> smCls = Class.forName("android.os.ServiceManager");
            IBinder sys = (IBinder) smCls.getMethod("getService", String.class)
                    .invoke(null, "autoservice");
            if (sys == null) {
                Log.e(TAG, "readFidDirect: autoservice binder null");
                return Long.MIN_VALUE;
            }

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(IFACE);
                data.writeInt(devId);
                data.writeInt(fId);

                sys.transact(txCode, data, reply, 0);
                reply.setDataPosition(0);

                int status = reply.readInt();
                int value = reply.readInt();
                if (status != 0) {
                    Log.w(TAG, "readFidDirect dev=" + devId + " fid=" + fId
                            + " status=" + status);
                    return Long.MIN_VALUE;
                }
                return value;
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable t) {
            Log.e(TAG, "readFidDirect FAIL dev=" + devId + " fid=" + fId
                    + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Long.MIN_VALUE;
        }
    }
}
