package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;

import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginActivity;

import org.junit.Test;

/**
 * The CMS logins turn the server's failure code into the error they show: each flow maps its own
 * codes, and a code it does not know (or 0, no error details) means a connection error.
 */
public class LoginCodeMappingTest {

    @Test
    public void upcCodes() {
        assertEquals(UPCLoginActivity.LoginCMSResult.ACCESS_DENIED, UPCLoginActivity.LoginCMSResult.findValue(400));
        assertEquals(UPCLoginActivity.LoginCMSResult.SERVICE_LOCKED, UPCLoginActivity.LoginCMSResult.findValue(14));
        assertEquals(UPCLoginActivity.LoginCMSResult.TOO_MANY_ACTIVE_DEVICES, UPCLoginActivity.LoginCMSResult.findValue(28));
        assertEquals(UPCLoginActivity.LoginCMSResult.OTHER, UPCLoginActivity.LoginCMSResult.findValue(0));
        assertEquals(UPCLoginActivity.LoginCMSResult.OTHER, UPCLoginActivity.LoginCMSResult.findValue(500));
    }

    @Test
    public void gvtAndBezeqCodes() {
        assertEquals(GVTLoginActivity.LoginCMSResult.FAIL_TO_VALIDATE, GVTLoginActivity.LoginCMSResult.findValue(41));
        assertEquals(GVTLoginActivity.LoginCMSResult.USER_IS_LOCKED, GVTLoginActivity.LoginCMSResult.findValue(423));
        assertEquals(GVTLoginActivity.LoginCMSResult.OTHER, GVTLoginActivity.LoginCMSResult.findValue(22));
        assertEquals(BezeqLoginActivity.LoginCMSResult.USER_DOES_NOT_EXIST, BezeqLoginActivity.LoginCMSResult.findValue(404));
        assertEquals(BezeqLoginActivity.LoginCMSResult.CRITICAL_UPDATE_VERSION, BezeqLoginActivity.LoginCMSResult.findValue(-1));
        assertEquals(BezeqLoginActivity.LoginCMSResult.OTHER, BezeqLoginActivity.LoginCMSResult.findValue(41));
    }
}
