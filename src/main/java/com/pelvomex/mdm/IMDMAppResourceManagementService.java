/*
 * Defines a Binder service with three calls: a registration query that returns a boolean, and two
 * requests that take a callback (IMDMAppResourceManagementCallBack) and return nothing. Stub
 * decodes incoming Parcels and dispatches them to the abstract methods, turning each received
 * callback binder back into a usable callback object. Proxy does the reverse for a caller holding
 * a remote binder. The getResources and getResourceBinary calls return void, so any resource data
 * can only reach the caller through the callback it passed in. Both sides must use the same
 * DESCRIPTOR and transaction codes.
 */
package com.pelvomex.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMDMAppResourceManagementService extends IInterface {
    public boolean isRegistered() throws RemoteException;

    public void getResources(String packageName, int versionCode, String orderBy, IMDMAppResourceManagementCallBack callback) throws RemoteException;

    public void getResourceBinary(String packageName, int resourceId, String md5, IMDMAppResourceManagementCallBack callback) throws RemoteException;

    public static abstract class Stub extends Binder implements IMDMAppResourceManagementService {
        /**
         * Written as the token by Proxy and checked by enforceInterface in onTransact, so a
         * mismatch rejects every call.
         */
        private static final String DESCRIPTOR = "com.pelvomex.mdm.IMDMAppResourceManagementService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same lookup as the callback's asInterface: null gives null, a local object is returned
         * directly, and anything else is wrapped in a Proxy.
         */
        public static IMDMAppResourceManagementService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMDMAppResourceManagementService))) {
                return ((IMDMAppResourceManagementService) iin);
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // The reply holds the no-exception marker first and then an int, 1 for true and 0
                // for false. Proxy.isRegistered reads them in that order.
                case TRANSACTION_isRegistered:
                    data.enforceInterface(DESCRIPTOR);
                    boolean registered = this.isRegistered();
                    reply.writeNoException();
                    reply.writeInt(((registered) ? (1) : (0)));
                    return true;
                case TRANSACTION_getResources:
                    data.enforceInterface(DESCRIPTOR);
                    String packageName;
                    packageName = data.readString();
                    int versionCode;
                    versionCode = data.readInt();
                    String orderBy;
                    orderBy = data.readString();
                    IMDMAppResourceManagementCallBack callback;
                    // A null binder yields a null callback. A local binder yields the callback
                    // object itself. A remote binder yields a callback Proxy through which the
                    // service can call back into the caller.
                    callback = IMDMAppResourceManagementCallBack.Stub.asInterface(data.readStrongBinder());
                    this.getResources(packageName, versionCode, orderBy, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getResourceBinary:
                    data.enforceInterface(DESCRIPTOR);
                    String binaryPackageName;
                    binaryPackageName = data.readString();
                    int resourceId;
                    resourceId = data.readInt();
                    String md5;
                    md5 = data.readString();
                    IMDMAppResourceManagementCallBack binaryCallback;
                    binaryCallback = IMDMAppResourceManagementCallBack.Stub.asInterface(data.readStrongBinder());
                    // The reply is sent as soon as getResourceBinary returns. Any later delivery
                    // depends on the implementation using binaryCallback.
                    this.getResourceBinary(binaryPackageName, resourceId, md5, binaryCallback);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMDMAppResourceManagementService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean isRegistered() throws RemoteException {
                // Both Parcels are recycled in the finally block, so registered is copied out of
                // the reply before the Parcels go back to the pool.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean registered;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isRegistered, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true. Stub writes only 1 or 0.
                    registered = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return registered;
            }

            @Override
            public void getResources(String packageName, int versionCode, String orderBy, IMDMAppResourceManagementCallBack callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(versionCode);
                    _data.writeString(orderBy);
                    // A null callback is sent as a null binder, which Stub turns back into a null
                    // callback.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    // Flags 0 makes this a blocking call, so the caller waits until the service's
                    // onTransact has returned and the reply has been filled.
                    mRemote.transact(TRANSACTION_getResources, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getResourceBinary(String packageName, int resourceId, String md5, IMDMAppResourceManagementCallBack callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeInt(resourceId);
                    _data.writeString(md5);
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    mRemote.transact(TRANSACTION_getResourceBinary, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The numbers follow the declared method order. Stub and Proxy both use these constants,
         * so inserting or reordering codes breaks compatibility with a peer built from the old
         * values.
         */
        static final int TRANSACTION_isRegistered = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getResources = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getResourceBinary = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
