package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.miniphone.IncomingMessageCallback;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Remote control: SIP MESSAGEs from the remote account server, as the engine's SIP stack parses
 * and hands them to the app, show the remote incoming call popup and start the call the remote
 * side asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscRemoteFeatureTest {

	/**
	 * Builds a raw SIP MESSAGE and runs it through the stack's own parser, so the app receives it
	 * as it would from the network. The id keeps the branch, tag, Call-ID and SIP_MESSAGE_ID
	 * distinct for each message. Extra headers go in before Content-Type.
	 */
	private static SipMessage message(String id, String... headers) throws Exception {
		StringBuilder sb = new StringBuilder("MESSAGE sip:1002@127.0.0.1 SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK" + id + "\r\n"
				+ "From: <sip:por@127.0.0.1>;tag=" + id + "\r\nTo: <sip:1002@127.0.0.1>\r\n"
				+ "Call-ID: " + id + "@127.0.0.1\r\nCSeq: 1 MESSAGE\r\nSIP_MESSAGE_ID: " + id + "\r\n");
		for (String h : headers) {
			sb.append(h).append("\r\n");
		}
		// No body, so the length is 0. The empty line ends the headers.
		sb.append("Content-Type: text/plain\r\nContent-Length: 0\r\n\r\n");
		return SipMessage.parse(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.US_ASCII)), false);
	}

	@Test
	public void remoteMessagesShowIncomingCallAndStartCall() throws Exception {
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD);
		Application app = RuntimeEnvironment.getApplication();
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setCc(new BSimplifiedBasicClientConfiguration());
		LoginManager.setClrw(clrw);
		// the account is registered: the messages come in through it
		MVPhoneCommands.setRegisteredState(true);
		// the listener the engine gives the SIP stack for incoming MESSAGEs
		Field f = MVPhoneCommands.class.getDeclaredField("incomingMessageCallback");
		f.setAccessible(true);
		// The field is static, hence get(null), and reflection is needed because it is not public.
		IncomingMessageCallback engine = (IncomingMessageCallback) f.get(null);

		// The incoming-request action with the WITH_VIDEO type shows the popup in its with-video
		// form.
		engine.incomingMessage(null, message("m1", "REMOTE_SIP_MESSAGE_TYPE: REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION",
				"REMOTE_SIP_MESSAGE_PHONE_NUMBER: 5557001", "REMOTE_SIP_MESSAGE_REQUEST_TYPE: WITH_VIDEO"));
		FeatureStart.idle();
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopUpActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(PopUpActivity.PopupType.REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO, popup.getSerializableExtra("popup_option"));

		engine.incomingMessage(null, message("m2", "REMOTE_SIP_MESSAGE_TYPE: REMOTE_SIP_MESSAGE_CALLING_ACTION",
				"REMOTE_SIP_MESSAGE_PHONE_NUMBER: 5557002"));
		FeatureStart.idle();
		Intent dialPad = shadowOf(app).getNextStartedActivity();
		assertEquals(PicoStartTab.class.getName(), dialPad.getComponent().getClassName());
		// The calling action reaches the call through the tabs. They get the number as a new
		// intent and then start the calling screen.
		tabs.newIntent(dialPad);
		FeatureStart.idle();
		Intent calling = shadowOf(app).getNextStartedActivity();
		assertNotNull(calling);
		assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
		assertEquals("5557002", calling.getStringExtra("phone_number"));
		// Video is on, even though this message carries no request type.
		assertTrue(calling.getBooleanExtra("video_enabled", false));
		// The registered state is static. Resetting it keeps later tests from starting registered.
		MVPhoneCommands.setRegisteredState(false);
	}
}
