/*
 * Holds one negotiated audio codec along with its RTP endpoints, DTMF mode, transport profile type
 * and smaxpr value, and carries it between processes as an Android Parcelable. writeToParcel and
 * readFromParcel must walk the fields in the same order, and CREATOR rebuilds an instance through
 * the private Parcel constructor. Both enums travel as their constant names, so dtmfMode and
 * codecType must be set before an instance is written.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.EnumsAC;

public class AudioCodec implements Parcelable {
    public enum CodecType {
        AVP, AVPF, SAVP, SAVPF
    }

    public String codecMIME = null;
    public int codecPt = 0;
    public int ptime = 0;
    public String remoteHost;
    public int remotePort;
    public String localHost;
    public int localPort;
    public EnumsAC.DtmfMode dtmfMode;
    public CodecType codecType;
    public int smaxpr;

    // Copies only the codec attributes (MIME, payload type, ptime)
    public AudioCodec(AudioCodec ac) {
        // Hosts and both enums stay null and the ports stay zero, so a copy cannot be written to a
        // Parcel until dtmfMode and codecType are assigned.
        this.codecMIME = ac.codecMIME;
        this.codecPt = ac.codecPt;
        this.ptime = ac.ptime;
    }

    public AudioCodec() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is both hosts, then both ports; it must match readFromParcel exactly, or every
        // later field is read from the wrong position.
        out.writeString(codecMIME);
        out.writeInt(codecPt);
        out.writeInt(ptime);
        out.writeString(remoteHost);
        out.writeString(localHost);
        out.writeInt(remotePort);
        out.writeInt(localPort);
        // name() is called on each enum, so a null dtmfMode or codecType throws
        // NullPointerException and nothing after it is written.
        out.writeString(dtmfMode.name());
        out.writeString(codecType.name());
        out.writeInt(smaxpr);
    }

    public static final Parcelable.Creator<AudioCodec> CREATOR = new Parcelable.Creator<AudioCodec>() {
        public AudioCodec createFromParcel(Parcel in) {
            return new AudioCodec(in);
        }

        public AudioCodec[] newArray(int size) {
            return new AudioCodec[size];
        }
    };

    private AudioCodec(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String toString() {
        return "AudioCodec [codecMIME=" + codecMIME + ", codecPt=" + codecPt + ", ptime=" + ptime + ", remoteHost="
        + remoteHost + ", remotePort=" + remotePort + ", localHost=" + localHost + ", localPort=" + localPort
        + ", dtmfMode=" + dtmfMode + ", codecType=" + codecType + ", smaxpr=" + smaxpr + "]";
    }

    public void readFromParcel(Parcel in) {
        codecMIME = in.readString();
        codecPt = in.readInt();
        ptime = in.readInt();
        remoteHost = in.readString();
        localHost = in.readString();
        remotePort = in.readInt();
        localPort = in.readInt();
        // valueOf throws IllegalArgumentException for a string that is not a constant name of the
        // enum.
        dtmfMode = EnumsAC.DtmfMode.valueOf(in.readString());
        codecType = CodecType.valueOf(in.readString());
        smaxpr = in.readInt();
    }
}
