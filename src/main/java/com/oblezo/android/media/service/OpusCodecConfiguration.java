package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.OPUSParamsAC;

/**
 * Parcelable form of OPUSParamsAC, carrying its six fields across Binder.
 */
public class OpusCodecConfiguration extends OPUSParamsAC implements Parcelable {

	/**
	 * Field-by-field copy; the argument must not be null.
	 */
	public OpusCodecConfiguration(OPUSParamsAC opusParameters) {
		super();
		// The fields are copied one by one from a plain OPUSParamsAC. A field added to
		// OPUSParamsAC must also be added here and to both parcel methods.
		minPtime = opusParameters.minPtime;
		maxPtime = opusParameters.maxPtime;
		bitRate = opusParameters.bitRate;
		maxBandWidth = opusParameters.maxBandWidth;
		cbr = opusParameters.cbr;
		inbandFEC = opusParameters.inbandFEC;
	}

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "OpusCodecConfiguration [minPtime=" + minPtime + ", maxPtime="
				+ maxPtime + ", bitRate=" + bitRate + ", maxBandWidth="
				+ maxBandWidth + ", cbr=" + cbr + ", inbandFEC=" + inbandFEC + "]";
	}

	/**
	 * Four ints, then two booleans as bytes, 1 for true; readFromParcel follows the same order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(minPtime);
		out.writeInt(maxPtime);
		out.writeInt(bitRate);
		out.writeInt(maxBandWidth);
		out.writeByte((byte) (cbr ? 1 : 0));
		out.writeByte((byte) (inbandFEC ? 1 : 0));
	}

	public void readFromParcel(Parcel in)
	{
		minPtime = in.readInt();
		maxPtime = in.readInt();
		bitRate = in.readInt();
		maxBandWidth = in.readInt();
		// A byte of 1 is true and anything else is false, matching writeToParcel.
		cbr = in.readByte() == 1;
		inbandFEC = in.readByte() == 1;
	}

	public static final Parcelable.Creator<OpusCodecConfiguration> CREATOR
	= new Parcelable.Creator<OpusCodecConfiguration>() {
		public OpusCodecConfiguration createFromParcel(Parcel in) {
			return new OpusCodecConfiguration(in);
		}

		public OpusCodecConfiguration[] newArray(int size) {
			return new OpusCodecConfiguration[size];
		}
	};

	/**
	 * Only CREATOR reaches this. The public constructor needs a source object, so this one reads
	 * the parcel instead.
	 */
	private OpusCodecConfiguration(Parcel in) {
		readFromParcel(in);
	}
}
