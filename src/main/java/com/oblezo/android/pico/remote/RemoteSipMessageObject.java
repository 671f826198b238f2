package com.oblezo.android.pico.remote;

/**
 * A remote-control SIP message: its type, the phone number it names, and the request or response
 * type of a remote incoming call.
 */
public class RemoteSipMessageObject {

	public enum RemoteSipRequestType {
		WITHOUT_VIDEO, WITH_VIDEO
	}

	public enum RemoteSipResponseType {
		ACCEPT, ACCEPT_WITH_VIDEO, REJECT
	}

	private RemoteClientManager.RemoteSipMessageType mssageType;
	private String phoneNumber;
	/**
	 * Both stay null until set; they only apply to a remote incoming call.
	 */
	private RemoteSipRequestType requestType;
	private RemoteSipResponseType responseType;

	public RemoteClientManager.RemoteSipMessageType getMssageType() {
		return mssageType;
	}

	public void setMssageType(RemoteClientManager.RemoteSipMessageType mssageType) {
		this.mssageType = mssageType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	/**
	 * Getter of requestType, the counterpart of setRequestType.
	 */
	public RemoteSipRequestType getRequestTypeType() {
		return requestType;
	}

	public void setRequestType(RemoteSipRequestType requestType) {
		this.requestType = requestType;
	}

	public RemoteSipResponseType getResponseType() {
		return responseType;
	}

	/**
	 * Sets responseType, the value getResponseType returns.
	 */
	public void setResultType(RemoteSipResponseType responseType) {
		this.responseType = responseType;
	}
}
