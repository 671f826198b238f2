package com.oblezo.android.pico.login.sbb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginFlow;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.login.ShadowSaxXml;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SBB (CMMS) login from the app's start with the vendor of values-mcc906, against the CMMS
 * replacement on the address the resources name (127.0.0.1:8090): the domain the server lists,
 * user, password and a mobile number (one that is no number for the domain's country is refused
 * by the code), the code the server "sends" (the last four digits), the terms, then the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc906",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class SbbLoginFlowTest {

    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        // The same port as the other CMMS tests; startServer's retries make a concurrent run wait.
        flow.startServer("stubs/cmms-server/CmmsServer.java", "CMMS replacement listening on ",
                "--host", "127.0.0.1", "--port", "8090");
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    @Test
    public void choosesTheDomainValidatesSignsUpAndReachesTheMainTabs() throws Exception {
        flow.startApp(SBBLoginActivity.class);

        LoginFlow.await(() -> flow.shows(R.id.sbb_domain_list_view));
        // Item 0 is the first domain the server lists. Its country decides the dial code asserted
        // below.
        shadowOf((ListView) flow.login.findViewById(R.id.sbb_domain_list_view)).performItemClick(0);
        flow.click(R.id.sbb_domain_selected_confirm_button);

        LoginFlow.await(() -> flow.shows(R.id.sbb_login_confirm_button));
        // the domain's country (IL) gives the number field its dial code
        assertEquals("+972", ((EditText) flow.login.findViewById(R.id.sbb_login_phone_number_value_et)).getText().toString());
        flow.type(R.id.sbb_sbb_login_username_value_et, "user");
        flow.type(R.id.sbb_login_pass_value_et, "secret");
        // The dial code plus three digits is too short for the country, so the app's check refuses
        // it.
        flow.type(R.id.sbb_login_phone_number_value_et, "+972123");
        flow.click(R.id.sbb_login_confirm_button);
        LoginFlow.press(flow.dialogSaying(R.string.validation_number_error_body));

        // A full-length number. The server's code is its last four digits, 1234.
        flow.type(R.id.sbb_login_phone_number_value_et, "+972505551234");
        flow.click(R.id.sbb_login_confirm_button);
        LoginFlow.await(() -> flow.shows(R.id.sbb_signup_confirm_button));
        flow.type(R.id.sbb_signup_input_et, "1234");
        flow.click(R.id.sbb_signup_confirm_button);
        // The terms come last, and only accepting them starts the main tabs.
        flow.click(R.id.sbb_tc_confirm_button);
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
    }
}
