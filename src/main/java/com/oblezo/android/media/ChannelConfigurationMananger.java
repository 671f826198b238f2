/*
 * Fills a ChannelConfiguration for the audio engine from one negotiated UsingCodec: the RTP
 * profile, DTMF and redundancy settings, codec-specific options for G729, SILK and Opus, and SRTP
 * key parameters. For SILK and Opus, the entries returned by MVPhoneCommands.getCodecsFromCMS
 * whose payload type equals the send payload type override the engine's default voice-enhancement
 * values, and remote fmtp parameters can narrow them further. setCodecs assigns audioCodec before
 * any codec helper runs, because setOpus and setRtpFeedbackMode write into it. A redundancy level
 * from those entries is applied only when setRedundancy has already stored a
 * redundancyConfiguration.
 */
package com.oblezo.android.media;

import android.os.RemoteException;

import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.service.AudioCodec;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.android.media.service.MVSRTPParams;
import com.oblezo.android.media.service.OpusCodecConfiguration;
import com.oblezo.android.media.service.RedundancyConfiguration;
import com.oblezo.android.media.service.SilkCodecConfiguration;
import com.oblezo.android.media.service.VoiceEnhancementConfiguration;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecEntry;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.sdp.util.OpusFmtpParam;
import com.oblezo.sdp.util.UsingCodec;

import java.util.ArrayList;

public class ChannelConfigurationMananger {
	private final static String TAG = "ChannelConfMan";

	public enum RTPFeedBackMode {
		DISABLED, RTCP_EXT, TMMBR;
	}

	/**
	 * Starts vadcng from the resource default and builds the base AudioCodec; codec helpers may
	 * then overwrite vadcng, audioCodec.codecMIME and other fields.
	 */
	public static void setCodecs(ChannelConfiguration channelConfiguration, UsingCodec sendreceiveCodec) 
	{
		channelConfiguration.vadcng = PicoUtils.getStringBoolean(R.string.setVADStatus_enable);
		String outAudioMime = sendreceiveCodec.getMime();

		AudioCodec audioCodec = new AudioCodec();
		audioCodec.ptime = sendreceiveCodec.getSendPTime();
		audioCodec.codecMIME = sendreceiveCodec.getMime();
		audioCodec.codecPt = sendreceiveCodec.getSendPt();
		audioCodec.localPort = sendreceiveCodec.getLocalPort();
		audioCodec.remoteHost = sendreceiveCodec.getRemoteHost();
		audioCodec.remotePort = sendreceiveCodec.getRemotePort();

		// Two flags select one of four profiles, e.g. AVPF without crypto gives AVPF and crypto
		// without AVPF gives SAVP.
		if (sendreceiveCodec.isAvpf() && sendreceiveCodec.isCrypto())
		{
			audioCodec.codecType = (AudioCodec.CodecType.SAVPF);
		} else if (sendreceiveCodec.isAvpf()&& !sendreceiveCodec.isCrypto())
		{
			audioCodec.codecType = (AudioCodec.CodecType.AVPF);
		} else if (!sendreceiveCodec.isAvpf()&& sendreceiveCodec.isCrypto())
		{
			audioCodec.codecType = (AudioCodec.CodecType.SAVP);
		} else 
		{
			audioCodec.codecType = (AudioCodec.CodecType.AVP);
		}

		channelConfiguration.audioCodec = audioCodec;


		try 
		{

			// MIME matching is a case-sensitive substring test; any other MIME keeps the resource
			// VAD default and gets no codec-specific settings.
			if (outAudioMime.contains("G729")) 
			{
				setG729(channelConfiguration, sendreceiveCodec);
				Log.d(TAG,"Setting VAD to " + channelConfiguration.vadcng+"  with G729");
			}
			else if (outAudioMime.contains("SILK"))
			{

				setSilk(channelConfiguration, sendreceiveCodec);

			}
			else if (outAudioMime.contains("OPUS")) 
			{

				setOpus(channelConfiguration, sendreceiveCodec);
				Log.d(TAG,"Setting VAD to " + channelConfiguration.vadcng+"  with OPUS");
			}			

		}
		catch (Exception e) 
		{
			Log.e(TAG, "Oops, codec error: " + outAudioMime, e);
		}



	}


