/*
 * Drives settings rows into the embedded browser and checks the URL its WebView was last asked to
 * load. loaded is the shared last step: it checks that an intent targets the browser activity,
 * builds that activity and reads the WebView's last URL through its Robolectric shadow. Two tests
 * first bring up local servers: a CMS stub and, for the payment page, an HttpServer that answers
 * the key request. Those servers are stopped in finally blocks so a failed assertion does not
 * leave them running. next reads the app's started-activity queue, which is how each screen hands
 * over to the next.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.util.Base64;
import android.webkit.WebView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.AppManagementActivity;
import com.oblezo.android.pico.AuthenticateUserActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.resource.ResourceManager;
import com.rest.android.cmsclient.CmsServerProcess;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The embedded browser of the settings rows: the terms page the app's settings name, the payment
 * page, whose token is built from the key the payment server answers, and the help page of a
 * device deleted at the CMS, whose back key returns to the message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class EmbeddedBrowserFeatureTest {

	private static String loaded(Intent opened) {
		// A wrong target fails here with its class name, rather than later as a missing view.
		assertEquals(UPCEmbeddedBrowserActivity.class.getName(), opened.getComponent().getClassName());
		UPCEmbeddedBrowserActivity browser = Robolectric.buildActivity(UPCEmbeddedBrowserActivity.class, opened).setup().get();
		return shadowOf((WebView) browser.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void termsRowLoadsTheTermsPageOfTheSettings() throws Exception {
		PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
		String url = loaded(SettingsRows.tap(tabs, "fullTC"));
		assertEquals(tabs.getString(R.string.url_fulltc), url);
		// The URL is the assertion message, so a failure shows what was actually loaded.
		assertTrue(url, url.startsWith("http://127.0.0.1"));
	}

	@Test
	public void paymentPageCarriesTheTokenBuiltFromTheServersKey() throws Exception {
		final StringBuilder asked = new StringBuilder();
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
		// when the key URL is named.
		HttpServer payment = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		payment.createContext("/authKey", exchange -> {
			// Records the method and query of each request for the assertion below. The query is
			// taken from the URI, so the parameters are expected in the URL even though the method
			// is POST.
			asked.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI().getQuery());
			// The answer is a quoted string with a hyphen and a newline, yet the token expected
			// below carries key42, so the quotes, hyphen and newline must not reach it.
			byte[] body = "\"key-42\"\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		payment.start();
		CmsServerProcess cms = new CmsServerProcess();
		try {
			PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
			// the SIP account of the CMS login; the payment server named by the operator's strings
			LoginManager.clrw = FeatureStart.signInCms7(cms.url);
			assertTrue(LoginManager.initClrwSettings());
			// The operator string must point at the local server after sign-in and before the row
			// is opened, since the key request is made while the page is being opened.
			ResourceManager.getInstance().setStringValue("novocom_authKey_url",
					"http://127.0.0.1:" + payment.getAddress().getPort() + "/authKey");

			String url = loaded(SettingsRows.tap(tabs, "paymentLink"));
			String user = LoginManager.getSipParams().getSipUserId();
			// The expected token is Base64 of user id, then password, then key42. Base64.DEFAULT
			// ends its output with a line break, and the expected URL carries that text unchanged.
			String token = Base64.encodeToString((user + LoginManager.getSipParams().getSipUserPassword() + "key42")
					.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
			assertEquals("POST userid=" + user + "&devicetype=" + tabs.getString(R.string.novocom_device_type), asked.toString());
			assertEquals(tabs.getString(R.string.novocom_blance_url) + "?userid=" + user + "&token=" + token, url);
		} finally {
			// Both servers are stopped even when an assertion fails; stop(0) gives open exchanges
			// no grace period.
			cms.stop();
			payment.stop(0);
		}
	}

	@Test
	public void helpAfterADeletedDeviceGoesBackToTheDeletedMessage() throws Exception {
		CmsServerProcess cms = new CmsServerProcess();
		try {
			PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
			LoginManager.clrw = FeatureStart.signInCms7(cms.url);
			// the service management: the user's password again, then delete this device
			Intent opened = SettingsRows.tap(tabs, "managementSettings");
			AuthenticateUserActivity auth = Robolectric.buildActivity(AuthenticateUserActivity.class, opened).setup().get();
			((EditText) auth.findViewById(R.id.auth_usernameET)).setText("1002");
			((EditText) auth.findViewById(R.id.auth_passwordET)).setText("pass1002");
			auth.findViewById(R.id.auth_confirm_btn).performClick();
			// Confirming the credentials starts the management screen; next waits for that intent
			// before the screen is built.
			AppManagementActivity management = Robolectric.buildActivity(AppManagementActivity.class, next()).setup().get();
			management.findViewById(R.id.Button_delete_device).performClick();
			// the popup's second button proceeds
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// The proceeding button starts the deleted-device message, whose class is checked
			// before it is built.
			Intent deleted = next();
			assertEquals(UPCDialogActivity.class.getName(), deleted.getComponent().getClassName());
			UPCDialogActivity message = Robolectric.buildActivity(UPCDialogActivity.class, deleted).setup().get();
			message.findViewById(R.id.upcdialog_btn1).performClick();

			Intent help = next();
			// loaded builds one browser instance just to read the URL. A second one is built from
			// the same intent below so the back key is tried on a fresh screen.
			assertEquals(tabs.getString(R.string.url_help_delete_device), loaded(help));
			UPCEmbeddedBrowserActivity browser = Robolectric.buildActivity(UPCEmbeddedBrowserActivity.class, help).setup().get();
			// true means the key was consumed. The browser then finishes and starts the message
			// screen again with DEVICE_DELETED as its LOGIN_RESULT extra.
			assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertTrue(browser.isFinishing());
			Intent back = next();
			assertEquals(UPCDialogActivity.class.getName(), back.getComponent().getClassName());
			assertEquals(UPCLoginActivity.LoginResult.DEVICE_DELETED, back.getSerializableExtra("LOGIN_RESULT"));
		} finally {
			cms.stop();
		}
	}

	/** The next screen the app starts, waited for. */
	private static Intent next() throws Exception {
		// A one-element array lets the callable keep the intent it found. getNextStartedActivity
		// removes each intent from the queue, so the value must be stored the moment it is seen.
		final Intent[] next = new Intent[1];
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
			}
		});
		// Fails the test if the wait ended with no started activity.
		assertNotNull(next[0]);
		return next[0];
	}
}
