package com.rest.android.cmsclient.api.V7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.manager.CmsWrapper;
import com.rest.android.cmsclient.CmsServerProcess;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * CMS version 7 (user name and password login) through CmsWrapper, as LoginHandler and the
 * feature screens call it, against the CMS replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmsManagerV7Test {

    static CmsServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CmsServerProcess();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void init() {
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version7);
        CmsWrapper.init(server.url, server.url, RuntimeEnvironment.getApplication(), "default", new ArrayList<String>(), false);
        assertNotNull(CmsWrapper.getToken());
    }

    private BCombinedLoginResultWrapper login() {
        BAuthenticateResultWrapper arw = CmsWrapper.firstAuthenticate("1002", "pass1002", "127.0.0.1");
        assertTrue(arw.isOperationResult());
        assertEquals("uuid-1002", CmsWrapper.activateV2("1002", "pass1002", "127.0.0.1", "-1").getUniqueUserIdentifier());
        CmsWrapper.setUniqueUserIdentifier("uuid-1002");
        return CmsWrapper.combinedLogin();
    }

    @Test
    public void logsInWithPasswordKeepsAliveAndLogsOut() {
        assertEquals("1002", login().getAcc().getSc().getUn());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.keepAlive().getFr());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.secondAuthenticate("1002", "127.0.0.1").getFailureReason());

        assertEquals(OperationFailureReasons.NONE, CmsWrapper.logout().getFailureReason());
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.keepAlive().getFr());
    }

    @Test
    public void loginResultWritesItselfAsJson() throws Exception {
        BCombinedLoginResultWrapper result = login();
        for (String json : new String[]{result.toJsonString(), result.toJsonObject().toString()}) {
            BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper(new JSONObject(json));
            assertEquals("1002", clrw.getUn());
            assertEquals("1002", clrw.getAcc().getSc().getUn());
            assertEquals("PCMU/8000", clrw.getCc().getCp().get(0).getCdc());
            assertEquals("1002", clrw.getAttribute("com.oblezo.xmpp.jid"));
        }
    }

    @Test
    public void sendsSmsAndFindsApplicationUsers() {
        login();
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.sendSms("hello", "+15550001001").getFr());

        List<BNativeAddressBookEntry> entries = new ArrayList<BNativeAddressBookEntry>();
        for (String number : new String[]{"+15550001001", "+15559999999"}) {
            BNativeAddressBookEntry entry = CmsWrapper.getNativeAddressBookEntryObject();
            entry.setUid(number);
            entry.setPhoneNumber(number);
            entries.add(entry);
        }
        BApplicationUsersQueryResultWrapper auqrw = CmsWrapper.queryApplicationUsers("IL", entries, false);
        assertEquals(200, auqrw.getFailureReason().getCode());
        assertEquals(1, auqrw.getApplicationUsers().size());
        assertEquals("+15550001001", auqrw.getApplicationUsers().get(0).getPhoneNumber());
        assertTrue(auqrw.getApplicationUsers().get(0).isHasApp());
    }

    @Test
    public void deactivatedServiceRefusesLoginUntilReactivated() {
        login();
        assertEquals("127.0.0.1", CmsWrapper.getAvailableDomains().getAvailableDomain().get(0).getDomainName());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.deactivateService("cust-1002").getFailureReason());
        assertNull(CmsWrapper.combinedLogin());
        assertEquals(OperationFailureReasons.SERVICE_IS_DISABLED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.reactivateService("cust-1002").getFailureReason());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.combinedLogin().getFr());
    }

    @Test
    public void resetServiceLetsTheUserLogInAgain() {
        login();
        // as SettingsReset does it
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.resetService("cust-1002").getFailureReason());
        // the reset ends the device's session until it logs in again
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.keepAlive().getFr());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.combinedLogin().getFr());
    }

    @Test
    public void uninstalledDeviceIsForgotten() {
        login();
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.uninstallServiceForDevice().getFailureReason());
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.keepAlive().getFr());
        // its activation key no longer signs the user in
        assertNull(CmsWrapper.secondAuthenticate("1002", "127.0.0.1"));
        assertEquals(OperationFailureReasons.AUTHENTICATION_FAILED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void addsAndDeletesStaticRegistrarUser() {
        login();
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.addUserToStaticRegistrar("1002", "127.0.0.1").getFailureReason());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.deleteUserFromStaticRegistrar("1002", "127.0.0.1").getFailureReason());
        assertNull(CmsWrapper.deleteUserFromStaticRegistrar("1002", "127.0.0.1"));
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void wrongPasswordIsRefused() {
        assertNull(CmsWrapper.firstAuthenticate("1002", "wrong", "127.0.0.1"));
        assertEquals(OperationFailureReasons.AUTHENTICATION_FAILED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void httpsRequestLeavesOtherConnectionsDefaultsAlone() {
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // the replacement speaks plain HTTP, so the handshake fails after the connection is set up
        CmsWrapper.init(server.url.replace("http:", "https:"), server.url, RuntimeEnvironment.getApplication(), "default", new ArrayList<String>(), false);
        CmsWrapper.firstAuthenticate("1002", "pass1002", "127.0.0.1");
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }
}
