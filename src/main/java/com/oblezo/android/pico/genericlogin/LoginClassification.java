/*
 * Picks the login screen for the build's branding. It reads the vendor string from the app's
 * resources, maps it to a LoginBrandingType and then to the activity class that should open first.
 * When the vendor matches no known brand, it falls back to the generic login. The file also
 * declares LoginMethod, the set of ways a login can be performed.
 */
package com.oblezo.android.pico.genericlogin;

import android.content.Context;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTTutorialActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.mvutil.Log;

public class LoginClassification {

    private static final String TAG = "LoginClassification";

    /**
     * Needs AndroidAdapter to hold a context already, since the vendor string is read through it;
     * the chosen brand is logged on every call.
     */
    public static LoginBrandingType getLoginBrandingType() {
        Context mContext = AndroidAdapter.getContext();

        String vendor = mContext.getString(R.string.vendor);

        LoginBrandingType branding = LoginBrandingType.findValue(vendor);

        Log.d(TAG, branding.toString());

        return branding;
    }

    /**
     * The initial GenericLoginActivity value is needed because Java requires a definitely assigned
     * result. The switch has a case for each of the eight enum constants, so every brand ends in
     * its own branch.
     */
    public static Class<?> getLoginActivity() {

        Class<?> loginActivity = GenericLoginActivity.class;

        LoginBrandingType branding = getLoginBrandingType();

        switch (branding) {
            case GENERIC_CLIENT:
                loginActivity = GenericLoginActivity.class;
                break;
            case GVT_CLIENT:
                loginActivity = GVTTutorialActivity.class;
                break;
            case UPC_CLIENT:
                loginActivity = UPCLoginActivity.class;
                break;
            case PALTEL_CLIENT:
                loginActivity = CMMSLoginActivity.class;
                break;
            case SBB:
                loginActivity = SBBLoginActivity.class;
                break;
            case BEZEQ:
                loginActivity = BezeqLoginActivity.class;
                break;
            case PELEPHONE_CLIENT:
                loginActivity = PelephoneLoginActivity.class;
                break;
            case PEERLESS:
                loginActivity = PeerlessLoginActivity.class;
                break;
        }

        return loginActivity;
    }

    /**
     * Each constant carries the vendor string that selects it. GENERIC_CLIENT is also the fallback
     * that findValue returns.
     */
    public enum LoginBrandingType {
        GENERIC_CLIENT(""), UPC_CLIENT("UPC"), PEERLESS("PEERLESS"), GVT_CLIENT("GVT"), BEZEQ("bezeq"), PALTEL_CLIENT(
                "PALTEL"), SBB("SBB"), PELEPHONE_CLIENT("PELEPHONE");

        private final String value;

        LoginBrandingType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Both sides are lowercased, so the match ignores case: "Bezeq" and "BEZEQ" both give
         * BEZEQ, and "upc" gives UPC_CLIENT. The value passed in must be non-null, because
         * toLowerCase is called on it. If nothing matches, the GENERIC_CLIENT preset is kept.
         */
        public static LoginBrandingType findValue(String value) {
            LoginBrandingType result = GENERIC_CLIENT;
            for (LoginBrandingType type : values()) {
                if (type.getValue().toLowerCase().equals(value.toLowerCase())) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * LoginHandler sets LoginManager.loginMethod to UPC_LOGIN after a combined login returns a
     * result.
     */
    public enum LoginMethod {
        PICO_LOGIN, UPC_LOGIN, PUSH_LOGIN, SILENT_LOGIN, OFFLINE_LOGIN, RELOAD_CONFIGURATION
    }
}
