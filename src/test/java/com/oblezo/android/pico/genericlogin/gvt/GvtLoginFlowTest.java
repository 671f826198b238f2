package com.oblezo.android.pico.genericlogin.gvt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The GVT login from the app's start with the vendor of values-mcc903, against the CMS replacement
 * on the address the resources name (127.0.0.1:8080, CMS 8): the terms, the operator's OAuth
 * portal (which cannot be had: the test gives its web view the portal's final redirect with the
 * access token the replacement knows for user 1001), the number the server returns, the user's
 * data (a wrong e-mail shows the code's own error), then the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc903",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class GvtLoginFlowTest {

    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        flow.startServer("stubs/cms-server/CmsServer.java", "CMS server replacement listening on ", "--port", "8080");
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    // Started screens are not run on their own, so each one is built from the intent the previous
    // screen started, after checking that it names the expected screen.
    private <T extends Activity> T open(Class<T> screen) throws InterruptedException {
        Intent next = LoginFlow.nextStarted();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void acceptsTheTermsTakesThePortalTokenAndReachesTheMainTabs() throws Exception {
        flow.startApp(GVTTutorialActivity.class);
        // The login screen is kept because the flow drives it again once the portal returns.
        GVTLoginActivity login = open(GVTLoginActivity.class);

        // Token, number manipulation and language files, then the check of the user.
        GVTCheckUserActivity checkUser = open(GVTCheckUserActivity.class);
        checkUser.findViewById(R.id.gvt_phone_number_selection_continue_button).performClick();
        Intent terms = LoginFlow.nextStarted();
        GVTDialogActivity dialog = Robolectric.buildActivity(GVTDialogActivity.class, terms).setup().get();
        dialog.findViewById(R.id.gvt_dialog_button_1).performClick();
        // The dialog's result is not delivered by itself, so it is handed to the check screen that
        // started it.
        shadowOf(checkUser).receiveResult(terms, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        GVTPortalActivity portal = open(GVTPortalActivity.class);
        WebView web = (WebView) portal.findViewById(R.id.gvt_portal_webview);
        // The portal cannot be reached, so the web view is given the portal's final redirect,
        // carrying the token the replacement knows for user 1001.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                GVTPortalActivity.REDIRECT_URL_ACCESS_VALUE + "?access_token=access-1001");

        // From here on the flow clicks and types on the login screen.
        flow.login = login;
        flow.click(R.id.gvt_phone_number_selection_continue_button);
        LoginFlow.await(() -> flow.shows(R.id.gvt_user_data_collection_continue_button));
        // "no-email" has no @, and the code rejects it with its own dialog before anything reaches
        // the server.
        flow.type(R.id.gvt_user_data_email, "no-email");
        flow.click(R.id.gvt_user_data_collection_continue_button);
        LoginFlow.press(flow.dialogSaying(R.string.gvt_user_data_collection_popUp_message_wrong_email));

        flow.type(R.id.gvt_user_data_email, "user@example.test");
        flow.click(R.id.gvt_user_data_collection_continue_button);
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
    }
}
