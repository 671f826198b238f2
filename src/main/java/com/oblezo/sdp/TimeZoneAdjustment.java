package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * SDP time zone adjustments, "z=" line: pairs of &lt;adjustment time&gt; &lt;offset&gt;
 * (RFC 2327 6), e.g. "2882844526 -1h 2898848070 0". The text of each value is kept.
 */
public class TimeZoneAdjustment implements Cloneable
{
   ArrayList<String> values = new ArrayList<String>();

   public Object clone() throws CloneNotSupportedException
   {
      TimeZoneAdjustment newObject = (TimeZoneAdjustment) super.clone();
      newObject.values = (ArrayList<String>) values.clone();
      return newObject;
   }

   public void check() throws SDPException
   {
      // The count must be even and at least two, so every adjustment time has an offset.
      if( values.size() == 0 || values.size() % 2 != 0 )
         throw new SDPException("TimeZoneAdjustment: pairs of time and offset are needed in: " + this);
   }

   public void scan(String s) throws SDPException
   {
      // Cleared first so that scanning again replaces the earlier values.
      values.clear();
      StringTokenizer st = new StringTokenizer(s, " ");
      while( st.hasMoreTokens() ) {
         String v = st.nextToken();
         // the offset may be negative
         String t = v.startsWith("-") ? v.substring(1) : v;
         // Only one '-' is stripped, so "--1h" fails; "+1h" fails too.
         if( !RepeatTime.isTypedTime(t) )
            throw new SDPException("TimeZoneAdjustment: wrong value '" + v + "' in string: " + s);
         values.add(v);
      }
      check();
   }

   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      for( int i = 0; i < values.size(); i++ ) {
         if( i != 0 )
            sb.append(' ');
         sb.append(values.get(i));
      }
      return sb.toString();
   }
}
