/*
 * Binder contract for loading, saving and clearing a SharedData record across processes, laid out
 * in the usual Android AIDL pattern. The Stub runs in the serving process and turns incoming
 * transactions into calls on its abstract methods. Proxy runs in the client and packs each call
 * into a parcel sent through the remote binder. Both sides rely on the same DESCRIPTOR token,
 * transaction codes and ParcelHelper null-flag encoding, so a change to any of these must be made
 * on both sides.
 */
package jp.co.weltalin.yconnect.sdk;

public interface ISharedDataService extends android.os.IInterface {
    SharedData loadData() throws android.os.RemoteException;
    void saveData(SharedData data) throws android.os.RemoteException;
    void clearData() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements ISharedDataService {
        private static final java.lang.String DESCRIPTOR = "jp.co.weltalin.yconnect.sdk.ISharedDataService";

        /**
         * Construct the stub and attach it to the interface.
         **/
        public Stub() {
            // Registering under DESCRIPTOR lets asInterface in the same process find this object
            // and skip the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an jp.co.weltalin.yconnect.sdk.ISharedDataService interface,
         * generating a proxy if needed.
         */
        public static ISharedDataService asInterface(android.os.IBinder obj) {
            // A null binder gives null. If the binder belongs to this process, queryLocalInterface
            // returns the stub itself and calls are direct; otherwise a Proxy wraps the binder and
            // marshals each call.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ISharedDataService))) {
                return ((ISharedDataService) iin);
            }
            return new ISharedDataService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Only user call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION arrive without it. enforceInterface throws SecurityException
            // when the token differs from DESCRIPTOR.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_loadData: {
                    android.os.Parcelable _result = this.loadData();
                    // The no-exception marker is written before the result, matching the Proxy
                    // order of readException and then readParcelable.
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_saveData: {
                    SharedData _arg0;
                    // The argument is null when the client sent a zero flag, and saveData receives
                    // it as it is.
                    _arg0 = ParcelHelper.readParcelable(data, SharedData.CREATOR);
                    this.saveData(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_clearData: {
                    this.clearData();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements ISharedDataService {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public SharedData loadData() throws android.os.RemoteException {
                // Parcels are taken from a pool and recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                SharedData _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_loadData, _data, _reply, 0);
                    // readException rethrows any exception the stub wrote into the reply, so it
                    // must come before the result is read.
                    _reply.readException();
                    _result = ParcelHelper.readParcelable(_reply, SharedData.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void saveData(SharedData data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, data, 0);
                    remote.transact(TRANSACTION_saveData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearData() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_clearData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, and client and server
         * must use the same numbering.
         */
        static final int TRANSACTION_loadData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_saveData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_clearData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    }

    class ParcelHelper {
        private static <T extends android.os.Parcelable> T readParcelable(android.os.Parcel parcel, android.os.Parcelable.Creator<T> creator) {
            // A leading int says whether an object follows: zero means null and nothing more is
            // read, while any other value makes the creator read the object from the bytes that
            // follow.
            int ok = parcel.readInt();
            return ok != 0 ? creator.createFromParcel(parcel) : null;
        }

        /**
         * Writes 1 followed by the object, or only 0 for null, which is the layout readParcelable
         * expects.
         */
        private static <T extends android.os.Parcelable> void writeParcelable(android.os.Parcel parcel, T value, int flag) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flag);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
