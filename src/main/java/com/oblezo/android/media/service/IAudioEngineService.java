package com.oblezo.android.media.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of AudioEngineService: the app's calls into the audio engine (channels,
 * volume, routes, DTMF, tones) and the registration of its callbacks. It follows the layout of
 * AIDL-generated code, but is written by hand because it has two setVolume methods, which AIDL
 * does not allow.
 */
public interface IAudioEngineService extends IInterface
{
    /**
     * Every method here is a blocking Binder call. Each one throws RemoteException, including
     * DeadObjectException when the service process has died.
     */
    public void setTOS(boolean enable, int dscp) throws RemoteException;
    public int setMute(int channel, boolean mute) throws RemoteException;
    /**
     * The two setVolume overloads differ only in argument count. The Proxy maps this one to
     * TRANSACTION_setVolume_2 and the one-argument form to TRANSACTION_setVolume_1, so swapping
     * those constants would run the wrong overload on the service side.
     */
    public int setVolume(int channel, int gain) throws RemoteException;
    public int getMaxVolume() throws RemoteException;
    public int getMinVolume() throws RemoteException;
    public boolean isLoudspeaker() throws RemoteException;
    public int setLoudspeaker(boolean loudSpeaker) throws RemoteException;
    public int playDtmf(int dtmfIndex, int duration) throws RemoteException;
    public int sendDtmf(int channelIndex, int dtmfIndex, int duration) throws RemoteException;
    public int setHold(int channel, boolean hold) throws RemoteException;
    /**
     * null is allowed on the wire. The Proxy sends a 0 marker and the Stub passes null to the
     * implementation.
     */
    public int startChannel(ChannelConfiguration channelConfiguration) throws RemoteException;
    public void stopChannel(int channel, boolean sipHold) throws RemoteException;
    public void startPlayFile(String fileURL, String fileType, String mixOption, int repeatNumber) throws RemoteException;
    public void stopPlayFile() throws RemoteException;
    /**
     * callback may be null; the Proxy then writes a null binder in its place.
     */
    public void setChannelNotActive(int timeout, IRemoteServiceCallback callback) throws RemoteException;
    public void addToConference(int channel) throws RemoteException;
    public void removeFromConference(int channel) throws RemoteException;
    public int setVolume(int gainRecording) throws RemoteException;
    public int changeVolume(int changeBy) throws RemoteException;
    public void setSilkNBPayloadType(int payloadType) throws RemoteException;
    public void setLogLevel(int logLevel) throws RemoteException;
    public int registerQoSReportCallback(IQosCallback callback, int channelIndex) throws RemoteException;
    public int removeQoSReportCallback(int channelIndex) throws RemoteException;
    public int setUseIncomingRTP(int channel, boolean useIncomingRTP) throws RemoteException;
    public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws RemoteException;
    public int unregisterAudioRoutesCallback() throws RemoteException;
    public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws RemoteException;
    public int unregisterAudioRouteChangeWrapperCallback() throws RemoteException;
    public int getCurrentAudioRoute() throws RemoteException;
    public int setAudioRoute(int route) throws RemoteException;
    /**
     * May return null; the reply then carries a 0 marker instead of an object.
     */
    public OpusCodecConfiguration getOpusCodecConfiguration(int channel) throws RemoteException;
    public void setCodecControl(int channel, boolean enableOpusControl) throws RemoteException;
    public int setDigitalGain(boolean micro, int digitalGain) throws RemoteException;
    public int getDigitalGain(boolean micro) throws RemoteException;
    public void initCodec(int channel, String mime, int payloadType) throws RemoteException;

