package com.oblezo.ws.hostlynx.services.distribution.client.v7;

import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;

import java.io.Serializable;

/**
 * The request parameters and user name kept on the device, so a call info request can be made when
 * the application was started by a push message, before any login.
 */
public class CallInfoRequestParams implements Serializable {

    /**
     * Instances are written to device storage through Serializable. If MobileDeviceRequestParams
     * is not serializable too, writing an instance fails at run time.
     */
    private MobileDeviceRequestParams mobileDeviceRequestParams;
    private String userName;

    /**
     * The no-argument constructor leaves both fields null until the setters fill them.
     */
    public CallInfoRequestParams() {
    }

    public CallInfoRequestParams(MobileDeviceRequestParams mobileDeviceRequestParams, String userName) {
        this.mobileDeviceRequestParams = mobileDeviceRequestParams;
        this.userName = userName;
    }

    public MobileDeviceRequestParams getMobileDeviceRequestParams() {
        return mobileDeviceRequestParams;
    }

    public void setMobileDeviceRequestParams(MobileDeviceRequestParams mobileDeviceRequestParams) {
        this.mobileDeviceRequestParams = mobileDeviceRequestParams;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
