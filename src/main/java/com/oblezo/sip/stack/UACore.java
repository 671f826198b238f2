package com.oblezo.sip.stack;

import com.oblezo.sip.stack.dialog.AbstractDialog;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogId;
import com.oblezo.sip.stack.dialog.DialogManager;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransactionId;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionId;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.CoreInterface;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User agent core
 */
class UACore implements CoreInterface {
  	private static final Logger log = LoggerFactory.getLogger("UACore");
	private static String[] knownMethod = new String[] {"INVITE", "ACK", "BYE", "OPTIONS", "REGISTER", "SUBSCRIBE", "NOTIFY", "INFO", "PRACK", "REFER"};
	
	/**
	 * Built once by the constructor. Servers added or removed later are not reflected until
	 * buildAllowHeader is called again.
	 */
	SipHeader allowHeader;
	private Map<String, TransactionServerInterface> transactionServerTable = new HashMap<String, TransactionServerInterface>();
	private Map<String, RequestServerInterface[]> requestServerTable = new HashMap<String, RequestServerInterface[]>();
	/**
	 * This is the map shared with DialogManager. Lookups synchronize on it, because other threads
	 * change it.
	 */
	private Map dialogsTable = DialogManager.dialogsTable;
    
	/**
	 * Constructor User Core. Builds the transaction server and request server tables from SipConfiguration
	 * @throws SipException a configured server class can't be created, or has no methods set
	 */
	UACore() throws SipException {
		// setup user core, from configuration
		int i;
		for (i = 0; i < SipConfiguration.getTransactionServerNumber(); i++) {  // add transaction servers from configuration
			TransactionServerInterface transactionServer;
			String[] args = SipConfiguration.getTransactionServer(i);
			try {
				// Each configuration entry is a class name followed by one or more SIP methods.
				// The class needs a public no-argument constructor.
				Class<?> transactionServerClass = Class.forName(args[0]);
				transactionServer = (TransactionServerInterface)transactionServerClass.newInstance();
			} catch (ClassNotFoundException e) {
				throw new SipException("class not found", e);
			} catch (Throwable e) {
				// Catches Throwable, so a failed cast to TransactionServerInterface is also
				// reported as an instantiation error.
				throw new SipException("instantiation exception", e);
			}
			
			// An entry with only a class name is rejected, because the server would never be
			// reached.
			if (args.length <= 1) 
				throw new SipException("No methods set for transaction server:" + args[0]);
			StringBuffer sb = new StringBuffer();			
			for (int j = 1; j < args.length; j++) {
				String methodName = args[j];
				// Throws if another entry already claimed this method. Each method has at most one
				// transaction server.
				addTransactionServer(methodName, transactionServer);
				sb.append((j == 1) ? "" : ",").append(methodName);
			}
			if (log.isInfoEnabled()) 
				log.info("transaction server:" + args[0] + " " + sb.toString());
		}
		
		for (i = 0; i < SipConfiguration.getRequestServerNumber(); i++) {  // add request servers from configuration
			RequestServerInterface requestServer;
			String[] args = SipConfiguration.getRequestServer(i);
			try {
				Class<?> requestServerClass = Class.forName(args[0]);
				requestServer = (RequestServerInterface)requestServerClass.newInstance();
			} catch (ClassNotFoundException e) {
				throw new SipException("class not found", e);
			} catch (Throwable e) {
				throw new SipException("instantiation exception", e);
			}
			
			if (args.length <= 1) 
				throw new SipException("No methods set for request server:" + args[0]);
			StringBuffer sb = new StringBuffer();			
			for (int j = 1; j < args.length; j++) {
				String methodName = args[j];
				// Unlike transaction servers, several request servers may share a method. They are
				// tried in configuration order.
				addRequestServer(methodName, requestServer);
				sb.append((j == 1) ? "" : ",").append(methodName);
			}
			if (log.isInfoEnabled()) 
				log.info("request server:" + args[0] + " " + sb.toString());
		}
		// Must run after both tables are filled, or the Allow header sent with 405 responses would
		// list too few methods.
		buildAllowHeader();
	}
	
	/**
	 * Add transaction server to core.
	 * A transaction server (TransactionsServer) is responsible for a specific request method.
	 * When request with this method come to this server it invoke a transaction server which handle the request.
	 * @param methodName the associated request method
	 * @param transactionsServer the transaction server
	 * @throws SipException the associated request method, already have associated transaction server
	 */
	public void addTransactionServer(String methodName, TransactionServerInterface transactionsServer) throws SipException {
		TransactionServerInterface server = transactionServerTable.get(methodName);
		// A duplicate registration is an error rather than a replacement. Call
		// removeTransactionServer first to swap servers.
		if (server != null)
			throw new SipException(methodName + " is already associated with:" + server.getClass().getName());
		transactionServerTable.put(methodName, transactionsServer);
	}
	
	/**
	 * Remove transaction server from the core for specified method
	 * @param methodName SIP request method
	 */
	public void removeTransactionServer(String methodName) {
		transactionServerTable.remove(methodName);
	}
	
