package com.oblezo.android.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.fenrirel.brilliant.com.bd.ShadowNetworkUtils;
import com.oblezo.android.engine.SessionCallInfo.CallState;
import com.oblezo.android.engine.SessionCallInfo.RTPState;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.KamailioSupport;
import com.oblezo.miniphone.Session;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * A call through the engine's API as the app's screens use it: alice (this engine, at kamailio)
 * calls bob ({@link CallPeer}, another process), bob answers; the state changes reach the app's
 * callbacks, mute, DTMF and hold act on the session and its media (the engine stand-in), a blind
 * transfer to carol succeeds and hangs the call up, and the call is recorded in the calls table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class MVPhoneCommandsConnectedCallTest {

	/**
	 * The CallPeer process, started once for the class and told to quit in stopServers.
	 */
	private static Process peer;
	/**
	 * The peer's stdin with autoflush on, so each command reaches it at once.
	 */
	private static PrintStream peerIn;
	/**
	 * Every line the peer prints. Guarded by its own monitor, and notified on each new line.
	 */
	private static final List<String> peerEvents = new ArrayList<String>();

	@BeforeClass
	public static void startServers() throws Exception {
		// Kamailio must start first, because the peer's arguments carry PROXY_PORT. The second
		// argument is a free port for the peer's own SIP.
		EngineSipSupport.startKamailio();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Stderr is merged into the stream that is read, so error lines also land in peerEvents
		// and appear in awaitPeer's failure message.
		peer = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), CallPeer.class.getName(),
				String.valueOf(EngineSipSupport.PROXY_PORT), String.valueOf(KamailioSupport.freePort())).redirectErrorStream(true).start();
		peerIn = new PrintStream(peer.getOutputStream(), true, "UTF-8");
		final BufferedReader out = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
		// A daemon thread that reads until the peer exits. Its end of stream or any exception ends
		// it without a report.
		Thread t = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;)
						synchronized (peerEvents) {
							peerEvents.add(line);
							peerEvents.notifyAll();
						}
				} catch (Exception ignored) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		// Both peer accounts must be registered before the test calls them.
		awaitPeer("registered bob");
		awaitPeer("registered carol");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (peer != null) {
			// Asks the peer to quit, forces it after 5 s, then waits up to another 5 s for it to
			// go.
			peerIn.println("quit");
			if (!peer.waitFor(5, TimeUnit.SECONDS))
				peer.destroyForcibly();
			peer.waitFor(5, TimeUnit.SECONDS);
		}
		EngineSipSupport.stopKamailio();
	}

	/** Waits up to 10 s for the peer to print a line starting with prefix and takes it. */
	private static String awaitPeer(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		synchronized (peerEvents) {
			while (true) {
				for (String e : peerEvents)
					if (e.startsWith(prefix)) {
						// Removing while iterating is fine here only because the loop returns at
						// once.
						peerEvents.remove(e);
						return e;
					}
				long left = end - System.currentTimeMillis();
				// The assert stops the loop before left reaches 0, which would make wait block
				// with no timeout.
				assertTrue("the peer printed no " + prefix + " in " + peerEvents, left > 0);
				peerEvents.wait(left);
			}
		}
	}

	@Test
	public void connectedCallActsOnTheSession() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		EngineSipSupport.signIn("alice", "alicepw");
		// the media engine stand-in, bound as the app binds it
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioEngineService.class),
				Robolectric.buildService(AudioEngineService.class).create().get().onBind(null));
		AudioEngineConnection.startAudioService();
		// Idles the main looper so the bound service's connection reaches the app before the call
		// needs media.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MVPhoneCommands.isRegistered();
			}
		});

		// The callbacks may run off the test thread, so every access to events is synchronized on
		// the list.
		final List<String> events = new ArrayList<String>();
		CallBackHandler.registerEstablishedCallCallback(new CallBackHandler.EstablishedCallCallback() {
			public void establishedCall(String callid) {
				synchronized (events) {
					events.add("established " + callid);
				}
			}
		});
		CallBackHandler.registerSipStateChangeCallBack(new CallBackHandler.SipStateChangeCallBack() {
			public void sipStateChange(DialogState state) {
				synchronized (events) {
					events.add("state " + state);
				}
			}
		});
		CallBackHandler.registerTransferCallBack(new CallBackHandler.TransferCallBack() {
			public void onTransferEvent(String callId, CallBackHandler.TransferState state) {
				synchronized (events) {
					events.add("transfer " + state);
				}
			}
		});
		CallBackHandler.registerTerminatedCallCallBack(new CallBackHandler.TerminatedCallCallBack() {
			public void terminatedCall(SipResponse msg, int typeAction) {
				synchronized (events) {
					events.add("terminated " + typeAction);
				}
			}
		});

		assertTrue(MVPhoneCommands.call("bob", "bob"));
		awaitPeer("incoming bob");
		// Read once the peer has seen the INVITE and before it answers.
		final String id = MVPhoneCommands.getOutgoingSessionId();
		assertNotNull(id);
		// Sent to the peer's stdin; the peer then answers bob's incoming call.
		peerIn.println("answer");
		waitForEvent(events, "established " + id);
		final SessionCallInfo info = MVPhoneCommands.getSessionCallInfo(id);
		assertEquals(CallState.CONNECTED, info.getCallState());
		assertTrue(info.isiMakeTheCall());
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.getRtpState() == RTPState.STARTED;
			}
		});
		assertTrue(MVPhoneCommands.isActiveCall());

		MVPhoneCommands.setMute(true);
		assertTrue(info.getMute());
		// The static muteState follows the session's mute.
		assertTrue(MVPhoneCommands.muteState);

		// a digit goes to the session's audio channel (RTP events, as the CMS leaves the mode unset)
		MVPhoneCommands.sendDtmf(id, 5);
		boolean sent = false;
		// The trailing space in the prefix keeps digit 5 from matching a logged "55" or "50".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MVAudioEngineService"))
			sent |= item.msg.startsWith("send dtmfindex: 5 ");
		assertTrue(sent);

		final Session session = MVPhoneCommands.getSession(id);
		// hold returns at once. The hold flag is checked only after the peer has seen the
		// re-INVITE.
		assertTrue(MVPhoneCommands.hold(id, true));
		awaitPeer("reinvite bob");
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return session.isHoldFlag();
			}
		});
		assertTrue(info.isiMakeTheHold());
		waitForEvent(events, "state " + DialogState.MODIFYING);
		// waitForEvent does not consume events, so clearing here makes the OPEN wait below match
		// the unhold, not any earlier OPEN.
		synchronized (events) {
			events.clear();
		}
		assertTrue(MVPhoneCommands.hold(id, false));
		awaitPeer("reinvite bob");
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !session.isHoldFlag() && info.getRtpState() == RTPState.STARTED;
			}
		});
		waitForEvent(events, "state " + DialogState.OPEN);
		// the call stays muted across the hold
		assertTrue(info.getMute());

		// blind transfer to carol: held first, then referred; bob's call to carol ends ours
		MVPhoneCommands.blindTransfer(id, "carol");
		awaitPeer("reinvite bob");
		awaitPeer("refer bob sip:carol@");
		awaitPeer("incoming carol");
		waitForEvent(events, "transfer " + CallBackHandler.TransferState.SUCCESS);
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MVPhoneCommands.getSessions().isEmpty();
			}
		});
		awaitPeer("terminated bob");
		// The bare prefix matches any typeAction.
		waitForEvent(events, "terminated ");
		assertFalse(MVPhoneCommands.isActiveCall());
		// The mute state does not outlive the call.
		assertFalse(MVPhoneCommands.muteState);

		// the call is in the recents as dialled, under its call id
		List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber("bob");
		assertEquals(1, calls.size());
		assertEquals(CallEntry.CallType.OUTGOING, calls.get(0).callType);
		assertEquals(id, calls.get(0).callId);
	}

	/**
	 * Looks for a matching event without removing it, so an event seen earlier still counts until
	 * the list is cleared.
	 */
	private static void waitForEvent(final List<String> events, final String prefix) throws Exception {
		EngineSipSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (events) {
					for (String e : events)
						if (e.startsWith(prefix))
							return true;
					return false;
				}
			}
		});
	}
}
