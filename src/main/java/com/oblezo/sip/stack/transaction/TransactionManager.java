/*
 * Keeps two process-wide tables of live SIP transactions: client transactions keyed by
 * ClientTransactionId and server transactions keyed by ServerTransactionId. Every access here
 * locks the table object itself. initialize must run first: it creates both tables and copies
 * timer and header defaults from SipConfiguration into the transaction classes. searchTransaction
 * matches a message to a stored transaction, addTransaction registers a transaction only if its id
 * is not already taken, and removeTransaction unregisters it, cleans it and notifies an optional
 * callback. addCancelTransaction answers a CANCEL and passes it on to the INVITE server
 * transaction it targets.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static class
 * clientTransactionsTable - map of client transactions
 * serverTransactionsTable - map of server transactions
 */
public class TransactionManager {

    private static final Logger log = LoggerFactory.getLogger("TransactionManager");
    /**
     * Lookup and CANCEL-matching traces go to this separate "tid" logger, so they can be switched
     * on apart from the general log.
     */
    private static final Logger logId = LoggerFactory.getLogger("tid");

    /**
     * Set through setRemoveTransactionCallback; null means nobody is told. Only removeTransaction
     * calls it, and the bulk removals do not.
     */
    private static RemoveTransactionCallback removeTransactionCallback = null;

    /**
     * Both tables stay null until initialize runs, so any method that synchronizes on them throws
     * NullPointerException before then. HashMap is not thread-safe, so outside code that touches
     * these public fields should lock the same table object.
     */
    public static HashMap clientTransactionsTable=null;
    public static HashMap serverTransactionsTable=null;

    /**
     * Meant to be called once. A second call throws, because the guard finds the client table
     * already created.
     */
    public static void initialize() {
        if(clientTransactionsTable !=null)
            throw new IllegalStateException("TransactionManager is already initialized");
        // Only the client table is tested by the guard, and the server table is created right
        // after it, so the two become non-null together.
        clientTransactionsTable =new HashMap();
        serverTransactionsTable =new HashMap();
        // initialize default values of some timer which use as default values in all new transactions
        
		ServerInviteTransaction.setDefaultAckTimeoutInterval(SipConfiguration.getServerAckTimeout());
        ServerTransaction.setDefaultLiveAfterCompletedInterval(SipConfiguration.getServerLiveAfterCompleted());
        ServerTransaction.setDefaultLiveWithoutSendAnswerInterval(SipConfiguration.getServerLiveWithoutSendAnswer());
        ServerInviteTransaction.setDefaultLiveAfterConfirmedInterval(SipConfiguration.getServerLiveAfterConfirmed());
        ServerInviteTransaction.setDefaultFirstRetransmissionInterval(SipConfiguration.getServerFirstRetransmission());
        ServerInviteTransaction.setDefaultMaxRetransmissionInterval(SipConfiguration.getServerMaxRetransmission());

        ClientTransaction.setDefaultResponseTimeoutInterval(SipConfiguration.getClientResponseTimeout());
        ClientTransaction.setDefaultResponseTimeoutAfterTrying(SipConfiguration.getClientResponseTimeoutAfterTrying());
        ClientInviteTransaction.setDefaultResponseTimeoutAfterRinging(SipConfiguration.getClientResponseTimeoutAfterRinging());
        ClientTransaction.setDefaultLiveAfterCompletedInterval(SipConfiguration.getClientLiveAfterCompleted());
        ClientInviteTransaction.setDefaultInviteLiveAfterCompletedInterval(SipConfiguration.getClientInviteLiveAfterCompleted());
        ClientTransaction.setDefaultFirstRetransmissionInterval(SipConfiguration.getClientFirstRetransmission());
        ClientTransaction.setDefaultMaxRetransmissionInterval(SipConfiguration.getClientMaxRetransmission());

        // These two defaults sit on the common Transaction base and apply to client and server
        // transactions alike.
        Transaction.setDefaultMaxForwards(SipConfiguration.getMaxForwards());
        Transaction.setUseAlwaisContentLength(SipConfiguration.getUseAlwaysContentLength());

        // log some default value
        if(log.isDebugEnabled()) {
            log.debug("SIT: default ack timeout="+ServerInviteTransaction.getDefaultAckTimeoutInterval());

            log.debug("ST:  default live after completed="+ServerTransaction.getDefaultLiveAfterCompletedInterval());
            log.debug("ST:  default live without send answer="+ServerTransaction.getDefaultLiveWithoutSendAnswerInterval());
            log.debug("SIT: default live after confirmed="+ServerInviteTransaction.getDefaultLiveAfterConfirmedInterval());
            log.debug("SIT: default 1st retransmission="+ServerInviteTransaction.getDefaultFirstRetransmissionInterval());
            log.debug("SIT: default max retransmission="+ServerInviteTransaction.getDefaultMaxRetransmissionInterval());

            log.debug("CT:  default response timeout="+ClientTransaction.getDefaultResponseTimeoutInterval());
            log.debug("CT:  default response timeout after trying="+ClientTransaction.getDefaultResponseTimeoutAfterTrying());
            log.debug("CIT: default response timeout after ringing="+ClientInviteTransaction.getDefaultResponseTimeoutAfterRinging());
            log.debug("CT:  default live after completed="+ClientTransaction.getDefaultLiveAfterCompletedInterval());
            log.debug("CIT: default invite live after completed="+ClientInviteTransaction.getDefaultInviteLiveAfterCompletedInterval());
            log.debug("CT:  default 1st retransmission="+ClientTransaction.getDefaultFirstRetransmissionInterval());
            log.debug("CT:  default max retransmission="+ClientTransaction.getDefaultMaxRetransmissionInterval());
            log.debug("UseAlwaysContentLength="+Transaction.getUseAlwaisContentLength());
        }
    }

