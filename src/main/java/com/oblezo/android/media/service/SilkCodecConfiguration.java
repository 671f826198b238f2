package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.SILKParamsAC;

/**
 * Parcelable form of SILKParamsAC, carrying its three fields across Binder.
 */
public class SilkCodecConfiguration extends SILKParamsAC implements Parcelable {

	public SilkCodecConfiguration() {
		super();
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "SilkCodecConfiguration [EncoderInternalSamplingRate="
				+ EncoderInternalSamplingRate + ", ForwardErrorCorrectionEnable="
				+ ForwardErrorCorrectionEnable + ", MaxAverageBitrate="
				+ MaxAverageBitrate + "]";
	}

	/**
	 * An int, a boolean as a byte (1 for true) and an int; readFromParcel follows the same order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(EncoderInternalSamplingRate);
		// The byte sits between the two ints. readFromParcel must read it second, or both ints are
		// misread.
		out.writeByte((byte) (ForwardErrorCorrectionEnable ? 1 : 0));
		out.writeInt(MaxAverageBitrate);
	}

	public void readFromParcel(Parcel in)
	{
		EncoderInternalSamplingRate = in.readInt();
		ForwardErrorCorrectionEnable = in.readByte() == 1;
		MaxAverageBitrate = in.readInt();
	}

	public static final Parcelable.Creator<SilkCodecConfiguration> CREATOR
	= new Parcelable.Creator<SilkCodecConfiguration>() {
		public SilkCodecConfiguration createFromParcel(Parcel in) {
			return new SilkCodecConfiguration(in);
		}

		public SilkCodecConfiguration[] newArray(int size) {
			return new SilkCodecConfiguration[size];
		}
	};

	/**
	 * Only CREATOR calls this. It reads the fields back in the order writeToParcel wrote them.
	 */
	private SilkCodecConfiguration(Parcel in) {
		readFromParcel(in);
	}
}
