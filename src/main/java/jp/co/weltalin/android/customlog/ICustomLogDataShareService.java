/*
 * Declares a two-call Binder interface: getDuid returns a Map, and setDuid takes a string and a
 * timestamp and returns a boolean. asInterface hands back the local object inside the same
 * process, or a BinderProxy that writes arguments into a Parcel, calls transact with a transaction
 * code and reads the reply. On the receiving side Stub.onTransact checks the interface token,
 * reads the arguments in the order the proxy wrote them, calls the method and writes the result.
 * Default answers null or false and has no Binder.
 */
package jp.co.weltalin.android.customlog;

public interface ICustomLogDataShareService extends android.os.IInterface {
    String DESCRIPTOR = "jp.co.weltalin.android.customlog.ICustomLogDataShareService";

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements ICustomLogDataShareService {

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object itself and asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICustomLogDataShareService
         * interface, generating a proxy if needed.
         */
        public static ICustomLogDataShareService asInterface(android.os.IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            // Non-null only when the Binder lives in this process; otherwise calls are marshalled
            // through BinderProxy.
            android.os.IInterface iin = (android.os.IInterface) binder.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICustomLogDataShareService))) {
                return ((ICustomLogDataShareService) iin);
            }
            return new BinderProxy(binder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // All user-defined transaction codes require the interface token
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                // Checks the token written by writeInterfaceToken on the proxy side; a mismatch
                // throws SecurityException before any argument is read.
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
            case INTERFACE_TRANSACTION: {
                // Answers the standard descriptor query, which needs no interface token.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_getDuid: {
                java.util.Map _result = this.getDuid();
                reply.writeNoException();
                // Written with writeMap and read back by the proxy with readHashMap, so both sides
                // must keep this pairing.
                reply.writeMap(_result);
                return true;
            }
            case TRANSACTION_setDuid: {
                java.lang.String _arg0;
                // Arguments are read in the order setDuid writes them, the string first and then
                // the long; changing one side alone corrupts the call.
                _arg0 = data.readString();
                long _arg1;
                _arg1 = data.readLong();
                boolean _result = this.setDuid(_arg0, _arg1);
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0; the proxy treats any nonzero value as
                // true.
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            }
            // Codes not handled above fall back to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class BinderProxy implements ICustomLogDataShareService {
            private android.os.IBinder proxyBinder;

            BinderProxy(android.os.IBinder binder) {
                proxyBinder = binder;
            }

            @Override
            public android.os.IBinder asBinder() {
                return proxyBinder;
            }

            @Override
            public java.util.Map getDuid() throws android.os.RemoteException {
                // Both Parcels come from a pool and are recycled in finally even when transact or
                // readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                java.util.Map _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    proxyBinder.transact(Stub.TRANSACTION_getDuid, data, reply, 0);
                    // Rethrows an exception recorded by the remote side; a normal reply carries
                    // the writeNoException marker written in onTransact.
                    reply.readException();
                    // The proxy's own class loader is used to rebuild the map values.
                    _result = reply.readHashMap(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean setDuid(java.lang.String tuid, long timestamp) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(tuid);
                    data.writeLong(timestamp);
                    proxyBinder.transact(Stub.TRANSACTION_setDuid, data, reply, 0);
                    reply.readException();
                    _result = (0 != reply.readInt());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }

        /**
         * Both sides must agree on these codes, which are offsets from FIRST_CALL_TRANSACTION;
         * reordering them would send calls to the wrong method.
         */
        static final int TRANSACTION_getDuid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_setDuid = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    public java.util.Map getDuid() throws android.os.RemoteException;

    public boolean setDuid(java.lang.String tuid, long timestamp) throws android.os.RemoteException;

    /** Default implementation for ICustomLogDataShareService. */
    public static class Default implements ICustomLogDataShareService {
        @Override
        public java.util.Map getDuid() {
            // Returns null without any IPC.
            return null;
        }

        @Override
        public boolean setDuid(java.lang.String tuid, long timestamp) {
            // Reports false without any IPC.
            return false;
        }

        @Override
        public android.os.IBinder asBinder() {
            // No Binder exists behind this implementation, so null is returned.
            return null;
        }
    }
}
