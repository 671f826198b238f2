package com.oblezo.android.pico.genericlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginFlow;
import com.oblezo.android.pico.login.LoginManager;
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
 * The generic login (no vendor) from the app's start against the CMS replacement on the address
 * the resources name (127.0.0.1:8080, CMS 7): a name without a domain and a wrong password show
 * the code's own errors, the right ones go through the terms and activation to the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class,
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class GenericLoginFlowTest {

    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        flow.startServer("stubs/cms-server/CmsServer.java", "CMS server replacement listening on ",
                "--port", "8080", "--user", "alice:secret:+15550002001");
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    @Test
    public void signsInWithNameAtDomainAndReachesTheMainTabs() throws Exception {
        flow.startApp(GenericLoginActivity.class);
        // Token and language file from the server, then the login screen.
        LoginFlow.await(() -> flow.shows(R.id.upc_loginBtn));

        // A name without a domain is refused by the code's own pattern check, not by the server.
        flow.type(R.id.upc_usernameET, "alice");
        flow.type(R.id.upc_passwordET, "secret");
        flow.click(R.id.upc_loginBtn);
        LoginFlow.press(flow.dialogSaying(R.string.invalid_username_pattern_message));

        // With the domain the name passes the check, and the wrong password is refused by the
        // server.
        flow.type(R.id.upc_usernameET, "alice@127.0.0.1");
        flow.type(R.id.upc_passwordET, "wrong");
        flow.click(R.id.upc_loginBtn);
        LoginFlow.press(flow.dialogSaying(R.string.wrong_credentials_message));

        flow.type(R.id.upc_passwordET, "secret");
        flow.click(R.id.upc_loginBtn);
        // The terms, then activation and the combined login.
        flow.click(R.id.upcdialog_btn2);
        // The main tabs are the next screen started.
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
        // A completed login leaves its result in the login manager.
        assertNotNull(LoginManager.getClrw());
    }
}
