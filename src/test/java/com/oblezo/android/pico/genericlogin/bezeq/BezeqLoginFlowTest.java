package com.oblezo.android.pico.genericlogin.bezeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.fenrirel.brilliant.com.bd.BrandApp;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.login.ShadowSaxXml;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The provider login of values-mcc904 from the app's start, against the CMS replacement
 * (stubs/cms-server) on the address the resources name (127.0.0.1:8080): the screen for an
 * existing user, the UUID the code asks for (empty is refused with its own dialog), the combined
 * login under that UUID, the terms, then the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = BrandApp.class, qualifiers = "mcc904",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class BezeqLoginFlowTest {

    private Process server;
    private Activity login;

    @Before
    public void startServer() throws Exception {
        // The app keeps its resources and its login in statics; this test starts as a fresh install.
        PhApp.customResource = null;
        LoginManager.setClrw(null);
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/cms-server/CmsServer.java", "--port", "8080").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        assertTrue("CMS replacement did not start: " + first, first != null && first.startsWith("CMS server replacement listening on "));
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @After
    public void stopServer() throws Exception {
        server.destroy();
        server.waitFor(10, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean shows(int id) {
        return login.findViewById(id) != null && login.findViewById(id).isShown();
    }

    private AlertDialog dialogSaying(int message) throws InterruptedException {
        String text = login.getString(message);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && shadowOf(d).getMessage().toString().startsWith(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signsInWithTheUuidAndReachesTheMainTabs() throws Exception {
        // The user grants what the app asks for at start.
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(BezeqLoginActivity.class.getName(), next[0].getComponent().getClassName());
        login = Robolectric.buildActivity(BezeqLoginActivity.class, next[0]).setup().get();

        // Token and language file from the server, then the new / existing user screen.
        await(() -> shows(R.id.bezeq_login_existing_user_Button));
        login.findViewById(R.id.bezeq_login_existing_user_Button).performClick();
        await(() -> shows(R.id.bezeq_loginBtn));

        login.findViewById(R.id.bezeq_loginBtn).performClick();
        press(dialogSaying(R.string.missing_settings_message));

        // The replacement's user 1001 has the UUID "uuid-1001".
        type(R.id.bezeq_uuid_ET, "uuid-1001");
        login.findViewById(R.id.bezeq_loginBtn).performClick();
        await(() -> shows(R.id.upcdialog_btn2));
        assertNotNull(LoginManager.getClrw());

        login.findViewById(R.id.upcdialog_btn2).performClick();
        next[0] = null;
        await(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(PicoStartTab.class.getName(), next[0].getComponent().getClassName());
    }
}
