/*
 * Defines a two-method Binder callback through which a remote party hands results back to a
 * caller: a String for a resource list and a Uri for a downloaded binary. Stub is the receiving
 * side: onTransact checks the interface token, reads the arguments in the same order Proxy wrote
 * them, and dispatches to the abstract methods. Proxy is the sending side: it writes the arguments
 * into a Parcel, makes a blocking transact, and rethrows any exception the receiver reported. Both
 * sides must agree on DESCRIPTOR and on the transaction codes.
 */
package com.pelvomex.mdm;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMDMAppResourceManagementCallBack extends IInterface {
    public void onResourceListDownloadComplete(String json) throws RemoteException;

    public void onResourceBinaryDownloadComplete(Uri fileLocation) throws RemoteException;

    public static abstract class Stub extends Binder implements IMDMAppResourceManagementCallBack {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so a change on only one side makes every call fail that check.
         */
        private static final String DESCRIPTOR = "com.pelvomex.mdm.IMDMAppResourceManagementCallBack";

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface can return it, which
            // lets asInterface avoid a Proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a local object it returns the object itself, so
         * calls become plain Java calls with no Parcel. For any other binder it wraps it in a
         * Proxy.
         */
        public static IMDMAppResourceManagementCallBack asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IMDMAppResourceManagementCallBack))) {
                return ((IMDMAppResourceManagementCallBack) iin);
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
                // Each case must read its fields in exactly the order Proxy wrote them after the
                // token, or the Parcel is misread.
                case TRANSACTION_onResourceListDownloadComplete:
                    data.enforceInterface(DESCRIPTOR);
                    String json;
                    json = data.readString();
                    this.onResourceListDownloadComplete(json);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onResourceBinaryDownloadComplete:
                    data.enforceInterface(DESCRIPTOR);
                    Uri fileLocation;
                    // Proxy writes a flag int before the Uri. 0 means null and nothing follows,
                    // and any other value means a parcelled Uri comes next. For example, a null
                    // argument is sent as a single 0 and arrives here as fileLocation = null.
                    if ((0 != data.readInt())) {
                        fileLocation = Uri.CREATOR.createFromParcel(data);
                    } else {
                        fileLocation = null;
                    }
                    this.onResourceBinaryDownloadComplete(fileLocation);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMDMAppResourceManagementCallBack {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResourceListDownloadComplete(String json) throws RemoteException {
                // Parcels come from a shared pool, so the finally block recycles both even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(json);
                    mRemote.transact(TRANSACTION_onResourceListDownloadComplete, _data, _reply, 0);
                    // Rethrows on the calling thread any exception the receiver recorded. A reply
                    // holding only writeNoException passes silently.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onResourceBinaryDownloadComplete(Uri fileLocation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((fileLocation != null)) {
                        _data.writeInt(1);
                        fileLocation.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onResourceBinaryDownloadComplete, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy, so
         * renumbering breaks calls with a peer built from the old values.
         */
        static final int TRANSACTION_onResourceListDownloadComplete = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onResourceBinaryDownloadComplete = (IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
