package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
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
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.login.ShadowSaxXml;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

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
 * The Paltel (CMMS) login from the app's start with the vendor of values-mcc905, against the CMMS
 * replacement (stubs/cmms-server) on the address the resources name (127.0.0.1:8090): terms,
 * validation of the number, the code the server "sends" (the last four digits), with the errors
 * the code shows for an empty field and a wrong code on the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = BrandApp.class, qualifiers = "mcc905",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class CmmsLoginFlowTest {

    private Process server;
    private Activity login;

    @Before
    public void startServer() throws Exception {
        // The app keeps its resources and its login in statics; this test starts as a fresh install.
        PhApp.customResource = null;
        LoginManager.setClrw(null);
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/cmms-server/CmmsServer.java", "--host", "127.0.0.1", "--port", "8090").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        assertTrue("CMMS replacement did not start: " + first, first != null && first.startsWith("CMMS replacement listening on "));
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
    public void validatesTheNumberAndSignsUpWithTheSentCode() throws Exception {
        // The user grants what the app asks for at start.
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        // The domain the CMMS replacement serves; the resources' default names the CMS host.
        Prefs.setDomain("cmms.test");

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Intent started = next[0];
        assertEquals(CMMSLoginActivity.class.getName(), started.getComponent().getClassName());
        login = Robolectric.buildActivity(CMMSLoginActivity.class, started).setup().get();

        // Language file from the server, then the terms.
        await(() -> shows(R.id.upcdialog_btn2));
        login.findViewById(R.id.upcdialog_btn2).performClick();
        await(() -> shows(R.id.validate_btn));

        type(R.id.novocom_number_et, "10505551234");
        type(R.id.mobile_number_et, "0505551234");
        type(R.id.paltel_email_et, "user@cmms.test");
        login.findViewById(R.id.validate_btn).performClick();
        press(dialogSaying(R.string.empty_fields_body));

        type(R.id.mobile_pass_key_et, "key");
        login.findViewById(R.id.validate_btn).performClick();
        press(dialogSaying(R.string.paltel_sms_message));
        await(() -> shows(R.id.signup_btn));

        type(R.id.signup_et, "9999");
        login.findViewById(R.id.signup_btn).performClick();
        press(dialogSaying(R.string.paltel_error_validatuion_code_incorrect));

        type(R.id.signup_et, "1234");
        login.findViewById(R.id.signup_btn).performClick();
        await(() -> Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN));
    }
}
