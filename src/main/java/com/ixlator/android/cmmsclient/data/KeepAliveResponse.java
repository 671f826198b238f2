/*
 * Parses the server's reply to a keep-alive request into a request id, attributes, a client
 * instruction string and optional version-update details. The constructor reads all fields from
 * one JSON object; all fields except requestId can be changed later through setters. When
 * serialized back, only requestId and the attributes are written, so the client message and update
 * fields exist only in memory.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response from 'Keep Alive' message.
 */

public class KeepAliveResponse extends BaseJsonObjectWithAttributes implements Jsonable {

	/* Enum of client message from Server */
	public enum ClientMessageType {

		/** RELOAD_CONFIGURATION */
		RELOAD_CONFIGURATION("RELOAD_CONFIGURATION"),

		/** SIGN_OFF */
		SIGN_OFF("SIGN_OFF"),

		/** NO_CHANGE */
		NO_CHANGE("NO_CHANGE"),
		
		/** Other - unknown */
		OTHER("");

		/**
		 * The exact text compared against by findValue; OTHER holds the empty string.
		 */
		private final String value;

		ClientMessageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Linear scan over the constants with exact, case-sensitive matching. Unmatched text,
		 * including null, returns OTHER without throwing, because equals is called on the non-null
		 * constant value.
		 */
		public static ClientMessageType findValue(String value) {
			ClientMessageType[] types = ClientMessageType.values();
			for (ClientMessageType type : types) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return ClientMessageType.OTHER;
		}
	}

	/**
	 * Final with no setter, unlike the other fields, so it keeps the value read in the
	 * constructor.
	 */
	private final String requestId;
	private String clientMessage;
	private boolean versionUpdateAvailable;
	private boolean criticalUpdate;
	private String majorVersion;
	private String minorVersion;
	private String patchVersion;
	private String downloadLink;

	/**
	 * Package-private, so only code in this package builds instances. The super call fixes
	 * "attributes" as the key that readAttributes and writeAttributes use.
	 */
	KeepAliveResponse(final JSONObject jsonObject) throws JSONException {
		super("attributes");
		this.requestId = getJsonStringValue(jsonObject, "requestId");
		this.readAttributes(jsonObject);
		this.clientMessage = getJsonStringValue(jsonObject, "clientMessage");
		this.versionUpdateAvailable = getJsonBooleanValue(jsonObject, "versionUpdateAvailable");
		this.criticalUpdate = getJsonBooleanValue(jsonObject, "criticalUpdate");
		this.majorVersion = getJsonStringValue(jsonObject, "majorVersion");
		this.minorVersion = getJsonStringValue(jsonObject, "minorVersion");
		this.patchVersion = getJsonStringValue(jsonObject, "patchVersion");
		this.downloadLink = getJsonStringValue(jsonObject, "downloadLink");
	}

	String getRequestId() {
		return requestId;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("requestId", this.requestId);
		this.writeAttributes(jsonObject);
		return jsonObject;
	}

	@Override
	public String toString() {
		return "KeepAliveResponse [requestId=" + requestId + ", clientMessage=" + clientMessage + ", versionUpdateAvailable=" + versionUpdateAvailable
		       + ", criticalUpdate=" + criticalUpdate + ", majorVersion=" + majorVersion + ", minorVersion=" + minorVersion + ", patchVersion=" + patchVersion
		       + ", downloadLink=" + downloadLink + "]";
	}

	public String getClientMessage() {
		return clientMessage;
	}

	public void setClientMessage(String clientMessage) {
		this.clientMessage = clientMessage;
	}

	public boolean isVersionUpdateAvailable() {
		return versionUpdateAvailable;
	}

	public void setVersionUpdateAvailable(boolean versionUpdateAvailable) {
		this.versionUpdateAvailable = versionUpdateAvailable;
	}

	public boolean isCriticalUpdate() {
		return criticalUpdate;
	}

	public void setCriticalUpdate(boolean criticalUpdate) {
		this.criticalUpdate = criticalUpdate;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}

	public String getPatchVersion() {
		return patchVersion;
	}

	public void setPatchVersion(String patchVersion) {
		this.patchVersion = patchVersion;
	}

	public String getVersionName() {
		// Joins the three parts with dots, e.g. "3", "1", "0" gives "3.1.0". A null part appears
		// as the text "null".
		return majorVersion + "." + minorVersion + "." + patchVersion;
	}
	
	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

}
