package com.oblezo.ws.manager.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;
import com.rest.android.cmsclient.CmsServerProcess;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * CMS version 5 over JSON ("version5JSON", cms_version 9) through CmsWrapper against the CMS
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmsManagerV5Test {

    static CmsServerProcess server;

    @BeforeClass
    public static void startServer() throws Exception {
        // No options, so the server's default keep-alive interval applies.
        server = new CmsServerProcess();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void logsInKeepsAliveAndLogsOut() throws Exception {
        // Set before init, as with the other versions.
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version5JSON);
        CmsWrapper.init(server.url, server.url, RuntimeEnvironment.getApplication(), "default", null, false);
        assertNotNull(CmsWrapper.getToken());
        CmsWrapper.setUniqueUserIdentifier("uuid-1001");
        assertEquals("127.0.0.1", CmsWrapper.combinedLogin().getAcc().getSc().getSsa());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.keepAlive().getFr());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.updatePushToken("push-1001", "app").getFailureReason());
        assertEquals(OperationFailureReasons.NONE, CmsWrapper.addUserToStaticRegistrar("1001", "127.0.0.1").getFailureReason());

        String path = new File(Files.createTempDirectory("cms").toFile(), "language.xml").getPath();
        // Asked for "iw", the result reports "he", so the code returned can differ from the one
        // requested.
        ClientLanguageResourceResultWrapper clrrw = CmsWrapper.getClientLanguageResource("127.0.0.1", "iw", "Android", "0", path);
        assertTrue(clrrw.isOperationResult());
        assertEquals("he", clrrw.getLanguageCode());

        assertEquals(OperationFailureReasons.NONE, CmsWrapper.logout().getFailureReason());
        // After logout the server no longer knows the device.
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.keepAlive().getFr());
    }
}
