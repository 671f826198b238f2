/*
 * Carries one channel's setup across a process boundary as a Parcelable: three flags, the channel
 * number, call id and recording locations, plus nested codec, redundancy, SRTP-parameter and
 * voice-enhancement objects. Parcel data is positional, so writeToParcel and readFromParcel must
 * list the fields in the same order. CREATOR rebuilds an instance through the private Parcel
 * constructor, which hands the work to readFromParcel. The public constructors leave every field
 * they don't set at its Java default: false, 0 or null.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Channel configuration class. This class will be used as function input for channel configuration from outside
 *
 */
public class ChannelConfiguration  implements Parcelable{

	public boolean vadcng;
	public boolean resume;
	public boolean enableRecording;
	public String recordingLocations;
	public int channel;
	public String callId;
	public AudioCodec audioCodec;
	public AudioCodec dtmfCodec;
	public RedundancyConfiguration redundancyConfiguration;
	public OpusCodecConfiguration opusCodecConfiguration;
	public SilkCodecConfiguration silkCodecConfiguration;
	public MVSRTPParams inMVSRTPParams;
	public MVSRTPParams outMVSRTPParams;
	public VoiceEnhancementConfiguration voiceEnhancementConfiguration;

	/**
	 * Sets only the five scalar values passed in; vadcng and every nested configuration stay false
	 * or null until they are assigned directly.
	 */
	public ChannelConfiguration(boolean resume, boolean enableRecording,
			String recordingLocations, int channel, String callId) {
		super();
		this.resume = resume;
		this.channel = channel;
		this.callId = callId;
		this.enableRecording = enableRecording;
		this.recordingLocations = recordingLocations;
	}

	public ChannelConfiguration() {
		super();
		
	}

	/**
	 * Returns 0, so no special contents such as file descriptors are reported for this object.
	 */
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "ChannelConfiguration [, vadcng=" + vadcng
				+ ", resume=" + resume + ", enableRecording=" + enableRecording
				+ ", recordingLocations=" + recordingLocations + ", channel="
				+ channel + ", callId=" + callId + ", audioCodec=" + audioCodec
				+ ", dtmfCodec=" + dtmfCodec + ", redundancyCodec="
				+ redundancyConfiguration + ", opusCodecConfiguration="
				+ opusCodecConfiguration + ", silkCodecConfiguration="
				+ silkCodecConfiguration + ", inMVSRTPParams=" + inMVSRTPParams
				+ ", outMVSRTPParams=" + outMVSRTPParams
				+ ", voiceEnhancementConfiguration="
				+ voiceEnhancementConfiguration + "]";
	}

	public void writeToParcel(Parcel out, int flags) {
		// Each boolean travels as one byte, 1 for true and 0 for false; readFromParcel turns only
		// a 1 back into true.
		out.writeByte((byte) (vadcng ? 1 : 0));
		out.writeByte((byte) (resume ? 1 : 0));
		out.writeByte((byte) (enableRecording ? 1 : 0));
		out.writeInt(channel);
		out.writeString(callId);
		out.writeString(recordingLocations);
		// writeParcelable writes the object's class name ahead of its data and writes a null
		// marker for a null field, so any nested field may be null and will read back as null.
		out.writeParcelable(audioCodec, flags);
		out.writeParcelable(dtmfCodec, flags);
		out.writeParcelable(redundancyConfiguration, flags);
		out.writeParcelable(opusCodecConfiguration, flags);
		out.writeParcelable(silkCodecConfiguration, flags);
		out.writeParcelable(inMVSRTPParams, flags);
		out.writeParcelable(outMVSRTPParams, flags);
		out.writeParcelable(voiceEnhancementConfiguration, flags);
		
	}
	
	public void readFromParcel(Parcel in)
    {
		// Reads must follow writeToParcel step for step; swapping the callId and
		// recordingLocations reads, for example, would silently swap the two strings.
		this.vadcng = in.readByte() == 1;
		this.resume = in.readByte() == 1;
		this.enableRecording = in.readByte() == 1;
		this.channel = in.readInt();
		this.callId = in.readString();
		this.recordingLocations = in.readString();
		// Each nested object is rebuilt through its own CREATOR, which is found with the class
		// loader given here; the cast fixes the expected type.
		this.audioCodec = (AudioCodec) in.readParcelable(AudioCodec.class.getClassLoader());
		this.dtmfCodec = (AudioCodec) in.readParcelable(AudioCodec.class.getClassLoader());
		this.redundancyConfiguration = (RedundancyConfiguration) in.readParcelable(RedundancyConfiguration.class.getClassLoader());
		this.opusCodecConfiguration = (OpusCodecConfiguration) in.readParcelable(OpusCodecConfiguration.class.getClassLoader());
		this.silkCodecConfiguration = (SilkCodecConfiguration) in.readParcelable(SilkCodecConfiguration.class.getClassLoader());
		this.inMVSRTPParams = (MVSRTPParams) in.readParcelable(MVSRTPParams.class.getClassLoader());
		this.outMVSRTPParams  = (MVSRTPParams) in.readParcelable(MVSRTPParams.class.getClassLoader());
		this.voiceEnhancementConfiguration  = (VoiceEnhancementConfiguration) in.readParcelable(VoiceEnhancementConfiguration.class.getClassLoader());
		
    }

	/**
	 * Android looks up this public static field by the name CREATOR when it rebuilds the object
	 * from a Parcel, for example through readParcelable.
	 */
	public static final Parcelable.Creator<ChannelConfiguration> CREATOR
    = new Parcelable.Creator<ChannelConfiguration>() {
		public ChannelConfiguration createFromParcel(Parcel in) {
		    return new ChannelConfiguration(in);
		}
		
		public ChannelConfiguration[] newArray(int size) {
		    return new ChannelConfiguration[size];
		}
	};
	
	/**
	 * Reached only through CREATOR.createFromParcel; every field comes from the Parcel.
	 */
	private ChannelConfiguration(Parcel in) {
	    readFromParcel(in);
	}
}
