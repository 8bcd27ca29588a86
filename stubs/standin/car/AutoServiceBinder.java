// Stand-in for the car's vendor framework (not available off the car): the "autoservice" system binder
// (interface token android.gui.BYDAutoServer) that audio/ShizukuAutoReader talks to, answering from and
// writing to CarState. Parcels as ShizukuAutoReader writes and reads them:
//   5  read int    (dev, fid)              -> status, value
//   6  write int   (dev, fid, value)       -> status
//   7  read float  (dev, fid)              -> status, float bits as int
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
        if (code != 5 && code != 6 && code != 7) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        int dev = data.readInt();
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
