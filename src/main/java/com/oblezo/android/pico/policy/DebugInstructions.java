package com.oblezo.android.pico.policy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BDebugInstruction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * Debug instructions singleton parsing the debug instructions and sending logcat
 * files
 */
public class DebugInstructions {

    private static final String TAG = "di";

    private static DebugInstructions instance;

    // Name of the log file in private app storage, used for server uploads
    private static String LOGCAT_FILE = "mv_log.txt.gz";

    // Full external path of the log file written for an email export
    private static String emailLogFile;

    private static final int CONNECTION_TIMEOUT = 30 * 1000;

    // One minute in milliseconds
    private static final int MINUTE = (60 * 1000);

    // The time after which to try again send a log
    private static final int SEND_LOG_FAILOVER_TIME = 5 * MINUTE;

    private boolean manualTriggerEvent;

    private boolean callTriggerEvent;

    private boolean parsed = false;

    private String uploadUrl;

    private final String[] LOGCAT_CMD = new String[] { "logcat", "-d", "-v", "time" };

    private final int BUFFER_SIZE = 1024;

    private static final String BOUNDARY_TOKEN = "----------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4";

    private static final String BOUNDARY = "; boundary=" + BOUNDARY_TOKEN;

    private static final String DATAEND = "------------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4--";

    private static final String DATASTART = "------------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4";

    private static final String LINE_END = "\r\n";

    private static final String CONTENT = "Content-Disposition: form-data; name=\"userfile\"; filename=\"";

    private static final String FILENAME_COMPLETION = "\"";

    private static final String CONTENT1 = "Content-Disposition: form-data; name=\"debugInformation\"";

    private static final String CONTENT2 = "Content-Type: application/octet-stream";

    SendLogTimerTask timerTask;

    private DebugInstructions() {
    }

