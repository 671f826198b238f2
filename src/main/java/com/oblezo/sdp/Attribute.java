package com.oblezo.sdp;

/**
 * SDP attribute, "a=" line: a property attribute "name" or a value attribute
 * "name:value" (RFC 2327 6).
 */
public class Attribute implements Cloneable
{
   String name;
   String value;

   public Attribute()
   {
   }

   public Attribute(String name, String value)
   {
      this.name = name;
      this.value = value;
   }

   public Object clone() throws CloneNotSupportedException
   {
      return super.clone();
   }

   public void check() throws SDPException
   {
      // ":x" gives an empty name and fails here.
      if( name == null || name.length() == 0 )
         throw new SDPException("Attribute: name isn't defined");
   }

   /**
    * Reads the body of an "a=" line. The name ends at the first ':'; without ':'
    * the attribute has no value.
    */
   public void scan(String s) throws SDPException
   {
      // Only the first ':' splits, so the value may contain more of them, as in "rtpmap:0
      // PCMU/8000".
      int ix = s.indexOf(':');
      if( ix == -1 ) {
         name = s;
         value = null;
      } else {
         name = s.substring(0, ix);
         value = s.substring(ix + 1);
      }
      check();
   }

   /**
    * A null or empty value gives the property form "name".
    */
   public String toString()
   {
      // "name:" reads as the value "" and prints back as "name", without the colon.
      if( value == null || value.length() == 0 )
         return name;
      return name + ":" + value;
   }

   public String getName()
   {
      return name;
   }

   public String getValue()
   {
      return value;
   }
}
