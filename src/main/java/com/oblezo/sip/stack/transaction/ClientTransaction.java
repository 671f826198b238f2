/*
 * Drives one outgoing non-ACK SIP request through the client transaction states CREATED, TRYING,
 * PROCEEDING, COMPLETED and TERMINATED. create checks the request and the current address, builds
 * either a ClientInviteTransaction or this class, and can start sending at once.
 * startInitialRequestTransmission clones the start request, fills in Via and Max-Forwards,
 * registers the transaction with TransactionManager, starts the response timer and, on unreliable
 * transports, a retransmission job. incomingMessage, timeoutCallback and transportError then move
 * the state forward. The last two, and any configured error status, can restart the same object on
 * the next remote address through searchRoundTransportInfo and resetState.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Client transaction: sends the initial request, retransmits it over
 * unreliable transports and passes the responses to the callbacks.
 * On transport errors and response timeouts it can switch to the next
 * remote address.
 */

public class ClientTransaction extends Transaction {

  /**
   * Status codes that incomingMessage handles like a transport error by trying the next remote
   * address. When this is null no status does this, because arrayContains returns false on null.
   */
  static int[] transportErrorResponses ;
  /**
   * One shared set of callbacks for every CANCEL transaction that createCancelTransaction starts.
   * It is set once in the static initializer at the end of the class.
   */
  static CancelClientTransactionCallbacks cancelClientCallbacks;

  /**
   * Class-wide defaults in milliseconds. Each instance copies them into its own fields when it is
   * built, so the static setters below only affect transactions created afterwards.
   */
  static int FIRST_RETRANSMISSION_INTERVAL = 500 ;
  static int MAX_RETRANSMISSION_INTERVAL = 4000 ;
  static int RESPONSE_TIMEOUT_INTERVAL = 32000 ;
  /**
   * Response timeout that replaces RESPONSE_TIMEOUT_INTERVAL once the first provisional response
   * arrives.
   */
  static int RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL = 50000;
  // после финального ответа по ненадежному транспорту транзакция живет еще это время
  static int LIVE_AFTER_COMPLETED_INTERVAL = 10000;//принимаем последовательные оветы с одним ид транзакции 10 секунд

  //Для PROCEEDING состояния:
  //если после PROVISIONAL ответа таймаут вышел, а CANCEL уже был отправлен,
  //транзакция ждет еще LIVE_AFTER_PROCEEDING_TIMEOUT, затем умирает
  static  int LIVE_AFTER_PROCEEDING_TIMEOUT = 15000;

  public static int getDefaultFirstRetransmissionInterval() { return FIRST_RETRANSMISSION_INTERVAL;}
  public static void setDefaultFirstRetransmissionInterval(int miliseconds) { FIRST_RETRANSMISSION_INTERVAL = miliseconds;}
  public static int getDefaultMaxRetransmissionInterval() { return MAX_RETRANSMISSION_INTERVAL;}
  public static void setDefaultMaxRetransmissionInterval(int miliseconds) { MAX_RETRANSMISSION_INTERVAL = miliseconds;}
  public static int getDefaultResponseTimeoutInterval() { return RESPONSE_TIMEOUT_INTERVAL;}
  public static void setDefaultResponseTimeoutInterval(int miliseconds) { RESPONSE_TIMEOUT_INTERVAL = miliseconds;}
  public static int getDefaultResponseTimeoutAfterTrying(){ return RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL;}
  public static void setDefaultResponseTimeoutAfterTrying(int interval){ RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL = interval;}
  public static int getDefaultLiveAfterCompletedInterval(){ return LIVE_AFTER_COMPLETED_INTERVAL;}
  public static void setDefaultLiveAfterCompletedInterval(int interval){ LIVE_AFTER_COMPLETED_INTERVAL = interval;}
  public static void setDefaultLiveAfterProceedingTimeout(int interval){ LIVE_AFTER_PROCEEDING_TIMEOUT = interval;}
  public static int getDefaultLiveAfterProceedingTimeout(){ return LIVE_AFTER_PROCEEDING_TIMEOUT;}
  /**
   * Stores the caller's array reference, so later changes to that array are seen by every
   * transaction.
   */
  public static void setTransportErrorResponses(int[] values) { transportErrorResponses = values; }
  public static int[] getTransportErrorResponses() { return transportErrorResponses; }