    /**
     * The service side. An implementation extends Stub and supplies the methods. Remote calls
     * arrive through onTransact on a Binder thread of the service process. Calls from the same
     * process skip onTransact and run on the caller's own thread, because asInterface then returns
     * the object itself.
     */
    public static abstract class Stub extends Binder implements IAudioEngineService
    {
        /**
         * Both ends must use this exact string: the Proxy writes it as the interface token and
         * onTransact rejects data whose token does not match.
         */
        private static final String DESCRIPTOR = "com.oblezo.android.media.service.IAudioEngineService";
        /**
         * One code a method, in the order they are declared, starting at FIRST_CALL_TRANSACTION;
         * the two setVolume methods are told apart by their number of arguments.
         */
        static final int TRANSACTION_setTOS = FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setMute = FIRST_CALL_TRANSACTION + 1;
        /**
         * With FIRST_CALL_TRANSACTION equal to 1, this two-argument setVolume(channel, gain) is
         * code 3 and the one-argument setVolume(gainRecording) is code 18. The _1 and _2 suffixes
         * count arguments, not position, so neither code can be worked out from the suffix.
         */
        static final int TRANSACTION_setVolume_2 = FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getMaxVolume = FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getMinVolume = FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_isLoudspeaker = FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setLoudspeaker = FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_playDtmf = FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_sendDtmf = FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_setHold = FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_startChannel = FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_stopChannel = FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_startPlayFile = FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_stopPlayFile = FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setChannelNotActive = FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_addToConference = FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_removeFromConference = FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setVolume_1 = FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_changeVolume = FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_setSilkNBPayloadType = FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setLogLevel = FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_registerQoSReportCallback = FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_removeQoSReportCallback = FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setUseIncomingRTP = FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_registerAudioRoutesCallback = FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_unregisterAudioRoutesCallback = FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_registerAudioRouteChangeWrapperCallback = FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_unregisterAudioRouteChangeWrapperCallback = FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getCurrentAudioRoute = FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_setAudioRoute = FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_getOpusCodecConfiguration = FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setCodecControl = FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_setDigitalGain = FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_getDigitalGain = FIRST_CALL_TRANSACTION + 33;
        /**
         * initCodec holds the last code, FIRST_CALL_TRANSACTION + 34, which is 35. A new method
         * should take the next free number so that no existing code shifts. Client and service
         * must agree on every number, or a call lands on the wrong method with misread arguments.
         */
        static final int TRANSACTION_initCodec = FIRST_CALL_TRANSACTION + 34;

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it. Without it every caller in the same process would get a Proxy and pay for
            // marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. In the same process it returns the local object, so
         * calls skip marshalling. Otherwise it wraps the binder in a Proxy.
         */
        public static IAudioEngineService asInterface(IBinder obj)
        {
            IAudioEngineService result;
            // A null binder, for example from a failed or not yet finished bind, gives null
            // instead of a Proxy.
            if (obj == null) {
                result = null;
            } else {
                IInterface _iin = obj.queryLocalInterface(DESCRIPTOR);
                // Only an object that really implements IAudioEngineService is returned unwrapped.
                // Anything else registered under the descriptor falls through to a Proxy.
                if (_iin != null && _iin instanceof IAudioEngineService) {
                    result = (IAudioEngineService)_iin;
                } else {
                    // Reached for a binder from another process, or for one whose local interface
                    // is not this type. Each call builds a new Proxy, and none is cached.
                    result = new Proxy(obj);
                }
            }
            return result;
        }

        public IBinder asBinder()
        {
            // The Stub object is itself the binder, so it can be handed out directly wherever an
            // IBinder is expected.
            return this;
        }

