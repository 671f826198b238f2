package com.oblezo.sdp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDP implements the SDP Description as described in the IETF's RFC 2327.
 * All SDP Messages are of the form: <type>=<value>
 * Upper and lower case are *not* equivalant
 */
public class SDP implements Cloneable
{
   static final String CRLF = "\r\n";
   private static final Logger log = LoggerFactory.getLogger("SDP");

   int protocolVersion;                 // SDP protocol version. string="v=" 0
   Origin origin;                       // the owner string="o=" 1
   String sessionName;                  // session name string="s=" 1
   String sessionInfo;                  // session information string="i="  0-1
   String urlDescription;               // URI string="u=" 0-1
   String eMailAddress;                 // Email information string="e=" 0-1
   String phoneNumber;                  // Phone number of the initiator 0-1
   ConnectionInfo connectionInfo;       // connection information string="c=" 0-1
   ArrayList<Bandwidth> bandwidthList;  // Bandwidths information string="b=" 0-n

   ArrayList<TimeDescription> timeDescList;  // Time Information string="t=" 1-n

   TimeZoneAdjustment timeZoneAdjustment; // Time Adjustment string="z=" 0-1
   EncryptionKey encryptionKey;           // Encryption key string="k=" 0-1
   ArrayList<Attribute> attributesList;   // miscellaneous attributes string="a=" 0-n

   ArrayList<MediaDescription> mediaDescList; // Media information string="m=" 0-n (last)

   public SDP()
   {
      // -1 is the "not set" marker. setProtocolVersion rejects negative values, so a real version
      // can never be -1.
      protocolVersion = -1;
      bandwidthList = new ArrayList<Bandwidth>();
      timeDescList = new ArrayList<TimeDescription>();
      attributesList = new ArrayList<Attribute>();
      mediaDescList = new ArrayList<MediaDescription>();
   }

   /**
    * Deep copy. Every list is copied and each of its elements is cloned, so changing the clone
    * never touches this instance's contents.
    */
   public Object clone() {
      try {
         SDP newObject = (SDP) super.clone();
         if( origin != null )
            newObject.origin = (Origin) origin.clone();
         if( connectionInfo != null )
            newObject.connectionInfo = (ConnectionInfo) connectionInfo.clone();
         newObject.bandwidthList = (ArrayList<Bandwidth>)bandwidthList.clone();
         for( int i = 0; i < bandwidthList.size(); i++ )
            newObject.bandwidthList.set( i, (Bandwidth) bandwidthList.get(i).clone() );
         newObject.timeDescList = (ArrayList<TimeDescription>)timeDescList.clone();
         for( int i = 0; i < timeDescList.size(); i++ )
            newObject.timeDescList.set( i, (TimeDescription) timeDescList.get(i).clone() );
         if( timeZoneAdjustment != null )
            newObject.timeZoneAdjustment = (TimeZoneAdjustment)timeZoneAdjustment.clone();
         if( encryptionKey != null )
            newObject.encryptionKey = (EncryptionKey)encryptionKey.clone();
         newObject.attributesList = (ArrayList<Attribute>)attributesList.clone();
         for( int i = 0; i < attributesList.size(); i++ )
            newObject.attributesList.set( i, (Attribute) attributesList.get(i).clone() );
         newObject.mediaDescList = (ArrayList<MediaDescription>)mediaDescList.clone();
         for( int i = 0; i < mediaDescList.size(); i++ )
            newObject.mediaDescList.set( i, (MediaDescription) mediaDescList.get(i).clone() );

         return newObject;
      } catch(CloneNotSupportedException ex) {
         // SDP implements Cloneable, so super.clone() is not expected to throw. If it does, it is
         // turned into an error.
         throw new InternalError(ex.toString());
      }
   }

