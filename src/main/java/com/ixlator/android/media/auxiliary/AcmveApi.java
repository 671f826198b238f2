package com.ixlator.android.media.auxiliary;

import android.content.Context;

import com.ixlator.android.media.AGCModeAC;
import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;

/**
 * This class contains methods for handling an audio call and configuring the ACMVE
 */
public class AcmveApi
{
	/**
	 * @hide
     */
	public static String version = "**** ACMVE - Auxiliary\t3.22.2.4 ****";

	/**
	 * @hide
     */
	public AcmveApi()
	{
		
	}

	/**
	 * This method converts an ACMVE error code from an Integer to a human-readable String 
     * @param retCode input - the ACMVE error code 
     * @return String of the ACMVE error code
     */
	public static String ErrorCodeToString(int retCode)
	{
		// Every method in this class returns the engine's status code unchanged, so any of their
		// results can be passed here.
		return AudioEngineAC.ErrorCodeToString(retCode);
	}
	
	/**
	 * This method initializes the ACMVE 
     * @param auxData input - Application Context 
     * @return 0 if successful, a negative value otherwise
     */
	public static int init(Context auxData)
	{
		// The version banner is logged at level 4 before the engine is initialised, so it appears
		// even when init then fails. The field is public and not final, so whatever value it holds
		// at call time is what gets printed.
		AudioEngineAC.nGeneralPrint(new String(version),4);
		// Unlike terminate, init is not synchronized, so this class does not serialise an init
		// that overlaps a terminate. Callers must order them.
		return AudioEngineAC.init(auxData);
	}
	
	/**
	 * This method initializes the ACMVE with extended configuration parameters
     * @param EngineConfigurationParams input - engine configuration parameters Application structure 
     * @return 0 if successful, a negative value otherwise
     */
	public static int initExtended(EngineConfigurationParamsAC EngineConfigurationParams)
	{
		AudioEngineAC.nGeneralPrint(new String(version),4);
		// EngineConfigurationParams is dereferenced here, so passing null throws
		// NullPointerException after the version banner has already been printed. The Context
		// comes from the params object, not from a separate argument as in init.
		return AudioEngineAC.initExtended(EngineConfigurationParams,EngineConfigurationParams.auxData);
	}	

	/**
	 * This method de-initializes the ACMVE
     * @return 0 if successful, a negative value otherwise
     */
	public static synchronized int terminate()
	{
		// Static synchronized methods lock on AcmveApi.class. Only terminate, channel create and
		// destroy, and the route, Bluetooth, loudspeaker and relative-volume methods take that
		// lock. Every other method runs unlocked and can overlap with them.
		return AudioEngineAC.terminate();
	}

	/**
	 * This method creates a new audio channel
     * @param channelID output - the audio channel ID
     * @return 0 if successful, a negative value otherwise
     */
	public static synchronized int createAudioChannel(Integer channel)
	{
		// The new channel ID is reported through the Integer passed in, and the int returned is
		// only the status code. Keep the reference you passed and read it after a zero return.
		return AudioEngineAC.createAudioChannel(channel);
	}

	/**
	 * This method destroys an existing audio channel
     * @param channelID input - the audio channel ID you want to destroy
     * @return 0 if successful, a negative value otherwise
     */
	public static synchronized int destroyAudioChannel(int channel)
	{
		// Per-channel calls such as startAudioChannel or setRemoteAddress are not synchronized.
		// Nothing here stops a channel from being destroyed while another thread is still using
		// its ID.
		return AudioEngineAC.destroyAudioChannel(channel);
	}
	
	
    /**
     * This method sets the local transport address for a specified audio channel
     * @param channelID input - the audio channel ID you want to configure the local transport address to
     * @param localAddress input - the transport address of the local audio channel
     * @return 0 if successful, negative value otherwise
     */
	public static int setLocalAddress(int channel,AddressAC localAddress)
	{
		return AudioEngineAC.setLocalAddress(channel,localAddress);
	}

	
    /**
     * This method gets the local transport address for a specified audio channel
     * @param channelID input - the audio channel ID you want to query the local transport address to 
     * @param localAddress output - the transport address details of the local audio channel
     * @return 0 if successful, negative value otherwise
     */
	public static int getLocalAddress(int channel,AddressAC localAddress)
	{
		return AudioEngineAC.getLocalAddress(channel,localAddress);
	}
	
	
    /**
     * This method sets the remote transport address for a specified audio channel
     * @param channelID input - the audio channel ID you want to configure the remote transport address to
     * @param remoteAddress input - the transport address of the remote audio channel
     * @return 0 if successful, negative value otherwise
     */
	public static int setRemoteAddress(int channel,AddressAC remoteAddress)
	{
		return AudioEngineAC.setRemoteAddress(channel,remoteAddress);
	}
	
	
    /**
     * This method gets the remote audio channel's transport address for a specified audio channel
     * @param channelID input - the audio channel ID you want to query the remote transport address to
     * @param remoteAddress output - the transport address of the remote audio channel
     * @return 0 if successful, negative value otherwise
     */
	public static int getRemoteAddress(int channel,AddressAC remoteAddress)
	{
		return AudioEngineAC.getRemoteAddress(channel,remoteAddress);
	}
	

    /**
     * This method enables RTCP for a specified audio channel
     * @param channelID input - the audio channel ID you want to enable RTCP to 
     * @param RTCPMeanInterval input - RTCP interval time in milliseconds
     * @return 0 if successful, negative value otherwise
     */
	public static int enableRTCP(int channel,int RTCPMeanInterval)
	{
		return AudioEngineAC.enableRTCP(channel,RTCPMeanInterval);
	}
	

