/*
 * The receiving side of the widget service binder. WidgetServiceStub reads each transaction's
 * arguments from the parcel in a fixed order, calls the abstract method that a service subclass
 * implements, and writes any result after the no-exception marker. A client must use the same
 * codes, token and argument order. Most calls take a widget id as their first argument, and
 * registerWidget returns an int to the caller.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * Binder interface of the widget service: a client registers its widgets with a JSON config and
 * drives their surfaces, visibility and touches by id.
 */
public interface WidgetServiceAidl extends IInterface {

    /**
     * The callback is null when the client sent no binder, because asInterface returns null for a
     * null binder.
     */
    public int registerWidget(String config, WidgetCallback callback) throws RemoteException;

    /**
     * The surface is null when the client wrote the flag 0 in its place.
     */
    public void setWidgetSurface(int id, Surface surface, int width, int height) throws RemoteException;

    public void stopWidget(int id) throws RemoteException;

    public void refreshEngine() throws RemoteException;

    /**
     * Returning null makes the stub reply with the flag 0 and no bitmap.
     */
    public Bitmap captureWidgetBitmap(int id) throws RemoteException;

    /**
     * The event is null when the client wrote the flag 0 in its place.
     */
    public boolean dispatchTouchEvent(int id, MotionEvent event) throws RemoteException;

    public void setWidgetVisible(int id, boolean visible) throws RemoteException;

    public void unregisterWidget(int id) throws RemoteException;

    public void sendOffset(int id, int x, int y, boolean animate) throws RemoteException;

    public void setWidgetActive(int id, boolean active) throws RemoteException;

    public void resumeIfScreenOn() throws RemoteException;

    public void suspendWidget(int id) throws RemoteException;

    public String getWidgetInfo(int id) throws RemoteException;

    /**
     * Unmarshals each call from its transaction code and hands it to the method of the same name.
     * Parcelable arguments and results travel behind an int flag, 0 for null.
     */
    public static abstract class WidgetServiceStub extends Binder implements WidgetServiceAidl {
        private static final String DESCRIPTOR = "app.core.WidgetServiceAidl";

        /**
         * The codes run from offset 0 to 12 in declaration order. Renumbering one sends calls from
         * existing clients to the wrong method.
         */
        static final int TRANSACTION_registerWidget = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setWidgetSurface = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_stopWidget = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_refreshEngine = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_captureWidgetBitmap = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_dispatchTouchEvent = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setWidgetVisible = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_unregisterWidget = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_sendOffset = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setWidgetActive = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_resumeIfScreenOn = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_suspendWidget = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getWidgetInfo = IBinder.FIRST_CALL_TRANSACTION + 12;

        public WidgetServiceStub() {
            // attachInterface lets queryLocalInterface return this object to callers in the same
            // process.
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
            case TRANSACTION_registerWidget: {
                // Every case starts with enforceInterface, which throws SecurityException when the
                // token the client wrote first is not this descriptor.
                data.enforceInterface(DESCRIPTOR);
                String config = data.readString();
                WidgetCallback callback = WidgetCallback.Stub.asInterface(data.readStrongBinder());
                int result = registerWidget(config, callback);
                reply.writeNoException();
                // The result follows writeNoException, so the client's readException runs before
                // it reads the int.
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_setWidgetSurface: {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                Surface surface = null;
                // The flag has to be read before the surface. Reading the surface only when the
                // flag is nonzero keeps the following width and height reads aligned.
                if (0 != data.readInt())
                    surface = Surface.CREATOR.createFromParcel(data);
                int width = data.readInt();
                int height = data.readInt();
                setWidgetSurface(id, surface, width, height);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_stopWidget:
                data.enforceInterface(DESCRIPTOR);
                stopWidget(data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_refreshEngine:
                data.enforceInterface(DESCRIPTOR);
                refreshEngine();
                reply.writeNoException();
                return true;
            case TRANSACTION_captureWidgetBitmap: {
                data.enforceInterface(DESCRIPTOR);
                Bitmap result = captureWidgetBitmap(data.readInt());
                reply.writeNoException();
                // A null bitmap is answered with the flag 0 alone, so the client must read the
                // flag before it tries to read a bitmap.
                if (result != null) {
                    reply.writeInt(1);
                    // PARCELABLE_WRITE_RETURN_VALUE marks the bitmap as a return value as it is
                    // written into the reply.
                    result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_dispatchTouchEvent: {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                MotionEvent event = null;
                // A parcelled MotionEvent is read only after a nonzero flag. Otherwise
                // dispatchTouchEvent gets null.
                if (0 != data.readInt())
                    event = MotionEvent.CREATOR.createFromParcel(data);
                boolean result = dispatchTouchEvent(id, event);
                reply.writeNoException();
                // Booleans travel as ints, 1 for true and 0 for false. Incoming booleans count any
                // nonzero value as true.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_setWidgetVisible: {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                setWidgetVisible(id, 0 != data.readInt());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregisterWidget:
                data.enforceInterface(DESCRIPTOR);
                unregisterWidget(data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_sendOffset: {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                int x = data.readInt();
                int y = data.readInt();
                // The animate flag comes last, after the x and y offsets, so the client must write
                // it in that position.
                sendOffset(id, x, y, 0 != data.readInt());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setWidgetActive: {
                data.enforceInterface(DESCRIPTOR);
                int id = data.readInt();
                setWidgetActive(id, 0 != data.readInt());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_resumeIfScreenOn:
                data.enforceInterface(DESCRIPTOR);
                resumeIfScreenOn();
                reply.writeNoException();
                return true;
            case TRANSACTION_suspendWidget:
                data.enforceInterface(DESCRIPTOR);
                suspendWidget(data.readInt());
                reply.writeNoException();
                return true;
            case TRANSACTION_getWidgetInfo: {
                data.enforceInterface(DESCRIPTOR);
                String result = getWidgetInfo(data.readInt());
                reply.writeNoException();
                // writeString accepts null, so a null info string reaches the client as null.
                reply.writeString(result);
                return true;
            }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
