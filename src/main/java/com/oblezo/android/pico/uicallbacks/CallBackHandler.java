/*
 * Relays phone events (transfers, STUN results, login changes, call setup and teardown, SIP dialog
 * state, messages, list refreshes, connectivity) from the stack to listeners. Each event kind has
 * its own interface, a static list, a register and unregister pair, and a dispatch method that
 * calls the listeners in list order on the caller's thread. Most register methods clear the list
 * first, so only the newest listener hears that event. The transfer, boolean-flag and connectivity
 * lists keep every listener, and the GUI-login and terminated-call lists are capped.
 */
package com.oblezo.android.pico.uicallbacks;

import com.oblezo.android.pico.remote.RemoteSipMessageObject;
import com.oblezo.miniphone.Session;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so the lists live for the whole process and are shared by all callers.
 * Dispatch is synchronous, so a slow listener delays whoever raised the event.
 */
public class CallBackHandler {

	
	//TRANSFER--
	public interface TransferCallBack{
		/**
		 * Called by onTransfer once per registered listener, with the call id and state exactly as
		 * given.
		 */
		public void onTransferEvent(String callId, TransferState state);
	}
	
	/**
	 * Final and never cleared here, so it grows with each registration. add does not check for
	 * duplicates, so a listener registered twice is called twice per event.
	 */
	private static final List<TransferCallBack> transferCallbacks = 
            new ArrayList<TransferCallBack>();
	
	public enum TransferState
	{
		SUCCESS,
		FAIL,
		PROGRESS
	}
	
	/**
	 * Unlike most register methods here, this appends without clearing, so earlier transfer
	 * listeners stay active.
	 */
	public static void registerTransferCallBack(TransferCallBack callback) 
	{
		transferCallbacks.add(callback);
	}

	public static void unregisterTransferCallBack(TransferCallBack callback) 
	{
		// remove(Object) drops only the first element equal to the argument, and does nothing if
		// it is absent. A listener added twice needs two calls.
		transferCallbacks.remove(callback);
	}

	
	public static void onTransfer(String callId, TransferState state)
	{
		// Iterates a snapshot copy, so a listener may register or unregister from inside
		// onTransferEvent without breaking the loop. Changes made during the loop take effect from
		// the next event.
		for (TransferCallBack callback : new ArrayList<TransferCallBack>(transferCallbacks)) {
			callback.onTransferEvent(callId, state);
		}
	}
	
	//STUNCALLBACK
	public interface StunCallBack{
		public void stunResponse(Session session, StunResult result);
	}
	
	/**
	 * One of these outcomes is passed to the listener with the Session that made the request.
	 */
	public enum StunResult
	{
		SUCCESS,
		RESPONSE_TIMEOUT,
		BAD_RESPONSE,
		CANNOT_SEND_REQUEST
	}


	/**
	 * Holds at most one listener, because registerStunCallBack clears the list before adding.
	 */
	private static List<StunCallBack> stunCallBacks = new ArrayList<CallBackHandler.StunCallBack>();
	
	public static void onStunResponse(Session session, StunResult result) {
		// For-each over the live list. A listener must not unregister itself from inside
		// stunResponse, or the iterator may throw ConcurrentModificationException.
		for (StunCallBack callback : stunCallBacks) {
			callback.stunResponse(session, result);
		}
	}

	
	public interface PelephoneInCallback {
		public void onChange(boolean isPelephoneIn);
	}

	/**
	 * Appended to by registerPelephoneInCallback without clearing, so any number of flag listeners
	 * can receive the same change.
	 */
	private static List<PelephoneInCallback> pelephoneInCallbacks = new ArrayList<CallBackHandler.PelephoneInCallback>();
	
	public static void pelephoneInChanged(boolean isPelephoneIn) {
		for (PelephoneInCallback cb : pelephoneInCallbacks) {
			cb.onChange(isPelephoneIn);
		}
	}
	
	public interface EstablishedCallCallback {
		public void establishedCall(String callid);
	}	
	
	private static List<EstablishedCallCallback> establishedCallCallbacks = new ArrayList<CallBackHandler.EstablishedCallCallback>();
	