    /**
     * Returns null when nothing matches. A response is matched against client transactions and any
     * other message against server transactions, using an id built from the message.
     */
    public static Transaction searchTransaction(SipMessage message) throws SipException{
        Transaction transaction=null;
        if(message.isResponse()){
            ClientTransactionId cti=ClientTransactionId.create(message);
            if(logId.isDebugEnabled()) logId.debug("search transaction "+cti);
            synchronized(clientTransactionsTable){
                transaction=(Transaction)clientTransactionsTable.get(cti);
            }
        }else {
            // The cast requires every message that is not a response to be a SipRequest.
            SipRequest request =(SipRequest)message;
            ServerTransactionId sti=ServerTransactionId.create(request);
            if(logId.isDebugEnabled()) logId.debug("search transaction "+sti);
            synchronized(serverTransactionsTable){
                transaction=(Transaction)serverTransactionsTable.get(sti);
                // old-format ACK: retry the lookup without the to-tag
                if(transaction==null && request.getMethod().equals("ACK")
                        && sti.isOldFormat() && sti.hasToTag()){
                    logId.debug("for ACK and old format: drop to-tag");
                    // Changes only the local id object. When an ACK's id is in old format and
                    // carries a to-tag, the second lookup ignores the tag, so it can match a
                    // server transaction whose key was built without one.
                    sti.setUseToTag(false);
                    transaction=(Transaction)serverTransactionsTable.get(sti);
                }
            }
            // The found or not-found trace is written only for requests; responses log only the
            // searched id.
            if(transaction!=null)
                logId.debug("Transaction is found");
            else
                logId.debug("Transaction is not found");
        }
        return transaction;
    }

