/*
 * Starts one CMS replacement process for the class with a keep-alive interval of 1. Before each
 * test it selects version 8 and points both of CmsWrapper's URLs at that process. CmsWrapper holds
 * static state (token, unique user identifier, last error), so each test sets what it needs, and
 * LoginManager's held login is cleared after every test. provision follows the order the server
 * needs: token, validate the access code, activate the returned number, store the identifier, then
 * combined login. Several tests then read the result back through the app's own persistence, SIP
 * parameters and keep-alive timer, to check that the server's short field names reach the values
 * the login code uses.
 */
package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.cms.CmsKeepAlive;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.rest.android.cmsclient.CmsServerProcess;
import com.rest.android.cmsclient.api.V8.CmsManagerV8;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's CMS version 8 (the configured one) through CmsWrapper, as the login handlers call it,
 * against the CMS replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmsWrapperV8Test {

    static CmsServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The value 1 becomes the keep-alive interval the server hands out. kasi asserts it, and
        // the timer test times its runs by it.
        server = new CmsServerProcess("--keep-alive", "1");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void init() {
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version8);
        // This runs before every test, so a test that re-inits with another URL, as the
        // unreachable-server test does, does not affect the next one.
        CmsWrapper.init(server.url, server.url, RuntimeEnvironment.getApplication(), "default", new ArrayList<String>(), false);
    }

    @After
    public void forgetLogin() {
        // LoginManager keeps the combined login statically; clearing it stops one test's login
        // from being seen by the next.
        LoginManager.setClrw(null);
    }

    private BCombinedLoginResultWrapper provision() {
        // Each step below uses what the previous one returned: the number from validateUser and
        // the identifier from activate.
        assertNotNull(CmsWrapper.getToken());
        ValidateUserResultWrapper vurw = CmsWrapper.validateUser("access-1001");
        assertTrue(vurw.isOperationResult());
        assertEquals(Arrays.asList("+15550001001"), vurw.getMobileNumbers());
        BActivateResultWrapperV3 arw = CmsWrapper.activate("+15550001001");
        assertEquals("uuid-1001", arw.getUniqueUserIdentifier());
        // The identifier must be set before combinedLogin, which is made for that device.
        CmsWrapper.setUniqueUserIdentifier(arw.getUniqueUserIdentifier());
        return CmsWrapper.combinedLogin();
    }

    @Test
    public void provisionsTheSipAccountAndKeepsAlive() {
        BCombinedLoginResultWrapper clrw = provision();
        BSipConfiguration sc = clrw.getAcc().getSc();
        assertEquals("1001", sc.getUn());
        assertEquals("pass1001", sc.getAp());
        assertEquals("127.0.0.1", sc.getSsa());
        assertEquals(5060, sc.getSsp());
        assertEquals(TransportType.UDP, sc.getSst());
        assertEquals(DistributionEnums.DtmfSendMode.RTP_OUTOFBAND, clrw.getCc().getDsm());
        assertEquals("+15550001001", clrw.getAttribute("com.upc.user.display.name"));
        // 1 is the interval the server was started with.
        assertEquals(1, clrw.getKasi());
        assertEquals(2, clrw.getUiu().getCp().size());

        // Keep-alive right after combined login for the same identifier succeeds.
        BKeepAliveResultWrapper ka = CmsWrapper.keepAlive();
        assertEquals(OperationFailureReasons.NONE, ka.getFr());
    }

    @Test
    public void combinedLoginIsSavedAsTheAppReadsItsAttributesAndSipAccount() {
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        BasePrefs.init();
        // as the login handlers keep it
        new OfflineMode(null).saveClrw(provision());
        // Clears the held login before setCLRW, so the attribute found next does not come from the
        // provision result held in memory.
        LoginManager.setClrw(null);
        LoginManager.setCLRW();
        assertEquals("+15550001001", CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_SIP_PHONE_NUMBER));

        // as LoginManager.getSipParams reads the saved login
        SipParams sipParams = new SipParams();
        // readClrw gives back what saveClrw stored. SipParams takes user name, password, proxy
        // address, port and transport from the SIP configuration, and the display name from the
        // attribute.
        sipParams.setSipConfiguration(new OfflineMode(null).readClrw());
        assertEquals("1001", sipParams.getSipUserName());
        assertEquals("pass1001", sipParams.getSipUserPassword());
        assertEquals("+15550001001", sipParams.getSipDisplayName());
        assertEquals("127.0.0.1", sipParams.getSipProxyIp());
        assertEquals(5060, sipParams.getSipProxyPort());
        // The transport enum UDP reaches SipParams as the string "UDP".
        assertEquals("UDP", sipParams.getSipProxyTransport());
    }

    @Test
    public void keepAliveRunsAtTheIntervalTheServerGives() throws Exception {
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        BasePrefs.init();
        BCombinedLoginResultWrapper clrw = provision();
        LoginManager.setClrw(clrw);
        final LinkedBlockingQueue<Long> sent = new LinkedBlockingQueue<Long>();
        final LinkedBlockingQueue<OperationFailureReasons> results = new LinkedBlockingQueue<OperationFailureReasons>();
        // as LoginManager schedules it
        new CmsKeepAlive(clrw.getKasi(), new CmsKeepAlive.KeepAliveResult() {
            @Override
            public void onKeepAliveResult(BKeepAliveResultWrapper result) {
                sent.add(System.currentTimeMillis());
                results.add(result.getFr());
                CmsKeepAliveManager.keepAliveResult.onKeepAliveResult(result);
            }
        });
        long start = System.currentTimeMillis();
        // Stops any running timer before starting, so only one timer sends during the test.
        CmsKeepAlive.getInstance().stopTimer();
        CmsKeepAlive.getInstance().startTimer();
        try {
            Long first = sent.poll(10, TimeUnit.SECONDS);
            Long second = sent.poll(10, TimeUnit.SECONDS);
            assertNotNull(second);
            // each run starts a period after the previous one started; the callback follows the request
            assertTrue(first - start >= 900);
            // With interval 1, the runs come about one and two seconds after start. The 100 ms
            // slack covers start being read before startTimer is called.
            assertTrue(second - start >= 1900);
        } finally {
            // Stopped in finally, so the timer does not keep sending into later tests.
            CmsKeepAlive.getInstance().stopTimer();
        }
        // One result is queued per run, and the first must carry NONE.
        assertEquals(OperationFailureReasons.NONE, results.poll());
    }

    @Test
    public void keepAliveAnswerWithAnEmptyMessageListIsAPlainOk() throws Exception {
        // There is no assertion: the test passes if the handler returns without an exception for
        // fr NONE and an empty msg array.
        AndroidAdapter.init(RuntimeEnvironment.getApplication(), false);
        BasePrefs.init();
        // nothing to tell the client: an empty list, no message to act on
        CmsKeepAliveManager.keepAliveResult.onKeepAliveResult(
                new BKeepAliveResultWrapper(new JSONObject("{\"fr\":\"NONE\",\"msg\":[]}")));
    }

    @Test
    public void updatesTheUserData() {
        provision();
        // Runs after provision, so the update is made for the activated user.
        assertEquals(OperationFailureReasons.NONE,
                CmsWrapper.updateUserData("user1001@example.test", "+15550003003", "+15550001001").getFailureReason());
    }

    @Test
    public void requestWithoutTokenIsSignedAgainAndRepeated() {
        // getToken is not called here, so combinedLogin starts without a token. The wrapper has to
        // get one and repeat the request, leaving no last error behind.
        CmsWrapper.setUniqueUserIdentifier("uuid-1001");
        BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
        assertEquals(OperationFailureReasons.NONE, clrw.getFr());
        assertNull(CmsWrapper.getLastErrorFromCMS());
    }

    @Test
    public void pushTokenGivesTheMissedCalls() {
        provision();
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.updatePushToken("push-1001", "app").getFailureReason());
        // With the push token registered above, the server returns the missed calls it keeps for
        // 1001. A token that was never registered is refused with FAIL_TO_VALIDATE and no call
        // list.
        CallInfoResultWrapper ci = CmsWrapper.getCallInfo(RuntimeEnvironment.getApplication(), "push-1001", "1001");
        assertEquals("1002", ci.getCallInfo().get(0).getCaller());

        CallInfoResultWrapper stale = CmsWrapper.getCallInfo(RuntimeEnvironment.getApplication(), "push-old", "1001");
        assertEquals(OperationFailureReasons.FAIL_TO_VALIDATE, stale.getFailureReason());
        assertNull(stale.getCallInfo());
    }

    @Test
    public void downloadsResourcesOnlyWhenNewer() throws Exception {
        File dir = Files.createTempDirectory("cms").toFile();
        String language = new File(dir, "language.xml").getPath();
        // The client version 1 is older than the server's 2, so the file is downloaded and written
        // to the given path. Asking again with 2 gives NOT_MODIFIED, which still counts as
        // success, while the unknown language xx gives NOT_FOUND and a failure.
        ClientLanguageResourceResultWrapper clrrw = CmsWrapper.getClientLanguageResource("127.0.0.1", "en", "Android", "1", language);
        assertEquals(LanguageResourceFailureReason.NONE, clrrw.getFailureReason());
        assertEquals("2", clrrw.getLanguageVerion());
        assertTrue(new String(Files.readAllBytes(new File(language).toPath()), "UTF-8").contains("language=\"en\" os=\"Android\" version=\"2\""));

        clrrw = CmsWrapper.getClientLanguageResource("127.0.0.1", "en", "Android", "2", language);
        assertEquals(LanguageResourceFailureReason.NOT_MODIFIED, clrrw.getFailureReason());
        assertTrue(clrrw.isOperationResult());
        clrrw = CmsWrapper.getClientLanguageResource("127.0.0.1", "xx", "Android", "1", language);
        assertEquals(LanguageResourceFailureReason.NOT_FOUND, clrrw.getFailureReason());
        assertFalse(clrrw.isOperationResult());

        String rules = new File(dir, "numbers.xml").getPath();
        // Number rules are reported with the same failure reason type as language resources, and
        // the file is written to the given path.
        NumberManipulationResourceResultWrapper nmrrw = CmsWrapper.getNumberManipulationResource("127.0.0.1", "0", rules);
        assertEquals(LanguageResourceFailureReason.NONE, nmrrw.getFailureReason());
        assertTrue(new String(Files.readAllBytes(new File(rules).toPath()), "UTF-8").contains("<number_manipulations"));
    }

    @Test
    public void refusalsReachTheAppAsFailureReasons() {
        assertNotNull(CmsWrapper.getToken());
        // activate for an unknown number returns null and leaves the reason in
        // getLastErrorFromCMS. validateUser, by contrast, returns a wrapper that carries the
        // failure itself.
        assertNull(CmsWrapper.activate("+15559999999"));
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());

        ValidateUserResultWrapper vurw = CmsWrapper.validateUser("access-nobody");
        assertFalse(vurw.isOperationResult());
        assertEquals(OperationFailureReasons.FAIL_TO_VALIDATE, vurw.getFailureReason());
        assertEquals(1, vurw.getGec());

        // a device whose user never made a combined login
        CmsWrapper.setUniqueUserIdentifier("uuid-1002");
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.keepAlive().getFr());
    }

    @Test
    public void keepAliveOfAnUnknownDeviceFails() {
        provision();
        // After a good provision, only the identifier changes, and the keep-alive is refused for
        // the unknown device.
        CmsWrapper.setUniqueUserIdentifier("uuid-unknown");
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.keepAlive().getFr());
    }

    @Test
    public void unreachableServerIsAnErrorWithoutReason() throws Exception {
        int port;
        // Binds port 0 to get a free port and closes it at once, so nothing listens there when the
        // wrapper connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The @Before of the next test points the wrapper back at the server.
        CmsWrapper.init("http://127.0.0.1:" + port, null, RuntimeEnvironment.getApplication(), "default", null, false);
        assertNull(CmsWrapper.getToken());
        CmsWrapper.setUniqueUserIdentifier("uuid-1001");
        // With no connection, combinedLogin returns null, and the last error exists but has no
        // failure reason. This tells a network failure apart from a server refusal.
        assertNull(CmsWrapper.combinedLogin());
        assertNotNull(CmsWrapper.getLastErrorFromCMS());
        assertNull(CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void tokenIndexFollowsTheCharacterSum() {
        // 97 + 98 = 195; 195 * 11 / 7 = 306; 306 % 50 = 6
        assertEquals(6, ((CmsManagerV8) CmsManagerV8.getInstance()).calculateTokenIndex("ab"));
    }
}
