/*
 * Declares the events the receiver reports back to a registered client and the Proxy that sends
 * them over Binder. Stub.asInterface picks the local object or wraps the binder in a Proxy. Each
 * Proxy method writes the interface token and its arguments, makes a blocking call with a fixed
 * code and then rethrows any exception the other side wrote. Parcels are taken from the pool on
 * each call and returned in finally, even when the call throws.
 */
package com.velderex.receiver.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface of the receiver, exchanged over Binder.
 */
public interface MeltaVoApiCallback extends IInterface {
    abstract class Stub extends Binder implements MeltaVoApiCallback {
        /** Cast an IBinder object into an MeltaVoAPICallback interface.
         * If the interface is not present, wrap binder into a Proxy.
         */
        public static MeltaVoApiCallback asInterface(IBinder iBinder) {
            // A null binder gives null, so the callback passed on can be null.
            if (iBinder == null) {
                return null;
            }

            // This string must match the descriptor the serving side attaches, or a callback
            // living in the same process would still be wrapped in a Proxy.
            IInterface queriedIf = iBinder.queryLocalInterface("com.velderex.receiver.app.MeltaVoAPICallback");
            if (queriedIf != null && queriedIf instanceof MeltaVoApiCallback) {
                return (MeltaVoApiCallback) queriedIf;
            } else {
                return new Proxy(iBinder);
            }
        }

        /** Forwards the calls to a remote binder. */
        private static class Proxy implements MeltaVoApiCallback {
            /**
             * Returned by asBinder, so the caller gets back the binder it passed in.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRelease() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPICallback");
                    // Flag 0 makes the call two-way and blocking so a reply exists; readException
                    // rethrows an exception the remote side wrote in place of the no-exception
                    // marker.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean canPlay(String mediaUrl) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPICallback");
                    data.writeString(mediaUrl);
                    // Codes are FIRST_CALL_TRANSACTION plus 0 for onRelease, 1 for canPlay, 2
                    // for onSessionStart, 3 for onSessionResize, 4 for onSessionStop, 5 for
                    // onAppStart and 6 for onAppStop. The receiving side must use the same numbers.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);
                    reply.readException();
                    // Any nonzero int in the reply counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionStart(long sessionId, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPICallback");
                    // Long then string; the receiving side must read them in this order.
                    data.writeLong(sessionId);
                    data.writeString(message);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionResize(long sessionId, int width, int height) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPICallback");
                    data.writeLong(sessionId);
                    // Width then height, both after the session id.
                    data.writeInt(width);
                    data.writeInt(height);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSessionStop(long sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPICallback");
                    data.writeLong(sessionId);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAppStop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPICallback");
                    // Uses offset 6 although it is declared before onAppStart, which uses 5.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAppStart(String type, String source) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPICallback");
                    // type is written before source.
                    data.writeString(type);
                    data.writeString(source);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + 5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }


    void onRelease() throws RemoteException;

    /**
     * Blocks the caller until the client answers.
     */
    boolean canPlay(String mediaUrl) throws RemoteException;

    void onSessionStart(long sessionId, String message) throws RemoteException;

    void onSessionResize(long sessionId, int width, int height) throws RemoteException;

    void onSessionStop(long sessionId) throws RemoteException;

    void onAppStop() throws RemoteException;

    void onAppStart(String type, String payload) throws RemoteException;
}