	/**
	 * Without a negotiated telephone-event codec, DTMF is sent in band and the payload type
	 * defaults to 101.
	 */
	public static void setDtmf(ChannelConfiguration channelConfiguration,	UsingCodec outDtmfCodec) 
	{
		AudioCodec dtmfCodec = new AudioCodec();
		if (outDtmfCodec != null) 
		{
			dtmfCodec.codecPt = (outDtmfCodec.getSendPt());
			dtmfCodec.dtmfMode = (EnumsAC.DtmfMode.OUTOFBAND);
		}
		else 
		{
			dtmfCodec.codecPt = (101);
			dtmfCodec.dtmfMode = (EnumsAC.DtmfMode.INBAND);
		}
		channelConfiguration.dtmfCodec = dtmfCodec;
	}


	/**
	 * Redundancy settings come from the engine's defaults, queried with -1, with only the payload
	 * type replaced by the negotiated send payload type; null input clears the configuration.
	 */
	public static void setRedundancy(ChannelConfiguration channelConfiguration, UsingCodec outRedundancyCodec) {


		if (outRedundancyCodec != null) 
		{
			try 
			{
				MLRParamsAC red =  AudioEngineACAdapter.getRedundancyConfiguration(-1);
				Log.d(TAG, "Default redundancy level" +red.RedundancyLevel );
				Log.d(TAG, "Default redundancy pt" +red.MLRPayloadType );
				channelConfiguration.redundancyConfiguration = new RedundancyConfiguration(red);
			} 
			catch (Exception e) 
			{
				Log.d(TAG,"oops"+  e.getMessage()) ;
			}

			channelConfiguration.redundancyConfiguration.MLRPayloadType = (outRedundancyCodec.getSendPt());
		}
		else 
		{
			channelConfiguration.redundancyConfiguration = null;

		}
	}

	/**
	 * VAD/CNG is turned off if either side's fmtp contains "annexb=no" and turned on otherwise,
	 * including when both fmtp strings are null.
	 */
	private static void setG729(ChannelConfiguration channelConfiguration,
			UsingCodec outAudio) 
	{
		String remoteFmtp = null;
		String localFmtp = null;
		remoteFmtp = outAudio.getRemoteFmtp();
		localFmtp = outAudio.getLocalFmtp();
		if ((localFmtp != null && localFmtp.contains("annexb=no")) || (remoteFmtp != null && remoteFmtp.contains("annexb=no"))) 
		{
			channelConfiguration.vadcng = false;
		}
		else 
		{
			channelConfiguration.vadcng = true;
		}
	}


	/**
	 * Returns true only when crypto was negotiated and setSRTP stored both key sets.
	 */
	public static boolean setSrtp(ChannelConfiguration channelConfiguration, UsingCodec sendreceiveCodec)
	{
		if (sendreceiveCodec.isCrypto()) 
		{
			return setSRTP(channelConfiguration, sendreceiveCodec);
		}
		return false;
	}