	/**
	 * The index loop rereads size on every pass. A listener added during dispatch is called in the
	 * same pass, and one removed shifts the later entries down by one.
	 */
	public static void establishedCall(String callid){
		if(establishedCallCallbacks != null )
			for(int i=0;i<establishedCallCallbacks.size();++i)
				establishedCallCallbacks.get(i).establishedCall(callid);
	}
	public interface LoginStateChangeCallBack {
		public void loginStateChange();
	}
	private static List<LoginStateChangeCallBack> loginStateChangeCallBacks = new ArrayList<CallBackHandler.LoginStateChangeCallBack>();
	
	/**
	 * Only the newest LoginStateChangeCallBack is called, since its register method replaces the
	 * list's contents.
	 */
	public static void loginStateChanged(){
		if(loginStateChangeCallBacks != null )
			for(int i=0;i<loginStateChangeCallBacks.size();++i)
				loginStateChangeCallBacks.get(i).loginStateChange();
	}
	public interface LoginStateChangeResponse{
		public void LoginStateChangeResponse();
	}
	private static List<LoginStateChangeResponse> loginStateChangeResponseCallBacks = new ArrayList<CallBackHandler.LoginStateChangeResponse>();
	
	/**
	 * This is a separate channel from loginStateChanged and loginStateChangedGUI. It also holds a
	 * single listener.
	 */
	public static void loginStateChangeResponse() {
		if (loginStateChangeResponseCallBacks != null)
			for (int i = 0; i < loginStateChangeResponseCallBacks.size(); ++i)
				loginStateChangeResponseCallBacks.get(i)
						.LoginStateChangeResponse();
	}
	public interface LoginStateChangeGUI{
		public void loginStateChangeGUI();
	}
	private static List<LoginStateChangeGUI> loginStateChangeGUICallBacks = new ArrayList<CallBackHandler.LoginStateChangeGUI>();
	
	/**
	 * This list can hold several listeners. For example, with [A, B], if A unregisters itself at
	 * i=0, B moves to index 0 and i becomes 1, so the loop ends and B misses this event.
	 */
	public static void loginStateChangedGUI(){
		if(loginStateChangeGUICallBacks != null )
			for(int i=0;i<loginStateChangeGUICallBacks.size();++i)
				loginStateChangeGUICallBacks.get(i).loginStateChangeGUI();
	}
	public interface TerminatedCallCallBack {
		/**
		 * typeAction is passed through untouched. Its meaning is set by whoever calls
		 * terminateCall.
		 */
		public void terminatedCall(SipResponse msg,int typeAction);
	}
	private static List<TerminatedCallCallBack> terminatedCallCallBacks = new ArrayList<CallBackHandler.TerminatedCallCallBack>();
	
	/**
	 * Calls up to two listeners, the cap set in registerTerminatedCallCallBack.
	 */
	public static void terminateCall(SipResponse msg,int typeAction){
		if(terminatedCallCallBacks != null )
			for(int i=0;i<terminatedCallCallBacks.size();++i)
				terminatedCallCallBacks.get(i).terminatedCall(msg,typeAction);
	}
	public interface IncomingMessageCallCallBack { 
		public void incomingMessage(String from_str,String data ); 
	}
	private static List<IncomingMessageCallCallBack> incomingMessageCallCallBack = new ArrayList<CallBackHandler.IncomingMessageCallCallBack>();
	
	/**
	 * Forwards the sender string and payload unchanged to the single registered listener.
	 */
	public static void incomingMessage(String from_str,String data){
		if(incomingMessageCallCallBack != null )
			for(int i=0;i<incomingMessageCallCallBack.size();++i)
				incomingMessageCallCallBack.get(i).incomingMessage(from_str,data);
	}
	public interface CallLogsChangeCallBack { 
		public void callLogChange(); 
	}
	private static List<CallLogsChangeCallBack> callLogsChangeCallBack = new ArrayList<CallBackHandler.CallLogsChangeCallBack>();
	
