/*
 * Follows the invite flow from the settings row to the SMS intent. startWithContacts supplies tabs
 * backed by an address book, and the tapped row gives the intent that builds InviteActivity. The
 * list adapter appears only once the contacts are read. After one row is checked and send is
 * pressed, the screen must finish and an SMSTO intent must start.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.InviteActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.PicoStartTab;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inviting friends by SMS from the settings: the invite screen offers the address book's numbers
 * and hands the chosen ones to the SMS app with the invite text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class InviteFeatureTest {

	@Test
	public void inviteBySmsSendsTheInviteTextToTheChosenNumbers() throws Exception {
		PicoStartTab tabs = SettingsRows.startWithContacts();
		Intent opened = SettingsRows.tap(tabs, "inviteBySMS");
		assertEquals(InviteActivity.class.getName(), opened.getComponent().getClassName());
		InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, opened).setup().get();
		final ListView list = (ListView) invite.findViewById(R.id.viral_contact_list_lv);
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter is set once the contacts have loaded, not during setup, hence the
				// wait.
				return list.getAdapter() != null;
			}
		});
		assertEquals(1, list.getAdapter().getCount());
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.viral_checkbox)).setChecked(true);
		invite.findViewById(R.id.viral_send_button).performClick();
		assertTrue(invite.isFinishing());

		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The data lists the chosen number followed by a semicolon, even when only one number is
		// chosen.
		assertEquals("smsto:5550003;", sms.getDataString());
		assertEquals(invite.getString(R.string.app_invite_text), sms.getStringExtra("sms_body"));
	}
}