    /**
     * This method retrieves the RTCP for a specified audio channel
     * @param channelID input - the audio channel ID you want to get RTCP to 
     * @param RTCPMeanInterval output - RTCP interval time in milliseconds
     * @return 0 if successful, negative value otherwise
     */
	public static int getRTCPMode(int channel,Integer RTCPMeanInterval)
	{
		return AudioEngineAC.getRTCPMode(channel,RTCPMeanInterval);
	}

	
	/**
     * This method starts a specified audio channel (not the audio itself, just the audio channel)
     * @param channelID input - the audio channel ID you want to start
     * @return 0 if successful, a negative value otherwise
     */	
	public static int startAudioChannel(int channel)
	{
		return AudioEngineAC.startAudioChannel(channel);
	}

	
	/**
     * This method stops a specified audio channel (not the audio itself, just the audio channel)
     * @param channelID input - the audio channel ID you want to stop
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopAudioChannel(int channel)
	{
		return AudioEngineAC.stopAudioChannel(channel);
	}
	
	
	/**
     * This method starts audio transmission (RTP) and audio reception (RTP) for a specified audio channel
     * @param channelID input - the audio channel ID you want to start to send/receive RTP
     * @return 0 if successful, a negative value otherwise
     */	
	public static int startSendAndReceive(int channel)
	{
		return AudioEngineAC.startSendAndReceive(channel);
	}
	
	
	/**
     * This method stops audio transmission (RTP) and audio reception (RTP) for a specified audio channel
     * @param channelID input - the audio channel ID you want to stop to send/receive RTP
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopSendAndReceive(int channel)
	{
		return AudioEngineAC.stopSendAndReceive(channel);
	}
	
	
	/**
     * This method starts the playout device and recording  
     * @return 0 if successful, a negative value otherwise
     */	
	public static int startPlayAndRecord()
	{
		return AudioEngineAC.startPlayAndRecord();
	}
	
	
	/**
     * This method stops the playout device and recording
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopPlayAndRecord()
	{
		return AudioEngineAC.stopPlayAndRecord();
	}
	
	
	/**
     * This method starts local audio recording
     * @return 0 if successful, a negative value otherwise
     */	
	public static int startAudioRecording()
	{
		return AudioEngineAC.startAudioRecording();
	}
	
	
	/**
     * This method stops local audio recording
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopAudioRecording()
	{
		return AudioEngineAC.stopAudioRecording();
	}
	
	
	/**
     * This method sets the logging details of ACMVE
     * @param LogLevelParams input - the logging details of ACMVE
     * @return  0 if successful, a negative value otherwise
     */	
	public static int setLogLevel(LogLevelParamsAC LogLevelParams)
	{
		return   AudioEngineAC.SetLogLevel(LogLevelParams);
	}
	
	
	/**
     * This method returns the current logging details of ACMVE
     * @param LogLevelParams output - the current logging details of ACMVE
     * @return  0 if successful, a negative value otherwise
     */	
	public static int getLogLevel(LogLevelParamsAC LogLevelParams)
	{
		return AudioEngineAC.GetLogLevel(LogLevelParams);
	}
	
	
	/**
     * This method configures the mode of an audio channel while it is on hold 
     * @param channelID input - the audio channel ID you want to set the hold mode to
     * @param holdMode input - HoldMode lets an application to reconfigure an audio channel while it is on hold
     * @return 0 if successful, a negative value otherwise
     */	
	public static int holdAudioChannel(int channel,EnumsAC.HoldMode holdMode)
	{		
		return AudioEngineAC.holdAudioChannel(channel,holdMode);
	}
	
	
	/**
     * This method returns the HOLD configuration of an audio channel
     * @param channelID input - the audio channel ID of which you want the configuration hold mode to
     * @param holdMode output - HoldMode defines the state of the audio channel
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getHoldAudioChannelMode(int channel,Integer holdMode)
	{
		// The mode is read back as an Integer, not as the EnumsAC.HoldMode enum that
		// holdAudioChannel takes.
		return AudioEngineAC.getHoldAudioChannelMode(channel,holdMode);
	}
	

	/**
     * This method enables or disables the conference mode (if it was not enabled from the start)
     * @param channelID input - the audio channel ID you want to enable or disable
     * @param enable input - true = enable conference mode, false = disable conference mode
     * @param ConferenceParams input - the conference settings
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setConference(int channel, boolean enable, ConferenceParamsAC ConferenceParams)
	{
		return AudioEngineAC.setConference(channel,enable,ConferenceParams);
	}
	
	/**
     * This method gets the conference mode of a channel, and if it was not enabled from the start, then retrieves if it was enabled or disabled
     * @param channelID input - the audio channel ID you want to set/get conference mode to
     * @param enable output - true = enable conference mode, false = disable conference mode
     * @param ConferenceParams input - the conference settings
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getConference(int channel, Boolean enable, ConferenceParamsAC ConferenceParams)
	{
		// The enabled flag comes back through the Boolean object passed in, not through the return
		// value, which is only the status code.
		return AudioEngineAC.getConference(channel,enable,ConferenceParams);
	}
	
	
	/**
     * This method sets the list of accepted codecs for a specified audio channel in order of priority
     * @param channelID input - the audio channel ID you want to configure the codec list of
     * @param codecData input - data structure that includes codec data, packet time, jitter buffer, silence suppression  
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setRecvAudioCodecList(int channel,CodecAC codecData)
	{
		return AudioEngineAC.setRecvAudioCodecList(channel,codecData);
	}

	
	/**
     * This method retrieves the most preferred audio codec currently in use for a specified audio channel
     * @param channelID input - the audio channel ID you want to retrieve the most preferred audio codec in use from
     * @param codecData output - data structure that includes codec data, packet time, jitter buffer, silence suppression  
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getRecvAudioCodec(int channel,CodecAC codecData)
	{
		return AudioEngineAC.getRecvAudioCodec(channel,codecData);
	}
	
	
	/**
     * This method sets the send audio codec from the audio codec list for a specified audio channel based on codecID    
     * @param channelID input - the audio channel ID you want to set the outgoing send audio codec to
     * @param sndData input - data structure that includes codec data, packet time, jitter buffer, silence suppression  
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setSendAudioCodec(int channel,CodecAC sndData)
	{
		return AudioEngineAC.setSendAudioCodec(channel,sndData);
	}	
	

	/**
     * This method gets the send audio codec from the audio codec list for a specified audio channel based on codecID    
     * @param channelID input - the audio channel ID you want to get the outgoing send audio codec of
     * @param sndData output - data structure that includes codec data, packet time, jitter buffer, silence suppression  
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getSendAudioCodec(int channel,CodecAC sndData)
	{
		return AudioEngineAC.getSendAudioCodec(channel, sndData);
	}
	
	
	/**
     * This method configures what codecs the application supports and whether application wishes to select the codec or 
     * perform codec negotiation offline, or to perform a codec negotiation
     * @param channelID input - the audio channel ID you want to set it's codec control method to
     * @param codecControl input - HOLD = configure audio channel hold mode 
     *                             CODEC_MODE_INIT = reconfigure an audio channel on init phase 
     *  						   CODEC_MODE_ESTABLISHED = reconfigure an audio channel on established phase  
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setCodecControl(int channel,EnumsAC.CodecControl codecControl)
	{
		return AudioEngineAC.setCodecControl(channel,codecControl);
	}	
	

	/**
     * This method gets the codec control method of a specified audio channel
     * @param channelID input - the audio channel ID you want to get it's codec control method of
     * @param codecControl output  = HOLD = configure audio channel hold mode 
     *                             CODEC_MODE_INIT = reconfigure an audio channel on init phase 
     *  						   CODEC_MODE_ESTABLISHED = reconfigure an audio channel on established phase  
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getCodecControl(int channel,Integer codecControl)
	{
		// The control value comes back as an Integer, not as the EnumsAC.CodecControl enum that
		// setCodecControl takes.
		return AudioEngineAC.getCodecControl(channel,codecControl);		
	}
		
	
	/**
     * This method sets the voice enhancements to be used.  
     * @param channelID input - the audio channel ID you want to control the voice enhancements of
     * @param VoiceEnhancementParams input - the voice enhancements configuration
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setVoiceEnhancement(int channel,VoiceEnhancementParamsAC VoiceEnhancementParams)
	{
		return AudioEngineAC.setVoiceEnhancement(channel,VoiceEnhancementParams);
	}
	
	
	/**
     * This method gets the voice enhancements that has been used
     * @param channelID input - the audio channel ID you want to control the voice enhancements of
     * @param VoiceEnhancementParams output - the voice enhancements configuration
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getVoiceEnhancement(int channel,VoiceEnhancementParamsAC VoiceEnhancementParams)
	{
		return AudioEngineAC.getVoiceEnhancement(channel,VoiceEnhancementParams);
	}	
	
	
	/**
     * This method sets the configuration data for the RTA codec configuration
     * @param channelID input - the audio channel ID you want to configure the RTA codec configuration data of
     * @param RTAParams input - RTAParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int SetRTAConfig(int channel,RTAParamsAC RTAParams)
	{
		return AudioEngineAC.SetRTAConfig(channel,RTAParams);
	}
	
	
	/**
     * This method gets the configuration RTA codec configuration data
     * @param channelID input - the audio channel ID you want to get the RTA codec configuration data of
     * @param RTAParams output - RTAParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int GetRTAConfig(int channel,RTAParamsAC RTAParams)
	{
		return AudioEngineAC.GetRTAConfig(channel,RTAParams);
	}
	
	
	/**
     * This method sets the configuration data for the SILK codec configuration	
     * @param channelID input - the audio channel ID you want to configure the SILK codec configuration data of
     * @param SILKParams input - SILKParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int SetSILKConfig(int channel,SILKParamsAC SILKParams)
	{
		return AudioEngineAC.SetSILKConfig(channel,SILKParams);
	}
	
	
	/**
     * This method gets the configuration SILK codec configuration data
     * @param channelID input - the audio channel ID you want to get the SILK codec configuration data of
     * @param SILKParams output - SILKParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int GetSILKConfig(int channel,SILKParamsAC SILKParams)
	{
		return AudioEngineAC.GetSILKConfig(channel,SILKParams);
	}
	
	
	/**
     * This method sets the SILK redundancy level
     * @param channelID input - the audio channel ID you want to set the redundancy level to
     * @param RedundancyLevel input - the redundancy level
     * @return 0 if successful, a negative value otherwise
     */	
	public static int SetSILKRedundancyLevel(int channel, int RedundancyLevel)
	{
		return AudioEngineAC.SetSILKRedundancyLevel(channel,RedundancyLevel);
	}
	
	
	/**
     * This method gets the SILK redundancy level
     * @param channelID input - the audio channel ID you want to get the redundancy level of
     * @param RedundancyLevel output - the redundancy level
     * @return 0 if successful, a negative value otherwise
     */	
	public static int GetSILKRedundancyLevel(int channel,Integer RedundancyLevel)
	{
		return AudioEngineAC.GetSILKRedundancyLevel(channel,RedundancyLevel);
	}
	
	
	/**
     * This method sets the OPUS codec configuration data
     * @param channelID input - the audio channel ID you want to configure the OPUS codec configuration data of
     * @param OPUSParams input - OPUSParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int SetOPUSConfig(int channel,OPUSParamsAC OPUSParams)
	{
		return AudioEngineAC.SetOPUSConfig(channel,OPUSParams);
	}
	
	
	/**
     * This method gets the OPUS codec configuration data
     * @param channelID input - the audio channel ID you want to get the OPUS codec configuration data of
     * @param OPUSParams output - OPUSParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int GetOPUSConfig(int channel,OPUSParamsAC OPUSParams)	
	{
		return AudioEngineAC.GetOPUSConfig(channel,OPUSParams);
	}
	
	
	/**
     * This method enables detection of broken connections on a specified audio channel
     * @param channelID input - the audio channel ID you want to set the detection status to
     * @param enable input - true = enable detection, false = disable detection
     * @param BrokenConnection_Params input - BrokenConnectionParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */		
	public static int setBrokenConnection(int channel, boolean enable, BrokenConnectionParamsAC BrokenConnection_Params)	
	{
		return AudioEngineAC.setBrokenConnection(channel,enable,BrokenConnection_Params);
	}
	
