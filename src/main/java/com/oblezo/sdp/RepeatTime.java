package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * SDP repeat time, "r=" line: &lt;repeat interval&gt; &lt;active duration&gt; &lt;offsets from start-time&gt;
 * (RFC 2327 6). Each value is a number of seconds, or a number with one of the
 * units d, h, m, s; the text is kept as written.
 */
public class RepeatTime implements Cloneable
{
   /**
    * Values are kept as text, so "7d" prints back as "7d" and is not converted to seconds.
    */
   ArrayList<String> values = new ArrayList<String>();

   public Object clone() throws CloneNotSupportedException
   {
      RepeatTime newObject = (RepeatTime) super.clone();
      newObject.values = (ArrayList<String>) values.clone();
      return newObject;
   }

   public void check() throws SDPException
   {
      // At least one offset must follow the interval and duration, e.g. "7d 1h 0 25h".
      if( values.size() < 3 )
         throw new SDPException("RepeatTime: interval, duration and an offset are needed in: " + this);
   }

   public void scan(String s) throws SDPException
   {
      // Cleared first so that scanning again does not append to earlier values.
      values.clear();
      StringTokenizer st = new StringTokenizer(s, " ");
      while( st.hasMoreTokens() ) {
         String v = st.nextToken();
         if( !isTypedTime(v) )
            throw new SDPException("RepeatTime: wrong time value '" + v + "' in string: " + s);
         values.add(v);
      }
      check();
   }

   /** digits, optionally followed by one of d, h, m, s */
   static boolean isTypedTime(String v)
   {
      int n = v.length();
      // Units are lower case only. A lone "m" leaves n at 0 and fails, as do "", "-1" and "1.5h".
      if( n > 0 && "dhms".indexOf(v.charAt(n - 1)) != -1 )
         n--;
      if( n == 0 )
         return false;
      for( int i = 0; i < n; i++ )
         if( !Character.isDigit(v.charAt(i)) )
            return false;
      return true;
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
