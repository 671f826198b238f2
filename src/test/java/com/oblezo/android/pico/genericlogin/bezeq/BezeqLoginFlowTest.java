package com.oblezo.android.pico.genericlogin.bezeq;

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
 * The provider login of values-mcc904 from the app's start, against the CMS replacement
 * (stubs/cms-server) on the address the resources name (127.0.0.1:8080): the screen for an
 * existing user, the UUID the code asks for (empty is refused with its own dialog), the combined
 * login under that UUID, the terms, then the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc904",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class BezeqLoginFlowTest {

    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        // No user is passed here; the flow uses the replacement's own user 1001.
        flow.startServer("stubs/cms-server/CmsServer.java", "CMS server replacement listening on ", "--port", "8080");
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    @Test
    public void signsInWithTheUuidAndReachesTheMainTabs() throws Exception {
        flow.startApp(BezeqLoginActivity.class);

        // Token and language file from the server, then the new / existing user screen.
        flow.click(R.id.bezeq_login_existing_user_Button);
        // With the UUID field still empty the code refuses the login with its own dialog before
        // anything is sent.
        flow.click(R.id.bezeq_loginBtn);
        LoginFlow.press(flow.dialogSaying(R.string.missing_settings_message));

        // The replacement's user 1001 has the UUID "uuid-1001".
        flow.type(R.id.bezeq_uuid_ET, "uuid-1001");
        flow.click(R.id.bezeq_loginBtn);
        // The second button of the terms dialog accepts them.
        flow.click(R.id.upcdialog_btn2);
        // The login result must be stored before the main tabs start.
        assertNotNull(LoginManager.getClrw());
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
    }
}
