package com.oblezo.android.pico.pelephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginFlow;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.login.ShadowSaxXml;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Pelephone (CMMS) login from the app's start with the vendor of values-mcc907, against the
 * CMMS replacement on the address the resources name (127.0.0.1:8090): welcome, the number (one
 * too short for the resources' country is refused by the code), the code the server "sends" (the
 * last four digits, a wrong one shows the server's error), the terms popup, then the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc907",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class PelephoneLoginFlowTest {

    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        flow.startServer("stubs/cmms-server/CmmsServer.java", "CMMS replacement listening on ",
                "--host", "127.0.0.1", "--port", "8090");
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    @Test
    public void validatesTheNumberSignsUpAcceptsTheTermsAndReachesTheMainTabs() throws Exception {
        flow.startApp(PelephoneLoginActivity.class);

        flow.click(R.id.continue_btn);
        flow.type(R.id.paltel_number_et, "5550123");
        flow.click(R.id.validate_btn);
        LoginFlow.press(flow.dialogSaying(R.string.validation_number_error_body));

        flow.type(R.id.paltel_number_et, "2015550123");
        flow.click(R.id.validate_btn);
        LoginFlow.press(flow.dialogSaying(R.string.paltel_sms_message));

        flow.type(R.id.signup_et, "9999");
        flow.click(R.id.signup_btn);
        LoginFlow.press(flow.dialogSaying(R.string.paltel_error_validatuion_code_incorrect));

        flow.type(R.id.signup_et, "0123");
        flow.click(R.id.signup_btn);
        flow.click(R.id.pelephone_tc_btn);
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
    }

    @Test
    public void signupErrorThirteenOutsideThePortalShowsTheErrorWithoutHoldingTheScreen() throws Exception {
        PelephoneLoginActivity login = flow.startApp(PelephoneLoginActivity.class);
        long start = System.currentTimeMillis();
        login.onSignupResult(null, PaltelLoginGuiListener.ResultState.FAILURE, 13);
        assertTrue(System.currentTimeMillis() - start < 2000);
        // 5 s later a signup that did not come from the portal is not retried: the error shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        flow.dialogSaying(R.string.pelephone_portal_error_message);
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void startsWhereCmmsIsOff() {
        Robolectric.buildActivity(PelephoneLoginActivity.class).setup();
    }
}
