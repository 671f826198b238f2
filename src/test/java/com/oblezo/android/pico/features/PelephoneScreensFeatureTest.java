/*
 * Checks the screens of PelephoneInActivity, PelephoneTCActivity and PelephonePopupActivity
 * against a stub server for CmmsApi. The stub is started before each test and stopped after it.
 * start is the shared setup: it opens the tabs, sets the device id, points CmmsApi at the stub,
 * validates a mobile number, signs up and stores the returned username in Prefs2, where the
 * screens read it. Each test opens a screen, waits through FeatureStart.waitFor for the
 * asynchronous server answer, and checks both the screen and the client status the stub reports.
 * One test stops the server partway through to reach the connection error.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.PelephoneInActivity;
import com.oblezo.android.pico.PelephonePopupActivity;
import com.oblezo.android.pico.PelephoneTCActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs2;

import java.util.concurrent.Callable;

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
 * The Pelephone screens of a signed-in start (vendor of values-mcc907), against the CMMS
 * replacement: the "IN" screen of the settings row, the terms the server keeps, and the "IN"
 * tutorial popup the dial pad opens after a login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc907")
public class PelephoneScreensFeatureTest {

	private FeatureStart.Server cmms;

	@Before
	public void startServer() throws Exception {
		// Each test gets its own server, so a client status written in one test is not seen in the
		// next.
		cmms = new FeatureStart.Server("stubs/cmms-server/CmmsServer.java", "--host", "127.0.0.1");
	}

	@After
	public void stop() throws Exception {
		// Runs even after a failure; the terms test has already stopped the server once by then.
		cmms.stop();
	}

	/** The signed-in tabs on the tab, the user signed up at the CMMS as the Pelephone login leaves it. */
	private PicoStartTab start(PicoStartTabFragment.TabItem tab) throws Exception {
		PicoStartTab tabs = FeatureStart.startTabs(tab).get();
		Application app = RuntimeEnvironment.getApplication();
		// The device id is set before CmmsApi.init, once the tabs are up.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("350000000000907");
		CmmsApi.init(app, new String[] { cmms.url }, "rest", "he", 1, 0, 0, "provider", "vendor", "android", true, "v1", false);
		// Validation precedes signup, and signup with 1234 returns the user whose name the screens
		// use.
		CmmsApi.validateMobileNumber("-", "+972500001234", "IL", "he", false, "SMS", null, null, null);
		Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, CmmsApi.signup("1234").getUsername());
		return tabs;
	}

	@Test
	public void inScreenTurnsInOnAtTheServer() throws Exception {
		PicoStartTab tabs = start(PicoStartTabFragment.TabItem.SETTINGS);
		// a device whose push registration went through
		Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, "push-907");
		// the row's "IN" part on the settings tab
		tabs.findViewById(R.id.LinearLayout_pelephone_in).performClick();
		// Clicking that part of the row starts PelephoneInActivity, whose intent is read from the
		// started-activity queue.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PelephoneInActivity.class.getName(), opened.getComponent().getClassName());
		final PelephoneInActivity in = Robolectric.buildActivity(PelephoneInActivity.class, opened).setup().get();
		final TextView state = (TextView) in.findViewById(R.id.pelephone_in_cb_tv);
		// The off title appears only after the server answers, so the label is waited for rather
		// than read right after setup.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return in.getString(R.string.pelephone_in_text_off_title).equals(state.getText().toString());
			}
		});
		assertEquals(in.getString(R.string.pelephone_in_text_off_title), state.getText().toString());
		// While the feature is off, the OK button stays hidden.
		assertEquals(View.GONE, in.findViewById(R.id.in_ok_button).getVisibility());

		// After the click, the label, the checkbox, the Prefs2 flag and the server's client status
		// must all agree.
		in.findViewById(R.id.pelephone_in_cb).performClick();
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return in.getString(R.string.pelephone_in_text_on_title).equals(state.getText().toString());
			}
		});
		assertEquals(in.getString(R.string.pelephone_in_text_on_title), state.getText().toString());
		assertTrue(((CheckBox) in.findViewById(R.id.pelephone_in_cb)).isChecked());
		assertTrue(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
		assertEquals(1, CmmsApi.getClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME)));
	}

	@Test
	public void withoutPushTheInScreenIsLockedOffAndTellsTheServer() throws Exception {
		PicoStartTab tabs = start(PicoStartTabFragment.TabItem.SETTINGS);
		tabs.findViewById(R.id.LinearLayout_pelephone_in).performClick();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final PelephoneInActivity in = Robolectric.buildActivity(PelephoneInActivity.class, opened).setup().get();
		final CheckBox box = (CheckBox) in.findViewById(R.id.pelephone_in_cb);
		final String user = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
		// No push token is set here. The lock on the box and the status at the server both arrive
		// asynchronously, so the wait covers both.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !box.isClickable() && CmmsApi.getClientStatus(user) == 6;
			}
		});
		assertFalse(box.isClickable());
		assertFalse(box.isChecked());
		assertEquals(6, CmmsApi.getClientStatus(user));
		// The dial pad button flag is off as well.
		assertFalse(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));
	}

	@Test
	public void termsShowTheTextTheServerKeepsAndAFailureClosesTheScreen() throws Exception {
		PicoStartTab tabs = start(PicoStartTabFragment.TabItem.SETTINGS);
		Intent opened = SettingsRows.tap(tabs, "fullTCPelephone");
		assertEquals(PelephoneTCActivity.class.getName(), opened.getComponent().getClassName());
		final PelephoneTCActivity tc = Robolectric.buildActivity(PelephoneTCActivity.class, opened).setup().get();
		final TextView text = (TextView) tc.findViewById(R.id.pelephone_tc_text);
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.getText().length() > 0;
			}
		});
		// The expected text names the signed-up user, so the screen must have asked for this
		// user's terms.
		assertEquals("Terms of use for " + Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), text.getText().toString());
		assertEquals(View.GONE, tc.findViewById(R.id.pelephone_tc_btn).getVisibility());

		// the server gone: the connection error, whose OK closes the screen
		cmms.stop();
		// A second screen built from the same intent after the server stops must fail its request
		// and show the connection error.
		final PelephoneTCActivity failed = Robolectric.buildActivity(PelephoneTCActivity.class, opened).setup().get();
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		});
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(failed.getString(R.string.connection_error_message), shadowOf(error).getMessage().toString());
		// The positive button closes the error, and idling lets the screen finish.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FeatureStart.idle();
		assertTrue(failed.isFinishing());
	}

	@Test
	public void dialPadShowsTheInTutorialOnceAfterALogin() throws Exception {
		// set by the login's welcome screen
		PelephoneLoginActivity.showInPopup = true;
		// The static flag must be set before the dial pad tab is shown, since showing it is what
		// starts the popup.
		start(PicoStartTabFragment.TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(PelephonePopupActivity.class.getName(), opened.getComponent().getClassName());
		PelephonePopupActivity popup = Robolectric.buildActivity(PelephonePopupActivity.class, opened).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(popup.getString(R.string.pelephone_in_text_on_title), shadowOf(dialog).getTitle().toString());
		// The message is the two info strings joined by a single newline.
		assertEquals(popup.getString(R.string.pelephone_in_text_info_1) + "\n" + popup.getString(R.string.pelephone_in_text_info_2),
				shadowOf(dialog).getMessage().toString());
		// The positive button closes the dialog and finishes the popup activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FeatureStart.idle();
		assertTrue(popup.isFinishing());
		assertFalse(dialog.isShowing());

		// the dial pad shown again: not again for this version
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
		// Every activity started by the second start is drained, and none of them may be the
		// popup.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			assertFalse(PelephonePopupActivity.class.getName().equals(next.getComponent().getClassName()));
		}
	}
}
