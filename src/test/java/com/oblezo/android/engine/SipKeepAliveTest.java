package com.oblezo.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenrirel.brilliant.com.bd.ShadowNetworkUtils;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.receivers.EventsReceiver;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The registration is kept as the app's receivers drive it: SIPAlarmReceiver's alarm re-logs in
 * through SIPIntentService when the account is not registered, and a network change seen by
 * EventsReceiver drops the registration (with the 15 s network alarm) and re-registers through
 * ConnectivityService when the network is back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class SipKeepAliveTest {

	@BeforeClass
	public static void startKamailio() throws Exception {
		EngineSipSupport.startKamailio();
	}

	@AfterClass
	public static void stopKamailio() throws Exception {
		EngineSipSupport.stopKamailio();
	}

	/**
	 * A Wi-Fi CONNECTIVITY_CHANGE intent. Both isAvailable and isConnected follow the connected
	 * flag.
	 */
	private static Intent connectivity(boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, connected, connected);
		return new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	/** Idles the app until it starts a service of the given class; that service's intent. */
	private static Intent startedService(Class<?> service) {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (next.getComponent() != null && next.getComponent().getClassName().equals(service.getName()))
				return next;
		throw new AssertionError("no " + service.getName() + " started");
	}

	private static final Callable<Boolean> REGISTERED = new Callable<Boolean>() {
		public Boolean call() {
			return MVPhoneCommands.isRegistered();
		}
	};

	@Test
	public void alarmAndNetworkChangeKeepTheRegistration() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Records isRegistered at each login-state callback. The callbacks may come from other
		// threads, hence the lock.
		final List<Boolean> states = new ArrayList<Boolean>();
		CallBackHandler.registerLoginStateChangeGUICallBack(new CallBackHandler.LoginStateChangeGUI() {
			public void loginStateChangeGUI() {
				synchronized (states) {
					states.add(MVPhoneCommands.isRegistered());
				}
			}
		});

		EngineSipSupport.signIn("alice", "alicepw");
		EngineSipSupport.waitFor(REGISTERED);

		// SipPhoneService's start arms the steady alarm (sip_alarm_interval_seconds, 300 s)
		long now = System.currentTimeMillis();
		SIPAlarmReceiver.start();
		ShadowAlarmManager.ScheduledAlarm fixed = alarms.getNextScheduledAlarm();
		assertNotNull(fixed);
		assertTrue(Math.abs(fixed.getTriggerAtMs() - now - 300000) < 5000);

		// the steady alarm fires while registered: no relogin, the next one is set
		new SIPAlarmReceiver().onReceive(app, Shadows.shadowOf(fixed.operation).getSavedIntent());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// No service started means no relogin.
		assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertNotNull(next);
		// Above 250 s rather than exactly 300 s, since it counts from a later clock reading.
		assertTrue(next.getTriggerAtMs() - System.currentTimeMillis() > 250000);

		// the network goes: calls and registration are dropped, the network alarm is set 15 s ahead
		new EventsReceiver().onReceive(app, connectivity(false));
		// The registration is dropped within onReceive itself, so no wait is needed.
		assertFalse(MVPhoneCommands.isRegistered());
		ShadowAlarmManager.ScheduledAlarm network = alarms.getNextScheduledAlarm();
		assertNotNull(network);
		assertTrue(Math.abs(network.getTriggerAtMs() - System.currentTimeMillis() - 15000) < 5000);

		// the alarm fires while unregistered and connected: SIPIntentService logs in again
		new SIPAlarmReceiver().onReceive(app, Shadows.shadowOf(network.operation).getSavedIntent());
		Intent relogin = startedService(SIPIntentService.class);
		// Robolectric does not run a started service by itself, so it is built and given one start
		// command here.
		Robolectric.buildService(SIPIntentService.class, relogin).create().startCommand(0, 1);
		// the login-state listeners hear of the registration only after it is set (MVPhoneCommands.loginStateChanged)
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (states) {
					return MVPhoneCommands.isRegistered() && !states.isEmpty() && states.get(states.size() - 1);
				}
			}
		});
		// and the steady alarm is set again
		ShadowAlarmManager.ScheduledAlarm steady = alarms.getNextScheduledAlarm();
		assertNotNull(steady);
		assertTrue(steady.getTriggerAtMs() - System.currentTimeMillis() > 250000);

		// a new network: ConnectivityService drops the old registration and registers anew
		synchronized (states) {
			states.clear();
		}
		new EventsReceiver().onReceive(app, connectivity(true));
		Intent changed = startedService(ConnectivityService.class);
		Robolectric.buildService(ConnectivityService.class, changed).create().startCommand(0, 1);
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (states) {
					// A false followed by a true at the end means the old registration was dropped
					// before the new one.
					return states.contains(false) && states.get(states.size() - 1);
				}
			}
		});
		assertEquals(Boolean.FALSE, states.get(0));
		assertTrue(MVPhoneCommands.isRegistered());
	}
}