   /** it checks the validity of all internal data of the SDP message.
    * Missing origin, session name or time description are only logged.
    * @exception SDPException  throws this exception if any field is wrong 
    */
   public void check() throws SDPException
   {
      // A version of -1 means unset. This is the only mandatory field whose absence makes the
      // check fail; a missing origin, name or time is just logged.
      if( protocolVersion == -1 )
         throw new SDPException("SDP: mandatory field: protocolVersion isn't defined");
      if( origin == null )
         log.warn("*SDP* mandatory field origin (o=...) isn't defined");
      else origin.check();
      if( sessionName == null )
         log.warn("*SDP* mandatory field session name (s=...) isn't defined");
      // Session-level connection data may be left out only if at least one media section exists.
      // This check does not look at the sections' own 'c=' lines.
      if( connectionInfo == null ) {
         if( getMediaDescriptionNumber() == 0 )
            throw new SDPException("SDP: session connection info is not defined, and no media descriptions !");
      } else connectionInfo.check();
      for( int i = 0, n = getBandwidthNumber(); i < n; i++) {
         Bandwidth bw = getBandwidth( i );
         bw.check();
      }
      if( timeDescList.size() == 0 )
         log.warn("*SDP* mandatory field: time description (t=...) isn't defined");
      else for( int i = 0, n = getTimeDescriptionNumber(); i < n; i++) {
         TimeDescription td = getTimeDescription( i );
         td.check();
      }
      if( timeZoneAdjustment != null )
         timeZoneAdjustment.check();
      if( encryptionKey != null )
         encryptionKey.check();
      for( int i = 0, n = getAttributesNumber(); i < n; i++) {
         Attribute att = getAttribute( i );
         att.check();
      }
      for( int i = 0, n = getMediaDescriptionNumber(); i < n; i++) {
         MediaDescription md = getMediaDescription( i );
         md.check();
      }
   }
   
   /**
    * Deletes all the SDP fields
    */
   public void clear() throws SDPException
   {
      protocolVersion = -1;                 // SDP protocol version
      origin = null;                        // the owner
      sessionName = null;                   // session name
      sessionInfo = null;                   // session information
      urlDescription = null;                // URI
      eMailAddress = null;                  // Email information
      phoneNumber = null;                   // Phone number of the initiator
      connectionInfo = null;                // connection information
      bandwidthList.clear();                // Bandwidths information
      timeDescList.clear();                 // Time Information 
      timeZoneAdjustment = null;            // Time Adjustment
      encryptionKey = null;                 // Encryption key
      attributesList.clear();               // miscellaneous attributes
      mediaDescList.clear();                // Media information 
   }

   /**
    * Deletes all the MediaDescriptions from the SDP message.
    */
   public void clearMediaDescriptions()
   {
      mediaDescList.clear();
   }
   
   /**
    * Reads SDP information from the given InputStream.
    * Scans the SDP message, fills all internal variables 
    * and checks its validity as concerns all mandatory fields.
    * @exception SDPException throws this exception in case syntax error 
    * or if mandatory field is wrong and filing of internal variables 
    * impossible 
    */
   public void read(InputStream is) throws SDPException
   {
      // read replaces the contents, while scan only appends. Clearing first means a second read
      // does not trip the duplicate-field checks.
      clear();
      scan(is);
      check();
   }
   
   /**
    * This method is a equivalent to print method
    * Prints all the SDP information to the Output Stream,
    * The SDP message is checked before writing.
    * @exception SDPException throws this exception if checking fails
    */
   public void write(OutputStream os) throws SDPException
   {
      // Checking happens before anything is written, so a failing message leaves the stream
      // untouched.
      check();
      print(os);
   }

   public void read( byte[] buffer ) throws SDPException
   {
      ByteArrayInputStream is = new ByteArrayInputStream(buffer);
      read( is );
   }

   public byte[] write() throws SDPException
   {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      write( os );
      return os.toByteArray();
   }

