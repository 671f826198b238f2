/*
 * Runs a blocked-hotspot cycle through the app's receiver, service, popup and alarm. A login
 * wrapper built in code turns Wi-Fi management on, and the manager is refreshed so it reads those
 * attributes. The shadow WifiManager then gets a configured network and a connection to it.
 * networkChanged stands in for each connectivity event by delivering the broadcast and running the
 * ConnectivityService it starts. The test follows the popup, the decline, a second event on the
 * same network, the notification and the alarm, checking the network's enabled flag and the
 * manager's list along the way.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.net.NetworkBlackListReceiver;
import com.oblezo.android.pico.net.WifiManagementPopupActivity;
import com.oblezo.android.pico.receivers.EventsReceiver;
import com.oblezo.android.pico.net.WifiManagmentItem;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Wi-Fi management: after a network change to a hotspot where the SIP registration gets no answer
 * in time, the hotspot is blocked, the user is asked and declines it, is told when it is blocked
 * again, and the block alarm (NetworkBlackListReceiver) frees it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscWifiFeatureTest {

	/** The system's connectivity broadcast for the Wi-Fi network, as the manifest delivers it, and the service it starts. */
	private static void networkChanged(Application app) {
		// EventsReceiver is called directly with a connected Wi-Fi NetworkInfo, because nothing
		// sends that broadcast here.
		new EventsReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		FeatureStart.idle();
		Intent changed = null;
		// Robolectric records started services without running them. The loop drains the whole
		// queue and keeps the last ConnectivityService intent, skipping any other services the
		// event started.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (ConnectivityService.class.getName().equals(started.getComponent().getClassName())) {
				changed = started;
			}
		}
		assertNotNull(changed);
		// The service is created and its work run on the test thread with the same intent.
		Robolectric.buildService(ConnectivityService.class, changed).create().get().doWakefulWork(changed);
	}

	/**
	 * Matches on both the id and the declined title, so another notification with the same id does
	 * not count.
	 */
	private static boolean declinedShown(Application app, NotificationManager nm) {
		for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
			if (n.getId() == 552 && app.getString(com.oblezo.android.pico.R.string.notification_hotspot_declined_title)
					.equals(String.valueOf(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void silentHotspotIsBlockedAskedAboutAndFreedByTheAlarm() throws Exception {
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setCc(new BSimplifiedBasicClientConfiguration());
		// These three attributes turn management on and set the block duration and the delay
		// before the registration check.
		clrw.setAttribute("com.ixlator.voip.wifi.management.enabled", "true");
		clrw.setAttribute("com.ixlator.voip.wifi.management.block.duration", "600");
		clrw.setAttribute("com.ixlator.voip.wifi.management.check.register.delay", "1");
		LoginManager.setClrw(clrw);
		// as the sign-in handler does once the CMS settings are in
		WifiManagmentManager.getInstance().refresh();

		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration holds the SSID in quotes while WifiInfo gets it bare. The id from
		// addNetwork links the connection to the configured network, which is what the enabled
		// checks below query.
		config.SSID = "\"CafeNet\"";
		int id = wm.addNetwork(config);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("CafeNet");
		shadowOf(info).setNetworkId(id);
		shadowOf(wm).setConnectionInfo(info);

		networkChanged(app);

		final Intent[] popup = new Intent[1];
		// Started activities are drained until the popup appears; any other screen started
		// meanwhile is ignored.
		FeatureStart.waitFor(() -> {
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
				if (WifiManagementPopupActivity.class.getName().equals(started.getComponent().getClassName())) {
					popup[0] = started;
				}
			}
			return popup[0] != null;
		});
		assertNotNull(popup[0]);
		// The hotspot is already disabled before the user answers.
		assertFalse(shadowOf(wm).isNetworkEnabled(id));

		Robolectric.buildActivity(WifiManagementPopupActivity.class, popup[0]).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(com.oblezo.android.pico.R.string.notification_hotspot_declined_msg), String.valueOf(shadowOf(ask).getMessage()));
		// The negative button declines, after which the manager's first network records DECLINED.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		FeatureStart.idle();
		assertEquals(WifiManagmentItem.State.DECLINED, WifiManagmentManager.getInstance().networks.get(0).getState());

		// back on the declined hotspot, still silent: blocked again and the user told so
		wm.enableNetwork(id, false);
		networkChanged(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both the new block and the notification come from asynchronous work, so each is waited
		// for and then asserted.
		FeatureStart.waitFor(() -> !shadowOf(wm).isNetworkEnabled(id));
		assertFalse(shadowOf(wm).isNetworkEnabled(id));
		FeatureStart.waitFor(() -> declinedShown(app, nm));
		assertTrue(declinedShown(app, nm));

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Scheduled alarms do not fire on their own here, so the PendingIntent of each alarm aimed
		// at NetworkBlackListReceiver is sent by hand.
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && NetworkBlackListReceiver.class.getName()
					.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				alarm.operation.send();
			}
		}
		FeatureStart.idle();
		// Firing the alarm both re-enables the network and removes it from the manager's list.
		assertTrue(shadowOf(wm).isNetworkEnabled(id));
		assertTrue(WifiManagmentManager.getInstance().networks.isEmpty());
	}
}
