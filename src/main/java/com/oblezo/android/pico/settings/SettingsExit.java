/*
 * Handles the exit choice on the settings screen. Each of the three exit modes first shows a
 * confirm dialog built by `createValidationPopup`, and only the proceed button runs that mode's
 * action. Standby and shutdown clear the stored customer id and user name unless remember-me is
 * set, then close the app. Sign-out runs `CmmsLogoutTask` when the `cmms_enable` flag is on, and
 * otherwise calls `logout` directly. Both sign-out paths end in the static `logout(boolean)`,
 * which wipes local data before closing the app.
 */
package com.oblezo.android.pico.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class SettingsExit {

    private SettingsManager manager;
    public static final String TAG = "SettingsExit";

    public SettingsExit(SettingsManager manager) {
        this.manager = manager;
    }

    /**
     * Maps the selected index to a mode: 0 is standby, 1 is shutdown and 2 is logout. Any other
     * value does nothing and shows no dialog.
     */
    void setExitbutton(int exitSelected) {
        switch (exitSelected) {
            case 0:
                exitStandBy();
                break;

            case 1:
                exitShutdown();
                break;

            case 2:
                exitLogout();
                break;
        }
    }

    private void exitStandBy() {
        DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();

                // Without remember-me, the saved identity is dropped so the next login starts
                // empty.
                if(!Prefs.getRememberMe()){
                    Prefs.setCustomerId(null);
                    Prefs.setUserName(null);
                }

                // The flag passed here is the inverse of remember-me, so standby passes true only
                // when the identity was just cleared. Shutdown below always passes true.
                LogoutManager.closeApplication(!Prefs.getRememberMe());
            }
        };


        createValidationPopup(proceedAction, R.string.exit_warning_standby_title, R.string.exit_warning_standby_msg);
    }

    private void exitShutdown() {
        DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();

                Prefs.getUsername();

                if(!Prefs.getRememberMe()){
                    Prefs.setCustomerId(null);
                    Prefs.setUserName(null);
                }

                LogoutManager.closeApplication(true);
            }
        };

        createValidationPopup(proceedAction, R.string.exit_warning_shutdown_title, R.string.exit_warning_shutdown_msg);
    }

    public void exitLogout() {
        DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.cancel();

                // With cmms enabled, the server is told first. The progress dialog shown here is
                // hidden in the task's `onPostExecute`.
                if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
                    BaseToolbarActivity.showProgressDialog(manager.getContext());
                    new CmmsLogoutTask(manager.getContext()).execute();
                } else {
                    logout();
                }
            }
        };

        createValidationPopup(proceedAction, R.string.exit_warning_signout_title, R.string.exit_warning_signout_msg);
    }

    /**
     * Static, so it holds no reference to `SettingsExit`. It runs the server-side logout off the
     * main thread and then ends in `logout(restart)` on every path, whether or not the call
     * succeeded.
     */
    public static class CmmsLogoutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts true and turns false only when the client-status call returns false or a
         * `Throwable` is caught. The social-disconnect branch never changes it.
         */
        private boolean res = true;
        /**
         * Kept outside `Prefs2` so it survives `Prefs2.clear()` and can be written back when
         * `check_sim_replaced` is on.
         */
        private String simID;
        private boolean restart = false;
        Context context;

        public CmmsLogoutTask(Context context) {
            this.context = context;
            this.simID = Prefs2.getSimID();
        }

        public CmmsLogoutTask(Context context, boolean restart, String simID) {
            this.context = context;
            this.restart = restart;
            this.simID = simID;
        }

        @Override
        protected void onPostExecute(Void results) {
            super.onPostExecute(results);

            BaseToolbarActivity.hideProgressDialog();

            // On failure the error popup is optional. With the popup, cleanup waits until OK is
            // pressed; without it, cleanup runs at once, the same as on success.
            if (!res) {
                // Show error popup
                if (PicoUtils.getStringBoolean(R.string.show_logout_error_popup)) {
                    PaltelErrorAndMessageHandler.handleConnectionError(context,
                            new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

                                @Override
                                public void onRetryClick() {
                                    // No need to handle this callback

                                }

                                @Override
                                public void onOkClick() {
                                    // The clear happens before the SIM id is restored, so the SIM
                                    // id survives the wipe.
                                    Prefs2.clear();
                                    if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
                                        Prefs2.setSimID(simID);
                                    }
                                    logout(restart);
                                }
                            }, context.getString(R.string.exit_error_msg), context.getString(R.string.exit_error_title), true);
                } else {
                    Prefs2.clear();
                    if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
                        Prefs2.setSimID(simID);
                    }
                    logout(restart);
                }
            } else {
                Prefs2.clear();
                if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
                    Prefs2.setSimID(simID);
                }
                logout(restart);
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                CmmsApi.setLongTimeout(5000);
                CmmsApi.setShortTimeout(5000);
                if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT) {
                    // For this login branding, the client status is reported with the value 2 and
                    // the boolean result becomes `res`. Other brandings only disconnect the social
                    // network, and only when a social token is stored.
                    res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME),
                            2);
                } else {
                    if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null) {
                        CmmsApi.disconnectSocialNetwork(SocialManager.getInstance().getSocialType());
                    }
                }
            } catch (Throwable t) {
                // Any failure, including runtime errors, is logged and sets `res` to false, so
                // `onPostExecute` takes the error path.
                res = false;
                Log.e(TAG, "CmmsLogoutTask", t);
            }
            return null;
        }
    }

    /**
     * Logout without restart, used when cmms is disabled.
     */
    public static void logout() {
        logout(false);
    }

    /**
     * Clears all stored calls, the local DB tables and the XMPP prefs, marks the current customer
     * inactive, nulls the login fields, then closes the app.
     */
    public static void logout(boolean restart) {
        CallsTable.getInstance().removeCalls(null, PhApp.CALLTYPEALL);
        DBTables.getInstance().clear();
        XMPPAdapter.getInstance().clearPrefs();

        // Must run before `setCustomerId(null)`, because it reads the current id to mark that
        // customer inactive.
        Prefs.setActivated(Prefs.getCustomerId(), false);
        Prefs.setCustomerId(null);
        Prefs.setDeviceRegistrationID(null);
        Prefs.setUserName(null);
        // The static-registration setting read from the CMS attributes is passed through to
        // `closeApplication` together with `restart`.
        boolean isStaticRegistrationEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.STATIC_REGISTRATION_ENABLED);
        LogoutManager.closeApplication(true, true, isStaticRegistrationEnabled, true, false, restart);
    }

    private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int title, int msg) {
        // Cancel has no action of its own.
        DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        String titleStr = manager.getContext().getString(title);
        String msgStr = manager.getContext().getString(msg);
        String proceedActionButton = manager.getContext().getString(R.string.exit_warning_proceed);
        String cancelActionButton = manager.getContext().getString(R.string.exit_warning_cancel);
        GUIUtils.createAlertDialog(manager.getContext(), titleStr, msgStr, cancelAction, cancelActionButton,
                proceedAction, proceedActionButton, BaseToolbarActivity.getPopUpErrorIcon());
    }
}
