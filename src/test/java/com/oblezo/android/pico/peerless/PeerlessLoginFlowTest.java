package com.oblezo.android.pico.peerless;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Peerless (CMMS) login from the app's start with the vendor of values-mcc902, against the
 * CMMS replacement on the address the resources name (127.0.0.1:8090), which knows the user by
 * the device's IMEI as the operator provisioned it (--user): the welcome screen with the device
 * ID, then the login and the main tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc902",
        shadows = {ShadowSaxXml.class, ShadowDrawableInflaterLoader.class})
public class PeerlessLoginFlowTest {

    // The same IMEI goes to the server's user and to the device, so the server finds this device's
    // user by it.
    private static final String IMEI = "356938035643809";
    private final LoginFlow flow = new LoginFlow();

    @Before
    public void startServer() throws Exception {
        flow.startServer("stubs/cmms-server/CmmsServer.java", "CMMS replacement listening on ",
                "--host", "127.0.0.1", "--port", "8090", "--user", "peer:secret:" + IMEI);
    }

    @After
    public void stopServer() throws Exception {
        flow.stopServer();
    }

    @Test
    public void provisionedDeviceSignsInAndReachesTheMainTabs() throws Exception {
        // Set before the app starts, because the login reads the device ID on its way to the
        // welcome screen.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        flow.startApp(PeerlessLoginActivity.class);

        // Credentials by the device's IMEI, the language file, then the welcome screen.
        LoginFlow.await(() -> flow.shows(R.id.device_id_tv));
        // The welcome screen shows the ID exactly as the device reported it.
        assertEquals("Device ID: " + IMEI, ((TextView) flow.login.findViewById(R.id.device_id_tv)).getText().toString());
        flow.click(R.id.continue_btn);
        assertEquals(PicoStartTab.class.getName(), LoginFlow.nextStarted().getComponent().getClassName());
    }
}