	public static void callLogChange(){
		if(callLogsChangeCallBack != null )
			for(int i=0;i<callLogsChangeCallBack.size();++i)
				callLogsChangeCallBack.get(i).callLogChange(); 
	}  
	public interface SipStateChangeCallBack{ 
		public void sipStateChange(DialogState dian);
	}
	private static List<SipStateChangeCallBack> sipStateChangeCallBack = new ArrayList<CallBackHandler.SipStateChangeCallBack>(); 
	
	/**
	 * Passes the DialogState object itself, so listeners see the same instance the caller holds.
	 */
	public static void sipStateChange(DialogState dian){
		if(sipStateChangeCallBack != null )
			for(int i=0;i<sipStateChangeCallBack.size();++i)
				sipStateChangeCallBack.get(i).sipStateChange(dian);
	}   
	//EarlyMedia
	public interface EarlyMediaCallback {
		public void earlyMediaEstablished();
	}
	private static List<EarlyMediaCallback> earlyMediaCallCallback = new ArrayList<CallBackHandler.EarlyMediaCallback>(); 
	
	public static void earlyMedia(){
		// For-each over the live list. Unregistering from inside earlyMediaEstablished can throw
		// ConcurrentModificationException.
		for(EarlyMediaCallback cb:earlyMediaCallCallback)
			cb.earlyMediaEstablished();
	}
	// end EarlyMeida
	
	//reinviteCallback
	public interface ReiniviteCallback{
		public void reinviteResponse(boolean outgoingcall , boolean isVideoEnabled);
	}
	private static List<ReiniviteCallback> reinviteCallback = new ArrayList<CallBackHandler.ReiniviteCallback>(); 
	
	/**
	 * The two flags are forwarded as given to the newest registered reinvite listener.
	 */
	public static void reinviteAction(boolean outgoingcall , boolean isVideoEnabled){
		for(ReiniviteCallback cb:reinviteCallback)
			cb.reinviteResponse(outgoingcall, isVideoEnabled);
	}
	public interface ActiveCallsChangeCallBack {
		public void activeCallsChange();
	}

	private static List<ActiveCallsChangeCallBack> activeCallsChangeCallBack = new ArrayList<CallBackHandler.ActiveCallsChangeCallBack>();

	/**
	 * Single-listener channel. Nothing happens if no listener is registered or the last one was
	 * unregistered.
	 */
	public static void activeCallsChange() {

		if (activeCallsChangeCallBack != null)
			for (int i = 0; i < activeCallsChangeCallBack.size(); ++i)
				activeCallsChangeCallBack.get(i).activeCallsChange();

	}

	
	public interface ContactListAction {
		public void ContactListEcexuteAction(boolean showEmptyList);
	}
	private static List<ContactListAction> contactListActionCallback = new ArrayList<CallBackHandler.ContactListAction>();
	/**
	 * The flag is forwarded unchanged. The listener decides what to show when it is true.
	 */
	public static void ContactListEcexuteAction(boolean showEmptyList) {
		if (contactListActionCallback != null)
			for (int i = 0; i < contactListActionCallback.size(); ++i)
				contactListActionCallback.get(i).ContactListEcexuteAction(showEmptyList);
	} 
	
	public interface RecentCallListAction {
		public void recentCallListEcexuteAction(boolean showEmptyList);
	}
	
	// RECENT CALL
	private static List<RecentCallListAction> recentCallListActionCallback = new ArrayList<CallBackHandler.RecentCallListAction>();
	
	public static void recentCallListEcexuteAction(boolean showEmptyList) {
		if (recentCallListActionCallback != null)
			for (int i = 0; i < recentCallListActionCallback.size(); ++i)
				recentCallListActionCallback.get(i).recentCallListEcexuteAction(showEmptyList);
	} 
	public interface RemoteSipMessageIncomingCallResultCallBack {
		public void remoteSipMessageIncomingCallResultEvent(RemoteSipMessageObject.RemoteSipResponseType remoteSipResponseType );
	}
	private static List<RemoteSipMessageIncomingCallResultCallBack> remoteSipMessageIncomingCallResultCallBacks = new ArrayList<CallBackHandler.RemoteSipMessageIncomingCallResultCallBack>();
	
