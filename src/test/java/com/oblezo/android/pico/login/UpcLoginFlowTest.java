package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The UPC login from the app's start with the vendor of values-mcc901, against the CMS replacement
 * on the address the resources name (127.0.0.1:8080, CMS 7): the country the server offers, then
 * user and password (an empty password and a wrong one show the code's own errors), the terms,
 * activation and the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc901",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class UpcLoginFlowTest {

    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        // The user given here must match the name and password typed below ("bob", "secret").
        flow.startServer("stubs/cms-server/CmsServer.java", "CMS server replacement listening on ",
                "--port", "8080", "--user", "bob:secret:+15550002002");
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    @Test
    public void choosesTheCountrySignsInAndReachesTheMainTabs() throws Exception {
        flow.startApp(UPCCountrySelection.class);
        flow.click(R.id.upc_country_select_next_button);
        ListView countries = (ListView) flow.login.findViewById(R.id.upc_select_your_country_lv);
        // The adapter is filled only after the server answers; before that there is no item 0 to
        // click.
        LoginFlow.await(() -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0);
        shadowOf(countries).performItemClick(0);
        flow.click(R.id.upc_country_selected_confirm_button);
        // Robolectric does not launch the started activity. The test builds it from the intent and
        // makes it the flow's screen.
        android.content.Intent next = LoginFlow.nextStarted();
        assertEquals(UPCLoginActivity.class.getName(), next.getComponent().getClassName());
        flow.login = Robolectric.buildActivity(UPCLoginActivity.class, next).setup().get();
        // the login form replaces the splash once the strings are in
        LoginFlow.await(() -> flow.login.findViewById(R.id.upc_usernameET) != null);

        flow.type(R.id.upc_usernameET, "bob");
        flow.click(R.id.upc_loginBtn);
        // The password is still empty, so the app's own check shows this dialog.
        LoginFlow.press(flow.dialogSaying(R.string.missing_settings_message));

        flow.type(R.id.upc_passwordET, "wrong");
        flow.click(R.id.upc_loginBtn);
        LoginFlow.press(flow.dialogSaying(R.string.wrong_credentials_message));

        flow.type(R.id.upc_passwordET, "secret");
        flow.click(R.id.upc_loginBtn);
        // Carries on past the terms; the main tabs are started only after this.
        flow.click(R.id.upcdialog_btn2);
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
        // The login leaves its result in LoginManager's static, which startServer clears before
        // each test.
        assertNotNull(LoginManager.getClrw());
    }
}