	/**
     * This method receives the broken connection status
     * @param channelID input - the audio channel ID you want to get the BrokenConnection for
     * @param enable output - true = enable detection, false = disable detection
     * @param BrokenConnection_Params output - BrokenConnectionParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getBrokenConnection(int channel,Boolean enable,BrokenConnectionParamsAC BrokenConnection_Params)	
	{
		return AudioEngineAC.getBrokenConnection(channel,enable,BrokenConnection_Params);
	}
	
	
	/**
     * This method registers a callback function so application can get notified on a broken connection event
     * @param callback input - BrokenConnectionWrapperCallbackAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int registerBrokenConnectionWrapperCallback(BrokenConnectionWrapperCallbackAC callback)	
	{
		// This class keeps no reference to the callback, so registration and removal are handled
		// entirely by the engine. The remove method takes no argument, so it cannot name a
		// particular callback object.
		return AudioEngineAC.registerBrokenConnectionWrapperCallback(callback);
	}	
	
	
	/**
     * This method removes a registered callback function
     * @return 0 if successful, a negative value otherwise
     */	
	public static int removeBrokenConnectionWrapperCallback()	
	{
		return AudioEngineAC.removeBrokenConnectionWrapperCallback();
	}	
	
	
	/**
     * This method delivers data of received RTP packets to ACMVE to decode and play to speakers. Available only in non-local transport, for a specified audio channel
     * @param channelID input - the audio channel ID you want to receive RTP to
     * @param data input - data includes the received RTP packets
     * @param length input - data length
     * @return 0 if successful, a negative value otherwise
     */	
	public static int ReceivedRTPPacket(int channel, byte[] data,int length)
	{
		// length is forwarded as given and is never compared with data.length in this class. The
		// engine receives both and decides how much of the array to read.
		return AudioEngineAC.ReceivedRTPPacket(channel,data,length);
	}	
	
	
	/**
     * This method delivers data of received RTCP packets to ACMVE to handle it accordingly. Available only in non-local transport, for a specified audio channel
     * @param channelID input - the audio channel ID you want to receive RTCP to
     * @param data input - data includes the received RTCP packets
     * @param length input - data length
     * @return 0 if successful, a negative value otherwise
     */	
	public static int ReceivedRTCPPacket(int channel, byte[] data,int length)
	{
		// As with RTP, length is not checked against data.length here.
		return AudioEngineAC.ReceivedRTCPPacket(channel,data,length);
	}	
	
	
	/**
     * This method registers external transport callback function so that ACMVE can deliver RTP\RTCP packets to the application 
     * and for the application to know when an external IP audio channel has been stopped\started 
     * @param channelID input - the audio channel ID you want to configure ACMVE callback to
     * @param callback input - ExternalTransportWrapperCallbackAC structure
     * @return 0 if successful, a negative value otherwise
     */	
	public static int RegisterExternalTransportWrapperCallback(int channel, ExternalTransportWrapperCallbackAC callback)
	{
		// Unlike the other callback registrations, this one is per channel.
		// DeRegisterExternalTransportWrapperCallback takes the same channel ID.
		return AudioEngineAC.RegisterExternalTransportWrapperCallback(channel,callback);
	}		
	
	
	/**
     * This method de-registers external transport callback function
     * @param channelID input - the audio channel ID you want to de-register ACMVE callback from
     * @return 0 if successful, a negative value otherwise
     */	
	public static int DeRegisterExternalTransportWrapperCallback(int channel)
	{
		return AudioEngineAC.DeRegisterExternalTransportWrapperCallback(channel);
	}		

	
	/**
     * This method allows an application to create a UDP socket to be used by the Ice transaction. 
     * The socket is created with the requested transport address defined by an input parameter and according to the socket parameters that the application recommends. 
     * The socket parameters include the priority of the requested socket type (RTP/ RTCP) and whether to prefer primary or secondary locally specified IP address. 
     * The selection of the local IP address (primary or secondary) is performed using a heuristic algorithm.
     * @param channelID input - the channel ID defined on the application.
     * @param transactionIndex input - a transaction ID to create an Ice transaction into.
     * @param transportAddress input - a transport address that should be used to open the new socket.
     * @param socketParams input - a structure that holds parameters used during the allocation of the socket.
     * @param externalSocket input - true - use the information supplied in the transportAddress and opened by the application. 
     * 									false - create a socket according to the socketParams parameters.
     * @return 0 if successful, negative value otherwise
     */	
	public static int setICETransaction(int channel, Integer transactionIndex, TransportAddressAC transportAddress, SocketParamsAC socketParams, boolean externalSocket)
	{
		// transactionIndex is an Integer so the engine can report the index through it.
		// externalSocket chooses whether transportAddress or socketParams describes the socket.
		return AudioEngineAC.setICETransaction(channel,transactionIndex,transportAddress,socketParams,externalSocket);
	}		
	
	
	/**
     * This method allows the application to access the PeerReflexive candidate message and perform the connectivity checks locally. 
     * @param channelID input - the channel ID defined on the application.
     * @param transactionIndex input -  is a transaction ID allocated to create an Ice transaction into.
     * @param message input - a candidate message that should be sent to the peer to check for connectivity.
     * @param messageSizeBytes input - the message size that should be sent.
     * @return 0 if successful, negative value otherwise
     */	
	public static int sendICEMessage(int channel, int transactionIndex, short[] message, int messageSizeBytes)
	{
		// messageSizeBytes is not checked against message.length here. Note that the array holds
		// 16-bit shorts, while the count is named in bytes.
		return AudioEngineAC.sendICEMessage(channel,transactionIndex,message,messageSizeBytes);
	}		
	
	/**
     * This method allows an application that will not use the socket allocated by the Ice transaction 
     * to reuse the same address to receive the remote side media traffic. Setting the chosen socket will release and close 
     * the other socket that has been created for the Ice transaction. The chosen socket which has been opened by the transaction 
     * is now bound to the channel and later on sent to the media engine during media session activation.
     * @param channelID input - the channel ID defined on the application.
     * @param transactionIndex input - a transaction ID to create an Ice transaction into.
     * @param useAsRTP input - 1 if we checked only RTP on ice connection check, 
     * 						   0 if we checked only RTCP on ice connection check, 
     * 						  -1 if we checked RTP and RTCP on ice connection check.
     * @return 0 if successful, negative value otherwise
     */	
	public static int setICECandidate(int channel, int transactionIndex,int useAsRTP)
	{
		// useAsRTP is forwarded without a range check, so values other than 1, 0 and -1 reach the
		// engine as they are.
		return AudioEngineAC.setICECandidate(channel,transactionIndex,useAsRTP);
	}	
	
	
	/**
     * This method allows an application to release one of the addresses that have been allocated by the ICE transaction. 
     * When the ICE transaction completes, the unused socket is released automatically by the ICE engine, whereas the used socket is kept open. 
     * If setICECandidate is called afterwards, the used socket is assigned to the channel. If not, the used socket is closed as well.
     * @param channelID input - the channel ID defined on the application.
     * @param transactionIndex input - a transaction ID to create an Ice transaction into.
     * @param enableCloseSocket input - false, this means that the socket will remain open , but still assigned to the Ice engine.
     * 								    true, this means we wish to close the socket and not to be used again later.
     * @return 0 if successful, negative value otherwise
     */	
	public static int closeICETransaction(int channel, int transactionIndex, boolean enableCloseSocket)
	{
		return AudioEngineAC.closeICETransaction(channel,transactionIndex, enableCloseSocket);
	}