   /**
    * Scans SDP information from the given InputStream 
    * and fills all SDP internal variables. 
    * Doesn't check the SDP correctness, except for syntax errors. 
    * Scanning starts from the current position of InputStream.
    * Doesn't delete the contents of SDP variables before scanning. 
    * New data from the input stream is added to the data existing in memory. 
    * @exception SDPException throws this exception in case of error 
    */
   public void scan(InputStream is) throws SDPException
   {
      // The reader is closed on every normal return, which also closes the caller's stream. Lines
      // may end in CR LF or LF because readLine accepts both.
      BufferedReader in = new BufferedReader( new InputStreamReader(is), 8192 );
      // Look-ahead flag. When set, `line` already holds the next unprocessed line, read while
      // collecting 'r=' lines or media lines, and the top of the loop must not read again.
      boolean lineIsAlreadyRead = false;
      String line = null;
      String lineBody;
      while( true ) {
         if( !lineIsAlreadyRead ) {
            try {
               line = in.readLine();
               if( line != null ) {
                  // Only one blank or NUL line is skipped here. If two come in a row, the second
                  // one reaches the end test below and ends the message.
                  if( (line.length() == 0) || line.equals("\0") ) {
                     //skip empty lines
                     line = in.readLine();
                  }
               }
            } catch( IOException e ) {
               throw new SDPException("i/o exception:" + e);
            }
         }
         lineIsAlreadyRead = false;
         // A null, empty or NUL-only line ends the session. Some senders omit the closing empty
         // line and simply hit end of stream.
         if( (line == null) || (line.length() == 0) || line.equals("\0") ) {
            // null or empty line means end of SDP or end of file (some phone don't send closing empty line)
            try {
               in.close();
            } catch( IOException e ) {
               throw new SDPException("closing error: " + e);
            }
            return;
         }
         // Every line must have the form <type>=<value>, so the type character is at index 0 and
         // '=' is at index 1.
         if( (line.length() < 2) || (line.charAt(1) != '=') )
            throw new SDPException("The 2nd character isn't '=', in line:" + line);
         // The value is trimmed, so "s=  Talk " is stored as "Talk".
         lineBody = line.substring(2).trim();
         switch( line.charAt(0) ) {
            case 'v':   // protocol version number
                        // 'v', 'o', 's' and 'c' may appear only once at session level. A repeat
                        // raises an exception rather than replacing the first value.
                        if( protocolVersion != -1 )
                           throw new SDPException("Encounter the 2nd 'v=...', in line:" + line);
                        try {
                           setProtocolVersion( Integer.parseInt(lineBody) ); 
                        } catch( NumberFormatException e ) {
                           throw new SDPException("'v=...' wrong number format");
                        }
                        break;
            case 'o':   // owner/origin; obligatory
                        if( origin != null )
                           throw new SDPException("Encounter the 2nd 'o=...', in line:" + line);
                        Origin o = new Origin();
                        o.scan( lineBody );
                        setOrigin( o );
                        break;
            case 's':   // sessionName - textual session name; obigatory
                        if( sessionName != null ) 
                           throw new SDPException("Encounter the 2nd 's=...', in line:" + line);
                        setSessionName( lineBody );
                        break;
            case 'i':   // session information
                        setSessionInfo( lineBody );
                        break;
            case 'u':   // URL description of session
                        setUrlDescription( lineBody.trim() );
                        break;
            case 'e':   // EMail address for the initiator
                        setEMailAddress( lineBody );
                        break;
            case 'p':   // Phone number for the iniator
                        setPhoneNumber( lineBody );
                        break;
            case 'c':   // Connection data
                        if( getConnectionInfo() != null )
                           throw new SDPException("Encounter the 2nd 'c=...', in line:" + line);
                        ConnectionInfo ci = new ConnectionInfo();
                        ci.scan( lineBody );
                        setConnectionInfo( ci );
                        break;
            case 'b':   // Bandwidth
                        Bandwidth bw = new Bandwidth();
                        bw.scan( lineBody );
                        addBandwidth( bw );
                        break;
            // Any 'r=' lines that directly follow a 't=' line belong to that time description. The
            // first line that is not 'r=' is kept in `line` for the outer loop.
            case 't':   // Time description
                        TimeDescription td = new TimeDescription();
                        td.scan( lineBody );
                        while( true ) {
                           // reads all 'r=' lines, if present
                           try {
                              line = in.readLine();
                              if( line != null ) {
                                 if( (line.length() == 0) || line.equals("\0") ) {
                                    //skip empty lines
                                    line = in.readLine();
                                 }
                              }
                           } catch( IOException e ) {
                              throw new SDPException("i/o exception:" + e);
                           }
                           // A line that is not 'r=' ends the repeat list. Setting the flag hands
                           // that line back to the outer switch, so it is not lost.
                           if( (line == null) || (line.length() == 0) || (line.charAt(0) != 'r') ) {
                              lineIsAlreadyRead = true;
                              break;
                           }
                           if( (line.length() < 2) || (line.charAt(1) != '=') )
                              throw new SDPException("The 2nd character isn't '=', in line:" + line);
                           lineBody = line.substring(2).trim();
                           RepeatTime rt = new RepeatTime();
                           rt.scan( lineBody );
                           td.addRepeatTime( rt );
                        }
                        // The time description is added only after all its repeat lines are
                        // attached, because addTimeDescription checks it as a whole.
                        addTimeDescription( td );
                        break;
            case 'z':   // time zone adjustment
                        TimeZoneAdjustment tza = new TimeZoneAdjustment();
                        tza.scan( lineBody );
                        setTimeZoneAdjustment( tza );
                        break;
            case 'k':   // encription key
                        EncryptionKey ek = new EncryptionKey();
                        ek.scan( lineBody );
                        setEncryptionKey( ek );
                        break;
            case 'a':   // attributes
                        Attribute a = new Attribute();
                        a.scan( lineBody );
                        addAttribute( a );
                        break;
            // The first 'm=' line switches the parser to media mode for the rest of the message.
            // Session-level lines such as 's=' or 't=' that come after it are rejected by the
            // inner default case.
            case 'm':   // media description
                        // Each pass of this loop builds one media section. It is entered with
                        // `lineBody` holding the body of the current 'm=' line.
                        while( (line != null) &&
                               (line.length() != 0) &&
                               (!line.equals("\0")) ) {
                           MediaDescription md = new MediaDescription();
                           MediaAnnouncement ma = new MediaAnnouncement();
                           ma.scan( lineBody );
                           md.setMediaAnnouncement( ma );
                           while( true ) {
                              try {
                                 line = in.readLine();
                                 if( line != null ) {
                                    if( (line.length() == 0) || line.equals("\0") ) {
                                       //skip empty lines
                                       line = in.readLine();
                                    }
                                 }
                              } catch( IOException e ) {
                                 throw new SDPException("i/o exception:" + e);
                              }
                              // End of input closes the current media section. The check in
                              // addMediaDescription runs at that point.
                              if( (line == null) || (line.length() == 0) ||
                                    (line.equals("\0")) ) {
                                 addMediaDescription( md );
                                 break;
                              }
                              if( (line.length() < 2) || (line.charAt(1) != '=') )
                                 throw new SDPException("The 2nd character isn't '=', in line:" + line);
                              lineBody = line.substring(2).trim();
                              switch( line.charAt(0) ) {
                                 // A new 'm=' line closes the current section. `lineBody` already
                                 // holds the new line's body, and the outer loop scans it as the
                                 // next media announcement.
                                 case 'm':   // Close that m description and open new one
                                             addMediaDescription( md );
                                             lineIsAlreadyRead = true;
                                             break;
                                 case 'c':   // media connection information
                                             // A media section may hold only one 'c=' line, the
                                             // same rule as at session level.
                                             if( md.getConnectionInfo() != null )
                                                throw new SDPException("Encounter the 2nd for the media description 'c=...', in line:" + line);
                                             ConnectionInfo mci = new ConnectionInfo();
                                             mci.scan( lineBody );
                                             md.setConnectionInfo( mci );
                                             break;
                                 case 'b':   // media bandwidth
                                             Bandwidth mbw = new Bandwidth();
                                             mbw.scan( lineBody );
                                             md.addBandwidth( mbw );
                                             break;
                                 case 'i':   // media title or informatin field
                                             md.setMediaInfo( lineBody );
                                             break;
                                 case 'k':   // encryption key
                                             EncryptionKey mek = new EncryptionKey();
                                             mek.scan( lineBody );
                                             md.setEncryptionKey( mek );
                                             break;
                                 case 'a':   // media zero or more attribute lines
                                             Attribute ma1 = new Attribute();
                                             ma1.scan( lineBody );
                                             md.addAttribute( ma1 );
                                             break;
                                 default:    // illegal line's type
                                             throw new SDPException("Meida description: illegal line type in line:" + line);
                              }
                              // Leaving the inner loop here returns to the outer media loop
                              // instead of reading another line.
                              if( lineIsAlreadyRead ) {
                                 // the current 'm=' line opens the next m-section
                                 lineIsAlreadyRead = false;
                                 break;
                              }
                           }
                        }
                        try {
                           in.close();
                        } catch( IOException e ) {
                           throw new SDPException("close error: " + e);
                        }
                        // Media sections are the last part of SDP, so scanning ends here and never
                        // returns to the session-level switch.
                        return;
            default:    // illegal line's type
                        throw new SDPException("Session description: illegal line type, line:" + line);
         }
      }
   }

