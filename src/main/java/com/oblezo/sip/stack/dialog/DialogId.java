package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.util.Iterator;
import java.util.Map;

/**
 * A dialog is identified at each participant with a <tt>Call-ID</tt> value,
 * a <tt>local tag</tt>, and a <tt>remote tag</tt>.  The <tt>local tag</tt>
 * identifies the local participant. The remote tag identifies
 * the remote participants. (RFC3261#12)
 */
public class DialogId {
  String callId;
  String localTag;
  String remoteTag;
  boolean localTagIsToTag;
  boolean localTagIsPseudo;
  int hashCode;

  private DialogId() {
  }

  /**
   * Null tags are stored as "" so equals and hashCode never meet null; callId itself must not be
   * null.
   */
  public DialogId(String callId, String localTag, String remoteTag, boolean needToTag) {
    this.callId = callId;
    if (remoteTag == null)
      remoteTag = "";
    if (localTag == null)
      localTag = "";
    this.localTag = localTag;
    this.remoteTag = remoteTag;
    this.localTagIsToTag = needToTag;
    this.localTagIsPseudo = false;
  }

  /**
   * Constructor
   *
   * @param msg incoming or outgoing message
   * @throws SipException
   */
  public DialogId(SipMessage msg, boolean incomming) throws SipException {
    this(msg, incomming, false);
  }

  /**
   * Constructor; for an incoming request without a local tag, a pseudo local tag
   * is built from the request URI when incomingRequestForking is set
   */
  public DialogId(SipMessage msg, boolean incomming, boolean incomingRequestForking) throws SipException {
    callId = msg.getCallId();
    // The To tag is the local tag for a received request or a sent response; otherwise the From
    // tag is local.
    if (incomming && msg.isRequest() || !incomming && msg.isResponse()) {
      localTag = msg.getTo().getTag();
      remoteTag = msg.getFrom().getTag();
      localTagIsToTag = true;
    } else {
      localTag = msg.getFrom().getTag();
      remoteTag = msg.getTo().getTag();
      localTagIsToTag = false;
    }

    if (localTag == null) {
      if (incomming && incomingRequestForking && msg.isRequest()) {
          // The pseudo tag gives forked incoming requests without a To tag distinct ids, yet
          // getLocalTag and hasLocalTag still report no local tag.
          localTag = createPseudoLocalTag((SipRequest)msg);
          localTagIsPseudo = true;
      } else {
        localTag = "";
      }
    }
    if (remoteTag == null)
      remoteTag = "";
  }

  /**
   * Returns dialog id without the To tag
   * @return dialog id without the To tag, null if this id has no To tag
   */
  public DialogId getWithoutToTag() {
    // The returned id matches the entry kept before the To tag was known, because a missing tag
    // and "" compare equal.
    if (localTagIsToTag)
      return (hasLocalTag() ? new DialogId(callId, null, remoteTag, true) : null);
    else
      return (hasRemoteTag() ? new DialogId(callId, localTag, null, false) : null);
  }

  public String getCallId() {
    return callId;
  }

  public boolean localTagIsToTag() {
    return localTagIsToTag;
  }

  public String getLocalTag() {
    // A pseudo local tag stays hidden here; getRawLocalTag exposes it.
    return (localTagIsPseudo ? null : getRawLocalTag());
  }

  public String getRawLocalTag() {
    return (localTag.length() != 0 ? localTag : null);
  }

  public String getRemoteTag() {
    return (remoteTag.length() != 0 ? remoteTag : null);
  }

  public boolean hasLocalTag() {
    return (!localTagIsPseudo && localTag.length() != 0);
  }

  public boolean hasRemoteTag() {
    return (remoteTag.length() != 0);
  }

  @Override
  public int hashCode() {
    // Cached; a value that really hashes to 0 is recomputed on every call, which gives the same
    // result.
    if (hashCode != 0)
      return hashCode;
    // The local and remote tags are weighted differently, so swapping them usually changes the
    // hash.
    hashCode = callId.hashCode() + localTag.hashCode() * 17 + remoteTag.hashCode() * 101;
    return hashCode;
  }

  /**
   *
   * Returns true iff the object is a DialogId with the same call-id, local tag and remote tag
   */
  @Override
  public boolean equals(Object ob) {
    boolean result = false;

    if ((ob != null) && (ob instanceof DialogId)) {
      DialogId did = (DialogId) ob;
      // localTagIsToTag and localTagIsPseudo take no part, so a pseudo tag equal to a real tag
      // string would match it.
      result = callId.equals(did.callId) &&
        localTag.equals(did.localTag) &&
        remoteTag.equals(did.remoteTag);
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(callId).append('#').append(localTag).append('#').append(remoteTag);
    return sb.toString();
  }

  public String toDebugString() {
    StringBuffer sb = new StringBuffer();
    sb.append("call-id:").append(callId);
    sb.append(localTagIsToTag ? " local(to) tag:" : " local tag:").append(localTag);
    sb.append(" remote tag: ").append(remoteTag);
    return sb.toString();
  }

  public static String createPseudoLocalTag(SipRequest rq) throws SipException {
    // pseudoLocalTag
    StringBuilder sb = new StringBuilder();
    // The leading '=' sets pseudo tags apart; for example sip:bob@host:5060;transport=udp gives
    // "=bob:host:5060;transport=udp".
    sb.append('=');
    SipURL reqUrl = rq.getRequestURL();
    if (reqUrl.hasUserName()) {
      sb.append(reqUrl.getUserName()).append(':');
    }
    sb.append(reqUrl.getHost());
    if (reqUrl.hasPort()) {
      sb.append(':').append(reqUrl.getPort());
    }
    Map reqUrlParams = reqUrl.getParameters();
    if (reqUrlParams != null) {
      Iterator itr = reqUrlParams.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry e = (Map.Entry) itr.next();
        sb.append(';').append(e.getKey());
        String val = (String) e.getValue();
        if (val != null && val.length() > 0) {
          sb.append('=').append(val);
        }
      }
    }
    return sb.toString();
  }
}
