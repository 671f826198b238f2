package com.oblezo.sdp;

/**
 * SDP bandwidth, "b=" line: &lt;modifier&gt;:&lt;bandwidth value in kbit/s&gt; (RFC 2327 6),
 * e.g. "AS:64".
 */
public class Bandwidth implements Cloneable
{
   String modifier;
   /**
    * -1 marks the value as unset. check rejects it, and also any negative parsed value.
    */
   long value = -1;

   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }

   public void check() throws SDPException
   {
      if( modifier == null || modifier.length() == 0 || value < 0 )
         throw new SDPException("Bandwidth: field isn't defined in: " + this);
   }

   public void scan(String s) throws SDPException
   {
      int ix = s.indexOf(':');
      if( ix == -1 )
         throw new SDPException("Bandwidth: no ':' in string: " + s);
      // Both parts are trimmed, so "AS : 64" reads the same as "AS:64".
      modifier = s.substring(0, ix).trim();
      try {
         value = Long.parseLong(s.substring(ix + 1).trim());
      } catch( NumberFormatException e ) {
         throw new SDPException("Bandwidth: wrong value in string: " + s);
      }
      check();
   }

   public String toString()
   {
      return modifier + ":" + value;
   }
}
