/*
 * Robolectric tests for three information screens reached from the settings tab. The first logs in
 * against a CMS server process through CmsWrapper (token, user check, activation, combined login),
 * stores the login result in LoginManager, and reads the HTML the about screen's WebView last
 * loaded. The second builds the local about screen with no server at all. The third starts a
 * server process that knows one voucher, signs up through CmmsApi, and redeems that voucher on the
 * top-up screen. It then reads the amount back on the balance screen, and checks that a redemption
 * whose screen was destroyed opens no further dialog.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.AboutContentActivity;
import com.oblezo.android.pico.BalanceActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.TopUpAccountActivity;
import com.oblezo.android.pico.UPCAboutContentActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.manager.CmsWrapper;
import com.rest.android.cmsclient.CmsServerProcess;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The information screens of the settings: the about page the CMS sends at login, the local about
 * screen, and the balance the CMMS keeps, topped up with a voucher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class InfoPagesFeatureTest {

	@Test
	public void aboutShowsThePageTheCmsSends() throws Exception {
		// The server is started before the try block, so the finally block only ever stops a
		// process that really started.
		CmsServerProcess cms = new CmsServerProcess();
		try {
			FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
			// the configured CMS (version 8) login, which asks for the help and about pages
			CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version8);
			// The same server URL is passed for both URL arguments, so every CMS call in this test
			// reaches this one process.
			CmsWrapper.init(cms.url, cms.url, RuntimeEnvironment.getApplication(), "default", new ArrayList<String>(), false);
			CmsWrapper.getToken();
			CmsWrapper.validateUser("access-1001");
			// The identifier returned by activation is set before the combined login that follows,
			// which runs as that activated user.
			CmsWrapper.setUniqueUserIdentifier(CmsWrapper.activate("+15550001001").getUniqueUserIdentifier());
			LoginManager.setClrw(CmsWrapper.combinedLogin());

			AboutContentActivity about = Robolectric.buildActivity(AboutContentActivity.class).setup().get();
			// getLastLoadData returns the data last passed to the WebView's load-data call, so the
			// page is checked as the HTML body it received, not as a fetched URL.
			String shown = shadowOf((WebView) about.findViewById(R.id.unique_help_tv)).getLastLoadData().data;
			// The page itself is the failure message, so a mismatch prints what was actually
			// shown; "1001" ties the page to the user validated as "access-1001".
			assertTrue(shown, shown.contains("ABOUT page for 1001"));
		} finally {
			cms.stop();
		}
	}

	@Test
	public void localAboutShowsNameVersionAndLink() throws Exception {
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		UPCAboutContentActivity about = Robolectric.buildActivity(UPCAboutContentActivity.class).setup().get();
		String name = ((TextView) about.findViewById(R.id.upc_about_app_name)).getText().toString();
		// The pattern needs " v" followed by a digit somewhere in the name: "App v3.2" passes,
		// while "App 3.2" and "App v" fail.
		assertTrue(name, name.matches(".* v\\d.*"));
		assertEquals(about.getString(R.string.url_about), ((TextView) about.findViewById(R.id.upc_about_link)).getText().toString());
	}

	@Test
	public void topUpRaisesTheBalanceTheCmmsHolds() throws Exception {
		// The server is launched from a Java source file; the voucher argument maps one 16-digit
		// code to the amount 7.5.
		FeatureStart.Server cmms = new FeatureStart.Server("stubs/cmms-server/CmmsServer.java", "--host", "127.0.0.1",
				"--voucher", "1234567890123456=7.5");
		try {
			FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
			Application app = RuntimeEnvironment.getApplication();
			// The phone-state permission and a fixed device id are in place before any of the CMMS
			// calls below run.
			shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("350000000000777");
			// a CMMS sign-up, then a voucher redeemed
			CmmsApi.init(app, new String[] { cmms.url }, "rest", "en", 1, 0, 0,
					"provider", "vendor", "android", true, "v1", false);
			// The number is validated first; the sign-up that follows then sends the code "1234".
			CmmsApi.validateMobileNumber("-", "+972500001234", "IL", "en", false, "SMS", null, null, null);
			CmmsApi.signup("1234");

			// a voucher redeemed on the top-up screen
			final TopUpAccountActivity topUp = Robolectric.buildActivity(TopUpAccountActivity.class).setup().get();
			EditText voucher = (EditText) topUp.findViewById(R.id.et);
			voucher.setText("123456789012345");
			// A 15-digit entry, one digit short of the voucher, must leave the redeem button
			// disabled.
			assertFalse(topUp.findViewById(R.id.btn).isEnabled());
			voucher.setText("1234567890123456");
			topUp.findViewById(R.id.btn).performClick();
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// ProgressDialog extends AlertDialog, so without the second check the spinner
					// shown while the redemption runs would end the wait too early.
					return ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
				}
			});
			// The expected message is the amount the server granted ("7.5"), then a space, then
			// the resource text.
			assertEquals("7.5 " + topUp.getString(R.string.top_up_account_add_money_message),
					shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

			final BalanceActivity balance = Robolectric.buildActivity(BalanceActivity.class).setup().get();
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The balance arrives asynchronously, and the currency symbol turning to "EUR"
					// marks that the answer has been shown.
					return "EUR".equals(((TextView) balance.findViewById(R.id.balance_currency_symbol)).getText().toString());
				}
			});
			assertEquals("7.5", ((TextView) balance.findViewById(R.id.balance_amount)).getText().toString());
			assertEquals("EUR", ((TextView) balance.findViewById(R.id.balance_currency_symbol)).getText().toString());

			// the top-up screen left while a redemption runs: its answer shows nothing on it
			ActivityController<TopUpAccountActivity> left = Robolectric.buildActivity(TopUpAccountActivity.class).setup();
			((EditText) left.get().findViewById(R.id.et)).setText("1234567890123456");
			left.get().findViewById(R.id.btn).performClick();
			// The dialog is captured right after the click, before the screen is torn down, so it
			// can be compared later.
			Dialog shown = ShadowDialog.getLatestDialog();
			// The screen is paused, stopped and destroyed while its redemption may still be
			// running.
			left.pause().stop().destroy();
			final boolean[] done = new boolean[1];
			// SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker runs only
			// after the tasks queued on it before it.
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					done[0] = true;
				}
			});
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return done[0];
				}
			});
			// Main-thread work that the finished task left behind gets to run here, before the
			// dialog check.
			FeatureStart.idle();
			// The same dialog object must still be the latest, which means the late answer opened
			// nothing new.
			assertSame(shown, ShadowDialog.getLatestDialog());
		} finally {
			cmms.stop();
		}
	}
}
