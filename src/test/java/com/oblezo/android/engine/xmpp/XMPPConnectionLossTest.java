/*
 * Checks how the engine reports a lost XMPP connection and recovers from it, using a local server.
 * A state callback records each connected or not-connected report in states, and the alarm manager
 * shadow shows what the engine has scheduled. The tests do not wait for the failover and
 * keep-alive alarms to fire. Instead they hand the alarm intents to XMPPAlarmReceiver directly,
 * and the intent's data Uri tells the two apart. Each stage polls with XmppServerSupport.waitFor
 * because state reports and alarms come from the engine's own threads.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The error paths of the connection: a refused login reports "not connected" and arms the
 * failover alarm, and a session the server drops does the same until the failover alarm logs in
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class XMPPConnectionLossTest {

	/**
	 * A copy-on-write list because the engine's threads add to it while the test thread reads it;
	 * it is static so the anonymous callback can reach it.
	 */
	private static final List<Boolean> states = new CopyOnWriteArrayList<Boolean>();

	@BeforeClass
	public static void startServer() throws Exception {
		XmppServerSupport.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppServerSupport.stop();
	}

	@Test
	public void refusedLoginThenLostConnection() throws Exception {
		String alice = XmppServerSupport.newUser("alice");
		XmppServerSupport.register(alice, "alicepw");
		// The callback stays registered for the whole class, and each report adds true for
		// connected or false for not connected.
		XMPPCallbackHandler.registerXMPPStateChangedCallback(new XMPPCallbackHandler.XMPPStateChangedCallback() {
			public void xmppStateChanged(boolean pState) {
				states.add(pState);
			}
		});
		final AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);

		// wrong password: not connected, and the failover alarm is set
		XmppServerSupport.login(alice, "wrong");
		final XMPPAdapter adapter = XMPPAdapter.getInstance();
		adapter.setLocalJid();
		XMPPAdapter.startXMPP();
		// the state is reported before the alarm is set
		XmppServerSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions are needed, because the state report alone can arrive before the
				// alarm is set.
				return !states.isEmpty() && Shadows.shadowOf(alarms).getNextScheduledAlarm() != null;
			}
		}, 15000);
		// The first report must be false, so no connected state may come before it.
		assertEquals(Boolean.FALSE, states.get(0));
		assertFalse(adapter.isConnected());

		// the failover alarm with the right password logs in
		XmppServerSupport.login(alice, "alicepw");
		// Delivers the failover intent directly instead of waiting for the alarm to fire.
		failover();
		XmppServerSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.isConnected() && states.contains(Boolean.TRUE);
			}
		}, 15000);

		// another login with the same resource makes the server close this session
		states.clear();
		// The full JID has the form user@domain/resource, and the part after the slash is the
		// resource this session is bound to.
		String resource = adapter.xmppConnection.getUser().split("/")[1];
		// A second client logging in with the same resource makes the server end the engine's
		// older session, which the engine sees as a lost connection.
		XMPPTCPConnection intruder = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName(XmppServerSupport.DOMAIN).setHost("127.0.0.1").setPort(5222)
				.setUsernameAndPassword(alice, "alicepw").setResource(resource)
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		intruder.connect();
		intruder.login();
		XmppServerSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return states.contains(Boolean.FALSE);
			}
		}, 10000);
		assertFalse(adapter.isConnected());
		intruder.disconnect();

		// Failover after a drop logs in again with the stored credentials.
		failover();
		XmppServerSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.isConnected();
			}
		}, 15000);
		// After stopXMPP the adapter reports not connected at once, with no wait.
		XMPPAdapter.stopXMPP();
		assertFalse(adapter.isConnected());
	}

	@Test
	public void keepAliveIsSetAgainWhileTheServerAnswers() throws Exception {
		XMPPAdapter adapter = XmppServerSupport.connect(XmppServerSupport.newUser("bob"), "bobpw");
		final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
		try {
			// the keep-alive alarm fires: the server answers the ping, and the next keep-alive is set
			while (alarms.getNextScheduledAlarm() != null)
				;
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMPPAlarmReceiver.class);
			// The data Uri tells the receiver which alarm fired; this one is the keep-alive.
			intent.setData(Uri.parse("XMPPAlarmKeepAlive"));
			new XMPPAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
			XmppServerSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Unlike getNextScheduledAlarm, peek leaves the alarm scheduled, so repeated
					// polling does not consume it.
					ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
					return next != null && Uri.parse("XMPPAlarmKeepAlive")
							.equals(Shadows.shadowOf(next.operation).getSavedIntent().getData());
				}
			}, 10000);
			// A keep-alive that the server answers leaves the session connected.
			assertTrue(adapter.isConnected());
		} finally {
			XMPPAdapter.stopXMPP();
		}
	}

	/**
	 * What the failover alarm delivers.
	 */
	private static void failover() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMPPAlarmReceiver.class);
		// "XMPPAlarmFailover" selects the receiver's failover handling, which starts a fresh
		// login.
		intent.setData(Uri.parse("XMPPAlarmFailover"));
		new XMPPAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
	}
}