	/**
	 * SILK either hands bitrate control to the engine (codecControl) or sends an explicit
	 * SilkCodecConfiguration with sampling rate and maximum average bitrate.
	 */
	private static void setSilk(ChannelConfiguration channelConfiguration, UsingCodec sendreceiveCodec) throws RemoteException 
	{
		SilkCodecConfiguration codecConfiguration = new SilkCodecConfiguration();
		try 
		{
			// Voice-enhancement defaults are fetched from the engine with -1 before the matching
			// entries modify them.
			channelConfiguration.voiceEnhancementConfiguration = new VoiceEnhancementConfiguration(AudioEngineACAdapter.getVoiceEnhancementParamsAC(-1));

		} 
		catch(Exception e)
		{
			Log.d(TAG,"oops"+  e.getMessage()) ;
		}
		boolean codecControl = false;
		int fec = 0;


		int maxBitrate = -1;
		int remoteMaxBitrate = -1;
		ArrayList<CodecEntry> codecList = MVPhoneCommands.getCodecsFromCMS();
		// With several entries of the same payload type, the last match sets codecControl, the
		// last value other than -1 sets maxBitrate, and setCodecConfiguration runs for each match
		// in turn.
		for (CodecEntry codec : codecList)
		{
			if (codec.getPayloadType()==sendreceiveCodec.getSendPt()) {


				codecControl = codec.getCodecControl();
				Log.d(TAG,"CMMS configuration -> Codec control :" + codecControl);

				if (codec.getMaxBitrate()!=-1) {
					maxBitrate = codec.getMaxBitrate();
					Log.d(TAG,"CMMS configuration ->maxBitrate :" + maxBitrate);
				}

				setCodecConfiguration(channelConfiguration, codec);
			}
		}

		if (sendreceiveCodec.getRemoteFmtp()!=null&&!sendreceiveCodec.getRemoteFmtp().equals("")) 
		{

			// For "maxaveragebitrate=20000; usedtx=1" the pieces are trimmed and split on "="; a
			// piece without exactly one "=" is skipped and an unparsable number is ignored.
			String[] parameters = sendreceiveCodec.getRemoteFmtp().split(";");
			for (int i = 0; i < parameters.length; i++) 
			{
				String[] kvp = parameters[i].trim().split("=");
				if (kvp.length == 2) 
				{
					String key = kvp[0];
					String value = kvp[1];

					if("maxaveragebitrate".equals(key))
					{
						try 
						{
							remoteMaxBitrate= Integer.parseInt(value);
							Log.d(TAG,"Fmtp for codec requires " + "maxaveragebitrate" +", setting it to: " + maxBitrate);
						} catch (Throwable t) {}
					}
					else if("usedtx".equals(key))
					{
						try 
						{
							int usedtx = Integer.parseInt(value);
							Log.d(TAG,"Fmtp for codec requires " + "usedtx" +", setting vad to: " + usedtx);
							channelConfiguration.vadcng= (usedtx == 1);							
						} catch (Throwable t) {}
					}
				}
			}
		}

		// With codec control the engine adjusts the bitrate up to maxBitrate and silence
		// compression follows the current vadcng.
		if (codecControl==true){
			channelConfiguration.silkCodecConfiguration = null;
			channelConfiguration.voiceEnhancementConfiguration.EncoderBitrateControlEnable = true;
			channelConfiguration.voiceEnhancementConfiguration.MaxBitrate = maxBitrate;
			channelConfiguration.voiceEnhancementConfiguration.SilenceCompressionControlEnable = channelConfiguration.vadcng;
		}
		else {	

			int samplingRate = sendreceiveCodec.getClockRate();

			codecConfiguration.EncoderInternalSamplingRate = samplingRate;	
			codecConfiguration.ForwardErrorCorrectionEnable = (fec == 1);
			// The remote limit applies only if it is below the configured one: remote 20000 and
			// configured 32000 give 20000. If the configured value is -1, the remote value is
			// never below it, so MaxAverageBitrate keeps its default.
			if (remoteMaxBitrate!=-1 && remoteMaxBitrate<maxBitrate){
				codecConfiguration.MaxAverageBitrate = remoteMaxBitrate;
			}
			else
			{
				if (maxBitrate!=-1)
					codecConfiguration.MaxAverageBitrate = maxBitrate;
			}

			channelConfiguration.silkCodecConfiguration = codecConfiguration;
			channelConfiguration.voiceEnhancementConfiguration.EncoderBitrateControlEnable = false;
		} 

	}

	/**
	 * Each CodecEntry value of -1 means unset and leaves the current setting unchanged.
	 */
	private static void setCodecConfiguration(ChannelConfiguration channelConfiguration, CodecEntry codec) {
		if (codec.getMaxFecLevel()!=-1)
			channelConfiguration.voiceEnhancementConfiguration.MaxFecLevel = (codec.getMaxFecLevel());

		if (codec.getRedundancyLevel()!=-1 && channelConfiguration.redundancyConfiguration!=null)
			channelConfiguration.redundancyConfiguration.RedundancyLevel = (codec.getRedundancyLevel());

		if (codec.getInitialBitrate()!=-1)
			channelConfiguration.voiceEnhancementConfiguration.InitialBitrate = (codec.getInitialBitrate());

		if (codec.getMinBitrate()!=-1)
			channelConfiguration.voiceEnhancementConfiguration.MinBitrate = (codec.getMinBitrate());	



		setRtpFeedbackMode(channelConfiguration,codec.getRTPFeedback());
	}



