/*
 * Parcelable wrapper around VoiceEnhancementParamsAC holding three on/off flags and thirteen
 * integer tuning values. The copy constructor takes all sixteen values from an existing parameter
 * object. writeToParcel and readFromParcel move them as three bytes followed by thirteen ints in
 * one fixed order. CREATOR runs readFromParcel through the private Parcel constructor.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;

public class VoiceEnhancementConfiguration extends VoiceEnhancementParamsAC implements Parcelable{

	public VoiceEnhancementConfiguration() {
		super();
	}

	/**
	 * Copies the values field by field, so a field added to VoiceEnhancementParamsAC is dropped
	 * unless it is also added here, in toString and in both parcel methods. A null argument throws
	 * NullPointerException at the first read.
	 */
	public VoiceEnhancementConfiguration(
			VoiceEnhancementParamsAC voiceEnhancemetnParameters) {
		super();
		RtcpFeedbackEnable = voiceEnhancemetnParameters.RtcpFeedbackEnable;
		EncoderBitrateControlEnable = voiceEnhancemetnParameters.EncoderBitrateControlEnable;
		SilenceCompressionControlEnable = voiceEnhancemetnParameters.SilenceCompressionControlEnable;
		MaxFecLevel = voiceEnhancemetnParameters.MaxFecLevel;
		OveruseFactor = voiceEnhancemetnParameters.OveruseFactor;
		MaxTMMBRTransmissionRate = voiceEnhancemetnParameters.MaxTMMBRTransmissionRate;
		RTCPFeedbackMode = voiceEnhancemetnParameters.RTCPFeedbackMode;
		InitialBitrate = voiceEnhancemetnParameters.InitialBitrate;
		MinBitrate = voiceEnhancemetnParameters.MinBitrate;
		MaxBitrate = voiceEnhancemetnParameters.MaxBitrate;
		InitialRemoteBandwidth = voiceEnhancemetnParameters.InitialRemoteBandwidth;
		MinRemoteBandwidth = voiceEnhancemetnParameters.MinRemoteBandwidth;
		MaxRemoteBandwidth = voiceEnhancemetnParameters.MaxRemoteBandwidth;
		MinPacketFramesize = voiceEnhancemetnParameters.MinPacketFramesize;
		MaxPacketFramesize = voiceEnhancemetnParameters.MaxPacketFramesize;
		HeaderSize = voiceEnhancemetnParameters.HeaderSize;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "VoiceEnhancementConfiguration [RtcpFeedbackEnable="
				+ RtcpFeedbackEnable + ", EncoderBitrateControlEnable="
				+ EncoderBitrateControlEnable
				+ ", SilenceCompressionControlEnable="
				+ SilenceCompressionControlEnable + ", MaxFecLevel="
				+ MaxFecLevel + ", OveruseFactor=" + OveruseFactor
				+ ", MaxTMMBRTransmissionRate=" + MaxTMMBRTransmissionRate
				+ ", RTCPFeedbackMode=" + RTCPFeedbackMode + ", InitialBitrate="
				+ InitialBitrate + ", MinBitrate=" + MinBitrate + ", MaxBitrate="
				+ MaxBitrate + ", InitialRemoteBandwidth="
				+ InitialRemoteBandwidth + ", MinRemoteBandwidth="
				+ MinRemoteBandwidth + ", MaxRemoteBandwidth="
				+ MaxRemoteBandwidth + ", MinPacketFramesize="
				+ MinPacketFramesize + ", MaxPacketFramesize="
				+ MaxPacketFramesize + ", HeaderSize=" + HeaderSize + "]";
	}

	public void writeToParcel(Parcel out, int flags) {
		// Flags travel as single bytes, 1 for true and 0 for false, ahead of all the ints.
		out.writeByte((byte) (RtcpFeedbackEnable ? 1 : 0));
		out.writeByte((byte) (EncoderBitrateControlEnable ? 1 : 0));
		out.writeByte((byte) (SilenceCompressionControlEnable ? 1 : 0));
		// The thirteen ints follow in declaration order, MaxFecLevel through HeaderSize;
		// readFromParcel depends on this exact order.
		out.writeInt(MaxFecLevel);
		out.writeInt(OveruseFactor);
		out.writeInt(MaxTMMBRTransmissionRate);
		out.writeInt(RTCPFeedbackMode);
		out.writeInt(InitialBitrate);
		out.writeInt(MinBitrate);
		out.writeInt(MaxBitrate);
		out.writeInt(InitialRemoteBandwidth);
		out.writeInt(MinRemoteBandwidth);
		out.writeInt(MaxRemoteBandwidth);
		out.writeInt(MinPacketFramesize);
		out.writeInt(MaxPacketFramesize);
		out.writeInt(HeaderSize);		
	}
	
	/**
	 * Must mirror writeToParcel; if the MinBitrate and MaxBitrate reads were swapped, a minimum of
	 * 8000 and a maximum of 32000 sent by the writer would arrive as a minimum of 32000 and a
	 * maximum of 8000.
	 */
	public void readFromParcel(Parcel in)
    {
		// Any byte other than 1 reads as false.
		RtcpFeedbackEnable = in.readByte() ==1;
		EncoderBitrateControlEnable = in.readByte() == 1;
		SilenceCompressionControlEnable = in.readByte() == 1;
		MaxFecLevel = in.readInt();
		OveruseFactor = in.readInt();
		MaxTMMBRTransmissionRate = in.readInt();
		RTCPFeedbackMode = in.readInt();
		InitialBitrate = in.readInt();
		MinBitrate = in.readInt();
		MaxBitrate = in.readInt();
		InitialRemoteBandwidth = in.readInt();
		MinRemoteBandwidth = in.readInt();
		MaxRemoteBandwidth = in.readInt();
		MinPacketFramesize = in.readInt();
		MaxPacketFramesize = in.readInt();
		HeaderSize = in.readInt();
    }

	public static final Parcelable.Creator<VoiceEnhancementConfiguration> CREATOR
    = new Parcelable.Creator<VoiceEnhancementConfiguration>() {
		public VoiceEnhancementConfiguration createFromParcel(Parcel in) {
		    return new VoiceEnhancementConfiguration(in);
		}
		
		public VoiceEnhancementConfiguration[] newArray(int size) {
		    return new VoiceEnhancementConfiguration[size];
		}
	};
	
	/**
	 * Reached only from CREATOR; the implicit super() runs first, then readFromParcel overwrites
	 * every field from the Parcel.
	 */
	private VoiceEnhancementConfiguration(Parcel in) {
	    readFromParcel(in);
	}
}
