package com.oblezo.android.pico.features;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.pico.ChatIntentActivity;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * ChatIntentActivity, the chat entry the launcher badge names: signed in, it opens the recent chats
 * tab; otherwise the splash screen takes over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class XmppConversationIntentFeatureTest {

	@Test
	public void chatIntentOpensRecentChatsWhenSignedIn() throws Exception {
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		// the phone service the splash screen started
		Intent service = shadowOf(app).getNextStartedService();
		while (!SipPhoneService.class.getName().equals(service.getComponent().getClassName()))
			service = shadowOf(app).getNextStartedService();
		// Robolectric records started services without creating them, so it is created here.
		Robolectric.buildService(SipPhoneService.class, service).create();
		FeatureStart.idle();

		// Not yet signed in: the entry opens the splash screen.
		assertTrue(launch(tabs, false));
		Prefs2.setBoolean(Prefs2.PF.PEERLESS_SIGNED_IN, true);
		// Signed in: no splash screen, and the tabs get the entry's intent.
		assertTrue(!launch(tabs, true));
		assertTrue(tabs.get().isCurrentTab(TabItem.XMPP_RECENTS));
	}

	/** Starts the entry and hands the tabs what it opens; whether it opened the splash screen. */
	private static boolean launch(ActivityController<PicoStartTab> tabs, boolean deliver) {
		Application app = RuntimeEnvironment.getApplication();
		// Only the activities this entry starts are looked at below.
		shadowOf(app).clearNextStartedActivities();
		Activity entry = Robolectric.buildActivity(ChatIntentActivity.class).setup().get();
		// The entry finishes at once whether or not the user is signed in.
		assertTrue(entry.isFinishing());
		boolean splash = false;
		for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
			if (SplashActivity.class.getName().equals(next.getComponent().getClassName())) {
				splash = true;
			} else if (deliver && PicoStartTab.class.getName().equals(next.getComponent().getClassName())) {
				// The start screen's intent goes to the running tabs rather than to a new
				// activity.
				tabs.newIntent(next);
				FeatureStart.idle();
			}
		}
		return splash;
	}
}
