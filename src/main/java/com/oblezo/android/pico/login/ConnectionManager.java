/*
 * Static helpers that classify the current network and decide whether VoIP use is permitted on it.
 * getNetworkType and getConnectionRegisterState map the platform connectivity type to app states.
 * getConnectionPolicyState combines the network with either the locally stored connection policy
 * or the server policy checked by ConnectivityService. checkVoipPolicy takes a country code from
 * location services or from the SIM network operator and matches it against the VoIP rules in the
 * combined login result kept by LoginManager; when no result or no rules are stored, VoIP is
 * allowed. isInHome compares the same kind of code with a stored home value, and isNetworkAllowed
 * limits Wi-Fi by an access point address prefix when home-and-go is enabled.
 */
package com.oblezo.android.pico.login;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    
    /**
     * Each constant carries an int code, and findValue maps a code back to its constant.
     */
    public enum LocalConnectionPolicy {
        NONE(0),
        AUTOMATIC(1),
        WIFI_ONLY(2),
        THIRD_GENARATION_ONLY(3),
        BOTH_NETWORKS(4);
        
        private final int value;

        private LocalConnectionPolicy (int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
        
        /**
         * Linear search over the constants. An unknown code such as 7 falls back to NONE through
         * one recursive call, which always finds NONE, so the result is never null.
         */
        public static LocalConnectionPolicy findValue(int value)
        {
            LocalConnectionPolicy result = null;
            
            for (LocalConnectionPolicy lcp : LocalConnectionPolicy.values())
            {
                if (lcp.value == value)
                {
                    result = lcp;
                    break;
                }
            }
            
            if (result == null)
            {
                result = findValue(LocalConnectionPolicy.NONE.getValue());
            }
            
            return result;
        }
    }
    
    public enum ConnectionState {
        WIFI_NETWORK,
        MOBILE_NETWORK,
        NO_CONNECTION
    }
    
    public enum ConnectionRegisterState {
        SIP_ALG,
        REGISTERED_WIFI,
        REGISTERED_MOBILE_DATA,
        NOT_REGISTERED_WIFI,
        NOT_REGISTERED_MOBILE_DATA,
        NOT_REGISTERED_NO_CONNECTION
    }
    
    public enum ClientActivateState {
        ENABLED,
        DISABLED,
        ENABLED_AND_OFFLINE
    }
    
    /**
     * Only Wi-Fi and mobile types count as connected states; any other connected type gives
     * NO_CONNECTION, the same as being offline.
     */
    public static ConnectionState getNetworkType() {

        ConnectivityManager cm = (ConnectivityManager)
            AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        ConnectionState rvalue;

        if (NetworkUtils.isNetworkConnected(cm)) {
            switch (NetworkUtils.getNetworkTypeAsInt(cm)) {
                case ConnectivityManager.TYPE_WIFI:
                    rvalue = ConnectionState.WIFI_NETWORK;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    rvalue = ConnectionState.MOBILE_NETWORK;
                    break;
                default:
                    rvalue = ConnectionState.NO_CONNECTION;
            }
        } else {
            rvalue = ConnectionState.NO_CONNECTION;
        }

        return rvalue;
    }
    
    /**
     * ENABLED whenever the engine is registered. Otherwise the stored preference separates a
     * client that should stay on while offline from a disabled one.
     */
    public static ClientActivateState getClientActivateState() {

        ClientActivateState rvalue;

        if (MVPhoneCommands.isRegistered()){
            rvalue = ClientActivateState.ENABLED;
        }else{
            if (Prefs.getEnableApllicationOnModeChange()){
                rvalue = ClientActivateState.ENABLED_AND_OFFLINE;
            }else{
                rvalue = ClientActivateState.DISABLED;
            }
        }
        return rvalue;
    }
    
    /**
     * Check if a connection policy is aligned with the local connection policy.
     */
    public static boolean checkLocalConnectionPolicy(LocalConnectionPolicy localConnectionPolicy) {
        // Wi-Fi passes unless the policy is THIRD_GENARATION_ONLY, and mobile passes unless it is
        // WIFI_ONLY, so NONE, AUTOMATIC and BOTH_NETWORKS accept either network. No connection, or
        // any other network type, gives false.
        boolean result = false;

        ConnectivityManager cm =
            (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (NetworkUtils.isNetworkConnected(cm)) {
            switch (NetworkUtils.getNetworkTypeAsInt(cm)) {
                case ConnectivityManager.TYPE_WIFI:
                    if (localConnectionPolicy != LocalConnectionPolicy.THIRD_GENARATION_ONLY) {
                        result = true;
                    }
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    if (localConnectionPolicy != LocalConnectionPolicy.WIFI_ONLY) {
                        result = true;
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    public static boolean isLocalConnectionPolicyEnabled() {
        // Enabled only when a policy is stored and it is not NONE.
        boolean result = false;
        LocalConnectionPolicy localConnectionPolicy = Prefs.getLocalConnectionPolicy();
        if (localConnectionPolicy != null && localConnectionPolicy != LocalConnectionPolicy.NONE) {
            result = true;
        }

        return result;
    }
    
    public static enum ConnectionPolicyState {
        NO_INTERNET,
        COMPETIBLE_WITH_LCP,
        COMPETIBLE_WITH_CMS,
        WIFI_CONN_WITH_THIRD_GENARATION_LCP,
        WIFI_CONN_WITH_THIRD_GENARATION_CMS,
        THIRD_GENARATION_CONN_WITH_WIFI_LCP,
        THIRD_GENARATION_CONN_WITH_WIFI_CMS
    }

    public static ConnectionPolicyState getConnectionPolicyState() {
        // Branches are tried top to bottom and the first match wins. Mismatches are reported
        // separately for the local policy (LCP) and the server policy (CMS): for example, Wi-Fi
        // with a local THIRD_GENARATION_ONLY policy gives WIFI_CONN_WITH_THIRD_GENARATION_LCP.
        // getNetworkType is queried again in each branch, so a network change between those calls
        // can change which branch matches.
        ConnectionPolicyState result;

        if (getNetworkType() == ConnectionState.NO_CONNECTION) {
            result = ConnectionPolicyState.NO_INTERNET;
        } else if (getNetworkType() == ConnectionState.WIFI_NETWORK
                && isLocalConnectionPolicyEnabled()
                && Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.THIRD_GENARATION_ONLY) {
            result = ConnectionPolicyState.WIFI_CONN_WITH_THIRD_GENARATION_LCP;
        } else if (getNetworkType() == ConnectionState.WIFI_NETWORK
                && !isLocalConnectionPolicyEnabled()
                && !ConnectivityService.checkConnectionPolicy((ConnectivityManager)
                        AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            result = ConnectionPolicyState.WIFI_CONN_WITH_THIRD_GENARATION_CMS;
        } else if (getNetworkType() == ConnectionState.MOBILE_NETWORK
                && isLocalConnectionPolicyEnabled()
                && Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.WIFI_ONLY) {
            result = ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_LCP;
        } else if (getNetworkType() == ConnectionState.MOBILE_NETWORK
                && !isLocalConnectionPolicyEnabled()
                && !ConnectivityService.checkConnectionPolicy((ConnectivityManager)
                        AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))) {
            result = ConnectionPolicyState.THIRD_GENARATION_CONN_WITH_WIFI_CMS;
        } else {
            // Reached only when no mismatch branch matched. The policy in effect is checked once
            // more: for example, mobile data with a local BOTH_NETWORKS policy gives
            // COMPETIBLE_WITH_LCP, and a failed check is reported as NO_INTERNET.
            if (isLocalConnectionPolicyEnabled()) {
                if (checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                    result = ConnectionPolicyState.COMPETIBLE_WITH_LCP;
                } else {
                    result = ConnectionPolicyState.NO_INTERNET;
                }
            } else {
                ConnectivityManager cm =
                    (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (ConnectivityService.checkConnectionPolicy(cm)) {
                    result = ConnectionPolicyState.COMPETIBLE_WITH_CMS;
                } else {
                    result = ConnectionPolicyState.NO_INTERNET;
                }
            }
        }
        return result;
    }

    public static ConnectionRegisterState getConnectionRegisterState(boolean isPush) {
        // The SIP ALG flag overrides everything else. isPush makes an unregistered engine count as
        // registered, so a push-started session reports REGISTERED_WIFI or REGISTERED_MOBILE_DATA.
        // Without a Wi-Fi or mobile network the result is NOT_REGISTERED_NO_CONNECTION whatever
        // the registration state.
        ConnectionRegisterState rvalue;

        if (MVPhoneCommands.isSipAlgNetwork) {
            rvalue = ConnectionRegisterState.SIP_ALG;
        } else {
            ConnectivityManager cm =
                (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean notRegistered = !MVPhoneCommands.isRegistered() && !isPush;

            switch (NetworkUtils.getNetworkType(cm)) {
                case WIFI_NETWORK:
                    rvalue = notRegistered ? ConnectionRegisterState.NOT_REGISTERED_WIFI
                                           : ConnectionRegisterState.REGISTERED_WIFI;
                    break;
                case MOBILE_NETWORK:
                    rvalue = notRegistered ? ConnectionRegisterState.NOT_REGISTERED_MOBILE_DATA
                                           : ConnectionRegisterState.REGISTERED_MOBILE_DATA;
                    break;
                default:
                    rvalue = ConnectionRegisterState.NOT_REGISTERED_NO_CONNECTION;
            }
        }

        return rvalue;
    }
    
    public static String getMCC() {

        // The operator string is the MCC followed by the MNC, so the first three characters are
        // taken: "42501" gives "425". A null operator, or one shorter than 4 characters, gives an
        // empty string, never null.
        TelephonyManager tel = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();

        String mcc = "";
        if (networkOperator != null) {
            if (networkOperator.length() >= 4) {
                mcc = networkOperator.substring(0, 3);
            }
        }
        
        return mcc;
    }
    
    public static String getMNC() {

        // Everything after the first three characters is taken: "42501" gives "01". The same null
        // and length rules as getMCC give an empty string.
        TelephonyManager tel = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tel.getNetworkOperator();

        String mnc = "";
        if (networkOperator != null) {
            if (networkOperator.length() >= 4) {
                mnc = networkOperator.substring(3);
            }
        }

        return mnc;
    }
    
    public static enum VoipPolicyResult {
        ALLOWED,
        NOT_ALLOWED,
        LOCATION_SERVICE_DISABLED
    }
    
    public static VoipPolicyResult checkVoipPolicy() {
        // Uses the internal location code rather than the external one.
        return checkVoipPolicy(false);
    }
    /**
     * Takes the CMS login reply result and checks what is the VOIP policy of this user on this network.
     * 
     * Please Note:
     *  For networks that can't be encoded to mcc and mnc the SIM MCC and MNC will be used.
     */
    public static VoipPolicyResult checkVoipPolicy(boolean allowCMMS) {
        // Location services are consulted only when the resource flag enables them; otherwise only
        // the SIM network operator is used.
        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
            return checkVoipPolicyByLocationServices(allowCMMS);
        } else {
            return checkVoipPolicyBySim();
        }
    }

    private static VoipPolicyResult checkVoipPolicyByLocationServices(boolean allowCMMS) {
        // allowCMMS chooses the external location code over the internal one. A null code falls
        // back to the SIM check with "NOT_FOUND", and "NO_COUNTRY_FOUND" is allowed without
        // consulting any rule. Otherwise the network code is passed as "*", so only rules with MCC
        // "*", or with this MCC and MNC "*", can match.
        VoipPolicyResult result;
        
        if (!ACLocationManagerWrapper.getInstance().isLocationEnabled()) {
            result = checkVoipPolicyBySim();
        } else {
            String mcc = allowCMMS ? ACLocationManagerWrapper.getInstance().getMccExternal() :
                ACLocationManagerWrapper.getInstance().getMccInternal();
            if (mcc == null) {
                Log.d(TAG, "Mcc is null - checking SIM Mcc");
                result = checkVoipPolicyBySim("NOT_FOUND");
            } else if ("NO_COUNTRY_FOUND".equals(mcc)) {
                result = VoipPolicyResult.ALLOWED;
            } else  {
                String mnc = "*";
                boolean res = checkVoipPolicyByMcc(mcc, mnc);
                result = res ? VoipPolicyResult.ALLOWED : VoipPolicyResult.NOT_ALLOWED;
            }
        }
        
        return result;
    }
    
    
    private static VoipPolicyResult checkVoipPolicyBySim() {
        return checkVoipPolicyBySim(null);
    }

    private static VoipPolicyResult checkVoipPolicyBySim(String mcc) {
        // The operator MCC wins unless it fails the numeric test. getMCC returns an empty string
        // when the operator is unavailable, and that fails, so the supplied value is used instead:
        // an empty operator with "NOT_FOUND" supplied checks the rules against "NOT_FOUND". The
        // MNC always comes from the operator.
        String newMcc = ConnectionManager.getMCC();

        if (newMcc == null) {
            Log.d(TAG, "MCC not found - use supplied MCC: " + mcc);
            newMcc = mcc;
        } else {
            if (!isNumeric(newMcc)) {
                Log.d(TAG, "MCC not null, new MCC is: {" + newMcc + "} susupplied MCC: " + mcc);
                newMcc = mcc;
            }
        }
        String mnc = ConnectionManager.getMNC();

        boolean res = checkVoipPolicyByMcc(newMcc, mnc);
        return res ? VoipPolicyResult.ALLOWED : VoipPolicyResult.NOT_ALLOWED;

    }

    private static boolean checkVoipPolicyByMcc(String mcc, String mnc) {
        boolean result = true;

        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            if (clrw.getAcc() != null) {
                if (clrw.getAcc().getVpr() != null) {
                    Log.d(TAG, "------------------------------");
                    Log.d(TAG, "network mcc = " + mcc);
                    Log.d(TAG, "network mnc = " + mnc);
                    Log.d(TAG, "------------------------------");
                    ConnectivityManager cm = (ConnectivityManager)AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        if (cm.getActiveNetworkInfo() != null) {
                            int networkType = NetworkUtils.getNetworkTypeAsInt(cm);
                            int i = 1;
                            for (BClientVoipPolicyRule rule : clrw.getAcc().getVpr()) {
                                Log.d(TAG, "------------- rule: " + i + "-----------------");
                                Log.d(TAG, "rule mcc = " + rule.getMcc());
                                Log.d(TAG, "rule mnc = " + rule.getMnc());
                                Log.d(TAG, "rule wifi  = " + rule.getWifi());
                                Log.d(TAG, "rule mobile = " + rule.getMobileData());
                                Log.d(TAG, "------------------------------");
                                i++;
                                if (rule.getMcc() != null) {
                                    if (rule.getMcc().equals("*")) {
                                        return checkVoipRule(networkType, rule.getWifi(), rule.getMobileData());
                                    } else if (rule.getMcc().equals(mcc)) {
                                        if (rule.getMnc() != null) {
                                            if (rule.getMnc().equals("*")) {
                                                return checkVoipRule(networkType, rule.getWifi(), rule.getMobileData());
                                            } else if (rule.getMnc().equals(mnc)) {
                                                return checkVoipRule(networkType, rule.getWifi(), rule.getMobileData());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
    

    public static boolean isNumeric(String str) {
        // Any text that Double.parseDouble accepts counts as numeric, so "1e3" and "NaN" pass as
        // well as "425".
        boolean result = false;
        try {
            Double.parseDouble(str);
            result = true;
        } catch (NumberFormatException e) {
            result = false;
        }
        return result;
    }

    private static boolean checkVoipRule(int networkType, int wifi, int mobileData) {

        // A zero flag blocks only its own network type and any nonzero value allows it; network
        // types other than Wi-Fi and mobile are always allowed.
        boolean result = true;

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            if (wifi == 0) {
                result = false;
            }
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            if (mobileData == 0) {
                result = false;
            }
        }

        return result;
    }
    
    /**
     * Check if the user is in home by its MCC. 
     * 
     * @return true, if the user is in home. false otherwise.
     */
    public static boolean isInHome() {
        // With no stored home code the user always counts as home.
        String homeCountryMCC = Prefs2.getString(Prefs2.PF.HOME_COUNTRY_MCC);
        Log.d("BBB", "homeMcc from prefs = " + homeCountryMCC);
    
        // The internal location code is used when enabled and available, otherwise the SIM
        // operator code. An empty operator string never equals a stored code, so in that case the
        // user is not home.
        String mcc = null;
        if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
            mcc = ACLocationManagerWrapper.getInstance().getMccInternal();
        }
        
        if (mcc == null) {
            mcc = ConnectionManager.getMCC();
        }
        
        Log.d("BBB", "homeMcc from network = " + mcc);
        boolean isInHome = false;
        if (homeCountryMCC == null) {
            isInHome = true;
        } else {
            if (homeCountryMCC.equals(mcc)) {
                isInHome = true;
            }
        }
        return isInHome;
    }
    
    /**
     * Check if home and go is enabled for the current user, and if the current network
     * has a MAC address that is allowed according to the restrictions specified in CMS.
     * If so, return true. Otherwise return false.
     * 
     * @param cm connectivity manager used to find the current network type
     */
    public static boolean isNetworkAllowed(ConnectivityManager cm) {
        // Starts as allowed and can only become false while home-and-go is enabled.
        boolean isNetworkAllowed = true; 
        // This code is relevant if and only if HomeAndGo is enabled for this user 
        if (Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED)) {

            String macAddressPrefixRestriction = CmsAttributeWrapper.getInstance()
                    .getString(CmsCmmsAttribute.HOME_AND_GO_MAC_ADDRESS);
            // The server attribute takes priority, and the resource value is used when the
            // attribute is null or empty.
            if (macAddressPrefixRestriction == null || macAddressPrefixRestriction.equals("")) {
                macAddressPrefixRestriction = AndroidAdapter.getContext().getString(
                        R.string.wifi_network_registration_restriction_per_mac_address);
            }

            boolean isMacAddressRestrictionSet =
                    macAddressPrefixRestriction != null && !macAddressPrefixRestriction.equals("");

            if (isMacAddressRestrictionSet) {
                // In case not in a Wi-Fi connection - return true only if MAC address restriction is not set
                if (NetworkUtils.getNetworkTypeAsInt(cm) == ConnectivityManager.TYPE_WIFI) {

                    // check current MAC address against macAddressRestriction
                    WifiManager wm = (WifiManager) AndroidAdapter.getContext().getSystemService(Context.WIFI_SERVICE);
                    // The BSSID is the access point's MAC address. It is compared as a prefix,
                    // ignoring case: a restriction of "AA:BB" allows "aa:bb:cc:dd:ee:ff". A null
                    // BSSID denies access.
                    String currentMacAddress = wm.getConnectionInfo().getBSSID();
                    Log.d(TAG, "Current MAC address: " + currentMacAddress);
                    isNetworkAllowed =
                            currentMacAddress != null
                            && currentMacAddress.toLowerCase().startsWith(macAddressPrefixRestriction.toLowerCase());
                } else {
                    // Not in a WiFi connection but MAC address restriction is set
                    // --> return false
                    isNetworkAllowed = false;
                }
            } else {
                // The MAC address restriction is not set --> return true
            }
            Log.d(TAG, "connection changed isNetworkAllowed: " + isNetworkAllowed);
        } else {
            // Do not check MAC address - home-and-go is not active for this
            // user
        }
        return isNetworkAllowed;
    }
}