	/**
	 * NONE still sets the RTCP extension mode but disables feedback; TMMBR also sets
	 * audioCodec.smaxpr to 50, which needs audioCodec to be assigned first.
	 */
	private static void setRtpFeedbackMode(ChannelConfiguration channelConfiguration, CodecEntry.RTP_FEEDBACK rtpFeedbackMode) 
	{
		switch (rtpFeedbackMode) {
		case NONE:
			channelConfiguration.voiceEnhancementConfiguration.RtcpFeedbackEnable =(false);
			channelConfiguration.voiceEnhancementConfiguration.RTCPFeedbackMode =(EnumsAC.VoiceEnhancementRTCPFeedbackMode.VOICE_ENHANCEMENT_RTCP_EXTENSION.getValue());
			break;
		case RTCP:
			channelConfiguration.voiceEnhancementConfiguration.RtcpFeedbackEnable =(true);
			channelConfiguration.voiceEnhancementConfiguration.RTCPFeedbackMode =(EnumsAC.VoiceEnhancementRTCPFeedbackMode.VOICE_ENHANCEMENT_RTCP_EXTENSION.getValue());
			break;
		case TMMBR:
			channelConfiguration.voiceEnhancementConfiguration.RTCPFeedbackMode =(EnumsAC.VoiceEnhancementRTCPFeedbackMode.VOICE_ENHANCEMENT_RTCP_TMMBR.getValue());
			channelConfiguration.voiceEnhancementConfiguration.RtcpFeedbackEnable =(true);
			channelConfiguration.audioCodec.smaxpr = 50;
			break;
		default:
			break;
		}

	}


