/*
 * The receiving side of the event service binder. BinderBase turns each incoming transaction back
 * into a call on onBytes, onRegister or onUnregister, which a subclass implements. No client proxy
 * is declared here, so callers must write the token and arguments with the same codes and in the
 * same order these cases read them.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the remote event service: a client sends bytes into the engine under an
 * event id, and registers or unregisters a listener for the engine's events of an id.
 */
public interface RemoteEngine extends IInterface {

    public void onBytes(String id, int type, byte[] data) throws RemoteException;

    public void onRegister(String id, RemoteEventListener listener) throws RemoteException;

    public void onUnregister(String id, RemoteEventListener listener) throws RemoteException;

    public static abstract class BinderBase extends Binder implements RemoteEngine {
        private static final String DESCRIPTOR = "app.core.RemoteEngine";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION. Renumbering them sends calls from
         * existing clients to the wrong method.
         */
        static final int TRANSACTION_onBytes = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onRegister = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onUnregister = IBinder.FIRST_CALL_TRANSACTION + 2;

        public BinderBase() {
            // attachInterface lets queryLocalInterface on this binder return the object itself, so
            // a caller in the same process can skip parceling.
            attachInterface(this, DESCRIPTOR);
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
            case TRANSACTION_onBytes: {
                // enforceInterface checks the interface token the client wrote first, and throws
                // SecurityException when it differs.
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                int type = data.readInt();
                // createByteArray gives null when the client wrote a null array, so onBytes must
                // accept null data.
                byte[] bytes = data.createByteArray();
                onBytes(id, type, bytes);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onRegister: {
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                // The listener arrives as a strong binder. asInterface gives the local object in
                // this process, a Proxy for another process, or null when no binder was sent.
                onRegister(id, RemoteEventListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onUnregister: {
                data.enforceInterface(DESCRIPTOR);
                String id = data.readString();
                onUnregister(id, RemoteEventListener.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