   /**
    * Prints all the SDP information to the Output Stream without checking.
    */
   public void print(OutputStream os) throws SDPException
   {
      // Fields are written in the fixed order SDP requires: session fields, then time with its
      // repeats, then zone, key and attributes, then each media section with its i, c, b, k and a
      // lines.
      PrintWriter out = new PrintWriter( os );

      // 'v=' is always written. An unset version prints as "v=-1", because print does not check.
      out.print( "v="+protocolVersion+CRLF );
      if( origin != null ) 
         out.print( "o="+origin.toString()+CRLF );
      if( sessionName != null )
         out.print( "s="+sessionName+CRLF );
      if( sessionInfo != null )
         out.print( "i="+sessionInfo+CRLF );
      if( urlDescription != null )
         out.print( "u="+urlDescription+CRLF );
      if( eMailAddress != null )
         out.print( "e="+eMailAddress+CRLF );
      if( phoneNumber != null )
         out.print( "p="+phoneNumber+CRLF );
      if( connectionInfo != null )
         out.print( "c="+connectionInfo.toString()+CRLF );
      for( int i = 0, n = getBandwidthNumber(); i < n; i++ ) {
         out.print( "b="+getBandwidth(i).toString()+CRLF );
      }
      for( int i = 0, n = getTimeDescriptionNumber(); i < n; i++ ) {
         TimeDescription td = getTimeDescription(i);
         out.print( "t="+td.toString()+CRLF );
         for( int k = 0, km = td.getRepeatTimeNumber(); k < km; k++ ) {
            out.print( "r="+td.getRepeatTime(k).toString()+CRLF );
         }
      }
      if( timeZoneAdjustment != null ) 
         out.print( "z="+timeZoneAdjustment.toString()+CRLF );
      if( encryptionKey != null )
         out.print( "k="+encryptionKey.toString()+CRLF );
      for( int i = 0, n = getAttributesNumber(); i < n; i++ ) {
         out.print( "a="+getAttribute(i).toString()+CRLF );
      }
      for( int i = 0, n = getMediaDescriptionNumber(); i < n; i++ ) {
         MediaDescription md = getMediaDescription(i);
         out.print( "m="+md.getMediaAnnouncement().toString()+CRLF );
         String mi = md.getMediaInfo();
         if( mi != null )
            out.print( "i="+mi+CRLF );
         ConnectionInfo ci = md.getConnectionInfo();
         if( ci != null )
            out.print( "c="+ci.toString()+CRLF );
         for( int j = 0, n1 = md.getBandwidthNumber(); j < n1; j++ ) {
            Bandwidth bw = md.getBandwidth(j);
            out.print( "b="+bw.toString()+CRLF );
         }
         EncryptionKey ek = md.getEncryptionKey();
         if( ek != null )
            out.print( "k="+ek.toString()+CRLF );
         for( int j = 0, n1 = md.getAttributesNumber(); j < n1; j++ ) {
            out.print( "a="+md.getAttribute(j).toString()+CRLF );
         }
      }
      // Closing the writer flushes it and also closes the given stream. Callers cannot write to
      // that stream afterwards.
      out.close();
   }

