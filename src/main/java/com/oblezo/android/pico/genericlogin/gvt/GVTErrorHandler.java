/*
 * Shows the alerts of the GVT login flow, each built by GUIUtils.createAlertDialog with the
 * platform alert icon. Button handlers choose among a few follow-ups: calling
 * onGetClientLanguageResourcesResult with SUCCESS and 0 on the phone listener of GVTLoginHandler,
 * retrying through runLastLoginPhase (showing the progress dialog first when the host is a
 * GVTLoginActivity), closing the application through LogoutManager, or opening an upgrade link.
 * Two handlers look up their texts in ResourceManager under keys built from a failure reason and
 * error code, falling back to Android string resources. Every alert except the connection-error
 * and update ones is made non-cancelable, so a button press is the only way out.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

public class GVTErrorHandler {

    // *************************************************************************************************
    // General
    // *************************************************************************************************
    public static void handleFailToValidate(final Activity activity, OperationFailureReasons operationFailureReasons, int errorCode) {
        // OK closes the alert and hands SUCCESS with 0 to the phone listener's
        // onGetClientLanguageResourcesResult, so the login flow carries on from that callback
        // rather than from this activity.
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
            }
        };

        // These start as null so that a lookup that throws leaves the remaining strings unset and
        // the fallbacks below fill them in.
        String titleString = null;
        String msgString = null;
        String buttonString = null;
        try {
            // Keys take the form reason_code_suffix: a reason named X with errorCode 12 gives
            // X_12_title here, and X_12_msg and X_12_btn below. A null operationFailureReasons
            // makes name() throw, which is caught, so all three strings keep their defaults.
            String titleTmp = operationFailureReasons.name() + "_" + errorCode + "_title";
            Log.d("BBB","titleResource: " + titleTmp);
            titleString = ResourceManager.getInstance().getStringValue(titleTmp);
            Log.d("BBB","titleString: " + titleString);

            String msgTmp = operationFailureReasons.name() + "_" + errorCode + "_msg";
            Log.d("BBB","msgTmp: " + msgTmp);
            msgString = ResourceManager.getInstance().getStringValue(msgTmp);
            Log.d("BBB","msgString: " + msgString);

            String buttonTmp = operationFailureReasons.name() + "_" + errorCode + "_btn";
            Log.d("BBB","btnResource: " + buttonTmp);
            buttonString = ResourceManager.getInstance().getStringValue(buttonTmp);
            Log.d("BBB","buttonString: " + buttonString);
        }catch(Exception e){
        }

        // A null or empty lookup result, or one skipped by an exception, is replaced by the
        // bundled Android string, so the alert always gets a title, message and button label; each
        // of the three falls back on its own.
        if (titleString == null || titleString.equals("")) {
            titleString = activity.getString(R.string.gvt_error_fail_to_validate_title);
        }

        if (msgString == null || msgString.equals("")) {
            msgString = activity.getString(R.string.gvt_error_fail_to_validate_msg);
        }

        if (buttonString == null || buttonString.equals("")) {
            buttonString = activity.getString(R.string.gvt_error_fail_to_validate_ok);
        }

        // The second listener and label are null here; handleUserNotFound uses those two slots for
        // its exit button. setCancelable is applied to the object createAlertDialog returns.
        GUIUtils.createAlertDialog(activity, titleString, msgString, okButton, buttonString, null, null, getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * Fixed texts from Android resources; OK makes the same SUCCESS callback as
     * handleFailToValidate.
     */
    public static void handleConcurrentErrorOnPortalGVT(final Activity activity) {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
            }
        };

        String titleString = activity.getString(R.string.gvt_error_concurrent_error_on_portal_title);
        String msgString = activity.getString(R.string.gvt_error_concurrent_error_on_portal_msg);
        String buttonString = activity.getString(R.string.gvt_error_concurrent_error_on_portal_ok);

        GUIUtils.createAlertDialog(activity, titleString, msgString, okButton, buttonString, null, null,getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * Uses the same key scheme and fallback as handleFailToValidate, for example X_12_msg, but
     * with server-error defaults, and its single button retries the last phase instead of making
     * the SUCCESS callback.
     */
    public static void handleServerErrorOnPortal(final Activity activity, OperationFailureReasons operationFailureReasons, int errorCode) {
        DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Only a GVTLoginActivity host gets its progress dialog shown before the retry;
                // any other host goes straight to runLastLoginPhase.
                if (activity instanceof GVTLoginActivity) {
                    ((GVTLoginActivity) activity).showProgressDialog();
                }
                GVTLoginHandler.getInstance().runLastLoginPhase(); // retries whatever was last
            }
        };

        String titleString = null;
        String msgString = null;
        String buttonString = null;
        try {
            String titleTmp = operationFailureReasons.name() + "_" + errorCode + "_title";
            Log.d("BBB","titleResource: " + titleTmp);
            titleString = ResourceManager.getInstance().getStringValue(titleTmp);
            Log.d("BBB","titleString: " + titleString);

            String msgTmp = operationFailureReasons.name() + "_" + errorCode + "_msg";
            Log.d("BBB","msgTmp: " + msgTmp);
            msgString = ResourceManager.getInstance().getStringValue(msgTmp);
            Log.d("BBB","msgString: " + msgString);

            String buttonTmp = operationFailureReasons.name() + "_" + errorCode + "_btn";
            Log.d("BBB","btnResource: " + buttonTmp);
            buttonString = ResourceManager.getInstance().getStringValue(buttonTmp);
            Log.d("BBB","buttonString: " + buttonString);
        }catch(Exception e){
        }

        if (titleString == null || titleString.equals("")) {
            titleString = activity.getString(R.string.gvt_error_server_error_on_portal_title);
        }

        if (msgString == null || msgString.equals("")) {
            msgString = activity.getString(R.string.gvt_error_server_error_on_portal_msg);
        }

        if (buttonString == null || buttonString.equals("")) {
            buttonString = activity.getString(R.string.gvt_error_server_error_on_portal_retry);
        }

        GUIUtils.createAlertDialog(activity, titleString, msgString, retryButton, buttonString, null, null,getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * Same single-button shape as handleConcurrentErrorOnPortalGVT, with its own fixed texts and
     * the same SUCCESS callback.
     */
    public static void handleBusinessErrorOnGVT(final Activity activity) {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
            }
        };

        String titleString = activity.getString(R.string.gvt_error_business_error_on_gvt_title);
        String msgString = activity.getString(R.string.gvt_error_business_error_on_gvt_msg);
        String buttonString = activity.getString(R.string.gvt_error_business_error_on_gvt_ok);

        GUIUtils.createAlertDialog(activity, titleString, msgString, okButton, buttonString, null, null,getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * The button label comes from a retry string, but the handler makes the SUCCESS callback
     * rather than calling runLastLoginPhase.
     */
    public static void handleFatalErrorOnSystemGVT(final Activity activity) {
        DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
            }
        };

        String titleString = activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_title);
        String msgString = activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_msg);
        String buttonString = activity.getString(R.string.gvt_error_fatal_error_on_system_gvt_retry);

        GUIUtils.createAlertDialog(activity, titleString, msgString, retryButton, buttonString, null, null,getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * Fixed-text alert whose OK makes the same SUCCESS callback as the other OK alerts.
     */
    public static void handleNotAssociatedErrorPhone(final Activity activity) {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
            }
        };

        String titleString = activity.getString(R.string.gvt_error_not_associated_error_phone_title);
        String msgString = activity.getString(R.string.gvt_error_not_associated_error_phone_msg);
        String buttonString = activity.getString(R.string.gvt_error_not_associated_error_phone_ok);

        GUIUtils.createAlertDialog(activity, titleString, msgString, okButton, buttonString, null, null,getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * Retries the last phase like handleServerErrorOnPortal, including the progress dialog for a
     * GVTLoginActivity host, but with fixed texts only.
     */
    public static void handleUserIsLocked(final Activity activity) {
        DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (activity instanceof GVTLoginActivity) {
                    ((GVTLoginActivity) activity).showProgressDialog();
                }
                GVTLoginHandler.getInstance().runLastLoginPhase(); // retries whatever was last
            }
        };

        String titleString = activity.getString(R.string.gvt_error_user_is_locked_title);
        String msgString = activity.getString(R.string.gvt_error_user_is_locked_msg);
        String buttonString = activity.getString(R.string.gvt_error_user_is_locked_retry);

        GUIUtils.createAlertDialog(activity, titleString, msgString, retryButton, buttonString, null, null, getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * Offers two choices: OK resets the stored activation state and makes the SUCCESS callback,
     * while exit closes the whole application.
     */
    public static void handleUserNotFound(final Activity activity) {
        DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // The activated flag for the customer id from Prefs is cleared before the callback
                // runs, so any code reached from that callback already sees it as false.
                Prefs.setActivated(Prefs.getCustomerId(),false);
                GVTLoginHandler.getInstance().getPhoneListener().onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS,0);
            }
        };

        DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                LogoutManager.closeApplication(true);
            }
        };

        String titleString = activity.getString(R.string.gvt_error_user_not_found_title);
        String msgString = activity.getString(R.string.gvt_error_user_not_found_msg);
        String cancelBtn = activity.getString(R.string.gvt_error_user_not_found_exit);
        String okBtn = activity.getString(R.string.upc_ok);

        GUIUtils.createAlertDialog(activity, titleString, msgString, okBtnListener, okBtn, cancelBtnListener, cancelBtn, getPopUpErrorIcon())
                .setCancelable(false);
    }

    /**
     * Retries the last phase like handleUserIsLocked, but this alert does not call
     * setCancelable(false), so it can be dismissed without pressing retry.
     */
    public static void handleConnectionError(final Activity activity) {
        DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (activity instanceof GVTLoginActivity) {
                    ((GVTLoginActivity) activity).showProgressDialog();
                }
                GVTLoginHandler.getInstance().runLastLoginPhase(); // retries whatever was last
            }
        };

        String titleString = activity.getString(R.string.connection_error_title);
        String msgString = activity.getString(R.string.connection_error_message);
        String buttonString = activity.getString(R.string.upc_retry);

        GUIUtils.createAlertDialog(activity, titleString, msgString, retryButton, buttonString, null, null, getPopUpErrorIcon());
    }

    /**
     * Platform alert icon passed to every dialog in this class, including the update prompt.
     */
    public static int getPopUpErrorIcon() {
        return android.R.drawable.ic_dialog_alert;
    }

    public static int getPopUpIcon() {
        return android.R.drawable.ic_media_play;
    }

    /**
     * Two-button update prompt. Upgrade opens the link from UpdateManager in a viewer and then
     * closes the application; no thanks turns off the update message in Prefs and resumes login by
     * re-running the last phase.
     */
    public static void handleNonCriticalUpdateVersion(final Activity activity) {
        // OK button handler
        DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Upgrade app
                String url = UpdateManager.getInstance().getUpdateVersionLink();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The viewer is launched before closeApplication so the start request is made
                // while this activity is still alive.
                activity.startActivity(browserIntent);
                LogoutManager.closeApplication(true);
            }
        };

        // Cancel button handler
        DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Postpone the upgrade message display
                Prefs.setDisplayUpdateVersionMsg(false);
                 dialog.cancel();
                // Cancel button will continue the login process
                GVTLoginHandler.getInstance().runLastLoginPhase();
            }
        };

        String titleString = activity.getString(R.string.unsupported_version_title);
        String msgString = activity.getString(R.string.unsupported_version_message);
        String cancelBtn = activity.getString(R.string.unsupported_version_no_thanks);
        String okBtn = activity.getString(R.string.unsupported_version_upgrade);

        GUIUtils.createAlertDialog(activity, titleString, msgString, okBtnListener, okBtn, cancelBtnListener, cancelBtn, getPopUpErrorIcon());
    }
}
