package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.SRTPParamsAC;

/**
 * Parcelable form of SRTPParamsAC, carrying the SRTP key and settings of one direction across
 * Binder.
 */
public class MVSRTPParams extends SRTPParamsAC implements Parcelable {

	public MVSRTPParams() {
		super();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The key itself is left out, only its length is shown, since this text goes to the log.
	 */
	@Override
	public String toString() {
		return "MVSRTPParams [keyLength=" + (key == null ? 0 : key.length)
				+ ", DigestSize=" + DigestSize + ", RTPEncryption=" + RTPEncryption
				+ ", RTPAuthentication=" + RTPAuthentication + ", RTCPEncryption="
				+ RTCPEncryption + ", RTCPAuthentication=" + RTCPAuthentication
				+ ", SSRTP=" + SSRTP + ", KeyDerivationRatePower="
				+ KeyDerivationRatePower + "]";
	}

	/**
	 * The key, an int, five booleans as bytes (1 for true) and an int; readFromParcel follows the
	 * same order.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeCharArray(key);
		out.writeInt(DigestSize);
		out.writeByte((byte) (RTPEncryption ? 1 : 0));
		out.writeByte((byte) (RTPAuthentication ? 1 : 0));
		out.writeByte((byte) (RTCPEncryption ? 1 : 0));
		out.writeByte((byte) (RTCPAuthentication ? 1 : 0));
		out.writeByte((byte) (SSRTP ? 1 : 0));
		out.writeInt(KeyDerivationRatePower);
	}

	public void readFromParcel(Parcel in)
	{
		// createCharArray gives null back when writeCharArray was given a null key, so a null key
		// survives the round trip and toString reports length 0.
		key = in.createCharArray();
		DigestSize = in.readInt();
		// Any byte other than 1 reads as false; writeToParcel only ever writes 0 or 1.
		RTPEncryption = in.readByte() == 1;
		RTPAuthentication = in.readByte() == 1;
		RTCPEncryption = in.readByte() == 1;
		RTCPAuthentication = in.readByte() == 1;
		SSRTP = in.readByte() == 1;
		KeyDerivationRatePower = in.readInt();
	}

	public static final Parcelable.Creator<MVSRTPParams> CREATOR
	= new Parcelable.Creator<MVSRTPParams>() {
		public MVSRTPParams createFromParcel(Parcel in) {
			return new MVSRTPParams(in);
		}

		public MVSRTPParams[] newArray(int size) {
			return new MVSRTPParams[size];
		}
	};

	/**
	 * Only CREATOR calls this. Every field is filled in exactly the order writeToParcel wrote it.
	 */
	private MVSRTPParams(Parcel in) {
		readFromParcel(in);
	}
}