	/**
     * This method allows an application to set up a callback method. The method is called when a message is received. 
     * It is useful when the application needs to incorporate authentication context into the ICE transaction.
     * @param callback input - is a delegate to a raw C callback function.
     * @return 0 if successful, negative value otherwise
     */	
	public static int registerICEWrapperCallback(ICEWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerICEWrapperCallback(callback);
	}
	

	/**
     * This method removes a registered callback function from the ICE callback.
     * @return 0 if successful, negative value otherwise
     */	
	public static int removeICEWrapperCallback()
	{
		return AudioEngineAC.removeICEWrapperCallback();
	}	
	
	
	/**
     * This method sets the manner of managing the Audio on the native device. Two options are supported:
		- Android default mode: All audio related functionalities are managed by Android
		- Managed mode: All audio related functionalities are managed by the native device
     * @param mode input - SOLUTION_DEFAULT - default mode
     * 					   SOLUTION_MANAGED - ACMVE mode
     * @return 0 if successful, negative value otherwise
     */	
	public static int setAudioManagementMode(EnumsAC.audioManagementMode mode)
	{
		return AudioEngineAC.setAudioManagementMode(mode);
	}		
	

	/**
     * This method allows the application to forward OS reported state to ACMVE
     * @param state input - is the OS reported state
     * @return 0 if successful, negative value otherwise
     */	
	public static int audioInterruptionNotifier(EnumsAC.audioInterruptionState state)
	{
		return AudioEngineAC.audioInterruptionNotifier(state);
	}		
	

	/**
     * This method allows an application to set up a callback method. The callback is called in order to request the behavior from the application
     * @param callback input - is a delegate to a raw C callback function.
     * @return 0 if successful, negative value otherwise
     */	
	public static int registerAudioInterruptionWrapperCallback(AudioInterruptionWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerAudioInterruptionWrapperCallback(callback);
	}
		
	
	/**
     * This method removes a registered callback function from the audio interruption callback.
     * @return 0 if successful, negative value otherwise
     */	
	public static int removeAudioInterruptionWrapperCallback()
	{
		return AudioEngineAC.removeAudioInterruptionWrapperCallback();
	}			
	

	/**
     * This method allows an application to set up a callback method. The callback is called in order to request the behavior from the application
     * @param callback input - is a delegate to a raw C callback function.
     * @return 0 if successful, negative value otherwise
     */	
	public static int registerAudioRoutesWrapperCallback(AudioRoutesWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerAudioRoutesWrapperCallback(callback);
	}
		
	
	/**
     * This method removes a registered callback function from the audio routes callback.
     * @return 0 if successful, negative value otherwise
     */	
	public static int removeAudioRoutesWrapperCallback()
	{
		return AudioEngineAC.removeAudioRoutesWrapperCallback();
	}	
	
	
	/**
     * This method sets the current audio route
     *			AUDIO_ROUTE_STATE_HEADPHONES: using headphone device (Wired)
	 *			AUDIO_ROUTE_STATE_BLUETOOTH: using Bluetooth headphone device (Wireless)
	 *			AUDIO_ROUTE_STATE_SPEAKER: using built-in Loudspeaker
     *			AUDIO_ROUTE_STATE_EARPIECE: using Ear-piece.
     * @param route input - the new audio route
     * @return 0 if successful, negative value otherwise
     */	
	public synchronized static int setAudioRoute(EnumsAC.audioRouteState route)										
	{
		return AudioEngineAC.setAudioRoute(route);
	}
	
	
	/**
     * This method get the current audio device configuration. 
     * @param route output - the current audio route
     * @return 0 if successful, negative value otherwise
     */	
	public synchronized static int getAudioRoute(Integer route)											
	{
		// The route comes back as an Integer, not as the EnumsAC.audioRouteState enum that
		// setAudioRoute takes. This method shares the class lock with setAudioRoute.
		return AudioEngineAC.getAudioRoute(route);
	}
	
	
	/**
     * This method allows an application to set up a callback method. The callback is called in order to notify the application about audio route change 
     * @param callback input - is a delegate to a raw C callback function.
     * @return 0 if successful, negative value otherwise
     */	
	public static int registerAudioRouteChangeWrapperCallback(AudioRouteChangeWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerAudioRouteChangeWrapperCallback(callback);
	}
		
	
	/**
     * This method removes a registered callback function from the audio route change callback.
     * @return 0 if successful, negative value otherwise
     */	
	public static int removeAudioRouteChangeWrapperCallback()
	{
		return AudioEngineAC.removeAudioRouteChangeWrapperCallback();
	}			
	
	
	/**
     * This method allows an application to set up a callback method. The callback is called in order to notify the application about audio state 
     * @param callback input - is a delegate to a raw C callback function.
     * @return 0 if successful, negative value otherwise
     */	
	public static int registerAudioStateChangeWrapperCallback(AudioStateChangeWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerAudioStateChangeWrapperCallback(callback);
	}
		
	
	/**
     * This method removes a registered callback function from the audio state change callback.
     * @return 0 if successful, negative value otherwise
     */	
	public static int removeAudioStateChangeWrapperCallback()
	{
		return AudioEngineAC.removeAudioStateChangeWrapperCallback();
	}		
		
	
	/**
     * This method enables or disables microphone muting for a specified audio channel
     * @param channelID input - the audio channel ID you want to enable mute to
     * @param muteState input - true = mute, false = unmute and not muted the microphone
     * @return 0 if successful, a negative value otherwise
     */	
	public static int muteAudio(int channel,boolean muteState)
	{
		return AudioEngineAC.muteAudio(channel,muteState);
	}

	
	/**
     * This method gets the enable/disable of microphone muting for a specified audio channel
     * @param channelID input - the audio channel ID you want to get mute to
     * @param muteState output - true = mute, false = unmute and not muted the microphone
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getMuteAudioState(int channel,Boolean muteState)
	{
		return AudioEngineAC.getMuteAudioState(channel,muteState);
	}
	
	
	/**
     * This method controls the microphone's level (transmission level). 
     * @param gain input - range 0 - 200,000,000. 0 = no gain, 200,000,000 = 20dB gain
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setVolumeTX(int gain)
	{
		// Despite its name, this forwards to the digital TX gain. It is separate from the analog
		// volume methods further down.
		return AudioEngineAC.setDigitalVolumeTX(gain);
	}
	
	
	/**
     * This method gets the microphone's level (transmission level). 
     * @param gain output - range 0 - 200,000,000. 0 = no gain, 200,000,000 = 20dB gain
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getVolumeTX(Integer gain)
	{
		return AudioEngineAC.getDigitalVolumeTX(gain);
	}	
	

	/**
     * This method controls the overall level of all incoming (received) audio channels, as opposed to setVolumeTX that controls the microphone level. 
     * @param gain input - range 0 - 100, where 0 = no gain and -100=-10dB gain
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setVolumeRX(int gain)											
	{
		// This sets the digital RX gain, which is independent of SetAnalogVolumeRX and
		// SetRelativeVolumeRX.
		return AudioEngineAC.setDigitalVolumeRX(gain);
	}
	
	
	/**
     * This method gets the overall level of all incoming (received) audio channels, as opposed to getVolumeTX that gets the microphone level. 
     * @param gain output - range 0 - 100, where 0 = no gain and -100=-10dB gain
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getVolumeRX(Integer gain)										
	{
		return AudioEngineAC.getDigitalVolumeRX(gain);
	}	
	
	/**
     * This method sets the analog Org volume for Rx channel
     * @param gain input - range from 0 to Max linear saved in application scope
     * @return 0 if successful, a negative value otherwise
     */	
	public static int SetAnalogVolumeRX(int gain)		
	{										
		return AudioEngineAC.SetAnalogVolumeRX(gain);
	}
	
	
	/**
     * This method gets the analog Org volume for Rx channel
     * @param gain output - range from 0 to Max linear saved in application scope
     * @return 0 if successful, a negative value otherwise
     */	
	public static int GetAnalogVolumeRX(Integer gain)
	{
		return AudioEngineAC.GetAnalogVolumeRX(gain);	
	}
	
	
	/**
     * This method gets the analog maximum volume calculation value for Rx channel
     * @param gain output - the calculation value 
     * @return 0 if successful, a negative value otherwise
     */			
	public static int GetMaxAnalogVolumeRX(Integer gain)
	{
		return AudioEngineAC.GetMaxAnalogVolumeRX(gain);	
	}
	
	
	/**
     * This method sets the Speaker volume according to direction.  
     * @param volumeStepDirection input - STEP_DOWN step down
     * 									  STEP_UP   step up
     * @return 0 if successful, a negative value otherwise
     */			
	public synchronized static int SetRelativeVolumeRX(int volumeStepDirection)	
	{									
		// volumeStepDirection is a plain int and is forwarded unchecked. Because the method is
		// synchronized, steps requested from several threads are applied one at a time, along with
		// the other locked routing calls.
		return AudioEngineAC.SetRelativeVolumeRX(volumeStepDirection);
	}
	

