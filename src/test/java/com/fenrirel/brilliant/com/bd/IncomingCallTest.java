package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.IncomingCallActivity;
import com.oblezo.android.pico.R;
import com.oblezo.miniphone.Phone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * From the signed-in start: bob calls, the incoming call screen rings; the first call is answered
 * (and bob hangs up), the second one rejected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class IncomingCallTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	/** bob calls alice; the app's ringing screen, opened as the engine opens it. */
	private static View ring() throws Exception {
		// bob's first progress line comes before the screen is looked for. 180, the SIP ringing
		// response, is awaited after the screen is built.
		EngineServers.bob("call alice");
		EngineServers.awaitBob("progress 1");
		Intent incoming = EngineServers.nextScreen(IncomingCallActivity.class);
		View screen = Robolectric.buildActivity(IncomingCallActivity.class, incoming).setup().get().getWindow().getDecorView();
		EngineServers.awaitBob("progress 180");
		// The incoming call screen must be playing the ringtone.
		assertTrue(RingManager.isPlayingAudioFile());
		return screen;
	}

	@Test
	public void incomingCallRingsAndIsAnsweredOrRejected() throws Exception {
		EngineServers.signIn();
		StartPathTest.startTabs();
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));
		// the device's default ringtone, a 3 s sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// bob's media is on this host too, which the phone would take for a call to itself
		Phone.instance().setSkipCheckCallItself(true);

		// Accepting sends 200, which bob reports as progress 200.
		ring().findViewById(R.id.remote_call_buttons_accept).performClick();
		EngineServers.awaitBob("progress 200");
		EngineServers.nextScreen(ConnectedActivity.class);
		// the call is open once bob's ACK, relayed by kamailio, reaches the engine
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isActiveCall));
		// Ringing stops once the call is answered.
		assertFalse(RingManager.isPlayingAudioFile());
		EngineServers.bob("hangup");
		// The test waits for the first session to end, so the second ring is a new session.
		assertTrue(EngineServers.idleUntil(() -> MVPhoneCommands.getSessions().isEmpty()));

		// The decline ends the call, and bob reports it as terminated.
		ring().findViewById(R.id.remote_call_buttons_decline).performClick();
		EngineServers.awaitBob("terminated");
		assertTrue(EngineServers.idleUntil(() -> MVPhoneCommands.getSessions().isEmpty()));
		assertFalse(RingManager.isPlayingAudioFile());
	}
}
