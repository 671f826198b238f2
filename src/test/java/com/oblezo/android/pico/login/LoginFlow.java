package com.oblezo.android.pico.login;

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

import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The steps the login flow tests share: a login replacement of stubs/ on the port the resources
 * name (started again while another run holds the port), the app's start to its login screen, and
 * the user's input on that screen.
 */
public class LoginFlow {

    /**
     * The replacement process of the running test; stopServer ends it, and the next startServer
     * replaces it.
     */
    private Process server;
    public Activity login;

    /** Starts "java stubs/<source> <args>" and waits for the line that begins with listening. */
    public void startServer(String source, String listening, String... args) throws Exception {
        // The app keeps its resources and its login in statics; each test starts as a fresh install.
        PhApp.customResource = null;
        LoginManager.setClrw(null);
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add(source);
        command.addAll(Arrays.asList(args));
        String first = null;
        // Up to 60 tries, each followed by up to 10 s for the old process to exit and a 2 s pause.
        // A port held by another run is waited on for about 2 to 12 minutes before the test fails.
        for (int attempt = 0; attempt < 60; attempt++) {
            server = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            // Only the first line decides. Any other first line, or an immediate end of output,
            // counts as a failed start.
            first = out.readLine();
            if (first != null && first.startsWith(listening)) {
                // Something must keep reading the merged output, or the child blocks once the pipe
                // buffer fills. The thread is a daemon so it never keeps the JVM alive.
                Thread drain = new Thread(() -> {
                    try {
                        while (out.readLine() != null) {
                        }
                    } catch (Exception ignored) {
                    }
                });
                drain.setDaemon(true);
                drain.start();
                return;
            }
            // The port is taken by another run: wait for it to end.
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
            Thread.sleep(2000);
        }
        // Reports the last try's first line, or null if that process printed nothing.
        throw new AssertionError("login replacement did not start: " + first);
    }

    /**
     * Does nothing when no process was started.
     */
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The 100 ms sleep gives the app's background network calls time to post their results to
        // the main looper before the next idle.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, so the assertion reflects the final
        // state.
        assertTrue(condition.getAsBoolean());
    }

    /** The activity the app starts next, waited for. */
    public static Intent nextStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The array keeps the intent once found. getNextStartedActivity removes it from the queue,
        // so a later poll would return null.
        await(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Grants what the app asks for, starts it and opens the login screen it goes to. */
    public <T extends Activity> T startApp(Class<T> loginScreen) throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(info.requestedPermissions);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(loginScreen.getName(), next.getComponent().getClassName());
        // The new screen is built with the exact intent the splash sent.
        T screen = Robolectric.buildActivity(loginScreen, next).setup().get();
        login = screen;
        return screen;
    }

    public boolean shows(int id) {
        // Is false when the current layout lacks the id, or when the view or any ancestor is
        // hidden.
        return login.findViewById(id) != null && login.findViewById(id).isShown();
    }

    public AlertDialog dialogSaying(int message) throws InterruptedException {
        String text = login.getString(message);
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // startsWith lets the dialog add text after the string resource.
            return d != null && d.isShowing() && shadowOf(d).getMessage().toString().startsWith(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    public void click(int id) throws InterruptedException {
        // Screens change as server answers arrive, so the view is waited for before it is clicked.
        await(() -> shows(id));
        login.findViewById(id).performClick();
    }

    public static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so the work the button's handler posts runs before the test's next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
