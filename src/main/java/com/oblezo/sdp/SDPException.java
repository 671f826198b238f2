package com.oblezo.sdp;

/**
 * Thrown for a syntax error in SDP text or a missing or wrong mandatory field.
 */
public class SDPException extends Exception
{
   /**
    * This is a checked exception, so every caller of scan and check must handle it.
    */
   public SDPException(String message)
   {
      super(message);
   }
}