    /**
     * A new server transaction is built for the CANCEL and offered to the table. If a transaction
     * with the same id is already stored, the CANCEL is handed to it through incomingMessage.
     * Otherwise the CANCEL is answered here and, when possible, passed on to the transaction it
     * cancels.
     */
    public static void addCancelTransaction(SipRequest cancel, TransportInfo ti)
            throws SipException {
        ServerTransaction cancelTransaction = new ServerTransaction(cancel,ti,null);
        Transaction existedTransaction = addTransaction(cancelTransaction);
        if(existedTransaction != null){
            existedTransaction.incomingMessage(cancel,ti);
        }else{
            if(logId.isDebugEnabled()) logId.debug("created new CANCEL transaction "+cancelTransaction);
            ServerTransactionId sti=(ServerTransactionId)cancelTransaction.getTransactionId();
            // The key of the transaction being canceled is derived from the CANCEL's own id and
            // then looked up in the server table.
            ServerTransactionId cancelingSti=sti.getModifiedToSearchCancelingTransaction();
            ServerInviteTransaction cancelingTransaction=null;
            synchronized(serverTransactionsTable){
                // The cast requires that whatever is stored under the derived key is a
                // ServerInviteTransaction.
                cancelingTransaction=(ServerInviteTransaction)serverTransactionsTable.get(cancelingSti);
            }

            // With no target, 481 is sent through the new CANCEL transaction itself, which stays
            // registered in the table.
            if(cancelingTransaction == null){
                //self sending response
                SipResponse cancelResponse=SipUtil.createResponse(cancel,481,"Transaction Does Not Exist", null);
                cancelTransaction.sendResponse(cancelResponse);
                if(logId.isDebugEnabled())
                    logId.debug("canceling transaction not found, cancelingSti="+cancelingSti+
                            "\ncancel Sti="+sti);
            } else {
                boolean completed;
                // Relies on TransactionState declaration order, so COMPLETED and every state
                // declared after it count as completed.
                if(cancelingTransaction.getState().ordinal()>=TransactionState.COMPLETED.ordinal())
                    completed=true;
                else
                    completed=false;

//               self sending response
                String toTag=null;
                // The To tag is taken from the canceled transaction's response, so the 200 for the
                // CANCEL carries the same tag. If no response exists yet, null is passed to
                // createResponse.
                SipResponse cancelingTrnResponse=cancelingTransaction.getResponse();
                if(cancelingTrnResponse!=null)
                    toTag=cancelingTrnResponse.getTo().getTag();
                SipResponse cancelResponse=SipUtil.createResponse(cancel,200,"OK", toTag);
                // Added only when the target is completed and has a response. For example, if a
                // 486 was already sent, the warning reads "Response 486 already sent".
                if(completed && cancelingTrnResponse!=null)
                    cancelResponse.setWarning(new Warning(399, "Canceling transaction", "Response "+
                    cancelingTrnResponse.getStatusCode()+" already sent"));
                // The CANCEL gets its 200 before incomingCancel runs, so the answer does not
                // depend on what the INVITE transaction does next.
                cancelTransaction.sendResponse(cancelResponse);

                if(logId.isDebugEnabled())
                    logId.debug("canceling transaction found "+cancelingSti+
                            (completed?" completed":" call incomingCancel"));

                // Only a transaction not yet completed is told about the CANCEL; a completed one
                // gets no call, and the 200 alone answers the CANCEL.
                if(!completed){
                    cancelingTransaction.incomingCancel(cancel, ti);
                }
            }

        }
    }

    /**
     * Insert-if-absent: the get and the put run under one lock, so two threads adding the same id
     * cannot both insert. Returns null when this transaction was stored, or the already stored
     * transaction, which is left in place. The flag set on insert is what later lets
     * removeTransaction act.
     */
    public static Transaction addTransaction(Transaction transaction){
        TransactionId id=transaction.getTransactionId();
        Transaction existedTransaction; 
        if(transaction.isClientTransaction()){
            synchronized(clientTransactionsTable){
                existedTransaction = (Transaction)clientTransactionsTable.get(id);
                if(existedTransaction == null){
                    clientTransactionsTable.put(id,transaction);
                    transaction.setInTransactionTable(true);
                }
            }
        } else { //server
            synchronized(serverTransactionsTable){
                existedTransaction = (Transaction)serverTransactionsTable.get(id);
                if(existedTransaction == null){
                    serverTransactionsTable.put(id, transaction);
                    transaction.setInTransactionTable(true);
                }
            }
        }
        // Logged only when an insert actually happened.
        if(log.isDebugEnabled() && existedTransaction==null)
                log.debug("Added transaction "+transaction.toString());
        return existedTransaction;
    }

