package com.ixlator.android.cmmsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * How server error answers and broken replies reach CmmsApi's callers. A server inside the test
 * gives each answer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ErrorAnswersTest {

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private HttpServer server;
    /**
     * Volatile because the tests set these on the test thread and the server's handler reads them
     * on its own thread.
     */
    private volatile int status;
    private volatile String answer;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port. Backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // An empty answer gives length 0, which HttpServer sends as a chunked body with no
            // data rather than as no body.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The only server URL points at this test's server. The root context also serves the /cmms
        // path.
        CmmsApi.init(app, new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/cmms"},
                "rest", "en", 1, 0, 0, "provider", "vendor", "android", true, "v1", false);
    }

    @After
    public void tearDown() {
        // Stop at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Sets the next reply and returns the exception getDomainList must throw. The null return is
     * never reached, because fail always throws.
     */
    private JsonManagerException domainListError(int status, String answer) {
        this.status = status;
        this.answer = answer;
        try {
            CmmsApi.getDomainList();
        } catch (JsonManagerException e) {
            return e;
        }
        fail("expected JsonManagerException");
        return null;
    }

    @Test
    public void errorStatusesMapToErrorCodes() {
        // These three statuses map to fixed codes, and 404 ignores the errorCode in its body.
        assertEquals(2, domainListError(500, "{}").getErrorCode());
        assertEquals(5, domainListError(401, "").getErrorCode());
        assertEquals(13, domainListError(404, "{\"errorCode\":7}").getErrorCode());
        // other statuses take the code from the body, or the default without one
        JsonManagerException e = domainListError(400, "{\"errorCode\":9}");
        assertEquals(9, e.getErrorCode());
        assertEquals("Bad Request", e.getDescription());
        assertTrue(e.getMessage().contains("httpStatusCode=400"));
        // A body that is not JSON leaves the default code.
        assertEquals(JsonManagerException.DEFAULT_ERROR_CODE, domainListError(403, "denied").getErrorCode());
    }

    @Test
    public void brokenJsonReplyIsAnError() {
        JsonManagerException e = domainListError(200, "{\"domains\": [");
        assertTrue(e.getCause() instanceof JSONException);
        // a reply that is not an object at all parses as an empty one
        status = 200;
        answer = "OK";
        try {
            assertEquals(0, CmmsApi.getDomainList().getDomainListObjects().size());
        } catch (JsonManagerException unexpected) {
            fail(unexpected.toString());
        }
    }

    @Test
    public void callsNeedingAUserFailBeforeSignup() {
        status = 200;
        answer = "{}";
        try {
            // Before signup there is no user, so these fail with code 5 (the same code a 401
            // gives) whatever the server would answer.
            CmmsApi.getBalance();
            fail("expected JsonManagerException");
        } catch (JsonManagerException e) {
            assertEquals(5, e.getErrorCode());
        }
        try {
            CmmsApi.signup(null);
            fail("expected JsonManagerException");
        } catch (JsonManagerException e) {
            assertEquals(5, e.getErrorCode());
        }
    }
}
