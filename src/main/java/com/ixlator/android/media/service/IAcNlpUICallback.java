/*
 * Defines a Binder IPC contract for five engine events, with a sending half and a receiving half.
 * On the sending side, Proxy wraps a remote IBinder, writes the interface token and the arguments
 * into a Parcel, and sends them as a one-way transaction tagged with a TRANSACTION_ code. The
 * receiving side extends Stub: onTransact checks the token, reads the arguments back in the same
 * order and calls the matching abstract method. asInterface chooses between the local Stub and a
 * new Proxy, so callers use the same interface either way. Argument order and transaction codes
 * must stay identical on both sides.
 */
package com.ixlator.android.media.service;

/**
 * The interface IAcNlpUICallback provides the "callback" engine events to the engine client side
 * over Binder IPC.
 */
public interface IAcNlpUICallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements
            com.ixlator.android.media.service.IAcNlpUICallback {
        /**
         * Written first into every Proxy parcel and checked by enforceInterface on receipt, so a
         * sender using a different string is rejected.
         */
        private static final java.lang.String DESCRIPTOR =
                "com.ixlator.android.media.service.IAcNlpUICallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it when caller and stub share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.ixlator.android.media.service.IAcNlpUICallback
         * interface, generating a proxy if needed.
         */
        public static com.ixlator.android.media.service.IAcNlpUICallback asInterface(
                android.os.IBinder obj) {
            // A null binder yields null rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub itself is returned, so calls run directly as Java
            // calls, with no parceling and no one-way behaviour.
            if (((iin != null) && (iin instanceof com.ixlator.android.media.service.IAcNlpUICallback))) {
                return ((com.ixlator.android.media.service.IAcNlpUICallback) iin);
            }
            // Otherwise the binder belongs to another process, and every call is marshalled
            // through a new Proxy.
            return new com.ixlator.android.media.service.IAcNlpUICallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION; for example, listSetFinished
         * is FIRST_CALL_TRANSACTION + 4, and sender and receiver must agree on every value.
         */
        static final int TRANSACTION_prepared = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_recognized = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_hotwordRecognized = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_listening = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_listSetFinished =
                (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query; no token is checked for this code.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_prepared: {
                    // Throws SecurityException if the parcel's interface token is not DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    boolean success;
                    // Booleans travel as ints, and any nonzero value reads as true, matching the 1
                    // or 0 that the proxy writes.
                    success = (0 != data.readInt());
                    java.lang.String strParams;
                    // This is the string the proxy writes as strErrCode; only the local name
                    // differs.
                    strParams = data.readString();
                    this.prepared(success, strParams);
                    return true;
                }
                case TRANSACTION_recognized: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean success;
                    success = (0 != data.readInt());
                    java.lang.String strErrorCode;
                    // The error code is read before the result because the proxy writes them in
                    // that order.
                    strErrorCode = data.readString();
                    java.lang.String strResult;
                    strResult = data.readString();
                    this.recognized(success, strErrorCode, strResult);
                    return true;
                }
                case TRANSACTION_hotwordRecognized: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String strHotword;
                    strHotword = data.readString();
                    this.hotwordRecognized(strHotword);
                    return true;
                }
                case TRANSACTION_listening: {
                    data.enforceInterface(DESCRIPTOR);
                    // This event carries no arguments beyond the interface token.
                    this.listening();
                    return true;
                }
                case TRANSACTION_listSetFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean success;
                    success = (0 != data.readInt());
                    java.lang.String strResult;
                    strResult = data.readString();
                    this.listSetFinished(success, strResult);
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Lives in the sending process and holds only the remote binder, with no other state.
         */
        private static class Proxy implements com.ixlator.android.media.service.IAcNlpUICallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** The method will be triggered from the engine upon Recognition Engine preparation*/
            @Override
            public void prepared(boolean isSuccess, java.lang.String strErrCode)
                    throws android.os.RemoteException {
                // Each call takes a parcel from the pool and returns it in finally, even if
                // transact throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isSuccess) ? (1) : (0)));
                    _data.writeString(strErrCode);
                    // FLAG_ONEWAY with a null reply parcel means transact returns without waiting
                    // for the receiver, so the receiver's result and any exception it throws are
                    // not seen here.
                    mRemote.transact(Stub.TRANSACTION_prepared, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /** The method will be triggered from the engine upon Recognition Engine events*/
            @Override
            public void recognized(boolean isSuccess, java.lang.String strErrCode, java.lang.String strResult)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isSuccess) ? (1) : (0)));
                    _data.writeString(strErrCode);
                    // Written after strErrCode to match the read order in onTransact.
                    _data.writeString(strResult);
                    mRemote.transact(Stub.TRANSACTION_recognized, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /** 
             * The method will be triggered from the engine upon Hotword recognition if activated. 
             * It takes the recognized hotword string as a method parameter.
             */
            @Override
            public void hotwordRecognized(java.lang.String strHotword)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null hotword is written as a null string and read back as null.
                    _data.writeString(strHotword);
                    mRemote.transact(Stub.TRANSACTION_hotwordRecognized, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /** The method will be triggered from the engine upon Recognition Engine start listening*/
            @Override
            public void listening() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent, and the receiver calls listening with no arguments.
                    mRemote.transact(Stub.TRANSACTION_listening, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void listSetFinished(boolean isSuccess, java.lang.String strResult)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The flag goes first, then the result, which is the order onTransact reads
                    // them.
                    _data.writeInt(((isSuccess) ? (1) : (0)));
                    _data.writeString(strResult);
                    mRemote.transact(Stub.TRANSACTION_listSetFinished, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /** The method will be triggered from the engine upon Recognition Engine preparation*/
    public void prepared(boolean isSuccess, String strErrCode) throws android.os.RemoteException;

    /** The method will be triggered from the engine upon Recognition Engine events*/
    public void recognized(boolean isSuccess, String strErrCode, String strResult) throws android.os.RemoteException;

    /** 
     * The method will be triggered from the engine upon Hotword recognition if activated. 
     * It takes the recognized hotword string as a method parameter.
     */
    public void hotwordRecognized(String strHotword) throws android.os.RemoteException;

    /** The method will be triggered from the engine upon Recognition Engine start listening*/
    public void listening() throws android.os.RemoteException;

    /**
     * Delivers a success flag and a result string; through Proxy it is sent one-way like the other
     * four events.
     */
    public void listSetFinished(boolean isSuccess, String strResult) throws android.os.RemoteException;
}
