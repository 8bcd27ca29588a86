// Stand-in for the car's vendor framework (not available off the car): the "autoservice" system binder
// (interface token android.gui.BYDAutoServer) that audio/ShizukuAutoReader talks to, answering from and
// writing to CarState. Parcels as ShizukuAutoReader writes and reads them:
//   5  read int    (dev, fid)              -> status, value
//   6  write int   (dev, fid, value)       -> status
//   7  read float  (dev, fid)              -> status, float bits as int
//   11 read floats (dev, n, fid × n)       -> status, n, float × n (NaN where nothing is held)
// Status 0 is success; a read of a feature that holds nothing answers STATUS_ABSENT.
package standin.car;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AutoServiceBinder extends Binder {

    public static final String NAME = "autoservice";
    public static final String DESCRIPTOR = "android.gui.BYDAutoServer";
    static final int STATUS_OK = 0;
    static final int STATUS_ABSENT = -1;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 5 && code != 6 && code != 7 && code != 11) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        int dev = data.readInt();
        if (code == 11) {
            int n = data.readInt();
            reply.writeInt(STATUS_OK);
            reply.writeInt(n);
            for (int i = 0; i < n; i++) reply.writeFloat((float) CarState.readDouble(dev, data.readInt()));
            return true;
        }
        int fid = data.readInt();
        if (code == 6) {
            CarState.set(dev, fid, data.readInt());
            reply.writeInt(STATUS_OK);
            return true;
        }
        Number v = CarState.get(dev, fid);
        if (v == null) {
            reply.writeInt(STATUS_ABSENT);
            reply.writeInt(0);
        } else {
            reply.writeInt(STATUS_OK);
            reply.writeInt(code == 7 ? Float.floatToIntBits(v.floatValue()) : v.intValue());
        }
        return true;
    }
}
