/*
 * Describes one video codec choice for a call. The mime picks its payload type and codec number,
 * and a resolution tier picks its frame size, bitrates and frame rate. The constructor and
 * setCodecResolution both go through updateCodecSettings, which overwrites the public size and
 * rate fields from one of six fixed presets, so those fields follow the current tier.
 * getProfileLevel and setProfileLevel convert between the tier and a six-character string made of
 * profile, constraints and level parts. setProfileLevel changes the tier through the same setter.
 */
package com.oblezo.android.media;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class VideoCodec {
    private static final String TAG="VideoCodec";
    /**
     * getProfileLevel joins the three strings below in this order, and setProfileLevel reads them
     * back from fixed two-character positions, so each must stay exactly two characters long.
     */
    public static final String H264_PROFILE = "42";//high profile can: 64, base profile can: 42

    public static final String H264_CONSTRAINTS = "01";

    /**
     * Each level maps to one tier in both directions: LOW to 11, MEDIUM to 12, HIGH to 22. The
     * three must differ, or setProfileLevel cannot tell the tiers apart.
     */
    public static final String H264_LOW_LEVEL = "11";
    public static final String H264_MEDIUM_LEVEL= "12";
    public static final String H264_HIGH_LEVEL = "22";



    /**
     * The constructor assigns these per mime through setVideoPt and setCodecNumber, and the public
     * setters can override them afterwards.
     */
    public static final int VP8_PT = 100;
    public static final int H264_PT = 120;
    public static final int VP8_CODEC_NUMBER = 0;
    public static final int H264_CODEC_NUMBER = 2;
    /**
     * These fields are public, but updateCodecSettings overwrites them whenever the tier changes,
     * so a direct edit lasts only until the next setCodecResolution or matching setProfileLevel.
     */
    public int width;
    public int height;
    public int targetBitrate;
    public int maxBitrate;
    public int maxFramerate;
    private CODEC_RESOLUTION codecResolution;
    private CODEC_MIME codecMime;
    /**
     * This class only stores this value, returns it and prints it in toString.
     */
    private Object videoSpecificCodecSettings;
    private boolean enabled = true;
    private boolean selected = false;

    private int videoPt;
    private int codecNumber;

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "VideoCodec{" +
                "width=" + width +
                ", height=" + height +
                ", targetBitrate=" + targetBitrate +
                ", maxBitrate=" + maxBitrate +
                ", maxFramerate=" + maxFramerate +
                ", codecResolution=" + codecResolution +
                ", codecMime=" + codecMime +
                ", videoSpecificCodecSettings=" + videoSpecificCodecSettings +
                ", enabled=" + enabled +
                ", selected=" + selected +
                ", videoPt=" + videoPt +
                ", codecNumber=" + codecNumber +
                '}';
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;

    }

    public enum CODEC_MIME {
        VP8,
        H264
    };

    public enum CODEC_RESOLUTION {
        HIGH,
        MEDIUM,
        LOW
    }


    /**
     * A null mime makes the switch throw NullPointerException. The preset is applied last because
     * updateCodecSettings reads both codecMime and codecResolution. Example: (VP8, LOW) gives
     * codec number 0, payload type 100 and 176x144.
     */
    public VideoCodec(CODEC_MIME mime, CODEC_RESOLUTION resolution) {
        this.codecResolution = resolution;
        codecMime = mime;
        switch (mime) {
            case VP8:
                setCodecNumber(VP8_CODEC_NUMBER);
                setVideoPt(VP8_PT);
                break;

            case H264:
                setCodecNumber(H264_CODEC_NUMBER);
                setVideoPt(H264_PT);
                break;
        }

        updateCodecSettings();
    }

    public CODEC_RESOLUTION getCodecResolution() {
        return codecResolution;
    }

    public void setCodecResolution(CODEC_RESOLUTION codecResolution) {
        this.codecResolution = codecResolution;
        updateCodecSettings();
    }

    public CODEC_MIME getCodecMime() {
        return codecMime;
    }

    /**
     * Each inner branch returns, so the VP8 cases never fall through into the H264 switch. All six
     * presets share target 100, max 600 and 15 frames per second and differ only in size: HIGH
     * 640x480, MEDIUM 352x288, LOW 176x144, the same for both mimes.
     */
    private void updateCodecSettings() {
        switch (codecMime) {
        case VP8:
            switch (getCodecResolution()) {
            case HIGH:
                setVp8High();
                return;
            case MEDIUM:
                setVp8Medium();
                return;
            case LOW:
                setVp8Low();
                return;
            default:
                setVp8Medium();
                return;
            }
        case H264:
            switch (getCodecResolution()) {
            case HIGH:
                setH264High();
                return;
            case MEDIUM:
                setH264Medium();
                return;
            case LOW:
                setH264Low();
                return;
            default:
                setVp8Medium();
                return;
            }
        }
        setVp8Medium();
    }


    public int getCodecNumber() {
        return codecNumber;
    }

    public void setCodecNumber(int codecNumber) {
        this.codecNumber = codecNumber;
    }

    public int getVideoPt() {
        return videoPt;
    }

    public void setVideoPt(int videoPt) {
        this.videoPt = videoPt;
    }

    /**
     * Returns a new list on each call, ordered HIGH, MEDIUM, LOW, so a caller may change it
     * without affecting other callers.
     */
    public ArrayList<CODEC_RESOLUTION> getAvailableResolutions() {
        ArrayList<CODEC_RESOLUTION> tmpList = new ArrayList<>();
        tmpList.add(CODEC_RESOLUTION.HIGH);
        tmpList.add(CODEC_RESOLUTION.MEDIUM);
        tmpList.add(CODEC_RESOLUTION.LOW);

        return tmpList;
    }

    public Object getVideoSpecificCodecSettings() {
        return videoSpecificCodecSettings;
    }

    private void setVp8High() {
        width = 640;
        height = 480;
        targetBitrate = 100;
        maxBitrate = 600;
        maxFramerate = 15;
    }

    private void setVp8Medium() {
        width=352;
        height=288;
        targetBitrate = 100;
        maxBitrate = 600;
        maxFramerate = 15;
    }

    private void setVp8Low() {
        width=176;
        height=144;
        targetBitrate = 100;
        maxBitrate = 600;
        maxFramerate = 15;
    }

    private void setH264High() {
        width=640;
        height=480;
        targetBitrate = 100;
        maxBitrate = 600;
        maxFramerate = 15;
    }

    private void setH264Medium() {
        width=352;
        height=288;
        targetBitrate = 100;
        maxBitrate = 600;
        maxFramerate = 15;
    }

    private void setH264Low() {
        width=176;
        height=144;
        targetBitrate = 100;
        maxBitrate = 600;
        maxFramerate = 15;
    }

    /**
     * Built from the tier alone, without checking the mime. Example: MEDIUM gives 42 + 01 + 12 =
     * 420112.
     */
    public String getProfileLevel() {
        String profileLevel = H264_PROFILE + H264_CONSTRAINTS;
        switch (codecResolution) {
        case HIGH:
            profileLevel += H264_HIGH_LEVEL;
            break;
        case MEDIUM:
            profileLevel += H264_MEDIUM_LEVEL;
            break;
        case LOW:
            profileLevel += H264_LOW_LEVEL;
            break;
        default:
            profileLevel += H264_MEDIUM_LEVEL;
            break;
        }
        return profileLevel;
    }

    /**
     * Only the last two characters change anything; profile and constraints are logged but not
     * stored. Example: 420122 yields level 22, so the tier becomes HIGH and the size becomes
     * 640x480. A level matching none of the three constants leaves the tier and size unchanged.
     */
    public void setProfileLevel(String profileLevel) {
        if (codecMime != CODEC_MIME.H264) {
            Log.d(TAG, "Setting profile for non H264 codec");
            return;
        }
        if (profileLevel == null) {
            Log.d(TAG, "profilelevel = null");
            return;
        }
        if (profileLevel.length() != 6) {
            Log.d(TAG, "profilelevel length is not 6");
            return;
        }
        String profile = profileLevel.substring(0, 2);
        Log.d(TAG, "profile: " + profile);
        String constraints = profileLevel.substring(2, 4);
        Log.d(TAG, "constraints: " + constraints);
        String level = profileLevel.substring(4, 6);
        Log.d(TAG, "level: " + level);
        if (level.equals(H264_LOW_LEVEL)) {
            setCodecResolution(CODEC_RESOLUTION.LOW);
        } else if (level.equals(H264_MEDIUM_LEVEL)) {
            setCodecResolution(CODEC_RESOLUTION.MEDIUM);
        } else if (level.equals(H264_HIGH_LEVEL)) {
            setCodecResolution(CODEC_RESOLUTION.HIGH);
        }


    }

    public void setVideoSpecificCodecSettings(Object videoSpecificCodecSettings) {
        this.videoSpecificCodecSettings = videoSpecificCodecSettings;

    }

    ;
}
