/*
 * Drives the voice-dialing path from start to finish under Robolectric and checks how
 * AcNlpServiceConnection chooses resource files and the SIM country. setUp gives the shared
 * connection singleton a fresh application context and a fresh settings object before each test,
 * because otherwise its state would carry over between tests. The recognition test binds the
 * service, initialises the engine, loads one private contact and then recognises a spoken name
 * read from a file. It waits on latches because the list-set and recognition results arrive
 * through callbacks on other threads. The other tests work only on settings and return values and
 * bind no service.
 */
package com.ixlator.android.media.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.EngineDownloadResult;
import com.ixlator.android.media.acnlp.EngineResource;
import com.ixlator.android.media.acnlp.data.AcNlpListSetResult;
import com.ixlator.android.media.acnlp.data.AcNlpRecParamList;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.interfaces.IAcnlpGeneralCallback;
import com.ixlator.android.media.vreModels.VREBaseContactObject;
import com.ixlator.android.media.vreModels.VREResultObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Voice dialing through AcNlpServiceConnection, AcNlpService and AcNlpEngine over the native
 * engine stand-in (libAcNlp), and the rules that choose the engine's resource files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AcNlpServiceConnectionTest {

	private Application app;
	private AcNlpServiceConnection connection;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The connection is a process-wide singleton, so it keeps whatever the previous test left
		// in it; the next two calls reset the parts these tests read.
		connection = AcNlpServiceConnection.getInstance();
		connection.setAppContext(app);
		// A new settings object clears the supported, installed and current resources and the
		// private and enterprise flags between tests.
		connection.setAcnlpSettings(new AcnlpServiceConnectionSettings());
	}

	@Test
	public void spokenNameOfPrivateContactReachesRecognitionCallback() throws Exception {
		AcNlpService service = Robolectric.setupService(AcNlpService.class);
		// Registers the service's binder with the shadow application so that the bind issued by
		// startAudioService connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AcNlpService.class),
				service.onBind(new Intent(app, AcNlpService.class)));
		connection.startAudioService();
		// The service-connected callback is posted to the main looper, and running it here is what
		// makes isEngineConnected true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connection.isEngineConnected());

		AcnlpServiceConnectionSettings settings = connection.getAcnlpSettings();
		settings.setCurrentRecognitionResource(EngineConfiguration.parseEngineResource("lp_en-US_1"));
		settings.setCmsPrivateSupported(true);
		// 0 means success here, as it does for the other int-returning connection calls in this
		// test.
		assertEquals(0, connection.initACNLP());

		VREBaseContactObject dana = new VREBaseContactObject();
		dana.setContactId("7");
		dana.setFirstName("Dana");
		dana.setLastName("Levi");
		Map<String, VREBaseContactObject> book = new HashMap<String, VREBaseContactObject>();
		book.put("7", dana);
		// The copy maps contact id to contact, and the later assertSame shows that a recognised
		// name resolves back to this same object through its id "7".
		connection.setPrivateAddressBookCopy(book);

		final CountDownLatch listSet = new CountDownLatch(1);
		// One-element arrays let the anonymous callbacks pass values back, since they can capture
		// only effectively final locals.
		final boolean[] listSetOk = new boolean[1];
		connection.setGeneralCallbackListener(new IAcnlpGeneralCallback() {
			public void listSetStarted(LIST_SET_TYPE type) {
			}

			public void listSetFinished(LIST_SET_TYPE type, boolean success, AcNlpListSetResult result) {
				listSetOk[0] = success && type == LIST_SET_TYPE.PRIVATE;
				listSet.countDown();
			}
		});
		// The call returns 0 at once while the list loads in the background, and listSetFinished
		// reports the outcome, so the latch bounds the wait at five seconds.
		assertEquals(0, connection.initPrivateContacts(Collections.singletonList(dana), true));
		assertTrue(listSet.await(5, TimeUnit.SECONDS));
		assertTrue(listSetOk[0]);
		// A successful private list set also switches private recognition on in the shared
		// settings.
		assertTrue(settings.isPrivateEnabled());

		final CountDownLatch recognized = new CountDownLatch(1);
		final AcNlpRecognitionResult[] result = new AcNlpRecognitionResult[1];
		final IAcNlpRecognitionCallback.UICallbackError[] error = new IAcNlpRecognitionCallback.UICallbackError[1];
		connection.setRecognitionCallback(new IAcNlpRecognitionCallback() {
			public void prepared(boolean success, UICallbackError errorCode) {
			}

			public void listening() {
			}

			public void recognizedContacts(UICallbackError errorCode, AcNlpRecognitionResult recognitionResult) {
				error[0] = errorCode;
				result[0] = recognitionResult;
				recognized.countDown();
			}

			public void recognizedDynamic(UICallbackError errorCode, AcNlpRecognitionResult recognitionResult) {
			}

			public void recognizedDevices(UICallbackError errorCode, String device) {
			}
		});
		// what the stand-in hears in place of the microphone
		Files.write(new File(app.getFilesDir(), "heard.txt").toPath(), "dana".getBytes(StandardCharsets.UTF_8));
		// recognizeContacts starts listening and returns, and the result arrives later on
		// recognizedContacts from another thread.
		assertEquals(0, connection.recognizeContacts(new AcNlpRecParamList()));
		assertTrue(recognized.await(5, TimeUnit.SECONDS));

		assertEquals(IAcNlpRecognitionCallback.UICallbackError.NONE, error[0]);
		// The test expects operation 2 for a matched contact.
		assertEquals(2, result[0].getOperation());
		// The wrapper's info object carries the spoken first name, and its contact list holds the
		// matched address-book entries.
		VREResultObject vre = new VREResultObject(result[0]);
		assertEquals("Dana", vre.getVreInfoObject().getFirstname());
		assertSame(dana, vre.getVreContactObjects().get(0));

		// The recognition ends by itself once the result is handed over.
		for (int i = 0; i < 50 && connection.isInRecognizeState(); i++) {
			// Polls up to 50 times at 100 ms, about five seconds, so a recognition that is still
			// closing down does not fail the first check.
			Thread.sleep(100);
		}
		assertFalse(connection.isInRecognizeState());
	}

	@Test
	public void downloadChoosesDialectFilesAndNewVersionReplacesInstalledOne() {
		AcnlpServiceConnectionSettings settings = connection.getAcnlpSettings();
		// Supported names are comma-separated, and the download list below keeps their order.
		settings.setSupportedResourcesFileNames("lp_en-US_1,lp_fr-FR_2,ep_fr-FR_1");
		settings.setInstalledResourcesFilenames("lp_en-US_1");
		settings.setCmsPrivateSupported(true);

		// A private-only user gets no enterprise files.
		List<EngineResource> files = connection.getFilesToDownloadBySupportedDialects("fr-FR");
		assertEquals("[lp_fr-FR_2]", files.toString());
		settings.setCmsEnterpriseSupported(true);
		// "fr_fr" matches "fr-FR", so the dialect match ignores case and treats an underscore and
		// a hyphen the same.
		files = connection.getFilesToDownloadBySupportedDialects("fr_fr");
		assertEquals("[lp_fr-FR_2, ep_fr-FR_1]", files.toString());

		// A file for a new dialect is appended to the installed list, becomes the current
		// recognition resource, and requires an engine restart.
		EngineDownloadResult first = connection.downloadFilesFinished(files.get(0));
		assertEquals("lp_en-US_1,lp_fr-FR_2", first.getInstalledResourcesFiles());
		assertTrue(first.shouldRestartEngine());
		assertEquals("lp_fr-FR_2", settings.getCurrentRecognitionResource().fileName);

		// The same type and dialect with a higher version replaces lp_fr-FR_2 in place instead of
		// being appended.
		EngineDownloadResult update = connection.downloadFilesFinished(EngineConfiguration.parseEngineResource("lp_fr-FR_3"));
		assertEquals("lp_en-US_1,lp_fr-FR_3", update.getInstalledResourcesFiles());
		assertEquals("lp_fr-FR_3", settings.getCurrentRecognitionResource().fileName);

		// Installing what is already installed changes nothing and needs no restart.
		EngineDownloadResult same = connection.downloadFilesFinished(EngineConfiguration.parseEngineResource("lp_fr-FR_3"));
		assertEquals("lp_en-US_1,lp_fr-FR_3", same.getInstalledResourcesFiles());
		assertFalse(same.shouldRestartEngine());
	}

	@Test
	public void fileOfAnUnknownResourceTypeIsLeftOutOfTheDownload() {
		AcnlpServiceConnectionSettings settings = connection.getAcnlpSettings();
		// xp is not a known resource type, so its file is dropped even though its dialect matches.
		settings.setSupportedResourcesFileNames("xp_fr-FR_1,lp_fr-FR_2");
		settings.setCmsPrivateSupported(true);
		assertEquals("[lp_fr-FR_2]", connection.getFilesToDownloadBySupportedDialects("fr-FR").toString());
	}

	@Test
	public void simOperatorGivesCountryAndIsraelIsTheFallback() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// The first three digits of the operator code are the mobile country code, and 310 gives
		// "US".
		shadowOf(tm).setSimOperator("31026");
		assertEquals("US", connection.getSimCountryIso());
		// An empty operator code falls back to "IL".
		shadowOf(tm).setSimOperator("");
		assertEquals("IL", connection.getSimCountryIso());
		shadowOf(tm).setSimOperator("00101");
		assertEquals("il", connection.getSimCountryIso());
	}
}
