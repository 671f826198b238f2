package com.oblezo.android.pico.remote;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * this class gets remote sip messages.
 * it starts action as call, incoming call, incoming result
 * and sends other user resualt to por server
 *
 */
public class RemoteClientManager {

	private static final String TAG = "RemoteClientManager";

	/**
	 * @enum - REMOTE_SIP_MESSAGE_TYPE.
	 * used as the value of the message type header.
	 *
	 */
	public enum RemoteSipMessageType {
		
		REMOTE_SIP_MESSAGE_CALLING_ACTION,
		REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION,
		REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION
		
	}
	
	/**
	 * @enum -RemoteSipMessageData
	 * names of the message headers carrying the data of a remote sip message.
	 *
	 */
	public enum RemoteSipMessageData {
		
		REMOTE_SIP_MESSAGE_PHONE_NUMBER,
		REMOTE_SIP_MESSAGE_RESPONSE_TYPE,
		REMOTE_SIP_MESSAGE_REQUEST_TYPE
		
	}
	
	public final static String REMOTE_SIP_MESSAGE_TYPE = "REMOTE_SIP_MESSAGE_TYPE";
	
	
	/**
	 * - get appropriate sip message, create 
	 * RemoteSipMessageObject if sip message is
	 *  "REMOTE_SIP_MESSAGE_TYPE"
	 * and execute accordingly REMOTE_SIP_MESSAGE_TYPE.
	 * 
	 */
	public static void handleSipMessage(SipMessage sipMessage) {
		
		RemoteSipMessageObject remoteSipMessageObject = getRemoteSipMessageObjectFromSipMessage(sipMessage);
		
		// A null result covers both a message without the type header and one whose headers failed
		// to parse. Both cases are only logged.
		if(remoteSipMessageObject == null) {
			
			Log.d(TAG, "RemoteSipMessageObject wasn't found");
			
		} else {
			
			executeRemoteSipMessageAction(remoteSipMessageObject);
			
		}
		
	}
	
	
	/**
	 * according to the mMessageType action is called.
	 * 
	 *
	 */
	public static void executeRemoteSipMessageAction(RemoteSipMessageObject remoteSipMessageObject) {
		
		// The switch throws on a null message type. Only objects built by
		// getRemoteSipMessageObjectFromSipMessage are sure to have it set.
		switch (remoteSipMessageObject.getMssageType()) {
			
			case REMOTE_SIP_MESSAGE_CALLING_ACTION:
			
				Log.d(TAG,"start remote video call");
				Bundle bundle = new Bundle();
	            bundle.putString("RemoteUID", remoteSipMessageObject.getPhoneNumber());
	            // These keys are plain string literals, so the tab that reads the bundle must use
	            // the same spelling.
	            bundle.putBoolean("StartVideoCall", Boolean.TRUE);
	            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.DIALPAD, bundle);
	            break;
	            
			case REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION:
				
				Log.d(TAG,"show remote incoming call ");
				
				//1. stop sound
				//2. unlock phone
				//3. show popup
				RingManager.stopMusic();
				
				Log.d(TAG, "not in call unloack phone");
				// The keyguard stays disabled until sendIncomingResultRemoteSipMessage re-enables
				// it after the user answers.
				GUIUtils.disableKeyguard(AndroidAdapter.getContext());
				Intent intent = new Intent(AndroidAdapter.getContext(), PopUpActivity.class);
				// Starting an activity from a context that is not an Activity requires this flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Every request type other than WITH_VIDEO falls back to the plain incoming-call
				// popup.
				intent.putExtra("popup_option", remoteSipMessageObject.getRequestTypeType() == RemoteSipMessageObject.RemoteSipRequestType.WITH_VIDEO?
						PopUpActivity.PopupType.REMOTE_SIP_MESSAGE_INCOMING_CALL_WITH_VIDEO: PopUpActivity.PopupType.REMOTE_SIP_MESSAGE_INCOMING_CALL);
				AndroidAdapter.getContext().startActivity(intent);
				break;
				
			case REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION:
				
				CallBackHandler.remoteSipMessageIncomingCallResultEvent(remoteSipMessageObject.getResponseType());
				break;
				
				
		}
	
	}
	
	
	/**
	 * create appropriate RemoteSipMessageObject start with remote sip message
	 * create by the type  
	 * @param sipMessage
	 * @return null if the sipMessage doesn't have remote sip message header
	 */
	private static RemoteSipMessageObject getRemoteSipMessageObjectFromSipMessage(SipMessage sipMessage) {
		
		RemoteSipMessageObject remoteSipMessageObject;
		// The header names sent on the wire are these enum constant names, through toString.
		// Renaming a constant changes the protocol for both sender and receiver.
		SipHeader sipHeader = sipMessage.getHeader(REMOTE_SIP_MESSAGE_TYPE, Boolean.TRUE);
		
		if (sipHeader == null) {
			
			return null;
			
		} else {
			
			remoteSipMessageObject = new RemoteSipMessageObject();
			
			try {
				
				// valueOf needs the header body to match a constant name exactly, including case.
				// A mismatch throws, the catch below turns it into null, and nothing is executed.
				RemoteSipMessageType messageType = RemoteSipMessageType.valueOf(sipHeader.getBody());
				
				switch (messageType) {
				
					case REMOTE_SIP_MESSAGE_CALLING_ACTION:
						
						remoteSipMessageObject.setMssageType(messageType);
						SipHeader phoneNumberHeader = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), Boolean.TRUE);
						// A missing data header makes getHeader return null here and getBody
						// throw. That also ends in the catch, so a message with a type header but
						// without its data headers is dropped.
						remoteSipMessageObject.setPhoneNumber(phoneNumberHeader.getBody());
						break;
						
					case REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION:
						
						remoteSipMessageObject.setMssageType(messageType);
						SipHeader phoneNumberHeader2 = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), Boolean.TRUE);
						remoteSipMessageObject.setPhoneNumber(phoneNumberHeader2.getBody());
						SipHeader requestTypeHeader = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_REQUEST_TYPE.toString(), Boolean.TRUE);
						// The request type must also be an exact constant name of
						// RemoteSipRequestType. Otherwise the whole message is discarded.
						remoteSipMessageObject.setRequestType(RemoteSipMessageObject.RemoteSipRequestType.valueOf(requestTypeHeader.getBody()));
						break;
						
					case REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION:
						
						remoteSipMessageObject.setMssageType(messageType);
						SipHeader resultTypeHeader = sipMessage.getHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_RESPONSE_TYPE.toString(), Boolean.TRUE);
						remoteSipMessageObject.setResultType(RemoteSipMessageObject.RemoteSipResponseType.valueOf(resultTypeHeader.getBody()));
						break;
						
					default:
						
						// This is reached only if RemoteSipMessageType gains a constant that no
						// case above handles.
						remoteSipMessageObject = null;
						break;
					
				}
				
			} catch (Exception e) {
				
				Log.e(TAG, "getRemoteSipMessageObjectFromSipMessage error: " + e);
				remoteSipMessageObject = null;
				
			}

		}
		
		return remoteSipMessageObject;
		
	}

	
	/**
	 * by incomingResultRemoteSipMessage creates the sip header
	 * and send incoming result back to por.
	 * @param incomingResultRemoteSipMessage, called if this user press ok or cansel
	 */
	//case of incoming remote REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION
	public static void sendIncomingResultRemoteSipMessage(RemoteSipMessageObject.RemoteSipResponseType incomingResultRemoteSipMessage) {
		
		String destinationSip = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);
		List<SipHeader> sipHeadersList = new ArrayList<SipHeader>();
		
		// The type header is built from the same constant that
		// getRemoteSipMessageObjectFromSipMessage parses, so the receiver routes it to the
		// response case.
		SipHeader SipHeaderType = new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(), RemoteSipMessageType.REMOTE_SIP_MESSAGE_INCOMING_RESPONSE_ACTION.toString());
		sipHeadersList.add(SipHeaderType);
		
		SipHeader SipHeaderResponseType = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_RESPONSE_TYPE.toString(), incomingResultRemoteSipMessage.toString());
		sipHeadersList.add(SipHeaderResponseType);
		
		// The body is empty, and all data travels in the custom headers.
		MVPhoneCommands.sendMessage(destinationSip, "".getBytes(), "text/plain", sipHeadersList);
		// This runs after the send and closes the disable done when the incoming request was
		// shown.
		GUIUtils.enableKeyguard(AndroidAdapter.getContext());
		
	}
	
	
	/**
	 * by the phoneNumber and  RemoteSipRequestType user try to initiate call,
	 *  the sip message is sent to the remote client account. 
	 * @param phoneNumber 
	 * @param mRemoteSipRequestType
	 */
	public static void sendIncomingRequestRemoteSipMessage(String phoneNumber, RemoteSipMessageObject.RemoteSipRequestType mRemoteSipRequestType) {
		
		// Requests go to the client account, while calling actions and results go to the server
		// account.
		String destinationSip = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_CLIENT);
		List<SipHeader> sipHeadersList = new ArrayList<SipHeader>();
		
		SipHeader SipHeaderType = new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(), RemoteSipMessageType.REMOTE_SIP_MESSAGE_INCOMING_REQUEST_ACTION.toString());
		sipHeadersList.add(SipHeaderType);
		
		SipHeader SipHeaderRequestType = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_REQUEST_TYPE.toString(), mRemoteSipRequestType.toString());
		sipHeadersList.add(SipHeaderRequestType);
		
		// A null phone number is not checked here. The receiver reads this header for every
		// incoming request.
		SipHeader SipHeaderPhoneNumber = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), phoneNumber);
		sipHeadersList.add(SipHeaderPhoneNumber);
		
		MVPhoneCommands.sendMessage(destinationSip, "".getBytes(), "text/plain", sipHeadersList);
		
	}
	
	
	
	/**
	 * sip remote user sip message to por server that calls 
	 * @param phoneNumber - Remote User phone number
	 */
	//case of outgoing remote REMOTE_SIP_MESSAGE_CALLING_ACTION
	public static void sendCallingRemoteSipMessageAction(String phoneNumber) {

		String destinationSip = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.REMOTE_SIP_ACCOUNT_SERVER);
		List<SipHeader> sipHeadersList = new ArrayList<SipHeader>();
		
		SipHeader SipHeaderType = new SipHeader(REMOTE_SIP_MESSAGE_TYPE.toString(), RemoteSipMessageType.REMOTE_SIP_MESSAGE_CALLING_ACTION.toString());
		sipHeadersList.add(SipHeaderType);
		
		SipHeader SipHeaderPhoneNumber = new SipHeader(RemoteSipMessageData.REMOTE_SIP_MESSAGE_PHONE_NUMBER.toString(), phoneNumber);
		sipHeadersList.add(SipHeaderPhoneNumber);
		
		MVPhoneCommands.sendMessage(destinationSip, "".getBytes(), "text/plain", sipHeadersList);

	}

}
