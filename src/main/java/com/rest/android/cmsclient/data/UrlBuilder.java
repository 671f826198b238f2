/*
 * Assembles request URLs as text: setters store the base URL, endpoint and identifiers, newUrl or
 * newBaseUrl resets the text, chained calls append path segments or query parameters, and make
 * returns it. One URL is built at a time, so each build starts with a reset.
 */
package com.rest.android.cmsclient.data;

public class UrlBuilder {
    private String baseUrl;
    private String domainName;
    private String endPoint;
    private String deviceId;
    private String version;
    private String userName;
    private String url;
    /**
     * Stays true until the first parameter is added, so value writes "?" once and "&" after that.
     */
    private boolean firstValue;

    public UrlBuilder newUrl() {
        firstValue = true;
        url = baseUrl;
        field(endPoint);

        return this;
    }

    public UrlBuilder newBaseUrl() {
        firstValue = true;
        url = baseUrl;
        return this;
    }

    public UrlBuilder addDomain() {
        value("domainName", domainName);
        return this;
    }

    public UrlBuilder addDeviceId() {
        field(deviceId);
        return this;
    }

    public UrlBuilder addDeviceIdValue() {
        value("deviceId", deviceId);
        return this;
    }

    public UrlBuilder addUserName() {
        field(userName);
        return this;
    }

    public UrlBuilder field(Object value) {
        url += "/" + value;
        return this;
    }

    public UrlBuilder value(String key, Object value) {
        // Null values add nothing and leave the delimiter state unchanged.
        if (value != null) {
            String delim;
            if (firstValue) {
                delim = "?";
                firstValue = false;
            } else delim = "&";

            url += delim + key + "=" + value;
        }
        return this;
    }

    public String make() {
        return url;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomain() {
        return domainName;
    }
}