  /**
   * Per-instance timing values that are read where they are used. A change made before
   * startInitialRequestTransmission therefore applies to the first send.
   */
  int firstRetransmissionInterval = FIRST_RETRANSMISSION_INTERVAL;
  int maxRetransmissionInterval = MAX_RETRANSMISSION_INTERVAL;
  int responseTimeoutInterval = RESPONSE_TIMEOUT_INTERVAL;
  int responseTimeoutAfterProvisionalResponseInterval = RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL;
  int liveAfterCompletedInterval = LIVE_AFTER_COMPLETED_INTERVAL;
  int liveAfterProceedingTimeout = LIVE_AFTER_PROCEEDING_TIMEOUT;

  /**
   * Only moves forward: HAS_NOT_ORDERED, then WILL_BE_SEND when sendCancel is called before
   * PROCEEDING, then HAS_SENT in createCancelTransaction. Only resetState sets it back.
   */
  CancelState cancelState = CancelState.CANCEL_HAS_NOT_ORDERED;
  /**
   * Set by any incoming response, provisional ones included. Once it is set, transportError and
   * timeoutCallback no longer fail over to another address.
   */
  boolean wasResponse;
  /**
   * Lets timeoutCallback tell the first PROCEEDING expiry, which notifies the callbacks and may
   * extend the wait, from the second, which terminates.
   */
  boolean wasProceedingTimeout;
  /**
   * SavedResponse entries, one per distinct To tag (a null tag counts as one), in order of
   * arrival.
   */
  List responsesTable = new ArrayList();
  /**
   * Kept unchanged as a template. Each transmission, including one after failover, sends a fresh
   * shallow clone of it.
   */
  SipRequest startRequest;
  ClientTransactionCallbacks callbacks;

  //remote address
  int startAddressIndex;
  /**
   * Together with startAddressIndex, the starting point for searchRoundNextRemoteAddress. It
   * becomes TCP when an oversized UDP message is moved to TCP.
   */
  Transport startTransport;
  /**
   * Recomputed by each call to searchRoundTransportInfo.
   */
  boolean changedIpType;

  /**
   * somtimes transaction will be reused. The state of the transaction should be reset.
   */
  protected void resetState(){
    // Going back to CREATED lets the state check in startInitialRequestTransmission pass on a
    // restart. The new table means a retry does not see To tags stored for the previous address.
    setState(TransactionState.CREATED, ClientSubstate.INIT);
    wasResponse = false;
    cancelState = CancelState.CANCEL_HAS_NOT_ORDERED;
    wasProceedingTimeout = false;
    responsesTable = new ArrayList();
  }

  public int getFirstRetransmissionInterval() {
    return firstRetransmissionInterval;
  }

  public void setFirstRetransmissionInterval(int intervalMs) {
    this.firstRetransmissionInterval = intervalMs;
  }

  public int getMaxRetransmissionInterval() {
    return maxRetransmissionInterval;
  }

  public void setMaxRetransmissionInterval(int intervalMs) {
    this.maxRetransmissionInterval = intervalMs;
  }

  public int getResponseTimeoutInterval() {
    return responseTimeoutInterval;
  }

  public void setResponseTimeoutInterval(int intervalMs) {
    this.responseTimeoutInterval = intervalMs;
  }

  public int getResponseTimeoutAfterTrying() {
    return responseTimeoutAfterProvisionalResponseInterval;
  }

  public void setResponseTimeoutAfterTrying(int intervalMs) {
    responseTimeoutAfterProvisionalResponseInterval = intervalMs;
  }

  public int getLiveAfterCompletedInterval() {
    return liveAfterCompletedInterval;
  }

  public void setLiveAfterCompletedInterval(int intervalMs) {
    liveAfterCompletedInterval = intervalMs;
  }

  /**
   * Set the interval in millisecons during what a transaction
   * in the PROCEEDING state continues to wait the
   * next CANCEL response.
   */
  public void setLiveAfterProceedingTimeout(int ms) {
    this.liveAfterProceedingTimeout = ms;
  }

  public int getLiveAfterProceedingTimeout() {
    return liveAfterProceedingTimeout;
  }

