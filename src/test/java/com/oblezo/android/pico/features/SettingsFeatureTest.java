/*
 * Robolectric tests of the settings tab and the screens it opens. The helpers find the
 * SettingsFragment inside the tab activity, flip its SettingsManager's private test flag through
 * reflection, refresh it, and return the list adapter. Tests then locate rows by the tag
 * "SettingsManager-" plus a key and click the row views. Other tests build a settings activity
 * directly, change its controls, and check the saved result through Prefs2, Prefs, AcmveApi,
 * Phone, LoginManager, CmsWrapper, dialogs, notifications or started intents. Tests that need a
 * CMS start a server process and stop it in a finally block. The Ringtones provider answers for
 * the MediaStore authority, so the ringtone screen has entries to list.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.oblezo.android.media.AudioRTPSession;
import com.fenrirel.brilliant.com.bd.ReadOnlyProvider;
import com.oblezo.android.pico.AboutContentActivity;
import com.oblezo.android.pico.AudioEngineSettingsActivity;
import com.oblezo.android.pico.AppManagementActivity;
import com.oblezo.android.pico.AuthenticateUserActivity;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.CodecActivity;
import com.oblezo.android.pico.NetworkSettingsActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;
import com.oblezo.android.pico.VideoSettingsActivity;
import com.oblezo.android.pico.WebPageActivity;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.SettingsFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.SettingsAdapter;
import com.oblezo.android.pico.settings.SettingsBaseRow;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.android.pico.settings.SettingsManager;
import com.oblezo.miniphone.Phone;
import com.oblezo.sdp.util.UsingCodec;

import com.ixlator.android.cmmsclient.data.DomainLanguageEntity;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.resource.ResourceManager;

import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.manager.CmsWrapper;
import com.rest.android.cmsclient.CmsServerProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings tab: its rows open their screens, and a change made on a screen is stored where
 * the engine reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class SettingsFeatureTest {
	/** The settings tab's manager, with every row listed (its own test switch). */
	private static SettingsAdapter allRows(PicoStartTab tabs) throws Exception {
		// Passing true lists every row, including those the brand hides.
		return rows(tabs, true);
	}

	/** The settings tab's rows: those the brand shows, or every row. */
	private static SettingsAdapter rows(PicoStartTab tabs, boolean all) throws Exception {
		// The fragment is searched among the top-level fragments first, then one level down among
		// their children; if several match, the last one found is used.
		SettingsFragment settings = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingsFragment) {
				settings = (SettingsFragment) f;
			}
		}
		if (settings == null) {
			for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
				// A fragment whose child list is null is skipped rather than iterated.
				if (f.getChildFragmentManager().getFragments() == null)
					continue;
				for (Fragment c : f.getChildFragmentManager().getFragments()) {
					if (c instanceof SettingsFragment) {
						settings = (SettingsFragment) c;
					}
				}
			}
		}
		// The test fails here if no SettingsFragment exists at either level.
		assertNotNull(settings);
		// The private fields "manager" and "test" are reached by name, so renaming either one
		// makes getDeclaredField throw NoSuchFieldException.
		Field m = SettingsFragment.class.getDeclaredField("manager");
		m.setAccessible(true);
		SettingsManager manager = (SettingsManager) m.get(settings);
		Field t = SettingsManager.class.getDeclaredField("test");
		t.setAccessible(true);
		t.set(manager, all);
		// refresh runs after the flag is set, so the list is rebuilt under the new setting.
		manager.refresh();
		ListView lv = (ListView) settings.getView().findViewById(R.id.settings_list);
		// The adapter behind settings_list is the SettingsAdapter the tests index into.
		return (SettingsAdapter) lv.getAdapter();
	}

	/** The device's media store, holding three ringtones. */
	public static class Ringtones extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes the caller's projection, and each row supplies four values.
			// MatrixCursor.addRow throws IllegalArgumentException if the projection does not have
			// exactly four columns.
			MatrixCursor ringtones = new MatrixCursor(projection);
			// Three rows, with ids 1 to 3, named "Tone 1" to "Tone 3" and "tone1" to "tone3".
			for (int i = 1; i <= 3; i++) {
				ringtones.addRow(new Object[] { i, "Tone " + i, "Tone " + i, "tone" + i });
			}
			return ringtones;
		}
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		// the domain's languages, as a CMMS sign-in stores them
		LanguageManager.getInstance().saveDomainLanguagesEntity(Arrays.asList(
				new DomainLanguageEntity(new JSONObject("{\"code\":\"en\",\"name\":\"English\",\"defaultLang\":true}")),
				new DomainLanguageEntity(new JSONObject("{\"code\":\"he\",\"name\":\"null\"}"))));
		// The tab must actually be showing settings before its fragment is searched for.
		assertTrue(tabs.get().isCurrentTab(PicoStartTabFragment.TabItem.SETTINGS));
		SettingsAdapter adapter = allRows(tabs.get());

		// LinkedHashMap keeps insertion order, so the screens are opened in the order listed and
		// each failure names its key.
		Map<String, Class<?>> screens = new LinkedHashMap<String, Class<?>>();
		screens.put("codecSettings", CodecActivity.class);
		screens.put("networkSettings", NetworkSettingsActivity.class);
		screens.put("videoSettings", VideoSettingsActivity.class);
		screens.put("audioEngineSettings", AudioEngineSettingsActivity.class);
		screens.put("callRingtone", RingtoneActivity.class);
		screens.put("language", ChooseLanguageActivity.class);
		screens.put("managementSettings", AuthenticateUserActivity.class);
		screens.put("about", AboutContentActivity.class);
		screens.put("webPage", WebPageActivity.class);

		Application app = RuntimeEnvironment.getApplication();
		// the device's ringtones, which the ringtone screen lists
		Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
		FrameLayout parent = new FrameLayout(app);
		for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
			int position = -1;
			// The last row whose tag matches wins; the position stays -1 if none does.
			for (int i = 0; i < adapter.getCount(); i++) {
				if (("SettingsManager-" + screen.getKey()).equals(((SettingsBaseRow) adapter.getItem(i)).getTAG())) {
					position = i;
				}
			}
			assertTrue(screen.getKey(), position >= 0);
			// Passing a null convertView inflates a fresh row, and clicking it fires the row's own
			// handler.
			adapter.getView(position, null, parent).performClick();
			// getNextStartedActivity removes the intent it returns, so each loop pass sees only
			// the screen its own click started.
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(screen.getKey(), screen.getValue().getName(), opened.getComponent().getClassName());
			// The activity is built from the intent that was started, so any extras the row added
			// reach it.
			ActivityController<?> c = Robolectric.buildActivity(screen.getValue().asSubclass(android.app.Activity.class), opened).setup();
			FeatureStart.idle();
			// Each screen is destroyed before the next row is clicked.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void networkSettingsShownAloneKeepTheServerPolicy() throws Exception {
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		// the server's default, stored as a sign-in stores it
		Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, ConnectionManager.LocalConnectionPolicy.WIFI_ONLY.getValue());
		// The flag starts clear, so a true value afterwards could only have come from opening the
		// screen.
		assertFalse(Prefs2.getBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG));
		Robolectric.buildActivity(NetworkSettingsActivity.class).setup();
		// showing the stored policy is no change of the user's
		assertFalse(Prefs2.getBoolean(Prefs2.PF.LOCAL_CONNECTION_POLICY_DIRTY_FLAG));
		assertEquals(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY, Prefs.getLocalConnectionPolicy());
	}

	@Test
	public void cmsBrandOffersNoLanguageChoice() throws Exception {
		// only the SBB (CMMS) sign-in stores the domain's languages, which the language screen lists
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		// No CMMS sign-in happened here, so no domain languages are stored.
		assertNull(LanguageManager.getInstance().getDomainLanguages());
		// Passing false lists only the rows the brand shows.
		SettingsAdapter adapter = rows(tabs.get(), false);
		assertTrue(adapter.getCount() > 0);
		for (int i = 0; i < adapter.getCount(); i++) {
			assertFalse("SettingsManager-language".equals(((SettingsBaseRow) adapter.getItem(i)).getTAG()));
		}
	}

	@Test
	public void videoSwitchedOnIsOfferedByTheEngine() throws Exception {
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		// Video is switched off and the codec list emptied, so a non-empty list afterwards must
		// come from saving this screen.
		Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
		Phone.instance().clearSupportedVideoCodecs();
		VideoSettingsActivity video = Robolectric.buildActivity(VideoSettingsActivity.class).setup().get();
		CheckBox enable = (CheckBox) video.findViewById(R.id.enable_video_cb);
		assertFalse(enable.isChecked());
		enable.performClick();
		video.findViewById(R.id.save_reorder_button).performClick();
		// Saving closes the screen.
		assertTrue(video.isFinishing());
		assertEquals(Enums.BooleanExtended.TRUE, Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN));
		assertFalse(Phone.instance().supportedVideoCodecs.isEmpty());
		// the dial pad hears the change and lays its call row out again, now with the video call button
		FeatureStart.idle();
		// newIntent switches the running tab activity to the dial pad without rebuilding it.
		tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.DIALPAD, null));
		FeatureStart.idle();
		assertTrue(tabs.get().findViewById(R.id.video_call_btn).isShown());
	}

	@Test
	public void audioEngineSettingsReachTheEngineAndShowAgain() throws Exception {
		// The intent the row tap started is reused for both visits, so they open with the same
		// extras.
		Intent opened = SettingsRows.tap(FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS).get(), "audioEngineSettings");
		AudioEngineSettingsActivity audio = Robolectric.buildActivity(AudioEngineSettingsActivity.class, opened).setup().get();
		CheckBox tos = (CheckBox) audio.findViewById(R.id.EditText_setTos_enable);
		CheckBox ec = (CheckBox) audio.findViewById(R.id.EditText_setECStatus_enable);
		SeekBar dscp = (SeekBar) audio.findViewById(R.id.EditText_setTos_dscp);
		// the defaults the engine service applies: ToS off at DSCP 46, echo cancelling on
		assertFalse(tos.isChecked());
		assertTrue(ec.isChecked());
		assertEquals(46, dscp.getProgress());
		Spinner ns = (Spinner) audio.findViewById(R.id.EditText_setNSStatus_nsmode);
		// The noise-suppression spinner starts at position 2.
		assertEquals(2, ns.getSelectedItemPosition());
		// the sections the screen keeps hidden hide their controls
		assertFalse(ns.isShown());
		assertFalse(audio.findViewById(R.id.EditText_setECStatus_ecmode).isShown());
		// The changes are noise suppression to position 4, ToS on, DSCP 26, echo cancelling off
		// and VAD on; all are then written by the save button.
		ns.setSelection(4);
		tos.performClick();
		dscp.setProgress(26);
		ec.performClick();
		((CheckBox) audio.findViewById(R.id.EditText_setVADStatus_enable)).performClick();
		audio.findViewById(R.id.save_button).performClick();

		Boolean echo = new Boolean(true);
		AcmveApi.getEC(echo, new ECParamsAC());
		assertFalse(echo);
		Boolean vad = new Boolean(false);
		AcmveApi.getVad(1, vad, new VADParamsAC());
		assertTrue(vad);
		// the DSCP goes with the addresses of the next call's channel
		AudioRTPSession session = new AudioRTPSession();
		session.start(new UsingCodec("PCMU", 8000, 1, 0, 0, "127.0.0.1", 47800, "127.0.0.1", 47900, 20, 20, true, true,
				null, null), null, null, false, "call-tos");
		AddressAC remote = new AddressAC();
		AcmveApi.getRemoteAddress(session.getChannel(), remote);
		// The private field "Tos" is read by reflection. The expected value is cast to byte so
		// that it boxes to a Byte and equals the field's boxed value.
		Field dscpSent = AddressAC.class.getDeclaredField("Tos");
		dscpSent.setAccessible(true);
		assertEquals((byte) 26, dscpSent.get(remote));
		// The session is closed so its channel does not outlive the test.
		session.close(false);

		// The second visit is rebuilt from the same intent, and it must show every saved value.
		AudioEngineSettingsActivity again = Robolectric.buildActivity(AudioEngineSettingsActivity.class, opened).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.EditText_setTos_enable)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.EditText_setECStatus_enable)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.EditText_setVADStatus_enable)).isChecked());
		assertEquals(26, ((SeekBar) again.findViewById(R.id.EditText_setTos_dscp)).getProgress());
		assertEquals(4, ((Spinner) again.findViewById(R.id.EditText_setNSStatus_nsmode)).getSelectedItemPosition());
	}

	@Test
	public void resetReactivatesTheServiceAndLogsInAgain() throws Exception {
		CmsServerProcess cms = new CmsServerProcess();
		try {
			ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
			// the sign-in the start stands for, against the CMS replacement (the version 7 flow)
			LoginManager.clrw = FeatureStart.signInCms7(cms.url);
			assertTrue(LoginManager.initClrwSettings());
			// The service is deactivated on the server, so the combined login fails until
			// something reactivates it.
			CmsWrapper.deactivateService("cust-1002");
			assertNull(CmsWrapper.combinedLogin());
			// The login result is cleared, so a value present after the reset proves that a new
			// login happened.
			LoginManager.clrw = null;

			SettingsAdapter adapter = allRows(tabs.get());
			for (int i = 0; i < adapter.getCount(); i++) {
				if ("SettingsManager-reset".equals(((SettingsBaseRow) adapter.getItem(i)).getTAG())) {
					adapter.getView(i, null, new FrameLayout(tabs.get())).performClick();
				}
			}
			AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
			// In this dialog the negative button is the one that proceeds, as the wait below
			// confirms.
			confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The wait ends once the latest dialog is neither the confirmation nor a
					// progress spinner.
					return ShadowDialog.getLatestDialog() != confirm && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
				}
			});
			assertEquals(tabs.get().getString(R.string.reset_success_popup_msg),
					shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
			// The username in the fresh login result must be "1002" again.
			assertEquals("1002", LoginManager.clrw.getAcc().getSc().getUn());
			assertNotNull(CmsWrapper.combinedLogin());
		} finally {
			cms.stop();
		}
	}

	@Test
	public void managementDeactivatesTheServiceAfterSigningInAgain() throws Exception {
		CmsServerProcess cms = new CmsServerProcess();
		try {
			FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
			FeatureStart.signInCms7(cms.url);
			Application app = RuntimeEnvironment.getApplication();

			AuthenticateUserActivity auth = Robolectric.buildActivity(AuthenticateUserActivity.class).setup().get();
			((EditText) auth.findViewById(R.id.auth_usernameET)).setText("1002");
			((EditText) auth.findViewById(R.id.auth_passwordET)).setText("pass1002");
			auth.findViewById(R.id.auth_confirm_btn).performClick();
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// peekNextStartedActivity leaves the intent queued, so the next line can still
					// take it.
					return shadowOf(app).peekNextStartedActivity() != null;
				}
			});
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(AppManagementActivity.class.getName(), next.getComponent().getClassName());

			AppManagementActivity management = Robolectric.buildActivity(AppManagementActivity.class, next).setup().get();
			management.findViewById(R.id.Button_deactivate_service).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Intent i = shadowOf(app).peekNextStartedActivity();
					// The wait ends once the next started activity is the dialog screen that
					// carries the login result.
					return i != null && UPCDialogActivity.class.getName().equals(i.getComponent().getClassName());
				}
			});
			assertEquals(UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED,
					shadowOf(app).getNextStartedActivity().getSerializableExtra("LOGIN_RESULT"));
			// Remember-me is cleared, so the next start does not sign in by itself.
			assertFalse(Prefs.getRememberMe());
			// the CMS now refuses this customer's login
			assertNull(CmsWrapper.combinedLogin());
		} finally {
			cms.stop();
		}
	}

	@Test
	public void updateAnnouncesTheVersionTheCmsOffers() throws Exception {
		// The server is started with a latest version of 99.0.0 and an update URL, and the test
		// waits to see both in the app.
		FeatureStart.Server cms = new FeatureStart.Server("stubs/cms-server/CmsServer.java", "--latest-version", "99.0.0",
				"--update-url", "http://127.0.0.1/update.apk");
		try {
			ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
			// Signing in against this server is what makes its update information available.
			FeatureStart.signInCms7(cms.url);
			SettingsAdapter adapter = allRows(tabs.get());
			for (int i = 0; i < adapter.getCount(); i++) {
				if ("SettingsManager-update".equals(((SettingsBaseRow) adapter.getItem(i)).getTAG())) {
					adapter.getView(i, null, new FrameLayout(tabs.get())).performClick();
				}
			}
			final NotificationManager nm = (NotificationManager) tabs.get().getSystemService(Context.NOTIFICATION_SERVICE);
			final boolean[] announced = new boolean[1];
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (StatusBarNotification n : nm.getActiveNotifications()) {
						// The |= keeps the flag true once it has been seen in any poll;
						// String.valueOf turns missing text into "null", which never matches.
						announced[0] |= "99.0.0".equals(String.valueOf(n.getNotification().extras.get(Notification.EXTRA_TEXT)));
					}
					return announced[0];
				}
			});
			assertTrue(announced[0]);
			assertEquals("http://127.0.0.1/update.apk", UpdateManager.getInstance().getUpdateVersionLink());
		} finally {
			cms.stop();
		}
	}

	@Test
	public void cmmsSignOutKeepsTheSimIdWhenSimReplacementIsChecked() throws Exception {
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		// The SIM-replacement check is switched on, with "1" as the stored value.
		ResourceManager.getInstance().setStringValue("check_sim_replaced", "1");
		// A SIM id is stored before the sign-out, so the test can check that it survives.
		Prefs2.setSimID("8997201234567890123");
		// the task the settings' sign-out starts with CMMS on
		final SettingsExit.CmmsLogoutTask task = new SettingsExit.CmmsLogoutTask(RuntimeEnvironment.getApplication());
		task.execute();
		// The test waits until the task's status reaches FINISHED, so the check runs after its
		// background work and its post-execute step.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		assertEquals("8997201234567890123", Prefs2.getSimID());
	}

	@Test
	public void addedRingtoneIsListedAgainWithItsPath() throws Exception {
		FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
		// The file name holds spaces, an ampersand and an at sign, so the saved path and Uri are
		// compared with characters that are special in URIs.
		File tone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Rock & Roll@Home.mp3");
		ActivityController<RingtoneActivity> ringtones = Robolectric.buildActivity(RingtoneActivity.class).setup();
		ringtones.get().findViewById(R.id.ringtone_add).performClick();
		Intent picker = shadowOf(ringtones.get()).getNextStartedActivityForResult().intent;
		// The picker's answer is delivered as RESULT_OK with the file Uri, the same way a chosen
		// file would come back.
		shadowOf(ringtones.get()).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tone)));
		// The screen is destroyed so that the next visit can only read the tone back from what was
		// saved.
		ringtones.pause().stop().destroy();

		// the next visit reads it back from what was saved
		ListView list = (ListView) Robolectric.buildActivity(RingtoneActivity.class).setup().get().findViewById(R.id.ringtones_lv);
		// The added tone is expected as the list's last entry, after the provider's three tones.
		RingtoneActivity.RingtoneHolder added = (RingtoneActivity.RingtoneHolder) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
		assertEquals(tone.getPath(), added.fullPath);
		assertEquals(Uri.fromFile(tone), added.uri);
	}
}
