package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallInterceptionActivity;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.PhoneIntentActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A native outgoing call (ACTION_CALL tel:) with call interception on is caught by
 * CallInterceptionActivity and OutCallReceiver, cancelled, and placed by the app: the dialer
 * service opens the dial pad with the number, which goes on to the app's calling screen; while it
 * is up, the phone intent (PhoneIntentActivity) brings it back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscCallInterceptionFeatureTest {

	@Test
	public void nativeCallBecomesAnAppCall() throws Exception {
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		// the CMS setting 1: interception on, no settings option; taken up when registration is reported
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		// The login result gets a basic client configuration along with the interception
		// attribute.
		clrw.setCc(new BSimplifiedBasicClientConfiguration());
		clrw.setAttribute("call.interception.settings", "1");
		LoginManager.setClrw(clrw);
		// Must follow setClrw: per the comment above, the setting is taken up when registration is
		// reported.
		MVPhoneCommands.setRegisteredState(true);
		FeatureStart.idle();

		Robolectric.buildActivity(CallInterceptionActivity.class,
				new Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234"))).setup();
		FeatureStart.idle();
		Intent dialer = null;
		// Drains every started service and keeps the last one for DialerService, since other
		// services may be started too.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (DialerService.class.getName().equals(started.getComponent().getClassName())) {
				dialer = started;
			}
		}
		assertNotNull(dialer);

		// The service is built and its work run directly here, which is what carries the call on.
		Robolectric.buildService(DialerService.class, dialer).create().get().doWakefulWork(dialer);
		FeatureStart.idle();
		Intent dialPad = shadowOf(app).getNextStartedActivity();
		assertEquals(PicoStartTab.class.getName(), dialPad.getComponent().getClassName());
		// The dial pad intent goes to the running tabs as a new intent, as the app would deliver
		// it.
		tabs.newIntent(dialPad);
		FeatureStart.idle();
		Intent calling = shadowOf(app).getNextStartedActivity();
		assertNotNull(calling);
		assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
		assertEquals("5551234", calling.getStringExtra("phone_number"));

		// while the call screen is up, the phone intent brings it back instead of the tabs
		Robolectric.buildActivity(CallingActivity.class, calling).setup();
		FeatureStart.idle();
		// Cleared so that the next started activity is the one PhoneIntentActivity starts.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(PhoneIntentActivity.class).setup();
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), back.getComponent().getClassName());
		// Registration is reported off again once the checks have passed.
		MVPhoneCommands.setRegisteredState(false);
	}
}
