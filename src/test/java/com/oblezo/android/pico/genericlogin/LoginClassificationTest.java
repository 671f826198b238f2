package com.oblezo.android.pico.genericlogin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTTutorialActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.paltel.CMMSLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The vendor string of the resources picks the login screen the app starts with: the mcc901..907
 * resource sets name UPC, PEERLESS, GVT, bezeq, PALTEL, SBB and PELEPHONE, the default names none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LoginClassificationTest {

    /**
     * The qualifiers are set before init, so the adapter takes the vendor of the resource set just
     * selected.
     */
    private Class<?> loginActivity(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        return LoginClassification.getLoginActivity();
    }

    @Test
    public void vendorSelectsTheLoginFlow() {
        // mcc310 has no resource set of its own, so the default resources apply and name no
        // vendor.
        assertEquals(GenericLoginActivity.class, loginActivity("mcc310"));
        assertEquals(UPCLoginActivity.class, loginActivity("mcc901"));
        assertEquals(PeerlessLoginActivity.class, loginActivity("mcc902"));
        // GVT starts with its tutorial rather than a login screen.
        assertEquals(GVTTutorialActivity.class, loginActivity("mcc903"));
        assertEquals(BezeqLoginActivity.class, loginActivity("mcc904"));
        // PALTEL starts the CMMS login.
        assertEquals(CMMSLoginActivity.class, loginActivity("mcc905"));
        assertEquals(SBBLoginActivity.class, loginActivity("mcc906"));
        assertEquals(PelephoneLoginActivity.class, loginActivity("mcc907"));
    }

    @Test
    public void vendorMatchIgnoresCaseAndUnknownFallsBackToGeneric() {
        // Names match in any case, and an unknown name gives the generic client rather than no
        // value.
        assertEquals(LoginClassification.LoginBrandingType.BEZEQ, LoginClassification.LoginBrandingType.findValue("BEZEQ"));
        assertEquals(LoginClassification.LoginBrandingType.UPC_CLIENT, LoginClassification.LoginBrandingType.findValue("upc"));
        assertEquals(LoginClassification.LoginBrandingType.GENERIC_CLIENT, LoginClassification.LoginBrandingType.findValue("other"));
    }
}
