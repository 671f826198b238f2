package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.login.ShadowSaxXml;
import com.oblezo.android.pico.login.sbb.SBBLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.resource.ResourceManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The language screen of the SBB brand (vendor of values-mcc906) from a signed-in start, against
 * the CMMS replacement: the domain's languages as the SBB sign-in stores them, the settings row,
 * and a language picked there downloaded and made the app's language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, qualifiers = "mcc906",
		shadows = { ShadowSaxXml.class, ShadowDrawableInflaterLoader.class })
public class LanguageFeatureTest {

	// A fresh replacement per test, started in @Before and stopped in @After.
	private FeatureStart.Server cmms;

	@Before
	public void startServer() throws Exception {
		cmms = new FeatureStart.Server("stubs/cmms-server/CmmsServer.java", "--host", "127.0.0.1");
	}

	@After
	public void stop() throws Exception {
		cmms.stop();
	}

	/** The CMMS the app talks to: the replacement, on the domain the SBB sign-in picked. */
	private void useCmms() {
		// Points CmmsApi at the replacement. The domain cmms.test is set both in Prefs2 and in
		// CmmsApi.
		CmmsApi.init(RuntimeEnvironment.getApplication(), new String[] { cmms.url }, "rest", "en", 1, 0, 0,
				"provider", "vendor", "android", true, "v1", false);
		Prefs2.setString(Prefs2.PF.UPC_DOMAIN, "cmms.test");
		CmmsApi.setDomainName("cmms.test");
	}

	@Test
	public void pickedLanguageIsDownloadedAndBecomesTheAppsLanguage() throws Exception {
		// the SBB sign-in on domain cmms.test (English, its default, and Hebrew): the number
		// validated and signed up, then the handler's login and language list
		useCmms();
		CmmsApi.validateMobileNumberSBB("-", "+972505551234", "IL", "en", false, "SMS", null);
		CmmsApi.signup("1234");
		// No GUI listener, so the handler's login runs without any screen.
		SBBLoginHandler.getInstance().setLoginGuiListener(null);
		SBBLoginHandler.getInstance().runLogin();
		SBBLoginHandler.getInstance().runRetrieveClientLanauges();
		// Both the login result and the domain's language list must be in place before the start
		// below reads them.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LoginManager.getClrw() != null && LanguageManager.getInstance().getDomainLanguages() != null;
			}
		});
		// the domain's default language, which the SBB sign-in makes the user's
		LanguageManager.getInstance().setUserChosenLanguage(LanguageManager.getInstance().getLanguageCode("il"));

		PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get();
		assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
		// Set again after the signed-in start, so the language screen talks to the replacement on
		// cmms.test.
		useCmms();
		Intent opened = SettingsRows.tap(tabs, "language");
		assertEquals(ChooseLanguageActivity.class.getName(), opened.getComponent().getClassName());
		ChooseLanguageActivity screen = Robolectric.buildActivity(ChooseLanguageActivity.class, opened).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.languages_lv);
		// Row 0 is English and row 1 is Hebrew, the order the clicks below rely on.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("English", ((TextView) list.getAdapter().getView(0, null, new FrameLayout(screen))
				.findViewById(R.id.language_title)).getText().toString());
		assertEquals("Hebrew", ((TextView) list.getAdapter().getView(1, null, new FrameLayout(screen))
				.findViewById(R.id.language_title)).getText().toString());

		// Picking Hebrew first asks for confirmation; only the positive button starts the
		// download.
		shadowOf(list).performItemClick(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(confirm);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Version 0 is the one not yet downloaded. A version above 0 with language "he"
				// means the server's file is in place.
				return ResourceManager.getInstance().getCurrentSto().getVersion() > 0
						&& "he".equals(ResourceManager.getInstance().getCurrentSto().getLanguageID());
			}
		});
		// the language the app starts with next, the file the server sent for it, and the row's name
		assertEquals("he", ResourceManager.getLocalLanguage());
		assertEquals("he", ResourceManager.getInstance().getCurrentSto().getLanguageID());
		assertEquals("Hebrew", ResourceManager.getInstance().getStringValue("language_name"));
		assertEquals("Hebrew", LanguageManager.getInstance().getCurrentLanguageDisplayname());
	}
}
