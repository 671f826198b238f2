package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;

import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.junit.Test;

/**
 * The CMS logins turn the server's failure code into the error they show: each flow maps its own
 * codes, and a code it does not know (or 0, no error details) means a connection error; the
 * failure reasons the server names carry those codes.
 */
public class LoginCodeMappingTest {

    @Test
    public void upcCodes() {
        // Listed codes map to their results; 0 (no error details) and the unlisted 500 fall to
        // OTHER.
        assertEquals(UPCLoginActivity.LoginCMSResult.ACCESS_DENIED, UPCLoginActivity.LoginCMSResult.findValue(400));
        assertEquals(UPCLoginActivity.LoginCMSResult.SERVICE_LOCKED, UPCLoginActivity.LoginCMSResult.findValue(14));
        assertEquals(UPCLoginActivity.LoginCMSResult.TOO_MANY_ACTIVE_DEVICES, UPCLoginActivity.LoginCMSResult.findValue(28));
        assertEquals(UPCLoginActivity.LoginCMSResult.OTHER, UPCLoginActivity.LoginCMSResult.findValue(0));
        assertEquals(UPCLoginActivity.LoginCMSResult.OTHER, UPCLoginActivity.LoginCMSResult.findValue(500));
    }

    @Test
    public void gvtAndBezeqCodes() {
        // Each flow has its own table: 41 means FAIL_TO_VALIDATE for GVT but OTHER for Bezeq, and
        // 22 is unknown to GVT.
        assertEquals(GVTLoginActivity.LoginCMSResult.FAIL_TO_VALIDATE, GVTLoginActivity.LoginCMSResult.findValue(41));
        assertEquals(GVTLoginActivity.LoginCMSResult.USER_IS_LOCKED, GVTLoginActivity.LoginCMSResult.findValue(423));
        assertEquals(GVTLoginActivity.LoginCMSResult.OTHER, GVTLoginActivity.LoginCMSResult.findValue(22));
        assertEquals(BezeqLoginActivity.LoginCMSResult.USER_DOES_NOT_EXIST, BezeqLoginActivity.LoginCMSResult.findValue(404));
        // A negative code is valid: -1 is the critical update.
        assertEquals(BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION, BezeqLoginActivity.LoginCMSResult.findValue(-1));
        assertEquals(BezeqLoginActivity.LoginCMSResult.OTHER, BezeqLoginActivity.LoginCMSResult.findValue(41));
    }

    @Test
    public void serverFailureReasonsReachTheirScreenResults() {
        // The codes are read from the server's failure reasons, so if a reason's code and a
        // screen's table drift apart, this test fails.
        assertEquals(UPCLoginActivity.LoginCMSResult.ACCESS_DENIED, UPCLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.AUTHENTICATION_FAILED.getCode()));
        assertEquals(UPCLoginActivity.LoginCMSResult.SERVICE_IS_DISABLED, UPCLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.SERVICE_IS_DISABLED.getCode()));
        assertEquals(UPCLoginActivity.LoginCMSResult.SERVICE_LOCKED, UPCLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.SERVICE_LOCKED.getCode()));
        assertEquals(UPCLoginActivity.LoginCMSResult.DEVICE_LOCKED, UPCLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.DEVICE_LOCKED.getCode()));
        assertEquals(UPCLoginActivity.LoginCMSResult.USER_IS_LOCKED, UPCLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.USER_IS_LOCKED.getCode()));
        assertEquals(UPCLoginActivity.LoginCMSResult.AUTHORIZATON_REQUIRED, UPCLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.AUTHORIZATION_REQUIRED.getCode()));
        assertEquals(GVTLoginActivity.LoginCMSResult.FAIL_TO_VALIDATE, GVTLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.FAIL_TO_VALIDATE.getCode()));
        assertEquals(GVTLoginActivity.LoginCMSResult.ERROR_ON_PORTAL_GVT, GVTLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.ERROR_ON_PORTAL_GVT.getCode()));
        assertEquals(BezeqLoginActivity.LoginCMSResult.USER_DOES_NOT_EXIST, BezeqLoginActivity.LoginCMSResult.findValue(OperationFailureReasons.USER_DOES_NOT_EXIST.getCode()));
    }
}
