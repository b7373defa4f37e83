/*
 * A Binder interface with one call, isReady. Stub is the receiving side: it checks the interface
 * token for transaction 1 and returns its own isReady as an int. Proxy is the calling side: it
 * writes the token, transacts code 1 and reads the reply back. asInterface returns the local
 * object in-process and a Proxy otherwise. Both sides must agree on the descriptor and on code 1.
 */
package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WidgetCallback
    extends IInterface
{

    public abstract boolean isReady()
        throws RemoteException;

    public static abstract class Stub extends Binder
        implements WidgetCallback
    {

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch(code)
            {
            // Unknown codes go to Binder's own handling. INTERFACE_TRANSACTION answers with the
            // descriptor.
            default:
                return super.onTransact(code, data, reply, flags);

            case INTERFACE_TRANSACTION:
                reply.writeString("com.gartalin.widget.IVireWidgetCallbackInterface");
                return true;

            case 1:
                // enforceInterface throws SecurityException if the caller's token differs. The
                // break then reaches the shared reply code below.
                data.enforceInterface("com.gartalin.widget.IVireWidgetCallbackInterface");
                break;
            }
            boolean ready = isReady();
            // No exception is written before the result, so Proxy's readException returns
            // normally.
            reply.writeNoException();
            // true becomes 1 and false becomes 0. Proxy treats any nonzero value as true.
            reply.writeInt(ready ? 1 : 0);
            return true;
        }

        public Stub()
        {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // find this object in the same process.
            attachInterface(this, "com.gartalin.widget.IVireWidgetCallbackInterface");
        }

        // The local object when the binder lives in this process, otherwise a proxy for it.
        public static WidgetCallback asInterface(IBinder binder)
        {
            if(binder == null)
                return null;
            IInterface local = binder.queryLocalInterface("com.gartalin.widget.IVireWidgetCallbackInterface");
            if(local instanceof WidgetCallback)
                return (WidgetCallback)local;
            return new Proxy(binder);
        }

        static final class Proxy
            implements WidgetCallback
        {

            private IBinder remote;

            @Override
            public final IBinder asBinder()
            {
                return remote;
            }

            @Override
            public final boolean isReady()
                throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.gartalin.widget.IVireWidgetCallbackInterface");
                    // Flags 0 make a two-way call, so the reply is filled before transact returns.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    boolean ready = false;
                    if(0 != reply.readInt())
                        ready = true;
                    return ready;
                }
                finally
                {
                    // Recycling in finally returns both parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            Proxy(IBinder binder)
            {
                remote = binder;
            }
        }
    }


}