	/**
	 * Builds one MVSRTPParams from the local crypto attribute and stores it as inMVSRTPParams, and
	 * one from the remote attribute stored as outMVSRTPParams. Both sides must have a key
	 * parameter.
	 */
	private static boolean setSRTP(ChannelConfiguration channelConfiguration,
			UsingCodec outCodec) 
			{
		int localDigestSize = 0;
		int remoteDigestSize = 0;
		if (outCodec != null&& outCodec.isCrypto()) 
		{


			if((outCodec.getCryptoLocal()!=null) && (outCodec.getCryptoLocal().getKeyParam()!=null))
			{

				if((outCodec.getCryptoRemote()!=null) && (outCodec.getCryptoRemote().getKeyParam()!=null))
				{

					byte[] localKey = outCodec.getCryptoLocal().getKeyParam().getKeySaltBytes();
					byte[] remoteKey = outCodec.getCryptoRemote().getKeyParam().getKeySaltBytes();

					// An _80 suite gives a 10-byte digest and an _32 suite a 4-byte one; F8 and
					// unknown suites return false before anything is stored, and any other suite
					// leaves the digest size at 0.
					switch (outCodec.getCryptoLocal().getSuite()) 
					{
					case AES_CM_128_HMAC_SHA1_80:
						localDigestSize = 10;
						break;
					case AES_CM_128_HMAC_SHA1_32:
						localDigestSize = 4;
						break;
					case F8_128_HMAC_SHA1_80:
						Log.e(TAG, "Unknown local SRTP encryption: F8_128_HMAC_SHA1_80 ");
						return false;

					case UNKNOWN_SUITE:
						Log.e(TAG, "Unknown local SRTP encryption: UNKNOWN_SUITE ");
						return false;
					default:
						break;
					}

					switch (outCodec.getCryptoRemote().getSuite()) 
					{
					case AES_CM_128_HMAC_SHA1_80:
						remoteDigestSize = 10;
						break;
					case AES_CM_128_HMAC_SHA1_32:
						remoteDigestSize = 4;
						break;
					case F8_128_HMAC_SHA1_80:
						Log.e(TAG, "Unknown remote SRTP encryption: F8_128_HMAC_SHA1_80 ");
						return false;
					case UNKNOWN_SUITE:
						Log.e(TAG, "Unknown remote SRTP encryption: UNKNOWN_SUITE ");
						return false;
					default:
						break;
					}

					outCodec.getCryptoLocal().getKeyParam().getLifetime();
					outCodec.getCryptoRemote().getKeyParam().getLifetime();

					MVSRTPParams inSRTPParams = new MVSRTPParams();
					// Each key byte is widened to an unsigned char value from 0 to 255, so byte -1
					// becomes 255.
					char[] localKeyChar = new char[localKey.length];
					for(int i=0;i<localKey.length;i++)
					{
						localKeyChar[i] = (char)(localKey[i]&0xff);
					}

					inSRTPParams.key = localKeyChar;
					inSRTPParams.DigestSize = (localDigestSize);
					// RTCP authentication is disabled only for the 4-byte digest; RTP and RTCP
					// encryption and RTP authentication are always on.
					if (localDigestSize==4)
					{
						inSRTPParams.RTCPAuthentication = (false);
					}
					else
					{
						inSRTPParams.RTCPAuthentication = (true);
					}
					inSRTPParams.RTCPEncryption =(true);
					inSRTPParams.RTPAuthentication =(true);
					inSRTPParams.RTPEncryption =(true);
					inSRTPParams.SSRTP = (false);
					inSRTPParams.KeyDerivationRatePower = 0;

					Log.d("BBB","remoteKey.length = "+remoteKey.length);
					char[] remoteKeyChar = new char[remoteKey.length];
					for(int i=0;i<remoteKey.length;i++)
					{
						remoteKeyChar[i] = (char)(remoteKey[i]&0xff);
					}
					MVSRTPParams outSRTPParams = new MVSRTPParams();
					outSRTPParams.key = remoteKeyChar;
					outSRTPParams.DigestSize = (remoteDigestSize);
					outSRTPParams.DigestSize = (remoteDigestSize);
					if (remoteDigestSize==4)
					{
						outSRTPParams.RTCPAuthentication =(false);
					}
					else
					{
						outSRTPParams.RTCPAuthentication = (true);
					}
					outSRTPParams.RTCPEncryption = (true);
					outSRTPParams.RTPAuthentication =(true);
					outSRTPParams.RTPEncryption =(true);
					outSRTPParams.SSRTP = (false);
					outSRTPParams.KeyDerivationRatePower = 0;

					Log.d("BBB","local srtp in mbphonecommands: "+inSRTPParams.toString());
					Log.d("BBB","remote srtp in mbphonecommands: "+outSRTPParams.toString());

					channelConfiguration.inMVSRTPParams = inSRTPParams;
					channelConfiguration.outMVSRTPParams = outSRTPParams;
					return true;
				}
				else 
				{
					Log.d(TAG,"remote crypto is not set");
					return false;
				}
			}
			else 
			{
				Log.d(TAG,"local crypto is not set");
				return false;
			}
		}
		else
		{
			Log.d(TAG,"crypto is not set");
			return false;
		}
			}

