/*
 * Provides the common screen tools for login activities: a horizontal download progress dialog and
 * a full-screen terms page built by startTC. The dialog is created by showDownloadDialog and then
 * driven through iDownloadProgressListener until hideDownloadDialog closes it, so those calls must
 * come in that order. startTC replaces the activity's layout with a title, either a web page or
 * plain text, and up to three buttons. For URLs it shows a progress dialog until the first page
 * finishes loading, tracked by webpageConnected.
 */
package com.oblezo.android.pico.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.Log;

/**
 * base class for all Login activities - use for common functionalities regarding both cmms login and slient login
 *
 */
public class BaseLoginActivity extends BaseToolbarActivity {

    private static final String TAG = "BaseLoginActivity";
    /**
     * Assigned only in showDownloadDialog; the listener and hideDownloadDialog both dereference
     * it.
     */
    public ProgressDialog downloadProgressDialog;

    /**
     * Only the progress callback acts; title and message updates are ignored. The progress value
     * is read against a max of 100.
     */
    public IDownloadProgressListener iDownloadProgressListener = new IDownloadProgressListener() {

        @Override
        public void updateDownloadProgressTitle(String iProgressTitle) {
        }

        @Override
        public void updateDownloadProgressMessage(String iProgressMessage) {
        }

        @Override
        public void updateDownloadProgress(int mProgress) {
            downloadProgressDialog.setProgress(mProgress);
        }
    };

    /**
     * A new dialog replaces any earlier reference without dismissing it. It can be cancelled by
     * the user, and then hideDownloadDialog still dismisses the same instance.
     */
    public void showDownloadDialog(final Activity activity) {
        downloadProgressDialog = new ProgressDialog(activity);
        downloadProgressDialog.setMessage(getString(R.string.voca_download_files_message));
        downloadProgressDialog.setIndeterminate(false);
        downloadProgressDialog.setMax(100);

        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgressDialog.setCancelable(true);
        downloadProgressDialog.show();
    }


    public void hideDownloadDialog() {
        downloadProgressDialog.dismiss();
    }

    /**
     * cancle dialog listener
     *
     */
    public interface CancleProgressDialog {

        void onCancle();

    }

    /**
     * redirect action to execute
     *
     */
    public interface RedirectAction {

        /**
         * Returning true in shouldOverrideUrlLoading stops the web view from loading that URL.
         */
        boolean onRedirect(String url);

    }


    /**
     * Set on the first finished page and never reset inside startTC, so later cancels of the
     * progress dialog do not call onCancle.
     */
    boolean webpageConnected = false;

