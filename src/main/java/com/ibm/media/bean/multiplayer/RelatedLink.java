/*
 * Pairs a link string with its URL, resolved through the owner bean, and a start and stop time.
 */
package com.ibm.media.bean.multiplayer;

import java.net.MalformedURLException;
import java.net.URL;

public class RelatedLink {
   
   public long startTime    = 0;
   public long stopTime     = 0;
   public String link;
   public String description;
   public URL    uLink      = null;
   
   private MultiPlayerBean owner = null;
   
   public RelatedLink(String rl, long st, long et, MultiPlayerBean o)
                      throws MalformedURLException  {
      owner = o;
      uLink = owner.getURL(rl); 
      
      // An unresolvable string aborts construction, so new instances start with a non-null uLink.
      if ( uLink == null )
         throw new MalformedURLException();
      
      link = rl;
      startTime = st;
      stopTime = et;
   }
   
   public void setLink( String l ) {
      link = l; 
      // Unlike the constructor, an unresolvable string here leaves uLink null.
      uLink = owner.getURL(l); 
   }

}