	/**
	 * Opus picks its MIME variant and bandwidth from the lower maxplaybackrate of the two fmtp
	 * strings, and takes its bitrate, CBR, in-band FEC and DTX from the remote fmtp and the
	 * matching entries.
	 */
	private static void setOpus(ChannelConfiguration channelConfiguration, UsingCodec sendreceiveCodec) throws RemoteException 
	{
		try 
		{
			channelConfiguration.voiceEnhancementConfiguration = new VoiceEnhancementConfiguration(AudioEngineACAdapter.getVoiceEnhancementParamsAC(-1));



		} 
		catch(Exception e)
		{
			Log.d(TAG,"oops"+  e.getMessage()) ;
		}




		boolean codecControl = false;
		int maxBitrate = -1;

		ArrayList<CodecEntry> codecList = MVPhoneCommands.getCodecsFromCMS();
		for (CodecEntry codec : codecList)
		{
			if (codec.getPayloadType()==sendreceiveCodec.getSendPt()) {	
				codecControl = codec.getCodecControl();

				Log.d(TAG,"CMMS configuration -> Codec control :" + codecControl);

				if (codec.getMaxBitrate()!=-1) {
					maxBitrate = codec.getMaxBitrate();
					Log.d(TAG,"CMMS configuration ->maxBitrate :" + maxBitrate);
				}

				setCodecConfiguration(channelConfiguration, codec);
			}
		}
		OpusCodecConfiguration conf;

		String remoteFmtp = sendreceiveCodec.getRemoteFmtp();
		OpusFmtpParam remoteFmtpParams = new OpusFmtpParam(remoteFmtp);
		String localFmtp = sendreceiveCodec.getLocalFmtp();
		OpusFmtpParam localFmtpParams = new OpusFmtpParam(localFmtp);
		OpusFmtpParam negotiatedFmtpParams;
		if (localFmtpParams.maxplaybackrate < remoteFmtpParams.maxplaybackrate) {
			negotiatedFmtpParams = localFmtpParams;
		} else {
			negotiatedFmtpParams = remoteFmtpParams;
		}


		// the lower maxplaybackrate of both sides selects the Opus variant

		if (negotiatedFmtpParams.maxplaybackrate < 16000) {
			channelConfiguration.audioCodec.codecMIME = ("OPUS_NB");
		} else if (negotiatedFmtpParams.maxplaybackrate < 24000) {
			channelConfiguration.audioCodec.codecMIME = ("OPUS_WB");
		} else {
			channelConfiguration.audioCodec.codecMIME = ("OPUS_SWB");
		}
		Log.d(TAG, "Opus mime to be used: " + channelConfiguration.audioCodec.codecMIME);

		// Starts from the engine's Opus defaults, so fields not set below keep the engine's
		// values.
		conf = AudioEngineConnection.getService().getOpusCodecConfiguration(0);

		int maxSamplingRate = remoteFmtpParams.maxplaybackrate;
		if (localFmtpParams.maxplaybackrate < remoteFmtpParams.maxplaybackrate) {
			maxSamplingRate = localFmtpParams.maxplaybackrate;
		}
		// The rule matches SILK: remote 20000 with configured 32000 gives 20000, and with
		// configured -1 the bitrate stays at the engine default.
		if (remoteFmtpParams.maxaveragebitrate!=-1 && remoteFmtpParams.maxaveragebitrate<maxBitrate){
			conf.bitRate = (remoteFmtpParams.maxaveragebitrate);
		}
		else
			if (maxBitrate!=-1) {
				conf.bitRate = (maxBitrate);
			}


		// Rates map to steps 0 to 4; for example 16000 gives 2 and 48000 gives 4.
		if (maxSamplingRate <= 8000) {
			conf.maxBandWidth = (0);
		} else if (maxSamplingRate <= 12000) {
			conf.maxBandWidth = (1);
		} else if (maxSamplingRate <= 16000) {
			conf.maxBandWidth = (2);
		} else if (maxSamplingRate <= 24000) {
			conf.maxBandWidth = (3);
		} else {
			conf.maxBandWidth = (4);
		}
		// A negative remote value means the parameter was absent, so the engine default is kept.
		if (remoteFmtpParams.cbr >= 0) {
			conf.cbr = (remoteFmtpParams.cbr == 1);
		}
		if (remoteFmtpParams.useinbandfec >= 0) {
			conf.inbandFEC = (remoteFmtpParams.useinbandfec == 1);
		}

		if (remoteFmtpParams.usedtx >= 0) {
			channelConfiguration.vadcng = remoteFmtpParams.usedtx == 1;
		}
		if (codecControl==true){
			Log.d(TAG, "Codec control enabled, set opusCodecConfiguration to null");
			channelConfiguration.opusCodecConfiguration = null;
			channelConfiguration.voiceEnhancementConfiguration.EncoderBitrateControlEnable = true;
			channelConfiguration.voiceEnhancementConfiguration.MaxBitrate = maxBitrate;
			channelConfiguration.voiceEnhancementConfiguration.SilenceCompressionControlEnable = channelConfiguration.vadcng;

		}
		else {

			Log.d(TAG, "Codec control disabled, set EncoderBitrateControlEnable to false");
			channelConfiguration.opusCodecConfiguration = conf;		
			channelConfiguration.voiceEnhancementConfiguration.EncoderBitrateControlEnable = false;		

		}



	}

}