        /**
         * Reads each call's arguments in the order the Proxy writes them, runs the method and
         * writes "no exception" followed by the result, if any. Other codes go to Binder's
         * default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            // Starts as true, and only the default branch can change it. true tells Binder that
            // the code was handled.
            boolean result = true;
            switch (code) {
                // Answers the framework's query for the interface name. No token is sent with it,
                // so enforceInterface is not called here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    break;
                }
                case TRANSACTION_setTOS: {
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException when it differs from DESCRIPTOR. It also leaves the read
                    // position just past the token, so the argument reads below line up.
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints. Any nonzero value counts as true, while the Proxy
                    // always writes exactly 1 or 0.
                    boolean _arg0 = data.readInt() != 0;
                    int _arg1 = data.readInt();
                    // The implementation runs while the remote caller is blocked in transact, so
                    // long work in any method stalls that caller for its whole duration.
                    this.setTOS(_arg0, _arg1);
                    // For void methods the reply holds only this header; the Proxy's readException
                    // consumes it and nothing follows.
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setMute: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = data.readInt() != 0;
                    int _result = this.setMute(_arg0, _arg1);
                    reply.writeNoException();
                    // Result values follow the exception header, because the Proxy calls
                    // readException before readInt.
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_setVolume_2: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.setVolume(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getMaxVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMaxVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getMinVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getMinVolume();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_isLoudspeaker: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isLoudspeaker();
                    reply.writeNoException();
                    // Written as 1 or 0 so that the Proxy's nonzero test decodes it.
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_setLoudspeaker: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    int _result = this.setLoudspeaker(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_playDtmf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _result = this.playDtmf(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_sendDtmf: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _result = this.sendDtmf(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_setHold: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = data.readInt() != 0;
                    int _result = this.setHold(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_startChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int marks presence. 0 means the caller passed null and no body
                    // follows, so null reaches startChannel. Otherwise
                    // ChannelConfiguration.CREATOR reads the body, and its field order must mirror
                    // that class's writeToParcel.
                    ChannelConfiguration _arg0 = data.readInt() != 0 ? ChannelConfiguration.CREATOR.createFromParcel(data) : null;
                    int _result = this.startChannel(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_stopChannel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = data.readInt() != 0;
                    this.stopChannel(_arg0, _arg1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_startPlayFile: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString returns null where the Proxy wrote a null string, so fileURL,
                    // fileType and mixOption can each reach startPlayFile as null.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    int _arg3 = data.readInt();
                    this.startPlayFile(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_stopPlayFile: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stopPlayFile();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setChannelNotActive: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // readStrongBinder yields null when the Proxy wrote a null binder, and that
                    // value is handed as is to IRemoteServiceCallback.Stub.asInterface.
                    IRemoteServiceCallback _arg1 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setChannelNotActive(_arg0, _arg1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addToConference: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.addToConference(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeFromConference: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.removeFromConference(_arg0);
                    reply.writeNoException();
                    break;
                }
                // Reads one int and calls the one-argument setVolume. The two-argument form is
                // handled under TRANSACTION_setVolume_2, and each branch's read count matches what
                // its Proxy method writes.
                case TRANSACTION_setVolume_1: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.setVolume(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_changeVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.changeVolume(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_setSilkNBPayloadType: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setSilkNBPayloadType(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setLogLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.setLogLevel(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerQoSReportCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here the callback binder comes first and the channel index second, the order
                    // registerQoSReportCallback writes them. Reading them in any other order would
                    // misparse the call.
                    IQosCallback _arg0 = IQosCallback.Stub.asInterface(data.readStrongBinder());
                    int _arg1 = data.readInt();
                    int _result = this.registerQoSReportCallback(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_removeQoSReportCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.removeQoSReportCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_setUseIncomingRTP: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = data.readInt() != 0;
                    int _result = this.setUseIncomingRTP(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_registerAudioRoutesCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IAudioRoutesCallback _arg0 = IAudioRoutesCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.registerAudioRoutesCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_unregisterAudioRoutesCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.unregisterAudioRoutesCallback();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_registerAudioRouteChangeWrapperCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IAudioRouteChangedCallback _arg0 = IAudioRouteChangedCallback.Stub.asInterface(data.readStrongBinder());
                    int _result = this.registerAudioRouteChangeWrapperCallback(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_unregisterAudioRouteChangeWrapperCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.unregisterAudioRouteChangeWrapperCallback();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getCurrentAudioRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getCurrentAudioRoute();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_setAudioRoute: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _result = this.setAudioRoute(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getOpusCodecConfiguration: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    OpusCodecConfiguration _result = this.getOpusCodecConfiguration(_arg0);
                    reply.writeNoException();
                    // A returned parcelable is framed like an argument: 1 followed by the body, or
                    // 0 alone for null, which the Proxy turns back into null.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, so its
                        // writeToParcel may release resources once it has been written.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case TRANSACTION_setCodecControl: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    boolean _arg1 = data.readInt() != 0;
                    this.setCodecControl(_arg0, _arg1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setDigitalGain: {
                    data.enforceInterface(DESCRIPTOR);
                    // setDigitalGain takes the boolean first and the int second, the reverse of
                    // setMute and setHold, so the read order here follows the method and not a
                    // shared pattern.
                    boolean _arg0 = data.readInt() != 0;
                    int _arg1 = data.readInt();
                    int _result = this.setDigitalGain(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getDigitalGain: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = data.readInt() != 0;
                    int _result = this.getDigitalGain(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_initCodec: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    String _arg1 = data.readString();
                    int _arg2 = data.readInt();
                    this.initCodec(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    break;
                }
                default: {
                    // Binder's default handling covers framework codes and returns false for any
                    // code it does not know.
                    result = super.onTransact(code, data, reply, flags);
                    break;
                }
            }

            return result;
        }

        /**
         * The client side. Each method writes the token and its arguments, makes a blocking
         * transact, then reads the reply in the order onTransact writes it.
         */
        private static class Proxy implements IAudioEngineService
        {
            /**
             * The service's binder. If the service process dies, transact throws
             * DeadObjectException.
             */
            private IBinder mRemote;

