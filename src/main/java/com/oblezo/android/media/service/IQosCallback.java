/*
 * Binder interface through which another process delivers a QoS report for a channel as three
 * ints. Stub.asInterface returns the local object when the binder lives in this process and
 * otherwise wraps the binder in a Proxy. The Proxy writes the interface token and the three ints,
 * then sends a one-way transaction. Stub.onTransact checks the token, reads the ints back in the
 * same order and calls the implementation. Because the call is one-way, the caller neither waits
 * for the implementation nor gets a reply.
 */
package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IQosCallback extends IInterface
{
    public void QoSReportWrapperCallback(int channel, int QoSScore, int QoSStatus) throws RemoteException;

    public static abstract class Stub extends Binder implements IQosCallback
    {
        private static final String DESCRIPTOR = "com.oblezo.android.media.service.IQosCallback";
        /**
         * Transaction code shared by Proxy and onTransact; the two sides must agree on it.
         */
        static final int TRANSACTION_QoSReportWrapperCallback = 1;

        public Stub()
        {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface can
            // find it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IQosCallback asInterface(IBinder obj)
        {
            IQosCallback result;
            if (obj == null) {
                result = null;
            } else {
                // queryLocalInterface is non-null only for a binder in this process; a remote
                // binder falls through to a Proxy.
                IInterface _iin = obj.queryLocalInterface(DESCRIPTOR);
                if (_iin != null && _iin instanceof IQosCallback) {
                    result = (IQosCallback)_iin;
                } else {
                    result = new Proxy(obj);
                }
            }
            return result;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            boolean result = true;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query by writing DESCRIPTOR into the reply.
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_QoSReportWrapperCallback: {
                    // Throws SecurityException if the caller's interface token isn't DESCRIPTOR,
                    // so a parcel meant for another interface is never read here.
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.QoSReportWrapperCallback(_arg0, _arg1, _arg2);
                    break;
                }
                default: {
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return result;
        }

        private static class Proxy implements IQosCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
			public void QoSReportWrapperCallback(int channel, int QoSScore, int QoSStatus)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(QoSScore);
                    _data.writeInt(QoSStatus);
                    // The reply parcel is null because FLAG_ONEWAY sends no reply; transact
                    // returns without waiting for the remote method to run.
                    mRemote.transact(Stub.TRANSACTION_QoSReportWrapperCallback, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws RemoteException.
                    _data.recycle();
                }
            }
        }
    }
}
