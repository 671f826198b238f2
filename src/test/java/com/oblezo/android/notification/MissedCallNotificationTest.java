/*
 * Checks that writing calls into CallsTable is what raises the missed-call notification. setUp
 * prepares the adapter, the preferences and the app's provider, then takes the notification
 * manager's shadow; the test stores calls, reads the notification under
 * NotificationUtils.ID_MISSED_CALL after each step, and ends with its removal.
 */
package com.oblezo.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenrirel.brilliant.com.bd.DBProvider1;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.preferences.BasePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A missed call stored in the calls table raises the missed-call notification, which counts the
 * calls until the recents screen removes it; answered calls raise none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MissedCallNotificationTest {

	/**
	 * Robolectric's shadow of the notification manager, used to look notifications up by id.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
		BasePrefs.init();
		Robolectric.setupContentProvider(DBProvider1.class, DBProvider1.class.getName());
		notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void missedCallsAreNotifiedAndCounted() {
		long now = System.currentTimeMillis();
		CallsTable.getInstance().addCall(new CallEntry("5551001", now, now, PhApp.CALLTYPEINCOMING, "Carol", "in-1", null));
		// An incoming call alone leaves no missed-call notification.
		assertNull(notifications.getNotification(NotificationUtils.ID_MISSED_CALL));

		CallsTable.getInstance().addCall(new CallEntry("5551002", now, now, PhApp.CALLTYPEMISSED, "Dave", "missed-1", null));
		CallsTable.getInstance().addCall(new CallEntry("5551003", now, now, PhApp.CALLTYPEMISSED, "", "missed-2", null));
		// The text is the number of the latest missed call, whose name is empty; the title ends
		// with the count of missed calls, two here and not three.
		Notification notification = notifications.getNotification(NotificationUtils.ID_MISSED_CALL);
		assertNotNull(notification);
		assertEquals("5551003", Shadows.shadowOf(notification).getContentText().toString());
		assertEquals(true, Shadows.shadowOf(notification).getContentTitle().toString().endsWith("(2)"));

		// Removes by the same id the lookup uses.
		NotificationUtils.getInstance().removeNotificationMissedCall();
		assertNull(notifications.getNotification(NotificationUtils.ID_MISSED_CALL));
	}
}
