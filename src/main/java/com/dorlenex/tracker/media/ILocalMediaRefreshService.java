/*
 * Defines a one-call Binder interface for asking a service to refresh local media with a
 * configuration path. The service side extends Stub, and its onTransact unpacks incoming calls.
 * Callers go through Stub.asInterface. It returns the service object itself when that object is in
 * the same process, and otherwise wraps the binder in Proxy. Proxy and onTransact must agree on
 * the parcel layout: the interface token first, then the one string, and a reply holding only the
 * exception status.
 */
package com.dorlenex.tracker.media;

public interface ILocalMediaRefreshService extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.dorlenex.tracker.media.ILocalMediaRefreshService {
        /**
         * The same value is used by attachInterface, queryLocalInterface and the token that every
         * call writes and checks, so both ends must share it.
         */
        private static final java.lang.String DESCRIPTOR = "com.dorlenex.tracker.media.ILocalMediaRefreshService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface in asInterface find
            // this object for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.dorlenex.tracker.media.ILocalMediaRefreshService interface,
         * generating a proxy if needed.
         */
        public static com.dorlenex.tracker.media.ILocalMediaRefreshService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.dorlenex.tracker.media.ILocalMediaRefreshService))) {
                return ((com.dorlenex.tracker.media.ILocalMediaRefreshService) iin);
            }
            // Here the binder belongs to another process, so each call is marshalled into parcels
            // by Proxy.
            return new com.dorlenex.tracker.media.ILocalMediaRefreshService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startRefresh: {
                    // Throws SecurityException when the token that Proxy wrote with
                    // writeInterfaceToken does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.startRefresh(_arg0);
                    // Paired with readException in Proxy, which reads this status before
                    // startRefresh returns to the caller.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.dorlenex.tracker.media.ILocalMediaRefreshService {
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

            /**
             * Asks the remote service to refresh the local media using the given configuration path.
             */
            public void startRefresh(java.lang.String configPath) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(configPath);
                    // Flags 0 make this a blocking call that returns only after the remote
                    // onTransact has filled the reply.
                    mRemote.transact(Stub.TRANSACTION_startRefresh, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool, so they are recycled in finally even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION, so startRefresh is the first and only
         * call code.
         */
        static final int TRANSACTION_startRefresh = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    /**
     * Asks the service to refresh the local media using the given configuration path.
     */
    public void startRefresh(java.lang.String configPath) throws android.os.RemoteException;
}
