package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.rest.android.cmsclient.CmsServerProcess;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An SMS written on the compose screen is stored as sent by the user, goes out through the CMS
 * (its web service SMS transport) and is marked sent in the SMS table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class SmsFeatureTest {

	@Test
	public void composedSmsIsSentThroughTheCmsAndStored() throws Exception {
		CmsServerProcess cms = new CmsServerProcess();
		try {
			PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD).get();
			// signed in through the CMS (version 7), whose configuration sends SMS by web service
			JSONObject cc = FeatureStart.signInCms7(cms.url).getCc().toJsonObject();
			cc.put("smst", "WEBSERVICES");
			// The edited configuration reaches the app only once it is put back into a new login
			// result here.
			LoginManager.setClrw(new BCombinedLoginResultWrapper(new JSONObject().put("fr", "NONE").put("cc", cc)));

			// the SMS tab's compose button opens this screen
			SmsComposeActivity compose = Robolectric.buildActivity(SmsComposeActivity.class,
					new Intent(tabs, SmsComposeActivity.class)).setup().get();
			// Children 1, 2 and 3 are the recipients field, the message field and the send button;
			// a change to that order breaks these casts.
			LinearLayout layout = (LinearLayout) ((ViewGroup) compose.findViewById(android.R.id.content)).getChildAt(0);
			((EditText) layout.getChildAt(1)).setText("+15550001001, 12x");
			((EditText) layout.getChildAt(2)).setText("hello from the app");
			layout.getChildAt(3).performClick();
			assertTrue(compose.isFinishing());

			// Sending goes on after the screen closes, so the wait lasts until no entry is still
			// sending. An empty table also ends it, which the size check then catches.
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (SmsEntry sms : SmsTable.getInstance().getSMSs()) {
						if (sms.status == SmsTable.SmsStatus.sending) {
							return false;
						}
					}
					return true;
				}
			});
			List<SmsEntry> stored = SmsTable.getInstance().getSMSs();
			// The comma-separated recipients give one entry each, including "12x".
			assertEquals(2, stored.size());
			for (SmsEntry sms : stored) {
				assertTrue(sms.outgoing);
				assertEquals("hello from the app", sms.message);
				// the CMS takes a number and refuses what is none
				assertEquals(sms.phoneNumber, sms.phoneNumber.equals("12x") ? SmsTable.SmsStatus.fail
						: SmsTable.SmsStatus.success, sms.status);
			}
		} finally {
			// The server is stopped even when an assertion fails.
			cms.stop();
		}
	}
}
