/*
 * Runs every CmmsApi call against one local server process shared by the whole class. Each test
 * begins with init, which gives the device a new id before calling CmmsApi.init. CmmsApi keeps the
 * current user's session in static state, so tests must call in order: validate a number, sign up,
 * then log in or make other calls. Signing up again, or calling getUserByLogin with another user's
 * credentials, switches the session. signUp draws a fresh number from a static counter, and
 * assertCmmsError checks failures by their JsonManagerException error code.
 */
package com.ixlator.android.cmmsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiAdditionalIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiContactsRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiResourceAllocation;
import com.ixlator.android.cmmsclient.api.CmmsApiServiceDefinition;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialIdentity;
import com.ixlator.android.cmmsclient.api.CmmsApiSocialPrivacySettings;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The CmmsApi jobs against the CMMS replacement in stubs/cmms-server, one user per phone number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmmsApiTest {

    /**
     * Each test gets 60 seconds, so a hung server call fails the test instead of stalling the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Started once and kept for every test, so users created by one test remain on the server for
     * later ones.
     */
    private static CmmsServerProcess server;
    /**
     * The counters are static, so numbers and device ids are never reused within a run even though
     * the server keeps all users.
     */
    private static int nextPhone = 100;
    private static int nextImei = 100;
    /**
     * Device id of the latest init, used by tests that look a user up by device.
     */
    private static String imei;

    @BeforeClass
    public static void startServer() throws Exception {
        // The latest version sets what keepAliveFollowsConfigurationAndVersion expects, and the
        // voucher entry is the code that balanceAndVoucher redeems.
        server = new CmmsServerProcess("--latest-version", "1.2.0", "--voucher", "5551234=7.5");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stopped once after the last test.
        server.stop();
    }

    @Before
    public void initApi() {
        // Re-initialised before every test, so each test starts with a new device id.
        init(server.url);
    }

    private static void init(String... urls) {
        Application app = RuntimeEnvironment.getApplication();
        // The phone-state permission is granted before the device id is set and init runs.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The counter is appended to a 12-character prefix. The first init gives
        // "350000000000100", 15 digits in all.
        imei = "350000000000" + (nextImei++);
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
        // urls is passed as an array, so tests can give several server URLs.
        CmmsApi.init(app, urls, "rest", "en", 1, 0, 0, "provider", "vendor", "android", true, "v1", false);
    }

    /** Validates a fresh number and signs it up; returns the number. */
    private static String signUp() throws Exception {
        // Each call appends the next counter value, so every signUp uses a number the server has
        // not seen.
        String phone = "+97250000" + (nextPhone++);
        CmmsApi.validateMobileNumber("-", phone, "IL", "en", false, "SMS", null, null, null);
        // The last four digits of the number serve as the validation code. For example, counter
        // 100 gives "0100".
        CmmsApi.signup(phone.substring(phone.length() - 4));
        return phone;
    }

    private static void assertCmmsError(int errorCode, ThrowingRunnable call) {
        // assertThrows returns the exception, so its error code can be compared in one line.
        assertEquals(errorCode, assertThrows(JsonManagerException.class, call).getErrorCode());
    }

    @Test
    public void domainListByMdnAndLanguages() throws Exception {
        List<DomainListObject> domains = CmmsApi.getDomainList().getDomainListObjects();
        // Three domains are returned. The first carries its name and country, and the third is
        // marked not visible.
        assertEquals(3, domains.size());
        assertEquals("cmms.test", domains.get(0).getDomainName());
        assertEquals("IL", domains.get(0).getCountryCode());
        assertFalse(domains.get(2).isVisible());

        // The number is matched to a domain by its country prefix.
        assertEquals("second.test", CmmsApi.getDomainByMDN("+48 601 000 000").getDomainName());

        DomainLanguagesResponse languages = CmmsApi.getDomainLanguages("cmms.test", "Android");
        // The default flag is read from the first language entity.
        assertEquals(Arrays.asList("en", "he"), languages.getDomainLanguages());
        assertTrue(languages.getDomainLanguageEntities().get(0).getDefaultLang());
    }

    @Test
    public void validateSignupAndLogin() throws Exception {
        // A fixed number used only in this test; its last four digits, 9999, are the code passed
        // to signup below.
        String phone = "+972500009999";
        CmmsApiPhoneValidationResponse validation =
                CmmsApi.validateMobileNumber("-", phone, "IL", "en", false, "SMS", null, null, null);
        assertEquals("SMS", validation.getAttributes().get("com.ixlator.cmms.application.validation.type"));
        assertFalse(validation.isAlreadyInstalled());

        CmmsApiSignupResponse signup = CmmsApi.signup("9999");
        assertEquals(phone, signup.getPhoneNumber());
        // Signup leaves the returned username as CmmsApi's current user and marks the API as
        // initialised.
        assertEquals(signup.getUsername(), CmmsApi.getUserName());
        assertTrue(CmmsApi.isInitialized());

        // Login returns the resource allocations, the services with their attributes, the number
        // manipulation rules, the VoIP policy rules and the client attributes, all checked below.
        CmmsApiLoginResponse login = CmmsApi.login();
        CmmsApiResourceAllocation sbc = login.getResources().get(0);
        assertEquals("com.ixlator.resource.voip.sbc", sbc.getResourceType());
        assertEquals("127.0.0.1", sbc.getIp());
        assertEquals(5060, sbc.getPort());
        CmmsApiServiceDefinition call = login.getServices().get(0);
        assertEquals("com.ixlator.cmms.service.call", call.getServiceType());
        assertEquals(signup.getUsername(), call.getAttribute("com.ixlator.cmms.application.call.authentication.username"));
        assertEquals("+972", login.getNmr().get(0).getPrefixToAdd());
        assertEquals(1, login.getVoipPolicyRules().size());
        assertEquals("true", login.getAttribute("com.ixlator.cmms.application.client.keep.alive.enabled"));

        // the same number again: the server reports it as installed, signup keeps the user
        assertTrue(CmmsApi.validateMobileNumberSBB("-", phone, "IL", "en", false, "SMS", "p@ss word").isAlreadyInstalled());
        assertEquals(signup.getUsername(), CmmsApi.signup("9999").getUsername());
        // the SBB pass key reached the server intact, so it now opens the account
        assertTrue(CmmsApi.getUserByLogin(signup.getUsername(), "p@ss word"));
    }

    @Test
    public void credentialsByImeiAndByLogin() throws Exception {
        signUp();
        String user = CmmsApi.getUserName();
        String password = CmmsApi.getPassword();

        // The device id set by init finds the user created on that device.
        assertTrue(CmmsApi.getUserCredentials(imei));
        assertTrue(CmmsApi.getUserByLogin(user, password));
        assertEquals(user, CmmsApi.getUserName());
        // Login by user name alone also brings back the stored password.
        assertTrue(CmmsApi.getUserByLogin(user));
        assertEquals(password, CmmsApi.getPassword());
        // A wrong password fails with error code 5.
        assertCmmsError(5, () -> CmmsApi.getUserByLogin(user, "wrong"));
    }

    @Test
    public void keepAliveFollowsConfigurationAndVersion() throws Exception {
        signUp();
        CmmsApi.login();
        // Right after login there is no change to report. The server offers version 1.2.0 as an
        // update that is not critical.
        KeepAliveResponse keepAlive = CmmsApi.checkKeepAlive();
        assertEquals(KeepAliveResponse.ClientMessageType.NO_CHANGE,
                KeepAliveResponse.ClientMessageType.findValue(keepAlive.getClientMessage()));
        assertTrue(keepAlive.isVersionUpdateAvailable());
        assertFalse(keepAlive.isCriticalUpdate());
        assertEquals("1.2.0", keepAlive.getVersionName());

        Map<String, String> nickname = new HashMap<>();
        nickname.put("com.ixlator.cmms.application.client.preferences.public.nickname", "Dana");
        // Saving preferences makes the next keep-alive ask the client to reload its configuration.
        CmmsApi.savePreferences(Collections.singletonList(
                new CmmsApiServiceDefinition("com.ixlator.cmms.service.chat", nickname)));
        assertEquals("RELOAD_CONFIGURATION", CmmsApi.checkKeepAlive().getClientMessage());
        // The saved nickname comes back on the second service in the next login.
        assertEquals("Dana", CmmsApi.login().getServices().get(1)
                .getAttribute("com.ixlator.cmms.application.client.preferences.public.nickname"));
    }

    @Test
    public void pushTokenAndCallInfo() throws Exception {
        signUp();
        CmmsApi.updatePushToken("push-token-1");
        // The call info for a matching push token carries that token as its authorization token.
        assertEquals("push-token-1", CmmsApi.getCallInfo("push-token-1", CmmsApi.getUserName()).getAuthorizationToken());
        // A token other than the registered one fails with error code 5.
        assertCmmsError(5, () -> CmmsApi.getCallInfo("other-token", CmmsApi.getUserName()));
    }

    @Test
    public void reassignUnassignAndDeactivate() throws Exception {
        signUp();
        String user = CmmsApi.getUserName();
        // After reassigning to a new device id, login still works with the stored session.
        assertTrue(CmmsApi.reassignDevice(CmmsApi.getPassword(), "new-device"));
        assertNotNull(CmmsApi.login());
        // the old device id no longer finds the user
        assertCmmsError(13, () -> CmmsApi.getUserCredentials(imei));

        CmmsApi.unassignDevice();
        // Unassigning clears the initialised state.
        assertFalse(CmmsApi.isInitialized());
        CmmsApi.getUserByLogin(user);
        // Fetching the user by login restores the credentials, but login now fails with error code
        // 12.
        assertCmmsError(12, CmmsApi::login);

        // A fresh init gives a new device id for the second user.
        init(server.url);
        signUp();
        String second = CmmsApi.getUserName();
        CmmsApi.deactivateService();
        // The deactivated user can no longer be found (error 13), while the earlier user still
        // can.
        assertCmmsError(13, () -> CmmsApi.getUserByLogin(second));
        assertTrue(CmmsApi.getUserByLogin(user));
    }

    @Test
    public void addressBookBlackListAndRanking() throws Exception {
        // The first user's number is kept as the friend. The second signUp makes the current user
        // the one who syncs.
        String friendPhone = signUp();
        signUp();
        CmmsApiRawAddressBookEntry friend = new CmmsApiRawAddressBookEntry("7", "Friend", "", "",
                null, Arrays.asList(friendPhone, "+15550000"));
        // Of the entry's two numbers, only the registered one comes back, carrying the entry's
        // native id 7 and marked primary.
        CmmsApiAddressBookSyncResponse sync = CmmsApi.checkAddressBookRecords(true,
                Collections.singletonList(friend), null, null);
        assertEquals(1, sync.getEntries().size());
        CmmsApiApplicationUserAddressBookEntry entry = sync.getEntries().get(0);
        assertEquals(7, entry.getNativeEntryId());
        assertEquals(friendPhone, entry.getE164PhoneNumber());
        assertTrue(entry.isPrimaryNumber());
        assertFalse(entry.isBlockCall());

        // Blocks calls from the friend. Both the black-list status and a later sync then report
        // the block.
        CmmsApi.performBlackListManipulation(Collections.singletonList(new CmmsApiBlackListManipulationInstruction(
                entry.getUserId(), friendPhone, true, false, "USER", null, null, null)));
        List<CmmsApiBlackListManipulationInstruction> status = CmmsApi.getBlackListStatus();
        assertEquals(1, status.size());
        assertEquals(friendPhone, status.get(0).getPrimaryPhoneNumber());
        assertTrue(status.get(0).isBlockCall());
        assertTrue(CmmsApi.checkAddressBookRecords(false, null, null, null).getEntries().get(0).isBlockCall());

        // Ranking 0 lists the friend at ranking 1, while ranking 1 lists no users.
        CmmsApiContactsRanking ranking = CmmsApi.updateRanking(0);
        assertEquals(1, ranking.getApplicationUserRankings().get(0).getCurrentRanking());
        assertEquals(0, CmmsApi.updateRanking(1).getApplicationUserRankings().size());

        // Passing the entry in the fourth argument removes it, so the next sync returns no
        // entries.
        CmmsApi.checkAddressBookRecords(false, null, null, Collections.singletonList(friend));
        assertEquals(0, CmmsApi.checkAddressBookRecords(false, null, null, null).getEntries().size());
    }

    @Test
    public void balanceAndVoucher() throws Exception {
        signUp();
        // A new user starts at a balance of 0.0 EUR.
        CmmsApiBalanceInformation balance = CmmsApi.getBalance();
        assertEquals(0.0, balance.getBalance(), 0.0);
        assertEquals("EUR", balance.getCurrency());

        // Redeeming the voucher from the server's start arguments sets both the balance and the
        // recharge value to 7.5.
        CmmsApiBalanceInformation redeemed = CmmsApi.redeem("flash", "5551234");
        assertEquals(7.5, redeemed.getBalance(), 0.0);
        assertEquals(7.5, redeemed.getRechargeValue(), 0.0);
        assertEquals("EUR", redeemed.getCode());
        // A second redeem of the same voucher fails with error code 3 and leaves the balance
        // unchanged.
        assertCmmsError(3, () -> CmmsApi.redeem("flash", "5551234"));
        assertEquals(7.5, CmmsApi.getBalance().getBalance(), 0.0);
    }

    @Test
    public void socialNetworkContactsAndPrivacy() throws Exception {
        signUp();
        String bob = CmmsApi.getUserName(), bobPassword = CmmsApi.getPassword();
        // The first user connects and sets its privacy settings before the second user signs up.
        CmmsApi.connectSocialNetwork("facebook", "fb-bob");
        CmmsApi.saveSocialPrivacySettings("facebook", new CmmsApiSocialPrivacySettings("PUBLIC", "APPROVAL"));
        signUp();
        String alice = CmmsApi.getUserName(), alicePassword = CmmsApi.getPassword();
        CmmsApi.connectSocialNetwork("facebook", "fb-alice");
        // Completing the connection returns the second user's own social identity.
        CmmsApiSocialIdentity identity = CmmsApi.socialNetworkConnectionCompleted("facebook");
        assertEquals("fb-alice", identity.getSocialId());
        assertEquals("facebook", identity.getType());

        // The second user sees the first user as a contact whose visibility has not been requested
        // yet.
        SocialApplicationContact contact = CmmsApi.getSocialContacts("facebook", "ALL").getApplicationUsers().get(0);
        assertEquals("fb-bob", contact.getSocialContact().getSocialId());
        assertEquals(bob, contact.getUsername());
        assertEquals("NOT_REQUESTED", contact.getVisibilityStatus());

        CmmsApi.requestPrivacyApproval("facebook", "fb-bob");
        // Switches the session to the first user, who approves the request and posts a status.
        CmmsApi.getUserByLogin(bob, bobPassword);
        CmmsApi.respondPrivacyRequest("facebook", "fb-alice", "APPROVED");
        CmmsApi.socialStatusUpdate("facebook", "hello", "ALL", null);

        // Switching back, the second user now sees the contact as approved.
        CmmsApi.getUserByLogin(alice, alicePassword);
        assertEquals("APPROVED", CmmsApi.getSocialContacts("facebook", "ALL").getApplicationUsers().get(0).getVisibilityStatus());
        // Paging with a page size of 1: page 1 holds the one contact and page 2 is empty.
        assertEquals(1, CmmsApi.getSocialContactsPaging("facebook", "ALL", 1, 1).getApplicationUsers().size());
        assertEquals(0, CmmsApi.getSocialContactsPaging("facebook", "ALL", 2, 1).getApplicationUsers().size());

        CmmsApi.disconnectSocialNetwork("facebook");
        // After disconnecting, completing the connection fails with error code 14.
        assertCmmsError(14, () -> CmmsApi.socialNetworkConnectionCompleted("facebook"));
    }

    @Test
    public void additionalIdentity() throws Exception {
        signUp();
        // The second number is validated under the current user's name, so its last four digits,
        // 0001, assign it as an additional identity.
        CmmsApi.validateMobileNumber(CmmsApi.getUserName(), "+972520000001", "IL", "en", false, "SMS", null, null, null);
        CmmsApiAdditionalIdentity identity = CmmsApi.assignAdditionalIdentity("0001");
        assertEquals("+972520000001", identity.getPhoneNumber());
        CmmsApi.unassignAdditionalIdentity(identity);
        // Unassigning the same identity a second time fails with error code 13.
        assertCmmsError(13, () -> CmmsApi.unassignAdditionalIdentity(identity));
    }

    @Test
    public void locationAttributesSmsPopupAndClientStatus() throws Exception {
        // The first user's number becomes the SMS recipient. The second user is the current
        // session and the sender.
        String to = signUp();
        signUp();
        String user = CmmsApi.getUserName();
        // The returned text is checked for the latitude as it was sent.
        assertTrue(CmmsApi.sendLocation(32.5, 34.75, 1700000000000L).contains("\"latitude\":32.5"));
        CmmsAttributes attributes = new CmmsAttributes();
        attributes.addAttribute("com.ixlator.feature.clip", "true");
        CmmsApi.sendAttribute(attributes);
        // An attribute sent by sendAttribute comes back among the login attributes.
        assertEquals("true", CmmsApi.login().getAttribute("com.ixlator.feature.clip"));

        assertTrue(CmmsApi.sendSms(user, to, "hi there"));

        CmmsApiGetPopupResponse popup = CmmsApi.getPopup(user);
        assertFalse(popup.popupSigned);
        // The popup starts unsigned, its text includes the user name, and it reads as signed after
        // signPopup.
        assertTrue(popup.popupText.contains(user));
        assertTrue(CmmsApi.signPopup(user));
        assertTrue(CmmsApi.getPopup(user).popupSigned);

        assertTrue(CmmsApi.updateClientStatus(user, 3));
        // The status value written is the one read back.
        assertEquals(3, CmmsApi.getClientStatus(user));
    }

    @Test
    public void languageResourceDownload() throws Exception {
        // A temporary file receives the download and is deleted in the finally block even if an
        // assertion fails.
        File file = File.createTempFile("language", ".xml");
        try {
            // "iw" is asked for as "he"
            ClientLanguageResourceResultWrapper res =
                    CmmsApi.getClientLanguageResource("cmms.test", "iw", "Android", "0", file.getPath(), false);
            assertTrue(res.isOperationResult());
            assertEquals(LanguageResourceFailureReason.NONE, res.getFailureReason());
            assertEquals("he", res.getLanguageCode());
            assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("language=\"he\""));

            // Sending back the version from the first answer makes the server answer NOT_MODIFIED,
            // which still counts as a success.
            res = CmmsApi.getClientLanguageResource("cmms.test", "he", "Android", res.getLanguageVerion(), file.getPath(), false);
            assertTrue(res.isOperationResult());
            assertEquals(LanguageResourceFailureReason.NOT_MODIFIED, res.getFailureReason());

            // An unknown language yields null rather than an exception.
            assertNull(CmmsApi.getClientLanguageResource("cmms.test", "xx", "Android", "0", file.getPath(), false));
        } finally {
            file.delete();
        }
    }

    @Test
    public void wrongValidationCodeAndUnknownRequest() throws Exception {
        CmmsApi.validateMobileNumber("-", "+972500001234", "IL", "en", false, "SMS", null, null, null);
        // A wrong code fails with error code 6 and leaves the request open, so the correct code
        // still works once.
        assertCmmsError(6, () -> CmmsApi.signup("0000"));
        // a code used once is gone: the request must be validated again
        CmmsApi.signup("1234");
        // Reusing the code fails with error code 7.
        assertCmmsError(7, () -> CmmsApi.signup("1234"));
    }

    @Test
    public void numberTheServerRefusesFailsValidationWithItsCode() {
        // A number made of the country prefix alone fails validation with error code 8.
        assertCmmsError(8, () -> CmmsApi.validateMobileNumber("-", "+972", "IL", "en", false, "SMS", null, null, null));
    }

    @Test
    public void savedUrlPositionPastAShorterUrlListStartsAfresh() throws Exception {
        init(server.url, server.url);
        // The saved position is moved along a list of two URLs.
        CmmsApi.urlPosition = 0;
        CmmsApi.incUrls();
        // Re-initialising with a single URL must reset the saved position to 0, and requests must
        // still reach the server.
        init(server.url);
        assertEquals(0, CmmsApi.urlPosition);
        assertEquals(3, CmmsApi.getDomainList().getDomainListObjects().size());
    }

    @Test
    public void deadServerFailsAndNextUrlIsUsed() throws Exception {
        int deadPort;
        // Port 0 picks a free port. Closing the socket when the block ends leaves nothing
        // listening there, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // The list holds the dead URL first and the live server second.
        init("http://127.0.0.1:" + deadPort + "/cmms", server.url);
        CmmsApi.urlPosition = 1;
        CmmsApi.incUrls();
        try {
            CmmsApi.getDomainList();
            fail("expected JsonManagerException");
        } catch (JsonManagerException e) {
            // The refused connection surfaces as the default error code, with the ConnectException
            // as its cause.
            assertEquals(JsonManagerException.DEFAULT_ERROR_CODE, e.getErrorCode());
            assertTrue(e.getCause() instanceof ConnectException);
        }
        // After the failure the position is 1, and the next request reaches the live server.
        assertEquals(1, CmmsApi.urlPosition);
        assertEquals(3, CmmsApi.getDomainList().getDomainListObjects().size());
    }
}