  public void copyTimeoutsFrom(Transaction trn){
    // trn must be a ClientTransaction, or the cast throws ClassCastException. Only three of the
    // six intervals are copied; the retransmission intervals and the first response timeout stay
    // as they are.
    ClientTransaction ct = (ClientTransaction) trn;
    liveAfterCompletedInterval = ct.liveAfterCompletedInterval;
    liveAfterProceedingTimeout = ct.liveAfterProceedingTimeout;
    responseTimeoutAfterProvisionalResponseInterval = ct.responseTimeoutAfterProvisionalResponseInterval;
  }

  public boolean isClientTransaction() { return true; }
  public boolean isServerTransaction() { return false; }

  public boolean wasResponse(){
    return wasResponse;
  }

  /**
   * Change the timeouts of the transaction.
   * @param firstRetransmissionInterval millisecond
   * @param maxRetransmissionInterval millisecond
   * @param responseTimeoutInterval millisecond
   * @param responseTimeoutAfterProvisionalResponseInterval
   * @param liveAfterCompletedInterval
   */
  public void setTimers(
    int firstRetransmissionInterval, int maxRetransmissionInterval,
    int responseTimeoutInterval, int responseTimeoutAfterProvisionalResponseInterval,
    int liveAfterCompletedInterval)
  {
    // liveAfterProceedingTimeout is not set here; use setLiveAfterProceedingTimeout for it.
    this.firstRetransmissionInterval = firstRetransmissionInterval;
    this.maxRetransmissionInterval = maxRetransmissionInterval;
    this.responseTimeoutInterval = responseTimeoutInterval;
    this.responseTimeoutAfterProvisionalResponseInterval = responseTimeoutAfterProvisionalResponseInterval;
    this.liveAfterCompletedInterval = liveAfterCompletedInterval;
  }

  public void setCallbacks(ClientTransactionCallbacks value){
    callbacks = value;
  }

  public ClientTransactionCallbacks getCallbacks() {
    return callbacks;
  }

  public String toString() {
    return toString(true);
  }

  String toString(boolean withTimerJobs) {
    return "client transaction " + super.toString(withTimerJobs);
  }

  /**
   * Return the request the transaction was created with.
   */
  public SipRequest getStartRequest(){
    return startRequest;
  }

  /**
   * Return true if the ip type was changed during
   * search next posible address.
   * (Useful only for monitoring phase)
   */
  public boolean isChangedIpType() {
    return changedIpType;
  }