	/**
	 * Forwards the response type to the single registered listener.
	 */
	public static void remoteSipMessageIncomingCallResultEvent(RemoteSipMessageObject.RemoteSipResponseType remoteSipResponseType){
		if(remoteSipMessageIncomingCallResultCallBacks != null )
			for(int i=0;i<remoteSipMessageIncomingCallResultCallBacks.size();++i)
				remoteSipMessageIncomingCallResultCallBacks.get(i).remoteSipMessageIncomingCallResultEvent(remoteSipResponseType);
	} 
	public interface ConnectivityChangeCallback {
		public void onConnectivityChange(boolean isValid);
	}				
	private static List<ConnectivityChangeCallback> connectivityChangeCallback = new ArrayList<CallBackHandler.ConnectivityChangeCallback>();
	
	public static void connectivityChange(boolean isValid){
		// Notifies every connectivity listener, since registration appends.
		for(ConnectivityChangeCallback cb:connectivityChangeCallback)
			cb.onConnectivityChange(isValid);
	}
	
	public static void unregisterLoginStateChangeResponse(LoginStateChangeResponse cb )
	{
		loginStateChangeResponseCallBacks.remove(cb); 
	}
	/**
	 * Clearing before add makes this a replace, so the previous listener stops receiving events
	 * without being told.
	 */
	public static void registerLoginStateChangeResponse( LoginStateChangeResponse cb )
	{
		loginStateChangeResponseCallBacks.clear();
		loginStateChangeResponseCallBacks.add(cb); 
	}
	
	/**
	 * Drops every GUI login listener at once, including any still registered by others.
	 */
	public static void clearLoginStateChangeGUICallBack()
	{
		loginStateChangeGUICallBacks.clear();
	}	
	public static void registerLoginStateChangeGUICallBack( LoginStateChangeGUI cb )
	{
		// The check is size > 10, so the list grows to 11 before trimming. After that, each new
		// listener evicts the oldest (index 0), keeping 11. For example, registering a 12th drops
		// the 1st.
		if( loginStateChangeGUICallBacks.size() > 10 )
			loginStateChangeGUICallBacks.remove(0);
		
		loginStateChangeGUICallBacks.add(cb); 
	}
	public static void unregisterLoginStateChangeGUICallBack(LoginStateChangeGUI cb )
	{
		loginStateChangeGUICallBacks.remove(cb); 
	}
	public static void registerLoginStateChangeCallBack( LoginStateChangeCallBack cb )
	{
		loginStateChangeCallBacks.clear();
		loginStateChangeCallBacks.add(cb);
	}
	public static void unregisterLoginStateChangeCallBack(LoginStateChangeCallBack cb )
	{
		loginStateChangeCallBacks.remove(cb);  
	}
	public static void registerEarlyMediaCallBack( EarlyMediaCallback cb )
	{
		earlyMediaCallCallback.clear();
		earlyMediaCallCallback.add(cb); 
	}
	public static void unregisterEarlyMediaCallBack(EarlyMediaCallback cb )
	{
		earlyMediaCallCallback.remove(cb); 
	}
	
	public static void registerReiniviteCallback(ReiniviteCallback cb)
	{
		reinviteCallback.clear();
		reinviteCallback.add(cb);
	}
	public static void unregisterReiniviteCallback(ReiniviteCallback cb)
	{
		reinviteCallback.remove(cb);
	}
	public static void registerTerminatedCallCallBack( TerminatedCallCallBack cb )
	{
		
		// With size > 1, the list holds at most two. A third registration removes the oldest, so
		// [A, B] plus C becomes [B, C].
		if(terminatedCallCallBacks.size()>1  )
			terminatedCallCallBacks.remove(0);
		terminatedCallCallBacks.add(cb);  
	}
	public static void unregisterTerminatedCallCallBack(TerminatedCallCallBack cb )
	{
		terminatedCallCallBacks.remove(cb); 
	}
	public static void registerEstablishedCallCallback(EstablishedCallCallback cb)
	{
		// Replaces rather than appends, so only the most recent listener hears of established
		// calls.
		establishedCallCallbacks.clear(); 
		establishedCallCallbacks.add(cb); 
	}
	public static void unregisterEstablishedCallCallback(EstablishedCallCallback cb)
	{
		establishedCallCallbacks.remove(cb); 
	}
	public static void registerIncomingMessageCallCallBack( IncomingMessageCallCallBack cb )
	{
		incomingMessageCallCallBack.clear();
		incomingMessageCallCallBack.add(cb); 
	}
	public static void unregisterIncomingMessageCallCallBack( IncomingMessageCallCallBack cb )
	{
		incomingMessageCallCallBack.remove(cb);  
	}
	public static void registerCallLogsChangeCallBack( CallLogsChangeCallBack cb )
	{
		callLogsChangeCallBack.clear();
		callLogsChangeCallBack.add(cb);  
	}
	
