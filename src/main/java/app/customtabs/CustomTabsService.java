/*
 * Binder interface for the Custom Tabs service. asInterface wraps an IBinder: it returns the local
 * object when one is found for the descriptor, and otherwise a Proxy that turns each call into a
 * Parcel transaction. Each proxy method writes the interface token and then its arguments in a
 * fixed order, and transacts with a numeric code. It then reads an exception marker and an int
 * that becomes the boolean result. When transact returns false and a default implementation is
 * set, the call goes to that implementation instead.
 */
package app.customtabs;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;

import java.util.List;

public interface CustomTabsService extends IInterface {
   boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> bundles) throws RemoteException;

   boolean newSession(ICustomTabsCallback callback) throws RemoteException;

   boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) throws RemoteException;

   boolean warmup(long flags) throws RemoteException;

   public abstract static class Stub extends Binder implements CustomTabsService {
      /**
       * Null binder gives null; queryLocalInterface finds an implementation in the same process,
       * so no parcel round trip is needed in that case.
       */
      public static CustomTabsService asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface iface = binder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
            return (CustomTabsService)(iface instanceof CustomTabsService ? (CustomTabsService)iface : new CustomTabsService.Stub.Proxy(binder));
         }
      }

      /**
       * Fallback used by the proxies when transact returns false; it is the Proxy's static field,
       * which starts as null.
       */
      public static CustomTabsService getDefaultImpl() {
         return CustomTabsService.Stub.Proxy.sDefaultImpl;
      }

      private static class Proxy implements CustomTabsService {
         public static CustomTabsService sDefaultImpl;
         private IBinder remote;

         Proxy(IBinder remote) {
            this.remote = remote;
         }

         @Override
         public IBinder asBinder() {
            return this.remote;
         }

         @Override
         public boolean mayLaunchUrl(ICustomTabsCallback callback, Uri url, Bundle extras, List<Bundle> bundles) throws RemoteException {
            // Both parcels come from the pool and are recycled in finally on every path, including
            // the fallback return and thrown exceptions.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               IBinder callbackBinder;
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               // A null callback writes a null binder instead of failing.
               if (callback != null) {
                  callbackBinder = callback.asBinder();
               } else {
                  callbackBinder = null;
               }

               data.writeStrongBinder(callbackBinder);
               // Each nullable parcelable is preceded by 1 when present or 0 when absent, so the
               // receiver knows whether to read it; e.g. a null url and a non-null extras write 0,
               // then 1 followed by the bundle.
               if (url != null) {
                  data.writeInt(1);
                  url.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               if (extras != null) {
                  data.writeInt(1);
                  extras.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // writeTypedList writes the length first, so the receiver can tell a null list from
               // an empty one.
               data.writeTypedList(bundles);
               // Code 4 identifies this method to the remote; the default implementation is tried
               // only when transact returns false.
               if (!this.remote.transact(4, data, reply, 0) && CustomTabsService.Stub.getDefaultImpl() != null) {
                  return CustomTabsService.Stub.getDefaultImpl().mayLaunchUrl(callback, url, extras, bundles);
               }

               // readException rethrows any exception the remote wrote before the result; a
               // nonzero int means true.
               reply.readException();
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               IBinder callbackBinder;
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               if (callback != null) {
                  callbackBinder = callback.asBinder();
               } else {
                  callbackBinder = null;
               }

               data.writeStrongBinder(callbackBinder);
               // Code 3 identifies newSession; the only argument is the callback binder, which may
               // be null.
               if (!this.remote.transact(3, data, reply, 0) && CustomTabsService.Stub.getDefaultImpl() != null) {
                  return CustomTabsService.Stub.getDefaultImpl().newSession(callback);
               }

               reply.readException();
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public boolean updateVisuals(ICustomTabsCallback callback, Bundle bundle) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               IBinder callbackBinder;
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               if (callback != null) {
                  callbackBinder = callback.asBinder();
               } else {
                  callbackBinder = null;
               }

               data.writeStrongBinder(callbackBinder);
               // The bundle uses the same 1/0 presence prefix as in mayLaunchUrl.
               if (bundle != null) {
                  data.writeInt(1);
                  bundle.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // Transaction code 6 must match the remote's numbering for this method.
               if (!this.remote.transact(6, data, reply, 0) && CustomTabsService.Stub.getDefaultImpl() != null) {
                  return CustomTabsService.Stub.getDefaultImpl().updateVisuals(callback, bundle);
               }

               reply.readException();
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public boolean warmup(long flags) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
               // Only the flags long follows the token; code 2 selects this method.
               data.writeLong(flags);
               if (!this.remote.transact(2, data, reply, 0) && CustomTabsService.Stub.getDefaultImpl() != null) {
                  return CustomTabsService.Stub.getDefaultImpl().warmup(flags);
               }

               reply.readException();
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
