/*
 * Parcelable form of MLRParamsAC that carries RedundancyLevel and MLRPayloadType as two ints,
 * level first. CREATOR rebuilds an instance through the private Parcel constructor.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.MLRParamsAC;

public class RedundancyConfiguration extends MLRParamsAC implements Parcelable{

	public RedundancyConfiguration() {
		super();
	}

	/**
	 * Copies the two values out of an existing parameter object so it can be sent; a null argument
	 * throws NullPointerException.
	 */
	public RedundancyConfiguration(MLRParamsAC MLRParameters) {
		this.RedundancyLevel = MLRParameters.RedundancyLevel;
		this.MLRPayloadType = MLRParameters.MLRPayloadType;

	}

	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "RedundancyConfiguration [RedundancyLevel=" + RedundancyLevel
				+ ", MLRPayloadType=" + MLRPayloadType + "]";
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(RedundancyLevel);
		out.writeInt(MLRPayloadType);

		
	}
	
	/**
	 * Reads in the order writeToParcel wrote: the level first, then the payload type.
	 */
	public void readFromParcel(Parcel in)
    {
		RedundancyLevel = in.readInt();
		MLRPayloadType = in.readInt();		
    }

	public static final Parcelable.Creator<RedundancyConfiguration> CREATOR
    = new Parcelable.Creator<RedundancyConfiguration>() {
		public RedundancyConfiguration createFromParcel(Parcel in) {
		    return new RedundancyConfiguration(in);
		}
		
		public RedundancyConfiguration[] newArray(int size) {
		    return new RedundancyConfiguration[size];
		}
	};
	
	private RedundancyConfiguration(Parcel in) {
	    readFromParcel(in);
	}
}
