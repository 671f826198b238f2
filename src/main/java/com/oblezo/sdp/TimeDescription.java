package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * SDP time description, "t=" line: &lt;start time&gt; &lt;stop time&gt; as NTP seconds
 * (0 0 for a permanent session), with the "r=" lines that follow it (RFC 2327 6).
 */
public class TimeDescription implements Cloneable
{
   /**
    * -1 marks a time as unset. "0 0", a permanent session, passes check.
    */
   long startTime = -1;
   long stopTime = -1;
   ArrayList<RepeatTime> repeatTimeList = new ArrayList<RepeatTime>();

   public TimeDescription()
   {
   }

   public TimeDescription(long startTime, long stopTime)
   {
      this.startTime = startTime;
      this.stopTime = stopTime;
   }

   public Object clone() throws CloneNotSupportedException
   {
      TimeDescription newObject = (TimeDescription) super.clone();
      // Deep copy: the list and each RepeatTime in it are cloned.
      newObject.repeatTimeList = (ArrayList<RepeatTime>) repeatTimeList.clone();
      for( int i = 0; i < repeatTimeList.size(); i++ )
         newObject.repeatTimeList.set( i, (RepeatTime) repeatTimeList.get(i).clone() );
      return newObject;
   }

   public void check() throws SDPException
   {
      // Negative scanned times fail here too.
      if( startTime < 0 || stopTime < 0 )
         throw new SDPException("TimeDescription: start or stop time isn't defined");
      for( int i = 0; i < repeatTimeList.size(); i++ )
         repeatTimeList.get(i).check();
   }

   public void scan(String s) throws SDPException
   {
      StringTokenizer st = new StringTokenizer(s, " ");
      // Exactly two tokens are needed. "r=" lines are added separately through addRepeatTime,
      // which checks each one.
      if( st.countTokens() != 2 )
         throw new SDPException("TimeDescription: wrong tokens number in string: " + s);
      try {
         // NTP seconds exceed the int range, e.g. 3034423619, so they are read as long.
         startTime = Long.parseLong(st.nextToken());
         stopTime = Long.parseLong(st.nextToken());
      } catch( NumberFormatException e ) {
         throw new SDPException("TimeDescription: wrong time format in string: " + s);
      }
      check();
   }

   public String toString()
   {
      return startTime + " " + stopTime;
   }

   public int getRepeatTimeNumber()
   {
      return repeatTimeList.size();
   }

   public RepeatTime getRepeatTime(int ix)
   {
      return repeatTimeList.get(ix);
   }

   public void addRepeatTime(RepeatTime rt) throws SDPException
   {
      rt.check();
      repeatTimeList.add(rt);
   }
}
