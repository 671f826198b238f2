/*
 * Keeps the user's list of video codecs as a JSON-stored preference and hands out a shared
 * instance of it. getInstance reloads the stored object on every call. When nothing is stored, or
 * the stored object has no list, it builds one codec per entry of the supported-codec resource at
 * MEDIUM tier and saves the result. saveCodecs replaces the list and saves again.
 */
package com.oblezo.android.media;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;
import java.util.List;

public class VideoCodecList {
    private static final String TAG = "VideoCodecList";
    private ArrayList<VideoCodec> codecList;
    private static VideoCodecList instance;

    public static VideoCodecList getInstance() {
        instance = (VideoCodecList) Prefs2.getClassJson(Prefs2.PEF.VIDEO_CODEC_LIST);

        if (instance == null) {
            Log.d(TAG, "Instance null");
            instance = new VideoCodecList();
        }

        if (instance.codecList == null) {
            Log.d(TAG, "Instance codecList null");
            instance.setCodecList(instance.getAvailableCodecs());
            Prefs2.setClassJson(Prefs2.PEF.VIDEO_CODEC_LIST, instance);
        }

        return instance;
    }

    /**
     * The list is built only once per object, and later calls return that same internal list, so
     * edits to it show in the instance. valueOf needs each resource mime to equal an enum name
     * exactly, such as VP8 or H264; otherwise it throws IllegalArgumentException.
     */
    public ArrayList<VideoCodec> getAvailableCodecs() {
        if (codecList == null) {
            Log.d(TAG, "getAvailableCodecs codecList null");
            codecList = new ArrayList<>();

            List<SupportedCodec> supportedVideoCodecs = CodecUtils.parseSupportedCodecList(R.array.supported_video_codec_list);
            for (SupportedCodec codec : supportedVideoCodecs) {
                VideoCodec.CODEC_MIME mime = VideoCodec.CODEC_MIME.valueOf(codec.getMime());
                Log.d(TAG, "Getting codecs for mime: " + mime);

                VideoCodec tmpCodec = new VideoCodec(mime, VideoCodec.CODEC_RESOLUTION.MEDIUM);

                codecList.add(tmpCodec);

            }
        }

        return codecList;
    }

    /**
     * Returns a new list that keeps the stored order. It relies on codecList being set, which
     * getInstance ensures.
     */
    public ArrayList<VideoCodec> getEnabledCodecs() {
        ArrayList<VideoCodec> tmpList = new ArrayList<>();

        for (VideoCodec codec : codecList) {
            if (codec.isEnabled()) {
                tmpList.add(codec);
            }
        }

        return tmpList;
    }

    /**
     * Assigns to the shared instance rather than to the receiver; when reached through
     * getInstance, both are the same object.
     */
    public void setCodecList(ArrayList<VideoCodec> codecList) {
        instance.codecList = codecList;
    }

    public void saveCodecs(ArrayList<VideoCodec> videoCodecsList) {
        instance.setCodecList(videoCodecsList);
        Prefs2.setClassJson(Prefs2.PEF.VIDEO_CODEC_LIST, instance);
    }
}
