package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Pushes reaching the running app: a missed call is added to the recent calls and announced, a
 * custom CMPNS message shows its header and body.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class PushFeatureTest {

	/**
	 * Returns the first active notification whose title equals the given text, and fails naming
	 * that text if there is none. A notification with no title compares as the string "null", so
	 * it never matches a real title.
	 */
	private static Notification shown(NotificationManager nm, CharSequence title) {
		for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
			if (title.toString().equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n.getNotification();
			}
		}
		throw new AssertionError("no notification " + title);
	}

	@Test
	public void missedCallAndCustomMessagePushesAreShown() throws Exception {
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The call time is one minute before now, sent as a string of milliseconds as the push
		// carries it.
		long when = System.currentTimeMillis() - 60000;
		GCMWrapper.getInstance().onMessage(app, new Intent().putExtra("messageType", "c.a.n.m.c")
				.putExtra("callId", "call-7").putExtra("callTime_millis", String.valueOf(when)).putExtra("f", "5557777"));
		FeatureStart.idle();
		// The missed call is found under the number from the push's "f" extra.
		List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber("5557777");
		assertEquals(1, calls.size());
		assertEquals("5557777", calls.get(0).phoneNumber);
		// The missed-calls title is followed by " (1)" for the single missed call pushed here.
		Notification missed = shown(nm, app.getString(com.oblezo.android.pico.R.string.recent_view_missed_calls) + " (1)");
		assertEquals("5557777", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));

		// This is a second push type, with its own id, header, body and a loopback url. Its
		// notification is found by the header as its title.
		GCMWrapper.getInstance().onMessage(app, new Intent().putExtra("messageType", "c.a.n.c").putExtra("id", "m1")
				.putExtra("header", "Offer").putExtra("body", "Calls abroad at half price").putExtra("url", "http://127.0.0.1/"));
		FeatureStart.idle();
		assertEquals("Calls abroad at half price", String.valueOf(shown(nm, "Offer").extras.getCharSequence(Notification.EXTRA_TEXT)));
	}
}
