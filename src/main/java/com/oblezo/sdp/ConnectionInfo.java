package com.oblezo.sdp;

import java.util.StringTokenizer;

/**
 * SDP connection data, "c=" line: &lt;network type&gt; &lt;address type&gt; &lt;connection address&gt;
 * (RFC 2327 6), e.g. "IN IP4 192.0.2.1" or "IN IP6 2001:db8::1". A multicast
 * address keeps its "/ttl/count" suffix as part of the address text.
 */
public class ConnectionInfo implements Cloneable
{
   String netType;
   String addrType;
   String address;

   public ConnectionInfo()
   {
   }

   public ConnectionInfo(String netType, String addrType, String address)
   {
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
      if( netType == null || addrType == null || address == null )
         throw new SDPException("ConnectionInfo: field isn't defined in: " + this);
   }

   public void scan(String s) throws SDPException
   {
      StringTokenizer st = new StringTokenizer(s, " ");
      if( st.countTokens() != 3 )
         throw new SDPException("ConnectionInfo: wrong tokens number in string: " + s);
      netType = st.nextToken();
      addrType = st.nextToken();
      address = st.nextToken();
   }

   public String toString()
   {
      // Unset fields print as "null".
      return netType + " " + addrType + " " + address;
   }

   public String getAddrType()
   {
      return addrType;
   }

   public String getAddress()
   {
      return address;
   }
}