	public static void unregisterCallLogsChangeCallBack(CallLogsChangeCallBack cb )
	{
		callLogsChangeCallBack.remove(cb); 
	}
	public static void registerSipStateChangeCallBack( SipStateChangeCallBack cb )
	{
		sipStateChangeCallBack.clear();
		sipStateChangeCallBack.add(cb);
	}
	
	public static void unregisterSipStateChangeCallBack(SipStateChangeCallBack cb)
	{
		sipStateChangeCallBack.remove(cb);
	}
	
	public static void unregisterActiveCallsChangeCallBack(
			ActiveCallsChangeCallBack cb) {
		activeCallsChangeCallBack.remove(cb);
	}
	public static void registerActiveCallsChangeCallBack(
			ActiveCallsChangeCallBack cb) {
		activeCallsChangeCallBack.clear();
		activeCallsChangeCallBack.add(cb);
	}
	public static void registerStunCallBack( StunCallBack cb )
	{
		// Any listener registered earlier silently stops getting STUN results.
		stunCallBacks.clear();
		stunCallBacks.add(cb);
	}
	public static void unregisterStunCallBack(StunCallBack cb)
	{
		stunCallBacks.remove(cb);
	}
	public static void registerContactListActionCallback( ContactListAction cb )
	{
		contactListActionCallback.clear();
		contactListActionCallback.add(cb); 
	}
	
	public static void unregisterContactListActionCallback( ContactListAction cb )
	{
		contactListActionCallback.remove(cb);
	}
	
	public static void registerRecentCallListActionCallback( RecentCallListAction cb )
	{
		recentCallListActionCallback.clear();
		recentCallListActionCallback.add(cb); 
	}
	
	public static void unregisterRecentCallListActionCallback( RecentCallListAction cb )
	{
		recentCallListActionCallback.remove(cb);
	}
	//**---------------RemoteSipMessageIncomingCallResultCallBack---------------
	public static void registerRemoteSipMessageIncomingCallResultCallBack( RemoteSipMessageIncomingCallResultCallBack cb )
	{
		remoteSipMessageIncomingCallResultCallBacks.clear();
		remoteSipMessageIncomingCallResultCallBacks.add(cb); 
	}
	public static void unregisterRemoteSipMessageIncomingCallResultCallBack( RemoteSipMessageIncomingCallResultCallBack cb )
	{
		remoteSipMessageIncomingCallResultCallBacks.remove(cb);
	}
	
	/**
	 * Appends without clearing, so registering the same listener twice gets it notified twice per
	 * change.
	 */
	public static void registerPelephoneInCallback( PelephoneInCallback cb )
	{
		pelephoneInCallbacks.add(cb);
	}
	
	public static void unregisterPelephoneInCallback(PelephoneInCallback cb)
	{
		pelephoneInCallbacks.remove(cb);
	}
	/**
	 * Appends, so listeners accumulate until each one unregisters itself.
	 */
	public static void registerConnectivityChangeCallback(ConnectivityChangeCallback cb )
	{
		connectivityChangeCallback.add(cb);
	}
	
	/**
	 * Removes only the first matching entry. Nothing happens if the listener was never registered.
	 */
	public static void unregisterConnectivityChangeCallback(ConnectivityChangeCallback cb)
	{
		connectivityChangeCallback.remove(cb);
	}
		
}