    /**
     * Does nothing unless the transaction's in-table flag is set, so a second call neither cleans
     * nor notifies again. Removal is by the transaction's id.
     */
    public static void removeTransaction(Transaction transaction){
        if(transaction.isInTransactionTable()){
            TransactionId tid=transaction.getTransactionId();
            if(transaction.isClientTransaction()){
                synchronized(clientTransactionsTable){
                    clientTransactionsTable.remove(tid);
                    transaction.setInTransactionTable(false);
                }
            } else { //server
                synchronized(serverTransactionsTable){
                    serverTransactionsTable.remove(tid);
                    transaction.setInTransactionTable(false);
                }
            }
            // clean and the callback run after the table lock is released, so a callback that
            // locks a table itself does not run while this thread holds one.
            transaction.clean();
            // notify listener that transaction was removed
            if(removeTransactionCallback!=null)try{
                removeTransactionCallback.removeTransaction(transaction);
            }catch (Throwable t){
                log.error("RemoveTransactionCallback error",t);
            }
            if(log.isDebugEnabled())
                log.debug("removeTransaction(): "+transaction.toString(false));
        }
    }

    /**
     * Each flag picks a table; the client table is emptied first when both are set.
     */
    public static void removeTransactions(boolean client, boolean server){
        if(client) removeAllClientTransactions();
        if(server) removeAllServerTransactions();
    }

    /**
     * The whole pass runs under the table lock. Each flagged transaction is unflagged and cleaned,
     * and the callback is not invoked.
     */
    static void removeAllClientTransactions(){
        synchronized(clientTransactionsTable){
            Iterator itr=clientTransactionsTable.values().iterator();
            while(itr.hasNext()){
                Transaction transaction=(Transaction)itr.next();
                if(transaction.isInTransactionTable()){
                    transaction.setInTransactionTable(false);
                    transaction.clean();
                }
            }
            // Clearing drops every entry, including any whose flag was already false.
            clientTransactionsTable.clear();
        }
    }

    /**
     * Same pass as for client transactions, but each transaction is cleaned before its flag is
     * cleared.
     */
    static void removeAllServerTransactions(){
        synchronized(serverTransactionsTable){
            Iterator itr=serverTransactionsTable.values().iterator();
            while(itr.hasNext()){
                Transaction transaction=(Transaction)itr.next();
                if(transaction.isInTransactionTable()){
                    transaction.clean();
                    transaction.setInTransactionTable(false);
                }
            }
            serverTransactionsTable.clear();
        }
    }

    /**
     * Builds a debug dump with the table lock held while each transaction's toString is appended.
     * The trailing blank line separates it from the server section in transactionsTableToString.
     */
    public static String clientTransactionsTableToString(){
        StringBuffer sb=new StringBuffer();
        sb.append("~~~~~~~~~~~~~~~~~~~~ clientTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        synchronized(clientTransactionsTable){
            Iterator i=clientTransactionsTable.values().iterator();
            while(i.hasNext()){
                Transaction transaction=(Transaction)i.next();
                sb.append(transaction).append('\n');
            }
        }
        sb.append("~~~~~~~~~~~~~~~~~~~~ end of clientTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n\n");
        return sb.toString();
    }

    public static String serverTransactionsTableToString(){
        StringBuffer sb=new StringBuffer();
        sb.append("~~~~~~~~~~~~~~~~~~~~ serverTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        synchronized(serverTransactionsTable){
            Iterator i=serverTransactionsTable.values().iterator();
            while(i.hasNext()){
                Transaction transaction=(Transaction)i.next();
                sb.append(transaction).append('\n');
            }
        }
        sb.append("~~~~~~~~~~~~~~~~~~~~ end of serverTransactionsTable ~~~~~~~~~~~~~~~~~~~~~~~\n");
        return sb.toString();
    }

    /**
     * Puts the client section first, then the server section, each taken under its own lock, not
     * one lock for both.
     */
    public static String transactionsTableToString(){
        return clientTransactionsTableToString()+serverTransactionsTableToString();
    }

    /**
     * Replaces any earlier callback; passing null turns notification off.
     */
    public static void setRemoveTransactionCallback(RemoveTransactionCallback callback) {
        removeTransactionCallback = callback;
    }

    public static RemoveTransactionCallback getRemoveTransactionCallback() {
        return removeTransactionCallback;
    }
}
