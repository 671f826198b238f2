/*
 * Static front end over the location manager that also turns location changes into VoIP policy
 * notifications for registered listeners. buildGoogleApiClient passes a fixed
 * LocationUpdatedCallback down, so each fix that reaches onLocationChanged runs
 * voipPolicyChangedCallback(true). That method gets a result from
 * ConnectionManager.checkVoipPolicy and updates the dialpad-button preference. It then either
 * notifies listeners directly or, when calls are blocked while the inbound preference is on, first
 * sends status 2 to the server in UpdateClientStatusTask2 and notifies from its onPostExecute.
 * updateRequested ties startLocationUpdates to those notification points, so only one check runs
 * at a time.
 */
package com.oblezo.android.pico.location;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class ACLocationManagerWrapper {

    private static final String TAG = "ACLocationManagerWrapper";
    private static ACLocationManagerWrapper instance = null;
    /**
     * Bound to ACLocationManager's single instance on the first getInstance call and never
     * re-read, so a later ACLocationManager.setInstance is not seen here.
     */
    private static ACLocationManager acLocationManager = null;
    /**
     * Stored by buildGoogleApiClient and passed down so update requests are posted to its thread;
     * while it is null, start requests register nothing.
     */
    private static Handler handler = null;
    private static String lastMcc = null;
    /**
     * Keeps startLocationUpdates from starting again while a check is pending. It is cleared where
     * the listeners get notified, either in voipPolicyChangedCallback or in onPostExecute, and when
     * startLocationUpdates fails to start the updates.
     */
    private static boolean updateRequested = false;

    /**
     * Runs from ACLocationManager.onLocationChanged after each fix and always triggers a policy
     * check that may update the server status.
     */
    private static LocationUpdatedCallback locationUpdatedCallback = (new LocationUpdatedCallback() {
        @Override
        public boolean locationUpdated() {
            Log.d(TAG, "locationUpdated reflection callback");
            getInstance().voipPolicyChangedCallback(true);
            return true;
        }
    });

    /**
     * Listeners sit in a plain static ArrayList, so registering one twice notifies it twice, and
     * unregistering removes only the first copy.
     */
    public static void registerVoipPolicyChangedCallback(VoipPolicyChangedCallback cb) {
        voipPolicyChangedCallbackList.add(cb);
    }

    public static void unregisterVoipPolicyChangedCallback(VoipPolicyChangedCallback cb) {
        voipPolicyChangedCallbackList.remove(cb);
    }

    /**
     * Example: with NOT_ALLOWED and the inbound preference on, the dialpad button is turned off
     * and status 2 is sent, and listeners hear nothing until the task finishes; with the
     * preference off, listeners get NOT_ALLOWED at once.
     */
    public void voipPolicyChangedCallback(boolean updateServerStatus) {
        ConnectionManager.VoipPolicyResult res = ConnectionManager.checkVoipPolicy(updateServerStatus);
        // Read before any change, so the choice below follows the preference as it stood when the
        // check started.
        boolean config = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);
        switch (res) {
            case ALLOWED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, true);
                Log.d(TAG, "Voip policy allowed");
                break;
            case NOT_ALLOWED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                if(config) {
                    Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
                    new UpdateClientStatusTask2().execute(2);
                    // Returning here leaves updateRequested set; onPostExecute clears it and
                    // notifies with a fresh policy result.
                    return;
                } else {
                    Log.d(TAG, "Voip policy not allowed");
                }
                break;
            case LOCATION_SERVICE_DISABLED:
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
                if(config) {
                    Log.d(TAG, "Updating client status to:  IN_STATUS_FALSE");
                    new UpdateClientStatusTask2().execute(2);
                    return;
                } else {
                    Log.d(TAG, "Voip policy disabled");
                }
                break;
            // Any other result leaves the dialpad-button preference unchanged and goes straight to
            // the notification below.
            default:
                break;
        }
        updateRequested = false;
        for (VoipPolicyChangedCallback cb : voipPolicyChangedCallbackList) {
            cb.policyChanged(res);
        }
    }
    /**
     * Sends a client status to the server in the background, then stores the outcome and notifies
     * the policy listeners on the main thread.
     */
    private class UpdateClientStatusTask2 extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Stays false unless the server call returns true, so any exception counts as failure.
         */
        private boolean res;
        private int errorCode = -1;

        @Override
        protected Integer doInBackground(Integer... inStatus) {

            try {
                Log.d(TAG, "UpdateClientStatusTask2 with status: " + inStatus[0]);
                // Every exception is caught, so doInBackground always returns the status it was
                // given and onPostExecute always runs.
                res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), inStatus[0]);
            } catch (JsonManagerException e) {
                errorCode = e.getErrorCode();
                Log.e(TAG, "UpdateClientStatusTask2", e);
                Log.d(TAG, "cause: " + e.getCause());
                Log.d(TAG, "getMessage: " + e.getMessage());
            } catch (Throwable t) {
                Log.e(TAG, "UpdateClientStatusTask21", t);
            }
            return inStatus[0];
        }

        @Override
        protected void onPostExecute(Integer inStatus) {
            super.onPostExecute(inStatus);
            PelephoneLoginGuiListener.PelephoneResultState result = null;

            // A failure changes no preference. On success the inbound preference is set to whether
            // the status was 1, so status 2 stores false, and CallBackHandler gets the stored
            // value.
            if (!res) {
                result = PelephoneLoginGuiListener.PelephoneResultState.FAILURE;

            } else {
                result = PelephoneLoginGuiListener.PelephoneResultState.SUCCESS;
                Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, inStatus == 1);
                CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
            }
            Log.d(TAG, "UpdateClientStatusTas2: " + result);
            // The policy is evaluated again after the status change, and that result, not the one
            // that started the task, goes to the listeners.
            ConnectionManager.VoipPolicyResult voipRes = ConnectionManager.checkVoipPolicy(false);
            updateRequested = false;
            for(VoipPolicyChangedCallback cb : voipPolicyChangedCallbackList) {
                cb.policyChanged(voipRes);
            }
        }
    }

    public interface LocationUpdatedCallback {
        public boolean locationUpdated();
    }

    public interface VoipPolicyChangedCallback {
        public void policyChanged(ConnectionManager.VoipPolicyResult result);
    }
    public static ArrayList<VoipPolicyChangedCallback> voipPolicyChangedCallbackList = new ArrayList<VoipPolicyChangedCallback>();
    /**
     * Non-null while a worker started by updateLocationCheck is running, which keeps a second
     * worker from starting.
     */
    private Thread updateLocationThread;

    private ACLocationManagerWrapper() {}

    public static ACLocationManagerWrapper getInstance() throws LocationServiceNotIncludeException {
        if (instance == null) {
            instance = new ACLocationManagerWrapper();
            acLocationManager = ACLocationManager.getInstance();
        }
        return instance;
    }

    public synchronized boolean isInitialized() {
        boolean res = false;
        if (acLocationManager != null) {
            res = acLocationManager.isInitialized();
            Log.d(TAG, "isInitialized: " + res);
        }
        return res;
    }

    /**
     * Only the handler is stored when getInstance has not yet run, because acLocationManager is
     * still null and false is returned.
     */
    public static synchronized boolean buildGoogleApiClient(Context context, Handler handler,int validLocationTime, int locationWaitIntervalTime, int locationWaitRetryNumber) {
        ACLocationManagerWrapper.handler = handler;
        boolean res = false;
        if (acLocationManager != null) {
            res = acLocationManager.buildGoogleApiClient(context, validLocationTime, locationWaitIntervalTime, locationWaitRetryNumber, locationUpdatedCallback);
            Log.d(TAG, "buildGoogleApiClient: " + res);
        }
        return res;
    }

    /**
     * The flag is set before the checks. When location is off, voipPolicyChangedCallback clears
     * it, and so does a start that fails. When updates start, it stays set until a fix leads to a
     * policy notification.
     */
    public void startLocationUpdates() {
        if(updateRequested) {
            Log.d(TAG, "update already on progress");
            return;
        }
        updateRequested = true;
        // With location off, the policy is checked at once without a server update, and that call
        // clears the flag.
        if(!isLocationEnabled()){
            Log.d(TAG, "No need for location updates");
            voipPolicyChangedCallback(false);
            return;
        }
        if (acLocationManager != null) {
            Log.d(TAG, "startLocationUpdates");
            // ACLocationManager returns false only when its client is missing or not connected;
            // then no fix will come to clear the flag, so it is cleared here.
            if (!acLocationManager.startLocationUpdates(handler))
                updateRequested = false;
        }
    }

    public boolean isLocationEnabled() {
        boolean res = false;
        if (acLocationManager != null) {
            res = acLocationManager.isLocationEnabled();
            Log.d(TAG, "isLocationEnabled: " + res);
        }
        return res;
    }

    public boolean lastLocationIsValid() {
        boolean res = false;
        if (acLocationManager != null) {
            res = acLocationManager.lastLocationIsValid();
            Log.d(TAG, "lastLocationIsValid: " + res);
        }
        return res;
    }

    /**
     * Blocks like ACLocationManager.getMccExternal and keeps a copy of the result in the static
     * lastMcc.
     */
    public String getMccExternal() {
        String res = null;
        if (acLocationManager != null) {
            res = acLocationManager.getMccExternal();
            Log.d(TAG, "getMccExternal: " + res);
            lastMcc = res;
        }
        return res;
    }

    public String getMccInternal() {
        String res = null;
        if (acLocationManager != null) {
            res = acLocationManager.getMccInternal();
            Log.d(TAG, "getMccInternal: " + res);
        }
        return res;
    }

    /**
     * Starts a worker only when the cached fix is still valid; a stale or missing fix starts
     * nothing. The worker does not use updateRequested, and since the update request is only
     * posted to the handler, the policy check with a server update can run before any new fix
     * arrives.
     */
    public void updateLocationCheck() {
        Log.d(TAG, "updateLocationCheck");
        if(updateLocationThread == null) {
            if(lastLocationIsValid()){
                Log.d(TAG, "updateLocationThread null");
                updateLocationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        acLocationManager.startLocationUpdates(handler);
                        ConnectionManager.checkVoipPolicy(true);
                        updateLocationThread = null;
                    }
                });
                updateLocationThread.start();
            }
        }
    }
}
