/*
 * Lists the kinds of shared content. Maps each kind to a display title, file extension, storage
 * folder and share-type prefix, and parses kinds back from names, extensions and share-type
 * strings. Each mapping is a switch that starts from a default value, so constants without a case
 * keep it, for example "" or null.
 */
package com.oblezo.android.pico.contentsharing;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public enum ContentType {

    IMAGE, AUDIO, AUDIO_RECORDING, VIDEO, VIDEO_RECORDING, LOCATION, OTHER, CROP1, CROP2, VCARD;

    /**
     * Matching is exact and case-sensitive: "IMAGE" gives IMAGE, while "image", an unknown name or
     * null (valueOf throws) all give OTHER.
     */
    public static ContentType StringToContentType(String name) {
        try {
            return ContentType.valueOf(name);
        } catch (Throwable t) {
            return OTHER;
        }
    }

    /**
     * Gives a real constant only when CSUtils.getMimeType returns a constant's exact name;
     * anything else becomes OTHER.
     */
    public static ContentType extToContentType(String ext) {
        return StringToContentType(CSUtils.getMimeType(ext));
    }

    /**
     * OTHER, CROP1 and CROP2 have no case and return "". VIDEO_RECORDING reuses the audio
     * recording title resource.
     */
    public String getBodyStr() {
        String result = "";
        switch (this) {

            case AUDIO:
                result =  AndroidAdapter.getContext().getString(R.string.audio_title);
                break;
            case AUDIO_RECORDING:
                result = AndroidAdapter.getContext().getString(R.string.audio_recording_title);
                break;
            case IMAGE:
                result =  AndroidAdapter.getContext().getString(R.string.image_title);
                break;
            case LOCATION:
                result = AndroidAdapter.getContext().getString(R.string.location_title);
                break;
            case VIDEO:
                result =  AndroidAdapter.getContext().getString(R.string.video_title);
                break;
            case VIDEO_RECORDING:
                result = AndroidAdapter.getContext().getString(R.string.audio_recording_title);
                break;
            
            case VCARD:
                result = AndroidAdapter.getContext().getString(R.string.vcard);
                break;

            default:
            	break;

        }
        return result;
    }


    /**
     * The dot is always prepended, so LOCATION and OTHER, which set no suffix, return "." alone.
     */
    public String getSurfix() {
        String surfix = "";
        switch (this) {

            case AUDIO:
                surfix = "mp3";
                break;
            case AUDIO_RECORDING:
                surfix = "mp4a";
                break;
            case IMAGE:
            case CROP1:
            case CROP2:
                surfix = "jpg";
                break;
            case VIDEO:
                surfix = "mp4";
                break;
            case VIDEO_RECORDING:
                surfix = "mp4";
                break;
                
            case VCARD:
                surfix = "vcf";
                break;

        }

        return "." + surfix;
    }

    /**
     * Every constant has a case, so the initial "" is never returned; CROP1 and CROP2 share the
     * "crop" folder.
     */
    public String getFolder() {
        String folder = "";
        switch (this) {

            case AUDIO:
                folder = "audio";
                break;
            case AUDIO_RECORDING:
                folder = "audio recordings";
                break;
            case IMAGE:
                folder = "images";
                break;
            case VIDEO_RECORDING:
                folder = "video recordings";
                break;
            case VIDEO:
                folder = "video";
                break;
            case LOCATION:
                folder = "location";
                break;
            case VCARD:
            	folder = "vcard";
            	break;
            case OTHER:
                folder = "more";
                break;
            case CROP1:
            case CROP2:
                folder = "crop";
                break;

        }

        return folder;
    }

    /**
     * Each listed constant maps to null. VCARD, CROP1 and CROP2 have no case and keep the initial
     * "".
     */
    public String getCSType() {
        String type = "";
        switch (this) {

            case AUDIO:
                type = null;
                break;
            case AUDIO_RECORDING:
                type = null;
                break;
            case IMAGE:
                type = null;
                break;
            case VIDEO_RECORDING:
                type = null;
                break;
            case VIDEO:
                type = null;
                break;
            case LOCATION:
                type = null;
                break;
            case OTHER:
                type = null;
                break;

        }

        return type;
    }

    /**
     * Recording kinds share the prefix of their base kind. LOCATION, OTHER, CROP1 and CROP2 get
     * "".
     */
    public String getShareType() {
        String type = "";
        switch (this) {

            case AUDIO:
                type = "audio";
                break;
            case AUDIO_RECORDING:
                type = "audio";
                break;
            case IMAGE:
                type = "image";
                break;
            case VIDEO_RECORDING:
                type = "video";
                break;
            case VIDEO:
                type = "video";
                break;
            case VCARD:
                type = "vcard";
                break;
        }

        return type;
    }

    /**
     * Prefixes are tested in the order image, audio, video, vcard; for example, "video/mp4" gives
     * VIDEO. Recording kinds are never returned, no match gives null, and a null argument throws
     * NullPointerException.
     */
    public static ContentType getContentTypeByShareType(String uri) {
        return uri.startsWith(ContentType.IMAGE.getShareType()) ? ContentType.IMAGE : uri
                .startsWith(ContentType.AUDIO.getShareType()) ? ContentType.AUDIO : uri
                .startsWith(ContentType.VIDEO.getShareType()) ? ContentType.VIDEO : uri
                .startsWith(ContentType.VCARD.getShareType()) ? ContentType.VCARD : null;
    }

}