	/**
     * This method enable/disable analog volume operation in UI
     * @param enable input - true  = enable
     * 						 false = disable
     * @return 0 if successful, a negative value otherwise
     */	
	public static int setAnalogVolumeUIFlag(boolean enable)	 
	{	
		return AudioEngineAC.setAnalogVolumeUIFlag(enable);
	}
	

	/**
     * This method enables/disables the Bluetooth headset.  
     * @param enable input - true  = enable using Bluetooth headset
     * 						  false = disable using Bluetooth headset
     * @return 0 if successful, a negative value otherwise
     */	
	public synchronized static int setBluetooth(boolean enable)	
	{										
		// This shares the class lock with setLoudspeaker and setAudioRoute, so these routing
		// changes never run concurrently with each other.
		return AudioEngineAC.setBluetooth(enable);
	}
	

	/**
     * This method gets the enable/disable Bluetooth headset option.  
     * @param enable output - true  = currently using Bluetooth headset
     * 						  false = currently not using the Bluetooth headset
     * @return 0 if successful, a negative value otherwise
     */	
	public synchronized static int getBluetooth(Boolean enable)	
	{										
		return AudioEngineAC.getBluetooth(enable);
	}
	

	/**
     * This method enables media through the speaker device or the ear-piece.  
     * @param enable input - true  = media is directly routed to the speaker. 
     * 						  false = Audio is played out only in the handset.
     * @return 0 if successful, a negative value otherwise
     */	
	public synchronized static int setLoudspeaker(boolean enable)	
	{
		return AudioEngineAC.setLoudspeaker(enable);
	}
	

	/**
     * This method gets the enable/disable speaker status 
     * @param enable output - true  = currently using the speaker device
     * 						  false = currently not using the speaker device
     * @return 0 if successful, a negative value otherwise
     */	
	public synchronized static int getLoudspeakerMode(Boolean enable)	
	{
		return AudioEngineAC.getLoudspeakerMode(enable);	
	}
	

	/**
     * This method disables or enables local tone feedback for a specified audio channel.  
     * @param channelID input - the audio channel ID you want to set the feedback status to
     * @param feedbackStatus input - true  = enable feedback
     * 							     false = disable feedback
     * @return 0 if successful, a negative value otherwise
     */				
	public static int setToneFeedback(int channel, boolean feedbackStatus)	
	{
		return AudioEngineAC.setToneFeedback(channel,feedbackStatus);
	}

	
	/**
     * This method configures how the digits are sent for a specified audio channel.  
     * @param channelID input - the audio channel ID you want to set the digits sending configuration to
     * @param mode input - DTMF_DISABLED     - digits are disabled.
     * 					   DTMF_RTP    		 - digits are sent as RTP TELEPHONE EVENTS.
     *					   DTMF_INBAND  	 - digits are sent inband using the transmitted audio stream
     * @param DTMFPt input - DTMFPt is the payload type of the DTMF RTP packet
     * @return 0 if successful, a negative value otherwise
     */					
	public static int setToneSendMode(int channel, EnumsAC.DtmfMode mode, int DTMFPt)	
	{
		return AudioEngineAC.setToneSendMode(channel,mode,DTMFPt);
	}	
	

	/**
     * This method initiates a tone that is sent to the far-end for a specified audio channel.  
     * @param channelID input - the audio channel ID you want to play the tone to
     * @param toneId input - The digit that is sent to the remote side (DTMF)
     * @param timeMs input - the time in milliseconds that DTMF tone is sent for 
     * @return 0 if successful, a negative value otherwise
     */						
	public static int sendTone(int channel, int toneId, int timeMs)	
	{
		// All three arguments are ints, so a swapped channel, tone ID or duration compiles
		// silently.
		return AudioEngineAC.sendTone(channel,toneId,timeMs);
	}	
	

	/**
     * This method stops a tone that is sent to the far-end for a specified audio channel.
     * @param channelID input - the audio channel ID you want to stop the tone to
     * @return 0 if successful, a negative value otherwise
     */						
	public static int stopSendTone(int channel)
	{
		return AudioEngineAC.stopSendTone(channel);
	}	
	

	/**
     * This method plays call progress tones. 
     * @param toneId input - CALLTONEDIALTONE       -   read the dial tone file
     * 						 CALLTONEBUSY           -   read the busy tone file
     *						 CALLTONEREORDER        -   read the ROH tone file
     *						 CALLTONERINGBACKTONE   -   read the ring back tone file
     *                       CALLTONECONFIRMATIONTONE   
     *                       CALLTONEDTMFREORDER
     *                       CALLTONESITNOCIRCUITTONE
     *                       CALLTONEHOLDTONE
     * @param timeMs input - the time in milliseconds that the tone is played for 
     * @return 0 if successful, a negative value otherwise
     */						
	public static int playTone(int toneId, int timeMs)
	{
		return AudioEngineAC.playTone(toneId,timeMs);
	}	
	

	/**
     * This method stops playing call progress tones. 
     * @return 0 if successful, a negative value otherwise
     */						
	public static int stopPlayTone()
	{
		return AudioEngineAC.stopPlayTone();
	}	
	
	
	/**
     * This method allows an application to set up a callback method. The method is called at the end of the playout of a file. 
     * @param callback input - is a delegate to a raw C callback function.
     * @return 0 if successful, negative value otherwise
     */	
	public static int registerEndOfFileWrapperCallback(EndOfFileWrapperCallbackAC callback)
	{
		return AudioEngineAC.registerEndOfFileWrapperCallback(callback);
	}
	

	/**
     * This method removes a registered callback function from the end of file callback function.
     * @return 0 if successful, negative value otherwise
     */	
	public static int removeEndOfFileWrapperCallback()
	{
		return AudioEngineAC.removeEndOfFileWrapperCallback();
	}	
	
	
	/**
     * This method plays an audio file as microphone input. 
     * @param path input - the audio file path name 
     * @param fileType input - UNKNOWN
     * 						WAVE 	type allowed in Android
     * 						PCM		type is specifically 16-bit Signed Integer 
     * @param mixOption input - 	MIXALLOWED
     * 								NOMIXALLOWED
     * @param playOption input - 	ONESHOT 		- Play the file only 1 time. 
     * 								MAXNUMBEROFLOOPS
     *						        INFINITE
     *						        STICKY 
     * @return 0 if successful, a negative value otherwise
     */
	public static int playFile(String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption)
	{
		// playOption is an int, while fileType and mixOption are enums. It is passed through
		// without being checked against the listed play options.
		return AudioEngineAC.playFile(path,fileType,mixOption,playOption);
	}
	

