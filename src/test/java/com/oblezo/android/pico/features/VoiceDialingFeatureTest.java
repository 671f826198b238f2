/*
 * Robolectric feature test of voice dialing. Setup starts a local HTTP server that serves a
 * gzipped tar holding one pack file behind Basic authentication, and registers an in-memory
 * contacts provider. It also stores speech-engine settings with an older pack installed and a
 * newer one offered, and sets a sign-in result that points the app at that server. Each test first
 * runs chooseLanguage, which downloads the offered pack through the voice settings screen. It then
 * speaks a name by writing it to a file the speech service reads, and follows the screens the app
 * starts from the recorded intents. chooseLanguage must run before sayName or sayToVoiceScreen,
 * because the engine only gets contacts once the pack is set.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.fenrirel.brilliant.com.bd.ReadOnlyProvider;
import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.service.AcNlpService;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.ixlator.android.media.service.AcnlpServiceConnectionSettings;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.settings.SettingsAdapter;
import com.oblezo.android.pico.settings.SettingsBaseRow;
import com.oblezo.android.pico.settings.VoiceDialingSettings;
import com.oblezo.android.pico.voca.DirectYourCallActivity;
import com.oblezo.android.pico.voca.VocaContactsAdaper;
import com.oblezo.android.pico.voca.VocaContactsResultActivity;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarOutputStream;

/**
 * Voice dialing, enabled by the CMS: the voice settings fetch the language pack the CMS offers,
 * which hands the address book to the speech engine; a name said on the voice screen of the dial
 * pad brings the matching contacts, and the chosen contact's number is called.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class VoiceDialingFeatureTest {
	/** The device's address book: Dana Levi (mobile and work), Dana Cohen and Omer Levi, as rows of its data table. */
	public static class AddressBook extends ReadOnlyProvider {
		/**
		 * query uses indexOf on this list to map each requested column to a slot of a ROWS entry,
		 * so both must keep the same order.
		 */
		private static final List<String> COLUMNS = Arrays.asList(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3);
		/**
		 * Each entry is one data-table row: contact id, display name, mimetype, then DATA1 to
		 * DATA3. Name rows hold the full, given and family names; phone rows hold the number, the
		 * phone type as a string, and null. Contact 11 has a mobile and a work row, so its screen
		 * can switch numbers. "Levi" matches contacts 11 and 13.
		 */
		private static final Object[][] ROWS = { { 11L, "Dana Levi", StructuredName.CONTENT_ITEM_TYPE, "Dana Levi", "Dana", "Levi" },
				{ 11L, "Dana Levi", Phone.CONTENT_ITEM_TYPE, "5550011", "" + Phone.TYPE_MOBILE, null },
				{ 11L, "Dana Levi", Phone.CONTENT_ITEM_TYPE, "5550012", "" + Phone.TYPE_WORK, null },
				{ 12L, "Dana Cohen", StructuredName.CONTENT_ITEM_TYPE, "Dana Cohen", "Dana", "Cohen" },
				{ 12L, "Dana Cohen", Phone.CONTENT_ITEM_TYPE, "5550021", "" + Phone.TYPE_MOBILE, null },
				{ 13L, "Omer Levi", StructuredName.CONTENT_ITEM_TYPE, "Omer Levi", "Omer", "Levi" },
				{ 13L, "Omer Levi", Phone.CONTENT_ITEM_TYPE, "5550031", "" + Phone.TYPE_MOBILE, null } };
		/** How often the photo loaders asked for photos (by their ids). */
		static volatile int photoQueries;

		/**
		 * Builds a new cursor on every call. Selection is only string-matched, never parsed, and
		 * args and sortOrder are ignored.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The photo loaders' selections contain " IN(", so counting them lets a test see that
			// photos were asked for again.
			if (selection != null && selection.contains(" IN("))
				photoQueries++;
			// A null projection falls back to the _ID column alone.
			MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { ContactsContract.Data._ID });
			// a query of one contact selects "contact_id==ID"
			String only = selection != null && selection.startsWith(ContactsContract.Data.CONTACT_ID)
					? selection.substring(selection.indexOf("==") + 2) : null;
			// Only URIs whose path starts with /data get rows. Any other URI gets an empty cursor
			// with the requested columns.
			for (int i = 0; uri.getPath().startsWith("/data") && i < ROWS.length; i++) {
				// Example: the selection "contact_id==13" yields "13", so only the last two rows
				// (Omer Levi's name and mobile) are returned.
				if (only != null && !only.equals(ROWS[i][0].toString()))
					continue;
				MatrixCursor.RowBuilder row = cursor.newRow();
				for (String column : cursor.getColumnNames()) {
					// An index of -1 means the column is not in COLUMNS and falls through to the
					// fixed values below.
					int at = COLUMNS.indexOf(column);
					// raw_contact_id repeats the contact id, and _ID is the one-based row position
					// (row 0 gives 1). Starred and photo_id are 0, and any other unknown column is
					// null.
					row.add(at >= 0 ? ROWS[i][at] : column.equals(ContactsContract.Data.RAW_CONTACT_ID) ? ROWS[i][0]
							: column.equals(ContactsContract.Data._ID) ? (Object) (i + 1L)
							: column.equals(ContactsContract.Data.STARRED) || column.equals(ContactsContract.Data.PHOTO_ID) ? 0 : null);
				}
			}
			return cursor;
		}
	}

	/**
	 * Local server of language packs. It is started in setup and stopped in stop().
	 */
	private HttpServer packs;
	private Application app;
	/**
	 * Start tabs opened on the settings tab. The dial pad is later reached through newIntent on
	 * the same controller.
	 */
	private ActivityController<PicoStartTab> tabs;

	@Before
	public void signedInWithVoiceDialing() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the operator's server of language packs (Basic authentication), serving a gzipped tar
		ByteArrayOutputStream tarGz = new ByteArrayOutputStream();
		// The temp file only supplies the tar entry. It is deleted once the archive is written,
		// and the entry name lp_en-US_2.bin is what chooseLanguage later expects to find
		// extracted.
		File pack = File.createTempFile("pack", ".bin");
		// Closing the stream writes the tar end and the gzip trailer, so the bytes are read only
		// after this block.
		try (TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(tarGz))) {
			tar.putNextEntry(new TarEntry(pack, "lp_en-US_2.bin"));
		}
		pack.delete();
		final byte[] body = tarGz.toByteArray();
		// The expected header is built from the same user name and password the sign-in attributes
		// give the app. A request without them, or with others, gets 401 and no body.
		final String auth = "Basic " + Base64.getEncoder().encodeToString("voca:secret".getBytes(StandardCharsets.US_ASCII));
		// Port 0 lets the system pick a free port, which is read back when building packUrl.
		packs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		packs.createContext("/lp", exchange -> {
			boolean ok = auth.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			// A length of -1 tells the server the 401 response has no body.
			exchange.sendResponseHeaders(ok ? 200 : 401, ok ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(ok ? body : new byte[0]);
			}
		});
		packs.start();

		// Contact queries from the app reach AddressBook through the contacts authority.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("31026");
		// what the last sign-in left: voice dialing on, the English pack version 1 installed, version 2 offered
		Prefs2.setBoolean(Prefs2.PF.VOCA_ENABLED, true);
		// The connection gets its context before its settings are replaced.
		AcNlpServiceConnection.getInstance().setAppContext(app);
		// Version 1 is installed and current, and version 2 is the only supported name.
		// chooseLanguage asserts that the current resource becomes lp_en-US_2.
		AcnlpServiceConnectionSettings installed = new AcnlpServiceConnectionSettings();
		installed.setCmsPrivateSupported(true);
		installed.setSupportedResourcesFileNames("lp_en-US_2");
		installed.setInstalledResourcesFilenames("lp_en-US_1");
		installed.setCurrentRecognitionResource(EngineConfiguration.parseEngineResource("lp_en-US_1"));
		AcNlpServiceConnection.getInstance().setAcnlpSettings(installed);
		// Binding to AcNlpService hands back the binder of a service built in-process, so the
		// app's bindService connects without a real service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AcNlpService.class),
				Robolectric.setupService(AcNlpService.class).onBind(null));

		String packUrl = "http://127.0.0.1:" + packs.getAddress().getPort() + "/lp";
		// Sign-in attributes turn voice dialing on, point the pack path at the local server, and
		// give the download credentials that the server's header check expects.
		LoginManager.setClrw(new BCombinedLoginResultWrapper(new JSONObject("{\"fr\":\"NONE\",\"cc\":{},\"da\":["
				+ "{\"t\":\"com.ixlator.voca.enabled\",\"v\":\"true\"},{\"t\":\"com.ixlator.voca.language.pack.path\",\"v\":\"" + packUrl + "\"},"
				+ "{\"t\":\"com.ixlator.voca.language.pack.download.auth.username\",\"v\":\"voca\"},"
				+ "{\"t\":\"com.ixlator.voca.language.pack.download.auth.password\",\"v\":\"secret\"}]}")));
		tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.SETTINGS);
		// The registered flag is static, so stop() clears it for the next test.
		MVPhoneCommands.setRegisteredState(true);
	}

	@After
	public void stop() {
		MVPhoneCommands.setRegisteredState(false);
		// Stops at once, without waiting for exchanges in progress.
		packs.stop(0);
	}

	/** Clicks the row of the tag, or its part with the id button. */
	private static void click(SettingsAdapter rows, String tag, int button, Context context) {
		// Every row whose tag matches is clicked, not only the first. Each row view is built fresh
		// with a throwaway parent, and a button of 0 means the whole row.
		for (int i = 0; i < rows.getCount(); i++) {
			if (tag.equals(((SettingsBaseRow) rows.getItem(i)).getTAG())) {
				android.view.View row = rows.getView(i, null, new FrameLayout(context));
				(button == 0 ? row : row.findViewById(button)).performClick();
			}
		}
	}

	/** Settings, Voice Settings, language: English again fetches the offered pack, and the engine gets the contacts. */
	private void chooseLanguage() throws Exception {
		ListView settings = (ListView) tabs.get().findViewById(R.id.settings_list);
		// The row starts VoiceDialingSettings through startActivity, which the shadow only
		// records, so the screen is built by hand from that intent.
		click((SettingsAdapter) settings.getAdapter(), "SettingsManager-voiceSettings", 0, app);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(VoiceDialingSettings.class.getName(), opened.getComponent().getClassName());
		final VoiceDialingSettings voice = Robolectric.buildActivity(VoiceDialingSettings.class, opened).setup().get();
		SettingsAdapter rows = (SettingsAdapter) ((ListView) voice.findViewById(R.id.settings_voice_list)).getAdapter();
		// The row's second button opens the list of languages as an AlertDialog.
		click(rows, "VoiceDialingSettings-language", R.id.settings_button_layout2, voice);
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// A single entry, matching the one supported pack name.
		assertEquals(1, languages.getListView().getCount());
		shadowOf(languages).clickOnItem(0);
		// Waits until the download dialog is gone and VocanomManager reports its list set
		// finished, which is when the contacts have reached the engine.
		FeatureStart.waitFor(() -> !voice.downloadProgressDialog.isShowing() && VocanomManager.isListSetFinished);
		// The archive's entry has been extracted into the app's files directory.
		assertTrue(new File(app.getFilesDir(), "lp_en-US_2.bin").exists());
		assertEquals("lp_en-US_2", AcNlpServiceConnection.getInstance().getAcnlpSettings().getCurrentRecognitionResource().fileName);
		voice.finish();
	}

	/** The user says words to the speech engine (its stand-in reads them in place of the microphone). */
	private void say(String words) throws Exception {
		// Each call replaces the file, so only the latest words are heard.
		Files.write(new File(app.getFilesDir(), "heard.txt").toPath(), words.getBytes(StandardCharsets.UTF_8));
	}

	/** The dial pad's voice button opens the voice screen, which listens to the name said. */
	private void sayToVoiceScreen(String name) throws Exception {
		// Delivers the dial pad tab intent to the running start tab instead of starting a new one.
		tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.DIALPAD, null));
		FeatureStart.idle();
		tabs.get().findViewById(R.id.vocaview).performClick();
		FeatureStart.idle();
		final String listening = app.getString(R.string.voca_fragment_lower_text_recognize);
		// Waits for the listening text before writing the name, so the words are not read before
		// recognition starts.
		FeatureStart.waitFor(() -> listening.equals(((TextView) tabs.get().findViewById(R.id.voca_lower_text)).getText().toString()));
		say(name);
	}

	/** A name said on the voice screen; returns the screen it opens. */
	private Intent sayName(String name) throws Exception {
		sayToVoiceScreen(name);
		// peek leaves the recorded start in place for getNextStartedActivity below.
		FeatureStart.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// the recognition ends once its result is handed over
		FeatureStart.waitFor(() -> !AcNlpServiceConnection.getInstance().isInRecognizeState());
		return shadowOf(app).getNextStartedActivity();
	}

	/** The contact screen's call button: the call screen is started and the contact screen closes. */
	private Intent call(ActivityController<DirectYourCallActivity> direct) throws Exception {
		// skip_layout serves as the call button.
		direct.get().findViewById(R.id.skip_layout).performClick();
		Intent calling = shadowOf(app).getNextStartedActivity();
		assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
		assertTrue(direct.get().isFinishing());
		// Runs the rest of the lifecycle so the finished screen is torn down.
		direct.pause().stop().destroy();
		return calling;
	}

	@Test
	public void fullNameOpensTheContactAndTheSaidDeviceIsCalled() throws Exception {
		chooseLanguage();
		Intent direct = sayName("dana levi");
		assertEquals(DirectYourCallActivity.class.getName(), direct.getComponent().getClassName());
		// Contact 11 is Dana Levi, the only full-name match.
		assertEquals("11", direct.getStringExtra(DirectYourCallActivity.CONTACT_ID));

		ActivityController<DirectYourCallActivity> contact = Robolectric.buildActivity(DirectYourCallActivity.class, direct).setup();
		final DirectYourCallActivity screen = contact.get();
		assertEquals("Dana Levi", ((TextView) screen.findViewById(R.id.contact_name)).getText().toString());
		// The mobile row, 5550011, is shown first.
		assertEquals("5550011", ((TextView) screen.findViewById(R.id.phone_number)).getText().toString());
		// on the contact's screen the user names the number to call
		say(app.getString(R.string.pab_phone_destination_work));
		// Saying the word for work switches the screen to the work row, 5550012.
		FeatureStart.waitFor(() -> "5550012".equals(((TextView) screen.findViewById(R.id.phone_number)).getText().toString()));
		assertEquals("5550012", call(contact).getStringExtra("phone_number"));
	}

	@Test
	public void sharedNameListsTheContactsToPickFrom() throws Exception {
		chooseLanguage();
		// The family name matches Dana Levi and Omer Levi, so a result list opens instead of a
		// contact.
		Intent results = sayName("Levi");
		TextView count = (TextView) tabs.get().findViewById(R.id.voca_lower_text);
		// The dial pad's lower text reports the match count.
		FeatureStart.waitFor(() -> "2 results".equals(count.getText().toString()));
		assertEquals("2 results", count.getText().toString());
		assertEquals(VocaContactsResultActivity.class.getName(), results.getComponent().getClassName());
		ActivityController<VocaContactsResultActivity> list = Robolectric.buildActivity(VocaContactsResultActivity.class, results).setup();
		ListView contacts = (ListView) list.get().findViewById(R.id.listView);
		assertEquals(2, contacts.getAdapter().getCount());
		TextView second = (TextView) contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.name);
		assertEquals("Omer Levi", second.getText().toString());
		// back on the list after leaving it, photos are loaded again
		list.pause().resume();
		// Snapshots the count before asking, so the wait only passes on a new query.
		int asked = AddressBook.photoQueries;
		((VocaContactsAdaper) contacts.getAdapter()).getPhotoLoader().loadPhoto(new ImageView(app), 7L);
		FeatureStart.waitFor(() -> AddressBook.photoQueries > asked);
		assertTrue(AddressBook.photoQueries > asked);

		// Position 1 is Omer Levi, contact 13. Picking him starts his contact screen and finishes
		// the list.
		contacts.performItemClick(null, 1, 0);
		assertTrue(list.get().isFinishing());
		list.pause().stop().destroy();
		Intent direct = shadowOf(app).getNextStartedActivity();
		assertEquals("13", direct.getStringExtra(DirectYourCallActivity.CONTACT_ID));
		ActivityController<DirectYourCallActivity> contact = Robolectric.buildActivity(DirectYourCallActivity.class, direct).setup();
		assertEquals("Omer Levi", ((TextView) contact.get().findViewById(R.id.contact_name)).getText().toString());
		assertEquals("5550031", call(contact).getStringExtra("phone_number"));
	}

	@Test
	public void nameOfNoContactOpensNothing() throws Exception {
		chooseLanguage();
		// "Noa" matches no name in AddressBook.
		sayToVoiceScreen("Noa");
		final String none = app.getString(R.string.voca_fragment_no_cotacts);
		FeatureStart.waitFor(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(none, ShadowToast.getTextOfLatestToast());
		// No screen was started.
		assertNull(shadowOf(app).getNextStartedActivity());
		// The lower text is back to its idle string.
		assertEquals(app.getString(R.string.voca_fragment_lower_text),
				((TextView) tabs.get().findViewById(R.id.voca_lower_text)).getText().toString());
	}
}
