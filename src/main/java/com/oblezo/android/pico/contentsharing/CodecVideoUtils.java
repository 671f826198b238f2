/*
 * Re-encodes a video with FFmpeg and extracts a thumbnail frame, tracking every in-flight instance
 * in a shared static list so other code can ask whether a message's video is still being encoded.
 * The constructor registers the instance. encode() runs FFmpeg, and on completion it picks the
 * output file, or the input if FFmpeg failed. When a message id is set, it stores that URI on the
 * message and hands the path to the upload. remove() then unregisters the instance and fires the
 * shared finish callback. makeThumbnail() reports its result, or null on failure, through
 * thumbnailCallBack.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class CodecVideoUtils {

    public final String TAG = "CodecVideoUtils";

    /**
     * This list is synchronized. Constructors, remove() and isMessageEncoding may run on
     * different threads.
     */
    public static List<CodecVideoUtils> objects =
            Collections.synchronizedList(new ArrayList<CodecVideoUtils>());
    
    /**
     * -1 means no message is bound; completion then skips storing and uploading, and
     * isMessageEncoding(-1) matches any such instance.
     */
    public long messageId = -1;
    public Uri videoUri;

    public Uri videoThumbnail;

    public String jid;
    public boolean isGroup;
    public String msg;

    public interface ThumbnailCallBack {
         void onCreate(Uri uri);
    }

    public ThumbnailCallBack thumbnailCallBack;

    /**
     * Static, so one listener is shared by every instance and is called on each remove().
     */
    public static EncodingCallBack encodingCallBack;

    public interface EncodingCallBack {
         void onFinish();
    }

    /**
     * The instance stays registered until remove() runs.
     */
    public CodecVideoUtils() {
        objects.add(this);
    }


    public  void encode(final String input, final String output, final int rotation) {
        // Clears messageId, jid, isGroup and msg, so values set before encode() are lost; the
        // completion callback reads whatever is set afterwards.
        initXmppParams();
        final Context context = AndroidAdapter.getContext();

        Clip clip_in = new Clip(input);
        File fileTmp = context.getCacheDir();

        Clip clip_out = new Clip(output);
        // Output settings: 20 fps, 640x352 H.264 in an MP4 container, with the audio stream copied
        // without re-encoding.
        clip_out.videoFps = "20";
        clip_out.width = 640;
        clip_out.height = 352;
        clip_out.videoCodec = "libx264";
        clip_out.format = "mp4";
        clip_out.audioCodec = "copy";

        try {

            final long startTime = System.currentTimeMillis();
            FfmpegController fc = new FfmpegController(context, fileTmp);
            fc.processVideo(clip_in, clip_out, false, new ShellUtils.ShellCallback() {
                @Override
                public void shellOut(String msg) {

                    // Elapsed time is whole seconds; for example, 2500 ms since start logs 2.
                    Log.d(TAG,((System.currentTimeMillis()-startTime)/1000) + ", SEC, Message Id: " + messageId+", MIX> " + msg);

                }

                @Override
                public void processComplete(int exitValue) {
                    // Starts from the input path so the message still gets a video when FFmpeg
                    // exits non-zero or writes no output file.
                    String uri = input;
                    if (exitValue != 0) {
                        Log.d(TAG, "Compilation error. FFmpeg failed");
                    } else {
                        if (new File(output).exists()) {
                            Log.d(TAG, "FFmpeg Success Video");
                            uri = output;
                        } else {
                            Log.d(TAG, "Compilation error. FFmpeg failed, no file");
                        }
                    }
                    videoUri = CSUtils.getUriByFile(context, uri, ContentType.VIDEO);
                    if (messageId != -1) {
                        XMPPAttachedMessageTable.getInstance().setContent(messageId, videoUri);
                        CSUtils.setExtraInfo(context, ContentType.VIDEO, messageId, videoUri);
                        // Passes the same path as the stored URI, which may be the input fallback.
                        CSHandler.getInstanec().uploadContent(uri, jid, isGroup, msg, messageId,
                                ContentType.VIDEO);
                        XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, true);
                    }
                    // Runs on success and failure alike, so the instance leaves the list once
                    // FFmpeg reports completion.
                    remove();

                }
            });

        } catch (Exception e) {
            // An exception while starting FFmpeg also unregisters the instance and fires the
            // finish callback, but stores no URI.
            remove();

        }

    }


    public void makeThumbnail(final String inputVideo, final String outputImage, final int rotation) {
        // Reset so a failed run hands null to the callback rather than an earlier result.
        videoThumbnail = null;
        final Context context = AndroidAdapter.getContext();
        File fileTmp = context.getCacheDir();
        try {
            FfmpegController fc = new FfmpegController(context, fileTmp);

            try {
                fc.makeThumbnail(inputVideo, outputImage, new ShellUtils.ShellCallback() {
                    @Override
                    public void shellOut(String msg) {
                        Log.d(TAG, " MIX> " + msg);

                    }

                    @Override
                    public void processComplete(int exitValue) {

                        if (exitValue != 0) {
                            Log.d(TAG, "Compilation error. FFmpeg failed");
                        } else {
                            if (new File(outputImage).exists()) {
                                Log.d(TAG, "FFmpeg Success Thumnail");

                                Uri tmpVideoThumbnail = CSUtils.getUriByFile(context, outputImage,
                                        ContentType.IMAGE);
                                Log.d(TAG, "resizeImageUri");
                                // The extracted frame is resized with the given rotation; the
                                // stored thumbnail is this resized URI, not the raw FFmpeg output.
                                videoThumbnail = CSUtils.resizeImageUri(context, tmpVideoThumbnail, false,
                                        true, rotation);
                                Log.d(TAG, "finish()");

                            } else {
                                Log.d(TAG, "Compilation error. FFmpeg failed, no file");
                            }
                        }

                        // Called on failure too, with a null URI.
                        if (thumbnailCallBack != null)
                            thumbnailCallBack.onCreate(videoThumbnail);

                    }
                });
            } catch (Exception e) {
            }

        } catch (IOException e) {
        }
    }

    private void initXmppParams() {
        messageId = -1;
        videoUri = null;
        jid = null;
        isGroup = false;
        msg = null;
    }

    /**
     * Removal matches this exact object, because equals is not overridden.
     */
    public void remove() {
        objects.remove(this);
        if (encodingCallBack != null) {
            encodingCallBack.onFinish();
        }
    }

    /**
     * The list is locked while iterating, as Collections.synchronizedList requires, so concurrent
     * add() or remove() calls wait.
     */
    public static boolean isMessageEncoding(long id) {
        synchronized (objects) {
            for (CodecVideoUtils key : objects) {
                if (key.messageId == id)
                    return true;
            }
        }
        return false;
    }

}
