package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.pico.ContactIntentActivity;
import com.oblezo.android.pico.LaunchDialpadActivity;
import com.oblezo.android.pico.LaunchRecentsActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.upc.AddContactActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The entry screens the app declares for launcher shortcuts and outside intents, from the
 * signed-in start: each opens the tab it names; the dial pad's add-contact hands the number to the
 * device's contacts app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscLaunchFeatureTest {

	/** Starts the entry screen and hands what it opens to the tabs; the screen it opened. */
	private static Intent launch(ActivityController<PicoStartTab> tabs, Class<? extends Activity> entry) {
		// Earlier starts are cleared so the next started activity read below is the one this entry
		// screen opened.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearNextStartedActivities();
		Activity screen = Robolectric.buildActivity(entry).setup().get();
		// An entry screen only forwards: it finishes itself during setup.
		assertTrue(screen.isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		// Only an intent for the tabs is delivered to the running tabs. Any other screen is
		// returned unopened for the caller to check.
		if (PicoStartTab.class.getName().equals(next.getComponent().getClassName())) {
			tabs.newIntent(next);
			// Lets the tab switch that the new intent causes run before the caller reads the
			// current tab.
			FeatureStart.idle();
		}
		return next;
	}

	@Test
	public void shortcutsOpenDialPadAndRecents() throws Exception {
		// Starting on settings makes each launch below a real change of tab.
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(TabItem.SETTINGS);
		launch(tabs, LaunchDialpadActivity.class);
		assertTrue(tabs.get().isCurrentTab(TabItem.DIALPAD));
		launch(tabs, LaunchRecentsActivity.class);
		assertTrue(tabs.get().isCurrentTab(TabItem.RECENT_CALLS));
	}

	@Test
	public void contactIntentOpensContactsWhenSignedIn() throws Exception {
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		// the phone service the splash screen started
		Intent service = shadowOf(app).getNextStartedService();
		// Skips the other started services. The phone service must be among them, because the
		// queue yields null once it runs out.
		while (!SipPhoneService.class.getName().equals(service.getComponent().getClassName()))
			service = shadowOf(app).getNextStartedService();
		// Created, so the phone service exists when the contact entry is launched below.
		Robolectric.buildService(SipPhoneService.class, service).create();
		FeatureStart.idle();

		// not signed in by the operator's login: the splash screen
		assertEquals(SplashActivity.class.getName(), launch(tabs, ContactIntentActivity.class).getComponent().getClassName());
		// With the operator's sign-in flag set, the same launch goes through to the contacts tab.
		Prefs2.setBoolean(Prefs2.PF.PEERLESS_SIGNED_IN, true);
		launch(tabs, ContactIntentActivity.class);
		assertTrue(tabs.get().isCurrentTab(TabItem.CONTACT_LIST));
	}

	@Test
	public void dialPadAddsTheNumberToTheDeviceContacts() throws Exception {
		PicoStartTab tabs = FeatureStart.startTabs(TabItem.DIALPAD).get();
		Application app = RuntimeEnvironment.getApplication();
		// The number typed here is what the contacts insert must carry at the end.
		View dialPad = tabs.getWindow().getDecorView();
		((EditText) dialPad.findViewById(R.id.dialnumber_number_et)).setText("5557004");
		dialPad.findViewById(R.id.dialnumber_add_contact_button).performClick();
		// the chooser: add, edit, cancel
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 is "add" in the add, edit, cancel list.
		shadowOf(chooser).clickOnItem(0);
		Intent add = shadowOf(tabs).getNextStartedActivity();
		assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());

		// Cleared so the queue holds only what the add-contact screen starts.
		shadowOf(app).clearNextStartedActivities();
		AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class, add).setup().get();
		// The add-contact screen only hands the number on to the device's contacts app and closes.
		assertTrue(screen.isFinishing());
		Intent insert = shadowOf(screen).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		// An insert into the device's contacts, with the dialled number as the phone extra.
		assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
		assertEquals("5557004", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}
}