  /**
   * Needs state CREATED and non-null callbacks. create calls it, and so do the three failover
   * paths after resetState. If preSend returns false, nothing is registered or sent and the
   * transaction stays in CREATED without an exception.
   */
  public void startInitialRequestTransmission() throws SipException {

    // 1 проверить статус !
    if (state != TransactionState.CREATED)
      throw new SipException("state must be CREATED, not " + state.name());

    // 2 MessageCallbacks
    if (callbacks == null)
      throw new IllegalStateException("Can't start initial request transmission without callbacks");

    // attention The initial request should be cloned
    //copy becouse ypu can send the sme request to two addresses
    initialRequest = (SipRequest)startRequest.shallowClone();
    initialRequest.unlock();

    // 3 на всякий случай - если сообщение очень большое -
    // а старт транспорт - udp то - начнем с TCP

    if (TransportManager.getCheckUdpMessageMaxSize()) {
      // Example: on UDP, if calculateMessageSize returns more than UDP_MESSAGE_MAX_SIZE, a TCP
      // address is searched for. If none is found, the saved index is put back and the message is
      // still sent over UDP.
      if (initialRequestTI.isUDP()) {
        int size = TransportManager.calculateMessageSize(initialRequest);
        int maxUdpSize =
          TransportManager.UDP_MESSAGE_MAX_SIZE;
          if (size > maxUdpSize) {
            // The index is saved because searchFirstUsableAddress can move the current address
            // even when it fails.
            int currentIndex = initialRequestTI.getCurrentAddressIndex();
            if (initialRequestTI.searchFirstUsableAddress(null, Transport.TCP))
            {
              log.debug("message is too big ("+size+") for UDP, use TCP transport");
              this.startTransport = Transport.TCP;
            } else {
              initialRequestTI.setCurrentAddressIndex(currentIndex);
              log.warn("message is too big ("+size+") for UDP, but cannot use TCP transport");
            }
          }
      }
    }

    // 4 preSend
    if (!callbacks.preSend(this, initialRequest, initialRequestTI)) {
      log.warn("preSend() returns false");
    } else {
      // 5 Добавить Via (if need)
      if (!initialRequest.hasVia()) {
        initialRequest.unlock();
        // Added only when the request has none. The local Via is built from the current
        // TransportInfo, which may just have been switched to TCP.
        Via via = TransportManager.getLocalVia(initialRequestTI);
        initialRequest.setHeader(via);
      }

      if (!initialRequest.hasMaxForwards()) {
        initialRequest.unlock();
        MaxForwards mf = new MaxForwards(getDefaultMaxForwards());
        initialRequest.setHeader(mf);
      }

      initialRequest.regenerateIfNeed();

      // 6. создание идентификатора транзакции - после проверки заголовков
      setTransactionId(ClientTransactionId.create(initialRequest));

      // Добавление транзакции в TransactionManager - теперь возможны запросы
      // со стороны TransportManager`а
      if (TransactionManager.addTransaction(this) != null) {
        // A non-null result means the id is already registered. The exception leaves this
        // transaction in CREATED with no timer running, because setState and the timers come after
        // this point.
        throw new SipException(
          "client transaction with the id, already exists:" + this);
      }

      // 7. FSM
      setState(TransactionState.TRYING, ClientSubstate.SEND_REQUEST);
      initialRequestTI.setData(this);

      // 8. Taymer на ответ
      startTimeoutJob(responseTimeoutInterval);

      // 9. отсылка сообщения !!! (значение sender service)
      TransportManager.sendMessage(initialRequest, initialRequestTI, 2);
      // если UDP - повторять

      if (initialRequestTI.isNotReliable()) {
        // Retransmission runs only on unreliable transports. INVITE uses a fixed 32000 ms cap
        // instead of maxRetransmissionInterval, and its last argument differs from the one used
        // for other methods.
        if (initialRequest.getMethod().equals("INVITE")) {
          startTransmissionJob(initialRequest, initialRequestTI, firstRetransmissionInterval, 32000, 7);
        } else {
          startTransmissionJob(initialRequest, initialRequestTI, firstRetransmissionInterval, maxRetransmissionInterval, 11);
        }
      }
    }
  }

