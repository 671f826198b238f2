/*
 * Builds request URLs by string concatenation. The setters store the configuration. newUrl or
 * newBaseUrl then resets the URL to the base address and re-arms the first-query flag. Chained
 * calls append path segments and query pairs, and make returns the string.
 */
package com.ixlator.android.cmmsclient.http;

public class UrlBuilder {
	private String baseUrl;
	private String endPoint;
	private String deviceId;
	private String version;
	private String domainName;
	private String userName;

	private String url;
	/**
	 * Tracks whether the next query pair is the first one, which starts the query with "?".
	 */
	private boolean firstValue;

	public UrlBuilder newUrl() {
		firstValue = true;
		url = baseUrl;
		field(version).field(endPoint);

		return this;
	}

	public UrlBuilder newBaseUrl() {
		firstValue = true;
		url = baseUrl;

		return this;
	}

	public UrlBuilder addDomain() {
		value("domainName", this.domainName);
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

	/**
	 * Appends a slash and String.valueOf of the argument without any encoding, so a null argument
	 * adds the text "null".
	 */
	public UrlBuilder field(Object field) {
		url += ("/" + field);
		return this;
	}

	/**
	 * A null value adds nothing. Otherwise the first pair after a reset gets "?" and later pairs
	 * get "&", as in "...?domainName=a&deviceId=b".
	 */
	public UrlBuilder value(String key, Object value) {
		if (value != null) {
			String sign;
			if (firstValue) {
				firstValue = false;
				sign = "?";
			} else {
				sign = "&";
			}

			url += (sign + key + "=" + value);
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