    /**
     * Display T&C webpage in dialog window with three buttons
     *
     * @param title             text to be displayed as title
     * @param webViewText       text of web view
     * @param button1           text of button 1
     * @param button1Listener   action to execute upon click event on button 1 - if exists
     * @param button2           text of button 2
     * @param button2Listener   action to execute upon click event on button 2 - if exists
     * @param button3           text of button 3
     * @param button3Listener   action to execute upon click event on button 3 - if exists
     * @param isUrl             should webViewText be interpreted as a URL (used to load webpage on dialog)
     * @param redirectAction    action to execte upon redirect
     * @param useJavaScript     enable javascript
     */
    public void startTC(String title,
                        String webViewText,
                        String button1,
                        final View.OnClickListener button1Listener,
                        String button2,
                        final View.OnClickListener button2Listener,
                        String button3,
                        final View.OnClickListener button3Listener,
                        final CancleProgressDialog cancleDialog,
                        boolean isUrl,
                        final RedirectAction redirectAction,
                        boolean useJavaScript) {

        // Replaces the whole content view, so every findViewById below must resolve ids from the
        // upcwebdialog layout.
        setContentView(com.oblezo.android.pico.R.layout.upcwebdialog);

        // A null title hides the title bar. titleTV still receives the null text later.
        if (title == null) {
            findViewById(com.oblezo.android.pico.R.id.linearLayout_title).setVisibility(View.GONE);
        }
        setTitle(title);
        TextView titleTV = (TextView) findViewById(com.oblezo.android.pico.R.id.upcdialog_title);

        final WebView webView = (WebView) findViewById(com.oblezo.android.pico.R.id.upcdialog_webView);

        if (useJavaScript) {
            webView.getSettings().setJavaScriptEnabled(true);
        }

        // Gives the web view focus before content loads, even in the plain-text branch where it is
        // later hidden.
        webView.requestFocus(View.FOCUS_DOWN);
        TextView messageTV = (TextView) findViewById(com.oblezo.android.pico.R.id.upcdialog_message);
        Log.d(TAG, " show url: " + webViewText);
        // For URLs, cancleDialog must be non-null, since the cancel listener calls it without a
        // check; redirectAction may be null.
        if (isUrl) {
            webView.loadUrl(webViewText);
            final ProgressDialogExtended pd = new ProgressDialogExtended(this);
            pd.setMessage(getString(R.string.progress_dialog_connection_msg));
            pd.setTitle(getString(R.string.progress_dialog_connection_title));
            // Pressing Back while loading cancels the progress dialog and finishes the activity.
            pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        pd.cancel();
                        finish();
                        return true;
                    }
                    return false;
                }
            });
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // onPageFinished sets the flag before calling pd.cancel, so a programmatic
                    // cancel after a load skips onCancle. Only a cancel before any page finishes,
                    // such as by Back, reaches it.
                    if (!webpageConnected) {
                        cancleDialog.onCancle();
                    }
                }
            });
            pd.show();
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "onPageStarted, url: " + url);
                    // The redirect hook is told about each page start, but its result does not
                    // change the load here.
                    if (redirectAction != null) {
                        boolean override = redirectAction.onRedirect(url);
                        if (override) {

                        }
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d(TAG, "onPageFinished, url: " + url);
                    // The flag must be set before cancel, or the cancel listener would treat a
                    // successful load as a user cancel.
                    webpageConnected = true;
                    pd.cancel();
                    // On matching devices an empty dialog is shown and dismissed, and the web view
                    // then takes focus back.
                    if (isRTLProblematicDevice()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(BaseLoginActivity.this);
                        Dialog dialog = alertDialog.create();
                        dialog.show();
                        dialog.dismiss();
                        webView.requestFocus();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "shouldOverrideUrlLoading, url: " + url);
                    // Without a redirectAction, or when it returns false, the decision falls to
                    // the default WebViewClient.
                    if (redirectAction != null) {
                        boolean override = redirectAction.onRedirect(url);
                        if (override) {
                            return true;
                        }

                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
            webView.setVisibility(View.VISIBLE);
            messageTV.setVisibility(View.GONE);
        } else {
            // In text mode the web view is hidden and the raw string is shown as text.
            messageTV.setText(webViewText);
            messageTV.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
        titleTV.setText(title);
        Button btn1 = (Button) findViewById(com.oblezo.android.pico.R.id.upcdialog_btn1);
        // A null or empty label hides the button. A label with a null listener gives a visible
        // button with no click handler.
        if ((button1 == null) || (button1.equals(""))) {
            btn1.setVisibility(View.GONE);
        } else {
            btn1.setText(button1);
            if (button1Listener != null) {
                btn1.setOnClickListener(button1Listener);
            }
        }

        Button btn2 = (Button) findViewById(com.oblezo.android.pico.R.id.upcdialog_btn2);
        if ((button2 == null) || (button2.equals(""))) {
            btn2.setVisibility(View.GONE);
        } else {
            btn2.setText(button2);
            if (button2Listener != null) {
                btn2.setOnClickListener(button2Listener);
            }
        }

        Button btn3 = (Button) findViewById(com.oblezo.android.pico.R.id.upcdialog_btn3);
        if ((button3 == null) || (button3.equals(""))) {
            btn3.setVisibility(View.GONE);
        } else {
            btn3.setText(button3);
            if (button3Listener != null) {
                btn3.setOnClickListener(button3Listener);
            }
        }

        LinearLayout ll = (LinearLayout) findViewById(com.oblezo.android.pico.R.id.upcdialog_btn_separator);
        // Only null is checked here, not empty. For example, button1 "" and button2 "OK" hide btn1
        // but still show the separator.
        if ((button1 != null) && (button2 != null)) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.GONE);
        }

        // Margins are in pixels: 150 left and right, 5 top, 10 bottom. They apply only when
        // button1 and button3 are both null, and empty strings do not count.
        if ((button1 == null) && (button3 == null)) {
            LinearLayout layout = (LinearLayout) findViewById(com.oblezo.android.pico.R.id.button_layout);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.setMargins(150, 5, 150, 10);
            layout.setLayoutParams(layoutParams);
        }

    }


}