  // Получение ответа о Transport`а
  public synchronized void incomingMessage(SipMessage message,
                                           TransportInfo transportInfo) throws SipException {

    // Synchronized, so responses are handled one at a time per transaction.
    if (message instanceof SipRequest) {
      // входящий запрос никогда не должен попадать к Клиентской Транзакции
      log.error("ClientTransaction: incoming request is ignored !\nThe Request:"+message.toString());
      return;
    }

    SipResponse response = (SipResponse)message;

    int statusCode = response.getStatusCode();
    // Set before any branching, so even a single provisional response turns off failover in
    // transportError and timeoutCallback.
    wasResponse = true;

    // Это Provisional response ?
    if (statusCode >= 100 && statusCode < 200) {
      // если раньше это были TRYING
      if (state.ordinal() <= TransactionState.TRYING.ordinal()) {
        // FSM
        setState(TransactionState.PROCEEDING,
                 ClientSubstate.RECEIVE_1xx);

        setTransmissionIntervalToMax();
        startTimeoutJob(responseTimeoutAfterProvisionalResponseInterval);

        // отложенный CANCEL отправляется сейчас
        if (cancelState == CancelState.CANCEL_WILL_BE_SEND)
          createCancelTransaction();
      }
      if (log.isDebugEnabled())
        log.debug(toString(false) + " got provisional response: " + response.toShortString(true));
      // A provisional response that arrives after a final one is only logged.
      if(state.ordinal() < TransactionState.COMPLETED.ordinal())
        callbacks.response(this, response, transportInfo);
      return;
    }

    // Это FINal responses
    boolean isFirstFinalResponse = state.ordinal() < TransactionState.COMPLETED.ordinal();

    if (isFirstFinalResponse) {
      // установить FSM

      ClientSubstate substate;
      if (statusCode < 300) {
        substate = ClientSubstate.RECEIVE_OK;
      } else {
        // 401 and 407 share the RECEIVE_407 substate. Any other status of 300 or above becomes
        // RECEIVE_NON_OK.
        if (statusCode == 401 || statusCode == 407) {
          substate = ClientSubstate.RECEIVE_407;
        } else {
          substate = ClientSubstate.RECEIVE_NON_OK;
        }
      }
      setState(TransactionState.COMPLETED, substate);
    }

    // Runs for every final response, duplicates included.
    stopTimeoutJob();
    stopTransmissionJob();

    // Example: if transportErrorResponses is {503} and another address exists, the transaction is
    // removed, reset and resent, and this 503 is neither stored nor given to the callbacks. If the
    // restart throws, or no address is left, the 503 is handled as an ordinary final response.
    if (arrayContains(transportErrorResponses, statusCode)) {
      if (searchRoundTransportInfo()) {
        if (log.isDebugEnabled()) {
          log.debug(toString(false)+ "response: " + statusCode +" treated as transport error.\nRebuild transaction with next remote address:"+ initialRequestTI);
        }
        TransactionManager.removeTransaction(this);
        resetState();
        try {
          startInitialRequestTransmission();
          return;
        } catch (Throwable throwable) {
          log.error("Can't switch to next remote address" , throwable);
        }
      }
    }

    // сохранять финальные ответы по to tag; callback вызывается
    // один раз для каждого тэга
    String toTag = response.getTo().getTag();

    // A null tag matches a saved null tag, so repeated untagged final responses count as one
    // entry.
    SavedResponse sr = getSavedResponse(toTag);
    if (sr == null) {
      responsesTable.add(new SavedResponse(toTag, response));
      if (log.isDebugEnabled())
        log.debug(toString() + "(callback) final response:\n" + response.toString());
      if(isFirstFinalResponse)
        callbacks.response(this, response, transportInfo);
    } else {
      if (log.isDebugEnabled())
        log.debug(toString() + "(callback already called) final response:\n"
                  + response.toString());
    }
    // On an unreliable transport the transaction stays in COMPLETED for
    // liveAfterCompletedInterval, and final retransmissions land in the else branch above. On a
    // reliable transport it is terminated and removed at once.
    if (isFirstFinalResponse) {
      // удалить транзакцию
      if (initialRequestTI.isNotReliable()) {
        startRemoveTransactionJob(liveAfterCompletedInterval);
      } else {
        setState(TransactionState.TERMINATED, null);
        TransactionManager.removeTransaction(this);
      }
    }
  }

  /**
   * Linear scan. A null array yields false.
   */
  static boolean arrayContains(int[] values, int value){
    if(values != null){

      for (int i = 0; i < values.length; i++) {
        if(values[i] == value)
          return true;

      }
    }
    return false;
  }

  /**
   * Transport Error
   */
  public void transportError(Throwable exception) {
    // The transaction is terminated and removed before any failover. Failover happens only if no
    // response was ever received. If the restart throws, the error is logged and
    // callbacks.transportError is not called.
    setState(TransactionState.TERMINATED, ClientSubstate.TRANSPORT_ERROR);
    TransactionManager.removeTransaction(this);

    if (!wasResponse && searchRoundTransportInfo()) {
      if (log.isDebugEnabled()) {
        log.debug(toString(false) +
                          "\nRebuild transaction with next remote address:" +
                          initialRequestTI);
      }
      resetState();
      try {
        startInitialRequestTransmission();
      } catch (Throwable throwable) {
        log.error("Can't switch to next remote address", throwable);
      }
    } else {
      log.error(toString(false) + " transport error");
      callbacks.transportError(this, exception);
    }
  }