	/**
     * This method pauses/resumes playing an audio file 
     * @param state input - 	True == pause , False == resume
     * @return 0 if successful, a negative value otherwise
     */
	public static int pausePlayFile(boolean state)
	{
		return AudioEngineAC.pausePlayFile(state);
	}
	
	
	/**
     * This method stops playing audio file
     * @return 0 if successful, a negative value otherwise
     */
	public static int stopPlayFile()
	{
		return AudioEngineAC.stopPlayFile();
	}

	
	/**
     * This method enquires whether an audio file is currently being played 
     * @param active output - 	true == there is an ongoing file playback, 
     *				   			  		false == there isn't any ongoing file playback 
     * @return 0 if successful, a negative value otherwise
     */
	public static int isPlayFileActive(Boolean active)
	{
		return AudioEngineAC.isPlayFileActive(active);
	}
	
	
	/**
     * This method plays an audio file as the microphone input for a specified audio channel
     * @param channelID input - The ID of the audio channel you want to start the play audio file in
     * @param path input - The audio file path name
     * @param fileType input - UNKNOWN
     * 						WAVE 	type allowed in Android
     * 						PCM		type is specifically 16-bit Signed Integer 
     * @param mixOption input -	MIXALLOWED
     *					NOMIXALLOWED
     * @param playOption input - 	ONESHOT 		- Play the file only 1 time. 
     * 								MAXNUMBEROFLOOPS
     * 								INFINITE
     *						   		STICKY 
     * @return 0 if successful, a negative value otherwise
     */						
	public static int sendFile(int channel, String path, EnumsAC.FileType fileType, EnumsAC.MixOption mixOption, int playOption)
	{
		// This is the per-channel form of playFile. The channel comes first and the remaining
		// arguments keep the same order as in playFile.
		return AudioEngineAC.sendFile(channel,path,fileType,mixOption,playOption);
	}	
	
	
	/**
     * This method pauses/resumes the sending of the file to a specified audio channel
     * @param channelID input - the ID of the audio channel you want to pause/resume the play audio file in
     * @param state input - 	True == pause , False == resume
     * @return 0 if successful, a negative value otherwise
     */	
	public static int pauseSendFile(int channel, boolean state)
	{
		return AudioEngineAC.pauseSendFile(channel,state);
	}
	
	
	/**
     * This method stops sending the file to a specified audio channel
     * @param channelID input - the ID of the audio channel you want to stop the play audio file in
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopSendFile(int channel)
	{
		return AudioEngineAC.stopSendFile(channel);
	}

	
	/**
     * This method enquires whether an audio file has been played to a specified audio channel
     * @param channelID input - the ID of the audio channel you want to know the play audio file status from
     * @param active output - 	true == there is an ongoing file playback to that audio channel
     * 							    	false == there isn't any ongoing file playback to that audio channel
     * @return 0 if successful, a negative value otherwise
     */	
	public static int isSendFileActive(int channel, Boolean active)
	{
		return AudioEngineAC.isSendFileActive(channel,active);
	}
	
	
	/**
     * This method starts recording audio channels
     * @param Recording_Params input - DebugRecordingParamsAC structure 
     * @return 0 if successful, a negative value otherwise
     */	
	public static int startDebugRecording(DebugRecordingParamsAC Recording_Params)
	{
		return AudioEngineAC.startDebugRecording(Recording_Params);
	}	
	
	
	/**
     * This method stops the recording of audio channels and save to file  
     * @param recordLocation input - RECORDING_LOCATION_LOCAL 	     = Local audio recording
     *								 RECORDING_LOCATION_LOCALAUDIO	 = Local audio recording
     *								 RECORDING_LOCATION_IP		     = IP audio recording 
     *								 RECORDING_LOCATION_IPAUDIO      = IP audio recording
     * @param channelID input - the channel ID of the audio channel 
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopDebugRecording(int recordLocation,int channel)
	{
		// recordLocation comes before the channel ID. Both are plain ints, so swapped arguments
		// compile without any error.
		return AudioEngineAC.stopDebugRecording(recordLocation,channel);
	}


    /**
     * This method starts recording both IP (RX and TX) and Local audio.
     * Each recording method and parameter is optional. Therefore, each parameter
     * can be set independently. RTP recording can be set at any time during or
     * prior to the call using startRecordingCall(). RTP recording can be terminated while
     * the Call is still Active by using stopRecordingCall().
     *
     * @param Recording_Params input - RecordingParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */
	public static int startRecordingCall(RecordingParamsAC Recording_Params)
	{
		return AudioEngineAC.startRecordingCall(Recording_Params);
	}	
	
	
	/**
     * This method stops recording audio
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopRecordingCall()
	{
		return AudioEngineAC.stopRecordingCall();
	}

    /**
     * This method starts recording playout.
     *
     * @param path input - name of the file to be saved
     * @param fileType input - Specifies the file type - .raw or .wav
     * @param fileSr input - the sample rate of the recorded file
     * @param maxFileSize input - Max allowed size in Bytes. Recording will abort when reached. -1: no limit
     * @return 0 if successful, a negative value otherwise
     */
	public static int startRecordingPlayout(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize)
	{
		// A maxFileSize of -1 means no limit. The value is forwarded unchanged, so any other
		// negative number reaches the engine as it is.
		return AudioEngineAC.startRecordingPlayout(path,fileType,fileSr,maxFileSize);
	}


    /**
     * This method stops recording playout.
     *
     * @return 0 if successful, a negative value otherwise
     */
	public static int stopRecordingPlayout()
	{
		return AudioEngineAC.stopRecordingPlayout();
	}


    /**
     * This method starts recording microphone.
     *
     * @param path input - name of the file to be saved
     * @param fileType input - Specifies the file type - .raw or .wav
     * @param fileSr input - the sample rate of the recorded file
     * @param maxFileSize input - Max allowed size in Bytes. Recording will abort when reached. -1: no limit
     * @return 0 if successful, a negative value otherwise
     */
	public static int startRecordingMicrophone(String path, EnumsAC.FileType fileType, int fileSr, int maxFileSize)
	{
		// As with playout recording, maxFileSize is forwarded unchanged, and -1 means no limit.
		return AudioEngineAC.startRecordingMicrophone(path,fileType,fileSr,maxFileSize);
	}


    /**
     * This method stops recording microphone.
     *
     * @return 0 if successful, a negative value otherwise
     */
	public static int stopRecordingMicrophone()
	{
		return AudioEngineAC.stopRecordingMicrophone();
	}

    /**
     * This method starts recording RTP received packets for a specified Rx channel
     * @param channelId input - the number of the audio channel 
     * @param path input - path of the folder where the file is to be saved
     * @param maxFileSize input - Max allowed size in Bytes. Recording will abort when reached. -1: no limit
     * @return 0 if successful, a negative value otherwise
     */	
	public static int startRecordingRxRTP(int channel, String path,int maxFileSize)
	{
		// Here path names a folder, not a file. maxFileSize is forwarded unchanged, and -1 means
		// no limit.
		return AudioEngineAC.startRecordingRxRTP(channel,path,maxFileSize);
	}
	
		
	/**
     * This method stops recording RTP received packets for a specified Rx channel
     * @param channelId input - the number of the audio channel 
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopRecordingRxRTP(int channel)
	{
		return AudioEngineAC.stopRecordingRxRTP(channel);
	}
	
	
	/**
     * This method starts recording RTP transmitted packets from a specified channel
     * @param channelId input - the number of the audio channel 
     * @param path input - path of the folder where the file is to be saved
     * @param maxFileSize input - Max allowed size in Bytes. Recording will abort when reached. -1: no limit
     * @return 0 if successful, a negative value otherwise
     */	
	public static int startRecordingTxRTP(int channel, String path,int maxFileSize)
	{
		return AudioEngineAC.startRecordingTxRTP(channel,path,maxFileSize);
	}
	
	
	/**
     * This method stops recording RTP transmitted packets from a specified channel
     * @param channelId input - the number of the audio channel 
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopRecordingTxRTP(int channel)
	{
		return AudioEngineAC.stopRecordingTxRTP(channel);
	}
	
	
	/**
     * This method starts recording data while a call is active
     * @param path input - path of the folder where the file is to be saved
     * @param probesArray input - array that specifies which data should be recorded
     * @return 0 if successful, a negative value otherwise
     */		
	public static int startRecordingCallData( String path, String[] probesArray)		
	{
		// probesArray is forwarded as given. This class does not check it for null or for being
		// empty.
		return AudioEngineAC.startRecordingCallData(path, probesArray);
	}

	
	/**
     * This method stops recording data while a call is active
     * @return 0 if successful, a negative value otherwise
     */	
	public static int stopRecordingCallData()
	{
		return AudioEngineAC.stopRecordingCallData();
	}	

	
	/**
     * This method enables IP audio encryption using the SRTP protocol on the send (tx) side for a specified audio channel
     * @param channelID input - the channel ID to enable SRTP encryption for
     * @param SRTPParams input - the SRTP security parameters, these must match those on the receiving party
     * @return 0 if successful, a negative value otherwise
     */		
	public static int SetTxSRTP(int channel, SRTPParamsAC SRTPParams)
	{
		// The TX and RX directions are configured separately, and each has its own stop call.
		return AudioEngineAC.SetTxSRTP(channel,SRTPParams);
	}
	
	
	/**
     * This method enables IP audio encryption using the SRTP protocol on the receive (rx) side for a specified audio channel
     * @param channelID input - the channel ID to enable SRTP encryption for
     * @param SRTPParams input - the SRTP security parameters, these must match those on the sending party
     * @return 0 if successful, a negative value otherwise
     */			
	public static int SetRxSRTP(int channel, SRTPParamsAC SRTPParams)
	{
		return AudioEngineAC.SetRxSRTP(channel,SRTPParams);
	}
	
	
	/**
     * This method stops encryption ( SRTP, tx side) for a specified audio channel
     * @param channelID input - the channel ID to stop SRTP encryption for
     * @return 0 if successful, a negative value otherwise
     */		
	public static int StopTxSRTP(int channel)
	{
		return AudioEngineAC.StopTxSRTP(channel);
	}
	
	
	/**
     * This method stops encryption ( SRTP, rx side) for a specified audio channel
     * @param channelID input - the channel ID to stop SRTP encryption for
     * @return 0 if successful, a negative value otherwise
     */		
	public static int StopRxSRTP(int channel)
	{
		return AudioEngineAC.StopRxSRTP(channel);
	}
	
	
	/**
     * This method enables/disables Echo Cancellation
     * @param enable input - true = enable AEC, false = disable AEC
     * @param ECParams input - structure includes required EC params
     * @return 0 if successful, a negative value otherwise
     */			
	public static int setEC(boolean enable, ECParamsAC ECParams)
	{
		// This takes no channel, unlike setVad or setRxAGC, so echo cancellation cannot be set per
		// channel through this call.
		return AudioEngineAC.setEC(enable,ECParams);
	}
	
	
	/**
     * This method gets if Echo Cancellation is enable/disable
     * @param enable output - true = enable AEC, false = disable AEC
     * @param ECParams input - structure includes required EC params
     * @return 0 if successful, a negative value otherwise
     */			
	public static int getEC(Boolean enable, ECParamsAC ECParams)
	{
		return AudioEngineAC.getEC(enable,ECParams);
	}
	
	
	/**
     * This method enables/disables Silence Suppression (Voice Activity Detection, VAD)
     * @param channelID input - the audio channel ID you want to enable/disable VAD to
     * @param enable input - true = enable VAD, false = disable VAD
     * @param VADParams input - VADParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */						
	public static int setVad(int channel, boolean enable, VADParamsAC VADParams)
	{
		return AudioEngineAC.setVad(channel,enable,VADParams);
	}
	
	
	/**
     * This method gets if Silence Suppression (Voice Activity Detection, VAD) is enable/disable
     * @param channelID input - the audio channel ID you want to get VAD of
     * @param enable output - true = enable VAD, false = disable VAD
     * @param VADParams output - VADParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */						
	public static int getVad(int channel, Boolean enable, VADParamsAC VADParams)
	{
		return AudioEngineAC.getVad(channel,enable,VADParams);
	}	
	

