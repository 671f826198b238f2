package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.media.AudioEngineACAdapter;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.PicoStartTab;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * From the signed-in start: a number typed on the dial pad is called through the engine and
 * kamailio to bob, as VoIP by the call policy the CMS hands out; in the call, mute, hold, speaker
 * on and off and DTMF work and the call is hung up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class DialPadCallTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	/**
	 * Clicks the first of the ids that is present and shown, so one test covers layouts that show
	 * either variant of a button. If none is shown, the test fails.
	 */
	private static void click(View activity, int... ids) {
		for (int id : ids) {
			View v = activity.findViewById(id);
			if (v != null && v.isShown()) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button shown");
	}

	@Test
	public void dialPadCallsThroughTheEngine() throws Exception {
		EngineServers.signIn();
		PicoStartTab tabs = StartPathTest.startTabs().get();
		// Dialling waits for registration, so the call goes out through kamailio.
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));

		View dialPad = tabs.getWindow().getDecorView();
		((EditText) dialPad.findViewById(R.id.dialnumber_number_et)).setText("bob");
		click(dialPad, R.id.dialnumber_call_button, R.id.dialnumber_call_button_with_text);
		Intent calling = EngineServers.nextScreen(CallingActivity.class);
		assertEquals("bob", calling.getStringExtra("phone_number"));
		// Robolectric only records the started activity. Building it from the intent runs its
		// code, and the test keeps it to watch it finish.
		CallingActivity callingScreen = Robolectric.buildActivity(CallingActivity.class, calling).setup().get();
		// bob prints incoming once kamailio has delivered the INVITE to him.
		EngineServers.awaitBob("incoming");
		// the call policy of the sign-in ran through (the calling screen logs this when it throws)
		assertTrue(ShadowLog.getLogsForTag("MVCalling").stream().noneMatch(l -> l.msg.equals("call short number error")));

		EngineServers.bob("answer");
		Intent connected = EngineServers.nextScreen(ConnectedActivity.class);
		// the engine opens this screen before it makes the call current, unmutes it and reports it
		// established, which closes the calling screen
		assertTrue(EngineServers.idleUntil(callingScreen::isFinishing));
		View call = Robolectric.buildActivity(ConnectedActivity.class, connected).setup().get().getWindow().getDecorView();
		assertTrue(MVPhoneCommands.isActiveCall());
		// The session id is kept so the hold flag is read from this same session after each
		// toggle.
		String id = MVPhoneCommands.getCurrentSessionID();

		click(call, R.id.call_buttons_mute);
		assertTrue(MVPhoneCommands.muteState);
		click(call, R.id.call_buttons_hold);
		// Each hold toggle sends a re-INVITE. bob must see it before the session's flag can
		// change.
		EngineServers.awaitBob("reinvite");
		assertTrue(EngineServers.idleUntil(() -> MVPhoneCommands.getSession(id).isHoldFlag()));
		click(call, R.id.call_buttons_hold);
		EngineServers.awaitBob("reinvite");
		assertTrue(EngineServers.idleUntil(() -> !MVPhoneCommands.getSession(id).isHoldFlag()));
		click(call, R.id.call_buttons_speaker);
		// the engine's audio route: 1, the speaker; the engine reports it and the button follows
		assertEquals(1, AudioEngineACAdapter.getCurrentAudioRoute());
		assertTrue(EngineServers.idleUntil(() -> call.findViewById(R.id.call_buttons_speaker).isSelected()));
		click(call, R.id.call_buttons_speaker);
		// After speaker off the route reads 0.
		assertEquals(0, AudioEngineACAdapter.getCurrentAudioRoute());
		assertTrue(EngineServers.idleUntil(() -> !call.findViewById(R.id.call_buttons_speaker).isSelected()));
		click(call, R.id.call_buttons_dtmf);
		// The DTMF button opens the pad. Key 5 then shows in the pad's number field.
		click(call, R.id.dialnumber_5_number_ib);
		assertEquals("5", ((EditText) call.findViewById(R.id.dialnumber_number_et)).getText().toString());

		click(call, R.id.call_buttons_end_call, R.id.call_buttons_end_call_with_text);
		// bob reports the hang-up as terminated. The app's sessions empty only afterwards.
		EngineServers.awaitBob("terminated");
		assertTrue(EngineServers.idleUntil(() -> MVPhoneCommands.getSessions().isEmpty()));
		assertFalse(MVPhoneCommands.isActiveCall());
	}
}
