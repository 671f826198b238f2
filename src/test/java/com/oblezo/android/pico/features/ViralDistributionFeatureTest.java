/*
 * Tests the viral distribution screen, opened from a settings row, against a CMS stub. The first
 * test installs the address book, signs in, opens the screen through SettingsRows.tap, waits for
 * the contact list, checks the marked number and sends, then follows the intent into the SMS
 * composer. The second test signs in, stops the stub before the screen opens, and walks the error
 * dialog's retry and cancel buttons.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.ViralDistributionActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Viral distribution from the settings: the screen asks the CMS which of the address book's
 * numbers already have the app, marks them, and writes the viral message to the chosen numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
// PhApp.init, which synchronises the address book, runs once in a process: the test that needs it runs first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ViralDistributionFeatureTest {

	/**
	 * Its name sorts before the other test's, so under NAME_ASCENDING it runs first and gets the
	 * synchronised address book.
	 */
	@Test
	public void marksAppUsersAndWritesTheViralMessageToTheChosenNumbers() throws Exception {
		// Carol's number belongs to a user of the CMS
		FeatureStart.Server cms = new FeatureStart.Server("stubs/cms-server/CmsServer.java",
				"--user", "1002:pass1002:+15550001002", "--user", "carol:carolpw:5550003");
		try {
			// The tabs start with the one-contact address book synchronised.
			PicoStartTab tabs = SettingsRows.startWithContacts();
			FeatureStart.signInCms7(cms.url);
			Intent opened = SettingsRows.tap(tabs, "viralDistribution");
			assertEquals(ViralDistributionActivity.class.getName(), opened.getComponent().getClassName());
			ViralDistributionActivity viral = Robolectric.buildActivity(ViralDistributionActivity.class, opened).setup().get();
			final ListView list = (ListView) viral.findViewById(R.id.viral_contact_list_lv);
			// The list gets its adapter only once the CMS has answered, so the test waits for
			// that.
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return list.getAdapter() != null;
				}
			});
			// The only address book contact is the only row.
			assertEquals(1, list.getAdapter().getCount());
			View row = list.getAdapter().getView(0, null, list);
			// The visible app image marks this number as belonging to a user of the app.
			assertEquals(View.VISIBLE, row.findViewById(R.id.viral_app_image).getVisibility());
			((CheckBox) row.findViewById(R.id.viral_checkbox)).setChecked(true);
			viral.findViewById(R.id.viral_send_button).performClick();
			// Sending finishes the screen and starts the composer.
			assertTrue(viral.isFinishing());

			Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(SmsComposeActivity.class.getName(), compose.getComponent().getClassName());
			// The LIST extra carries the chosen numbers, here only the contact's number.
			assertEquals(Arrays.asList("5550003"), compose.getStringArrayListExtra("LIST"));
			SmsComposeActivity screen = Robolectric.buildActivity(SmsComposeActivity.class, compose).setup().get();
			// The composer's views are reached by position: child 0 of the content's root layout
			// is the recipient list and child 2 is the message field.
			LinearLayout layout = (LinearLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(1, ((ListView) layout.getChildAt(0)).getAdapter().getCount());
			// The message field is prefilled with the viral message.
			assertEquals(viral.getString(R.string.viral_message), ((EditText) layout.getChildAt(2)).getText().toString());
		} finally {
			cms.stop();
		}
	}

	@Test
	public void withoutTheCmsOffersRetryOrLeaving() throws Exception {
		// The stub takes no options and is stopped right after the sign-in, so the screen's
		// request to the CMS fails.
		FeatureStart.Server cms = new FeatureStart.Server("stubs/cms-server/CmsServer.java");
		PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
		FeatureStart.signInCms7(cms.url);
		cms.stop();
		Intent opened = SettingsRows.tap(tabs, "viralDistribution");
		ViralDistributionActivity viral = Robolectric.buildActivity(ViralDistributionActivity.class, opened).setup().get();
		// A one-element array lets the anonymous Callable hand the dialog it found back to the
		// test.
		final AlertDialog[] error = new AlertDialog[1];
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				error[0] = (AlertDialog) ShadowDialog.getLatestDialog();
				return error[0] != null;
			}
		});
		assertEquals(viral.getString(R.string.connection_error_message), shadowOf(error[0]).getMessage().toString());
		// retry asks again, and fails again
		assertEquals(viral.getString(R.string.upc_retry), error[0].getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Retry sends the request again, which fails again because the stub is stopped.
		error[0].getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for a dialog other than the first one, which is the error from the second
				// attempt.
				return ShadowDialog.getLatestDialog() != error[0];
			}
		});
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != error[0] && again.isShowing());
		// Neither attempt got an answer, so the list never received an adapter.
		assertEquals(null, ((ListView) viral.findViewById(R.id.viral_contact_list_lv)).getAdapter());
		// cancel leaves the screen
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the cancel handler runs before the screen is checked.
		FeatureStart.idle();
		assertTrue(viral.isFinishing());
	}
}