   /**
    * Returns a string representing the SDP message.
    */
   public String toString()
   {
      // This goes through write, so the message is checked first. If the check fails, the result
      // is the exception text and not SDP.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
         write(out);
      } catch( SDPException e ) {
         return e.toString();
      }
      return out.toString();
   }


   /************************ get and set methods  *************************** */

   /** 
    * Returns the mandatory sdp field protocolVerion.
    * Throws SDPException if field isn't initialized
    */

   public int getProtocolVersion() throws SDPException
   {
      if( protocolVersion == -1 )
         throw new SDPException("mandatory sdp field: protocolVersion isn't initialized");
      return protocolVersion;
   }

   /** 
    * Set the mandatory sdp field protocolVerion.
    * Throws SDPException if the field is negative
    */

   public void setProtocolVersion(int v) throws SDPException
   {
      if( v < 0 )
         throw new SDPException("illegal protocolVersion value: negative");
      protocolVersion = v;
   }
   
   /** 
    * Returns the mandatory sdp field origin.
    * Throws SDPException if field isn't initialized
    */

   public Origin getOrigin() throws SDPException
   {
      if( origin == null )
         throw new SDPException("mandatory sdp field: origin isn't initialized");
      return origin;
   }

   /** 
    * Set the mandatory sdp field origin.
    * Throws SDPException if origin is wrong
    */
   public void setOrigin(Origin o) throws SDPException
   {
      // Each setter and adder checks its argument before storing it, so stored parts have passed
      // their own check. A null argument throws NullPointerException.
      o.check();
      origin = o;
   }

   /** 
    * Returns the mandatory sdp field sessionName.
    * Throws SDPException if field isn't initialized
    */
   public String getSessionName() throws SDPException
   {
      if( sessionName == null )
         throw new SDPException("mandatory sdp field: sessionName isn't initialized");
      return sessionName;
   }

   /** 
    * Set the mandatory sdp field sessionName.
    */
   public void setSessionName(String sn)
   {
      sessionName = sn;
   }

   /** 
    * Returns the sdp field sessionInfo or null
    */
   public String getSessionInfo()
   {
      return sessionInfo;
   }

   /** 
    * Set the sdp field sessionInfo.
    */
   public void setSessionInfo(String si)
   {
      sessionInfo = si;
   }

   public void removeSessionInfo()
   {
      sessionInfo = null;
   }

   /**
    * Returns the URL description of the session or null
    */
   public String getUrlDescription()
   {
      return urlDescription;
   }

   /** 
    * Set the sdp field urlDescription.
    */
   public void setUrlDescription(String ud)
   {
      urlDescription = ud;
   }

   public void removeUrlDescription()
   {
      urlDescription = null;
   }

   /**
    * Returns the field Email or null
    */
   public String getEMailAddress()
   {
      return eMailAddress;
   }

   /** 
    * Set the sdp field eMailAddress.
    */
   public void setEMailAddress(String ema)
   {
      eMailAddress = ema;
   }

   public void removeEMailAddress()
   {
      eMailAddress = null;
   }

   /**
    * Returns the field phone number or null
    */
   public String getPhoneNumber()
   {
      return phoneNumber;
   }

   /** 
    * Set the sdp field phoneNumber.
    */
   public void setPhoneNumber(String pn)
   {
      phoneNumber = pn;
   }

   public void removePhoneNumber()
   {
      phoneNumber = null;
   }

   /**
    * Returns the field ConnectionInfo or null
    */
   public ConnectionInfo getConnectionInfo()
   {
      return connectionInfo;
   }

   /** 
    * Set the sdp field connectionInfo.
    * Throws SDPException if connectionInfo is wrong
    */
   public void setConnectionInfo(ConnectionInfo ci) throws SDPException
   {
      ci.check();
      connectionInfo = ci;
   }

   public void removeConnectionInfo()
   {
      connectionInfo = null;
   }

   /**
    * Returns the number of the Bandwidths
    */
   public int getBandwidthNumber()
   {
      return bandwidthList.size();
   }

   /**
    * Returns  SDP field Bandwidths indicated by index (>=0)
    */
   public Bandwidth getBandwidth( int ix )
   {
      return bandwidthList.get(ix);
   }

   /** 
    * Adds the sdp field bandwidth.
    * Throws SDPException if bandwidth is wrong
    */
   public void addBandwidth(Bandwidth bw) throws SDPException
   {
      bw.check();
      bandwidthList.add( bw );
   }

   /**
    * Removes the Bandwidth by index (>=0)
    */
   public void removeBandwidth( int ix )
   {
      bandwidthList.remove( ix );
   }

   /**
    * Removes all the Bandwidth
    */
   public void removeAllBandwidth()
   {
      bandwidthList.clear();
   }

   /**
    * Returns the number of the Time information
    */
   public int getTimeDescriptionNumber()
   {
      return timeDescList.size();
   }

   /**
    * Returns  SDP field timeDescription indicated by index (>=0)
    */
   public TimeDescription getTimeDescription( int ix )
   {
      return timeDescList.get(ix);
   }

   /** 
    * Adds the sdp field timeDescription to the time description list.
    * Throws SDPException if timeDescription is wrong
    */
   public void addTimeDescription(TimeDescription td) throws SDPException
   {
      td.check();
      timeDescList.add( td );
   }

   /**
    * Removes the Time Description by index (>=0)
    */
   public void removeTimeDescription( int ix )
   {
      timeDescList.remove( ix );
   }

   /**
    * Returns the field timeZoneAdjustment or null
    */
   public TimeZoneAdjustment getTimeZoneAdjustment()
   {
      return timeZoneAdjustment;
   }

   /** 
    * Set the sdp field timeZoneAdjustment.
    * Throws SDPException if timeZoneAdjustment is wrong
    */
   public void setTimeZoneAdjustment(TimeZoneAdjustment tza) throws SDPException
   {
      tza.check();
      timeZoneAdjustment = tza;
   }

   public void removeTimeZoneAdjustment()
   {
      timeZoneAdjustment = null;
   }

   /**
    * Returns the field encryptionKey or null
    */
   public EncryptionKey getEncryptionKey()
   {
      return encryptionKey;
   }

   /** 
    * Set the sdp field encryptionKey.
    * Throws SDPException if encryptionKey is wrong
    */
   public void setEncryptionKey(EncryptionKey ek) throws SDPException
   {
      ek.check();
      encryptionKey = ek;
   }

   public void removeEncryptionKey()
   {
      encryptionKey = null;
   }

   /**
    * Returns the number of the Attributes
    */
   public int getAttributesNumber()
   {
      return attributesList.size();
   }

   /**
    * Returns  SDP field Attribute indicated by index (>=0)
    */
   public Attribute getAttribute( int ix )
   {
      return attributesList.get(ix);
   }

   /** 
    * Adds the sdp field attributes.
    * Throws SDPException if attribute is wrong
    */
   public void addAttribute(Attribute a) throws SDPException
   {
      a.check();
      attributesList.add( a );
   }

   /** 
    * Adds the sdp field attributes at the index position.
    * Throws SDPException if attribute is wrong
    */
   public void addAttribute(int index, Attribute a) throws SDPException
   {
      // The index must lie between 0 and the list size, as ArrayList.add requires.
      a.check();
      attributesList.add( index, a );
   }

   /**
    * Removes the Attribute indicated by by index (>=0)
    */
   public void removeAttribute( int ix )
   {
      attributesList.remove( ix );
   }

   /**
    * Removes the Attribute by name
    */
   public void removeAttribute( String name )
   {
      Iterator<Attribute> itr = attributesList.iterator();
      while (itr.hasNext()) {
        Attribute attr = itr.next();
        // Names are compared case-insensitively, and every matching attribute is removed, not just
        // the first one.
        if( attr.getName().equalsIgnoreCase(name) ) {
           itr.remove();
        }
      }
   }

   /**
    * Removes all the Attributes
    */
   public void removeAllAttributes()
   {
      attributesList.clear();
   }

   /**
    * Returns the index of the Attribute by name
    */
   public int findAttribute(String name) throws SDPException
   {
      // Returns the first case-insensitive name match, or -1 if there is none.
      for( int i = 0, nAttr = attributesList.size(); i < nAttr; i++ ) {
         Attribute attr = attributesList.get(i);
         if( attr.getName().equalsIgnoreCase(name) ) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Adds the Attribute by name and value. Doesn't specify the place of new attribute
    */
   public void addAttribute(String name, String value) throws SDPException
   {
      addAttribute( new Attribute(name,value) );
   }

   /**
    * Sets the Attribute by name and value. Adds it, if needed (in the global session level) only
    */
   public void setAttribute(String name, String value) throws SDPException
   {
      // Only the first match is replaced, and the new attribute goes to the end of the list, so
      // its position changes. Later duplicates with the same name stay.
      int ix = findAttribute( name );
      if( ix != -1 )
         removeAttribute( ix );
      addAttribute( name, value );
   }

   /**
    * Returns the number of the Media Descriptions
    */
   public int getMediaDescriptionNumber()
   {
      return mediaDescList.size();
   }

   /**
    * Returns  SDP field MediaDescription indicated by index (>=0)
    */
   public MediaDescription getMediaDescription( int ix )
   {
      return mediaDescList.get(ix);
   }

   /** 
    * Adds the sdp field media description.
    * Throws SDPException if mediaDescription is wrong
    */
   public void addMediaDescription(MediaDescription md) throws SDPException
   {
      // The section is checked before it is added, so a failing section leaves the list unchanged.
      md.check();
      mediaDescList.add( md );
   }

   /** 
    * Removes the sdp media description indicated by ix.
    */
   public void removeMediaDescription( int ix )
   {
      mediaDescList.remove( ix );
   }

   /**
    * Returns the index of the given media description type. -1 if not found
    */
   public int findMediaDescription(String mediaType) throws SDPException
   {
      for( int i = 0, nMedia = mediaDescList.size(); i < nMedia; i++ ) {
         MediaDescription md = mediaDescList.get(i);
         MediaAnnouncement ma = md.getMediaAnnouncement();
         // Media types are compared case-insensitively, so "Audio" matches "audio". Returns the
         // first matching section only.
         if( mediaType.equalsIgnoreCase(ma.getMediaType()) ) {
            return i;
         }
      }
      return -1;
   }

}
