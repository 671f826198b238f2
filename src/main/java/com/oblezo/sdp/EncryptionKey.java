package com.oblezo.sdp;

/**
 * SDP encryption key, "k=" line: &lt;method&gt; or &lt;method&gt;:&lt;encryption key&gt;
 * (RFC 2327 6), e.g. "clear:secret" or "prompt".
 */
public class EncryptionKey implements Cloneable
{
   String method;
   String key;

   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }

   public void check() throws SDPException
   {
      if( method == null || method.length() == 0 )
         throw new SDPException("EncryptionKey: method isn't defined");
   }

   public void scan(String s) throws SDPException
   {
      // Only the first ':' splits, so the key keeps any later colons.
      int ix = s.indexOf(':');
      if( ix == -1 ) {
         method = s;
         key = null;
      } else {
         method = s.substring(0, ix);
         key = s.substring(ix + 1);
      }
      check();
   }

   public String toString()
   {
      // Unlike Attribute, an empty key keeps the colon: "clear:" prints back as "clear:".
      return key == null ? method : method + ":" + key;
   }
}
