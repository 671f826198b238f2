/*
 * Helpers for REFER subscriptions: one builds and sends a NOTIFY whose Event refer header carries
 * an id, and two others recover that id from a transaction's initial request or from a received
 * NOTIFY. The id is the REFER's CSeq sequence number as decimal text, so sending and matching
 * sides derive it the same way.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.transaction.Transaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReferUtil
{
  private static final Logger log = LoggerFactory.getLogger( "ReferUtil" );
  
  
  public static void sendNotify
                          ( String subscriptionState, String body,
                            Dialog dialog,
                            SipRequest refer )
                          throws SipException
  {
    // Only an OPEN dialog may send; any other state throws before a request is built.
    if ( dialog.getState() != DialogState.OPEN )
      throw new SipException( "sendNotify() - illegal state:"
                              +dialog.getState().name() );
    SipRequest notify = new SipRequest();
    notify.setMethod( "NOTIFY" );
    Event event = new Event();
    event.setEventType( "refer" );
    // For a REFER with CSeq 7 the parameter becomes id=7, the same string getIdByCSeq gives for
    // that transaction.
    event.setParameter
              ( "id", Long.toString
                        ( refer.getCSeq().getSequenceNumber() ) );
    notify.setEvent( event );
    // The body goes out with content type message/sipfrag, whatever text the caller passes.
    notify.setBody( body, "message/sipfrag" );
    SubscriptionState ss = new SubscriptionState( subscriptionState );
    notify.setSubscriptionState( ss );
    dialog.createClientTransaction( notify, dialog, null );
  } // sendNotify
  
  public static String getIdByCSeq( Transaction trn )
  { String s = null;
    // Failures are logged, not thrown, so the caller gets null and must check for it.
    try
    { long idNumber = trn.getInitialRequest().getCSeq().getSequenceNumber();
      s = Long.toString( idNumber );
    }
    catch( SipException e )
    { log.error( "Can't get id from CSeq, transaction "+trn, e );
    }
    return s;
  } // getIdByCSeq
  
  public static String getIdByEvent( SipRequest notify )
  { String s = null;
    try
    { String method = notify.getMethod();
      // A wrong method, a missing Event or an Event type other than refer (compared ignoring case)
      // is thrown here and caught below, so the result is null.
      if ( method.equals( "NOTIFY" ) )
      { Event event = notify.getEvent( true );
        if ( event != null )
        { String eventType = event.getEventType();
          if ( eventType.equalsIgnoreCase( "refer" ) )
            s = event.getParameter( "id" );
          else
            throw new SipException
                        ( "NOTIFY has Event "+eventType
                          +" (instead Event refer)" );
        } // if
        else
          throw new SipException( "NOTIFY without Event" );
      } // if
      else
        throw new SipException
                    ( "request isn't NOTIFY, but "+method );
    }
    catch( SipException e )
    { log.error( "Can't get id from: Event refer", e );
    }
    return s;
  } // getIdByEvent
  
} // class ReferUtil
