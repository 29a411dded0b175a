/*
 * Binder contract for a one-method callback that delivers a screenshot result as an int status and
 * a message string. Stub is the receiving side: a local implementation extends it, and onTransact
 * unpacks each incoming call and dispatches it to onScreenshot. Proxy is the sending side: it
 * packs the same two values into a Parcel and blocks on transact. Both sides must agree on the
 * transaction code and must write and read the interface token, the int and the string in the same
 * order.
 */
package com.veldatix.anoahsc.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 通知
 *
 */
public interface IVeldatixScreenShotListener extends IInterface {

    public void onScreenshot(int status, String msg) throws RemoteException;

    public static abstract class Stub extends Binder implements IVeldatixScreenShotListener {

        /**
         * Code that the Proxy sends and onTransact matches; FIRST_CALL_TRANSACTION is the lowest
         * code Binder leaves for user calls.
         */
        static final int TRANSACTION_onScreenshot = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static final String DESCRIPTOR = "com.veldatix.anoahsc.api.IVeldatixScreenShotListener";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder lives in this process, queryLocalInterface finds the Stub by its
         * descriptor and it is returned as is, so calls skip parceling. Otherwise the remote
         * binder is wrapped in a Proxy. A null binder gives null.
         */
        public static IVeldatixScreenShotListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVeldatixScreenShotListener))) {
                return ((IVeldatixScreenShotListener) iin);
            }
            return new IVeldatixScreenShotListener.Stub.Proxy(obj);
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
                case TRANSACTION_onScreenshot: {
                    // Rejects a parcel whose interface token differs from DESCRIPTOR; the reads
                    // that follow must match the Proxy's write order, int then string.
                    data.enforceInterface(DESCRIPTOR);
                    onScreenshot((data.readInt()),
                            (data.readString()));
                    // Marks the reply as successful so the caller's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVeldatixScreenShotListener {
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
            public void onScreenshot(int status, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeString(msg);
                    // Flags 0 makes this a two-way call, so the caller blocks until the receiver's
                    // onScreenshot has returned.
                    mRemote.transact(Stub.TRANSACTION_onScreenshot, _data, _reply, 0);
                    // Rethrows on this side any exception that the receiver wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from a pool and are handed back here even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