            /**
             * Kept as given. asInterface passes only non-null binders here.
             */
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Returns the same DESCRIPTOR the Stub checks, so both ends name the interface
             * identically.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            @Override
            public void setTOS(boolean enable, int dscp) throws RemoteException
            {
                // Parcels come from a shared pool, so each one is recycled exactly once. The
                // finally block does that even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first, because onTransact calls enforceInterface
                    // before it reads any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    _data.writeInt(dscp);
                    // Flags 0 makes this a two-way call. The thread blocks until the service has
                    // run the method and filled _reply, so even void methods wait and can see
                    // service-side exceptions.
                    mRemote.transact(Stub.TRANSACTION_setTOS, _data, _reply, 0);
                    // readException rethrows an exception the service side recorded in the reply.
                    // It returns normally when it finds the no-exception header that
                    // writeNoException put there.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setMute(int channel, boolean mute) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(mute ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setMute, _data, _reply, 0);
                    _reply.readException();
                    // The result is copied into a local before the finally block recycles _reply,
                    // because reading a recycled parcel is not allowed.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setVolume(int channel, int gain) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(gain);
                    // This two-argument overload must send TRANSACTION_setVolume_2. With
                    // TRANSACTION_setVolume_1 the Stub would read channel as the only argument,
                    // call the one-argument setVolume with it, and leave gain unread.
                    mRemote.transact(Stub.TRANSACTION_setVolume_2, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getMaxVolume() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMaxVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getMinVolume() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMinVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isLoudspeaker() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isLoudspeaker, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int is taken as true, mirroring the Stub, which writes 1 or 0.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setLoudspeaker(boolean loudSpeaker) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(loudSpeaker ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setLoudspeaker, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int playDtmf(int dtmfIndex, int duration) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(dtmfIndex);
                    _data.writeInt(duration);
                    mRemote.transact(Stub.TRANSACTION_playDtmf, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int sendDtmf(int channelIndex, int dtmfIndex, int duration) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelIndex);
                    _data.writeInt(dtmfIndex);
                    _data.writeInt(duration);
                    mRemote.transact(Stub.TRANSACTION_sendDtmf, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setHold(int channel, boolean hold) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(hold ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setHold, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int startChannel(ChannelConfiguration channelConfiguration) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker the Stub checks: 1 followed by the parcelable's
                    // fields, or 0 alone for a null configuration.
                    if (channelConfiguration != null) {
                        _data.writeInt(1);
                        // Flags 0, not PARCELABLE_WRITE_RETURN_VALUE, because this object is an
                        // argument that the caller keeps after the call.
                        channelConfiguration.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_startChannel, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stopChannel(int channel, boolean sipHold) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(sipHold ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_stopChannel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startPlayFile(String fileURL, String fileType, String mixOption, int repeatNumber) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The three strings go in parameter order, then repeatNumber, which is the
                    // order the Stub reads them back.
                    _data.writeString(fileURL);
                    _data.writeString(fileType);
                    _data.writeString(mixOption);
                    _data.writeInt(repeatNumber);
                    mRemote.transact(Stub.TRANSACTION_startPlayFile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopPlayFile() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopPlayFile, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setChannelNotActive(int timeout, IRemoteServiceCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(timeout);
                    // A null callback is sent as a null binder rather than failing here. A
                    // non-null one travels as its binder, which lets the service call back into
                    // this process.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_setChannelNotActive, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addToConference(int channel) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_addToConference, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void removeFromConference(int channel) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_removeFromConference, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setVolume(int gainRecording) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(gainRecording);
                    // The one-argument overload uses TRANSACTION_setVolume_1 (code 18) and writes
                    // a single int, the layout the Stub's setVolume_1 branch reads.
                    mRemote.transact(Stub.TRANSACTION_setVolume_1, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int changeVolume(int changeBy) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(changeBy);
                    mRemote.transact(Stub.TRANSACTION_changeVolume, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setSilkNBPayloadType(int payloadType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(payloadType);
                    mRemote.transact(Stub.TRANSACTION_setSilkNBPayloadType, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setLogLevel(int logLevel) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(logLevel);
                    mRemote.transact(Stub.TRANSACTION_setLogLevel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerQoSReportCallback(IQosCallback callback, int channelIndex) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeInt(channelIndex);
                    mRemote.transact(Stub.TRANSACTION_registerQoSReportCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int removeQoSReportCallback(int channelIndex) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channelIndex);
                    mRemote.transact(Stub.TRANSACTION_removeQoSReportCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setUseIncomingRTP(int channel, boolean useIncomingRTP) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(useIncomingRTP ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setUseIncomingRTP, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int registerAudioRoutesCallback(IAudioRoutesCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerAudioRoutesCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int unregisterAudioRoutesCallback() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_unregisterAudioRoutesCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int registerAudioRouteChangeWrapperCallback(IAudioRouteChangedCallback callback) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerAudioRouteChangeWrapperCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int unregisterAudioRouteChangeWrapperCallback() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_unregisterAudioRouteChangeWrapperCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getCurrentAudioRoute() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentAudioRoute, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setAudioRoute(int route) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(route);
                    mRemote.transact(Stub.TRANSACTION_setAudioRoute, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public OpusCodecConfiguration getOpusCodecConfiguration(int channel) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                OpusCodecConfiguration _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    mRemote.transact(Stub.TRANSACTION_getOpusCodecConfiguration, _data, _reply, 0);
                    _reply.readException();
                    // Checks the Stub's presence marker first. 0 yields null and no object is
                    // read, so a missing configuration comes back as null rather than as an
                    // exception.
                    _result = _reply.readInt() != 0 ? OpusCodecConfiguration.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setCodecControl(int channel, boolean enableOpusControl) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    _data.writeInt(enableOpusControl ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setCodecControl, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int setDigitalGain(boolean micro, int digitalGain) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micro ? 1 : 0);
                    _data.writeInt(digitalGain);
                    mRemote.transact(Stub.TRANSACTION_setDigitalGain, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getDigitalGain(boolean micro) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(micro ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_getDigitalGain, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void initCodec(int channel, String mime, int payloadType) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(channel);
                    // mime sits between two ints and may be null; writeString encodes null
                    // distinctly, and the Stub reads it back as null.
                    _data.writeString(mime);
                    _data.writeInt(payloadType);
                    mRemote.transact(Stub.TRANSACTION_initCodec, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
