package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallVideoInterceptionActivity;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Native call interception of video calls: when the login names a remote SIP account server
 * (here bob), the registered start enables CallVideoInterceptionActivity, and a native video call
 * it catches is not placed by the app but asked of the remote server by a SIP MESSAGE carrying
 * the calling action and the number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class VideoCallInterceptionTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	@Test
	public void nativeVideoCallIsAskedOfTheRemoteServer() throws Exception {
		EngineServers.signIn();
		// the login's settings: interception on (1), bob the remote SIP account server
		OfflineMode saved = new OfflineMode(null);
		BCombinedLoginResultWrapper clrw = saved.readClrw();
		clrw.setAttribute("call.interception.settings", "1");
		clrw.setAttribute("remote.sip.account.server", "bob");
		// Saved before startTabs so the registered start reads these settings.
		saved.saveClrw(clrw);
		StartPathTest.startTabs();
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName video = new ComponentName(RuntimeEnvironment.getApplication(), CallVideoInterceptionActivity.class);
		// the registration turns the interception on just after it is set (MVPhoneCommands.setRegisteredState)
		EngineServers.idleUntil(() -> pm.getComponentEnabledSetting(video) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
		// The wait above is not asserted itself; this line fails with the setting if it never
		// became enabled.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(video));

		// The activity finishes at once, placing no call of its own.
		assertTrue(Robolectric.buildActivity(CallVideoInterceptionActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5557005"))).setup().get().isFinishing());
		String message = EngineServers.awaitBob("message ");
		// The whole message is the failure text; it must go as a SIP MESSAGE to bob, the server
		// named in the settings.
		assertTrue(message, message.startsWith("message MESSAGE sip:bob@"));
		assertTrue(message, message.contains("REMOTE_SIP_MESSAGE_TYPE: REMOTE_SIP_MESSAGE_CALLING_ACTION"));
		assertTrue(message, message.contains("REMOTE_SIP_MESSAGE_PHONE_NUMBER: 5557005"));
	}
}
