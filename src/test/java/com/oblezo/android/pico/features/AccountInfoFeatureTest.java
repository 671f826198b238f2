/*
 * Starts the app's tab screen through FeatureStart and walks from the settings tab and the title
 * bar into the account, info and support screens, checking what each shows and what it passes on.
 * The account test signs in against a CmsServerProcess, edits the form, then checks three places:
 * the screen, the saved SipParams and the engine account in Phone. The support tests fill the
 * form, press send and read either the toast or the ACTION_SEND intent Robolectric recorded, plus
 * the gzipped log left in external storage. Only the account test owns a server, which it stops in
 * finally.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.AccountActivity;
import com.oblezo.android.pico.InfoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SupportActivity;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.Phone;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.rest.android.cmsclient.CmsServerProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screen of the settings (the SIP account the CMS gave, its editable fields saved and
 * handed to the engine), the connection state's info page from the title bar, and the support
 * form's checks and sending it with the device log (read through the logcat stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class AccountInfoFeatureTest {

	@Test
	public void accountChangesAreSavedAndHandedToTheEngine() throws Exception {
		CmsServerProcess cms = new CmsServerProcess();
		try {
			PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
			// the CMS's SIP account, the operator letting the user edit
			// the names, the password and the proxy
			LoginManager.clrw = FeatureStart.signInCms7(cms.url);
			// The four setters mark their fields READ_WRITE; the domain's visibility is left as
			// the CMS sent it, and the screen shows that field disabled.
			BConfigurationVisibility fv = LoginManager.clrw.getAcc().getFv();
			fv.setUv(DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
			fv.setAnv(DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
			fv.setApv(DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
			fv.setSsav(DistributionUserCOS.FieldVisibilityStatus.READ_WRITE);
			// Applies the edited login result to the app's settings and reports success.
			assertTrue(LoginManager.initClrwSettings());

			// Taps the settings row with this key and returns the intent it started, which is then
			// launched by hand.
			Intent opened = SettingsRows.tap(tabs, "accountSettings");
			assertEquals(AccountActivity.class.getName(), opened.getComponent().getClassName());
			AccountActivity account = Robolectric.buildActivity(AccountActivity.class, opened).setup().get();
			EditText user = (EditText) account.findViewById(R.id.settingsUserNameET);
			EditText domain = (EditText) account.findViewById(R.id.settingsDomainET);
			// These are the values as the CMS sent them.
			assertEquals("1002", user.getText().toString());
			assertEquals("127.0.0.1", ((EditText) account.findViewById(R.id.settingsProxyAddresET)).getText().toString());
			assertTrue(user.isEnabled());
			assertFalse(domain.isEnabled());

			user.setText("1001");
			// no authorization name: the user name is used
			((EditText) account.findViewById(R.id.settingsAutoNameET)).setText("");
			((EditText) account.findViewById(R.id.settingsUserPassET)).setText("pass1001");
			((EditText) account.findViewById(R.id.settingsProxyAddresET)).setText("127.0.0.1:5070");
			// Save checks and stores the fields and closes the screen; isFinishing shows the input
			// was accepted.
			account.findViewById(R.id.settingsSendSip).performClick();
			assertTrue(account.isFinishing());

			// kept for the next start
			SipParams saved = new SipParams();
			// A fresh SipParams read from shared preferences, so the values checked were persisted
			// and not only held by the screen.
			assertTrue(saved.readFromSharedPreferences());
			assertEquals("1001", saved.getSipUserName());
			assertEquals("1001", saved.getSipUserId());
			assertEquals("pass1001", saved.getSipUserPassword());
			assertEquals("127.0.0.1", saved.getSipProxyIp());
			assertEquals(5070, saved.getSipProxyPort());
			// the engine's account
			assertEquals(1, Phone.instance().getAccounts().size());
			// The single engine account carries the saved values.
			Account engine = Phone.instance().getAccounts().get(0);
			assertEquals("1001", engine.getUserName());
			// Checked by prefix only; the message argument shows the URL on failure.
			assertTrue(engine.getProxyDnsURL(), engine.getProxyDnsURL().startsWith("sip:127.0.0.1:5070"));
			assertEquals("pass1001", engine.getUserPassword("", "1001", null));
		} finally {
			// Stops the CMS process even when an assertion fails.
			cms.stop();
		}
	}

	@Test
	public void titleBarStateOpensItsInfoPage() throws Exception {
		PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD).get();
		// Called directly, since nothing in the test gives the screen window focus otherwise.
		tabs.onWindowFocusChanged(true);
		tabs.findViewById(R.id.title_bar_client_state_iv).performClick();
		// Robolectric records activities started from the app on its shadow; the next one is the
		// info page.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), opened.getComponent().getClassName());
		// Built from the recorded intent, the page stays open, unlike the bare launch at the end.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, opened).setup().get();
		assertFalse(info.isFinishing());
		// not registered, on mobile data (the host's network): the page says so
		assertEquals(info.getString(R.string.client_state_3g_unregistered_info_title),
				((TextView) info.findViewById(R.id.info_screen_title_tv)).getText().toString());
		assertEquals(info.getString(R.string.client_state_3g_unregistered_info_msg),
				((TextView) info.findViewById(R.id.info_screen_message_tv)).getText().toString());
		// with nothing to show it closes
		assertTrue(Robolectric.buildActivity(InfoActivity.class).setup().get().isFinishing());
	}

	@Test
	public void supportRefusesAnInvalidAddressAndAShortDescription() throws Exception {
		PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
		Intent opened = SettingsRows.tap(tabs, "support");
		assertEquals(SupportActivity.class.getName(), opened.getComponent().getClassName());
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class, opened).setup().get();
		EditText email = (EditText) support.findViewById(R.id.support_email);
		EditText description = (EditText) support.findViewById(R.id.support_description);

		// An address with nothing after the @ is refused first, with a toast, and the form stays
		// open.
		email.setText("user@");
		description.setText("the call drops");
		support.findViewById(R.id.support_send_email).performClick();
		assertEquals(support.getString(R.string.label_support_invalid_email), ShadowToast.getTextOfLatestToast());
		assertFalse(support.isFinishing());

		email.setText("user@example.test");
		// The address is valid now, but the one-word description is refused.
		description.setText("help");
		support.findViewById(R.id.support_send_email).performClick();
		// ShadowToast gives the latest toast, so each check reads the message of the click just
		// made.
		assertEquals(support.getString(R.string.support_mandatory_description_error), ShadowToast.getTextOfLatestToast());
		assertFalse(support.isFinishing());
	}

	@Test
	public void supportSendsTheRequestWithTheDeviceLog() throws Exception {
		PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
		Intent opened = SettingsRows.tap(tabs, "support");
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class, opened).setup().get();
		((EditText) support.findViewById(R.id.support_email)).setText("user@example.test");
		((EditText) support.findViewById(R.id.support_description)).setText("the call drops");
		// With both fields valid, send closes the form and starts a share intent.
		support.findViewById(R.id.support_send_email).performClick();
		assertTrue(support.isFinishing());

		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Opened without an address, the form sends to the support address in resources.
		assertEquals(support.getString(R.string.support_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The text starts with the contact line and ends with the description after a blank line.
		assertTrue(text, text.startsWith("Email for Contact: user@example.test\n") && text.endsWith("\n\nthe call drops"));
		// the log dump it read, kept for the email client
		File dump = new File(Environment.getExternalStorageDirectory(), "download/mv_log.txt.gz");
		StringWriter log = new StringWriter();
		// The dump is gzip-compressed UTF-8 text, read whole into a string.
		try (Reader in = new InputStreamReader(new GZIPInputStream(new FileInputStream(dump)), "UTF-8")) {
			char[] buf = new char[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				log.write(buf, 0, n);
			}
		}
		// holds what the app logged in this run: the settings tab opened, this form shown
		assertTrue(log.toString().contains("D/PicoStartTabFragment: setting item to position: SETTINGS\n"));
		// The line names this form instance through its toString, so it matches only this run's
		// resume.
		assertTrue(log.toString().contains("Lifecycle status change: " + support + " in: RESUMED\n"));
	}

	@Test
	public void supportSendsToTheAddressItIsOpenedWith() throws Exception {
		// Starts the app as the other tests do; the tab screen itself is not used here.
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		// as the non-SIP migration dialog opens it
		Intent opened = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
				.putExtra(SupportActivity.REMOTE_EMAIL, "migration@example.test");
		// The REMOTE_EMAIL extra replaces the support address as recipient.
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class, opened).setup().get();
		((EditText) support.findViewById(R.id.support_email)).setText("user@example.test");
		((EditText) support.findViewById(R.id.support_description)).setText("the call drops");
		support.findViewById(R.id.support_send_email).performClick();

		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("migration@example.test", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