	/**
     * This method enables Auto Gain Control of the transmitted signal
     * @param enable input - true = enable AGC, false = disable AGC
     * @param AGCMode input - AGCModeAC structure
     * @return 0 if successful, a negative value otherwise
     */						
	public static int setTxAGC(boolean enable, AGCModeAC AGCMode)
	{
		// TX AGC takes no channel, while setRxAGC below does.
		return AudioEngineAC.setTxAGC(enable,AGCMode);
	}

	
	/**
     * This method gets the Auto Gain Control of the transmitted signal
     * @param enable output - true = enabled, false = disabled
     * @param AGCMode output - AGCModeAC structure
     * @return 0 if successful, a negative value otherwise
     */						
	public static int getTxAGC(Boolean enable, AGCModeAC AGCMode)
	{
		return AudioEngineAC.getTxAGC(enable,AGCMode);
	}
	

	/**
     * This method enables Auto Gain Control of the received signal for a specified audio channel 
     * @param channelID input - the audio channel ID you want to enable AGC for
     * @param enable input - true = enable AGC, false = disable AGC
     * @param AGCMode input - AGCModeAC structure
     * @return 0 if successful, a negative value otherwise
     */						
	public static int setRxAGC(int channel, boolean enable, AGCModeAC AGCMode)
	{
		return AudioEngineAC.setRxAGC(channel,enable,AGCMode);
	}
	

	/**
     * This method gets the Auto Gain Control of the received signal for a specified audio channel
     * @param channelID input - the audio channel ID you want to get AGC of
     * @param enable output - true = enabled, false = disabled
     * @param AGCMode output - AGCModeAC structure
     * @return 0 if successful, a negative value otherwise
     */						
	public static int getRxAGC(int channel, Boolean enable, AGCModeAC AGCMode)
	{
		return AudioEngineAC.getRxAGC(channel,enable,AGCMode);
	}	
	
	
	/**
     * This method sets the Automatic Gain Control's (AGC) parameters for the transmitted signal 
     * @param AGCParams input - AGCParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */							
	public static int setTxAGCConfig(AGCParamsAC AGCParams)
	{
		return AudioEngineAC.setTxAGCConfig(AGCParams);
	}
	

	/**
     * This method gets the Automatic Gain Control's (AGC) parameters for the transmitted signal
     * @param AGCParams output - AGCParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */							
	public static int getTxAGCConfig(AGCParamsAC AGCParams)
	{
		return AudioEngineAC.getTxAGCConfig(AGCParams);
	}	
	
	
	/**
     * This method sets the Automatic Gain Control's (AGC) parameters for the signal received from the remote side
     * @param channelID input - the audio channel ID you want to configure the AGC's parameters of
     * @param AGCParams input - AGCParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */							
	public static int setRxAGCConfig(int channel, AGCParamsAC AGCParams)
	{
		return AudioEngineAC.setRxAGCConfig(channel,AGCParams);
	}
	

	/**
     * This method gets the Automatic Gain Control's (AGC) parameters for the signal received from the remote side
     * @param channelID input - the audio channel ID you want to get the AGC's parameters of
     * @param AGCParams output - AGCParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */							
	public static int getRxAGCConfig(int channel, AGCParamsAC AGCParams)
	{
		return AudioEngineAC.getRxAGCConfig(channel,AGCParams);
	}	

	
	/**
     * This method enables the Adaptive Jitter Buffer with the specified parameters and sets it for a specified audio channel
     * @param channelID input - the audio channel ID you want to set its jitter buffer to
     * @param AJBParams input - AJBParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */		
	public static int setAJB(int channel,AJBParamsAC AJBParams)
	{
		return AudioEngineAC.setAJB(channel,AJBParams);
	}
	

	/**
     * This method gets the Adaptive Jitter Buffer parameters
     * @param channelID input - the audio channel ID you want to get its jitter buffer to
     * @param AJBParams output - AJBParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */		
	public static int getAJB(int channel,AJBParamsAC AJBParams)
	{
		return AudioEngineAC.getAJB(channel,AJBParams);
	}	
	
	
	/**
     * This method sets the configuration data for the Media Level Redundancy (MLR) codec configuration
     * @param channelID input - the audio channel ID you want to configure the MLR codec configuration data of
     * @param MLRParams input - MLRParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */		
	public static int SetMLRedundancy(int channel, MLRParamsAC MLRParams)
	{
		return AudioEngineAC.SetMLRedundancy(channel,MLRParams);
	}

	
	/**
     * This method gets the configuration data for the Media Level Redundancy (MLR) codec configuration
     * @param channelID input - the audio channel ID you want to get the MLR codec configuration data of
     * @param MLRParams output - MLRParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */		
	public static int GetMLRedundancy(int channel, MLRParamsAC MLRParams)
	{
		return AudioEngineAC.GetMLRedundancy(channel,MLRParams);
	}	
	
	
	/**
     * This function configures and activates the parameters of the noise suppression applied to the transmitted signal
     * @param enable input - true = enable noise suppression, false = disable noise suppression
     * @param NSParams input - NSParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */			
	public static int SetTxNS(boolean enable, NSParamsAC NSParams)
	{
		return AudioEngineAC.setTxNS(enable,NSParams);
	}	

	
	/**
     * This function configures and activates the parameters of the noise suppression applied to the received signal of a specified audio channel
     * @param enable input - true = enable noise suppression, false = disable noise suppression
     * @param NSParams input - NSParamsAC structure
     * @param channel input - the audio channel ID
     * @return 0 if successful, a negative value otherwise
     */			
	public static int setRxNS(boolean enable, NSParamsAC NSParams, int channel)		
	{
		// Here and in getRxNS the channel is the last argument, unlike most per-channel methods,
		// where it comes first.
		return AudioEngineAC.setRxNS(enable,NSParams,channel);
	}	
	

