/*
 * A one-method binder interface. Stub is the receiving side: it unpacks the Bundle and calls
 * onRemoteCallback. Proxy is the sending side: it packs the Bundle and transacts. asInterface
 * chooses between them, returning the local Stub when the binder lives in the same process, so no
 * parcel is built. On the wire the Bundle is an int flag, 1 when present and 0 when null, followed
 * by the Bundle itself; both sides must keep that order.
 */
package com.tencent.wns.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback the client hands to IWnsService.invoke. The service answers each call with one or
 * more result Bundles through it. Written by hand in the shape aidl generates.
 */
public interface IRemoteCallback extends IInterface {

    void onRemoteCallback(Bundle bundle) throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteCallback {
        static final String DESCRIPTOR = "com.tencent.wns.ipc.IRemoteCallback";

        /**
         * Shared by Stub and Proxy; if one side changed it, onTransact would fall through to the
         * Binder default.
         */
        static final int TRANSACTION_onRemoteCallback = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface finds
            // it for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteCallback) {
                return (IRemoteCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onRemoteCallback: {
                    // Throws when the caller wrote a different interface token, so a parcel meant
                    // for another interface is never read as this one.
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0 = null;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                        // Lets parcelables inside the Bundle be rebuilt with this app's classes.
                        arg0.setClassLoader(IRemoteCallback.class.getClassLoader());
                    }
                    this.onRemoteCallback(arg0);
                    reply.writeNoException();
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class Proxy implements IRemoteCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onRemoteCallback(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous: it blocks until the peer's onTransact
                    // returns, and readException then rethrows any exception the peer reported.
                    mRemote.transact(TRANSACTION_onRemoteCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
