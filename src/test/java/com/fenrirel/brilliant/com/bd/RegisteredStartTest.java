package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A signed-in start reaches the main tabs registered at kamailio with the account the CMS gave;
 * the login enables SMS over SIP, so the SMS tab is shown and a message written there reaches bob.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class RegisteredStartTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	@Test
	public void signedInStartRegistersAndItsSmsTabSendsBySipMessage() throws Exception {
		EngineServers.signIn();
		PicoStartTab tabs = StartPathTest.startTabs().get();
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));
		// The SMS tab is found by its tag. Its parent is the view that takes the click.
		View smsTab = tabs.getWindow().getDecorView().findViewWithTag(PicoStartTabFragment.TabItem.SMS);
		((View) smsTab.getParent()).performClick();
		// The tab switch runs on the looper, so the test waits for it.
		assertTrue(EngineServers.idleUntil(() -> tabs.isCurrentTab(PicoStartTabFragment.TabItem.SMS)));

		tabs.findViewById(R.id.sms_compose_btn).performClick();
		SmsComposeActivity compose = Robolectric.buildActivity(SmsComposeActivity.class,
				EngineServers.nextScreen(SmsComposeActivity.class)).setup().get();
		// The compose fields are reached by position: child 1 the recipient, 2 the text, 3 the
		// send button. Reordering the layout breaks this.
		LinearLayout layout = (LinearLayout) ((ViewGroup) compose.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) layout.getChildAt(1)).setText("bob");
		((EditText) layout.getChildAt(2)).setText("hello by sip");
		layout.getChildAt(3).performClick();
		// The trailing space keeps the prefix to bob's printed MESSAGE lines.
		String message = EngineServers.awaitBob("message ");
		// bob joins the request's lines, so the start is the request line and the end is the body.
		assertTrue(message, message.startsWith("message MESSAGE sip:bob@"));
		assertTrue(message, message.endsWith("hello by sip"));
	}
}
