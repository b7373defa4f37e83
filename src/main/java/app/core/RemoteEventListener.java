/*
 * Both ends of the listener binder. Stub decodes onEvent transactions in the listener's own
 * process, and Proxy encodes onEvent calls for a listener that lives in another process.
 * asInterface chooses between the two, so a sender calls onEvent the same way wherever the
 * listener lives. The Proxy writes the token, id, type and bytes in exactly the order that
 * Stub.onTransact reads them back.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface a remote client implements to receive the engine's events of the ids it
 * registered with the remote event service.
 */
public interface RemoteEventListener extends IInterface {

    public void onEvent(String id, int type, byte[] data) throws RemoteException;

    public static abstract class Stub extends Binder implements RemoteEventListener {
        private static final String DESCRIPTOR = "app.core.RemoteEventListener";
        /**
         * This is the only code the Stub handles. It must match the code the Proxy passes to
         * transact.
         */
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // The local object when the binder lives in this process, otherwise a proxy for it.
        public static RemoteEventListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            // queryLocalInterface finds the object only when its Stub constructor attached this
            // descriptor in this process.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof RemoteEventListener)
                return (RemoteEventListener) local;
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_onEvent: {
                // enforceInterface rejects a parcel whose interface token is not this descriptor,
                // and throws SecurityException.
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                int type = data.readInt();
                byte[] bytes = data.createByteArray();
                onEvent(id, type, bytes);
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements RemoteEventListener {
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                // A Proxy hands back the remote binder rather than itself. Passing it on therefore
                // still reaches the original listener.
                return remote;
            }

            @Override
            public void onEvent(String id, int type, byte[] bytes) throws RemoteException {
                // Both parcels come from a pool. The finally block recycles them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    data.writeInt(type);
                    data.writeByteArray(bytes);
                    // With flags 0 the call blocks until the listener's onTransact returns and the
                    // reply is filled.
                    remote.transact(TRANSACTION_onEvent, data, reply, 0);
                    // readException rethrows any exception the listener's side wrote into the
                    // reply. After writeNoException it returns normally.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