	/**
	 * Add request server to the core.
	 * Add a request server to the list of request servers of the specified method.
	 * All request with the specified method will be inserted one after the other to each of  the request servers in the list.
	 * Note that request of another methods will not be inserted to this request server.
	 * @param methodName the method which the request server is interested to
	 * @param requestServer the request server
	 */
	public void addRequestServer(String methodName, RequestServerInterface requestServer) throws SipException {
		RequestServerInterface[] prevSrv = requestServerTable.get(methodName);
		RequestServerInterface[] srv;
		if (prevSrv == null) 
			srv = new RequestServerInterface[] {requestServer};
		else {
			// A new array is built instead of changing the old one in place, so an array already
			// handed to incomingMessage keeps its contents.
			srv = new RequestServerInterface[prevSrv.length + 1];
			System.arraycopy(prevSrv, 0, srv, 0, prevSrv.length);
			srv[prevSrv.length] = requestServer;
		}
		requestServerTable.put(methodName, srv);
	}
	

	
	/**
	 * Remove all request servers of the specified method, from the core
	 * @param methodName SIP request method
	 */
	public void removeRequestServer(String methodName) {
		requestServerTable.remove(methodName);
	}

	
	/**
	 * Lists the methods of both tables separated by commas. INVITE also brings ACK, CANCEL and
	 * BYE, since those are handled through the INVITE dialog. A method in both tables appears
	 * twice, and the order follows HashMap iteration.
	 */
	public void buildAllowHeader() {
		StringBuffer  sb = new StringBuffer();
        Iterator<String> iterator = transactionServerTable.keySet().iterator();
        while (iterator.hasNext()) {
        	String method = iterator.next();
        	if (sb.length() != 0) sb.append(',');
        	sb.append(method);
        	if (method.equals("INVITE"))
        		sb.append(",ACK,CANCEL,BYE");
        }
        iterator = requestServerTable.keySet().iterator();
        while (iterator.hasNext()) {
        	String method = iterator.next();
        	if (sb.length() != 0) sb.append(',');
        	sb.append(method);
        	if (method.equals("INVITE"))
        		sb.append(",ACK,CANCEL,BYE");
        }
		allowHeader = new SipHeader("Allow", sb.toString());
	}
	

