package com.sec.enterprise.knox.UpdateService;

/**
 * IUpdate
 */
public interface IUpdate extends android.os.IInterface {
    /**
     * The boolean crosses the binder as an int: 1 for true, 0 for false.
     */
    public boolean startUpdate() throws android.os.RemoteException;

    /**
     * IUpdate
     */
    public static abstract class Stub extends android.os.Binder implements com.sec.enterprise.knox.UpdateService.IUpdate {
        /**
         * Both sides must use the same token; enforceInterface rejects calls written with a
         * different one.
         */
        private static final java.lang.String DESCRIPTOR = "com.sec.enterprise.knox.UpdateService.IUpdate";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.sec.enterprise.knox.UpdateService.IUpdate interface, generating
         * a proxy if needed.
         */
        public static com.sec.enterprise.knox.UpdateService.IUpdate asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from the same process is used directly, with no parcels.
            if (((iin != null) && (iin instanceof com.sec.enterprise.knox.UpdateService.IUpdate))) {
                return ((com.sec.enterprise.knox.UpdateService.IUpdate) iin);
            }
            return new com.sec.enterprise.knox.UpdateService.IUpdate.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers queries for the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.startUpdate();
                    reply.writeNoException();
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
            }
            // Unknown codes fall through to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.sec.enterprise.knox.UpdateService.IUpdate {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override 
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override 
            public boolean startUpdate() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_startUpdate, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote before the result is read.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * The proxy and the stub must agree on this code; new methods must not renumber it.
         */
        static final int TRANSACTION_startUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

}
