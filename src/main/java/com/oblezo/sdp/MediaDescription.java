package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * One SDP media section: the "m=" line and its own "i=", "c=", "b=", "k=" and
 * "a=" lines (RFC 2327 6).
 */
public class MediaDescription implements Cloneable
{
   MediaAnnouncement mediaAnnouncement;   // "m=" 1
   String mediaInfo;                      // "i=" 0-1
   ConnectionInfo connectionInfo;         // "c=" 0-1
   ArrayList<Bandwidth> bandwidthList = new ArrayList<Bandwidth>();   // "b=" 0-n
   EncryptionKey encryptionKey;           // "k=" 0-1
   ArrayList<Attribute> attributesList = new ArrayList<Attribute>();  // "a=" 0-n

   public MediaDescription()
   {
   }

   public MediaDescription(MediaAnnouncement ma)
   {
      mediaAnnouncement = ma;
   }

   /**
    * Deep copy, as SDP.clone.
    */
   public Object clone() throws CloneNotSupportedException
   {
      // ArrayList.clone copies only the list, so each element is then replaced by its own clone.
      // The copy shares no mutable part with this object; mediaInfo is a String and is shared.
      MediaDescription newObject = (MediaDescription) super.clone();
      if( mediaAnnouncement != null )
         newObject.mediaAnnouncement = (MediaAnnouncement) mediaAnnouncement.clone();
      if( connectionInfo != null )
         newObject.connectionInfo = (ConnectionInfo) connectionInfo.clone();
      newObject.bandwidthList = (ArrayList<Bandwidth>) bandwidthList.clone();
      for( int i = 0; i < bandwidthList.size(); i++ )
         newObject.bandwidthList.set( i, (Bandwidth) bandwidthList.get(i).clone() );
      if( encryptionKey != null )
         newObject.encryptionKey = (EncryptionKey) encryptionKey.clone();
      newObject.attributesList = (ArrayList<Attribute>) attributesList.clone();
      for( int i = 0; i < attributesList.size(); i++ )
         newObject.attributesList.set( i, (Attribute) attributesList.get(i).clone() );
      return newObject;
   }

   public void check() throws SDPException
   {
      // The "m=" line is the only mandatory part, so it is checked first.
      if( mediaAnnouncement == null )
         throw new SDPException("MediaDescription: media announcement (m=...) isn't defined");
      mediaAnnouncement.check();
      if( connectionInfo != null )
         connectionInfo.check();
      for( int i = 0; i < bandwidthList.size(); i++ )
         bandwidthList.get(i).check();
      if( encryptionKey != null )
         encryptionKey.check();
      for( int i = 0; i < attributesList.size(); i++ )
         attributesList.get(i).check();
   }

   public MediaAnnouncement getMediaAnnouncement()
   {
      return mediaAnnouncement;
   }

   public void setMediaAnnouncement(MediaAnnouncement ma) throws SDPException
   {
      // Each setter checks before assigning, so a rejected value leaves the old one in place. A
      // null argument throws NullPointerException.
      ma.check();
      mediaAnnouncement = ma;
   }

   public String getMediaInfo()
   {
      return mediaInfo;
   }

   public void setMediaInfo(String mi)
   {
      mediaInfo = mi;
   }

   public ConnectionInfo getConnectionInfo()
   {
      return connectionInfo;
   }

   public void setConnectionInfo(ConnectionInfo ci) throws SDPException
   {
      ci.check();
      connectionInfo = ci;
   }

   public int getBandwidthNumber()
   {
      return bandwidthList.size();
   }

   public Bandwidth getBandwidth(int ix)
   {
      return bandwidthList.get(ix);
   }

   public void addBandwidth(Bandwidth bw) throws SDPException
   {
      bw.check();
      bandwidthList.add(bw);
   }

   public EncryptionKey getEncryptionKey()
   {
      return encryptionKey;
   }

   public void setEncryptionKey(EncryptionKey ek) throws SDPException
   {
      ek.check();
      encryptionKey = ek;
   }

   public int getAttributesNumber()
   {
      return attributesList.size();
   }

   public Attribute getAttribute(int ix)
   {
      return attributesList.get(ix);
   }

   public void addAttribute(Attribute a) throws SDPException
   {
      a.check();
      attributesList.add(a);
   }

   /**
    * Adds the attribute at the index position (0 to the number of attributes).
    */
   public void addAttribute(int index, Attribute a) throws SDPException
   {
      a.check();
      // An index outside 0 to the current size throws IndexOutOfBoundsException.
      attributesList.add(index, a);
   }

   /**
    * Removes every attribute with this name, compared ignoring case.
    */
   public void removeAttribute(String name)
   {
      // Removing through the iterator avoids ConcurrentModificationException. A null name matches
      // nothing.
      Iterator<Attribute> itr = attributesList.iterator();
      while( itr.hasNext() ) {
         // getName is non-null for attributes added through addAttribute, because check rejects a
         // null name.
         if( itr.next().getName().equalsIgnoreCase(name) )
            itr.remove();
      }
   }
}