	/**
     * This function gets if the noise suppression applied to the transmitted signal is enabled and its parameters
     * @param enable output - true = enabled, false = disabled
     * @param NSParams output - NSParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */			
	public static int getTxNS(Boolean enable, NSParamsAC NSParams)
	{
		return AudioEngineAC.getTxNS(enable,NSParams);
	}	
	

	/**
     * This method gets if the noise suppression applied to the received signal of a specified audio channel is enabled and its parameters
     * @param enable output - true = enabled, false = disabled
     * @param NSParams output - NSParamsAC structure
     * @param channel input - the audio channel ID
     * @return 0 if successful, a negative value otherwise
     */			
	public static int getRxNS(Boolean enable, NSParamsAC NSParams, int channel)
	{
		return AudioEngineAC.getRxNS(enable,NSParams,channel);
	}		
	
	
	/**
     * This method enables/disables Jitter Buffer (JB) loss estimation algorithm for a specified audio channel
     * @param channelID input - the audio channel ID you want to enable/disable jitter buffer to
     * @param enable input - true = enable JB, false = disable JB
     * @return 0 if successful, a negative value otherwise
     */		
	public static int setTxJB(int channel, boolean enable)
	{
		return AudioEngineAC.setTxJB(channel,enable);
	}	
	
	
	/**
     * This method gets whether the Jitter Buffer (JB) loss estimation algorithm is enabled for a specified audio channel
     * @param channelID input - the audio channel ID you want to get the jitter buffer status of
     * @param enable output - true = enabled, false = disabled
     * @return 0 if successful, a negative value otherwise
     */		
	public static int getTxJB(int channel, Boolean enable)
	{
		return AudioEngineAC.getTxJB(channel,enable);
	}	
	

	/**
     * This method enables QoS Status for a specified audio channel
     * @param channelID input - the audio channel ID you want to enable the Quality of Service status for 
     * @param enable input - "true" = enabled, "false" = disabled
     * @return 0 if successful, a negative value otherwise
     */		
	public static int setQoSStatus(int channel, boolean enable)
	{
		return AudioEngineAC.setQoSStatus(channel,enable);
	}	
	
	
	/**
     * This method gets the QoS status for a specified audio channel
     * @param channelID input - the audio channel ID you want to get the Quality of Service status from 
     * @param QoSScore output - the Quality of Service score 
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getQoSStatus(int channel, Integer QoSScore)
	{
		return AudioEngineAC.getQoSStatus(channel,QoSScore);
	}
	
	
	/**
     * This method enables QoE Status for a specified audio channel
     * @param channelID input - the audio channel ID you want to enable the Quality of Experience status for 
     * @param enable input - "true" = enabled, "false" = disabled
     * @return 0 if successful, a negative value otherwise
     */		
	public static int setQoEStatus(int channel, boolean enable)
	{

		return AudioEngineAC.setQoEStatus(channel,enable);
	}	
	
	
	/**
     * This method gets the QoE status for a specified audio channel
     * @param channelID input - the audio channel ID you want to get the Quality of Experience status from 
     * @param QoEScore output - the Quality of Experience score 
     * @return 0 if successful, a negative value otherwise
     */	
	public static int getQoEStatus(int channel, Integer QoEScore)
	{

		return AudioEngineAC.getQoEStatus(channel,QoEScore);
	}

	
	/**
     * This method returns network statistics info after the audio channel has been started
     * @param channelID input - the audio channel ID you want to get network statistics info from
     * @param NetParams output - NetworkStatisticsAC structure
     * @return 0 if successful, a negative value otherwise
     */		
	public static int getNetworkStatistics(int channel, NetworkStatisticsAC NetParams)
	{
		return AudioEngineAC.getNetworkStatistics(channel,NetParams);
	}	
	
	
	/**
     * This method sets the RTCP Extended Reports (RTCPXR) on/off status for a specified audio channel
     * @param channelID input - the audio channel ID you want to enable/disable the RTCP Extended Reports status for 
     * @param enableReports input - "true" = enabled, "false" = disabled
     * @param enablePackets input - "true" = enabled, "false" = disabled
     * @return 0 if successful, a negative value otherwise
     */		
	public static int SetRTCPXR(int channel, boolean enableReports, boolean enablePackets)
	{
		return AudioEngineAC.SetRTCPXR(channel,enableReports,enablePackets);
	}
	
	
	/**
     * This method sets the RTCP Extended Reports (RTCPXR) callback Alerts
     * @param channelID input - the audio channel ID you want to set the RTCPXR alerts for 
     * @param enable input - "true" = enabled, "false" = disabled
     * @param RTCPXRAlertsParams input - RtcpXrAlertsParamsAC structure
     * @return 0 if successful, a negative value otherwise
     */		
	public static int SetRTCPXRAlerts(int channel, boolean enable, RtcpXrAlertsParamsAC RTCPXRAlertsParams)
	{
		return AudioEngineAC.SetRTCPXRAlerts(channel,enable,RTCPXRAlertsParams);
	}	
	
	
	/**
     * This method registers RTCP Extended Reports (RTCPXR) callback Alerts
     * @param callbacks input - RtcpXrAlertWrapperCallbackAC
     * @return 0 if successful, a negative value otherwise
     */		
	public static int RegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC callbacks)
	{
		return AudioEngineAC.RegisterRtcpXrAlertWrapperCallback(callbacks);
	}

	
	/**
     * This method registers RTCP Extended Reports (RTCPXR) callback Reports
     * @param callbacks input - RtcpXrReportWrapperCallbackAC
     * @return 0 if successful, a negative value otherwise
     */	
	public static int RegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC callbacks)
	{
		return AudioEngineAC.RegisterRtcpXrReportWrapperCallback(callbacks);
	}
	
	
	/**
     * This method removes RTCP Extended Reports (RTCPXR) callback Alerts
     * @return 0 if successful, a negative value otherwise
     */	
	public static int RemoveRtcpXrAlertWrapperCallback()
	{
		return AudioEngineAC.RemoveRtcpXrAlertWrapperCallback();
	}
	
	
	/**
     * This method removes RTCP Extended Reports (RTCPXR) callback Reports
     * @return 0 if successful, a negative value otherwise
     */		
	public static int RemoveRtcpXrReportWrapperCrallback()
	{
		return AudioEngineAC.RemoveRtcpXrReportWrapperCallback();
	}
	
	
	/**
     * This method registers QoS callback
     * @param callbacks input - QoSReportWrapperCallbackAC
     * @return 0 if successful, a negative value otherwise
     */		
    public static int RegisterQoSReportWrapperCallback(QoSReportWrapperCallbackAC callbacks)
	{
		return AudioEngineAC.RegisterQoSReportWrapperCallback(callbacks);
	}

    
	/**
     * This method removes QoS callback
     * @return 0 if successful, a negative value otherwise
     */		
	public static int RemoveQoSReportWrapperCrallback()
	{
		return AudioEngineAC.RemoveQoSReportWrapperCallback();
	}
	
	
	/**
     * This method registers QoE callback
     * @param callbacks input - QoEReportWrapperCallbackAC
     * @return 0 if successful, a negative value otherwise
     */	
    public static int RegisterQoEReportWrapperCallback(QoEReportWrapperCallbackAC callbacks)
	{
		return AudioEngineAC.RegisterQoEReportWrapperCallback(callbacks);
	}

    
	/**
     * This method removes QoE callback
     * @return 0 if successful, a negative value otherwise
     */		
	public static int RemoveQoEReportWrapperCrallback()
	{
		return AudioEngineAC.RemoveQoEReportWrapperCallback();
	}
	
	
	/**
     * This method registers UI Mode callback
     * @param callback input - UIModeWrapperCallbackAC
     * @return 0 if successful, a negative value otherwise
     */		
    public static int RegisterUIModeWrapperCallback(UIModeWrapperCallbackAC callback)
	{
		return AudioEngineAC.RegisterUIModeWrapperCallback(callback);
	}

    
	/**
     * This method removes UI Mode callback
     * @return 0 if successful, a negative value otherwise
     */		
	public static int RemoveUIModeWrapperCallback()
	{
		return AudioEngineAC.RemoveUIModeWrapperCallback();
	}

	/** This method parses a recorded bin file to a txt file
     * @return 0 if successful, negative value otherwise
     */	  	
    public static int ParseDataRecordBinFile(String Path_bin, String Path_txt)
    {
    	// Both paths are forwarded unchanged. This class does not check that the bin file exists.
    	return AudioEngineAC.ParseDataRecordBinFile(Path_bin, Path_txt);
    }
    
}
