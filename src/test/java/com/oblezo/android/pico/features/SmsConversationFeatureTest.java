package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsConversationActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.SmsFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An SMS thread opened from the SMS list: it shows the messages SmsTable holds for the number,
 * marks them read, and a reply typed in it goes out through the CMS and joins the thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class SmsConversationFeatureTest {

	@Test
	public void threadShowsTheNumbersMessagesAndSendsTheReplyThroughTheCms() throws Exception {
		CmsServerProcess cms = new CmsServerProcess();
		try {
			PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.DIALPAD).get();
			// signed in through the CMS (version 7), whose configuration sends SMS by web service
			JSONObject cc = FeatureStart.signInCms7(cms.url).getCc().toJsonObject();
			cc.put("smst", "WEBSERVICES");
			LoginManager.setClrw(new BCombinedLoginResultWrapper(new JSONObject().put("fr", "NONE").put("cc", cc)));
			// a thread with +15550001001 (one unread message from it), and one with another number
			SmsTable.getInstance().addSMS(new SmsEntry("+15550001001", 1000, false, true, "are you there?"));
			// The second thread is newer (time 2000). It must stay out of the opened thread and
			// keep the overall unread count at one.
			SmsTable.getInstance().addSMS(new SmsEntry("+15550009999", 2000, false, true, "other thread"));

			// the SMS list (the SMS tab's fragment): a tap on the thread's row opens it
			SmsFragment list = new SmsFragment();
			// commitNow adds the fragment at once, so its view and list exist on the next line.
			tabs.getSupportFragmentManager().beginTransaction().add(list, "sms").commitNow();
			ListView rows = (ListView) list.getView().findViewById(R.id.sms_lv);
			assertEquals(2, rows.getAdapter().getCount());
			// Row 1 is the older +15550001001 thread; the newer thread is listed first.
			rows.getAdapter().getView(1, null, rows).performClick();
			Application app = RuntimeEnvironment.getApplication();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(SmsConversationActivity.class.getName(), opened.getComponent().getClassName());

			SmsConversationActivity thread = Robolectric.buildActivity(SmsConversationActivity.class, opened).setup().get();
			final ListView messages = (ListView) thread.findViewById(R.id.conversation_listview);
			// Only the opened number's message is listed; its line ends with ": " and the text.
			assertEquals(1, messages.getAdapter().getCount());
			assertTrue(String.valueOf(messages.getAdapter().getItem(0)),
					String.valueOf(messages.getAdapter().getItem(0)).endsWith(": are you there?"));
			// Opening the thread marks its message read. The other thread's unread message
			// remains, so the total is one.
			assertEquals(0, SmsTable.getInstance().getMissedSmsCount("+15550001001"));
			assertEquals(1, SmsTable.getInstance().getMissedSmsCount());

			((EditText) thread.findViewById(R.id.conversation_message_et)).setText("yes, here");
			thread.findViewById(R.id.conversation_send_btn).performClick();
			// An outgoing line reads "> " plus the text, with the status in brackets. Success
			// means the CMS accepted the reply.
			final String sent = "> yes, here (" + SmsTable.getStatusString(SmsTable.SmsStatus.success) + ")";
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Sending finishes after the tap returns, so the test waits for the second
					// line with success status.
					return messages.getAdapter().getCount() == 2 && sent.equals(messages.getAdapter().getItem(1));
				}
			});
			assertEquals(sent, messages.getAdapter().getItem(1));
			List<SmsEntry> stored = SmsTable.getInstance().getSmsByPhoneNumber("+15550001001");
			assertEquals(2, stored.size());
			// The reply is stored as the thread's second entry, marked outgoing.
			assertTrue(stored.get(1).outgoing);
			assertEquals("yes, here", stored.get(1).message);
			// The input field is cleared after sending.
			assertEquals("", ((EditText) thread.findViewById(R.id.conversation_message_et)).getText().toString());
		} finally {
			// Stops the CMS stub even when an assertion fails.
			cms.stop();
		}
	}
}