  /**
   * Taimer on response
   */
  void timeoutCallback() {
    // In CREATED or TRYING no response has arrived in time. The next address is tried as in
    // transportError; otherwise responseTimeout is reported. In COMPLETED or TERMINATED this
    // method does nothing.
    if (state.ordinal() <= TransactionState.TRYING.ordinal()) {
      setState(TransactionState.TERMINATED, ClientSubstate.RESPONSE_TIMEOUT);
      TransactionManager.removeTransaction(this);
      if (!wasResponse && searchRoundTransportInfo()) {
        if (log.isDebugEnabled())
          log.debug(toString(false) +
                    "\nRebuild transaction with next remote address: " +
                    initialRequestTI);
        resetState();
        try {
          startInitialRequestTransmission();
        } catch (Throwable throwable) {
          log.error("Can't switch to next remote address", throwable);
        }
      } else {
        if (log.isWarnEnabled())
          log.warn(toString(false) + " response timeout");
        callbacks.responseTimeout(this);
      }
    } else if (state == TransactionState.PROCEEDING) {
      // Example with the defaults: 50000 ms after the first 1xx, proceedingTimeout is called. If a
      // CANCEL was already sent, the timer is rearmed for 15000 ms, and that second expiry
      // terminates the transaction. Otherwise it terminates now.
      if (!wasProceedingTimeout) {
        if (log.isWarnEnabled())
          log.warn(toString(false) + " - Proceeding timeout callback");
        callbacks.proceedingTimeout(this);
        wasProceedingTimeout = true;
        if (cancelState == CancelState.CANCEL_HAS_SENT &&
            liveAfterProceedingTimeout > 0) {
          if (log.isDebugEnabled())
            log.debug(toString(false) +
                      "wait in proceeding state additional " +
                      liveAfterProceedingTimeout + "ms");
          startTimeoutJob(liveAfterProceedingTimeout);
        } else {
          if (log.isDebugEnabled())
            log.debug(toString(false) + "CANCEL was not send - terminated immediately ");
          setState(TransactionState.TERMINATED, ClientSubstate.PROCEEDING_TIMEOUT);
          TransactionManager.removeTransaction(this);
        }
      } else {
        //после некоторого ожидания
        if (log.isDebugEnabled())
          log.debug(toString(false) + "terminated after prolonged proceeding");
        setState(TransactionState.TERMINATED, ClientSubstate.PROCEEDING_TIMEOUT);
        TransactionManager.removeTransaction(this);
      }
    }
  }

  /**
   * Создать транзакцию и, если нужно, начать отсылку (после того, как она полностью
   * создана)
   *
   * @param request    SipMessage
   * @param transportInfo TransportInfo
   * @param callbacks  MessageCallbacks
   * @param startSend
   * @param userData
   * @return ClientTransaction
   */
  static public ClientTransaction create(SipRequest request,
                                         TransportInfo transportInfo,
                                         ClientTransactionCallbacks callbacks,
                                         boolean startSend,
                                         Object userData) throws SipException {

    String method = request.getMethod();
    // ACK is rejected with IllegalArgumentException. A non-null text from checkCurrentAddress is
    // rethrown as a SipException.
    if (method.equals("ACK")){
      throw new IllegalArgumentException(
          "Can't create client transaction for method ACK");
      }

    String err = transportInfo.checkCurrentAddress();
    if(err != null)
      throw new SipException(err);

    ClientTransaction clientTransaction;
    if(method.equals("INVITE")){
      clientTransaction = new ClientInviteTransaction(request,transportInfo, callbacks);
    } else {
      clientTransaction = new ClientTransaction(request, transportInfo, callbacks);
    }
    clientTransaction.setUserData(userData);
    // The address and transport are recorded before anything is sent, so every failover search
    // goes round from the first address. With startSend false, the caller must call
    // startInitialRequestTransmission later.
    clientTransaction.startAddressIndex = transportInfo.getCurrentAddressIndex();
    clientTransaction.startTransport = transportInfo.getCurrentAddressTransport();
    if (startSend) {
      clientTransaction.startInitialRequestTransmission();
    }
    return clientTransaction;
  }

  public ClientTransaction(SipRequest startRequestArg,
                             TransportInfo transportInfo,
                             ClientTransactionCallbacks callbacks)
                             throws SipException {
    super(startRequestArg, null, transportInfo);
    startRequest = startRequestArg;

    // useAlwaisContentLength is inherited and is used here as it stands. Content-Length is forced
    // on stream transports or whenever that flag is set.
    if (initialRequestTI.isStream() || useAlwaisContentLength) {
      initialRequest.forceContentLength();
    }

    this.callbacks = callbacks;
    setState(TransactionState.CREATED, ClientSubstate.INIT);
  }

  // Search saved final response by to tag
  SavedResponse getSavedResponse(String toTag) {
    // Linear search that returns the first match. A non-null tag matches by equals; a null tag
    // matches only an entry whose tag is null.
    int count = responsesTable.size();
    for (int i = 0; i < count; i++) {
      SavedResponse r = (SavedResponse)responsesTable.get(i);
      if (toTag != null) {
        if (toTag.equals(r.toTag))
          return r;
      } else if (r.toTag == null)
        return r;
    }
    return null;
  }

