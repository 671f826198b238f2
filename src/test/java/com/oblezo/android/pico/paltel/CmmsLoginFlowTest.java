package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;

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
 * The Paltel (CMMS) login from the app's start with the vendor of values-mcc905, against the CMMS
 * replacement (stubs/cmms-server) on the address the resources name (127.0.0.1:8090): terms,
 * validation of the number, the code the server "sends" (the last four digits), with the errors
 * the code shows for an empty field and a wrong code on the way, then the login and the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc905",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class CmmsLoginFlowTest {

    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        // Port 8090 is shared with the other CMMS tests; startServer's retries wait for a run that
        // holds it.
        flow.startServer("stubs/cmms-server/CmmsServer.java", "CMMS replacement listening on ",
                "--host", "127.0.0.1", "--port", "8090");
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    @Test
    public void validatesTheNumberSignsUpWithTheSentCodeAndReachesTheMainTabs() throws Exception {
        flow.startApp(CMMSLoginActivity.class);

        // Language file from the server, then the terms.
        flow.click(R.id.upcdialog_btn2);

        // The pass key is left empty, so the first validation fails on an empty field without
        // reaching the server.
        flow.type(R.id.novocom_number_et, "10505551234");
        flow.type(R.id.mobile_number_et, "0505551234");
        flow.type(R.id.paltel_email_et, "user@cmms.test");
        flow.click(R.id.validate_btn);
        LoginFlow.press(flow.dialogSaying(R.string.empty_fields_body));

        flow.type(R.id.mobile_pass_key_et, "key");
        flow.click(R.id.validate_btn);
        // With the key filled, the server accepts and the app announces the SMS code.
        LoginFlow.press(flow.dialogSaying(R.string.paltel_sms_message));

        LoginFlow.await(() -> flow.shows(R.id.signup_btn));
        // 9999 is not the last four digits of 0505551234, so the server refuses it. 1234 is
        // accepted below.
        flow.type(R.id.signup_et, "9999");
        flow.click(R.id.signup_btn);
        LoginFlow.press(flow.dialogSaying(R.string.paltel_error_validatuion_code_incorrect));

        flow.type(R.id.signup_et, "1234");
        flow.click(R.id.signup_btn);
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
    }
}
