// Stand-in for the older platform's enterprise policy service interface (only the B2B mode call).
package android.app.enterprise;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEnterpriseDeviceManager extends IInterface {
    void setB2BMode(boolean enable) throws RemoteException;

    abstract class Stub extends Binder implements IEnterpriseDeviceManager {
        private static final String DESCRIPTOR = "android.app.enterprise.IEnterpriseDeviceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEnterpriseDeviceManager asInterface(IBinder binder) {
            // Remote binders give null here; generated AIDL stubs wrap them in a proxy.
            return binder == null ? null : (IEnterpriseDeviceManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
