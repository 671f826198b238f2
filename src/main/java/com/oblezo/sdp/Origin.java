package com.oblezo.sdp;

import java.util.StringTokenizer;

/**
 * SDP origin, "o=" line:
 * &lt;username&gt; &lt;session id&gt; &lt;version&gt; &lt;network type&gt; &lt;address type&gt; &lt;address&gt;
 * (RFC 2327 6). The session id is kept as text, since it may be longer than a long.
 */
public class Origin implements Cloneable
{
   String userName;
   String sessionId;
   /**
    * -1 marks the version as unset. check rejects it, as it rejects a negative scanned version.
    */
   long sessionVersion = -1;
   String netType;
   String addrType;
   String address;

   public Origin()
   {
   }

   public Origin(String userName, long sessionId, long sessionVersion,
                 String netType, String addrType, String address)
   {
      this.userName = userName;
      // From a long the id becomes decimal text. scan keeps whatever token it reads.
      this.sessionId = Long.toString(sessionId);
      this.sessionVersion = sessionVersion;
      this.netType = netType;
      this.addrType = addrType;
      this.address = address;
   }

   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }

   public void check() throws SDPException
   {
      if( userName == null || sessionId == null || sessionVersion < 0 ||
          netType == null || addrType == null || address == null )
         throw new SDPException("Origin: field isn't defined in: " + this);
   }

   public void scan(String s) throws SDPException
   {
      StringTokenizer st = new StringTokenizer(s, " ");
      if( st.countTokens() != 6 )
         throw new SDPException("Origin: wrong tokens number in string: " + s);
      userName = st.nextToken();
      sessionId = st.nextToken();
      try {
         sessionVersion = Long.parseLong(st.nextToken());
      } catch( NumberFormatException e ) {
         throw new SDPException("Origin: wrong session version in string: " + s);
      }
      netType = st.nextToken();
      addrType = st.nextToken();
      address = st.nextToken();
      check();
   }

   public String toString()
   {
      // Fields are printed in the order scan reads them, so a scanned origin prints back the same
      // apart from runs of spaces.
      return userName + " " + sessionId + " " + sessionVersion + " " +
             netType + " " + addrType + " " + address;
   }

   public long getSessionVersion()
   {
      return sessionVersion;
   }
}