  public SipResponse getFinalResponse(String toTag){
    SavedResponse sr = getSavedResponse(toTag);
    // Returns null when no final response is stored for that tag.
    return sr != null ? sr.finalResponse : null;
  }

  public SipResponse[] getFinalResponses(){
    // A new array in order of arrival; it is empty before any final response.
    SipResponse[] list = new SipResponse[responsesTable.size()];
    for(int i=0; i < list.length; i++)
      list[i] = ((SavedResponse)responsesTable.get(i)).finalResponse;

    return list;
  }


  public void sendCancel() throws SipException {
    // Only the first call has an effect. Before PROCEEDING the CANCEL is deferred until the first
    // 1xx. In PROCEEDING it is sent at once. In COMPLETED or later nothing happens and cancelState
    // stays unchanged.
    if (cancelState == CancelState.CANCEL_HAS_NOT_ORDERED) {
      if (state.ordinal() < TransactionState.PROCEEDING.ordinal()) {
        // TRYING or CREATED
        cancelState = CancelState.CANCEL_WILL_BE_SEND;
      } else if (state.ordinal() < TransactionState.COMPLETED.ordinal()) {
        createCancelTransaction();
      }
    }
  }

  protected void createCancelTransaction() throws SipException {
    // The state is marked HAS_SENT first, so a second call to sendCancel does nothing. The CANCEL
    // is built from the request as actually sent, with its Via, on its own clone of the
    // TransportInfo. The resulting transaction is not kept here.
    cancelState = CancelState.CANCEL_HAS_SENT;
    SipRequest cancelRequest = SipUtil.buildCancel(initialRequest, initialRequestTI.isStream());
    TransportInfo cancelTI = (TransportInfo)initialRequestTI.clone();

    create(cancelRequest, cancelTI, cancelClientCallbacks, true, null);
  }

  public synchronized boolean searchRoundTransportInfo() {
    boolean result;

    // changedIpType compares the IPv6 flag of the current address before and after the search. It
    // is reset to false when no next address is found.
    boolean prevIPv6 = initialRequestTI.isCurrentAddressIPv6();
    if (!initialRequestTI.searchRoundNextRemoteAddress(startAddressIndex,
        startTransport)) {
      changedIpType = result = false;
    }
    else {
      changedIpType = (prevIPv6 != initialRequestTI.isCurrentAddressIPv6());
      result = true;
    }
    return result;
  }


  enum CancelState {
    CANCEL_HAS_NOT_ORDERED, CANCEL_WILL_BE_SEND, CANCEL_HAS_SENT}

  /**
   * Pairs a To tag with the first final response received for it; later duplicates do not replace
   * it.
   */
  public static class SavedResponse {
    public String toTag;
    public SipResponse finalResponse;

    public SavedResponse(String toTag, SipResponse finalResponse) {
      this.toTag = toTag;
      this.finalResponse = finalResponse;

    }
  }

  /**
   * These callbacks only log, and preSend always returns true, so a CANCEL built by
   * createCancelTransaction is always sent.
   */
  static class CancelClientTransactionCallbacks implements ClientTransactionCallbacks{

    public void responseTimeout(ClientTransaction transaction) {
      if (log.isInfoEnabled())
        log.info("CancelClientTransactionCallbacks: response timeout" + transaction);
    }

    public void proceedingTimeout(ClientTransaction transaction){
      if (log.isInfoEnabled())
        log.info("CancelClientTransactionCallbacks: proceeding timeout" + transaction);
    }

    public void transportError(ClientTransaction t, Throwable e) {
      log.error("CancelClientTransactionCallbacks: transport error: " + e + " " +t);
    }

    public void response(ClientTransaction transaction,
                         SipResponse response, TransportInfo ti) {
      if (log.isDebugEnabled())
        log.debug("CancelClientTransactionCallbacks: " + transaction + " " +
                  response);
    }
    public boolean preSend(ClientTransaction transaction,
                           SipRequest request, TransportInfo ti) {
      return true;
    }
  }
  static  {
    // Created once when the class loads, before any CANCEL can be sent.
    cancelClientCallbacks = new CancelClientTransactionCallbacks ();
  }
}