	/**
	 *  Notification about incoming  SIP  message, is called from the transport manager layer<br>
	 *  A message of an existing transaction or dialog is passed to it.<br>
	 *  Otherwise, for a new request, the request servers of its method are tried first; if none of them handles it,
	 *  a transaction server for the method is searched in transactionServerTable, and if found a new transaction is
	 *  created in TransactionManager and incomingTransaction of the transaction-server is invoked.
	 *  Responses without a transaction or dialog are dropped.
	 * 
	 *  @param message incoming SIP message
	 *  @param transportInfo transport the message came from
	 */
	@Override
	public void incomingMessage(SipMessage message, TransportInfo transportInfo) {
		try {
			if (log.isTraceEnabled())
				log.trace("incoming message: " + message.toShortString(false));
			// Runs before any routing, so a malformed message throws and is only logged by the
			// outer catch. No response is sent.
			message.messageCheck();
			// Retransmissions and in-transaction messages are matched first, so they never reach
			// the servers again.
			Transaction transaction = TransactionManager.searchTransaction(message);
			if (transaction != null) {
				if (log.isTraceEnabled()) 
					log.trace("call incomingMessage(), for transaction:" + transaction);
				transaction.incomingMessage(message, transportInfo);  
				return;
			}
			// A CANCEL with no matching transaction is handed to TransactionManager instead of the
			// dialog or server lookup.
			if (message.isRequest() && ((SipRequest)message).getMethod().equals("CANCEL")) {
				TransactionManager.addCancelTransaction((SipRequest)message, transportInfo);
				return;
			}
			
			// The true flag and the incoming-forking setting control how the id is derived from
			// the message, so it matches the keys stored by DialogManager.
			DialogId dialogId = new DialogId(message, true, Dialog.getIncomingRequestForking());
			AbstractDialog dialog;
			synchronized(dialogsTable) {
				dialog = (AbstractDialog)dialogsTable.get(dialogId);
			}
			if (dialog != null) {
				if (log.isTraceEnabled()) 
					log.trace("call incomingMessage() for dialog:" + dialog);
				dialog.incomingMessage(message, transportInfo);  
				return;
			}
			
			if (log.isTraceEnabled())
				log.trace("Dialog not found for incoming message, message dialogId=" + dialogId + "\n" +
						DialogManager.dialogsTableToString());			
			
			// A response can't start a transaction or dialog, so without one it has nowhere to go.
			if (message.isResponse()) {
				if (log.isTraceEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("----- drop response, because there no transaction/dialog for it------\n");
					sb.append("Response:").append(message.toString()).append("\n\n");
					sb.append("ClientTransactionId:").append(ClientTransactionId.create(message)).append("  DialogId:").append(dialogId).append("\n\n");
					sb.append(TransactionManager.transactionsTableToString()).append('\n');					
					sb.append(DialogManager.dialogsTableToString()).append('\n');
					log.trace(sb.toString());
				}
				else if (log.isWarnEnabled())
					log.warn("drop response: " + message.toShortString(true) + " because there no transaction/dialog for it.\n");
				return;
			}
		
			SipRequest request = (SipRequest)message;
			// A BYE outside any dialog gets 481 instead of going to the servers.
			if (request.getMethod().equals("BYE")) {
				if (log.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("----- send Call/Transaction Does Not Exist for BYE, because there no transaction/dialog for it------\n");
					sb.append("Request:").append(message.toString()).append("\n\n");
					sb.append("ServerTransactionId:").append(ServerTransactionId.create(request)).append("  DialogId:").append(dialogId).append("\n\n");
					sb.append(TransactionManager.transactionsTableToString()).append("\n");
					sb.append(DialogManager.dialogsTableToString()).append('\n');
					log.debug(sb.toString());
				}
				else if (log.isWarnEnabled())
					log.warn("send Call/Transaction Does Not Exist for BYE: " + message.toShortString(true) + " because there no transaction/dialog for it.\n");
				sendResponse(481, "Call/Transaction Does Not Exist", request, transportInfo);
				return;
			}

			// An ACK outside any transaction or dialog is dropped silently. ACK never gets a
			// response.
			if (request.getMethod().equals("ACK")) {
				if (log.isDebugEnabled()) {
					StringBuffer sb = new StringBuffer();
					sb.append("----- drop the ACK, because there no transaction/dialog for it------\n");
					sb.append("Request:").append(message.toString()).append("\n\n");
					sb.append("ServerTransactionId:").append(ServerTransactionId.create(request)).append("  DialogId:").append(dialogId).append("\n\n");
					sb.append(TransactionManager.transactionsTableToString()).append('\n');
					sb.append(DialogManager.dialogsTableToString()).append('\n');
					log.debug(sb.toString());
				}
				else if (log.isWarnEnabled())
					log.warn("---- drop the ACK: " + message.toShortString(true) + " because there no transaction/dialog for it.\n");
				return;
			}
			
			
			// try request server
			RequestServerInterface[] requestServer = requestServerTable.get(request.getMethod());
			if (requestServer != null) {
				for (int i = 0; i < requestServer.length; i++) {
					if (log.isDebugEnabled())
						log.debug("incoming request for request-server, request:\n" + request.toString());
					// The first request server that returns true takes the request. When every one
					// returns false, the request falls through to the transaction server.
					if (requestServer[i].incomingRequest(request, transportInfo))
						return;
					if (log.isDebugEnabled())
						log.debug("The request-server didn't process request:\n" + request.toString());
				}
			}
			
			// try transaction server
			TransactionServerInterface server = transactionServerTable.get(request.getMethod());
			if (server != null) {
				ServerTransaction serverTransaction;
				if (request.getMethod().equals("INVITE")) 
					serverTransaction = new ServerInviteTransaction(request, transportInfo, null);
				else serverTransaction = new ServerTransaction(request, transportInfo, null);
				// Two copies of the same request can race here. addTransaction returns the one
				// already stored, and the duplicate goes to that transaction, so the server is not
				// invoked twice.
				Transaction existedTransaction = TransactionManager.addTransaction(serverTransaction);
				if (existedTransaction != null)   // if already there was a ServerTransaction with the same ServerTransactionId,
					existedTransaction.incomingMessage(request, transportInfo);  // let the existed transaction, handle the request
				else {
					if (log.isDebugEnabled())
						log.debug("incoming transaction for transaction-server, request:\n" + request.toString());
					server.incomingTransaction(serverTransaction);   // invoke the transaction-server to handle the request 
				}
				return ;
			}
				
			if (log.isWarnEnabled())
				log.warn(Thread.currentThread().getName() + "***** no server extension for request:*****\n" + request.toString());
			// A method known to the stack but with no handler gets 405 with the Allow header. An
			// unknown method gets 501.
			if (doesKnowMethod(request.getMethod()))
				sendResponse(405, "Method Not Allowed", request, transportInfo);
			else 
				sendResponse(501, "Not Implemented", request, transportInfo);
		} catch (Throwable e) {
			// Every failure, including a failed error response, ends here, because this is called
			// from the transport layer.
			log.error(Thread.currentThread().getName() + " exception: ", e);
		}
	}

	
	
	void sendResponse(int responseCode, String responsePhrase, SipRequest request, TransportInfo requestTI) throws SipException {
		SipResponse response = SipUtil.createResponse(request, responseCode, responsePhrase, null);			
		if (responseCode == 405) 
			response.setHeader(allowHeader);
		// The Vias of the request are copied so the response follows the request's path back.
		response.setVias(request.getVias());
		// On stream transports Content-Length is always sent, since it is needed to delimit
		// messages.
		if (requestTI.isStream() || Transaction.getUseAlwaisContentLength())
			response.forceContentLength();
		TransportInfo viaResponseTI = TransportManager.createResponseTI(request, requestTI);
		TransportManager.sendResponse(response, requestTI, viaResponseTI);
	}
	
	
	
	private static boolean doesKnowMethod(String method) {
		for (int i = 0; i < knownMethod.length; i++)
			if (knownMethod[i].equals(method))
				return true;
		return false;
	}
}