    private static String getLogFile() {
        StringBuilder fileName = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
        fileName.append("/download/");
        File file = new File(fileName.toString());
        if (!file.exists()) {
            boolean res = file.mkdir();
            // Creating the directory can fail when external storage is absent or read-only. The
            // caller then gets null and uses it as the file name.
            if (!res) {
                GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getString(
                        R.string.send_email_sdcard_error));
                Log.e(TAG,"Can't create download dir");
                return null;
            }
        }
        // The fixed name means each email export overwrites the previous one in the download
        // directory.
        fileName.append("mv_log.txt.gz");
        Log.d(TAG,"logcat file = " + fileName.toString());
        return fileName.toString();
    }

    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized DebugInstructions getInstance() {
        if (instance == null) {
            instance = new DebugInstructions();
        }
        return instance;
    }

    /**
     * Read the log file and send it through an email client
     * 
     * @param email
     *            - the email's address
     * @param description
     *            - the email's content
     * @param subject
     *            - the email's subject
     * 
     * @return false if reading the log failed, otherwise the result of sending
     */
    public boolean readAndSendLog(String email, String description, String subject) {
        // The true argument writes the gzipped log to external storage, where an email client can
        // read it through a file URI.
        if (readLog(true)) {
            return sendLog(email, description, subject);
        }
        return false;
    }

    /**
     * Send log through email client
     * 
     * @param email
     *            - the email's address
     * @param description
     *            - the email's content
     * @param subject
     *            - the email's subject
     * @return always false
     */
    private boolean sendLog(String email, String description, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        intent.putExtra(Intent.EXTRA_TEXT, description);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("plain/text");
        if (PicoUtils.getStringBoolean(R.string.support_logs)) {
            // emailLogFile holds the absolute external path set by readLog(true) just before this
            // call.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + emailLogFile));
        }
        // The context may not be an activity, so a new task is required to start the email
        // chooser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidAdapter.getContext().startActivity(intent);
        return false;
    }

    /**
     * Parse the retrieved debug instructions
     * 
     * @param debugInstruction
     *            the debug instructions
     */
    public void parseDebugInstructions(BDebugInstruction debugInstruction) {
        if (debugInstruction == null) {
            Log.d(TAG,"no debug instructions");
            return;
        }
        // Only the first non-null instruction set takes effect. Later calls are ignored even if
        // their content differs.
        if (parsed) {
            Log.d(TAG,"already parsed the debug instructions");
            return;
        }
        parsed = true;
        uploadUrl = debugInstruction.getUu();
        // Without an upload URL the debug level and the triggers are left unset, so nothing is
        // scheduled.
        if (uploadUrl == null || uploadUrl.equals("")) {
            Log.d(TAG,"Upload url from debug instructions is not set");
            return;
        }

        parseDebugLevel(debugInstruction.getL());

        DebugInstruction.DebugUploadTriggerType type = debugInstruction.getUtt();
        switch (type) {
        case EVENT:
            DebugInstruction.DebugTriggerEvent triggerEvent = debugInstruction.getTe();
            parseTriggerEvent(triggerEvent);
            break;
        case TIME:
            // The server gives minutes. For example, 15 gives 15 * 60000 = 900000 ms.
            int timer = debugInstruction.getMtm() * (60 * 1000);
            Log.d(TAG,"Timed task in msec: " + timer);
            timerTask = new SendLogTimerTask(timer);
            SipTimer.insert(new MVRunnableTimerJob(timerTask, false, true), timer);
            break;
        case SIZE:
            Log.w(TAG,"Dumping by SIZE is not supported");
        }
    }

    /**
     * Parse trigger event
     * 
     * @param event
     *            The trigger event
     */
    private void parseTriggerEvent(DebugInstruction.DebugTriggerEvent event) {
        // Any other event value sets neither flag.
        switch (event) {
        case CALL:
            Log.d(TAG,"Call trigger event");
            callTriggerEvent = true;
            break;
        case MANUAL:
            Log.d(TAG,"Manual trigger event");
            manualTriggerEvent = true;
        }
    }

    /**
     * Parse the debug level
     * 
     * @param level
     *            the debug level
     */
    private void parseDebugLevel(DebugInstruction.DebugLevel level) {
        // A higher number means less logging. Any level that is not listed falls back to 6.
        switch (level) {
        case DL_TRACE:
            Log.setLogLevel(2);
            break;
        case DL_DEBUG:
            Log.setLogLevel(3);
            break;
        case DL_ACTION:
            Log.setLogLevel(4);
            break;
        case DL_WARN:
            Log.setLogLevel(5);
            break;
        default:
            Log.setLogLevel(6);
            break;
        }
    }

    /**
     * Read the log file and try to send it to server in a background thread
     * 
     * @return true if the upload was started, false if there are active sessions
     */
    public boolean readAndSendLog() {
        boolean ret = true;
        // Logs are not collected or uploaded while a call session exists, and the caller gets
        // false.
        if (Phone.instance().getSessions().size() == 0) {
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    if (readLog()) {
                        if (!sendLog()) {
                            // try again in 5 minutes
                            SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
                        }
                    } else {
                        // Try again in 5 minutes
                        SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
                    }
                }
            });
            thread.start();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Send the log file to server
     * 
     * @return true if succeeded sending it, false otherwise
     */
    private boolean sendLog() {

        boolean ret = true;
        HttpURLConnection urlConnection = null;
        try {
            Log.d(TAG,"start of send log file, upload url = " + uploadUrl);
            urlConnection = (HttpURLConnection) new URL(uploadUrl).openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data" + BOUNDARY);

            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("User-agent", "DebugInformationUploader 1.0");

            String fileDisposition = CONTENT + LOGCAT_FILE + FILENAME_COMPLETION;
            // The file is read from private app storage under its bare name.
            FileInputStream fileInputStream = AndroidAdapter.getContext().openFileInput(LOGCAT_FILE);

            // available() gives the size of a local file, and 1024 extra bytes hold the multipart
            // headers and trailer. If the file grows beyond that, arraycopy throws and the send
            // returns false.
            byte[] entityBuf = new byte[fileInputStream.available() + BUFFER_SIZE];

            // Pre file headers
            byte[] headerBuf = (LINE_END + DATASTART + LINE_END + fileDisposition + LINE_END + CONTENT2 + LINE_END + LINE_END).getBytes();

            int entityOffset = 0;
            System.arraycopy(headerBuf, 0, entityBuf, entityOffset, headerBuf.length);
            entityOffset += headerBuf.length;

            BufferedInputStream bis = new BufferedInputStream(fileInputStream);
            byte[] buf = new byte[BUFFER_SIZE];
            int bytesRead = bis.read(buf, 0, BUFFER_SIZE);
            // Gzipped file body
            while (bytesRead != -1) {
                System.arraycopy(buf, 0, entityBuf, entityOffset, bytesRead);
                entityOffset += bytesRead;
                bytesRead = bis.read(buf, 0, BUFFER_SIZE);
            }
            bis.close();

            StringBuilder body = new StringBuilder();
            body.append(LINE_END);
            body.append(DATASTART);
            body.append(LINE_END);
            body.append(CONTENT1);
            body.append(LINE_END);
            body.append(LINE_END);
            body.append("true");
            body.append(LINE_END);
            body.append(DATAEND);
            body.append(LINE_END);
            byte[] endBuf = body.toString().getBytes();
            System.arraycopy(endBuf, 0, entityBuf, entityOffset, endBuf.length);

            // Content-length is the whole buffer, including any unused zero bytes after the
            // trailer.
            Log.d(TAG,"total size = " + entityBuf.length);

            // Request headers
            urlConnection.setRequestProperty("Content-length", String.valueOf(entityBuf.length));
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);

            // Write the request body
            OutputStream outputStream;
            outputStream = urlConnection.getOutputStream();
            outputStream.write(entityBuf);
            outputStream.close();

            // The request is made when the body is written. getResponseCode waits for the server
            // reply, and any status counts as success.
            urlConnection.connect();

            Log.d(TAG,"end of send log file, response was: " + urlConnection.getResponseCode());
        } catch (Throwable e) {
            // Any failure, including a failure to open the file or a timeout, returns false so the
            // callers retry after five minutes.
            ret = false;
            Log.e(TAG,"Oops", e);
        }
        return ret;
    }

    /**
     * Read the log file
     * 
     * @return true if succeeded reading it, false otherwise
     */
    private boolean readLog() {
        return readLog(false);
    }

    /**
     * Read the log file
     * 
     * @param byEmail
     *            true to write the log to external storage for an email

     * @return true if succeeded reading it, false otherwise
     */
    private boolean readLog(boolean byEmail) {
        boolean success = false;
        Process logprocess = null;
        try {
            // "-d" dumps the current log buffer and exits, so the read loop below ends at end of
            // stream.
            logprocess = Runtime.getRuntime().exec(LOGCAT_CMD);
        } catch (IOException e) {
            Log.e(TAG,"Oops", e);
            return success;
        }

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(logprocess.getInputStream());
        } catch ( IllegalArgumentException e) {
            Log.e(TAG,"Oops", e);
            return success;
        }

        if (bis == null) {
            Log.d(TAG,"couldn't get reader for logcat");
        } else {

            try {
                FileOutputStream fos;

                GZIPOutputStream out;
                if (byEmail) {
                    // The external path is kept apart from the name that uploads use in sendLog.
                    emailLogFile = getLogFile();
                    File file = new File(emailLogFile);
                    fos = new FileOutputStream(file);
                    out = new GZIPOutputStream(fos);
                } else {
                    // MODE_PRIVATE truncates any earlier copy, so each upload sends only the
                    // latest dump.
                    fos = AndroidAdapter.getContext().openFileOutput(LOGCAT_FILE, Context.MODE_PRIVATE);
                    out = new GZIPOutputStream(fos);
                }
                byte[] buf = new byte[BUFFER_SIZE];
                Log.d(TAG,"start copy logcat");
                int bytesRead = bis.read(buf, 0, BUFFER_SIZE);
                while (bytesRead != -1) {
                    out.write(buf, 0, bytesRead);
                    bytesRead = bis.read(buf, 0, BUFFER_SIZE);
                }

                Log.d(TAG,"end copy logcat");
                bis.close();
                // Closing the GZIP stream writes its trailer. Without it the archive is
                // incomplete.
                out.flush();
                out.close();
                success = true;
            } catch (FileNotFoundException e) {
                GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getString(
                        R.string.send_email_sdcard_error));
                Log.e(TAG,"", e);
            } catch (Exception e) {
                Log.e(TAG,"", e);
            }
        }
        return success;
    }

    /**
     * Return true if manual trigger event is set.
     * 
     * @return true if manual trigger event is set
     */
    public boolean isManualTriggerEvent() {
        return manualTriggerEvent;
    }

    /**
     * Return if there is a call trigger event
     * 
     * @return true if trigger event is set to call
     */
    public boolean isCallTriggerEvent() {
        return callTriggerEvent;
    }

    /**
     * Cancel the send log timer task
     */
    public void stop() {
        // Cancelling only sets a flag, so a job that is already queued still runs once and then
        // stops rescheduling.
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    /**
     * Reschedules itself: after a successful upload it runs again after the full interval, and
     * after any failure or during a call it runs again after five minutes.
     */
    class SendLogTimerTask implements Runnable {
        private static final String TAG = "SendLogTask";

        final int timer;

        private boolean cancelled;

        SendLogTimerTask(int timer) {
            this.timer = timer;
        }

        public boolean cancel() {
            cancelled = true;
            return true;
        }

        public void run() {
            try {
                // The flag is checked only at run time, so a run that is already in progress
                // completes.
                if (!cancelled) {
                    if (Phone.instance().getSessions().size() > 0) {
                        // Try again in 5 minutes
                        SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
                    } else if (!readLog()) {
                        // Try again in 5 minutes
                        SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
                    } else if (!sendLog()) {
                        // Try again in 5 minutes
                        SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
                    } else {
                        // Schedule the next timer
                        SipTimer.insert(new MVRunnableTimerJob(this, false, true), timer);
                    }
                } else {
                    Log.d(TAG,"Send log client is cancelled");
                }
            } catch (Exception e) {
                Log.e(TAG,"TimerTask: Can't send log", e);
            }
        }
    }
}
